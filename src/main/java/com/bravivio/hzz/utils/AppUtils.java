/*
 * Keeps the last location fix and an invite code in BaseAppUtils' cache so they survive a restart.
 * The fix is also held in a static field and mirrored as a small JSON object under the MapLocation
 * key. The invite code lives only in the cache.
 */
package com.bravivio.hzz.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.bravivio.android.base.utils.BaseAppUtils;

public class AppUtils {

    private static AMapLocation mapLocation;

    /**
     * The last fix, restored from preferences after a restart; only the fields the app reads are
     * kept.
     */
    public static AMapLocation getMapLocation() {
        // The cache is read only while nothing is held in memory. After one restore or any
        // setMapLocation call, the cached JSON is not read again.
        String json = mapLocation == null ? BaseAppUtils.getCacheValue("MapLocation") : null;
        if (json != null) {
            JSONObject jo = JSON.parseObject(json);
            // The rebuilt fix has an empty provider name and only four fields; address, district
            // and the other fields keep their defaults.
            mapLocation = new AMapLocation("");
            mapLocation.setLatitude(jo.getDoubleValue("latitude"));
            mapLocation.setLongitude(jo.getDoubleValue("longitude"));
            mapLocation.setProvince(jo.getString("province"));
            mapLocation.setCity(jo.getString("city"));
        }
        return mapLocation;
    }

    public static void setMapLocation(AMapLocation location) {
        // location must not be null, because its getters are called below to build the cached
        // JSON.
        mapLocation = location;
        JSONObject jo = new JSONObject();
        jo.put("latitude", location.getLatitude());
        jo.put("longitude", location.getLongitude());
        jo.put("province", location.getProvince());
        jo.put("city", location.getCity());
        BaseAppUtils.setCacheValue("MapLocation", jo.toJSONString());
    }

    public static String getInviteCode() {
        return BaseAppUtils.getCacheValue("InviteCode");
    }

    public static void setInviteCode(String inviteCode) {
        BaseAppUtils.setCacheValue("InviteCode", inviteCode);
    }
}
