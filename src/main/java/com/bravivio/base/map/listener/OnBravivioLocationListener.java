/*
 * Callback for the single location attempt made by BravivioMapUtils.
 */
package com.bravivio.base.map.listener;

import com.amap.api.location.AMapLocation;

public interface OnBravivioLocationListener {

    /**
     * @param location 定位结果，定位失败时为null
     */
    void onLocation(AMapLocation location);
}
