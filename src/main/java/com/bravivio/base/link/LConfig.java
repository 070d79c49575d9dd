/*
 * Sets up global third-party state: a WeChat API object registered with the given app id, a QQ
 * Tencent instance, and the LRequestHelper server URLs. All of these live in static fields shared
 * across the link package. initConfig must run before anything uses mWxApi, such as
 * BravivioPayUtils.requestWxPay.
 */
package com.bravivio.base.link;

import android.content.Context;

import com.bravivio.base.link.server.LRequestHelper;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

/**
 * 第三方登录/支付/分享的全局配置
 */
public class LConfig {

    private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

    public static IWXAPI mWxApi;
    public static Tencent mTencent;

    /**
     * Sets the Link server address and re-derives the LRequestHelper URLs that were built while
     * mainUrl was still empty.
     */
    public static void initConfig(Context context, String serverMainUrl, String wxAppId) {
        mWxApi = WXAPIFactory.createWXAPI(context, wxAppId, true);
        mWxApi.registerApp(wxAppId);
        mTencent = Tencent.createInstance(QQ_APP_ID, context);
        // Each path is appended directly to this value, so serverMainUrl needs its trailing slash.
        LRequestHelper.mainUrl = serverMainUrl;
        LRequestHelper.checkWxAuthorUrl = serverMainUrl + "mobile/link/checkWxAuthor";
        LRequestHelper.checkAliAuthorUrl = serverMainUrl + "mobile/link/checkAliAuthor";
        LRequestHelper.doWxPayUrl = serverMainUrl + "mobile/pay/doWxPay";
        LRequestHelper.doAliPayUrl = serverMainUrl + "mobile/pay/doAliPay";
    }
}
