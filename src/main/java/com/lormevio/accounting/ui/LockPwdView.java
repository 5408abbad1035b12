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
 * Gesture lock: a 3x3 grid of points that the finger drags across. The gesture is the
 * sequence of points touched, each point once, written as their numbers 1 to 9 ("1235"). On
 * release the callback checks it; a rejected gesture shows in red for a moment. The path
 * between the points is drawn only when showing it is on.
 */
public class LockPwdView extends View {
    private static final int NORMAL = 0xffcccccc;
    private static final int ACTIVE = 0xff00d6bb;
    private static final int ERROR = 0xffff654c;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Cell indexes 0 to 8 in row order, stored in touch order, each at most once.
     */
    private final List<Integer> cells = new ArrayList<>();
    private final float density;
    private boolean showPath = true;
    private boolean error;
    private float touchX;
    private float touchY;
    private boolean drawing;
    private PwdCallback callback;

    public LockPwdView(Context context) {
        this(context, null);
    }

    public LockPwdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setIsShowPath(boolean showPath) {
        this.showPath = showPath;
        invalidate();
    }

    public void setPwdCallback(PwdCallback callback) {
        this.callback = callback;
    }

    private float cellSize() {
        // The grid is a square on the smaller side, centered along the other axis. Example:
        // 300x360 gives 100 px cells, a 30 px top offset, and cell 4 centered at (150, 180).
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    private float centerX(int cell) {
        return (getWidth() - cellSize() * 3) / 2 + cellSize() * (cell % 3 + 0.5f);
    }

    private float centerY(int cell) {
        return (getHeight() - cellSize() * 3) / 2 + cellSize() * (cell / 3 + 0.5f);
    }

    private int cellAt(float x, float y) {
        // The hit circle matches the drawn ring, 30% of a cell. Only points the finger lands
        // inside are added, so a point skipped between two move events is not added.
        float radius = cellSize() * 0.3f;
        for (int i = 0; i < 9; i++) {
            float dx = x - centerX(i);
            float dy = y - centerY(i);
            if (dx * dx + dy * dy <= radius * radius) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // Height follows the width, making the view square unless the height spec is exact or
        // smaller.
        setMeasuredDimension(width, resolveSize(width, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int color = error ? ERROR : ACTIVE;
        float outer = cellSize() * 0.3f;
        paint.setStrokeWidth(1.5f * density);
        for (int i = 0; i < 9; i++) {
            boolean on = cells.contains(i);
            paint.setStyle(Paint.Style.STROKE);
            // With the path hidden every point is drawn in NORMAL, so neither the chosen points
            // nor the error color show.
            paint.setColor(on && showPath ? color : NORMAL);
            canvas.drawCircle(centerX(i), centerY(i), outer, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(centerX(i), centerY(i), outer / 4, paint);
        }
        if (!showPath || cells.isEmpty()) {
            return;
        }
        path.reset();
        for (int i = 0; i < cells.size(); i++) {
            float x = centerX(cells.get(i));
            float y = centerY(cells.get(i));
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        if (drawing) {
            path.lineTo(touchX, touchY);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * density);
        paint.setColor(color);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A clear still pending from a rejected gesture would otherwise wipe the new one.
                removeCallbacks(clearRunnable);
                clear();
                drawing = true;
                // Keeps a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                addCell();
                break;
            case MotionEvent.ACTION_MOVE:
                addCell();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                drawing = false;
                finishGesture();
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    private void addCell() {
        int cell = cellAt(touchX, touchY);
        if (cell >= 0 && !cells.contains(cell)) {
            cells.add(cell);
        }
    }

    private void finishGesture() {
        StringBuilder pwd = new StringBuilder();
        for (int cell : cells) {
            pwd.append(cell + 1);
        }
        // An empty gesture gives lastDownKey -1, pwd "" and drawPwd null.
        String drawPwd = cells.isEmpty() ? null : pwd.toString();
        // Without a callback every gesture counts as rejected.
        boolean accepted = callback != null && callback.check(cells.size() - 1, pwd.toString(), drawPwd);
        if (accepted) {
            clear();
        } else {
            error = true;
            // The rejected gesture stays in the error color for 800 ms, unless a new touch starts
            // first.
            postDelayed(clearRunnable, 800);
        }
    }

    private final Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            clear();
        }
    };

    private void clear() {
        cells.clear();
        error = false;
        invalidate();
    }

    public interface PwdCallback {
        /**
         * Checks a finished gesture: lastDownKey is the index of its last point (the count less
         * one), pwd and drawPwd the points as numbers 1 to 9 (drawPwd is null for no point).
         * Returns whether it is accepted.
         */
        boolean check(int lastDownKey, String pwd, String drawPwd);
    }
}
