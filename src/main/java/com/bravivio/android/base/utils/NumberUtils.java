/*
 * Lenient conversions from any value to int or double, plus half-up rounding to a fixed number of
 * decimals.
 */
package com.bravivio.android.base.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberUtils {

    /**
     * 转为整数，空值或无法识别时为 0，小数舍去
     */
    public static int formatToInt(Object value) {
        // The cast truncates toward zero: "3.9" gives 3 and "-3.9" gives -3.
        return (int) formatToDouble(value);
    }

    /**
     * 转为小数，空值或无法识别时为 0
     */
    public static double formatToDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            // null becomes the string "null", which fails to parse and yields 0.
            return Double.parseDouble(String.valueOf(value).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 保留 scale 位小数（四舍五入）
     */
    public static double formatToDouble(double value, int scale) {
        // Going through String.valueOf rounds the printed decimal: 2.675 gives 2.68, while its
        // exact binary value would round to 2.67.
        return new BigDecimal(String.valueOf(value)).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }
}
