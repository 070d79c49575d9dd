/*
 * Zero-padded number formatting, and prefixed random codes built from a UUID with its dashes
 * removed.
 */
package com.bravivio.android.base.utils;

import java.util.UUID;

public class SelfStrUtils {

    /**
     * 数字补零到至少 minDigits 位
     */
    public static String formatNumber(int value, int minDigits) {
        // formatNumber(7, 3) gives "007"; wider values such as 1234 stay whole.
        return String.format("%0" + minDigits + "d", value);
    }

    /**
     * 生成唯一编码
     */
    public static String makeOnlyCode(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "");
    }
}
