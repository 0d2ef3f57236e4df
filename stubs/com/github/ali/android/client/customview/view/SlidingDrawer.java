// Stand-in for com.github.ali.android.client.customview.view.SlidingDrawer (a right-edge sliding
// drawer): a FrameLayout whose children stay off-screen to the right until a leftward drag that
// starts at the right edge pulls them in; a rightward drag pushes them out again. Each completed
// opening or closing is reported to the OnInteractListener.
package com.github.ali.android.client.customview.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingDrawer extends FrameLayout {

    public interface OnInteractListener {
        void onOpened();

        void onClosed();
    }

    private final int edgeSize;
    private final int touchSlop;
    private final int minFlingVelocity;

    private OnInteractListener onInteractListener;
    private boolean opened;
    // How far the children are moved right: 0 when open, the drawer's width when closed.
    private float offset;
    private float startOffset;
    private float downX;
    private float downY;
    private boolean tracking;
    private boolean dragging;
    private VelocityTracker velocityTracker;
    private ValueAnimator animator;

    public SlidingDrawer(Context context) {
        this(context, null);
    }

    public SlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        edgeSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                getResources().getDisplayMetrics());
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public void setOnInteractListener(OnInteractListener onInteractListener) {
        this.onInteractListener = onInteractListener;
    }

    private void setOffset(float offset) {
        this.offset = offset;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationX(offset);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!dragging && animator == null) {
            setOffset(opened ? 0 : getWidth());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (animator != null || (!opened && ev.getX() < getWidth() - edgeSize)) return false;
                startTracking(ev);
                // Closed, the children are off-screen: a touch at the edge is the drawer's at once.
                if (!opened) dragging = true;
                return dragging;
            case MotionEvent.ACTION_MOVE:
                if (tracking && !dragging) {
                    velocityTracker.addMovement(ev);
                    float dx = ev.getX() - downX;
                    if (dx > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                        dragging = true;
                        return true;
                    }
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopTracking();
                return false;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!tracking) return false;
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (!dragging && dx > touchSlop) dragging = true;
                if (dragging) setOffset(Math.max(0, Math.min(getWidth(), startOffset + dx)));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocityX = velocityTracker.getXVelocity();
                    boolean open;
                    if (Math.abs(velocityX) >= minFlingVelocity) {
                        open = velocityX < 0;
                    } else {
                        open = offset < getWidth() / 2f;
                    }
                    settle(open);
                }
                stopTracking();
                break;
        }
        return true;
    }

    private void startTracking(MotionEvent ev) {
        tracking = true;
        dragging = false;
        downX = ev.getX();
        downY = ev.getY();
        startOffset = offset;
        velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(ev);
        // Keeps the pager holding this drawer from taking the horizontal drag.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
    }

    private void stopTracking() {
        tracking = false;
        dragging = false;
        if (velocityTracker != null) velocityTracker.recycle();
        velocityTracker = null;
    }

    // Slides the children to the open or closed place, then reports a change of state.
    private void settle(final boolean open) {
        animator = ValueAnimator.ofFloat(offset, open ? 0 : getWidth());
        animator.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animator = null;
                if (open != opened) {
                    opened = open;
                    if (onInteractListener != null) {
                        if (open) onInteractListener.onOpened();
                        else onInteractListener.onClosed();
                    }
                }
            }
        });
        animator.start();
    }
}
