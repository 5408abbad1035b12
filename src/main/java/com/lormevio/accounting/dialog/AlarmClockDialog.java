/*
 * Bottom-sheet time picker with two wheels: hours labelled 00 to 23 and minutes labelled 00 to 59,
 * so each wheel's position equals the number it shows. The dialog opens set to 08:00, and setTime
 * can move both wheels later. Tapping ok reads both positions, hands them to the listener and
 * dismisses the dialog; tapping close only dismisses it.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ui.WheelView;

import java.util.ArrayList;

public class AlarmClockDialog extends BottomDialog implements View.OnClickListener {
    private WheelView hourWheel;
    private WheelView minuteWheel;
    private OnTimeSetListener listener;

    public AlarmClockDialog(Context context, OnTimeSetListener listener) {
        super(context);
        this.listener = listener;
        setContentView(R.layout.view_alarm_clock);

        // starts hidden; BottomDialog.show() brings a hidden sheet back up
        if (getBehavior() != null) {
            getBehavior().setState(BottomSheetBehavior.STATE_HIDDEN);
        }

        hourWheel = (WheelView) findViewById(R.id.dayHour);
        minuteWheel = (WheelView) findViewById(R.id.dayMinute);

        // Each label sits at the index of its own value, so index 7 holds "07". This is what lets
        // onClick read wheel positions directly as the hour and minute.
        ArrayList<String> hours = new ArrayList<>(24);
        for (int i = 0; i < 24; i++) {
            hours.add((i < 10 ? "0" : "") + i);
        }

        hourWheel.setWheelData(hours);

        ArrayList<String> minutes = new ArrayList<>(60);
        for (int i = 0; i < 60; i++) {
            minutes.add((i < 10 ? "0" : "") + i);
        }

        minuteWheel.setWheelData(minutes);
        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);

        // The default selection is 08:00, set without animation.
        setTime(8, 0, false);
    }

    @Override
    public void setTitle(CharSequence title) {
        ((TextView) findViewById(R.id.title)).setText(title);
    }

    /**
     * The hour and minute are used unchanged as wheel positions, so they must lie within 0 to 23
     * and 0 to 59. The smooth flag is passed through to both wheels.
     */
    public void setTime(int hour, int minute, boolean smooth) {
        hourWheel.setCurrentPos(hour, smooth);
        minuteWheel.setCurrentPos(minute, smooth);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok: {
                int hour = hourWheel.getCurrentPos();
                int min = minuteWheel.getCurrentPos();

                // A null listener is allowed, and the dialog still closes.
                if (listener != null) {
                    listener.onTimeSet(hour, min);
                }

                dismiss();
                break;
            }
            case R.id.close: {
                dismiss();
                break;
            }
        }
    }

    public interface OnTimeSetListener {
        void onTimeSet(int hour, int minute);
    }
}
