/*
 * Detects soft keyboard opening and closing by comparing the bottom of the visible window frame
 * with the screen height on every global layout of a root view. The constructor registers the
 * helper with that view's tree observer. Listeners hear only changes of state, not every layout
 * pass.
 */
package com.bravivio.android.base.views;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * 根据窗口可见区域判断软键盘的打开与关闭
 */
public class BravivioSoftKeyboardHelper implements ViewTreeObserver.OnGlobalLayoutListener {

    private final View rootView;
    private final List<SoftKeyboardStateListener> listeners = new ArrayList<>();
    private boolean isOpened;

    public BravivioSoftKeyboardHelper(View rootView) {
        this.rootView = rootView;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onGlobalLayout() {
        Rect rect = new Rect();
        rootView.getWindowVisibleDisplayFrame(rect);
        int screenHeight = rootView.getResources().getDisplayMetrics().heightPixels;
        // The height hidden below the visible frame. For example, a 2000 px screen with
        // rect.bottom at 1200 gives 800, which is above the 500 px threshold, so the keyboard
        // counts as open.
        int keyboardHeight = screenHeight - rect.bottom;
        // isOpened makes each callback fire once per transition. A gap exactly equal to a quarter
        // of the screen matches neither branch and leaves the state unchanged.
        if (!isOpened && keyboardHeight > screenHeight / 4) {
            isOpened = true;
            for (SoftKeyboardStateListener listener : listeners) {
                listener.onSoftKeyboardOpened(keyboardHeight);
            }
        } else if (isOpened && keyboardHeight < screenHeight / 4) {
            isOpened = false;
            for (SoftKeyboardStateListener listener : listeners) {
                listener.onSoftKeyboardClosed();
            }
        }
    }

    public interface SoftKeyboardStateListener {
        void onSoftKeyboardOpened(int keyboardHeightInPx);

        void onSoftKeyboardClosed();
    }
}
