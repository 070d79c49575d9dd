/*
 * Configures an X5 WebView for scripted pages and routes link navigation and long presses by three
 * flags. initView must run first: it enables JavaScript and DOM storage, installs the bridge
 * object under BravivioBaseJavaScript.NAME, and sets the link and long-press handlers. Instances
 * sit in the static liveViews list from attach to detach, and scroll changes are forwarded to an
 * optional listener.
 */
package com.bravivio.android.base.views.control;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.extend.web.BravivioBaseJavaScript;
import com.bravivio.android.base.listener.OnBravivioScrollListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.ArrayList;
import java.util.List;

/**
 * 网页控件（X5）。initView 后网页可通过 BravivioBaseJavaScript 调用原生方法。
 */
public class BravivioWebView extends WebView {

    /**
     * 显示中的网页控件，BravivioBaseJavaScript.postWebViewEvent 发送事件给它们
     */
    public static final List<BravivioWebView> liveViews = new ArrayList<>();

    /**
     * Null until initView runs, so getBravivioBaseJavaScript returns null before then.
     */
    private BravivioBaseJavaScript bravivioBaseJavaScript;
    private OnBravivioScrollListener onBravivioScrollListener;
    private boolean overUrl;
    private boolean longClick = true;
    private boolean longText = true;

    public BravivioWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initView() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        bravivioBaseJavaScript = new BravivioBaseJavaScript(this);
        addJavascriptInterface(bravivioBaseJavaScript, BravivioBaseJavaScript.NAME);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets this view load the URL itself. Returning true marks the URL
                // as handled after it is handed to AIntent.startBrowser.
                if (overUrl) {
                    return false;
                }
                AIntent.startBrowser(getContext(), url);
                return true;
            }
        });
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                HitTestResult result = getHitTestResult();
                int type = result == null ? HitTestResult.UNKNOWN_TYPE : result.getType();
                boolean isLink = type == HitTestResult.IMAGE_TYPE || type == HitTestResult.SRC_ANCHOR_TYPE || type == HitTestResult.SRC_IMAGE_ANCHOR_TYPE;
                // Returning true consumes the long press and blocks the default action. For
                // example, with longClick false a press on an image returns true, while with
                // longText true a press on plain text returns false and text selection goes ahead.
                return isLink ? !longClick : !longText;
            }
        });
    }

    public BravivioBaseJavaScript getBravivioBaseJavaScript() {
        return bravivioBaseJavaScript;
    }

    /**
     * @param overUrl 网页内的跳转在本控件中打开；否则打开新的浏览器页面
     */
    public void setOverUrl(boolean overUrl) {
        this.overUrl = overUrl;
    }

    /**
     * @param longClick 允许长按图片、链接
     */
    public void setLongClick(boolean longClick) {
        this.longClick = longClick;
    }

    /**
     * @param longText 允许长按选择文字
     */
    public void setLongText(boolean longText) {
        this.longText = longText;
    }

    public void setOnBravivioScrollListener(OnBravivioScrollListener onBravivioScrollListener) {
        this.onBravivioScrollListener = onBravivioScrollListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onBravivioScrollListener != null) {
            onBravivioScrollListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        liveViews.add(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removed before super so events posted through liveViews stop reaching the view once it
        // leaves the window.
        liveViews.remove(this);
        super.onDetachedFromWindow();
    }

    public Activity getActivity() {
        // Assumes the view was inflated with an Activity context; any other context type throws a
        // ClassCastException.
        return (Activity) getContext();
    }

    public static class BravivioWebChromeClient extends WebChromeClient {
    }
}
