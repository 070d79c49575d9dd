/*
 * Browser screen with job filters. filterMap starts from the current map location's province and
 * city, and the area and type buttons open BrowserUpActivity pages whose URLs are built from that
 * map. EventBus map events tagged filter=job merge back into the map and update the city label.
 * onCreate also sets the static WebJavaScript.filterType to "job".
 */
package com.bravivio.hzz.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bravivio.android.base.activity.BravivioBrowserActivity;
import com.bravivio.hzz.R;
import com.bravivio.hzz.server.ServerRequest;
import com.bravivio.hzz.server.WebJavaScript;
import com.bravivio.hzz.utils.AppUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;

public class BrowserJobActivity extends BrowserActivity{
    private TextView tvFilterCity;
    private Map<String,String> filterMap=new HashMap<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, which inflates layoutId.
        this.layoutId = R.layout.activity_browser_job;
        super.onCreate(savedInstanceState);
        filterMap.put("province", AppUtils.getMapLocation().getProvince());
        filterMap.put("city",AppUtils.getMapLocation().getCity());
        WebJavaScript.filterType = "job";
        tvFilterCity = findViewById(R.id.tvFilterCity);
        findViewById(R.id.tvFilterCity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current filterMap is passed to the filter page's URL, so the page opens with
                // the present choices.
                getActivity(BrowserUpActivity.class)
                        .putExtra(BravivioBrowserActivity.EXTRA_URL, ServerRequest.applyFilterAreaUrl(filterMap))
                        .startActivity();
            }
        });
        findViewById(R.id.tvFilterType).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity(BrowserUpActivity.class)
                        .putExtra(BravivioBrowserActivity.EXTRA_URL,ServerRequest.applyFilterUrl(filterMap))
                        .startActivity();
            }
        });
    tvFilterCity.setText(AppUtils.getMapLocation().getCity());
    }
    @Subscribe
    public void onEventByMap(Map<String,String> appEvent){
        // Only events whose "filter" value equals "job" in any letter case are applied, and putAll
        // overwrites existing keys, including "filter" itself.
        if(appEvent.containsKey("filter")&& String.valueOf(appEvent.get("filter")).equalsIgnoreCase("job")){
            filterMap.putAll(appEvent);
            if(filterMap.containsKey("city")){
                tvFilterCity.setText(filterMap.get("city"));
            }
            // A non-empty area takes priority over the city: {city: X, area: Y} shows Y, while an
            // empty area leaves X.
            if(filterMap.containsKey("area")&&StringUtils.isNotEmpty(filterMap.get("area"))){
                tvFilterCity.setText(filterMap.get("area"));
            }
        }
    }
}
