/*
 * Records one repayment against a loan or debt. onCreate starts three independent loads: the loan,
 * the visible fund accounts and, if a charge id was passed, the charge being edited. They can
 * finish in any order and each fills fields of the activity. The date and account dialogs write
 * the chosen values back through the listener callbacks, and refreshViews shows the current
 * fields. save() validates the amount and account, then either updates the loaded charge or
 * settles a new record on the loan. On success it posts a LoanOwedEvent, requests a delayed sync
 * and closes the screen.
 */
package com.lormevio.accounting.jz.loanOwed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.event.LoanOwedEvent;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Optional;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Records money received back on a loan (type 0, 收款) or paid back on a debt (other types, 还款),
 * with optional interest, into a chosen fund account; with a charge id it edits that record.
 */
public class ReceiveRefundMoneyActivity extends BaseActivity implements View.OnClickListener,
        FundAccountDialog.FundAccountSelectListener, DatePickerDialog.DateSetListener {

    /**
     * Intent keys written by newIntent and read back in onCreate; the charge id extra may hold
     * null.
     */
    private static final String EXTRA_LOAN_ID = "PARAM_LOAN_ID";
    private static final String EXTRA_TYPE = "PARAM_TYPE";
    private static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";

    /**
     * Filled by the async load; save() returns without doing anything while it is still null.
     */
    private LoanOwed loanOwed;
    /**
     * Non-null only when an existing charge was found; save() uses it to choose between update and
     * settle.
     */
    private UserCharge charge;
    /**
     * Stays null until the user picks an account or the edited charge supplies one, and save()
     * refuses to run while it is null.
     */
    private FundAccount fundAccount;
    /**
     * Starts at the beginning of today, so a date the user never touches still carries no time of
     * day.
     */
    private Date date = DateUtils.getTodayStart().getTime();
    private FundAccountDialog fundDialog;
    private DatePickerDialog datePicker;

    /**
     * A type of 0 titles the screen for receiving money and any other value for paying back; a
     * null or empty chargeId opens a new record instead of an edit.
     */
    public static Intent newIntent(Context context, String loanId, int type, @Nullable String chargeId) {
        Intent intent = new Intent(context, ReceiveRefundMoneyActivity.class);
        intent.putExtra(EXTRA_LOAN_ID, loanId);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive_refund_money);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        String loanId = getIntent().getStringExtra(EXTRA_LOAN_ID);
        // Without a loan id there is nothing to attach the money to, so the screen closes before
        // any listener or load is set up.
        if (TextUtils.isEmpty(loanId)) {
            finish();
            return;
        }
        setTitle(getIntent().getIntExtra(EXTRA_TYPE, 0) == 0 ? "收款" : "还款");
        fundDialog = new FundAccountDialog(this, this);
        findViewById(R.id.refund_fund).setOnClickListener(this);
        findViewById(R.id.refund_date).setOnClickListener(this);
        findViewById(R.id.refund_save).setOnClickListener(this);
        DaoManager2 daoManager = DaoManager2.getInstance();
        // The three subscriptions are registered with addSubscription and run side by side, so
        // their callbacks may arrive in any order.
        addSubscription(daoManager.getLoanOwedDao().findLoan(this, loanId)
                .compose(JZApp.<Optional<LoanOwed>>workerSThreadChange())
                .subscribe(new Consumer<Optional<LoanOwed>>() {
                    @Override
                    public void accept(Optional<LoanOwed> optional) throws Exception {
                        loanOwed = optional.orNull();
                        // An id that matches no loan closes the screen.
                        if (loanOwed == null) {
                            finish();
                        }
                    }
                }, errorConsumer("load loanOwed")));
        addSubscription(daoManager.getFundAccountDao().listVisibleAccounts(this, JZApp.getCurrentUserId())
                .compose(JZApp.<List<FundAccount>>workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> accounts) throws Exception {
                        fundDialog.setAccounts(accounts, null);
                        // Marks the account held in fundAccount at this moment, which is null
                        // unless the charge load finished first.
                        fundDialog.selectAccount(fundAccount);
                    }
                }, errorConsumer("load fund accounts")));
        String chargeId = getIntent().getStringExtra(EXTRA_CHARGE_ID);
        if (!TextUtils.isEmpty(chargeId)) {
            addSubscription(daoManager.getUserChargeDao().queryChargeById(this, chargeId)
                    .compose(JZApp.<Optional<UserCharge>>workerSThreadChange())
                    .subscribe(new Consumer<Optional<UserCharge>>() {
                        @Override
                        public void accept(Optional<UserCharge> optional) throws Exception {
                            charge = optional.orNull();
                            // A charge id that finds nothing leaves the form as a new record, and
                            // save() will then settle rather than update.
                            if (charge == null) return;
                            // The date and account come from the charge, the amount is written
                            // with two decimals, and refreshViews then shows the new account and
                            // date.
                            fundAccount = charge.getFundAccount();
                            date = charge.getDate();
                            ((EditText) findViewById(R.id.refund_money)).setText(AppUtils.formatMoney(charge.getMoney()));
                            ((EditText) findViewById(R.id.refund_memo)).setText(charge.getMemo());
                            refreshViews();
                        }
                    }, errorConsumer("load charge")));
        }
        // Shows the placeholder account text and today's date until the loads replace them.
        refreshViews();
    }

    /**
     * Gives each load its own error handler: the label goes only to the log, and the user sees the
     * same generic read-failure toast for every load.
     */
    private Consumer<Throwable> errorConsumer(final String what) {
        return new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                logger.d(what + " failed->", throwable);
                showToast("读取数据失败");
            }
        };
    }

    private void refreshViews() {
        ((TextView) findViewById(R.id.refund_fund)).setText(fundAccount == null ? "选择账户" : fundAccount.getAccountName());
        ((TextView) findViewById(R.id.refund_date)).setText(DateUtils.formatDate(date));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.refund_fund:
                fundDialog.show();
                break;
            case R.id.refund_date:
                // The picker is built on the first tap and reused after that, and it is preset to
                // the current date every time. Calendar.MONTH is zero-based and comes back
                // unchanged through onDateSelected.
                if (datePicker == null) datePicker = new DatePickerDialog(this, this);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                datePicker.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), false);
                datePicker.show();
                break;
            case R.id.refund_save:
                save();
                break;
        }
    }

    @Override
    public void onAccountSelected(FundAccount account) {
        // A null selection keeps the account chosen before.
        if (account == null) return;
        fundAccount = account;
        refreshViews();
    }

    @Override
    public void onDateSelected(int year, int month, int day) {
        // Starting from today's start of day keeps the hour, minute and second at zero, so only
        // year, month and day change; for example, year y, month 0 and day 15 give the 15th of
        // January of y at 00:00.
        Calendar calendar = DateUtils.getTodayStart();
        calendar.set(year, month, day);
        date = calendar.getTime();
        refreshViews();
    }

    /**
     * Blank or non-numeric text becomes 0. For the amount, save() then rejects it; for the
     * interest it simply counts as no interest.
     */
    private static double parseMoney(EditText edit) {
        try {
            return Double.valueOf(edit.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    private void save() {
        // Nothing can be saved until the loan has loaded.
        if (loanOwed == null) return;
        double money = parseMoney((EditText) findViewById(R.id.refund_money));
        double interest = parseMoney((EditText) findViewById(R.id.refund_interest));
        // The checks run in this order, so a bad amount is reported before a missing account.
        // Interest is passed on without any check.
        if (money <= 0) {
            showToast("请输入有效金额");
            return;
        }
        if (fundAccount == null) {
            showToast("请选择账户");
            return;
        }
        String memo = ((EditText) findViewById(R.id.refund_memo)).getText().toString().trim();
        // Both DAO calls report a count, and only a value above 0 is treated as success below.
        Single<Integer> save = charge != null
                ? DaoManager2.getInstance().getLoanOwedDao().updateLoanChange(this, charge, fundAccount, date, money, interest, memo)
                : DaoManager2.getInstance().getLoanOwedDao().settleLoanRecord(this, loanOwed, fundAccount, date, money, interest, memo);
        addSubscription(save.compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer result) throws Exception {
                        if (result > 0) {
                            showToast("保存成功");
                            // Announces the changed loan on the app's event bus before this screen
                            // closes.
                            JZApp.getEBus().post(new LoanOwedEvent(1, loanOwed));
                            JZApp.doDelaySync();
                            finish();
                        } else {
                            showToast("保存失败");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("save refund failed->", throwable);
                        showToast("保存失败");
                    }
                }));
    }
}
