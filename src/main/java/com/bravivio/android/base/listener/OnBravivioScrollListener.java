/*
 * Receives current and previous scroll positions as l, t and oldl, oldt.
 */
package com.bravivio.android.base.listener;

public interface OnBravivioScrollListener {
    void onScrollChanged(int l, int t, int oldl, int oldt);
}
