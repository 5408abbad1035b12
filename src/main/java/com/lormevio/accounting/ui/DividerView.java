/*
 * Paints a horizontal bar that fills the view's height: firstColor from the left edge to
 * splitPosition, secondColor from there to the right edge. The split position and both colors come
 * from the DividerView attributes (default split 14dp), and apply replaces the colors from the
 * current skin.
 */
package com.lormevio.accounting.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;
import com.g.a.SkinResources;
import com.g.a.app.SkinAware;

/**
 * 颜色可自定义的分割线
 */
public class DividerView extends View implements SkinAware {
    private Paint paint;
    /**
     * Horizontal pixel offset where the first color ends and the second begins.
     */
    private float splitPosition;   //设置两种颜色区分的位置
    private int firstColor;
    private int secondColor;

    public DividerView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public DividerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public DividerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DividerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DividerView);
        // getDimension returns pixels, so the 14dp default is converted to pixels as well.
        splitPosition = a.getDimension(R.styleable.DividerView_splitPosition, AppUtils.dpToPx(context, 14));
        firstColor = a.getColor(R.styleable.DividerView_firstColor, ContextCompat.getColor(context, R.color.skin_color_bg_white));
        secondColor = a.getColor(R.styleable.DividerView_secondColor, ContextCompat.getColor(context, R.color.skin_color_divider));
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2.0f;
        paint.setStyle(Paint.Style.STROKE);
        // A stroke as wide as the view is tall, drawn along the vertical center, covers the full
        // height.
        paint.setStrokeWidth(getHeight());
        paint.setColor(firstColor);
        canvas.drawLine(0, centerY, splitPosition, centerY, paint);
        paint.setColor(secondColor);
        canvas.drawLine(splitPosition, centerY, getWidth(), centerY, paint);
    }

    @Override
    public void apply(SkinResources skinResources) {
        int firstColor = skinResources.getColor("skin_color_bg_white");
        int secondColor = skinResources.getColor("skin_color_divider");

        if (firstColor != -1) {
            this.firstColor = firstColor;
            invalidate();
        }

        if (secondColor != -1) {
            this.secondColor = secondColor;
            invalidate();
        }
    }
}
