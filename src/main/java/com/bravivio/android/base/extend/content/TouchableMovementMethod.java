/*
 * Shares one lazily created LinkMovementMethod subclass, which sends taps on ClickableSpan text to
 * the span's onClick.
 */
package com.bravivio.android.base.extend.content;

import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;

/**
 * 让 TextView 中的可点击文字（LinkBuilder 生成的链接）响应点击。
 */
public class TouchableMovementMethod extends LinkMovementMethod {

    private static TouchableMovementMethod instance;

    public static MovementMethod getInstance() {
        if (instance == null) {
            instance = new TouchableMovementMethod();
        }
        return instance;
    }
}
