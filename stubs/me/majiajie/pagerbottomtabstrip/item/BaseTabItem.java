// Stand-in for PagerBottomTabStrip's BaseTabItem: the base of every custom bottom tab item.
package me.majiajie.pagerbottomtabstrip.item;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class BaseTabItem extends FrameLayout {

    public BaseTabItem(Context context) {
        super(context);
    }

    abstract public void setChecked(boolean checked);
}
