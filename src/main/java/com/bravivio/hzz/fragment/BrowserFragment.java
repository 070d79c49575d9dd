/*
 * Shows a web page whose URL, title and refresh option come from the fragment arguments, and
 * configures the tab bar action button according to the title. The page itself is loaded by
 * requestData, which BaseFragment calls once the fragment is started and visible, with the title
 * appended as a city query parameter. A job page, meaning one with any title other than the two
 * fixed ones, also listens on EventBus for filter maps that change the city and reload the page.
 * The fragment registers on EventBus in onCreate and unregisters in onDestroy.
 */
package com.bravivio.hzz.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.ATheme;
import com.bravivio.android.base.activity.BravivioBrowserActivity;
import com.bravivio.android.base.views.control.BravivioWebView;
import com.bravivio.android.base.views.layout.BravivioTabBarLayout;
import com.bravivio.hzz.R;
import com.bravivio.hzz.activity.BrowserUpActivity;
import com.bravivio.hzz.server.ServerRequest;
import com.bravivio.hzz.server.WebJavaScript;
import com.bravivio.hzz.utils.AppUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class BrowserFragment extends BaseFragment {

    private String url;
    /**
     * Serves both as the tab bar text and as the value of the city query parameter.
     */
    private String title;

    private BravivioWebView webView;
    private FrameLayout flAction;
    private ImageView imgAction;
    private BravivioTabBarLayout bravivioTabBarLayout;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Overwritten with false whenever arguments exist without a "refresh" entry.
     */
    private boolean refreshEnable = true;
    /**
     * Set only for a non-empty title that is neither of the two fixed titles, and gates
     * onEventByMap.
     */
    private boolean isJobPage = false;
    /***
     * 职位切换城市过滤器
     */
    private Map<String, String> cityFilterMap = new HashMap<>();
    private String barBg;

    public BrowserFragment() {
    }

    protected int layoutId = R.layout.fragment_browser;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister call in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout parameters from the XML are not
        // applied.
        return inflater.inflate(layoutId, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            url = getArguments().getString("url");
            title = getArguments().getString("title");
            refreshEnable = getArguments().getBoolean("refresh", false);
            barBg = getArguments().getString("barBg");
        }
        // Fetched before the URL check, while the other views stay null for an empty URL; this is
        // why later methods null-check webView.
        bravivioTabBarLayout = getView(R.id.bravivioTabBar);
        if (StringUtils.isEmpty(url)) {
            return;
        }
        refreshLayout = getView(R.id.refreshLayout);
        refreshLayout.setEnabled(refreshEnable);
        imgAction = getView(R.id.imgAction);
        flAction = getView(R.id.flAction);
        webView = getView(R.id.webView);
        webView.initView();
        webView.getBravivioBaseJavaScript().setTargetClass(WebJavaScript.class);
        webView.setOverUrl(false);
        webView.setLongClick(false);
        webView.setLongText(false);
        // Reloads the current page and hides the spinner at once, without waiting for the page to
        // finish loading.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
                refreshLayout.setRefreshing(false);
            }
        });
        // The title picks the action: the two fixed titles get the send and settings buttons, and
        // any other title makes this a job page with a search button and a clickable city title.
        if (StringUtils.isNotEmpty(title)) {
            if (title.equals("交流")) {
                imgAction.setImageResource(R.mipmap.icon_send);
                flAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AIntent.startBrowser(context, "发布", ServerRequest.applySendDynamicUrl());
                    }
                });
            } else if (title.equals("我的")) {
                imgAction.setImageResource(R.mipmap.icon_set);
                flAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AIntent.startBrowser(context, "设置", ServerRequest.settingUrl());
                    }
                });

            } else {
                isJobPage = true;
                imgAction.setImageResource(R.mipmap.icon_search);
                flAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AIntent.startBrowser(context, ServerRequest.searchUrl());
                    }
                });
                // Seeds the filter with the current location; onEventByMap later overwrites these
                // entries.
                cityFilterMap.put("province", AppUtils.getMapLocation().getProvince());
                cityFilterMap.put("city", AppUtils.getMapLocation().getCity());
                bravivioTabBarLayout.getTitleView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sets the shared static value to the same string that onEventByMap
                        // matches.
                        WebJavaScript.filterType = "randomJob";
                        getActivity(BrowserUpActivity.class)
                                .putExtra(BravivioBrowserActivity.EXTRA_URL, ServerRequest.applyFilterAreaUrl(cityFilterMap))
                                .startActivity();
                    }
                });
            }
        } else {
            // With no title there is no action, so the action area is hidden.
            flAction.setVisibility(View.GONE);
        }

        bravivioTabBarLayout.setTitle(title);
        bravivioTabBarLayout.setBackgroundColor(ATheme.getInstance().getColorPrimary());
    }

    @Subscribe
    public void onEventByMap(Map<String, String> map) {
        if (!isJobPage) {
            return;
        }
        if (!map.containsKey("filter")) {
            return;
        }
        // String.valueOf turns a null value into "null", which fails the match instead of
        // throwing.
        if (String.valueOf(map.get("filter")).equalsIgnoreCase("randomJob")) {
            // Merges the new entries over the old ones, so the next filter page opens with the
            // chosen province and city.
            cityFilterMap.putAll(map);
            title = map.get("city");
            bravivioTabBarLayout.setTitle(title);
            if (url.contains("?")) {
                webView.loadUrl(this.url + "&city=" + title);
            } else {
                webView.loadUrl(this.url + "?city=" + title);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // webView stays null when the arguments gave no URL.
        if (webView != null) {
            webView.requestLayout();
            Log.d("STAG", "onResume刷新界面！" + webView.getUrl());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The super call may already have triggered requestData; this only forces a relayout.
        if (webView != null && isVisibleToUser) {
            webView.requestLayout();
            Log.d("STAG", "setUserVisibleHint刷新界面！"+webView.getUrl());
        }
    }

    @Override
    public void requestData() {
        if (url.contains("?")) {
            webView.loadUrl(this.url + "&city=" + title);
        } else {
            webView.loadUrl(this.url + "?city=" + title);
        }
    }

    /**
     * Does nothing before the views are set up; writing the URL back to the arguments lets a
     * recreated view read it in onActivityCreated. The URL loads as given, with no city parameter.
     */
    public void load(String url) {
        if (this.webView != null) {
            if (getArguments() != null) {
                getArguments().putString("url", url);
            }
            this.url = url;
            webView.loadUrl(url);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // Destroys the web view only if it was created, since an empty URL skips creating it.
            webView.destroy();
        }
        EventBus.getDefault().unregister(this);
    }
}
