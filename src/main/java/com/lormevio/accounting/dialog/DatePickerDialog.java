/*
 * Shows a bottom dialog with three wheels for year, month and day, and reports the picked date
 * through DateSetListener when OK is tapped. The year wheel holds fifty two-digit labels, and a
 * year is its position plus startYear. The month wheel uses zero-based positions like
 * Calendar.MONTH, and a day is its position plus one. Changing year or month rebuilds the day list
 * for that month's length and refreshes the weekday label, while changing the day only refreshes
 * the weekday. The wheels start on today's date.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ui.WheelView;

import java.util.ArrayList;
import java.util.Calendar;

public class DatePickerDialog extends BottomDialog implements View.OnClickListener {

    /**
     * Year at wheel position 0; every year conversion adds or subtracts this, so with fifty
     * entries only 2001 to 2050 have a wheel position.
     */
    private final int startYear = 2001;
    private WheelView yearWheel;
    private WheelView monthWheel;
    private WheelView dayWheel;
    private TextView weekText;

    private DateSetListener listener;

    public DatePickerDialog(Context context, DateSetListener listener) {
        super(context);
        this.listener = listener;
        setContentView(R.layout.view_date_picker);
        if (getBehavior() != null) {
            getBehavior().setState(5);
        }
        yearWheel = (WheelView) findViewById(R.id.wheel_year);
        monthWheel = (WheelView) findViewById(R.id.wheel_month);
        dayWheel = (WheelView) findViewById(R.id.wheel_day);
        weekText = (TextView) findViewById(R.id.week_text);

        // 01, ... 50 (two-digit years from 2001)
        int yearCount = 50;
        ArrayList<String> years = new ArrayList<>(yearCount);
        // The label reduces to i with a leading zero below 10, so position 0 shows 01 for 2001 and
        // position 49 shows 50 for 2050.
        for (int i = 1; i <= yearCount; i++) {
            if (i < 10) {
                years.add(String.valueOf("0" + (startYear + i - 2001)));
            } else {
                years.add(String.valueOf(startYear + i - 2001));
            }
        }
        yearWheel.setWheelData(years);
        // 01,02,...12
        int monthCount = 12;
        ArrayList<String> months = new ArrayList<>(monthCount);
        for (int i = 1; i <= monthCount; i++) {
            months.add((i < 10 ? "0" : "") + i);
        }
        monthWheel.setWheelData(months);
        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
        // Runs before any select listener is attached, so setDate itself must rebuild the day list
        // and weekday here.
        setToday();

        yearWheel.setOnDateSelectListener(new WheelView.OnDateSelectListener() {
            @Override
            public void onDateSelected() {
                updateDayWheel();
                updateWeek();
            }
        });
        monthWheel.setOnDateSelectListener(new WheelView.OnDateSelectListener() {
            @Override
            public void onDateSelected() {
                updateDayWheel();
                updateWeek();
            }
        });
        dayWheel.setOnDateSelectListener(new WheelView.OnDateSelectListener() {
            @Override
            public void onDateSelected() {
                updateWeek();
            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        TextView titleText = (TextView) findViewById(R.id.title);
        titleText.setText(title);
    }

    private void setToday() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        setDate(year, month, day, false);
    }

    /**
     * Rebuilds the day wheel with 28 to 31 entries from the actual maximum of the selected month;
     * e.g. year position 23 and month position 1 (February 2024) give 29 entries.
     */
    private void updateDayWheel() {
        //根据年月更新天数
        Calendar calendar = Calendar.getInstance();

        int year = yearWheel.getCurrentPos() + startYear;
        int month = monthWheel.getCurrentPos();
        // Day 1 is set explicitly because getInstance holds today's date, and a leftover day such
        // as 31 would roll a shorter month into the next one.
        calendar.set(year, month, 1);

        int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        ArrayList<String> days = new ArrayList<>(maxDay);
        // 01,02,...28-31
        for (int i = 1; i <= maxDay; i++) {
            days.add((i < 10 ? "0" : "") + i);
        }
        dayWheel.setWheelData(days);
    }

    /**
     * Recomputes the weekday label from the three wheel positions with a fresh Calendar and the
     * week string array, which the index conversion below treats as seven entries starting on
     * Monday.
     */
    private void updateWeek() {
        int year = yearWheel.getCurrentPos() + startYear;
        int month = monthWheel.getCurrentPos();
        int day = dayWheel.getCurrentPos() + 1;
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        String[] weeks = getContext().getResources().getStringArray(R.array.week);
        int index = calendar.get(Calendar.DAY_OF_WEEK);
        // Sunday-first Calendar index to a Monday-first array index
        int i = (index + 5) % 7;
        weekText.setText(weeks[i]);
    }

    /**
     * Month is zero-based and day one-based. The day list must be rebuilt after year and month are
     * placed and before the day position is set, or a day such as 31 could be placed on a wheel
     * still holding a shorter month.
     */
    public void setDate(int year, int month, int day, boolean animate) {
        yearWheel.setCurrentPos(year - startYear, animate);
        monthWheel.setCurrentPos(month, animate);
        updateDayWheel();
        dayWheel.setCurrentPos(day - 1, animate);
        updateWeek();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                dismiss();
                break;
            case R.id.ok:
                // Converts positions back the same way setDate takes them, so positions 23, 1, 28
                // give 2024, 1 (February), 29.
                int year = yearWheel.getCurrentPos() + startYear;
                int month = monthWheel.getCurrentPos();
                int day = dayWheel.getCurrentPos() + 1;
                if (listener != null) {
                    listener.onDateSelected(year, month, day);
                }
                dismiss();
                break;
        }
    }

    /**
     * Receives the year, a zero-based month and the day of month; it is called only from OK, never
     * from close.
     */
    public interface DateSetListener {
        void onDateSelected(int year, int month, int day);
    }

}
