// Stand-in for PagerBottomTabStrip's BaseTabItem: the base of every custom bottom tab item.
package me.majiajie.pagerbottomtabstrip.item;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;

public abstract class BaseTabItem extends FrameLayout {

    public BaseTabItem(Context context) {
        super(context);
    }

    abstract public void setChecked(boolean checked);

    /**
     * 消息数字，大于0时显示
     */
    abstract public void setMessageNumber(int number);

    /**
     * 无数字的消息圆点
     */
    abstract public void setHasMessage(boolean hasMessage);

    abstract public void setTitle(String title);

    abstract public void setDefaultDrawable(Drawable drawable);

    abstract public void setSelectedDrawable(Drawable drawable);

    abstract public String getTitle();
}
