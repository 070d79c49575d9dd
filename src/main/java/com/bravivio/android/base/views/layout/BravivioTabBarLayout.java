/*
 * Builds a 48dp title bar in code, with a back arrow on the left and a centred single-line title;
 * children from the layout XML are added after these two. The arrow is a stroked path drawable
 * that shares its colour with the title through setLight. It shows only when the host is a
 * BravivioBaseSlidingActivity, and tapping it calls onBackPressed. setBackgroundAlpha fades the
 * background, and with alphaTitle set it fades the title too; setOnInitDone runs code once the bar
 * has its real size.
 */
package com.bravivio.android.base.views.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;

/**
 * 页面顶部标题栏：左侧返回（仅可侧滑返回的页面显示），居中标题，布局中的子控件放在其后
 */
public class BravivioTabBarLayout extends FrameLayout {

    private final ImageView navigationView;
    private final ShapeDrawable navigationIcon;
    private final TextView titleView;
    private boolean alphaTitle;

    public BravivioTabBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        int barHeight = (int) (48 * density);
        setMinimumHeight(barHeight);
        Path path = new Path();
        // These three points form a left-pointing chevron in a 24 by 24 box, which PathShape
        // scales to the drawable's 24dp bounds.
        path.moveTo(15, 5);
        path.lineTo(8, 12);
        path.lineTo(15, 19);
        navigationIcon = new ShapeDrawable(new PathShape(path, 24, 24));
        navigationIcon.getPaint().setStyle(Paint.Style.STROKE);
        navigationIcon.getPaint().setStrokeWidth(2);
        navigationIcon.setIntrinsicWidth((int) (24 * density));
        navigationIcon.setIntrinsicHeight((int) (24 * density));
        navigationView = new ImageView(context);
        navigationView.setImageDrawable(navigationIcon);
        navigationView.setScaleType(ImageView.ScaleType.CENTER);
        // Visibility is decided once, from the context at construction. Changing it later needs
        // getNavigationView.
        navigationView.setVisibility(context instanceof BravivioBaseSlidingActivity ? VISIBLE : GONE);
        navigationView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) getContext()).onBackPressed();
            }
        });
        addView(navigationView, new LayoutParams(barHeight, barHeight, Gravity.START | Gravity.CENTER_VERTICAL));
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleView.setSingleLine(true);
        // Keeps the centred title clear of two bar-sized slots on each side. For example, a 1080
        // px wide screen at density 3 gives a 144 px bar and a 504 px limit.
        titleView.setMaxWidth(getResources().getDisplayMetrics().widthPixels - 4 * barHeight);
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The bar starts with a white title and white arrow.
        setLight(false);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * 标题透明度跟随背景透明度
     */
    public void setAlphaTitle(boolean alphaTitle) {
        this.alphaTitle = alphaTitle;
    }

    /**
     * @param alpha 背景透明度 0..255
     */
    public void setBackgroundAlpha(int alpha) {
        if (getBackground() != null) {
            // mutate gives this view its own drawable state, so the alpha change does not spread
            // to other views that use the same background resource.
            getBackground().mutate().setAlpha(alpha);
        }
        if (alphaTitle) {
            // Maps 0..255 onto view alpha 0..1; for example, 128 gives about 0.5.
            titleView.setAlpha(alpha / 255f);
        }
    }

    /**
     * @param light 浅色标题栏（深色文字与图标）
     */
    public void setLight(boolean light) {
        int color = light ? Color.parseColor("#333333") : Color.WHITE;
        titleView.setTextColor(color);
        navigationIcon.getPaint().setColor(color);
        // Changing the paint colour does not redraw the icon by itself, which is why invalidate is
        // called.
        navigationView.invalidate();
    }

    /**
     * 标题栏第一次完成布局后执行
     */
    public void setOnInitDone(final Runnable runnable) {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the runnable runs after the first layout
                // only and not after later ones.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                runnable.run();
            }
        });
    }

    public int getBarHeight() {
        // Returns zero until the bar has been laid out, so read it inside setOnInitDone.
        return getHeight();
    }

    public View getNavigationView() {
        return navigationView;
    }

    public View getTitleView() {
        return titleView;
    }
}
