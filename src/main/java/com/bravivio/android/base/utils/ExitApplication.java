/*
 * Tracks live activities through application lifecycle callbacks and keeps the list ordered so
 * that the most recently resumed activity is last. getTopActivity reads from that end, and exitApp
 * finishes every tracked activity. Nothing is tracked until init has run.
 */
package com.bravivio.android.base.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录打开的页面，用于全部关闭
 */
public class ExitApplication {

    private static final List<Activity> activities = new ArrayList<>();

    /**
     * 由 BaseApplication 调用，开始记录页面
     */
    public static void init(Application application) {
        activities.clear();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activities.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // 回到前台的页面排到最上层
                activities.remove(activity);
                // Removing and then adding moves the activity to the end: with [A, B], a resumed A
                // gives [B, A].
                activities.add(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }
        });
    }

    /**
     * 最上层未关闭的页面
     */
    public static Activity getTopActivity() {
        // Walks from the end, so the most recently resumed activity that is not finishing wins.
        // Returns null when the list is empty or every activity is finishing.
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).isFinishing()) {
                return activities.get(i);
            }
        }
        return null;
    }

    /**
     * 关闭全部页面，进程继续运行
     */
    public static void exitApp() {
        // Iterates over a copy because finishing leads to onActivityDestroyed, which removes
        // entries from the live list.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
    }
}
