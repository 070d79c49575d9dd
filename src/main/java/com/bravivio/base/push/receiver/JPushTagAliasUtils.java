/*
 * Sends push tag and alias requests through JPushInterface. Each request takes a new number from a
 * static counter, and the operation name is recorded under that number. Result callbacks look up
 * the number to log success or failure, and for getAllTags they hand the tags to the stored
 * TagAliasCallBack. Failures whose error code is in redoError are retried ten seconds later on the
 * Handler's thread. The retry re-issues the same operation with the tags or alias carried in the
 * result.
 */
package com.bravivio.base.push.receiver;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class JPushTagAliasUtils {
    /**
     * Created lazily and never replaced, so every later request uses the context from the first
     * getInstance call.
     */
    private static JPushTagAliasUtils pushTagAliasUtils;
    private Context context;
    /**
     * Incremented before each use, so the first request gets 2; all operations share it so that
     * results can be told apart.
     */
    private static int sequence = 1;
    private static String code = "ExamplePushUtils";
    /**
     * Bound to the Looper of the thread that first calls getInstance, which must have one; retries
     * run on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Callers subclass this and override onReturnAllTags; the default does nothing.
     */
    abstract public static class TagAliasCallBack {
        public void onReturnAllTags(Set<String> tags) {
        }

    }

    private Map<Integer, TagAliasCallBack> tagAliasCallBackMap = new HashMap<>();
    /**
     * Entries stay after a result arrives, so a scheduled retry can still read the operation name
     * for the old number.
     */
    private Map<Integer, String> actionMap = new HashMap<>();
    // 需要延时重试的错误码
    private int redoError[] = {6000, 6002, 6014, 6021, 6022};
    /**
     * Retry delay in milliseconds, 10000, logged as 10 seconds.
     */
    private int redoDuration = 10 * 1000;
    /**
     * Holds the pending retry for each request number, so a repeated failure for the same number
     * replaces its retry rather than adding another.
     */
    private Map<Integer, Runnable> redoRunMap = new HashMap<>();

    public static JPushTagAliasUtils getInstance(Context context) {
        if (pushTagAliasUtils == null) {
            pushTagAliasUtils = new JPushTagAliasUtils();
            pushTagAliasUtils.context = context;
        }
        return pushTagAliasUtils;
    }

    /**
     * Duplicate tags collapse into one set entry.
     */
    private Set<String> asSet(String... tags) {
        Set<String> tagSet = new HashSet<>();
        Collections.addAll(tagSet, tags);
        return tagSet;
    }

    /**
     * 返回所有tag
     *
     * @param tagAliasCallBack
     */
    public void getAllTags(TagAliasCallBack tagAliasCallBack) {
        sequence++;
        JPushInterface.getAllTags(context, sequence);
        actionMap.put(sequence, "getAllTags");
        tagAliasCallBackMap.put(sequence, tagAliasCallBack);
    }

    /**
     * 设置tag操作
     *
     * @param tags
     */
    public void setTags(String... tags) {
        setTags(asSet(tags));
    }

    public void setTags(List<String> tags) {
        setTags(asSet(tags.toArray(new String[]{})));
    }

    /**
     * 设置tag操作
     *
     * @param tags
     */
    public void setTags(Set<String> tags) {
        // Invalid tags are dropped before sending, and the SDK's setTags replaces the server-side
        // tag set.
        tags = JPushInterface.filterValidTags(tags);
        sequence++;
        JPushInterface.setTags(context, sequence, tags);
        actionMap.put(sequence, "setTags");
    }


    /**
     * 添加tag操作
     *
     * @param tags
     */
    public void addTags(String... tags) {
        addTags(asSet(tags));
    }

    /**
     * 添加tag操作
     *
     * @param tags
     */
    public void addTags(Set tags) {
        tags = JPushInterface.filterValidTags(tags);
        sequence++;
        JPushInterface.addTags(context, sequence, tags);
        actionMap.put(sequence, "addTags");
    }

    public void removeTags(String... tags) {
        removeTags(asSet(tags));
    }

    public JPushTagAliasUtils removeTags(Set tags) {
        tags = JPushInterface.filterValidTags(tags);
        sequence++;
        JPushInterface.deleteTags(context, sequence, tags);
        actionMap.put(sequence, "removeTags");
        return this;
    }

    /**
     * 清空所有标签
     */
    public JPushTagAliasUtils clearTags() {
        sequence++;
        JPushInterface.cleanTags(context, sequence);
        actionMap.put(sequence, "clearTags");
        return this;
    }

    /**
     * 设置别名
     */
    public JPushTagAliasUtils setAlias(String alias) {
        sequence++;
        JPushInterface.setAlias(context, sequence, alias);
        actionMap.put(sequence, "setAlias");
        return this;
    }

    public JPushTagAliasUtils removeAlias() {
        sequence++;
        JPushInterface.deleteAlias(context, sequence);
        actionMap.put(sequence, "removeAlias");
        return this;
    }

    /**
     * 检查返回文本提示，是否需要重做
     *
     */
    private boolean checkRedo(final JPushMessage jPushMessage) {
        // Error codes listed in redoError schedule a retry and return true; any other non-zero
        // code returns false, so the caller logs a failure.
        int errorCode = jPushMessage.getErrorCode();
        if (ArrayUtils.contains(redoError, errorCode)) {
            Log.d("STAG", "极光操作需要重试" + actionMap.get(jPushMessage.getSequence()) + "，将在" + redoDuration / 1000 + "秒后重试，请稍后！" + jPushMessage.toString());
            // Cancels a retry still pending for this request number before scheduling a new one.
            if (redoRunMap.containsKey(jPushMessage.getSequence())) {
                handler.removeCallbacks(redoRunMap.get(jPushMessage.getSequence()));
            }
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // The retry is a fresh request with a new number, so its result is tracked
                    // separately and, on another listed error, retried again the same way.
                    int sequence = jPushMessage.getSequence();
                    String action = actionMap.get(sequence);
                    Log.d("STAG", "开始极光重试操作：" + action);
                    switch (action) {
                        case "getAllTags":
                            getAllTags(tagAliasCallBackMap.get(sequence));
                            break;
                        case "setTags":
                            // Tags and alias are taken from the failed result, not from the
                            // original call's arguments.
                            setTags(jPushMessage.getTags());
                            break;
                        case "addTags":
                            addTags(jPushMessage.getTags());
                            break;
                        case "removeTags":
                            removeTags(jPushMessage.getTags());
                            break;
                        case "setAlias":
                            setAlias(jPushMessage.getAlias());
                            break;
                        case "clearTags":
                            clearTags();
                            break;
                        case "removeAlias":
                            removeAlias();
                            break;
                    }
                }
            };
            handler.postDelayed(r, redoDuration);
            redoRunMap.put(jPushMessage.getSequence(), r);
            return true;
        }
        return false;
    }

    /**
     * 标签操作结果反馈
     */
    void onTagOperatorResult(Context context, final JPushMessage jPushMessage) {
        // A number not recorded here, such as the time-based ones PHConfig passes straight to
        // JPushInterface, has no action and is ignored.
        String action = actionMap.get(jPushMessage.getSequence());
        if (StringUtils.isEmpty(action)) {
            return;
        }
        if (jPushMessage.getErrorCode() == 0) {
            if (action.equals("getAllTags")) {
                // Only getAllTags stores a callback, and the one stored under this number receives
                // the tags.
                tagAliasCallBackMap.get(jPushMessage.getSequence()).onReturnAllTags(jPushMessage.getTags());
            }
            Log.d("STAG", action + "操作成功！" + jPushMessage.toString());
        } else {
            if (!checkRedo(jPushMessage)) {
                Log.d("STAG", action + "操作失败！" + jPushMessage.toString());
            }
        }
    }

    /**
     * 别名操作结果反馈
     */
    void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        // Same flow as onTagOperatorResult, without the callback step.
        String action = actionMap.get(jPushMessage.getSequence());
        if (StringUtils.isEmpty(action)) {
            return;
        }
        if (jPushMessage.getErrorCode() == 0) {
            Log.d("STAG", action + "操作成功！" + jPushMessage.toString());
        } else {
            if (!checkRedo(jPushMessage)) {
                Log.d("STAG", action + "操作失败！" + jPushMessage.toString());
            }
        }
    }

    /**
     * 检查Tag是否存在操作结果反馈
     */
    void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
        String action = actionMap.get(jPushMessage.getSequence());
        if (StringUtils.isEmpty(action)) {
            return;
        }
        if (jPushMessage.getErrorCode() == 0) {
            Log.d("STAG", action + "操作成功！" + jPushMessage.toString());
        } else {
            if (!checkRedo(jPushMessage)) {
                Log.d("STAG", action + "操作失败！" + jPushMessage.toString());
            }
        }
    }
}
