package com.dalvilix.app.lockscreen.ios10.lib.render;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

/**
 * Draws its children at a base alpha, with a fully opaque band sweeping across them from left to
 * right while the shimmer runs.
 */
public class ShimmerFrameLayout extends FrameLayout {

    private static final long SHIMMER_DURATION = 2000;

    private float baseAlpha = 1.0f;
    private float bandOffset;
    private boolean shimmerStarted;

    private ValueAnimator shimmerAnimator;
    private Paint maskPaint;
    private LinearGradient maskGradient;
    private Matrix maskMatrix = new Matrix();
    private int maskWidth;

    public ShimmerFrameLayout(Context context) {
        super(context);
    }

    public ShimmerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShimmerFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Alpha of the children outside the band, from 0 (hidden) to 1 (no shimmer visible).
     */
    public void setBaseAlpha(float alpha) {
        this.baseAlpha = Math.max(0.0f, Math.min(1.0f, alpha));
        this.maskGradient = null;
        invalidate();
    }

    public void startShimmerAnimation() {
        shimmerStarted = true;
        if (shimmerAnimator != null && shimmerAnimator.isStarted()) {
            return;
        }
        shimmerAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        shimmerAnimator.setDuration(SHIMMER_DURATION);
        shimmerAnimator.setRepeatCount(ValueAnimator.INFINITE);
        shimmerAnimator.setInterpolator(new LinearInterpolator());
        shimmerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                bandOffset = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        shimmerAnimator.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (shimmerStarted) {
            startShimmerAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The animator repeats forever, so it is stopped while the view is off screen.
        if (shimmerAnimator != null) {
            shimmerAnimator.cancel();
            shimmerAnimator = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        if (!shimmerStarted || width == 0 || height == 0) {
            int save = canvas.saveLayerAlpha(0, 0, width, height, (int) (baseAlpha * 255));
            super.dispatchDraw(canvas);
            canvas.restoreToCount(save);
            return;
        }

        // Children are drawn opaque into a layer, then the mask keeps baseAlpha of them outside
        // the band and all of them inside it.
        int save = canvas.saveLayer(0, 0, width, height, null);
        super.dispatchDraw(canvas);

        if (maskGradient == null || maskWidth != width) {
            maskWidth = width;
            int base = Color.argb((int) (baseAlpha * 255), 0, 0, 0);
            maskGradient = new LinearGradient(0, 0, width / 3f, 0,
                    new int[]{base, Color.BLACK, base}, null, Shader.TileMode.CLAMP);
            maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            maskPaint.setShader(maskGradient);
        }

        // The band enters from beyond the left edge and leaves beyond the right edge.
        float bandStart = -width / 3f + bandOffset * (width + width / 3f);
        maskMatrix.setTranslate(bandStart, 0);
        maskGradient.setLocalMatrix(maskMatrix);
        canvas.drawRect(0, 0, width, height, maskPaint);

        canvas.restoreToCount(save);
    }
}
