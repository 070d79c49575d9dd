/*
 * Serves fragments and titles from two lists that callers fill through the getters; the page count
 * comes from the fragment list alone.
 */
package com.bravivio.android.base.extend.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 页面适配器：页面与标题按添加顺序一一对应。
 * 使用 setUserVisibleHint 通知页面可见，BaseFragment 据此加载数据。
 */
public class BravivioPageFragmentAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public BravivioPageFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    public List<Fragment> getFragments() {
        return fragments;
    }

    public List<String> getTitles() {
        // titles must hold at least as many entries as fragments, or getPageTitle throws
        // IndexOutOfBoundsException for the extra pages.
        return titles;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
