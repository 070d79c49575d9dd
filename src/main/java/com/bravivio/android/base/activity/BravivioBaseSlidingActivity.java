/*
 * Closes the page on a rightward swipe that begins near the left edge, judging only the down and
 * up points of each gesture.
 */
package com.bravivio.android.base.activity;

import android.view.MotionEvent;

import com.bravivio.android.base.AConfig;

/**
 * 可侧滑返回的页面：从屏幕左边 AConfig.getSlideMaxTouchX() 以内按下，向右滑过三分之一屏宽即关闭
 */
public class BravivioBaseSlidingActivity extends BravivioBaseActivity {

    private float slideStartX = -1;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // -1 marks a gesture that did not start inside the edge zone.
                slideStartX = ev.getX() < AConfig.getSlideMaxTouchX() ? ev.getX() : -1;
                break;
            case MotionEvent.ACTION_UP:
                // Example: width 1080 gives a 360 px threshold; down at 20 inside a 50 px zone and
                // up at 400 moves 380 and closes. Returning true keeps the up event from reaching
                // views.
                if (slideStartX >= 0 && ev.getX() - slideStartX > getWindow().getDecorView().getWidth() / 3f) {
                    finish();
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
