/*
 * Shows job posts in a two-column staggered grid that loads page by page, filtered by map location
 * and a "type" argument. The fragment registers on EventBus in onCreate and makes its own code.
 * onActivityCreated seeds filterMap and wires two buttons that put that code in
 * WebJavaScript.filterType and open an H5 filter picker whose query carries filterMap. A bus map
 * whose "filter" value matches the code is merged into filterMap and reloads from page 1. getData
 * sends the page number plus filterMap to showJobPush, onRenderView binds each item, and a tap
 * opens the player with the job and the current filters.
 */
package com.bravivio.hzz.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.alibaba.fastjson.JSON;
import com.bravivio.android.base.activity.BravivioBrowserActivity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.listener.OnBravivioRecyclerDataListener;
import com.bravivio.android.base.listener.PageDataCallBack;
import com.bravivio.android.base.utils.NumberUtils;
import com.bravivio.android.base.utils.SelfStrUtils;
import com.bravivio.android.base.utils.ViewUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.android.base.views.list.BravivioSwipeRefreshRecyclerView;
import com.bravivio.hzz.R;
import com.bravivio.hzz.activity.BrowserUpActivity;
import com.bravivio.hzz.activity.UserPlayVideoActivity;
import com.bravivio.hzz.entity.JobSendEntity;
import com.bravivio.hzz.server.ServerRequest;
import com.bravivio.hzz.server.WebJavaScript;
import com.bravivio.hzz.utils.AppUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class UserVideoListFragment extends BaseFragment implements OnBravivioRecyclerDataListener<JobSendEntity> {

    /**
     * The list pulls its pages and item views through this fragment, which it holds as its data
     * listener (getData, onRenderView, getItemViewLayout).
     */
    private BravivioSwipeRefreshRecyclerView<JobSendEntity> recyclerView;

    /**
     * Shared query state. It is seeded in onActivityCreated and grown by onEventByMap, then sent
     * with every page request, written into the picker URLs and handed to the player activity. A
     * later put for the same key replaces the earlier value.
     */
    private HashMap<String, String> filterMap = new HashMap<>();
    /**
     * Tag made in onCreate and compared with the "filter" value of bus events. Two instances of
     * this fragment sit side by side in the home pager, so the tag tells them apart.
     */
    private String code;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_list, null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy. Moving one without the other leaves the
        // fragment on the bus after it is destroyed, or registers it twice.
        EventBus.getDefault().register(this);
        code = SelfStrUtils.makeOnlyCode("VID");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        recyclerView = getView(R.id.recyclerView);
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setOnBravivioRecyclerDataListener(this);
        // With auto load off, page 1 is loaded through requestData and through matching filter
        // events.
        recyclerView.setAutoLoad(false);
        // Location values are stored as strings; longitude and latitude go through String.valueOf,
        // so 116.4 becomes "116.4".
        filterMap.put("province", AppUtils.getMapLocation().getProvince());
        filterMap.put("city", AppUtils.getMapLocation().getCity());
        filterMap.put("longitude", String.valueOf(AppUtils.getMapLocation().getLongitude()));
        filterMap.put("latitude", String.valueOf(AppUtils.getMapLocation().getLatitude()));
        if (getArguments() != null) {
            // "0" is the fallback when the arguments lack "type". With no arguments at all, the
            // "type" key is not put in the map.
            filterMap.put("type", getArguments().getString("type", "0"));
        }
        findViewById(R.id.tvFilterCity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A single static slot, set before the picker opens. Whichever fragment opened a
                // picker last owns it.
                WebJavaScript.filterType = code;
                // applyFilterAreaUrl appends every current filterMap entry to the picker's query.
                getActivity(BrowserUpActivity.class).putExtra(BravivioBrowserActivity.EXTRA_URL, ServerRequest.applyFilterAreaUrl(filterMap))
                        .startActivity();
            }
        });
        findViewById(R.id.tvFilterType).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebJavaScript.filterType = code;
                getActivity(BrowserUpActivity.class).putExtra(BravivioBrowserActivity.EXTRA_URL, ServerRequest.applyFilterUrl(filterMap))
                        .startActivity();
            }
        });
    }

    @Override
    public void requestData() {
        recyclerView.loadData(1);
    }

    /**
     * Receives every Map posted to the default bus; only maps with a "filter" key are considered.
     */
    @Subscribe
    public void onEventByMap(Map<String, String> map) {
        if (map.containsKey("filter")) {
            // String.valueOf turns a null value into the text "null" instead of throwing. The
            // match ignores case, so only this instance's code is accepted.
            if (String.valueOf(map.get("filter")).equalsIgnoreCase(code)) {
                // putAll also copies the "filter" entry itself, so later page requests and picker
                // URLs carry it as well.
                filterMap.putAll(map);
                // The filters have changed, so the list restarts from page 1 instead of appending
                // to the old results.
                recyclerView.loadData(1);
            }
        }
    }

    @Override
    public void getData(final int page, final PageDataCallBack<JobSendEntity> callBack) {
        // An Object map lets the int page sit beside the string filters. filterMap is merged after
        // "page", so a "page" key inside filterMap would replace the requested number.
        Map<String, Object> map = new HashMap<>();
        map.put("page", page);
        map.putAll(filterMap);
        ServerRequest.showJobPush(map, new SimpleHttpCallBack<List<JobSendEntity>>() {
            @Override
            public void onCallBackEntity(boolean status, String hint, List<JobSendEntity> entity) {
                super.onCallBackEntity(status, hint, entity);
                // On success the list for this page goes to the pager callback. On failure the
                // server hint is shown as a toast and loadDone ends the loading state without
                // data.
                if (status) {
                    callBack.loadData(page, entity);
                } else {
                    toast(hint);
                    callBack.loadDone();
                }
            }
        });
    }

    @Override
    public void onRenderView(final JobSendEntity obj, int position, int viewType, BravivioViewHolder holder) {
        holder.setTextView(R.id.tvJobTitle, obj.getJobName());
        // Only the maximum salary is shown, with a "K" suffix; 15 gives "15K".
        holder.setTextView(R.id.tvJobMoney, obj.getJobSalaryMax() + "K");
        String jobInfo = obj.getAddress().getCity() + " " + obj.getAddress().getArea();
        jobInfo += " | " + obj.getJobAgeMin() + "年";
        jobInfo += " | " + obj.getJobFormal();
        // The distance is divided by 1000 and labelled km, then formatted to two places; 2345
        // gives 2.345 before formatting.
        String jobDistance = "距您" + NumberUtils.formatToDouble(obj.getDistance() / 1000d, 2) + "km";
        jobInfo += " | " + jobDistance;
        holder.setTextView(R.id.tvJobInfo, jobInfo);
        // Hidden first and shown only when there is a recruiter with a pushPercent above 0.
        // Recycled holders would otherwise keep the previous item's visibility.
        holder.setVisibility(R.id.tvPush, View.GONE);
        if (obj.getRecruiter() != null && obj.getRecruiter().getPushPercent() > 0) {
            holder.setVisibility(R.id.tvPush, View.VISIBLE);
        }
        // The displayed thumbnail view is passed to ViewUtils.setMargins with MATCH_PARENT and the
        // item's getPreHeight() value.
        ViewUtils.setMargins(holder.displayImage(R.id.imgThumb, obj.getJobThumbUrl()), ViewGroup.LayoutParams.MATCH_PARENT, obj.getPreHeight());
        // A job without a recruiter shows an empty name and passes a null head image.
        holder.setTextView(R.id.tvUserName, obj.getRecruiter() == null ? "" : obj.getRecruiter().getRecruiterNickName());
        holder.displayImage(R.id.imgUserHead, obj.getRecruiter() == null ? null : obj.getRecruiter().getRecruiterHeadImg());
        holder.setTextView(R.id.tvPraiseCount, obj.getPraiseCount());
        holder.onClick(R.id.llItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The job goes as a fastjson string, and filterMap goes as a HashMap extra, so the
                // player receives the same filters this list used.
                getActivity(UserPlayVideoActivity.class).putExtra(UserPlayVideoActivity.EXTRA_START_JOB, JSON.toJSONString(obj))
                        .putExtra(UserPlayVideoActivity.EXTRA_FILTER_MAP, filterMap)
                        .startActivity();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public int getItemViewLayout(JobSendEntity obj, int position, int viewType) {
        // Every item uses the same layout, whatever its position or view type.
        return R.layout.view_item_job_send_video;
    }

}
