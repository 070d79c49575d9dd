/*
 * Shows a two-column staggered grid of job-want entries with video thumbnails, paged from the
 * server with a filter map seeded from the current location and an optional "type" argument. The
 * filter buttons store this instance's unique code in WebJavaScript.filterType and open a browser
 * page. Results come back as an EventBus map, which is merged into the filters only when its
 * "filter" value equals that code, and the list then reloads from page 1. Tapping an item opens
 * the recruiter video player with the entry as JSON and the current filters.
 */
package com.bravivio.hzz.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.alibaba.fastjson.JSON;
import com.bravivio.android.base.activity.BravivioBrowserActivity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.listener.OnBravivioRecyclerDataListener;
import com.bravivio.android.base.listener.PageDataCallBack;
import com.bravivio.android.base.utils.SelfStrUtils;
import com.bravivio.android.base.utils.ViewUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.android.base.views.list.BravivioSwipeRefreshRecyclerView;
import com.bravivio.hzz.R;
import com.bravivio.hzz.activity.BrowserUpActivity;
import com.bravivio.hzz.activity.RecruiterPlayVideoActivity;
import com.bravivio.hzz.activity.UserPlayVideoActivity;
import com.bravivio.hzz.entity.JobWantEntity;
import com.bravivio.hzz.server.ServerRequest;
import com.bravivio.hzz.server.WebJavaScript;
import com.bravivio.hzz.utils.AppUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 企业视频列表
 */
public class RecruiterVideoListFragment extends BaseFragment implements OnBravivioRecyclerDataListener<JobWantEntity> {

    /**
     * Created in onActivityCreated; requestData and the event handler call loadData on it.
     */
    private BravivioSwipeRefreshRecyclerView<JobWantEntity> recyclerView;

    /**
     * Sent with every page request and passed to the filter pages and the player; putAll from
     * events overwrites keys already present.
     */
    private HashMap<String, String> filterMap = new HashMap<>();
    /**
     * Per-instance tag from makeOnlyCode with a "VID" prefix, so an instance reacts only to filter
     * results tagged with its own code.
     */
    private String code;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_list, null);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts for the whole fragment lifetime and is paired with the unregister in
        // onDestroy.
        EventBus.getDefault().register(this);
        code = SelfStrUtils.makeOnlyCode("VID");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        recyclerView = getView(R.id.recyclerView);
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(staggeredGridLayoutManager);
        recyclerView.setOnBravivioRecyclerDataListener(this);
        // With auto-load off, rows are fetched only when requestData or a matching filter event
        // calls loadData(1).
        recyclerView.setAutoLoad(false);
        ((TextView) getView(R.id.tvFilterTitle)).setText("挑选人才");

        filterMap.put("province", AppUtils.getMapLocation().getProvince());
        filterMap.put("city", AppUtils.getMapLocation().getCity());
        filterMap.put("longitude", String.valueOf(AppUtils.getMapLocation().getLongitude()));
        filterMap.put("latitude", String.valueOf(AppUtils.getMapLocation().getLatitude()));
        // "type" defaults to "0" when arguments exist but lack the key; with no arguments no type
        // is sent at all.
        if (getArguments() != null) {
            filterMap.put("type", getArguments().getString("type", "0"));
        }


        findViewById(R.id.tvFilterCity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set just before launching, because filterType is a single static slot shared
                // with other screens and the last launcher's code wins.
                WebJavaScript.filterType = code;
                getActivity(BrowserUpActivity.class).putExtra(BravivioBrowserActivity.EXTRA_URL, ServerRequest.applyFilterAreaUrl(filterMap)).startActivity();
            }
        });
        findViewById(R.id.tvFilterType).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebJavaScript.filterType = code;
                getActivity(BrowserUpActivity.class).putExtra(BravivioBrowserActivity.EXTRA_URL, ServerRequest.applyFilterUrl(filterMap)).startActivity();
            }
        });

    }

    @Override
    public void requestData() {
        // Always restarts from the first page.
        recyclerView.loadData(1);
    }

    @Subscribe
    public void onEventByMap(Map<String, String> map) {
        // String.valueOf turns a null value into "null", so it cannot match the code; the compare
        // ignores case. The whole map, including the "filter" key itself, is merged, so that key
        // is sent with later requests.
        if (map.containsKey("filter") && String.valueOf(map.get("filter")).equalsIgnoreCase(code)) {
            filterMap.putAll(map);
            recyclerView.loadData(1);
        }
    }

    @Override
    public void getData(int page, PageDataCallBack<JobWantEntity> callBack) {
        Map<String, Object> params = new HashMap<>();
        params.put("page", page);
        // Filters are added after "page", so a "page" key in filterMap would override the
        // requested page number.
        params.putAll(filterMap);

        ServerRequest.showJobWantPush(params, new SimpleHttpCallBack<List<JobWantEntity>>() {
            @Override
            public void onCallBackEntity(boolean success, String message, List<JobWantEntity> entityList) {
                super.onCallBackEntity(success, message, entityList);
                if (success) {
                    callBack.loadData(page, entityList);
                } else {
                    toast(message);
                    // On failure the message is shown and loadDone ends the loading state without
                    // adding rows.
                    callBack.loadDone();
                }
            }
        });
    }

    @Override
    public int getItemViewLayout(JobWantEntity item, int position, int viewType) {
        return R.layout.view_item_job_want_video;
    }

    @Override
    public void onRenderView(final JobWantEntity item, int position, int viewType, BravivioViewHolder holder) {
        holder.setTextView(R.id.tvUserName, item.getUser().getUserNickName());
        holder.setTextView(R.id.tvMoney, item.getJobSalaryMax() + "K");
        holder.setTextView(R.id.tvUserInfo, item.getUser().getWorkYear() + "年 | " + item.getUser().getUserFormalStr() + " | " + item.getUser().getAge() + "岁 | " + item.getJobName());


        // The width fills the cell and the height comes from getPreHeight, which gives the
        // staggered cells their differing heights.
        ViewUtils.setMargins(holder.displayImage(R.id.imgThumb, item.getVideoImage()), ViewGroup.LayoutParams.MATCH_PARENT, item.getPreHeight());

        holder.onClick(R.id.llItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entry is serialized with fastjson; the extra keys come from
                // UserPlayVideoActivity even though RecruiterPlayVideoActivity is started.
                getActivity(RecruiterPlayVideoActivity.class).putExtra(UserPlayVideoActivity.EXTRA_START_JOB, JSON.toJSONString(item)).
                        putExtra(UserPlayVideoActivity.EXTRA_FILTER_MAP, filterMap).startActivity();
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
