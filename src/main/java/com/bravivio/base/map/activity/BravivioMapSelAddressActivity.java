/*
 * Builds a one-line location picker in code. The screen shows a waiting text, asks
 * BravivioMapUtils for a single fix, then shows the fix's address, or its coordinates when AMap
 * gave no address. Tapping the text passes a LocationEntity built from that fix to the listener
 * stored in MConfig and closes the screen.
 */
package com.bravivio.base.map.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.bravivio.base.map.MConfig;
import com.bravivio.base.map.entity.LocationEntity;
import com.bravivio.base.map.listener.OnBravivioLocationListener;
import com.bravivio.base.map.utils.BravivioMapUtils;

/**
 * 选择位置：列出当前定位，点击后通过MConfig的监听返回并关闭
 */
public class BravivioMapSelAddressActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 40, 40, 40);
        final TextView tvLocation = new TextView(this);
        tvLocation.setTextSize(18);
        tvLocation.setPadding(0, 30, 0, 30);
        tvLocation.setText("正在定位…");
        layout.addView(tvLocation);
        setContentView(layout);
        new BravivioMapUtils(this).startLocation(new OnBravivioLocationListener() {
            @Override
            public void onLocation(final AMapLocation location) {
                // A null fix means locating failed. The text then gets no click handler, so the
                // user can only leave with back.
                if (location == null) {
                    tvLocation.setText("定位失败，请检查定位权限！");
                    return;
                }
                // Example: a fix at 30.27, 120.15 with an empty address shows 当前位置（30.27，120.15）.
                tvLocation.setText(TextUtils.isEmpty(location.getAddress()) ? "当前位置（" + location.getLatitude() + "，" + location.getLongitude() + "）" : location.getAddress());
                // The handler is attached only inside the non-null branch, so the entity handed on
                // always wraps a real fix.
                tvLocation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (MConfig.getOnBravivioSelLocationListener() != null) {
                            MConfig.getOnBravivioSelLocationListener().onSelected(new LocationEntity(location));
                        }
                        // The screen closes even when no listener is registered, and the selection
                        // is then dropped.
                        finish();
                    }
                });
            }
        });
    }
}
