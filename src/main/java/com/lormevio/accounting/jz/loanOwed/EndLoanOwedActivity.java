/*
 * Lets the user settle a loan or debt record: it loads the record by id, collects its charges,
 * proposes an end date and a settlement amount that includes interest, and saves the settlement.
 * Control runs from the query in onCreate to bindViews and loadData. The charge query in loadData
 * calls updateDatePickerDate, which goes through onDateSelected, and then calculateInterest, which
 * fills the amount field and the hint. The shared fields loanOwed, charges, inputMoney and
 * moneyEdited link these steps; once the user types an amount, moneyEdited stops later date picks
 * from overwriting it. Taps open the account dialog or the date picker, or call settleLoanOwed,
 * which saves through the DAO and either opens the detail screen or restores the in-memory amount.
 */
package com.lormevio.accounting.jz.loanOwed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.event.FundParam;
import com.lormevio.accounting.event.LoanOwedEvent;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Optional;
import com.g.a.SkinManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own click, date and account listener, so the dialogs created here report back to
 * onDateSelected and onAccountSelected.
 */
public class EndLoanOwedActivity extends BaseActivity implements View.OnClickListener, DatePickerDialog.DateSetListener,
        FundAccountDialog.FundAccountSelectListener {

    public static final String PARAM_LOAN_OWED_ID = "PARAM_LOAN_OWED_ID";
    public static final String PARAM_LOAN_OWED_TYPE = "PARAM_LOAN_OWED_TYPE";

    /**
     * A type of 0 selects the loan layout in setupContentView and any other value selects the owed
     * layout; onCreate uses the id to look up the record.
     */
    public static Intent createIntent(Context context, String loanId, int type) {
        Intent it = new Intent(context, EndLoanOwedActivity.class);
        it.putExtra(PARAM_LOAN_OWED_ID, loanId);
        it.putExtra(PARAM_LOAN_OWED_TYPE, type);
        return it;
    }

    /**
     * Stays null until the onCreate query returns; most methods read it without a check, so they
     * can only run after bindViews.
     */
    private LoanOwed loanOwed;
    /**
     * Created lazily and shared by showAccountDialog and loadFundAccounts, so the list loaded in
     * the background is the one the user sees.
     */
    private FundAccountDialog fundAccountDialog;
    private DatePickerDialog datePickerDialog;
    /**
     * Holds the last amount text seen by the watcher or written by calculateInterest; each new
     * text is compared with it to set moneyEdited.
     */
    private String inputMoney;
    /**
     * Holds only charges with bill id "7" or "8", in the order the DAO returns them;
     * updateDatePickerDate and onDateSelected treat index 0 as the earliest.
     */
    private List<UserCharge> charges = new ArrayList<>();
    /**
     * Set to true when a text change differs from inputMoney; while it is true, onDateSelected no
     * longer recalculates the amount.
     */
    private boolean moneyEdited = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the async query so that the views exist when bindViews runs.
        setupContentView();
        //查询借账/欠账
        final String id = getIntent().getStringExtra(PARAM_LOAN_OWED_ID);
        // Views are bound only after the record arrives, because the text watcher and the hint
        // read loanOwed; a missing record closes the screen instead.
        addSubscription(DaoManager2.getInstance().getLoanOwedDao().findLoan(this, id)
                .compose(JZApp.<Optional<LoanOwed>>workerSThreadChange())
                .subscribe(new Consumer<Optional<LoanOwed>>() {
                    @Override
                    public void accept(Optional<LoanOwed> optional) throws Exception {
                        loanOwed = optional.isPresent() ? optional.get() : null;
                        if (loanOwed == null) {
                            showToast("数据异常");
                            finish();
                            return;
                        }
                        bindViews();
                        loadData();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("getLoanOwed failed ->", throwable);
                    }
                }));

        addSubscription(JZApp.getEBus().toObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        if (o instanceof FundParam && loanOwed != null) {
                            // Any FundParam event reloads the account list, once the query above
                            // has set loanOwed.
                            loadFundAccounts(loanOwed.getTargetFund());
                        }
                    }
                }));
    }

    private void setupContentView() {
        // Falls back to 0, the loan layout, when the extra is absent.
        int type = getIntent().getIntExtra(PARAM_LOAN_OWED_TYPE, 0);
        if (type == 0) {
            setContentView(R.layout.activity_end_loan);
        } else {
            setContentView(R.layout.activity_end_owed);
        }
    }

    private void bindViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // With status bar tinting on, the toolbar is padded down by the status bar height so its
        // content sits below the bar.
        if (isStatusBarTintEnabled()) {
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }
        EditText inputMoney = (EditText) findViewById(R.id.loan_owed_money);
        AppUtils.addDecimalInputFilter(inputMoney);
        inputMoney.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Comparing with the field rather than the old text lets calculateInterest change
                // the text without marking it as edited, because it stores the field before
                // calling setText.
                moneyEdited = !EndLoanOwedActivity.this.inputMoney.equals(s.toString());
                EndLoanOwedActivity.this.inputMoney = s.toString();
                updateMoneyHint();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // These listeners are set only here, after loanOwed is known, so onClick never runs with a
        // null record.
        findViewById(R.id.target_account).setOnClickListener(this);
        findViewById(R.id.end_date).setOnClickListener(this);
        findViewById(R.id.close_account).setOnClickListener(this);
    }

    private void loadData() {
        // Charges load first so their callback can compute the default date and amount; the
        // account list loads independently.
        loadCharges();
        loadFundAccounts(loanOwed.getTargetFund());
    }

    //计算结清时间date
    private void updateDatePickerDate() {
        // Picks the latest of today's start, the loan date and the first charge's date, so a loan
        // dated next week defaults to next week. The result goes through onDateSelected so that
        // its checks and the amount update also apply to the default.
        Calendar calendar = DateUtils.getTodayStart();
        Date loanOwedDate = loanOwed.getLoanOwedDate();
        if (calendar.getTime().before(loanOwedDate)) {
            calendar.setTime(loanOwedDate);
        }
        if (charges.size() > 0) {
            Date firstChargeDate = charges.get(0).getDate();
            if (calendar.getTime().before(firstChargeDate)) {
                calendar.setTime(firstChargeDate);
            }
        }
        onDateSelected(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Rebuilds the hint from the remaining balance and the typed amount; both pass through
     * AppUtils.roundHalfUp(2, ...) before the difference is taken.
     */
    private void updateMoneyHint() {
        StringBuilder sb = new StringBuilder();
        sb.append("剩余").append(isLending() ? "借出款" : "欠款");
        sb.append("%s元");

        TextView hint = (TextView) findViewById(R.id.money_hint);
        EditText inputMoney = (EditText) findViewById(R.id.loan_owed_money);
        double lastMoney = AppUtils.roundHalfUp(2, loanOwed.getLoanOwedMoney());
        String inputText = inputMoney.getText().toString();
        // An empty field shows only the remaining balance.
        if (TextUtils.isEmpty(inputText)) {
            CharSequence text = AppUtils.createHighlightedText(
                    asContext(),
                    sb.toString(),
                    AppUtils.formatMoneyWithSeparator(lastMoney));
            hint.setText(text);
        } else {
            double inputValue = AppUtils.roundHalfUp(2, Double.valueOf(inputText));
            double interest = inputValue - lastMoney;
            // A difference of exactly zero after rounding also shows only the remaining balance.
            if (interest == 0) {
                CharSequence text = AppUtils.createHighlightedText(
                        asContext(),
                        sb.toString(),
                        AppUtils.formatMoneyWithSeparator(lastMoney));
                hint.setText(text);
            } else {
                // A positive difference is labelled as interest, and a negative one as bad-debt
                // loss for lending or debt relief for owing. Math.abs keeps the figure positive,
                // so a remaining 1000 against an input of 950 shows 50.
                sb.append("，");
                if (isLending()) {
                    sb.append(interest > 0 ? "利息收入" : "坏账损失");
                } else {
                    sb.append(interest > 0 ? "利息支出" : "欠款减免");
                }
                sb.append("%s元");
                CharSequence text = AppUtils.createHighlightedArgs(
                        asContext(),
                        sb.toString(),
                        new Object[]{AppUtils.formatMoneyWithSeparator(lastMoney),
                                AppUtils.formatMoneyWithSeparator(Math.abs(interest))});
                hint.setText(text);
            }
        }

    }

    /*
    计算利息
    */
    private void calculateInterest(Date endDate) {
        // Collects the charges with bill id "7" or "8" in list order; when there are none,
        // interest runs on the whole balance from the loan date to endDate.
        List<UserCharge> arr = new ArrayList<>();
        for (UserCharge charge : charges) {
            String billId = charge.getBillId();
            if (billId.equals("7") ||
                    billId.equals("8")) {
                arr.add(charge);
            }
        }
        double loanOwedMoney = loanOwed.getLoanOwedMoney();
        double rate = loanOwed.getRate();
        double interest = 0;
        Date loanOwedDate = loanOwed.getLoanOwedDate();
        // One segment covers the span from the loan date to endDate. rateType 2 divides by 365,
        // rateType 1 divides by 30, and any other value treats rate as per day. For example, 1000
        // at rate 0.0365 over 100 days with type 2 gives 1000*0.0365*100/365 = 10.
        if (arr.size() == 0) {
            int days = DateUtils.absDaysBetweenUnTruncated(loanOwedDate, endDate);
            int rateType = loanOwed.getRateType();
            if (rateType == 2) {
                interest = loanOwedMoney * rate * days / 365;
            } else if (rateType == 1) {
                interest = loanOwedMoney * rate * days / 30;
            } else {
                interest = loanOwedMoney * rate * days;
            }
        } else {
            // For lending, id "7" is summed into back and id "8" into borrow; for owing the roles
            // swap. money = balance - back + borrow undoes every charge, which gives the balance
            // as it stood on the loan date.
            double back = 0, borrow = 0;
            for (UserCharge c : arr) {
                String billId = c.getBillId();
                if (isLending()) {
                    if (billId.equals("7")) {
                        back += c.getMoney();
                    } else {
                        borrow += c.getMoney();
                    }
                } else {
                    if (billId.equals("8")) {
                        back += c.getMoney();
                    } else {
                        borrow += c.getMoney();
                    }
                }
            }
            double money = loanOwed.getLoanOwedMoney() - back + borrow;
            // Walks the charges in list order. Each segment runs from the loan date or the
            // previous charge up to this charge and accrues interest on the balance held during
            // it. The charge is then reapplied with the opposite sign of the undo above, so after
            // the last charge money equals getLoanOwedMoney() again. For example, a lending
            // balance of 1000 with one "7" charge of 200 accrues on 800 until the charge, then on
            // 1000.
            for (int i = 0; i < arr.size(); i++) {
                UserCharge charge = arr.get(i);
                int banlance_day;
                if (i == 0) {
                    banlance_day = DateUtils.absDaysBetweenUnTruncated(loanOwedDate, charge.getDate());
                } else {
                    banlance_day = DateUtils.absDaysBetweenUnTruncated(arr.get(i - 1).getDate(), arr.get(i).getDate());
                }
                int rateType = loanOwed.getRateType();
                if (rateType == 2) {
                    interest += money * rate * banlance_day / 365;
                } else if (rateType == 1) {
                    interest += money * rate * banlance_day / 30;
                } else {
                    interest += money * rate * banlance_day;
                }
                String billId = charge.getBillId();
                if (loanOwed.getType() == 0) {
                    if (billId.equals("7")) {
                        money += charge.getMoney();
                    } else {
                        money -= charge.getMoney();
                    }
                } else {
                    if (billId.equals("8")) {
                        money += charge.getMoney();
                    } else {
                        money -= charge.getMoney();
                    }
                }
            }
            // The last segment runs from the final charge to endDate on the fully restored
            // balance.
            int days = DateUtils.absDaysBetweenUnTruncated(arr.get(arr.size() - 1).getDate(), endDate);
            int rateType = loanOwed.getRateType();
            if (rateType == 2) {
                interest += money * rate * days / 365;
            } else if (rateType == 1) {
                interest += money * rate * days / 30;
            } else {
                interest += money * rate * days;
            }
        }
        TextView hint = (TextView) findViewById(R.id.money_hint);
        EditText inputMoneyView = (EditText) findViewById(R.id.loan_owed_money);

        // The proposed amount is the current balance plus all accrued interest, for example 1000 +
        // 10 = 1010.
        double result = loanOwed.getLoanOwedMoney() + interest;
        // The field is stored before setText, so the watcher sees equal text and leaves
        // moneyEdited false. The watcher still runs updateMoneyHint, whose hint is then replaced
        // by the one built below.
        inputMoney = AppUtils.formatMoney(result);
        inputMoneyView.setText(inputMoney);

        // Moves the cursor to the end of the new text.
        inputMoneyView.setSelection(inputMoneyView.length());

        StringBuilder sb = new StringBuilder();
        sb.append("剩余").append(isLending() ? "借出款" : "欠款");
        sb.append("%s元");
        // Unlike updateMoneyHint, this hint uses formatMoney rather than the separator variant,
        // and it labels any non-zero interest only as income or expense.
        if (interest != 0) {
            sb.append("，");
            sb.append(isLending() ? "利息收入%s元" : "利息支出%s元");
            CharSequence text = AppUtils.createHighlightedArgs(
                    this,
                    sb.toString(),
                    new Object[]{AppUtils.formatMoney(loanOwed.getLoanOwedMoney()),
                            AppUtils.formatMoney(interest)});
            hint.setText(text);
        } else {
            CharSequence text = AppUtils.createHighlightedText(
                    this,
                    sb.toString(),
                    AppUtils.formatMoney(loanOwed.getLoanOwedMoney()));
            hint.setText(text);
        }

    }

    private void loadCharges() {
        addSubscription(DaoManager2.getInstance().getLoanOwedDao().listLoanCharges(this, loanOwed)
                .compose(JZApp.<List<UserCharge>>workerSThreadChange())
                .subscribe(new Consumer<List<UserCharge>>() {
                    @Override
                    public void accept(List<UserCharge> charges) throws Exception {
                        // Replaces the shared list with the filtered result, then sets the default
                        // end date and computes the amount.
                        EndLoanOwedActivity.this.charges.clear();
                        for (UserCharge charge : charges) {
                            String billId = charge.getBillId();
                            if (billId.equals("7") ||
                                    billId.equals("8")) {
                                EndLoanOwedActivity.this.charges.add(charge);
                            }
                        }
                        // The stored end date is read before updateDatePickerDate, which can
                        // overwrite it through onDateSelected. Interest is then computed up to
                        // today's start, or up to the stored end date if that is earlier, whatever
                        // moneyEdited holds.
                        Date endDate = loanOwed.getEndDate();
                        updateDatePickerDate();
                        Calendar calendar = DateUtils.getTodayStart();
                        if (endDate != null) {
                            if (calendar.getTime().after(endDate)) {
                                calendar.setTime(endDate);
                            }
                        }
                        calculateInterest(calendar.getTime());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("getLoanOwedCharges failed ->", throwable);
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.target_account:
                showAccountDialog();
                break;
            case R.id.end_date:
                showEndDatePicker();
                break;
            case R.id.close_account:
                settleLoanOwed();
                break;
        }
    }

    private void showAccountDialog() {
        // Reuses the dialog that loadFundAccounts may already have filled.
        if (fundAccountDialog == null) {
            fundAccountDialog = new FundAccountDialog(this, this);
        }
        fundAccountDialog.show();
    }

    private void showEndDatePicker() {
        // Created once; the title is set only at creation.
        if (datePickerDialog == null) {
            datePickerDialog = new DatePickerDialog(this, this);
            datePickerDialog.setTitle("结清日期");
        }
        //目标的还款日期
        Date endDate = loanOwed.getEndDate();
        // Opens on the stored end date, which onDateSelected updates after each accepted pick;
        // setTime replaces the time taken from getTodayStart.
        Calendar calendar = DateUtils.getTodayStart();
        calendar.setTime(endDate);

        datePickerDialog.setDate(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), true);
        datePickerDialog.show();
    }

    @Override
    public void onAccountSelected(FundAccount account) {
        // A null selection leaves both the shown account and the record unchanged.
        if (account == null) {
            return;
        }
        TextView textView = (TextView) findViewById(R.id.account_type_name);
        JZImageView image = (JZImageView) findViewById(R.id.account_type_icon);
        textView.setText(account.getAccountName());
        // With a skin applied, the icon is tinted with the skin's secondary text colour; otherwise
        // it is set by icon name alone.
        if (SkinManager.getInstance().isSkinApplied()) {
            int color = AppUtils.getThemeColor(this, R.color.skin_color_text_second);

            JZImageView.ImageStateBuilder builder = new JZImageView.ImageStateBuilder()
                    .setIcon(account.getIcon())
                    .setTint(color);
            image.setImageState(builder);
        } else {
            image.setImageName(account.getIcon());
        }
        // Only the in-memory record changes here; settleLoanOwed later passes it to the DAO.
        loanOwed.setETargetFund(account);
    }


    /**
     * Runs on load and on each FundParam event. The dialog receives the list together with the
     * given account, then selects the record's current target fund, which may differ from the
     * argument if the user picked another account meanwhile.
     */
    private void loadFundAccounts(final FundAccount account) {
        if (fundAccountDialog == null) {
            fundAccountDialog = new FundAccountDialog(this, this);
        }
        addSubscription(DaoManager2.getInstance().getFundAccountDao().listArchivedAccounts(asContext(), JZApp.getCurrentUserId())
                .compose(JZApp.<List<FundAccount>>workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> accounts) throws Exception {
                        fundAccountDialog.setAccounts(accounts, account);
                        fundAccountDialog.selectAccount(loanOwed.getTargetFund());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("load FundAccount failed ->", throwable);
                        // A failed load leaves the dialog's previous list in place and only
                        // reports the error.
                        showToast("读取数据失败！");
                    }
                }));
    }

    @Override
    public void onDateSelected(int year, int month, int day) {
        // Starts from today's start and replaces only year, month and day; month is zero-based, as
        // the callers pass Calendar.MONTH.
        Calendar calendar = DateUtils.getTodayStart();
        calendar.set(year, month, day);
        Date loanOwedDate = loanOwed.getLoanOwedDate();
        // A date before the loan date is rejected with a toast and changes nothing.
        if (calendar.getTime().before(loanOwedDate)) {
            String msg = isLending() ? "结清日期不能小于借出日期" : "结清日期不能小于借入日期";
            showToast(msg);
            return;
        }
        // A date before the first charge is also rejected; the message names that charge's kind
        // from its bill id and the record type.
        if (charges.size() > 0) {
            UserCharge firstCharge = charges.get(0);
            if (calendar.getTime().before(firstCharge.getDate())) {

                StringBuilder sb = new StringBuilder();
                sb.append("结清日期不能早于");
                if (isLending()) {
                    if (firstCharge.getBillId().equals("7")) {
                        sb.append("追加借出日期");
                    } else {
                        sb.append("收款日期");
                    }
                } else {
                    if (firstCharge.getBillId().equals("8")) {
                        sb.append("追加欠款日期");
                    } else {
                        sb.append("还款日期");
                    }
                }
                showToast(sb.toString());
                return;
            }
        }

        TextView dateView = (TextView) findViewById(R.id.date);
        dateView.setText(DateUtils.formatDate(calendar.getTime()));
        loanOwed.setEndDate(calendar.getTime());
        // A typed amount survives date changes; only an untouched amount is recalculated.
        if (!moneyEdited) {
            calculateInterest(calendar.getTime());
        }
    }

    private void settleLoanOwed() {
        String moneyStr = ((EditText) findViewById(R.id.loan_owed_money)).getText().toString();
        // An empty field is refused before any parsing or saving.
        if (TextUtils.isEmpty(moneyStr)) {
            showToast("请输入有效的金额");
            return;
        }
        double transMoney = Double.valueOf(moneyStr);
        final double lastMoney = loanOwed.getLoanOwedMoney();
        // The DAO receives the difference between the entered and remaining amounts as interest,
        // so 1050 entered against 1000 gives 50 and 950 gives -50.
        double interest = transMoney - lastMoney;
        //累计已收款/已还款金额
        double add = 0;
        // For lending, charges with id "8" are summed; for owing, charges with id "7".
        for (UserCharge charge : charges) {
            String billId = charge.getBillId();
            if (isLending()) {
                if (billId.equals("8")) {
                    add += charge.getMoney();
                }
            } else {
                if (billId.equals("7")) {
                    add += charge.getMoney();
                }
            }
        }
        // The record's money is raised by that sum before saving, so 1000 remaining plus 300 gives
        // 1300. lastMoney keeps the old value so that the failure paths can restore it.
        loanOwed.setLoanOwedMoney(add + lastMoney);
        // Disabling the button blocks a second save while the first is in flight; both non-success
        // paths enable it again.
        findViewById(R.id.close_account).setEnabled(false);

        addSubscription(DaoManager2.getInstance().getLoanOwedDao().endLoan(this, loanOwed, lastMoney, interest)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer count) throws Exception {
                        // Only a positive count is treated as success; zero restores the remaining
                        // money and shows no message.
                        if (count > 0) {
                            showToast("结清成功");
                            // Posts a LoanOwedEvent with code 1 on the app bus, then opens the
                            // detail screen, closes this one and schedules a sync.
                            JZApp.getEBus().post(new LoanOwedEvent(1, loanOwed));
                            //跳转到借账/欠账目的页
                            Intent it = LoanOwedEndDetailActivity.createIntent(asContext(), loanOwed.getLoanId(), loanOwed.getType());
                            startActivity(it);
                            finish();
                            JZApp.doDelaySync();
                        } else {
                            loanOwed.setLoanOwedMoney(lastMoney);
                            findViewById(R.id.close_account).setEnabled(true);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        loanOwed.setLoanOwedMoney(lastMoney);
                        findViewById(R.id.close_account).setEnabled(true);
                        showToast("结清失败");
                        logger.d("endLoanOwed failed ->", throwable);
                    }
                }));


    }

    private boolean isLending() {
        // True exactly for type 0, the same value that selects the loan layout, although
        // setupContentView reads the type from the intent rather than from the record.
        return loanOwed.getType() == 0;
    }
}
