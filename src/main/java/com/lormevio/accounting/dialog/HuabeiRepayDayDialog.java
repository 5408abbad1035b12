/*
 * Bottom dialog with two repayment-day rows, each with its own check image. Tapping a row shows
 * its check, hides the other, reports that row's view id to the OnDaySelectedListener and closes
 * the dialog, while the close button only dismisses. Call setSelectedDay before showing to mark
 * the current choice.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.lormevio.accounting.R;

public class HuabeiRepayDayDialog extends BottomDialog implements View.OnClickListener {

    private ImageView dayOneCheck;
    private ImageView dayTwoCheck;
    /**
     * onClick calls this without a null check, so setListener must be given a listener before
     * either row can be tapped.
     */
    public OnDaySelectedListener listener;

    public HuabeiRepayDayDialog(Context context) {
        super(context);
        setContentView(R.layout.view_huabei_repayday_dialog);
        setCanceledOnTouchOutside(true);
        findViewById(R.id.ll_day_one).setOnClickListener(this);
        findViewById(R.id.ll_day_two).setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(this);
        dayOneCheck = (ImageView) findViewById(R.id.iv_ok1);
        dayTwoCheck = (ImageView) findViewById(R.id.iv_ok2);
    }

    public void setListener(OnDaySelectedListener listener) {
        this.listener = listener;
    }

    public interface OnDaySelectedListener {
        /**
         * Receives the view id of the tapped row (R.id.ll_day_one or R.id.ll_day_two), not a day
         * number.
         */
        void onDaySelected(int selectId);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                dismiss();
                break;
            case R.id.ll_day_one:
                dayOneCheck.setVisibility(View.VISIBLE);
                dayTwoCheck.setVisibility(View.GONE);
                listener.onDaySelected(R.id.ll_day_one);
                dismiss();
                break;
            case R.id.ll_day_two:
                dayTwoCheck.setVisibility(View.VISIBLE);
                dayOneCheck.setVisibility(View.GONE);
                listener.onDaySelected(R.id.ll_day_two);
                dismiss();
                break;
        }
    }

    /**
     * A value of 9 checks the first row, and any other value, such as 0 or 20, checks the second,
     * so exactly one check is visible afterwards.
     */
    public void setSelectedDay(int repayday) {
        dayOneCheck.setVisibility(repayday == 9 ? View.VISIBLE : View.GONE);
        dayTwoCheck.setVisibility(repayday == 9 ? View.GONE : View.VISIBLE);
    }
}
