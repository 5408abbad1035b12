/*
 * Settles a fixed-income finance product, or shows an already settled one read-only. The launching
 * intent carries the product and, optionally, a settlement charge. With no charge the screen is
 * editable: it loads the user's visible fund accounts into a picker, pre-fills principal and
 * interest from the DAO, defaults the end date to today, and on save validates the fields and asks
 * the DAO to end the product. With a charge it locks the inputs and rebuilds principal, interest
 * and fee from related charges. The pickers write the chosen target fund and end date into
 * mProduct, which settle then passes to the DAO.
 */
package com.lormevio.accounting.jz.fixedFINProdcut;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.widget.Switch;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.FixedFinanceProductDao;
import com.lormevio.accounting.event.FundParam;
import com.lormevio.accounting.event.KeyTextParam;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.JZImageView;
import com.g.a.SkinManager;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 结算理财相关的详情
 */
public class FixedFINProductEndActivity extends BaseActivity
        implements View.OnClickListener, DatePickerDialog.DateSetListener, FundAccountDialog.FundAccountSelectListener {

    /**
     * Intent extra keys; newIntent writes them and readArguments reads them back.
     */
    public static final String PARAM_FIN_PRODUCT = "PARAM_FIN_PRODUCT";
    public static final String PARAM_USER_CHARGE = "PARAM_USER_CHARGE";
    private View mRootView;
    /**
     * Set once in readArguments; it decides which controls initViews shows and whether onCreate
     * takes the editing path or the read-only path.
     */
    private boolean mOperational;//true 未结算
    /**
     * Shared mutable state: onAccountSelected and onDateSelected store the target fund and end
     * date here, and settle hands the whole object to endProduct.
     */
    private FixedFinanceProduct mProduct;
    /**
     * Created lazily by whichever of loadFundAccounts or showAccountPicker runs first, so both
     * work on the same dialog and its current selection.
     */
    private FundAccountDialog mFundAccountSelector;
    private DatePickerDialog mDatePickerDialog;
    /**
     * Null means the product has not been settled yet; non-null means this screen only displays
     * that settlement.
     */
    private UserCharge mCharge;

    /**
     * Pass a null settleBill to open the editable settlement form; a non-null bill opens the
     * read-only view of that settlement.
     */
    public static Intent newIntent(Context context, FixedFinanceProduct product, UserCharge settleBill) {
        Intent intent = new Intent(context, FixedFINProductEndActivity.class);
        intent.putExtra(PARAM_FIN_PRODUCT, product);
        intent.putExtra(PARAM_USER_CHARGE, settleBill);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fixed_fin_product_end);
        // readArguments must run before initViews, because every visibility decision in initViews
        // reads mOperational.
        readArguments(getIntent());
        initViews();
        if (mOperational) {
            // The product's current target fund becomes the default selection in the picker,
            // unless excludeClosedAccount drops it to null.
            FundAccount targetFund = mProduct.getETargetFund();
            loadFundAccounts(excludeClosedAccount(targetFund));
            loadSettlementAmounts();
            setDefaultEndDate();
        } else {
            showSettledState();
        }

        // Registered on both paths; a FundParam event reloads the account list with the event's
        // account as the default, which also creates the selector if it does not exist yet.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object event) throws Exception {
                if (event instanceof FundParam) {
                    FundParam fundParam = (FundParam) event;
                    loadFundAccounts(fundParam.fundAccount);
                }
            }
        }));
    }

    /**
     * mOperational ends up true only when a product was passed and no settlement charge was
     * passed.
     */
    private void readArguments(Intent intent) {
        mProduct = intent.getParcelableExtra(PARAM_FIN_PRODUCT);
        if (mProduct == null) {
            showToast("数据异常");
            finish();
            return;
        }
        mCharge = intent.getParcelableExtra(PARAM_USER_CHARGE);
        mOperational = mProduct != null && mCharge == null;
    }

    private void initViews() {
        mRootView = findViewById(R.id.root_view);
        Toolbar toolbar = (Toolbar) ViewCache.findCachedView(mRootView, R.id.toolbar);
        setSupportActionBar(toolbar);

        if (isStatusBarTintEnabled()) {
            // Pads the toolbar by the status bar height when tinting is on, so its content sits
            // below the status bar.
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }

        EditText amountEdit = (EditText) ViewCache.findCachedView(mRootView, R.id.money);
        EditText interestEdit = (EditText) ViewCache.findCachedView(mRootView, R.id.interest);
        EditText poundageEdit = (EditText) ViewCache.findCachedView(mRootView, R.id.poundage);

        // All three amount fields get the same watcher, so editing any one of them recalculates
        // the header total.
        bindAmountWatcher(amountEdit);
        bindAmountWatcher(interestEdit);
        bindAmountWatcher(poundageEdit);

        Switch poundageSwitch = (Switch) ViewCache.findCachedView(mRootView, R.id.poundage_switch);
        // The switch only shows or hides the fee container; submitSettlement later reads that
        // container's visibility to decide whether a fee is validated and sent.
        poundageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ViewCache.findCachedView(mRootView, R.id.container_poundage).setVisibility(View.VISIBLE);
                } else {
                    ViewCache.findCachedView(mRootView, R.id.container_poundage).setVisibility(View.GONE);
                }
            }
        });

        // Editing controls are visible only while unsettled, and the read-only fee text only once
        // settled.
        ViewCache.findCachedView(mRootView, R.id.poundage_switch)
                .setVisibility(mOperational ? View.VISIBLE : View.GONE);
        ViewCache.findCachedView(mRootView, R.id.save)
                .setVisibility(mOperational ? View.VISIBLE : View.GONE);
        ViewCache.findCachedView(mRootView, R.id.ic_account_arrow)
                .setVisibility(mOperational ? View.VISIBLE : View.GONE);
        ViewCache.findCachedView(mRootView, R.id.ic_date_arrow)
                .setVisibility(mOperational ? View.VISIBLE : View.GONE);
        ViewCache.findCachedView(mRootView, R.id.poundage_money)
                .setVisibility(mOperational ? View.GONE : View.VISIBLE);

        // All three views share this activity as listener; onClick dispatches on the view id.
        ViewCache.findCachedView(mRootView, R.id.save)
                .setOnClickListener(this);
        ViewCache.findCachedView(mRootView, R.id.container_target_account)
                .setOnClickListener(this);
        ViewCache.findCachedView(mRootView, R.id.container_date)
                .setOnClickListener(this);
    }

    /**
     * Each keystroke first trims the input to two decimal places, then refreshes the header, so
     * the header always reflects the trimmed text.
     */
    private void bindAmountWatcher(EditText edit) {
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence source, int start, int before, int count) {
                AppUtils.limitDecimalInput(edit, source, 2);
                updateHeadMoney();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Header amount is principal plus interest minus fee. Example: 1000 + 35.5 − 2 gives 1033.5,
     * which is formatted with separators and highlighted inside the template.
     */
    private void updateHeadMoney() {
        EditText amountText = (EditText) ViewCache.findCachedView(mRootView, R.id.money);
        EditText interestText = (EditText) ViewCache.findCachedView(mRootView, R.id.interest);
        EditText poundageText = (EditText) ViewCache.findCachedView(mRootView, R.id.poundage);
        TextView headMoneyText = (TextView) ViewCache.findCachedView(mRootView, R.id.head_money);
        // An empty field counts as 0, so the header updates while fields are cleared; text that
        // does not parse, like "." alone, also counts as 0.
        double amountValue = parseAmount(amountText.getText().toString());
        double interestValue = parseAmount(interestText.getText().toString());
        double poundageValue = parseAmount(poundageText.getText().toString());
        String headMoney = "到账金额%s元";
        double money = amountValue + interestValue - poundageValue;
        headMoneyText.setText(AppUtils.createHighlightedText(this, headMoney,
                AppUtils.formatMoneyWithSeparator(money)));
    }

    /**
     * Returns 0 both for empty text and for text Double.valueOf cannot parse, so updateHeadMoney
     * never throws while the user types.
     */
    private double parseAmount(String text) {
        try {
            return TextUtils.isEmpty(text) ? 0 : Double.valueOf(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Queries the current user's visible fund accounts on a worker thread and passes them to the
     * selector together with the default. If the selector still has no selection afterwards, the
     * first account is chosen only when no default was given and the list is not empty; otherwise
     * null is passed. Example: default null and three accounts gives the first account; default
     * null and an empty list gives null. Failures are logged and reported with a toast.
     */
    private void loadFundAccounts(final FundAccount defaultAccount) {
        if (mFundAccountSelector == null) {
            mFundAccountSelector = new FundAccountDialog(this, this);
        }

        addSubscription(DaoManager2.getInstance()
                .getFundAccountDao()
                .listVisibleAccounts(getApplicationContext(), JZApp.getCurrentUser().getUserId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> accounts) throws Exception {
                        mFundAccountSelector.setAccounts(accounts, defaultAccount);
                        if (mFundAccountSelector.getSelectedAccount() == null) {
                            mFundAccountSelector.selectAccount(
                                    defaultAccount == null && accounts.size() > 0 ? accounts.get(0) : null);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("load FundAccount failed ->", throwable);
                        showToast("读取数据失败！");
                    }
                }));
    }

    /**
     * Zips two DAO queries: the first element of amountSeries' array and the value from
     * totalAmount. The principal field is filled with the difference and the interest field with
     * totalAmount's value. Example: 1050 and 50 give principal 1000 and interest 50. Setting the
     * text fires the watchers, so the header updates too.
     */
    private void loadSettlementAmounts() {
        final FixedFinanceProductDao dao = DaoManager2.getInstance().getFixedFinanceProductDao();
        addSubscription(dao.amountSeries(this, mProduct)
                .zipWith(dao.totalAmount(this, mProduct),
                        new BiFunction<double[], Double, Pair<Double, Double>>() {
                            @Override
                            public Pair<Double, Double> apply(@NonNull double[] totals, @NonNull Double interest) throws Exception {
                                return Pair.create(totals[0], interest);
                            }
                        })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Pair<Double, Double>>() {
                    @Override
                    public void accept(Pair<Double, Double> amounts) throws Exception {
                        EditText amountText = (EditText) ViewCache.findCachedView(mRootView, R.id.money);
                        EditText interestText = (EditText) ViewCache.findCachedView(mRootView, R.id.interest);
                        amountText.setText(AppUtils.formatMoney(amounts.first - amounts.second));
                        interestText.setText(AppUtils.formatMoney(amounts.second));
                        // Puts the cursor at the end of the pre-filled interest so typing appends
                        // to it.
                        interestText.setSelection(interestText.length());
                    }
                }));
    }

    /**
     * Routes today through onDateSelected so the same start-date check applies and the date text
     * and mProduct's end date are set in one place; if the start date is after today, a toast
     * appears and no end date is stored.
     */
    private void setDefaultEndDate() {
        Calendar calendar = Calendar.getInstance();
        DateUtils.truncateToDay(calendar);
        onDateSelected(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Checks run in order and stop at the first failure with a toast: principal present and
     * non-zero, interest present and not above the product's money, then the fee only if its
     * container is visible. Example: product money 1000 and interest 1200 is rejected. A hidden
     * fee container sends a fee of 0.
     */
    private void submitSettlement() {
        EditText amountText = (EditText) ViewCache.findCachedView(mRootView, R.id.money);
        String amountStr = amountText.getText().toString();
        if (TextUtils.isEmpty(amountStr)) {
            showToast("结算金额不能为空哦");
            return;
        }

        double amountValue = Double.valueOf(amountStr);
        if (amountValue == 0) {
            showToast("结算金额不能为零哦");
            return;
        }

        EditText interestText = (EditText) ViewCache.findCachedView(mRootView, R.id.interest);
        String interestStr = interestText.getText().toString();
        if (TextUtils.isEmpty(interestStr)) {
            showToast("利息收入不能为空哦");
            return;
        }

        double interestValue = Double.valueOf(interestStr);
        if (interestValue > mProduct.getMoney()) {
            showToast("利息收入不能超过总金额哦");
            return;
        }

        double poundageValue = 0.0;
        if (ViewCache.findCachedView(mRootView, R.id.container_poundage).getVisibility() == View.VISIBLE) {
            EditText poundageText = (EditText) ViewCache.findCachedView(mRootView, R.id.poundage);
            String poundageStr = poundageText.getText().toString();
            if (TextUtils.isEmpty(poundageStr)) {
                showToast("手续费不能为空哦");
                return;
            }

            poundageValue = Double.valueOf(poundageStr);
            if (poundageValue > mProduct.getMoney()) {
                showToast("手续费不能超过总金额哦");
                return;
            }
        }

        settle(amountValue, interestValue, poundageValue);
    }

    /**
     * Tracks the event, then calls endProduct with the three amounts on a worker thread. A
     * positive result marks the product ended, opens the detail screen, posts a KeyTextParam with
     * the product id on the event bus and closes this screen; any other result leaves the screen
     * open with no message.
     */
    private void settle(final double amount, final double interest, final double poundage) {
        EventTracker.trackEvent(this, "fixed_fin_product_end", "固定收益理财结算");
        FixedFinanceProductDao dao = DaoManager2.getInstance().getFixedFinanceProductDao();
        addSubscription(dao.endProduct(FixedFINProductEndActivity.this, mProduct, amount, interest, poundage)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (integer > 0) {
                            mProduct.setIsEnd(1);
                            startActivity(
                                    FixedFINProductEndDetailActivity.createIntent(getContext(), mProduct));
                            JZApp.getEBus().post(new KeyTextParam(1, mProduct.getProductId()));
                            finish();
                        }
                    }
                }));
    }

    /**
     * Greys out and disables the fields, hides every editing control, shows the fee as plain text,
     * then fills the three amounts asynchronously from the related charges.
     */
    private void showSettledState() {
        if (mCharge == null) {
            //不应该出现这种情况
            finish();
            return;
        }

        EditText amountText = (EditText) ViewCache.findCachedView(mRootView, R.id.money);
        EditText interestText = (EditText) ViewCache.findCachedView(mRootView, R.id.interest);
        TextView poundageText = (TextView) ViewCache.findCachedView(mRootView, R.id.poundage_money);
        TextView accountNameText = (TextView) ViewCache.findCachedView(mRootView, R.id.account_type_name);
        TextView dateText = (TextView) ViewCache.findCachedView(mRootView, R.id.date);
        setSecondaryTextColor(amountText, accountNameText, interestText, dateText);

        amountText.setEnabled(false);
        interestText.setEnabled(false);

        accountNameText.setText(mProduct.getETargetFund().getAccountName());
        dateText.setText(DateUtils.formatDate(mProduct.getEndDate()));

        ViewCache.findCachedView(mRootView, R.id.container_target_account).setEnabled(false);
        ViewCache.findCachedView(mRootView, R.id.container_date).setEnabled(false);
        ViewCache.findCachedView(mRootView, R.id.save).setVisibility(View.GONE);
        ViewCache.findCachedView(mRootView, R.id.account_type_icon).setVisibility(View.GONE);
        ViewCache.findCachedView(mRootView, R.id.ic_account_arrow).setVisibility(View.GONE);
        ViewCache.findCachedView(mRootView, R.id.ic_date_arrow).setVisibility(View.GONE);
        ViewCache.findCachedView(mRootView, R.id.poundage_switch).setVisibility(View.GONE);
        ViewCache.findCachedView(mRootView, R.id.poundage_money).setVisibility(View.VISIBLE);

        // Uses the product's own fund id when the charge belongs to it, otherwise the target fund
        // id; this key selects which related charges findChargesByKey returns.
        String fundId = mCharge.getFundAccount().getFundId().equals(mProduct.getThisFund().getFundId()) ?
                mProduct.getThisFund().getFundId() :
                mProduct.getETargetFund().getFundId();
        FixedFinanceProductDao dao = DaoManager2.getInstance().getFixedFinanceProductDao();
        addSubscription(dao.findChargesByKey(this, mProduct, mCharge, fundId)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<UserCharge>>() {
                    @Override
                    public void accept(List<UserCharge> userCharges) throws Exception {
                        // mCharge supplies one of the three values and the returned charges supply
                        // the rest, placed by the bill-type predicates. With no related charges
                        // mCharge's money is all principal.
                        double amount = 0;
                        double interest = 0;
                        double poundage = 0;
                        if (userCharges.size() == 0) {
                            amount = mCharge.getMoney();
                        } else if (userCharges.size() == 1) {
                            UserCharge charge = userCharges.get(0);
                            // Here bill ids 17/18 are read as interest and 3/4 as principal.
                            if (isInterestBill(charge)) {
                                interest = charge.getMoney();
                                amount = mCharge.getMoney();
                            } else if (isFeeBill(charge)) {
                                poundage = charge.getMoney();
                                amount = mCharge.getMoney();
                            } else {
                                amount = charge.getMoney();
                                if (isInterestBill(mCharge)) {
                                    interest = mCharge.getMoney();
                                } else {
                                    poundage = mCharge.getMoney();
                                }
                            }
                        } else if (userCharges.size() == 2) {
                            // With two charges, each branch takes the two values they match and
                            // gives mCharge's money to the remaining slot. Example: interest
                            // charge plus fee charge makes mCharge the principal. Combinations no
                            // branch matches, or more than two charges, leave the values at 0.
                            UserCharge charge1 = userCharges.get(0);
                            UserCharge charge2 = userCharges.get(1);

                            if (isInterestBill(charge1)) {
                                interest = charge1.getMoney();
                                if (isPrincipalBill(charge2)) {
                                    amount = charge2.getMoney();
                                    poundage = mCharge.getMoney();
                                } else if (isFeeBill(charge2)) {
                                    amount = mCharge.getMoney();
                                    poundage = charge2.getMoney();
                                }
                            } else if (isPrincipalBill(charge1)) {
                                amount = charge1.getMoney();
                                if (isInterestBill(charge2)) {
                                    interest = charge2.getMoney();
                                    poundage = mCharge.getMoney();
                                } else if (isFeeBill(charge2)) {
                                    interest = mCharge.getMoney();
                                    poundage = charge2.getMoney();
                                }
                            } else if (isFeeBill(charge1)) {
                                poundage = charge1.getMoney();
                                if (isPrincipalBill(charge2)) {
                                    amount = charge2.getMoney();
                                    interest = mCharge.getMoney();
                                } else if (isInterestBill(charge2)) {
                                    interest = charge2.getMoney();
                                    amount = mCharge.getMoney();
                                }
                            }
                        }

                        // Values are written to the disabled fields after the query completes;
                        // until then they show whatever initViews left.
                        amountText.setText(AppUtils.formatMoney(amount));
                        interestText.setText(AppUtils.formatMoney(interest));
                        poundageText.setText(AppUtils.formatMoney(poundage));
                    }
                }));
    }

    /**
     * Applies the theme's secondary text color so locked values look read-only.
     */
    private void setSecondaryTextColor(TextView... textViews) {
        int seconTextColor = AppUtils.getThemeColor(this, R.color.skin_color_text_second);
        for (TextView textView : textViews) {
            textView.setTextColor(seconTextColor);
        }
    }

    /**
     * Matches bill ids by exact string comparison; a null bill id would throw here.
     */
    private boolean isPrincipalBill(UserCharge userCharge) {
        String billId = userCharge.getBillId();
        return billId.equals("3") || billId.equals("4");
    }

    private boolean isInterestBill(UserCharge userCharge) {
        String billId = userCharge.getBillId();
        return billId.equals("17") || billId.equals("18");
    }

    /**
     * Only the single id "20" counts; showSettledState uses this to fill the fee value.
     */
    private boolean isFeeBill(UserCharge userCharge) {
        String billId = userCharge.getBillId();
        return billId.equals("20");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.container_target_account:
                showAccountPicker();
                break;
            case R.id.save:
                submitSettlement();
                break;
            case R.id.container_date:
                showDatePicker();
                break;
        }
    }

    /**
     * Reuses the dialog that loadFundAccounts fills; if loading has not run yet, an empty dialog
     * is created and shown.
     */
    private void showAccountPicker() {
        if (mFundAccountSelector == null) {
            mFundAccountSelector = new FundAccountDialog(this, this);
        }

        mFundAccountSelector.show();
    }

    /**
     * Created on first use and kept, so the dialog keeps its state between openings.
     */
    private void showDatePicker() {
        if (mDatePickerDialog == null) {
            mDatePickerDialog = new DatePickerDialog(this, this);
            mDatePickerDialog.setTitle("选择日期");
        }

        mDatePickerDialog.show();
    }

    /**
     * Null selections are ignored. Otherwise the name and icon are updated, with the icon tinted
     * in the secondary text color when a skin is applied, and the account is stored on mProduct so
     * settle sends it as the target fund.
     */
    @Override
    public void onAccountSelected(FundAccount account) {
        if (account == null) {
            return;
        }

        TextView accountNmaeText = (TextView) ViewCache.findCachedView(mRootView, R.id.account_type_name);
        accountNmaeText.setText(account.getAccountName());

        JZImageView iconView = (JZImageView) ViewCache.findCachedView(mRootView, R.id.account_type_icon);
        String iconName = account.getIcon();

        if (SkinManager.getInstance().isSkinApplied()) {
            int iconColor = AppUtils.getThemeColor(this, R.color.skin_color_text_second);
            iconView.setImageState(new JZImageView.ImageStateBuilder()
                    .name(iconName)
                    .color(iconColor));
        } else {
            iconView.setImageName(iconName);
        }

        mProduct.setETargetFund(account);
    }

    @Override
    public void onDateSelected(int year, int month, int dayOfMonth) {
        // Truncating first and then setting year, month and day yields midnight of the chosen day;
        // month is zero-based as in Calendar.
        Calendar calendar = Calendar.getInstance();
        DateUtils.truncateToDay(calendar);
        calendar.set(year, month, dayOfMonth);

        Date startDate = mProduct.getStartDate();
        // The chosen day must not be before the product's start date nor after today. Example:
        // today the 10th, picking the 11th is rejected and the previous date stays.
        if (calendar.getTime().before(startDate)) {
            showToast("结算日期不能早于起息日期");
            return;
        }

        Calendar today = Calendar.getInstance();
        DateUtils.truncateToDay(today);
        if (calendar.getTime().after(today.getTime())) {
            showToast("结算日期不能晚于当前时间");
            return;
        }

        TextView dateText = (TextView) ViewCache.findCachedView(mRootView, R.id.date);
        dateText.setText(DateUtils.formatDate(calendar.getTime()));

        // Only dates that pass both checks reach mProduct, so settle never sends a rejected date.
        mProduct.setEndDate(calendar.getTime());
    }

    /**
     * An account whose operation type is 2 is turned into null so it is not used as the default;
     * null input passes through unchanged.
     */
    private FundAccount excludeClosedAccount(FundAccount account) {
        if (account != null && account.getOperationType() == 2) {
            account = null;
        }

        return account;
    }

}
