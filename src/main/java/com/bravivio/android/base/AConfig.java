/*
 * Holds process-wide settings as static fields: the swipe-back start zone read by the sliding
 * page, the push tag listener, and the browser title that AIntent.startBrowser writes and
 * getWebTitle reads.
 */
package com.bravivio.android.base;

import com.bravivio.android.base.utils.BaseAppUtils;

import java.util.Set;

/**
 * 基础库全局配置
 */
public class AConfig {

    /**
     * 推送标签操作，由推送模块设置
     */
    public static OnPushListener onTagsListener;

    /**
     * Zero until set, so with the default no touch qualifies for swipe-back.
     */
    private static int slideMaxTouchX;

    /**
     * 下一个浏览器页面的标题，AIntent.startBrowser 设置
     */
    static String webTitle;

    /**
     * 侧滑返回时，从屏幕左边起可以开始滑动的最大距离（px）
     */
    public static void setSlideMaxTouchX(int slideMaxTouchX) {
        AConfig.slideMaxTouchX = slideMaxTouchX;
    }

    public static int getSlideMaxTouchX() {
        return slideMaxTouchX;
    }

    /**
     * 网页的默认标题：打开时指定的标题，没有则为应用名称
     */
    public static String getWebTitle() {
        // webTitle stays set until the next startBrowser call; startBrowser without a title writes
        // null, so the app name is used.
        if (webTitle != null) {
            return webTitle;
        }
        return BaseAppUtils.getApplicationName(BaseApplication.getAppContext());
    }

    public interface OnPushListener {
        void setTags(String... tags);

        void addTags(String... tags);

        void removeTags(String... tags);

        Set<String> getAllTags();
    }
}
