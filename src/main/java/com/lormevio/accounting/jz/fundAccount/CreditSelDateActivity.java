package com.lormevio.accounting.jz.fundAccount;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.DatePicker;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.jz.BaseActivity;

import java.util.Calendar;

/**
 * Picks the date of a card repayment (CreditRefundActivity) or instalment (InstallmentActivity).
 * The date starts at the given selection, or else at the repayment month, and can't pass the limit
 * time; it goes back as "RESULT_REFUND_DATE".
 */
public class CreditSelDateActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Keys for createIntent's extras. The result goes back under the separate key
     * "RESULT_REFUND_DATE".
     */
    private static final String EXTRA_CREDIT_EXTRA = "PARAM_CREDIT_EXTRA";
    private static final String EXTRA_MONTH = "PARAM_MONTH";
    private static final String EXTRA_SELECTED = "PARAM_SELECTED";
    private static final String EXTRA_IS_REFUND = "PARAM_IS_REFUND";
    private static final String EXTRA_LIMIT = "PARAM_LIMIT";

    public static Intent createIntent(Context context, CreditExtra creditExtra, long month, long selected,
                                      boolean isRefund, long limit) {
        Intent intent = new Intent(context, CreditSelDateActivity.class);
        intent.putExtra(EXTRA_CREDIT_EXTRA, creditExtra);
        intent.putExtra(EXTRA_MONTH, month);
        intent.putExtra(EXTRA_SELECTED, selected);
        intent.putExtra(EXTRA_IS_REFUND, isRefund);
        intent.putExtra(EXTRA_LIMIT, limit);
        return intent;
    }

    /**
     * Same intent as createIntent.
     */
    public static Intent getStartIntent(Context context, CreditExtra creditExtra, long month, long selected,
                                        boolean isRefund, long limit) {
        return createIntent(context, creditExtra, month, selected, isRefund, limit);
    }

    private DatePicker datePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_sel_date);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(getIntent().getBooleanExtra(EXTRA_IS_REFUND, false) ? "选择还款日期" : "选择日期");
        datePicker = (DatePicker) findViewById(R.id.credit_date_picker);
        // A limit of 0 or below, or an absent one, sets no maximum date.
        long limit = getIntent().getLongExtra(EXTRA_LIMIT, 0);
        if (limit > 0) datePicker.setMaxDate(limit);
        long selected = getIntent().getLongExtra(EXTRA_SELECTED, 0);
        // A positive selection wins. Otherwise the month extra is used, and the current time only
        // when that extra is absent. For example, selected 0 with a month given opens at the
        // month.
        long start = selected > 0 ? selected : getIntent().getLongExtra(EXTRA_MONTH, System.currentTimeMillis());
        // The start is clamped to the limit, so the picker never opens on a date past its maximum.
        if (limit > 0 && start > limit) start = limit;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(start);
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        findViewById(R.id.credit_date_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the time fields, so the result is midnight of the chosen day in the
        // default time zone, with no carry-over of the current time.
        calendar.clear();
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        Intent data = new Intent();
        data.putExtra("RESULT_REFUND_DATE", calendar.getTimeInMillis());
        setResult(RESULT_OK, data);
        finish();
    }
}
