/*
 * Keeps the app's push tags in a static set, saves it as fastjson text under the cache key
 * PushTags, and passes changes to the push SDK. initConfig must run first. It stores the context,
 * starts the SDK and loads the cached tags. It then subscribes an OnEventListener to the default
 * EventBus and installs AConfig's tag listener. That listener delegates to JPushTagAliasUtils,
 * while Intents posted on the EventBus call JPushInterface directly.
 */
package com.bravivio.base.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.collection.ArraySet;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.bravivio.android.base.AConfig;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.base.push.receiver.JPushTagAliasUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PHConfig {

    public static Context context;
    /**
     * initConfig and filterValidTags results replace this object rather than mutate it, so a
     * reference kept from earlier can go stale.
     */
    public static Set<String> pushTags = new ArraySet<>();

    public static void initConfig(Context context) {
        initConfig(context, false);
    }

    public static void initConfig(Context context, boolean debugMode) {
        PHConfig.context = context;
        JPushInterface.setDebugMode(debugMode);
        JPushInterface.init(context);

        // When nothing is cached the parse gives null, which the next check turns into an empty
        // set.
        pushTags = JSON.parseObject(BaseAppUtils.getCacheValue("PushTags"), Set.class);
        if (pushTags == null) {
            pushTags = new HashSet<>();
        }
        // The request number is the current time cast to int, so it may be negative and is
        // unrelated to JPushTagAliasUtils' counter.
        JPushInterface.getAllTags(context, (int) System.currentTimeMillis());
        // Each call registers a new listener instance, so a second initConfig call would handle
        // every posted Intent twice.
        EventBus.getDefault().register(new OnEventListener());

        AConfig.onTagsListener = new AConfig.OnPushListener() {
            @Override
            public void setTags(String... tags) {
                // An empty argument list is ignored, so setTags cannot clear every tag.
                if (tags.length == 0) {
                    return;
                }
                pushTags.clear();
                Collections.addAll(pushTags, tags);
                // Only valid tags stay locally and in the cache, while the raw tags go to
                // JPushTagAliasUtils, which filters them again.
                pushTags = JPushInterface.filterValidTags(pushTags);
                BaseAppUtils.setCacheValue("PushTags", JSON.toJSONString(pushTags));
                JPushTagAliasUtils.getInstance(context).setTags(tags);
            }

            @Override
            public void addTags(String... tags) {
                if (tags.length == 0) {
                    return;
                }
                // Unlike setTags, tags enter the local set and cache unfiltered; only the SDK call
                // filters them.
                Collections.addAll(pushTags, tags);
                BaseAppUtils.setCacheValue("PushTags", JSON.toJSONString(pushTags));
                JPushTagAliasUtils.getInstance(context).addTags(tags);
            }

            @Override
            public void removeTags(String... tags) {
                if (tags.length == 0) {
                    return;
                }
                for (String tag : tags) {
                    pushTags.remove(tag);
                }
                BaseAppUtils.setCacheValue("PushTags", JSON.toJSONString(pushTags));
                JPushTagAliasUtils.getInstance(context).removeTags(tags);
            }

            @Override
            public Set<String> getAllTags() {
                // Cached tags are merged into the in-memory set, and the live pushTags object is
                // returned, so callers' changes reach it directly.
                Set set = JSON.parseObject(BaseAppUtils.getCacheValue("PushTags"), Set.class);
                if (set != null) {
                    pushTags.addAll(set);
                }
                return pushTags;
            }
        };
    }

    /**
     * Consulted by BaseJPushReceiver before its default handling of each broadcast.
     */
    public interface OnPushListener {
        /*
        @return true 时不再执行默认推送消息处理
         */
        boolean onPush(Context context, Intent data);
    }

    private static OnPushListener onPushListener;

    public static OnPushListener getOnPushListener() {
        return onPushListener;
    }

    public static void setOnPushListener(OnPushListener onPushListener) {
        PHConfig.onPushListener = onPushListener;
    }

    public static class OnEventListener {

        @Subscribe
        public void onEvent(Intent data) {
            Bundle bundle = data.getExtras();
            if (bundle.containsKey("EXTRA_DO_ACTION")) {
                String action = data.getStringExtra("EXTRA_DO_ACTION");
                if (action.equals("ACTION_SET_TAG")) {
                    String tagName = data.getStringExtra("EXTRA_DATA");
                    pushTags.add(tagName);
                    pushTags = JPushInterface.filterValidTags(pushTags);
                    // The whole local set is sent with setTags, replacing the server-side tags,
                    // rather than just adding the new one.
                    JPushInterface.setTags(context, (int) System.currentTimeMillis(), pushTags);
                    BaseAppUtils.setCacheValue("PushTags", JSON.toJSONString(pushTags));
                } else if (action.equals("ACTION_REMOVE_TAG")) {
                    String tagName = data.getStringExtra("EXTRA_DATA");
                    pushTags.remove(tagName);
                    Set<String> set = new HashSet();
                    set.add(tagName);
                    // Only the removed tag is sent, so other server-side tags are left as they
                    // are.
                    JPushInterface.deleteTags(context, (int) System.currentTimeMillis(), set);
                    BaseAppUtils.setCacheValue("PushTags", JSON.toJSONString(pushTags));
                }
            }
        }

    }
}
