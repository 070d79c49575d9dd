package com.bravivio.hzz.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.majiajie.pagerbottomtabstrip.item.BaseTabItem;

/**
 * 底部导航项：图标在上，标题在下；选中时换成选中图标和选中文字颜色，右上角可显示消息数。
 */
public class SpecialTab extends BaseTabItem {

    protected ImageView mIcon;
    private TextView mTitle;
    private TextView mMessages;

    private Drawable mDefaultDrawable;
    private Drawable mCheckedDrawable;
    private int mDefaultTextColor = 0x56000000;
    private int mCheckedTextColor = 0x56000000;
    private boolean mChecked;
    private int mMessageNumber;
    private boolean mHasMessage;

    public SpecialTab(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        mIcon = new ImageView(context);
        layout.addView(mIcon, (int) (24 * density), (int) (24 * density));
        mTitle = new TextView(context);
        mTitle.setTextSize(12);
        mTitle.setGravity(Gravity.CENTER);
        layout.addView(mTitle);
        addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mMessages = new TextView(context);
        mMessages.setTextSize(10);
        mMessages.setTextColor(Color.WHITE);
        mMessages.setGravity(Gravity.CENTER);
        mMessages.setMinWidth((int) (8 * density));
        mMessages.setMinHeight((int) (8 * density));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#F62E2C"));
        background.setCornerRadius(8 * density);
        mMessages.setBackground(background);
        mMessages.setTranslationX(12 * density);
        mMessages.setVisibility(GONE);
        addView(mMessages, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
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
        setChecked(mChecked);
    }

    @Override
    public void setChecked(boolean checked) {
        mChecked = checked;
        mIcon.setImageDrawable(checked ? mCheckedDrawable : mDefaultDrawable);
        mTitle.setTextColor(checked ? mCheckedTextColor : mDefaultTextColor);
    }

    @Override
    public void setMessageNumber(int number) {
        mMessageNumber = number;
        showMessages();
    }

    @Override
    public void setHasMessage(boolean hasMessage) {
        mHasMessage = hasMessage;
        showMessages();
    }

    /**
     * 有消息数时显示数字（超过99显示99+），否则按需显示小圆点
     */
    private void showMessages() {
        mMessages.setText(mMessageNumber > 99 ? "99+" : mMessageNumber > 0 ? String.valueOf(mMessageNumber) : "");
        mMessages.setVisibility(mMessageNumber > 0 || mHasMessage ? VISIBLE : GONE);
    }

    @Override
    public void setTitle(String title) {
        mTitle.setText(title);
    }

    @Override
    public void setDefaultDrawable(Drawable drawable) {
        mDefaultDrawable = drawable;
        setChecked(mChecked);
    }

    @Override
    public void setSelectedDrawable(Drawable drawable) {
        mCheckedDrawable = drawable;
        setChecked(mChecked);
    }

    @Override
    public String getTitle() {
        return mTitle.getText().toString();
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
