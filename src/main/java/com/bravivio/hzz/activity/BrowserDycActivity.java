/*
 * Browser screen using the activity_browser_dyc layout, whose flSend button opens another browser
 * on ServerRequest.applySendDynamicUrl().
 */
package com.bravivio.hzz.activity;

import android.os.Bundle;
import android.view.View;

import com.bravivio.android.base.AIntent;
import com.bravivio.hzz.R;
import com.bravivio.hzz.server.ServerRequest;

public class BrowserDycActivity extends BrowserActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, which inflates layoutId.
        this.layoutId = R.layout.activity_browser_dyc;
        super.onCreate(savedInstanceState);
        findViewById(R.id.flSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AIntent.startBrowser(context, ServerRequest.applySendDynamicUrl());
            }
        });
    }
}
