package com.lormevio.accounting.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Picks the weekdays a reminder repeats on: one check box per day, index 0 for Monday to 6 for
 * Sunday; "确定" hands the checked days to the listener.
 */
public class CyclePickerDialog extends BottomDialog {
    /**
     * The array index is the weekday value passed on: 0 for Monday through 6 for Sunday.
     * Reordering this array changes the stored days.
     */
    private static final String[] DAYS = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};
    private final CheckBox[] boxes = new CheckBox[DAYS.length];

    public CyclePickerDialog(Context context, final CycleSelectListener listener) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        // 16dp in pixels; for example, density 2.0 gives 32 px. Vertical padding is half that.
        int pad = (int) (16 * density);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad / 2, pad, pad / 2);
        for (int i = 0; i < DAYS.length; i++) {
            boxes[i] = new CheckBox(context);
            boxes[i].setText(DAYS[i]);
            content.addView(boxes[i]);
        }
        TextView ok = new TextView(context);
        ok.setText("确定");
        ok.setGravity(Gravity.CENTER);
        ok.setPadding(pad, pad, pad, pad);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When no box is checked, the set is empty and the listener is still called.
                Set<Integer> days = new HashSet<>();
                for (int i = 0; i < boxes.length; i++) {
                    if (boxes[i].isChecked()) {
                        days.add(i);
                    }
                }
                // The listener may be null; the dialog is dismissed either way.
                if (listener != null) {
                    listener.onCycleSet(days);
                }
                dismiss();
            }
        });
        content.addView(ok);
        setContentView(content);
    }

    public void setSelectedDays(List<Integer> days) {
        for (int i = 0; i < boxes.length; i++) {
            // A null list unchecks every box. Values outside 0 to 6 match no box and are ignored.
            boxes[i].setChecked(days != null && days.contains(i));
        }
    }

    public interface CycleSelectListener {
        void onCycleSet(Set<Integer> selectedDays);
    }
}
