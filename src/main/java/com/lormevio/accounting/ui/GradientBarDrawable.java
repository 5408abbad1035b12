package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
/**
 * Row background of the fund list: a left-to-right gradient from color to lightColor, or one
 * color with a thin divider line along the bottom.
 */
public class GradientBarDrawable extends Drawable {
    private final int color;
    private final int lightColor;
    private final boolean divider;
    private final float lineWidth;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * A gradient row with no divider.
     */
    public GradientBarDrawable(Context context, int color, int lightColor) {
        this(context, color, lightColor, false);
    }

    /**
     * A solid row: the same color at both ends gives a flat fill, with an optional divider.
     */
    public GradientBarDrawable(Context context, int color, boolean divider) {
        this(context, color, color, divider);
    }

    private GradientBarDrawable(Context context, int color, int lightColor, boolean divider) {
        this.color = color;
        this.lightColor = lightColor;
        this.divider = divider;
        // Half a dp but never under 1px. Density 3 gives 1.5px, and density 1.5 gives 1px instead
        // of 0.75.
        lineWidth = Math.max(1, context.getResources().getDisplayMetrics().density / 2);
        linePaint.setColor(0x1f000000);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Rebuilt whenever the bounds change, since the gradient's ends are the bounds' left and
        // right edges.
        paint.setShader(new LinearGradient(bounds.left, 0, bounds.right, 0, color, lightColor, Shader.TileMode.CLAMP));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        canvas.drawRect(b, paint);
        if (divider) {
            // The divider lies inside the bounds, over the bottom of the fill.
            canvas.drawRect(b.left, b.bottom - lineWidth, b.right, b.bottom, linePaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Only the fill paint changes; the divider keeps its own paint.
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
