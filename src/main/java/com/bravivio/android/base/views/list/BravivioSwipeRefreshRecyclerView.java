/*
 * Wraps the inherited list in a SwipeRefreshLayout. Pulling down calls loadData(1), which clears
 * loadDone and replaces the rows, and the spinner stops whenever any load finishes.
 */
package com.bravivio.android.base.views.list;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * 带下拉刷新的分页列表，下拉即重新加载第 1 页。
 */
public class BravivioSwipeRefreshRecyclerView<T> extends BravivioRecyclerView<T> {

    private final SwipeRefreshLayout refreshLayout;

    public BravivioSwipeRefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A view can have only one parent, so the RecyclerView that the superclass added is
        // detached before it goes into the refresh layout.
        removeView(recyclerView);
        refreshLayout = new SwipeRefreshLayout(context);
        refreshLayout.addView(recyclerView);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(1);
            }
        });
        addView(refreshLayout);
    }

    @Override
    protected void onLoadFinish() {
        refreshLayout.setRefreshing(false);
    }
}
