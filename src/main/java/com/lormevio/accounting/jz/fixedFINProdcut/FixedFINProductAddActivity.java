/*
 * Drives a form for adding, re-buying or editing a fixed-income product, then writes it through
 * the fixed finance product DAO and posts the outcome on the app event bus. onCreate reads the
 * intent extras first, which set product, fundAccount and isEditMode. It then takes one of four
 * paths: prepare a fund account under a child fund and then a fresh product; refill a copied
 * product for a re-buy; make a fresh product with defaults; or, in edit mode, snapshot the stored
 * values, replay them into the form and load the account list and the product's charges. Text
 * watchers, the type buttons, the time switch and the dialog callbacks each write straight into
 * product and refresh the daily-interest, end-date and total-interest previews. saveProduct
 * validates the form, writes the parsed values and end date into product, and then inserts it, or
 * updates it after a confirmation when charge-affecting fields changed.
 */
package com.lormevio.accounting.jz.fixedFINProdcut;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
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

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.dialog.RadioDialog;
import com.lormevio.accounting.dialog.TwoButtonDialog;
import com.lormevio.accounting.event.FundParam;
import com.lormevio.accounting.event.KeyTextParam;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.remind.AddRemindActivity;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.FundAccountDao;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Optional;
import com.g.a.SkinManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Implements the click, radio, date and fund-account listener interfaces so that the views and the
 * three dialogs all call back into this one instance, which holds the product being edited.
 */
public class FixedFINProductAddActivity extends BaseActivity implements View.OnClickListener,
        RadioDialog.OnRadioSelectedListener, DatePickerDialog.DateSetListener,
        FundAccountDialog.FundAccountSelectListener {
    /**
     * Extra keys shared by newIntent and newIntentAddAgain and read back in readExtras; the
     * add-again flag decides which way readExtras interprets the other two.
     */
    public static final String EXTRA_FUND_ACCOUNT = "PARAM_FUND_ACCOUNT";
    public static final String EXTRA_FIN_PRODUCT = "PARAM_FIN_PRODUCT";
    public static final String EXTRA_ADD_AGAIN = "PARAM_ADD_AGAIN";

    private EditText nameEdit;
    private EditText moneyEdit;
    private EditText rateEdit;
    private EditText timeEdit;
    private EditText memoEdit;
    /**
     * Each input EditText carries one of these tags so that the single shared TextWatcher body can
     * tell which field changed; money, rate and time get numeric handling, name and memo get the
     * 20-character limit.
     */
    public static final String TAG_NAME = "TAG_NAME";
    public static final String TAG_MONEY = "TAG_MONEY";
    public static final String TAG_RATE = "TAG_RATE";
    public static final String TAG_TIME = "TAG_TIME";
    public static final String TAG_MEMO = "TAG_MEMO";
    /**
     * The three dialogs are created lazily on first use and then reused, so a picker keeps its
     * last state between openings.
     */
    private DatePickerDialog datePickerDialog;
    private RadioDialog interestTypeDialog;
    private FundAccountDialog fundAccountDialog;

    /**
     * product is the object every form control writes into and the one passed to insert, update or
     * delete; fundAccount is the account from the launch intent and stays null in edit mode.
     */
    private FixedFinanceProduct product;
    private FundAccount fundAccount;

    /**
     * Request code used to match the result of AddRemindActivity in onActivityResult.
     */
    public static final int REMIND_REQUEST_CODE = 17;

    /**
     * Result codes posted in KeyTextParam and used to pick the success toast; deleteProduct posts
     * 2, which falls through to the delete text in notifyResultAndFinish.
     */
    public static final int MODE_ADD = 0;
    public static final int MODE_MODIFY = 1;

    /**
     * True only when the intent carries a product but no fund account; it locks the time switch,
     * shows the delete button and routes saving through the change check.
     */
    private boolean isEditMode;

    private View rootView;
    /**
     * Selects which date onDateSelected fills: 0 is the transfer-out (send) date, 1 is the
     * interest start date. It must be set before showDatePicker or any direct onDateSelected call.
     */
    private int dateTarget = 0;

    private boolean isUpdatingSwitch;

    /**
     * Snapshot of the charge-affecting fields taken before the edit form is filled;
     * checkChangesAndModify compares against it.
     */
    private FixedFinanceProduct originalProduct;
    /**
     * Charges already generated for the product in edit mode; null until loadUserCharges delivers,
     * and used by the date checks and the balance check in saveProduct.
     */
    private List<UserCharge> userCharges;

    private boolean hasRequested = false;


    //新建理财产品
    public static Intent newIntent(Context context, FundAccount fundAccount, FixedFinanceProduct product) {
        // Passing a fund account opens an add form for it; passing a null account with a product
        // opens that product for editing, because readExtras only sets edit mode in that second
        // case.
        Intent intent = new Intent(context, FixedFINProductAddActivity.class);
        intent.putExtra(EXTRA_FUND_ACCOUNT, fundAccount);
        intent.putExtra(EXTRA_FIN_PRODUCT, product);
        return intent;
    }

    //再次买入
    public static Intent newIntentAddAgain(Context context, FundAccount fundAccount, FixedFinanceProduct product, boolean again) {
        // Passing again as true makes readExtras build a new product from the given one instead of
        // editing it.
        Intent intent = new Intent(context, FixedFINProductAddActivity.class);
        intent.putExtra(EXTRA_FUND_ACCOUNT, fundAccount);
        intent.putExtra(EXTRA_FIN_PRODUCT, product);
        intent.putExtra(EXTRA_ADD_AGAIN, again);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fixed_fin_product_add);
        // readExtras must run before initViews, since initViews reads isEditMode for the title,
        // the time switch's clickability and the delete button's visibility.
        readExtras(getIntent());
        initViews();

        // A child fund wins over the add-again flag: its account setup runs and ends in
        // createNewProduct, so a copied product is replaced in that case.
        if (!isEditMode) {
            if (isChildFund(fundAccount)) {
                // checkFundAccountExists saves an account under the child fund and only then calls
                // createNewProduct, whose lookup by parent id needs that account to exist.
                checkFundAccountExists();
            } else if (getIntent().getBooleanExtra(EXTRA_ADD_AGAIN, false)) {
                fillFormFromExtra();
            } else {
                //走新建生成一个
                createNewProduct();
            }
        } else {
            //备份原始数据
            copyOriginalProduct();
            // copyOriginalProduct runs first because the replay in fillEditForm goes through
            // setters (onDateSelected, updateTypeButtons, onRadioSelected) that write back into
            // product.
            fillEditForm();
            //获取账户数据
            loadFundAccounts(validFund(product.getTargetFund()));
            //获取UserCharges
            loadUserCharges();
        }

        // Whenever any FundParam arrives on the bus, the account list is reloaded and its account
        // passed as the preferred choice; other event types are ignored.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if (o instanceof FundParam) {
                    loadFundAccounts(((FundParam) o).fundAccount);
                }
            }
        }));
    }

    /**
     * Returns null for an account whose operation type is 2 and returns any other account,
     * including null, unchanged.
     */
    private FundAccount validFund(FundAccount fundAccount) {
        if (fundAccount != null) {
            if (fundAccount.getOperationType() == 2) {
                return null;
            }
        }
        return fundAccount;
    }

    /**
     * Copies the fields that affect generated charges into originalProduct.
     * Name, memo, remind and funds are deliberately absent, so editing only those saves without
     * the confirmation dialog.
     */
    private void copyOriginalProduct() {
        originalProduct = new FixedFinanceProduct(UUID.randomUUID().toString());
        originalProduct.setMoney(product.getMoney());
        originalProduct.setSendDate(product.getSendDate());
        originalProduct.setStartDate(product.getStartDate());
        originalProduct.setRate(product.getRate());
        originalProduct.setRateType(product.getRateType());
        originalProduct.setTime(product.getTime());
        originalProduct.setTimeType(product.getTimeType());
        originalProduct.setInterestType(product.getInterestType());
    }

    /**
     * New products get a random UUID as id and the current user id. The owning account (thisFund)
     * is the launch account itself unless that account is a child fund; then it is looked up by
     * parent id, and defaults are applied only once it is found.
     */
    private void createNewProduct() {
        //非编辑
        product = new FixedFinanceProduct(UUID.randomUUID().toString());
        product.setUserId(JZApp.getCurrentUserId());
        // In this branch fundAccount may be null (plain add with no account); setThisFund then
        // receives null.
        if (!isChildFund(fundAccount)) {
            product.setThisFund(fundAccount);
            initDefaults();
        } else {
            //查值
            addSubscription(DaoManager2.getInstance().getFundAccountDao().findAccountByParentId(asContext(), JZApp.getCurrentUserId(),
                    fundAccount.getFundId()).compose(JZApp.<Optional<FundAccount>>workerSThreadChange())
                    .subscribe(new Consumer<Optional<FundAccount>>() {
                        @Override
                        public void accept(Optional<FundAccount> fundAccountOptional) throws Exception {
                            // An empty lookup result only shows a toast and leaves the activity
                            // open with no defaults applied, while a thrown error below closes the
                            // activity.
                            if (fundAccountOptional.isPresent()) {
                                product.setThisFund(fundAccountOptional.get());
                                initDefaults();
                            } else {
                                showToast("读取失败！");
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            showToast("读取失败");
                            logger.d("getFundAccountByParentId->", throwable);
                            finish();
                        }
                    }));
        }
    }

    /**
     * Refills the form for a re-buy from the product built in readExtras. Money, memo and remind
     * are not copied there, so they start empty. Dates are reset to today by setDefaultDates
     * rather than copied.
     */
    private void fillFormFromExtra() {
        nameEdit.setText(product.getName());
        nameEdit.setSelection(nameEdit.length());

        // The rate is stored as a fraction and shown as a percentage: a stored 0.045 appears as
        // 4.5 after formatting.
        rateEdit.setText(AppUtils.formatMoney(product.getRate() * 100d));
        updateTypeButtons(0, product.getRateType());

        timeEdit.setText(String.valueOf(product.getTime()));
        updateTypeButtons(1, product.getTimeType());

        Switch timeSwitch = (Switch) ViewCache.findCachedView(rootView, R.id.time_switch);
        // The switch is on exactly when the copied term is non-zero, so a copied demand product
        // (time 0) opens with the term section off.
        timeSwitch.setChecked(product.getTime() != 0);

        loadFundAccounts(product.getTargetFund());
        setDefaultDates();

        // Called last so the interest-type label and preview see the restored term and switch
        // state.
        onRadioSelected(product.getInterestType());
    }

    @Override
    public boolean isStatusBarTintEnabled() {
        // Tinting is also turned off on KitKat and below, whatever the base class returns.
        return super.isStatusBarTintEnabled() && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
    }

    private void initViews() {
        rootView = findViewById(R.id.root_view);
        Toolbar toolbar = (Toolbar) ViewCache.findCachedView(rootView, R.id.toolbar);

        // With a tinted status bar the toolbar is pushed down by the status bar height so its
        // content is not covered.
        if (isStatusBarTintEnabled()) {
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }

        setSupportActionBar(toolbar);
        setTitle(isEditMode ? "编辑固收理财" : "添加固收理财");
        bindInputFields();

        Switch timeSwitch = (Switch) ViewCache.findCachedView(rootView, R.id.time_switch);
        // In edit mode the switch cannot be toggled directly; taps land on time_switch_layout,
        // whose click handler only shows a toast explaining why.
        timeSwitch.setClickable(!isEditMode);
        timeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch off hides the term inputs, and hasFixedTerm then reports
                // false even if the time field still holds text.
                ViewCache.findCachedView(rootView, R.id.time_layout).setVisibility(isChecked ? View.VISIBLE : View.GONE);
                updateInterestPreview();
                // Re-applies the current interest type so the label switches between the fixed
                // no-term text and the array entry.
                onRadioSelected(product.getInterestType());
            }
        });

        ((Switch) ViewCache.findCachedView(rootView, R.id.remind_switch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch on with no remind yet opens the remind page; an existing
                // remind is only toggled between state 1 (on) and 0 (off) and is saved with the
                // product.
                Remind remind = product.getRemind();
                if (isChecked) {
                    if (remind == null) {
                        openRemindPage();
                    } else {
                        remind.setState(1);
                    }
                } else {
                    if (remind != null) {
                        remind.setState(0);
                    }
                }
            }
        });

        // The delete button exists only when editing a stored product.
        ViewCache.findCachedView(rootView, R.id.delete).setVisibility(isEditMode ? View.VISIBLE : View.GONE);

        ViewCache.findCachedView(rootView, R.id.rate_year).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.rate_month).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.rate_day).setOnClickListener(this);

        ViewCache.findCachedView(rootView, R.id.time_year).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.time_month).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.time_day).setOnClickListener(this);

        ViewCache.findCachedView(rootView, R.id.delete).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.save).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.container_target_account).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.container_send_date).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.container_start_date).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.container_interest_type).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.container_remind).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.time_switch_layout).setOnClickListener(this);
    }

    /**
     * Defaults for a new product: no preferred account (the first visible account is then
     * selected), today for both dates, a yearly rate, a term counted in days, and interest type 1.
     */
    private void initDefaults() {
        loadFundAccounts(null);
        setDefaultDates();
        setDefaultRateType();
        setDefaultTimeType();
        resetInterestType();
    }

    /**
     * The send date is set before the start date so the start-date check compares against it. Both
     * go through onDateSelected, so both are validated and shown.
     */
    private void setDefaultDates() {
        Calendar calendar = DateUtils.getTodayStart();

        // For a fresh product startDate is still null here, so only the not-after-today check
        // applies to the send date.
        dateTarget = 0;//发送日期
        onDateSelected(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        dateTarget = 1;//起息日期
        onDateSelected(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        // Sets the start date and its label again directly, so both hold today even if the
        // validated call above returned early.
        product.setStartDate(calendar.getTime());
        ((TextView) ViewCache.findCachedView(rootView, R.id.date_start)).setText(DateUtils.formatDate(calendar.getTime()));
    }

    /**
     * Rate type 2 is the year button, the leftmost of the rate row in updateTypeButtons.
     */
    private void setDefaultRateType() {
        product.setRateType(2);
        updateTypeButtons(0, 2);
    }

    /**
     * Time type 0 is the day button, the rightmost of the term row.
     */
    private void setDefaultTimeType() {
        product.setTimeType(0);
        updateTypeButtons(1, 0);
    }

    /**
     * Applies radio position 1, which onRadioSelected maps to interest type 1.
     */
    private void resetInterestType() {
        onRadioSelected(1);
    }

    /**
     * Finds the five input fields and attaches the tag and the shared watcher to each. The two
     * arrays are index-aligned, so their order must match.
     */
    private void bindInputFields() {
        nameEdit = (EditText) ViewCache.findCachedView(rootView, R.id.name);
        moneyEdit = (EditText) ViewCache.findCachedView(rootView, R.id.money);
        rateEdit = (EditText) ViewCache.findCachedView(rootView, R.id.rate);
        timeEdit = (EditText) ViewCache.findCachedView(rootView, R.id.time);
        memoEdit = (EditText) ViewCache.findCachedView(rootView, R.id.memo);

        // Index i of bindingViews must line up with index i of tags; reordering only one of them
        // would give a field the wrong rules.
        EditText[] bindingViews = new EditText[]{nameEdit, moneyEdit, rateEdit, timeEdit, memoEdit};
        String[] tags = new String[]{TAG_NAME, TAG_MONEY, TAG_RATE, TAG_TIME, TAG_MEMO};
        for (int i = 0; i < tags.length; i++) {
            EditText editView = bindingViews[i];
            editView.setTag(tags[i]);//可以存储与View直接关联的数据，
            addTextWatcher(editView);
        }
    }

    /**
     * One watcher per field. It reads the field's tag on every change to decide how to validate
     * and which previews to refresh.
     */
    private void addTextWatcher(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Money, rate and time are limited to two decimal places and then checked and
                // previewed; name and memo only get the length limit in the else branch.
                if (editText.getTag().equals(TAG_MONEY) || editText.getTag().equals(TAG_RATE) || editText.getTag().equals(TAG_TIME)) {
                    AppUtils.limitDecimalInput(editText, s, 2);
                    // The typed text is cut back to what came before the edit start: with "99" and
                    // a "0" typed at the end, start is 2, so the field returns to "99". The
                    // setText re-enters this watcher, which then sees a value below 100.
                    if (editText.getTag().equals(TAG_RATE) && editText.length() > 0
                            && Double.valueOf(editText.getText().toString()) >= 100) {
                        showToast("收益率不能超过100%哦");
                        editText.setText(s.subSequence(0, start));
                        editText.setSelection(editText.length());
                        return;
                    }
                    // Daily interest depends only on principal and rate, so a change to the time
                    // field skips it.
                    if (editText.getTag().equals(TAG_MONEY) || editText.getTag().equals(TAG_RATE)) {
                        updateEverydayInterest();//影响每日利息:投资本金,收益率
                    }
                    // The term changes both the maturity hint and whether the interest type reads
                    // as the fixed no-term text, so both are refreshed.
                    if (editText.getTag().equals(TAG_TIME)) {
                        updateEndDateHint();
                        onRadioSelected(product.getInterestType());//投资期限会影响派息方式的显示，所以也要更新
                    }
                    updateInterestPreview();
                } else {
                    // Name and memo are capped at 20 characters: pasting 25 characters keeps the
                    // first 20 and moves the cursor to the end.
                    String tips = editText.getTag().equals(TAG_NAME) ?
                            String.format("%s不能超过20个字", "名称") : String.format("%s不能超过20个字", "备注");
                    if (s.length() > 20) {
                        showToast(tips);
                        editText.setText(s.subSequence(0, 20));
                        editText.setSelection(editText.length());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Replays a stored product into the form in a fixed order. Setting the text fields fires their
     * watchers, so the daily interest, end-date hint and previews are rebuilt from product's rate,
     * time and interest types as they are set.
     */
    private void fillEditForm() {
        nameEdit.setText(product.getName());
        nameEdit.setSelection(nameEdit.length());

        // Principal is filled before the rate so that once the rate arrives both values are
        // present for the daily-interest text.
        moneyEdit.setText(AppUtils.formatMoney(product.getMoney()));//在textWatch中更新每日利息

        // Shows the stored target account; onAccountSelected returns early when it is null.
        onAccountSelected(product.getTargetFund());

        Calendar calendar = Calendar.getInstance();
        // userCharges is only set by loadUserCharges, which onCreate calls after this method, so
        // the charge-date check in onDateSelected has no list during this replay. The send date is
        // checked against the product's stored start date.
        dateTarget = 0;
        calendar.setTime(product.getSendDate());
        onDateSelected(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        dateTarget = 1;
        calendar.setTime(product.getStartDate());
        onDateSelected(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        // The stored fraction is multiplied by 100 for display, e.g. 0.036 shows as 3.6.
        rateEdit.setText(AppUtils.formatMoney(product.getRate() * 100d));//在textWatch中更新每日利息

        updateTypeButtons(0, product.getRateType());

        timeEdit.setText(String.valueOf(product.getTime()));//在textWatch中更新预估利息+结束日期
        updateTypeButtons(1, product.getTimeType());

        Switch timeSwitch = (Switch) ViewCache.findCachedView(rootView, R.id.time_switch);
        // The time switch follows the stored term: a stored time of 0 leaves the term section off.
        isUpdatingSwitch = true;
        timeSwitch.setChecked(product.getTime() != 0);
        isUpdatingSwitch = false;
        onRadioSelected(product.getInterestType());

        // loadRemind clears a remind with operation type 2 from product before the switch state is
        // derived from it.
        Remind remind = loadRemind();

        Switch remindSwitch = (Switch) ViewCache.findCachedView(rootView, R.id.remind_switch);
        TextView remindAt = (TextView) ViewCache.findCachedView(rootView, R.id.remind_date);
        // The switch shows on only for a remind in state 1; a remind in state 0 stays attached to
        // product but reads as off.
        if (remind != null && remind.getState() == 1) {
            remindSwitch.setChecked(true, false);
            remindAt.setText(DateUtils.formatDate(remind.getStartDate()));
        } else {
            remindSwitch.setChecked(false, false);
            remindAt.setText("");
        }
        memoEdit.setText(product.getMemo());
    }

    /**
     * Detaches a remind whose operation type is 2 from product, then returns whatever remind
     * remains, possibly null.
     */
    private Remind loadRemind() {
        Remind remind = product.getRemind();
        if (remind != null && remind.getOperationType() == 2) {
            product.setRemind(null);
        }
        return product.getRemind();
    }

    /**
     * Fetches the charges generated for this product and stores them for the date and balance
     * checks; on error the list stays null and both checks are skipped.
     */
    private void loadUserCharges() {
        addSubscription(DaoManager2.getInstance().getFixedFinanceProductDao().listCharges(this, product)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<UserCharge>>() {
                    @Override
                    public void accept(List<UserCharge> userCharges) throws Exception {
                        FixedFINProductAddActivity.this.userCharges = userCharges;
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
     * Loads the user's visible accounts into the account dialog, creating the dialog first if
     * needed, and passes chooseOne as the preferred selection.
     */
    private void loadFundAccounts(final FundAccount chooseOne) {
        if (fundAccountDialog == null) {
            fundAccountDialog = new FundAccountDialog(this, this);
        }
        addSubscription(DaoManager2.getInstance().getFundAccountDao()
                .listVisibleAccounts(getApplicationContext(), JZApp.getCurrentUser().getUserId())
                .compose(JZApp.<List<FundAccount>>workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> fundAccounts) {
                        // If the dialog still has no selection after setAccounts, the first
                        // account is picked only when no preference was given and the list is not
                        // empty; otherwise null is passed.
                        fundAccountDialog.setAccounts(fundAccounts, chooseOne);
                        if (fundAccountDialog.getSelectedAccount() == null) {
                            fundAccountDialog.selectAccount(chooseOne == null && fundAccounts.size() > 0 ? fundAccounts.get(0) : null);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("load FundAccount failed ->", throwable);
                        showToast("读取数据失败！");
                    }
                }));
    }

    /**
     * Makes sure an account exists under the launch fund before the product is created. An
     * existing child account is set visible and saved with the true flag; a missing one is built
     * by createFixedAccount and saved with the false flag.
     */
    private void checkFundAccountExists() {
        final Context context = asContext();
        final User user = JZApp.getCurrentUser();
        final FundAccount fixedFund = fundAccount;
        final FundAccountDao fundAccountDao = DaoManager2.getInstance().getFundAccountDao();
        // The lookup result is flat-mapped into the save call, so the two steps run as one stream
        // and any error from either ends in the same handler, which closes the activity.
        addSubscription(fundAccountDao.findAccountByParentId(context, user.getUserId(), fixedFund.getFundId()).toObservable()
                .flatMap(new Function<Optional<FundAccount>, Observable<Integer>>() {
                    @Override
                    public Observable<Integer> apply(Optional<FundAccount> fundAccountOptional) throws Exception {
                        FundAccount account;
                        if (fundAccountOptional.isPresent()) {
                            account = fundAccountOptional.get();
                            account.setIsDisplay(1);
                            return fundAccountDao.saveAccount(context, account, true).toObservable();
                        } else {
                            account = createFixedAccount(fixedFund);
                            return fundAccountDao.saveAccount(context, account, false).toObservable();
                        }
                    }
                }).compose(JZApp.<Integer>workerThreadChange()).subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer count) {
                        // createNewProduct runs only when the save reports at least one affected
                        // row; a result of 0 leaves the form without a product.
                        if (count > 0) {
                            createNewProduct();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("读取失败");
                        logger.d("checkNewOrSetThisFund failed->", throwable);
                        finish();
                    }
                })
        );
    }

    /**
     * Without the add-again flag the extras are taken as they are. With it, a new product with a
     * fresh id is built from the given one, copying owner, funds, rate, term and interest
     * settings, while money, dates, memo and remind are left unset.
     */
    private void readExtras(Intent data) {
        if (!data.getBooleanExtra(EXTRA_ADD_AGAIN, false)) {
            fundAccount = data.getParcelableExtra(EXTRA_FUND_ACCOUNT);
            product = data.getParcelableExtra(EXTRA_FIN_PRODUCT);
            // Edit mode requires a product and no fund account; a product passed together with an
            // account is treated as an add.
            isEditMode = (fundAccount == null && product != null);
        } else {
            fundAccount = data.getParcelableExtra(EXTRA_FUND_ACCOUNT);
            FixedFinanceProduct fixedFinanceProduct = data.getParcelableExtra(EXTRA_FIN_PRODUCT);

            //生成新的产品,相关字段和原来的相同
            product = new FixedFinanceProduct(UUID.randomUUID().toString());
            // Assumes the add-again intent carries a product, since its fields are read without a
            // null check.
            product.setUserId(fixedFinanceProduct.getUserId());
            product.setThisFund(fixedFinanceProduct.getThisFund());
            product.setTargetFund(fixedFinanceProduct.getTargetFund());
            // The re-buy name is the old name followed by today's date in the yyyy.MM.dd pattern,
            // so the copy is distinguishable in lists.
            product.setName(fixedFinanceProduct.getName()
                    .concat(DateUtils.formatDateWithPattern(new Date(), "yyyy.MM.dd")));
            product.setRate(fixedFinanceProduct.getRate());
            product.setRateType(fixedFinanceProduct.getRateType());
            product.setTime(fixedFinanceProduct.getTime());
            product.setTimeType(fixedFinanceProduct.getTimeType());
            product.setInterestType(fixedFinanceProduct.getInterestType());
            isEditMode = false;
        }
    }

    /**
     * A child fund is a non-null account whose parent id differs from the literal "17"; the
     * account's parent must be set for this check.
     */
    private boolean isChildFund(FundAccount account) {
        return account != null && !account.getParent().getFundId().equals("17");
    }

    /**
     * Builds the account that checkFundAccountExists saves under the given parent, with a fixed
     * name, icon, colours, order 6, visible, and type "0".
     */
    private FundAccount createFixedAccount(FundAccount fixedParent) {
        FundAccount account = new FundAccount(UUID.randomUUID().toString());
        account.setAccountName("固定收益理财");
        account.setIcon("ft_gushou");
        account.setParent(fixedParent);
        account.setUserId(JZApp.getCurrentUser().getUserId());
        account.setColor("#4ea2ff");
        account.setOrder(6);
        account.setIsDisplay(1);
        account.setStartColor("#4ea2ff");
        account.setEndColor("#84befd");
        account.setType("0");
        return account;
    }

    /**
     * The rate and term rows each have three buttons mapped to type values 2, 1 and 0; each click
     * updates product through updateTypeButtons and then refreshes the previews that depend on
     * that type.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete:
                confirmDelete();
                break;
            case R.id.save:
                saveProduct();
                break;
            case R.id.time_switch_layout:
                // In edit mode the switch itself is not clickable, so this toast tells the user
                // which way it is locked, based on whether the stored term is 0.
                if (isEditMode) {
                    if (product.getTime() == 0) {
                        showToast("保存为活期后，不可更改期限开关为定期");
                    } else {
                        showToast("保存为定期后，不可更改期限开关为活期");
                    }
                }
                break;
            case R.id.container_target_account:
                showAccountPicker();
                break;
            case R.id.container_send_date:
                dateTarget = 0;
                showDatePicker();
                break;
            case R.id.container_start_date:
                dateTarget = 1;
                showDatePicker();
                break;
            case R.id.container_interest_type:
                // Without a fixed term only one payout mode is offered, so the picker is not
                // shown.
                if (!hasFixedTerm()) {
                    showToast("无期限的理财只有一种派息方式哦");
                } else {
                    showInterestTypePicker();
                }
                break;
            case R.id.container_remind:
                openRemindPage();
                break;
            case R.id.rate_year:
                updateTypeButtons(0, 2);
                updateEverydayInterest();
                updateInterestPreview();
                break;
            case R.id.rate_month:
                updateTypeButtons(0, 1);
                updateEverydayInterest();
                updateInterestPreview();
                break;
            case R.id.rate_day:
                updateTypeButtons(0, 0);
                updateEverydayInterest();
                updateInterestPreview();
                break;
            case R.id.time_year:
                updateTypeButtons(1, 2);
                updateEndDateHint();
                updateInterestPreview();
                break;
            case R.id.time_month:
                updateTypeButtons(1, 1);
                updateEndDateHint();
                updateInterestPreview();
                break;
            case R.id.time_day:
                updateTypeButtons(1, 0);
                updateEndDateHint();
                updateInterestPreview();
                break;
        }

    }

    /**
     * Validates the inputs in order and stops at the first failure with a toast: name, principal
     * (present and non-zero), rate (present and non-zero), and, when the term switch is on, a term
     * that is present and non-zero after truncation. Only then are the values written into product
     * and the insert or update path chosen.
     */
    private void saveProduct() {
        String name = nameEdit.getText().toString().trim();
        String money = moneyEdit.getText().toString().trim();
        String rate = rateEdit.getText().toString().trim();
        String time = timeEdit.getText().toString().trim();
        String memo = memoEdit.getText().toString().trim();

        if (TextUtils.isEmpty(name)) {
            showToast(String.format("%s不能为空哦", "投资名称"));
            return;
        }

        if (TextUtils.isEmpty(money)) {
            showToast(String.format("%s不能为空哦", "投资本金"));
            return;
        }
        // The money watcher allows at most two decimals, so the text parses as a double; the value
        // is stored as entered, not scaled.
        double moneyDouble = Double.valueOf(money);
        if (moneyDouble == 0) {
            showToast(String.format("%s不能为零哦", "投资本金"));
            return;
        }

        if (TextUtils.isEmpty(rate)) {
            showToast(String.format("%s不能为空哦", "利率"));
            return;
        }
        // Entered as a percentage and stored as a fraction: "3.5" becomes 0.035.
        double rateDouble = Double.valueOf(rate) / 100d;
        if (rateDouble == 0) {
            showToast(String.format("%s不能为零哦", "利率"));
            return;
        }

        int timeInt = 0;
        Switch timeSwitch = (Switch) ViewCache.findCachedView(rootView, R.id.time_switch);
        boolean hasTimeSwitch = timeSwitch.isChecked();
        // With the switch off the stored term stays 0 whatever the time field holds.
        if (hasTimeSwitch) {
            if (TextUtils.isEmpty(time)) {
                showToast(String.format("%s不能为空哦", "期限"));
                return;
            }
            // A decimal term such as "1.5", which the 2-decimal filter allows, is cut to its whole
            // part.
            timeInt = Double.valueOf(time).intValue();
            if (timeInt == 0) {
                showToast(String.format("%s不能为零哦", "期限"));
                return;
            }
        }

        if (isEditMode) {
            double balance = 0;
            // Nets the existing charges: bill id "15" adds its amount and any other bill id
            // subtracts it. Example: charges of 1000 (bill "15") and 4000 (other) give a balance
            // of -3000.
            if (userCharges != null && userCharges.size() > 0) {
                for (UserCharge charge : userCharges) {
                    if (charge.getBillId().equals("15")) {
                        balance += charge.getMoney();
                    } else {
                        balance -= charge.getMoney();
                    }
                }
            }
            // Rejects the save when a negative net balance is larger in size than the new
            // principal: with a balance of -3000, a principal of 2000 is refused and a principal
            // of 5000 passes.
            if (balance < 0 && Math.abs(balance) > moneyDouble) {
                showToast("修改后会使账户余额为负哦");
                return;
            }
        }

        product.setName(name);
        product.setMoney(moneyDouble);
        product.setRate(rateDouble);
        product.setTime(timeInt);
        product.setMemo(memo);

        // Must run after setTime so the new term is used; with no fixed term the previous end date
        // on product is left as it is.
        computeEndDate();//时间类型是活期直接返回,不产生结束日期

        // New products are inserted directly; edits go through the change check, which may ask for
        // confirmation first.
        if (!isEditMode) {
            addProduct();
        } else {
            checkChangesAndModify();
        }
    }

    //计算结束日期
    private void computeEndDate() {
        // End date = start date plus the term in the unit chosen by timeType: 0 adds days, 1 adds
        // months, any other value adds years. Example: 90 with type 0 gives the start date plus 90
        // days.
        Date startDate = product.getStartDate();
        if (startDate == null) return;

        // hasFixedTerm reads the switch and the time field, not product, so the check reflects the
        // form as it is shown.
        if (hasFixedTerm()) {
            Calendar calendar = DateUtils.getTodayStart();
            calendar.setTime(product.getStartDate());
            int time = product.getTime();
            int timeType = product.getTimeType();
            if (timeType == 0) {
                calendar.add(Calendar.DAY_OF_YEAR, time);
            } else if (timeType == 1) {
                calendar.add(Calendar.MONTH, time);
            } else {
                calendar.add(Calendar.YEAR, time);
            }
            product.setEndDate(calendar.getTime());
        }
    }

    /**
     * Inserts the product; on a positive row count it reports and closes. The delayed sync is
     * requested after any successful emission, including a count of 0.
     */
    private void addProduct() {
        EventTracker.onEvent(this, "fixed_fin_product_add", "添加固定收益理财");
        addSubscription(DaoManager2.getInstance().getFixedFinanceProductDao().insertProduct(this, product)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (integer > 0) {
                            notifyResultAndFinish(MODE_ADD);
                        }
                        JZApp.doDelaySync();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("添加失败");
                        logger.d("addFixedFINProduct failed->", throwable);
                    }
                }));
    }

    /**
     * Compares the snapshot from copyOriginalProduct with the values just written. Amounts and
     * rates are compared as exact doubles, so a rate entered again as the same text parses to the
     * same value and counts as unchanged.
     */
    private void checkChangesAndModify() {
        boolean changed = false;
        if (originalProduct.getMoney() != product.getMoney()) changed = true;
        if (!originalProduct.getSendDate().equals(product.getSendDate())) changed = true;
        if (!originalProduct.getStartDate().equals(product.getStartDate())) changed = true;
        if (originalProduct.getRate() != product.getRate()) changed = true;
        if (originalProduct.getRateType() != product.getRateType()) changed = true;
        if (originalProduct.getTime() != product.getTime()) changed = true;
        if (originalProduct.getTimeType() != product.getTimeType()) changed = true;
        if (originalProduct.getInterestType() != product.getInterestType()) changed = true;

        // With no charge-affecting change the update runs at once; otherwise a dialog warns that
        // existing related records will be cleared and rebuilt, and the update runs only on
        // confirm.
        if (!changed) {
            modifyProduct();
        } else {
            new TwoButtonDialog(this)
                    .setMessage("修改后已有的相关流水会被抹清后重新计算生成，您确定要修改吗？")
                    .setPositiveButton("确定修改", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            modifyProduct();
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
     * Updates the product; mirrors addProduct, reporting MODE_MODIFY on a positive row count and
     * requesting the delayed sync after any successful emission.
     */
    private void modifyProduct() {
        EventTracker.onEvent(this, "fixed_fin_product_modify", "编辑固定收益理财");
        addSubscription(DaoManager2.getInstance().getFixedFinanceProductDao().updateProduct(this, product)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (integer > 0) {
                            notifyResultAndFinish(MODE_MODIFY);
                        }
                        JZApp.doDelaySync();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("修改失败");
                        logger.d("modifyFixedFINProduct failed->", throwable);
                    }
                }));
    }

    /**
     * Asks for confirmation before deleteProduct; cancelling makes no change to the product.
     */
    private void confirmDelete() {
        new TwoButtonDialog(this)
                .setMessage("您确定删除该条数据吗？")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteProduct();
                        dismissProgressDialog();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismissProgressDialog();
                            }
                        }
                ).show();
    }

    /**
     * Deletes the stored product; on a positive row count it reports with code 2 and closes.
     */
    private void deleteProduct() {
        addSubscription(DaoManager2.getInstance().getFixedFinanceProductDao().deleteProduct(this, product)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (integer > 0) {
                            notifyResultAndFinish(2);
                        }
                        JZApp.doDelaySync();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("删除失败");
                        logger.d("deleteFixedFINProduct failed->", throwable);
                    }
                }));
    }

    /**
     * Picks the toast from the code (MODE_ADD, MODE_MODIFY, anything else is delete) and posts the
     * code with the product id on the event bus.
     */
    private void notifyResultAndFinish(int requestCode) {
        String tip = "删除成功";
        if (requestCode == MODE_ADD) {
            tip = "添加成功";
        } else if (requestCode == MODE_MODIFY) {
            tip = "修改成功";
        }
        showToast(tip);
        JZApp.getEBus().post(new KeyTextParam(requestCode, product.getProductId()));//发送编辑结果
        // When the form was opened from a child fund, the product list of the product's own fund
        // (thisFund) is opened before this activity finishes.
        if (isChildFund(fundAccount)) {
            startActivity(FixedFINProductListActivity.createIntent(this, product.getThisFund().getFundId()));
        }
        finish();
    }

    //提醒
    private void openRemindPage() {
        // Builds a remind on first use with type 6, cycle 7 and the current text of the name
        // field; an existing remind is passed on as it is.
        Remind remind = product.getRemind();
        if (remind == null) {
            remind = new Remind(UUID.randomUUID().toString());
            remind.setType(6);
            String name = ((EditText) ViewCache.findCachedView(rootView, R.id.name)).getText().toString();
            remind.setName(name);
            remind.setCycle(7);
        }
        // A remind with no start date defaults to the product's maturity at 20:00 from
        // calcRemindDate, or to the start of today when no term is entered.
        if (remind.getStartDate() == null) {
            Date date = calcRemindDate();
            remind.setStartDate(date == null ? DateUtils.getTodayStart().getTime() : date);
        }
        // The remind page title is the saved product name plus a suffix; an empty name yields only
        // the suffix.
        String name = product.getName();
        name = TextUtils.isEmpty(name) ? "" : name;
        startActivityForResult(
                AddRemindActivity.createIntent(
                        this, remind, false, name.concat("提醒"), -1L, FixedFINProductAddActivity.class.getName()
                ), REMIND_REQUEST_CODE
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On success with a returned remind, the switch turns on, its date is shown and it
        // replaces product's remind; a null remind turns the switch off without clearing the
        // product's remind.
        if (resultCode == RESULT_OK) {
            if (requestCode == REMIND_REQUEST_CODE) {
                Remind remind = data.getParcelableExtra("PARAM_REMIND");
                Switch remindSwitch = (Switch) ViewCache.findCachedView(rootView, R.id.remind_switch);
                TextView remindDate = (TextView) ViewCache.findCachedView(rootView, R.id.remind_date);
                if (remind != null) {
                    remindSwitch.setChecked(true, false);
                    remindDate.setText(DateUtils.formatDate(remind.getStartDate()));
                    product.setRemind(remind);
                } else {
                    remindSwitch.setChecked(false, false);
                    remindDate.setText(null);
                }
            }
        } else {
            // Any non-OK result, such as backing out, turns the switch off and clears the date
            // text but leaves product's remind and its state untouched.
            if (requestCode == REMIND_REQUEST_CODE) {
                //取消设置
                Switch remindSwitch = (Switch) ViewCache.findCachedView(rootView, R.id.remind_switch);
                TextView remindDate = (TextView) ViewCache.findCachedView(rootView, R.id.remind_date);
                remindSwitch.setChecked(false, false);
                remindDate.setText(null);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Daily interest = principal × rate fraction, divided by 30 for a monthly rate and by 365 for
     * a yearly one, unchanged for a daily rate. Example: 10000 at 3.65 yearly gives 10000 × 0.0365
     * / 365 = 1.00.
     */
    private void updateEverydayInterest() {
        String moneyStr = moneyEdit.getText().toString();
        String rateStr = rateEdit.getText().toString();
        TextView everyInterest = (TextView) ViewCache.findCachedView(rootView, R.id.everyday_interest);

        if (TextUtils.isEmpty(moneyStr) || TextUtils.isEmpty(rateStr)) {
            everyInterest.setText(String.format("起息日开始计息，产生日息%s元", "0.00"));
            return;
        }
        double money = Double.valueOf(moneyStr);
        double interestRate = Double.valueOf(rateStr) / 100d;
        int rateType = product.getRateType();
        double result;
        // rateType comes from product, so the rate buttons must update product before this method
        // is called, as onClick does.
        if (rateType == 0) {
            result = money * interestRate;
        } else if (rateType == 1) {
            result = money * interestRate / 30d;
        } else {
            result = money * interestRate / 365d;
        }
        everyInterest.setText(
                AppUtils.createHighlightedText(this,
                        "起息日开始计息，产生日息%s元",
                        AppUtils.formatTwoDecimals(result)
                )
        );
    }

    /**
     * Shows the maturity date computed from the start date and the typed term in the current time
     * unit; an empty term clears the hint, and a missing start date leaves it unchanged.
     */
    private void updateEndDateHint() {
        TextView endDateHint = (TextView) findViewById(R.id.end_date_hint);
        String timeStr = timeEdit.getText().toString();
        if (TextUtils.isEmpty(timeStr)) {
            endDateHint.setText(null);
            return;
        }
        Date startDate = product.getStartDate();
        if (startDate == null) return;

        Calendar calendar = DateUtils.getTodayStart();
        calendar.setTime(startDate);
        // A decimal term is cut to its whole part: "2.9" years adds 2 years.
        int time = Double.valueOf(timeStr).intValue();
        int timeType = product.getTimeType();
        if (timeType == 2) {
            calendar.add(Calendar.YEAR, time);
        } else if (timeType == 1) {
            calendar.add(Calendar.MONTH, time);
        } else {
            calendar.add(Calendar.DAY_OF_YEAR, time);
        }
        endDateHint.setText(AppUtils.createHighlightedText(this,
                "投资于%s到期",
                DateUtils.formatDate(calendar.getTime()))
        );
    }

    /**
     * Estimates interest from the typed principal, rate and term and the rate, time and interest
     * types held in product. An empty term counts as 0. An empty principal or rate clears the
     * text.
     */
    private void updateInterestPreview() {
        String moneyStr = moneyEdit.getText().toString();
        String rateStr = rateEdit.getText().toString();
        String timeStr = timeEdit.getText().toString();
        TextView interest = (TextView) ViewCache.findCachedView(rootView, R.id.interest);
        if (TextUtils.isEmpty(moneyStr) || TextUtils.isEmpty(rateStr)) {
            interest.setText(null);
            return;
        }
        double money = Double.valueOf(moneyStr);
        double interestRate = Double.valueOf(rateStr) / 100d;
        int timeInt = 0;
        if (!TextUtils.isEmpty(timeStr)) {
            timeInt = Double.valueOf(timeStr).intValue();
        }

        double result = 0d;
        int rateType = product.getRateType();
        int timeType = product.getTimeType();
        int interestType = product.getInterestType();

        // Interest type 0 gives the total at maturity: the rate is converted to the term's unit,
        // using 30 days a month, 365 days a year and 12 months a year. Example: 10000 at 3.6
        // yearly for 6 months gives 10000 × 0.036 × 6 / 12 = 180.
        if (interestType == 0) {
            if (rateType == 0) {
                if (timeType == 0) {
                    result = timeInt * (money * interestRate);
                } else if (timeType == 1) {
                    result = timeInt * (money * interestRate * 30d);
                } else if (timeType == 2) {
                    result = timeInt * (money * interestRate * 365d);
                }
            } else if (rateType == 1) {
                if (timeType == 0) {
                    result = money * interestRate * timeInt / 30d;
                } else if (timeType == 1) {
                    result = timeInt * (money * interestRate);
                } else if (timeType == 2) {
                    result = timeInt * (money * interestRate * 12d);
                }
            } else {
                if (timeType == 0) {
                    result = money * interestRate * timeInt / 365d;
                } else if (timeType == 1) {
                    result = money * interestRate * timeInt / 12d;
                } else if (timeType == 2) {
                    result = timeInt * (money * interestRate);
                }
            }
        } else if (interestType == 1) {
            // Interest type 1 gives one day's interest, the same formula as the daily-interest
            // text: 10000 at 3.6 yearly gives 10000 × 0.036 / 365, about 0.99.
            if (rateType == 0) {
                result = interestRate * money;
            } else if (rateType == 1) {
                result = money * interestRate / 30d;
            } else if (rateType == 2) {
                result = money * interestRate / 365d;
            }
        } else {
            // Any other interest type gives a monthly amount: a daily rate × 30, a monthly rate as
            // it is, a yearly rate / 12.
            if (rateType == 0) {
                result = money * interestRate * 30d;
            } else if (rateType == 1) {
                result = interestRate * money;
            } else if (rateType == 2) {
                result = money * interestRate / 12d;
            }
        }
        // The template differs by interest type: 0 shows the maturity total and 1 shows the daily
        // amount. Other types get no template text.
        StringBuilder builder = new StringBuilder();
        if (interestType == 0) {
            builder.append("到期利息%s元");
        } else if (interestType == 1) {
            builder.append("每天该账户将生成%s元的利息流水");
        }

        interest.setText(AppUtils.createHighlightedText(this,
                builder.toString(), AppUtils.formatMoneyWithSeparator(result)));
    }

    /**
     * type 0 sets product's rate type and repaints the rate row; type 1 sets the time type and
     * repaints the term row. The value maps 2 to the left (year) button, 1 to the middle (month)
     * and 0 to the right (day). The selected button gets a filled background and light text; the
     * others get an outline and dark text.
     */
    private void updateTypeButtons(int type, int rateType) {
        if (type == 0) {
            product.setRateType(rateType);
        } else if (type == 1) {
            product.setTimeType(rateType);

        }

        // Fresh drawables are built on every call, so no background instance is shared between
        // buttons or rows.
        GradientDrawable leftDrawableLight = AppUtils.createCornerDrawable(this,
                R.color.skin_color_text_third, 2, 16);
        GradientDrawable leftDrawableDark = AppUtils.createStrokeCornerDrawable(this,
                R.color.skin_color_divider, 2, 1, 16);

        GradientDrawable midDrawableLight = AppUtils.createRoundedDrawable(this,
                R.color.skin_color_text_third, 0);
        GradientDrawable midDrawableDark = AppUtils.createStrokeDrawable(this,
                R.color.skin_color_divider, 0, 1.0f);

        GradientDrawable rightDrawableLight = AppUtils.createCornerDrawable(this,
                R.color.skin_color_text_third, 2, 17);
        GradientDrawable rightDrawableDark = AppUtils.createStrokeCornerDrawable(this,
                R.color.skin_color_divider, 2, 1, 17);

        int darkColor = AppUtils.getThemeColor(this, R.color.skin_color_text_primary);
        int lightColor = AppUtils.getThemeColor(this, R.color.white);
        if (type == 0) {
            TextView year = (TextView) ViewCache.findCachedView(rootView, R.id.rate_year);
            TextView month = (TextView) ViewCache.findCachedView(rootView, R.id.rate_month);
            TextView day = (TextView) ViewCache.findCachedView(rootView, R.id.rate_day);

            year.setBackgroundDrawable(rateType == 2 ? leftDrawableLight : leftDrawableDark);
            year.setTextColor(rateType == 2 ? lightColor : darkColor);

            month.setBackgroundDrawable(rateType == 1 ? midDrawableLight : midDrawableDark);
            month.setTextColor(rateType == 1 ? lightColor : darkColor);

            day.setBackgroundDrawable(rateType == 0 ? rightDrawableLight : rightDrawableDark);
            day.setTextColor(rateType == 0 ? lightColor : darkColor);
        } else if (type == 1) {
            TextView year = (TextView) ViewCache.findCachedView(rootView, R.id.time_year);
            TextView month = (TextView) ViewCache.findCachedView(rootView, R.id.time_month);
            TextView day = (TextView) ViewCache.findCachedView(rootView, R.id.time_day);


            year.setBackgroundDrawable(rateType == 2 ? leftDrawableLight : leftDrawableDark);
            year.setTextColor(rateType == 2 ? lightColor : darkColor);

            month.setBackgroundDrawable(rateType == 1 ? midDrawableLight : midDrawableDark);
            month.setTextColor(rateType == 1 ? lightColor : darkColor);

            day.setBackgroundDrawable(rateType == 0 ? rightDrawableLight : rightDrawableDark);
            day.setTextColor(rateType == 0 ? lightColor : darkColor);
        }
    }

    /**
     * Validates the picked day for the field chosen by dateTarget and, if it passes, shows it and
     * stores it on product. Failures only show a toast, leaving the previous date in place.
     */
    @Override
    public void onDateSelected(int year, int month, int dayOfMonth) {
        Calendar calendar = DateUtils.getTodayStart();
        calendar.set(year, month, dayOfMonth);
        //发送日期, 起息日期
        if (isEditMode && userCharges != null && userCharges.size() > 0) {
            // In edit mode neither date may come after the date of the first loaded charge.
            UserCharge userChange = userCharges.get(0);
            if (calendar.getTime().after(userChange.getDate())) {
                showToast((dateTarget == 0 ? "转出日期" : "起息日期").concat("不能晚于追加或赎回日期"));
                return;
            }
        }
        // The send date may not be later than today or later than the start date, and may not be
        // more than 100 days before the start date.
        if (dateTarget == 0) {//发送日期
            if (calendar.after(DateUtils.getTodayStart())) {
                showToast("转出日期不能晚于当前时间");
                return;
            }
            //发送日期不能晚于起息日期
            Date startDate = product.getStartDate();
            if (startDate != null) {
                if (calendar.getTime().after(startDate)) {
                    showToast("转出日期不能晚于起息日期");
                    return;
                }
                // Example: a start date 101 days after the picked send date is refused, and 100
                // days apart is accepted.
                if (DateUtils.absDaysBetweenUnTruncated(calendar.getTime(), startDate) > 100) {
                    showToast("转出日期不能早于起息日期100天");
                    return;
                }
            }
            ((TextView) ViewCache.findCachedView(rootView, R.id.date_send)).setText(DateUtils.formatDate(calendar.getTime()));
            product.setSendDate(calendar.getTime());
        }
        // The start date may not be before the send date or more than 100 days after it.
        if (dateTarget == 1) {//起息日期
            //起息日期不能早于发送日期
            Date sendDate = product.getSendDate();
            if (sendDate != null && calendar.getTime().before(sendDate)) {
                showToast("起息日期不能早于转出时间");
                return;
            }
            if (DateUtils.absDaysBetweenUnTruncated(sendDate, calendar.getTime()) > 100) {
                showToast("起息日期不能晚于转出日期100天");
                return;
            }
            ((TextView) ViewCache.findCachedView(rootView, R.id.date_start)).setText(DateUtils.formatDate(calendar.getTime()));
            product.setStartDate(calendar.getTime());
        }
    }

    //计算提醒日期
    private Date calcRemindDate() {
        // Reminder time = start date plus the typed term in the current time unit, at 20:00:00.
        // Example: a 3-month term gives the start date plus 3 months at 20:00. Returns null when
        // the term is empty or truncates to 0.
        Calendar calendar = DateUtils.getTodayStart();
        calendar.setTime(product.getStartDate());

        EditText timeEdit = (EditText) ViewCache.findCachedView(rootView, R.id.time);
        String timeStr = timeEdit.getText().toString();
        // A decimal term is cut to its whole part.
        int time = Double.valueOf(TextUtils.isEmpty(timeStr) ? "0" : timeStr).intValue();
        int timeType = product.getTimeType();

        if (time == 0) return null;
        if (timeType == 0) {
            calendar.add(Calendar.DAY_OF_YEAR, time);
        } else if (timeType == 1) {
            calendar.add(Calendar.MONTH, time);
        } else {
            calendar.add(Calendar.YEAR, time);
        }
        calendar.set(Calendar.HOUR_OF_DAY, 20);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTime();
    }

    @Override
    public void onAccountSelected(FundAccount fundAccount) {
        // A null account is ignored, so the label, icon and target fund keep their previous
        // values.
        if (fundAccount == null) return;

        ((TextView) ViewCache.findCachedView(rootView, R.id.account_type_name)).setText(fundAccount.getAccountName());
        JZImageView input_income_account = (JZImageView) ViewCache.findCachedView(rootView, R.id.account_type_icon);
        String accountIconType = fundAccount.getIcon();
        // When SkinManager.getInstance().isSkinApplied() is true, the icon is tinted with the theme's secondary text colour.
        // Otherwise it is drawn plain.
        if (SkinManager.getInstance().isSkinApplied()) {
            input_income_account.setImageState(new JZImageView.ImageStateBuilder()
                    .imageName(accountIconType)
                    .tintColor(AppUtils.getThemeColor(this, R.color.skin_color_text_second)));
        } else {
            input_income_account.setImageName(accountIconType);
        }
        // Both target-fund setters receive the same account.
        product.setTargetFund(fundAccount);
        product.setETargetFund(fundAccount);
    }

    @Override
    public void onRadioSelected(int position) {
        // Position 0 maps to interest type 0, and any other position maps to 1.
        int type = (position == 0) ? 0 : 1;
        List<String> chargeTypes = Arrays.asList(getResources().getStringArray(R.array.interestTypes));
        TextView interestTypeText = (TextView) ViewCache.findCachedView(rootView, R.id.interest_type);
        // Without a fixed term the label shows a fixed no-term text, whatever the position; the
        // position still sets product's interest type.
        if (!hasFixedTerm()) {
            interestTypeText.setText("按日计息不复利");
        } else {
            interestTypeText.setText(chargeTypes.get(position));
        }
        product.setInterestType(type);
        updateInterestPreview();//派息方式会影响利息的显示
    }

    private void showDatePicker() {
        if (datePickerDialog == null) {
            datePickerDialog = new DatePickerDialog(this, this);
        }
        datePickerDialog.setTitle(dateTarget == 0 ? "转出日期" : "起息日期");

        // The picker opens on the date already stored for the chosen field; with none stored, the
        // dialog keeps whatever date it last held.
        Date date = dateTarget == 0 ? product.getSendDate() : product.getStartDate();
        if (date != null) {
            Calendar calendar = DateUtils.getTodayStart();
            calendar.setTime(date);
            datePickerDialog.setDate(
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH),
                    true);
        }
        datePickerDialog.show();
    }

    /**
     * Reuses the dialog that loadFundAccounts filled.
     */
    private void showAccountPicker() {
        if (fundAccountDialog == null) {
            fundAccountDialog = new FundAccountDialog(this, this);
        }
        fundAccountDialog.show();
    }

    /**
     * The items are reset on each opening, and the current label text picks the highlighted entry,
     * so the label must match an array entry to be preselected.
     */
    private void showInterestTypePicker() {
        if (interestTypeDialog == null) {
            interestTypeDialog = new RadioDialog(this, this);
            interestTypeDialog.setTitleText("派息方式");
        }
        String[] types = getResources().getStringArray(R.array.interestTypes);
        interestTypeDialog.setItems(Arrays.asList(types));
        TextView interestTypeText = (TextView) ViewCache.findCachedView(rootView, R.id.interest_type);
        interestTypeDialog.selectByText(interestTypeText.getText().toString());
        interestTypeDialog.show();
    }

    //设置了开关,且有了时间
    private boolean hasFixedTerm() {
        // True only when the switch is on and the time field parses to a value above 0. The parsed
        // double is compared, so "0.5" counts as a term here.
        Switch timeSwitch = (Switch) ViewCache.findCachedView(rootView, R.id.time_switch);
        boolean hasTimeSwitch = timeSwitch.isChecked();
        if (hasTimeSwitch) {
            String timeStr = timeEdit.getText().toString();
            if (TextUtils.isEmpty(timeStr)) {
                return false;
            }
            double time = Double.valueOf(timeStr);
            return time > 0;
        }
        return false;
    }
}
