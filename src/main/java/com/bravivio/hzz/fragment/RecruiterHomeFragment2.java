/*
 * Builds a two-tab pager of RecruiterVideoListFragment pages inside this fragment, plus a search
 * bar that opens the search URL in the browser. Each page gets a "type" string argument: "0" for
 * the first tab and "1" for the second. The tabs are bound after the pager has its adapter.
 */
package com.bravivio.hzz.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.extend.adapter.BravivioPageFragmentAdapter;
import com.bravivio.android.base.fragment.BravivioBaseFragment;
import com.bravivio.android.base.views.control.BravivioViewPager;
import com.bravivio.hzz.R;
import com.bravivio.hzz.server.ServerRequest;
import com.flyco.tablayout.SlidingTabLayout;

/**
 * 招聘方视频列表标签页
 */
public class RecruiterHomeFragment2 extends BravivioBaseFragment {

    private BravivioViewPager viewPager;
    private SlidingTabLayout tabLayout;
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_user_home_2, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        viewPager = getView(R.id.userViewPager);
        tabLayout = getView(R.id.userTabLayout);

        // Uses the child fragment manager because the pages are nested inside this fragment.
        BravivioPageFragmentAdapter pageFragmentAdapter = new BravivioPageFragmentAdapter(getChildFragmentManager());
        {
            RecruiterVideoListFragment recyclerViewFragment = new RecruiterVideoListFragment();
            Bundle bundle = new Bundle();
            bundle.putString("type", "0");
            recyclerViewFragment.setArguments(bundle);
            // Fragments and titles are added in the same order, so the title at index i labels the
            // page at index i.
            pageFragmentAdapter.getFragments().add(recyclerViewFragment);
            pageFragmentAdapter.getTitles().add("推荐");
        }
        {
            RecruiterVideoListFragment recyclerViewFragment = new RecruiterVideoListFragment();
            Bundle bundle = new Bundle();
            bundle.putString("type", "1");
            recyclerViewFragment.setArguments(bundle);
            pageFragmentAdapter.getFragments().add(recyclerViewFragment);
            pageFragmentAdapter.getTitles().add("热门");
        }
        viewPager.setAdapter(pageFragmentAdapter);
        // SlidingTabLayout reads the pager's adapter when it is bound, so setAdapter has to come
        // first.
        tabLayout.setViewPager(viewPager);

        findViewById(R.id.flSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AIntent.startBrowser(context, ServerRequest.searchUrl());
            }
        });
    }

}
