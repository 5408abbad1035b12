/*
 * Bottom dialog with one wheel for picking either a day of the month or a weekday, depending on
 * the type passed in. Type 1 fills the wheel with 28 day labels plus a last-day-of-month entry;
 * any other type uses the weekday names from resources. OK reports the wheel position as a
 * one-based number through the listener and then dismisses; close only dismisses.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ui.WheelView;

import java.util.ArrayList;
import java.util.Arrays;

public class WeekMonthPickerDialog extends BottomDialog implements View.OnClickListener {
    private WheelView dayWheel;
    private ArrayList<String> dayList;
    private String[] weekNames;
    private OnWeekMonthPickListener listener;
    private int type;

    public WeekMonthPickerDialog(Context context, OnWeekMonthPickListener listener, int type) {
        super(context);
        this.listener = listener;
        this.type = type;
        setContentView(R.layout.view_end_date_week_month_picker);
        dayWheel = findViewById(R.id.wheel_day);
        if (type == 1) {
            dayList = new ArrayList<>(29);
            for (int i = 1; i <= 28; i++) {
                // Pads single digits with a leading zero, e.g. 5 becomes 05 before the day suffix.
                dayList.add((i > 9 ? "" : "0") + i + "日");
            }
            dayList.add("每月最后一天");
            dayWheel.setWheelData(dayList);
        } else {
            weekNames = context.getResources().getStringArray(R.array.week);
            dayWheel.setWheelData(Arrays.asList(weekNames));
        }

        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
    }

    /**
     * Takes a zero-based wheel index and clamps values past the end to the last entry. For
     * example, 30 in monthly mode selects index 28, the last-day entry; negative values pass
     * through unchanged.
     */
    public void setDay(int day) {
        if (day >= dayWheel.getWheelData().size()) {
            dayWheel.setCurrentPos(dayWheel.getWheelData().size() - 1);
        } else {
            dayWheel.setCurrentPos(day);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                dismiss();
                break;
            case R.id.ok:
                if (listener != null) {
                    if (type == 1) {
                        // Index 27 gives day 28 and false; index 28, the last-day entry, gives 29
                        // and true.
                        int pos = dayWheel.getCurrentPos() + 1;
                        boolean isLastDay = pos == dayWheel.getWheelData().size();
                        listener.onDaySelected(pos, isLastDay);
                    } else {
                        listener.onWeekSelected(dayWheel.getCurrentPos() + 1);
                    }
                }
                dismiss();
                break;
        }
    }

    public interface OnWeekMonthPickListener {

        void onWeekSelected(int week);

        void onDaySelected(int day, boolean last);
    }
}
