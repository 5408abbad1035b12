/*
 * Shows a bottom-sheet date picker with two tabs: a calendar that picks a whole day, and wheels
 * for month, day, hour and minute. setPickerType swaps the visible layout and re-initializes that
 * tab from the shared selectedDate, so switching tabs keeps the last chosen day. In the calendar
 * tab a tap on a day reports right away through DateTimeSelectListener and usually dismisses. The
 * wheel tab reports only when the complete button is pressed. The chosen tab is saved under
 * "SP_SEL_CALENDAR_TYPE" each time the user switches.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ui.CalendarPicker;
import com.lormevio.accounting.ui.WheelView;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.PrefUtils;
import com.g.a.SkinResources;
import com.g.a.SkinManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Dialog used as a time picker dialog.
 */
public class DateTimePickerDialog extends BottomDialog implements View.OnClickListener,
        CalendarPicker.CalendarListener {

    /**
     * Values passed to setPickerType. Anything other than CALENDAR_TYPE is treated as the
     * detailed-time tab.
     */
    public static final String CALENDAR_TYPE = "TYPE_CALENDAR";
    public static final String DETAIL_TIME_TYPE = "TYPE_DETAIL_TIME";

    private WheelView dateWheel;
    private WheelView monthWheel;
    private WheelView hourWheel;
    private WheelView minuteWheel;
    private TextView weekText;

    /**
     * Starts as the current moment. After that it holds only the picked day: the hour and minute
     * are never stored here.
     */
    private Date selectedDate = new Date();
    private CalendarPicker calendarPicker;
    private TextView monthTitle;

    private DateTimeSelectListener dateListener;
    private String pickerType;

    /**
     * Set just before switching to the calendar tab so the onDateSelected fired while that tab
     * initializes does not close the dialog.
     */
    private boolean pickingFromCalendar = false;
    private Context context;

    public DateTimePickerDialog(Context context, DateTimeSelectListener dateListener, String type) {
        super(context);

        this.context = context;
        this.dateListener = dateListener;
        pickerType = type;

        setContentView(R.layout.view_date_picker_dialog);

        if (getBehavior() != null) getBehavior().setState(5);
        setPickerType(pickerType);

        findViewById(R.id.type_calendar).setOnClickListener(this);
        findViewById(R.id.type_detail_time).setOnClickListener(this);
        findViewById(R.id.complete_select).setOnClickListener(this);
    }

    /**
     * Assigns the field before running the init method, because setDateTime, called from both init
     * paths, branches on pickerType. Only the wheel tab shows the complete button.
     */
    public void setPickerType(String pickerType) {
        this.pickerType = pickerType;

        if (CALENDAR_TYPE.equals(this.pickerType)) {
            applyTabStyle(CALENDAR_TYPE);
            findViewById(R.id.calendar_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.detail_time_layout).setVisibility(View.GONE);
            findViewById(R.id.complete_select).setVisibility(View.GONE);
            initCalendarView();
        } else {
            applyTabStyle(DETAIL_TIME_TYPE);
            findViewById(R.id.calendar_layout).setVisibility(View.GONE);
            findViewById(R.id.detail_time_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.complete_select).setVisibility(View.VISIBLE);
            initTimeWheels();
        }
    }

    private void initCalendarView() {
        calendarPicker = (CalendarPicker) findViewById(R.id.calendar);
        monthTitle = (TextView) findViewById(R.id.month_now);
        findViewById(R.id.month_before).setOnClickListener(this);
        findViewById(R.id.month_after).setOnClickListener(this);

        calendarPicker.setCalendarListener(this);
        calendarPicker.setShowNextMonthDays(false);
        calendarPicker.setShowPrevMonthDays(false);

        // The hour and minute are ignored in calendar mode. This marks selectedDate in the
        // calendar, which can fire onDateSelected.
        setDateTime(selectedDate, 0, 0);
        updateMonthTitle(selectedDate);
    }

    private void initTimeWheels() {
        monthWheel = (WheelView) findViewById(R.id.wheel_month);
        dateWheel = (WheelView) findViewById(R.id.wheel_date);
        hourWheel = (WheelView) findViewById(R.id.wheel_hour);
        minuteWheel = (WheelView) findViewById(R.id.wheel_minute);
        weekText = (TextView) findViewById(R.id.week_date);

        // With cycling turned off, scrolling past the newest month or the last allowed day cannot
        // wrap around to the start of the list.
        monthWheel.setAllowCycle(false);
        dateWheel.setAllowCycle(false);

        List<String> months = new ArrayList<>();
        final Calendar calendarStart = Calendar.getInstance();
        DateUtils.truncateToDay(calendarStart);
        calendarStart.set(2001, 0, 1);
        final Calendar calendarEnd = Calendar.getInstance();
        DateUtils.truncateToDay(calendarEnd);
        // The end is the first of next month. A month index of 12 rolls over into the next year,
        // so the loop below stops after the current month.
        calendarEnd.set(calendarEnd.get(Calendar.YEAR), calendarEnd.get(Calendar.MONTH) + 1, 1);
        // Builds one "yyyy年MM月" label per month, from the fixed start through the current month.
        // The last entry is always the current month.
        while (calendarStart.before(calendarEnd)) {
            months.add(DateUtils.formatDateWithPattern(calendarStart.getTime(), "yyyy年MM月"));
            calendarStart.add(Calendar.MONTH, 1);
        }

        monthWheel.setWheelData(months);
        // A new month rebuilds the day list, keeping the selected day where that month allows it.
        monthWheel.setOnDateSelectListener(new WheelView.OnDateSelectListener() {
            @Override
            public void onDateSelected() {
                String month = monthWheel.getCurrentText();
                String day = dateWheel.getCurrentText();
                populateDayWheel(month, day);
            }
        });

        dateWheel.setOnDateSelectListener(new WheelView.OnDateSelectListener() {
            @Override
            public void onDateSelected() {
                // The month and day labels joined together, such as "…年03月" + "15日", parse back
                // with the combined pattern.
                Date currentDate = DateUtils.parseDateWithPattern(monthWheel.getCurrentText()
                        .concat(dateWheel.getCurrentText()).trim(), "yyyy年MM月dd日");
                Calendar cal = Calendar.getInstance();
                cal.setTime(currentDate);
                updateWeekText(cal);
            }
        });

        // Null arguments make populateDayWheel use the last month, so the day wheel has data
        // before setDateTime positions it.
        populateDayWheel(null, null);
        List<String> hours = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            // Pads to two digits so the labels match the "%02d" strings that setDateTime looks up.
            hours.add(i > 9 ? (i + "") : ("0" + i));
        }
        hourWheel.setWheelData(hours);

        List<String> minutes = new ArrayList<>();
        for (int i = 0; i <= 59; i++) {
            minutes.add(i > 9 ? (i + "") : ("0" + i));
        }
        minuteWheel.setWheelData(minutes);

        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        // Opens the wheels on the selected day at the current hour and minute.
        setDateTime(selectedDate, hour, minute);
    }

    private void updateWeekText(Calendar calendar) {
        String weekStr = weekdayName(calendar);
        weekText.setText(weekStr);
    }

    /**
     * Lists days "01日" onward. For the current month the list stops at today so future days can't
     * be picked; for any other month it runs to the month's last day. The loop calls
     * updateWeekText on each pass, so weekText ends on the last day listed.
     */
    private void populateDayWheel(String month, String day) {
        List<String> days = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        if (TextUtils.isEmpty(month)) {
            List<String> months = monthWheel.getWheelData();
            month = months.get(months.size() - 1);
        }
        Date currentDate = DateUtils.parseDateWithPattern(month, "yyyy年MM月");
        calendar.setTime(currentDate);
        Calendar nowCalendar = Calendar.getInstance();
        int actualMax;
        if (isSameMonth(calendar, nowCalendar)) {
            actualMax = nowCalendar.get(Calendar.DATE);
        } else {
            actualMax = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        }
        for (int i = 1; i <= actualMax; i++) {
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), i);
            Date date = calendar.getTime();
            days.add(DateUtils.formatDateWithPattern(date, "dd日"));
            updateWeekText(calendar);
        }
        dateWheel.setWheelData(days);

        if (!TextUtils.isEmpty(day)) {
            // Takes the number before "日" and turns it into a zero-based position, clamping to the
            // last entry. For example, "31日" in a 30-day month gives actualMax 30 and position 29,
            // which is "30日".
            int dayValue = Integer.valueOf(day.substring(0, day.lastIndexOf("日")));
            dayValue = (dayValue > actualMax) ? (actualMax - 1) : (dayValue - 1);
            dateWheel.setCurrentPos(dayValue);
        }
    }

    private boolean isSameMonth(Calendar first, Calendar second) {
        return (first.get(Calendar.YEAR) == second.get(Calendar.YEAR) && first.get(Calendar.MONTH)
                == second.get(Calendar.MONTH));
    }

    private String weekdayName(Calendar calendar) {
        String weekday;
        // Any value outside the seven constants falls back to "周日".
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SATURDAY:
                weekday = "周六";
                break;
            case Calendar.MONDAY:
                weekday = "周一";
                break;
            case Calendar.TUESDAY:
                weekday = "周二";
                break;
            case Calendar.WEDNESDAY:
                weekday = "周三";
                break;
            case Calendar.THURSDAY:
                weekday = "周四";
                break;
            case Calendar.FRIDAY:
                weekday = "周五";
                break;
            case Calendar.SUNDAY:
                weekday = "周日";
                break;
            default:
                weekday = "周日";
        }
        return weekday;
    }

    /**
     * A null date is ignored. In wheel mode the date is turned into the exact label strings the
     * wheels hold and each wheel is positioned by text: month and day without animation, hour and
     * minute with it. The matching view must have been set up by setPickerType first, because the
     * wheels and calendarPicker are assigned only there.
     */
    public void setDateTime(Date date, int hour, int minute) {
        if (date == null) return;

        if (CALENDAR_TYPE.equals(pickerType)) {
            calendarPicker.setUserPickedDate(date, true);
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            String month = DateUtils.formatDateWithPattern(cal.getTime(), "yyyy年MM月");
            String day = DateUtils.formatDateWithPattern(cal.getTime(), "dd日");
            String hourStr = String.format(Locale.getDefault(), "%02d", cal.get(Calendar.HOUR_OF_DAY));
            String minuteStr = String.format(Locale.getDefault(), "%02d", cal.get(Calendar.MINUTE));
            monthWheel.setCurrentPos(month, false);
            dateWheel.setCurrentPos(day, false);
            hourWheel.setCurrentPos(hourStr, true);
            minuteWheel.setCurrentPos(minuteStr, true);
        }
        selectedDate = date;
    }

    /**
     * Moves the calendar to the date's month and sets the title. Calendar.MONTH is zero-based,
     * hence the +1, so a March date gives 3 and a title ending "03月".
     */
    private void updateMonthTitle(Date date) {
        if (date == null) return;

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int month = cal.get(Calendar.MONTH) + 1;
        int year = cal.get(Calendar.YEAR);
        calendarPicker.setShowMonth(year, month);
        monthTitle.setText(String.format(Locale.CHINA, "%d年%02d月", year, month));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.month_before:
                calendarPicker.showPrevMonth();
                break;
            case R.id.month_after:
                calendarPicker.showNextMonth();
                break;
            case R.id.type_calendar:
                // Keeps the next onDateSelected call from dismissing the dialog.
                pickingFromCalendar = true;
                setPickerType(CALENDAR_TYPE);
                // The choice is saved only when the user taps a tab, not when setPickerType is
                // called from code.
                PrefUtils.putString(context, "SP_SEL_CALENDAR_TYPE", CALENDAR_TYPE);
                EventTracker.onEvent(getContext(), "add_record_calendar", "记一笔时间--年月日");
                break;
            case R.id.type_detail_time:
                setPickerType(DETAIL_TIME_TYPE);
                PrefUtils.putString(context, "SP_SEL_CALENDAR_TYPE", DETAIL_TIME_TYPE);
                EventTracker.onEvent(getContext(), "add_record_detail_time", "记一笔时间--年月日时分");
                break;
            case R.id.complete_select:
                confirmSelection();
                break;
            default:
                break;
        }
    }

    @Override
    public void onMonthChanged(int year, int month) {
        monthTitle.setText(String.format(Locale.CHINA, "%d年%02d月", year, month));
    }

    @Override
    public void onDateSelected(int year, int month, int day) {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        DateUtils.truncateToDay(now);
        Calendar cal = Calendar.getInstance();
        DateUtils.truncateToDay(cal);
        cal.set(year, month - 1, day);
        if (dateListener != null) {
            if (cal.getTime().equals(now.getTime())) {
                dateListener.onDateTimeSelected(cal.getTime(), hour, minute);
            } else {
                dateListener.onDateTimeSelected(cal.getTime(), 23, 59);
            }
        }
        selectedDate = cal.getTime();
        // Closes the dialog on a user's tap. During a tab switch the flag keeps it open, and it is
        // cleared only while the dialog is showing.
        if (!pickingFromCalendar) {
            dismiss();
        }
        if (isShowing()) {
            pickingFromCalendar = false;
        }
    }

    /**
     * Reads back the wheel labels: "07" and "05" become hour 7 and minute 5. The listener gets the
     * day at midnight plus the separate hour and minute.
     */
    private void confirmSelection() {
        Date currentDate = DateUtils.parseDateWithPattern(monthWheel.getCurrentText()
                .concat(dateWheel.getCurrentText()).trim(), "yyyy年MM月dd日");
        int hour = Integer.valueOf(hourWheel.getCurrentText());
        int minute = Integer.valueOf(minuteWheel.getCurrentText());
        if (dateListener != null) {
            dateListener.onDateTimeSelected(currentDate, hour, minute);
        }
        selectedDate = currentDate;
        dismiss();
    }

    /**
     * calendarPicker is assigned only in initCalendarView, so call this after the calendar tab has
     * been set up.
     */
    public void setFutureDaysDisabled(boolean disabled) {
        calendarPicker.setDisableFutureDays(disabled);
    }

    /**
     * The selected tab gets the third text color and the "sel" background, the other tab the
     * second color and the "nor" background. The calendar tab uses the left drawables and the
     * detail tab the right ones, all looked up by name from the current skin.
     */
    private void applyTabStyle(String which) {
        TextView typeCalendar = (TextView) findViewById(R.id.type_calendar);
        TextView typeDetail = (TextView) findViewById(R.id.type_detail_time);

        SkinResources skinResources = SkinManager.getInstance().getResources();
        int skinColorThird = skinResources.getColor("skin_color_text_third");
        int skinColorSecond = skinResources.getColor("skin_color_text_second");
        Drawable skinNorLeft = skinResources.getDrawable("skin_bg_title_tab_left_nor");
        Drawable skinSelLeft = skinResources.getDrawable("skin_bg_title_tab_left_sel");
        Drawable skinNorRight = skinResources.getDrawable("skin_bg_title_tab_right_nor");
        Drawable skinSelRight = skinResources.getDrawable("skin_bg_title_tab_right_sel");

        if (which.equals(CALENDAR_TYPE)) {
            typeCalendar.setTextColor(skinColorThird);
            typeDetail.setTextColor(skinColorSecond);

            typeCalendar.setBackgroundDrawable(skinSelLeft);
            typeDetail.setBackgroundDrawable(skinNorRight);
        } else {
            typeCalendar.setTextColor(skinColorSecond);
            typeDetail.setTextColor(skinColorThird);

            typeCalendar.setBackgroundDrawable(skinNorLeft);
            typeDetail.setBackgroundDrawable(skinSelRight);
        }
    }

    /**
     * listener called when user picked month day
     */
    public interface DateTimeSelectListener {
        /**
         * The date carries the day. In calendar mode the hour and minute are the current time for
         * today and 23:59 for other days; in wheel mode they are the wheel values.
         */
        void onDateTimeSelected(Date date, int hour, int minute);
    }
}
