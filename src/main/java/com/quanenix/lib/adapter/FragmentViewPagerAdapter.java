/*
 * Serves a fixed array of fragments to a ViewPager by position, with the array length as the page
 * count.
 */
package com.quanenix.lib.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * 以Fragment为页面的ViewPager适配器
 */
public class FragmentViewPagerAdapter extends FragmentPagerAdapter {

    private final Fragment[] mFragments;

    public FragmentViewPagerAdapter(FragmentManager fm, Fragment... fragments) {
        super(fm);
        // The varargs array is stored itself, so changing it later changes the pages without
        // telling the pager.
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments[position];
    }

    @Override
    public int getCount() {
        return mFragments.length;
    }
}
