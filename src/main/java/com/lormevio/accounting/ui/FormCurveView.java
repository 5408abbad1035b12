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
import java.util.Locale;

/**
 * Line chart of income and expense per period: one line each over the given points, x labels
 * under the chart, and a movable line marking one point whose values are written at the top.
 * Dragging moves the mark; the listener is told the point it lands on.
 */
public class FormCurveView extends View {
    private static final int INCOME_COLOR = 0xffffa223;
    private static final int EXPENSE_COLOR = 0xff00d6bb;
    /**
     * At most about this many x labels; see the step in onDraw.
     */
    private static final int MAX_LABELS = 6;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final List<ChartPoint> points = new ArrayList<>();
    private final float density;
    private int selected = -1;
    private OnItemSelectedListener listener;

    public FormCurveView(Context context) {
        this(context, null);
    }

    public FormCurveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        textPaint.setTextSize(11 * density);
        textPaint.setColor(0xff999999);
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Plots the points, one per period of the cycle (day, week, month...); the last point is
     * marked.
     */
    public void setData(List<? extends ChartPoint> data, int cycle) {
        // Keeps its own list, so later changes to the caller's list do not show until setData is
        // called again.
        points.clear();
        if (data != null) {
            points.addAll(data);
        }
        // An empty list gives -1, so nothing is marked.
        selected = points.size() - 1;
        invalidate();
    }

    private float chartTop() {
        return 28 * density;
    }

    private float chartBottom() {
        return getHeight() - 20 * density;
    }

    private float xAt(int index) {
        float left = 12 * density;
        float width = getWidth() - 2 * left;
        // A single point sits in the middle. Otherwise points are spread evenly between 12dp
        // margins: at density 1 and width 324, four points land at x = 12, 112, 212, 312.
        return points.size() < 2 ? left + width / 2 : left + width * index / (points.size() - 1);
    }

    private float yAt(double value, double max) {
        float top = chartTop();
        float bottom = chartBottom();
        // When max is 0 or less, everything sits on the bottom line and no division by zero
        // occurs. A value equal to max reaches chartTop.
        return max <= 0 ? bottom : (float) (bottom - (bottom - top) * value / max);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (points.isEmpty()) {
            return;
        }
        // Starting at 0 keeps zero on the bottom line of the scale.
        double max = 0;
        for (ChartPoint p : points) {
            max = Math.max(max, Math.max(p.income, p.expense));
        }
        drawLine(canvas, max, true);
        drawLine(canvas, max, false);
        // The step is ceil(n / MAX_LABELS). For example, 31 points give a step of 6 and labels at
        // 0, 6, 12, 18, 24 and 30.
        int step = Math.max(1, (points.size() + MAX_LABELS - 1) / MAX_LABELS);
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < points.size(); i += step) {
            canvas.drawText(points.get(i).label == null ? "" : points.get(i).label, xAt(i),
                    getHeight() - 6 * density, textPaint);
        }
        if (selected >= 0 && selected < points.size()) {
            ChartPoint p = points.get(selected);
            float x = xAt(selected);
            linePaint.setColor(0xffcccccc);
            // The marker narrows the shared linePaint to 1dp; drawLine sets 2dp again before each
            // path.
            linePaint.setStrokeWidth(density);
            canvas.drawLine(x, chartTop(), x, chartBottom(), linePaint);
            textPaint.setTextAlign(Paint.Align.LEFT);
            // Locale.CHINA fixes the number format whatever the device locale is.
            canvas.drawText(String.format(Locale.CHINA, "%s  收入 %.2f  支出 %.2f  结余 %.2f",
                    p.label == null ? "" : p.label, p.income, p.expense, p.getBalance()), 12 * density,
                    16 * density, textPaint);
        }
    }

    private void drawLine(Canvas canvas, double max, boolean income) {
        path.reset();
        for (int i = 0; i < points.size(); i++) {
            ChartPoint p = points.get(i);
            float y = yAt(income ? p.income : p.expense, max);
            if (i == 0) {
                path.moveTo(xAt(i), y);
            } else {
                path.lineTo(xAt(i), y);
            }
        }
        linePaint.setColor(income ? INCOME_COLOR : EXPENSE_COLOR);
        linePaint.setStrokeWidth(2 * density);
        canvas.drawPath(path, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no points the gesture is not taken, so it can go to other views.
        if (points.isEmpty()) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Stops a scrolling parent from taking over the horizontal drag for the rest of the
            // gesture.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // The nearest point is found by x only, so any height on the chart works.
        int nearest = 0;
        for (int i = 1; i < points.size(); i++) {
            if (Math.abs(xAt(i) - event.getX()) < Math.abs(xAt(nearest) - event.getX())) {
                nearest = i;
            }
        }
        if (nearest != selected) {
            selected = nearest;
            invalidate();
        }
        // The listener hears only where the finger lifts; moves just redraw the mark.
        if ((action == MotionEvent.ACTION_UP) && listener != null) {
            listener.onItemSelected(points.get(selected));
        }
        return true;
    }

    /**
     * Income and expense of one period, with its label.
     */
    public static class ChartPoint {
        public final String label;
        public final double income;
        public final double expense;

        public ChartPoint(String label, double income, double expense) {
            this.label = label;
            this.income = income;
            this.expense = expense;
        }

        /**
         * Negative when the expense is larger.
         */
        public double getBalance() {
            return income - expense;
        }
    }

    /**
     * The same point as the old report screen names it.
     */
    public static class CurvePoint extends ChartPoint {

        public CurvePoint(String label, double income, double expense) {
            super(label, income, expense);
        }
    }

    public interface OnItemSelectedListener {
        /**
         * Called once per gesture, with the point marked when the finger lifts.
         */
        void onItemSelected(ChartPoint chartPoint);
    }
}
