package com.lormevio.accounting.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Rounded horizontal progress bar; the fill covers the progress (0 to 1) of the width.
 */
public class HProgressView extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float progress;

    public HProgressView(Context context) {
        this(context, null);
    }

    public HProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0x33ffffff);
        barPaint.setColor(0xffffd34d);
    }

    /**
     * Sets the progress, growing to it over half a second when animate is set.
     */
    public void setProgress(float progress, boolean animate) {
        // Out-of-range values are clamped to 0..1.
        float target = Math.max(0f, Math.min(1f, progress));
        if (!animate) {
            this.progress = target;
            invalidate();
            return;
        }
        // Starts from the current progress, so the fill grows or shrinks from where it stands.
        ValueAnimator animator = ValueAnimator.ofFloat(this.progress, target);
        // 500 ms, half a second.
        animator.setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                HProgressView.this.progress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        rect.set(0, 0, getWidth(), getHeight());
        // The full track is drawn first, and the fill goes over it.
        canvas.drawRoundRect(rect, radius, radius, trackPaint);
        rect.right = getWidth() * progress;
        // Zero progress draws no fill.
        if (rect.right > 0) {
            canvas.drawRoundRect(rect, radius, radius, barPaint);
        }
    }
}
