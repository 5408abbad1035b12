package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker wheel of text items: five rows are shown, the middle one is the current
 * item. It is dragged or flung and always comes to rest on an item; with cycling allowed the
 * items repeat endlessly.
 */
public class WheelView extends View {
    private static final int VISIBLE_ROWS = 5;

    private final List<String> items = new ArrayList<>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Scroller scroller;
    private final int itemHeight;
    private final float textSize;
    private VelocityTracker velocityTracker;
    private boolean allowCycle = true;
    private float offset; // scroll position in px; item i is centered at offset == i * itemHeight
    private float lastY;
    private int currentPos;
    private OnDateSelectListener listener;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        itemHeight = (int) (40 * density);
        textSize = 17 * density;
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(0xffdddddd);
        linePaint.setStrokeWidth(Math.max(1, density / 2));
        scroller = new Scroller(context);
    }

    public void setWheelData(List<String> data) {
        items.clear();
        if (data != null) {
            items.addAll(data);
        }
        // Keeps the old position where the new list allows it. An empty list leaves currentPos at
        // 0.
        currentPos = Math.max(0, Math.min(currentPos, items.size() - 1));
        // A non-cycling wheel rests at row currentPos, where offset is currentPos * itemHeight.
        offset = currentPos * itemHeight;
        invalidate();
    }

    public List<String> getWheelData() {
        return items;
    }

    public void setAllowCycle(boolean allowCycle) {
        this.allowCycle = allowCycle;
    }

    public void setOnDateSelectListener(OnDateSelectListener listener) {
        this.listener = listener;
    }

    public int getCurrentPos() {
        return currentPos;
    }

    public String getCurrentText() {
        return items.isEmpty() ? "" : items.get(currentPos);
    }

    public void setCurrentPos(int pos) {
        setCurrentPos(pos, false);
    }

    /**
     * Moves to the item at pos, scrolling there when smooth is set. The listener is told once
     * the wheel rests on it.
     */
    public void setCurrentPos(int pos, boolean smooth) {
        if (items.isEmpty()) {
            return;
        }
        pos = Math.max(0, Math.min(pos, items.size() - 1));
        // Stops any running fling or settle, so it cannot overwrite the new target.
        scroller.forceFinished(true);
        float target = pos * itemHeight;
        if (allowCycle) {
            // the nearest copy of the item, so the wheel takes the short way round
            float round = items.size() * itemHeight;
            // Example with 10 items of 40 px: round is 400. At offset 3800 (row 95, item 5),
            // target item 2 starts at 80. (3800 - 80) / 400 rounds to 9, giving 3680 (row 92),
            // three rows away.
            target += Math.round((offset - target) / round) * round;
        }
        if (smooth) {
            // Scroller works in whole pixels. The fractional part of offset is lost here, and
            // settle() rounds the result back onto an item.
            scroller.startScroll(0, (int) offset, 0, (int) (target - offset), 300);
            postInvalidateOnAnimation();
        } else {
            offset = target;
            settle();
        }
    }

    /**
     * Moves to the item with the given text; nothing happens when no item has it.
     */
    public void setCurrentPos(String text, boolean smooth) {
        int pos = items.indexOf(text);
        if (pos >= 0) {
            setCurrentPos(pos, smooth);
        }
    }

    private int indexAt(int row) {
        int n = items.size();
        if (allowCycle) {
            // Floor modulo, so negative rows wrap as well: with 10 items, row -1 is item 9.
            return ((row % n) + n) % n;
        }
        // -1 marks a row outside a non-cycling list; onDraw leaves it blank.
        return row >= 0 && row < n ? row : -1;
    }

    private void settle() {
        if (items.isEmpty()) {
            return;
        }
        // The row nearest the centre line. Without cycling it is clamped, because clampOffset
        // allows up to half a row past either end.
        int row = Math.round(offset / itemHeight);
        if (!allowCycle) {
            row = Math.max(0, Math.min(row, items.size() - 1));
        }
        offset = row * (float) itemHeight;
        int pos = indexAt(row);
        // The listener fires only on a real change. Moving to the item already shown tells nobody.
        boolean changed = pos != currentPos;
        currentPos = pos;
        invalidate();
        if (changed && listener != null) {
            listener.onDateSelected();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Five rows plus padding, unless the parent's spec forces another height.
        int height = resolveSize(itemHeight * VISIBLE_ROWS + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (items.isEmpty()) {
            return;
        }
        float centerY = getHeight() / 2f;
        float cx = getWidth() / 2f;
        // One extra row on each side covers rows that are partly visible while scrolling. At
        // offset 0 the loop draws rows -3 to 4.
        int first = (int) Math.floor(offset / itemHeight) - VISIBLE_ROWS / 2 - 1;
        for (int row = first; row <= first + VISIBLE_ROWS + 2; row++) {
            int index = indexAt(row);
            if (index < 0) {
                continue;
            }
            float y = centerY + row * itemHeight - offset;
            // distance is 0 at the centre line and 1 from 2.5 rows away. Text shrinks to 80% and
            // fades to 40% alpha at that point.
            float distance = Math.min(1f, Math.abs(y - centerY) / (itemHeight * 2.5f));
            textPaint.setTextSize(textSize * (1 - 0.2f * distance));
            textPaint.setColor(distance < 0.2f ? 0xff333333 : 0xff999999);
            // setAlpha must come after setColor, because setColor also replaces the alpha.
            textPaint.setAlpha((int) (255 * (1 - 0.6f * distance)));
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // Shifts the baseline so the glyphs are vertically centred on y.
            canvas.drawText(items.get(index), cx, y - (fm.ascent + fm.descent) / 2, textPaint);
        }
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (items.isEmpty()) {
            return false;
        }
        // The tracker is obtained lazily and recycled on up or cancel, so each gesture starts
        // fresh.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                lastY = event.getY();
                // Stops a scrolling parent from taking over the drag once it has started on the
                // wheel.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging the finger down lowers offset, which brings earlier items to the
                // centre.
                offset -= event.getY() - lastY;
                lastY = event.getY();
                clampOffset();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                // Negated so that a positive velocity means offset grows, the same direction as a
                // drag.
                int velocity = (int) -velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                if (Math.abs(velocity) > 300) {
                    // With cycling, half the int range serves as "no bound" while keeping offset
                    // plus the fling distance inside int.
                    int min = allowCycle ? Integer.MIN_VALUE / 2 : 0;
                    int max = allowCycle ? Integer.MAX_VALUE / 2 : (items.size() - 1) * itemHeight;
                    scroller.fling(0, (int) offset, 0, velocity, 0, 0, min, max);
                    // end the fling on an item
                    int end = Math.round(scroller.getFinalY() / (float) itemHeight) * itemHeight;
                    scroller.setFinalY(end);
                    postInvalidateOnAnimation();
                } else {
                    int row = Math.round(offset / itemHeight);
                    if (!allowCycle) {
                        row = Math.max(0, Math.min(row, items.size() - 1));
                    }
                    // A slow release glides to the nearest row in 200 ms. settle() then reports
                    // the item.
                    scroller.startScroll(0, (int) offset, 0, (int) (row * itemHeight - offset), 200);
                    postInvalidateOnAnimation();
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void clampOffset() {
        if (!allowCycle) {
            // Without cycling the drag may go half a row past either end, no further.
            offset = Math.max(-itemHeight / 2f, Math.min(offset, (items.size() - 0.5f) * itemHeight));
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.isFinished()) {
            return;
        }
        if (scroller.computeScrollOffset()) {
            offset = scroller.getCurrY();
            clampOffset();
            invalidate();
        }
        if (scroller.isFinished()) {
            // Runs once per scroll, after the last frame. It snaps to the row and notifies the
            // listener.
            settle();
        } else {
            postInvalidateOnAnimation();
        }
    }

    public interface OnDateSelectListener {
        /**
         * The wheel came to rest on another item.
         */
        void onDateSelected();
    }
}
