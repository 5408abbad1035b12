package com.lormevio.accounting.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Round download progress: a ring filled by the progress (0 to 1), or a spinning arc while
 * indeterminate.
 */
public class CHProgressBar extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final ValueAnimator spinner = ValueAnimator.ofFloat(0f, 360f);
    private float progress;
    private boolean indeterminate;
    private float angle;

    public CHProgressBar(Context context) {
        this(context, null);
    }

    public CHProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both rings are 2 dp wide.
        float stroke = 2 * context.getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(0x33000000);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setColor(0xff00d6bb);
        spinner.setDuration(1000);
        // One full turn per second at constant speed, until cancelled.
        spinner.setRepeatCount(ValueAnimator.INFINITE);
        spinner.setInterpolator(new LinearInterpolator());
        spinner.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                angle = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        if (indeterminate) {
            // Restarting would jump the arc back to 0 degrees.
            if (!spinner.isStarted()) {
                spinner.start();
            }
        } else {
            spinner.cancel();
        }
        invalidate();
    }

    public void setProgress(float progress) {
        // Clamped to 0..1: 1.4 draws a full ring, and negative values draw an empty one.
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the endless animation so it no longer invalidates a detached view.
        spinner.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Inset by half the stroke so the ring's outer edge stays inside the padding.
        float half = trackPaint.getStrokeWidth() / 2;
        oval.set(getPaddingLeft() + half, getPaddingTop() + half, getWidth() - getPaddingRight() - half,
                getHeight() - getPaddingBottom() - half);
        canvas.drawOval(oval, trackPaint);
        if (indeterminate) {
            // A fixed 90-degree arc that turns with the animated start angle.
            canvas.drawArc(oval, angle, 90, false, progressPaint);
        } else {
            // Starts at twelve o'clock and sweeps clockwise: progress 0.25 gives 90 degrees.
            canvas.drawArc(oval, -90, 360 * progress, false, progressPaint);
        }
    }
}
