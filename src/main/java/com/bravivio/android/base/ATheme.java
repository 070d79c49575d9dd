/*
 * Holds the app's theme colors in a lazily created singleton; init copies colorPrimary from a page
 * theme and the setters override it from color code strings, each returning the instance for
 * chaining.
 */
package com.bravivio.android.base;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * 应用主题颜色
 */
public class ATheme {
    private static ATheme instance;

    private int colorPrimary = Color.parseColor("#F62E2C");
    private int colorPrimaryDark = Color.parseColor("#F62E2C");

    public static ATheme getInstance() {
        if (instance == null) {
            instance = new ATheme();
        }
        return instance;
    }

    /**
     * 读取界面主题中的 colorPrimary
     */
    public ATheme init(Context context) {
        TypedValue value = new TypedValue();
        // Keeps the built-in default when the theme does not resolve colorPrimary.
        if (context.getTheme().resolveAttribute(android.R.attr.colorPrimary, value, true)) {
            colorPrimary = value.data;
        }
        return this;
    }

    public int getColorPrimary() {
        return colorPrimary;
    }

    public ATheme setColorPrimaryCode(String colorCode) {
        // Color.parseColor accepts forms such as #RRGGBB and #AARRGGBB and throws
        // IllegalArgumentException otherwise.
        colorPrimary = Color.parseColor(colorCode);
        return this;
    }

    public ATheme setColorPrimaryDarkCode(String colorCode) {
        colorPrimaryDark = Color.parseColor(colorCode);
        return this;
    }
}
