/*
 * Builds a two-tab home screen. onActivityCreated fills a page adapter with two
 * UserVideoListFragment pages that differ only in their "type" argument ("0" and "1"), sets it on
 * the pager and binds the tab strip to that pager. It also makes the search area open the search
 * page in the browser.
 */
package com.bravivio.hzz.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.extend.adapter.BravivioPageFragmentAdapter;
import com.bravivio.android.base.fragment.BravivioBaseFragment;
import com.bravivio.android.base.views.control.BravivioViewPager;
import com.bravivio.hzz.R;
import com.bravivio.hzz.server.ServerRequest;
import com.flyco.tablayout.SlidingTabLayout;

public class UserHomeFragment2 extends BravivioBaseFragment {


    private SlidingTabLayout tabLayout;
    private BravivioViewPager viewPager;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates with a null parent, so the layout_* attributes on the root of
        // fragment_user_home_2 are not resolved against the container.
        return inflater.inflate(R.layout.fragment_user_home_2, null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        viewPager = getView(R.id.userViewPager);
        tabLayout = getView(R.id.userTabLayout);
        // Uses the child fragment manager, so the two list pages are nested under this fragment's
        // lifecycle instead of the activity's.
        BravivioPageFragmentAdapter adapter = new BravivioPageFragmentAdapter(getChildFragmentManager());
        UserVideoListFragment mainHomeFragment = new UserVideoListFragment();
        Bundle bundleRecommend = new Bundle();
        bundleRecommend.putString("type", "0");
        mainHomeFragment.setArguments(bundleRecommend);
        // The fragment list and the title list are parallel, so title i labels page i; always add
        // a page and its title together and in the same order.
        adapter.getFragments().add(mainHomeFragment);
        adapter.getTitles().add("推荐");
        // Reuses the local variable but creates a second, separate instance, because each pager
        // page needs its own fragment object.
        mainHomeFragment = new UserVideoListFragment();
        Bundle bundleHot = new Bundle();
        bundleHot.putString("type", "1");
        mainHomeFragment.setArguments(bundleHot);
        adapter.getFragments().add(mainHomeFragment);
        adapter.getTitles().add("热门");
        viewPager.setAdapter(adapter);
        // Bound after setAdapter, because the tab strip builds its tabs from the titles of the
        // adapter already on the pager.
        tabLayout.setViewPager(viewPager);
        findViewById(R.id.flSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // searchUrl adds the user id when a user is logged in and otherwise adds the
                // recruiter id.
                AIntent.startBrowser(context, ServerRequest.searchUrl());
            }
        });
    }

}
