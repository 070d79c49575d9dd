/*
 * Forwards each JPush tag, alias and tag-check result to the JPushTagAliasUtils singleton. The
 * receiver keeps no state and does no work of its own. The receiving context is passed both to
 * getInstance and along with the result.
 */
package com.bravivio.base.push.receiver;

import android.content.Context;

import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.service.JPushMessageReceiver;

/**
 * 接收极光标签/别名操作结果，交给 JPushTagAliasUtils 处理（成功回调或延时重试）
 */
public class JPushResultReceiver extends JPushMessageReceiver {

    @Override
    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        // getInstance may return an instance made earlier with another context; the context passed
        // here travels with the result.
        JPushTagAliasUtils.getInstance(context).onTagOperatorResult(context, jPushMessage);
    }

    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        JPushTagAliasUtils.getInstance(context).onAliasOperatorResult(context, jPushMessage);
    }

    @Override
    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
        JPushTagAliasUtils.getInstance(context).onCheckTagOperatorResult(context, jPushMessage);
    }
}
