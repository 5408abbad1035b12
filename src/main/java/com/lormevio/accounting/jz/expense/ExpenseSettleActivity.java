/*
 * Lets the user settle reimbursement charges: one charge, every charge of a project, or a
 * read-only view of the extra income or loss record left by an earlier settlement. onCreate reads
 * the intent extras to pick a mode, initViews shapes the layout for that mode, and one of
 * showExpenseCharge, loadProjectCharges or loadExtraMsg fills the screen. In the two editable
 * modes, totalMoney is the baseline. updateHintText shows how far the typed amount is above or
 * below it. The fund and date pickers write the settle fund and settleCalendar onto the charge or
 * charges. submitSettle then hands the difference to the DAO.
 */
package com.lormevio.accounting.jz.expense;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.data.expense.EChargeItemData;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.event.ProjectParam;
import com.lormevio.accounting.exception.NoDataException;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.SimpleTextWatcher;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.DecimalInputFilter;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.Optional;
import com.g.a.SkinManager;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The activity registers itself as the click, date and fund-account listener, so onClick,
 * onDateSelected and onAccountSelected all run against the fields below.
 */
public class ExpenseSettleActivity extends BaseActivity implements View
        .OnClickListener, DatePickerDialog.DateSetListener,
        FundAccountDialog.FundAccountSelectListener {

    /**
     * Extra keys pair with the three factory methods; EXTRA_MSG is only put by createMsgIntent and
     * is what switches onCreate into message mode.
     */
    private final static String EXTRA_P_ID = "PARAM_P_ID";
    private final static String EXTRA_PROJECT = "PARAM_PROJECT";
    private final static String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";
    private final static String EXTRA_CID = "PARAM_CID";
    private final static String EXTRA_EXPENSE_CHARGE = "PARAM_EXPENSE_CHARGE";
    private final static String EXTRA_MSG = "PARAM_MSG";
    private EditText moneyInput;
    private FundAccountDialog fundPicker;
    private DatePickerDialog datePicker;
    /**
     * Read only in message mode, where it decides whether chargeCid is looked up as a project id
     * or as an expense item id.
     */
    private boolean isProject;
    private String chargeId;
    private String chargeCid;
    private String projectId;
    /**
     * Set inside the loadExtraMsg chain before the second query runs, and read later by
     * showExtraInfo on the main thread.
     */
    private UserCharge userCharge;
    /**
     * Day-truncated settle date; initSettleDate seeds it with today and onDateSelected replaces
     * it, and submitSettle copies it onto the charges.
     */
    private Calendar settleCalendar;
    /**
     * Single-charge mode uses expenseCharge and project mode uses expenseCharges; onCreate's order
     * means at most one of them is ever filled.
     */
    private ExpenseCharge expenseCharge;
    private List<ExpenseCharge> expenseCharges;
    /**
     * Sum of the money of the charge or charges being settled; the typed amount minus this value
     * is the extra that gets saved.
     */
    private double totalMoney;
    private boolean msgMode;

    /**
     * Single-charge entry point; the charge is passed whole as a parcelable, so no lookup is
     * needed before showing it.
     */
    public static Intent createIntent(Context context, ExpenseCharge ec) {
        Intent intent = new Intent(context, ExpenseSettleActivity.class);
        intent.putExtra(EXTRA_EXPENSE_CHARGE, ec);
        return intent;
    }

    /**
     * Opens the page in read-only message mode for the given charge.
     */
    public static Intent createMsgIntent(Context context, String chargeId, String
            chargeCid, boolean isProject) {
        Intent intent = new Intent(context, ExpenseSettleActivity.class);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        intent.putExtra(EXTRA_CID, chargeCid);
        intent.putExtra(EXTRA_PROJECT, isProject);
        intent.putExtra(EXTRA_MSG, true);
        return intent;
    }

    /**
     * Project entry point; the charges are queried by project id in loadProjectCharges.
     */
    public static Intent createProjectIntent(Context context, String projectId) {
        Intent intent = new Intent(context, ExpenseSettleActivity.class);
        intent.putExtra(EXTRA_P_ID, projectId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expense_settle);
        // Message mode reads a different set of extras, so fields of the other mode stay null or
        // false.
        msgMode = getIntent().getBooleanExtra(EXTRA_MSG, false);
        if (!msgMode) {
            expenseCharge = getIntent().getParcelableExtra(EXTRA_EXPENSE_CHARGE);
            projectId = getIntent().getStringExtra(EXTRA_P_ID);
        } else {
            chargeId = getIntent().getStringExtra(EXTRA_CHARGE_ID);
            chargeCid = getIntent().getStringExtra(EXTRA_CID);
            isProject = getIntent().getBooleanExtra(EXTRA_PROJECT, false);
        }
        initViews();
        // Priority order: a passed charge wins over a project id, which wins over message mode;
        // with none usable the page shows an error toast and closes.
        if (expenseCharge != null) {
            showExpenseCharge();
        } else if (!TextUtils.isEmpty(projectId)) {
            loadProjectCharges();
        } else if (msgMode && chargeId != null) {
            loadExtraMsg();
        } else {
            showToast("数据异常,请重试");
            finish();
        }
    }

    /**
     * The whole charge money becomes the baseline, and the charge's pay fund is passed on so the
     * picker can preselect it.
     */
    private void showExpenseCharge() {
        totalMoney = expenseCharge.getMoney();
        moneyInput.setText(AppUtils.formatMoney(totalMoney));
        // Moves the cursor after the formatted amount so further typing appends.
        moneyInput.setSelection(moneyInput.length());
        updateHintText();
        loadFundAccounts(expenseCharge.getPayFund());
        initSettleDate();
    }

    /**
     * Charges are queried off the main thread, and results arrive back through workerSThreadChange
     * before views are touched.
     */
    private void loadProjectCharges() {
        DaoManager2 daoManager2 = DaoManager2.getInstance();
        addSubscription(daoManager2.getExpenseChargeDao()
                .queryExpenseChargesByUser(this, projectId)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<ExpenseCharge>>() {
                    @Override
                    public void accept(List<ExpenseCharge> expenseCharges) throws Exception {
                        // A null or empty list is treated like a failed query: toast and finish.
                        if (expenseCharges != null && expenseCharges.size() > 0) {
                            ExpenseSettleActivity.this.expenseCharges = expenseCharges;
                            for (ExpenseCharge ec : ExpenseSettleActivity.this.expenseCharges) {
                                // totalMoney starts from the field default of 0 and accumulates,
                                // e.g. charges of 30 and 20.5 give a baseline of 50.5.
                                totalMoney += ec.getMoney();
                            }
                            moneyInput.setText(AppUtils.formatMoney(totalMoney));
                            moneyInput.setSelection(moneyInput.length());
                            updateHintText();
                            // Only the first charge's pay fund is used to preselect an account for
                            // the whole project.
                            loadFundAccounts(ExpenseSettleActivity.this.expenseCharges.get(0)
                                    .getPayFund());
                            initSettleDate();
                        } else {
                            showToast("获取项目错误");
                            finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("load project charges failed ", throwable);
                        showToast("获取项目错误");
                        finish();
                    }
                }));
    }

    /**
     * Defaults the settle date to today truncated to the day. The month is written without padding
     * while the day gets a leading zero, so day 7 shows as "07".
     */
    private void initSettleDate() {
        Calendar calendar = Calendar.getInstance();
        DateUtils.truncateToDay(calendar);
        TextView settleDate = (TextView) findViewById(R.id.tv_settle_date);
        int d = calendar.get(Calendar.DAY_OF_MONTH);
        settleDate.setText(new StringBuilder().append(calendar.get(Calendar.YEAR)).append("-")
                .append(calendar.get(Calendar.MONTH) + 1).append(d < 10 ? "-0" : "-").append(d)
                .toString());
        settleCalendar = calendar;
    }

    /**
     * Two chained queries. The user charge is fetched by chargeId, then its chargeCid is resolved
     * either to a project or to expense items in the charge's book. The final value is handled as
     * an untyped Object.
     */
    private void loadExtraMsg() {
        final DaoManager2 daoManager2 = DaoManager2.getInstance();
        Single<Optional<UserCharge>> chargeSingle = daoManager2.getUserChargeDao().queryChargeById(this,
                chargeId);
        addSubscription(chargeSingle
                .flatMap(new Function<Optional<UserCharge>,
                        SingleSource<?>>() {
                    @Override
                    public SingleSource<?> apply(Optional<UserCharge>
                                                             userChargeOptional) throws
                            Exception {
                        // A missing user charge is thrown as NoDataException so it reaches the
                        // error consumer, which shows a toast and closes the page.
                        if (userChargeOptional.isPresent()) {
                            userCharge = userChargeOptional.get();
                            if (isProject) {
                                return daoManager2.getExpenseProjectDao().queryExpenseProjectById(asContext(),
                                        chargeCid);
                            } else {
                                return daoManager2.getExpenseChargeDao().queryExpenseItems(asContext(), chargeCid,
                                        userCharge.getBooksId());
                            }
                        } else {
                            throw new NoDataException("get usercharge null");
                        }
                    }
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        // Only a present Optional produces a display. Any other result type or an
                        // empty Optional falls through to the error toast and finish.
                        if (o instanceof Optional) {
                            @SuppressWarnings("unchecked") Optional<?> optional = (Optional<?>) o;
                            if (optional.isPresent()) {
                                String typeName = null;
                                Object typeSource = optional.get();
                                // The name comes from a project or from expense item data; any
                                // other payload leaves typeName null and the type label is set to
                                // null.
                                if (typeSource instanceof ExpenseProject) {
                                    typeName = ((ExpenseProject) typeSource).getpName();
                                } else if (typeSource instanceof EChargeItemData) {
                                    typeName = ((EChargeItemData) typeSource).name;
                                }
                                showExtraInfo(typeName);
                                return;
                            }
                        }
                        showToast("数据异常,请重试");
                        finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("load extra msg failed ", throwable);
                        showToast("数据异常,请重试");
                        finish();
                    }
                }));
    }

    private void showExtraInfo(String typeName) {
        // A bill id equal to "25" selects the income wording for the labels; any other bill id
        // gets the loss wording.
        boolean income = "25".equals(userCharge.getBillId());
        ((TextView) findViewById(R.id.tv_expense_title)).setText(isProject ? "报销项目" : "报销类型");
        ((TextView) findViewById(R.id.tv_expense_type)).setText(typeName);

        TextView extraType = (TextView) findViewById(R.id.tv_extra_type);
        TextView extraName = (TextView) findViewById(R.id.tv_extra_name);
        TextView extraMoney = (TextView) findViewById(R.id.tv_extra_money);
        extraType.setText(income ? "补贴收入" : "坏账损失");
        extraName.setText(income ? "补贴金额" : "坏账金额");
        extraMoney.setText(AppUtils.formatMoneyWithSeparator(userCharge.getMoney()));

        JZImageView fundIcon = (JZImageView) findViewById(R.id.iv_fund);
        TextView fundName = (TextView) findViewById(R.id.tv_fund);
        TextView settleDate = (TextView) findViewById(R.id.tv_settle_date);
        FundAccount fundAccount = userCharge.getFundAccount();
        String iconName = fundAccount.getIcon();
        int defColor = AppUtils.getThemeColor(this, R.color.skin_color_text_primary);
        // With a skin applied the icon is tinted through an image state, otherwise only the icon
        // name is set; both texts get the same theme color.
        if (SkinManager.getInstance().isSkinApplied()) {
            fundIcon.setImageState(new JZImageView.ImageStateBuilder().setIcon(iconName).setColor(defColor));
        } else
            fundIcon.setImageName(iconName);
        fundName.setTextColor(defColor);
        settleDate.setTextColor(defColor);
        fundName.setText(fundAccount.getAccountName());
        settleDate.setText(DateUtils.formatDate(userCharge.getDate()));
    }

    /**
     * Recomputes the extra shown under the input. A trailing "." is dropped before parsing. With
     * total 100, "120." gives +20 and the income template; "80" gives -20, shown as 20 with the
     * loss template. Empty input gives 0 and the income template.
     */
    private void updateHintText() {
        TextView hintText = (TextView) findViewById(R.id.tv_hint_extra);
        String inputText = moneyInput.getText().toString();
        double extraMoney = 0;
        if (!TextUtils.isEmpty(inputText)) {
            if (inputText.endsWith(".")) {
                inputText = inputText.substring(0, inputText.length() - 1);
            }
            double inputMoney = Double.valueOf(inputText);
            extraMoney = inputMoney - totalMoney;
        }
        hintText.setText(AppUtils.createHighlightedArgs(this, extraMoney < 0 ? "待报销%s元，坏账损失%s元" :
                "待报销%s元，补贴收入%s元", new Object[]{AppUtils.formatMoney(totalMoney), AppUtils.formatMoney
                (Math.abs(extraMoney))}));
    }

    /**
     * Loads the current user's visible accounts and hands them to the picker together with
     * payFund, which the picker receives as the account to preselect.
     */
    private void loadFundAccounts(final FundAccount payFund) {
        DaoManager2 daoManager2 = DaoManager2.getInstance();
        addSubscription(daoManager2.getFundAccountDao()
                .listVisibleAccounts(getApplicationContext(), JZApp.getCurrentUser().getUserId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> fundAccounts) {
                        fundPicker.setAccounts(fundAccounts, payFund);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        new Logger2().d("loadFundAccount failed ->", throwable);
                        showToast("读取数据失败！");
                    }
                }));
    }

    /**
     * Must run before any loader, since showExpenseCharge and the project callback write into
     * moneyInput and fundPicker created here.
     */
    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (msgMode) {
            toolbar.setTitle("报销损益");
        }
        if (isStatusBarTintEnabled()) {
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }
        setSupportActionBar(toolbar);
        // Editable modes hide the message rows and wire clicks, the picker and the money input.
        // Message mode hides the input row, the arrow icons and the submit button.
        if (!msgMode) {
            findViewById(R.id.ll_type).setVisibility(View.GONE);
            findViewById(R.id.ll_extra_type).setVisibility(View.GONE);
            findViewById(R.id.ll_extra_moeny).setVisibility(View.GONE);
            findViewById(R.id.ll_settle_fund).setOnClickListener(this);
            findViewById(R.id.ll_settle_date).setOnClickListener(this);
            findViewById(R.id.btn_next).setOnClickListener(this);
            fundPicker = new FundAccountDialog(this, this);
            moneyInput = (EditText) findViewById(R.id.et_money);
            // The decimal filter limits what can be typed, which updateHintText and submitSettle
            // rely on when they call Double.valueOf.
            InputFilter[] filters = {new DecimalInputFilter()};
            moneyInput.setFilters(filters);
            moneyInput.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    updateHintText();
                }
            });
        } else {
            findViewById(R.id.ll_type).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_extra_type).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_extra_moeny).setVisibility(View.VISIBLE);
            findViewById(R.id.rl_ec_money).setVisibility(View.GONE);
            findViewById(R.id.icon2).setVisibility(View.GONE);
            findViewById(R.id.icon3).setVisibility(View.GONE);
            findViewById(R.id.btn_next).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isStatusBarTintEnabled() {
        // Status-bar tinting, and the toolbar padding it needs, applies only above KitKat.
        return super.isStatusBarTintEnabled() && Build.VERSION.SDK_INT > Build.VERSION_CODES
                .KITKAT;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_settle_fund:
                fundPicker.show();
                break;
            case R.id.ll_settle_date:
                // The date dialog is created lazily once and reused. Its title and button
                // visibility are reset on every show.
                if (datePicker == null) {
                    datePicker = new DatePickerDialog(this, this);
                }
                datePicker.setTitle("支出日期");
                datePicker.findViewById(R.id.close).setVisibility(View.VISIBLE);
                datePicker.findViewById(R.id.clear).setVisibility(View.GONE);
                datePicker.show();
                break;
            case R.id.btn_next:
                submitSettle();
                break;
        }
    }

    /**
     * Parses the amount the same way as updateHintText. The extra is inputMoney minus totalMoney,
     * e.g. 95 against 100 passes -5. The settle date is stamped before the DAO call.
     */
    private void submitSettle() {
        // 计算差额
        String inputText = moneyInput.getText().toString();
        if (TextUtils.isEmpty(inputText)) {
            showToast("请输入报销金额");
            return;
        }
        if (inputText.endsWith(".")) {
            inputText = inputText.substring(0, inputText.length() - 1);
        }
        double inputMoney = Double.valueOf(inputText);
        double extraMoney = inputMoney - totalMoney;
        if (expenseCharge != null) {
            expenseCharge.setSettleDate(settleCalendar.getTime());
        } else if (expenseCharges != null) {
            for (ExpenseCharge ec : expenseCharges) {
                ec.setSettleDate(settleCalendar.getTime());
            }
        }
        DaoManager2 daoManager2 = DaoManager2.getInstance();
        Single<Integer> chargeSingle = null;
        if (expenseCharge != null) {
            chargeSingle = daoManager2.getExpenseChargeDao().settleExpenseCharge(this,
                    expenseCharge, extraMoney);
        } else if (expenseCharges != null) {
            chargeSingle = daoManager2.getExpenseChargeDao().updateExpenseCharges(this,
                    expenseCharges, extraMoney);
        }
        // No charge and no charge list means there is nothing to settle, so the click is ignored.
        if (chargeSingle == null) {
            return;
        }
        addSubscription(chargeSingle
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        // Only a positive count closes the page after posting the project event
                        // and scheduling a delayed sync. A count of zero leaves the page open with
                        // no message.
                        if (integer > 0) {
                            showToast("结清完成");
                            JZApp.getEBus().post(new ProjectParam(4));
                            // do Sync
                            JZApp.doDelaySync();
                            // 结束页面
                            finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("settle expense failed", throwable);
                        showToast("保存出错了!");
                    }
                }));
    }

    @Override
    public void onAccountSelected(FundAccount fundAccount) {
        // A null selection falls back to the first account when the picker has any, so a settle
        // fund is chosen whenever accounts exist.
        if (fundAccount == null) {
            if (fundPicker.getCount() > 0) {
                fundPicker.selectPosition(0);
            }
        } else {
            // 设置结清账户
            if (expenseCharge != null) {
                expenseCharge.setSettleFund(fundAccount);
            } else if (expenseCharges != null) {
                for (ExpenseCharge ec : expenseCharges) {
                    ec.setSettleFund(fundAccount);
                }
            }
            JZImageView fundIcon = (JZImageView) findViewById(R.id.iv_fund);
            TextView fundName = (TextView) findViewById(R.id.tv_fund);
            String iconUrl = fundAccount.getIcon();
            if (SkinManager.getInstance().isSkinApplied()) {
                fundIcon.setImageState(new JZImageView.ImageStateBuilder().setIcon(iconUrl)
                        .setColor(AppUtils.getThemeColor(this, R.color.skin_color_text_second)));
            } else {
                fundIcon.setImageName(iconUrl);
            }
            fundName.setText(fundAccount.getAccountName());
        }
    }

    @Override
    public void onDateSelected(int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is passed straight to Calendar.set, so it is zero-based, which is why the
        // label adds 1.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, monthOfYear, dayOfMonth);
        DateUtils.truncateToDay(calendar);

        Calendar now = Calendar.getInstance();
        DateUtils.truncateToDay(now);
        // Both sides are truncated to the day, so today is allowed and only later days are
        // rejected.
        if (calendar.getTime().after(now.getTime())) {//不支持未来日期
            showToast("不支持未来日期报销");
            return;
        }
        // The settle date may not precede the pay date. In project mode only the first charge's
        // pay date is checked.
        Date date = (expenseCharges != null ? expenseCharges.get(0) : expenseCharge).getPayDate();
        Calendar payCalendar = Calendar.getInstance();
        payCalendar.setTime(date);
        DateUtils.truncateToDay(payCalendar);
        if (calendar.getTime().before(payCalendar.getTime())) {
            showToast("结算日不能小于报销日");
            return;
        }
        TextView settleDate = (TextView) findViewById(R.id.tv_settle_date);
        settleDate.setText(new StringBuilder().append(year).append("-").append(monthOfYear + 1)
                .append(dayOfMonth < 10 ? "-0" : "-").append(dayOfMonth).toString());
        // The label and settleCalendar change only after both checks pass, so a rejected date
        // leaves the previous choice in place.
        settleCalendar = calendar;
    }
}
