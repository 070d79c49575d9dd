/*
 * Keeps every loaded row in one list that backs the adapter of an inner RecyclerView. For each
 * row, the listener returns a layout id that serves as the view type and is inflated directly,
 * then renders the row. Binding the last row posts a request for page + 1. The getData callback
 * replaces or appends rows, records the page and clears the loading flag, so the loading, loadDone
 * and page fields together prevent duplicate or endless requests. Subclasses react to each
 * finished load through onLoadFinish.
 */
package com.bravivio.android.base.views.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravivio.android.base.listener.OnBravivioRecyclerDataListener;
import com.bravivio.android.base.listener.PageDataCallBack;
import com.bravivio.android.base.views.control.BravivioViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 分页列表：行布局与数据都来自 OnBravivioRecyclerDataListener。
 * 第 1 页替换数据，之后的页追加；显示到最后一行时加载下一页，直到 loadDone。
 * autoLoad 为 true 时，添加到窗口后自动加载第 1 页。
 */
public class BravivioRecyclerView<T> extends FrameLayout {

    protected RecyclerView recyclerView;
    private OnBravivioRecyclerDataListener<T> listener;
    private final List<T> data = new ArrayList<>();
    private boolean autoLoad = true;
    private boolean loading;
    private boolean loadDone;
    private int page;

    private final RecyclerView.Adapter<BravivioViewHolder> adapter = new RecyclerView.Adapter<BravivioViewHolder>() {
        @Override
        public int getItemViewType(int position) {
            // The returned value is inflated as a layout resource in onCreateViewHolder, so it
            // must be one.
            return listener.getItemViewLayout(data.get(position), position, 0);
        }

        @Override
        public BravivioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BravivioViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
        }

        @Override
        public void onBindViewHolder(BravivioViewHolder holder, int position) {
            listener.onRenderView(data.get(position), position, 0, holder);
            // loading is set here immediately, so rebinding the last row before the posted load
            // runs cannot queue a second request.
            if (position == data.size() - 1 && !loading && !loadDone) {
                loading = true;
                // The load is posted rather than called inline, so a callback that answers
                // synchronously does not notify the adapter in the middle of a bind.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        loadData(page + 1);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    };

    public BravivioRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        addView(recyclerView);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // page 0 means no page has arrived yet, so re-attaching after a load does not reload. The
        // listener must be set before attach for the automatic first load to happen.
        if (autoLoad && listener != null && page == 0 && !loading) {
            loadData(1);
        }
    }

    /**
     * Also the entry point for refreshing, and the listener must be set first. Requesting page 1
     * clears loadDone, so paging can run again after the end was reached.
     */
    public void loadData(int page) {
        loading = true;
        if (page == 1) {
            loadDone = false;
        }
        listener.getData(page, new PageDataCallBack<T>() {
            @Override
            public void loadData(int page, List<T> list) {
                if (page == 1) {
                    data.clear();
                }
                // The field follows the page number the callback reports, not the one that was
                // requested.
                BravivioRecyclerView.this.page = page;
                int start = data.size();
                // A null or empty page ends paging but still clears loading and notifies the
                // adapter. For example, an empty page 1 leaves the list cleared and empty.
                if (list == null || list.isEmpty()) {
                    loadDone = true;
                } else {
                    data.addAll(list);
                }
                loading = false;
                // 之后的页只通知新增的行，显示中的行不重新绑定
                if (page == 1) {
                    adapter.notifyDataSetChanged();
                } else {
                    // For example, with 20 rows held and 10 arriving, start is 20 and rows 20 to
                    // 29 are reported as inserted.
                    adapter.notifyItemRangeInserted(start, data.size() - start);
                }
                onLoadFinish();
            }

            @Override
            public void loadDone() {
                loadDone = true;
                loading = false;
                onLoadFinish();
            }
        });
    }

    /**
     * 一次加载结束（有数据或 loadDone）后调用。
     */
    protected void onLoadFinish() {
    }

    public void setOnBravivioRecyclerDataListener(OnBravivioRecyclerDataListener<T> listener) {
        this.listener = listener;
    }

    public void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }

    public RecyclerView getSuperRecyclerView() {
        return recyclerView;
    }

    public RecyclerView.LayoutManager getLayoutManager() {
        return recyclerView.getLayoutManager();
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        recyclerView.setLayoutManager(layoutManager);
    }

    public List<T> getData() {
        return data;
    }
}
