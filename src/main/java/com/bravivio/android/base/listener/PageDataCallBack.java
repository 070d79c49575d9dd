/*
 * Result channel for paged loading: loadData hands over one page's items, and loadDone marks
 * loading as finished.
 */
package com.bravivio.android.base.listener;

import java.util.List;

/**
 * 分页数据加载结果
 */
public interface PageDataCallBack<T> {
    void loadData(int page, List<T> data);

    void loadDone();
}
