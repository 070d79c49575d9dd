/*
 * Publishes the application as a static context and sets up shared preferences and ExitApplication
 * when the process starts.
 */
package com.bravivio.android.base;

import android.app.Application;
import android.content.Context;

import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.ExitApplication;

public class BaseApplication extends Application {

    private static Context appContext;

    /**
     * 应用上下文，onCreate 之后可用
     */
    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first; getAppContext returns null before this point, and the setup below can already
        // use it.
        appContext = this;
        BaseAppUtils.memoryDataInfo = getSharedPreferences("MemoryDataInfo", MODE_PRIVATE);
        ExitApplication.init(this);
    }
}
