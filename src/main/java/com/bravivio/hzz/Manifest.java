/*
 * Exposes the app-scoped push message permission name as a constant.
 */
package com.bravivio.hzz;

public final class Manifest {

    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.bravivio.hzz.permission.JPUSH_MESSAGE";
    }
}
