/*
 * Closes out a loan record: it loads the LoanOwed named by the launching Intent, prefills the
 * amount and an interest figure worked out from the record's rate and its principal-change
 * charges, and lets the user choose an end date and a target fund account before submitting.
 * onCreate picks the layout from the type extra, then asynchronous loads fill state in order: the
 * record first, then views, defaults and accounts, with the charge list arriving on its own
 * callback. The date picker and the submit path both depend on loanOwed and interestCharges being
 * loaded. Submitting changes loanOwedMoney for the request and puts it back if the service returns
 * no positive count or fails.
 */
package com.lormevio.accounting.jz;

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

import com.lormevio.accounting.R;
import com.lormevio.accounting.b.DataManager;
import com.lormevio.accounting.c.LoanOwedChangeEvent;
import com.lormevio.accounting.d.AccountPickerDialog;
import com.lormevio.accounting.d.DatePickerDialog;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.g.CalendarUtils;
import com.lormevio.accounting.ui.ClearEditText;
import com.lormevio.accounting.ui.JZImageView;

import e.d.c_2;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own listener for clicks, the date dialog and the account dialog, so all three
 * callbacks run against the shared loanOwed field.
 */
public class EndLoanOwedActivity extends BaseActivity implements View.OnClickListener, DatePickerDialog.DateSetListener, AccountPickerDialog.FundAccountSelectListener {
    public static final String EXTRA_LOAN_OWED_ID = "PARAM_LOAN_OWED_ID";
    public static final String EXTRA_LOAN_OWED_TYPE = "PARAM_LOAN_OWED_TYPE";
    public static final int LOAN_TYPE_OWED = 2;

    /**
     * Null until the getLoanOwed callback in onCreate runs; the handlers below dereference it, and
     * its endDate, targetFund and money fields are changed in place before it is passed to
     * endLoanOwed.
     */
    private LoanOwed loanOwed;
    private ClearEditText loanMoneyEdit;
    private ClearEditText interestEdit;
    private View interestsLayout;

    private List<UserCharge> interestCharges;
    /**
     * Gives both edit boxes two fixed decimals, e.g. 10 formats as "10.00" and 3.456 as "3.46".
     */
    private DecimalFormat moneyFormat = new DecimalFormat("0.00");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    private DatePickerDialog dateDialog;
    private AccountPickerDialog accountDialog;

    /**
     * The type extra only chooses the layout in initLayout; loan-out versus owed behaviour later
     * comes from the loaded record's getType().
     */
    public static Intent newIntent(Context context, String loanOwedId, int loanType) {
        Intent intent = new Intent(context, EndLoanOwedActivity.class);
        intent.putExtra(EXTRA_LOAN_OWED_ID, loanOwedId);
        intent.putExtra(EXTRA_LOAN_OWED_TYPE, loanType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById. The views are wired only after the
        // record loads, so until then the target account, end date and close buttons have no click
        // listeners.
        initLayout();
        String loanOwedId = getIntent().getStringExtra(EXTRA_LOAN_OWED_ID);
        addSubscription(DataManager.getInstance().getLoanOwedService().getLoanOwed(this, loanOwedId)
                .a(JZApp.<LoanOwed>workerThreadChange())
                .b(new c_2<LoanOwed>() {
                    @Override
                    public void call(LoanOwed loanOwed) {
                        // Order matters here: initViews creates accountDialog and finds the edit
                        // boxes, which showDefaultValues and loadFundAccounts then use.
                        EndLoanOwedActivity.this.loanOwed = loanOwed;
                        EndLoanOwedActivity.this.initViews();
                        showDefaultValues();
                        loadFundAccounts(loanOwed.getTargetFund());
                    }
                }, new c_2<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        logger.d("getLoanOwed failed ->", throwable);
                    }
                }));
    }

    private void initLayout() {
        // A missing extra reads as 0 and selects the loan layout; any other value, such as
        // LOAN_TYPE_OWED, selects the owed layout.
        int loanOwedType = getIntent().getIntExtra(EXTRA_LOAN_OWED_TYPE, 0);
        if (loanOwedType == 0) {
            setContentView(R.layout.activity_end_loan);
        } else {
            setContentView(R.layout.activity_end_owed);
        }
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        accountDialog = new AccountPickerDialog(this, this);
        loanMoneyEdit = (ClearEditText) findViewById(R.id.loan_owed_money);
        interestEdit = (ClearEditText) findViewById(R.id.interest_money);
        interestsLayout = findViewById(R.id.ll_interests);

        // Both dates are truncated to midnight so the comparison is by calendar day, not by time
        // of day.
        Date loanOwedDate = loanOwed.getLoanOwedDate();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(loanOwedDate);
        CalendarUtils.clearTime(calendar);
        Date now = new Date();
        Calendar calendarNow = Calendar.getInstance();
        calendarNow.setTime(now);
        CalendarUtils.clearTime(calendarNow);
        if (calendar.getTime().equals(calendarNow.getTime())) {
            interestsLayout.setVisibility(View.GONE);
        } else {
            interestsLayout.setVisibility(View.VISIBLE);
        }
        // This check runs after the date check and sets visibility again, so after initViews the
        // interest row follows getIsInterest() alone.
        if (loanOwed.getIsInterest() == 0) {
            interestsLayout.setVisibility(View.GONE);
        } else {
            interestsLayout.setVisibility(View.VISIBLE);
        }
        // Both amount boxes share the same input rules for decimal points and leading zeros.
        bindDecimalWatcher(loanMoneyEdit);

        bindDecimalWatcher(interestEdit);
        findViewById(R.id.target_account).setOnClickListener(this);
        findViewById(R.id.end_date).setOnClickListener(this);
        findViewById(R.id.close_account).setOnClickListener(this);
    }

    /**
     * Normalizes typed amounts as they change. Each setText call here re-enters onTextChanged with
     * the corrected text, so the corrected value passes through these rules again.
     */
    private void bindDecimalWatcher(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A second point truncates the text just after the first one: typing "1.2." leaves
                // "1.".
                if (s.toString().contains(".")) {
                    int count1 = 0;
                    for (int i = 0; i < s.length(); i++) {
                        if (s.charAt(i) == '.') {
                            count1++;
                        }
                        if (count1 > 1) {
                            s = s.subSequence(0,
                                    s.toString().indexOf(".") + 1);
                            editText.setText(s);
                            editText.setSelection(s.length());
                            break;
                        }
                    }

                    // More than two digits after the point are trimmed to two: "1.234" becomes
                    // "1.23", with the cursor moved to the end.
                    if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                        s = s.toString().subSequence(0,
                                s.toString().indexOf(".") + 2 + 1);
                        editText.setText(s);
                        editText.setSelection(s.length());
                        return;
                    }
                }
                // A lone "." (ignoring surrounding spaces) is rewritten as "0.", with the cursor
                // placed after the point.
                if (s.toString().trim().substring(0).equals(".")) {
                    if (s.toString().trim().substring(1).equals(".")) {
                        return;
                    }
                    s = "0" + s;
                    editText.setText(s);
                    editText.setSelection(2);
                }

                // Leading-zero rule: "00" collapses to "0" and "05" becomes "5"; "0.5" has a point
                // as its second character and is left alone.
                if (s.toString().startsWith("0")
                        && s.toString().trim().length() > 1) {
                    if (s.toString().substring(1, 2).equals("0")) {
                        editText.setText(s.subSequence(0, 1));
                        editText.setSelection(1);
                    } else if (s.toString().substring(1, 2).matches("[1-9]")) {
                        editText.setText(s.subSequence(1, 2));
                        editText.setSelection(1);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Prefills the settlement with the record's full stored money and today's date at midnight,
     * and starts the interest calculation for today. The date label is built by hand without zero
     * padding, so the fifth of March shows month and day as "3" and "5", unlike the padded
     * yyyy-MM-dd text that onDateSet writes.
     */
    private void showDefaultValues() {
        double moneyNeedReturn = loanOwed.getLoanOwedMoney();
        Calendar calendar = Calendar.getInstance();
        CalendarUtils.clearTime(calendar);
        Date date = calendar.getTime();
        loanMoneyEdit.setText(moneyFormat.format(moneyNeedReturn));
        calculateInterest(date);
        TextView date1 = (TextView) findViewById(R.id.date);
        date1.setText(calendar.get(Calendar.YEAR)+"-"+(calendar.get(Calendar.MONTH)+1)+"-"+calendar.get(Calendar.DAY_OF_MONTH));
        // Storing the end date now means that submitting without opening the picker still sends
        // today's date.
        loanOwed.setEndDate(date);
    }

    /**
     * Recomputes the interest box for an end date from the record's charges. Each call writes the
     * box from its own asynchronous callback, so the last callback to finish decides what is
     * shown.
     */
    private void calculateInterest(final Date date) {
        User user = JZApp.getCurrentUser();
        addSubscription(DataManager.getInstance().getLoanOwedService().getLoanOwedCharges(this, user, loanOwed)
                .a(JZApp.<List<UserCharge>>workerThreadChange())
                .b(new c_2<List<UserCharge>>() {
                    @Override
                    public void call(List<UserCharge> userCharges) {
                        // Only charges with bill type id "7" or "8" take part. They keep the order
                        // the service returned, and the segment walk below measures days between
                        // neighbours in that order.
                        List<UserCharge> tempList = new ArrayList<>();
                        for (UserCharge userCharge : userCharges) {
                            String billId = userCharge.getBillType().getId();
                            if (billId.equals("7") || billId.equals("8")) {
                                tempList.add(userCharge);
                            }
                        }
                        // This is assigned asynchronously, and onDateSet and endLoanOwed
                        // read it. Until this callback has run, both treat it as not yet loaded.
                        interestCharges = tempList;
                        double interests = 0;
                        double loanOwedRate = loanOwed.getRate();
                        double loanMoney = loanOwed.getLoanOwedMoney();
                        Date loanOwedDate = loanOwed.getLoanOwedDate();
                        // interest accrues per day on a 365-day year
                        if (tempList.size() == 0) {
                            // With no such charges the result is simple interest on the stored
                            // money: 1000 at rate 0.05 over 73 days gives 1000 × 0.05 × 73 / 365 =
                            // 10.00.
                            interests = (loanMoney * loanOwedRate) * daysBetween(loanOwedDate, date) / 365;
                        } else {
                            //1.计算留存利息
                            double needInterestTotalMoney = 0;
                            // The charges are first split into those that add principal (id "7"
                            // for a loan out, "8" otherwise) and all the others, so that the
                            // starting balance can be rebuilt.
                            double moneyBackForInterest = 0;
                            for (UserCharge userCharge : tempList) {
                                String billId = userCharge.getBillType().getId();
                                if (isLoanOut()) {
                                    if (billId.equals("7")) {
                                        needInterestTotalMoney += userCharge.getMoney();
                                    } else {
                                        moneyBackForInterest += userCharge.getMoney();
                                    }
                                } else {
                                    if (billId.equals("8")) {
                                        needInterestTotalMoney += userCharge.getMoney();
                                    } else {
                                        moneyBackForInterest += userCharge.getMoney();
                                    }
                                }
                            }
                            // Undoes the charges to recover the starting principal: with stored
                            // money 1200 after one adding charge of 200 and nothing else,
                            // nowForMoney starts at 1200 − 200 + 0 = 1000.
                            double nowForMoney = loanOwed.getLoanOwedMoney() - needInterestTotalMoney + moneyBackForInterest;
                            // Walks the charges as consecutive segments, from the loan date to the
                            // first charge and then from charge to charge. Each segment accrues
                            // interest on the balance in force during it, and that charge then
                            // moves the balance up or down.
                            for (int i = 0; i < tempList.size(); i++) {
                                UserCharge temp = tempList.get(i);
                                double tempInterest = 0;
                                if (i == 0) {
                                    tempInterest = nowForMoney * loanOwedRate * daysBetween(loanOwedDate, temp.getDate()) / 365;
                                } else {
                                    tempInterest = nowForMoney * loanOwedRate * daysBetween(tempList.get(i - 1).getDate(), tempList.get(i).getDate()) / 365;
                                }
                                interests += tempInterest;
                                String billId = temp.getBillType().getId();
                                // getType() == 0 is the same test as isLoanOut(), so the
                                // add/subtract rule matches the split above.
                                if (loanOwed.getType() == 0) {
                                    if (billId.equals("7")) {
                                        nowForMoney = nowForMoney + temp.getMoney();
                                    } else {
                                        nowForMoney = nowForMoney - temp.getMoney();
                                    }
                                } else {
                                    if (billId.equals("8")) {
                                        nowForMoney = nowForMoney + temp.getMoney();
                                    } else {
                                        nowForMoney = nowForMoney - temp.getMoney();
                                    }
                                }
                            }
                            // The last stretch, from the final charge in the list to the end date,
                            // is priced on loanMoney, the record's stored money.
                            double tempInterest = loanMoney * loanOwedRate * daysBetween(tempList.get(tempList.size() - 1).getDate(), date) / 365;
                            interests += tempInterest;
                        }
                        // A negative total, which a negative day count produces, is clamped to
                        // zero before formatting.
                        interests = interests < 0 ? 0 : interests;
                        interestEdit.setText(moneyFormat.format(interests));
                    }
                }, new c_2<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        logger.d("getLoanOwedCharges failed ->", throwable);
                    }
                }));
    }

    /**
     * Counts whole days from smdate to bdate by truncating the millisecond difference: 172,800,000
     * ms divided by 86,400,000 gives 2. A bdate earlier than smdate gives a negative count.
     */
    private int daysBetween(Date smdate, Date bdate) {
        Calendar cal = Calendar.getInstance();
        Calendar calSe = Calendar.getInstance();
        CalendarUtils.clearTime(cal);
        CalendarUtils.clearTime(calSe);
        cal.setTime(smdate);
        calSe.setTime(bdate);
        return (int) ((calSe.getTime().getTime() - cal.getTime().getTime()) / (1000 * 60 * 60 * 24));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.end_date:
                showDatePicker();
                break;
            case R.id.target_account:
                accountDialog.show();
                break;
            case R.id.close_account:
                endLoanOwed();
                break;
        }
    }

    /**
     * The dialog is created on first use and then reused, so later openings keep the same instance
     * and title.
     */
    private void showDatePicker() {
        if (dateDialog == null) {
            dateDialog = new DatePickerDialog(this, this);
            dateDialog.setTitle("结清日期");
        }
        dateDialog.show();
    }

    @Override
    public void onFundAccountSelected(FundAccount fa) {
        if (fa != null) {
            TextView targetAccount = (TextView) findViewById(R.id.account_type_name);
            targetAccount.setText(fa.getAccountName());
            JZImageView accountIcon = (JZImageView) findViewById(R.id.account_type_icon);
            accountIcon.setImageState(new JZImageView.ImageStateBuilder().icon(fa.getIcon()).color(fa.getColor()));
            loanOwed.seteTargetFund(fa);
        }
    }

    @Override
    public void onDateSet(int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, dayOfMonth);
        CalendarUtils.clearTime(calendar);
        Date date = calendar.getTime();
        Date loanOwedDate = loanOwed.getLoanOwedDate();
        // A date before the loan date is rejected with a toast worded for the loan-out or loan-in
        // case, and nothing else changes.
        if (date.before(loanOwedDate)) {
            String msg = isLoanOut() ? "结清日期不能小于借出日期" : "结清日期不能小于借入日期";
            showToast(msg);
        } else {
            // Once charges are loaded, the date also may not precede the date of the last charge
            // in the list; the toast wording depends on that charge's bill id and the loan
            // direction. While interestCharges is still null this check is skipped.
            if (interestCharges != null && interestCharges.size() > 0) {
                UserCharge lastCharge = interestCharges.get(interestCharges.size() - 1);
                Date lastChargeDate = lastCharge.getDate();
                Calendar calendar2 = Calendar.getInstance();
                calendar2.setTime(lastChargeDate);
                CalendarUtils.clearTime(calendar2);
                if (date.before(calendar2.getTime())) {
                    String msg = "";
                    String billId = lastCharge.getBillType().getId();
                    if (isLoanOut()) {
                        if (billId.equals("7")) {
                            msg = "结清日期不能小于" + "追加借出时间";
                        } else {
                            msg = "结清日期不能小于" + "收款时间";
                        }
                    } else {
                        if (billId.equals("8")) {
                            msg = "结清日期不能小于" + "追加欠款时间";
                        } else {
                            msg = "结清日期不能小于" + "还款时间";
                        }
                    }
                    showToast(msg);
                    return;
                }
            }

            // Same-day settlement hides the interest row. Otherwise the row is shown only for
            // records whose getIsInterest() is 1 and is left as it was for all others.
            if (date.equals(loanOwedDate)) {
                interestsLayout.setVisibility(View.GONE);
            } else if (!date.equals(loanOwedDate)) {
                if (loanOwed.getIsInterest() == 1) {
                    interestsLayout.setVisibility(View.VISIBLE);
                }
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            String formatDate = dateFormat.format(calendar.getTime());
            TextView dateText = (TextView) findViewById(R.id.date);
            dateText.setText(formatDate);
            // The chosen date is both shown and stored on the record before interest is recomputed
            // for it.
            loanOwed.setEndDate(calendar.getTime());
            // For records without interest the interest box is not recalculated, and endLoanOwed
            // sends "0" for them whatever the box holds.
            if (loanOwed.getIsInterest() == 1) {
                calculateInterest(calendar.getTime());
            }
        }
    }

    /**
     * Type 0 is the loan-out case; every other type takes the owed branches throughout this class.
     */
    private boolean isLoanOut() {
        return loanOwed.getType() == 0;
    }

    /**
     * Validates the form, then submits. The entered amount must equal the stored money exactly as
     * a double: "1000.00" parses to 1000.0 and passes against 1000.0, and any other value is
     * refused.
     */
    private void endLoanOwed() {
        String endMoneyS = loanMoneyEdit.getText().toString();
        if (TextUtils.isEmpty(endMoneyS)) {
            showToast("请输入有效的金额");
            return;
        } else {
            double loanOwedEndMoney = Double.valueOf(endMoneyS);
            double loanOwedLeftMoney = loanOwed.getLoanOwedMoney();
            if ((loanOwedEndMoney) != loanOwedLeftMoney) {
                showToast("结清金额须等于剩余金额哦。");
                return;
            }
        }
        String interests = "0";
        if (loanOwed.getIsInterest() == 1) {
            interests = interestEdit.getText().toString();
            if (TextUtils.isEmpty(interests)) {
                showToast("请输入有效的金额");
                return;
            }
        }
        if (interestCharges == null) {
            showToast("读取数据失败！");
            return;
        }
        //to perform query end loan.
        User user = JZApp.getCurrentUser();
        double loanOwedEndMoney = Double.valueOf(endMoneyS);
        double loanOwedEndInterests = Double.valueOf(interests);
        loanOwed.setIsEnd(1);
        // Sums the charges that are not of the principal-adding kind ("8" for a loan out, "7"
        // otherwise) and adds them to the money sent to the service: stored 800 plus such charges
        // totalling 200 sends 1000.
        double leftAdvance = 0;
        for (UserCharge userCharge : interestCharges) {
            String billId = userCharge.getBillType().getId();
            if (isLoanOut()) {
                if (billId.equals("8")) {
                    leftAdvance += userCharge.getMoney();
                }
            } else {
                if (billId.equals("7")) {
                    leftAdvance += userCharge.getMoney();
                }
            }
        }
        // lastMoney keeps the value from before submission so that both failure paths can put the
        // record back.
        final double lastMoney = loanOwed.getLoanOwedMoney();
        loanOwed.setLoanOwedMoney(lastMoney + leftAdvance);
        // Disabling the button blocks repeat submissions while the request runs. It is re-enabled
        // only on failure, so after success the button stays disabled.
        findViewById(R.id.close_account).setEnabled(false);
        addSubscription(DataManager.getInstance().getLoanOwedService().endLoanOwed(this, user, loanOwed, loanOwedEndMoney, loanOwedEndInterests)
                .a(JZApp.<Integer>workerThreadChange())
                .b(new c_2<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        // Success is only reported when the service returns a positive count. A
                        // zero result restores the remaining money and produces no message.
                        if (integer > 0) {
                            showToast("结清成功");
                            // Subscribers on the event bus get a LoanOwedChangeEvent(1) before the
                            // detail screen opens for the same loan id and type;
                            // JZApp.doDelaySync() is called last.
                            JZApp.getEBus().post(new LoanOwedChangeEvent(1));
                            Intent endLoanOwedIntent = LoanOwedEndDetailActivity.createIntent(EndLoanOwedActivity.this, loanOwed.getLoanId(), loanOwed.getType());
                            startActivity(endLoanOwedIntent);
                            JZApp.doDelaySync();
                        } else {
                            loanOwed.setLoanOwedMoney(lastMoney);
                            findViewById(R.id.close_account).setEnabled(true);
                        }
                    }
                }, new c_2<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // On error the money and the button are restored as in the zero-count
                        // case, but here a failure toast is also shown and the error is logged.
                        loanOwed.setLoanOwedMoney(lastMoney);
                        findViewById(R.id.close_account).setEnabled(true);
                        showToast("结清失败");
                        logger.d("endLoanOwed failed ->", throwable);
                    }
                }));
    }

    /**
     * Fills the account dialog once the list arrives. selectedAccount is the target fund captured
     * when the record loaded, while the call after it selects the record's current target fund,
     * which a pick made in the meantime may have replaced.
     */
    private void loadFundAccounts(final FundAccount selectedAccount) {
        addSubscription(DataManager.getInstance().getFundAccountService().getUserFundAccounts(getApplicationContext(), JZApp.getCurrentUser())
                .a(JZApp.<List<FundAccount>>workerThreadChange())
                .b(new c_2<List<FundAccount>>() {
                    @Override
                    public void call(List<FundAccount> fundAccounts) {
                        EndLoanOwedActivity.this.accountDialog.setFundAccounts(fundAccounts, selectedAccount);
                        EndLoanOwedActivity.this.accountDialog.setSelectedAccount(loanOwed.getTargetFund());
                    }
                }, new c_2<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        logger.d("load FundAccount failed ->", throwable);
                        showToast("读取数据失败！");
                    }
                }));
    }
}
