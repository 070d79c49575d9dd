// Stand-in for the QQ SDK's Tencent (open_sdk, not served here). There is no QQ client or QQ sign-in
// service here, so login and reAuth answer onError (never a success); only the openid set by the app is
// kept, the access token has no service to go to.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

public class Tencent {

    private final QQToken qqToken = new QQToken();
    private String openId;

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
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
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(new UiError());
            }
        });
    }

    public void setAccessToken(String accessToken, String expiresIn) {
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public QQToken getQQToken() {
        return qqToken;
    }

    public String getOpenId() {
        return openId;
    }
}
