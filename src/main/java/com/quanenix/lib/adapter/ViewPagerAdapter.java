/*
 * Serves a list of ready-made views to a ViewPager. A page's view is added to the container when
 * the pager instantiates it and removed when the pager destroys it. The view itself is the key
 * that isViewFromObject matches.
 */
package com.quanenix.lib.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.List;

/**
 * 以View为页面的ViewPager适配器
 */
public class ViewPagerAdapter extends PagerAdapter {

    private final List<View> mViews;

    public ViewPagerAdapter(View... views) {
        // Arrays.asList gives a fixed-size list backed by the array.
        this(Arrays.asList(views));
    }

    public ViewPagerAdapter(List<View> views) {
        mViews = views;
    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mViews.get(position);
        // addView throws if the view still has another parent, so each view must be detached when
        // its page is created.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
