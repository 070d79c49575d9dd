/*
 * Supplies a paged list: an item layout per position and view type, each page's data through
 * PageDataCallBack, and item binding.
 */
package com.bravivio.android.base.listener;

import com.bravivio.android.base.views.control.BravivioViewHolder;

/**
 * 列表数据与界面
 */
public interface OnBravivioRecyclerDataListener<T> {
    /**
     * 返回列表项的布局
     */
    int getItemViewLayout(T item, int position, int viewType);

    void getData(int page, PageDataCallBack<T> callBack);

    void onRenderView(T item, int position, int viewType, BravivioViewHolder holder);
}
