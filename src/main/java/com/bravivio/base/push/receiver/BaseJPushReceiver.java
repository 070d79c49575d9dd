/*
 * Handles push SDK broadcasts. An app-supplied PHConfig listener may consume a broadcast first;
 * otherwise the action decides the work. For custom messages, the extra JSON is stored by message
 * ID and turned into EventBus posts by checkExtras. An opened notification starts the app's launch
 * activity, and the remaining actions are only logged.
 */
package com.bravivio.base.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.bravivio.base.push.PHConfig;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * 自定义接收器
 */
public class BaseJPushReceiver extends BroadcastReceiver {
    private static final String TAG = "JPush";

    /**
     * Static and shared by every receiver instance, mapping message ID to raw extra JSON; nothing
     * here removes entries.
     */
    protected static Map<String,String> extras = new HashMap<>();
    @Override
    public void onReceive(Context context, Intent intent) {

        // A listener returning true stops all further handling, including the logging and the
        // launch on notification open.
        if(PHConfig.getOnPushListener()!=null&&PHConfig.getOnPushListener().onPush(context, intent)){
            // 监听器已处理，不再执行默认推送消息处理
            return;
        }
        Bundle bundle = intent.getExtras();
        switch (intent.getAction()) {
            case "cn.jpush.android.intent.REGISTRATION":
                //接收Registration Id
                Log.d(TAG, "[JPushReceiver] 接收Registration Id : " + bundle.getString("cn.jpush.android.REGISTRATION_ID"));

                break;
            case "cn.jpush.android.intent.MESSAGE_RECEIVED":
                Log.d(TAG, "[JPushReceiver] 接收到推送下来自定义的通知");
                // 将ID和扩展消息放到map中，供后面获取消息内容时使用
                extras.put(bundle.getString("cn.jpush.android.MSG_ID"),bundle.getString("cn.jpush.android.EXTRA",""));
                // 判断消息中是否有扩展消息
                checkExtras(bundle.getString("cn.jpush.android.EXTRA",""));
                break;
            case "cn.jpush.android.intent.NOTIFICATION_RECEIVED":
                Log.d(TAG, "[JPushReceiver] 接收到推送下来的通知");
                int notificationId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");

                Log.d(TAG, "[JPushReceiver] 接收到推送下来的通知的ID: " + notificationId);

                break;
            case "cn.jpush.android.intent.NOTIFICATION_OPENED":
                //打开应用的启动界面
                Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                // NEW_TASK is required to start an activity from a receiver's non-activity
                // context; RESET_TASK_IF_NEEDED lets Android reset an existing task when it is
                // brought forward.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                context.startActivity(i);

                break;
            case "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK":
                Log.d(TAG, "[JPushReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));
                break;
            case "cn.jpush.android.intent.CONNECTION":
                boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
                Log.w(TAG, "[JPushReceiver]" + intent.getAction() + " connected state change to " + connected);
                break;
            default:
                Log.d(TAG, "[JPushReceiver] Unhandled intent - " + intent.getAction());
                break;
        }
    }

    /**
     * 根据接收到的扩展消息字符串，判断要做什么。
     * 扩展消息字符串为空时，不做处理。
     *
     * @param result 扩展消息字符串
     */
    private void checkExtras(String result) {
        Log.d(TAG, "[JPushReceiver] 自定义的消息：" + result);
        // Empty text is skipped; the caller passes an empty default when the extra is absent.
        if (StringUtils.isNotEmpty(result)) {
            try {
                // For example {"action":"ACTION_CHAT_MESSAGE","data":"42"} becomes an Intent with
                // EXTRA_DO_ACTION ACTION_CHAT_MESSAGE, EXTRA_DATA 42 and the full JSON in
                // EXTRA_DO_MAP_DATA; any other action is posted as a bare String.
                Map data = JSON.parseObject(result, Map.class);
                String doAction = (String) data.get("action");
                String doData = (String) data.get("data");
                if (doAction.equals("ACTION_CHAT_MESSAGE")) {
                    Intent intent = new Intent();
                    intent.putExtra("EXTRA_DO_ACTION", doAction);
                    intent.putExtra("EXTRA_DATA", doData);
                    intent.putExtra("EXTRA_DO_MAP_DATA", result);
                    EventBus.getDefault().post(intent);
                } else {
                    EventBus.getDefault().post(doAction);
                }
            } catch (Exception e) {
                Log.e("STAG", "扩展消息转换失败：" + e.getLocalizedMessage());
            }
        }
    }
}
