package com.lormevio.accounting.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
/**
 * Draws a short text centered in its bounds, in the given color.
 */
public class TextDrawable extends Drawable {
    private final String text;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TextDrawable(String text, int color) {
        // A null text draws nothing.
        this.text = text == null ? "" : text;
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Text is half the bounds' height; longer texts shrink to fit: 100 by 60 bounds with 4
        // characters give min(30, 25) = 25.
        float size = b.height() / 2f;
        if (text.length() > 1) {
            size = Math.min(size, b.width() / (float) text.length());
        }
        paint.setTextSize(size);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Moves the baseline by half of ascent plus descent to center the glyphs vertically.
        canvas.drawText(text, b.exactCenterX(), b.exactCenterY() - (fm.ascent + fm.descent) / 2, paint);
    }

    @Override
    public void setAlpha(int alpha) {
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
