/*
 * Reuses the inherited browser fragment with its own layout, and makes the flSend view call
 * AIntent.startBrowser with the URL from ServerRequest.applySendDynamicUrl() when tapped.
 */
package com.bravivio.hzz.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravivio.android.base.AIntent;
import com.bravivio.hzz.R;
import com.bravivio.hzz.server.ServerRequest;

public class BrowserDycFragment extends BrowserFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before the super call so the inherited view creation gets this layout id.
        layoutId = R.layout.fragment_browser_dyc;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Wired after super.onActivityCreated, once the fragment's view exists.
        findViewById(R.id.flSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AIntent.startBrowser(context, ServerRequest.applySendDynamicUrl());
            }
        });
    }
}
