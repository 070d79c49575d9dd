/*
 * Drives the sign-in, bind, pay and share paths through the real link helpers and a page's
 * JavaScript bridge, with WeChat's answers delivered the way WeChat sends them. Listener results
 * collect in got, and the page's last loaded URL serves as the bridge's callback. spyWx swaps
 * LConfig.mWxApi for a proxy that records outgoing requests. Each test opens its own page when it
 * needs one.
 */
package com.bravivio.hzz.link;

import android.content.Intent;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.bravivio.android.base.activity.BravivioBrowserActivity;
import com.bravivio.android.base.extend.web.BravivioBaseJavaScript;
import com.bravivio.android.base.views.control.BravivioWebView;
import com.bravivio.base.link.BravivioLoginUtils;
import com.bravivio.base.link.LConfig;
import com.bravivio.base.link.entity.AliUserEntity;
import com.bravivio.base.link.entity.QQUserEntity;
import com.bravivio.base.link.entity.WXUserEntity;
import com.bravivio.base.link.listener.OnBravivioLoginListener;
import com.bravivio.hzz.AppTestBase;
import com.bravivio.hzz.HZZApplication;
import com.bravivio.hzz.R;
import com.bravivio.hzz.activity.BrowserActivity;
import com.bravivio.hzz.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in helpers and pay / share from pages, against the backend stand-in. */
public class LinkTest extends AppTestBase {

    /**
     * Listener results in arrival order, each as tag:value or tag fail:message.
     */
    final List<Object> got = new ArrayList<>();
    /**
     * Set by openPage; answer can only be read after a page has been opened.
     */
    WebView page;
    BrowserActivity browser;

    <T> OnBravivioLoginListener<T> listener(final String tag) {
        return new OnBravivioLoginListener<T>() {
            // A String result, an auth code, is kept as is; any other result is recorded by class
            // name, for example login:WXUserEntity.
            public void onLoginSuccess(T r) { got.add(tag + ":" + (r instanceof String ? r : r.getClass().getSimpleName())); }
            public void onLoginFail(String m) { got.add(tag + " fail:" + m); }
        };
    }

    BravivioBaseJavaScript openPage() {
        Intent i = new Intent().putExtra(BravivioBrowserActivity.EXTRA_URL, "file:///android_asset/pages/a.html");
        browser = Robolectric.buildActivity(BrowserActivity.class, i).setup().get();
        page = (WebView) ((BravivioWebView) browser.findViewById(R.id.webView)).getView();
        // The object the page registered as bravivio. Its call method takes a method name, a JSON
        // array of arguments and a callback name.
        return (BravivioBaseJavaScript) shadowOf(page).getJavascriptInterface("bravivio");
    }

    /** Records what the app sends to WeChat, as if WeChat were installed. */
    static List<BaseReq> spyWx() {
        final IWXAPI real = LConfig.mWxApi;
        final List<BaseReq> sent = new ArrayList<>();
        // Only sendReq is intercepted; it returns true from List.add, as if WeChat accepted the
        // request. Every other method reaches the real API, so answers still parse.
        LConfig.mWxApi = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class[]{IWXAPI.class}, (p, m, a) -> {
            if (m.getName().equals("sendReq")) return sent.add((BaseReq) a[0]);
            return m.invoke(real, a);
        });
        return sent;
    }

    /**
     * The bridge answers by loading a javascript: URL, so the last loaded URL holds the callback
     * with its arguments.
     */
    String answer() { return shadowOf(page).getLastLoadedUrl(); }

    @Test
    public void wxAnswerCompletesWxLoginAndWxAuthor() throws Exception {
        BravivioLoginUtils.wxLogin(this.<WXUserEntity>listener("login"));
        BravivioLoginUtils.wxAuthor(this.<String>listener("author"));
        String code = server.authCode("wx-open-1");
        // The entry activity finishes once the answer is handled. The one code completes both
        // waiting listeners.
        assertTrue(wxAuth(BaseResp.ErrCode.ERR_OK, code).isFinishing());
        assertTrue(waitFor(() -> got.size() == 2));
        // The order is fixed: the author listener's code is recorded before the login's user
        // entity.
        assertEquals("[author:" + code + ", login:WXUserEntity]", got.toString());
        // both listeners are used up; a code the link server already took fails the login with an alert
        wxAuth(BaseResp.ErrCode.ERR_OK, code);
        // A new login waits for the next answer, which carries the code already used above.
        BravivioLoginUtils.wxLogin(this.<WXUserEntity>listener("again"));
        wxAuth(BaseResp.ErrCode.ERR_OK, code);
        assertTrue(waitFor(() -> got.size() == 3));
        assertEquals("again fail:授权码无效或已使用，请重新授权！", got.get(2));
        // The same failure text reaches both the listener and a toast.
        assertEquals("授权码无效或已使用，请重新授权！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedSignInAnswers() throws Exception {
        BravivioLoginUtils.wxLogin(this.<WXUserEntity>listener("login"));
        BravivioLoginUtils.wxAuthor(this.<String>listener("author"));
        // A cancelled answer carries no code. Both listeners fail after one pass of the main
        // looper, without waiting for the server.
        wxAuth(BaseResp.ErrCode.ERR_USER_CANCEL, null);
        ShadowLooper.idleMainLooper();
        assertEquals(2, got.size());
        // The failure message is the answer serialised as JSON, so it holds errCode -2, the value
        // of ERR_USER_CANCEL.
        assertTrue(got.get(0).toString().startsWith("login fail:{") && got.get(0).toString().contains("\"errCode\":-2"));
        assertTrue(got.get(1).toString().startsWith("author fail:{"));
        // QQ: no client, the stand-in sign-in service answers an error
        openPage();
        BravivioLoginUtils.qqLogin(browser, this.<QQUserEntity>listener("qq"));
        ShadowLooper.idleMainLooper();
        assertEquals("QQ授权失败！", ShadowToast.getTextOfLatestToast());
        // Alipay: the server signs the auth info, the real AuthTask (no Alipay app) does not authorise
        BravivioLoginUtils.aliLogin(browser, this.<AliUserEntity>listener("ali"));
        assertTrue(waitFor(() -> got.size() == 3));
        assertEquals("ali fail:您取消了支付宝授权！", got.get(2));
    }

    @Test
    public void payRefusesZeroAndAnswersUnpaidOrder() throws Exception {
        recruiter(1);
        BravivioBaseJavaScript js = openPage();
        // The arguments are the prefix the order number starts with, a subject, the amount as a
        // string and a JSON extra. An amount of 0 is refused with an alert.
        js.call("wxPay", "[\"REF\",\"刷新职位\",\"0\",\"{}\"]", "cb");
        ShadowLooper.idleMainLooper();
        assertEquals("请输入金额！", alert());
        for (String m : new String[]{"aliPay", "wxPay"}) {
            js.call(m, "[\"REF\",\"刷新职位\",\"12.5\",\"{}\"]", "cb");
            // No payment app completes the payment, so the callback reports false with an order
            // number that starts with REF.
            assertTrue(m, waitFor(() -> answer() != null && answer().startsWith("javascript:cb(false,\"REF")));
            // Strips the 20 characters of javascript:cb(false, and the closing parenthesis, then
            // parses the rest as a JSON array to take the quoted order number.
            String order = JSON.parseArray("[" + answer().substring(20, answer().length() - 1) + "]").getString(0);
            // The stored order keeps state 0, the amount 12.5 and ali or wx as its pay type.
            assertEquals(0, (int) server.order(order).getInteger("orderState"));
            assertEquals(12.5, server.order(order).getDoubleValue("orderMoney"), 0);
            assertEquals(m.equals("aliPay") ? "ali" : "wx", server.order(order).getString("payType"));
            // Resets the last loaded URL so the next payment's answer is not mistaken for this
            // one.
            page.loadUrl("about:blank");
        }
        // with WeChat present the PayReq goes out and WeChat's answer comes back through WXPayEntryActivity
        List<BaseReq> sent = spyWx();
        js.call("wxPay", "[\"REF\",\"刷新职位\",\"3\",\"{}\"]", "cb");
        assertTrue(waitFor(() -> sent.size() == 1));
        ShadowLooper.idleMainLooper();
        // The page gets no answer while the PayReq is out, so the blank page loaded earlier is
        // still the last one.
        assertEquals("about:blank", answer());
        PayReq q = (PayReq) sent.get(0);
        // checkArgs confirms that the request carries the fields the SDK requires.
        assertTrue(q.checkArgs());
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        assertTrue(wxAnswer(resp, WXPayEntryActivity.class).isFinishing());
        ShadowLooper.idleMainLooper();
        // The cancelled answer reaches the page as false with the prepay id minus its first two
        // characters.
        assertEquals("javascript:cb(false,\"" + q.prepayId.substring(2) + "\")", answer());
    }

    @Test
    public void wxBindAsUserThenRecruiter() throws Exception {
        user(1);
        BravivioBaseJavaScript js = openPage();
        // wxBind starts a WeChat authorisation; the code answered afterwards binds the account to
        // the signed-in job seeker.
        js.call("wxBind", "[]", "cb");
        ShadowLooper.idleMainLooper();
        wxAuth(BaseResp.ErrCode.ERR_OK, server.authCode("wx-bind-1"));
        assertTrue(waitFor(() -> answer() != null && answer().startsWith("javascript:cb(true,")));
        assertEquals("wx-bind-1", server.user(1).get("_wx"));
        assertEquals("微信绑定成功！", alert());
        // a recruiter binds through recruiter/wxBind; a refused WeChat answer leaves the page unanswered
        HZZApplication.setUser(null);
        recruiter(2);
        page.loadUrl("about:blank");
        js.call("wxBind", "[]", "cb");
        ShadowLooper.idleMainLooper();
        // A denied answer makes no callback, so the second wxBind call below is left waiting for
        // the next answer.
        wxAuth(BaseResp.ErrCode.ERR_AUTH_DENIED, null);
        js.call("wxBind", "[]", "cb");
        ShadowLooper.idleMainLooper();
        // The page is still blank, so neither the denied answer nor the new request has answered
        // it yet.
        assertEquals("about:blank", answer());
        wxAuth(BaseResp.ErrCode.ERR_OK, server.authCode("wx-bind-1"));
        assertTrue(waitFor(() -> answer().startsWith("javascript:cb(true,")));
        // The binding now sits on recruiter 2, because only a recruiter was signed in.
        assertEquals("wx-bind-1", server.recruiter(2).get("_wx"));
    }

    @Test
    public void shareBuildsWebPageMessage() throws Exception {
        List<BaseReq> sent = spyWx();
        BravivioBaseJavaScript js = openPage();
        // The arguments are title, thumbnail URL, page URL, a scene flag (1 for Timeline, 0 for
        // chat) and description.
        js.call("shareUrl", "[\"好职位\",\"" + server.url() + "files/seed-u1.png\",\"http://h5.test/job?id=1\",\"1\",\"快来看看\"]", "cb");
        // This thumbnail does not exist on the server, yet the loop below still expects thumbnail
        // bytes in the request.
        js.call("shareUrl", "[\"好职位\",\"" + server.url() + "files/none.png\",\"http://h5.test/job?id=2\",\"0\",\"快来看看\"]", "cb");
        // The requests are recorded asynchronously, so the test waits until both are there.
        assertTrue(waitFor(() -> sent.size() == 2));
        int[] scenes = {SendMessageToWX.Req.WXSceneTimeline, SendMessageToWX.Req.WXSceneSession};
        for (BaseReq b : sent) {
            SendMessageToWX.Req q = (SendMessageToWX.Req) b;
            String url = ((WXWebpageObject) q.message.mediaObject).webpageUrl;
            // The URL ending in 1 was sent with flag 1 and must target the Timeline; the other
            // must target the chat session.
            assertEquals(scenes[url.endsWith("1") ? 0 : 1], q.scene);
            assertEquals("好职位", q.message.title);
            assertEquals("快来看看", q.message.description);
            assertTrue(q.message.thumbData.length > 0);
            assertTrue(q.checkArgs());
        }
    }
}
