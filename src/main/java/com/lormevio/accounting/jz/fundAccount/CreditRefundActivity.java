/*
 * Records a repayment of one credit-card bill month as a transfer from a chosen non-credit account
 * to the card, or edits or deletes such a repayment. The intent picks the mode: month totals plus
 * a card account start a new CreditRepayment whose default date comes from the card's CreditExtra
 * bill and due days, while a charge id alone loads the stored repayment record and its two
 * charges. The source account comes from a FundAccountDialog whose picks arrive in
 * onAccountSelected, and FundParam events on the app bus reload that list. A date tap opens
 * CreditSelDateActivity bounded by getBillPeriod, and saving or deleting goes through the
 * repayment DAO, then requests a delayed sync, posts a FundParam and closes.
 */
package com.lormevio.accounting.jz.fundAccount;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.data.MonthTotalData;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.dialog.TwoButtonDialog;
import com.lormevio.accounting.exception.NoDataException;
import com.lormevio.accounting.event.FundParam;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.CreditRepaymentDao;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.ReportQueryDao;
import com.lormevio.accounting.ui.ClearEditText;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Optional;
import com.g.a.SkinManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Most state is filled asynchronously: creditExtra must be loaded before the default date, the
 * bill period or the edit-mode totals can be computed, so date taps before that load show an error
 * toast.
 */
public class CreditRefundActivity extends BaseActivity implements View.OnClickListener, FundAccountDialog.FundAccountSelectListener {

    /**
     * Intent extra keys written by createIntent and read back by readIntentParams.
     */
    private static final String KEY_MONTH_TOTAL_DATA = "PARAM_MONTH_TOTAL_DATA";
    private static final String KEY_ACCOUNT = "PARAM_ACCOUNT";
    private static final String KEY_CHARGE_ID = "PARAM_CHARGE_ID";
    /**
     * Request code matched in onActivityResult to accept the date chosen in CreditSelDateActivity.
     */
    public static final int REQUEST_SELECT_DATE = 0x10;
    DaoManager2 dataManager = DaoManager2.getInstance();
    /**
     * True only when no month totals were passed and the charge id is non-empty; it decides both
     * the save path and whether the delete button is shown.
     */
    private boolean editMode;
    private FundAccountDialog accountSelector;
    /**
     * Source account set by onAccountSelected and written onto the transfer or the edited charge;
     * it stays null until the dialog reports a pick.
     */
    private FundAccount selectedAccount;
    /**
     * In new mode a fresh record built by initRepayment; in edit mode replaced by the stored
     * record loaded in loadChargesById.
     */
    private CreditRepayment repayment;
    /**
     * The card being repaid, set only in new mode; edit mode takes the card from creditCharge's
     * account instead.
     */
    private FundAccount cardAccount;
    /**
     * Shown repayment date; saveRepayment refuses to save while it is null, and changes made by
     * updateRefundDate and the date picker are mirrored into the repayment's apply date.
     */
    private Date refundDate;
    private Date repayMonth;
    /**
     * In edit mode, the loaded charge whose bill id is not "3"; it carries the source account.
     */
    private UserCharge charge;
    /**
     * In edit mode, the loaded charge whose bill id is "3"; its account is treated as the card and
     * its money and date fill the form.
     */
    private UserCharge creditCharge;
    /**
     * Card billing settings (bill day, due day, type, billDateInBill); null until loaded, and
     * getBillPeriod returns null while it is.
     */
    private CreditExtra creditExtra;

    /**
     * Pass month totals and the card for a new repayment, or null totals and a non-empty charge id
     * to edit; any non-null totals force new mode.
     */
    public static Intent createIntent(Context context, MonthTotalData data, FundAccount account, String chargeId) {
        Intent intent = new Intent(context, CreditRefundActivity.class);
        intent.putExtra(KEY_MONTH_TOTAL_DATA, data);
        intent.putExtra(KEY_ACCOUNT, account);
        intent.putExtra(KEY_CHARGE_ID, chargeId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_refund);
        // Must follow setContentView because it writes to the toolbar and form views, and must
        // precede initViews, which reads editMode to show or hide the delete button. After a
        // finish() call here, initViews still runs.
        readIntentParams(getIntent());
        initViews();
        // Any FundParam on the bus reloads the source accounts with the event's account
        // preselected; other event types are ignored.
        addSubscription(
                JZApp.getEBus().toObservable()
                        .subscribe(new Consumer<Object>() {
                            @Override
                            public void accept(Object event) {
                                if (event instanceof FundParam) {
                                    loadFundAccounts(((FundParam) event).fundAccount);
                                }
                            }
                        })
        );
    }

    private void readIntentParams(Intent intent) {
        // 每月总额
        MonthTotalData data = (MonthTotalData) intent.getParcelableExtra(KEY_MONTH_TOTAL_DATA);
        FundAccount account = (FundAccount) intent.getParcelableExtra(KEY_ACCOUNT);
        String chargeId = intent.getStringExtra(KEY_CHARGE_ID);
        // Example: totals null and charge id "abc" gives edit mode; totals present gives new mode
        // even when a charge id is also passed.
        editMode = data == null && !TextUtils.isEmpty(chargeId);

        if (!editMode) {
            // Neither totals nor a charge id: show an error toast and close.
            if (data == null) {
                showToast("数据异常");
                finish();
            } else {
                cardAccount = account;
                // The month comes from the totals' label; it must be set before updateMonthTitle
                // and initRepayment, which both read it.
                repayMonth = DateUtils.parseDate(data.getLabel());
                updateMonthTitle();
                initRepayment();
                showMonthAmount(data);
                // No preselection, so the first eligible account is picked once the list arrives.
                loadFundAccounts(null);
            }
        } else {
            if (TextUtils.isEmpty(chargeId)) {
                showToast("数据异常");
                finish();
                return;
            }
            // Edit mode fills every field asynchronously from the stored records.
            loadChargesById(chargeId);
        }
    }

    /**
     * Sets the toolbar title to the bill month, e.g. "5月账单还款" for May.
     * getMonth() is zero-based, hence the +1.
     */
    private void updateMonthTitle() {
        // 修改月份标题
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(repayMonth.getMonth() + 1 + "月账单还款");
    }

    /**
     * Builds the new record with a random UUID and the current user, month and card, then loads
     * the card's CreditExtra to derive a default date.
     */
    private void initRepayment() {
        repayment = new CreditRepayment(UUID.randomUUID().toString());
        repayment.setUserId(JZApp.getCurrentUserId());
        repayment.setRepaymentMonth(repayMonth);
        repayment.setCardId(cardAccount.getFundId());
        addSubscription(dataManager.getCreditExtraDao().queryCreditExtraById(this, cardAccount.getFundId())
                .map(new Function<Optional<CreditExtra>, CreditExtra>() {
                    @Override
                    public CreditExtra apply(Optional<CreditExtra> optionalCreditExtra) throws Exception {
                        // A missing CreditExtra becomes an error that is only logged, so
                        // creditExtra stays null and no default date is shown.
                        if (!optionalCreditExtra.isPresent()) {
                            throw new NoDataException();
                        }
                        return optionalCreditExtra.get();
                    }
                }).subscribe(new Consumer<CreditExtra>() {
                    @Override
                    public void accept(CreditExtra creditExtra) throws Exception {
                        CreditRefundActivity.this.creditExtra = creditExtra;
                        // Runs only after creditExtra is set, since the date depends on its bill
                        // and due days.
                        updateRefundDate();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("queryCreditExtra failed->", throwable);
                    }
                })
        );
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // With a tinted status bar the toolbar is padded by the status bar's height so its content
        // sits below it.
        if (isStatusBarTintEnabled()) {
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }
        ClearEditText moneyEt = (ClearEditText)
                findViewById(R.id.money);
        ClearEditText memoEt = (ClearEditText)
                findViewById(R.id.memo);
        // The amount accepts decimal input only; the memo is capped by a length watcher.
        AppUtils.addDecimalInputFilter(moneyEt);
        AppUtils.addMaxLengthWatcher(asContext(), memoEt);

        findViewById(R.id.target_account).setOnClickListener(this);
        findViewById(R.id.date_layout).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
        findViewById(R.id.delete).setOnClickListener(this);
        // Delete applies only to an existing repayment, so it is hidden in new mode.
        findViewById(R.id.delete).setVisibility(editMode ? View.VISIBLE : View.GONE);
    }

    /**
     * Loads the user's visible accounts, keeps those whose parent is not a credit type, and hands
     * them to the selector with the given preselection. An empty result leaves the selector
     * untouched.
     */
    private void loadFundAccounts(final FundAccount selected) {
        addSubscription(DaoManager2.getInstance().getFundAccountDao().listVisibleAccounts(getApplicationContext(), JZApp.getCurrentUser().getUserId())
                .map(new Function<List<FundAccount>, List<FundAccount>>() {
                    @Override
                    public List<FundAccount> apply(List<FundAccount> fundAccounts) throws Exception {
                        List<FundAccount> result = new ArrayList<>();
                        for (FundAccount account : fundAccounts) {
                            // The test checks the parent's fund id, not the account's own.
                            if (!FundAccount.isCreditTypeAccount(account.getParent().getFundId())) {
                                result.add(account);
                            }
                        }
                        return result;
                    }
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> accounts) throws Exception {
                        if (accounts.size() > 0) {
                            if (accountSelector == null) {
                                ensureAccountSelector();
                            }
                            accountSelector.setAccounts(accounts, selected);
                            // If the dialog holds no selection, the first account is chosen only
                            // when no preselection was requested; when one was given and the
                            // dialog still holds none, null is passed.
                            if (accountSelector.getSelectedAccount() == null) {
                                accountSelector.selectAccount(selected == null && accounts.size() > 0 ? accounts.get(0) : null);
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("loadFundAccount failed ->", throwable);
                        showToast("读取账户失败!");
                    }
                })
        );
    }

    /**
     * Created lazily with this activity as listener, so picks reach onAccountSelected.
     */
    private void ensureAccountSelector() {
        if (accountSelector == null) {
            accountSelector = new FundAccountDialog(this, this);
        }
    }

    /**
     * Shows the month's outstanding amount and prefills the amount field with it.
     */
    private void showMonthAmount(MonthTotalData mtData) {
        //月出入
        double monthOutIn = mtData.income + mtData.carryOver - mtData.expense;
        TextView monthOutInTv = (TextView) findViewById(R.id.month_out_in);
        // getMonth() is zero-based, so a June label yields 6.
        int monthNum = DateUtils.parseDate(mtData.getLabel()).getMonth() + 1;
        String rawText = monthNum + "月账单待还金额为%s元";
        monthOutInTv.setText(AppUtils.createHighlightedText(this, rawText, AppUtils.formatMoneyWithSeparator(Math.abs(monthOutIn))));

        ClearEditText moneyEt = (ClearEditText) findViewById
                (R.id.money);
        moneyEt.setText(AppUtils.formatMoney(Math.abs(monthOutIn)));
        // Puts the cursor after the prefilled amount.
        moneyEt.setSelection(moneyEt.length());
    }

    /**
     * Chooses the default date: today while the month's bill cut-off has not passed, otherwise the
     * due date, or today if that due date is still ahead.
     */
    private void updateRefundDate() {
        Date refundDate;
        Calendar cal = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        DateUtils.truncateToDay(cal);
        DateUtils.truncateToDay(today);
        // See isPastBillDate for the cut-off.
        if (!isPastBillDate(repayMonth)) {
            refundDate = today.getTime();
        } else {
            int billDate = creditExtra.getBillDate();
            int dueDate = creditExtra.getPaymentDueDate();
            cal.setTime(repayMonth);
            // For cards whose parent fund id is "23", the due day is recomputed as the bill day
            // plus nine calendar days. Example: bill day 25 in June gives July 4, so the due day
            // becomes 4.
            if (cardAccount.getParent().getFundId().equals("23")) {
                cal.set(Calendar.DATE, billDate);
                cal.add(Calendar.DATE, 9);
                dueDate = cal.get(Calendar.DATE);
                // Resets the calendar to the bill month so only the derived day number is kept.
                cal.setTime(repayMonth);
            }
            // For types 0 and 2, a due day smaller than the bill day lies in the next month.
            // Example: bill day 25 and due day 4 on a June bill give July 4.
            if (creditExtra.getType() == 0 || creditExtra.getType() == 2) {
                if (billDate > dueDate) {
                    cal.add(Calendar.MONTH, 1);
                }
            }
            cal.set(Calendar.DATE, dueDate);
            // A due date still in the future yields today; otherwise the due date is used.
            if (today.before(cal)) {
                refundDate = today.getTime();
            } else {
                refundDate = cal.getTime();
            }
        }
        ((TextView) findViewById(R.id.date)).setText(DateUtils.formatDate(refundDate));
        // The local shadows the field, so it is copied to the field and to the repayment here.
        this.refundDate = refundDate;
        repayment.setApplyDate(this.refundDate);
    }

    /**
     * True when today is strictly after the cut-off in the given month: the bill day itself for
     * type 0 with billDateInBill other than 0, otherwise the day before. Example: bill day 10 in
     * June, type 0, billDateInBill 1: true on June 11, false on June 10; with billDateInBill 0,
     * June 10 is already past.
     */
    private boolean isPastBillDate(Date repayMonth) {
        Calendar today = Calendar.getInstance();
        DateUtils.truncateToDay(today);
        Calendar billCal = Calendar.getInstance();
        DateUtils.truncateToDay(billCal);
        billCal.setTime(repayMonth);
        billCal.set(Calendar.DATE, creditExtra.getBillDate());
        if (creditExtra.getType() == 0) {
            if (creditExtra.getBillDateInBill() == 0) {
                billCal.add(Calendar.DATE, -1);
            }
        } else {
            billCal.add(Calendar.DATE, -1);
        }
        return today.after(billCal);
    }

    /**
     * Ignores null; otherwise shows the account's name and icon, tinted with the theme's secondary
     * text color when a skin is applied, and keeps it as the source.
     */
    @Override
    public void onAccountSelected(FundAccount account) {
        if (account == null)
            return;

        ((TextView) findViewById(R.id.account_type_name)).setText(account.getAccountName());
        JZImageView icon = (JZImageView) findViewById(R.id.account_type_icon);
        String iconName = account.getIcon();
        if (SkinManager.getInstance().isSkinApplied()) {
            icon.setImageState(new JZImageView.ImageStateBuilder().name(iconName).color(AppUtils.getThemeColor(this, R.color.skin_color_text_second)));
        } else {
            icon.setImageName(iconName);
        }
        selectedAccount = account;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.target_account:
                if (accountSelector == null) {
                    ensureAccountSelector();
                }
                accountSelector.show();
                break;
            case R.id.date_layout:
                String userId = JZApp.getCurrentUserId();
                // Edit mode has no cardAccount, so the card is taken from the loaded card-side
                // charge.
                FundAccount cardAccount = editMode ? this.creditCharge.getFundAccount() : this.cardAccount;
                String cardId = cardAccount.getFundId();
                Date[] dates = getBillPeriod();
                // A null period means the month or creditExtra is not loaded yet.
                if (null == dates) {
                    showToast("数据异常");
                    return;
                }
                Date startDate = dates[0];
                Date endDate = dates[1];
                // The emitted date is passed to the picker along with the bill month, the current
                // selection and the CreditExtra; errors show a toast.
                dataManager.getUserChargeDao()
                        .queryChargeDateRange(this, userId, cardId, startDate, endDate)
                        .subscribe(new Consumer<Date>() {
                            @Override
                            public void accept(Date date) throws Exception {
                                // 0 stands for no date chosen yet.
                                long selectedDate = (null == refundDate ? 0 : refundDate.getTime());

                                //第一个补记日期
                                Intent intent = CreditSelDateActivity.createIntent(asContext()
                                        , creditExtra
                                        , repayMonth.getTime()
                                        , selectedDate
                                        , true
                                        , date.getTime());
                                startActivityForResult(intent, REQUEST_SELECT_DATE);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                logger.d("getFirstChargeDateInCreditPeriod failed->", throwable);
                                showToast("读取数据失败");
                            }
                        });
                break;
            case R.id.ok:
                saveRepayment();
                break;
            case R.id.delete:
                showDeleteConfirm();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SELECT_DATE && resultCode == RESULT_OK) {
            // A missing extra gives time 0.
            Date date = new Date(data.getLongExtra("RESULT_REFUND_DATE", 0));
            ((TextView) findViewById(R.id.date)).setText(DateUtils.formatDate(date));
            this.refundDate = date;
            // Keeps the repayment's apply date equal to the displayed date.
            repayment.setApplyDate(this.refundDate);
        }
    }

    /**
     * Asks before deleting; confirming calls modifyOrDeleteCharge in delete mode, where amount and
     * memo are ignored.
     */
    private void showDeleteConfirm() {
        TwoButtonDialog dialog = new TwoButtonDialog(this)
                .setMessage("您确定删除该条数据吗?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        modifyOrDeleteCharge(0, null, false);
                        dialog.dismiss();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    /**
     * Validates the form, copies amount and memo onto the repayment, then inserts a new transfer
     * or updates the two charges.
     */
    private void saveRepayment() {
        ClearEditText moneyEt = (ClearEditText)
                findViewById(R.id.money);
        ClearEditText memoEt = (ClearEditText)
                findViewById(R.id.memo);
        String money = moneyEt.getText().toString();
        // Empty or zero amounts are rejected; "0.00" parses to 0 and is rejected too.
        if (TextUtils.isEmpty(money) || Double.valueOf(money) == 0) {
            showToast("请输入有效金额");
            return;
        }

        if (refundDate == null) {
            showToast("请选择还款日期");
            return;
        }

        double amount = Double.valueOf(money);
        String memo = memoEt.getText().toString();
        repayment.setRepaymentMoney(amount);
        repayment.setMemo(memo);
        // New mode writes a transfer; edit mode rewrites the existing charges.
        if (!editMode) {
            generateRepayment();
        } else {
            modifyOrDeleteCharge(amount, memo, true);
        }
    }

    /**
     * Inserts the transfer from selectedAccount to the card on refundDate; a positive count shows
     * the month, requests a delayed sync, tells listeners the card changed and closes. A zero
     * count leaves the screen open without a message.
     */
    private void generateRepayment() {
        addSubscription(DaoManager2.getInstance().getCreditRepaymentDao()
                .insertRepaymentTransfer(this, repayment, selectedAccount, cardAccount, refundDate)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) {
                        if (integer > 0) {
                            showToast(String.format("%s还款成功", DateUtils.formatDateWithPattern(repayMonth, "MM月")));
                            JZApp.doDelaySync();
                            JZApp.getEBus().post(new FundParam(cardAccount, 1));
                            finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("generateCreditRepayCharge failed->", throwable);
                        showToast("还款失败!");
                    }
                })
        );
    }

    /**
     * Delete mode passes the charges unchanged with the flag false; modify mode first copies the
     * form onto both charges.
     */
    private void modifyOrDeleteCharge(double amount, String memo, final boolean isModify) {
        if (isModify) {
            // Only the source-side charge gets the newly selected account; the card-side charge
            // keeps its account.
            charge.setFundAccount(selectedAccount);
            charge.setMoney(amount);
            charge.setMemo(memo);
            charge.setDate(refundDate);
            creditCharge.setMoney(amount);
            creditCharge.setMemo(memo);
            creditCharge.setDate(refundDate);
        }
        addSubscription(dataManager.getCreditRepaymentDao()
                .modifyRepaymentCharges(this, repayment, charge, creditCharge, isModify)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) {
                        // As in generateRepayment, a zero count leaves the screen open with no
                        // message.
                        if (integer > 0) {
                            showToast(isModify ? "修改成功" : "删除成功");
                            JZApp.doDelaySync();
                            JZApp.getEBus().post(new FundParam(cardAccount, 1));
                            finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("modifyOrDeleteCreditRepayCharge failed->", throwable);
                        showToast(isModify ? "修改失败" : "删除失败");
                    }
                })
        );
    }

    /**
     * Zips the charges for the id with the stored repayment, loads the card's CreditExtra
     * synchronously inside the zip, then fills the form.
     */
    private void loadChargesById(String chargeId) {
        CreditRepaymentDao crDao = dataManager.getCreditRepaymentDao();
        addSubscription(
                crDao.queryRepaymentChargeList(this, JZApp.getCurrentUserId(), chargeId)
                        .zipWith(crDao.queryRepaymentById(this, chargeId),
                                new BiFunction<List<UserCharge>, Optional<CreditRepayment>, Pair<List<UserCharge>, CreditRepayment>>() {
                                    @Override
                                    public Pair<List<UserCharge>, CreditRepayment> apply(List<UserCharge> userCharges,
                                                                                         Optional<CreditRepayment> creditRepaymentOptional) {
                                        // No stored repayment: toast, finish, and pass a null
                                        // record so the subscriber also exits.
                                        if (null == creditRepaymentOptional.orNull()) {
                                            showToast("数据异常");
                                            finish();
                                            return Pair.create(userCharges, null);
                                        }
                                        // Edit mode's source of creditExtra; getBillPeriod and
                                        // refreshRepayInfo rely on it.
                                        creditExtra = DaoManager2.getInstance().getCreditExtraDao()
                                                .queryCreditExtraById(asContext(), creditRepaymentOptional.get().getCardId())
                                                .blockingGet()
                                                .orNull();
                                        return Pair.create(userCharges, creditRepaymentOptional.orNull());
                                    }
                                })
                        .compose(JZApp.workerSThreadChange())
                        .subscribe(new Consumer<Pair<List<UserCharge>, CreditRepayment>>() {
                            @Override
                            public void accept(Pair<List<UserCharge>, CreditRepayment> value) throws Exception {
                                List<UserCharge> charges = value.first;
                                repayment = value.second;
                                // Missing charges or a missing record closes the screen.
                                if (charges == null || charges.size() == 0 || repayment == null) {
                                    finish();
                                    return;
                                }
                                UserCharge repay = null, refund = null;

                                for (UserCharge record : charges) {
                                    // Bill id "3" marks the card-side charge and any other is the
                                    // source-side charge; when several match, the last of each
                                    // kind wins.
                                    if ("3".equals(record.getBillId())) {
                                        refund = record;
                                    } else {
                                        repay = record;
                                    }
                                }
                                // Without both sides the form stays empty and the screen stays
                                // open.
                                if (repay == null || refund == null) {
                                    return;
                                }

                                ClearEditText moneyEt = (ClearEditText) findViewById(R.id.money);
                                ClearEditText memoEt = (ClearEditText) findViewById(R.id.memo);

                                moneyEt.setText(AppUtils.formatMoney(repay.getMoney()));
                                moneyEt.setSelection(moneyEt.length());
                                memoEt.setText(repay.getMemo() == null ? "" : repay.getMemo());

                                // These fields must be set before resolveFundAccount and
                                // refreshRepayInfo, which read them.
                                charge = repay;
                                creditCharge = refund;
                                refundDate = creditCharge.getDate();
                                repayMonth = repayment.getRepaymentMonth();

                                // Account selection first, then the bill totals.
                                resolveFundAccount();
                                refreshRepayInfo();
                            }
                        })
        );
    }

    /**
     * A source account whose operation type is 2 is dropped from the charge and the selection, so
     * loadFundAccounts gets null and picks the first eligible account; any other account is
     * preselected.
     */
    private void resolveFundAccount() {
        FundAccount account = charge.getFundAccount();
        if (null != account && account.getOperationType() == 2) {
            charge.setFundAccount(null);
            selectedAccount = null;
        }
        loadFundAccounts(charge.getFundAccount());
    }

    /**
     * Recomputes the month's outstanding amount for an edited repayment and resets the amount and
     * date fields from the card-side charge.
     */
    private void refreshRepayInfo() {
        Date[] dates = getBillPeriod();
        if (dates == null) {
            return;
        }
        Date startDate = dates[0];
        Date endDate = dates[1];
        final String userId = JZApp.getCurrentUser().getUserId();
        FundAccount fundAccount;
        if (editMode) {
            fundAccount = creditCharge.getFundAccount();
        } else {
            fundAccount = cardAccount;
        }
        final ReportQueryDao reportDao = dataManager.getReportQueryDao();
        final FundAccount account = fundAccount;
        // Sums the card's charges within the bill period, with the flag set to true.
        addSubscription(reportDao.sumInRange(this, userId, startDate, endDate, fundAccount.getFundId(), true)
                .flatMap(new Function<Double, SingleSource<Double>>() {
                    @Override
                    public SingleSource<Double> apply(Double money) throws Exception {
                        // 区间金额加上该月已有还款，再计入账单数据与当前还款金额的差额
                        CreditRepayment monthRepayment = dataManager.getCreditRepaymentDao()
                                .queryRepaymentLatest(asContext(), userId, account.getFundId(), repayMonth)
                                .blockingGet()
                                .orNull();
                        // Adds the latest repayment recorded for this card and month, when one
                        // exists.
                        Double total = monthRepayment != null ? Double.valueOf(money + monthRepayment.getRepaymentMoney()) : money;
                        double billMoney = reportDao.loadBalanceArray(asContext(), userId, account, creditExtra,
                                repayment.getRepaymentMonth()).blockingGet()[1];
                        // Adds the bill balance (second element of the balance array) minus the
                        // card-side charge's money. Example: sum 1000, latest repayment 300,
                        // balance 500, charge 200 gives 1000 + 300 + 300 = 1600.
                        return Single.just(total + (billMoney - creditCharge.getMoney()));
                    }
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Double>() {
                    @Override
                    public void accept(Double total) throws Exception {
                        TextView monthOutInTv = (TextView) findViewById(R.id.month_out_in);
                        String rawText = repayMonth.getMonth() + 1 + "月账单待还金额为%s元";
                        // Shows the absolute value, so a negative total displays as positive.
                        monthOutInTv.setText(AppUtils.createHighlightedText(asContext(), rawText, AppUtils.formatMoneyWithSeparator(Math.abs(total))));

                        ClearEditText moneyEt = (ClearEditText) findViewById(R.id.money);
                        // Overwrites the amount set in loadChargesById with the card-side charge's
                        // money.
                        moneyEt.setText(AppUtils.formatMoney(creditCharge.getMoney()));
                        moneyEt.setSelection(moneyEt.length());
                        ((TextView) findViewById(R.id.date)).setText(DateUtils.formatDate(creditCharge.getDate()));
                    }
                })
        );
    }

    /**
     * Returns the bill month's period as start and end dates, or null when the month or
     * creditExtra is missing. Bill days past a month's end are clamped to its last day.
     */
    public Date[] getBillPeriod() {
        Date month = repayment.getRepaymentMonth();
        if (null == month || null == creditExtra) {
            return null;
        }
        int billDate = creditExtra.getBillDate();
        Calendar calendar = Calendar.getInstance();
        DateUtils.truncateToDay(calendar);
        calendar.setTime(month);

        Date start, end;
        // Types 0 and 2 follow the bill day; other types use the whole previous calendar month.
        if (creditExtra.getType() == 0 || creditExtra.getType() == 2) {
            // With billDateInBill 1 the bill day closes the period. Example: month April, bill day
            // 31 gives end April 30 and start April 1 (March 31 plus one day).
            if (creditExtra.getBillDateInBill() == 1) {
                calendar.set(Calendar.DATE, Math.min(billDate, calendar.getActualMaximum(Calendar.DATE)));
                end = calendar.getTime();    //结束日期

                // Steps back to the previous month's bill day and then forward one day, so start is
                // the day after the previous period's end. A bill day past a month's end uses that
                // month's last day.
                calendar.set(Calendar.DATE, 1);
                calendar.add(Calendar.MONTH, -1);
                calendar.set(Calendar.DATE, Math.min(billDate, calendar.getActualMaximum(Calendar.DATE)));
                calendar.add(Calendar.DATE, 1);
                start = calendar.getTime();       //开始日期

            } else {
                // Otherwise the period ends the day before the bill day and starts on the previous
                // month's bill day. Example: June with bill day 10 gives May 10 to June 9.
                calendar.set(Calendar.DATE, Math.min(billDate, calendar.getActualMaximum(Calendar.DATE)));
                calendar.add(Calendar.DATE, -1);
                end = calendar.getTime();    //结束日期

                calendar.set(Calendar.DATE, 1);
                calendar.add(Calendar.MONTH, -1);
                calendar.set(Calendar.DATE, Math.min(billDate, calendar.getActualMaximum(Calendar.DATE)));
                start = calendar.getTime();       //开始日期

            }
        } else {
            // Example: June gives May 1 to May 31.
            calendar.add(Calendar.MONTH, -1);
            calendar.set(Calendar.DATE, 1);
            start = calendar.getTime();
            calendar.add(Calendar.MONTH, 1);
            calendar.add(Calendar.DATE, -1);
            end = calendar.getTime();
        }

        return new Date[]{start, end};
    }
}
