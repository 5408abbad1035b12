package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Rounded rectangle filled with a two-color gradient (left to right, or top to bottom), with an
 * optional blurred shadow around it. The shape is inset by the shadow size on every side.
 */
public class ShadowGradientDrawable extends Drawable {
    private final int startColor;
    private final int endColor;
    private final boolean vertical;
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int shadowSize;
    private int cornerRadius;

    public ShadowGradientDrawable(Context context, int startColor, int endColor) {
        this(context, startColor, endColor, false, false);
    }

    public ShadowGradientDrawable(Context context, int startColor, int endColor, boolean vertical) {
        this(context, startColor, endColor, vertical, false);
    }

    /**
     * @param vertical gradient from top to bottom instead of left to right
     * @param shadow   start with a 4dp shadow
     */
    public ShadowGradientDrawable(Context context, int startColor, int endColor, boolean vertical, boolean shadow) {
        this.startColor = startColor;
        this.endColor = endColor;
        this.vertical = vertical;
        density = context.getResources().getDisplayMetrics().density;
        // Corners default to 4dp; setCornerRadius() changes this.
        cornerRadius = (int) (4 * density);
        setShadowSize(shadow ? (int) (4 * density) : 0);
    }

    public void setShadowSize(int shadowSize) {
        this.shadowSize = shadowSize;
        shadowPaint.setColor(0x33000000);
        // Blur radius equals the shadow size; a size of 0 sets no blur filter.
        shadowPaint.setMaskFilter(shadowSize > 0 ? new BlurMaskFilter(shadowSize, BlurMaskFilter.Blur.NORMAL) : null);
        // The inset rect and gradient depend on shadowSize, so they are rebuilt now rather than on
        // the next bounds change.
        onBoundsChange(getBounds());
        invalidateSelf();
    }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
        // Only drawing uses the radius, so nothing needs rebuilding.
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Inset on every side so the blur fits in the bounds: 100 by 40 bounds with a 12 px shadow
        // leave a 76 by 16 shape.
        rect.set(bounds.left + shadowSize, bounds.top + shadowSize, bounds.right - shadowSize, bounds.bottom - shadowSize);
        // The gradient spans the shape, not the bounds; vertical keeps x fixed and runs top to
        // bottom.
        paint.setShader(new LinearGradient(rect.left, rect.top, vertical ? rect.left : rect.right,
                vertical ? rect.bottom : rect.top, startColor, endColor, Shader.TileMode.CLAMP));
    }

    @Override
    public void draw(Canvas canvas) {
        if (shadowSize > 0) {
            // The shadow is moved down by half its size, 6 px for a 12 px shadow, so it shows
            // mostly below.
            canvas.drawRoundRect(rect.left, rect.top + shadowSize / 2f, rect.right, rect.bottom + shadowSize / 2f,
                    cornerRadius, cornerRadius, shadowPaint);
        }
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        // Only the fill takes the alpha; the shadow keeps its own.
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
