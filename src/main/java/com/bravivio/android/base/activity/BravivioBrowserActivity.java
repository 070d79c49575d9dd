package com.bravivio.android.base.activity;

/**
 * 浏览器页面的启动参数（页面本身由应用提供，AIntent.startBrowser 打开）
 */
public class BravivioBrowserActivity {

    /**
     * 要打开的网页地址
     */
    public static final String EXTRA_URL = "extra_url";
}
