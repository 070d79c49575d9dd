/*
 * Robolectric tests of the in-app browser activities and of the JavaScript bridge that their pages
 * reach as "bravivio". open() builds an activity and keeps it with its WebView in act and page.
 * call() invokes the bridge the way a page would, with a fresh callback name, then reads the
 * answer back from the last URL loaded into that WebView. Screens the bridge starts, popups and
 * EventBus posts are checked after each call. Posts are collected only in a test that registers
 * itself.
 */
package com.bravivio.hzz.web;

import android.app.*;
import android.content.Intent;
import android.os.Environment;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.*;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.activity.image.BravivioShowImageActivity;
import com.bravivio.android.base.extend.web.BravivioBaseJavaScript;
import com.bravivio.android.base.views.control.BravivioWebView;
import com.bravivio.android.base.views.layout.BravivioTabBarLayout;
import com.bravivio.base.map.MConfig;
import com.bravivio.base.map.activity.*;
import com.bravivio.hzz.*;
import com.bravivio.hzz.activity.*;
import com.bravivio.hzz.server.WebJavaScript;
import com.bravivio.hzz.utils.AppUtils;
import com.google.android.exoplayer2.ui.PlayerView;

import org.apache.commons.io.IOUtils;
import org.greenrobot.eventbus.*;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.*;

import static com.bravivio.android.base.activity.BravivioBrowserActivity.EXTRA_URL;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Pages call bravivio.call(method, argsJson, callback); answers come back as loadUrl("javascript:callback(ok,json)"). */
public class WebTest extends AppTestBase {

    static final String PAGE = "file:///android_asset/pages/a.html";
    /**
     * act and page always belong to the most recently opened activity, so call() and loaded() act
     * on that page only.
     */
    Activity act;
    WebView page;
    /**
     * Counts bridge calls to make callback names; JUnit creates a new instance per test, so the
     * first call of each test always uses "cb1".
     */
    int n;
    final List<Object> events = new ArrayList<>();

    /**
     * Subscribing to Object receives every posted event, because EventBus by default also delivers
     * an event to subscribers of its supertypes.
     */
    @Subscribe
    public void on(Object event) {
        events.add(event);
    }

    <T extends Activity> T open(Class<T> c, Intent i) {
        // setup() drives the activity through create, start and resume; every opened activity is
        // expected to hold a BravivioWebView under R.id.webView.
        T a = Robolectric.buildActivity(c, i).setup().get();
        page = (WebView) ((BravivioWebView) a.findViewById(R.id.webView)).getView();
        return (T) (act = a);
    }

    <T extends Activity> T open(Class<T> c, String url) {
        // The page address reaches the activity only through the EXTRA_URL extra.
        return open(c, new Intent(RuntimeEnvironment.getApplication(), c).putExtra(EXTRA_URL, url));
    }

    /** Calls the bridge as a page does; returns "ok,json" of its answer, or null when none came. */
    String call(String method, String... args) {
        // Pre-increment, so the first call of a test answers to "cb1", the second to "cb2".
        String cb = "cb" + (++n);
        ((BravivioBaseJavaScript) shadowOf(page).getJavascriptInterface("bravivio")).call(method, JSON.toJSONString(args), cb);
        // Answers are posted to the main thread, so the looper must run before the loaded URL is
        // read.
        ShadowLooper.idleMainLooper();
        return answer(cb);
    }

    String answer(String cb) {
        String u = loaded();
        // 12 is "javascript:" (11 chars) plus "(": for "javascript:cb1(true,-1)" the substring
        // runs from 15 to before the ")" and gives "true,-1". A later load such as a click
        // callback replaces the URL, and the result is then null.
        return u.startsWith("javascript:" + cb + "(") ? u.substring(cb.length() + 12, u.length() - 1) : null;
    }

    String loaded() {
        return shadowOf(page).getLastLoadedUrl();
    }

    static String title(Activity a) {
        return ((TextView) ((BravivioTabBarLayout) a.findViewById(R.id.bravivioTabBar)).getTitleView()).getText().toString();
    }

    /**
     * Depth-first, parent before children; returns the first TextView whose text equals s exactly,
     * or null.
     */
    static TextView findText(View v, String s) {
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = findText(((ViewGroup) v).getChildAt(i), s);
            if (t != null) return t;
        }
        return null;
    }

    static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Clicks the latest popup menu's item showing this text. */
    static void menu(String s) {
        ((View) findText(popup(), s).getParent().getParent()).performClick();
    }

    static double lat(String answer) {
        // Successful answers look like "true,{json}"; the JSON starts after the five-character
        // prefix.
        assertTrue(answer.startsWith("true,"));
        return JSON.parseObject(answer.substring(5)).getDoubleValue("latitude");
    }

    @Test
    public void browserFlagsTitleLinksAndScroll() {
        // fullscreen, light and back=false are expected to hide the back button, darken the title
        // and start it transparent.
        BrowserActivity a = open(BrowserActivity.class, PAGE + "?fullscreen=true&light=true&back=false");
        BravivioTabBarLayout bar = a.findViewById(R.id.bravivioTabBar);
        TextView title = (TextView) bar.getTitleView();
        assertEquals(View.GONE, bar.getNavigationView().getVisibility());
        assertEquals(0xFF333333, title.getCurrentTextColor());
        assertEquals(0f, title.getAlpha(), 0);
        page.scrollTo(0, 100);
        // With 100 px of scroll, the title alpha is expected to be 50/255, about 0.196.
        assertEquals(50 / 255f, title.getAlpha(), 0.001);
        // Titles arrive URL-encoded and are shown decoded; an error title such as "404 Not Found"
        // is replaced by a failure text.
        shadowOf(page).getWebChromeClient().onReceivedTitle(page, "%E6%88%91%E7%9A%84");
        assertEquals("我的", title(a));
        shadowOf(page).getWebChromeClient().onReceivedTitle(page, "404 Not Found");
        assertEquals("数据加载失败！", title(a));
        // in-app links open a new browser; an external page navigates inside its own
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, PAGE + "#b"));
        assertEquals(PAGE + "#b", url());
        AIntent.startBrowser(a, "用户协议", "https://www.example.com/");
        BrowserActivity ext = open(BrowserActivity.class, next());
        bar = ext.findViewById(R.id.bravivioTabBar);
        assertEquals("用户协议", title(ext));
        assertEquals(View.VISIBLE, bar.getNavigationView().getVisibility());
        // A non-fullscreen page sits below the bar: the WebView's top margin equals the bar
        // height.
        assertEquals(bar.getHeight(), ((ViewGroup.MarginLayoutParams) ext.findViewById(R.id.webView).getLayoutParams()).topMargin);
        // false lets the WebView follow the link itself, so no screen is started.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://www.example.com/x"));
        assertNull(next());
        AIntent.startBrowser(ext, PAGE);
        // With no title given, an in-app page shows the default title "好招招".
        assertEquals("好招招", title(open(BrowserActivity.class, next())));
    }

    @Test
    public void pageSetsTabsButtonsMenuAndSearch() {
        BrowserActivity a = open(BrowserActivity.class, PAGE);
        // The labels come comma-separated; the tab callback gets the zero-based index, so the
        // second tab loads tab(1).
        call("setTabButton", "全职,兼职", "tab");
        ((ViewGroup) ((ViewGroup) a.findViewById(R.id.segmentTab)).getChildAt(0)).getChildAt(1).performClick();
        assertEquals("javascript:tab(1);", loaded());
        // The optional third argument is the badge number; calling again without it hides the
        // badge.
        call("setRightButton", "消息", "msg", "3");
        TextView button = a.findViewById(R.id.tvRightButton), badge = a.findViewById(R.id.tvMessageNumber);
        assertEquals("3", badge.getText().toString());
        button.performClick();
        assertEquals("javascript:msg();", loaded());
        call("setRightButton", "保存", "save");
        assertEquals(View.GONE, badge.getVisibility());
        assertEquals("保存", button.getText().toString());
        // The chosen item's index goes to the callback: "举报" is the second label, so more(1).
        call("setRightMenu", "img/more.png", "分享,举报", "img/s.png", "more");
        a.findViewById(R.id.imgRightMenu).performClick();
        menu("举报");
        assertEquals("javascript:more(1);", loaded());
        call("setSearch", "搜索职位", "find");
        EditText search = a.findViewById(R.id.etSearch);
        assertEquals("搜索职位", search.getHint().toString());
        search.setText("司机's");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The search text is passed as a single-quoted JS string, so its apostrophe is escaped as
        // \'.
        assertEquals("javascript:find('司机\\'s');", loaded());
        assertEquals("true,\"司机's\"", call("getSearch"));
        // With the @readonly suffix, tapping the field calls the callback with no argument.
        call("setSearch", "去搜索@readonly", "go");
        search.performClick();
        assertEquals("javascript:go();", loaded());
    }

    @Test
    public void browserVariants() {
        AMapLocation here = new AMapLocation("");
        here.setCity("杭州市");
        AppUtils.setMapLocation(here);
        BrowserJobActivity job = open(BrowserJobActivity.class, PAGE);
        TextView city = job.findViewById(R.id.tvFilterCity);
        assertEquals("杭州市", city.getText().toString());
        // An empty district shows the city; a non-empty one shows the district instead.
        assertEquals("true,\"true\"", call("setFilterArea", "浙江省", "宁波市", ""));
        assertEquals("宁波市", city.getText().toString());
        call("setFilterArea", "浙江省", "宁波市", "鄞州区");
        assertEquals("鄞州区", city.getText().toString());
        job.findViewById(R.id.tvFilterType).performClick();
        Intent up = next();
        // The type filter opens a browser whose URL carries the city chosen above.
        assertTrue(up.getStringExtra(EXTRA_URL).contains("city=宁波市"));
        assertEquals(R.anim.bar_show_to_top, shadowOf(open(BrowserUpActivity.class, up)).getPendingTransitionEnterAnimationResourceId());
        open(BrowserDycActivity.class, PAGE).findViewById(R.id.flSend).performClick();
        assertTrue(url().contains("applyDynamicPublic.html"));
    }

    @Test
    public void bridgeMethodsAnswerAndAct() throws Exception {
        EventBus.getDefault().register(this);
        open(BrowserActivity.class, PAGE);
        // Answers are "ok,json": the main URL comes back as a JSON string, and an unknown method
        // as false with "不支持".
        assertEquals("true,\"" + server.url() + "\"", call("getMainUrl"));
        assertEquals("false,\"不支持\"", call("noSuchMethod"));
        // With nobody logged in, the user id is -1 and bindPhone only alerts.
        assertEquals("true,-1", call("getUserId"));
        call("bindPhone");
        assertEquals("暂无用户信息！", alert());
        // Consumes whatever was started so far, so the next read gets the intent of the second
        // bindPhone.
        next();
        recruiter(2);
        assertEquals("true,2", call("getRecruiterId"));
        call("bindPhone");
        Intent bind = next();
        assertEquals(2, bind.getIntExtra("recruiter_id", 0));
        assertEquals(2, bind.getIntExtra("login_type", 0));
        user(1);
        assertEquals("true,1", call("getUserId"));
        call("login");
        started(StartActivity.class);
        // tbLogin, checkVersion, switchRole and logout give no direct answer; they post their
        // names as events, and "Logout" only after the confirmation.
        assertNull(call("tbLogin"));
        call("checkVersion");
        call("switchRole");
        assertNull(call("logout"));
        assertFalse(events.contains("Logout"));
        ok();
        assertEquals(List.of("BindTb", "CheckVersion", "SwitchRole", "Logout"), events);
        // The nickname is changed on the server side; refreshUser answers with its event name at
        // once, while the user is reloaded later.
        server.user(1).put("userNickName", "张大明");
        assertEquals("true,\"RefreshUserInfo\"", call("refreshUser"));
        assertTrue(waitFor(() -> events.contains("RefreshUserInfo")));
        assertEquals("张大明", HZZApplication.getCurrentUser().getUserNickName());
        // filterType is static, so the posted filter map carries "job"; salary is the second
        // argument.
        WebJavaScript.filterType = "job";
        assertEquals("true,\"true\"", call("setFilter", "1", "3000", "2", "5", "物流"));
        Map<?, ?> filter = (Map<?, ?>) events.get(events.size() - 1);
        assertEquals("job", filter.get("filter"));
        assertEquals("3000", filter.get("salary"));
        call("recordVideo");
        started(RecordVideoActivity.class);
        // webResponse is static and would otherwise carry over into later tests in the same JVM.
        WebJavaScript.webResponse = null;
    }

    @Test
    public void commentPopupAnswersWhatIsSent() {
        open(BrowserActivity.class, PAGE);
        // No answer comes until something is sent; the argument becomes the input's hint.
        assertNull(call("showComment", "说点什么…"));
        EditText input = popup().findViewById(R.id.etContent);
        assertEquals("说点什么…", input.getHint().toString());
        popup().findViewById(R.id.btnSend).performClick();
        // Sending empty text answers nothing.
        assertNull(answer("cb1"));
        input.setText("好工作");
        popup().findViewById(R.id.btnSend).performClick();
        ShadowLooper.idleMainLooper();
        // cb1 is the showComment call, the first of this test; the popup closes after a send.
        assertEquals("true,\"好工作\"", answer("cb1"));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void openFileShowsDownloadsOrRefuses() throws Exception {
        open(BrowserActivity.class, PAGE);
        String png = server.url() + "files/seed-r1.png", mp4 = server.url() + "files/seed-job1.mp4";
        call("openFile", png, "头像.png");
        Intent show = next();
        assertArrayEquals(new String[]{png}, show.getStringArrayExtra(BravivioShowImageActivity.EXTRA_IMAGES_PATH));
        // The extras are overwritten so the viewer shows one image page and one video page.
        show.putExtra(BravivioShowImageActivity.EXTRA_FILE_NAME, new String[]{"a.png", "b.mp4"})
                .putExtra(BravivioShowImageActivity.EXTRA_IMAGES_PATH, new String[]{png, mp4});
        BravivioShowImageActivity viewer = Robolectric.buildActivity(BravivioShowImageActivity.class, show).setup().get();
        ViewPager pager = (ViewPager) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        PlayerView video = (PlayerView) pager.getChildAt(1);
        assertFalse(video.getPlayer().getPlayWhenReady());
        pager.setCurrentItem(1);
        // The video plays only while its page is the current one.
        assertTrue(video.getPlayer().getPlayWhenReady());
        pager.getChildAt(0).performClick();
        assertTrue(viewer.isFinishing());
        // other files download into Bravivio/Files with progress, then open
        call("openFile", png, "%E7%AE%80%E5%8E%86.pdf");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // The download is asynchronous: wait until the viewer intent exists and the dialog has
        // closed.
        assertTrue(waitFor(() -> shadowOf(act).peekNextStartedActivity() != null && !progress.isShowing()));
        Intent view = next();
        File saved = new File(Environment.getExternalStorageDirectory(), "Bravivio/Files/简历.pdf");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(saved.getPath(), view.getData().getPath());
        assertEquals("application/pdf", view.getType());
        assertArrayEquals(IOUtils.toByteArray(new URL(png)), Files.readAllBytes(saved.toPath()));
        call("openFile", server.url() + "files/none.pdf", "none.pdf");
        // A failed download alerts with the HTTP status, here 404.
        assertTrue(waitFor(() -> "文件打开错误：文件下载失败！（404）".equals(alert())));
        // "..%2Fx.pdf" decodes to "../x.pdf"; it is refused, the alert shows the raw name, and
        // nothing is started.
        call("openFile", png, "..%2Fx.pdf");
        assertEquals("文件打开错误：..%2Fx.pdf", alert());
        assertNull(next());
    }

    @Test
    public void locationMapsAndNavigation() throws Exception {
        open(BrowserActivity.class, PAGE);
        // getLocation answers only once a fix arrives, hence the wait on cb1.
        assertNull(call("getLocation"));
        assertTrue(located(() -> answer("cb1") != null));
        assertEquals(30.2741, lat(answer("cb1")), 0.01);
        call("selectMap");
        BravivioMapSelAddressActivity sel = Robolectric.buildActivity(BravivioMapSelAddressActivity.class, next()).setup().get();
        TextView here = findText(sel.getWindow().getDecorView(), "正在定位…");
        assertTrue(located(() -> here.getText().toString().startsWith("当前位置（30.27")));
        here.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(sel.isFinishing());
        // The selection screen answers the second call, cb2, with the current position.
        assertEquals(30.2741, lat(answer("cb2")), 0.01);
        // A longitude of "0" opens no map.
        assertNull(call("showMap", "西湖", "0", "30.25"));
        assertNull(next());
        call("showMap", "西湖", "120.15", "30.25");
        Activity show = Robolectric.buildActivity(BravivioMapShowAddressActivity.class, next()).setup().get();
        assertNotNull(findText(show.getWindow().getDecorView(), "纬度：30.25  经度：120.15"));
        findText(show.getWindow().getDecorView(), "导航").performClick();
        assertTrue(shadowOf(show).getNextStartedActivity().getDataString().contains("&dlat=30.25&dlon=120.15&"));
        // startNav: Gaode takes the GCJ-02 point as given, Baidu gets it in BD-09
        call("startNav", "120", "30");
        menu("高德地图");
        assertTrue(next().getDataString().contains("&dlat=30.0&dlon=120.0&"));
        call("startNav", "120", "30");
        menu("百度地图");
        String bd = next().getDataString();
        // Baidu's destination is "lat,lng"; here (30, 120) is expected to become about (30.00636,
        // 120.00641) in BD-09.
        String[] ll = bd.substring(bd.indexOf("destination=") + 12, bd.indexOf("&")).split(",");
        assertEquals(30.00636, Double.parseDouble(ll[0]), 1e-5);
        assertEquals(120.00641, Double.parseDouble(ll[1]), 1e-5);
        // the map module's events open the same screens
        MConfig.initConfig(RuntimeEnvironment.getApplication());
        // Copied into a HashMap because Map.of is immutable and the action is changed below.
        Map<String, Object> e = new HashMap<>(Map.of("action", "showMap", "latitude", "30.25", "longitude", "120.15", "address", "西湖"));
        EventBus.getDefault().post(e);
        Intent ev = next();
        assertEquals("西湖", ev.getStringExtra(BravivioMapShowAddressActivity.EXTRA_POI_ADDR));
        assertEquals(30.25, ev.getDoubleExtra(BravivioMapShowAddressActivity.EXTRA_POI_LAT, 0), 0);
        e.put("action", "selectMap");
        EventBus.getDefault().post(e);
        started(BravivioMapSelAddressActivity.class);
    }
}
