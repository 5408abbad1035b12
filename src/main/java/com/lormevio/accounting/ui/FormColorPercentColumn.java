package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal bar in a category's color, as long as its share (0 to 1) of the width.
 */
public class FormColorPercentColumn extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float percent;

    public FormColorPercentColumn(Context context) {
        super(context);
    }

    public FormColorPercentColumn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setPercent(float percent) {
        // Out-of-range shares are clamped to 0..1.
        this.percent = Math.max(0f, Math.min(1f, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        // The bar is at least as long as it is high, so a tiny nonzero share still shows as a
        // round dot. For example, with height 10, width 300 and share 0.01, the bar is 10 wide
        // rather than 3.
        rect.set(0, 0, Math.max(getHeight(), getWidth() * percent), getHeight());
        // A share of 0 draws nothing.
        if (percent > 0) {
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
    }
}
