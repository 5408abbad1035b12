/*
 * Android screen that creates or edits a credit-type child fund account along with its CreditExtra
 * settings: quota, bill date, payment due date and repayment reminder. onCreate picks the mode
 * from the intent extras. With only a parent it builds a new child account with default extras;
 * with an existing account it loads the extras, a repayment flag, an account count and a charge
 * flag asynchronously through DaoManager2. The account type comes from the parent's fund id and
 * decides which date fields are editable and how dates and the bill cycle are shown. Dialogs and
 * the color and reminder screens write into the shared fundAccount and creditExtra fields, and
 * saveAccount or deleteAccount persist them, post a FundParam on the app event bus and finish.
 */
package com.lormevio.accounting.jz.fundAccount;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Switch;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.jz.FundAccountColorActivity;
import com.lormevio.accounting.R;
import com.lormevio.accounting.dialog.DayPickerDialog;
import com.lormevio.accounting.dialog.HuabeiRepayDayDialog;
import com.lormevio.accounting.dialog.RecycleBinTipDialog;
import com.lormevio.accounting.dialog.TwoButtonDialog;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.event.AccountChangedEvent;
import com.lormevio.accounting.event.FundParam;
import com.lormevio.accounting.event.UserUpdateParam;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.remind.AddRemindActivity;
import com.lormevio.accounting.jz.setup.AccountMergeActivity;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.ShadowGradientDrawable;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Optional;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import static com.lormevio.accounting.adapter.ViewCache.findCachedView;

public class AddCreditAccountActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request codes that onActivityResult uses to tell apart results from the color picker and
     * from the reminder editor.
     */
    static final int REQUEST_FUND_COLOR = 291;
    static final int REQUEST_REMIND = 293;

    /**
     * Account kinds returned by getAccountType. They are separate from the numeric type that
     * initCreditExtra stores in CreditExtra: for example, TYPE_HUABEI (2) stores type 1.
     */
    public static final int TYPE_CREDIT_CARD = 1;
    public static final int TYPE_HUABEI = 2;
    public static final int TYPE_JD_BAITIAO = 3;

    /**
     * Length cap that addNameLengthLimit applies to both the name field and the memo field.
     */
    private static final int MAX_NAME_LENGTH = 13;
    private static final String EXTRA_FUND_ACCOUNT = "PARAM_FUND_ACCOUNT";
    private static final String EXTRA_PARENT_FUND_ACCOUNT = "PARAM_PARENT_FUND_ACCOUNT";
    private View rootView;
    /**
     * Default start and end colors for a new account; createChildAccount writes them and
     * bindDefaultViews draws them.
     */
    private String[] gradientColors = new String[]{"#fc6eac", "#fb92bd"};
    /**
     * The account being edited, or the newly built child. The whole object is replaced when the
     * color screen returns.
     */
    private FundAccount fundAccount;
    /**
     * Credit settings paired with fundAccount. Null until initCreditExtra or loadCreditExtra sets
     * it; every date, quota and reminder handler writes into it.
     */
    private CreditExtra creditExtra;
    private boolean isEditMode = false;
    /**
     * Created on first use and reused; each showDatePicker call replaces its title, day range and
     * listener.
     */
    private DayPickerDialog datePicker;
    /**
     * Set by loadCreditExtra when repayments exist. While true, tapping either date shows a
     * warning instead of a picker.
     */
    private boolean hasBillRecords;
    /**
     * Result of checkAccountCharge; it chooses the buttons and actions of the delete confirmation.
     * It stays false until that query returns.
     */
    private boolean hasCharge;
    /**
     * Size of the list loaded by loadFundAccountCount; deleteAccount refuses when it is exactly 1.
     */
    private int fundAccountCount;
    private HuabeiRepayDayDialog paymentDayDialog;

    /**
     * Either argument may be null, but onCreate finishes at once when both are. Pass an account to
     * edit it, or only a parent to create a child under it.
     */
    public static Intent newIntent(Context context, @Nullable FundAccount editFundAccount, @Nullable FundAccount parentFundAccount) {
        Intent intent = new Intent(context, AddCreditAccountActivity.class);
        intent.putExtra(EXTRA_FUND_ACCOUNT, editFundAccount);
        intent.putExtra(EXTRA_PARENT_FUND_ACCOUNT, parentFundAccount);
        return intent;
    }

    /**
     * isEditMode must be set before initViews, which uses it for the title and the delete button.
     * initViews may run before createChildAccount because in add mode getAccountType reads the
     * parent from the intent, not from fundAccount. In edit mode the three loads run side by side,
     * so hasBillRecords, fundAccountCount and hasCharge keep their defaults until each query
     * returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_credit_fund_account);

        fundAccount = getIntent().getParcelableExtra(EXTRA_FUND_ACCOUNT);
        FundAccount parent = getIntent().getParcelableExtra(EXTRA_PARENT_FUND_ACCOUNT);
        if (fundAccount == null && parent == null) {
            logger.d("add fundAccount with empty parent fundAccount!");
            finish();
            return;
        }
        isEditMode = fundAccount != null;
        initViews();
        if (!isEditMode) {
            createChildAccount(parent);
            initCreditExtra();
            bindDefaultViews();
        } else {
            loadCreditExtra();
            loadFundAccountCount();
            checkAccountCharge();
        }
        // Any AccountChangedEvent posted on the app bus, whatever it contains, finishes this
        // screen.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if (o instanceof AccountChangedEvent)
                    finish();
            }
        }));
    }

    /**
     * The parameter shadows the field, so this.fundAccount is the new child and fundAccount is the
     * parent. The child gets a random UUID as its fund id, the parent's icon and the default
     * colors; its plain color is set to the start color.
     */
    private void createChildAccount(FundAccount fundAccount) {
        this.fundAccount = new FundAccount(UUID.randomUUID().toString());
        this.fundAccount.setParent(fundAccount);
        this.fundAccount.setIcon(fundAccount.getIcon());
        this.fundAccount.setStartColor(gradientColors[0]);
        this.fundAccount.setColor(gradientColors[0]);
        this.fundAccount.setEndColor(gradientColors[1]);
        this.fundAccount.setUserId(JZApp.getCurrentUserId());
    }

    /**
     * A new extra is created only when none exists, but the bill date, payment due date and type
     * are always overwritten with defaults for the current type. Those are days 1 and 10 for
     * TYPE_HUABEI, day 10 and -1 for TYPE_JD_BAITIAO, and days 20 and 10 otherwise. populateForm
     * calls this only when nothing was loaded, so stored dates are kept.
     */
    private void initCreditExtra() {
        if (creditExtra == null) {
            creditExtra = new CreditExtra(fundAccount);
            creditExtra.setUserId(JZApp.getCurrentUserId());
        }
        if (getAccountType() == TYPE_HUABEI) {
            creditExtra.setBillDate(1);
            creditExtra.setPaymentDueDate(10);
            creditExtra.setType(1); // 花呗
        } else if (getAccountType() == TYPE_JD_BAITIAO) {
            creditExtra.setBillDate(10);
            creditExtra.setPaymentDueDate(-1);
            creditExtra.setType(2);//京东白条
        } else {
            creditExtra.setBillDate(20);
            creditExtra.setPaymentDueDate(10);
            creditExtra.setType(0);//信用卡

        }
    }

    /**
     * Tinting also needs an API level above KITKAT. Only then does initViews pad the toolbar by
     * the status bar height, so the toolbar is not drawn under the status bar.
     */
    @Override
    public boolean isStatusBarTintEnabled() {
        return super.isStatusBarTintEnabled() && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
    }

    /**
     * Click wiring follows getAccountType. Credit cards can pick both dates, TYPE_HUABEI only the
     * payment date (its bill date is disabled), and the remaining type only the bill date (its
     * payment date is disabled).
     */
    public void initViews() {
        rootView = findViewById(R.id.rootView);
        Toolbar toolbar = findCachedView(rootView, R.id.toolbar);
        if (isStatusBarTintEnabled()) {
            int sbHeight = AppUtils.getStatusBarHeight(this);
            toolbar.setPadding(0, sbHeight, 0, 0);
        }
        setSupportActionBar(toolbar);
        setTitle(!isEditMode ? "添加账户" : "编辑账户");
        Switch accountRemindSwitch = findCachedView(rootView, R.id.account_remind_switch);
        // Turning the switch on with no reminder opens the reminder editor. If that editor is
        // cancelled, onActivityResult calls updateRemindView(null), which turns the switch back
        // off. When a reminder exists, the switch only sets its state to 1 or 0.
        accountRemindSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Remind remind = creditExtra.getRemind();
                if (b) {
                    if (remind == null) {
                        openRemindSettings();
                    } else {
                        remind.setState(1);
                    }
                } else {
                    if (remind != null)
                        remind.setState(0);
                }
            }
        });
        Switch billDateInBillSwitch = findCachedView(rootView, R.id.bill_date_in_bill_switch);
        // Stores the switch as 1 or 0 in billDateInBill and redraws the cycle text.
        // updateBillCycleText then sets the same checked state again, which does not fire this
        // listener a second time because the state has not changed.
        billDateInBillSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    creditExtra.setBillDateInBill(1);
                } else {
                    creditExtra.setBillDateInBill(0);
                }
                updateBillCycleText(b);
            }
        });
        if (getAccountType() == TYPE_CREDIT_CARD) {
            findCachedView(rootView, R.id.account_bill_date).setOnClickListener(this);
            findCachedView(rootView, R.id.account_payment_date).setOnClickListener(this);
        } else {
            //部分日期无法点击
            if (getAccountType() == TYPE_HUABEI) {
                findCachedView(rootView, R.id.account_bill_date).setEnabled(false);
                findCachedView(rootView, R.id.account_payment_date).setOnClickListener(this);
            } else {
                findCachedView(rootView, R.id.account_bill_date).setOnClickListener(this);
                findCachedView(rootView, R.id.account_payment_date).setEnabled(false);
            }
        }
        EditText nameEdit = findCachedView(rootView, R.id.account_name);
        EditText memoEdit = findCachedView(rootView, R.id.account_memo);
        nameEdit.requestFocus();
        addNameLengthLimit(MAX_NAME_LENGTH, nameEdit, memoEdit);
        findCachedView(rootView, R.id.account_add).setOnClickListener(this);
        findCachedView(rootView, R.id.account_payment_date).setOnClickListener(this);
        findCachedView(rootView, R.id.account_color_container).setOnClickListener(this);
        findCachedView(rootView, R.id.account_remind_container).setOnClickListener(this);
        findCachedView(rootView, R.id.account_payment_date).setOnClickListener(this);
        findCachedView(rootView, R.id.account_delete).setOnClickListener(this);
        // The delete button shows only in edit mode, and onClick also ignores it otherwise.
        findCachedView(rootView, R.id.account_delete).setVisibility(isEditMode ? View.VISIBLE : View.GONE);
        // The bill-date-in-bill option applies only to credit cards.
        findCachedView(rootView, R.id.bill_date_in_bill_layout)
                .setVisibility(getAccountType() == TYPE_CREDIT_CARD ? View.VISIBLE : View.GONE);
    }

    /**
     * Only credit cards show a cycle. With the switch on, the cycle runs from the day after the
     * bill date to the bill date next month, so bill date 20 gives the 21st to the 20th. With it
     * off, it runs from the bill date to the day before it next month, so 20 gives the 20th to the
     * 19th. Bill date 1 is handled separately as the 1st through month end, so that a day 0 never
     * appears.
     */
    private void updateBillCycleText(boolean b) {
        if (getAccountType() == TYPE_CREDIT_CARD) {
            TextView billCycle = findCachedView(rootView, R.id.bill_cycle_date);
            Switch billDateInBillSwitch = findCachedView(rootView, R.id.bill_date_in_bill_switch);
            billDateInBillSwitch.setChecked(b);
            int billDate = creditExtra.getBillDate();
            String cycle = "账单周期： ";
            if (b) {
                cycle += String.format(Locale.getDefault(), "每月%d日—下月%d日", billDate + 1, billDate);
            } else {
                if (billDate == 1) {
                    cycle += "每月1日—月末";
                } else {
                    cycle += String.format(Locale.getDefault(), "每月%d日—下月%d日", billDate, billDate - 1);
                }
            }
            billCycle.setText(cycle);
        }
    }

    /**
     * Add-mode rendering of the defaults set by initCreditExtra. The non-credit types also prefill
     * the account name and place the cursor at its end, and each type's disabled date is greyed
     * with the secondary text color. Bill days below 10 are zero padded, so the TYPE_HUABEI bill
     * day 1 shows as 01, while its payment day is shown unpadded.
     */
    private void bindDefaultViews() {
        EditText nameEdit = findCachedView(rootView, R.id.account_name);
        TextView billDate = findCachedView(rootView, R.id.account_bill_date);
        TextView payDate = findCachedView(rootView, R.id.account_payment_date);
        if (getAccountType() == TYPE_CREDIT_CARD) {
            billDate.setText(formatDueDay(creditExtra.getBillDate()));
            payDate.setText(formatDueDay(creditExtra.getPaymentDueDate()));
        } else {
            if (getAccountType() == TYPE_HUABEI) {
                nameEdit.setText("蚂蚁花呗");
                nameEdit.setSelection(nameEdit.length());
                billDate.setTextColor(AppUtils.getThemeColor(this, R.color.skin_color_text_second));
                billDate.setText(String.format("每月%s日", creditExtra.getBillDate() < 10 ? "0" + creditExtra.getBillDate() :creditExtra.getBillDate()));
                payDate.setText(String.format("每月%s日", creditExtra.getPaymentDueDate()));
            } else {
                nameEdit.setText("京东白条");
                nameEdit.setSelection(nameEdit.length());
                billDate.setText(String.format("每月%s日", creditExtra.getBillDate() < 10 ? "0" + creditExtra.getBillDate() :creditExtra.getBillDate()));
                payDate.setTextColor(AppUtils.getThemeColor(this, R.color.skin_color_text_second));
                // Shows a fixed text for this type instead of the stored payment day of -1.
                payDate.setText("账单日后9天");
            }
        }
        // Draws the swatch from the same default pair that createChildAccount stored on the
        // account.
        setGradientColors(Color.parseColor(gradientColors[0]), Color.parseColor(gradientColors[1]));
        // The initial cycle is drawn with the bill-date-in-bill option off.
        updateBillCycleText(false);
    }

    /**
     * One watcher is shared by every field passed in. When the text grows past maxLength, the
     * excess is cut from the end and a toast is shown. The deletion calls afterTextChanged again,
     * but the length is then within the limit, so it stops. Pasting 15 characters into the name
     * keeps the first 13.
     */
    private void addNameLengthLimit(final int maxLength, TextView... views) {
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > maxLength) {
                    showToast("名称/备注字数不可超过" + maxLength + "个字哦");
                    s.delete(maxLength, s.length());
                }
            }
        };
        for (TextView editText : views) {
            editText.addTextChangedListener(watcher);
        }
    }


    /**
     * Draws the account's color swatch as a start-to-end gradient with shadow size and corner
     * radius 5, with the image view on a software layer.
     */
    public void setGradientColors(int startColor, int endColor) {
        ImageView fundColor = findCachedView(rootView, R.id.fund_color);
        fundColor.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        ShadowGradientDrawable gd = new ShadowGradientDrawable(this, startColor, endColor, false);
        gd.setShadowSize(5);
        gd.setCornerRadius(5);
        fundColor.setImageDrawable(gd);
    }

    /**
     * Edit-mode load. The repayment check runs inside map using blockingGet, so hasBillRecords is
     * already set when the subscriber fills the form. A missing extra arrives as an empty
     * Optional, and populateForm then builds defaults. The progress dialog is dismissed on both
     * success and error.
     */
    public void loadCreditExtra() {
        showProgressDialog();
        final String fundId = fundAccount.getFundId();
        final DaoManager2 daoManager = DaoManager2.getInstance();
        addSubscription(daoManager.getCreditExtraDao().queryCreditExtraById(this, fundId)
                .map(new Function<Optional<CreditExtra>, Optional<CreditExtra>>() {
                    @Override
                    public Optional<CreditExtra> apply(Optional<CreditExtra> orNull) throws Exception {
                        hasBillRecords = daoManager.getCreditRepaymentDao().hasRepayment(AddCreditAccountActivity.this.asContext(), fundId).blockingGet();
                        return Optional.ofNullable(orNull.orNull());
                    }
                })
                .compose(JZApp.workerSThreadChange()).subscribe(new Consumer<Optional<CreditExtra>>() {
            @Override
            public void accept(Optional<CreditExtra> creditExtraOptional) throws Exception {
                creditExtra = creditExtraOptional.orNull();
                populateForm();
                dismissProgressDialog();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                dismissProgressDialog();
                showToast("读取数据失败");
                logger.d("load data failed->", throwable);
            }
        }));
    }

    /**
     * Counts the current user's archived accounts into fundAccountCount, which deleteAccount
     * checks. On error only a toast and a log entry follow, and the count keeps its default of 0.
     */
    private void loadFundAccountCount() {
        User user = JZApp.getCurrentUser();
        DaoManager2 daoManager2 = DaoManager2.getInstance();
        addSubscription(daoManager2.getFundAccountDao().listArchivedAccounts(this, user.getUserId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> fundAccounts) {
                        fundAccountCount = fundAccounts.size();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        showToast("加载账户失败");
                        logger.d("loadFundAccounts failed->", throwable);
                    }
                }));
    }

    /**
     * Stores the query result in hasCharge. On error a toast is shown and the flag stays false.
     */
    private void checkAccountCharge() {
        addSubscription(DaoManager2.getInstance().getFundAccountDao().existsAccountName(this, JZApp.getCurrentUserId(), fundAccount.getFundId())
                .compose(JZApp.workerSThreadChange()).subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean charged) {
                        hasCharge = charged;

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        showToast("读取数据失败");
                        logger.d("checkAccountCharge->", e);
                    }
                }));
    }

    /**
     * Fills the form from the loaded account and extra. A zero quota leaves the field empty.
     * Otherwise the quota is cast to int, so 5000.75 shows as 5000, and focus moves to that field.
     */
    private void populateForm() {
        EditText nameEdit = findCachedView(rootView, R.id.account_name);
        EditText quotaEdit = findCachedView(rootView, R.id.account_quota);
        EditText memoEdit = findCachedView(rootView, R.id.account_memo);
        nameEdit.setText(fundAccount.getAccountName());
        nameEdit.setSelection(nameEdit.length());
        if (creditExtra == null) {
            initCreditExtra();
        }
        if (creditExtra.getQuota() == 0) {
            quotaEdit.setText("");
        } else {
            String value = String.valueOf((int) creditExtra.getQuota());
            quotaEdit.setText(value);
            quotaEdit.setSelection(value.length());// 设置焦点末尾
            quotaEdit.requestFocus();
        }
        memoEdit.setText(fundAccount.getAccountMemo());
        updateRemindSwitch();

        TextView billDate = findCachedView(rootView, R.id.account_bill_date);
        TextView payDate = findCachedView(rootView, R.id.account_payment_date);
        if (getAccountType() == TYPE_CREDIT_CARD) {
            billDate.setText(formatDueDay(creditExtra.getBillDate()));
            payDate.setText(formatDueDay(creditExtra.getPaymentDueDate()));
        } else {
            if (getAccountType() == TYPE_HUABEI) {
                billDate.setText(String.format("每月%s日", creditExtra.getBillDate() < 10 ? "0" + creditExtra.getBillDate(): creditExtra.getBillDate()));
                billDate.setTextColor(AppUtils.getThemeColor(this, R.color.skin_color_text_second));
                payDate.setText(String.format("每月%s日", creditExtra.getPaymentDueDate()));
                // Also preselects the stored payment day in the TYPE_HUABEI payment day dialog,
                // which is created lazily and shared with showPaymentDayPicker.
                if (paymentDayDialog == null) {
                    paymentDayDialog = new HuabeiRepayDayDialog(this);
                }
                paymentDayDialog.setSelectedDay(creditExtra.getPaymentDueDate());
            } else {
                billDate.setText(String.format("每月%s日", creditExtra.getBillDate() < 10 ? "0"+creditExtra.getBillDate() : creditExtra.getBillDate()));
                payDate.setTextColor(AppUtils.getThemeColor(this, R.color.skin_color_text_second));
                payDate.setText("账单日后9天");
            }
        }
        // Colors come from the stored account here, while bindDefaultViews uses the default pair.
        setGradientColors(AppUtils.parseColor(fundAccount.getStartColor()),
                AppUtils.parseColor(fundAccount.getEndColor()));
        // When the switch state differs, setting it inside updateBillCycleText fires its listener,
        // which writes the same 1 or 0 back into creditExtra.
        boolean billDateInBill = creditExtra.getBillDateInBill() == 1;
        updateBillCycleText(billDateInBill);

    }

    /**
     * A reminder with operation type 2 is first removed from creditExtra. A deleted reminder then
     * shows as off, and switching it on opens the editor with a fresh default. Otherwise the
     * switch is on only when the reminder state is 1.
     */
    private void updateRemindSwitch() {
        Switch accountRemindSwitch = findCachedView(rootView, R.id.account_remind_switch);
        // 操作类型 2 表示已删除的提醒
        if (creditExtra.getRemind() != null && creditExtra.getRemind().getOperationType() == 2) {
            creditExtra.setRemind(null);
        }
        Remind remind = creditExtra.getRemind();
        if (remind == null) {
            accountRemindSwitch.setChecked(false);
        } else {
            accountRemindSwitch.setChecked(remind.getState() == 1);
        }
    }

    /**
     * Days below 10 are zero padded, so 5 becomes "05", and the value is passed to
     * AppUtils.createHighlightedText with the monthly pattern.
     */
    private CharSequence formatDueDay(int day) {
        return AppUtils.createHighlightedText(this, "每月%s日", day < 10 ? "0" + day : String.valueOf(day));
    }

    /**
     * Recomputed on every call. The parent from the intent takes priority; in edit mode, where
     * none was passed, the account's own parent is used. Parent id "3" maps to TYPE_CREDIT_CARD,
     * "16" to TYPE_HUABEI, and any other id, including null, to TYPE_JD_BAITIAO.
     */
    private int getAccountType() {
        FundAccount parent = getIntent().getParcelableExtra(EXTRA_PARENT_FUND_ACCOUNT);
        String parentId = parent == null ? fundAccount.getParent().getFundId() : parent.getFundId();
        if (TextUtils.equals(parentId, "3")) {//信用卡
            return TYPE_CREDIT_CARD;
        } else if (TextUtils.equals(parentId, "16")) { // 花呗
            return TYPE_HUABEI;
        } else {
            return TYPE_JD_BAITIAO;
        }
    }

    /**
     * Both date cases return early when hasBillRecords is set, so no tracking event is sent then.
     * For the payment date, credit cards get the 31-day picker and TYPE_HUABEI gets the two-choice
     * dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.account_add: {
                saveAccount();
                break;
            }
            case R.id.account_color_container: {
                startActivityForResult(FundAccountColorActivity.newIntent(this, "", fundAccount), REQUEST_FUND_COLOR);
                break;
            }
            case R.id.account_bill_date: {
                if (hasBillRecords) {
                    showDateChangeWarning(true);
                    return;
                }
                showDatePicker(true);
                EventTracker.trackEvent(JZApp.getAppContext(), "credit_bill_date", "账单日");
                break;
            }
            case R.id.account_payment_date: {
                if (hasBillRecords) {
                    showDateChangeWarning(false);
                    return;
                }
                if (getAccountType() == TYPE_CREDIT_CARD) {
                    showDatePicker(false);
                } else if (getAccountType() == TYPE_HUABEI) {
                    showPaymentDayPicker();
                }
                EventTracker.trackEvent(JZApp.getAppContext(), "credit_payment_date", "还款日");
                break;
            }
            case R.id.account_remind_container: {
                openRemindSettings();
                EventTracker.trackEvent(JZApp.getAppContext(), "credit_remind", "还款提醒");
                break;
            }
            case R.id.account_delete: {
                if (!isEditMode)
                    return;
                checkDeleteAccount();
                break;
            }
            default:
        }
    }

    /**
     * Shows a notice that cannot be cancelled, naming which date is locked; its one button only
     * dismisses it.
     */
    private void showDateChangeWarning(boolean isBillDate) {
        TwoButtonDialog dialog = new TwoButtonDialog(asContext());
        dialog.setMessage(String.format("您使用了“分期还款”功能,不能更改%s,否则每月账单会错乱哦!", isBillDate ? "账单日" : "还款日"))
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Bill days range over 1 to 28 and payment days over 1 to 31, with the current value
     * preselected. Changing a credit card's bill date redraws the cycle using the switch's current
     * state.
     */
    private void showDatePicker(final boolean isBillDate) {
        if (datePicker == null) {
            datePicker = new DayPickerDialog(asContext());
        }
        datePicker.setTitle(isBillDate ? "选择账单日" : "选择还款日");
        datePicker.populateDays(isBillDate ? 28 : 31);
        datePicker.selectDay(isBillDate ? creditExtra.getBillDate() : creditExtra.getPaymentDueDate(), false);
        datePicker.setDaySelectListener(new DayPickerDialog.DaySelectListener() {
            @Override
            public void onDaySelected(int value) {
                if (isBillDate) {
                    creditExtra.setBillDate(value);
                    TextView billDateText = findCachedView(rootView, R.id.account_bill_date);
                    billDateText.setText(formatDueDay(value));
                    if (getAccountType() == TYPE_CREDIT_CARD) {
                        Switch billDateInBillSwitch = findCachedView(rootView, R.id.bill_date_in_bill_switch);
                        updateBillCycleText(billDateInBillSwitch.isChecked());
                    }
                } else {
                    // Only a real change of payment day, with a reminder that is not operation
                    // type 2, offers to edit the reminder. Accepting clicks the reminder row,
                    // which goes through onClick to openRemindSettings.
                    boolean dueDayChanged = value != creditExtra.getPaymentDueDate();
                    creditExtra.setPaymentDueDate(value);
                    TextView dateText = findCachedView(rootView, R.id.account_payment_date);
                    dateText.setText(formatDueDay(value));
                    if (dueDayChanged && creditExtra.getRemind() != null && creditExtra.getRemind().getOperationType() != 2) {
                        new TwoButtonDialog(asContext())
                                .setMessage("已修改了还款日，是否更新还款提醒日期？")
                                .setPositiveButton("更改", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        findCachedView(rootView, R.id.account_remind_container).performClick();
                                    }
                                }).setNegativeButton("取消", null)
                                .show();
                    }
                }
            }
        });
        datePicker.show();
    }

    /**
     * 打开花呗还款日选择框
     */
    private void showPaymentDayPicker() {
        if (paymentDayDialog == null) {
            paymentDayDialog = new HuabeiRepayDayDialog(this);
        }
        paymentDayDialog.setSelectedDay(creditExtra.getPaymentDueDate());
        // The dialog reports the view id of the chosen row. ll_day_one sets day 9 and ll_day_two
        // sets day 10; any other id changes nothing.
        paymentDayDialog.setListener(new HuabeiRepayDayDialog.OnDaySelectedListener() {
            @Override
            public void onDaySelected(int viewId) {
                TextView dateText = findCachedView(rootView, R.id.account_payment_date);
                if (viewId == R.id.ll_day_one) {//9号
                    creditExtra.setPaymentDueDate(9);
                    dateText.setText(String.format("每月%s日", "09"));
                } else if (viewId == R.id.ll_day_two) {
                    creditExtra.setPaymentDueDate(10);
                    dateText.setText(String.format("每月%s日", "10"));
                }
            }
        });
        paymentDayDialog.show();
    }

    /**
     * Edits the existing reminder, or a new one from buildDefaultRemind, with a title naming the
     * account type. The result returns through onActivityResult under REQUEST_REMIND.
     */
    private void openRemindSettings() {
        Remind remind = creditExtra.getRemind();
        Intent i = AddRemindActivity.createIntent(this, remind == null ? buildDefaultRemind() : remind, false,
                String.format("%s提醒", getAccountType() == TYPE_CREDIT_CARD ? "信用卡" : getAccountType() == TYPE_HUABEI ? "蚂蚁花呗" : "京东白条"),
                -1L, AddCreditAccountActivity.class.getName());
        startActivityForResult(i, REQUEST_REMIND);
    }

    /**
     * Builds a reminder with cycle 4, which updateRemindView shows as a day of the month. Its
     * start is the next payment due day at 12:00:00.
     */
    private Remind buildDefaultRemind() {
        Remind remind = new Remind(UUID.randomUUID().toString());
        remind.setType(2);
        remind.setCycle(4);
        int dueDay = creditExtra.getPaymentDueDate();
        Calendar calendar = Calendar.getInstance();
        // If today is past the due day, the day is set first and then a month is added. On the
        // 15th with due day 10, the start is the 10th of next month. Calendar.add clamps to a
        // shorter month, so on 31 January with due day 30 the start is the last day of February.
        if(calendar.get(Calendar.DAY_OF_MONTH) > dueDay) {//当前已经大于还款日,提醒日期改为下个月的还款日
            calendar.set(Calendar.DAY_OF_MONTH, dueDay);
            calendar.add(Calendar.MONTH, 1);
        } else {
            // Otherwise this month's due day is used, capped at the month's length, so due day 31
            // in a 30-day month gives the 30th.
            calendar.set(Calendar.DAY_OF_MONTH, Math.min(calendar.getActualMaximum(Calendar.DAY_OF_MONTH), dueDay));
        }
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 00);
        calendar.set(Calendar.SECOND, 00);
        remind.setStartDate(calendar.getTime());

        // The reminder name is the typed account name, plus the type label unless the name already
        // contains it, followed by the repayment suffix.
        TextView nameEdit = findCachedView(rootView, R.id.account_name);
        String account = nameEdit.getText().toString();
        if (getAccountType() == TYPE_CREDIT_CARD) {//信用卡
            if (!account.contains("信用卡")) {
                account += "信用卡";
            }
        } else if (getAccountType() == TYPE_HUABEI) {//花呗
            if (!account.contains("蚂蚁花呗")) {
                account += "蚂蚁花呗";
            }
        } else { //京东白条
            if (!account.contains("京东白条")) {
                account += "京东白条";
            }
        }
        remind.setName(account + "还款");
        remind.setUseEnd(1);
        return remind;
    }

    /**
     * Validates before writing: an empty trimmed name, or an empty or zero quota such as "0" or
     * "0.00", stops with a field error. Name and memo are copied onto fundAccount, and the account
     * is re-attached to creditExtra because the color screen may have replaced the fundAccount
     * object. For insertCreditExtra's result, -1 means a duplicate name, any positive value means
     * success, and anything else means failure.
     */
    private void saveAccount() {
        EditText nameEdit = findCachedView(rootView, R.id.account_name);
        EditText quotaEdit = findCachedView(rootView, R.id.account_quota);
        EditText memoEdit = findCachedView(rootView, R.id.account_memo);
        String accountName = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(accountName)) {
            nameEdit.setError("账户名不可为空");
            showToast("账户名不可为空");
            return;
        }
        if (TextUtils.isEmpty(quotaEdit.getText()) || Double.valueOf(quotaEdit.getText().toString()) == 0.0) {
            quotaEdit.setError("额度不可为空");
            showToast("额度不可为空");
            return;
        }

        fundAccount.setAccountName(accountName);
        fundAccount.setAccountMemo(memoEdit.getText().toString());
        creditExtra.setFundAccount(fundAccount);
        creditExtra.setQuota(Double.valueOf(quotaEdit.getText().toString()));
        addSubscription(DaoManager2.getInstance().getCreditExtraDao().insertCreditExtra(this, creditExtra)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer saveResult) throws Exception {
                        if (saveResult == -1) {
                            EditText nameEdit = findCachedView(rootView, R.id.account_name);
                            nameEdit.setError("账户名重复！");
                            showToast("账户名重复");
                        } else if (saveResult > 0) {
                            showToast("保存成功");
                            // On success, posts FundParam with 1 for an edit or 0 for a new
                            // account, schedules a sync and closes with RESULT_OK.
                            boolean flag = isEditMode;
                            JZApp.getEBus().post(new FundParam(creditExtra.getFundAccount(), flag ? 1 : 0));
                            setResult(RESULT_OK);
                            JZApp.doDelaySync();
                            finish();
                        } else {
                            showToast("保存失败！");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("保存失败！");
                        logger.d("保存信用卡账户失败！", throwable);
                    }
                }));

    }

    /**
     * Deletion is offered only when the user has more than one visible account; a null or
     * single-item list shows a toast instead.
     */
    private void checkDeleteAccount() {
        DaoManager2 daoManager2 = DaoManager2.getInstance();
        String userId = JZApp.getCurrentUser().getUserId();
        addSubscription(daoManager2.getFundAccountDao().listVisibleAccounts(this, userId)
                .compose(JZApp.workerSThreadChange()).subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> fundAccountList) throws Exception {
                        if (fundAccountList != null && fundAccountList.size() > 1) {
                            showDeleteConfirm();
                        } else {
                            showToast("至少保留一个账户");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("query user Fund failed ", throwable);
                        showToast("删除失败");
                    }
                }));
    }

    /**
     * With hasCharge, the positive button opens AccountMergeActivity for this account and the
     * negative button deletes directly. Without it, the positive button deletes and the negative
     * button only dismisses.
     */
    private void showDeleteConfirm() {

        String pos = hasCharge ? "迁移数据" : "确定";
        String neg = hasCharge ? "一并删除" : "取消";
        TwoButtonDialog dialog = new TwoButtonDialog(this);
        dialog.setMessage("删除该账户，\n其对应的记账数据将一并删除")
                .setPositiveButton(pos, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (hasCharge) {
                            startActivity(AccountMergeActivity.createIntent(asContext(), fundAccount));
                        } else {
                            deleteAccount();
                        }
                        dialog.dismiss();
                    }
                }).setNegativeButton(neg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (hasCharge) {
                    deleteAccount();
                }
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Besides the visible-account check, this also refuses when fundAccountCount is exactly 1, and
     * does nothing when there is no creditExtra. A missing user id is filled in from the current
     * user before the delete.
     */
    public void deleteAccount() {
        if (fundAccountCount == 1) {
            showToast("至少要保留一个账户哦");
            return;
        }
        if (creditExtra == null) {
            return;
        }
        if (creditExtra.getUserId() == null) {
            creditExtra.setUserId(JZApp.getCurrentUserId());
        }
        addSubscription(DaoManager2.getInstance().getCreditExtraDao()
                .deleteCreditAccount(this, creditExtra)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        showToast("已删除");
                        // FundParam type 2 marks a deletion, alongside the 0 and 1 used by
                        // saveAccount. The screen closes with RESULT_OK only after the recycle-bin
                        // tip dialog is dismissed.
                        JZApp.getEBus().post(new FundParam(fundAccount, 2));
                        JZApp.getEBus().post(new UserUpdateParam(JZApp.getCurrentUser()));
                        JZApp.doDelaySync();
                        Dialog d = new RecycleBinTipDialog(asContext(), 0);
                        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                        d.show();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("删除失败");
                        logger.d("delete fundAccount failed!", throwable);
                    }
                }));
    }

    /**
     * A successful color pick replaces fundAccount with the returned account and redraws the
     * swatch. For reminders, RESULT_OK applies the returned reminder. Any other result clears it
     * through updateRemindView(null), which also unchecks a switch turned on in initViews.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_FUND_COLOR) {
                fundAccount = data.getParcelableExtra(EXTRA_FUND_ACCOUNT);
                applyGradientFromAccount(fundAccount);
            } else if (requestCode == REQUEST_REMIND) {
                updateRemindView((Remind) data.getParcelableExtra("PARAM_REMIND"));
            }
        } else if (requestCode == REQUEST_REMIND) {
            updateRemindView(null);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null account is ignored and the swatch stays unchanged.
     */
    private void applyGradientFromAccount(FundAccount fundAccount) {
        if (fundAccount == null)
            return;
        setGradientColors(AppUtils.parseColor(fundAccount.getStartColor()),
                AppUtils.parseColor(fundAccount.getEndColor()));
    }

    /**
     * creditExtra receives the reminder before the switch is set, so the switch listener finds it
     * and only changes its state instead of reopening the editor. Cycles 0 to 6 map to daily,
     * workdays, weekends, a weekday, a day of the month, the last day of the month and a yearly
     * date; any other value shows a one-time date. The start time is appended as HH:mm, so cycle 4
     * starting on the 10th at noon shows day 10 at 12:00.
     */
    public void updateRemindView(Remind remind) {
        creditExtra.setRemind(remind);
        Switch accountRemindSwitch = findCachedView(rootView, R.id.account_remind_switch);
        TextView remindDate = findCachedView(rootView, R.id.account_remind_date);
        if (remind == null) {
            accountRemindSwitch.setChecked(false, false);
            remindDate.setText(null);
        } else {
            accountRemindSwitch.setChecked(remind.getState() == 1);
            String text;
            switch (remind.getCycle()) {
                case 0:
                    text = "每天";
                    break;
                case 1:
                    text = "每个工作日";
                    break;
                case 2:
                    text = "每个周末";
                    break;
                case 3:
                    text = "每周" + new SimpleDateFormat("E", Locale.CHINA).format(remind.getStartDate());
                    break;
                case 4:
                    text = "每月" + new SimpleDateFormat("d日", Locale.CHINA).format(remind.getStartDate());
                    break;
                case 5:
                    text = "每月最后一天";
                    break;
                case 6:
                    text = "每年" + new SimpleDateFormat("M月d日", Locale.CHINA).format(remind.getStartDate());
                    break;
                default:
                    text = "仅一次" + new SimpleDateFormat("M月d日", Locale.CHINA).format(remind.getStartDate());
                    break;
            }
            text += new SimpleDateFormat(" HH:mm", Locale.CHINA).format(remind.getStartDate());
            remindDate.setText(text);
        }
    }

    /**
     * Source retention only, so the compiler discards it and it cannot be read at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Marker {

    }
}
