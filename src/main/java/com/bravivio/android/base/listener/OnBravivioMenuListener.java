/*
 * Hooks for a popup menu's lifecycle: the menu itself is passed around showing and closing, and
 * the chosen item on a click.
 */
package com.bravivio.android.base.listener;

import com.bravivio.android.base.views.menu.BravivioMenuItem;
import com.bravivio.android.base.views.menu.BravivioPopupMenu;

/**
 * 弹出菜单的显示、点击与关闭
 */
public interface OnBravivioMenuListener {
    void onBeforeShow(BravivioPopupMenu popupMenu);

    void onAfterShow(BravivioPopupMenu popupMenu);

    void onItemClick(BravivioMenuItem menuItem);

    void onBeforeClose(BravivioPopupMenu popupMenu);

    void close(BravivioPopupMenu popupMenu);
}
