package com.lormevio.accounting.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * Progress ring of a book merge: startProgress() runs it slowly up to 90% while the merge
 * works, finishProgress() fills it up and then tells the listener; after setOk() the ring shows
 * that the merge is done.
 */
public class MergeBookProgressView extends View {
    /**
     * Holds progress as a fraction from 0 to 1; onDraw turns it into a sweep of 0 to 360 degrees.
     */
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private ValueAnimator animator;
    private float progress;
    private boolean ok;
    private OnAnimatorEndListener listener;

    public MergeBookProgressView(Context context) {
        this(context, null);
    }

    public MergeBookProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(4 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(16 * density);
        textPaint.setColor(0xff333333);
    }

    public void setOnAnimatorEndListener(OnAnimatorEndListener listener) {
        this.listener = listener;
    }

    public void startProgress() {
        // Cleared so that a rerun shows the percent again until setOk() is called.
        ok = false;
        // An 8 second decelerating run that stops at 90%, so the ring never looks full before
        // finishProgress().
        animateTo(0.9f, 8000, null);
    }

    public void setOk() {
        ok = true;
        invalidate();
    }

    public void finishProgress() {
        animateTo(1f, 400, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) {
                    listener.onAnimatorEnd();
                }
            }
        });
    }

    private void animateTo(float target, long duration, AnimatorListenerAdapter end) {
        if (animator != null) {
            // Listeners go first because cancel() also calls onAnimationEnd; otherwise a replaced
            // finish animation would still notify the listener.
            animator.removeAllListeners();
            animator.cancel();
        }
        // Starts from the current progress, so a new run carries on without a jump:
        // finishProgress() at 0.6 runs 0.6 to 1 in 400 ms.
        animator = ValueAnimator.ofFloat(progress, target);
        animator.setDuration(duration);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        if (end != null) {
            animator.addListener(end);
        }
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = ringPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        // Largest centered square, inset by half the stroke so the ring's outer edge is not
        // clipped.
        oval.set((getWidth() - size) / 2 + half, (getHeight() - size) / 2 + half,
                (getWidth() + size) / 2 - half, (getHeight() + size) / 2 - half);
        ringPaint.setColor(0xffeeeeee);
        canvas.drawOval(oval, ringPaint);
        ringPaint.setColor(0xff00d6bb);
        canvas.drawArc(oval, -90, 360 * progress, false, ringPaint);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // "完成" needs both setOk() and a full ring; otherwise the percent is truncated, so 0.999
        // shows 99%.
        String text = ok && progress >= 1f ? "完成" : (int) (progress * 100) + "%";
        // Moves the baseline by half of ascent plus descent, so the text is centered vertically.
        canvas.drawText(text, getWidth() / 2f, getHeight() / 2f - (fm.ascent + fm.descent) / 2, textPaint);
    }

    public interface OnAnimatorEndListener {
        void onAnimatorEnd();
    }
}
