/*
 * ViewPager whose swiping can be switched off with a lock flag.
 */
package com.bravivio.android.base.views.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager，锁定后不能左右滑动，只能通过 setCurrentItem 切换页面。
 */
public class BravivioViewPager extends ViewPager {

    private boolean locked;

    public BravivioViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When locked, super is skipped and false is returned, so the pager neither intercepts nor
        // handles touches and they go to children and parents instead.
        return !locked && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !locked && super.onTouchEvent(ev);
    }
}
