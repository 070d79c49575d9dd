// Stand-in for the QQ SDK's Tencent (open_sdk, not served here). There is no QQ client or QQ sign-in
// service here, so login and reAuth answer onError (never a success); the session token and openid set
// by the app are kept.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

public class Tencent {

    private final QQToken qqToken;

    private Tencent(String appId) {
        qqToken = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        noQQ(listener);
    }

    public void reAuth(Activity activity, String scope, IUiListener listener) {
        noQQ(listener);
    }

    /**
     * Answers on the main thread after the caller returns, as the SDK does.
     */
    public static void noQQ(final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onError(new UiError(-1, "未安装QQ", null)));
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        qqToken.setAccessToken(accessToken, expiresIn);
    }

    public void setOpenId(String openId) {
        qqToken.setOpenId(openId);
    }

    public QQToken getQQToken() {
        return qqToken;
    }

    public String getOpenId() {
        return qqToken.getOpenId();
    }
}
