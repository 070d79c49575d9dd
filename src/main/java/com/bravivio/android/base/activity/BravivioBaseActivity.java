/*
 * Base page class giving subclasses prompts, a reusable progress dialog, intent building, full
 * screen, update checks and permission requests. onCreate applies the opening animation and
 * registers with EventBus only when a subclass declares an @Subscribe method; onDestroy undoes
 * that registration. finish plays the closing pair from the same activityAnimations array.
 * setTitle also pushes the title to the first BravivioTabBarLayout found in the window.
 */
package com.bravivio.android.base.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.server.BaseRequest;
import com.bravivio.android.base.utils.NumberUtils;
import com.bravivio.android.base.utils.OKHttpUtils;
import com.bravivio.android.base.views.layout.BravivioTabBarLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 基础页面：提示、进度、跳转、全屏、版本检查、权限申请，有 @Subscribe 方法的页面自动注册 EventBus
 */
public class BravivioBaseActivity extends FragmentActivity {

    /**
     * The page itself, kept as a field so anonymous callbacks can use it as a Context.
     */
    protected Context context = this;
    protected Handler handler = new Handler(Looper.getMainLooper());
    /**
     * 打开、关闭动画：{本页进入, 上一页返回, 上一页离开, 本页退出}，在 super.onCreate 之前设置
     */
    protected int[] activityAnimations;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activityAnimations != null) {
            // Index 0 animates this page in and index 2 the previous page out; indexes 1 and 3 are
            // used by finish.
            overridePendingTransition(activityAnimations[0], activityAnimations[2]);
        }
        // Walks from the concrete class up to, but not including, this class, because
        // getDeclaredMethods sees only one class's own methods; a plain BravivioBaseActivity never
        // registers.
        for (Class<?> c = getClass(); c != BravivioBaseActivity.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(Subscribe.class)) {
                    // Registers at the first @Subscribe found and stops scanning, so register is
                    // called at most once.
                    EventBus.getDefault().register(this);
                    return;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters only pages that registered in onCreate.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void finish() {
        super.finish();
        if (activityAnimations != null) {
            // Must follow super.finish so the system applies these animations to this close.
            overridePendingTransition(activityAnimations[1], activityAnimations[3]);
        }
    }

    /**
     * 释放页面资源，由子类实现
     */
    public void destroy() {
    }

    public <T extends View> T getView(int id) {
        return findViewById(id);
    }

    public IntentBuilder getActivity(Class<?> cls) {
        return new IntentBuilder(this, cls);
    }

    /**
     * 网页等的标题同时显示在页面的标题栏上
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Searches the whole window depth first and uses the first tab bar in child order; pages
        // without one keep only the normal title.
        BravivioTabBarLayout tabBar = findTabBar(getWindow().getDecorView());
        if (tabBar != null) {
            tabBar.setTitle(String.valueOf(title));
        }
    }

    private BravivioTabBarLayout findTabBar(View view) {
        if (view instanceof BravivioTabBarLayout) {
            return (BravivioTabBarLayout) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                BravivioTabBarLayout tabBar = findTabBar(((ViewGroup) view).getChildAt(i));
                if (tabBar != null) {
                    return tabBar;
                }
            }
        }
        return null;
    }

    public void showProgress(String message) {
        // One dialog per page, created on first use and reused; later calls only change the
        // message.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public void hideProgress() {
        if (progressDialog != null) {
            // Dismisses but keeps the dialog for the next showProgress.
            progressDialog.dismiss();
        }
    }

    public void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void alert(String message) {
        alert("系统提醒", message, null);
    }

    public void alert(String title, String message) {
        alert(title, message, null);
    }

    /**
     * @param onOk 点击确定后执行
     */
    public void alert(String message, Runnable onOk) {
        alert("系统提醒", message, onOk);
    }

    private void alert(String title, String message, final Runnable onOk) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("确定", onOk == null ? null : new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onOk.run();
                    }
                })
                .show();
    }

    /**
     * 隐藏状态栏
     */
    public void fullScreen() {
        fullScreen(true);
    }

    public void fullScreen(boolean isFullScreen) {
        if (isFullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * 检查新版本，接口返回 data：{versionCode, versionName, url, content}
     *
     * @param isManual 手动检查时，没有新版本或检查失败也提示
     */
    public void checkAppVersion(final boolean isManual) {
        // Final so the callback can compare the server's code with the installed one.
        final int versionCode = getVersionCode();
        Map<String, Object> params = new HashMap<>();
        params.put("versionCode", versionCode);
        OKHttpUtils.getInstance().post(BaseRequest.checkVersionUrl, params, new SimpleHttpCallBack<Map<String, Object>>() {
            @Override
            public void onCallBackEntity(boolean success, String message, final Map<String, Object> data) {
                super.onCallBackEntity(success, message, data);
                // An update is offered only for a higher server code: installed 12 and server 13
                // shows the dialog; server 12, a failed request or a null data map fall to the
                // manual branch.
                if (success && data != null && NumberUtils.formatToInt(data.get("versionCode")) > versionCode) {
                    new AlertDialog.Builder(context)
                            .setTitle("发现新版本 " + data.get("versionName"))
                            .setMessage(String.valueOf(data.get("content")))
                            .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Hands the download url to ACTION_VIEW, letting a browser or
                                    // store open it.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.valueOf(data.get("url")))));
                                }
                            })
                            .setNegativeButton("以后再说", null)
                            .show();
                } else if (isManual) {
                    // Automatic checks stay silent here; manual checks report up to date on
                    // success or the server message on failure.
                    alert(success ? "已是最新版本" : message);
                }
            }
        });
    }

    private int getVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Returning 0 means any positive server code offers an update.
            return 0;
        }
    }

    /**
     * 申请清单中声明且还未授予的权限
     */
    public void checkPermission() {
        try {
            String[] permissions = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            List<String> requests = new ArrayList<>();
            // requestedPermissions is null when the manifest declares none.
            if (permissions != null) {
                for (String permission : permissions) {
                    if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        requests.add(permission);
                    }
                }
            }
            if (!requests.isEmpty()) {
                // Request code 1 identifies this request in onRequestPermissionsResult.
                requestPermissions(requests.toArray(new String[0]), 1);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public int getColorAccent() {
        TypedValue value = new TypedValue();
        // The resolve result is ignored, so an undefined colorAccent yields 0 from the fresh
        // TypedValue.
        getTheme().resolveAttribute(android.R.attr.colorAccent, value, true);
        return value.data;
    }

    /**
     * 页面跳转：getActivity(X.class).putExtra(...).startActivity()
     */
    public static class IntentBuilder {
        /**
         * From getActivity this is the calling page, so no new-task flag is needed to start the
         * target.
         */
        private final Context context;
        private final Intent intent;

        public IntentBuilder(Context context, Class<?> cls) {
            this.context = context;
            this.intent = new Intent(context, cls);
        }

        public IntentBuilder putExtra(String key, String value) {
            intent.putExtra(key, value);
            return this;
        }

        public IntentBuilder putExtra(String key, int value) {
            intent.putExtra(key, value);
            return this;
        }

        public IntentBuilder putExtra(String key, Serializable value) {
            intent.putExtra(key, value);
            return this;
        }

        public void startActivity() {
            context.startActivity(intent);
        }
    }
}
