/*
 * Paints a rounded body in one colour, with an optional downward pointer under its bottom edge and
 * an optional blurred shadow. updatePath rebuilds one cached Path whenever the bounds or arrow
 * settings change, and draw only paints that path, first as a shadow and then as the fill. Padding
 * and minimum sizes reserve the shadow margin, half the corner radius and the pointer height.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lormevio.accounting.util.AppUtils;

public class ShadowBubbleDrawable extends Drawable {

    private BlurMaskFilter shadowFilter;
    private Path path = new Path();
    private boolean showArrow;
    private int arrowHeight;
    private int arrowX;
    private int arrowPosition;
    /**
     * Stays 0 unless blurShadow is true; it serves as both the blur radius and the inset on every
     * side of the bounds.
     */
    private int shadowRadius;
    private int fillColor;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Context context;
    private int cornerRadius;
    private int shadowColor = 0x33000000;
    private boolean blurShadow;

    public ShadowBubbleDrawable(Context context, int color, int cornerRadius, boolean blurShadow) {
        this.context = context;
        arrowHeight = AppUtils.dpToPx(this.context, 5);
        fillColor = color;
        this.blurShadow = blurShadow;
        this.cornerRadius = cornerRadius;
        if (blurShadow) {
            shadowRadius = AppUtils.dpToPx(context, 6);
            shadowFilter = new BlurMaskFilter(shadowRadius, BlurMaskFilter.Blur.OUTER);
        }
    }

    /**
     * Rebuilds and redraws only when a value changes. Position 0 puts the pointer at a quarter of
     * the body width; any other value puts it at three quarters.
     */
    public void setArrow(boolean showArrow, @IntRange(from = 0, to = 1) int position) {
        if (this.showArrow != showArrow || arrowPosition != position) {
            this.showArrow = showArrow;
            arrowPosition = position;
            updatePath();
            invalidateSelf();
        }

    }

    @Override
    public boolean getPadding(@NonNull Rect padding) {
        // With shadowRadius 12 and cornerRadius 8, the left, top and right padding are each 16,
        // and the bottom is 16 plus arrowHeight.
        int p = cornerRadius / 2;
        padding.set(shadowRadius + p, shadowRadius + p, shadowRadius + p, shadowRadius + p + arrowHeight);
        return true;
    }

    @Override
    public int getMinimumWidth() {
        return shadowRadius * 2 + cornerRadius;
    }

    @Override
    public int getMinimumHeight() {
        return shadowRadius * 2 + arrowHeight + cornerRadius;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updatePath();
    }

    private void updatePath() {
        Rect bounds = new Rect();
        copyBounds(bounds);
        // The inset keeps the outward blur inside the drawable's bounds.
        bounds.inset(shadowRadius, shadowRadius);
        path.reset();
        if (showArrow) {
            float halfW = arrowHeight * 1.73f / 3;
            // For a 200 px inset width, position 0 gives arrowX 50 and position 1 gives 150. A 10
            // px arrow gives halfW 10 × 1.73 / 3 ≈ 5.77 px.
            arrowX = (arrowPosition == 0 ? bounds.width() : 3 * bounds.width()) / 4;
            path.moveTo(bounds.left + arrowX, bounds.bottom);
            path.lineTo(bounds.left + arrowX - halfW, bounds.bottom - arrowHeight);
            path.lineTo(bounds.left + arrowX + halfW, bounds.bottom - arrowHeight);
            path.lineTo(bounds.left + arrowX, bounds.bottom);
        }
        RectF backRect = new RectF();
        // The body always stops arrowHeight above the bottom, so that strip is reserved even when
        // no pointer is drawn.
        backRect.set(bounds.left, bounds.top, bounds.right, bounds.bottom - arrowHeight);
        path.addRoundRect(backRect, cornerRadius, cornerRadius, Path.Direction.CW);
        path.close();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        // An OUTER blur paints only outside the shape. The filter is cleared before the fill so
        // the body's edge stays sharp.
        if (shadowRadius > 0) {
            paint.setColor(shadowColor);
            paint.setMaskFilter(shadowFilter);
            canvas.drawPath(path, paint);
            paint.setMaskFilter(null);
        }
        paint.setColor(fillColor);
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
