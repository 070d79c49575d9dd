/*
 * Shows the recruiter home screen as one swipe-refresh list: two fixed top rows (a banner carousel
 * with three shortcut images, then a sticky filter and sort row), followed by pages of one of
 * three record kinds. The int field dataType picks the source: 1 loads job-seeker entries sent
 * with the filterMap entries, 2 loads companies, and 3 loads job postings. getData fetches by
 * dataType, while getItemViewLayout and onRenderView choose a layout and a binding from each
 * item's runtime class. Sort-row clicks, and Map events on the EventBus whose "filter" value is
 * "index2", change dataType or filterMap and reload from page 1. The fragment registers with the
 * EventBus in onCreate and unregisters in onDestroy, so it only receives events between those two
 * calls.
 */
package com.bravivio.hzz.fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.ATheme;
import com.bravivio.android.base.activity.BravivioBrowserActivity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.fragment.BravivioBaseFragment;
import com.bravivio.android.base.listener.OnBravivioAdvertListener;
import com.bravivio.android.base.listener.OnBravivioRecyclerDataListener;
import com.bravivio.android.base.listener.PageDataCallBack;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.DialogUtils;
import com.bravivio.android.base.utils.ImageUtils;
import com.bravivio.android.base.utils.NumberUtils;
import com.bravivio.android.base.utils.ViewUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.android.base.views.layout.BravivioAdvertViewPageLayout;
import com.bravivio.android.base.views.list.BravivioSwipeRefreshRecyclerView;
import com.bravivio.android.base.views.list.BravivioViewTypeEnum;
import com.bravivio.hzz.R;
import com.bravivio.hzz.activity.BrowserActivity;
import com.bravivio.hzz.activity.BrowserJobActivity;
import com.bravivio.hzz.activity.BrowserUpActivity;
import com.bravivio.hzz.entity.AddressEntity;
import com.bravivio.hzz.entity.BannerEntity;
import com.bravivio.hzz.entity.CompanyEntity;
import com.bravivio.hzz.entity.JobSendEntity;
import com.bravivio.hzz.entity.JobWantEntity;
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
 * Serves as the list's data and rendering source and as the banner's advert source, all through
 * the same instance.
 */
public class RecruiterHomeFragment extends BravivioBaseFragment implements OnBravivioRecyclerDataListener<Object>, OnBravivioAdvertListener<BannerEntity> {

    /**
     * Assigned in onActivityCreated; the click handlers and onEventByMap call it, so they depend
     * on that method having run first.
     */
    private BravivioSwipeRefreshRecyclerView<Object> recyclerView;
    private TextView currSelected;
    /**
     * Query parameters for the job-seeker list. They are merged into every type-1 request and
     * passed to both filter-page URLs. Matching events are merged in with putAll and the map is
     * never cleared, so a key from an earlier filter stays until a later event overwrites it.
     */
    private Map<String, String> filterMap = new HashMap<>();

    /**
     * 1 = job-seeker entries, 2 = companies, 3 = job postings; with any other value getData starts
     * no request.
     */
    private int dataType = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister call in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflated with no parent, so the root's layout_* attributes are not resolved against a
        // container.
        return layoutInflater.inflate(R.layout.fragment_recruiter_home, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        recyclerView = getView(R.id.recyclerView);
        recyclerView.setOnBravivioRecyclerDataListener(this);
        // Two fixed top rows: position 0 is the banner head and position 1 is the filter row,
        // matching the branches in getItemViewLayout and onRenderView.
        recyclerView.setTopFinalCount(2);
        recyclerView.setAutoLoad(false);

        // These entries are put before the first loadData call. They also drive the city label on
        // the filter row and the URLs of both filter pages.
        filterMap.put("province", AppUtils.getMapLocation().getProvince());
        filterMap.put("city", AppUtils.getMapLocation().getCity());
        // Pages are numbered from 1, and every reload in this class also asks for page 1.
        recyclerView.loadData(1);

        findViewById(R.id.flSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AIntent.startBrowser(context, ServerRequest.searchUrl());
            }
        });
    }

    @Override
    public void getData(final int pageIndex, final PageDataCallBack<Object> callBack) {
        if (dataType == 1) {
            Map<String, Object> map = new HashMap<>();
            map.put("page", pageIndex);
            // "page" is put before filterMap is merged, so a "page" key in filterMap would replace
            // it. After an event, the "filter" key from that event is sent as well.
            map.putAll(filterMap);
            ServerRequest.showJobWantPush(map, new SimpleHttpCallBack<List<JobWantEntity>>() {
                @Override
                public void onCallBackEntity(boolean success, String message, List<JobWantEntity> jobWantEntities) {
                    super.onCallBackEntity(success, message, jobWantEntities);
                    if (success) {
                        callBack.loadData(pageIndex, new ArrayList<Object>(jobWantEntities));
                    } else {
                        toast(message);
                        callBack.loadDone();
                    }
                }
            });
        } else if (dataType == 2) {
            // Companies are requested by page index only; filterMap is not sent.
            ServerRequest.showLeadCompany(pageIndex, new SimpleHttpCallBack<List<CompanyEntity>>() {
                @Override
                public void onCallBackEntity(boolean success, String message, List<CompanyEntity> companyEntities) {
                    super.onCallBackEntity(success, message, companyEntities);
                    if (success) {
                        callBack.loadData(pageIndex, new ArrayList<Object>(companyEntities));
                    } else {
                        toast(message);
                        callBack.loadDone();
                    }
                }
            });
        } else if (dataType == 3) {
            ServerRequest.showLeadJob(pageIndex, new SimpleHttpCallBack<List<JobSendEntity>>() {
                @Override
                public void onCallBackEntity(boolean success, String message, List<JobSendEntity> jobSendEntities) {
                    super.onCallBackEntity(success, message, jobSendEntities);
                    if (success) {
                        callBack.loadData(pageIndex, new ArrayList<Object>(jobSendEntities));
                    } else {
                        toast(message);
                        callBack.loadDone();
                    }
                }
            });
        }
    }

    @Override
    public int getItemViewLayout(Object object, int position, int parentViewType) {
        if (parentViewType == BravivioViewTypeEnum.FinalTopView.ordinal()) {
            if (position == 0) {
                return R.layout.view_recruiter_home_head;
            } else {
                return R.layout.view_recruiter_home_filter;
            }
        } else {
            if (object instanceof JobWantEntity)
                return R.layout.view_item_job_want;
            else if (object instanceof CompanyEntity)
                return R.layout.view_item_company;
            else if (object instanceof JobSendEntity)
                return R.layout.view_item_job_send;
            return 0;
        }
    }

    @Override
    public void onRenderView(final Object object, int position, int parentViewType, BravivioViewHolder viewHolder) {
        if (parentViewType == BravivioViewTypeEnum.FinalTopView.ordinal()) {
            if (position == 0) {
                BravivioAdvertViewPageLayout advertViewPageLayout = viewHolder.getView(R.id.advertPage);
                advertViewPageLayout.setAutoScrollTime(3000);
                advertViewPageLayout.setOnBravivioAdvertListener(this);
                advertViewPageLayout.getPageIndicatorView().setSelectedColor(ATheme.getInstance().getColorPrimary());
                ViewUtils.setMargins(advertViewPageLayout.getPageIndicatorView(), 0, 0, 0, DensityUtils.dip2px(10));
                // The second value is half the screen width in pixels, so a 1080 px wide screen
                // gives 540.
                ViewUtils.setMargins(advertViewPageLayout, ViewGroup.LayoutParams.MATCH_PARENT, (int) (DensityUtils.getWidthInPx() / 2f));
                advertViewPageLayout.initData();
                // imgA and imgB open the full-time and part-time invite pages in
                // BrowserJobActivity. imgC opens the service page through AIntent.startBrowser
                // instead.
                viewHolder.onClick(R.id.imgA, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity(BrowserJobActivity.class)
                                .putExtra(BravivioBrowserActivity.EXTRA_URL, ServerRequest.recruiterInviteFullTimeUrl())
                                .startActivity();
                    }
                });
                viewHolder.onClick(R.id.imgB, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity(BrowserJobActivity.class)
                                .putExtra(BravivioBrowserActivity.EXTRA_URL, ServerRequest.recruiterInvitePartTimeUrl())
                                .startActivity();
                    }
                });
                viewHolder.onClick(R.id.imgC, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AIntent.startBrowser(context, ServerRequest.recruiterServiceUrl());
                    }
                });
            } else if (position == 1) {
                // Marks the filter row sticky.
                viewHolder.setSticky(true);
                // Restyles the tabs for the current dataType and rebinds their click handlers each
                // time this row is rendered.
                checkState(viewHolder);
                // onClick returns the bound view; it is cast here so its text can be set below.
                TextView view = (TextView) viewHolder.onClick(R.id.tvFilterCity, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The URL is built from filterMap at click time, so it carries whatever
                        // province, city and area the map holds at that moment.
                        getActivity(BrowserUpActivity.class)
                                .putExtra(BravivioBrowserActivity.EXTRA_URL, ServerRequest.applyFilterAreaUrl(filterMap))
                                .startActivity();
                    }
                });

                // The label shows the city, and a non-empty area replaces it. For example, city
                // "A" with area "B" shows "B", while city "A" with area "" keeps "A".
                if (filterMap.containsKey("city")) {
                    view.setText(filterMap.get("city"));
                }
                if (filterMap.containsKey("area")) {
                    if (StringUtils.isNotEmpty(filterMap.get("area"))) {
                        view.setText(filterMap.get("area"));
                    }
                }

                viewHolder.onClick(R.id.tvFilterType, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity(BrowserUpActivity.class)
                                .putExtra(BravivioBrowserActivity.EXTRA_URL, ServerRequest.applyFilterUrl(filterMap))
                                .startActivity();
                    }
                });
            }
        }

        if (object instanceof JobWantEntity) {
            final JobWantEntity jobWantEntity = (JobWantEntity) object;
            // Each entry is expected to carry a user object; its fields fill the avatar, the name
            // and the info line.
            viewHolder.displayImage(R.id.imgHead, jobWantEntity.getUser().getUserHeadImg());
            viewHolder.setTextView(R.id.tvUserName, jobWantEntity.getUser().getUserNickName());
            // For example, workYear 3 and age 25 give "3年 | <formal text> | 25岁".
            viewHolder.setTextView(R.id.tvUserInfo, jobWantEntity.getUser().getWorkYear() + "年 | "
                    + jobWantEntity.getUser().getUserFormalStr() + " | " + jobWantEntity.getUser().getAge() + "岁");
            viewHolder.setTextView(R.id.tvJobInfo, "应聘职位：" + jobWantEntity.getJobName());
            viewHolder.setTextView(R.id.tvUserDetails, "自我介绍：" + jobWantEntity.getUser().getUserDetails());
            viewHolder.onClick(R.id.llItem, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The server reply decides the next step. Its value t, read as an int, selects
                    // the path: 0 opens the candidate detail page directly, 1 shows msg in a
                    // confirm dialog that leads to the pay-in page, and 2 shows msg in a confirm
                    // dialog that leads to the detail page. Any other value does nothing, and a
                    // failed call shows msg in an alert.
                    ServerRequest.recruiterSee(jobWantEntity.getJobId(), new SimpleHttpCallBack() {
                        @Override
                        public void onCallBack(boolean success, String msg, Object t) {
                            super.onCallBack(success, msg, t);
                            if (success) {
                                int type = NumberUtils.formatToInt(t);
                                if (type == 0) {
                                    AIntent.startBrowser(context, ServerRequest.recruiterJobInfoUrl(jobWantEntity.getJobId(), jobWantEntity.getUserId()));
                                } else if (type == 1) {
                                    DialogUtils.confirm(context, "系统提醒", msg, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            AIntent.startBrowser(context, ServerRequest.recruiterPayInUrl());
                                        }
                                    });
                                } else if (type == 2) {
                                    DialogUtils.confirm(context, "系统提醒", msg, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            AIntent.startBrowser(context, ServerRequest.recruiterJobInfoUrl(jobWantEntity.getJobId(), jobWantEntity.getUserId()));
                                        }
                                    });
                                }
                            } else {
                                alert(msg);
                            }
                        }
                    });

                }
            });
        } else if (object instanceof CompanyEntity) {
            final CompanyEntity companyEntity = (CompanyEntity) object;
            viewHolder.setTextView(R.id.tvCompanyTitle, companyEntity.getCompanyName());
            viewHolder.setTextView(R.id.tvJobCount, "在招职位 " + companyEntity.getCountJob());
            String info = "";
            // Only the first address is used, and only when the list is non-null and non-empty.
            if (companyEntity.getAddress() != null && companyEntity.getAddress().size() > 0) {
                info = companyEntity.getAddress().get(0).getCity() + " | ";
            }
            info += companyEntity.getCompanyPerson() + "人以上" + " | " + companyEntity.getCompanyIndustry();
            info += " | " + companyEntity.getCompanyResetTypeStr();
            viewHolder.setTextView(R.id.tvPraiseCount, companyEntity.getCountPraise());
            viewHolder.setTextView(R.id.tvCompanyInfo, info);
            viewHolder.displayImage(R.id.imgLogo, companyEntity.getCompanyLogo());
            viewHolder.onClick(R.id.llItem, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AIntent.startBrowser(context, ServerRequest.companyDetailsUrl(companyEntity.getCompanyId()));
                }
            });

        } else if (object instanceof JobSendEntity) {
            final JobSendEntity jobSendEntity = (JobSendEntity) object;
            viewHolder.setTextView(R.id.tvJobTitle, jobSendEntity.getJobName());
            // Shows only the maximum salary with a K suffix; for example, 15 gives "15K".
            viewHolder.setTextView(R.id.tvJobMoney, jobSendEntity.getJobSalaryMax() + "K");
            // With an address the info line reads "city area | N年 | formal"; without one it starts
            // at the years part.
            if (jobSendEntity.getAddress() != null) {
                String info = jobSendEntity.getAddress().getCity() + " " + jobSendEntity.getAddress().getArea();
                info += " | " + jobSendEntity.getJobAgeMin() + "年";
                info += " | " + jobSendEntity.getJobFormal();
                viewHolder.setTextView(R.id.tvJobInfo, info);
            } else {
                String info = jobSendEntity.getJobAgeMin() + "年";
                info += " | " + jobSendEntity.getJobFormal();
                viewHolder.setTextView(R.id.tvJobInfo, info);
            }
            FlexboxLayout container = viewHolder.getView(R.id.tagContainer);
            // Cleared before adding tags, so tags from an earlier binding of this view are not
            // kept.
            container.removeAllViews();
            if (StringUtils.isNotEmpty(jobSendEntity.getJobNatureStr())) {
                container.addView(buildTagView(jobSendEntity.getJobNatureStr()));
            }
            // Splits on a full-width comma, an ASCII comma or a space, and skips the empty pieces
            // that adjacent separators produce. For example, "a，b c,,d" gives the four tags a, b,
            // c and d.
            for (String name : jobSendEntity.getJobSalaryInfo().split("[，, ]")) {
                if (!StringUtils.isEmpty(name)) {
                    container.addView(buildTagView(name));
                }
            }
            viewHolder.onClick(R.id.llItem, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AIntent.startBrowser(context, ServerRequest.jobDetailsUrl(jobSendEntity.getJobId()));
                }
            });

        }
    }

    /**
     * Styles the filter row from dataType. The active top tab is black and bold and the other is
     * grey; type 1 shows the filter container, and types 2 and 3 show the sort container with the
     * matching chip highlighted through its parent's background. Styling happens only when this
     * runs during rendering. The four handlers bound at the end only set dataType, scroll to the
     * top and reload page 1. tvSort and tvSortCompany both select type 2.
     */
    private void checkState(BravivioViewHolder viewHolder) {
        TextView tvPush = viewHolder.getView(R.id.tvPush);
        TextView tvSort = viewHolder.getView(R.id.tvSort);
        TextView tvSortCompany = (TextView) viewHolder.findViewById(R.id.tvSortCompany);
        TextView tvSortPosition = (TextView) viewHolder.findViewById(R.id.tvSortPosition);
        if (dataType == 1) {
            tvPush.setTextColor(Color.BLACK);
            tvPush.getPaint().setFakeBoldText(true);
            tvSort.setTextColor(Color.parseColor("#aaaaaa"));
            tvSort.getPaint().setFakeBoldText(false);
            viewHolder.getViewById(R.id.llFilterContainer).setVisibility(View.VISIBLE);
            viewHolder.getViewById(R.id.llSortContainer).setVisibility(View.GONE);
        } else if (dataType == 2 || dataType == 3) {
            tvSort.setTextColor(Color.BLACK);
            tvSort.getPaint().setFakeBoldText(true);
            tvPush.setTextColor(Color.parseColor("#aaaaaa"));
            tvPush.getPaint().setFakeBoldText(false);
            viewHolder.getViewById(R.id.llFilterContainer).setVisibility(View.GONE);
            viewHolder.getViewById(R.id.llSortContainer).setVisibility(View.VISIBLE);

            if (dataType == 2) {
                ((View) tvSortCompany.getParent()).setBackgroundResource(R.drawable.tag_background_checed);
                tvSortCompany.setTextColor(Color.parseColor("#047AD3"));

                ((View) tvSortPosition.getParent()).setBackgroundResource(R.drawable.tag_background);
                tvSortPosition.setTextColor(Color.parseColor("#aaaaaa"));
            } else {
                ((View) tvSortCompany.getParent()).setBackgroundResource(R.drawable.tag_background);
                tvSortCompany.setTextColor(Color.parseColor("#aaaaaa"));

                ((View) tvSortPosition.getParent()).setBackgroundResource(R.drawable.tag_background_checed);
                tvSortPosition.setTextColor(Color.parseColor("#047AD3"));
            }
        }

        tvPush.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataType = 1;
                // Scrolls to the top before reloading, so the list shows the first page from
                // position 0.
                recyclerView.scrollToPosition(0);
                recyclerView.loadData(1);
            }
        });
        tvSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataType = 2;
                recyclerView.scrollToPosition(0);
                recyclerView.loadData(1);
            }
        });
        tvSortCompany.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataType = 2;
                recyclerView.scrollToPosition(0);
                recyclerView.loadData(1);
            }
        });
        tvSortPosition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataType = 3;
                recyclerView.scrollToPosition(0);
                recyclerView.loadData(1);
            }
        });
    }

    /**
     * Builds one wrap-content tag chip: 5 dp right and bottom margin, 6 dp horizontal and 3 dp
     * vertical padding, 12 sp grey text. It uses FlexboxLayout.LayoutParams so the tag container
     * can wrap the chips onto several lines.
     */
    private View buildTagView(String name) {
        TextView textView = new TextView(context);
        FlexboxLayout.LayoutParams marginLayoutParams = new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        marginLayoutParams.rightMargin = DensityUtils.dip2px(5);
        marginLayoutParams.bottomMargin = DensityUtils.dip2px(5);
        textView.setLayoutParams(marginLayoutParams);
        int w = DensityUtils.dip2px(6);
        int h = DensityUtils.dip2px(3);
        textView.setPadding(w, h, w, h);
        textView.setText(name);
        textView.setTextColor(Color.parseColor("#b9b9b9"));
        textView.setBackgroundResource(R.drawable.tag_background);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        return textView;
    }

    @Subscribe
    public void onEventByMap(Map<String, String> map) {
        if (map.containsKey("filter")) {
            if (String.valueOf(map.get("filter")).equalsIgnoreCase("index2")) {
                filterMap.putAll(map);
                dataType = 1;
                recyclerView.loadData(1);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the shared static field to the same "index2" tag that onEventByMap accepts, on
        // every resume.
        WebJavaScript.filterType = "index2";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    @Override
    public void getAdvertData(final AdvertCallBack<BannerEntity> callBack) {
        ServerRequest.showBanner(2, new SimpleHttpCallBack<List<BannerEntity>>() {
            @Override
            public void onCallBackEntity(boolean success, String msg, List<BannerEntity> t) {
                super.onCallBackEntity(success, msg, t);
                if (success) {
                    callBack.loadData(t);
                }
            }
        });
    }

    @Override
    public boolean onRenderAdvertView(final BannerEntity data, int position, ImageView view) {
        ImageUtils.displayImage(view, data.getBannerImage());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StringUtils.isEmpty(data.getBannerUrl()))
                    return;
                Bundle bundle = new Bundle();
                bundle.putBoolean(BrowserActivity.EXTRA_OVER_URL, true);
            }
        });
        return true;
    }
}
