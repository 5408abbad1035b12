package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Curve of one category's amount per period. A tap picks one period, a drag picks the periods
 * between its ends; the picked range is shaded and the listener gets its first and last index.
 * New data picks all periods.
 */
public class FormItemCurveView extends View {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final List<DataPoint> points = new ArrayList<>();
    private final float density;
    private int color = 0xff00d6bb;
    private int from;
    private int to;
    private int downIndex;
    private RangeListener listener;

    public FormItemCurveView(Context context) {
        this(context, null);
    }

    public FormItemCurveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        textPaint.setTextSize(10 * density);
        textPaint.setColor(0xff999999);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setListener(RangeListener listener) {
        this.listener = listener;
    }

    /**
     * Plots the points in the given color, one per period of the cycle.
     */
    public void setData(List<DataPoint> data, int color, int cycle) {
        this.color = color;
        points.clear();
        if (data != null) {
            points.addAll(data);
        }
        // Always tells the listener, even for new data. With no points the range is -1 to 0; it is
        // never drawn, because onDraw and onTouchEvent stop on an empty list.
        setRange(0, points.size() - 1);
    }

    private void setRange(int from, int to) {
        // Ends are put in order, so a drag to the left gives the same range as one to the right.
        this.from = Math.min(from, to);
        this.to = Math.max(from, to);
        invalidate();
        if (listener != null) {
            listener.onRangeChanged(color, this.from, this.to);
        }
    }

    private float xAt(int index) {
        float left = 16 * density;
        float width = getWidth() - 2 * left;
        return points.size() < 2 ? left + width / 2 : left + width * index / (points.size() - 1);
    }

    private int indexAt(float x) {
        int nearest = 0;
        for (int i = 1; i < points.size(); i++) {
            if (Math.abs(xAt(i) - x) < Math.abs(xAt(nearest) - x)) {
                nearest = i;
            }
        }
        // The nearest index by x only; 0 when there is a single point.
        return nearest;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (points.isEmpty()) {
            return;
        }
        double max = 0;
        for (DataPoint p : points) {
            max = Math.max(max, p.value);
        }
        float top = 12 * density;
        float bottom = getHeight() - 30 * density;
        // The shade reaches half a gap past each picked point, so each picked period is covered
        // fully. For example, with points 100px apart the shade starts 50px left of the first and
        // ends 50px right of the last. A single point gets 8dp on each side.
        float half = points.size() < 2 ? 8 * density : (xAt(1) - xAt(0)) / 2;
        // The mask keeps the RGB and ANDs the alpha with 0x22, so an opaque color shades at alpha
        // 0x22 of 255.
        shadePaint.setColor(color & 0x22ffffff);
        canvas.drawRect(xAt(from) - half, top, xAt(to) + half, bottom, shadePaint);
        path.reset();
        for (int i = 0; i < points.size(); i++) {
            // When max is 0 or less, the line lies flat on the bottom with no division by zero.
            float y = max <= 0 ? bottom : (float) (bottom - (bottom - top) * points.get(i).value / max);
            if (i == 0) {
                path.moveTo(xAt(i), y);
            } else {
                path.lineTo(xAt(i), y);
            }
        }
        linePaint.setColor(color);
        canvas.drawPath(path, linePaint);
        // Label step is ceil(n / 6): 31 points label every sixth period.
        int step = Math.max(1, (points.size() + 5) / 6);
        for (int i = 0; i < points.size(); i += step) {
            DataPoint p = points.get(i);
            canvas.drawText(p.label == null ? "" : p.label, xAt(i), bottom + 12 * density, textPaint);
            if (p.subLabel != null) {
                // A null subLabel leaves the second line empty.
                canvas.drawText(p.subLabel, xAt(i), bottom + 24 * density, textPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (points.isEmpty()) {
            return false;
        }
        int index = indexAt(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the drag for the rest of the gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
                // The index under the finger at DOWN anchors the range; the drag end moves against
                // it.
                downIndex = index;
                from = index;
                to = index;
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                // During a drag only the shade moves; the listener is not told until UP.
                from = Math.min(downIndex, index);
                to = Math.max(downIndex, index);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // setRange puts the ends in order and notifies the listener.
                setRange(downIndex, index);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * One period: its label, a second label line, and the amount.
     */
    public static class DataPoint {
        public final String label;
        public final String subLabel;
        public final double value;

        public DataPoint(String label, String subLabel, double value) {
            this.label = label;
            this.subLabel = subLabel;
            this.value = value;
        }
    }

    public interface RangeListener {
        /**
         * The curve's color is passed back with the indices, both inclusive, with fromIdx ≤ toIdx.
         */
        void onRangeChanged(int color, int fromIdx, int toIdx);
    }
}
