package com.bravivio.base.link;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.bravivio.base.link.listener.OnBravivioPayListener;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.Map;

/**
 * 支付宝/微信支付
 */
public class BravivioPayUtils {

    public static final int PAY_TYPE_ALI = 1;
    public static final int PAY_TYPE_WX = 2;

    // Only one WeChat payment can be pending; WXPayEntryActivity answers it.
    private static OnBravivioPayListener onWxPayListener;

    /**
     * payV2 blocks, so it runs on a new thread; the result reaches the listener on the main thread.
     *
     * @param orderInfo 服务端签名后的订单信息
     */
    public static void requestAliPay(final Activity activity, final String orderInfo, final OnBravivioPayListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> result = new PayTask(activity).payV2(orderInfo, true);
                final boolean success = "9000".equals(result.get("resultStatus"));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPayResult(PAY_TYPE_ALI, success);
                    }
                });
            }
        }).start();
    }

    /**
     * @param params 服务端返回的微信支付参数(appid, partnerid, prepayid, package, noncestr, timestamp, sign)
     */
    public static void requestWxPay(Map params, OnBravivioPayListener listener) {
        PayReq req = new PayReq();
        req.appId = String.valueOf(params.get("appid"));
        req.partnerId = String.valueOf(params.get("partnerid"));
        req.prepayId = String.valueOf(params.get("prepayid"));
        req.packageValue = String.valueOf(params.get("package"));
        req.nonceStr = String.valueOf(params.get("noncestr"));
        req.timeStamp = String.valueOf(params.get("timestamp"));
        req.sign = String.valueOf(params.get("sign"));
        onWxPayListener = listener;
        // sendReq fails when WeChat is not installed: the order stays unpaid.
        if (!LConfig.mWxApi.sendReq(req)) {
            onWxPayBack(false);
        }
    }

    /**
     * Called by the app's WXPayEntryActivity with the WeChat pay result.
     */
    public static void onWxPayBack(boolean success) {
        if (onWxPayListener != null) {
            onWxPayListener.onPayResult(PAY_TYPE_WX, success);
        }
        onWxPayListener = null;
    }
}
