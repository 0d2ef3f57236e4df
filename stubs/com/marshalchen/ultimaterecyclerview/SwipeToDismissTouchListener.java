// Stand-in for com.marshalchen.ultimaterecyclerview.SwipeToDismissTouchListener (UltimateRecyclerView):
// swipes a RecyclerView row sideways; released past a third of its width (or flung) it slides away
// and is reported to onDismiss with its position and direction, else it slides back.
package com.marshalchen.ultimaterecyclerview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.Collections;
import java.util.List;

public class SwipeToDismissTouchListener implements RecyclerView.OnItemTouchListener {

    public enum SwipeDirection {
        LEFT,
        RIGHT,
        BOTH
    }

    public static class PendingDismissData {
        public final int position;
        public final SwipeDirection direction;

        public PendingDismissData(int position, SwipeDirection direction) {
            this.position = position;
            this.direction = direction;
        }
    }

    public interface DismissCallbacks {
        /** The directions the row at this adapter position may be swiped away in. */
        SwipeDirection dismissDirection(int position);

        void onDismiss(RecyclerView recyclerView, List<PendingDismissData> pendingDismissData);

        /** A touch on a row has ended and the row has settled (back in place or dismissed). */
        void onResetMotion();

        /** A finger went down on a row. */
        void onTouchDown();
    }

    private final RecyclerView recyclerView;
    private final DismissCallbacks callbacks;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final long animationTime;

    private View downView;
    private SwipeDirection allowedDirection;
    private float downX;
    private float downY;
    private boolean swiping;
    private boolean animating;
    private VelocityTracker velocityTracker;

    public SwipeToDismissTouchListener(RecyclerView recyclerView, DismissCallbacks callbacks) {
        this.recyclerView = recyclerView;
        this.callbacks = callbacks;
        ViewConfiguration configuration = ViewConfiguration.get(recyclerView.getContext());
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        animationTime = recyclerView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    private boolean allows(float dx) {
        return allowedDirection == SwipeDirection.BOTH
                || (dx < 0 && allowedDirection == SwipeDirection.LEFT)
                || (dx > 0 && allowedDirection == SwipeDirection.RIGHT);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (animating) return false;
                View child = rv.findChildViewUnder(e.getX(), e.getY());
                if (child == null) return false;
                int position = rv.getChildAdapterPosition(child);
                if (position == RecyclerView.NO_POSITION) return false;
                downView = child;
                allowedDirection = callbacks.dismissDirection(position);
                downX = e.getRawX();
                downY = e.getRawY();
                swiping = false;
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(e);
                callbacks.onTouchDown();
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (downView == null) return false;
                velocityTracker.addMovement(e);
                float dx = e.getRawX() - downX;
                float dy = e.getRawY() - downY;
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) && allows(dx)) {
                    swiping = true;
                    rv.requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A tap or a vertical scroll: the row never moved.
                if (downView != null) {
                    clearTouch();
                    callbacks.onResetMotion();
                }
                return false;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (downView == null || !swiping) return;
        velocityTracker.addMovement(e);
        float dx = e.getRawX() - downX;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!allows(dx)) dx = 0;
                downView.setTranslationX(dx);
                downView.setAlpha(Math.max(0f, 1f - 2f * Math.abs(dx) / downView.getWidth()));
                break;
            case MotionEvent.ACTION_UP: {
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                float velocityX = velocityTracker.getXVelocity();
                float velocityY = velocityTracker.getYVelocity();
                boolean farEnough = Math.abs(dx) > downView.getWidth() / 3f;
                boolean flung = Math.abs(velocityX) >= minFlingVelocity && Math.abs(velocityY) < Math.abs(velocityX)
                        && (velocityX < 0) == (dx < 0);
                if ((farEnough || flung) && dx != 0 && allows(dx)) {
                    slideAway(downView, dx < 0 ? SwipeDirection.LEFT : SwipeDirection.RIGHT);
                } else {
                    slideBack(downView);
                }
                clearTouch();
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                slideBack(downView);
                clearTouch();
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    private void clearTouch() {
        if (velocityTracker != null) velocityTracker.recycle();
        velocityTracker = null;
        downView = null;
        swiping = false;
    }

    private void slideAway(final View view, final SwipeDirection direction) {
        animating = true;
        view.animate()
                .translationX(direction == SwipeDirection.LEFT ? -view.getWidth() : view.getWidth())
                .alpha(0)
                .setDuration(animationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.animate().setListener(null);
                        int position = recyclerView.getChildAdapterPosition(view);
                        if (position != RecyclerView.NO_POSITION) {
                            // Each row is reported alone, in a one-element list, as soon as its
                            // slide ends, and the row's height is never collapsed; the library's
                            // listener first shrinks the row's height and can report several
                            // pending rows together in one call.
                            callbacks.onDismiss(recyclerView,
                                    Collections.singletonList(new PendingDismissData(position, direction)));
                        }
                        // The view goes back to the pool (or stays, if the row was kept) in its
                        // resting state.
                        view.setTranslationX(0);
                        view.setAlpha(1);
                        animating = false;
                        callbacks.onResetMotion();
                    }
                });
    }

    private void slideBack(final View view) {
        animating = true;
        view.animate()
                .translationX(0)
                .alpha(1)
                .setDuration(animationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.animate().setListener(null);
                        animating = false;
                        callbacks.onResetMotion();
                    }
                });
    }
}
