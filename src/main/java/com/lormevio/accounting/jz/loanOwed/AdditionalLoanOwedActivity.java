/*
 * Lets the user add one more amount to an existing loan or debt record, or edit or delete one such
 * amount already recorded. onCreate loads the LoanOwed by id on a worker thread. Only when it
 * arrives are the views built, the edited charge or the defaults loaded, and the related charges
 * summed into totalAmount and chargedTotal, which the delete and edit checks rely on.
 * FundAccountDialog and DatePickerDialog call back into this activity to set fundAccount and
 * selectedDate. submit validates the input, may ask how interest should change, and then adds or
 * updates through the DAO; on success a LoanOwedEvent is posted on the app event bus and the
 * screen closes.
 */
package com.lormevio.accounting.jz.loanOwed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.dialog.TwoButtonDialog;
import com.lormevio.accounting.event.FundParam;
import com.lormevio.accounting.event.LoanOwedEvent;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.ClearEditText;
import com.lormevio.accounting.ui.JZImageView;
import com.g.a.SkinManager;
import com.g.a.SkinResources;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements the three listener interfaces so that it handles its own view clicks and is the
 * callback target of both the account and the date dialogs.
 */
public class AdditionalLoanOwedActivity extends BaseActivity implements View.OnClickListener,
        DatePickerDialog.DateSetListener, FundAccountDialog.FundAccountSelectListener {
    /**
     * The key strings differ from the constant names, so callers should always use these constants
     * or createIntent rather than literal keys.
     */
    public static final String EXTRA_LOAN_OWED_ID = "PARAM_LOAN_OWED_ID";
    public static final String EXTRA_LOAN_OWED_TYPE = "PARAM_LOAN_OWED_TYPE";
    public static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";
    /**
     * True when a charge id was passed; it switches between adding a new charge and editing or
     * deleting an existing one.
     */
    private boolean isEditMode;
    /**
     * Stays null until onAccountSelected receives a non-null account, and submit refuses to save
     * while it is null.
     */
    private FundAccount fundAccount;
    private ClearEditText moneyEdit;
    private ClearEditText memoEdit;
    private View containerView;
    private LoanOwed loanOwed;
    /**
     * Written only by onDateSelected, and always truncated to the start of a day; submit and
     * isToday read it.
     */
    private Date selectedDate;
    /**
     * Filled only in edit mode, after queryChargeById returns; confirmDelete and the edit check in
     * submit read its money.
     */
    private UserCharge userCharge;
    private FundAccountDialog accountDialog;
    private DatePickerDialog dateDialog;
    /**
     * Stays 0 until loadRelatedCharges returns, so a delete or edit check made before that works
     * on zeros.
     */
    private double totalAmount;
    private double chargedTotal;

    /**
     * A null or empty chargeId opens the screen in add mode, and loanOwedType 0 selects the loan
     * layout.
     */
    public static Intent createIntent(Context context, String loanOwedId, int loanOwedType, String chargeId) {
        Intent intent = new Intent(context, AdditionalLoanOwedActivity.class);
        intent.putExtra(EXTRA_LOAN_OWED_ID, loanOwedId);
        intent.putExtra(EXTRA_LOAN_OWED_TYPE, loanOwedType);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewByType();
        // TextUtils.isEmpty treats a missing extra and an empty string the same, so both mean add
        // mode.
        isEditMode = !TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_CHARGE_ID));
        addSubscription(DaoManager2.getInstance().getLoanOwedDao()
                .findLoan(this, getIntent().getStringExtra(EXTRA_LOAN_OWED_ID))
                .compose(JZApp.<Optional<LoanOwed>>workerSThreadChange())
                .subscribe(new Consumer<Optional<LoanOwed>>() {
                    @Override
                    public void accept(Optional<LoanOwed> result) {
                        // An empty result shows an error toast and finishes; the return keeps
                        // initViews and the later loads from running with a null loanOwed.
                        loanOwed = result.isPresent() ? result.get() : null;
                        if (loanOwed == null) {
                            showToast("数据异常");
                            finish();
                            return;
                        }
                        // Order matters: initViews creates accountDialog and the edit fields,
                        // which loadCharge and the accounts query then fill in.
                        initViews();
                        loadCharge();
                        loadRelatedCharges();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.warn("getLoanOwedById failed->", throwable);
                    }
                }));

        // A fund account change anywhere reloads the account list, keeping the loan's target fund
        // selected, once the first query has set loanOwed.
        addSubscription(JZApp.getEBus()
                .toObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object event) {
                        if (event instanceof FundParam && loanOwed != null) {
                            loadAccounts(loanOwed.getTargetFund());
                        }
                    }
                }));
    }

    private void setContentViewByType() {
        // A missing type extra reads as 0 and so gets the loan layout.
        if (getIntent().getIntExtra(EXTRA_LOAN_OWED_TYPE, 0) == 0) {
            setContentView(R.layout.activity_additional_loan);
        } else {
            setContentView(R.layout.activity_additional_owed);
        }
    }

    private void initViews() {
        containerView = findViewById(R.id.container_view);
        Toolbar toolbar = (Toolbar) ViewCache.findCachedView(containerView, R.id.toolbar);
        setSupportActionBar(toolbar);

        // Pads the toolbar top by the status bar height so its content sits below a tinted status
        // bar.
        if (isStatusBarTintEnabled()) {
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }
        moneyEdit = (ClearEditText) ViewCache.findCachedView(containerView, R.id.money);
        memoEdit = (ClearEditText) ViewCache.findCachedView(containerView, R.id.memo);

        // When getIsEnd is 0 the person row is hidden; otherwise it is shown with the lender or
        // borrower name.
        if (loanOwed.getIsEnd() == 0) {
            ViewCache.findCachedView(containerView, R.id.rl_person).setVisibility(View.GONE);
        } else {
            ViewCache.findCachedView(containerView, R.id.rl_person).setVisibility(View.VISIBLE);
            ((TextView) ViewCache.findCachedView(containerView, R.id.person))
                    .setText(loanOwed.getLenderOrBorrower());
        }

        // Created here, before any loadAccounts call, because every accounts result is handed to
        // this dialog.
        accountDialog = new FundAccountDialog(this, this);

        AppUtils.addDecimalInputFilter(moneyEdit);
        AppUtils.addMaxLengthWatcher(this, memoEdit);

        ViewCache.findCachedView(containerView, R.id.target_account).setOnClickListener(this);
        ViewCache.findCachedView(containerView, R.id.ll_date).setOnClickListener(this);
        ViewCache.findCachedView(containerView, R.id.ok).setOnClickListener(this);
        ViewCache.findCachedView(containerView, R.id.delete).setOnClickListener(this);

        // The delete button appears only in edit mode, since confirmDelete needs the loaded
        // userCharge.
        ViewCache.findCachedView(containerView, R.id.delete)
                .setVisibility(isEditMode ? View.VISIBLE : View.GONE);
    }

    /**
     * In edit mode the stored charge is fetched and shown. In add mode the account list is loaded
     * with nothing preselected and a default date is set.
     */
    private void loadCharge() {
        if (isEditMode) {
            addSubscription(DaoManager2.getInstance().getUserChargeDao()
                    .queryChargeById(asContext(), getIntent().getStringExtra(EXTRA_CHARGE_ID))
                    .compose(JZApp.<Optional<UserCharge>>workerSThreadChange())
                    .subscribe(new Consumer<Optional<UserCharge>>() {
                        @Override
                        public void accept(Optional<UserCharge> result) {
                            if (result.isPresent()) {
                                userCharge = result.get();
                                fillChargeData();
                            } else {
                                showToast("读取失败！");
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            logger.error("getChargeRecordById failed->", throwable);
                        }
                    }));
        } else {
            loadAccounts(null);
            setDefaultDate();
        }
    }

    private void fillChargeData() {
        if (loanOwed == null) {
            logger.error("the loanOwed is null");
            finish();
            return;
        }
        String money;
        if (loanOwed.getIsEnd() == 1) {
            money = AppUtils.formatMoney(userCharge.getMoney());
        } else {
            money = AppUtils.formatMoney(userCharge.getMoney());
        }
        // Drops a trailing decimal point from the formatted amount, so a result such as "100." is
        // shown as "100".
        if (money.charAt(money.length() - 1) == '.') {
            money = money.substring(0, money.length() - 1);
        }
        moneyEdit.setText(money);
        loadChargeAccount(userCharge);
        memoEdit.setText(userCharge.getMemo());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(userCharge.getDate());
        // Goes through onDateSelected so the date label and selectedDate are set the same way as a
        // user pick. A date earlier than the loan date is rejected there and leaves both
        // unchanged.
        onDateSelected(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        ((TextView) ViewCache.findCachedView(containerView, R.id.ok)).setText("保存");
        // For an ended record the memo row is shown only when the charge has a memo.
        if (loanOwed.getIsEnd() == 1) {
            ViewCache.findCachedView(containerView, R.id.ll_memo).
                    setVisibility(TextUtils.isEmpty(userCharge.getMemo()) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * When the charge's account is the loan's own fund, the account to preselect comes from the
     * charge returned by queryChargeFirst for this charge id. Otherwise the charge's own account
     * is used. Both paths pass through filterAccount.
     */
    private void loadChargeAccount(UserCharge userCharge) {
        if (userCharge.getFundAccount().getFundId().equals(loanOwed.getThisFund().getFundId())) {
            addSubscription(DaoManager2.getInstance().getUserChargeDao()
                    .queryChargeFirst(this, userCharge.getChargeId())
                    .compose(JZApp.<Optional<UserCharge>>workerSThreadChange())
                    .subscribe(new Consumer<Optional<UserCharge>>() {
                        @Override
                        public void accept(Optional<UserCharge> result) {
                            if (result.isPresent()) {
                                FundAccount account = filterAccount(result.get().getFundAccount());
                                loadAccounts(account);
                            } else {
                                showToast("查询流水失败！");
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            logger.error("getTransferCharge failed->", throwable);
                        }
                    }));
        } else {
            loadAccounts(filterAccount(userCharge.getFundAccount()));
        }
    }

    /**
     * Returns null for an account whose operation type is 2, so that no account is preselected. A
     * null account passes through unchanged.
     */
    private FundAccount filterAccount(FundAccount account) {
        return account != null && account.getOperationType() == 2 ? null : account;
    }

    /**
     * Defaults to today at the start of the day, unless the loan date lies later. For example, if
     * the loan starts three days after today, the default becomes that start day, so the default
     * never fails the date check in onDateSelected.
     */
    private void setDefaultDate() {
        Calendar calendar = Calendar.getInstance();
        DateUtils.truncateToDay(calendar);
        if (loanOwed.getLoanOwedDate().after(calendar.getTime())) {
            calendar.setTime(loanOwed.getLoanOwedDate());
            onDateSelected(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
        } else {
            onDateSelected(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete:
                confirmDelete();
                break;
            case R.id.ll_date:
                showDatePicker();
                break;
            case R.id.target_account:
                // Marks the current account as selected before the dialog opens.
                accountDialog.selectAccount(fundAccount);
                accountDialog.show();
                break;
            case R.id.ok:
                submit();
                break;
        }
    }

    /**
     * The picker is created once and reused; its title depends on whether the record is a loan or
     * a debt.
     */
    private void showDatePicker() {
        if (dateDialog == null) {
            dateDialog = new DatePickerDialog(this, this);
            dateDialog.setTitle(isLoan() ? "追加借出日期" : "追加欠款日期");
        }
        dateDialog.show();
    }

    private void loadRelatedCharges() {

        addSubscription(DaoManager2.getInstance()
                .getLoanOwedDao()
                .listLoanCharges(this, loanOwed)
                .compose(JZApp.<List<UserCharge>>workerSThreadChange())
                .subscribe(new Consumer<List<UserCharge>>() {
                    @Override
                    public void accept(List<UserCharge> result) {
                        double otherTotal = 0;
                        // 只有这一项计入合计
                        double countedTotal = 0;
                        if (result.size() > 0) {
                            for (UserCharge userCharge : result) {
                                String type = userCharge.getBillId();
                                if (loanOwed.getType() == 0) {//贷出
                                    if (type.equals("7")) {
                                        otherTotal += userCharge.getMoney();
                                    } else if (type.equals("8")) {
                                        countedTotal += userCharge.getMoney();
                                    }
                                } else {//债务
                                    if (type.equals("7")) {
                                        countedTotal += userCharge.getMoney();
                                    } else if (type.equals("8")) {
                                        otherTotal += userCharge.getMoney();
                                    }
                                }
                            }
                        }
                        // The stored money is the remaining balance. countedTotal sums the
                        // repayments (bill "8" for type 0, "7" for other types) and otherTotal the
                        // additions. totalAmount adds the repayments back and chargedTotal takes
                        // them off again, so the checks below work on the remaining balance.
                        // Example: remaining 1000, repayments 300, so totalAmount is 1300 and
                        // chargedTotal is 300.
                        totalAmount = loanOwed.getLoanOwedMoney() + countedTotal;
                        chargedTotal = countedTotal;
                    }
                }));
    }

    /**
     * leftAmount is the remaining balance minus this charge. With totalAmount 1300 and
     * chargedTotal 300, a charge of 400 gives 1300 - 400 - 300 = 600, so deletion is offered. A
     * charge of 1200 gives -200, so it is refused and the hint shows 200.
     */
    private void confirmDelete() {
        final double thisInput = -userCharge.getMoney();
        final double leftAmount = totalAmount + thisInput - chargedTotal;
        // A negative result only shows an information dialog, and nothing is deleted.
        if (leftAmount < 0) {
            String hint;
            if (isLoan()) {
                hint = "该流水不能删除哦，删除后剩余借出款会变为-"
                        + AppUtils.formatMoneyWithSeparator(Math.abs(leftAmount)) + "哦!";
            } else {
                hint = "该流水不能删除哦，删除后剩余欠款会变为+"
                        + AppUtils.formatMoneyWithSeparator(Math.abs(leftAmount)) + "哦!";
            }

            new TwoButtonDialog(this).
                    setMessage(hint).setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        } else {
            // Deletion runs only from the positive button; the negative button just closes the
            // dialog.
            new TwoButtonDialog(this).setMessage("您确定删除该条数据吗?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteChange();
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
     * Loads the current user's accounts through listArchivedAccounts and hands them to the dialog
     * with the given account marked. The parameter shadows the field of the same name.
     */
    private void loadAccounts(final FundAccount fundAccount) {
        addSubscription(DaoManager2.getInstance().getFundAccountDao()
                .listArchivedAccounts(getApplicationContext(), JZApp.getCurrentUser().getUserId())
                .compose(JZApp.<List<FundAccount>>workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> result) {
                        accountDialog.setAccounts(result, fundAccount);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.error("load FundAccount failed ->", throwable);
                        showToast("读取数据失败！");
                    }
                }));
    }

    /**
     * Checks run in this order: non-empty amount, non-zero amount, date not before the loan date,
     * the edit balance rule, then a chosen account. The first failure shows a message and returns.
     */
    private void submit() {
        String input = moneyEdit.getText().toString();
        if ("".equals(input)) {
            showToast("请输入有效的金额");
            return;
        }
        // Double.valueOf parses the text, and an amount that parses to zero, such as "0.00", is
        // rejected like an empty one.
        if (input.length() > 0 && Double.valueOf(input) == 0) {
            showToast("请输入有效的金额");
            return;
        }
        // Compares against the loan date, which onDateSelected already enforces for each date it
        // accepts.
        if (selectedDate.before(loanOwed.getLoanOwedDate())) {
            showToast(isLoan() ? "收款日期不能小于借出日期" : "还款日期不能小于借入日期");
            return;
        }

        // Swaps the old charge amount for the new one in the balance sum. With totalAmount 1300,
        // chargedTotal 300 and an old amount of 1200, the base is 1300 - 1200 - 300 = -200, so the
        // new amount must be at least 200, and the message shows that 200.
        if (isEditMode && totalAmount - userCharge.getMoney() + Double.valueOf(input) - chargedTotal < 0) {
            String toast = "修改后的金额需要≥" + AppUtils.formatMoneyWithSeparator(Math.abs(totalAmount - userCharge.getMoney() - chargedTotal));
            if (isLoan()) {
                toast += "，否则剩余借出款会为负哦!";
            } else {
                toast += "，否则剩余欠款会为正哦!";
            }
            new TwoButtonDialog(this).
                    setMessage(toast).setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
            return;
        }

        final String memo = memoEdit.getText().toString();

        if (null == fundAccount) {
            showToast("请输入账户");
            return;
        }
        // The interest question is asked only when interestType is 0, isInterest is 1 and the rate
        // is non-zero; otherwise the save happens at once.
        if (loanOwed.getInterestType() == 0 && loanOwed.getIsInterest() == 1 && loanOwed.getRate() != 0) {
            final double amount = Double.valueOf(input);
            showInterestDialog(amount, memo);
        } else {
            saveChange(Double.valueOf(input), memo);
        }
    }

    /**
     * Routes to the DAO add or update call by mode, after both submit and the interest dialog.
     */
    private void saveChange(double money, String memo) {
        if (!isEditMode) {
            addLoanOwed(money, memo);
        } else {
            updateLoanOwed(money, memo);
        }
    }

    private void showInterestDialog(final double amount, final String memo) {
        final Dialog dialog = new Dialog(asContext(), R.style.dialog2);
        dialog.setContentView(R.layout.view_interest_type_dialog);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        final TextView noChangeView = (TextView) dialog.findViewById(R.id.no_change);
        final TextView changeView = (TextView) dialog.findViewById(R.id.change);
        TextView okView = (TextView) dialog.findViewById(R.id.ok);
        title.setText(isLoan() ? "剩余借出款变更后计息是否变化？" : "剩余欠款变更后计息是否变化？");

        SimpleDateFormat format = new SimpleDateFormat("MM.dd", Locale.CHINA);
        // The "no change" option shows the stored loan money. The "change" option shows that money
        // plus the new amount, starting today or on the selected day formatted as month.day.
        String noChangeText = "仍按" + AppUtils.formatMoneyWithSeparator(loanOwed.getLoanOwedMoney()) + "元计息";
        String changeText = "自" + (isToday() ? "今" : format.format(selectedDate)) + "日起按" + AppUtils.formatMoneyWithSeparator(loanOwed.getLoanOwedMoney() + amount) + "元计息";
        noChangeView.setText(noChangeText);
        changeView.setText(changeText);
        // A label longer than 20 characters drops to a 14 size font so it fits the dialog.
        if (changeText.length() > 20) {
            changeView.setTextSize(14);
        } else {
            changeView.setTextSize(16);
        }
        changeView.setTextColor(AppUtils.getThemeColor(this, R.color.skin_color_text_primary));

        SkinResources skinResources = SkinManager.getInstance().getResources();
        final Drawable third = skinResources.getDrawable("skin_bg_corner_stroke_third");
        final Drawable second = skinResources.getDrawable("skin_bg_corner_stroke_second");

        noChangeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each option swaps the two stroke backgrounds to mark itself chosen and sets
                // interest type 1 (no change) or 2 (change) on the in-memory loanOwed, which the
                // later save carries.
                noChangeView.setBackgroundDrawable(third);
                changeView.setBackgroundDrawable(second);
                loanOwed.setInterestType(1);
            }
        });
        changeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noChangeView.setBackgroundDrawable(second);
                changeView.setBackgroundDrawable(third);
                loanOwed.setInterestType(2);
            }
        });

        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If neither option was tapped, the interest type is still 0 and is set to 1
                // before saving.
                if (loanOwed.getInterestType() == 0) {
                    loanOwed.setInterestType(1);
                }
                saveChange(amount, memo);
                dialog.dismiss();
            }
        });
        // The dialog cannot be dismissed by back or an outside touch, so leaving it always goes
        // through OK and a save.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * selectedDate is always truncated to the start of a day by onDateSelected, so equality with
     * today's truncated time means the same calendar day.
     */
    private boolean isToday() {
        Calendar today = Calendar.getInstance();
        DateUtils.truncateToDay(today);
        Calendar selected = Calendar.getInstance();
        DateUtils.truncateToDay(selected);
        selected.setTime(selectedDate);
        return today.getTime().equals(selected.getTime());
    }

    /**
     * The DAO returns a count. A positive count shows a success toast, posts a LoanOwedEvent so
     * listeners refresh, and finishes. A zero count does nothing, and an error shows a failure
     * toast.
     */
    private void addLoanOwed(final double money, final String memo) {
        addSubscription(DaoManager2.getInstance().getLoanOwedDao()
                .addAdditionalLoan(this, loanOwed, fundAccount, selectedDate, money, memo)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer result) {
                        if (result > 0) {
                            showToast(isLoan() ? "追加借出成功" : "追加欠款成功");
                            JZApp.getEBus().post(new LoanOwedEvent(1, loanOwed));
                            finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.error("generateAdditionalLoanOwed failed->", throwable);
                        showToast("追加失败");
                    }
                }));
    }

    /**
     * Updates the loaded userCharge with the chosen account, date, amount and memo, and handles
     * the result count the same way as the add path.
     */
    private void updateLoanOwed(double money, String memo) {
        addSubscription(DaoManager2.getInstance().getLoanOwedDao()
                .updateLoanChange(this, userCharge, fundAccount, selectedDate, money, 0.0, memo)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer result) {
                        if (result > 0) {
                            JZApp.getEBus().post(new LoanOwedEvent(1, loanOwed));
                            showToast("修改成功");
                            finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.error("updateChangeLoanOwed failed ->", throwable);
                        showToast("修改失败");
                    }
                }));
    }

    /**
     * Removes the loaded userCharge. It is reached only after confirmDelete found a non-negative
     * remaining balance and the user confirmed.
     */
    private void deleteChange() {
        addSubscription(DaoManager2.getInstance().getLoanOwedDao()
                .deleteLoanChange(this, userCharge)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer result) {
                        if (result > 0) {
                            showToast("删除成功");
                            JZApp.getEBus().post(new LoanOwedEvent(1, loanOwed));
                            finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.error("deleteChangeLoanOwed failed ->", throwable);
                        showToast("删除失败");
                    }
                }));
    }

    /**
     * A null selection is ignored and keeps the previous account. Otherwise the account name and
     * icon are shown, with the icon tinted when a skin is applied, and the choice is stored for
     * submit.
     */
    @Override
    public void onAccountSelected(FundAccount fundAccount) {
        if (fundAccount == null) {
            return;
        }
        TextView accountName = (TextView) findViewById(R.id.account_type_name);
        accountName.setText(fundAccount.getAccountName());
        JZImageView accountIcon = (JZImageView) findViewById(R.id.account_type_icon);
        String iconName = fundAccount.getIcon();
        if (SkinManager.getInstance().isSkinApplied()) {
            accountIcon.setImageState(new JZImageView.ImageStateBuilder()
                    .imageName(iconName)
                    .color(AppUtils.getThemeColor(this, R.color.skin_color_text_second)));
        } else {
            accountIcon.setImageName(iconName);
        }
        this.fundAccount = fundAccount;
    }

    @Override
    public void onDateSelected(int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // set changes only the date fields, so the time of day from getInstance remains until
        // truncateToDay clears it.
        calendar.set(year, month, dayOfMonth);
        DateUtils.truncateToDay(calendar);
        Date loanOwedDate = loanOwed.getLoanOwedDate();
        // A date before the loan date shows a toast and returns, leaving the label and
        // selectedDate as they were.
        if (calendar.getTime().before(loanOwedDate)) {
            showToast(isLoan() ? "追加借出日期不能小于借出日期" : "追加还款日期不能小于借入日期");
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        TextView tvDate = (TextView) findViewById(R.id.date);
        tvDate.setText(format.format(calendar.getTime()));
        selectedDate = calendar.getTime();
    }

    /**
     * Type 0 means a loan, which matches the layout choice in setContentViewByType.
     */
    private boolean isLoan() {
        return loanOwed.getType() == 0;
    }

    /**
     * True only in edit mode when the charge's account is the loan's own fund, the same test
     * loadChargeAccount makes.
     */
    private boolean isTransferSameFund() {
        if (userCharge != null) {
            return userCharge.getFundAccount().getFundId().equals(loanOwed.getThisFund().getFundId());
        }
        return false;
    }
}
