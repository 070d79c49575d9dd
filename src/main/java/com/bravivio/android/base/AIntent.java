/*
 * Shows global alerts and one shared progress dialog on whichever page is on top, and opens the
 * app's browser and image pages. The three prompt methods post their work to the main looper, so
 * they return at once and take effect later, even when called on the main thread. The progress
 * dialog is one static field: each show first dismisses the previous one, and hide clears the
 * field.
 */
package com.bravivio.android.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.bravivio.android.base.activity.BravivioBrowserActivity;
import com.bravivio.android.base.activity.image.BravivioShowImageActivity;
import com.bravivio.android.base.utils.DialogUtils;
import com.bravivio.android.base.utils.ExitApplication;

/**
 * 全局提示与页面跳转。提示方法可在任意线程调用，统一在主线程显示在当前最上层的页面上。
 */
public class AIntent {

    /**
     * The one global progress dialog, null when none is showing; only touched inside main-thread
     * runnables.
     */
    private static ProgressDialog progressDialog;

    private static void runOnMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void doAlert(final String message) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Activity activity = ExitApplication.getTopActivity();
                // With no page on top it falls back to a long toast on the application context;
                // before the application's onCreate the message is dropped.
                if (activity != null) {
                    DialogUtils.alert(activity, "系统提醒", message);
                } else if (BaseApplication.getAppContext() != null) {
                    Toast.makeText(BaseApplication.getAppContext(), message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public static void doShowProgress(final String message) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Dismissing first keeps at most one global dialog; if no page is on top the old
                // one is still closed and nothing new appears.
                hide();
                Activity activity = ExitApplication.getTopActivity();
                if (activity == null) {
                    return;
                }
                progressDialog = new ProgressDialog(activity);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMessage(message);
                progressDialog.show();
            }
        });
    }

    public static void doHideProgress() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                hide();
            }
        });
    }

    private static void hide() {
        if (progressDialog != null) {
            try {
                // dismiss can throw when the dialog's page window is already gone; the field is
                // cleared either way so the next show starts fresh.
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            progressDialog = null;
        }
    }

    /**
     * 打开应用的浏览器页面（包名 + ".activity.BrowserActivity"）
     */
    public static void startBrowser(Context context, String url) {
        startBrowser(context, null, url);
    }

    public static void startBrowser(Context context, String title, String url) {
        // The title travels through a static field, not the intent; a null title makes
        // AConfig.getWebTitle fall back to the app name.
        AConfig.webTitle = title;
        Intent intent = new Intent();
        // The target is resolved by name inside the app's own package, e.g. package a.b gives
        // a.b.activity.BrowserActivity, so each app must declare that page.
        intent.setClassName(context, context.getPackageName() + ".activity.BrowserActivity");
        intent.putExtra(BravivioBrowserActivity.EXTRA_URL, url);
        if (!(context instanceof Activity)) {
            // Starting a page from a non-page context such as the application requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void startShowImage(Activity activity, Bundle bundle) {
        // bundle is expected to carry the EXTRA_IMAGES_PATH and EXTRA_FILE_NAME string arrays of
        // BravivioShowImageActivity.
        Intent intent = new Intent(activity, BravivioShowImageActivity.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }
}
