/*
 * View layout helpers that set margins, set width and height in dp, and show or hide the soft
 * keyboard.
 */
package com.bravivio.android.base.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

public class ViewUtils {

    /**
     * 设置外边距（px）
     */
    public static void setMargins(View view, int left, int top, int right, int bottom) {
        // Only views whose layout params support margins are changed; other views are left as they
        // are.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.setMargins(left, top, right, bottom);
            // Reassigning the params makes the view request a new layout pass.
            view.setLayoutParams(params);
        }
    }

    /**
     * 设置宽高：大于 0 为 dp，-1 / -2 为 MATCH_PARENT / WRAP_CONTENT，0 保持不变
     */
    public static void setMargins(View view, int width, int height) {
        // The view must already have layout params, from its parent or from inflation.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (width != 0) {
            // For example, 100 becomes dip2px(100), which is 300px at density 3, while -1 and -2
            // pass through unchanged.
            params.width = width > 0 ? DensityUtils.dip2px(width) : width;
        }
        if (height != 0) {
            params.height = height > 0 ? DensityUtils.dip2px(height) : height;
        }
        view.setLayoutParams(params);
    }

    /**
     * Uses the window token, so any view in the target window works.
     */
    public static void closeKeyboard(View view) {
        ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void openKeyboard(View view) {
        // showSoftInput acts on a focused view, hence the focus request first.
        view.requestFocus();
        ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
}
