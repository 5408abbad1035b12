/*
 * Draws a ring chart of ChartItem values, with a leader line, title and percentage for each slice.
 * setData copies, sorts and trims the items into Slice objects, each holding its share of the
 * absolute total. layoutSlices then places each slice's line points and label, and runs again
 * whenever the size changes. draw sweeps the arcs while progress goes from 0 to 360, then animates
 * the leader lines and labels from 360 to 720. progress is the one value shared by draw, the
 * animator and setAnimProgress, and label positions are valid only after layoutSlices has run with
 * a non-zero width.
 */
package com.lormevio.accounting.ui;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChartItem;
import com.g.a.SkinResources;
import com.g.a.app.SkinAware;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FormPieView extends View implements SkinAware {

    /**
     * Fallback label size in pixels, used when pieTextSize is not set.
     */
    private static final int DEFAULT_TEXT_SIZE = 20;
    private int textSize;
    private int textColor;
    private int textColorSecond;
    /**
     * radiusRatio, strokeRatio and innerRadiusRatio are fractions of the smaller view side: the
     * ring's outer edge, its thickness, and the distance from the centre where each leader line
     * bends.
     */
    private float radiusRatio;
    private float strokeRatio;
    private float innerRadiusRatio;

    /**
     * Horizontal pixels between a leader line's bend and its label anchor, added on the right side
     * and subtracted on the left.
     */
    private float labelOffset;

    /**
     * Animation position in degrees from 0 to 720: up to 360 the arcs are swept, from 360 to 720
     * the labels are drawn, and 720 is the complete chart.
     */
    private float progress = 0;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Degrees, clockwise from the three o'clock direction as Canvas measures them, where the first
     * slice starts; draw and layoutSlices both start from it, so arcs and labels line up.
     */
    private float startAngle = 10;
    private RectF arcRect = new RectF();

    private ValueAnimator animator;

    private DecimalFormat percentFormat = new DecimalFormat("0.1%");

    private ArrayList<Slice> slices = new ArrayList<Slice>();

    /**
     * One drawn segment: color, share of the total in 0..1 and title, plus the points that
     * layoutSlices computes: outer on the ring edge, inner where the leader line bends, and label
     * where the text is anchored.
     */
    private static class Slice {
        final int color;
        final float percent;
        final String title;

        private float outerX;
        private float outerY;
        private float innerX;
        private float innerY;

        private float labelX;
        private float labelY;

        Slice(int color, float percent, String title) {
            this.color = color;
            this.percent = percent;
            this.title = title;
        }
    }

    public FormPieView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public FormPieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public FormPieView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FormPieView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs);
    }

    /**
     * Reads the styled attributes with their fallbacks; textColorSecond comes from a fixed color
     * resource and is used only for the placeholder circle in draw.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FormPieView);
        textSize = a.getDimensionPixelSize(R.styleable.FormPieView_pieTextSize, DEFAULT_TEXT_SIZE);
        textColor = a.getColor(R.styleable.FormPieView_pieTextColor, Color.BLACK);
        radiusRatio = a.getFloat(R.styleable.FormPieView_pieRadiusRatio, 0.27868852459f);
        strokeRatio = a.getFloat(R.styleable.FormPieView_pieStrokeRatio, 0.13278688525f);
        innerRadiusRatio = a.getFloat(R.styleable.FormPieView_pieInnerRadiusRatio, 0.28688523f);
        progress = a.getFloat(R.styleable.FormPieView_pieProgress, 100);
        labelOffset = a.getDimensionPixelSize(R.styleable.FormPieView_pieLabelOffset, 10);
        a.recycle();

        textColorSecond = ContextCompat.getColor(context, R.color.text_second);

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(textSize);
    }

    /**
     * Skin hook that replaces the label text color with the skin's named color; -1 means no such
     * color, and the current one is kept.
     */
    @Override
    public void apply(SkinResources skinResources) {
        int newColor = skinResources.getColor("skin_color_text_second");
        if (newColor != -1) {
            textColor = newColor;
            invalidate();
        }
    }

    /**
     * Null or empty input clears the slices and redraws an empty chart; otherwise the list is
     * copied so populateSlices can remove entries without touching the caller's list.
     */
    public void setData(List<ChartItem> items, boolean animationWhenDataSet) {
        if (items == null || items.size() == 0) {
            slices.clear();
            postInvalidate();
            return;
        }

        populateSlices(animationWhenDataSet, new ArrayList<ChartItem>(items));
    }

    /**
     * Builds the catch-all item that holds the summed value of the trimmed items; getPercent
     * returns 0, but populateSlices works out every share from getValue, so only the value, title
     * and fixed grey color take effect.
     */
    private ChartItem createOtherItem(final double otherValueFinal) {
        return new ChartItem() {

            @Override
            public int compareTo(@NonNull ChartItem another) {
                return compareValue(another);
            }

            @Override
            public double getValue() {
                return otherValueFinal;
            }

            @Override
            public float getPercent() {
                return 0;
            }

            @Override
            public String getTitle() {
                return "其余类别";
            }

            @Override
            public Drawable getIcon() {
                return null;
            }

            @Override
            public int getColor() {
                return 0xFF565656;
            }

            @Override
            public float getExtraRatio() {
                return 0;
            }

            public int compareValue(@NonNull ChartItem another) {
                return Double.valueOf(otherValueFinal).compareTo(Double.valueOf(another.getValue()));
            }
        };
    }

    /**
     * Sorts a copy by the items' natural order and reverses it, then keeps the first 20 in that
     * order and folds the rest into one catch-all item.
     */
    private void populateSlices(boolean animationWhenDataSet, List<ChartItem> items) {
        ArrayList<ChartItem> sortedItems = new ArrayList<ChartItem>(items);
        Collections.sort(sortedItems);
        Collections.reverse(sortedItems);

        final int size = sortedItems.size();
        double totalValue = 0;  // 总和
        double remainValue = 0; // 只保留前20个，其余均并入“其余类别”项
        // The total sums the absolute values of every item, trimmed ones included, so the kept
        // shares plus the catch-all share add up to 1. Example: 25 items of value 4 give a total
        // of 100, 0.04 per kept slice and 20 / 100 = 0.2 for the catch-all.
        for (int i = 0; i < size; i++) {
            ChartItem item = sortedItems.get(i);
            double value = Math.abs(item.getValue());
            totalValue += value;
            if (i >= 20) {
                remainValue += value;
                // Removal is from the unsorted copy, so the remaining slices keep the caller's
                // order, not the sorted one.
                items.remove(item);
            }
        }

        // The catch-all slice is appended last, after all kept items.
        if (remainValue > 0) {
            // 创建其余类别
            items.add(createOtherItem(remainValue));
        }

        slices.clear();
        for (ChartItem item : items) {
            slices.add(new Slice(item.getColor(), (float) (Math.abs(item.getValue()) / totalValue), item.getTitle()));
        }

        // Label positions need a width; if the view is not measured yet, onSizeChanged computes
        // them later.
        if (getWidth() > 0 && slices.size() > 0) {
            layoutSlices();
        }

        // The posted animation starts on the UI thread after the current message; without
        // animation, progress jumps to 720 and the full chart is drawn at once.
        if (animationWhenDataSet) {
            post(new Runnable() {
                @Override
                public void run() {
                    startAnimation();
                }
            });
        } else {
            finishAnimation();
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (slices.size() > 0) {
            layoutSlices();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // All sizes come from the smaller view side. A stroke is centred on its path, so half the
        // stroke is taken off to keep the ring's outer edge at diameter * radiusRatio.
        float diameter = Math.min(getWidth(), getHeight());
        float sliceStroke = diameter * strokeRatio;
        float radius = diameter * radiusRatio - sliceStroke / 2;
        int x = getWidth() / 2;
        int y = getHeight() / 2;

        // Without a size, only a ring in textColorSecond is drawn and no slices.
        if (getWidth() <= 0 || getHeight() <= 0) {
            // 占位
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(textColorSecond);
            paint.setStrokeWidth(sliceStroke);
            canvas.drawCircle(x, y, radius, paint);
            return;
        }

        if (progress <= 0) {
            return;
        }

        arcRect.set(x - radius, y - radius, x + radius, y + radius);

        float sliceStart = startAngle;
        // Arcs use progress capped at 360, so each sweep grows in proportion until the circle
        // closes. Example: at progress 180, shares 0.5, 0.3 and 0.2 sweep 90, 54 and 36 degrees,
        // starting at 10, 100 and 154, and no labels are drawn yet.
        float maxProgress = Math.min(360, progress);
        final int size = slices.size();

        for (int i = 0; i < size; i++) {
            Slice slice = slices.get(i);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(slice.color);
            paint.setStrokeWidth(sliceStroke);
            float arc = maxProgress * slice.percent;
            if (arc > 0) {
                // The extra degree makes each arc overlap the start of the next one, so no gap
                // shows between neighbouring slices.
                canvas.drawArc(arcRect, sliceStart, arc + 1, false, paint);
            }

            // (progress - 360) / 360 maps the second lap to 0..1 for drawSliceLabel; progress 540
            // gives 0.5.
            if (maxProgress >= 360 && slice.title != null) {
                // 第一圈转完成才画线、画文字
                drawSliceLabel(canvas, paint, slice, (progress - 360) / 360);
            }
            sliceStart += arc;
        }
    }

    /**
     * Resets progress and runs a 700 ms linear animation from 0 through 360 to 720, so the arcs
     * and the labels each take half of that time. The animator is created once and reused, and a
     * running one is ended before it restarts.
     */
    public void startAnimation() {
        progress = 0;
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0, 360, 720).setDuration(700);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    progress = (float) animation.getAnimatedValue();
                    postInvalidate();
                }
            });
        } else {
            animator.end();
        }
        animator.start();
        postInvalidate();
    }

    /**
     * Stops a running animation and sets progress to 720, the fully labelled state; it does not
     * redraw, so populateSlices invalidates after calling it.
     */
    public void finishAnimation() {
        if (animator != null && animator.isRunning()) {
            animator.end();
        }
        progress = 720;
    }

    /**
     * Lets a caller drive the chart directly: values up to 360 sweep the arcs and values above 360
     * show the labels.
     */
    public void setAnimProgress(@FloatRange(from = 0.0, to = 720.0) float progress) {
        this.progress = progress;
        invalidate();
    }

    /**
     * Ends a running animator so its listener stops requesting redraws once the view leaves the
     * window.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (animator != null && animator.isRunning()) {
            animator.end();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Draws a slice's leader line in three phases of pieProgress (0..1). Up to 0.33 the
     * outer-to-inner segment grows, up to 0.66 the inner-to-label segment grows, and after that
     * both segments and the text are drawn. Example: at 0.5 the first segment is complete and the
     * second is (0.5 - 0.33) * 3 = 0.51 of its length.
     */
    private void drawSliceLabel(Canvas canvas, Paint paint, Slice slice, float pieProgress) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(slice.color);
        paint.setStrokeWidth(1);
        if (pieProgress <= 0.33f) {
            float progress = pieProgress * 3;
            float proEndX = slice.outerX + (slice.innerX - slice.outerX) * progress;
            float proEndY = slice.outerY + (slice.innerY - slice.outerY) * progress;
            canvas.drawLine(slice.outerX, slice.outerY, proEndX, proEndY, paint);
        } else if (pieProgress < 0.66f) {
            canvas.drawLine(slice.outerX, slice.outerY, slice.innerX, slice.innerY, paint);
            float progress = (pieProgress - 0.33f) * 3f;
            float proEndX = slice.innerX + (slice.labelX - slice.innerX) * progress;
            float proEndY = slice.innerY + (slice.labelY - slice.innerY) * progress;
            canvas.drawLine(slice.innerX, slice.innerY, proEndX, proEndY, paint);
        } else {
            canvas.drawLine(slice.outerX, slice.outerY, slice.innerX, slice.innerY, paint);
            canvas.drawLine(slice.innerX, slice.innerY, slice.labelX, slice.labelY, paint);
            float labelAlpha = Math.min((pieProgress - 0.66f) * 3f, 1);
            paint.setAlpha((int) (labelAlpha * 255));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(textColor);
            // Labels left of centre are right-aligned and the others left-aligned, so the text
            // runs away from the ring.
            paint.setTextAlign(slice.labelX <= getWidth() / 2f ? Paint.Align.RIGHT: Paint.Align.LEFT);
            canvas.drawText(slice.title + " " + percentFormat.format(slice.percent), slice.labelX, slice.labelY, paint);
        }
    }

    /**
     * Takes the angle at the middle of each slice's arc, places its points from that angle, splits
     * slices into a left group (mid-angle between 90 and 270 degrees) and the rest, and spreads
     * each group's labels vertically so they do not overlap.
     */
    private void layoutSlices() {
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        int size = slices.size();
        // 计算所有的圆弧上的点的坐标
        float diameter = Math.min(getWidth(), getHeight());
        float radius = diameter * radiusRatio;
        float innerRadius = diameter * innerRadiusRatio;

        // leftaStart is the first slice whose mid-angle lies in the left half (-1 until one is
        // found); leftEnd is the last one before a mid-angle passes 270, with size - 1 meaning
        // none was found.
        int leftaStart = -1;
        int leftEnd = size - 1;
        float percentSum = startAngle;
        for (int i = 0; i < size; i++) {
            Slice slice = slices.get(i);
            // 圆弧中点的角度
            float percent = percentSum + slice.percent * 180;
            percentSum += slice.percent * 360;
            if (percent < 90 || percent > 270) {
                // 右半圆
                if (leftEnd == size - 1 && percent > 270) {
                    leftEnd = i - 1;
                }
                // Subtracting 360 from angles above 270 keeps them in -90..90 without moving the
                // point, since cos and sin repeat every 360 degrees.
                float percentFinal = percent >= 90 ? percent - 360 : percent;
                double radian = Math.toRadians(percentFinal);
                slice.outerX = (float) (centerX + radius * Math.cos(radian));
                slice.outerY = (float) (centerY + radius * Math.sin(radian));
                slice.innerX = (float) (centerX + innerRadius * Math.cos(radian));
                slice.innerY = (float) (centerY + innerRadius * Math.sin(radian));

                slice.labelX = slice.innerX + labelOffset;
                slice.labelY = slice.innerY;
            } else {
                // 左半圆
                if (leftaStart == -1) {
                    leftaStart = i;
                }

                // Sin and cos of the angle minus 90 give the same point as cos and sin of the
                // angle itself, with y growing downward as on the canvas.
                double radian = Math.toRadians(percent - 90);
                slice.outerX = (float) (centerX - radius * Math.sin(radian));
                slice.outerY = (float) (centerY + radius * Math.cos(radian));
                slice.innerX = (float) (centerX - innerRadius * Math.sin(radian));
                slice.innerY = (float) (centerY + innerRadius * Math.cos(radian));

                slice.labelX = slice.innerX - labelOffset;
                slice.labelY = slice.innerY;
            }
        }

        // 调整左右文字的位置
        paint.setTextSize(textSize);
        // The paint's font metrics give the line height, which is the smallest vertical distance
        // allowed between neighbouring labels.
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float textHeight = metrics.bottom - metrics.top;

        adjustLabelPositions(slices, leftaStart, leftEnd, innerRadius, textHeight, true);
        int rightCount = leftEnd >= size - 1 ? leftaStart : size - leftEnd - leftaStart + 1;

        // The right group is the slices after leftEnd followed by those before leftaStart, which
        // wraps across 0 degrees and runs from top to bottom; reversing it makes index 0 the
        // bottom label, the same order the left group has.
        List<Slice> sliceList = new ArrayList<Slice>(Math.max(1, rightCount));
        if (leftEnd < size - 1) {
            sliceList.addAll(slices.subList(leftEnd + 1, size));
        }

        if (leftaStart > 0) {
            sliceList.addAll(slices.subList(0, leftaStart));
        }

        if (sliceList.size() > 0) {
            Collections.reverse(sliceList);
            adjustLabelPositions(sliceList, 0, sliceList.size() - 1, innerRadius, textHeight, false);
        }
    }

    /**
     * Works on sliceList[startIdx..endIdx], ordered from the bottom label to the top one. Walking
     * down from the top, any label that comes within textHeight of the one above it is pushed down
     * to exactly textHeight below; free space between labels that did not collide is summed in
     * labelGap.
     */
    private void adjustLabelPositions(List<Slice> sliceList, int startIdx, int endIdx, float radius, float textHeight, boolean leftSide) {
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        float topY = sliceList.get(endIdx).labelY;
        float nextY = topY;
        float labelGap = 0;
        for (int i = endIdx - 1; i >= startIdx; i--) {
            Slice next = sliceList.get(i);
            if (next.labelY - textHeight < nextY) {
                next.labelY = nextY + textHeight;
                next.innerY = next.labelY;
            } else {
                labelGap += next.labelY - textHeight - nextY;
            }
            nextY = next.labelY;
        }

        // Only when the lowest label ends within half a text line of the bottom edge is adjustY
        // set, to (topY + bottomY + labelGap) / 2 minus centerY, and only a positive value shifts
        // the group.
        float bottomY = nextY;
        float adjustY = 0;
        if (bottomY > getHeight() - textHeight / 2) {
            adjustY = (topY + bottomY + labelGap) / 2 - centerY;
        }

        if (adjustY > 0) {
            // The bottom label moves up by adjustY. Going upward, each label is raised only as far
            // as needed to stay textHeight above the one below, and the bend point's y follows its
            // label.
            for (int i = startIdx; i <= endIdx; i++) {
                Slice next = sliceList.get(i);
                if (i == startIdx) {
                    next.labelY -= adjustY;
                } else {
                    nextY = nextY - textHeight;
                    if (nextY < next.labelY) {
                        next.labelY = nextY;
                    }
                }

                next.innerY = next.labelY;
                nextY = next.labelY;
            }
        }

        for (Slice next : sliceList) {
            // Puts each bend point back on the circle of the given radius at its new y. If that y
            // is farther from the centre than the radius, the root is NaN, caught by the
            // self-inequality test, and the bend moves to the centre's x.
            float yOffset = (float) Math.sqrt(radius * radius - (next.innerY - centerY) * (next.innerY - centerY));
            if (yOffset != yOffset) {
                // NaN
                yOffset = 0;
            }

            // The bend is clamped so it never lies nearer the centre horizontally than the slice's
            // outer point, which keeps the first segment from pointing inward.
            if (leftSide) {
                next.innerX = centerX - yOffset;
                if (next.innerX > next.outerX) {
                    next.innerX = next.outerX;
                }
                next.labelX = next.innerX - labelOffset;
            } else {
                next.innerX = centerX + yOffset;
                if (next.innerX < next.outerX) {
                    next.innerX = next.outerX;
                }
                next.labelX = next.innerX + labelOffset;
            }
        }
    }
}
