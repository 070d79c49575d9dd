/*
 * Static helpers for app-wide string storage, app icon and label, clipboard copy, and launching
 * external navigation apps by deep link. Both storage helpers dereference the static
 * memoryDataInfo directly, so it must be assigned before either one is called.
 */
package com.bravivio.android.base.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bravivio.android.base.AIntent;

public class BaseAppUtils {

    /**
     * 应用数据存储，由 BaseApplication 初始化
     */
    public static SharedPreferences memoryDataInfo;

    public static String getCacheValue(String key) {
        // Returns null for a key that was never stored.
        return memoryDataInfo.getString(key, null);
    }

    public static void setCacheValue(String key, String value) {
        // apply() updates the in-memory values at once and writes them to disk asynchronously.
        memoryDataInfo.edit().putString(key, value).apply();
    }

    public static Drawable getAppIcon(Context context) {
        return context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
    }

    public static String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * 复制文本到剪贴板
     */
    public static void copyText(Context context, String text) {
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /**
     * 高德地图导航到指定坐标（GCJ-02）
     */
    public static void startGaodeMap(Activity activity, double lat, double lng) {
        // The app label is URI-encoded because it is free text inside a query string, while
        // coordinates are appended in Double's default text form.
        startMap(activity, "androidamap://route?sourceApplication=" + Uri.encode(getApplicationName(activity))
                + "&dlat=" + lat + "&dlon=" + lng + "&dev=0&t=0", "com.autonavi.minimap", "高德地图");
    }

    /**
     * 百度地图导航到指定坐标（BD-09）
     */
    public static void startBaiduMap(Activity activity, double lat, double lng) {
        startMap(activity, "baidumap://map/direction?destination=" + lat + "," + lng
                + "&coord_type=bd09ll&mode=driving&src=" + activity.getPackageName(), "com.baidu.BaiduMap", "百度地图");
    }

    /**
     * setPackage makes the intent explicit to one app. When that app is absent, startActivity
     * throws ActivityNotFoundException and the user gets an install prompt instead of a chooser.
     */
    private static void startMap(Activity activity, String uri, String packageName, String name) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.setPackage(packageName);
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            AIntent.doAlert("请先安装" + name + "APP！");
        }
    }
}
