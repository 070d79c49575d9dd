/*
 * Holds a single mutable static endpoint address that callers assign before use.
 */
package com.bravivio.android.base.server;

public class BaseRequest {
    /**
     * 检查新版本的接口地址
     */
    public static String checkVersionUrl = "";
}
