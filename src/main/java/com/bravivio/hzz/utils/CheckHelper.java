/*
 * Tracks which of a group of clickable views are checked and reports every change to a listener,
 * either as a single choice or as independent toggles. addView makes this object each view's click
 * listener, so each click runs onClick, which updates the shared checked set and calls
 * onViewUncheck and onViewChecked. Set the mode and the listener before adding views: addView
 * reads the mode when it is called, and clicks with no listener are ignored.
 */
package com.bravivio.hzz.utils;

import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CheckHelper implements View.OnClickListener {

    private List<View> views = new ArrayList<>();

    /**
     * Views now counted as checked; in single-check mode it holds exactly one view after any click
     * has been handled.
     */
    private Set<View> checkedViews = new HashSet<>();

    private boolean singleCheck = true;

    private OnCheckListener onCheckListener;

    public interface OnCheckListener {

        /**
         * In single-check mode this is true when the clicked view was already checked before the
         * click; multi-check clicks always pass false.
         */
        void onViewChecked(View tagView, boolean singleCleanChecked);

        void onViewUncheck(View tagView);
    }

    public CheckHelper addView(View... views) {
        for (View view : views) {
            if (!this.views.contains(view)) {
                this.views.add(view);
                view.setOnClickListener(this);
            }
            // In single-check mode every added view goes into the checked set, even one already
            // present. So the first single-check click fires onViewUncheck for each of them.
            if (isSingleCheck()) {
                checkedViews.add(view);
            }
        }
        return this;
    }

    public CheckHelper setOnCheckListener(OnCheckListener onCheckListener) {
        this.onCheckListener = onCheckListener;
        return this;
    }

    public boolean isSingleCheck() {
        return singleCheck;
    }

    public CheckHelper setSingleCheck(boolean singleCheck) {
        this.singleCheck = singleCheck;
        return this;
    }

    /**
     * Drops the view from the checked set before simulating a click, so it is always reported as
     * newly checked: with false in single mode, and through the check branch rather than a
     * toggle-off in multi mode.
     */
    public CheckHelper firstCheck(View view) {
        checkedViews.remove(view);
        onClick(view);
        return this;
    }

    @Override
    public void onClick(View v) {
        // With no listener a click changes nothing, not even the checked set.
        if (onCheckListener == null) {
            return;
        }
        // Example: with A and B checked after addView, a click on B calls onViewUncheck for A and
        // for B, then onViewChecked(B, true), leaving only B.
        if (isSingleCheck()) {
            boolean checked = checkedViews.contains(v);
            for (View view : checkedViews) {
                onCheckListener.onViewUncheck(view);
            }
            checkedViews.clear();
            onCheckListener.onViewChecked(v, checked);
            checkedViews.add(v);
        } else {
            if (checkedViews.contains(v)) {
                onCheckListener.onViewUncheck(v);
                checkedViews.remove(v);
            } else {
                onCheckListener.onViewChecked(v, false);
                checkedViews.add(v);
            }
        }
    }

    public boolean contains(View tagView) {
        return false;
    }
}
