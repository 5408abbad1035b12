/*
 * Draws a rounded bar across the bottom third of the view, filled from the left by progress times
 * an animation fraction, with an arrow-and-label bubble above the fill's right edge showing the
 * rounded percentage. setProgress and setProgressColor store a value and redraw.
 * startProgressAnimation moves animatedFraction from 0 to 1 over one second, and completeProgress
 * sets it straight to 1. Until one of those runs, animatedFraction stays 0, so the fill is empty
 * and the label reads 0%. onDraw uses the size stored by onSizeChanged.
 */
package com.lormevio.accounting.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.lormevio.accounting.util.AppUtils;

public class WishProgressView extends View {

    private float progress;
    private int cornerRadius;
    private int textSize;
    private int labelWidth, labelHeight;
    private int progressColor = 0xFFFFBC3C;
    private ValueAnimator animator;
    private float animatedFraction;
    private float arrowHeight;
    private float arrowWidth;
    private float padding;

    private Paint paint;
    int viewWidth, viewHeight;
    private RectF backgroundRect, progressRect, labelRect;
    private Path backgroundPath, arrowPath;

    public WishProgressView(Context context) {
        super(context);
        init(context);
    }

    public WishProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(progressColor);
        cornerRadius = AppUtils.dpToPx(context, 12);
        // Padding is 1.5 times the corner radius, so a 12dp radius insets the bar 18dp on each
        // side. That equals half of the 36dp label, so a label centred on either end of the bar
        // stays inside the view.
        padding = cornerRadius * 1.5f;
        textSize = AppUtils.dpToPx(context, 11);
        labelHeight = AppUtils.dpToPx(context, 16);
        labelWidth = AppUtils.dpToPx(context, 36);
        arrowHeight = AppUtils.dpToPx(context,6);
        arrowWidth = AppUtils.dpToPx(context,8);
        backgroundRect = new RectF();
        progressRect = new RectF();
        backgroundPath = new Path();
        labelRect = new RectF();
        arrowPath = new Path();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
        invalidate();
    }

    public void completeProgress() {
        animatedFraction = 1;
        invalidate();
    }

    public void startProgressAnimation() {
        if (animator == null) {
            // The animator is built once and reused. On a repeat call it is ended first, which
            // jumps it to its final value, and is then started again from 0.
            animator = ValueAnimator.ofFloat(0, 1).setDuration(1000);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    animatedFraction = (float) animation.getAnimatedValue();
                    postInvalidate();
                }
            });
        } else {
            animator.end();
        }
        animator.start();
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float backgroundSrcRectWidth = viewWidth - padding - padding;
        // viewHeight * 2 / 3 uses integer division, so a height of 100 puts the bar's top at 66.
        // The space above the bar holds the arrow and the label.
        backgroundRect.set(padding, viewHeight * 2 / 3, padding + backgroundSrcRectWidth, viewHeight);
        // With progress above 1 this rectangle reaches past the bar; the clip in the drawing steps
        // below keeps the fill inside the bar.
        progressRect.set(padding, viewHeight * 2 / 3, padding + backgroundSrcRectWidth * progress * animatedFraction, viewHeight);
        // Both paths are fields reused on every draw, so without the reset each frame would add
        // its shapes on top of the last frame's shapes.
        if (!backgroundPath.isEmpty()) {
            backgroundPath.reset();
        }
        if (!arrowPath.isEmpty()) {
            arrowPath.reset();
        }

        // Keep the label inside the bar when progress exceeds 100%
        float arrowCenterX = progressRect.right;
        // Example: width 300 and padding 18 give a 264 bar. Progress 1.5 at fraction 1 puts the
        // right edge at 414, which is clamped to 282.
        if (progress > 1 && arrowCenterX > viewWidth - padding) {
            arrowCenterX = viewWidth - padding;
        }
        float arrowCenterY = viewHeight * 2 / 3;
        arrowPath.moveTo(arrowCenterX, arrowCenterY);
        arrowPath.lineTo(arrowCenterX - arrowWidth / 2, arrowCenterY - arrowHeight);
        arrowPath.lineTo(arrowCenterX + arrowWidth / 2, arrowCenterY - arrowHeight);
        arrowPath.close();
        labelRect.set(arrowCenterX - labelWidth / 2, arrowCenterY - arrowHeight - labelHeight,
                arrowCenterX + labelWidth / 2, arrowCenterY - arrowHeight);
        // The label's rounded rectangle joins the arrow in one path, so a single drawPath fills
        // both in the progress colour.
        arrowPath.addRoundRect(labelRect, cornerRadius/1.5f, cornerRadius/1.5f, Path.Direction.CCW);
        canvas.save();
        backgroundPath.addRoundRect(backgroundRect, cornerRadius, cornerRadius, Path.Direction.CCW);
        paint.setColor(Color.WHITE);
        canvas.drawPath(backgroundPath, paint);
        // The fill is clipped to the rounded background and then intersected with the progress
        // rectangle. This keeps the bar's rounded corners and stops overflow past the bar.
        canvas.clipPath(backgroundPath);
        canvas.clipRect(progressRect, Region.Op.INTERSECT);
        canvas.drawColor(progressColor);
        canvas.restore();
        canvas.save();
        paint.setColor(progressColor);
        canvas.drawPath(arrowPath, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(textSize);
        // The text follows the animated value; for example, progress 0.456 at fraction 1 shows
        // "46%".
        String text = Math.round(progress * animatedFraction * 100)+"%";
        float progressTextWidth = paint.measureText(text);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Adding half of the ascent minus descent to the label's centre Y centres the glyphs
        // vertically in the label.
        float offsetY = Math.abs(fontMetrics.ascent) - Math.abs(fontMetrics.descent);
        float progressTextX = labelRect.centerX() - progressTextWidth / 2;
        float progressTextY =  labelRect.centerY() +  offsetY/2 ;
        canvas.drawText(text, progressTextX, progressTextY, paint);
        canvas.restore();
    }
}
