/*
 * Shows an address and its coordinates, both taken from the intent extras. A button hands the same
 * coordinates to BaseAppUtils.startGaodeMap for navigation. The layout is built in code, so no
 * layout resource is involved.
 */
package com.bravivio.base.map.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravivio.android.base.utils.BaseAppUtils;

/**
 * 显示一个地址及其坐标，可调起高德导航
 */
public class BravivioMapShowAddressActivity extends Activity {

    /**
     * Callers put the latitude and longitude as doubles and the address as a string under these
     * keys.
     */
    public static final String EXTRA_POI_LAT = "poi_lat";
    public static final String EXTRA_POI_LNG = "poi_lng";
    public static final String EXTRA_POI_ADDR = "poi_addr";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing coordinate extras default to 0, so an intent without them shows and navigates to
        // 0, 0.
        final double lat = getIntent().getDoubleExtra(EXTRA_POI_LAT, 0);
        final double lng = getIntent().getDoubleExtra(EXTRA_POI_LNG, 0);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 40, 40, 40);
        TextView tvAddress = new TextView(this);
        tvAddress.setTextSize(18);
        // A missing address extra gives null, which leaves this text view empty.
        tvAddress.setText(getIntent().getStringExtra(EXTRA_POI_ADDR));
        layout.addView(tvAddress);
        TextView tvLatLng = new TextView(this);
        tvLatLng.setText("纬度：" + lat + "  经度：" + lng);
        layout.addView(tvLatLng);
        Button btnNav = new Button(this);
        btnNav.setText("导航");
        btnNav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseAppUtils.startGaodeMap(BravivioMapShowAddressActivity.this, lat, lng);
            }
        });
        layout.addView(btnNav);
        setContentView(layout);
    }
}
