/*
 * Reads a required text field, returning the trimmed text, or showing a toast, focusing the field
 * and returning null when it is blank.
 */
package com.bravivio.android.base.utils;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

public class EditUtils {

    /**
     * 返回去掉首尾空白的内容；为空时提示 emptyHint 并返回 null
     */
    public static String checkNull(TextView field, String emptyHint, Context context) {
        String text = field.getText().toString().trim();
        // Whitespace-only input counts as empty after trim.
        if (text.isEmpty()) {
            Toast.makeText(context, emptyHint, Toast.LENGTH_SHORT).show();
            field.requestFocus();
            return null;
        }
        return text;
    }
}
