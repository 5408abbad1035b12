package com.lormevio.accounting.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
/**
 * Draws the first letter of a name, centered, in the given color.
 */
public class LetterDrawable extends Drawable {
    private final String letter;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float textSize;

    public LetterDrawable(String text, int color) {
        // Cut by code point, so a letter stored as a surrogate pair is kept whole. Null or empty
        // text draws nothing.
        letter = TextUtils.isEmpty(text) ? "" : text.substring(0, text.offsetByCodePoints(0, 1));
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // A size of 0 or less falls back to half the bounds height.
        paint.setTextSize(textSize > 0 ? textSize : b.height() / 2f);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // ascent is negative, so this baseline centers the glyph: ascent -20 and descent 5 put it
        // 7.5 px below the center.
        canvas.drawText(letter, b.exactCenterX(), b.exactCenterY() - (fm.ascent + fm.descent) / 2, paint);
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
