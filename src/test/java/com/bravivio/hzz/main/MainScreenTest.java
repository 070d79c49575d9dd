/*
 * Tests the user and recruiter main screens: tab guards for guests, invite binding, red packet and
 * resume prompts, logout, switching roles, version checks and the city filter on the job tab.
 * start fixes a location in Hefei, builds the activity through setup, waits with idle and then
 * drains every already started intent with next, so later started and next checks see only what
 * the test's own actions start. idle reads the private client field of OKHttpUtils by reflection
 * and waits until its dispatcher has no running or queued calls and the main looper is idle. The
 * tests then tap tabs, post EventBus strings and check the pager page, alerts, opened URLs and the
 * session in HZZApplication.
 */
package com.bravivio.hzz.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.amap.api.location.AMapLocation;
import com.bravivio.android.base.activity.BravivioBrowserActivity;
import com.bravivio.android.base.utils.OKHttpUtils;
import com.bravivio.android.base.views.control.BravivioViewPager;
import com.bravivio.android.base.views.control.BravivioWebView;
import com.bravivio.android.base.views.layout.BravivioTabBarLayout;
import com.bravivio.hzz.AppTestBase;
import com.bravivio.hzz.HZZApplication;
import com.bravivio.hzz.R;
import com.bravivio.hzz.activity.*;
import com.bravivio.hzz.entity.UserEntity;
import com.bravivio.hzz.fragment.BrowserFragment;
import com.bravivio.hzz.utils.AppUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import me.majiajie.pagerbottomtabstrip.PageNavigationView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestBase {

    /** Waits until the app's HTTP calls are answered and the main looper has run what they posted. */
    static void idle() throws Exception {
        // The field is looked up by its name, so if it is renamed this throws
        // NoSuchFieldException.
        Field client = OKHttpUtils.class.getDeclaredField("client");
        client.setAccessible(true);
        Dispatcher d = ((OkHttpClient) client.get(OKHttpUtils.getInstance())).dispatcher();
        // Both conditions are needed: a response callback may post work to the main looper after
        // the call count has already dropped to zero.
        assertTrue(waitFor(() -> d.runningCallsCount() + d.queuedCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle()));
    }

    static <T extends Activity> ActivityController<T> start(Class<T> c) throws Exception {
        // The city set here becomes the job tab's title and the city parameter in its URL.
        AMapLocation l = new AMapLocation("");
        l.setProvince("安徽省");
        l.setCity("合肥市");
        AppUtils.setMapLocation(l);
        ActivityController<T> a = Robolectric.buildActivity(c).setup();
        idle();
        while (next() != null) ;
        return a;
    }

    /**
     * Taps the i-th child of the bottom navigation view; these tab indexes do not map one to one
     * onto pager pages.
     */
    static void tab(Activity a, int i) {
        ((PageNavigationView) a.findViewById(R.id.pageBottomTabLayout)).getChildAt(i).performClick();
    }

    static int page(Activity a) {
        return ((BravivioViewPager) a.findViewById(R.id.viewPager)).getCurrentItem();
    }

    @Test
    public void userMainTabsGuardInviteAndBack() throws Exception {
        // A guest can open the screen, and no push alias is set for one.
        start(UserMainActivity.class); // a guest may open it: only home is open to guests
        assertNull(alias());
        user(3);
        // An invite code stored before opening is bound to user 3 and then cleared, after which
        // the alias is set to User3.
        AppUtils.setInviteCode("HZZ001");
        UserMainActivity a = start(UserMainActivity.class).get();
        assertTrue(waitFor(() -> AppUtils.getInviteCode() == null));
        assertEquals(1, server.user(3).get("_inviter"));
        assertEquals("User3", alias());
        tab(a, 1);
        assertEquals(1, page(a));
        // Once the session is gone, tab 3 is refused: the pager stays on page 0 and phone login
        // opens with login_type 1.
        HZZApplication.setUser(null);
        tab(a, 3);
        assertEquals(0, page(a));
        assertEquals(1, started(LoginByPhoneActivity.class).getIntExtra("login_type", 0));
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900)); // too late for a second press
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void recruiterMainPostTabAndGuard() throws Exception {
        recruiter(1);
        RecruiterMainActivity a = start(RecruiterMainActivity.class).get();
        assertEquals("Recruiter1", alias());
        // Tapping tabs 1 and then 2 leaves the pager on page 1 and opens the recruiter's post-job
        // page.
        tab(a, 1);
        tab(a, 2);
        assertEquals(1, page(a));
        assertTrue(url().endsWith("invitePostJob.html?recruiterId=1"));
        // Without a recruiter, tab 4 keeps page 0 and opens login with login_type 2.
        HZZApplication.setRecruiter(null);
        tab(a, 4);
        assertEquals(0, page(a));
        assertEquals(2, next().getIntExtra("login_type", 0));
    }

    @Test
    public void redPacketAndResumePrompts() throws Exception {
        // User 2 has an unclaimed packet of 5.0, so its dialog appears when the screen opens.
        UserEntity u = user(2);
        UserMainActivity a = start(UserMainActivity.class).get();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("您有5.0元\n红包待领取！", ((TextView) d.findViewById(R.id.tvRedTip)).getText().toString());
        d.findViewById(R.id.imgRedOpen).performClick();
        assertFalse(d.isShowing());
        assertTrue(url().contains("openRed.html?money=5.0&userId=2"));
        // resume not verified: the packet waits, the prompt leads to verification
        u.setEditResume(9);
        EventBus.getDefault().post("RefreshUserInfo");
        ShadowDialog.getLatestDialog().findViewById(R.id.imgRedOpen).performClick();
        assertEquals("您暂未实名认证，请您前往认证！", alert());
        ok();
        assertTrue(url().contains("attestation.html?userId=2"));
        // packet taken, resume unfinished: only the prompt, to the step it names
        u.setTakeRed(true);
        u.setEditResume(2);
        EventBus.getDefault().post("RefreshUserInfo");
        assertEquals("您的信息未完善，请您前往完善！", alert());
        ok();
        assertTrue(url().contains("inputStepTwo.html?userId=2"));
        // editResume 0 gives no prompt and starts nothing.
        u.setEditResume(0);
        EventBus.getDefault().post("RefreshUserInfo");
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(next());
    }

    @Test
    public void logoutClearsSessionAndAliasAndOpensStart() throws Exception {
        user(1);
        recruiter(1);
        RecruiterMainActivity a = start(RecruiterMainActivity.class).get();
        // One Logout event finishes the screen, clears both the user and the recruiter, and opens
        // the start screen.
        EventBus.getDefault().post("Logout");
        assertTrue(a.isFinishing());
        assertNull(HZZApplication.getCurrentUser());
        assertNull(HZZApplication.getRecruiter());
        started(StartActivity.class);
        // The alias is checked only after idle, so the work left over from logout has run.
        idle();
        assertNull(alias());
    }

    @Test
    public void switchRoleBothWays() throws Exception {
        user(1);
        ActivityController<UserMainActivity> u = start(UserMainActivity.class);
        // Switching from user 1 signs in the recruiter with the same account's phone and drops the
        // user session.
        EventBus.getDefault().post("SwitchRole");
        assertTrue(waitFor(() -> HZZApplication.getRecruiter() != null));
        assertEquals("13900000001", HZZApplication.getRecruiter().getRecruiterPhone());
        assertNull(HZZApplication.getCurrentUser());
        assertTrue(u.get().isFinishing());
        started(RecruiterMainActivity.class);
        // The finished screen is destroyed before the next one starts, so the next SwitchRole
        // event reaches the new screen.
        u.pause().stop().destroy();
        ActivityController<RecruiterMainActivity> r = start(RecruiterMainActivity.class);
        assertEquals("Recruiter" + HZZApplication.getRecruiter().getRecruiterId(), alias());
        EventBus.getDefault().post("SwitchRole");
        assertTrue(waitFor(() -> HZZApplication.getCurrentUser() != null));
        assertEquals(1, HZZApplication.getCurrentUser().getUserId());
        assertNull(HZZApplication.getRecruiter());
        started(UserMainActivity.class);
        r.pause().stop().destroy();
        // a phone the server does not match to the signed-in account: the session stays
        start(UserMainActivity.class);
        // With a phone the server does not match to the account, the switch fails with an alert
        // and the user session is left unchanged.
        HZZApplication.getCurrentUser().setUserPhone("13911112222");
        EventBus.getDefault().post("SwitchRole");
        assertTrue(waitFor(() -> "身份验证失败，请重新登录！".equals(alert())));
        assertEquals(1, HZZApplication.getCurrentUser().getUserId());
        assertNull(HZZApplication.getRecruiter());
    }

    @Test
    public void versionCheckOnOpeningAndManual() throws Exception {
        user(1);
        // The server's default version matches the app, so opening shows no offer and a manual
        // check reports the app as up to date.
        start(UserMainActivity.class); // the app's own version: no offer
        assertNull(alert());
        EventBus.getDefault().post("CheckVersion");
        assertTrue(waitFor(() -> "已是最新版本".equals(alert())));
        // Version 2 makes opening show the update dialog; confirming it opens the APK URL with
        // ACTION_VIEW.
        server.setVersion(2, "1.1.0", server.url() + "files/hzz2.apk", "修复问题");
        start(UserMainActivity.class);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 1.1.0", shadowOf(d).getTitle().toString());
        assertEquals("修复问题", shadowOf(d).getMessage().toString());
        ok();
        Intent i = next();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(server.url() + "files/hzz2.apk", i.getDataString());
        // Puts the server back to version 1 with an empty URL and notes.
        server.setVersion(1, "1.0.0", "", "");
    }

    /**
     * Finds the browser tab whose "title" argument equals title, or returns null; the job tab's
     * title is the current city.
     */
    static BrowserFragment tabFragment(FragmentActivity a, String title) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof BrowserFragment && title.equals(f.getArguments().getString("title"))) return (BrowserFragment) f;
        return null;
    }

    static String url(Fragment f) {
        return ((BravivioWebView) f.getView().findViewById(R.id.webView)).getUrl();
    }

    @Test
    public void webTabCityPickerReloadsWithCity() throws Exception {
        user(3);
        UserMainActivity a = start(UserMainActivity.class).get();
        BrowserFragment job = tabFragment(a, "合肥市"), self = tabFragment(a, "我的");
        tab(a, 1);
        // The job tab's URL carries both the user id and the city.
        assertTrue(url(job).endsWith("applyBrush.html?userId=3&city=合肥市"));
        View bar = job.getView().findViewById(R.id.bravivioTabBar);
        job.getView().findViewById(R.id.flAction).performClick();
        assertTrue(url().contains("search"));
        ((BravivioTabBarLayout) bar).getTitleView().performClick();
        Intent pick = started(BrowserUpActivity.class);
        assertTrue(pick.getStringExtra(BravivioBrowserActivity.EXTRA_URL).contains("city=合肥市"));
        BrowserUpActivity up = Robolectric.buildActivity(BrowserUpActivity.class, pick).setup().get();
        ((BravivioWebView) up.findViewById(R.id.webView)).getBravivioBaseJavaScript().call("setFilterArea", "[\"江苏省\",\"南京市\",\"\"]", "cb");
        idle();
        assertTrue(url(job).endsWith("applyBrush.html?userId=3&city=南京市"));
        assertEquals("南京市", ((TextView) ((BravivioTabBarLayout) bar).getTitleView()).getText().toString());
        tab(a, 3);
        // The profile tab's URL carries its own title as the city parameter, and its action button
        // opens account management.
        assertTrue(url(self).endsWith("applyPersonal.html?city=我的"));
        self.getView().findViewById(R.id.flAction).performClick();
        assertTrue(url().endsWith("accountManage.html?userId=3"));
    }
}
