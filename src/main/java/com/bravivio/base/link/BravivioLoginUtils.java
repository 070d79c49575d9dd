/*
 * Runs third-party sign-in with QQ, WeChat and Alipay and reports each outcome through an
 * OnBravivioLoginListener. For QQ, the SDK login runs first. The token and openid are then stored
 * on LConfig.mTencent, and the user profile is fetched and checked with the server through
 * LRequestHelper. For WeChat, this class only sends the auth request; the reply arrives later
 * through onWxAuthorBack, so the listeners wait in static fields between those two calls and are
 * cleared after one result. For Alipay, a sign string comes from the server, the blocking Alipay
 * auth runs on a worker thread, and the resulting auth code is exchanged with the server.
 */
package com.bravivio.base.link;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.AuthTask;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.utils.NumberUtils;
import com.bravivio.android.base.utils.OKHttpUtils;
import com.bravivio.base.link.entity.AliUserEntity;
import com.bravivio.base.link.entity.QQUserEntity;
import com.bravivio.base.link.entity.WXUserEntity;
import com.bravivio.base.link.listener.OnBravivioLoginListener;
import com.bravivio.base.link.server.LRequestHelper;
import com.tencent.connect.UserInfo;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import es.dmoral.toasty.Toasty;

import java.util.Map;

import org.json.JSONObject;

/**
 * 第三方登陆及授权
 */
public class BravivioLoginUtils {

    /**
     * Set by wxLogin and read by onWxAuthorBack. It holds one pending WeChat login at a time, so a
     * second wxLogin before the reply replaces the first listener.
     */
    private static OnBravivioLoginListener<WXUserEntity> onWxBravivioLoginListener;
    /**
     * Set by wxAuthor. It receives the raw WeChat auth code from onWxAuthorBack without any server
     * exchange, and it is cleared after one result.
     */
    private static OnBravivioLoginListener<String> onWxBravivioAuthorListener;

    /**
     * Kept in a static field so getQQUserInfo can pass this same listener to reAuth; each qqLogin
     * call overwrites it.
     */
    public static IUiListener loginUiListener;

    /**
     * qq登录/授权
     *
     * @param activity
     * @param onBravivioLoginListener
     */
    public static void qqLogin(final Activity activity, final OnBravivioLoginListener<QQUserEntity> onBravivioLoginListener) {
        loginUiListener = new IUiListener() {
            @Override
            public void onComplete(Object o) {
                try {
                    // The cast expects the SDK to deliver a JSONObject. Any failure here or in the
                    // two calls after it is only printed, and the caller's listener hears nothing.
                    JSONObject jo = (JSONObject) o;
                    initOpenidAndToken(jo);
                    getQQUserInfo(activity, onBravivioLoginListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(UiError uiError) {
                Toasty.normal(activity, "QQ授权失败！", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCancel() {
                Toasty.normal(activity, "您取消了QQ授权！", Toast.LENGTH_LONG).show();
            }
        };
        LConfig.mTencent.login(activity, "get_user_info", loginUiListener);
    }

    private static void initOpenidAndToken(JSONObject jsonObject) {
        try {
            // getString throws when a key is absent, and the empty catch swallows that, leaving
            // the SDK's earlier token and openid in place. Values are stored only when all three
            // are non-empty.
            String token = jsonObject.getString("access_token");
            String expires = jsonObject.getString("expires_in");
            String openId = jsonObject.getString("openid");
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
                    && !TextUtils.isEmpty(openId)) {
                LConfig.mTencent.setAccessToken(token, expires);
                LConfig.mTencent.setOpenId(openId);
            }
        } catch (Exception e) {
        }
    }

    private static void getQQUserInfo(final Context context, OnBravivioLoginListener<QQUserEntity> onBravivioLoginListener) {
        UserInfo mInfo = new UserInfo(context, LConfig.mTencent.getQQToken());
        mInfo.getUserInfo(new IUiListener() {
            @Override
            public void onComplete(Object response) {
                try {
                    JSONObject jo = (JSONObject) response;
                    // The openid comes from the SDK state that initOpenidAndToken set, not from
                    // the profile JSON, so that step must run before this one.
                    QQUserEntity qqUserEntity = QQUserEntity.objectFromData(jo.toString());
                    qqUserEntity.setOpenid(LConfig.mTencent.getOpenId());
                    int ret = jo.getInt("ret");
                    // For ret 100030, the user goes through reAuth with scope "all" and the shared
                    // loginUiListener, so a successful re-authorization re-enters this same chain
                    // from onComplete.
                    if (ret == 100030) {
                        // The cast holds for the qqLogin path, which passes its Activity in as the
                        // context.
                        LConfig.mTencent.reAuth((Activity) context, "all", loginUiListener);
                    } else {
                        Log.d("STAG", "QQ用户信息：" + jo.toString());
                        // The server decides whether the QQ identity is accepted. On failure the
                        // message is only alerted, and onLoginFail is not called.
                        LRequestHelper.checkQqAuthor(qqUserEntity, new SimpleHttpCallBack<QQUserEntity>() {
                            @Override
                            public void onCallBackEntity(boolean success, String message, QQUserEntity entity) {
                                super.onCallBackEntity(success, message, entity);
                                if (success) {
                                    if (onBravivioLoginListener != null) {
                                        onBravivioLoginListener.onLoginSuccess(entity);
                                    }
                                } else {
                                    AIntent.doAlert(message);
                                }
                            }
                        });

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(UiError uiError) {
                Log.d("STAG", "getUserInfo:onError");
                Toasty.normal(context, "获取QQ用户信息失败！", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCancel() {
                Log.d("STAG", "getUserInfo:onCancel");
                Toasty.normal(context, "已取消获取QQ用户信息！", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * 微信登录
     *
     * @param onBravivioLoginListener
     */
    public static void wxLogin(OnBravivioLoginListener<WXUserEntity> onBravivioLoginListener) {
        // Sends the same request as wxAuthor; the two differ only in which static listener is
        // stored for onWxAuthorBack.
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        LConfig.mWxApi.sendReq(req);
        BravivioLoginUtils.onWxBravivioLoginListener = onBravivioLoginListener;
    }

    public static void wxAuthor(OnBravivioLoginListener<String> onBravivioAuthorListener) {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        LConfig.mWxApi.sendReq(req);
        BravivioLoginUtils.onWxBravivioAuthorListener = onBravivioAuthorListener;
    }

    /**
     * Handles the SendAuth.Resp of either WeChat flow. With errCode 0 and a pending login
     * listener, resp.code is exchanged through checkWxAuthor, and that listener is cleared only
     * inside the async callback. A pending auth listener gets resp.code directly and is cleared at
     * once. Any other errCode sends the whole response, as JSON, to both listeners' onLoginFail
     * and clears both fields.
     */
    public static void onWxAuthorBack(SendAuth.Resp resp) {
        if (resp.errCode == 0) {
            if (BravivioLoginUtils.onWxBravivioLoginListener != null) {
                LRequestHelper.checkWxAuthor(resp.code, new SimpleHttpCallBack<WXUserEntity>() {
                    @Override
                    public void onCallBackEntity(boolean success, String message, WXUserEntity entity) {
                        super.onCallBackEntity(success, message, entity);
                        if (success) {
                            // The field is re-read at callback time because it may have been
                            // replaced or cleared while the request was in flight.
                            if (BravivioLoginUtils.onWxBravivioLoginListener != null) {
                                BravivioLoginUtils.onWxBravivioLoginListener.onLoginSuccess(entity);
                            }
                        } else {
                            if (BravivioLoginUtils.onWxBravivioLoginListener != null) {
                                BravivioLoginUtils.onWxBravivioLoginListener.onLoginFail(message);
                            }
                            AIntent.doAlert(message);
                        }
                        BravivioLoginUtils.onWxBravivioLoginListener = null;
                    }
                });
            }
            if (BravivioLoginUtils.onWxBravivioAuthorListener != null) {
                BravivioLoginUtils.onWxBravivioAuthorListener.onLoginSuccess(resp.code);
            }
            BravivioLoginUtils.onWxBravivioAuthorListener = null;
        } else {
            if (BravivioLoginUtils.onWxBravivioLoginListener != null) {
                BravivioLoginUtils.onWxBravivioLoginListener.onLoginFail(JSON.toJSONString(resp));
            }
            if (BravivioLoginUtils.onWxBravivioAuthorListener != null) {
                BravivioLoginUtils.onWxBravivioAuthorListener.onLoginFail(JSON.toJSONString(resp));
            }
            BravivioLoginUtils.onWxBravivioAuthorListener = null;
            BravivioLoginUtils.onWxBravivioLoginListener = null;
        }
    }

    /**
     * 支付宝登陆
     *
     * @param activity              调用的Activity
     * @param onBravivioLoginListener
     */
    public static void aliLogin(final Activity activity, final OnBravivioLoginListener<AliUserEntity> onBravivioLoginListener) {
        LRequestHelper.doAliLogin(new SimpleHttpCallBack<String>() {
            @Override
            public void onCallBackEntity(boolean success, String message, final String data) {
                super.onCallBackEntity(success, message, data);
                if (success) {
                    // authV2 blocks until the Alipay flow ends, so it runs on a new thread. The
                    // onLoginFail call in the else branch below therefore runs on this worker
                    // thread, not the caller's.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            AuthTask authTask = new AuthTask(activity);
                            // The second argument, true, asks the Alipay SDK to show its loading
                            // indicator during the auth.
                            Map<String, String> result = authTask.authV2(data, true);
                            // Only resultStatus 9000 continues to the server exchange; every other
                            // status is reported as a user cancellation.
                            if (NumberUtils.formatToInt(result.get("resultStatus")) == 9000) {
                                // The result field is parsed as a URL-style query string, and
                                // auth_code is read from it; the code expects that key to be
                                // present.
                                Map<String, Object> params = OKHttpUtils.getUrlParams(result.get("result"));
                                String authCode = params.get("auth_code").toString();
                                LRequestHelper.checkAliAuthor(authCode, new SimpleHttpCallBack<AliUserEntity>() {
                                    @Override
                                    public void onCallBackEntity(boolean success, String message, AliUserEntity entity) {
                                        super.onCallBackEntity(success, message, entity);
                                        if (success) {
                                            if (onBravivioLoginListener != null) {
                                                onBravivioLoginListener.onLoginSuccess(entity);
                                            }
                                        } else {
                                            if (onBravivioLoginListener != null) {
                                                onBravivioLoginListener.onLoginFail(message);
                                            }
                                        }
                                    }
                                });
                            } else {
                                if (onBravivioLoginListener != null) {
                                    onBravivioLoginListener.onLoginFail("您取消了支付宝授权！");
                                }
                            }
                        }
                    }).start();
                } else {
                    AIntent.doAlert(message);
                }
            }
        });
    }

}
