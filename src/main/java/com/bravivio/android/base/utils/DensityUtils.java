/*
 * Converts dp to pixels with the system display density, rounding to the nearest pixel.
 */
package com.bravivio.android.base.utils;

import android.content.res.Resources;

public class DensityUtils {

    /**
     * dp 转为 px
     */
    public static int dip2px(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
