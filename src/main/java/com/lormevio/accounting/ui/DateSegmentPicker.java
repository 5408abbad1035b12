/*
 * Draws a vertically scrolling list of month grids, each recorded once into a Picture by
 * buildMonthPicture and replayed in onDraw beneath a fixed weekday bar. Months are kept in a
 * SparseArray keyed by monthKey, so ascending keys are chronological, and drawMonths walks them
 * from the highest key down, which puts the newest month at the top. Drags and flings drive a
 * ScrollerCompat whose position computeScroll clamps into scrollOffset; single taps are mapped
 * back to a month through the top values that drawMonths stores, then to a day cell. A picked day
 * becomes the start or the end depending on pickingStart, the pair is swapped if reversed, the
 * affected months are re-recorded and the listener is told. setMinDate fills the month list and
 * sets maxScroll, which stays Integer.MAX_VALUE until it runs.
 */
package com.lormevio.accounting.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.ScrollerCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.lormevio.accounting.R;
import com.g.a.SkinResources;
import com.g.a.app.SkinAware;

import java.util.Calendar;

/**
 * 日期段选择控件
 */
public class DateSegmentPicker extends View implements SkinAware {
    /**
     * Shared by every drawing step, so each step sets its own color, style and text size first;
     * center alignment, set in initAttributes, makes the x passed to drawText the horizontal
     * center of the text.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch rectangle reused for each cell, bar and label instead of allocating while drawing.
     */
    private Rect cellRect = new Rect();
    /**
     * Captured once at construction and never refreshed; days after it count as future days, which
     * cannot be picked and are drawn in the divider color.
     */
    private Calendar today = Calendar.getInstance();

    private int rangeTextColor;
    private Drawable pickedDrawable;
    /**
     * Either may be null; whenever both are set, ensureStartBeforeEnd keeps startDate at or before
     * endDate by swapping them.
     */
    private Calendar startDate, endDate;//选择开始结束日期
    private int selectionPadding;
    private Drawable dotDrawable;

    private OnDateSegmentPickedListener dateSegmentListener;

    /**
     * Index 0 is Sunday, matching the DAY_OF_WEEK - 1 column numbering used for the month grids.
     */
    final String[] weekdayLabels = {"日", "一", "二", "三", "四", "五", "六"};
    private int weekdayTextColor;
    private int weekdayTextSize;
    private int dayTextColor;
    private int weekendTextColor;
    private int dividerColor;
    private int dayTextSize;
    private int rowHeight;
    private int weekdayHeight;
    private int headerHeight;
    private int backgroundColor;
    private int cellPadding;
    private int monthTitleTextSize;
    private int headerBackgroundColor;

    private ScrollerCompat scroller;
    private GestureDetectorCompat gestureDetector;
    /**
     * Keys from monthKey sort chronologically, so index 0 is the oldest month kept.
     */
    private SparseArray<MonthInfo> months = new SparseArray<>();
    private int maxScroll = Integer.MAX_VALUE;
    /**
     * Pixels scrolled into the month list below the weekday bar; 0 shows the newest month at the
     * top.
     */
    private int scrollOffset;
    /**
     * True means the next tapped day replaces startDate, false means it replaces endDate.
     */
    private boolean pickingStart = false;
    private Paint.FontMetrics fontMetrics = new Paint.FontMetrics();

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Stops any running fling; returning true lets the detector keep delivering the rest
            // of the gesture.
            scroller.abortAnimation();
            postInvalidate();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // At the very top a drag with distanceY <= 0 is not consumed, since there is nothing
            // above to reveal.
            if (scrollOffset == 0 && !(distanceY > 0)) return false;
            // A zero duration makes the scroller jump by distanceY at once; computeScroll then
            // clamps the result to [0, maxScroll].
            scroller.startScroll(0, scrollOffset, 0, (int) distanceY, 0);
            postInvalidate();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Velocity is negated because the content moves opposite to the finger; the fling is
            // bounded to 0..maxScroll vertically.
            scroller.fling(0, scrollOffset, 0, -(int) velocityY, 0, 0, 0, DateSegmentPicker.this.maxScroll);
            postInvalidate();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            int x = (int) e.getX();
            // Converts the tap to content coordinates: e.g. getY() 140, weekdayHeight 40 and
            // scrollOffset 300 give y = 400.
            int y = scrollOffset + (int) (e.getY() - weekdayHeight);
            MonthInfo month = null;
            int monthY = 0;
            // Relies on the top values written during the last drawMonths pass.
            for (int i = months.size() - 1; i >= 0; i--) {
                MonthInfo monthInfo = months.valueAt(i);
                if (monthInfo.top <= y && monthInfo.top + monthInfo.height > y) {
                    monthY = y - monthInfo.top;
                    month = monthInfo;
                    break;
                }
            }
            boolean ret = false;
            // Taps on a month's title header (monthY <= headerHeight) pick nothing.
            if (month != null && monthY > headerHeight) {
                int row = (monthY - headerHeight) / rowHeight;
                // E.g. width 700 and x 350 give column 3, the Wednesday column.
                int column = x * 7 / DateSegmentPicker.this.getWidth();
                ret = selectDay(month, row, column);
            }
            return ret;
        }
    };

    public DateSegmentPicker(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public DateSegmentPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public DateSegmentPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DateSegmentPicker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Software rendering is used for this view, on which the recorded month Pictures are
            // replayed.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        paint.setTextAlign(Paint.Align.CENTER);
        scroller = ScrollerCompat.create(context);
        gestureDetector = new GestureDetectorCompat(context, gestureListener);

        // Every styleable value falls back to a theme resource or a density-scaled default when
        // absent.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CalendarPicker);
        Resources r = context.getResources();
        float density = r.getDisplayMetrics().density;
        weekdayTextColor = a.getColor(R.styleable.CalendarPicker_weekdayTextColor,
                ContextCompat.getColor(context, R.color.skin_color_text_primary));
        weekdayTextSize = a.getDimensionPixelSize(R.styleable.CalendarPicker_weekdayTextSize,
                r.getDimensionPixelSize(R.dimen.CalendarPickerTitleTextSize));
        dayTextSize = a.getDimensionPixelSize(R.styleable.CalendarPicker_dayTextSize,
                r.getDimensionPixelSize(R.dimen.CalendarPickerDayTextSize));
        dayTextColor = a.getColor(R.styleable.CalendarPicker_dayTextColor,
                ContextCompat.getColor(context, R.color.skin_color_text_primary));
        dividerColor = a.getColor(R.styleable.CalendarPicker_dayDividerColor,
                ContextCompat.getColor(context, R.color.skin_color_divider2));

        rangeTextColor = a.getColor(R.styleable.CalendarPicker_rangeTextColor, 0xFFFFFFFF);
        pickedDrawable = a.getDrawable(R.styleable.CalendarPicker_pickedDrawable);
        selectionPadding = a.getDimensionPixelSize(R.styleable.CalendarPicker_selectionPadding,
                (int) (density * 6));
        if (pickedDrawable == null) {
            pickedDrawable = ContextCompat.getDrawable(context, R.drawable.skin_bg_calendar_day_picked);
        }

        dotDrawable = a.getDrawable(R.styleable.CalendarPicker_dotDrawable);
        if (dotDrawable == null) {
            dotDrawable = ContextCompat.getDrawable(context, R.drawable.ic_calendar_dot);
        }

        // These sizes are fixed dp values and cannot be set from XML.
        rowHeight = (int) (density * 61);
        headerHeight = (int) (density * 45);
        weekdayHeight = (int) (density * 40);
        cellPadding = (int) (density * 20);
        monthTitleTextSize = (int) (density * 18);

        weekendTextColor = ContextCompat.getColor(context, R.color.skin_color_text_third);
        headerBackgroundColor = 0xFFF6F6F6;
        backgroundColor = Color.WHITE;

        // Recycled only after all values have been read from the TypedArray.
        a.recycle();
    }

    @Override
    public void apply(SkinResources skinResources) {
        int weekdayTextColor = skinResources.getColor("skin_color_text_primary");
        int dayTextColor = skinResources.getColor("skin_color_text_primary");
        int dayDividerColor = skinResources.getColor("skin_color_text_second");
        int weekendTextColor = skinResources.getColor("skin_color_text_third");
        int backgroundColor = skinResources.getColor("skin_color_bg_white");

        if (weekdayTextColor != -1) {
            this.weekdayTextColor = weekdayTextColor;
        }
        if (dayTextColor != -1) {
            this.dayTextColor = dayTextColor;
        }
        if (dayDividerColor != -1) {
            this.dividerColor = dayDividerColor;
        }
        if (weekendTextColor != -1) {
            this.weekendTextColor = weekendTextColor;
        }

        // 0 is a fully transparent ARGB color, so month headers show what lies beneath them.
        this.headerBackgroundColor = 0;

        this.backgroundColor = backgroundColor;
        Drawable pickedDrawable = skinResources.getDrawable("skin_bg_calendar_day_picked");
        if (pickedDrawable != null) this.pickedDrawable = pickedDrawable;
        invalidate();
    }

    public void setDateSegmentPickedListener(OnDateSegmentPickedListener dateSegmentListener) {
        this.dateSegmentListener = dateSegmentListener;
    }

    public void setPickingStart(boolean pickingStart) {
        this.pickingStart = pickingStart;
    }

    public boolean isPickingStart() {
        return pickingStart;
    }

    /**
     * Stores a copy of the given Calendar, or clears the end on null, and reorders the pair before
     * any layout check so the order rule holds even before sizing. Once sized, it re-records the
     * month of the previous end, of the new date and, after a swap, of startDate.
     */
    public void setDateEnd(Calendar end) {
        Calendar oldEnd = endDate;
        if (end != null) {
            Calendar temp = Calendar.getInstance();
            temp.setTimeInMillis(end.getTimeInMillis());
            end = temp;
        }
        endDate = end;
        boolean reverse = ensureStartBeforeEnd();

        int width = getWidth();
        // 尚未调整大小，未准备好初始化
        if (width <= 0) {
            return;
        }
        if (oldEnd != null) {
            updateMonth(width, oldEnd.get(Calendar.YEAR), oldEnd.get(Calendar.MONTH), true);
        }
        if (end != null) {
            updateMonth(width, end.get(Calendar.YEAR), end.get(Calendar.MONTH), true);
        }
        if (reverse && startDate != null) {
            updateMonth(width, startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), true);
        }
    }

    /**
     * Mirror of setDateEnd for the start date: copies the value, reorders the pair, and once sized
     * re-records the months of the previous start, the new date and, after a swap, of endDate.
     */
    public void setDateStart(Calendar start) {
        Calendar oldStart = startDate;
        if (start != null) {
            Calendar temp = Calendar.getInstance();
            temp.setTimeInMillis(start.getTimeInMillis());
            start = temp;
        }
        startDate = start;
        boolean reverse = ensureStartBeforeEnd();
        int width = getWidth();
        // 尚未调整大小,未准备好初始化
        if (width <= 0) {
            return;
        }

        if (oldStart != null) {
            updateMonth(width, oldStart.get(Calendar.YEAR), oldStart.get(Calendar.MONTH), true);
        }
        if (start != null) {
            updateMonth(width, start.get(Calendar.YEAR), start.get(Calendar.MONTH), true);
        }
        if (reverse && endDate != null) {
            updateMonth(width, endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), true);
        }
    }

    @Override
    public void setScrollY(int y) {
        // Stores into scrollOffset, clamped to [0, maxScroll], rather than into the View's own
        // scroll position.
        scrollOffset = Math.max(0, Math.min(maxScroll, y));
        postInvalidate();
    }

    public void setMinDate(final int year, final int month) {
        // Posted so the month list is built later on the UI thread, where getWidth and getHeight
        // are read.
        post(new Runnable() {
            @Override
            public void run() {
                int y = today.get(Calendar.YEAR);
                int m = today.get(Calendar.MONTH);

                // 还没到达设置的最小值
                if (year > y || (year == y && month > m)) {
                    return;
                }

                int width = getWidth();
                // Builds months from today's month backwards down to the minimum inclusive; e.g.
                // today March 2024 and minimum (2023, 11) build March, February and January 2024,
                // then December 2023, and stop at m = 10.
                while (true) {
                    updateMonth(width, y, m, false);
                    m--;
                    if (m < 0) {
                        y--;
                        m = 11;
                    }

                    if (year > y || (year == y && month > m)) {
                        break;
                    }
                }

                // 从SparseArray中删除范围外的项目,并计算最大滚动距离
                int minIndex = months.indexOfKey(monthKey(year, month));
                int maxIndex = months.indexOfKey(monthKey(today.get(Calendar.YEAR), today.get(Calendar.MONTH)));
                if (minIndex > 0) {
                    for (int i = 0; i < minIndex; i++) {
                        months.removeAt(0);
                    }
                    maxIndex -= minIndex;
                }

                if (maxIndex >= 0 && maxIndex < months.size() - 1) {
                    for (int i = months.size() - 1; i > maxIndex; i--) {
                        months.removeAt(i);
                    }
                }

                // 计算所有月份的总高度
                int total = 0, size = months.size();
                for (int i = 0; i < size; i++) {
                    MonthInfo monthInfo = months.valueAt(i);
                    if (monthInfo != null) {
                        total += monthInfo.height;
                    }
                }
                // 加上星期栏高度的偏移量
                maxScroll = total - getHeight() + weekdayHeight;
                if (maxScroll <= 0) {
                    maxScroll = 0;
                }
                // Keeps the current offset inside the new range.
                scrollOffset = Math.min(Math.max(0, scrollOffset), maxScroll);
                postInvalidate();
            }
        });
    }

    public void setMonthAccounts(final int year, final int month, final SparseBooleanArray accounts) {
        // Marks which days of the month get a dot; the array is stored as given, not copied.
        // Posted like setMinDate; the month entry is created if missing, and before sizing only
        // stored.
        post(new Runnable() {
            @Override
            public void run() {
                int key = monthKey(year, month);
                MonthInfo monthInfo = months.get(key);
                if (monthInfo == null) {
                    monthInfo = new MonthInfo();
                    monthInfo.year = year;
                    monthInfo.month = month;
                    months.put(key, monthInfo);
                }
                monthInfo.accounts = accounts;
                if (getWidth() <= 0) {
                    return;
                }

                updateMonth(getWidth(), year, month, true);
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        int size = months.size();
        MonthInfo monthInfo;
        for (int i = 0; i < size; i++) {
            monthInfo = months.valueAt(i);
            if (monthInfo == null || monthInfo.width == w || w == 0) {
                continue;
            }
            updateMonth(w, monthInfo.year, monthInfo.month, false);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }

        // The bar is drawn first; drawMonths clips below it so scrolled months never cover it.
        drawWeekdayBar(canvas);
        drawMonths(canvas);
    }

    private void drawWeekdayBar(Canvas canvas) {
        // Cell width by integer division, so up to six leftover pixels stay empty at the right.
        int width = getWidth() / 7;
        cellRect.set(0, 0, getWidth(), weekdayHeight);
        paint.setColor(backgroundColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(cellRect, paint);

        int nWeekDayTextSize = weekdayTextSize;
        paint.setTextSize(nWeekDayTextSize);

        for (int i = 0; i < weekdayLabels.length; i++) {
            // The first and last columns are Sunday and Saturday and use the weekend color.
            if (i == 0 || i == weekdayLabels.length - 1) {
                paint.setColor(weekendTextColor);
            } else {
                paint.setColor(weekdayTextColor);
            }
            cellRect.set(width * i, 0, width * (i + 1), weekdayHeight);
            drawCenteredText(weekdayLabels[i], canvas, cellRect, paint);
        }
    }

    /**
     * Iterates newest to oldest, recording each month's top in content coordinates for tap lookup,
     * skipping months wholly above the viewport and stopping after the first month that reaches
     * the bottom.
     */
    private void drawMonths(Canvas canvas) {
        canvas.save();
        canvas.clipRect(0, weekdayHeight, getWidth(), getHeight());
        canvas.translate(0, weekdayHeight);

        int offset = 0, height = getHeight() - weekdayHeight;

        canvas.translate(0, -scrollOffset);
        // 绘制，跳过超出的项目
        for (int i = months.size() - 1; i >= 0; i--) {
            MonthInfo monthInfo = months.valueAt(i);
            monthInfo.top = offset;
            offset += monthInfo.height;
            // A month is visible once its bottom edge passes the scroll offset.
            if (offset > scrollOffset) {
                if (monthInfo.picture != null) {
                    monthInfo.picture.draw(canvas);
                }
                if (offset >= scrollOffset + height) {
                    break;
                }
            }
            // Moves the canvas down by this month's height so the next, older month is drawn below
            // it.
            canvas.translate(0, monthInfo.height);
        }
        canvas.restore();
    }

    /**
     * weekday is the number of blank cells before day 1 (0 = Sunday). E.g. a 31-day month starting
     * Wednesday gives weekday 3, day 34, lastWeekDayIndex 5 and 5 rows, so row 4 column 6 is
     * rejected and row 0 column 3 maps to day 1.
     */
    private boolean selectDay(MonthInfo month, int row, int column) {
        Calendar c = Calendar.getInstance();
        c.set(month.year, month.month, 1);
        int weekday = c.get(Calendar.DAY_OF_WEEK) - 1;
        if (row == 0 && column < weekday) {
            return false;
        }

        c.add(Calendar.MONTH, 1);
        c.add(Calendar.DAY_OF_MONTH, -1);
        int day = c.get(Calendar.DAY_OF_MONTH);
        day = day + weekday;
        int lastWeekDayIndex = day % 7 - 1;
        int rows = (int) Math.ceil(day / 7f);
        // 不是这个月的日期
        if (row == rows - 1 && column > (lastWeekDayIndex < 0 ? lastWeekDayIndex + 7 : lastWeekDayIndex)) {
            return false;
        }

        int dayOfMonth = row * 7 + column + 1 - weekday;
        // Set the calendar to the tapped day.
        c.set(month.year, month.month, dayOfMonth);
        if (compareDays(c, today) > 0) {
            return false;
        }

        Calendar oldPicked;
        Calendar other;

        if (pickingStart) {
            oldPicked = startDate;
            other = endDate;
            // The tapped day replaces one end; oldPicked is kept so its month can be re-recorded
            // without its marker.
            startDate = c;
        } else {
            oldPicked = endDate;
            other = startDate;
            endDate = c;
        }

        boolean reverse = ensureStartBeforeEnd();
        // Re-records the tapped month, the month that lost its marker and, after a swap, the month
        // of the other date.
        updateMonth(getWidth(), month.year, month.month, true);
        if (oldPicked != null) {
            updateMonth(getWidth(), oldPicked.get(Calendar.YEAR), oldPicked.get(Calendar.MONTH), true);
        }

        if (reverse && other != null) {
            updateMonth(getWidth(), other.get(Calendar.YEAR), other.get(Calendar.MONTH), true);
        }

        if (dateSegmentListener != null) {
            // The listener receives the view's own Calendar objects, and either may be null.
            dateSegmentListener.onRangeChanged(startDate, endDate);
        }

        return true;
    }


    /**
     * Does nothing while either date is null; otherwise swaps by millisecond value and reports
     * whether a swap happened.
     */
    private boolean ensureStartBeforeEnd() {
        if (startDate == null || endDate == null) {
            return false;
        }

        boolean reverse = startDate.getTimeInMillis() > endDate.getTimeInMillis();
        if (reverse) {
            Calendar temp = endDate;
            endDate = startDate;
            startDate = temp;
        }
        return reverse;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollOffset = scroller.getCurrY();
            scrollOffset = Math.min(Math.max(0, scrollOffset), maxScroll);
            postInvalidate();
        }
        super.computeScroll();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the detector; onDown returning true keeps the gesture coming to this
        // view.
        return gestureDetector.onTouchEvent(event);
    }

    private String formatMonthTitle(int year, int month) {
        // Month is 0-based, so (2024, 0) becomes "2024年1月".
        return year + "年" + (month + 1) + "月";
    }

    /**
     * Gets or creates the entry and re-records it when forced, never recorded, or recorded at
     * another width.
     */
    private void updateMonth(int width, int year, int month, boolean forceUpdate) {
        int key = monthKey(year, month);
        MonthInfo monthInfo = months.get(key);
        if (monthInfo == null) {
            monthInfo = new MonthInfo();
            monthInfo.year = year;
            monthInfo.month = month;
            months.put(key, monthInfo);
        }

        if (forceUpdate || monthInfo.picture == null || (width != monthInfo.width)) {
            monthInfo.width = width;
            buildMonthPicture(monthInfo);
            postInvalidate();
        }
    }

    private void buildMonthPicture(MonthInfo month) {
        // With no width, no Picture is recorded, so the month draws nothing.
        if (month.width <= 0) {
            return;
        }

        int width = month.width;
        int rowHeight = this.rowHeight;
        Calendar c = Calendar.getInstance();
        c.set(month.year, month.month, 1);
        // 1..7 = sun..sat
        int weekday = c.get(Calendar.DAY_OF_WEEK) - 1;
        int cellWidth = width / 7;
        // Height is computed only once: e.g. 31 days starting Wednesday need ceil(34/7) = 5 rows,
        // so at density 1 the month is 45 + 5 × 61 = 350 pixels tall.
        if (month.height <= 0) {
            c.add(Calendar.MONTH, 1);
            c.add(Calendar.DAY_OF_MONTH, -1);
            int daysInMonth = c.get(Calendar.DAY_OF_MONTH);
            // Resets c to day 1 after the last day was read, since the loop below walks from it.
            c.set(month.year, month.month, 1);
            int rows = (int) Math.ceil((daysInMonth + weekday) / 7f);
            month.height = headerHeight + (rows * rowHeight);
        }

        Picture picture = new Picture();
        Canvas canvas = picture.beginRecording(month.width, month.height);

        paint.setColor(headerBackgroundColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, month.width, headerHeight, paint);
        paint.setTextSize(monthTitleTextSize);
        paint.setColor(weekdayTextColor);
        cellRect.set(0, 0, month.width, headerHeight);
        drawCenteredText(formatMonthTitle(month.year, month.month), canvas, cellRect, paint);

        paint.setTextSize(dayTextSize);
        paint.setColor(backgroundColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, headerHeight, month.width, month.height, paint);

        // Visits each day of the month, stopping once c rolls into the next month.
        while (c.get(Calendar.MONTH) == month.month) {
            int comparisonResult = compareDays(c, today);
            boolean isFutureDay = comparisonResult > 0;
            boolean isToday = comparisonResult == 0;
            boolean isStartDate = startDate != null && !isFutureDay && isSameDay(c, startDate);
            boolean isEndDate = endDate != null && !isFutureDay && isSameDay(c, endDate);

            // Cell index from the grid start: with weekday 3, day 1 is index 3 (row 1, column 3)
            // and day 5 is index 7 (row 2, column 0).
            int dow = c.get(Calendar.DAY_OF_MONTH);
            dow = dow + weekday - 1;
            int row = dow / 7 + 1;
            int col = dow % 7;

            int x = col * cellWidth;
            int y = headerHeight + (row - 1) * rowHeight;

            cellRect.set(x, y, x + cellWidth, y + rowHeight);
            // Half-size of the square marker: e.g. cellWidth 100, rowHeight 61 and cellPadding 20
            // give min(100, 43) / 2 - 6 = 15, a 30-pixel square starting 6 pixels below the row
            // top.
            int size = Math.min(cellRect.width(), cellRect.height() - cellPadding + (cellPadding / 7)) / 2 - selectionPadding;
            cellRect.set(cellRect.centerX() - size, y + selectionPadding, cellRect.centerX() + size, y + selectionPadding + (size * 2));

            // Each row after the first starts with a day in column 0, so each gets exactly one
            // divider along its top edge.
            if (row > 1 && col == 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1f);
                paint.setColor(dividerColor);
                canvas.drawLine(0, y, month.width, y, paint);
                paint.setStyle(Paint.Style.FILL);
            }

            if (isStartDate || isEndDate) {
                pickedDrawable.setBounds(cellRect);
                pickedDrawable.draw(canvas);

                String text;
                if (isStartDate && isEndDate) {
                    text = "开始/结束";
                } else if (isStartDate) {
                    text = "开始";
                } else {
                    text = "结束";
                }
                paint.setColor(weekendTextColor);
                // Label sits below the marker at the current day text size.
                canvas.drawText(text, cellRect.centerX(), y + rowHeight - selectionPadding * 1.5f, paint);
            }

            int color;
            if (isStartDate || isEndDate) {
                color = rangeTextColor;
            } else {
                color = isFutureDay ? dividerColor : dayTextColor;
            }

            paint.setColor(color);
            drawCenteredText(String.valueOf(c.get(Calendar.DAY_OF_MONTH)), canvas, cellRect, paint);

            // Dots appear only on days up to today that the accounts array flags.
            if (!isFutureDay && month.accounts != null && month.accounts.get(c.get(Calendar.DAY_OF_MONTH), false)) {
                int dotSize = dayTextSize / 3;
                dotDrawable.setBounds(cellRect.centerX() - dotSize, cellRect.bottom - (2 * dotSize), cellRect.centerX() + dotSize, cellRect.bottom);
                if (isToday && (isStartDate || isEndDate)) {
                    // A picked today gets a white dot via SRC_IN; the filter is cleared afterwards
                    // because the same drawable serves every cell.
                    dotDrawable.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
                    dotDrawable.draw(canvas);
                    dotDrawable.setColorFilter(null);
                } else {
                    dotDrawable.draw(canvas);
                }
            }

            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        picture.endRecording();
        // Stored only after endRecording, so drawMonths never replays a Picture still being
        // recorded.
        month.picture = picture;
    }

    /**
     * 以rect的中心为基准,在画布上画出文本
     *
     * @param s     需要绘制的文字
     * @param paint 画笔
     */
    protected void drawCenteredText(String s, Canvas canvas, Rect rect, Paint paint) {
        if (TextUtils.isEmpty(s)) {
            return;
        }

        paint.getFontMetrics(fontMetrics);
        float x = rect.centerX();
        float y = rect.top + (rect.bottom - rect.top - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top;
        canvas.drawText(s, x, y, paint);
    }

    /**
     * Compares calendar date fields only, so times within the same day compare as 0.
     */
    private int compareDays(Calendar a, Calendar b) {
        if (a.get(Calendar.YEAR) > b.get(Calendar.YEAR)) {
            return 1;
        }
        if (a.get(Calendar.YEAR) < b.get(Calendar.YEAR)) {
            return -1;
        }
        if (a.get(Calendar.MONTH) > b.get(Calendar.MONTH)) {
            return 1;
        }
        if (a.get(Calendar.MONTH) < b.get(Calendar.MONTH)) {
            return -1;
        }
        if (a.get(Calendar.DAY_OF_MONTH) > b.get(Calendar.DAY_OF_MONTH)) {
            return 1;
        }
        if (a.get(Calendar.DAY_OF_MONTH) < b.get(Calendar.DAY_OF_MONTH)) {
            return -1;
        }
        return 0;
    }

    private boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) &&
                a.get(Calendar.MONTH) == b.get(Calendar.MONTH) &&
                a.get(Calendar.DAY_OF_MONTH) == b.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Month is 0-based and the result stays below 100 within a year: (2023, 11) gives 202312 and
     * (2024, 0) gives 202401, so keys sort chronologically.
     */
    public int monthKey(int year, int month) {
        return (year * 100) + month + 1;
    }

    public interface OnDateSegmentPickedListener {
        /**
         * Called after each successful tap.
         */
        void onRangeChanged(Calendar start, Calendar end);
    }

    /**
     * top is in content coordinates and set by drawMonths; height stays 0 until the first
     * recording; width is the width the picture was recorded at.
     */
    private static class MonthInfo {
        Picture picture;
        SparseBooleanArray accounts;
        int year, month, width = 0, height = 0, top = 0;
    }
}
