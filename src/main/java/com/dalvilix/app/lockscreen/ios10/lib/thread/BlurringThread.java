/*
 * When run, applies a stored alpha to an image view if that view has not yet been
 * garbage-collected; setAlpha changes the value before a run.
 */
package com.dalvilix.app.lockscreen.ios10.lib.thread;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.lang.ref.WeakReference;

public class BlurringThread extends Thread {

    /**
     * Weak, so a pending thread does not keep the view alive.
     */
    private WeakReference<SubsamplingScaleImageView> imageViewWeakReference;
    private float alpha;

    public BlurringThread(SubsamplingScaleImageView imageView, float alpha) {
        this.imageViewWeakReference = new WeakReference<>(imageView);
        this.alpha = alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    @Override
    public void run() {
        SubsamplingScaleImageView imageView = imageViewWeakReference.get();
        if (imageView != null) {
            imageView.setAlpha(alpha);
        }
    }
}
