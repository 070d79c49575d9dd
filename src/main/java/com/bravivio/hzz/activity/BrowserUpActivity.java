/*
 * Browser screen that slides up, using a white bar, the activity_browser_up layout and four bar
 * transition animations, all set before super.onCreate reads them.
 */
package com.bravivio.hzz.activity;

import android.graphics.Color;
import android.os.Bundle;

import com.bravivio.hzz.R;

/**
 * 上拉浏览器
 */
public class BrowserUpActivity extends BrowserActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutId=R.layout.activity_browser_up;
        tabBackgroundColor = Color.WHITE;
        activityAnimations=new int[]{R.anim.bar_show_to_top,R.anim.bar_show_to_bottom,R.anim.bar_hide_to_top,R.anim.bar_hide_to_bottom};
        super.onCreate(savedInstanceState);
    }
}
