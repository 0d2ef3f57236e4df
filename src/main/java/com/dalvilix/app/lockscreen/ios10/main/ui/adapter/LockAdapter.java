/*
 * Serves two fixed views to a ViewPager. instantiateItem adds the view for a position to the
 * container and returns that view as the page key. destroyItem removes it again. isViewFromObject
 * compares by identity because the key is the view itself.
 */
package com.dalvilix.app.lockscreen.ios10.main.ui.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * The two lock screen pages: page 0 is the left (security) page, page 1 the center page.
 */
public class LockAdapter extends PagerAdapter {

    private View center;
    private View left;

    public LockAdapter(View center, View left) {
        this.center = center;
        this.left = left;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Every position other than 0 gets the center view.
        View page = (position == 0) ? left : center;
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
