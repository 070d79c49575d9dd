/*
 * Receives bridge calls from web pages on a WebView thread, reposts them to the main thread, and
 * dispatches each to a fresh instance of the target class by method name and argument count. The
 * new instance inherits this bridge's webView and OnWebViewUIListener, and its WebResponse routes
 * results through answer to the page's named callback. Each bridge method declared here, taking a
 * WebResponse first, only replies unsupported, so a subclass set through setTargetClass supplies
 * real behaviour by overriding them. postWebViewEvent separately reaches every live
 * BravivioWebView.
 */
package com.bravivio.android.base.extend.web;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;
import com.bravivio.android.base.views.control.BravivioWebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 网页调用原生方法的桥。网页调用 bravivio.call(方法名, 字符串参数的 JSON 数组, 回调函数名)，
 * 在主线程上新建 setTargetClass 指定的类，执行同名且参数个数相同的方法（第一个参数为 WebResponse），
 * 结果通过 javascript:回调函数名(是否成功, 结果 JSON) 返回网页。
 */
public class BravivioBaseJavaScript {

    /**
     * 网页中桥对象的名称
     */
    public static final String NAME = "bravivio";

    protected BravivioWebView webView;
    protected Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Defaults to this class, so without setTargetClass every known call replies unsupported.
     */
    private Class<? extends BravivioBaseJavaScript> targetClass = BravivioBaseJavaScript.class;
    private OnWebViewUIListener onWebViewUIListener;

    public BravivioBaseJavaScript() {
    }

    public BravivioBaseJavaScript(BravivioWebView webView) {
        this.webView = webView;
    }

    @JavascriptInterface
    public void call(final String method, final String argsJson, final String callbackName) {
        // JavascriptInterface methods run on a WebView background thread; posting moves the
        // reflection call and its handler onto the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                invoke(method, argsJson, callbackName);
            }
        });
    }

    private void invoke(String methodName, String argsJson, final String callbackName) {
        try {
            // A new object per call, so the target needs a public no-argument constructor, and its
            // instance fields do not carry over between calls.
            final BravivioBaseJavaScript javaScript = targetClass.getConstructor().newInstance();
            javaScript.webView = webView;
            javaScript.onWebViewUIListener = onWebViewUIListener;
            // Captures callbackName and the new instance, so a handler can reply later, even
            // asynchronously, and reach the instance.
            WebResponse response = new WebResponse() {
                @Override
                public void callBack(boolean isSuccess, Object result) {
                    answer(callbackName, isSuccess, result);
                }

                @Override
                public BravivioBaseJavaScript getBaseJavaScript() {
                    return javaScript;
                }
            };
            List<Object> params = new ArrayList<>();
            params.add(response);
            // Arguments arrive as a JSON array of strings; a null or empty argsJson passes only
            // the response.
            if (argsJson != null && !argsJson.isEmpty()) {
                params.addAll(JSON.parseArray(argsJson, String.class));
            }
            for (Method method : targetClass.getMethods()) {
                Class<?>[] types = method.getParameterTypes();
                // Example: call("showMap", "[\"addr\",\"1\",\"2\"]", "cb") builds four parameters
                // and matches showMap(WebResponse, String, String, String); same-named overloads
                // such as setRightButton are told apart only by count. Checking the length first
                // ensures types[0] exists.
                if (method.getName().equals(methodName) && types.length == params.size() && types[0] == WebResponse.class) {
                    method.invoke(javaScript, params.toArray());
                    return;
                }
            }
            // Reached when no name and count match, e.g. a wrong number of arguments.
            unsupported(response);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            // A handler that throws is reported by its cause's message; other failures, such as
            // malformed argsJson or a missing constructor, take the general branch.
            answer(callbackName, false, String.valueOf(e.getCause().getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            answer(callbackName, false, String.valueOf(e.getMessage()));
        }
    }

    private void answer(final String callbackName, final boolean isSuccess, final Object result) {
        // Without a callback name the result is dropped.
        if (callbackName == null || callbackName.isEmpty()) {
            return;
        }
        // Posted again even on the main thread, so the reply runs after the current handler
        // returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The result is JSON-encoded, so callBack(true, "ok") with callback cb runs
                // javascript:cb(true,"ok").
                webView.loadUrl("javascript:" + callbackName + "(" + isSuccess + "," + JSON.toJSONString(result) + ")");
            }
        });
    }

    /**
     * 发给所有显示中的网页：Refresh 重新加载
     */
    public static void postWebViewEvent(String event) {
        for (BravivioWebView view : BravivioWebView.liveViews) {
            // Only "Refresh" has an effect; any other event string is ignored.
            if ("Refresh".equals(event)) {
                view.reload();
            }
        }
    }

    public void setTargetClass(Class<? extends BravivioBaseJavaScript> targetClass) {
        this.targetClass = targetClass;
    }

    public OnWebViewUIListener getOnWebViewUIListener() {
        return onWebViewUIListener;
    }

    public void setOnWebViewUIListener(OnWebViewUIListener onWebViewUIListener) {
        this.onWebViewUIListener = onWebViewUIListener;
    }

    private static void unsupported(WebResponse response) {
        // The page receives false with the text "不支持".
        response.callBack(false, "不支持");
    }

    /**
     * These stubs take the WebResponse first, as invoke requires, and reply unsupported until a
     * subclass overrides them.
     */
    public void setTabButton(WebResponse response, String tabNames, String clickFunction) {
        unsupported(response);
    }

    public void setRightButton(WebResponse response, String title, String clickFunction) {
        unsupported(response);
    }

    public void setRightButton(WebResponse response, String title, String clickFunction, String badgeNumber) {
        unsupported(response);
    }

    public void setRightMenu(WebResponse response, String imageUrl, String menuTexts, String resIcons, String clickFunction) {
        unsupported(response);
    }

    public void setSearch(WebResponse response, String hint, String searchFunction) {
        unsupported(response);
    }

    public void getSearch(WebResponse response) {
        unsupported(response);
    }

    public void getMainUrl(WebResponse response) {
        unsupported(response);
    }

    public void getLocation(WebResponse response) {
        unsupported(response);
    }

    public void logout(WebResponse response) {
        unsupported(response);
    }

    public void getUserId(WebResponse response) {
        unsupported(response);
    }

    public void getRecruiterId(WebResponse response) {
        unsupported(response);
    }

    public void bindPhone(WebResponse response) {
        unsupported(response);
    }

    public void login(WebResponse response) {
        unsupported(response);
    }

    public void tbLogin(WebResponse response) {
        unsupported(response);
    }

    public void checkVersion(WebResponse response) {
        unsupported(response);
    }

    public void showMap(WebResponse response, String address, String lng, String lat) {
        unsupported(response);
    }

    public void selectMap(WebResponse response) {
        unsupported(response);
    }

    public void setFilter(WebResponse response, String formal, String money, String work, String person, String industry) {
        unsupported(response);
    }

    public void setFilterArea(WebResponse response, String province, String city, String area) {
        unsupported(response);
    }

    public void showComment(WebResponse response) {
        unsupported(response);
    }

    public void showComment(WebResponse response, String hint) {
        unsupported(response);
    }

    public void uploadFile(WebResponse response, String type) {
        unsupported(response);
    }

    public void uploadVideo(WebResponse response) {
        unsupported(response);
    }

    public void openFile(WebResponse response, String downloadUrl, String fileName) throws Exception {
        unsupported(response);
    }

    public void startNav(WebResponse response, String lng, String lat) {
        unsupported(response);
    }

    public void aliPay(WebResponse response, String orderPrefix, String orderTitle, String orderMoney, String orderData) {
        unsupported(response);
    }

    public void wxPay(WebResponse response, String orderPrefix, String orderTitle, String orderMoney, String orderData) {
        unsupported(response);
    }

    public void wxBind(WebResponse response) {
        unsupported(response);
    }

    public void switchRole(WebResponse response) {
        unsupported(response);
    }

    public void shareUrl(WebResponse response, String title, String imgUrl, String shareUrl, String sceneType, String description) {
        unsupported(response);
    }

    public void recordVideo(WebResponse response) {
        unsupported(response);
    }

    public void refreshUser(WebResponse response) {
        unsupported(response);
    }

    /**
     * 把结果返回网页
     */
    public interface WebResponse {
        /**
         * isSuccess and the JSON-encoded response become the two arguments of the page's callback.
         */
        void callBack(boolean isSuccess, Object response);

        /**
         * Gives handlers the per-call instance, which carries the webView and UI listener.
         */
        BravivioBaseJavaScript getBaseJavaScript();
    }

    /**
     * 网页对页面标题栏的设置
     */
    public interface OnWebViewUIListener {
        void setTabButton(String tabNames, String clickFunction);

        void setRightButton(String title, String clickFunction, String badgeNumber);

        void setRightMenu(String imageUrl, String menuTexts, String resIcons, String clickFunction);

        void setSearch(String hint, String searchFunction);

        String getSearchValue();
    }
}
