package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;
import java.util.Date;

/**
 * Month calendar for picking a day: a row of weekday names and the weeks of the shown month,
 * Sunday first. A tap picks a day; the picked day is circled, today is drawn in the accent
 * color, days with records can get a dot. Months passed in and out are 1-based.
 */
public class CalendarPicker extends View {
    private static final String[] WEEK_NAMES = {"日", "一", "二", "三", "四", "五", "六"};
    private static final int ACCENT = 0xff00d6bb;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Held at midnight on the 1st of the shown month, so adding months never overflows into the
     * month after.
     */
    private final Calendar shownMonth = Calendar.getInstance();
    /**
     * Held at midnight so Calendar.equals can match it against the drawn cells, which are
     * midnights too.
     */
    private final Calendar picked = Calendar.getInstance();
    private final float density;
    private CalendarListener listener;
    private boolean showPrevMonthDays = true;
    private boolean showNextMonthDays = true;
    private boolean disableFutureDays;
    private boolean showAccountDots;
    private SparseBooleanArray accountDays;
    private int accountYear;
    private int accountMonth;

    public CalendarPicker(Context context) {
        this(context, null);
    }

    public CalendarPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(15 * density);
        toDay(picked);
        toMonth(shownMonth);
    }

    private static void toDay(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    private static void toMonth(Calendar cal) {
        toDay(cal);
        cal.set(Calendar.DAY_OF_MONTH, 1);
    }

    public void setCalendarListener(CalendarListener listener) {
        this.listener = listener;
    }

    public void setShowPrevMonthDays(boolean show) {
        showPrevMonthDays = show;
        invalidate();
    }

    public void setShowNextMonthDays(boolean show) {
        showNextMonthDays = show;
        invalidate();
    }

    public void setDisableFutureDays(boolean disable) {
        disableFutureDays = disable;
        invalidate();
    }

    public void setShowMonthDayAccountDots(boolean show) {
        showAccountDots = show;
        invalidate();
    }

    /**
     * Marks the days (day of month as key) of a month that have records; null clears them.
     */
    public void setMonthAccounts(int year, int month, SparseBooleanArray days) {
        accountYear = year;
        accountMonth = month;
        accountDays = days;
        invalidate();
    }

    /**
     * A copy, so callers cannot move the picked day.
     */
    public Calendar getUserPickedDate() {
        return (Calendar) picked.clone();
    }

    /**
     * Picks the day and shows its month; with notify set the listener hears of both.
     */
    public void setUserPickedDate(Date date, boolean notify) {
        // The layout is redone because the new month may need a different number of week rows.
        picked.setTime(date);
        toDay(picked);
        shownMonth.setTime(date);
        toMonth(shownMonth);
        requestLayout();
        invalidate();
        if (notify && listener != null) {
            // The month is reported before the day.
            listener.onMonthChanged(year(), month());
            listener.onDateSelected(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH) + 1,
                    picked.get(Calendar.DAY_OF_MONTH));
        }
    }

    public void setShowMonth(int year, int month) {
        // The month is 1-based here; the time fields stay at midnight from toMonth.
        shownMonth.set(year, month - 1, 1);
        monthShown();
    }

    public void showPrevMonth() {
        shownMonth.add(Calendar.MONTH, -1);
        monthShown();
    }

    public void showNextMonth() {
        shownMonth.add(Calendar.MONTH, 1);
        monthShown();
    }

    /**
     * Shows the month before and picks the same day in it (or its last day).
     */
    public void previousMonth() {
        moveMonth(-1);
    }

    public void nextMonth() {
        moveMonth(1);
    }

    private void moveMonth(int step) {
        // The day is capped at the new month's length: Jan 31 moved forward gives Feb 28 (or 29).
        int day = picked.get(Calendar.DAY_OF_MONTH);
        shownMonth.add(Calendar.MONTH, step);
        monthShown();
        pickDay(Math.min(day, shownMonth.getActualMaximum(Calendar.DAY_OF_MONTH)));
    }

    private void monthShown() {
        requestLayout();
        invalidate();
        if (listener != null) {
            listener.onMonthChanged(year(), month());
        }
    }

    private void pickDay(int day) {
        // Copies the shown month's midnight, then sets the day, so the picked day is always in the
        // shown month.
        picked.setTime(shownMonth.getTime());
        picked.set(Calendar.DAY_OF_MONTH, day);
        invalidate();
        if (listener != null) {
            listener.onDateSelected(year(), month(), day);
        }
    }

    private int year() {
        return shownMonth.get(Calendar.YEAR);
    }

    private int month() {
        return shownMonth.get(Calendar.MONTH) + 1;
    }

    /**
     * Column of the 1st, with Sunday as 0: a month starting on Wednesday gives 3.
     */
    private int firstColumn() {
        return shownMonth.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
    }

    private int rows() {
        // Week rows needed, rounded up. A 31-day month starting on Saturday gives (6 + 31 + 6) / 7
        // = 6; a 28-day month starting on Sunday gives 4.
        return (firstColumn() + shownMonth.getActualMaximum(Calendar.DAY_OF_MONTH) + 6) / 7;
    }

    private float cellHeight() {
        return 44 * density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // One extra row for the weekday names; resolveSize keeps this height unless the spec fixes
        // or caps it.
        int height = (int) (cellHeight() * (rows() + 1));
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    private boolean isFuture(Calendar day) {
        Calendar today = Calendar.getInstance();
        toDay(today);
        // Compared with today's midnight, so any day after today counts as future, and today
        // itself does not.
        return day.after(today);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellW = getWidth() / 7f;
        float cellH = cellHeight();
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Shifts the baseline so the text is centered on the given y.
        float textOffset = -(fm.ascent + fm.descent) / 2;
        textPaint.setColor(0xff999999);
        for (int i = 0; i < 7; i++) {
            canvas.drawText(WEEK_NAMES[i], cellW * (i + 0.5f), cellH / 2 + textOffset, textPaint);
        }
        Calendar today = Calendar.getInstance();
        toDay(today);
        Calendar day = (Calendar) shownMonth.clone();
        // Goes back to the Sunday on or before the 1st, so cell 0 is always a Sunday.
        day.add(Calendar.DAY_OF_MONTH, -firstColumn());
        int cells = rows() * 7;
        for (int i = 0; i < cells; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
            boolean inMonth = day.get(Calendar.MONTH) == shownMonth.get(Calendar.MONTH);
            // Out-of-month days before the 1st belong to the previous month; the rest belong to
            // the next.
            boolean before = !inMonth && day.before(shownMonth);
            if (!inMonth && (before ? !showPrevMonthDays : !showNextMonthDays)) {
                continue;
            }
            float cx = cellW * (i % 7 + 0.5f);
            // Adds one row for the weekday names, plus half a cell to reach the center.
            float cy = cellH * (i / 7 + 1.5f);
            boolean isPicked = day.equals(picked);
            if (isPicked) {
                markPaint.setColor(ACCENT);
                canvas.drawCircle(cx, cy, Math.min(cellW, cellH) * 0.4f, markPaint);
            }
            // Other months' days and blocked future days are grey; the picked day's text is white
            // whatever this gives.
            int color = !inMonth || disableFutureDays && isFuture(day) ? 0xffcccccc
                    : day.equals(today) ? ACCENT : 0xff333333;
            textPaint.setColor(isPicked ? 0xffffffff : color);
            canvas.drawText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)), cx, cy + textOffset, textPaint);
            // Dots appear only when the marked month is the one shown; accountDays is keyed by day
            // of month.
            if (showAccountDots && inMonth && accountDays != null && accountYear == year() && accountMonth == month()
                    && accountDays.get(day.get(Calendar.DAY_OF_MONTH))) {
                markPaint.setColor(isPicked ? 0xffffffff : ACCENT);
                canvas.drawCircle(cx, cy + cellH * 0.28f, 2 * density, markPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Claims the gesture at DOWN so the UP that picks the day arrives here.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        // Subtracts one for the weekday row. With the 1st on a Wednesday (column 3), a tap in row
        // 0, column 3 gives day 1.
        int row = (int) (event.getY() / cellHeight()) - 1;
        int column = (int) (event.getX() / (getWidth() / 7f));
        int day = row * 7 + column - firstColumn() + 1;
        // Taps on the weekday row, beyond the last column, or on other months' days pick nothing.
        if (row < 0 || column > 6 || day < 1 || day > shownMonth.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            return true;
        }
        Calendar tapped = (Calendar) shownMonth.clone();
        tapped.set(Calendar.DAY_OF_MONTH, day);
        // A blocked future day is ignored without any notice.
        if (!(disableFutureDays && isFuture(tapped))) {
            pickDay(day);
        }
        return true;
    }

    public interface CalendarListener {
        /**
         * Another month is shown.
         */
        void onMonthChanged(int year, int month);

        void onDateSelected(int year, int month, int day);
    }
}
