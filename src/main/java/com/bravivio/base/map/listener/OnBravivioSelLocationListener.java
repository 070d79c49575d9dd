/*
 * Receives the location a user tapped in BravivioMapSelAddressActivity; it is registered through
 * MConfig.
 */
package com.bravivio.base.map.listener;

import com.bravivio.base.map.entity.LocationEntity;

public interface OnBravivioSelLocationListener {

    void onSelected(LocationEntity locationEntity);
}
