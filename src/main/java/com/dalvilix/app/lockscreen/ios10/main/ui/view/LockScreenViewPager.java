/*
 * Gates both touch paths of ViewPager on pagingEnabled. While it is false, the pager neither takes
 * over nor handles touches, so it never scrolls by touch. Page changes made in code still work.
 */
package com.dalvilix.app.lockscreen.ios10.main.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be switched off, for example while the bottom panel is open.
 */
public class LockScreenViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public LockScreenViewPager(Context context) {
        super(context);
    }

    public LockScreenViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While disabled, the pager never steals a gesture from a child, so drags on children
        // reach them in full.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }
}
