package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Card of the charge analysis; a foreground color (usually translucent black) is laid over its
 * content, to dim a card waiting below the top one.
 */
public class AnalyseCardView extends FrameLayout {
    private int foregroundColor;

    public AnalyseCardView(Context context) {
        super(context);
    }

    public AnalyseCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Redraws only when the color actually changes.
     */
    public void setForegroundColor(int color) {
        if (foregroundColor != color) {
            foregroundColor = color;
            invalidate();
        }
    }

    /**
     * Drawn after the children, so the color lies over the whole content. 0 is fully transparent
     * and is skipped.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (foregroundColor != 0) {
            canvas.drawColor(foregroundColor);
        }
    }
}
