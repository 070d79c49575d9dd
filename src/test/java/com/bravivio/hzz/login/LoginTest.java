/*
 * Drives the login screens in Robolectric against the test server held by the base class. It
 * covers the start screen, phone entry and binding, SMS code, password, WeChat and invite code.
 * Each test opens an activity with extras built by open, types into views by id and clicks, then
 * checks the next started intent, the latest toast or alert and the session kept in
 * HZZApplication. Code flows depend on server.lastCode holding the code sent to a phone, so
 * enterCode waits for it before typing. error skips progress dialogs and resets the shadow, so
 * each call reports only an alert shown after the last one.
 */
package com.bravivio.hzz.login;

import android.app.*;
import android.content.*;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.bravivio.hzz.AppTestBase;
import com.bravivio.hzz.HZZApplication;
import com.bravivio.hzz.activity.*;
import com.bravivio.hzz.utils.AppUtils;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.util.concurrent.TimeUnit;

import static com.bravivio.hzz.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestBase {

    /**
     * Extras are alternating key/value pairs, read two at a time, so an odd count throws
     * ArrayIndexOutOfBoundsException. For example, ("send_phone", phone, "login_type", 2) yields
     * one String extra and one int extra; setup() carries the activity through create, start and
     * resume before it is returned.
     */
    private static <T extends Activity> T open(Class<T> c, Object... extras) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
        for (int k = 0; k < extras.length; k += 2) {
            // Integer values are unboxed so that getIntExtra finds them, and every other value is
            // cast to String, so a value of any other type throws ClassCastException.
            if (extras[k + 1] instanceof Integer) i.putExtra((String) extras[k], (int) extras[k + 1]);
            else i.putExtra((String) extras[k], (String) extras[k + 1]);
        }
        return Robolectric.buildActivity(c, i).setup().get();
    }

    private static TextView textView(Activity a, int id) {
        return a.findViewById(id);
    }

    private static void type(Activity a, int id, String text) {
        textView(a, id).setText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * The activity sends the code itself once it opens, so this waits until the server holds a
     * code for the phone, types it and taps login; a phone that never gets a code fails the
     * assertion.
     */
    private static void enterCode(Activity a, String phone) throws Exception {
        assertTrue(waitFor(() -> server.lastCode(phone) != null));
        type(a, etCode, server.lastCode(phone));
        click(a, tvLogin);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The next alert other than a progress dialog. */
    private static String error() throws Exception {
        // The waitFor result is ignored, so if no such alert appears in time, d may be null and
        // the method returns null instead of failing.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Clearing the shadow's record means the next call cannot return this same dialog again.
        ShadowAlertDialog.reset();
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    @Test
    public void startScreen() {
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The invite code is expected to be read from the link on the clipboard, without the
        // trailing newline.
        cm.setPrimaryClip(ClipData.newPlainText("t", "请打开【好招招APP】 bravivio://hzz/AB12CD\n"));
        StartActivity a = open(StartActivity.class);
        click(a, btnWork);
        // The work button opens phone login with login_type 1 and the job button with 2.
        assertEquals(1, started(LoginByPhoneActivity.class).getIntExtra("login_type", 0));
        assertEquals("AB12CD", AppUtils.getInviteCode());
        // A second link on the clipboard must not replace an invite code already stored, so the
        // value stays AB12CD.
        cm.setPrimaryClip(ClipData.newPlainText("t", "bravivio://hzz/XY9999"));
        click(a, btnJob);
        assertEquals(2, started(LoginByPhoneActivity.class).getIntExtra("login_type", 0));
        assertEquals("AB12CD", AppUtils.getInviteCode());
        // The first back press only shows a toast; after one idle second the next press no longer
        // counts as the second of a pair, and only the immediate third press finishes the screen.
        a.onBackPressed();
        assertTrue(toast().startsWith("再按一次退出"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void phoneLoginAndBindScreen() {
        LoginByPhoneActivity a = open(LoginByPhoneActivity.class, "login_type", 2);
        // Ten digits keep Next disabled; eleven enable it.
        type(a, etPhone, "1381111000");
        assertFalse(textView(a, tvNext).isEnabled());
        type(a, etPhone, "13811110000");
        click(a, tvNext);
        Intent i = started(ValidCodeActivity.class);
        assertEquals("13811110000", i.getStringExtra("send_phone"));
        assertEquals(2, i.getIntExtra("login_type", 0));
        // The password link forwards the same login_type it was opened with.
        click(a, tvLoingByPwd);
        assertEquals(2, started(LoginByPasswordActivity.class).getIntExtra("login_type", 0));
        Spanned info = (Spanned) textView(a, tvInfo).getText();
        // Each clickable span in the agreement text is tapped in turn, and each must open a URL
        // containing "protocol".
        for (ClickableSpan s : info.getSpans(0, info.length(), ClickableSpan.class)) {
            s.onClick(textView(a, tvInfo));
            assertTrue(url().contains("protocol"));
        }
        // A user_id extra turns the screen into phone binding: a new title, the WeChat icon and
        // password link hidden, and the id passed on to ValidCodeActivity.
        LoginByPhoneActivity b = open(LoginByPhoneActivity.class, "user_id", 7);
        assertEquals("绑定手机号码", textView(b, tvTitle).getText().toString());
        assertEquals(View.GONE, b.findViewById(imgWx).getVisibility());
        assertEquals(View.GONE, textView(b, tvLoingByPwd).getVisibility());
        type(b, etPhone, "13811110000");
        click(b, tvNext);
        assertEquals(7, started(ValidCodeActivity.class).getIntExtra("user_id", 0));
    }

    @Test
    public void codeLogin() throws Exception {
        String phone = "13811110001";
        ValidCodeActivity a = open(ValidCodeActivity.class, "send_phone", phone);
        TextView get = textView(a, tvGetCode);
        // Opening the screen sends a code and starts a countdown, so the button shows 59 seconds
        // and stays disabled.
        assertTrue(waitFor(() -> "重新发送（59秒）".equals(get.getText().toString())));
        assertFalse(get.isEnabled());
        String code = server.lastCode(phone);
        // With three of the four digits typed, login stays disabled, and each digit shows in its
        // own box tagged code1 to code4, so code3 holds the third character and code4 stays empty.
        type(a, etCode, code.substring(0, 3));
        assertFalse(textView(a, tvLogin).isEnabled());
        View box = a.findViewById(llCodeContainer);
        assertEquals(code.substring(2, 3), ((TextView) box.findViewWithTag("code3")).getText().toString());
        assertEquals("", ((TextView) box.findViewWithTag("code4")).getText().toString());
        enterCode(a, phone);
        assertEquals(code.substring(3), ((TextView) box.findViewWithTag("code4")).getText().toString());
        assertTrue(waitFor(a::isFinishing));
        started(UserMainActivity.class);
        assertEquals(phone, HZZApplication.getCurrentUser().getUserPhone());
        // A successful login consumes the code, so the server no longer holds one for the phone.
        assertNull(server.lastCode(phone));
        // login_type 2 signs in as a recruiter; this phone belongs to recruiter 2 on the test
        // server.
        ValidCodeActivity r = open(ValidCodeActivity.class, "send_phone", "13800000002", "login_type", 2);
        enterCode(r, "13800000002");
        assertTrue(waitFor(r::isFinishing));
        started(RecruiterMainActivity.class);
        assertEquals(2, HZZApplication.getRecruiter().getRecruiterId());
    }

    @Test
    public void wrongOrMissingCode() throws Exception {
        ValidCodeActivity a = open(ValidCodeActivity.class, "send_phone", "13811110002", "login_type", 2);
        assertTrue(waitFor(() -> server.lastCode("13811110002") != null));
        // Tapping login with no code gives only a toast, so the last request is still the
        // send-code call.
        click(a, tvLogin);
        assertEquals("请输入短信验证码！", toast());
        assertEquals("user/sendCode", server.lastRequest().getString("path"));
        // The wrong code is picked so that it can never equal the real one.
        type(a, etCode, server.lastCode("13811110002").equals("0000") ? "1111" : "0000");
        click(a, tvLogin);
        assertEquals("验证码错误，请重新输入！", error());
        assertNull(HZZApplication.getRecruiter());
        // A seven-digit phone is refused with an alert before any countdown, so the button stays
        // enabled with the plain resend label.
        ValidCodeActivity b = open(ValidCodeActivity.class, "send_phone", "1381111");
        assertEquals("请输入正确的手机号码！", error());
        assertTrue(textView(b, tvGetCode).isEnabled());
        assertEquals("重新发送", textView(b, tvGetCode).getText().toString());
    }

    @Test
    public void passwordLogin() throws Exception {
        server.setUserPassword("13811110003", "abc123");
        LoginByPasswordActivity a = open(LoginByPasswordActivity.class, "login_type", 1);
        // An empty phone and then an empty password each stop the login with their own toast.
        click(a, tvLogin);
        assertEquals("请输入手机号码！", toast());
        type(a, etPhone, "13811110003");
        click(a, tvLogin);
        assertEquals("请输入登录密码！", toast());
        // A five-character password keeps login disabled; six characters enable it.
        type(a, etPassword, "abc12");
        assertFalse(textView(a, tvLogin).isEnabled());
        type(a, etPassword, "abc124");
        assertTrue(textView(a, tvLogin).isEnabled());
        click(a, tvLogin);
        // A wrong password shows an alert and leaves no signed-in user.
        assertEquals("手机号码或密码错误！", error());
        assertNull(HZZApplication.getCurrentUser());
        type(a, etPassword, "abc123");
        click(a, tvLogin);
        assertTrue(waitFor(a::isFinishing));
        started(UserMainActivity.class);
        assertEquals("13811110003", HZZApplication.getCurrentUser().getUserPhone());
    }

    /** Taps the WeChat icon, answers as WeChat and returns the bind-phone screen's intent. */
    private static Intent wxToBind(LoginByPhoneActivity a, String openId) throws Exception {
        // Tapping the icon starts WeChat sign-in, and wxAuth answers it with ERR_OK and the
        // server's auth code for openId. An account without a phone then gets a toast and the bind
        // screen, whose intent is returned.
        click(a, imgWx);
        wxAuth(BaseResp.ErrCode.ERR_OK, server.authCode(openId));
        assertTrue(waitFor(() -> shadowOf(a).peekNextStartedActivity() != null));
        assertEquals("请绑定手机号码！", toast());
        return started(LoginByPhoneActivity.class);
    }

    @Test
    public void weChatLogin() throws Exception {
        LoginByPhoneActivity a = open(LoginByPhoneActivity.class, "login_type", 1);
        // The first WeChat sign-in creates a user without a phone, and its id reaches the bind
        // screen as user_id.
        int id = wxToBind(a, "wx-1").getIntExtra("user_id", -1);
        assertNull(server.user(id).get("userPhone"));
        // Verifying a code with this user_id stores the phone on that same user and signs it in.
        ValidCodeActivity c = open(ValidCodeActivity.class, "send_phone", "13811110004", "user_id", id);
        enterCode(c, "13811110004");
        assertTrue(waitFor(c::isFinishing));
        assertEquals(id, HZZApplication.getCurrentUser().getUserId());
        assertEquals("13811110004", server.user(id).get("userPhone"));
        // With the session cleared, a second sign-in with the same WeChat account now has a phone
        // and goes straight to the user main screen.
        HZZApplication.setUser(null);
        click(a, imgWx);
        wxAuth(BaseResp.ErrCode.ERR_OK, server.authCode("wx-1"));
        assertTrue(waitFor(a::isFinishing));
        started(UserMainActivity.class);
        assertEquals(id, HZZApplication.getCurrentUser().getUserId());
        // a recruiter's WeChat account without phone binds to the account a phone already has
        id = wxToBind(open(LoginByPhoneActivity.class, "login_type", 2), "wx-2").getIntExtra("recruiter_id", -1);
        // Phone 13800000001 belongs to recruiter 1, so binding it signs in recruiter 1, and the
        // recruiter created for the WeChat account no longer exists on the server.
        c = open(ValidCodeActivity.class, "send_phone", "13800000001", "recruiter_id", id, "login_type", 2);
        enterCode(c, "13800000001");
        assertTrue(waitFor(c::isFinishing));
        assertEquals(1, HZZApplication.getRecruiter().getRecruiterId());
        assertNull(server.recruiter(id));
    }

    @Test
    public void inviteCode() throws Exception {
        // user(3) signs in user 3, the user that the invite code is bound to.
        user(3);
        BindInviteCodeActivity a = open(BindInviteCodeActivity.class);
        click(a, tvOK);
        assertEquals("请输入邀请码！", toast());
        // Five characters keep OK disabled; an unknown code is refused with an alert.
        type(a, etCode, "HZZ00");
        assertFalse(textView(a, tvOK).isEnabled());
        type(a, etCode, "NOSUCH");
        click(a, tvOK);
        assertEquals("邀请码不存在！", error());
        // The lower-case code is accepted and links user 3 to inviter 1.
        type(a, etCode, "hzz001");
        assertTrue(textView(a, tvOK).isEnabled());
        click(a, tvOK);
        assertTrue(waitFor(a::isFinishing));
        started(UserMainActivity.class);
        assertEquals(1, server.user(3).get("_inviter"));
        BindInviteCodeActivity b = open(BindInviteCodeActivity.class);
        // Skipping finishes the screen at once and opens the user main screen without any request.
        click(b, tvNext);
        assertTrue(b.isFinishing());
        started(UserMainActivity.class);
    }
}
