/*
 * Holds the map module's shared state: the context given at start and the listener that receives a
 * picked location. initConfig must run before map events are posted, because it stores the context
 * and registers the EventReceiver on the default EventBus.
 */
package com.bravivio.base.map;

import android.content.Context;

import com.bravivio.base.map.adapter.EventReceiver;
import com.bravivio.base.map.listener.OnBravivioSelLocationListener;

import org.greenrobot.eventbus.EventBus;

/**
 * 地图模块全局配置
 */
public class MConfig {

    public static Context context;

    /**
     * Null until a listener is set; BravivioMapSelAddressActivity then skips the callback but
     * still closes.
     */
    private static OnBravivioSelLocationListener onBravivioSelLocationListener;

    /**
     * Registers the map's EventReceiver, which opens the map screens for "selectMap" / "showMap"
     * events.
     */
    public static void initConfig(Context context) {
        MConfig.context = context;
        EventBus.getDefault().register(new EventReceiver());
    }

    public static void setOnBravivioSelLocationListener(OnBravivioSelLocationListener listener) {
        onBravivioSelLocationListener = listener;
    }

    public static OnBravivioSelLocationListener getOnBravivioSelLocationListener() {
        return onBravivioSelLocationListener;
    }
}
