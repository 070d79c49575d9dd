/*
 * An EventBus subscriber that turns map-shaped events into map screens. The "action" entry picks
 * either the address-picker activity or the address-display activity, and the display activity
 * gets latitude, longitude and address as extras. Each intent is started from the event's
 * "context" entry when present, otherwise from MConfig.context.
 */
package com.bravivio.base.map.adapter;

import android.content.Context;
import android.content.Intent;

import com.bravivio.android.base.utils.NumberUtils;
import com.bravivio.base.map.MConfig;
import com.bravivio.base.map.activity.BravivioMapSelAddressActivity;
import com.bravivio.base.map.activity.BravivioMapShowAddressActivity;

import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

public class EventReceiver {

    @Subscribe
    public void onEventData(Map<String, Object> data) {
        // The placeholder keeps the toString call below from failing when the key is absent. No
        // branch matches it, so such events do nothing, but the caller's map is left changed.
        if (!data.containsKey("action")) {
            data.put("action", "null");
        }
        String action = data.get("action").toString();
        if (action.equals("selectMap")) {
            Intent intent = new Intent(MConfig.context, BravivioMapSelAddressActivity.class);
            // This flag is required because the start may come from a non-Activity context such as
            // MConfig.context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (data.containsKey("context")) {
                ((Context) data.get("context")).startActivity(intent);
            } else {
                MConfig.context.startActivity(intent);
            }
        } else if (action.equals("showMap")) {
            // Coordinates go through NumberUtils.formatToDouble. address must be present, since
            // toString is called on it directly.
            double latitude = NumberUtils.formatToDouble(data.get("latitude"));
            double longitude = NumberUtils.formatToDouble(data.get("longitude"));
            String address = data.get("address").toString();
            Intent intent = new Intent(MConfig.context, BravivioMapShowAddressActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(BravivioMapShowAddressActivity.EXTRA_POI_LAT, latitude);
            intent.putExtra(BravivioMapShowAddressActivity.EXTRA_POI_LNG, longitude);
            intent.putExtra(BravivioMapShowAddressActivity.EXTRA_POI_ADDR, address);
            if (data.containsKey("context")) {
                ((Context) data.get("context")).startActivity(intent);
            } else {
                MConfig.context.startActivity(intent);
            }
        }
    }
}
