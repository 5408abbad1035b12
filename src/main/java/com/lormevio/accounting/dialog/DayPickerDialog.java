/*
 * Shows a bottom-sheet picker with one wheel of zero-padded day numbers. populateDays must fill
 * the wheel before selectDay or OK is used. Wheel positions are zero-based and days one-based, so
 * selectDay subtracts one and OK adds one before calling DaySelectListener and dismissing. Close
 * only dismisses.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ui.WheelView;

import java.util.ArrayList;
import java.util.List;

/**
 * Picker to pick a day of the month
 */
public class DayPickerDialog extends BottomDialog implements View.OnClickListener {

    private WheelView dayWheel;
    private DaySelectListener listener;

    public DayPickerDialog(Context context) {
        super(context);

        setContentView(R.layout.view_credit_bill_date_picker);

        if(getBehavior() != null) {
            getBehavior().setState(5);
        }
        dayWheel = (WheelView) findViewById(R.id.day_wheel);
        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
    }

    /**
     * Writes to the layout's own title view instead of calling the Dialog implementation.
     */
    @Override
    public void setTitle(CharSequence title){
        ((TextView)findViewById(R.id.title)).setText(title);
    }

    /**
     * maxDay 28 gives "01" to "28". Zero or a negative value leaves the wheel empty.
     */
    public void populateDays(int maxDay) {
        List<String> days = new ArrayList<>(maxDay);
        for (int i = 1; i <= maxDay; i++) {
            days.add((i < 10 ? "0" : "") + i);
        }
        dayWheel.setWheelData(days);
    }

    public void setDaySelectListener(DaySelectListener listener) {
        this.listener = listener;
    }

    public void selectDay(int day, boolean anime) {
        dayWheel.setCurrentPos(day - 1, anime);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.close) {
            dismiss();

        } else if (id == R.id.ok) {
            // A zero-based position, so position 14 is reported as day 15.
            int day = dayWheel.getCurrentPos();
            if (listener != null) {
                listener.onDaySelected(day + 1);
            }
            dismiss();
        }
    }

    public interface DaySelectListener {
        void onDaySelected(int day);
    }
}
