/*
 * Entry screen with two buttons that both open phone login, one with login_type 1 and the other
 * with 2. Each tap first reads the clipboard for an invite text and stores the code found in it.
 * Pressing back exits the app only when it is pressed twice within 800 ms.
 */
package com.bravivio.hzz.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.bravivio.android.base.activity.BravivioBaseActivity;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.ExitApplication;
import com.bravivio.hzz.R;
import com.bravivio.hzz.utils.AppUtils;
import com.tencent.bugly.crashreport.CrashReport;

import es.dmoral.toasty.Toasty;

import org.apache.commons.lang3.StringUtils;

public class StartActivity extends BravivioBaseActivity {

    /**
     * True only during the 800 ms after a first back press.
     */
    boolean isCanExit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        fullScreen(true);
    }

    public void onClickByStart(View view) {
        // The clipboard is checked on every tap, before the view id is even looked at, so an
        // invite code is saved before login starts.
        checkCopy();
        switch (view.getId()) {
            case R.id.btnWork:
                getActivity(LoginByPhoneActivity.class).putExtra("login_type", 1).startActivity();
                break;
            case R.id.btnJob:
                getActivity(LoginByPhoneActivity.class).putExtra("login_type", 2).startActivity();
                break;
        }
    }

    public void checkCopy() {
        try {
            ClipboardManager cm = (ClipboardManager) getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                ClipData clipData = cm.getPrimaryClip();
                if (clipData != null && clipData.getItemCount() > 0) {
                    CharSequence text = clipData.getItemAt(0).getText();
                    if (StringUtils.isNotEmpty(text)) {
                        // Spaces, newlines and tabs are removed first so that a pasted text broken
                        // across lines still matches the prefix. Only the text after the prefix is
                        // stored as the code.
                        String inviteCode = text.toString().replace(" ", "").replace("\n", "").replace("\t", "");
                        if (inviteCode.startsWith("请打开【好招招APP】bravivio://hzz/")) {
                            AppUtils.setInviteCode(inviteCode.replace("请打开【好招招APP】bravivio://hzz/", ""));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure is logged and reported to Bugly and then ignored, so navigation to login
            // still happens.
            ex.printStackTrace();
            CrashReport.postCatchedException(ex);
        }
    }

    @Override
    public void onBackPressed() {
        if (isCanExit) {
            ExitApplication.exitApp();
        } else {
            Toasty.normal(context, "再按一次退出" + BaseAppUtils.getApplicationName(context), Toast.LENGTH_LONG).show();
            isCanExit = true;
            // Clears the flag 800 ms later, so a second press after that shows the toast again
            // instead of exiting.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isCanExit = false;
                }
            }, 800);
        }
    }
}
