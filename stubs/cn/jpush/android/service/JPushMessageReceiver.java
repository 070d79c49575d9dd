// Stand-in for the JPush SDK's JPushMessageReceiver (cn.jiguang JPush, not served here): takes the
// cn.jpush.android.intent.RECEIVE_MESSAGE broadcasts of JPushInterface and hands each result on.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        JPushMessage message = (JPushMessage) intent.getSerializableExtra("message");
        if (intent.getIntExtra("type", 0) == 0) {
            onTagOperatorResult(context, message);
        } else {
            onAliasOperatorResult(context, message);
        }
    }

    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    /**
     * Answers checkTagBindState, which this app never calls.
     */
    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }
}
