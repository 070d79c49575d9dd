/*
 * Draws one bottom-bar tab, built in code, as a centred column: a 24dp icon over a 12sp title.
 * initialize loads the two icons and the title. Every state or colour change goes through
 * setChecked, which picks the icon and text colour from the stored checked flag. The colour
 * setters call setChecked again, so a new colour shows at once.
 */
package com.bravivio.hzz.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.majiajie.pagerbottomtabstrip.item.BaseTabItem;

/**
 * 底部导航项：图标在上，标题在下；选中时换成选中图标和选中文字颜色。
 */
public class SpecialTab extends BaseTabItem {

    protected ImageView mIcon;
    private TextView mTitle;

    private Drawable mDefaultDrawable;
    private Drawable mCheckedDrawable;
    /**
     * Both colours start as the same translucent black. Until setTextCheckedColor is called, a
     * checked tab differs from an unchecked one only by its icon.
     */
    private int mDefaultTextColor = 0x56000000;
    private int mCheckedTextColor = 0x56000000;
    private boolean mChecked;

    public SpecialTab(Context context) {
        super(context);
        // Density turns dp into pixels; on a screen with density 3.0 the icon is 72 by 72 px.
        float density = getResources().getDisplayMetrics().density;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        mIcon = new ImageView(context);
        // The cast truncates, so a density of 1.33 gives a 31 px icon rather than 31.92.
        layout.addView(mIcon, (int) (24 * density), (int) (24 * density));
        mTitle = new TextView(context);
        mTitle.setTextSize(12);
        mTitle.setGravity(Gravity.CENTER);
        layout.addView(mTitle);
        addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * @param drawableRes        默认状态的图标
     * @param checkedDrawableRes 选中状态的图标
     * @param title              标题
     */
    public void initialize(int drawableRes, int checkedDrawableRes, String title) {
        mDefaultDrawable = getContext().getDrawable(drawableRes);
        mCheckedDrawable = getContext().getDrawable(checkedDrawableRes);
        mTitle.setText(title);
        // Applies the current state again, so a tab checked before initialize still shows its
        // checked icon.
        setChecked(mChecked);
    }

    @Override
    public void setChecked(boolean checked) {
        mChecked = checked;
        mIcon.setImageDrawable(checked ? mCheckedDrawable : mDefaultDrawable);
        mTitle.setTextColor(checked ? mCheckedTextColor : mDefaultTextColor);
    }

    public void setTextDefaultColor(int color) {
        mDefaultTextColor = color;
        setChecked(mChecked);
    }

    public void setTextCheckedColor(int color) {
        mCheckedTextColor = color;
        setChecked(mChecked);
    }
}
