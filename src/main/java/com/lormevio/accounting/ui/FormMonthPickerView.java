/*
 * Shows a horizontal strip of month labels, five cells wide, highlights the centre cell with a
 * small marker beneath it, and reports the centred entry's year and month to a listener.
 * setDateRange builds the item list: months counted back from now to a start month, a year entry
 * after each earlier year's twelve months, then the current-year and total entries at the end. One
 * value, scrollOffset, is read by drawing, taps and selection and written by drags, flings and
 * scroller animations. Once the scroller is idle and the finger is up, computeScroll calls
 * snapToItem to align a cell, and updateSelectedIndex then records and reports the new index.
 * defaultPos is read only when rebuildItems runs with no selection yet, so setDefaultPos must come
 * before the first setDateRange.
 */
package com.lormevio.accounting.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger2;
import com.g.a.SkinResources;
import com.g.a.app.SkinAware;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * 日期选择器，只能选择年月
 */

public class FormMonthPickerView extends View implements GestureDetector.OnGestureListener, SkinAware {
    /**
     * The view width is split into this many cells in onSizeChanged, and the centre one is the
     * selection.
     */
    private static final int VISIBLE_COUNT = 5;
    /**
     * Duration in milliseconds of the snap animation started by snapToItem.
     */
    private static final int SCROLL_DURATION = 300;
    private int textColor;
    private int focusColor;
    private float textSize;
    private int dividerColor;
    private int maxMonth;
    private int minYear;
    /**
     * Ordered oldest first; the last three entries are the current month, the current-year entry
     * and the total entry.
     */
    private List<MonthItem> items = new ArrayList<>();
    private int itemWidth, itemHeight;
    private int lineWidth;
    private android.support.v4.view.GestureDetectorCompat gestureDetector;
    private android.support.v4.widget.ScrollerCompat scroller;
    /**
     * Always between -(items.size() - 1) * itemWidth and 0; item i sits in the centre cell when
     * scrollOffset is -i * itemWidth.
     */
    private int scrollOffset;
    private int bottomMargin;
    private boolean touching = false;
    /**
     * Set by the first onScroll of a gesture: 0 is undecided, 1 means this view handles the
     * horizontal drag, and -1 means the gesture was left to the parent.
     */
    int scrollDirection;
    private RectF cellRect = new RectF();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private MonthSelectListener listener;
    /**
     * selectedIndex is -1 until a selection exists; defaultPos counts back from the list end, with
     * -3 the current month.
     */
    private int selectedIndex = -1, defaultPos = -3;
    private Logger2 logger = new Logger2();

    public FormMonthPickerView(Context context) {
        super(context);
        initAttrs(context, null);
    }

    public FormMonthPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
    }

    public FormMonthPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
    }

    @TargetApi(21)
    public FormMonthPickerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttrs(context, attrs);
    }

    private void initAttrs(Context context, AttributeSet attrs) {

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FormMonthPickerView);
        focusColor = typedArray.getColor(R.styleable.FormMonthPickerView_monthFocusColor,
                ContextCompat.getColor(context, R.color.skin_color_text_third));
        textColor = typedArray.getColor(R.styleable.FormMonthPickerView_monthTextColor,
                ContextCompat.getColor(context, R.color.skin_color_text_primary));
        dividerColor = typedArray.getColor(R.styleable.FormMonthPickerView_monthDividerColor,
                ContextCompat.getColor(context, R.color.skin_color_text_second));
        typedArray.recycle();
        float density = context.getResources().getDisplayMetrics().density;
        textSize = 10 * density;
        bottomMargin = (int) (9 * density);
        lineWidth = (int) (density);
        paint.setTextSize(textSize);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Each label band is twice the font's full height; textSize must be applied to the paint
        // first because the metrics depend on it.
        itemHeight = (int) (fm.bottom - fm.top) * 2;
        paint.setTextAlign(Paint.Align.CENTER);
        gestureDetector = new android.support.v4.view.GestureDetectorCompat(context, this);

        scroller = android.support.v4.widget.ScrollerCompat.create(context);
        markerSize = AppUtils.dpToPx(context, 5);
    }

    /**
     * A lookup result of -1 is skipped, so the colour already in place is kept for that slot.
     */
    @Override
    public void apply(SkinResources resources) {
        int textColor = resources.getColor("skin_color_form_month_pick_view_text_nor");
        int focusColor = resources.getColor("skin_color_form_month_pick_view_text_sel");
        int dividerColor = resources.getColor("skin_color_form_month_pick_view_divider");

        if (textColor != -1) {
            this.textColor = textColor;
            invalidate();
        }
        if (focusColor != -1) {
            this.focusColor = focusColor;
            invalidate();
        }
        if (dividerColor != -1) {
            this.dividerColor = dividerColor;
            invalidate();
        }
    }

    /**
     * Like the other two colour setters, this does not invalidate, so the new colour shows on the
     * next redraw.
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /**
     * 选中的颜色
     */
    public void setFocusColor(int focusColor) {
        this.focusColor = focusColor;
    }


    /**
     * 分割线颜色
     */
    public void setDividerColor(int dividerColor) {
        this.dividerColor = dividerColor;
    }

    /**
     * 设置起始时间范围,最大可选到当前月
     *
     * @param maxMonth   起始月份。0为一月。
     * @param sinceYear 起始年份
     */
    public boolean setDateRange(int sinceYear, int maxMonth) {
        // The start month is clamped to 0..11, or to 0..current month when the start year is this
        // year, and the start year is clamped to at most this year. The list is rebuilt and true
        // returned only when either value differs from the stored one; both fields start at 0, so
        // a first call that clamps to 0 and 0 builds nothing.
        Calendar now = Calendar.getInstance();
        int nowYear = now.get(Calendar.YEAR);
        int nowMonth = now.get(Calendar.MONTH);
        maxMonth = Math.max(0, Math.min(maxMonth, nowYear > sinceYear ? 11 : nowMonth));
        sinceYear = Math.min(sinceYear, nowYear);
        if (maxMonth != this.maxMonth || sinceYear != minYear) {
            this.maxMonth = maxMonth;
            this.minYear = sinceYear;
            rebuildItems();
            return true;
        }
        return false;
    }

    /**
     * Keeps the previous selection as an offset from the list end, so the same relative entry
     * stays selected after a rebuild; with no selection yet, defaultPos is used.
     */
    private void rebuildItems() {
        int origPos = defaultPos;
        if (selectedIndex >= 0 && items.size() > 0) {
            origPos = selectedIndex - items.size();
        }
        Calendar calendar = Calendar.getInstance();
        items.clear();
        items.add(new MonthItem("合计", -1, -1));
        items.add(new MonthItem(String.valueOf(calendar.get(Calendar.YEAR)), -1, calendar.get(Calendar.YEAR)));
        // Walks backwards one month at a time from now. The boundary month is added before the
        // loop breaks, so the start month is included. After each January, the previous year's
        // entry is added, and reversing then places it after that year's December.
        do {
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            items.add(new MonthItem((month + 1) + "月", month, year));
            if (year < minYear || (year == minYear && month <= maxMonth)) {
                break;
            } else if (month == 0) {
                items.add(new MonthItem(--year + "年", -1, year));
            }
            calendar.add(Calendar.MONTH, -1);
        } while (true);
        Collections.reverse(items);
        // The offset is clamped to -size..0 and turned into an index: with 20 items and offset -3,
        // index 17 is the current month.
        selectedIndex = Math.max(-items.size(), Math.min(origPos, 0)) + items.size();
        final int initialIndex = selectedIndex;
        // Posted so that positioning and the first notification run later on the UI thread. While
        // itemWidth is still 0, onSizeChanged positions from selectedIndex instead.
        post(new Runnable() {
            @Override
            public void run() {
                setCurrentPos(initialIndex, false);
                notifySelected();
            }
        });
    }

    /**
     * 默认选中位置，为相对列表末尾的偏移，-1 为合计，-2 为今年，-3 为本月
     *
     * @param defaultPos 默认选中位置
     */
    public void setDefaultPos(@android.support.annotation.IntRange(to = 0) int defaultPos) {
        this.defaultPos = defaultPos;
    }

    /**
     * 设置默认选中的年月
     */
    public void setDefaultPos(int year, int month) {
        // Converts a year and month into an offset from the list end, with 13 slots per earlier
        // year (12 months plus its year entry). A month or year later than now is ignored.
        Calendar calendar = Calendar.getInstance();
        int nowYear = calendar.get(Calendar.YEAR);
        int nowMonth = calendar.get(Calendar.MONTH);
        if (year > nowYear || (year == nowYear && month > nowMonth)) {
            logger.d("时间大于当前时间？？？？？");
            return;
        }
        if (month == -1 && year != -1) {
            if (nowYear == year) {
                setDefaultPos(-2);//全年
            } else {
                // Example with the current month March (2) and year nowYear - 1: detal 0 gives -(0
                // + 2 + 4) = -6, the entry after January of this year at -5.
                int detal = nowYear - year - 1;
                int pos = -(detal * 13 + nowMonth + 4);
                setDefaultPos(pos);// 全年
            }
        } else if (year != -1) {
            if (nowYear == year && nowMonth == month) {
                setDefaultPos(-3);//本月
            } else {
                // Example with March now and December of last year (11): -(13 + (2 - 11) + 3) =
                // -7, just before last year's entry at -6.
                int detal = nowYear - year;
                int pos = -(detal * 13 + (nowMonth - month) + 3);
                setDefaultPos(pos);
            }
        } else {
            setDefaultPos(-1);//合计
        }
    }

    /**
     * Returns the item nearest the centre, rounding down while between cells, or null before the
     * first layout or when the list is empty.
     */
    @Nullable
    public MonthItem getCurrentDate() {
        if (itemWidth <= 0) {
            return null;
        }
        int index = Math.max(0, Math.min(-scrollOffset / itemWidth, items.size() - 1));
        if (index < 0 || index >= items.size()) {
            return null;
        }
        return items.get(index);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        itemWidth = w / VISIBLE_COUNT;
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        // Any running animation is stopped and the offset is recomputed for the new width so the
        // selected item stays centred.
        scrollOffset = -Math.max(0, Math.min(selectedIndex, items.size() - 1)) * itemWidth;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Reused for the triangular selection marker on each draw to avoid allocating while drawing.
     */
    Path path = new Path();
    int markerSize;

    /**
     * Draws in three clip regions: the centre cell in focusColor, then the cells on its left, then
     * the cells on its right, all in textColor.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (items.size() == 0) {
            return;
        }
        int visibleWidth = getWidth(), visibleHeight = getHeight();
        int midX = (visibleWidth - itemWidth) >> 1;
        int minOffset = -scrollOffset;
        // currentIndex is the item at or left of the centre; delta, from 0 to itemWidth - 1, is
        // how far that item has moved left out of the centre cell.
        int currentIndex = Math.max(0, Math.min(minOffset / itemWidth, items.size() - 1));
        int delta = minOffset % itemWidth;

        // The marker is a triangle pointing up from the bottom edge at the horizontal centre, with
        // a short vertical line drawn above its tip.
        path.reset();
        path.moveTo(visibleWidth / 2, visibleHeight);
        path.lineTo(visibleWidth / 2 + markerSize, visibleHeight);
        path.lineTo(visibleWidth / 2, visibleHeight - markerSize);
        path.lineTo(visibleWidth / 2 - markerSize, visibleHeight);
        path.close();
        paint.setColor(focusColor);
        canvas.drawPath(path, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineWidth);
        canvas.drawLine(visibleWidth / 2, visibleHeight - markerSize + 1, visibleWidth / 2,
                visibleHeight - markerSize - markerSize, paint);

        paint.setColor(dividerColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setTextSize(textSize);

        paint.setColor(focusColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.save();
        canvas.clipRect(midX, 0, midX + itemWidth, visibleHeight);
        MonthItem dateTime = items.get(currentIndex);
        int r = (int) ((visibleHeight) - bottomMargin);
        // top is set below bottom here; drawText centres on the midpoint either way, so labels sit
        // centred in the band ending bottomMargin above the view's bottom edge.
        cellRect.set(midX - delta, r, midX - delta + itemWidth, r - itemHeight);
        paint.setStyle(Paint.Style.FILL);
        drawText(dateTime.label, canvas, cellRect, paint);

        // Inside the centre clip, the neighbour sliding in is drawn in textColor. Example with
        // width 500, itemWidth 100 and scrollOffset -250: item 2 shows from 200 to 250, and item 3
        // fills 250 to 300.
        if ((delta < 0 && currentIndex > 0)) {
            dateTime = items.get(currentIndex - 1);
            paint.setColor(textColor);
            cellRect.set(cellRect.left - itemWidth, r, cellRect.left, r - itemHeight);
            paint.setStyle(Paint.Style.FILL);
            drawText(dateTime.label, canvas, cellRect, paint);
        } else if ((delta > 0 && currentIndex < items.size() - 1)) {
            dateTime = items.get(currentIndex + 1);
            cellRect.set(cellRect.right, r, cellRect.right + itemWidth, r - itemHeight);
            paint.setColor(textColor);
            paint.setStyle(Paint.Style.FILL);
            drawText(dateTime.label, canvas, cellRect, paint);
        }
        canvas.restore();
        canvas.save();
        canvas.clipRect(getPaddingLeft(), 0, midX, visibleHeight);

        // Number of cells needed on each side to cover the view; with five cells across, (400 /
        // 200) + 1 = 3, so seven items are visited around currentIndex.
        int visibleBracket = (visibleWidth - itemWidth) / (itemWidth * 2) + 1;
        int startX = midX - itemWidth * visibleBracket - delta;
        paint.setTextSize(textSize);
        boolean clip = false;
        for (int i = 0, currentPos = currentIndex - visibleBracket;
             i < visibleBracket * 2 + 1; currentPos++, i++) {
            if (currentPos >= 0 && currentPos < items.size()) {
                int x = startX + itemWidth * i;
                dateTime = items.get(currentPos);
                cellRect.set(x, r, x + itemWidth, r - itemHeight);

                paint.setColor(textColor);
                paint.setStyle(Paint.Style.FILL);
                drawText(dateTime.label, canvas, cellRect, paint);
                // once past the center cell, switch the clip to the right side area
                if (!clip && x + itemWidth > midX) {
                    // Restoring and re-saving swaps the left-side clip for the right-side area, so
                    // no label is drawn twice over the center cell.
                    canvas.restore();
                    canvas.save();
                    canvas.clipRect(midX + itemWidth, 0, visibleWidth - getPaddingRight(), visibleHeight);
                    clip = true;
                }
            }
        }
        canvas.restore();
    }

    public MonthSelectListener getListener() {
        return listener;
    }

    public void setListener(MonthSelectListener listener) {
        this.listener = listener;
    }

    /**
     * A negative pos counts back from the last index, so with 10 items -1 becomes 8. With anim,
     * the selection is updated only after the scroll ends and computeScroll calls snapToItem.
     */
    public void setCurrentPos(int pos, boolean anim) {
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        if (pos < 0) {
            pos += items.size() - 1;
        }
        pos = Math.max(0, Math.min(pos, items.size() - 1));
        pos = -pos * itemWidth;
        if (anim) {
            scroller.startScroll(scrollOffset, 0, pos - scrollOffset, 0);
        } else {
            scrollOffset = pos;
            updateSelectedIndex();
        }
        postInvalidate();
    }

    /**
     * Requires a prior onSizeChanged, because itemWidth is the divisor.
     */
    public int getCurrentPos() {
        return -scrollOffset / itemWidth;
    }

    /**
     * The baseline is the rect's vertical midpoint minus half of (top + bottom) from the font
     * metrics, which centres the glyph box vertically whichever of top and bottom is larger.
     */
    protected void drawText(String text, Canvas canvas, RectF rect, Paint paint) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        canvas.drawText(text, rect.centerX(),
                rect.top + (rect.bottom - rect.top - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top, paint);
    }

    /**
     * Runs only when the finger is up and no animation is running; the resulting scroll ends in
     * another call here, which finds the offset aligned and updates the selection.
     */
    private void snapToItem() {
        if (!touching && scroller.isFinished() && items.size() != 0) {
            int minOffset = -itemWidth * items.size();
            // The result is how far the offset has gone past the cell boundary on its left, from 0
            // to itemWidth - 1, because -scrollOffset is never negative.
            int minPos = -scrollOffset % minOffset % itemWidth;
            if (minPos == 0) {
                updateSelectedIndex();
                return;
            }
            int halfItem = itemWidth >> 1;
            // Example with itemWidth 100: at -230, minPos 30 scrolls +30 back to item 2; at -270,
            // minPos becomes -30 and scrolls on to item 3.
            if (minPos > 0 && minPos <= halfItem) {
            } else if (minPos > halfItem) {
                minPos += -itemWidth;
            } else if (minPos >= 0 || minPos < -halfItem) {
                minPos += itemWidth;
            }
            scroller.startScroll(scrollOffset, 0, minPos, 0, SCROLL_DURATION);
            postInvalidate();
            return;
        }
    }

    /**
     * While the scroller runs, its position is copied into scrollOffset and another frame is
     * requested; when idle, snapToItem aligns the strip.
     */
    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollOffset = scroller.getCurrX();
            postInvalidate();
        } else {
            snapToItem();
        }
        super.computeScroll();
    }

    /**
     * Skipped during animation or before layout; the listener fires only when the centred index
     * actually changes.
     */
    void updateSelectedIndex() {
        if (!scroller.isFinished() || itemWidth <= 0) {
            return;
        }
        int index = -scrollOffset / itemWidth;
        if (selectedIndex != index) {
            selectedIndex = index;
            notifySelected();
        }
    }

    /**
     * The total entry reports year and month as -1, and a year entry reports month -1. Nothing is
     * sent while the view is hidden or disabled.
     */
    public void notifySelected() {
        if (listener == null || items == null || selectedIndex < 0 || selectedIndex > items.size() - 1 || getVisibility() != View.VISIBLE || !isEnabled()) {
            return;
        }
        MonthItem dateTime = items.get(selectedIndex);
        listener.onDateSelected(dateTime.year, dateTime.month);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // touching is cleared before the detector sees the release, so a snap can start when no
        // fling follows.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            finishTouch();
        }
        return gestureDetector.onTouchEvent(event);
    }

    public void finishTouch() {
        touching = false;
        if (scroller.isFinished()) {
            snapToItem();
        }
    }

    /**
     * Stops any running animation and asks the parent not to intercept, so this view can claim the
     * drag; returning true keeps the gesture's later events coming.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        touching = true;
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
            postInvalidate();
        }
        scrollDirection = 0;
        getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    /**
     * Turns the tap position into a cell offset from the centre. Example with width 500, itemWidth
     * 100 and an aligned strip: x 420 gives ceil(1.2) = 2 and x 150 gives ceil(-1.5) = -1, both
     * added to currentIndex and then animated to.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        float clickX = e.getX();
        int minOffset = -scrollOffset;
        int currentIndex = Math.max(0, Math.min(minOffset / itemWidth, items.size() - 1));
        int dy = minOffset % itemWidth;
        int index = (int) Math.ceil((clickX - (getWidth() >> 1) - (itemWidth >> 1) - dy) / itemWidth);
        index = Math.max(0, Math.min(items.size() - 1, currentIndex + index));
        setCurrentPos(index, true);
        return true;
    }

    /**
     * The first move decides ownership: mostly vertical motion, or a drag past either end of the
     * list, hands the whole gesture back to the parent.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
        if (scrollDirection == 0) {
            int pos = scrollOffset - (int) dx;
            boolean movingVertical = pos != -Math.max(0, Math.min(itemWidth * (items.size() - 1), -pos));
            if (Math.abs(dx) <= Math.abs(dy) || movingVertical) {
                getParent().requestDisallowInterceptTouchEvent(false);
                scrollDirection = -1;
                return false;
            } else {
                scrollDirection = 1;
            }
        } else if (scrollDirection == -1) {
            return false;
        }
        // dx is positive when the finger moves left, which lowers scrollOffset and moves towards
        // later items; the result is clamped to the valid range.
        scrollOffset -= (int) dx;
        scrollOffset = -Math.max(0, Math.min(itemWidth * (items.size() - 1), -scrollOffset));
        postInvalidate();
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    /**
     * A positive velocityX raises scrollOffset towards 0 and earlier items, and the fling is
     * bounded to the same range as dragging.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (scrollDirection == -1) {
            return false;
        }
        int minOffset = -itemWidth * (items.size() - 1);
        scroller.fling(scrollOffset, 0, (int) velocityX, 0, minOffset, 0, 0, 0);
        postInvalidate();
        return true;
    }

    /**
     * One entry in the list: a month entry has a month from 0 to 11, a year entry has month -1,
     * and the total entry has -1 for both fields.
     */
    public static class MonthItem {
        public final String label;
        public final int month;
        public final int year;

        public MonthItem(String label, int month, int year) {
            this.label = label;
            this.month = month;
            this.year = year;
        }


        @Override
        public String toString() {
            return "MDate{" + "y=" + year + ", m=" + month + ", t='" + label + '\'' + '}';
        }
    }

    /**
     * Receives the centred entry's year and month each time the selection changes, plus once after
     * each list rebuild.
     */
    public interface MonthSelectListener {
        void onDateSelected(int year, int month);
    }
}
