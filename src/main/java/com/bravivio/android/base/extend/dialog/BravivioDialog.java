/*
 * Plain Dialog opened with the theme resource passed in.
 */
package com.bravivio.android.base.extend.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * 使用指定样式的对话框
 */
public class BravivioDialog extends Dialog {

    public BravivioDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
