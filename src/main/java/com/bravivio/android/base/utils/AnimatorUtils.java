/*
 * Factory for single-property ObjectAnimators on a View, each with a duration and a start delay.
 * The returned animator is not started, so the caller starts it or adds it to an AnimatorSet.
 */
package com.bravivio.android.base.utils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

public class AnimatorUtils {

    /**
     * 属性动画：从 from 到 to，持续 duration 毫秒，延迟 startDelay 毫秒开始
     */
    public static Animator scale(View view, String propertyName, float from, float to, long duration, long startDelay) {
        // Despite its name, scale animates any float property, because ObjectAnimator finds the
        // View setter from the property name, so "alpha" drives setAlpha.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, propertyName, from, to);
        animator.setDuration(duration);
        animator.setStartDelay(startDelay);
        return animator;
    }

    public static Animator scaleX(View view, float from, float to, long duration, long startDelay) {
        return scale(view, "scaleX", from, to, duration, startDelay);
    }

    public static Animator scaleY(View view, float from, float to, long duration, long startDelay) {
        return scale(view, "scaleY", from, to, duration, startDelay);
    }

    public static Animator alpha(View view, float from, float to, long duration, long startDelay) {
        return scale(view, "alpha", from, to, duration, startDelay);
    }

    public static Animator translationY(View view, float from, float to, long duration, long startDelay) {
        return scale(view, "translationY", from, to, duration, startDelay);
    }
}
