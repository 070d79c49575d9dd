package com.bravivio.base.map.utils;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.bravivio.base.map.listener.OnBravivioLocationListener;

/**
 * 高德单次定位
 */
public class BravivioMapUtils {

    private Context context;

    public BravivioMapUtils(Context context) {
        this.context = context;
    }

    /**
     * Locates once from the device's GPS. The client is created on the calling (main) thread, so
     * AMap delivers the result there; the listener gets null on an error, and the client is
     * stopped after the first answer.
     */
    public void startLocation(final OnBravivioLocationListener listener) {
        final AMapLocationClient client = new AMapLocationClient(context.getApplicationContext());
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
        option.setOnceLocation(true);
        option.setNeedAddress(true);
        client.setLocationOption(option);
        client.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation location) {
                client.stopLocation();
                client.onDestroy();
                listener.onLocation(location != null && location.getErrorCode() == 0 ? location : null);
            }
        });
        client.startLocation();
    }
}
