/*
 * Builds the job seeker home list: two fixed top rows (a banner-and-shortcut header and a sticky
 * tab/filter bar) followed by either job postings or companies. The tabs go through checkTextView,
 * which switches dataType between 1 (jobs, queried with filterMap) and 2 (companies, queried by
 * page only) and reloads page 1 only when the selected tab actually changes. onResume claims
 * WebJavaScript.filterType as "index", so filter pages opened from here post EventBus maps that
 * merge into filterMap and trigger a reload. The banner pager pulls its data through the advert
 * listener callbacks implemented here.
 */
package com.bravivio.hzz.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.ATheme;
import com.bravivio.android.base.activity.BravivioBrowserActivity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.fragment.BravivioBaseFragment;
import com.bravivio.android.base.listener.OnBravivioAdvertListener;
import com.bravivio.android.base.listener.OnBravivioRecyclerDataListener;
import com.bravivio.android.base.listener.PageDataCallBack;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.ImageUtils;
import com.bravivio.android.base.utils.NumberUtils;
import com.bravivio.android.base.utils.ViewUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.android.base.views.layout.BravivioAdvertViewPageLayout;
import com.bravivio.android.base.views.layout.BravivioTabBarLayout;
import com.bravivio.android.base.views.list.BravivioSwipeRefreshRecyclerView;
import com.bravivio.android.base.views.list.BravivioViewTypeEnum;
import com.bravivio.hzz.R;
import com.bravivio.hzz.activity.BrowserActivity;
import com.bravivio.hzz.activity.BrowserDycActivity;
import com.bravivio.hzz.activity.BrowserJobActivity;
import com.bravivio.hzz.activity.BrowserUpActivity;
import com.bravivio.hzz.entity.BannerEntity;
import com.bravivio.hzz.entity.CompanyEntity;
import com.bravivio.hzz.entity.JobSendEntity;
import com.bravivio.hzz.server.ServerRequest;
import com.bravivio.hzz.server.WebJavaScript;
import com.bravivio.hzz.utils.AppUtils;
import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 求职者主页
 */
public class UserHomeFragment extends BravivioBaseFragment implements OnBravivioRecyclerDataListener<Object>, OnBravivioAdvertListener<BannerEntity> {

    /**
     * Holds mixed row types as Object: JobSendEntity or CompanyEntity, depending on dataType.
     */
    private BravivioSwipeRefreshRecyclerView<Object> recyclerView;

    /**
     * 1 loads jobs and 2 loads companies; any other value makes getData request nothing. It starts
     * at 1, so the first load lists jobs.
     */
    private int dataType = 1;
    private BravivioTabBarLayout bravivioTabBar;
    /**
     * Location-based query filters for the job list; it is updated by "index" filter events and
     * shown on the filter bar.
     */
    private Map<String, String> filterMap = new HashMap<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_home, null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bravivioTabBar = getView(R.id.bravivioTabBar);
        bravivioTabBar.setBackgroundColor(ATheme.getInstance().getColorPrimary());

        recyclerView = getView(R.id.recyclerView);
        // Reserves adapter positions 0 and 1 for fixed top views: 0 is the header and 1 is the
        // filter bar.
        recyclerView.setTopFinalCount(2);
        recyclerView.setOnBravivioRecyclerDataListener(this);
        recyclerView.setAutoLoad(false);

        filterMap.put("province", AppUtils.getMapLocation().getProvince());
        filterMap.put("city", AppUtils.getMapLocation().getCity());
        filterMap.put("longitude", String.valueOf(AppUtils.getMapLocation().getLongitude()));
        filterMap.put("latitude", String.valueOf(AppUtils.getMapLocation().getLatitude()));
        // Auto-load is off, so this explicit first load runs only after the location filters are
        // in place, and the first request already carries them.
        recyclerView.loadData(1);

        findViewById(R.id.llSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AIntent.startBrowser(context, ServerRequest.searchUrl());
            }
        });

    }


    @Override
    public void getData(int page, PageDataCallBack<Object> callBack) {
        // Chooses the endpoint from the current tab; checkTextView changes dataType before it
        // calls loadData(1).
        if (dataType == 1) {
            Map<String, Object> params = new HashMap<>();
            params.put("page", page);
            params.putAll(filterMap);
            ServerRequest.showJobPush(params, new SimpleHttpCallBack<List<JobSendEntity>>() {
                @Override
                public void onCallBackEntity(boolean success, String message, List<JobSendEntity> entityList) {
                    super.onCallBackEntity(success, message, entityList);
                    if (success) {
                        // Copying into a raw ArrayList lets the typed job list be handed to the
                        // Object-typed page callback.
                        callBack.loadData(page, new ArrayList(entityList));
                    } else {
                        toast(message);
                        callBack.loadDone();
                    }
                }
            });
        } else if (dataType == 2) {
            // The company request takes only the page number, so filterMap does not affect this
            // list.
            ServerRequest.showSortCompany(page, new SimpleHttpCallBack<List<CompanyEntity>>() {
                @Override
                public void onCallBackEntity(boolean success, String message, List<CompanyEntity> entityList) {
                    super.onCallBackEntity(success, message, entityList);
                    if (success) {
                        callBack.loadData(page, new ArrayList(entityList));
                    } else {
                        toast(message);
                        callBack.loadDone();
                    }
                }
            });
        }
    }

    @Override
    public int getItemViewLayout(Object item, int position, int viewType) {
        // Top views share one view type and are told apart by position: 0 is the header, and any
        // other position (only 1, given two top rows) is the filter bar.
        if (viewType == BravivioViewTypeEnum.FinalTopView.ordinal()) {
            if (position == 0) {
                return R.layout.view_user_home_head;
            }
            return R.layout.view_user_home_filter;
        }
        if (item instanceof JobSendEntity) {
            return R.layout.view_item_job_send;
        }
        if (item instanceof CompanyEntity) {
            return R.layout.view_item_company;
        }
        // -1 is returned for any item that is neither of the two entity types.
        return -1;
    }

    @Override
    public void onRenderView(Object item, int position, int viewType, final BravivioViewHolder holder) {
        if (viewType == BravivioViewTypeEnum.FinalTopView.ordinal()) {
            if (position == 0) {
                //轮播图
                BravivioAdvertViewPageLayout bravivioAdvertViewPageLayout = holder.getView(R.id.advertPage);
                bravivioAdvertViewPageLayout.setAutoScrollTime(3000);
                bravivioAdvertViewPageLayout.setOnBravivioAdvertListener(this);
                bravivioAdvertViewPageLayout.getPageIndicatorView().setSelectedColor(ATheme.getInstance().getColorPrimary());
                ViewUtils.setMargins(bravivioAdvertViewPageLayout.getPageIndicatorView(), 0, 0, 0, DensityUtils.dip2px(10));
                // The banner height is half the screen width, giving a 2:1 box; a 1080 px wide
                // screen gives 540 px.
                ViewUtils.setMargins(bravivioAdvertViewPageLayout, ViewGroup.LayoutParams.MATCH_PARENT, (int) (DensityUtils.getWidthInPx() / 2f));
                bravivioAdvertViewPageLayout.initData();
                // Four shortcuts: imgA and imgB open full-time and part-time pages in
                // BrowserJobActivity, imgC opens the dynamic page in BrowserDycActivity, and imgD
                // opens the service page in the plain browser.
                holder.onClick(R.id.imgA, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity(BrowserJobActivity.class).putExtra(BravivioBrowserActivity.EXTRA_URL, ServerRequest.applyFullTimeUrl()).startActivity();
                    }
                });
                holder.onClick(R.id.imgB, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity(BrowserJobActivity.class).putExtra(BravivioBrowserActivity.EXTRA_URL, ServerRequest.applyPartTimeUrl()).startActivity();
                    }
                });
                holder.onClick(R.id.imgC, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity(BrowserDycActivity.class).putExtra(BravivioBrowserActivity.EXTRA_URL, ServerRequest.applyDynamicUrl()).startActivity();
                    }
                });
                holder.onClick(R.id.imgD, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AIntent.startBrowser(context, ServerRequest.serviceUrl());
                    }
                });
            } else if (position == 1) {
                //抬头过滤列表
                holder.setSticky(true);
                final TextView tvPush=holder.getView(R.id.tvPush);
                final TextView tvSort=holder.getView(R.id.tvSort);

                // One handler serves both tabs: it restyles the previous tab first, then lets
                // checkTextView decide from the view ids whether to switch and reload.
                View.OnClickListener click=new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (currSelected!=null){
                            uncheckTextView(currSelected);
                        }
                        checkTextView(holder,(TextView)v);
                    }
                };
                tvPush.setOnClickListener(click);
                tvSort.setOnClickListener(click);

                // Set on first bind so checkTextView always has a previous tab to compare. Because
                // tvPush then matches itself, the initial check triggers no second load.
                if (currSelected==null){
                    currSelected=tvPush;
                }

                // Restores the highlight from dataType each time the bar is rebound. currSelected
                // already has the same id, so rebinding never reloads.
                if (dataType==1){
                    checkTextView(holder,tvPush);
                    uncheckTextView(tvSort);
                }else {
                    checkTextView(holder,tvSort);
                    uncheckTextView(tvPush);
                }

                // holder.onClick returns the clicked view, which is cast to TextView so its label
                // can be set below.
                TextView tvFilterCity= (TextView) holder.onClick(R.id.tvFilterCity, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity(BrowserUpActivity.class).putExtra(BravivioBrowserActivity.EXTRA_URL, ServerRequest.applyFilterAreaUrl(filterMap)).startActivity();
                    }
                });

                // The city is shown first, and a non-empty area replaces it. For example, city "A"
                // with area "" shows "A", and with area "B" it shows "B".
                if (filterMap.containsKey("city")) tvFilterCity.setText(filterMap.get("city"));
                if (filterMap.containsKey("area")&& StringUtils.isNotEmpty(filterMap.get("area"))) tvFilterCity.setText(filterMap.get("area"));

                holder.onClick(R.id.tvFilterType, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity(BrowserUpActivity.class).putExtra(BravivioBrowserActivity.EXTRA_URL, ServerRequest.applyFilterUrl(filterMap)).startActivity();
                    }
                });

            }
        }  else if (item instanceof JobSendEntity) {
            final JobSendEntity jobSendEntity = (JobSendEntity) item;
            holder.setTextView(R.id.tvJobTitle, jobSendEntity.getJobName());
            holder.setTextView(R.id.tvJobMoney, jobSendEntity.getJobSalaryMax() + "K");
            // Builds a line such as "city area | 3年 | formal | 距您1.25km"; the distance is divided
            // by 1000 and formatted to two decimals, so 1250 gives 1.25.
            String content = jobSendEntity.getAddress().getCity() + " " + jobSendEntity.getAddress().getArea();
            content += " | " + jobSendEntity.getJobAgeMin() + "年";
            content += " | " + jobSendEntity.getJobFormal();
            content += " | 距您" + NumberUtils.formatToDouble(jobSendEntity.getDistance() / 1000d, 2) + "km";
            holder.setTextView(R.id.tvJobInfo, content);

            FlexboxLayout tagContainer = holder.getView(R.id.tagContainer);
            // Holders are reused, so old tags must be cleared or they would pile up on every bind.
            tagContainer.removeAllViews();
            if (StringUtils.isNotEmpty(jobSendEntity.getJobNatureStr())) {
                tagContainer.addView(buildTagView(jobSendEntity.getJobNatureStr()));
            }
            // Splits on a full-width comma, an ASCII comma, or a space. The input "a, b" yields
            // "a", "", and "b", and the empty piece is skipped, so two tags are made.
            for (String string : jobSendEntity.getJobSalaryInfo().split("[，, ]")) {
                if (!StringUtils.isEmpty(string)) {
                    tagContainer.addView(buildTagView(string));
                }
            }
            holder.onClick(R.id.llItem, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AIntent.startBrowser(context, ServerRequest.jobDetailsUrl(jobSendEntity.getJobId()));
                }
            });
        } else if (item instanceof CompanyEntity) {
            final CompanyEntity companyEntity = (CompanyEntity) item;
            holder.setTextView(R.id.tvCompanyTitle, companyEntity.getCompanyName());
            holder.setTextView(R.id.tvJobCount, "在招职位 " + companyEntity.getCountJob());

            String content = "";
            // The address list may be null or empty; only the first entry's city is used.
            if (companyEntity.getAddress() != null&&companyEntity.getAddress().size()>0) {
                content += companyEntity.getAddress().get(0).getCity() + " | ";
            }
            content += companyEntity.getCompanyPerson() + "人以上";
            content += " | " + companyEntity.getCompanyIndustry();
            content += " | " + companyEntity.getCompanyResetTypeStr();

            holder.setTextView(R.id.tvPraiseCount, companyEntity.getCountPraise());
            holder.setTextView(R.id.tvCompanyInfo, content);
            holder.displayImage(R.id.imgLogo, companyEntity.getCompanyLogo());

            holder.onClick(R.id.llItem, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AIntent.startBrowser(context, ServerRequest.companyDetailsUrl(companyEntity.getCompanyId()));
                }
            });
        }
    }

    /**
     * Creates a new chip view for each tag: right and bottom margins of 5dp space the chips within
     * wrapping flex rows, with 6dp by 3dp padding and grey 12sp text.
     */
    private View buildTagView(String tagStr) {
        TextView tvTag = new TextView(context);
        FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.rightMargin = DensityUtils.dip2px(5);
        layoutParams.bottomMargin = DensityUtils.dip2px(5);
        tvTag.setLayoutParams(layoutParams);
        int pdx = DensityUtils.dip2px(6);
        int pdy = DensityUtils.dip2px(3);
        tvTag.setPadding(pdx, pdy, pdx, pdy);
        tvTag.setText(tagStr);
        tvTag.setTextColor(Color.parseColor("#b9b9b9"));
        tvTag.setBackgroundResource(R.drawable.tag_background);
        tvTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        return tvTag;
    }

    /**
     * The tab currently highlighted. It is null until the filter bar is first bound, and
     * checkTextView dereferences it, so the bind at position 1 must set it first.
     */
    private TextView currSelected;
    /**
     * Highlights the tab and compares ids with currSelected to decide whether this is a real
     * switch. The tab tagged "filter" shows the filter container and selects jobs; the other hides
     * it and selects companies. On a switch, the list scrolls to the top and reloads page 1 with
     * the new dataType.
     */
    private void checkTextView(BravivioViewHolder holder, final TextView textView) {
        textView.setTextColor(Color.BLACK);
        textView.getPaint().setFakeBoldText(true);
        boolean isRefresh=currSelected.getId()!=textView.getId();
        if (textView.getTag()!=null&&textView.getTag().equals("filter")){
            holder.getViewById(R.id.llFilterContainer).setVisibility(View.VISIBLE);
            if (isRefresh){
                dataType=1;
                recyclerView.scrollToPosition(0);
                recyclerView.loadData(1);
            }
        }else {
            holder.getViewById(R.id.llFilterContainer).setVisibility(View.GONE);
            if (isRefresh){
                dataType=2;
                recyclerView.scrollToPosition(0);
                recyclerView.loadData(1);
            }
        }
        // Updated after the comparison, so isRefresh always compares against the previously
        // selected tab.
        currSelected = textView;
    }

    /**
     * Restores the unselected look: lighter grey text without fake bold.
     */
    private void uncheckTextView(TextView textView){
        textView.setTextColor(Color.parseColor("#aaaaaa"));
        textView.getPaint().setFakeBoldText(false);
    }

    @Override
    public void getAdvertData(final AdvertCallBack<BannerEntity> callBack) {
        // The pager gets data only on success; on failure callBack is never called.
        ServerRequest.showBanner(0, new SimpleHttpCallBack<List<BannerEntity>>() {
            @Override
            public void onCallBackEntity(boolean success, String message, List<BannerEntity> entityList) {
                super.onCallBackEntity(success, message, entityList);
                if (success) {
                    callBack.loadData(entityList);
                }
            }
        });

    }

    @Override
    public boolean onRenderAdvertView(final BannerEntity data, int position, ImageView imageView) {
        // The image loads immediately, while the click handler does nothing when the banner has no
        // URL.
        ImageUtils.displayImage(imageView, data.getBannerImage());
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StringUtils.isEmpty(data.getBannerUrl())) return;
                Bundle bundle = new Bundle();
                bundle.putBoolean(BrowserActivity.EXTRA_OVER_URL, true);
            }
        });
        return true;
    }


    @Subscribe
    public void onEventByMap(Map<String, String> map) {
        // "index" is the tag this fragment writes into WebJavaScript.filterType in onResume.
        if (map.containsKey("filter") && String.valueOf(map.get("filter")).equalsIgnoreCase("index")) {
            filterMap.putAll(map);
            // Reloads whichever list dataType currently selects, though only the job request uses
            // filterMap.
            recyclerView.loadData(1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-claimed on every resume, because other screens overwrite this shared static slot with
        // their own codes before opening filter pages.
        WebJavaScript.filterType = "index";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
