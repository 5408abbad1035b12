/*
 * Screen for adding, editing, deleting or viewing one additional purchase of a fixed-term finance
 * product, stored as a pair of linked charges: one on the product's own fund and a matching one on
 * a chosen target account. onCreate reads the product and an optional charge from the intent. In
 * add mode it seeds default dates and accounts; otherwise it loads the partner charge and fills
 * either an editable form or, when the product has ended, a read-only one. Input passes through
 * onDateSelected's date checks and, for edits and deletions, a balance check over the product's
 * charges loaded by loadCharges. submitCharges hands both charges and the optional productExtra to
 * the DAO with an action code, then posts an event and closes on success.
 */
package com.lormevio.accounting.jz.fixedFINProdcut;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.event.FundParam;
import com.lormevio.accounting.event.KeyTextParam;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.dialog.TwoButtonDialog;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FixedFinanceProductExtra;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.JZImageView;
import com.g.a.SkinManager;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Hosts the form and acts as its own click, date and account-selection listener; the listeners
 * write fields such as chargeDate, targetFund and productExtra, which are read when saving.
 */
public class FixedFINProductAdditionActivity extends BaseActivity implements View.OnClickListener, DatePickerDialog.DateSetListener, FundAccountDialog.FundAccountSelectListener {

    /**
     * Value of chargeType when the charge passed in belongs to the product's own fund, so it fills
     * the sourceCharge slot.
     */
    public static final int SOURCE_CHARGE_TYPE = 16;

    /**
     * Value of chargeType when the charge passed in is on another account, so it fills the
     * targetCharge slot.
     */
    public static final int TARGET_CHARGE_TYPE = 17;

    /**
     * Intent key for the Parcelable product; without it the screen finishes at once.
     */
    public static final String EXTRA_FIN_PRODUCT = "PARAM_FIN_PRODUCT";

    /**
     * Intent key for the Parcelable charge being edited; its presence switches the screen to edit
     * mode.
     */
    public static final String EXTRA_USER_CHARGE = "PARAM_USER_CHARGE";

    private View rootView;

    /**
     * True only when a charge came with the intent; chooses between the add flow and the edit or
     * read-only flows.
     */
    private boolean isEditMode;

    /**
     * 编辑时用户点击的流水：
     * SOURCE_CHARGE_TYPE：点击的是转出流水(sourceCharge)
     * TARGET_CHARGE_TYPE：点击的是存入流水(targetCharge)
     * 另一条流水加载后补上
     */
    private int chargeType;

    private FixedFinanceProduct product;

    /**
     * Extra record for a non-initial purchase, holding its start date and the base charge id; it
     * is created by createProductExtra or looked up in loadExistingCharge only when
     * isInitialPurchase() is false, so it stays null for an initial purchase.
     */
    private FixedFinanceProductExtra productExtra;

    /**
     * 转出日期
     */
    private Date chargeDate;

    /**
     * 转入账户
     */
    private FundAccount targetFund;

    /**
     * Created lazily by loadFundAccounts or showAccountPicker, whichever runs first, and reused
     * afterwards.
     */
    private FundAccountDialog accountPicker;

    /**
     * Created on first use and shared by both date rows; datePickTarget tells onDateSelected which
     * row a pick is for.
     */
    private DatePickerDialog datePicker;

    /**
     * 转出
     */
    private UserCharge sourceCharge;

    /**
     * 存入
     */
    private UserCharge targetCharge;

    /**
     * All charges of the product, filled asynchronously by loadCharges and read by
     * checkNegativeBalance.
     */
    private List<UserCharge> charges;

    /**
     * 0:选择转出日期
     * 1:选择起息日
     */
    private int datePickTarget = 0;

    /**
     * Passing a null userCharge opens the screen in add mode; a non-null one opens it on that
     * existing charge.
     */
    public static Intent createIntent(Context context, FixedFinanceProduct product, UserCharge userCharge) {
        Intent intent = new Intent(context, FixedFINProductAdditionActivity.class);
        intent.putExtra(EXTRA_FIN_PRODUCT, product);
        intent.putExtra(EXTRA_USER_CHARGE, userCharge);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fixed_fin_product_addition);
        readIntent(getIntent());
        // readIntent has already finished the activity when the product is missing, so returning
        // here skips all view setup on a closing screen.
        if (product == null) {
            return;
        }
        initViews();
        if (!isEditMode) {
            // A non-initial purchase needs its extra record before initDefaultDates, because the
            // charge-date check in onDateSelected reads productExtra's start date and the
            // start-date pick writes into it.
            if (!isInitialPurchase()) {
                createProductExtra();
            }
            initDefaultDates();
            loadFundAccounts(product.getTargetFund());
        } else {
            // A product with getIsEnd() equal to 0 gets an editable form; any other value gets the
            // read-only one.
            if (product.getIsEnd() == 0) {
                loadExistingCharge();
            } else {
                showReadOnlyForm();
            }
        }
        // Loaded in every mode so the balance check has the full charge list when saving or
        // deleting.
        loadCharges();
        //收到账户事件时重新加载账户
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                // A FundParam on the app event bus reloads the account list with its account
                // preselected.
                if (o instanceof FundParam) {
                    loadFundAccounts(((FundParam) o).fundAccount);
                }
            }
        }));
    }

    /**
     * Fills product and, in edit mode, one of the two charge slots plus chargeType; a missing
     * product shows a toast and finishes.
     */
    private void readIntent(Intent intent) {
        product = intent.getParcelableExtra(EXTRA_FIN_PRODUCT);
        if (product == null) {
            showToast("数据异常");
            finish();
            return;
        }
        UserCharge userCharge = intent.getParcelableExtra(EXTRA_USER_CHARGE);
        // A charge whose fund matches the product's own fund goes to sourceCharge; any other goes
        // to targetCharge, and its partner is looked up later.
        isEditMode = userCharge != null;
        //这里成立的前提是 转出账户（源） 和产品对应账户一定是一个
        if (isEditMode) {
            if (belongsToSourceFund(userCharge)) {
                sourceCharge = userCharge;
                chargeType = SOURCE_CHARGE_TYPE;
            } else {
                targetCharge = userCharge;
                chargeType = TARGET_CHARGE_TYPE;
            }
        }
    }


    private void createProductExtra() {
        // New random UUID id; the start date and the link to the charges are filled in later, by
        // onDateSelected and addCharge.
        productExtra = new FixedFinanceProductExtra(UUID.randomUUID().toString());
        productExtra.setUserId(JZApp.getCurrentUserId());
        productExtra.setProductId(product.getProductId());
    }

    /**
     * 加载该产品相关的所有流水
     */
    private void loadCharges() {
        // The result is only stored, not drawn, since the list is only needed by
        // checkNegativeBalance.
        addSubscription(DaoManager2.getInstance().getFixedFinanceProductDao()
                .listCharges(this, product)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<UserCharge>>() {
                    @Override
                    public void accept(List<UserCharge> charges) throws Exception {
                        FixedFINProductAdditionActivity.this.charges = charges;
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("读取数据失败");
                        logger.d("getFfpChangedCharges->", throwable);
                    }
                }));
    }

    /**
     * Wires every clickable row to onClick and sets labels and visibility that depend on
     * isInitialPurchase and isEditMode; all views are fetched through ViewCache under rootView.
     */
    private void initViews() {
        rootView = findViewById(R.id.root_view);
        Toolbar toolbar = ViewCache.findCachedView(rootView, R.id.toolbar);
        setSupportActionBar(toolbar);
        if (isStatusBarTintEnabled()) {
            // Top padding equal to the status bar height keeps the toolbar content below the
            // tinted status bar.
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }
        EditText moneyView = ViewCache.findCachedView(rootView, R.id.money);
        // A decimal input filter is attached to the amount field, which saveCharge later parses
        // with Double.valueOf.
        AppUtils.addDecimalInputFilter(moneyView);
        TextView tvStartDateDesc = ViewCache.findCachedView(rootView, R.id.start_date_desc);
        tvStartDateDesc.setText(isInitialPurchase() ? "初始起息日" : "追购起息日");
        ViewCache.findCachedView(rootView, R.id.save).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.container_target_account).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.container_date).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.container_start_date).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.delete).setOnClickListener(this);
        // Delete is shown only when editing an existing charge.
        ViewCache.findCachedView(rootView, R.id.delete).setVisibility((isEditMode ? View.VISIBLE : View.GONE));
        // The start-date row can be picked only for non-initial purchases, which matches
        // showDatePicker reading productExtra for that row.
        ViewCache.findCachedView(rootView, R.id.container_start_date).setEnabled(!isInitialPurchase());
    }

    private void loadExistingCharge() {
        // The charge passed in is used to look up its linked charges; the partner found there
        // fills the empty slot.
        UserCharge existingCharge = getCurrentCharge();
        addSubscription(DaoManager2.getInstance().getFixedFinanceProductDao()
                .findChargesFor(this, existingCharge)
                .map(new Function<List<UserCharge>, List<UserCharge>>() {
                    @Override
                    public List<UserCharge> apply(List<UserCharge> charges) throws Exception {
                        if (charges.isEmpty()) {
                            showToast("数据异常");
                            finish();
                        }
                        //非初始购买
                        if (!isInitialPurchase()) {
                            // The first 36 characters of a charge id are the base UUID, because
                            // addCharge builds ids as a UUID plus "_15" or "_16"; an id ending in
                            // "_16" therefore yields the same base as its partner, and that base
                            // finds the extra record.
                            String userChargeId = charges.get(0).getChargeId().substring(0, 36);
                            productExtra = DaoManager2.getInstance().getFixedFinanceProductExtraDao()
                                    .queryExtra(asContext(), JZApp.getCurrentUserId(), userChargeId)
                                    .blockingGet().orNull();
                            if (productExtra == null) {
                                showToast("数据异常");
                                finish();
                            }
                        }
                        return charges;
                    }
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<UserCharge>>() {
                    @Override
                    public void accept(List<UserCharge> charges) throws Exception {
                        //关联charge
                        if (charges.size() == 1) {
                            UserCharge charge = charges.get(0);
                            if (chargeType == SOURCE_CHARGE_TYPE) {
                                targetCharge = charge;
                            } else {
                                sourceCharge = charge;
                            }
                        }
                        // fillForm reads both sourceCharge and targetCharge, so it runs only after
                        // the partner has been assigned.
                        fillForm();
                    }
                }));
    }

    /**
     * 追加计划状态为完结
     */
    private void showReadOnlyForm() {
        // Read-only layout for an ended product: inputs are disabled, save, delete, icon and
        // arrows are hidden, and values are filled in once both charges are known.
        final EditText moneyView = ViewCache.findCachedView(rootView, R.id.money);
        final TextView accountNameView = ViewCache.findCachedView(rootView, R.id.account_type_name);
        final TextView dateView = ViewCache.findCachedView(rootView, R.id.date);
        final TextView memoView = ViewCache.findCachedView(rootView, R.id.memo);
        setTextColorSecondary(moneyView, accountNameView, dateView, memoView);
        moneyView.setEnabled(false);
        TextView tvStartDateDesc = ViewCache.findCachedView(rootView, R.id.start_date_desc);
        tvStartDateDesc.setText(isInitialPurchase() ? "初始起息日" : "追购起息日");
        ViewCache.findCachedView(rootView, R.id.container_target_account).setEnabled(false);
        ViewCache.findCachedView(rootView, R.id.container_date).setEnabled(false);
        ViewCache.findCachedView(rootView, R.id.delete).setVisibility(View.GONE);
        ViewCache.findCachedView(rootView, R.id.save).setVisibility(View.GONE);
        ViewCache.findCachedView(rootView, R.id.account_type_icon).setVisibility(View.GONE);
        ViewCache.findCachedView(rootView, R.id.ic_account_arrow).setVisibility(View.GONE);
        ViewCache.findCachedView(rootView, R.id.ic_date_arrow).setVisibility(View.GONE);
        //加载两条流水
        addSubscription(DaoManager2.getInstance().getFixedFinanceProductDao()
                .findChargesFor(this, getCurrentCharge())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<UserCharge>>() {
                    @Override
                    public void accept(List<UserCharge> charges) throws Exception {
                        //关联charge
                        if (charges.size() == 1) {
                            UserCharge charge = charges.get(0);
                            if (chargeType == SOURCE_CHARGE_TYPE) {
                                targetCharge = charge;
                            } else {
                                sourceCharge = charge;
                            }
                        }
                        // Amount, date and memo always come from sourceCharge; only the account
                        // name depends on which side was tapped.
                        moneyView.setText(AppUtils.formatMoneyWithSeparator(sourceCharge.getMoney()));
                        // When the source charge was tapped, the partner target charge's account
                        // is shown; otherwise the source charge's account is shown.
                        if (chargeType == SOURCE_CHARGE_TYPE) {
                            accountNameView.setText(targetCharge.getFundAccount().getAccountName());
                        } else {
                            accountNameView.setText(sourceCharge.getFundAccount().getAccountName());
                        }
                        dateView.setText(DateUtils.formatDate(sourceCharge.getDate()));
                        // The memo row is hidden when the source memo is empty.
                        if (TextUtils.isEmpty(sourceCharge.getMemo())) {
                            ViewCache.findCachedView(rootView, R.id.layout_memo).setVisibility(View.GONE);
                        } else {
                            ViewCache.findCachedView(rootView, R.id.layout_memo).setVisibility(View.VISIBLE);
                            memoView.setText(sourceCharge.getMemo());
                        }
                    }
                }));
    }

    /**
     * Returns whichever slot readIntent filled from the intent.
     */
    private UserCharge getCurrentCharge() {
        return chargeType == SOURCE_CHARGE_TYPE ? sourceCharge : targetCharge;
    }

    private void setTextColorSecondary(TextView... views) {
        // Secondary text colour of the current theme, applied to every view passed in.
        int colorSecondary = AppUtils.getThemeColor(this, R.color.skin_color_text_second);
        for (TextView view : views) {
            view.setTextColor(colorSecondary);
        }
    }

    private void fillForm() {
        EditText moneyView = ViewCache.findCachedView(rootView, R.id.money);
        moneyView.setText(AppUtils.formatMoney(sourceCharge.getMoney()));
        // Puts the cursor at the end of the prefilled amount.
        moneyView.setSelection(moneyView.length());
        ((EditText) ViewCache.findCachedView(rootView, R.id.memo)).setText(sourceCharge.getMemo());
        TextView tvStartDateDesc = ViewCache.findCachedView(rootView, R.id.start_date_desc);
        tvStartDateDesc.setText(isInitialPurchase() ? "初始起息日" : "追购起息日");
        // The target charge's account is preselected unless filterValidAccount rejects it.
        loadFundAccounts(filterValidAccount(targetCharge.getFundAccount()));
        Calendar calendar = DateUtils.getTodayStart();
        calendar.setTime(sourceCharge.getDate());
        // Dates are set by replaying onDateSelected, so the same checks and label updates apply;
        // the charge date goes first because the start-date check compares against chargeDate.
        datePickTarget = 0;
        onDateSelected(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickTarget = 1;
        // An initial purchase takes the product's start date; later purchases take the extra
        // record's start date.
        if (isInitialPurchase()) {
            calendar.setTime(product.getStartDate());
        } else {
            calendar.setTime(productExtra.getStartDate());
        }
        onDateSelected(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    //operationType为2的账户不作为选中账户
    private FundAccount filterValidAccount(FundAccount fundAccount) {
        // An account with operation type 2 yields null, so the picker opens without it selected.
        if (fundAccount != null && fundAccount.getOperationType() == 2) {
            return null;
        }
        return fundAccount;
    }

    /**
     * Returns true when deleting the edited charge, or saving it with the typed amount, would make
     * the product's balance negative up to its next inflow; the work is done on the charges list
     * and sourceCharge's date.
     */
    private boolean checkNegativeBalance(boolean isDeletion) {
        //先在列表中移除当前流水
        if (isEditMode && charges.contains(sourceCharge)) {
            charges.remove(sourceCharge);
        }
        //修改charge之后的流入
        UserCharge nextDepositCharge = null;
        double lastDeposit = 0.0d;
        double future = 0.0d;
        // Finds the first charge, in list order, with bill id "15" dated strictly after the source
        // charge; its date bounds the window summed into future.
        for (UserCharge userCharge : charges) {
            if (userCharge.getDate().after(sourceCharge.getDate()) && userCharge.getBillId().equals("15")) {
                nextDepositCharge = userCharge;
                break;
            }
        }
        // Charges dated on or before the source charge feed lastDeposit; non-"15" charges dated
        // from the source date onward feed future, stopping before nextDepositCharge's date when
        // there is one.
        for (UserCharge userCharge : charges) {
            //当前charge之前的所有流水
            if (!userCharge.getDate().after(sourceCharge.getDate())) {
                lastDeposit += (userCharge.getBillId().equals("15") ? userCharge.getMoney() : -userCharge.getMoney());
                //充入金额
                lastDeposit += userCharge.getMoney();
            }
            if (nextDepositCharge != null) {
                if (!userCharge.getDate().before(sourceCharge.getDate())
                        && userCharge.getDate().before(nextDepositCharge.getDate())
                        && !userCharge.getBillId().equals("15")) {
                    //当前charge之后 下一个流入 之前的所有支出
                    future += userCharge.getMoney();
                }
            } else {
                //没有下一个流入
                if (!userCharge.getDate().before(sourceCharge.getDate()) && !userCharge.getBillId().equals("15")) {
                    future += userCharge.getMoney();
                }
            }
        }
        double balance;
        if (isDeletion) {
            // Example for a deletion: product money 1000, lastDeposit 0 and future 1500 give 1000
            // + 0 - 1500 = -500, so the method returns true.
            balance = product.getMoney() + lastDeposit - future;
        } else {
            //修改时加上输入的金额
            EditText etMoney = ViewCache.findCachedView(rootView, R.id.money);
            // An empty amount counts as 0 here; saveCharge has already rejected that case before
            // it calls with false.
            double money = (TextUtils.isEmpty(etMoney.getText()) ? 0.0d : Double.valueOf(etMoney.getText().toString()));
            balance = product.getMoney() + money + lastDeposit - future;
        }
        return balance < 0;
    }

    private void deleteCharge() {
        // Deletion is refused when the balance would go negative; otherwise action 2 is submitted.
        if (checkNegativeBalance(true)) {
            showToast("删除后会使账户余额为负哦");
            return;
        }
        submitCharges(2);
    }

    /**
     * Checks run in order: empty amount, zero amount, then the balance check in edit mode only,
     * before the add or modify path.
     */
    private void saveCharge() {
        String moneyStr = ((EditText) ViewCache.findCachedView(rootView, R.id.money)).getText().toString();
        if (TextUtils.isEmpty(moneyStr)) {
            showToast("追购金额不能为空哦");
            return;
        }
        final double money = Double.valueOf(moneyStr);
        // Any value that parses to exactly zero, such as "0" or "0.00", is refused.
        if (money == 0) {
            showToast("追购金额不能为零哦");
            return;
        }
        //修改金额前判断是否会使流入当前记录的账户未来数据变为负数
        if (isEditMode && checkNegativeBalance(false)) {
            showToast("修改后会使账户余额为负哦");
            return;
        }

        String memo = ((EditText) ViewCache.findCachedView(rootView, R.id.memo)).getText().toString();
        if (!isEditMode) {
            addCharge(money, memo);
        } else {
            modifyCharge(money, memo);
        }

    }

    /**
     * 追加，生成转出，转入
     */
    private void addCharge(double money, String memo) {
        // Both charges share one random base id: the source gets suffix "_15" and the target
        // "_16", which loadExistingCharge later strips back off with substring(0, 36).
        String baseId = UUID.randomUUID().toString();
        sourceCharge = buildCharge((baseId + "_" + "15").toString(), money, product.getThisFund(), memo);
        targetCharge = buildCharge((baseId + "_" + "16").toString(), money, targetFund, memo);
        // Only a non-initial purchase's extra record is linked to the pair through the base id.
        if (!isInitialPurchase()) {
            productExtra.setUserChargeId(baseId);
        }
        submitCharges(0);
    }

    /**
     * Edits keep the charge ids and the source's fund; amount, memo and date go to both sides, and
     * the target may move to the newly picked account.
     */
    private void modifyCharge(double money, String memo) {
        sourceCharge.setMoney(money);
        sourceCharge.setMemo(memo);
        sourceCharge.setDate(chargeDate);
        targetCharge.setMoney(money);
        targetCharge.setMemo(memo);
        targetCharge.setDate(chargeDate);
        targetCharge.setFundAccount(targetFund);
        submitCharges(1);
    }

    /**
     * @param action 0:追加 1:修改 2:删除
     */
    private void submitCharges(final int action) {
        addSubscription(DaoManager2.getInstance().getFixedFinanceProductDao()
                .saveProductAddition(this, product, productExtra, sourceCharge, targetCharge, action)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        // A positive result counts as success: a KeyTextParam with code 1 and the
                        // product id goes on the event bus and the screen closes; a delayed sync
                        // is requested whenever a result arrives.
                        if (integer > 0) {
                            JZApp.getEBus().post(new KeyTextParam(1, product.getProductId()));
                            finish();
                        }
                        JZApp.doDelaySync();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // The error message follows the action code.
                        showToast(action == 0 ? "追加失败" : action == 1 ? "修改失败" : "删除失败");
                        logger.d("addModifyDelete failed->", throwable);
                    }
                }));
    }

    /**
     * Every timestamp field of the new charge comes from chargeDate, so it must already be set, by
     * initDefaultDates or a date pick, before addCharge runs.
     */
    private UserCharge buildCharge(String chargeId, double money, FundAccount fundAccount, String memo) {
        UserCharge userCharge = new UserCharge(chargeId);
        userCharge.setMoney(money);
        userCharge.setFundAccount(fundAccount);
        userCharge.setMemo(memo);
        userCharge.setDate(chargeDate);
        userCharge.setDetailTime(DateUtils.getTimeFormat().format(chargeDate));
        userCharge.setClientAddDate(chargeDate);
        userCharge.setUpdateTime(chargeDate);
        return userCharge;
    }

    //用户需要编辑的账户是否是转出方
    private boolean belongsToSourceFund(UserCharge userCharge) {
        // Compares the fund id of the charge's account with that of the product's own fund.
        return userCharge.getFundAccount().getFundId().equals(product.getThisFund().getFundId());
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save:
                saveCharge();
                break;
            case R.id.container_target_account:
                showAccountPicker();
                break;
            case R.id.container_start_date:
                // datePickTarget is set before the picker opens so onDateSelected knows which row
                // the result belongs to.
                datePickTarget = 1;
                showDatePicker();
                break;
            case R.id.container_date:
                datePickTarget = 0;
                showDatePicker();
                break;
            case R.id.delete:
                showDeleteConfirm();
                break;
        }
    }

    /**
     * Deletion runs only from the dialog's positive button.
     */
    private void showDeleteConfirm() {
        new TwoButtonDialog(this).setMessage("您确定要删除该条追加购买记录吗")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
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

    /**
     * The dialog is created, if needed, before the async load because the subscriber writes the
     * accounts into it.
     */
    private void loadFundAccounts(final FundAccount fundAccountSelect) {
        if (accountPicker == null) {
            accountPicker = new FundAccountDialog(this, this);
        }
        addSubscription(DaoManager2.getInstance()
                .getFundAccountDao().listVisibleAccounts(getApplicationContext(), JZApp.getCurrentUser().getUserId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> fundAccounts) {
                        accountPicker.setAccounts(fundAccounts, fundAccountSelect);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("load FundAccount failed ->", throwable);
                        showToast("读取数据失败！");
                    }
                }));
    }

    private void initDefaultDates() {
        // Add-mode defaults: an initial purchase uses the product's send and start dates;
        // otherwise the charge date is today and the start date is whichever is later of today and
        // the product's start date.
        Calendar calendar = DateUtils.getTodayStart();
        datePickTarget = 0;
        calendar.setTime(isInitialPurchase() ? product.getSendDate() : calendar.getTime());
        onDateSelected(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickTarget = 1;
        // For example, a product start date 10 days ago yields today, and one 5 days ahead yields
        // that date.
        calendar.setTime(isInitialPurchase() ? product.getStartDate() : product.getStartDate().before(calendar.getTime()) ? calendar.getTime() : product.getStartDate());
        onDateSelected(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    private void showAccountPicker() {
        if (accountPicker == null) {
            accountPicker = new FundAccountDialog(this, this);
        }
        accountPicker.show();
    }

    private void showDatePicker() {
        if (datePicker == null) {
            datePicker = new DatePickerDialog(this, this);
            datePicker.setTitle("选择日期");
        }
        Calendar calendar = DateUtils.getTodayStart();
        // The start-date row shows productExtra's date; that row can only be opened when it is
        // enabled, which initViews allows only for a non-initial purchase.
        calendar.setTime((datePickTarget == 0 ? chargeDate : productExtra.getStartDate()));
        datePicker.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), true);
        datePicker.show();
    }

    @Override
    public void onAccountSelected(FundAccount fundAccount) {
        // A null selection leaves the current account unchanged.
        if (fundAccount == null) {
            return;
        }
        ((TextView) ViewCache.findCachedView(rootView, R.id.account_type_name)).setText(fundAccount.getAccountName());
        JZImageView accountIconView = ViewCache.findCachedView(rootView, R.id.account_type_icon);
        String iconName = fundAccount.getIcon();
        // With a skin applied the icon is tinted with the secondary text colour; otherwise it is
        // set by name only.
        if (SkinManager.getInstance().isSkinApplied()) {
            accountIconView.setImageState(new JZImageView.ImageStateBuilder().imageName(iconName)
                    .imageColor(AppUtils.getThemeColor(this, R.color.skin_color_text_second))
            );
        } else {
            accountIconView.setImageName(iconName);
        }
        // Kept for addCharge or modifyCharge to use when saving.
        targetFund = fundAccount;
    }

    /**
     * 确认选择日期，校验日期是否正确
     *
     * @param month 0-based
     */
    @Override
    public void onDateSelected(int year, int month, int day) {
        // Year, month and day replace those of the calendar from getTodayStart, so the time of day
        // is whatever that calendar holds.
        Calendar calendar = DateUtils.getTodayStart();
        calendar.set(year, month, day);
        // Charge-date checks: not later than today, for a non-initial purchase not later than the
        // extra's start date, and not earlier than the product's send date; any failure shows a
        // toast and leaves chargeDate unchanged.
        if (datePickTarget == 0) {
            Calendar nowCalendar = DateUtils.getTodayStart();
            if (calendar.getTime().after(nowCalendar.getTime())) {
                showToast("转出起息不能晚于当前时间");
                return;
            }
            Date startDate;
            if (isInitialPurchase()) {
                //第一次购买
                startDate = product.getStartDate();
            } else {
                startDate = productExtra.getStartDate();
            }
            if (startDate != null) {
                // For an initial purchase the start date does not limit the charge date.
                if (!isInitialPurchase() && calendar.getTime().after(startDate)) {
                    showToast("转出日期不能晚于起息日期");
                    return;
                }
            }
            //初次购买转出日期
            Date sendDate = product.getSendDate();
            if (calendar.getTime().before(sendDate)) {
                showToast("转出日期不能早于初次购买转出日期");
                return;
            }
            ((TextView) ViewCache.findCachedView(rootView, R.id.date)).setText(DateUtils.formatDate(calendar.getTime()));
            chargeDate = calendar.getTime();
        }
        // Start-date checks: for a non-initial purchase not before chargeDate, within 100 days of
        // chargeDate in either direction, and not before the product's start date; for example,
        // with chargeDate on day 0, day 101 is refused and day 100 passes.
        if (datePickTarget == 1) {
            if (chargeDate != null) {
                if (!isInitialPurchase() && calendar.getTime().before(chargeDate)) {
                    showToast("起息日期不能早于转出日期");
                    return;
                }
                if (DateUtils.absDaysBetweenUnTruncated(chargeDate, calendar.getTime()) > 100) {
                    showToast("起息日期不能晚于转出日期100天");
                    return;
                }
            }
            Date startDate = product.getStartDate();
            if (calendar.getTime().before(startDate)) {
                showToast("起息日期不能早于初次购买起息日期");
                return;
            }
            ((TextView) ViewCache.findCachedView(rootView, R.id.start_date)).setText(DateUtils.formatDate(calendar.getTime()));
            // Only the extra record stores the picked start date; for an initial purchase just the
            // label changes.
            if (productExtra != null) {
                productExtra.setStartDate(calendar.getTime());
            }
        }
    }

    /**
     * Read on every call rather than cached; it decides the labels, which date limits apply and
     * whether productExtra exists.
     */
    private boolean isInitialPurchase() {
        // time不为0表示初始购买
        return product.getTime() != 0;
    }
}
