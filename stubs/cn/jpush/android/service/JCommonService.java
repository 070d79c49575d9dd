// Stand-in for the JPush SDK's JCommonService (cn.jiguang JPush, not served here): the SDK's service base;
// there is no push connection to keep here, so it only exists to be declared and bound.
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
