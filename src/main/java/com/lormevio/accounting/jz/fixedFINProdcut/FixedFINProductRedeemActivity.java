/*
 * Records, edits, deletes or only shows a partial redemption of a fixed-income product. onCreate
 * reads the product and an optional charge from the intent, then takes one of three paths: a blank
 * form for a new redemption, a form filled from the charge's linked records while the product is
 * open, or a read-only view once it has ended. A redemption is up to three UserCharge records
 * (redeem, principal, fee) held in shared fields that saveRedeem builds or updates and
 * submitRedeem writes with an operation code. An event-bus subscription can close the screen or
 * reload the account list.
 */
package com.lormevio.accounting.jz.fixedFINProdcut;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Switch;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.dialog.TwoButtonDialog;
import com.lormevio.accounting.event.FundParam;
import com.lormevio.accounting.event.KeyTextParam;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Optional;
import com.g.a.SkinManager;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * 固定收益类产品赎回界面
 */

public class FixedFINProductRedeemActivity extends BaseActivity implements View.OnClickListener, DatePickerDialog.DateSetListener,
        FundAccountDialog.FundAccountSelectListener {

    /**
     * Intent extra keys; newIntent writes both, readIntentExtras reads them, and only the product
     * extra is required to stay on this screen.
     */
    public static final String EXTRA_USER_CHARGE = "PARAM_USER_CHARGE";
    public static final String EXTRA_FIN_PRODUCT = "PARAM_FIN_PRODUCT";

    /**
     * 详细赎回类型
     */
    public static final int TYPE_REDEEM = 16;
    /**
     * Together with TYPE_REDEEM these are the only values readIntentExtras assigns to chargeType;
     * TYPE_PRINCIPAL marks an opened charge that sits on an account other than the product's own
     * fund.
     */
    public static final int TYPE_PRINCIPAL = 17;
    public static final int TYPE_POUNDAGE = 18;

    private View rootView;

    /**
     * Which of the three records the opened charge is; it keeps its default for a new redemption,
     * where getCurrentCharge is never reached.
     */
    private int chargeType;

    //从intent传值
    private UserCharge redeemCharge;
    /**
     * assignCharges or createNewCharges fills whichever of these fields the opened charge did not;
     * poundageCharge stays null when there is no fee, and submitRedeem passes that null on.
     */
    private UserCharge principalCharge;
    private UserCharge poundageCharge;
    private FixedFinanceProduct product;
    /**
     * True when the intent carried a charge; it picks edit over create in onCreate, shows the
     * delete button in initViews and drives the edit branch of saveRedeem.
     */
    private boolean hasExistingCharge;

    /**
     * Set only through onDateSelected, which rejects days before the product's send date or after
     * today, so a rejected pick keeps the previous value.
     */
    private Date redeemDate;
    private FundAccount selectedAccount;//选择的赎回资金账户
    private FundAccountDialog accountPicker;
    private DatePickerDialog datePicker;
    /**
     * Every record linked to the product, filled asynchronously by loadCharges and read by
     * saveRedeem to work out the redeemable and remaining amounts.
     */
    private List<UserCharge> charges; //产品的关联记录

    /**
     * Pass null for userCharge to create a new redemption, or one of an existing redemption's
     * records to edit or view it.
     */
    public static Intent newIntent(Context context, FixedFinanceProduct product, UserCharge userCharge) {
        Intent intent = new Intent(context, FixedFINProductRedeemActivity.class);
        intent.putExtra(EXTRA_FIN_PRODUCT, product);
        intent.putExtra(EXTRA_USER_CHARGE, userCharge);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fixed_fin_product_redeem);
        // Reading the extras must come first: everything below uses product and chargeType. If
        // product is missing, finish() is called and onCreate returns before the steps after it.
        readIntentExtras(getIntent());
        if (product == null) {
            return;
        }
        initViews();
        initRedeemDate();
        loadCharges();
        // loadCharges has already started for every path. With no charge the form starts blank and
        // the product's target fund is offered as default account; an existing charge on an open
        // product (isEnd 0) is reloaded into the form; any other isEnd value shows the records
        // read-only.
        if (!hasExistingCharge) {
            loadAccountList(product.getTargetFund());
        } else if (product.getIsEnd() == 0) {//赎回编辑
            loadChargesThenFill();
        } else {//产品已结束，不能重新编辑
            showReadOnlyView();
        }

        //监听理财产品和资金账户变化
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                // A KeyTextParam carries a product id in its text, which is looked up again; a
                // FundParam carries an account that becomes the default when the account list
                // reloads.
                if (o instanceof KeyTextParam) {
                    KeyTextParam keyTextParam = (KeyTextParam) o;
                    DaoManager2.getInstance().getFixedFinanceProductDao().findProduct(FixedFINProductRedeemActivity.this.asContext(), keyTextParam.text).compose(JZApp.workerSThreadChange())
                            .subscribe(new Consumer() {
                                @Override
                                public void accept(Object o) throws Exception {
                                    onProductLoaded((Optional<FixedFinanceProduct>) o);
                                }

                                @SuppressWarnings("unused")
                                public void onProductLoaded(Optional<FixedFinanceProduct> productOptional) throws Exception {
                                    FixedFinanceProduct product = null;
                                    if (productOptional.isPresent()) {
                                        product = productOptional.get();
                                    }
                                    // The product looked up is whichever id the event names; a
                                    // missing result leaves the screen open, and only isEnd equal
                                    // to 1 finishes it.
                                    if (product != null && product.getIsEnd() == 1) {
                                        //说明该产品已被设置为结束
                                        FixedFINProductRedeemActivity.this.finish();
                                    }
                                }
                            });
                } else if (o instanceof FundParam) {
                    loadAccountList(((FundParam) o).fundAccount);
                }
            }
        }));
    }

    /**
     * Classifies the opened charge by its account and bill id, setting one of the three charge
     * fields and chargeType; with no charge all three fields stay null and chargeType keeps its
     * default.
     */
    private void readIntentExtras(Intent intent) {
        product = intent.getParcelableExtra(EXTRA_FIN_PRODUCT);
        if (product == null) {//数据异常
            showToast("数据异常");
            finish();
            return;
        }
        UserCharge userCharge = intent.getParcelableExtra(EXTRA_USER_CHARGE);
        hasExistingCharge = userCharge != null;
        if (hasExistingCharge) {//编辑已有的赎回记录
            // Redeem and fee records both sit on the product's own fund, so bill id "20" tells
            // them apart there, and a charge on any other account is taken as the principal.
            // Example: a charge on the product fund with any other bill id becomes redeemCharge
            // with TYPE_REDEEM.
            if (isSameFund(userCharge)) {//记录属于产品本身的资金账户
                if (isPoundageCharge(userCharge)) {
                    poundageCharge = userCharge;
                    chargeType = TYPE_POUNDAGE;
                } else {
                    redeemCharge = userCharge;
                    chargeType = TYPE_REDEEM;
                }
            } else {//记录属于赎回的目标账户
                principalCharge = userCharge;
                chargeType = TYPE_PRINCIPAL;
            }
        }
    }


    /**
     * The list arrives asynchronously into the charges field; a failure only shows a toast and
     * logs, leaving the field unset.
     */
    private void loadCharges() {
        addSubscription(DaoManager2.getInstance().getFixedFinanceProductDao().listCharges(this, product)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<UserCharge>>() {
                    @Override
                    public void accept(List<UserCharge> userCharges)
                            throws Exception {
                        onChargesLoaded(userCharges);
                    }

                    public void onChargesLoaded(List<UserCharge> charges) throws Exception {
                        FixedFINProductRedeemActivity.this.charges = charges;
                    }

                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onError(throwable);
                    }

                    public void onError(Throwable throwable) throws Exception {
                        showToast("读取数据失败");
                        logger.d("getFfpChangedCharges->", throwable);
                    }
                }));
    }

    /**
     * Binds the toolbar, amount watchers, fee switch and click targets before any data loads, so
     * the edit and read-only paths later overwrite what is set here.
     */
    private void initViews() {

        rootView = findViewById(R.id.root_view);
        Toolbar toolbar = ViewCache.findCachedView(rootView, R.id.toolbar);
        setSupportActionBar(toolbar);
        // With a tinted status bar the toolbar is pushed down by the status-bar height so its
        // content is not drawn beneath it.
        if (isStatusBarTintEnabled()) {
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }

        EditText etRedeemMoney = ViewCache.findCachedView(rootView, R.id.money);//赎回金额
        EditText etPoundage = ViewCache.findCachedView(rootView, R.id.poundage);//手续费
        // Both fields feed updateTotalDisplay, so the header total follows every keystroke in
        // either one.
        addAmountWatcher(etRedeemMoney);
        addAmountWatcher(etPoundage);

        Switch sw = ViewCache.findCachedView(rootView, R.id.poundage_switch);
        // The switch only shows or hides the fee container; saveRedeem reads the fee only while
        // that container is visible, so switching off drops the fee even if text remains in the
        // field.
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ViewCache.findCachedView(rootView, R.id.container_poundage).setVisibility(View.VISIBLE);
                } else {
                    ViewCache.findCachedView(rootView, R.id.container_poundage).setVisibility(View.GONE);
                }
            }
        });
        // Delete is offered only when editing; showReadOnlyView hides it again for ended products.
        ViewCache.findCachedView(rootView, R.id.delete).setVisibility(hasExistingCharge ? View.VISIBLE : View.GONE);
        ViewCache.findCachedView(rootView, R.id.delete).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.save).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.container_target_account).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.container_date).setOnClickListener(this);
    }

    /**
     * Edit path: fetches the records linked to the opened charge, splits them into the three
     * fields, then fills the form; fillEditFields needs redeemCharge and principalCharge set by
     * assignCharges first.
     */
    private void loadChargesThenFill() {
        addSubscription(DaoManager2.getInstance().getFixedFinanceProductDao().findChargesFor(this, getCurrentCharge()).compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<UserCharge>>() {
                    @Override
                    public void accept(List<UserCharge> userCharges) throws Exception {
                        onChargesLoaded(userCharges);
                    }

                    @SuppressWarnings("unused")
                    public void onChargesLoaded(List<UserCharge> charges) throws Exception {
                        assignCharges(charges);
                        fillEditFields();
                    }
                }));
    }


    /**
     * 根据当前记录的类型，将关联记录分配为赎回、本金和手续费记录
     *
     * @param charges 赎回对应的记录
     */
    private void assignCharges(List<UserCharge> charges) {
        // One linked record means there is no fee, so the partner is the other main record: an
        // opened principal pairs with the redeem record, any other opened type takes the partner
        // as principal.
        if (charges.size() == 1) {
            if (chargeType == TYPE_PRINCIPAL) {
                this.redeemCharge = charges.get(0);
            } else {
                this.principalCharge = charges.get(0);
            }
        } else {
            // Two linked records mean a fee exists; roles are decided by testing only charge0's
            // bill id, so either list order is handled.
            UserCharge charge0 = charges.get(0);
            UserCharge charge1 = charges.get(1);
            // Example: an opened fee with list [bill "15", other] makes the first the principal
            // and the second the redeem record; in the reverse order the roles swap.
            if (chargeType == TYPE_POUNDAGE) {//当前是手续费记录
                if (charge0.getBillId().equals("15")) {
                    redeemCharge = charge1;
                    principalCharge = charge0;
                } else {
                    redeemCharge = charge0;
                    principalCharge = charge1;
                }
            } else if (chargeType == TYPE_REDEEM) {
                //按账单类型区分手续费记录
                if (charge0.getBillId().equals("20")) {
                    // Bill id "20" on charge0 makes it the fee and charge1 the principal;
                    // otherwise the roles swap. The final branch does the same for an opened
                    // principal, pairing the fee with the redeem record instead.
                    poundageCharge = charge0;
                    principalCharge = charge1;
                } else {
                    poundageCharge = charge1;
                    principalCharge = charge0;
                }
            } else {
                //按账单类型区分手续费记录
                if (charge0.getBillId().equals("20")) {
                    poundageCharge = charge0;
                    redeemCharge = charge1;
                } else {
                    poundageCharge = charge1;
                    redeemCharge = charge0;
                }
            }
        }
    }

    /**
     * Read-only path: disables and greys the editable fields, hides every control that could
     * change data, then loads and shows the linked records.
     */
    private void showReadOnlyView() {
        final EditText etMoney = ViewCache.findCachedView(rootView, R.id.money);//赎回金额
        final TextView tvAccount = ViewCache.findCachedView(rootView, R.id.account_type_name);//目标账户名称
        final TextView tvDate = ViewCache.findCachedView(rootView, R.id.date);//赎回时间
        final TextView tvMemo = ViewCache.findCachedView(rootView, R.id.memo);
        // The skin's secondary text colour makes the disabled fields look inactive.
        setSecondaryTextColor(etMoney, tvAccount, tvDate, tvMemo);
        etMoney.setEnabled(false);
        tvAccount.setEnabled(false);
        ViewCache.findCachedView(rootView, R.id.container_target_account).setEnabled(false);
        ViewCache.findCachedView(rootView, R.id.container_date).setEnabled(false);
        ViewCache.findCachedView(rootView, R.id.delete).setVisibility(View.GONE);
        ViewCache.findCachedView(rootView, R.id.save).setVisibility(View.GONE);
        ViewCache.findCachedView(rootView, R.id.container_poundage).setVisibility(View.GONE);
        ViewCache.findCachedView(rootView, R.id.account_type_icon).setVisibility(View.GONE);
        ViewCache.findCachedView(rootView, R.id.ic_account_arrow).setVisibility(View.GONE);
        ViewCache.findCachedView(rootView, R.id.ic_date_arrow).setVisibility(View.GONE);
        ViewCache.findCachedView(rootView, R.id.poundage_switch).setVisibility(View.GONE);
        // A plain text view shows the fee in place of the editable fee field; its row is shown or
        // hidden below once the records arrive.
        ViewCache.findCachedView(rootView, R.id.poundage_money).setVisibility(View.VISIBLE);

        //请求数据
        addSubscription(DaoManager2.getInstance().getFixedFinanceProductDao().findChargesFor(this, getCurrentCharge()).compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<UserCharge>>() {
                    @Override
                    public void accept(List<UserCharge> userCharges) throws Exception {
                        onChargesLoaded(userCharges);
                    }

                    @SuppressWarnings("unused")
                    public void onChargesLoaded(List<UserCharge> charges) throws Exception {
                        assignCharges(charges);
                        // Displayed amounts use the separator formatter because this text is never
                        // parsed. The account name comes from the principal record; amount, date
                        // and memo come from the redeem record.
                        etMoney.setText(AppUtils.formatMoneyWithSeparator(redeemCharge.getMoney()));
                        tvAccount.setText(principalCharge.getFundAccount()
                                .getAccountName());

                        // Without a fee record the whole fee row is hidden.
                        if (poundageCharge == null) {
                            ViewCache.findCachedView(rootView, R.id.poundage_container).setVisibility(View.GONE);
                        } else {
                            ViewCache.findCachedView(rootView, R.id.poundage_container).setVisibility(View.VISIBLE);
                            TextView tvPoundageMoney = ViewCache.findCachedView(rootView, R.id.poundage_money);//手续费
                            tvPoundageMoney.setText(AppUtils.formatMoneyWithSeparator(poundageCharge.getMoney()));
                        }

                        tvDate.setText(DateUtils.formatDate(redeemCharge.getDate()));

                        // An empty memo hides the memo row rather than showing a blank line.
                        if (TextUtils.isEmpty(redeemCharge.getMemo())) {
                            ViewCache.findCachedView(rootView, R.id.layout_memo).setVisibility(View.GONE);
                        } else {
                            ViewCache.findCachedView(rootView, R.id.layout_memo).setVisibility(View.VISIBLE);
                            tvMemo.setText(redeemCharge.getMemo());
                        }
                    }
                }));
    }

    /**
     * 根据类型获取对应charge
     */
    private UserCharge getCurrentCharge() {
        // Returns the field readIntentExtras filled for the opened charge, which findChargesFor
        // uses as its lookup key.
        UserCharge charge;
        switch (chargeType) {
            case TYPE_REDEEM:
                charge = redeemCharge;
                break;
            case TYPE_PRINCIPAL:
                charge = principalCharge;
                break;
            // The default branch covers TYPE_POUNDAGE.
            default:
                charge = poundageCharge;
        }
        return charge;
    }

    /**
     * Applies one themed colour to each given view; an empty argument list changes nothing.
     */
    private void setSecondaryTextColor(TextView... textViews) {
        int textColor = AppUtils.getThemeColor(this, R.color.skin_color_text_second);
        for (TextView textView : textViews) {
            textView.setTextColor(textColor);
        }
    }


    /**
     * Fills the form from the edit-path records: amounts use the plain formatter because
     * updateTotalDisplay and saveRedeem parse this text with Double.valueOf, and the fee switch
     * and row follow whether a fee record exists.
     */
    private void fillEditFields() {
        final EditText etMoney = ViewCache.findCachedView(rootView, R.id.money);//赎回金额
        etMoney.setText(AppUtils.formatMoney(redeemCharge.getMoney()));
        // Moves the cursor after the filled amount.
        etMoney.setSelection(etMoney.length());
        Switch sw = ViewCache.findCachedView(rootView, R.id.poundage_switch);
        if (poundageCharge != null) {
            sw.setChecked(true);
            ViewCache.findCachedView(rootView, R.id.container_poundage).setVisibility(View.VISIBLE);
            EditText etPoundage = ViewCache.findCachedView(rootView, R.id.poundage);
            etPoundage.setText(AppUtils.formatMoney(poundageCharge.getMoney()));
            TextView tvMoney = ViewCache.findCachedView(rootView, R.id.head_money);
        } else {
            sw.setChecked(false);
            ViewCache.findCachedView(rootView, R.id.container_poundage).setVisibility(View.GONE);
        }
        EditText etMemo = ViewCache.findCachedView(rootView, R.id.memo);//备注
        etMemo.setText(redeemCharge.getMemo());

        // The principal record's account becomes the picker's default unless filterActiveAccount
        // drops it.
        loadAccountList(filterActiveAccount(principalCharge.getFundAccount()));

        Calendar selectedCal = Calendar.getInstance();
        selectedCal.setTime(redeemCharge.getDate());//设置编辑时间
        // The saved date goes through onDateSelected so it is checked against the send date and
        // today and shown like a user pick; if a check fails, redeemDate keeps the value
        // initRedeemDate set.
        onDateSelected(selectedCal.get(Calendar.YEAR), selectedCal.get(Calendar.MONTH), selectedCal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Returns null for an account whose operation type is 2, so it is not preselected; a null
     * account passes through unchanged.
     */
    private FundAccount filterActiveAccount(FundAccount account) {
        if (account != null && account.getOperationType() == 2) {
            account = null;
        }
        return account;
    }

    /**
     * Each change is held to two decimal places by limitDecimalInput before the header total is
     * recomputed.
     */
    private void addAmountWatcher(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                AppUtils.limitDecimalInput(editText, s, 2);
                updateTotalDisplay();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * 赎回金额或者手续费发生变化，更新头部显示
     */
    private void updateTotalDisplay() {
        // The header shows redeem amount plus fee, each empty field counting as zero. Example: 100
        // and 2.5 give 102.5, which is formatted with separators into the highlighted text.
        EditText etMoney = ViewCache.findCachedView(rootView, R.id.money);
        EditText etPoundage = ViewCache.findCachedView(rootView, R.id.poundage);

        TextView tvMoney = ViewCache.findCachedView(rootView, R.id.head_money);
        double totalMoney = TextUtils.isEmpty(etMoney.getText().toString()) ? 0
                : Double.valueOf(etMoney.getText().toString());
        totalMoney += (TextUtils.isEmpty(etPoundage.getText()
                .toString()) ? 0 : Double.valueOf(etPoundage.getText().toString()));

        tvMoney.setText(AppUtils.createHighlightedText(this, "实际扣款%s元", AppUtils.formatMoneyWithSeparator(totalMoney)));
    }

    /**
     * Loads the user's visible accounts into the picker with defaultAccount preselected; the
     * picker is created lazily and reused, and each call, including one per FundParam event,
     * starts a new load.
     */
    private void loadAccountList(final FundAccount defaultAccount) {
        if (accountPicker == null) {
            accountPicker = new FundAccountDialog(this, this);
        }
        addSubscription(DaoManager2.getInstance().getFundAccountDao()
                .listVisibleAccounts(getApplicationContext(), JZApp.getCurrentUser().getUserId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> fundAccounts) throws Exception {
                        onAccountsLoaded(fundAccounts);
                    }

                    public void onAccountsLoaded(List<FundAccount> accounts) {
                        accountPicker.setAccounts(accounts, defaultAccount);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onError(throwable);
                    }

                    public void onError(Throwable e) {
                        logger.d("load FundAccount failed ->", e);
                        showToast("读取数据失败！");
                    }
                }));
    }

    /**
     * Default day: today when the product started before today's midnight, otherwise the start
     * date; both go through onDateSelected for its checks and display.
     */
    private void initRedeemDate() {
        Calendar cal = Calendar.getInstance();
        DateUtils.truncateToDay(cal);
        Date startDate = product.getStartDate();

        // Example: a start ten days ago gives today; a start dated today or later keeps the start
        // date.
        if (startDate.before(cal.getTime())) {//起始日期早于今天，默认今天
            onDateSelected(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        } else {//否则默认起始日期
            cal.setTime(startDate);
            onDateSelected(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        }
    }

    @Override
    public void onClick(View v) {
        // Routes the four click targets bound in initViews.
        switch (v.getId()) {
            case R.id.delete://删除
                showDeleteConfirm();
                break;
            case R.id.save://保存赎回
                saveRedeem();
                break;
            case R.id.container_target_account://选择资金账户
                showAccountPicker();
                break;
            case R.id.container_date://选择日期
                showDatePicker();
                break;
        }
    }

    /**
     * Deletion submits operation 2 with the current charge fields only after the user confirms.
     */
    private void showDeleteConfirm() {
        new TwoButtonDialog(this).setMessage("您确定要删除该条赎回记录吗").setPositiveButton("删除", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                submitRedeem(2);
                dialog.dismiss();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Validates the amount, checks it against what is redeemable on the chosen day, then offers
     * settlement or creates or updates the records.
     */
    private void saveRedeem() {
        EditText etMoney = ViewCache.findCachedView(rootView, R.id.money);//赎回金额
        //赎回金额
        String sRedeem = etMoney.getText().toString();
        if (TextUtils.isEmpty(sRedeem)) {
            showToast("赎回金额不能为空哦");
            return;
        }

        double redeemMoney = Double.valueOf(sRedeem);
        // Zero, including text such as "0.00", is rejected here.
        if (redeemMoney == 0) {//禁止赎回金额为0
            showToast("赎回金额不能为零哦");
            return;
        }

        // Both totals start from the product's invested money; the loop adds records with bill id
        // "15" and subtracts all others, but totalRedeemedMoney counts only records dated on or
        // before redeemDate.
        double totalRedeemedMoney = 0;//截至赎回日期的可赎回金额
        double restPrincipal = 0;//剩余的总金额

        totalRedeemedMoney += product.getMoney();
        restPrincipal += product.getMoney();

        //编辑时排除当前的记录
        if (hasExistingCharge) {
            // When editing, the opened redeem and fee records are removed so their old amounts do
            // not count against the new ones; this alters the shared charges list itself.
            if (charges.contains(redeemCharge)) {
                charges.remove(redeemCharge);
            }
            if (charges.contains(poundageCharge)) {
                charges.remove(poundageCharge);
            }
        }
        // Example: product 1000, a bill "15" record of 500 before the redeem date, another record
        // of 300 after it: restPrincipal 1200, totalRedeemedMoney 1500. Redeeming 1300 passes the
        // next check, and 1200 − 1300 − 0 ≤ 0 leads to the settle prompt.
        for (UserCharge userCharge : charges) {
            if (userCharge.getBillId().equals("15")) {
                restPrincipal += userCharge.getMoney();
                if (!userCharge.getDate().after(redeemDate)) {//选择日期及之前的记录
                    totalRedeemedMoney += userCharge.getMoney();
                }
            } else {
                restPrincipal -= userCharge.getMoney();
                if (!userCharge.getDate().after(redeemDate)) {//选择日期及之前的记录
                    totalRedeemedMoney -= userCharge.getMoney();
                }
            }
        }

        if (redeemMoney > totalRedeemedMoney) {
            showToast("赎回金额不能超过总金额哦");
            return;
        }

        double poundage = 0;//手续费
        // The fee is read only while its container is shown, so a hidden fee counts as zero.
        if (ViewCache.findCachedView(rootView, R.id.container_poundage).getVisibility() == View.VISIBLE) {//有手续费
            EditText etPoundage = ViewCache.findCachedView(rootView, R.id.poundage);
            String sPoundage = etPoundage.getText().toString();
            poundage = TextUtils.isEmpty(sPoundage) ? 0 : Double.valueOf(sPoundage);
        }

        EditText etMemo = ViewCache.findCachedView(rootView, R.id.memo);//备注
        String memo = etMemo.getText().toString();
        //赎回后没有剩余金额时，提示结算
        if ((restPrincipal - redeemMoney - poundage) <= 0) {
            // When amount plus fee uses up the remaining total, nothing is written here and
            // settlement is offered instead; otherwise records are created or updated.
            showSettleConfirm();
        } else if (!hasExistingCharge) {//新增赎回
            createNewCharges(redeemMoney, poundage, memo);
        } else {//编辑赎回
            updateExistingCharges(redeemMoney, poundage, memo);
        }
    }

    /**
     * 创建新的赎回记录并提交
     *
     * @param redeemMoney 赎回金额
     * @param poundage    手续费
     * @param memo        备注
     */
    private void createNewCharges(double redeemMoney, double poundage, String memo) {
        // One random UUID prefixes the ids of all records of this redemption, each with its own
        // suffix, which lets updateExistingCharges rebuild the prefix later.
        String prefixId = UUID.randomUUID().toString();
        redeemCharge = buildCharge(prefixId + "_16", redeemMoney, memo);
        redeemCharge.setFundAccount(product.getThisFund());

        // Redeem and fee records sit on the product's own fund and the principal on the account
        // picked in the dialog, all sharing amount, memo and date.
        principalCharge = buildCharge(prefixId + "_15", redeemMoney, memo);
        principalCharge.setFundAccount(selectedAccount);

        // A zero fee creates no fee record, leaving poundageCharge null.
        if (poundage != 0) {
            poundageCharge = buildCharge(prefixId + "_20", poundage, memo);
            poundageCharge.setFundAccount(product.getThisFund());
        }
        submitRedeem(0);
    }

    /**
     * 更新存在的赎回记录并提交
     *
     * @param redeemMoney 赎回金额
     * @param poundage    手续费
     * @param memo        备注
     */
    private void updateExistingCharges(double redeemMoney, double poundage, String memo) {
        // The kept records take the new amount, memo and date; the principal also moves to the
        // currently selected account.
        redeemCharge.setMoney(redeemMoney);
        redeemCharge.setMemo(memo);
        redeemCharge.setDate(redeemDate);

        principalCharge.setMoney(redeemMoney);
        principalCharge.setMemo(memo);
        principalCharge.setDate(redeemDate);
        principalCharge.setFundAccount(selectedAccount);

        // An existing fee record is updated even when the new fee is zero; a new one is created
        // only for a non-zero fee.
        if (poundageCharge != null) {
            poundageCharge.setMoney(poundage);
            poundageCharge.setMemo(memo);
            poundageCharge.setDate(redeemDate);
        } else if (poundage != 0) {//编辑时新增手续费
            // A UUID string is 36 characters, so the first 37 of an id made by createNewCharges
            // keep the UUID and its underscore, and appending "20" gives the same form as a fee id
            // built at creation.
            String prefixId = redeemCharge.getChargeId().substring(0, 37);
            poundageCharge = buildCharge(prefixId + "20", poundage, memo);
            poundageCharge.setFundAccount(product.getThisFund());
        }
        submitRedeem(1);
    }

    /**
     * 提交更改记录
     *
     * @param operation 操作类型：0新增，1修改，2删除
     */
    private void submitRedeem(final int operation) {
        // Writes the product and the three records with the given operation; a positive result
        // posts a KeyTextParam with the product id so listeners refresh, then closes the screen.
        addSubscription(DaoManager2.getInstance().getFixedFinanceProductDao().saveProductRedeem(this, product, redeemCharge, principalCharge, poundageCharge, operation)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        onRedeemSubmitted(integer);
                    }

                    public void onRedeemSubmitted(Integer integer) throws Exception {
                        if (integer > 0) {//通知产品数据变化
                            JZApp.getEBus().post(new KeyTextParam(1, product.getProductId()));
                            finish();
                        }
                        // Delayed sync is scheduled after every result, positive or not.
                        JZApp.doDelaySync();
                    }
                }));
    }

    /**
     * Offers to open the end screen for this product instead of saving the redemption; neither
     * button writes any record.
     */
    private void showSettleConfirm() {
        new TwoButtonDialog(this).setMessage("您部分赎回金额等于累计投资本金，是否立即结算该笔固收理财？")
                .setPositiveButton("立即结算", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A null charge starts the end screen without an existing record.
                        Intent intent = FixedFINProductEndActivity.newIntent(FixedFINProductRedeemActivity.this.asContext(), product, null);
                        FixedFINProductRedeemActivity.this.startActivity(intent);
                        FixedFINProductRedeemActivity.this.dismissProgressDialog();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FixedFINProductRedeemActivity.this.dismissProgressDialog();
                    }
                })
                .show();
    }

    /**
     * Builds a record with the given id whose date, detail time, client add date and update time
     * all come from redeemDate, so redeemDate must be set before calling.
     */
    private UserCharge buildCharge(String prefixId, double money, String memo) {
        UserCharge charge = new UserCharge(prefixId);
        charge.setMoney(money);
        charge.setMemo(memo);
        charge.setDate(redeemDate);
        String time = DateUtils.getTimeFormat().format(redeemDate);
        charge.setDetailTime(time);
        charge.setClientAddDate(redeemDate);
        charge.setUpdateTime(redeemDate);
        return charge;
    }


    /**
     * Reuses the dialog loadAccountList fills; if created here first, it holds no accounts until a
     * load completes.
     */
    private void showAccountPicker() {
        if (accountPicker == null) {
            accountPicker = new FundAccountDialog(this, this);
        }
        accountPicker.show();
    }

    /**
     * Creates the date dialog once and opens it on the current redeemDate each time.
     */
    private void showDatePicker() {
        if (datePicker == null) {
            datePicker = new DatePickerDialog(this, this);
            datePicker.setTitle("选择日期");
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(redeemDate);
        datePicker.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal
                .get(Calendar.DAY_OF_MONTH), true);
        datePicker.show();
    }

    /**
     * Compares the fund ids of the charge's account and the product's own fund; both accounts must
     * be non-null.
     */
    private boolean isSameFund(UserCharge charge) {
        return charge.getFundAccount().getFundId().equals(product.getThisFund().getFundId());
    }

    /**
     * The fee record is recognised only by bill id "20", the same test assignCharges uses.
     */
    private boolean isPoundageCharge(UserCharge charge) {
        return charge.getBillId().equals("20");
    }

    @Override
    public void onAccountSelected(FundAccount account) {
        // A null selection is ignored and the previous account stays.
        if (account == null) {
            return;
        }

        TextView tvAccount = ViewCache.findCachedView(rootView, R.id.account_type_name);
        tvAccount.setText(account.getAccountName());

        JZImageView icon = ViewCache.findCachedView(rootView, R.id.account_type_icon);
        String iconName = account.getIcon();
        // With a skin applied the icon is tinted with the secondary text colour; otherwise it is
        // drawn by name alone.
        if (SkinManager.getInstance().isSkinApplied()) {
            int iconStateColor = AppUtils.getThemeColor(this, R.color.skin_color_text_second);
            JZImageView.ImageStateBuilder builder = new JZImageView.ImageStateBuilder();
            icon.setImageState(builder.setName(iconName).setColor(iconStateColor));
        } else {
            icon.setImageName(iconName);
        }

        // selectedAccount is set only here, and it is what createNewCharges and
        // updateExistingCharges attach to the principal record.
        selectedAccount = account;
    }

    @Override
    public void onDateSelected(int year, int month, int dayOfMonth) {
        // Builds the picked day on a truncated calendar, then rejects days before the product's
        // send date or after today with a toast; only an accepted day updates the label and
        // redeemDate. Example: send date the 5th, pick the 3rd: rejected, redeemDate unchanged.
        Calendar cal = Calendar.getInstance();
        DateUtils.truncateToDay(cal);
        cal.set(year, month, dayOfMonth);

        Date startDate = product.getSendDate();

        if (cal.getTime().before(startDate)) {
            showToast("赎回日期不能早于初次转出日期");
            return;
        }

        Calendar now = Calendar.getInstance();
        DateUtils.truncateToDay(now);
        if (cal.getTime().after(now.getTime())) {
            showToast("赎回日期不能晚于当前时间");
            return;
        }

        TextView textView = ViewCache.findCachedView(rootView, R.id.date);
        textView.setText(DateUtils.formatDate(cal.getTime()));
        redeemDate = cal.getTime();
    }
}
