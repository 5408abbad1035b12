/*
 * Bottom-sheet chooser for a budget cycle of week, month or year, numbered 0, 1 and 2. Tapping a
 * row checks only that row, reports its number to the listener and dismisses the dialog.
 * setSelectedCycle shows an existing choice without notifying anyone. Touching outside the sheet
 * cancels the dialog.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.lormevio.accounting.R;

public class BudgetCycleDialog extends BottomDialog implements View.OnClickListener {

    private OnCycleSelectedListener listener;
    /**
     * The three check marks are the only record of the choice; the dialog keeps no field for the
     * selected cycle.
     */
    private ImageView weekCheck;
    private ImageView monthCheck;
    private ImageView yearCheck;

    public BudgetCycleDialog(Context context, OnCycleSelectedListener listener) {
        super(context);
        this.listener = listener;
        setContentView(R.layout.view_budget_cycle_dialog);
        setCanceledOnTouchOutside(true);

        findViewById(R.id.ll_week).setOnClickListener(this);
        findViewById(R.id.ll_month).setOnClickListener(this);
        findViewById(R.id.ll_year).setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(this);

        weekCheck = (ImageView) findViewById(R.id.week_ok);
        monthCheck = (ImageView) findViewById(R.id.month_ok);
        yearCheck = (ImageView) findViewById(R.id.year_ok);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each branch leaves exactly one of the three check marks visible. Each also calls the
            // listener without a null check, so the constructor must receive a non-null listener.
            case R.id.ll_week: {
                weekCheck.setVisibility(View.VISIBLE);
                monthCheck.setVisibility(View.GONE);
                yearCheck.setVisibility(View.GONE);
                listener.onCycleSelected(0);
                dismiss();
                break;
            }
            case R.id.ll_month: {
                weekCheck.setVisibility(View.GONE);
                monthCheck.setVisibility(View.VISIBLE);
                yearCheck.setVisibility(View.GONE);
                listener.onCycleSelected(1);
                dismiss();
                break;
            }
            case R.id.ll_year: {
                weekCheck.setVisibility(View.GONE);
                monthCheck.setVisibility(View.GONE);
                yearCheck.setVisibility(View.VISIBLE);
                listener.onCycleSelected(2);
                dismiss();
                break;
            }
            case R.id.close: {
                dismiss();
                break;
            }
            default:
                break;
        }
    }

    public void setSelectedCycle(int cycle) {
        // Any value other than 0 or 1, such as 2 or -1, checks the year row.
        if (cycle == 0) {
            weekCheck.setVisibility(View.VISIBLE);
            monthCheck.setVisibility(View.GONE);
            yearCheck.setVisibility(View.GONE);
        } else if (cycle == 1) {
            weekCheck.setVisibility(View.GONE);
            monthCheck.setVisibility(View.VISIBLE);
            yearCheck.setVisibility(View.GONE);
        } else {
            weekCheck.setVisibility(View.GONE);
            monthCheck.setVisibility(View.GONE);
            yearCheck.setVisibility(View.VISIBLE);
        }
    }

    public interface OnCycleSelectedListener {
        void onCycleSelected(int selectedCycle);
    }
}
