/*
 * Click callback that gets the tapped menu item together with the clicked view.
 */
package com.bravivio.android.base.listener;

import android.view.View;

import com.bravivio.android.base.views.menu.BravivioMenuItem;

public interface OnBravivioMenuClick {
    void onClick(BravivioMenuItem menuItem, View v);
}
