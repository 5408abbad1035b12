/*
 * Creates a new spending budget or edits an existing one, depending on whether the intent carries
 * a budget id, and keeps one Budget object as the working copy that every handler updates. Input
 * from the money and ratio fields, the auto-renew and reminder switches, the category picker
 * result and the cycle and settlement-date pickers flows into that object; the picker callbacks
 * turn a chosen weekday, day of month or day of year into the budget's start and end dates. On
 * save the amount and reminder money are validated, then database queries check the budget against
 * others of the same cycle: one total budget per cycle, no category shared by overlapping category
 * budgets, and category sums not above the total. The budget is written only when those checks
 * pass, or after the user raises the total through a dialog. Each database step runs as an RxJava
 * stream, and the next step starts from its subscriber callback, so checks and writes happen in
 * sequence.
 */
package com.lormevio.accounting.jz.budget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Switch;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.dialog.BudgetCycleDialog;
import com.lormevio.accounting.dialog.TwoButtonDialog;
import com.lormevio.accounting.dialog.WeekMonthPickerDialog;
import com.lormevio.accounting.dialog.YearPickerDialog;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.event.BudgetSelectEvent;
import com.lormevio.accounting.service.BudgetDao;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.MainFragment;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class AddBudgetActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, WeekMonthPickerDialog.OnWeekMonthPickListener, YearPickerDialog.OnYearPickListener, BudgetCycleDialog.OnCycleSelectedListener {

    /**
     * Request code for the category picker started from the bill-type row; onActivityResult
     * accepts a result only when it carries this code together with RESULT_OK.
     */
    public static final int REQUEST_CODE = 2;

    private static final String EXTRA_BUDGET_ID = "PARAM_BUDGET_ID";

    /**
     * Bill-type value for a total budget covering every expense category; any other value is a
     * comma-separated list of category ids, and isAllBillType compares against this exact string.
     */
    private static final String ALL_BILL_TYPE = "all";

    /**
     * Builds the intent for edit mode: onCreate treats a non-empty PARAM_BUDGET_ID extra as an
     * existing budget to load instead of creating a new one.
     */
    public static Intent newEditIntent(Context context,String budgetId){
        Intent intent = new Intent(context,AddBudgetActivity.class);
        intent.putExtra("PARAM_BUDGET_ID",budgetId);
        return intent;
    }

    /**
     * Builds an intent that preselects categories: onCreate sorts the comma-separated ids in
     * PARAM_BILL_TYPE_LIST and shows them, replacing the all-categories default.
     */
    public static Intent newBillTypeIntent(Context context,String billType){
        Intent intent = new Intent(context,AddBudgetActivity.class);
        intent.putExtra("PARAM_BILL_TYPE_LIST",billType);
        return intent;
    }

    private View rootView;

    /**
     * The working budget that every handler writes into and saveBudgetToDb persists; in edit mode
     * it is assigned when loadBudget's query returns.
     */
    private Budget budget;

    private BudgetCycleDialog cycleDialog;

    /**
     * The week, month and year pickers are created on first use in showSettlementDatePicker and
     * reused afterwards, so refreshCycleViews only positions the ones that already exist.
     */
    private WeekMonthPickerDialog weekPicker;
    private WeekMonthPickerDialog monthPicker;
    private YearPickerDialog yearPicker;

    /**
     * isAutoUse and isRemind mirror the two switches, so onCheckedChanged can tell from the old
     * state whether a toggle turned a feature on or off.
     */
    private boolean isAutoUse;
    private boolean isRemind;
    private boolean isEditMode;

    /**
     * True only while onCycleSelected refreshes the views, so a new budget takes the cycle's
     * default settlement date then and keeps the chosen date otherwise.
     */
    private boolean cycleJustChosen;

    /**
     * Set when the user cancels turning auto-renew off; the switch is then checked again from
     * code, and this flag keeps that second change event from reopening the confirmation dialog.
     * onCheckedChanged clears it right after.
     */
    private boolean autoUseNoticeShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_budget);

        String budgetId = getIntent().getStringExtra("PARAM_BUDGET_ID");
        // An empty or absent id means a new budget; this flag also decides the title, whether
        // delete is shown, which save checks run and where a successful save navigates.
        isEditMode = !TextUtils.isEmpty(budgetId);

        // Must run before setDefaultValues or loadBudget, because it assigns rootView, which every
        // later view lookup uses.
        initViews();

        if(!isEditMode){
            setTitle("添加预算");
            // A new budget gets its defaults here: every expense category, auto-renew on, reminder
            // on, and a month-end settlement date. The switches are set to match these defaults in
            // setDefaultValues.
            budget = new Budget(UUID.randomUUID().toString());
            budget.setUserId(JZApp.getCurrentUser().getUserId());
            budget.setBooksType(JZApp.getCurrentUser().getUserExtra().getCurBooksType());
            budget.setOperationType(0);
            budget.setHasRemind(0);
            budget.setBillType(ALL_BILL_TYPE);
            budget.setState(1);
            budget.setRemind(1);
            budget.setIsLastDay(1);

            // setDefaultValues ends by calling onCycleSelected(1), which makes the cycle monthly
            // and computes the first start and end dates, so the new budget has dates before any
            // picker is opened.
            setDefaultValues();
        }else{
            setTitle("编辑预算");
            // Loading is asynchronous; the form is filled in when the query returns, and the
            // screen closes if no budget has this id.
            loadBudget(budgetId);
        }

        String billType = getIntent().getStringExtra("PARAM_BILL_TYPE_LIST");

        // Categories passed in the intent are sorted into one order before display and storage, so
        // the same set always yields the same string.
        if(!TextUtils.isEmpty(billType)){
            String sortedBillType = sortBillTypes(billType);
            if(!TextUtils.isEmpty(sortedBillType)){
                showBillTypes(sortedBillType);
            }
        }
    }

    /**
     * Fills a new budget's form with hints rather than text: the money and ratio hints, 3000 and
     * 10, are the amounts saveBudget falls back to if the user types nothing.
     */
    private void setDefaultValues() {
        EditText budgetMoneyEdit = ViewCache.findCachedView(rootView, R.id.budget_money);
        EditText budgetRatioEdit = ViewCache.findCachedView(rootView, R.id.budget_ratio);
        budgetMoneyEdit.setHint(String.valueOf(3000));
        budgetRatioEdit.setHint(String.valueOf(10));
        updateRemindHint(budgetMoneyEdit, budgetRatioEdit);

        TextView billTypeText = ViewCache.findCachedView(rootView, R.id.bill_type);
        billTypeText.setText("所有支出类别");

        Switch autoUseSwitch = (Switch) ViewCache.findCachedView(rootView, R.id.automate_use);
        Switch remindSwitch = (Switch) ViewCache.findCachedView(rootView, R.id.budget_remind);
        autoUseSwitch.setChecked(true, false);
        isAutoUse = true;
        remindSwitch.setChecked(true, false);
        isRemind = true;

        // Cycle 1 is monthly; because onCycleSelected sets cycleJustChosen, refreshCycleViews
        // picks the last day of the month as the settlement date.
        onCycleSelected(1);
    }

    /**
     * Computes the reminder amount from the two hints, not the typed text, e.g. hints 3000 and 10
     * give 3000 * 10 / 100 = 300. Both hints must parse as numbers, otherwise Double.valueOf
     * throws.
     */
    private void updateRemindHint(EditText moneyText, EditText ratioText) {
        double money = Double.valueOf(moneyText.getHint().toString());
        double ratio = Double.valueOf(ratioText.getHint().toString());
        double remindMoney = money * ratio / 100d;
        String body = AppUtils.formatMoneyWithSeparator(remindMoney);
        TextView remindMoneyText = ViewCache.findCachedView(rootView, R.id.tv_remind_money);
        remindMoneyText.setText(AppUtils.createHighlightedText(this, "当预算金额剩余%s元时，即会提醒您哦", body));
    }

    private void initViews() {
        // rootView is the container every ViewCache lookup in this class searches, so it has to be
        // assigned before any of them.
        rootView = findViewById(R.id.add_or_edit_budget);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // When the status bar is tinted, top padding equal to its height keeps the toolbar content
        // below it.
        if (isStatusBarTintEnabled()) {
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }
        setSupportActionBar(toolbar);

        Switch autoUseSwitch = (Switch) ViewCache.findCachedView(rootView, R.id.automate_use);
        autoUseSwitch.setOnCheckedChangeListener(this);
        Switch remindSwitch = (Switch) ViewCache.findCachedView(rootView, R.id.budget_remind);
        remindSwitch.setOnCheckedChangeListener(this);

        TextView bookType = (TextView) ViewCache.findCachedView(rootView, R.id.book_type);
        bookType.setText(JZApp.getCurrentUser().getUserExtra().getCurBooksType().getName());

        cycleDialog = new BudgetCycleDialog(this, this);
        final EditText money = ViewCache.findCachedView(rootView, R.id.budget_money);
        final EditText ratio = ViewCache.findCachedView(rootView, R.id.budget_ratio);
        // Recomputes the reminder line on every money edit as typed money times the ratio
        // percentage, taking the ratio from its text when present and from its hint otherwise.
        money.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                AppUtils.limitDecimalInput(money, s, 2);

                double money = 0;
                double ratioNum = 0;

                // Empty money text leaves both factors at 0, so the line shows 0; unparseable
                // money text is caught and also counts as 0. Example: text 2000 with ratio hint 10
                // gives 2000 * 0.1 = 200.
                if (s.toString().length() > 0) {
                    try {
                        money = Double.valueOf(s.toString());
                    } catch (Exception e) {

                    }

                    if (TextUtils.isEmpty(ratio.getText().toString())) {
                        ratioNum = Double.valueOf(ratio.getHint().toString()) / 100d;
                    } else {
                        try {
                            ratioNum = Double.valueOf(ratio.getText().toString()) / 100d;
                        } catch (Exception e) {

                        }
                    }
                }

                TextView textView = ViewCache.findCachedView(rootView, R.id.tv_remind_money);
                String remindAmount = AppUtils.formatMoneyWithSeparator(money * ratioNum);
                textView.setText(AppUtils.createHighlightedText(asContext(), "当预算金额剩余%s元时，即会提醒您哦", remindAmount));
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the field sets the hint to 0.00; since saveBudget falls back to the
                // hint for empty text, a cleared amount is then rejected as zero instead of
                // reverting to the earlier hint.
                if (TextUtils.isEmpty(s.toString())) {
                    money.setHint("0.00");
                    TextView textView = ViewCache.findCachedView(rootView, R.id.tv_remind_money);
                    textView.setText("当预算金额剩余0.00元时，即会提醒您哦！");
                }
            }
        });
        // Same recomputation for ratio edits, with the money taken from its text, or from its hint
        // when the text is empty.
        ratio.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                AppUtils.limitDecimalInput(ratio, s, 2);

                if (s.length() > 0) {
                    // A lone leading dot cannot be parsed yet, so the reminder line is left as it
                    // was until more is typed.
                    if (s.charAt(0) == '.') {
                        return;
                    }
                    // Drops one of two trailing dots before parsing, e.g. 12.. is read as 12. and
                    // parses to 12.
                    if (s.length() > 2 && s.charAt(s.length() - 2) == '.' && s.charAt(s.length() - 1) == '.') {
                        s = s.subSequence(0, s.length() - 1);
                    }
                    // A percentage of 100 or more is refused: the field is reset to the characters
                    // before the edit position and the cursor moved to the end, e.g. typing 0
                    // after 10 gives 100 with start 2, leaving 10.
                    if (Double.valueOf(s.toString()) >= 100) {
                        showToast("预算百分比不能超过100%哦");
                        ratio.setText(s.subSequence(0, start));
                        ratio.setSelection(ratio.length());
                        return;
                    }
                }

                double moneyNum = 0;
                double ratioNum = 0;
                if (s.toString().length() > 0) {
                    ratioNum = Double.valueOf(s.toString()) / 100d;
                    if (TextUtils.isEmpty(money.getText().toString())) {
                        moneyNum = Double.valueOf(money.getHint().toString());
                    } else {
                        moneyNum = Double.valueOf(money.getText().toString());
                    }
                }
                TextView textView = ViewCache.findCachedView(rootView, R.id.tv_remind_money);
                String remindAmount = AppUtils.formatMoneyWithSeparator(moneyNum * ratioNum);
                textView.setText(AppUtils.createHighlightedText(asContext(), "当预算金额剩余%s元时，即会提醒您哦", remindAmount));
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A cleared ratio gets hint 0.0, which saveBudget rejects while the reminder is
                // on.
                if (TextUtils.isEmpty(s.toString())) {
                    ratio.setHint("0.0");
                    TextView textView = ViewCache.findCachedView(rootView, R.id.tv_remind_money);
                    textView.setText("当预算金额剩余0.00元时，即会提醒您哦！");
                }
            }
        });

        ViewCache.findCachedView(rootView, R.id.rl_ratio).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.rl_cycle).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.save_budget).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.rl_bill_type).setOnClickListener(this);
        ViewCache.findCachedView(rootView,R.id.delete_budget).setOnClickListener(this);
        ViewCache.findCachedView(rootView,R.id.rl_settlement_date).setOnClickListener(this);

        // Delete is offered only for an existing budget.
        ViewCache.findCachedView(rootView,R.id.delete_budget).setVisibility(isEditMode ? View.VISIBLE:View.GONE);
    }

    /**
     * The dialog cannot be cancelled by back or outside touch, so one of the two buttons always
     * runs and leaves isAutoUse and the budget state matching the switch.
     */
    private void showAutoUseOffDialog() {
        TwoButtonDialog dialog = new TwoButtonDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage("您确认关闭预算自动续用功\n能，设置此预算仅用一次？");
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isAutoUse = false;
                // State 0 marks a budget used only once; state 1, restored on cancel, marks it as
                // renewing.
                budget.setState(0);
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isAutoUse = true;
                // Set before setChecked because re-checking the switch fires onCheckedChanged with
                // isAutoUse already true; there the flag skips this dialog and is then cleared.
                autoUseNoticeShown = true;
                budget.setState(1);
                Switch autoUseSwitch = (Switch) ViewCache.findCachedView(rootView, R.id.automate_use);
                autoUseSwitch.setChecked(true);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Deletion runs only on confirm; deleteBudget then decides where to go from the budgets that
     * remain.
     */
    private void showDeleteDialog() {
        final TwoButtonDialog dialog = new TwoButtonDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage("您确定要删除此预算吗");
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteBudget(budget);
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Reads the budget and fills the form from it. Amount and ratio go into hints, not text, so
     * saveBudget keeps the stored values unless the user types new ones.
     */
    private void loadBudget(String budgetId) {
        addSubscription(DaoManager2.getInstance().getBudgetDao()
                .queryBudgetById(this, budgetId)
                .compose(JZApp.<Optional<Budget>>workerSThreadChange())
                .subscribe(new Consumer<Optional<Budget>>() {
                    @Override
                    public void accept(Optional<Budget> budgetOptional) throws Exception {
                        if (!budgetOptional.isPresent()) {
                            logger.d("the budget is null");
                            finish();
                            return;
                        }

                        budget = budgetOptional.get();
                        // Operation type 1 marks this copy as an edit, against the 0 given to new
                        // budgets in onCreate.
                        budget.setOperationType(1);

                        EditText moneyEdit = ViewCache.findCachedView(rootView, R.id.budget_money);
                        EditText ratioEdit = ViewCache.findCachedView(rootView, R.id.budget_ratio);
                        Switch autoUseSwitch = (Switch) ViewCache.findCachedView(rootView, R.id.automate_use);
                        Switch remindSwitch = (Switch) ViewCache.findCachedView(rootView, R.id.budget_remind);

                        TextView cycleText = ViewCache.findCachedView(rootView, R.id.budget_cycle);
                        TextView settlementDateText = ViewCache.findCachedView(rootView, R.id.settlement_date);

                        autoUseSwitch.setChecked(budget.getState() == 1);
                        moneyEdit.setHint(AppUtils.formatMoney(budget.getBudgetMoney()));
                        if (budget.getRemind() == 1) {
                            remindSwitch.setChecked(true, false);
                            isRemind = true;
                            ViewCache.findCachedView(rootView, R.id.rl_ratio).setVisibility(View.VISIBLE);
                        } else {
                            remindSwitch.setChecked(false, false);
                            ViewCache.findCachedView(rootView, R.id.rl_ratio).setVisibility(View.GONE);
                        }
                        // The ratio is derived back from the stored amounts, e.g. reminder 300 of
                        // budget 3000 gives 300 / 3000 * 100, shown as 10.0.
                        ratioEdit.setHint(new DecimalFormat("0.0").format(budget.getRemindMoney() / budget.getBudgetMoney() * 100));

                        updateRemindHint(moneyEdit, ratioEdit);


                        // Type 0 is weekly, 1 monthly and any other value yearly; the cycle
                        // dialog's selection is set to match, so reopening it shows the stored
                        // cycle.
                        switch (budget.getType()) {
                            case 0:
                                cycleText.setText("每周");
                                settlementDateText.setText(weekDayName(budget.getEndDate()));
                                cycleDialog.setSelectedCycle(0);
                                break;
                            case 1:
                                cycleText.setText("每月");
                                settlementDateText.setText(monthDayText(budget.getEndDate()));
                                cycleDialog.setSelectedCycle(1);
                                break;
                            default:
                                cycleText.setText("每年");
                                settlementDateText.setText(yearDateText(budget.getEndDate()));
                                cycleDialog.setSelectedCycle(2);
                                break;
                        }

                        showBillTypes(budget.getBillType());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("getBudgetById failed ->", throwable);
                    }
                }));
    }

    /**
     * Stores the id string on the budget before showing it, so the label and the saved value stay
     * in step; an empty string changes neither.
     */
    private void showBillTypes(String billTypeId) {
        final TextView billTypeText = ViewCache.findCachedView(rootView, R.id.bill_type);
        if (!TextUtils.isEmpty(billTypeId)) {
            if (billTypeId.equals(ALL_BILL_TYPE)) {
                budget.setBillType(ALL_BILL_TYPE);
                billTypeText.setText("所有支出类型");
            } else {
                budget.setBillType(billTypeId);

                String[] ids = billTypeId.split(",");

                User user = JZApp.getCurrentUser();
                DaoManager2.getInstance().getUserBillTypeDao()
                        .loadBillTypesByKeys(this, user.getUserId(), user.getBooksType().getBooksId(), ids)
                        .compose(JZApp.<List<UserBillType>>workerSThreadChange())
                        .subscribe(new Consumer<List<UserBillType>>() {
                            @Override
                            public void accept(List<UserBillType> userBillTypes) throws Exception {

                                // Fewer than five loaded categories are listed by name, five or
                                // more are shown as a count, e.g. six give 6个类别.
                                if (userBillTypes.size() < 5) {
                                    StringBuilder builder = new StringBuilder();
                                    for (int i = 0; i < userBillTypes.size(); i++) {
                                        UserBillType billType = userBillTypes.get(i);
                                        builder.append(billType.getName());
                                        if (i < userBillTypes.size() - 1) {
                                            builder.append(",");
                                        }
                                    }

                                    billTypeText.setText(builder.toString());

                                } else {
                                    billTypeText.setText(userBillTypes.size() + "个类别");
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                logger.d("setBillTypeText failed ->", throwable);

                            }
                        });
            }
        }
    }

    private String weekDayName(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int day = c.get(Calendar.DAY_OF_WEEK);

        switch (day) {
            case Calendar.MONDAY:
                return "周一";
            case Calendar.TUESDAY:
                return "周二";
            case Calendar.WEDNESDAY:
                return "周三";
            case Calendar.THURSDAY:
                return "周四";
            case Calendar.FRIDAY:
                return "周五";
            case Calendar.SATURDAY:
                return "周六";
            case Calendar.SUNDAY:
                return "周日";
        }

        return null;
    }

    /**
     * Days 1 to 28 show as that day of the month; days 29 to 31 all show as the month's last day,
     * e.g. day 30 gives 每月最后一天.
     */
    private String monthDayText(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int day = c.get(Calendar.DATE);

        if (day <= 28) {
            return "每月" + day + "日";
        } else {
            return "每月最后一天";
        }
    }

    private String yearDateText(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Calendar.MONTH is zero-based, hence the + 1: month index 11 shows as 12月.
        return c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DATE) + "日";
    }

    /**
     * Validates and completes the budget before the database checks. The amount comes from the
     * typed text, or from the hint when the text is empty, and a zero amount stops the save with a
     * toast.
     */
    private void saveBudget() {
        EditText moneyEdit = (EditText) ViewCache.findCachedView(rootView, R.id.budget_money);
        EditText ratioEdit = (EditText) ViewCache.findCachedView(rootView, R.id.budget_ratio);
        String money = moneyEdit.getText().toString();
        String moneyHint = moneyEdit.getHint().toString();

        if (TextUtils.isEmpty(money)){
            if (Double.valueOf(moneyHint) == 0){
                showToast("请输入有效金额");
                return;
            }
            budget.setBudgetMoney(Double.valueOf(moneyHint));
        } else {
            double budgetMoney = Double.valueOf(money);
            if (budgetMoney == 0){
                showToast("请输入有效金额");
                return;
            }
            budget.setBudgetMoney(budgetMoney);
        }

        double ratio;
        // With the reminder on, the ratio likewise comes from text or hint, zero is refused, and
        // remindMoney = amount * ratio / 100, e.g. 2000 at 15 gives 300. With the reminder off,
        // remindMoney is 0.
        if (budget.getRemind() == 1) {
            String remindRatio = ratioEdit.getText().toString();
            if (TextUtils.isEmpty(remindRatio)) {
                ratio = Double.valueOf(ratioEdit.getHint().toString());
                if (ratio == 0) {
                    showToast("请输入正确的预算剩余占比");
                    return;
                }
                if (TextUtils.isEmpty(money)) {
                    budget.setRemindMoney(Double.valueOf(moneyHint) * ratio / 100);
                } else {
                    budget.setRemindMoney(Double.valueOf(money) * ratio / 100);
                }
            } else {
                ratio = Double.valueOf(remindRatio);
                if (ratio == 0) {
                    showToast("请输入正确的预算剩余占比");
                    return;
                }

                if (TextUtils.isEmpty(money)) {
                    budget.setRemindMoney(Double.valueOf(moneyHint) * ratio / 100);
                } else {
                    budget.setRemindMoney(Double.valueOf(money) * ratio / 100);
                }

            }
        } else {
            budget.setRemindMoney(0);
        }

        // Logs which cycle type is being saved; a type outside 0 to 2 is not logged.
        if(budget.getType() == 2){
            //年预算
            EventTracker.trackEvent(getApplicationContext(), "budget_cycle_year",
                    "自定义年结算日");
        }else if(budget.getType() == 1){
            //月预算
            EventTracker.trackEvent(getApplicationContext(), "budget_cycle_month",
                    "自定义月结算日");
        }else if(budget.getType() == 0){
            //周预算
            EventTracker.trackEvent(getApplicationContext(), "budget_cycle_week",
                   "自定义周结算日");
        }

        // Saving continues asynchronously in the add or modify checks, so this method returns
        // before the budget is written.
        submitBudget();
    }

    private void submitBudget() {
        if (!isEditMode) {
            checkBudgetForAdd();
        } else {
            checkBudgetForModify();
        }
    }

    /**
     * 判断两个预算是不是同一周期内的预算（first 为分类预算，second 为总预算）
     */
    private boolean isSameCycle(Budget first, Budget second) {
        if (first == null || second == null)
            return false;

        // Start and end are compared with Date.equals, so two cycles match only when both dates
        // are identical to the millisecond, not merely on the same day.
        return !isAllBillType(first) && isAllBillType(second) && first.getType() == second.getType() && first.getStartDate().equals(second.getStartDate()) && first.getEndDate().equals(second.getEndDate());
    }

    private void checkBudgetForAdd() {
        if(!ALL_BILL_TYPE.equals(budget.getBillType())){
            EventTracker.trackEvent(getApplicationContext(), "budget_add_part",
                    "添加分类预算");
        }

        final User user = JZApp.getCurrentUser();
        // The list from this query, keyed on the user, the current book and today's date, is what
        // every clash check below compares the new budget against.
        DaoManager2.getInstance().getBudgetDao()
                .queryBudgetsByTypeAndDate(this, user.getUserId(), user.getUserExtra().getCurBooksType(), new Date())
                .compose(JZApp.<List<Budget>>workerSThreadChange())
                .subscribe(new Consumer<List<Budget>>() {
                    @Override
                    public void accept(List<Budget> list) throws Exception {
                        if (list.size() > 0) {
                            // A new total budget is refused when any total of the same type
                            // overlaps it, with a message naming the cycle. Otherwise category
                            // budgets in exactly its cycle are summed, e.g. 600 and 500 against a
                            // new 1000 total give 1100, which opens the mismatch dialog.
                            if (isAllBillType(budget)) {

                                double sum = 0;

                                for (Budget modifyBudget : list) {
                                    if (isAllBillType(modifyBudget)) {
                                        if (isOverlapping(budget, modifyBudget)) {
                                            if (budget.getType() == 0) {
                                                showToast("每周只能添加一条总预算哦");
                                                return;
                                            } else if (budget.getType() == 1) {
                                                showToast("每月只能添加一条总预算哦");
                                                return;
                                            } else {
                                                showToast("每年只能添加一条总预算哦");
                                                return;
                                            }
                                        }
                                    } else {
                                        if (isSameCycle(modifyBudget, budget)) {
                                            sum += modifyBudget.getBudgetMoney();
                                        }
                                    }
                                }

                                if (sum > budget.getBudgetMoney()) {
                                    showBudgetSumMismatch(sum, budget);
                                } else {
                                    saveBudgetToDb();
                                }
                            } else {
                                // A new category budget goes through the overlap,
                                // duplicate-category and category-sum checks.
                                checkBudgetOverlap(list);
                            }
                        } else {
                            //直接插入到数据库
                            saveBudgetToDb();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("getBudgetBetweenDate failed ->", throwable);
                        showToast("添加失败");
                    }
                });
    }

    private boolean isOverlapping(Budget budget, Budget modifyBudget) {
        // Budgets of different types never overlap. After ordering so the first starts no later,
        // they overlap when the second starts within the first, ends included, e.g. days 1 to 31
        // and 31 to 60 overlap because 31 lies in 1..31.
        if (budget.getType() == modifyBudget.getType()) {
            if (budget.getStartDate().getTime() > modifyBudget.getStartDate().getTime()) {
                // Swapping only reorders the local parameter references; the callers' objects are
                // untouched.
                Budget temp = budget;
                budget = modifyBudget;
                modifyBudget = temp;
            }

            Date oldStart = budget.getStartDate();
            Date oldEnd = budget.getEndDate();

            Date newStart = modifyBudget.getStartDate();
            Date newEnd = modifyBudget.getEndDate();

            if (newStart.getTime() >= oldStart.getTime() && newStart.getTime() <= oldEnd.getTime()) {
                return true;
            } else if (oldEnd.getTime() >= newStart.getTime() && oldEnd.getTime() <= newEnd.getTime()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Used for a category budget. It keeps the listed budgets that overlap it, skipping its own id
     * so an edited budget does not clash with its stored copy, then either reports shared
     * categories or checks the category sum against the cycle's total.
     */
    private void checkBudgetOverlap(List<Budget> list) {
        List<Budget> overlappingBudgets = new ArrayList<>();
        for (Budget item : list) {

            if (isOverlapping(item, budget) && !item.getBudgetId().equals(budget.getBudgetId())) {
                overlappingBudgets.add(item);
            }
        }

        if (overlappingBudgets.size() > 0) {

            Set<String> billTypeSet = new HashSet<>();
            Set<String> duplicateBtSet = new HashSet<>();

            for (int i = 0; i < overlappingBudgets.size(); i++) {
                Budget overlappingBudget = overlappingBudgets.get(i);
                // Only category budgets contribute ids; an overlapping total budget is handled by
                // the sum check further down instead.
                if (!isAllBillType(overlappingBudget)) {
                    String[] ids = overlappingBudget.getBillType().split(",");
                    for (int j = 0; j < ids.length; j++) {
                        billTypeSet.add(ids[j]);
                    }
                }
            }

            // Any id present both in this budget and in an overlapping category budget is a
            // duplicate, e.g. 3,7 against stored 7,9 gives {7}.
            String[] billTypeIds = budget.getBillType().split(",");
            Object[] typeIds = billTypeSet.toArray();

            //求交集
            for (int i = 0; i < billTypeIds.length; i++) {
                for (int j = 0; j < typeIds.length; j++) {
                    String typeId = (String) typeIds[j];
                    if (billTypeIds[i].equals(typeId)) {
                        duplicateBtSet.add(typeId);
                    }
                }
            }

            if (duplicateBtSet.size() > 0) {
                // Shared categories block the save; the dialog names them and nothing is written
                // on this path.
                checkDuplicateBillTypes(duplicateBtSet);
            } else {
                Budget totalBudget = null;
                double totalMoney = 0;
                double sum = 0;
                for (Budget modifyBudget : overlappingBudgets) {
                    if (isAllBillType(modifyBudget)) {
                        // The total budget of exactly this cycle sets the ceiling; if the list
                        // holds several, the last one found wins.
                        if (isSameCycle(budget, modifyBudget)) {
                            totalBudget = modifyBudget;
                            totalMoney = modifyBudget.getBudgetMoney();
                        }
                    } else {
                        // Counts each category budget in this budget's cycle, wherever it sits in
                        // the list.
                        if (modifyBudget.getType() == budget.getType() && modifyBudget.getStartDate().equals(budget.getStartDate()) && modifyBudget.getEndDate().equals(budget.getEndDate())) {
                            sum += modifyBudget.getBudgetMoney();
                        }
                    }
                }

                // Without a same-cycle total of positive amount there is no ceiling and the budget
                // is saved. With one, this amount plus the other categories must fit, e.g. total
                // 1000, others 600, this 500: 1100 exceeds 1000 and the dialog opens with sum 600.
                if(totalMoney > 0){

                    if (sum + budget.getBudgetMoney() <= totalMoney) {
                        saveBudgetToDb();
                    }else {
                        showBudgetSumMismatch(sum, totalBudget);
                    }
                }else {
                    saveBudgetToDb();
                }
            }

        } else {
            saveBudgetToDb();
        }
    }

    private void checkDuplicateBillTypes(Set<String> duplicateBtSet) {
        // Loads names for the duplicate ids so the dialog can show them.
        String[] ids = duplicateBtSet.toArray(new String[duplicateBtSet.size()]);

        final User user = JZApp.getCurrentUser();

        DaoManager2.getInstance().getUserBillTypeDao().loadBillTypesByKeys(this, user.getUserId(), user.getBooksType().getBooksId(), ids)
                .compose(JZApp.<List<UserBillType>>workerSThreadChange())
                .subscribe(new Consumer<List<UserBillType>>() {
                    @Override
                    public void accept(List<UserBillType> userBillTypes) throws Exception {

                        // If no names come back, no dialog appears and the save ends without a
                        // message.
                        if (userBillTypes.size() > 0) {
                            showDuplicateCategoryDialog(userBillTypes);
                        }

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("getUserBillTypeById failed ->", throwable);

                    }
                });
    }

    private void showDuplicateCategoryDialog(List<UserBillType> btList) {
        final Dialog dialog = new Dialog(this, R.style.dialog2);
        dialog.setContentView(R.layout.view_budget_bt_repeat);

        TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);

        StringBuilder builder = new StringBuilder();
        // Names are joined by commas and the loop stops after the fourth. With more than four, the
        // comma after the fourth becomes 等, e.g. A,B,C,D,E gives A,B,C,D等; with exactly four, the
        // last comma becomes 和, giving A,B,C和D. Fewer than four stay a plain list.
        for (int i = 0; i < btList.size(); i++) {
            UserBillType bt = btList.get(i);
            builder.append(bt.getName());
            if (i < btList.size() - 1) {
                builder.append(",");
            }

            if(i == 3){

                if(builder.charAt(builder.length() - 1) == ','){
                    int idx = builder.lastIndexOf(",");
                    builder.replace(idx,idx + 1,"等");
                }else {
                    int idx = builder.lastIndexOf(",");
                    builder.replace(idx,idx + 1,"和");
                }

                break;
            }
        }

        dialogTitle.setText(String.format("同周期的分类预算不能重复哦，您已设置过%s分类了，换个类别吧！",builder.toString()));
        dialog.findViewById(R.id.know_already).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * old is the category sum and totalBudget the total that may be raised. For a total being
     * saved, the text shows the sum and the gap sum minus total; for a category budget it shows
     * sum plus this amount and the excess over the total, e.g. 600 + 500 - 1000 = 100.
     */
    private void showBudgetSumMismatch(final double old, final Budget totalBudget) {
        final Dialog dialog = new Dialog(AddBudgetActivity.this, R.style.dialog2);
        dialog.setContentView(R.layout.view_check_budget);

        TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);

        if (isAllBillType(budget)) {
            dialogTitle.setText("您设置的总预算金额低于各分类预算之和￥" + AppUtils.formatMoneyWithSeparator(old) + "。是否将低于的￥" + AppUtils.formatMoneyWithSeparator(Math.abs(old - totalBudget.getBudgetMoney())) + "计入总预算，或更改该分预算金额？");
        } else {
            dialogTitle.setText("您设置的各分类预算之和￥" + AppUtils.formatMoneyWithSeparator(budget.getBudgetMoney() + old) + "高于总预算金额。是否将高于的￥" + AppUtils.formatMoneyWithSeparator(Math.abs(budget.getBudgetMoney() + old - totalBudget.getBudgetMoney())) + "计入总预算，或更改该分预算金额？");
        }

        dialog.findViewById(R.id.modify_part).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing to change the categories opens the budget list only when the budget
                // being saved is a total; for a category budget the dialog just closes, leaving
                // this form to edit.
                if (isAllBillType(budget)) {
                    Intent intent = new Intent(AddBudgetActivity.this, BudgetActivity.class);
                    startActivity(intent);
                }
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.add_to_total).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Raises the total so everything fits: to the sum when a total is being saved, or
                // to sum plus this budget, e.g. 600 + 500 = 1100. updateBudget writes it and then
                // saves this budget.
                if (isAllBillType(budget)) {
                    totalBudget.setBudgetMoney(old);
                } else {
                    totalBudget.setBudgetMoney(old + budget.getBudgetMoney());
                }

                updateBudget(totalBudget);

                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Edits run two queries for today, zipped so both lists arrive together: the first, keyed by
     * date only, feeds the total-budget checks; the second, also given this budget's type, feeds
     * the category sums and overlap checks.
     */
    private void checkBudgetForModify() {
        final BudgetDao budgetDao = DaoManager2.getInstance().getBudgetDao();
        final User user = JZApp.getCurrentUser();
        final Date date = new Date();
        final String booksId = user.getBooksType().getBooksId();
        budgetDao.queryBudgetsByDate(this, user.getUserId(), booksId, date)
                .zipWith(budgetDao.queryBudgetsByDateAndPeriod(this, user.getUserId(), booksId, date, budget.getType()),
                        new BiFunction<List<Budget>, List<Budget>, List<List<Budget>>>() {
                            @Override
                            public List<List<Budget>> apply(List<Budget> dateBudgets, List<Budget> sameTypeBudgets) {
                                List<List<Budget>> list = new ArrayList<List<Budget>>();
                                list.add(dateBudgets);
                                list.add(sameTypeBudgets);
                                return list;
                            }
                        })
                .compose(JZApp.<List<List<Budget>>>workerSThreadChange())
                .subscribe(new Consumer<List<List<Budget>>>() {
                    @Override
                    public void accept(List<List<Budget>> lists) throws Exception {
                        List<Budget> totalBudgets = lists.get(0);
                        List<Budget> partBudgets = lists.get(1);

                        if (isAllBillType(budget)) {
                            if (totalBudgets.size() > 0) {
                                Budget weekTotal = null;
                                Budget monthTotal = null;
                                Budget yearTotal = null;
                                // Keeps one total per type, the last found; a different id of the
                                // same type blocks the edit, while the budget's own stored copy
                                // passes.
                                for (Budget item : totalBudgets) {
                                    if (isAllBillType(item)) {
                                        if (item.getType() == 0) {
                                            weekTotal = item;
                                        } else if (item.getType() == 1) {
                                            monthTotal = item;
                                        } else if (item.getType() == 2) {
                                            yearTotal = item;
                                        }
                                    }
                                }

                                if (weekTotal != null && budget.getType() == 0) {
                                    if (!weekTotal.getBudgetId().equals(budget.getBudgetId())) {
                                        showToast("每周只能添加一条总预算哦");
                                        return;
                                    }
                                }
                                if (monthTotal != null && budget.getType() == 1) {
                                    if (!monthTotal.getBudgetId().equals(budget.getBudgetId())) {
                                        showToast("每月只能添加一条总预算哦");
                                        return;
                                    }
                                }
                                if (yearTotal != null && budget.getType() == 2) {
                                    if (!yearTotal.getBudgetId().equals(budget.getBudgetId())) {
                                        showToast("每年只能添加一条总预算哦");
                                        return;
                                    }
                                }
                            }
                            if (partBudgets.size() > 0) {
                                double sum = 0;
                                for (Budget item : partBudgets) {
                                    if (!isAllBillType(item)) {
                                        if (isSameCycle(item, budget)) {
                                            sum += item.getBudgetMoney();
                                        }
                                    }
                                }

                                // A total may not drop below its cycle's category budgets, e.g.
                                // lowering it to 800 while categories add up to 900 opens the
                                // dialog.
                                if (sum > budget.getBudgetMoney()) {
                                    //弹框
                                    showBudgetSumMismatch(sum,budget);
                                } else {
                                    saveBudgetToDb();
                                }
                            } else {
                                saveBudgetToDb();
                            }
                        } else {
                            //和所有同周期的预算相比 要保证预算之和不能超过总预算 否则就要弹框
                            checkBudgetOverlap(partBudgets);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("checkModifyBudget failed ->", throwable);
                        showToast("修改失败");
                    }
                });

    }

    /**
     * The parameter shadows the field: it is the total raised in the mismatch dialog. Only after
     * that write succeeds is the current budget saved, so a failed write leaves the current budget
     * unsaved.
     */
    private void updateBudget(Budget budget) {
        DaoManager2.getInstance().getBudgetDao()
                .updateBudget(this, budget)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        showToast("修改总预算成功");
                        saveBudgetToDb();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("修改总预算失败");
                        logger.d("updateBudget failed->", throwable);
                    }
                });
    }

    /**
     * Calling equals on the budget's bill type means a budget must carry a non-null bill type
     * here, or the call throws.
     */
    private boolean isAllBillType(Budget budget) {
        return budget.getBillType().equals(ALL_BILL_TYPE);
    }

    /**
     * A count above 0 means the write took effect. A new budget opens the list, posts event 0 with
     * its id and closes this screen; an edit opens the detail screen and posts event 1 but keeps
     * this screen. A zero count or an error shows a failure toast.
     */
    private void saveBudgetToDb() {
        addSubscription(DaoManager2.getInstance().getBudgetDao()
                .insertBudget(getApplicationContext(), budget)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {

                        if (integer > 0) {
                            if (!isEditMode) {
                                startActivity(new Intent(AddBudgetActivity.this, BudgetActivity.class));
                                JZApp.getEBus().post(new BudgetSelectEvent(0,budget.getBudgetId()));
                                finish();
                            } else {
                                startActivity(new Intent(AddBudgetActivity.this, BudgetDetailActivity.class));
                                JZApp.getEBus().post(new BudgetSelectEvent(1,budget.getBudgetId()));
                            }
                        } else {
                            showToast("保存失败");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("保存失败");
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_cycle:
                // Syncs the dialog to the budget's current type before showing it, and does not
                // show it a second time if already open.
                cycleDialog.setSelectedCycle(budget.getType());
                if (!cycleDialog.isShowing()) {
                    cycleDialog.show();
                }
                break;

            case R.id.delete_budget:
                showDeleteDialog();
                break;

            case R.id.rl_bill_type:
                EventTracker.trackEvent(getApplicationContext(), "budget_pick_bill_type",
                        "预算-选择类别");
                // The current bill type and mode are passed along; the chosen ids come back
                // through onActivityResult under REQUEST_CODE.
                Intent intent = SelectBillTypeActivity.createIntent(this, budget.getBillType(), isEditMode);
                startActivityForResult(intent, REQUEST_CODE);

                break;

            case R.id.rl_settlement_date:
                showSettlementDatePicker();
                break;

            case R.id.save_budget:
                saveBudget();
                break;
        }
    }

    /**
     * Opens the picker for the cycle type, creating it once, then refreshCycleViews positions it
     * and recomputes dates from the stored end date. cycleJustChosen is false here, so the stored
     * settlement day is kept.
     */
    private void showSettlementDatePicker() {
        if (budget.getType() == 1) {
            if (monthPicker == null) {
                monthPicker = new WeekMonthPickerDialog(this, this, 1);
            }
            monthPicker.show();
        } else if (budget.getType() == 0) {
            if (weekPicker == null) {
                weekPicker = new WeekMonthPickerDialog(this, this, 0);
            }
            weekPicker.show();
        } else {
            if (yearPicker == null) {
                yearPicker = new YearPickerDialog(this, this);
            }
            yearPicker.show();
        }

        refreshCycleViews();
    }

    private void refreshCycleViews() {
        // A budget without an end date yet is treated as ending today.
        Date lastDate = budget.getEndDate() == null ? new Date() : budget.getEndDate();
        Calendar c = Calendar.getInstance();
        c.setTime(lastDate);

        TextView cycleText = ViewCache.findCachedView(rootView, R.id.budget_cycle);
        switch (budget.getType()) {
            case 0:
                int day = c.get(Calendar.DAY_OF_WEEK);
                // Converts Calendar's DAY_OF_WEEK, Sunday 1 to Saturday 7, into a Monday-based
                // index: Monday 2 gives (2 + 5) % 7 = 0 and Sunday 1 gives 6. onWeekSelected takes
                // that index plus one.
                int week = (day + 5) % 7;
                if (weekPicker != null) {
                    weekPicker.setDay(week);
                }
                //handle the UI
                onWeekSelected(week + 1);
                cycleText.setText("每周");
                break;

            case 1:

                boolean isLastDay = true;
                // Picker index 28 is the "last day" entry. New budgets whose cycle was just chosen,
                // and budgets marked as last day, go there. Otherwise the 0-based index is the day
                // minus 1, e.g. day 15 gives 14.
                int month = 28;
                if ((isEditMode || !cycleJustChosen) && budget.getIsLastDay() != 1) {
                    month = c.get(Calendar.DATE) - 1;
                    isLastDay = false;
                }

                if (monthPicker != null) {
                    monthPicker.setDay(month);
                }

                onDaySelected(month + 1, isLastDay);
                cycleText.setText("每月");
                break;

            case 2:
                if (!isEditMode && cycleJustChosen) {
                    // When a new budget's cycle is chosen as yearly, it defaults to the last day
                    // of the year, December 31.
                    c.set(Calendar.DAY_OF_YEAR, c.getActualMaximum(Calendar.DAY_OF_YEAR));
                }

                int monthOfYear = c.get(Calendar.MONTH);
                int dateOfMonth = c.get(Calendar.DATE);

                if (yearPicker != null) {
                    yearPicker.setPosition(monthOfYear, dateOfMonth - 1);
                }

                // Calendar.MONTH 1 is February; an end on February's last day, 28 or 29, is
                // flagged so onDateSelected stores it as February's end rather than a fixed date.
                boolean isFebruaryLastDay = monthOfYear == 1 && dateOfMonth == c.getActualMaximum(Calendar.DATE);

                onDateSelected(monthOfYear + 1, dateOfMonth, isFebruaryLastDay);
                cycleText.setText("每年");
                break;
        }
    }

    /**
     * Navigation runs only when the delete reports a count above 0; a zero count shows nothing.
     */
    private void deleteBudget(Budget budget) {
        addSubscription(DaoManager2.getInstance().getBudgetDao()
                .deleteBudget(this, budget)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (integer > 0) {
                            showToast("删除成功！");
                            navigateAfterDelete();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("删除失败！");
                    }
                }));
    }

    /**
     * With no budgets left for today, returns to the main screen on its main fragment and closes
     * this one; otherwise opens the budget list. Event 2 is posted either way.
     */
    private void navigateAfterDelete() {
        final User user = JZApp.getCurrentUser();
        addSubscription(DaoManager2.getInstance().getBudgetDao()
                .queryBudgetsByTypeAndDate(this, user.getUserId(), user.getUserExtra().getCurBooksType(), new Date())
                .compose(JZApp.<List<Budget>>workerSThreadChange())
                .subscribe(new Consumer<List<Budget>>() {
                    @Override
                    public void accept(List<Budget> budgets) throws Exception {
                        if (budgets.size() == 0) {
                            //没有预算 跳转首页
                            Intent intent = new Intent(AddBudgetActivity.this, MainActivity.class);
                            intent.putExtra("fragment", MainFragment.class.getName());
                            startActivity(intent);
                            finish();
                        } else {
                            startActivity(new Intent(AddBudgetActivity.this, BudgetActivity.class));
                        }
                        JZApp.getEBus().post(new BudgetSelectEvent(2));
                    }
                }));
    }

    /**
     * The type is stored before refreshCycleViews because that method branches on budget.getType()
     * to compute the dates; a value outside 0 to 2 leaves the budget unchanged.
     */
    @Override
    public void onCycleSelected(int which) {
        TextView cycleText = ViewCache.findCachedView(rootView, R.id.budget_cycle);
        cycleJustChosen = true;
        switch (which) {
            case 0:
                cycleText.setText("每周");
                budget.setType(0);
                refreshCycleViews();
                break;
            case 1:
                cycleText.setText("每月");
                budget.setType(1);
                refreshCycleViews();
                break;
            case 2:
                cycleText.setText("每年");
                budget.setType(2);
                refreshCycleViews();
                break;
        }
        cycleJustChosen = false;
    }

    @Override
    public void onCheckedChanged(CompoundButton v, boolean isChecked) {

        // The handler flips the mirrored flags instead of reading isChecked, so each change event
        // counts as one toggle.
        switch (v.getId()) {
            case R.id.automate_use:

                // Turning auto-renew off changes no state here; the dialog's buttons set it.
                // Turning it on stores state 1 at once.
                if (isAutoUse) {
                    //判断是否显示过提示 如果没有 就弹框
                    if (!autoUseNoticeShown) {
                        showAutoUseOffDialog();
                    }
                    autoUseNoticeShown = false;
                } else {
                    isAutoUse = true;
                    budget.setState(1);
                }

                break;
            case R.id.budget_remind:
                // The reminder toggle stores remind 1 or 0 and shows the ratio row only while it
                // is on; saveBudget then stores remindMoney 0 when it is off.
                if (isRemind) {
                    isRemind = false;
                    budget.setRemind(0);
                    ViewCache.findCachedView(rootView, R.id.rl_ratio).setVisibility(View.GONE);
                } else {
                    isRemind = true;
                    budget.setRemind(1);
                    ViewCache.findCachedView(rootView, R.id.rl_ratio).setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Sorted the same way as the intent extra so the stored string has one order; an empty
        // result keeps the current selection.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            String billType = data.getStringExtra("PARAM_BILL_TYPE_LIST");
            String sortedBillType = sortBillTypes(billType);

            if (!TextUtils.isEmpty(sortedBillType)) {
                showBillTypes(sortedBillType);
            }
        }
    }

    @NonNull
    private String sortBillTypes(String billType) {
        // all passes through unchanged. Other lists are sorted as strings, not numbers, e.g.
        // 7,3,12 becomes 12,3,7, which still gives one order per set, so equal sets produce equal
        // strings.
        if (!ALL_BILL_TYPE.equals(billType)) {
            String[] ids = billType.split(",");
            Arrays.sort(ids);

            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < ids.length; i++) {
                builder.append(ids[i]);
                if (i < (ids.length - 1)) {
                    builder.append(",");
                }
            }

            billType = builder.toString();
        }

        return billType;
    }

    @Override
    public void onDaySelected(int day, boolean isLastDay) {
        TextView resultText = ViewCache.findCachedView(rootView, R.id.settlement_date);
        Calendar c = Calendar.getInstance();
        // Works from today at midnight, placing the settlement day in the current month.
        DateUtils.truncateToDay(c);
        if (isLastDay) {
            // The last day is the current month's actual maximum, e.g. 30 in a 30-day month.
            c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DATE));
            resultText.setText("每月最后一天");
        } else {
            c.set(Calendar.DATE, day);
            resultText.setText("每月" + day + "日");
        }

        budget.setIsLastDay(isLastDay ? 1:0);

        // If the settlement day is today or later, the cycle ends on it and starts the day after
        // the same day a month earlier, e.g. end on the 15th gives start on the prior month's
        // 16th, or the 1st for a last-day cycle. If it has passed, the cycle starts the next day
        // and ends a month later minus a day.
        if (isNotPastDate(c.getTime())) {
            //actual end date is here
            budget.setEndDate(c.getTime());
            if (isLastDay) {
                c.set(Calendar.DATE, 1);
            } else {
                c.add(Calendar.MONTH, -1);
                c.add(Calendar.DATE, 1);
            }
            budget.setStartDate(c.getTime());
        } else {
            c.add(Calendar.DAY_OF_MONTH, 1);
            budget.setStartDate(c.getTime());
            c.add(Calendar.MONTH, 1);
            c.add(Calendar.DAY_OF_MONTH, -1);
            budget.setEndDate(c.getTime());
        }

    }

    /**
     * Indicate whether the specified date IS NOT a past date.
     * Note: returns true for today's date.
     *
     * @param date the date
     * @return true if the specified date is "Today" or "After Today", else return false.
     */
    private boolean isNotPastDate(Date date) {
        Calendar curDate = Calendar.getInstance();
        DateUtils.truncateToDay(curDate);
        Date current = curDate.getTime();

        curDate.setTime(date);
        DateUtils.truncateToDay(curDate);
        Date checkDate = curDate.getTime();
        // Truncating both sides to midnight makes this a comparison of calendar days, so an
        // earlier hour today still counts as today.
        return checkDate.getTime() >= current.getTime();
    }

    /**
     * @param day day of week, 1 (Monday) ... 7 (Sunday)
     */
    @Override
    public void onWeekSelected(int day) {
        TextView resultText = ViewCache.findCachedView(rootView, R.id.settlement_date);
        String[] arrWeek = getResources().getStringArray(R.array.week);
        resultText.setText(arrWeek[day - 1]);

        Calendar c = Calendar.getInstance();
        DateUtils.truncateToDay(c);
        // Moves back to this week's Monday: Java's % keeps the dividend's sign, so this subtracts
        // the Monday-based index, e.g. Wednesday (4) gives (4 + 5) % 7 = 2 and goes back 2 days.
        c.add(Calendar.DAY_OF_MONTH, -(c.get(Calendar.DAY_OF_WEEK) + 5) % 7);
        // Then forward to the chosen day, e.g. day 5 is Friday, 4 days after Monday.
        c.add(Calendar.DATE, day - 1);
        // A chosen day that is today or later ends the current cycle, which starts 6 days earlier;
        // a past day means the cycle starts the next day and runs 7 days to the same weekday of
        // the following week.
        if (isNotPastDate(c.getTime())) {
            //actual end date is here
            budget.setEndDate(c.getTime());
            c.add(Calendar.DATE, -6);
            budget.setStartDate(c.getTime());
        } else {
            c.add(Calendar.DATE, 1);
            budget.setStartDate(c.getTime());
            c.add(Calendar.DATE, 6);
            budget.setEndDate(c.getTime());
        }

    }

    /**
     * @param month    Computed month number: 1~12
     * @param isLastDay Indicates the month of February
     *                has the maximum day(29) or not.
     */
    @Override
    public void onDateSelected(int month, int day, boolean isLastDay) {
        TextView resultText = ViewCache.findCachedView(rootView, R.id.settlement_date);
        Calendar c = Calendar.getInstance();
        DateUtils.truncateToDay(c);
        // For February's last day, the day is set to 1 before the month, so a current day such as
        // 31 cannot roll the lenient calendar into March; then February's actual maximum, 28 or
        // 29, is applied.
        if (month == 2 && isLastDay) {
            c.set(Calendar.DATE, 1);
            c.set(Calendar.MONTH, month - 1);
            c.set(Calendar.DATE, c.getActualMaximum(Calendar.DATE));
            resultText.setText("每年2月末");
        } else {
            // Other dates are set directly in the current year.
            c.set(c.get(Calendar.YEAR), month - 1, day);
            resultText.setText("每年" + month + "月" + day + "日");
        }

        budget.setIsLastDay(month == 2 && isLastDay ? 1 : 0);

        // If the date is today or later, the cycle ends on it and starts the day after the same
        // date a year back, e.g. end December 31 gives start January 1 of this year. If it has
        // passed, the cycle starts the next day and ends a year later minus a day.
        if (isNotPastDate(c.getTime())) {
            budget.setEndDate(c.getTime());
            c.add(Calendar.YEAR, -1);
            c.add(Calendar.DAY_OF_YEAR, 1);
            budget.setStartDate(c.getTime());
        } else {
            c.add(Calendar.DATE, 1);
            budget.setStartDate(c.getTime());
            c.add(Calendar.YEAR, 1);
            c.add(Calendar.DAY_OF_YEAR, -1);
            budget.setEndDate(c.getTime());
        }
    }
}
