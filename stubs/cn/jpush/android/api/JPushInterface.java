// Stand-in for the JPush SDK's JPushInterface (cn.jiguang JPush, not served here; there is no push server
// here). It keeps the device's tags and alias in the app's SharedPreferences "jpush" and answers each tag
// or alias call, by its sequence, with a cn.jpush.android.intent.RECEIVE_MESSAGE broadcast to the app's
// JPushMessageReceiver. Like the SDK, a tag (alias) call made while an earlier one is still unanswered is
// refused with 6021 (6022), and invalid tags (alias) with 6005 (6003).
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class JPushInterface {

    private static final int TAGS = 0;
    private static final int ALIAS = 1;
    /**
     * Answers of accepted calls are queued under what = TAGS / ALIAS, refusals under 2.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static boolean debugMode;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        if (debugMode) {
            Log.d("JPush", "init " + context.getPackageName());
        }
    }

    /**
     * Keeps the tags of at most 40 bytes made of letters, digits, Chinese characters and _!@#$&*+=.|
     */
    public static Set<String> filterValidTags(Set<String> tags) {
        Set<String> valid = new HashSet<>();
        for (String tag : tags) {
            if (isValid(tag)) {
                valid.add(tag);
            }
        }
        return valid;
    }

    private static boolean isValid(String value) {
        return value != null && value.matches("[\\u4e00-\\u9fa5\\w!@#$&*+=.|]+") && value.getBytes(StandardCharsets.UTF_8).length <= 40;
    }

    public static void getAllTags(Context context, int sequence) {
        tags(context, sequence, null, 0);
    }

    public static void setTags(Context context, int sequence, Set<String> tags) {
        tags(context, sequence, tags, 1);
    }

    public static void addTags(Context context, int sequence, Set<String> tags) {
        tags(context, sequence, tags, 2);
    }

    public static void deleteTags(Context context, int sequence, Set<String> tags) {
        tags(context, sequence, tags, 3);
    }

    public static void cleanTags(Context context, int sequence) {
        tags(context, sequence, null, 4);
    }

    public static void setAlias(Context context, int sequence, String alias) {
        alias(context, sequence, alias);
    }

    public static void deleteAlias(Context context, int sequence) {
        alias(context, sequence, null);
    }

    /**
     * @param op 0 get, 1 set, 2 add, 3 delete, 4 clean
     */
    private static void tags(Context context, int sequence, Set<String> tags, int op) {
        JPushMessage message = new JPushMessage(sequence, tags == null ? null : new HashSet<>(tags), null);
        message.errorCode = handler.hasMessages(TAGS) ? 6021 : tags != null && filterValidTags(tags).size() != tags.size() ? 6005 : 0;
        if (message.errorCode == 0) {
            SharedPreferences preferences = context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
            Set<String> all = new HashSet<>(preferences.getStringSet("tags", Collections.<String>emptySet()));
            if (op == 1 || op == 4) {
                all.clear();
            }
            if (op == 1 || op == 2) {
                all.addAll(tags);
            } else if (op == 3) {
                all.removeAll(tags);
            } else if (op == 0) {
                message.tags = all;
            }
            preferences.edit().putStringSet("tags", all).apply();
        }
        answer(context, TAGS, message);
    }

    private static void alias(Context context, int sequence, String alias) {
        JPushMessage message = new JPushMessage(sequence, null, alias);
        message.errorCode = handler.hasMessages(ALIAS) ? 6022 : alias != null && !isValid(alias) ? 6003 : 0;
        if (message.errorCode == 0) {
            context.getSharedPreferences("jpush", Context.MODE_PRIVATE).edit().putString("alias", alias).apply();
        }
        answer(context, ALIAS, message);
    }

    /**
     * Sends the result on the main thread after the caller returns.
     */
    private static void answer(final Context context, final int type, final JPushMessage message) {
        if (debugMode) {
            Log.d("JPush", message.toString());
        }
        Message broadcast = Message.obtain(handler, new Runnable() {
            @Override
            public void run() {
                context.sendBroadcast(new Intent("cn.jpush.android.intent.RECEIVE_MESSAGE")
                        .setPackage(context.getPackageName()).putExtra("type", type).putExtra("message", message));
            }
        });
        broadcast.what = message.errorCode == 0 ? type : 2;
        handler.sendMessage(broadcast);
    }
}
