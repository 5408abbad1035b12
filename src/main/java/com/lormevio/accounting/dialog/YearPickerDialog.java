/*
 * Bottom dialog with a month wheel and a day wheel for picking a day in the year. Changing the
 * month rebuilds the day list for that month in the current calendar year. February's list ends
 * with a month-end entry in place of its last numbered day. OK reports a one-based month and day,
 * plus a flag for that month-end entry, and then dismisses.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ui.WheelView;

import java.util.ArrayList;
import java.util.Calendar;

public class YearPickerDialog extends BottomDialog implements View.OnClickListener {

    private WheelView monthWheel;
    private WheelView dayWheel;
    private OnYearPickListener listener;

    public YearPickerDialog(Context context, OnYearPickListener listener) {
        super(context);
        this.listener = listener;
        setContentView(R.layout.view_end_date_year_picker);
        if (getBehavior() != null) {
            getBehavior().setState(5);
        }
        monthWheel = findViewById(R.id.wheel_month);
        dayWheel = findViewById(R.id.wheel_day);
        ArrayList<String> months = new ArrayList<>(12);
        for (int i = 0; i < 12; i++) {
            int index = i + 1;
            months.add((index < 10 ? "0" : "") + String.valueOf(index) + "月");
        }
        monthWheel.setWheelData(months);
        updateDays();
        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
        monthWheel.setOnDateSelectListener(new WheelView.OnDateSelectListener() {
            @Override
            public void onDateSelected() {
                updateDays();
            }
        });
    }

    /**
     * Both arguments are zero-based wheel indexes, matching the plus-one applied in onClick.
     */
    public void setPosition(int month, int day) {
        monthWheel.setCurrentPos(month);
        dayWheel.setCurrentPos(day);
    }

    private void updateDays() {
        Calendar cal = Calendar.getInstance();
        // The wheel index is zero-based like Calendar months. The day is pinned to 1 so the month
        // cannot roll over when the date would be past the target month's length.
        cal.set(cal.get(Calendar.YEAR), monthWheel.getCurrentPos(), 1);
        int month = monthWheel.getCurrentPos() + 1;
        int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        // February drops its last numbered day here and gets the month-end label below. A leap
        // year gives 28 numbers plus month-end; other years give 27 plus month-end.
        if (month == 2) {
            maxDay -= 1;
        }
        ArrayList<String> days = new ArrayList<>();
        for (int i = 1; i <= maxDay; i++) {
            days.add((i < 10 ? "0" : "") + String.valueOf(i) + "日");
        }
        if (month == 2) {
            days.add("月末");
        }
        dayWheel.setWheelData(days);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                dismiss();
                break;
            case R.id.ok:
                int selectedMonth = monthWheel.getCurrentPos() + 1;
                int selectedDay = dayWheel.getCurrentPos() + 1;
                // The month-end entry is always last, so its one-based day equals the real last
                // day: 28 in common years and 29 in leap years.
                boolean isFebLast = selectedMonth == 2 && selectedDay == dayWheel.getWheelData().size();
                if (listener != null) {
                    listener.onDateSelected(selectedMonth, selectedDay, isFebLast);
                }
                dismiss();
                break;
        }
    }

    public interface OnYearPickListener {
        void onDateSelected(int month, int day, boolean isFebLastDay);
    }
}
