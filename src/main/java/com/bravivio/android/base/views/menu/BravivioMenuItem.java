/*
 * Plain holder for one menu entry, filled by BravivioPopupMenu through package-private fields. A
 * non-null view takes the place of the text, icon and click handling.
 */
package com.bravivio.android.base.views.menu;

import android.view.View;

import com.bravivio.android.base.listener.OnBravivioMenuClick;

/**
 * 弹出菜单的一项：文字项（可带说明与图标）或自定义控件
 */
public class BravivioMenuItem {

    /**
     * Set from the item count when the item is added, so it equals the item's position in the
     * menu's list.
     */
    private final int index;
    String text;
    String subText;
    int iconRes;
    String iconUrl;
    View view;
    OnBravivioMenuClick onBravivioMenuClick;

    BravivioMenuItem(int index) {
        this.index = index;
    }

    /**
     * 在菜单中的序号，从 0 开始
     */
    public int getIndex() {
        return index;
    }
}
