/*
 * Drives the screen where the user records an extra lend or borrow against an existing loan
 * record, or views, edits or deletes one such charge. onCreate loads the loan by id, then builds
 * the views, the account list, the charge (edit mode) or a default date (add mode), and the
 * running totals, in that order. The loan record, the charge being edited, the picked fund
 * account, the chosen date and the two totals are shared fields. The click handlers, pickers and
 * dialogs read them, and onSubmit or confirmDelete use them to call the loan service. Each
 * successful change posts a LoanOwedChangeEvent and closes the screen.
 */
package com.lormevio.accounting.jz;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.helper.ViewFinder;
import com.lormevio.accounting.data.DataManager;
import com.lormevio.accounting.event.FundAccountChangeEvent;
import com.lormevio.accounting.event.LoanOwedChangeEvent;
import com.lormevio.accounting.dialog.AccountPickerDialog;
import com.lormevio.accounting.dialog.ConfirmDialog2;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.CalendarUtils;
import com.lormevio.accounting.ui.ClearEditText;
import com.lormevio.accounting.ui.JZImageView;
import com.d.a.c_2;
import com.d.a.d_2;
import rx.functions.Action1;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own click listener, date listener and fund-account listener, so both pickers report
 * back into onDateSet and onFundAccountSelected on this instance.
 */
public class AdditionalLoanOwedActivity extends BaseActivity implements View.OnClickListener, DatePickerDialog.DateSetListener, AccountPickerDialog.FundAccountSelectListener {

    public static final String EXTRA_LOAN_OWED_ID = "PARAM_LOAN_OWED_ID";
    public static final String EXTRA_LOAN_OWED_TYPE = "PARAM_LOAN_OWED_TYPE";
    public static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID"; //由传进来的chargeId不为空就是修改否则就是添加
    public static final int REQUEST_LOAN_OWED_TYPE = 2;
    private View containerView;
    /**
     * Created once in initViews and filled later by loadFundAccounts, so the target-account row
     * only shows accounts after that query returns.
     */
    private AccountPickerDialog fundAccountDialog;
    private ClearEditText moneyEdit;
    private ClearEditText memoEdit;
    /**
     * Set only in loadCharge. True when a charge id came in the intent, and it picks
     * updateLoanOwed over addLoanOwed in saveCharge.
     */
    private boolean isEditing;
    private DatePickerDialog dateDialog;
    private LoanOwed loanOwed;
    /**
     * Null in add mode. In edit mode it is null until queryChargeById returns, so confirmDelete
     * and the edit branch of onSubmit rely on that load having finished.
     */
    private UserCharge userCharge;
    /**
     * Holds the last non-null account passed to onFundAccountSelected. It is sent as the counter
     * account when the charge is added or updated.
     */
    private FundAccount fundAccount;
    /**
     * Written only by onDateSet, which truncates the time of day, so it always holds midnight of
     * the chosen day once set.
     */
    private Date chargeDate;//流水日期
    /**
     * This field and otherChargeMoney stay 0 until the asynchronous loadChargeTotals query
     * returns. Both feed the balance checks in confirmDelete and onSubmit.
     */
    private double totalLoanMoney;//借贷总额（含追加）
    private double otherChargeMoney;//所有还款/收款金额
    /**
     * Gives two fixed decimals, so 1234.5 becomes "1234.50" both in the money field and in the
     * dialog messages.
     */
    private DecimalFormat moneyFormat = new DecimalFormat("0.00");

    /**
     * Passing a null or empty chargeId opens the screen in add mode. A non-empty id opens that
     * charge for editing.
     */
    public static Intent createIntent(Context context, String loanId, int loanOwedType, String chargeId) {
        Intent intent = new Intent(context, AdditionalLoanOwedActivity.class);
        intent.putExtra(EXTRA_LOAN_OWED_ID, loanId);
        intent.putExtra(EXTRA_LOAN_OWED_TYPE, loanOwedType);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is chosen from the intent's type before any data loads, so setContentView
        // runs before initViews looks up views. isLoan later reads the type from the loaded record
        // instead.
        initLayout();

        String loanId = getIntent().getStringExtra(EXTRA_LOAN_OWED_ID);
        // Every later step needs the loan record, so the view setup and all other loads are
        // chained inside this query's success callback. If the query fails, it only logs, and the
        // screen keeps its empty layout with no listeners attached.
        addSubscription(DataManager
                .getInstance()
                .getLoanOwedService()
                .queryLoanOwedById(this, loanId)
                .compose(JZApp.<LoanOwed>workerThreadChange())
                .subscribe(new Action1<LoanOwed>() {
                    @Override
                    public void call(LoanOwed loanOwed) {
                        onLoaded(loanOwed);
                    }

                    public void onLoaded(LoanOwed loan) {
                        loanOwed = loan;

                        //创建和赋值loanOwed必须保证在最前面
                        initViews();

                        // Needs fundAccountDialog, which initViews has just created.
                        loadFundAccounts(loanOwed.getTargetFund());

                        // loadCharge uses containerView and the edit fields, and in add mode
                        // initDefaultDate reads the loan date, so it has to run after initViews
                        // and after loanOwed is assigned.
                        loadCharge();

                        loadChargeTotals(); //计算历史借出金额
                    }

                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onError(throwable);
                    }

                    public void onError(Throwable err) {
                        logger.warn("getLoanOwedById failed->", err);
                    }
                }));


        // Reloads the account list whenever any fund account change event arrives on the app bus.
        // It skips events that come before the loan record has loaded, because loadFundAccounts
        // needs the loan's target fund.
        addSubscription(JZApp.getEBus().observe()
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object object) {
                        if (object instanceof FundAccountChangeEvent && loanOwed != null) {
                            loadFundAccounts(loanOwed.getTargetFund());
                        }
                    }
                }));
    }


    private void initLayout() {
        // A missing extra defaults to 0 and gives the loan layout. Any other value gives the owed
        // layout.
        int loanOwedType = getIntent().getIntExtra(EXTRA_LOAN_OWED_TYPE, 0);
        if (loanOwedType == 0) {
            setContentView(R.layout.activity_additional_loan);
        } else {
            setContentView(R.layout.activity_additional_owed);
        }
    }

    private void initViews() {
        containerView = findViewById(R.id.container_view);
        Toolbar toolbar = ViewFinder.find(containerView, R.id.toolbar);
        setSupportActionBar(toolbar);
        moneyEdit = ViewFinder.find(containerView, R.id.money);
        memoEdit = ViewFinder.find(containerView, R.id.memo);
        // An isEnd value of 0 hides the counterpart row. Any other value shows it with the loan's
        // lender or borrower name.
        if (loanOwed.getIsEnd() == 0) {
            ViewFinder.find(containerView, R.id.rl_person).setVisibility(View.GONE);
        } else {
            ViewFinder.find(containerView, R.id.rl_person).setVisibility(View.VISIBLE);
            ((TextView) ViewFinder.find(containerView, R.id.person)).setText(loanOwed.getLenderOrBorrower());
        }
        // The dialog needs the activity both as context and as the selection listener.
        fundAccountDialog = new AccountPickerDialog(this, this);
        moneyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trims the typed amount to a valid form with at most two decimals. Each branch
                // writes the corrected text back and moves the cursor to its end.
                if (s.toString().contains(".")) {
                    int count2 = 0;
                    for (int i = 0; i < s.length(); i++) {
                        if (s.charAt(i) == '.')
                            count2++;
                        if (count2 > 1) {
                            // At the second dot, everything from that dot on is dropped. For
                            // example, "1.2." becomes "1.".
                            s = s.subSequence(0, s.toString().indexOf(".") + 1);
                            moneyEdit.setText(s);
                            moneyEdit.setSelection(s.length());
                            break;
                        }
                    }
                    // Counts the characters after the first dot. For "12.345" the dot is at index
                    // 2, so 6 - 1 - 2 = 3 is more than 2, and the text is cut to index 5, giving
                    // "12.34".
                    if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                        s = s.toString().subSequence(0, s.toString().indexOf(".") + 2 + 1);
                        moneyEdit.setText(s);
                        moneyEdit.setSelection(s.length());
                        return;
                    }
                }
                // Text that is exactly "." is turned into "0." with the cursor after the dot.
                if (s.toString().trim().substring(0).equals(".")) {
                    if (s.toString().trim().substring(1).equals(".")) return;
                    s = "0" + s;
                    moneyEdit.setText(s);
                    moneyEdit.setSelection(2);
                }
                // Removes a leading zero that is followed by another digit. "00" collapses to "0".
                // "05" keeps only the character at index 1, giving "5". Text such as "0." is left
                // alone because its second character is not a digit.
                if (s.toString().startsWith("0")
                        && s.toString().trim().length() > 1) {
                    if (s.toString().substring(1, 2).equals("0")) {
                        moneyEdit.setText(s.subSequence(0, 1));
                        moneyEdit.setSelection(1);
                    } else {
                        if (s.toString().substring(1, 2).matches("[1-9]")) {
                            moneyEdit.setText(s.subSequence(1, 2));
                            moneyEdit.setSelection(1);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        memoEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The memo is capped at 15 characters. Longer text is cut back to the first 15,
                // and a toast tells the user.
                if (s.length() > 15) {
                    s = s.subSequence(0, 15);
                    memoEdit.setText(s);
                    memoEdit.setSelection(s.length());
                    showToast("不能超过15个字哦");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        ViewFinder.find(containerView, R.id.target_account).setOnClickListener(this);
        ViewFinder.find(containerView, R.id.ll_date).setOnClickListener(this);
        ViewFinder.find(containerView, R.id.ok).setOnClickListener(this);
    }

    private void loadCharge() {
        String chargeId = getIntent().getStringExtra(EXTRA_CHARGE_ID);
        // A non-empty charge id switches the screen to edit mode and shows the delete button.
        if (!TextUtils.isEmpty(chargeId)) { //修改
            isEditing = true;
            JZImageView deleteButton = ViewFinder.find(containerView, R.id.delete);
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(this);
            // A settled loan makes the charge read-only. disableEditing hides the save and delete
            // buttons again and locks all fields.
            if (loanOwed.getIsEnd() == 1) { //修改已结清流水不可修改,只可查看
                disableEditing();
            }
            addSubscription(DataManager
                    .getInstance()
                    .getChargeService()
                    .queryChargeById(this, chargeId)
                    .compose(JZApp.<UserCharge>workerThreadChange())
                    .subscribe(new Action1<UserCharge>() {
                        @Override
                        public void call(UserCharge userCharge) {
                            onChargeLoaded(userCharge);
                        }

                        public void onChargeLoaded(UserCharge charge) {
                            userCharge = charge;
                            showChargeData();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            onError(throwable);
                        }

                        public void onError(Throwable err) {
                            logger.error("getChargeRecordById failed->", err);
                        }
                    }));
        } else { //添加
            isEditing = false;
            ViewFinder.find(containerView, R.id.delete).setVisibility(View.GONE);
            // Add mode has no charge to read a date from, so a default date is picked here.
            // chargeDate stays set unless that date is rejected.
            initDefaultDate();
        }

    }

    /**
     * Runs only after the charge query succeeds. It fills every field from userCharge and relabels
     * the ok button for saving.
     */
    private void showChargeData() {
        if (loanOwed == null) {
            logger.error("the loanOwed is null");
            finish();
        } else {
            Toolbar toolbar = ViewFinder.find(containerView, R.id.toolbar);
            // Uses the plain title when the charge's account is the loan's own account. Otherwise
            // the counterpart's name is appended.
            if (isSameFundAsLoan()) {
                //和流水的主账户同一个账户
                toolbar.setTitle(isLoan() ? "追加借出" : "追加欠款");
            } else {
                String title = loanOwed.getLenderOrBorrower();
                toolbar.setTitle(isLoan() ? "追加借出-" + title : "追加欠款-" + title);
            }

            String money = moneyFormat.format(userCharge.getMoney());
            if (money.charAt(money.length() - 1) == '.') money = money.substring(0, money.length() - 1);
            moneyEdit.setText(money);
            loadChargeFund(userCharge);
            memoEdit.setText(userCharge.getMemo());

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(userCharge.getDate());
            // Sends the stored date through onDateSet so the date label and chargeDate are set the
            // same way as a user pick. That includes the check against the loan date.
            onDateSet(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));

            TextView okButton = ViewFinder.find(containerView, R.id.ok);
            okButton.setText("保存");

            // The memo row is hidden only for settled loans whose charge has an empty memo, since
            // the field can't be edited there.
            if (loanOwed.getIsEnd() == 1) { //已结清流水如果备注为空，隐藏备注栏目
                ViewFinder.find(containerView, R.id.ll_memo).setVisibility(TextUtils.isEmpty(userCharge.getMemo()) ? View.GONE : View.VISIBLE);
            }
        }
    }

    private void disableEditing() {
        ViewFinder.find(containerView, R.id.ok).setVisibility(View.GONE);
        ViewFinder.find(containerView, R.id.delete).setVisibility(View.GONE);
        ViewFinder.find(containerView, R.id.account_type_icon).setVisibility(View.GONE);
        ViewFinder.find(containerView, R.id.account_arrow).setVisibility(View.GONE);
        ViewFinder.find(containerView, R.id.date_arrow).setVisibility(View.GONE);
        // Disabling the two edit fields together with the account and date rows leaves the screen
        // view-only. The shared colour marks the locked text.
        moneyEdit.setEnabled(false);
        memoEdit.setEnabled(false);
        int disableColor = d_2.a().e().b("skin_color_text_second");
        moneyEdit.setTextColor(disableColor);
        moneyEdit.setTextColor(disableColor);
        memoEdit.setTextColor(disableColor);
        ViewFinder.find(containerView, R.id.target_account).setEnabled(false);
        ViewFinder.find(containerView, R.id.ll_date).setEnabled(false);
        ((TextView) ViewFinder.find(containerView, R.id.date)).setTextColor(disableColor);
        ((TextView) ViewFinder.find(containerView, R.id.account_type_name)).setTextColor(disableColor);
    }

    /**
     * Finds which account to show as the counterpart of the charge.
     */
    private void loadChargeFund(UserCharge userCharge) {

        // When the charge sits on the loan's own account, the account to show is on the linked
        // transfer charge. That one is queried, and its fund account is reported as if the user
        // had picked it. Otherwise the charge's own account is used directly.
        if (userCharge.getFundAccount().getFundId().equals(loanOwed.getThisFund().getFundId())) {

            addSubscription(DataManager
                    .getInstance()
                    .getChargeService()
                    .queryTransferCharge(this, userCharge.getChargeId())
                    .compose(JZApp.<UserCharge>workerThreadChange())
                    .subscribe(new Action1<UserCharge>() {
                        @Override
                        public void call(UserCharge userCharge) {
                            onChargeLoaded(userCharge);
                        }

                        public void onChargeLoaded(UserCharge charge) {
                            onFundAccountSelected(charge.getFundAccount());
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            onError(throwable);
                        }

                        public void onError(Throwable err) {
                            logger.error("getTransferCharge failed->", err);
                        }
                    }));
        } else {
            onFundAccountSelected(userCharge.getFundAccount());
        }
    }

    /**
     * Both CalendarUtils.truncateTime and onDateSet work on whole days, so comparisons here ignore
     * the time of day.
     */
    private void initDefaultDate() {
        Calendar calendar = Calendar.getInstance();
        CalendarUtils.truncateTime(calendar);
        // Defaults to today, unless the loan date is later, so the default does not fall before
        // the loan date that onDateSet enforces.
        if (loanOwed.getLoanOwedDate().after(calendar.getTime())) { //如果借出日期是未来时间，则默认时间是借出日期
            calendar.setTime(loanOwed.getLoanOwedDate());
            onDateSet(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        } else {
            onDateSet(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        }
    }

    @Override
    public void onClick(View v) {
        // Each clickable row or button is routed by view id. Ids not listed here are ignored.
        switch (v.getId()) {
            case R.id.target_account:
                fundAccountDialog.show();
                break;
            case R.id.delete:
                confirmDelete();
                break;
            case R.id.ll_date:
                showDatePicker();
                break;
            case R.id.ok:
                onSubmit();
                break;
        }

    }

    private void showDatePicker() {
        // Created lazily on first use and reused afterwards. Its title is fixed from the loan type
        // at that moment.
        if (dateDialog == null) {
            dateDialog = new DatePickerDialog(this, this);
            dateDialog.setTitle(isLoan() ? "追加借出日期" : "追加欠款日期");
        }
        dateDialog.show();
    }

    /**
     * Adds up every charge of this loan to get the totals used by the balance checks. This query
     * has no error handler, so a failure leaves both totals at 0.
     */
    private void loadChargeTotals() {

        DataManager
                .getInstance()
                .getLoanOwedService()
                .queryCharges(this, JZApp.getCurrentUser(), loanOwed)
                .compose(JZApp.<List<UserCharge>>workerThreadChange())
                .subscribe(new Action1<List<UserCharge>>() {
                    @Override
                    public void call(List<UserCharge> userCharges) {
                        onChargesLoaded(userCharges);
                    }

                    public void onChargesLoaded(List<UserCharge> charges) {
                        double totalLoan = 0;
                        double totalOwe = 0;
                        // The bill type ids are read in opposite roles for the two loan types.
                        // With type 0, "7" adds to totalLoan and "8" to totalOwe. With any other
                        // type it is the other way round.
                        if (charges.size() > 0) {
                            for (UserCharge c : charges) {
                                String billTypeId = c.getBillType().getId();
                                if (loanOwed.getType() == 0) { //借出
                                    if (billTypeId.equals("7")) {
                                        totalLoan += c.getMoney();
                                    } else if (billTypeId.equals("8")) {
                                        totalOwe += c.getMoney();
                                    }
                                } else { //欠款
                                    if (billTypeId.equals("7")) {
                                        totalOwe += c.getMoney();
                                    } else if (billTypeId.equals("8")) {
                                        totalLoan += c.getMoney();
                                    }
                                }
                            }
                        }
                        // Example: a loan amount of 1000 with charges giving totalOwe 500 and
                        // totalLoan 1300 sets totalLoanMoney to 1500 and otherChargeMoney to 1300.
                        totalLoanMoney = loanOwed.getLoanOwedMoney() + totalOwe;
                        otherChargeMoney = totalLoan;
                    }
                });
    }

    /**
     * Lets the user delete the charge only when the remaining balance stays at or above zero
     * without it.
     */
    private void confirmDelete() {
        String message;
        double cha = 0;
        //判断删除后是否足够还款
        cha = totalLoanMoney - userCharge.getMoney() - otherChargeMoney;
        if (cha < 0) {
            if (isLoan()) {
                message = "该流水不能删除哦，删除后剩余借出款会变为-" + moneyFormat.format(Math.abs(cha)) + "哦!";
            } else {
                message = "该流水不能删除哦，删除后剩余欠款会变为+" + moneyFormat.format(Math.abs(cha)) + "哦!";
            }
            // The refusal dialog has only an acknowledge button, so nothing is deleted on this
            // path.
            new ConfirmDialog2(this).setMessage(message).setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        } else {
            // deleteCharge runs only from the positive button. Cancel just closes the dialog.
            new ConfirmDialog2(this).setMessage("您确定删除该条数据吗?")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteCharge();
                            dialog.dismiss();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        }
    }

    /**
     * Fills the account picker with the current user's accounts and preselects the loan's target
     * fund. Both call sites pass loanOwed.getTargetFund() as targetFund.
     */
    private void loadFundAccounts(final FundAccount targetFund) {

        addSubscription(DataManager
                .getInstance()
                .getFundAccountService()
                .queryFundAccounts(getApplicationContext(), JZApp.getCurrentUser())
                .compose(JZApp.<List<FundAccount>>workerThreadChange())
                .subscribe(new Action1<List<FundAccount>>() {
                    @Override
                    public void call(List<FundAccount> fundAccounts) {
                        onFundAccountsLoaded(fundAccounts);
                    }

                    public void onFundAccountsLoaded(List<FundAccount> fundAccounts) {
                        // The list gets targetFund as a second argument, and the same fund is then
                        // marked as selected.
                        fundAccountDialog.setAccounts(fundAccounts, targetFund);
                        fundAccountDialog.setSelected(loanOwed.getTargetFund());
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onError(throwable);
                    }

                    public void onError(Throwable err) {
                        logger.error("load FundAccount failed ->", err);
                        showToast("读取数据失败！");
                    }
                }));
    }

    /**
     * Checks the input in order: empty amount, zero amount, date before the loan date, and in edit
     * mode the remaining balance. It then either asks about interest or saves directly. Each
     * failed check shows a message and stops without saving.
     */
    private void onSubmit() {
        String moneyStr = moneyEdit.getText().toString();
        if ("".equals(moneyStr)) {
            showToast("请输入有效的金额");

        } else if (moneyStr.length() > 0 && Double.valueOf(moneyStr) == 0) {
            showToast("请输入有效的金额");
        } else if (chargeDate.before(loanOwed.getLoanOwedDate())) {
            if (isLoan()) {
                showToast("收款日期不能小于借出日期");
            } else {
                showToast("还款日期不能小于借入日期");
            }
        } else {
            if (isEditing) {
                // The balance after swapping the old charge amount for the new one. With
                // totalLoanMoney 1500, old 300, new 250 and otherChargeMoney 1300, the result is
                // -50. The save is then blocked, and the message gives the minimum as |1500 - 300
                // - 1300| = 100.
                double cha = totalLoanMoney - userCharge.getMoney() + Double.valueOf(moneyStr) - otherChargeMoney;
                if (cha < 0) {
                    String message;
                    if (isLoan()) {
                        message = "修改后的金额需要≥" + moneyFormat.format(Math.abs(totalLoanMoney - userCharge.getMoney() - otherChargeMoney)) + "，否则剩余借出款会为负哦!";
                    } else {
                        message = "修改后的金额需要≥" + moneyFormat.format(Math.abs(totalLoanMoney - userCharge.getMoney() - otherChargeMoney)) + "，否则剩余欠款会为正哦!";
                    }
                    new ConfirmDialog2(this).setMessage(message).setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                    return;
                }
            }

            String memo = memoEdit.getText().toString();

            // The interest choice dialog appears only when the loan bears interest, has a non-zero
            // rate and has no interest type chosen yet. In every other case the charge is saved at
            // once.
            if (loanOwed.getInterestType() == 0 && loanOwed.getIsInterest() == 1 && loanOwed.getRate() != 0) { //利息待处理
                showInterestTypeDialog(Double.valueOf(moneyStr), memo);
            } else {

                saveCharge(Double.valueOf(moneyStr), memo);
            }
        }
    }

    /**
     * The single save entry point, used both after onSubmit's checks and from the interest
     * dialog's ok button.
     */
    private void saveCharge(double loanOwedMoney, String memo) {
        if (!isEditing) {
            addLoanOwed(loanOwedMoney, memo);
        } else {
            updateLoanOwed(loanOwedMoney, memo);
        }
    }

    /**
     * Asks whether interest keeps using the old principal or switches to the increased one from
     * the charge date on. The choice is stored on loanOwed as interest type 1 or 2 before saving.
     */
    private void showInterestTypeDialog(final double loanOwedMoney, final String memo) {
        final Dialog interestDialog = new Dialog(getActivityContext(), R.style.dialog2);
        interestDialog.setContentView(R.layout.view_interest_type_dialog);
        TextView title = (TextView) interestDialog.findViewById(R.id.title);
        final TextView noChange = (TextView) interestDialog.findViewById(R.id.no_change);
        final TextView change = (TextView) interestDialog.findViewById(R.id.change);
        TextView okButton = (TextView) interestDialog.findViewById(R.id.ok);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM.dd", Locale.CHINA);
        String noTip;
        String changeTip;

        title.setText(isLoan() ? "剩余借出款变更后计息是否变化？" : "剩余欠款变更后计息是否变化？");

        // Example: a loan of 1000 and an amount entered of 200 give "1000.00" for the unchanged
        // option and "1200.00" for the changed one.
        noTip = "仍按" + moneyFormat.format(loanOwed.getLoanOwedMoney()) + "元计息";
        // Uses a short word for today when isToday is true. Otherwise it shows the charge date as
        // month.day.
        changeTip = "自" + (isToday() ? "今" : simpleDateFormat.format(chargeDate)) + "日起按" + moneyFormat.format(loanOwed.getLoanOwedMoney() + loanOwedMoney) + "元计息";
        noChange.setText(noTip);
        change.setText(changeTip);
        c_2 skinResources = d_2.a().e();
        final Drawable drawableChecked = skinResources.a("skin_bg_corner_stroke_third");
        final Drawable drawableUnchecked = skinResources.a("skin_bg_corner_stroke_second");
        noChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noChange.setBackgroundDrawable(drawableChecked);
                change.setBackgroundDrawable(drawableUnchecked);
                // The choice is written straight onto the loaded loan object, and addLoanOwed
                // passes that same object to the service.
                loanOwed.setInterestType(1);
            }
        });
        change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noChange.setBackgroundDrawable(drawableUnchecked);
                change.setBackgroundDrawable(drawableChecked);
                loanOwed.setInterestType(2);
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pressing ok without picking either option saves with type 1, the unchanged
                // option.
                if (loanOwed.getInterestType() == 0) { //未选择，默认选择不处理
                    loanOwed.setInterestType(1);
                }
                saveCharge(loanOwedMoney, memo);
                interestDialog.dismiss();
            }
        });
        // With cancel and outside touches disabled, the ok button is the only way to close the
        // dialog, and it always saves.
        interestDialog.setCancelable(false);
        interestDialog.setCanceledOnTouchOutside(false);
        interestDialog.show();
    }

    /**
     * Compares today at midnight with chargeDate.
     */
    private boolean isToday() {
        Calendar calendar = Calendar.getInstance();
        CalendarUtils.truncateTime(calendar);
        Calendar chargeCal = Calendar.getInstance();
        CalendarUtils.truncateTime(chargeCal);
        // setTime replaces the truncated value with chargeDate. The equality still holds at day
        // level only because onDateSet already stored chargeDate at midnight.
        chargeCal.setTime(chargeDate);
        return calendar.getTime().equals(chargeCal.getTime());
    }


    /**
     * Creates the new charge against the loan with the picked account, date, amount and memo.
     */
    private void addLoanOwed(double loanOwedMoney, String memo) {
        addSubscription(DataManager
                .getInstance()
                .getLoanOwedService()
                .addLoanOwed(this, loanOwed, fundAccount, chargeDate, loanOwedMoney, memo)
                .compose(JZApp.<Integer>workerThreadChange())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        onResult(integer);
                    }

                    public void onResult(Integer result) {
                        // A result of 0 or less neither shows a message nor closes the screen.
                        // Only a positive count counts as success.
                        if (result > 0) {
                            showToast(isLoan() ? "追加借出成功" : "追加欠款成功");
                            // Add and update both post code 1 with the loan id, so other screens
                            // can reload this loan.
                            JZApp.getEBus().post(new LoanOwedChangeEvent(1, loanOwed.getLoanId()));
                            finish();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onError(throwable);
                    }

                    public void onError(Throwable err) {
                        logger.error("generateAdditionalLoanOwed failed->", err);
                        showToast("追加失败");
                    }
                }));
    }

    /**
     * Updates the existing charge record. The loan itself is not passed, only the charge, which
     * carries the identity.
     */
    private void updateLoanOwed(double loanOwedMoney, String memo) {
        addSubscription(DataManager
                .getInstance()
                .getLoanOwedService()
                .updateChangeLoanOwed(this, userCharge, fundAccount, chargeDate, loanOwedMoney, 0.0, memo)
                .compose(JZApp.<Integer>workerThreadChange())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        onResult(integer);
                    }

                    public void onResult(Integer result) {
                        if (result > 0) {
                            JZApp.getEBus().post(new LoanOwedChangeEvent(1, loanOwed.getLoanId()));
                            showToast("修改成功");
                            finish();
                        }

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onError(throwable);
                    }

                    public void onError(Throwable err) {
                        logger.error("updateChangeLoanOwed failed ->", err);
                        showToast("修改失败");
                    }
                }));
    }

    /**
     * Deletes the loaded charge through the loan service. It is reached only after the balance
     * check and confirmation in confirmDelete.
     */
    private void deleteCharge() {
        addSubscription(DataManager
                .getInstance()
                .getLoanOwedService()
                .deleteChangeLoanOwed(this, userCharge)
                .compose(JZApp.<Integer>workerThreadChange())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        onResult(integer);
                    }

                    public void onResult(Integer result) {
                        if (result > 0) {
                            showToast("删除成功");
                            // Delete posts code 2, unlike the code 1 sent by add and update.
                            JZApp.getEBus().post(new LoanOwedChangeEvent(2, loanOwed.getLoanId()));
                            finish();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onError(throwable);
                    }

                    public void onError(Throwable err) {
                        logger.error("deleteChangeLoanOwed failed ->", err);
                        showToast("删除失败");
                    }
                }));

    }

    /**
     * Called by the account picker and also from loadChargeFund when a charge is shown.
     */
    @Override
    public void onFundAccountSelected(FundAccount fundAccount) {
        // A null account leaves both the label and the stored fundAccount unchanged.
        if (fundAccount != null) {
            TextView nameText = (TextView) findViewById(R.id.account_type_name);
            nameText.setText(fundAccount.getAccountName());
            JZImageView accountImg = (JZImageView) findViewById(R.id.account_type_icon);
            accountImg.setImageState(new JZImageView.ImageStateBuilder()
                    .setIcon(fundAccount.getIcon())
                    .setColor(fundAccount.getColor()));
            // This stored account is what addLoanOwed and updateLoanOwed send to the service.
            this.fundAccount = fundAccount;
        }
    }

    /**
     * The shared path for every date: user picks, the default date and the stored charge date all
     * come through here.
     */
    @Override
    public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
        Calendar chargeCal = Calendar.getInstance();
        // The month is zero-based, matching the Calendar.MONTH values the callers in this class
        // pass in.
        chargeCal.set(year, monthOfYear, dayOfMonth);
        CalendarUtils.truncateTime(chargeCal);
        Date loanOwedDate = loanOwed.getLoanOwedDate();
        // A date before the loan date is rejected with a toast. The label and chargeDate then keep
        // their previous values.
        if (chargeCal.getTime().before(loanOwedDate)) {
            if (isLoan()) {
                showToast("追加借出日期不能小于借出日期");
            } else {
                showToast("追加还款日期不能小于借入日期");
            }
        } else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            TextView date = (TextView) findViewById(R.id.date);
            date.setText(dateFormat.format(chargeCal.getTime()));
            chargeDate = chargeCal.getTime();
        }
    }

    /**
     * A type of 0 counts as lending, and every other value as borrowing. The prompts and titles
     * depend on this, so it needs loanOwed to be loaded.
     */
    private boolean isLoan() {
        return loanOwed.getType() == 0;
    }

    /**
     * Returns false until the charge has loaded, so add mode and early calls always count as a
     * different account.
     */
    private boolean isSameFundAsLoan() {
        if (userCharge != null) {
            return userCharge.getFundAccount().getFundId().equals(loanOwed.getThisFund().getFundId());
        }

        return false;
    }
}
