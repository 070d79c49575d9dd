/*
 * Extends the push SDK's JCommonService without adding or overriding anything.
 */
package com.bravivio.base.push.receiver;

import cn.jpush.android.service.JCommonService;

public class JPushService extends JCommonService {
}
