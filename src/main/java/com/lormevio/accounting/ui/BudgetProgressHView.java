/*
 * Draws a pill-shaped horizontal budget bar with the remaining or overspent amount centred on it.
 * setProgress stores the budget, the spending and their ratio. For ratios from 0 to 1, the spent
 * share fills from the right edge in progressColor, clipped to the rounded outline, while the text
 * counts down from the budget. Any other ratio paints the whole pill in overColor and shows the
 * overspent amount. startAnimation runs animatedFraction from 0 to 1 over one second to grow the
 * fill and the count, and onSizeChanged builds the bounds, outline path and clip rectangle that
 * onDraw uses.
 */
package com.lormevio.accounting.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.lormevio.accounting.util.AppUtils;
import com.g.a.SkinResources;
import com.g.a.app.SkinAware;

public class BudgetProgressHView extends View implements SkinAware {
    private Paint fillPaint;
    private Paint textPaint;
    private Path roundPath;
    private RectF bounds, clipRect;
    private int viewWidth, viewHeight;
    private int trackColor = 0xff47cfbe;
    private int textColor = 0xffffffff;
    private int overColor = 0xffff654c;
    private int progressColor = 0xffcacaca;
    private float ratio = 0;

    private ValueAnimator animator;
    /**
     * Stays 0 until startAnimation runs, so until then the fill has zero width and the text shows
     * the full budget.
     */
    private float animatedFraction;
    private float budget;
    private float spent;

    public BudgetProgressHView(Context context) {
        super(context);
        initPaints(context, null);
    }

    public BudgetProgressHView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context, attrs);
    }

    public BudgetProgressHView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context, attrs);
    }

    private void initPaints(Context context, AttributeSet attrs) {
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(textColor);
        textPaint.setTextSize(AppUtils.dpToPx(context, 14));
        roundPath = new Path();
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }


    /**
     * The first call builds a 1000 ms linear animator. Later calls end the running one, which
     * jumps it to 1, then restart it from 0.
     */
    public void startAnimation() {
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0f, 1f).setDuration(1000);
            animator.setInterpolator(new LinearInterpolator());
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
        bounds = new RectF(0, 0, w, h);
        roundPath.reset();
        // A corner radius of half the height gives semicircular ends; onDraw uses this outline as
        // its clip.
        roundPath.addRoundRect(bounds, viewHeight / 2, viewHeight / 2, Path.Direction.CCW);
        clipRect = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String title;
        String cash;
        // NaN and negative ratios also fail this test and fall into the over-budget branch.
        if (ratio >= 0 && ratio <= 1) {
            title = "剩余: ";
            fillPaint.setColor(trackColor);
            canvas.drawRoundRect(bounds, viewHeight / 2, viewHeight / 2, fillPaint);

            if (ratio > 0) {
                canvas.save();
                canvas.clipPath(roundPath);
                // With budget 1000 and spent 250 the ratio is 0.25. At fraction 0.5 the fill
                // starts at 0.875 of the width; at fraction 1 it starts at 0.75, covering the
                // right quarter.
                clipRect.set(viewWidth * (1 - animatedFraction * ratio), 0, viewWidth, viewHeight);
                canvas.clipRect(clipRect, Region.Op.INTERSECT);
                canvas.drawColor(progressColor);
                canvas.restore();
            }
            // In the same example the text runs from 1000 through 875 at the halfway point to 750.
            cash = AppUtils.formatMoneyWithSeparator(budget - animatedFraction * spent);
        } else {
            title = "超支: ";
            fillPaint.setColor(overColor);
            canvas.drawRoundRect(bounds, viewHeight / 2, viewHeight / 2, fillPaint);
            // Not animated: spent 1200 of a 1000 budget passes -200 to the formatter.
            cash = AppUtils.formatMoneyWithSeparator(budget - spent);
        }
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // FontMetrics ascent is negative, so this is the ascent height minus the descent. Placing
        // the baseline at the middle plus half of it centres the span from ascent to descent
        // vertically.
        float baseH = Math.abs(fontMetrics.ascent) - Math.abs(fontMetrics.descent);
        float textW = textPaint.measureText(title + cash);
        float textW2 = textPaint.measureText(title);
        int dw = viewWidth / 2;
        int dh = viewHeight / 2;

        // The title and amount are measured together so the combined string is centred; the amount
        // starts right after the title's width.
        canvas.drawText(title, dw - textW / 2, dh + baseH / 2, textPaint);
        canvas.drawText(cash, viewWidth / 2 - textW / 2 + textW2, viewHeight / 2 + baseH / 2, textPaint);
    }

    /**
     * A budget of 0 makes the ratio infinite or NaN; infinity draws as over budget.
     */
    public void setProgress(float spentMoney, float budgetMoney) {
        budget = budgetMoney;
        spent = spentMoney;
        ratio = spentMoney / budgetMoney;
        invalidate();
    }

    public void setDefaultColor(int color) {
        trackColor = color;
        invalidate();
    }

    public void setProgressColor(int color) {
        progressColor = color;
        invalidate();
    }

    public float getProgress() {
        return ratio;
    }


    @Override
    public void apply(SkinResources resources) {
        // Only the text colour follows the skin; the track, progress and over colours keep their
        // set values.
        textColor = resources.getColor("skin_color_text_primary");
        textPaint.setColor(textColor);
        invalidate();
    }
}
