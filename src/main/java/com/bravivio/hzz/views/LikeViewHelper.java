/*
 * Plays a one-shot heart animation at a touch point. showLike adds a red-tinted image to the given
 * RelativeLayout at the event's coordinates, tilts it by a random angle, plays a combined scale,
 * fade and rise animation, and removes the image when it ends. Each call adds its own image, so
 * quick repeated taps overlap without affecting one another.
 */
package com.bravivio.hzz.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bravivio.android.base.utils.AnimatorUtils;
import com.bravivio.android.base.utils.ImageUtils;
import com.bravivio.hzz.R;

import java.util.Random;

public class LikeViewHelper {

    public static void showLike(MotionEvent e, final RelativeLayout parent) {
        final ImageView lovePopImg = new ImageView(parent.getContext());
        // A fixed 100 by 100 pixel box; subtracting 100 from the touch coordinates puts its
        // bottom-right corner at the touch point, e.g. a tap at (300, 500) gives margins 200 and
        // 400.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(100, 100);

        lp.leftMargin = (int) e.getX() - 100;
        lp.topMargin = (int) e.getY() - 100;

        lovePopImg.setImageResource(R.mipmap.icon_praise_2);
        Drawable drawable = lovePopImg.getDrawable();
        // The icon is tinted solid red through the drawable rather than through the ImageView.
        ColorStateList stateList = ColorStateList.valueOf(Color.RED);
        drawable = ImageUtils.tintDrawable(drawable, stateList);
        lovePopImg.setImageDrawable(drawable);


        lovePopImg.setLayoutParams(lp);
        parent.addView(lovePopImg);

        //使用随机rotate,使其摇摆
        float[] rotates = {-30.0f, -20.0f, -15.0f, 0.0f, 15.0f, 20.0f, 30.0f};
        // Chooses one of the seven angles with equal chance.
        Random random = new Random();
        int index = random.nextInt(rotates.length);
        lovePopImg.setRotation(rotates[index]);

        AnimatorSet animatorSet = new AnimatorSet();
        // Every animator is joined with with(), so they all start together; the staging between
        // pop, settle and rise comes only from the timing arguments given to each.
        animatorSet.play(AnimatorUtils.scaleX(lovePopImg, 2.0f, 0.5f, 100, 0))
                .with(AnimatorUtils.scaleY(lovePopImg, 2.0f, 0.5f, 100, 0))

                .with(AnimatorUtils.alpha(lovePopImg, 0.0f, 1.0f, 100, 0))

                .with(AnimatorUtils.scale(lovePopImg, "scaleX", 0.5f, 1.0f, 50, 150))
                .with(AnimatorUtils.scale(lovePopImg, "scaleY", 0.5f, 1.0f, 50, 150))

                .with(AnimatorUtils.translationY(lovePopImg, 0, -600, 800, 400))
                .with(AnimatorUtils.alpha(lovePopImg, 1.0f, 0.0f, 300, 400))
                .with(AnimatorUtils.scale(lovePopImg, "scaleX", 1.0f, 3.0f, 700, 400))
                .with(AnimatorUtils.scale(lovePopImg, "scaleY", 1.0f, 3.0f, 700, 400));
        animatorSet.start();
        // Removing the image when the set ends keeps the parent from gathering one leftover view
        // per tap.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                parent.removeView(lovePopImg);
            }
        });
    }
}
