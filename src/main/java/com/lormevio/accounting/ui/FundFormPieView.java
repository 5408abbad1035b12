/*
 * Draws charge items as a ring chart whose sweep animates first and whose labels animate after.
 * setData sorts the items and folds them into at most twelve slices through an Rx pipeline, then
 * replaces the slice list and either animates or jumps to the final state. A single progress value
 * drives drawing: 0 to 360 sweeps the ring, and 360 to 720 grows a leader line per slice before
 * scaling in its icon and fading in its percentage. Label geometry is computed on the first fully
 * swept frame and cached in each slice.
 */
package com.lormevio.accounting.ui;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.FloatRange;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChargeItem;
import com.lormevio.accounting.utils.Logger;
import com.lormevio.accounting.jz.JZApp;

import rx.Observable;
import rx.Subscriber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FundFormPieView extends View implements com.d.a.b.c_2 {

    /**
     * Regular slices allowed before the rest is folded; at most one more slice is appended after
     * them, hence the capacity of MAX_SLICES + 1.
     */
    private static final int MAX_SLICES = 11;
    private static final int MAX_SLICE_LIST = MAX_SLICES + 1;

    private int textColor;

    private float strokeWidthRatio;
    private float outerRadiusRatio;
    private int labelColor;
    private float labelRadius;

    private int ringWidth;
    private int textSize;
    private int labelOffset;
    /**
     * Values up to 360 are the ring's swept degrees, and 360 to 720 map to label progress 0 to 1;
     * at 0 or below draw stops after the background.
     */
    private float animProgress = 0;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float startAngle = 50;
    private RectF arcBounds = new RectF();

    ValueAnimator animator;
    Logger logger = new Logger("FundFormPieView");

    private ArrayList<PieSlice> slices = new ArrayList<>();

    public FundFormPieView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public FundFormPieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public FundFormPieView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FundFormPieView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs);
    }

    /**
     * Attributes are read by index into the styleable array, so the indices must match the
     * declared attribute order. Defaults are pixels: ring width 50, text size 20, label offset 10.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FundFormPieView);
        ringWidth = typedArray.getDimensionPixelSize(0, 50);
        textSize = typedArray.getDimensionPixelSize(1, 20);
        labelOffset = typedArray.getDimensionPixelOffset(3, 10);
        labelColor = typedArray.getColor(2, 0xFF000000);
        outerRadiusRatio = typedArray.getFloat(4, 0.27868852f);
        strokeWidthRatio = typedArray.getFloat(5, 0.13278688f);
        animProgress = typedArray.getFloat(6, 100);
        typedArray.recycle();
        textColor = ContextCompat.getColor(context, R.color.text_second);

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(textSize);
        // labelRadius is half the diagonal of the box around a sample percentage text. With
        // textSize 20, f is 10 (integer halving); a measured width of 30 gives d 15, so the radius
        // is sqrt(225 + 100), about 18.
        float f = textSize / 2;
        float d = paint.measureText("12%") /2;
        labelRadius = (float) Math.sqrt(d * d + f * f);
    }

    /**
     * A lookup result of -1 is treated as no value and leaves labelColor unchanged.
     */
    @Override
    public void a(com.d.a.c_2 superResources) {
        int color = superResources.b("skin_color_text_second");
        if (color != -1) {
            labelColor = color;
            invalidate();
        }
    }

    /**
     * Null or empty input clears the chart at once, with no animation. Otherwise the items are
     * copied into an array, so the sort in buildSlices leaves the caller's list order alone.
     */
    public void setData(List<ChargeItem> chargeData, boolean animate) {
        if (chargeData == null || chargeData.size() == 0) {
            slices.clear();
            postInvalidate();
            return;
        }
        ChargeItem[] array = new ChargeItem[chargeData.size()];
        chargeData.toArray(array);
        buildSlices(animate, array);
    }

    /**
     * Walks the sorted array from its last element. Each non-zero item becomes a slice until one
     * falls under 1% or 11 slices exist. At that point an item at index 0 gets a slice of its own,
     * with no icon if 11 already exist; any other index gets one "other" slice holding the whole
     * remaining share, and the walk stops. Example: amounts reached as 60, 39.5, 0.3 and 0.2 give
     * 60% and 39.5%, then a single 0.5% other slice.
     */
    private void buildSlices(final boolean animate, final ChargeItem... items) {
        Observable.create(new Observable.OnSubscribe<List<PieSlice>>() {
            @Override
            public void call(final Subscriber<? super List<PieSlice>> subscriber) {
                Arrays.sort(items);
                ArrayList<PieSlice> slices = new ArrayList<>(Math.min(MAX_SLICE_LIST, items.length));
                // 将最后一个和其它合并
                double total = 0;
                for (ChargeItem item : items) {
                    total += item.getAmount();
                }
                double last = 0;
                for (int i = items.length -1; i >= 0; i--) {
                    ChargeItem item = items[i];
                    int size = slices.size();
                    float percent = (float) (item.getAmount() / total);
                    if (percent == 0) {
                        continue;
                    }
                    if (percent < 0.01f || size >= MAX_SLICES) {
                        // The share not yet placed, this item included, taken from the running sum
                        // in last.
                        float leftPercent = (float) ((total - last) / total);
                        //left items
                        if (i == 0) {
                            int color = item.getColor();
                            if (color == Color.BLACK) {
                                color = textColor;
                            }
                            Drawable icon = size >= MAX_SLICES ? null : item.getIcon();
                            slices.add(new PieSlice(color, percent, icon));
                            break;
                        } else {
                            PieSlice slice = new PieSlice(textColor, leftPercent, new TextDrawable("其它", textColor));
                            slices.add(slice);
                            break;
                        }
                    } else {
                        int color = item.getColor();
                        if (color == Color.BLACK) {
                            color = textColor;
                        }
                        Drawable icon = size >= MAX_SLICES ? null : item.getIcon();
                        last += item.getAmount();
                        PieSlice slice = new PieSlice(color, percent, icon);
                        slices.add(slice);
                    }

                }
                subscriber.onNext(slices);
                subscriber.onCompleted();
            }
        }).compose(JZApp.workerThreadChange()).subscribe(new Subscriber<List<PieSlice>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                logger.error("readPieDataFromFormData failed!", e);
            }

            @Override
            public void onNext(List<PieSlice> slices) {
                FundFormPieView.this.slices.clear();
                FundFormPieView.this.slices.addAll(slices);
                if (animate) {
                    startAnimation();
                } else {
                    finishAnimation();
                    invalidate();
                }
            }
        });
    }

    /**
     * Geometry follows the smaller side: stroke = min * strokeWidthRatio and radius = min *
     * outerRadiusRatio - stroke / 2, so the stroke's outer edge lies at min * outerRadiusRatio.
     * With min 610 and the default ratios, that gives a stroke of about 81, a radius of 129.5 and
     * an outer edge at 170.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        final int min = Math.min(getWidth(), getHeight());
        final float strokeWidth = min * strokeWidthRatio;
        final float radius = min * outerRadiusRatio - strokeWidth / 2;
        final int centerX = getWidth() / 2;
        final int centerY = getHeight() / 2;
        // A zero-sized view draws only a plain circle and skips all slice work.
        if (getWidth() <= 0 || getHeight() <= 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(textColor);
            paint.setStrokeWidth(strokeWidth);
            canvas.drawCircle(centerX, centerY, radius, paint);
            return;
        }
        if (animProgress <= 0) {
            return;
        }
        arcBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

        float startAngle = this.startAngle;
        // Capped at 360 so the ring stays whole while progress runs on to 720 for labels; each
        // slice sweeps sweep * percent degrees, so all slices grow together.
        final float sweep = Math.min(360f, animProgress);
        final int size = slices.size();
        for (int i = 0; i < size; i++) {
            PieSlice slice = slices.get(i);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(slice.color);
            paint.setStrokeWidth(strokeWidth);
            float angle = sweep * slice.percent;
            if (angle > 0) {
                // The extra degree overlaps the next arc to hide hairline gaps between slices.
                canvas.drawArc(arcBounds, startAngle, angle + 1, false, paint);
            }
            // Labels appear only after the full sweep, and slices with a null icon get none.
            if (sweep >= 360 && slice.icon != null) {
                // Layout runs for all slices at once, on the first labelled frame after the data
                // changes. It is given this.startAngle and the stroke's outer edge, not the loop's
                // running angle. (animProgress - 360) / 360 then maps 540 to 0.5.
                if (slice.iconBounds == null) {
                    layoutSlices(this.startAngle, arcBounds.centerX(), arcBounds.centerY(), arcBounds.width() / 2 + strokeWidth / 2);
                }
                drawSliceLabel(canvas, paint, slice, (animProgress - 360) / 360);
            }
            startAngle += angle;
        }
    }

    /**
     * Restarts from an empty ring. The one animator runs linearly from 0 through 360 to 720 over
     * 700 ms, so about 350 ms sweep the ring and the rest animate the labels. An existing animator
     * is ended before being started again.
     */
    public void startAnimation() {
       animProgress = 0;
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0, 360, 720).setDuration(700);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    animProgress = (float) animation.getAnimatedValue();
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
     * Jumps to a full ring with fully shown labels; it does not invalidate, so buildSlices
     * invalidates right after calling it.
     */
    public void finishAnimation() {
        if (animator != null && animator.isRunning()) {
            animator.end();
        }
        animProgress = 720;
    }

    public void setAnimProgress(@FloatRange(from = 0.0, to = 720.0) float animProgress) {
        this.animProgress = animProgress;
        postInvalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    /**
     * progress 0 to 1 has two phases. Up to 0.5 the leader line grows toward lineEnd. After that
     * the icon scales up about its center, the circle outline and the full line are drawn, and the
     * percentage fades in. draw only calls this for slices whose icon is non-null.
     */
    private void drawSliceLabel(Canvas canvas, Paint paint, PieSlice slice, float progress) {
        if (slice.iconBounds == null) {
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(slice.color);
        paint.setStrokeWidth(1);
        if (progress <= 0.5) {
            //draw line animation
            progress *= 2;
            float x = slice.lineStart.x + (slice.lineEnd.x - slice.lineStart.x) * progress;
            float y = slice.lineStart.y + progress * (slice.lineEnd.y - slice.lineStart.y);
            canvas.drawLine(slice.lineStart.x, slice.lineStart.y, x, y, paint);
        } else {
            //draw icon animation
            progress = 2 * progress - 1;
            // At remapped progress 0.5, a 50 px icon box shrinks to 24 px around the same center
            // (25 halved to 12 per side), then is inset by labelOffset * 0.5 on each side.
            Rect iconBounds = scaleRect(slice.iconBounds, tempRect, progress);
            int iconSize = iconBounds.width();
            int offset = (int) (labelOffset * progress);
            slice.icon.setBounds(iconBounds.left + offset, iconBounds.top + offset, iconBounds.right - offset, iconBounds.top + iconSize - offset);
            slice.icon.draw(canvas);
            canvas.drawCircle(iconBounds.centerX(), iconBounds.centerY(), iconSize / 2, paint);
            canvas.drawLine(slice.lineStart.x, slice.lineStart.y, slice.lineEnd.x, slice.lineEnd.y, paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(labelColor);
            paint.setAlpha((int) (255 * progress));
            paint.setTextSize(textSize);
            // Rounded half up: a share of 0.237 gives 23.7 + 0.5, which truncates to 24%.
            canvas.drawText(((int) (slice.percent * 100 + 0.5f)) + "%", slice.labelPosition.x, slice.labelPosition.y, paint);
            paint.setAlpha(255);
        }
    }

    /**
     * Buffer reused by scaleRect so per-frame scaling allocates no Rect; each call overwrites the
     * previous result.
     */
    Rect tempRect = new Rect();

    private Rect scaleRect(Rect rect, Rect buffer, float ratio) {
        int centerX = rect.centerX();
        int centerY = rect.centerY();
        int offsetX = ((int) (rect.width() * ratio)) >> 1;
        int offsetY = ((int) (rect.height() * ratio)) >> 1;
        buffer.set(centerX  - offsetX, centerY - offsetY, centerX + offsetX, centerY + offsetY);
        return buffer;
    }

    /**
     * Color, share and icon are fixed at build time; the four geometry fields stay null until
     * layoutSlices fills them.
     */
    private static class PieSlice {

        final int color;

        final float percent;

        final Drawable icon;

        private Point lineStart;

        private Point lineEnd;

        private Rect iconBounds;

        private Point labelPosition;

        public PieSlice(int color, float percent, Drawable icon) {
            this.color = color;
            this.percent = percent;
            this.icon = icon;
        }
    }

    /**
     *
     * @param startAngle angle of the first slice
     * @param ox center.x
     * @param oy center.y
     * @param outerRadius outer radius of the ring
     */
    private void layoutSlices(float startAngle, float ox, float oy, float outerRadius) {
        // Icon centers sit 1.5 icon sizes outside the ring, leader lines end one icon size out,
        // and text sits beyond the icon. diffPercent is the share of the circle one icon needs at
        // iconRadius: with ringWidth 50 and outerRadius 170, atan2(25, 245) is about 5.83 degrees,
        // so angleDiff is about 11.65 and diffPercent about 0.032. draw calls this only when at
        // least one slice exists, which get(sliceCount - 1) relies on.
        int sliceCount = slices.size();
        int iconSize = ringWidth;
        int hIconSize = iconSize / 2;

        float iconRadius = outerRadius + hIconSize * 3;
        float lineRadius = outerRadius + iconSize;
        float labelRadius = iconRadius + hIconSize + this.labelRadius;

        double tempAngle = Math.atan2(hIconSize, iconRadius);
        double angleDiff = 2 * Math.toDegrees(tempAngle);
        float diffPercent = (float) (angleDiff / 360);

        // Walks back from the second-to-last slice, summing shares, until the slices from index
        // through the second-to-last hold at least one label's room for each slice after index.
        int index = sliceCount - 2;
        float sum = 0;
        for (; index >= 0; index--) {
            PieSlice slice = slices.get(index);
            sum += slice.percent;
            int leftCount = sliceCount -1 - index;
            if (sum >= leftCount * diffPercent) {
                // enough room for the labels of the slices after this one
                break;
            }
        }
        if (index < 0) {
            index = 0;
        }

        // If the walk stopped at once and the last slice alone is wider than a label, every slice
        // is labelled at its own midpoint (index = sliceCount); otherwise only the last slice is
        // crowded.
        if (index == sliceCount - 2) {
            float lastPercent = slices.get(sliceCount -1).percent;
            if (lastPercent > diffPercent) {
                index = sliceCount;
            } else {
                index = sliceCount - 1;
                sum = lastPercent;
            }
        } else {
            sum += slices.get(sliceCount -1).percent;
        }
        if (index != sliceCount) {
            // Shifts the start of the crowded labels by half the gap between the room they need
            // and the share they hold, and drops the first crowded slice from the group if it can
            // hold its own label. With shares 0.6, 0.37, 0.02 and 0.01, the walk stops at index 1
            // with sum 0.40. offsetP is -0.059, below 0.169, so index becomes 2 and offsetP
            // becomes (0.0648 - 0.03) / 2 = 0.0174.
            PieSlice tempSlice = slices.get(index);
            //draw label on the middle
            float offsetP = 0.5f * (tempSlice.percent * 0.5f + ((sliceCount - index) * diffPercent - sum));

            if (offsetP < (tempSlice.percent - diffPercent) * 0.5f) {
                //this slice is large enough to place its own label
                index++;
                offsetP = ((sliceCount - index) * diffPercent - (sum - tempSlice.percent)) * 0.5f;
            }

            //calculate the angle of the first shrink slice
            float angle = this.startAngle + offsetP * 360;
            // Crowded slices are placed from the last one backwards. tempStart steps back from the
            // ring's start, where the last slice ends, to find each slice's midpoint. Label angles
            // begin at startAngle + offsetP * 360 and step back by angleDiff, keeping icons about
            // one icon apart. In the example the labels fall at about 56.3 and 44.6 degrees.
            float tempStart = startAngle; // start angle of large slices
            for (int i = sliceCount - 1; i >= index; i--) {
                PieSlice slice = slices.get(i);

                double _a = Math.toRadians(tempStart - slice.percent * 360 / 2);
                double _b = Math.toRadians(angle);
                slice.lineStart = new Point((int) (ox + outerRadius * Math.cos(_a)), (int) (oy + outerRadius * Math.sin(_a)));
                slice.lineEnd = new Point((int) (ox + lineRadius * Math.cos(_b)), (int) (oy + lineRadius * Math.sin(_b)));
                int x = (int) (ox + iconRadius * Math.cos(_b));
                int y = (int) (oy + iconRadius * Math.sin(_b));
                slice.iconBounds = new Rect(x - hIconSize, y - hIconSize, x + hIconSize, y + hIconSize);
                // Adding textSize / 2 lowers the baseline so the centered text sits roughly on the
                // label point.
                slice.labelPosition = new Point((int) (ox + labelRadius * Math.cos(_b)), (int) (oy + labelRadius * Math.sin(_b)) + textSize / 2);

                tempStart -= slice.percent * 360;
                angle -= angleDiff;
            }
        }

        //展开的指示slices
        for (int i = 0; i < index; i++) {
            PieSlice slice = slices.get(i);
            // Uncrowded slices walk forward from startAngle, with icon, line and label on the ray
            // through each slice's midpoint; in the example slice 0 is labelled at 158 degrees and
            // slice 1 at about 332.6.
            double _a = Math.toRadians(startAngle + 360 * slice.percent / 2);

            int x = (int) (ox + iconRadius * Math.cos(_a));
            int y = (int) (oy + iconRadius * Math.sin(_a));
            slice.lineStart = new Point((int) (ox + outerRadius * Math.cos(_a)), (int) (oy + outerRadius * Math.sin(_a)));
            slice.lineEnd = new Point((int) (ox + lineRadius * Math.cos(_a)), (int) (oy + lineRadius * Math.sin(_a)));
            slice.iconBounds = new Rect(x - hIconSize, y - hIconSize, x + hIconSize, y + hIconSize);
            slice.labelPosition = new Point((int) (ox + labelRadius * Math.cos(_a)), (int) (oy + labelRadius * Math.sin(_a)) + textSize / 2);

            startAngle += slice.percent * 360;
        }
    }
}
