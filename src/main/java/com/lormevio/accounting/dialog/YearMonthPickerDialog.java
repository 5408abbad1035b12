/*
 * Bottom dialog with a year wheel and a month wheel that reports the chosen year and a zero-based
 * month to OnMonthPickedListener on OK. Positions map to values by offset: year position p means
 * baseYear plus p, and month position m means zero-based month m. Both wheels start at the current
 * year and month unless setDate moves them. Close dismisses without a callback.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ui.WheelView;

import java.util.ArrayList;
import java.util.Calendar;

public class YearMonthPickerDialog extends BottomDialog implements View.OnClickListener {
    private WheelView yearWheel;
    private WheelView monthWheel;
    private final int baseYear = 2001;
    private OnMonthPickedListener listener;

    public YearMonthPickerDialog(Context context, OnMonthPickedListener listener) {
        super(context);
        this.listener = listener;
        setContentView(R.layout.view_month_picker);
        if (getBehavior() != null) {
            getBehavior().setState(5);
        }
        yearWheel = (WheelView) findViewById(R.id.wheel_year);
        monthWheel = (WheelView) findViewById(R.id.wheel_month);

        ArrayList<String> yearList = new ArrayList<>(50);
        // Fills 50 labels, "01" to "09" and then "10" to "50"; the baseYear terms cancel out.
        // Label p+1 sits at position p, which is read back as baseYear + p, so position 9 shows
        // "10" and gives 2010.
        for (int i = 1; i <= 50; i++) {
            if (i < 10) {
                yearList.add(String.valueOf(("0" + (baseYear + i - baseYear))));
            } else {
                yearList.add(String.valueOf(baseYear + i - baseYear));
            }
        }
        yearWheel.setWheelData(yearList);
        ArrayList<String> monthList = new ArrayList<>(12);
        for (int i = 1; i <= 12; i++) {
            monthList.add(String.valueOf(i));
        }
        monthWheel.setWheelData(monthList);
        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
        initCurrentPosition();
    }

    public void setTitleText(String titleText) {
        ((TextView) findViewById(R.id.title)).setText(titleText);
    }

    private void initCurrentPosition() {
        Calendar currentDate = Calendar.getInstance();
        // Calendar.MONTH is already zero-based, so it is the wheel position directly.
        int initYear = currentDate.get(Calendar.YEAR) - baseYear;
        int initMonth = currentDate.get(Calendar.MONTH);
        yearWheel.setCurrentPos(initYear, true);
        monthWheel.setCurrentPos(initMonth, true);
    }

    /**
     * Takes a full year and a zero-based month, so (2010, 2) selects the labels "10" and "3".
     */
    public void setDate(int year,int month){
        yearWheel.setCurrentPos(year-baseYear,true);
        monthWheel.setCurrentPos(month,true);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                dismiss();
                break;
            case R.id.ok:
                int year = yearWheel.getCurrentPos() + baseYear;
                // Month labels are one-based, so label "3" gives 2, matching Calendar's zero-based
                // months.
                int month = Integer.valueOf(monthWheel.getCurrentText()) - 1;
                if (listener != null) {
                    listener.onMonthPicked(year, month);
                }
                dismiss();
                break;
        }
    }

    public interface OnMonthPickedListener {
        void onMonthPicked(int year, int month);
    }
}
