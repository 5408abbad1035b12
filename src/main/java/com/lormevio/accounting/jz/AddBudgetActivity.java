/*
 * Provides the screen for creating or editing one budget: its amount, reminder ratio, weekly,
 * monthly or yearly cycle with a settlement day, bill types, and the auto-renew and reminder
 * switches. A non-empty budget id extra selects edit mode, where the budget is loaded
 * asynchronously and copied into the widgets; otherwise a new Budget gets defaults and a monthly
 * cycle. Every widget callback and dialog listener changes the single budget field, and the
 * settlement callbacks derive its start and end dates from today. Saving validates the inputs,
 * then checks existing budgets for a duplicate total, repeated category ids, or category sums
 * above the total, and only then persists the budget, possibly after raising the total.
 */
package com.lormevio.accounting.jz;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.z;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Switch;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.BudgetService;
import com.lormevio.accounting.data.DataManager;
import com.lormevio.accounting.event.BudgetFocusEvent;
import com.lormevio.accounting.dialog.BudgetCycleDialog;
import com.lormevio.accounting.dialog.ConfirmDialog2;
import com.lormevio.accounting.dialog.SettlementDateDialog;
import com.lormevio.accounting.dialog.YearSettlementDialog;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.util.ActivityUtil;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.CalendarUtils;

import e.d.c_2;
import e.d.q;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Acts as its own listener for clicks, both switches, the cycle dialog and the three settlement
 * dialogs, so each callback edits the shared budget field directly.
 */
public class AddBudgetActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, BudgetCycleDialog.OnCycleSelectListener,
        SettlementDateDialog.OnDateSelectListener, YearSettlementDialog.OnDateSelectListener {
    /**
     * Request code used when onClick launches the bill type picker and again when onActivityResult
     * matches its result.
     */
    public static final int REQUEST_CODE_BILL_TYPE = 2;
    /**
     * Extra key for the budget id; a non-empty value under it switches onCreate into edit mode.
     */
    private static final String BUDGET_ID_KEY = "PARAM_BUDGET_ID";
    /**
     * Bill type value meaning the budget covers every category, i.e. a total budget; any other
     * value is a comma-separated list of bill type ids.
     */
    private static final String ALL_BILL_TYPE = "all";
    private static final int REQUEST_CODE_DEFAULT = 2;
    //预算弹出框
    private BudgetCycleDialog cycleDialog;
    /**
     * Settlement pickers are created lazily in showSettlementPicker, one per cycle type, and
     * reused afterwards; null means that picker has not been shown yet.
     */
    private SettlementDateDialog weekSettlementDialog, monthSettlementDialog;
    private YearSettlementDialog yearSettlementDialog;
    private View rootView;
    /**
     * Set once in onCreate; it decides the title, whether the delete button shows, the default
     * date handling in refreshCycleUi and which check path saving takes.
     */
    private boolean isEditMode;
    /**
     * autoRenewEnabled and remindEnabled mirror the two switches, because onCheckedChanged toggles
     * on these flags rather than on the reported state; autoRenewPromptSkipped suppresses the
     * confirm dialog for the one re-check made by its cancel button.
     */
    private boolean autoRenewEnabled, remindEnabled, autoRenewPromptSkipped;
    /**
     * The single budget that every callback edits and that persistBudget saves; onCreate builds a
     * new one, or in edit mode it is replaced by the loaded one.
     */
    private Budget budget;
    /**
     * Formats amounts with exactly two decimals, e.g. 300 becomes 300.00.
     */
    private DecimalFormat moneyFormat = new DecimalFormat("0.00");
    private com.d.a.c_2 skinManager = com.d.a.d_2.a().e();

    /**
     * Builds an intent that opens this screen in edit mode for the given budget id.
     */
    public static Intent newEditIntent(Context context, String budgetId) {
        Intent intent = new Intent(context, AddBudgetActivity.class);
        intent.putExtra(BUDGET_ID_KEY, budgetId);
        return intent;
    }

    /**
     * Builds an intent for a new budget with bill types preselected as a comma-separated id
     * string, which onCreate sorts before showing it.
     */
    public static Intent newBillTypeIntent(Context context, String billTypes) {
        Intent intent = new Intent(context, AddBudgetActivity.class);
        intent.putExtra("PARAM_BILL_TYPE_LIST", billTypes);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_budget);
        ActivityUtil.setup(this);

        String budgetId = getIntent().getStringExtra(BUDGET_ID_KEY);
        // Edit mode applies only when the id extra is present and non-empty; a null or empty id
        // opens a new budget.
        isEditMode = !TextUtils.isEmpty(budgetId);
        // initViews must run first, because it sets rootView and cycleDialog, which
        // setDefaultValues and loadBudget both use.
        initViews();
        if (!isEditMode) {//新建模块
            setTitle("添加预算");
            // Defaults for a new budget: a random UUID id, the current user and book, operation
            // type 0, state 1 (the value the auto-renew switch sets when on), remind on, all bill
            // types, and isLastDay 1, which marks a last-day settlement.
            budget = new Budget(UUID.randomUUID().toString());
            budget.setUser(JZApp.getCurrentUser());
            budget.setBooksType(JZApp.getCurrentUser().getUserExtra().getCurBooksType());
            budget.setOperationType(0);
            budget.setHasRemind(0);
            budget.setBillType(ALL_BILL_TYPE);
            budget.setState(1);
            budget.setRemind(1);
            budget.setIsLastDay(1);
            // Fills the hints and switches, then selects the monthly cycle, which computes the
            // initial start and end dates.
            setDefaultValues();
        } else {//修改模块
            setTitle("编辑预算");
            // Asynchronous: the widgets are filled, and budget is replaced, only when the lookup
            // returns.
            loadBudget(budgetId);
        }

        // A preset bill type list from newBillTypeIntent is sorted into canonical order before it
        // is shown and stored on the budget.
        String billTypeList = getIntent().getStringExtra("PARAM_BILL_TYPE_LIST");
        if (!TextUtils.isEmpty(billTypeList)) {
            billTypeList = normalizeBillTypes(billTypeList);
            if (!TextUtils.isEmpty(billTypeList)) {
                setBillTypeText(billTypeList);
            }
        }
    }

    @Override
    public boolean isStatusBarTranslucent() {
        // Counts as translucent only when the base class allows it and the API level is above 19;
        // initViews then pads the toolbar by the status bar height.
        return super.isStatusBarTranslucent() && Build.VERSION.SDK_INT > 19;
    }

    //设置默认值
    private void setDefaultValues() {
        EditText budgetMoney = (EditText) ViewFinder.find(rootView, R.id.budget_money);
        EditText budgetRatio = (EditText) ViewFinder.find(rootView, R.id.budget_ratio);
        // The defaults live in the hints, not in the text: saveBudget and the watchers fall back
        // to a hint whenever its field is empty, so an untouched form saves 3000 with a 10 percent
        // reminder of 300.
        budgetMoney.setHint(String.valueOf(3000));
        budgetRatio.setHint(String.valueOf(10));
        updateRemindText(budgetMoney, budgetRatio);
        TextView billType = (TextView) ViewFinder.find(rootView, R.id.bill_type);
        billType.setText("所有支出类别");
        Switch autoRenew = (Switch) ViewFinder.find(rootView, R.id.automate_use);
        Switch remind = (Switch) ViewFinder.find(rootView, R.id.budget_remind);
        // Each flag is set by hand next to its setChecked call so the flags match the switches,
        // which onCheckedChanged relies on.
        autoRenew.setChecked(true, false);
        autoRenewEnabled = true;
        remind.setChecked(true, false);
        remindEnabled = true;
        // Monthly by default; with no edit mode, refreshCycleUi selects the last-day case, so the
        // cycle runs from the 1st to the last day of the current month, e.g. the 1st to the 30th
        // in a 30-day month.
        onCycleSelected(1);
    }

    /**
     * Reads both values from the hints, so it reflects defaults or loaded values rather than typed
     * text; e.g. hints 3000 and 10 give 3000 × 10 / 100 = 300.00.
     */
    private void updateRemindText(EditText budgetMoneyEdit, EditText budgetRatioEdit) {
        double budgetMoney = Double.valueOf(budgetMoneyEdit.getHint().toString());
        double remindRatio = Double.valueOf(budgetRatioEdit.getHint().toString());
        String money = moneyFormat.format(budgetMoney * remindRatio / 100);
        // A lookup result of -1 falls back to the color resource of the same name.
        int text3Color = skinManager.b("skin_color_text_third");
        if(text3Color == -1){
            text3Color = ContextCompat.getColor(getContext(),R.color.skin_color_text_third);
        }
        SpannableString span = new SpannableString(String.format("当预算金额剩余%s元时，即会提醒您哦", money));
        // The text before %s is seven characters long, so a span from 7 to 7 plus the amount's
        // length colors exactly the formatted amount.
        span.setSpan(new ForegroundColorSpan(text3Color), 7, money.length() + 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) ViewFinder.find(rootView, R.id.tv_remind_money)).setText(span);
    }

    private void initViews() {
        rootView = findViewById(R.id.add_or_edit_budget);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isStatusBarTranslucent()) {
            toolbar.setPadding(0, CalendarUtils.getStatusBarHeight(this), 0, 0);
        }
        setSupportActionBar(toolbar);
        Switch autoRenewSwitch = (Switch) ViewFinder.find(rootView, R.id.automate_use);
        // Both switches report to onCheckedChanged, and the one-argument setChecked calls in this
        // class also reach it whenever they change the state.
        autoRenewSwitch.setOnCheckedChangeListener(this);
        Switch remindSwitch = (Switch) ViewFinder.find(rootView, R.id.budget_remind);
        remindSwitch.setOnCheckedChangeListener(this);
        TextView bookType = (TextView) ViewFinder.find(rootView, R.id.book_type);
        bookType.setText(JZApp.getCurrentUser().getUserExtra().getCurBooksType().getName());
        // One cycle dialog is reused for every opening; onClick presets its selection from the
        // budget's type.
        cycleDialog = new BudgetCycleDialog(this, this);
        final EditText budgetMoneyEdit = (EditText) ViewFinder.find(rootView, R.id.budget_money);
        final EditText budgetRatioEdit = (EditText) ViewFinder.find(rootView, R.id.budget_ratio);
        // Cleans up the typed amount in place and recomputes the reminder line. Each setText here
        // re-enters this watcher with the corrected text, so the early returns leave the
        // recomputation to that nested call.
        budgetMoneyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // At most one decimal point is kept: on a second point the text is cut just after
                // the first one, e.g. "1.2." becomes "1.", and the loop stops.
                if (s.toString().contains(".")) {
                    int pointCount = 0;
                    for (int i = 0; i < s.length(); i++) {
                        if (s.charAt(i) == '.') {
                            pointCount++;
                        }
                        if (pointCount > 1) {
                            s = s.subSequence(0, s.toString().indexOf('.') + 1);
                            budgetMoneyEdit.setText(s);
                            budgetMoneyEdit.setSelection(s.length());
                            break;
                        }
                    }
                    // Counts the digits after the point; more than two are cut, e.g. "12.345" has
                    // three and becomes "12.34".
                    int length = s.length() - 1 - s.toString().indexOf(".");
                    if (length > 2) {
                        s = s.toString().subSequence(0, s.toString().indexOf(".") + 2 + 1);
                        budgetMoneyEdit.setText(s);
                        budgetMoneyEdit.setSelection(s.length());
                        return;
                    }
                }


                // A lone "." is completed to "0." with the cursor placed after it.
                if (s.toString().trim().substring(0).equals(".")) {
                    if (s.toString().trim().substring(1).equals(".")) { //一直在输因为.
                        return;

                    }
                    s = "0" + s;
                    budgetMoneyEdit.setText(s);
                    budgetMoneyEdit.setSelection(2);
                }

                // Strips leading zeros: "00" collapses to "0" and "05" becomes "5", while "0.5"
                // passes because its second character is a point.
                if (s.toString().startsWith("0")
                        && s.toString().trim().length() > 1) {
                    if (s.toString().substring(1, 2).equals("0")) {//一直在输0
                        s = s.subSequence(0, 1);
                        budgetMoneyEdit.setText(s);
                        budgetMoneyEdit.setSelection(1);
                        return;
                    }
                    if (s.toString().substring(1, 2).matches("[1-9]")) {//只要输1-9
                        s = s.subSequence(1, 2);
                        budgetMoneyEdit.setText(s);
                        budgetMoneyEdit.setSelection(1);
                        return;
                    }
                }
                // An empty field leaves both at 0, giving 0.00; otherwise the ratio comes from the
                // ratio field's text, or its hint when empty, as a fraction, e.g. 2000 with hint
                // 10 gives 200.00.
                double money = 0.0;
                double ratio = 0.0;
                if (s.toString().length() > 0) {
                    money = Double.valueOf(s.toString());
                    ratio = TextUtils.isEmpty(budgetRatioEdit.getText().toString()) ?
                            Double.valueOf(budgetRatioEdit.getHint().toString()) / 100 :
                            Double.valueOf(budgetRatioEdit.getText().toString()) / 100;
                }

                String remindMoney = moneyFormat.format(money * ratio);
                TextView remind = (TextView) ViewFinder.find(rootView, R.id.tv_remind_money);
                int text3Color = skinManager.b("skin_color_text_third");
                if(text3Color == -1){
                    text3Color = ContextCompat.getColor(getContext(),R.color.skin_color_text_third);
                }
                SpannableString span = new SpannableString(String.format("当预算金额剩余%s元时，即会提醒您哦", remindMoney));
                span.setSpan(new ForegroundColorSpan(text3Color), 7, remindMoney.length() + 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                remind.setText(span);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Once the field is emptied its hint becomes 0.00, so the hint no longer holds the
                // default and saveBudget rejects an empty amount as zero.
                if (TextUtils.isEmpty(s.toString())) {//当输入框被删完要进行的操作
                    budgetMoneyEdit.setHint("0.00");
                    TextView remind = (TextView) ViewFinder.find(rootView, R.id.tv_remind_money);
                    remind.setText("当预算金额剩余0.00元时，即会提醒您哦！");
                }
            }
        });

        // Applies the same clean-up as the amount watcher, but allows one decimal digit and
        // refuses values of 100 or more; the reminder is recomputed from this ratio and from the
        // amount's text or hint.
        budgetRatioEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s.toString().contains(".")) {
                    int pointCount = 0;
                    for (int i = 0; i < s.length(); i++) {
                        if (s.charAt(i) == '.') {
                            pointCount++;
                        }
                        if (pointCount > 1) {
                            s = s.subSequence(0, s.toString().indexOf('.') + 1);
                            budgetRatioEdit.setText(s);
                            budgetRatioEdit.setSelection(s.length());
                            break;
                        }
                    }
                    int length = s.length() - 1 - s.toString().indexOf(".");
                    // Only one digit after the point is kept, e.g. "12.34" becomes "12.3".
                    if (length > 1) {
                        s = s.toString().subSequence(0, s.toString().indexOf(".") + 2);
                        budgetRatioEdit.setText(s);
                        budgetRatioEdit.setSelection(s.length());
                        return;
                    }
                }
                if (s.toString().startsWith(".")) {
                    if (s.toString().trim().substring(1).equals(".")) { //一直在输因为.
                        return;

                    }
                    s = "0" + s;
                    budgetRatioEdit.setText(s);
                    budgetRatioEdit.setSelection(2);
                }

                if (s.toString().startsWith("0")
                        && s.toString().trim().length() > 1) {
                    if (s.toString().substring(1, 2).equals("0")) {//一直在输0
                        s = s.subSequence(0, 1);
                        budgetRatioEdit.setText(s);
                        budgetRatioEdit.setSelection(1);
                        return;
                    }
                    if (s.toString().substring(1, 2).matches("[1-9]")) {//只要输1-9
                        s = s.subSequence(1, 2);
                        budgetRatioEdit.setText(s);
                        budgetRatioEdit.setSelection(1);
                        return;
                    }
                }
                if (s.length() > 0) {
                    // A ratio of 100 or more is refused by cutting the text back to what came
                    // before the edit position; e.g. typing 0 after "10" gives "100", which is
                    // reset to "10".
                    if (Double.valueOf(s.toString()) >= 100) {
                        showToast("预算百分比不能超过100%哦");
                        budgetRatioEdit.setText(s.subSequence(0, start));
                        budgetRatioEdit.setSelection(budgetRatioEdit.length());
                        return;
                    }
                }


                double money = 0.0;
                double ratio = 0.0;
                if (s.toString().length() > 0) {
                    // The ratio is a percentage, so 25 with an amount of 4000 gives 4000 × 0.25 =
                    // 1000.00.
                    ratio = Double.valueOf(s.toString()) / 100;
                    money = TextUtils.isEmpty(budgetMoneyEdit.getText().toString()) ?
                            Double.valueOf(budgetMoneyEdit.getHint().toString()) :
                            Double.valueOf(budgetMoneyEdit.getText().toString());
                }

                String remindMoney = moneyFormat.format(money * ratio);
                TextView remind = (TextView) ViewFinder.find(rootView, R.id.tv_remind_money);
                int text3Color = skinManager.b("skin_color_text_third");
                if(text3Color == -1){
                    text3Color = ContextCompat.getColor(getContext(),R.color.skin_color_text_third);
                }
                SpannableString span = new SpannableString(String.format("当预算金额剩余%s元时，即会提醒您哦", remindMoney));
                span.setSpan(new ForegroundColorSpan(text3Color), 7, remindMoney.length() + 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                remind.setText(span);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An emptied ratio gets hint 0.0, so saving with remind on then stops at the
                // zero-ratio toast.
                if (TextUtils.isEmpty(s.toString())) {//当输入框被删完要进行的操作
                    budgetRatioEdit.setHint("0.0");
                    TextView remind = (TextView) ViewFinder.find(rootView, R.id.tv_remind_money);
                    remind.setText("当预算金额剩余0.00元时，即会提醒您哦！");
                }
            }
        });
        // Each row and button routes to onClick; the delete button is visible only in edit mode.
        ViewFinder.find(rootView, R.id.rl_ratio).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.rl_cycle).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.save_budget).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.rl_bill_type).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.delete_budget).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.rl_settlement_date).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.delete_budget).setVisibility(isEditMode ? View.VISIBLE : View.GONE);
    }

    /**
     * Asks before auto-renew is turned off. Confirm stores state 0 and leaves the switch off.
     * Cancel stores state 1, sets the skip flag and turns the switch back on; that change
     * re-enters onCheckedChanged, which clears the flag instead of opening this dialog again.
     */
    private void showDisableAutoRenewDialog() {
        ConfirmDialog2 autoRenewDialog = new ConfirmDialog2(this);
        autoRenewDialog.setCancelable(false);
        autoRenewDialog.setMessage("您确认关闭预算自动续用功\n能，设置此预算仅用一次？");
        autoRenewDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                autoRenewEnabled = false;
                budget.setState(0);
                dialogInterface.dismiss();
            }
        });
        autoRenewDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                autoRenewEnabled = true;
                autoRenewPromptSkipped = true;
                budget.setState(1);
                Switch autoRenewSw = (Switch) ViewFinder.find(rootView, R.id.automate_use);
                autoRenewSw.setChecked(true);
                dialogInterface.dismiss();
            }
        });
        autoRenewDialog.show();
    }

    /**
     * Deletion runs only from the confirm button, on the current budget field; cancel just
     * dismisses the dialog.
     */
    private void showDeleteConfirmDialog() {
        ConfirmDialog2 deleteDialog = new ConfirmDialog2(this);
        deleteDialog.setCancelable(false);
        deleteDialog.setMessage("您确定要删除此预算吗");
        deleteDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                deleteBudget(budget);
                dialogInterface.dismiss();
            }
        });
        deleteDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        deleteDialog.show();
    }

    /**
     * Loads the budget by id for the current user and copies it into the form; a null result
     * closes the screen, and a failure is only logged.
     */
    private void loadBudget(final String budgetId) {
        User user = JZApp.getCurrentUser();
        subscribe(DataManager.getInstance().getBudgetService().getBudgetById(this, user, budgetId)
                .a(JZApp.workerThreadChange())
                .b(new c_2<Budget>() {
                    public void call(Budget budget1) {
                        if (budget1 == null) {
                            log.d("the budget is null");
                            finish();
                        } else {
                            budget = budget1;
                            // Operation type 1 marks the loaded budget as an edit, where a new
                            // budget uses 0.
                            budget.setOperationType(1);
                            EditText moneyEdit = (EditText) ViewFinder.find(rootView, R.id.budget_money);
                            EditText ratioEdit = (EditText) ViewFinder.find(rootView, R.id.budget_ratio);
                            Switch autoRenewSw = (Switch) ViewFinder.find(rootView, R.id.automate_use);
                            Switch remindSw = (Switch) ViewFinder.find(rootView, R.id.budget_remind);
                            TextView cycleType = (TextView) ViewFinder.find(rootView, R.id.budget_cycle);
                            TextView settementDate = (TextView) ViewFinder.find(rootView, R.id.settlement_date);

                            // This one-argument setChecked reaches onCheckedChanged when it
                            // changes the state; with autoRenewEnabled still false, that branch
                            // sets the flag to true and the state to 1.
                            autoRenewSw.setChecked(budget1.getState() == 1);
                            // The stored amount goes into the hint, which saveBudget uses for as
                            // long as the field stays empty.
                            moneyEdit.setHint(moneyFormat.format(budget1.getBudgetMoney()));
                            if (budget1.getRemind() == 1) {
                                remindSw.setChecked(true, false);
                                remindEnabled = true;
                                ViewFinder.find(rootView, R.id.rl_ratio).setVisibility(View.VISIBLE);
                            } else {
                                remindSw.setChecked(false, false);
                                remindEnabled = false;
                                ViewFinder.find(rootView, R.id.rl_ratio).setVisibility(View.GONE);
                            }
                            // The stored reminder amount is turned back into a percentage with one
                            // decimal, e.g. 300 of 3000 gives 10.0.
                            ratioEdit.setHint(new DecimalFormat("0.0").format(budget1.getRemindMoney() / budget1.getBudgetMoney() * 100));
                            updateRemindText(moneyEdit, ratioEdit);
                            // Cycle type 0 is week and 1 is month, and any other value is treated
                            // as year; the settlement label is derived from the stored end date
                            // and the cycle dialog is preset to match.
                            switch (budget1.getType()) {
                                case 0://week
                                    cycleType.setText("每周");
                                    settementDate.setText(getWeekdayText(budget1.getEndDate()));
                                    cycleDialog.setSelectedCycle(0);
                                    break;
                                case 1://month
                                    cycleType.setText("每月");
                                    settementDate.setText(getMonthDayText(budget1.getEndDate()));
                                    cycleDialog.setSelectedCycle(1);
                                    break;
                                default://year
                                    cycleType.setText("每年");
                                    settementDate.setText(getYearDateText(budget1.getEndDate()));
                                    cycleDialog.setSelectedCycle(2);
                                    break;
                            }
                            // Restores the bill type label; for "all" this also writes the same
                            // value back onto the budget.
                            setBillTypeText(budget1.getBillType());
                        }
                    }
                }, new c_2<Throwable>() {
                    public void call(Throwable throwable) {
                        log.d("getBudgetById failed ->", throwable);
                    }
                }));
    }

    /**
     * Stores the ids on the budget at once and fills the label asynchronously with the names.
     * Fewer than five names are listed with commas, e.g. three give "A,B,C"; five or more show
     * only the count, e.g. "6个类别". An empty argument changes nothing.
     */
    private void setBillTypeText(final String billTypeList) {
        final TextView billTypeText = (TextView) ViewFinder.find(rootView, R.id.bill_type);
        if (!TextUtils.isEmpty(billTypeList)) {
            if (billTypeList.equals(ALL_BILL_TYPE)) {
                budget.setBillType(ALL_BILL_TYPE);
                billTypeText.setText("所有支出类型");
            } else {
                budget.setBillType(billTypeList);
                List<String> billIdList = Arrays.asList(billTypeList.split(","));
                DataManager.getInstance().getUserBillTypeService().getUserBillTypeById(this, billIdList)
                        .a(JZApp.workerThreadChange())
                        .b(new c_2<List<BillType>>() {
                            public void call(List<BillType> billTypes) {
                                if (billTypes.size() < 5) {
                                    StringBuilder sb = new StringBuilder();
                                    for (int i = 0; i < billTypes.size(); i++) {
                                        sb.append(billTypes.get(i).getName());
                                        if (i < billTypes.size() - 1) {
                                            sb.append(",");
                                        }
                                    }
                                    billTypeText.setText(sb.toString());
                                } else {
                                    billTypeText.setText(billTypes.size() + "个类别");
                                }
                            }
                        }, new c_2<Throwable>() {
                            public void call(Throwable throwable) {
                                log.d("setBillTypeText failed ->", throwable);
                            }
                        });
            }
        }
    }

    /**
     * Maps the end date's weekday to its label using Calendar's own constants, so the Monday-first
     * offset used in refreshCycleUi is not needed here.
     */
    private String getWeekdayText(Date endDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(endDate);
        int i = calendar.get(Calendar.DAY_OF_WEEK);
        String weekdayText = null;
        switch (i) {
            case Calendar.SUNDAY:
                weekdayText = "周日";
                break;
            case Calendar.MONDAY:
                weekdayText = "周一";
                break;
            case Calendar.TUESDAY:
                weekdayText = "周二";
                break;
            case Calendar.WEDNESDAY:
                weekdayText = "周三";
                break;
            case Calendar.THURSDAY:
                weekdayText = "周四";
                break;
            case Calendar.FRIDAY:
                weekdayText = "周五";
                break;
            case Calendar.SATURDAY:
                weekdayText = "周六";
                break;
        }
        return weekdayText;
    }

    private String getMonthDayText(Date endDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(endDate);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Days up to 28 are shown as that day, and 29 and above as the month's last day, e.g. an
        // end date on the 31st shows "每月最后一天".
        return day <= 28 ? ("每月" + day + "日") : "每月最后一天";
    }

    private String getYearDateText(Date endDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(endDate);
        int year = calendar.get(Calendar.YEAR);
        // Calendar months are zero-based, hence the +1.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        return year + "年" + month + "月" + day + "日";
    }

    /**
     * Validates the amount and fills in the reminder amount, logs the cycle type, then hands over
     * to checkBeforeSave; every invalid case shows a toast and returns without saving.
     */
    private void saveBudget() {

        EditText moneyEdit = (EditText) ViewFinder.find(rootView, R.id.budget_money);
        EditText ratioEdit = (EditText) ViewFinder.find(rootView, R.id.budget_ratio);
        String money = moneyEdit.getText().toString();
        String moneyHint = moneyEdit.getHint().toString();
        // An empty field falls back to the hint, which holds the default, the loaded amount, or
        // 0.00 after clearing; zero is rejected either way.
        if (TextUtils.isEmpty(money)) {
            if (Double.valueOf(moneyHint) != 0) {
                budget.setBudgetMoney(Double.valueOf(moneyHint));
            } else {
                showToast("请输入有效金额");
                return;
            }
        } else {
            double mm = Double.valueOf(money);
            if (mm != 0) {
                budget.setBudgetMoney(mm);
            } else {
                showToast("请输入有效金额");
                return;
            }
        }

        //计算剩余金额
        if (budget.getRemind() == 1) {
            // With remind on, the reminder amount is amount × ratio / 100, each value taken from
            // the text or else the hint, e.g. 5000 and 20 give 1000; a zero ratio is refused.
            String text = ratioEdit.getText().toString();
            if (TextUtils.isEmpty(text)) {
                double ratio = Double.valueOf(ratioEdit.getHint().toString());
                if (ratio == 0) {
                    showToast("请输入正确的预算剩余占比");
                    return;
                } else {
                    if (TextUtils.isEmpty(money)) {
                        budget.setRemindMoney(Double.valueOf(moneyHint) * ratio / 100);
                    } else {
                        budget.setRemindMoney(Double.valueOf(money) * ratio / 100);
                    }
                }

            } else {
                double ratio = Double.valueOf(text);
                if (ratio == 0) {
                    showToast("请输入正确的预算剩余占比");
                    return;
                } else {
                    if (TextUtils.isEmpty(money)) {
                        budget.setRemindMoney(Double.valueOf(moneyHint) * ratio / 100);
                    } else {
                        budget.setRemindMoney(Double.valueOf(money) * ratio / 100);
                    }
                }

            }

        } else {
            // With remind off, the reminder amount is stored as 0.
            budget.setRemindMoney(0.0);
        }
        //统计自定义结算日
        if (budget.getType() == 2) {
            Analytics.onEvent(getApplicationContext(), "budget_cycle_year", "自定义年结算日");
        } else if (budget.getType() == 1) {
            Analytics.onEvent(getApplicationContext(), "budget_cycle_month", "自定义月结算日");
        } else if (budget.getType() == 0) {
            Analytics.onEvent(getApplicationContext(), "budget_cycle_week", "自定义周结算日");
        }

        //判断是否能处理该模块，再进行存储
        checkBeforeSave();
    }

    //判断是否能处理该模块，再进行存储
    private void checkBeforeSave() {
        // Adding and editing use different lookups: adding fetches budgets at the current date for
        // the current book, while editing combines a lookup by date with one by date and cycle
        // type.
        if (!isEditMode) {//添加预算
            checkAddBudget();
        } else {//修改预算
            checkModifyBudget();
        }

    }

    /**
     * Asymmetric: true only when budget1 is a category budget, budget2 is a total budget, and both
     * share type, start and end exactly. A null on either side gives false, so callers may pass a
     * total that has not been found yet.
     */
    private boolean isSameCycleBudget(Budget budget1, Budget budget2) {
        return budget1 != null && budget2 != null && !isAllBillType(budget1) && isAllBillType(budget2) &&
                budget1.getType() == budget2.getType() &&
                budget1.getStartDate().equals(budget2.getStartDate()) &&
                budget1.getEndDate().equals(budget2.getEndDate());
    }

    /**
     * Checks a new budget against the budgets found for the current user, book and date. With no
     * results it saves directly; a category budget goes on to checkConflictingBudgets.
     */
    private void checkAddBudget() {
        if (!ALL_BILL_TYPE.equals(budget.getBillType())) {
            Analytics.onEvent(getApplicationContext(), "budget_add_part", "添加分类预算");
        }
        User user = JZApp.getCurrentUser();
        DataManager.getInstance().getBudgetService()
                .getBudgetBetweenDate(this, user, user.getUserExtra().getCurBooksType(), new Date())
                .a(JZApp.workerThreadChange())
                .b(new c_2<List<Budget>>() {
                    public void call(List<Budget> budgets) {
                        if (budgets.size() > 0) {
                            // A new total budget is refused when a total of the same type overlaps
                            // its period; the return leaves the whole callback, so nothing is
                            // saved.
                            if (isAllBillType(budget)) {//总预算
                                double partsTotal = 0;
                                for (Budget existedBudget : budgets) {
                                    if (isAllBillType(existedBudget)) {
                                        if (isPeriodOverlapping(budget, existedBudget)) {
                                            if (budget.getType() == 0) {
                                                showToast("每周只能添加一条总预算哦");
                                                return;
                                            }
                                            if (budget.getType() == 1) {
                                                showToast("每月只能添加一条总预算哦");
                                                return;
                                            }
                                            showToast("每年只能添加一条总预算哦");
                                            return;

                                        }
                                    } else if (!isAllBillType(existedBudget) && isSameCycleBudget(existedBudget, budget)) {
                                        // Categories count only when their cycle matches the new
                                        // total exactly; e.g. 1200 and 900 under a new total of
                                        // 2000 give 2100 > 2000, which opens the exceed dialog
                                        // instead of saving.
                                        partsTotal += existedBudget.getBudgetMoney();
                                    }
                                }
                                //验证各个分预算之和是否小于总预算
                                if (partsTotal > budget.getBudgetMoney()) {
                                    showExceedDialog(partsTotal, budget);
                                } else {
                                    persistBudget();
                                }
                            } else {//分类预算
                                checkConflictingBudgets(budgets);
                            }
                        } else {
                            //不存在重叠周期预算，直接保存当前预算
                            persistBudget();
                        }
                    }
                }, new c_2<Throwable>() {
                    public void call(Throwable throwable) {
                        log.d("getBudgetBetweenDate failed ->", throwable);
                        // When the lookup fails, nothing is saved.
                        showToast("添加失败");
                    }
                });
    }

    /**
     * Budgets of different types never overlap. After the swap, budget2 holds the earlier or equal
     * start; the periods overlap when the later one starts inside the earlier one, or the earlier
     * one ends inside the later one. The bounds are inclusive, so sharing a single day counts.
     */
    private boolean isPeriodOverlapping(Budget budget1, Budget budget2) {
        if (budget1.getType() == budget2.getType()) {
            if (budget1.getStartDate().getTime() <= budget2.getStartDate().getTime()) {
                Budget tmp = budget2;
                budget2 = budget1;
                budget1 = tmp;
            }
            Date startDate1 = budget2.getStartDate();
            Date endDate1 = budget2.getEndDate();
            Date startDate2 = budget1.getStartDate();
            Date endDate2 = budget1.getEndDate();
            return (startDate2.getTime() >= startDate1.getTime() && startDate2.getTime() <= endDate1.getTime())
                    || (endDate1.getTime() >= startDate2.getTime() && endDate1.getTime() <= endDate2.getTime());
        }
        return false;
    }

    /**
     * Validates a category budget against overlapping budgets of the same type, leaving itself out
     * by id so an edited budget does not clash with its stored copy. Shared bill type ids stop the
     * save and show the names; otherwise the sum of categories under a matching total must stay
     * within that total.
     */
    private void checkConflictingBudgets(List<Budget> budgets) {
        List<Budget> overlappingBudgetList = new ArrayList<>();
        for (Budget existedBudget : budgets) {
            if (isPeriodOverlapping(existedBudget, budget) && !existedBudget.getBudgetId().equals(budget.getBudgetId())) {
                overlappingBudgetList.add(existedBudget);
            }
        }
        if (overlappingBudgetList.size() > 0) {
            // Collects the union of the ids used by all overlapping category budgets.
            Set<String> billTypeSet = new HashSet<>();
            double partsTotal = 0;
            double totalMoney = 0;
            Budget totalBudget = null;
            for (int i = 0; i < overlappingBudgetList.size(); i++) {
                Budget budget1 = overlappingBudgetList.get(i);
                if (!isAllBillType(budget1)) {
                    String[] billTypeIdArray = budget1.getBillType().split(",");
                    for (int j = 0; j < billTypeIdArray.length; j++) {
                        billTypeSet.add(billTypeIdArray[j]);
                    }
                }
            }
            // Keeps the ids of the current budget that an overlapping category budget already
            // uses; e.g. current "3,7" against an existing "7,9" yields {7}.
            Set<String> conflictBillTypeSet = new HashSet<>();
            String[] currentBillTypeIdArray = budget.getBillType().split(",");
            Object[] billTypeObjectArray = billTypeSet.toArray();
            for (int i = 0; i < currentBillTypeIdArray.length; i++) {
                for (int j = 0; j < billTypeObjectArray.length; j++) {
                    String billTypeId = (String) billTypeObjectArray[j];
                    if (currentBillTypeIdArray[i].equals(billTypeId)) {
                        conflictBillTypeSet.add(billTypeId);
                    }
                }
            }
            if (conflictBillTypeSet.size() > 0) {
                showConflictBillTypes(conflictBillTypeSet);
                return;
            }
            // Picks the total budget whose cycle matches the current budget exactly; if several
            // match, the last one wins.
            for (Budget budget1 : overlappingBudgetList) {
                if (isAllBillType(budget1) && isSameCycleBudget(budget, budget1)) {
                    totalBudget = budget1;
                }
            }
            // totalBudget is looked up first, so category budgets listed before it are summed as
            // well.
            for (Budget budget1 : overlappingBudgetList) {
                // Each branch leaves totalBudget unchanged, except a matching total, which
                // reassigns that same total; so the loop only sets totalMoney and sums the
                // categories that share the total's exact cycle.
                if (isAllBillType(budget1)) {
                    if (isSameCycleBudget(budget, budget1)) {
                        totalMoney = budget1.getBudgetMoney();
                    } else {
                        budget1 = totalBudget;
                    }
                } else if (isSameCycleBudget(budget1, totalBudget)) {//当前预算与总预算周期完全相同
                    partsTotal += budget1.getBudgetMoney();
                    budget1 = totalBudget;
                } else {
                    budget1 = totalBudget;
                }
                totalBudget = budget1;
            }
            // Without a matching total, nothing limits the sum. Example: a total of 3000 with
            // other parts of 2000 and a current 1500 gives 3500 > 3000, which opens the exceed
            // dialog; a current 800 gives 2800 and saves.
            if (totalMoney > 0) {
                if (budget.getBudgetMoney() + partsTotal <= totalMoney) {
                    persistBudget();
                } else {
                    showExceedDialog(partsTotal, totalBudget);
                }
            } else {
                persistBudget();
            }
        } else {
            persistBudget();
        }

    }

    /**
     * Resolves the conflicting ids to bill types so the dialog can show their names; an empty
     * result shows nothing, and either way the budget is not saved.
     */
    private void showConflictBillTypes(Set<String> conflictBillTypeSet) {
        final List<String> billTypeIdList = new ArrayList<>();
        billTypeIdList.addAll(conflictBillTypeSet);
        DataManager.getInstance().getUserBillTypeService().getUserBillTypeById(this, billTypeIdList)
                .a(JZApp.workerThreadChange())
                .b(new c_2<List<BillType>>() {
                    public void call(List<BillType> billTypes) {
                        if (billTypes.size() > 0) {
                            showRepeatBillTypeDialog(billTypes);
                        }
                    }
                }, new c_2<Throwable>() {
                    public void call(Throwable throwable) {
                        log.d("getUserBillTypeById failed ->", throwable);
                    }
                });
    }

    /**
     * Joins at most four names; at the fourth, the last comma becomes "等" if more names follow, or
     * "和" when there are exactly four, e.g. A,B,C,D,E gives "A,B,C,D等" and A,B,C,D gives
     * "A,B,C和D".
     */
    private void showRepeatBillTypeDialog(List<BillType> conflictBillTypes) {
        final Dialog dialog = new Dialog(this, R.style.dialog2);
        dialog.setContentView(R.layout.view_budget_bt_repeat);
        TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < conflictBillTypes.size(); i++) {
            sb.append(conflictBillTypes.get(i).getName());
            if (i < conflictBillTypes.size() - 1) {
                sb.append(",");
            }
            if (i == 3) {
                if (sb.charAt(sb.length() - 1) == ',') {
                    int index = sb.lastIndexOf(",");
                    sb.replace(index, index + 1, "等");
                } else {
                    int index = sb.lastIndexOf(",");
                    sb.replace(index, index + 1, "和");
                }
                break;
            }
        }
        dialogTitle.setText(String.format("同周期的分类预算不能重复哦，您已设置过%s分类了，换个类别吧！", sb.toString()));
        dialog.findViewById(R.id.know_already).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Offers to raise the total budget when category amounts exceed it. When a total budget is
     * being saved, totalBudget is that same budget, because both callers pass it; for a category
     * budget it is the matching stored total.
     */
    private void showExceedDialog(final double partsTotal, final Budget totalBudget) {
        final Dialog dialog = new Dialog(this, R.style.dialog2);
        dialog.setContentView(R.layout.view_check_budget);
        TextView tvMsg = (TextView) dialog.findViewById(R.id.dialog_title);
        String msg;
        if (isAllBillType(budget)) {
            // For example, categories of 2100 against a total of 2000 report a shortfall of 100,
            // while in the category branch 2000 plus a current 1500 against 3000 reports 500.
            msg = "您设置的总预算金额低于各分类预算之和￥" + moneyFormat.format(partsTotal) + "。是否将低于的￥"
                    + moneyFormat.format(Math.abs(partsTotal - totalBudget.getBudgetMoney()))
                    + "计入总预算，或更改该分预算金额？";
        } else {
            msg = "您设置的各分类预算之和￥" +
                    moneyFormat.format(budget.getBudgetMoney() + partsTotal) +
                    "高于总预算金额。是否将高于的￥" +
                    moneyFormat.format(Math.abs(budget.getBudgetMoney() + partsTotal - totalBudget.getBudgetMoney())) +
                    "计入总预算，或更改该分预算金额？";
        }
        tvMsg.setText(msg);
        // Adjusting the categories closes the dialog without saving; for a total budget it also
        // opens the budget list.
        dialog.findViewById(R.id.modify_part).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {//调整分预算
                if (isAllBillType(budget)) {//验证总预算
                    startActivity(new Intent(AddBudgetActivity.this, BudgetActivity.class));
                }
                dialog.dismiss();
            }
        });
        // Raising the total sets it to the category sum, plus this budget's amount for a category
        // budget, e.g. 2000 + 1500 = 3500; updateTotalBudget then saves it and, on success, this
        // budget.
        dialog.findViewById(R.id.add_to_total).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {//调整总预算
                if (isAllBillType(budget)) {//验证总预算
                    totalBudget.setBudgetMoney(partsTotal);
                } else {//验证分预算
                    totalBudget.setBudgetMoney(partsTotal + budget.getBudgetMoney());
                }
                updateTotalBudget(totalBudget);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Combines two lookups at the current date; the q callback packs its two arguments into a
     * two-element list, which is read back as the budgets of the current cycles and the same-type
     * candidates.
     */
    private void checkModifyBudget() {
        final BudgetService budgetManager = DataManager.getInstance().getBudgetService();
        User user = JZApp.getCurrentUser();
        final Date current = new Date();
        budgetManager.getBudgetsByDate(this, user, current)
                .b(budgetManager.getBudgetsByDateAndType(this, user, current, budget.getType()),
                        new q<List<Budget>, List<Budget>, List<List<Budget>>>() {
            @Override
            public List<List<Budget>> a(List<Budget> budgets, List<Budget> budgets2) {
                List<List<Budget>> dataList = new ArrayList<>();
                dataList.add(budgets);
                dataList.add(budgets2);
                return dataList;
            }
        }).a(JZApp.workerThreadChange())
                .b(new c_2<List<List<Budget>>>() {
                    public void call(List<List<Budget>> listList) {
                        // For a total budget, remembers the last total found per cycle type, then
                        // refuses the save if one of the budget's own type has a different id; a
                        // match on its own id is the stored copy of this budget.
                        Budget existWeekBudget = null, existMonthBudget = null, existYearBudget = null;
                        List<Budget> currentCycleBudgets = listList.get(0);
                        List<Budget> conflictBudgets = listList.get(1);
                        if (isAllBillType(budget)) {//总预算
                            //过滤是否存在总预算和分类预算
                            if (currentCycleBudgets.size() > 0) {//判断是否存在相同周期的总预算
                                for (Budget currentCycleBudget : currentCycleBudgets) {//判断是否存在总预算
                                    if (isAllBillType(currentCycleBudget)) {
                                        if (currentCycleBudget.getType() == 0) {//week
                                            existWeekBudget = currentCycleBudget;
                                        } else if (currentCycleBudget.getType() == 1) {//month
                                            existMonthBudget = currentCycleBudget;
                                        } else if (currentCycleBudget.getType() == 2) {//year
                                            existYearBudget = currentCycleBudget;
                                        }
                                    }
                                }
                                if (existWeekBudget != null && budget.getType() == 0 && !existWeekBudget.getBudgetId().equals(budget.getBudgetId())) {
                                    showToast("每周只能添加一条总预算哦");
                                    return;
                                }
                                if (existMonthBudget != null && budget.getType() == 1 && !existMonthBudget.getBudgetId().equals(budget.getBudgetId())) {
                                    showToast("每月只能添加一条总预算哦");
                                    return;
                                }
                                if (existYearBudget != null && budget.getType() == 2 && !existYearBudget.getBudgetId().equals(budget.getBudgetId())) {
                                    showToast("每年只能添加一条总预算哦");
                                    return;
                                }
                            }
                        }
                        // Applies the same category-sum rule as adding, using the same-type list;
                        // e.g. parts of 1800 against an edited total lowered to 1500 open the
                        // exceed dialog.
                        if (isAllBillType(budget)) {//总预算
                            if (conflictBudgets.size() > 0) {
                                double partsTotal = 0;
                                for (Budget conflictBudget : conflictBudgets) {
                                    if (!isAllBillType(conflictBudget) && isSameCycleBudget(conflictBudget, budget)) {
                                        partsTotal += conflictBudget.getBudgetMoney();
                                    }
                                }
                                if (partsTotal > budget.getBudgetMoney()) {
                                    showExceedDialog(partsTotal, budget);
                                } else {
                                    persistBudget();
                                }
                            } else {
                                persistBudget();
                            }
                        } else {//分预算
                            // Category budgets reuse the add-path check, whose id exclusion keeps
                            // the stored copy of this budget out of the overlap list.
                            checkConflictingBudgets(conflictBudgets);
                        }
                    }

                }, new c_2<Throwable>() {
                    public void call(Throwable throwable) {
                        log.d("checkModifyBudget failed ->", throwable);
                        showToast("修改失败");
                    }
                });

    }

    /**
     * Saves the changed total and only then persists the current budget, so when the update fails
     * the current budget is not persisted either.
     */
    private void updateTotalBudget(Budget totalBudget) {
        DataManager.getInstance().getBudgetService().updateBudget(this, totalBudget)
                .a(JZApp.workerThreadChange())
                .b(new c_2<Integer>() {
                    public void call(Integer integer) {
                        showToast("修改总预算成功");
                        persistBudget();
                    }
                }, new c_2<Throwable>() {
                    public void call(Throwable throwable) {
                        showToast("修改总预算失败");
                        log.d("updateBudget failed->", throwable);
                    }
                });
    }

    /**
     * An exact comparison with "all"; anything else, including a single id, is a category budget.
     */
    private boolean isAllBillType(Budget budget) {
        return budget.getBillType().equals(ALL_BILL_TYPE);
    }

    /**
     * addOrUpdateBudget yields a count, and zero or less counts as failure. After adding, the list
     * screen opens with focus event 0 and this screen finishes; after editing, the detail screen
     * opens with event 1 and this screen stays open.
     */
    private void persistBudget() {
        subscribe(DataManager.getInstance().getBudgetService()
                .addOrUpdateBudget(getApplicationContext(), budget)
                .a(JZApp.workerThreadChange())
                .b(new c_2<Integer>() {
                    public void call(Integer integer) {
                        if (integer <= 0) {
                            showToast("保存失败");
                        } else {
                            if (!isEditMode) {//添加模块
                                //1跳转到总预算列表页面 2保存已添加预算的id
                                startActivity(new Intent(AddBudgetActivity.this, BudgetActivity.class));
                                JZApp.getEBus().post(new BudgetFocusEvent(0, budget.getBudgetId()));
                                finish();
                            } else {//修改模块
                                startActivity(new Intent(AddBudgetActivity.this, BudgetDetailActivity.class));
                                JZApp.getEBus().post(new BudgetFocusEvent(1, budget.getBudgetId()));
                            }
                        }
                    }
                }, new c_2<Throwable>() {
                    public void call(Throwable throwable) {
                        showToast("保存失败");
                    }
                }));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_cycle:
                // The cycle dialog is preset from the budget's type every time, and the isShowing
                // check keeps it from being shown twice.
                cycleDialog.setSelectedCycle(budget.getType());
                if (!cycleDialog.isShowing()) {
                    cycleDialog.show();
                }
                break;
            case R.id.delete_budget:
                showDeleteConfirmDialog();
                break;
            case R.id.rl_bill_type:
                Analytics.onEvent(getApplicationContext(), "budget_pick_bill_type", "预算-选择类别");
                // The picker receives the current ids and the edit flag; its result comes back
                // through onActivityResult with REQUEST_CODE_BILL_TYPE.
                startActivityForResult(SelectBillTypeActivity.newIntent(this, budget.getBillType(), isEditMode), REQUEST_CODE_BILL_TYPE);
                break;
            case R.id.rl_settlement_date:
                showSettlementPicker();
                break;
            case R.id.save_budget:
                saveBudget();
                break;
        }
    }

    /**
     * Shows the settlement picker for the budget's type: 1 for month, 0 for week, and any other
     * value for year.
     */
    private void showSettlementPicker() {
        // Computed before the dialogs are created, so it records whether this call creates the
        // picker.
        boolean isNewPicker = budget.getType() == 1 ? monthSettlementDialog == null
                : budget.getType() == 0 ? weekSettlementDialog == null : yearSettlementDialog == null;
        if (budget.getType() == 1) {
            if (monthSettlementDialog == null) {
                monthSettlementDialog = new SettlementDateDialog(this, this, 1);
            }
            monthSettlementDialog.show();
        } else if (budget.getType() == 0) {
            if (weekSettlementDialog == null) {
                weekSettlementDialog = new SettlementDateDialog(this, this, 0);
            }
            weekSettlementDialog.show();
        } else {
            if (yearSettlementDialog == null) {
                yearSettlementDialog = new YearSettlementDialog(this, this);
            }
            yearSettlementDialog.show();
        }
        // On the first show this runs after the dialog is shown, so the picker's selection follows
        // the current budget. Later shows keep the picker's own selection.
        if (isNewPicker) {
            refreshCycleUi();
        }
    }

    /**
     * Re-derives the settlement day from the end date, or from today when none is set, presets any
     * existing picker, and runs the matching selection callback so that start and end are
     * recomputed for the current type. Because the existing end date is the base, switching cycles
     * on a new budget starts from the previous cycle's end date.
     */
    private void refreshCycleUi() {
        Date time = budget.getEndDate() == null ? new Date() : budget.getEndDate();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);
        TextView cycle = (TextView) ViewFinder.find(rootView, R.id.budget_cycle);
        switch (budget.getType()) {
            case 2://year
                if (!isEditMode) {
                    // A new yearly budget defaults to the last day of the base date's year.
                    int days = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
                    calendar.set(Calendar.DAY_OF_YEAR, days);
                }
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DATE);
                if (yearSettlementDialog != null) {
                    // The picker takes a zero-based month and a zero-based day index, hence day -
                    // 1.
                    yearSettlementDialog.setSelectedDate(month, day - 1);
                }
                // Only February's last day counts as a last day, matching the February-end case in
                // onYearDateSelected.
                boolean isLastDayOfMonth = month == 1 && day == calendar.getActualMaximum(Calendar.DATE);
                // month + 1 converts to the 1–12 month the callback expects, e.g. Calendar month
                // 11 and day 31 become 12 and 31.
                onYearDateSelected(month + 1, day, isLastDayOfMonth);
                cycle.setText("每年");
                break;
            case 1://month
                // New budgets and stored last-day budgets use position 28 and day 29 with isLast
                // true; otherwise the position is the end day minus one, e.g. the 15th gives
                // position 14 and day 15.
                int maxDay = 28;
                boolean lastDay = true;
                if (isEditMode && budget.getIsLastDay() != 1) {
                    lastDay = false;
                    maxDay = calendar.get(Calendar.DAY_OF_MONTH) - 1;
                }
                if (monthSettlementDialog != null) {
                    monthSettlementDialog.setSelectedPosition(maxDay);
                }
                onMonthDaySelected(maxDay + 1, lastDay);
                cycle.setText("每月");
                break;
            case 0://week
                // Converts Calendar's Sunday=1..Saturday=7 to Monday=0..Sunday=6, e.g. Monday 2
                // gives 0 and Sunday 1 gives 6; onWeekdaySelected receives this value plus one.
                int weekday = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                if (weekSettlementDialog != null) {
                    weekSettlementDialog.setSelectedPosition(weekday);
                }
                onWeekdaySelected(weekday + 1);
                cycle.setText("每周");
                break;
        }
    }

    private void deleteBudget(Budget budget) {
        subscribe(DataManager.getInstance().getBudgetService()
                .deleteBudget(this, budget)
                .a(JZApp.workerThreadChange())
                .b(new c_2<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        // A count of zero neither shows a toast nor navigates; only a positive
                        // count continues.
                        if (integer > 0) {
                            showToast("删除成功！");
                            navigateAfterDelete();
                        }
                    }
                }, new c_2<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        showToast("删除失败！");
                    }
                }));
    }

    /**
     * After a deletion, if no budgets remain for the current date, the main screen opens with the
     * fragment extra set to accountFragment and this screen finishes; otherwise the budget list
     * opens. Event 2 is posted in both cases.
     */
    private void navigateAfterDelete() {
        User user = JZApp.getCurrentUser();
        subscribe(DataManager.getInstance().getBudgetService()
                .getBudgetBetweenDate(this, user, user.getUserExtra().getCurBooksType(), new Date())
                .a(JZApp.workerThreadChange())
                .g(new c_2<List<Budget>>() {
                    public void call(List<Budget> budgets) {
                        if (budgets.size() == 0) {
                            Intent intent = new Intent(AddBudgetActivity.this, MainActivity.class);
                            intent.putExtra("fragment", "accountFragment");
                            startActivity(intent);
                            finish();
                        } else {
                            startActivity(new Intent(AddBudgetActivity.this, BudgetActivity.class));
                        }
                        //更新预算列表界面
                        JZApp.getEBus().post(new BudgetFocusEvent(2));
                    }
                }));
    }

    @Override
    public void onCycleSelected(int cycle) {
        TextView budgetCycle = (TextView) ViewFinder.find(rootView, R.id.budget_cycle);
        switch (cycle) {
            case 0://周
                budgetCycle.setText("每周");
                budget.setType(0);
                refreshCycleUi();
                break;
            case 1://月
                budgetCycle.setText("每月");
                budget.setType(1);
                refreshCycleUi();
                break;
            case 2://年
                budgetCycle.setText("每年");
                budget.setType(2);
                refreshCycleUi();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
        // The reported state is not read; each switch toggles on its mirrored flag, so the flags
        // must always match the switches.
        switch (compoundButton.getId()) {
            case R.id.automate_use:
                // When auto-renew was on, this change turns it off and the confirm dialog decides,
                // unless the change is the cancel button's re-check, which only clears the skip
                // flag. Turning it on needs no confirmation.
                if (autoRenewEnabled) {
                    if (!autoRenewPromptSkipped) {
                        showDisableAutoRenewDialog();
                    }
                    autoRenewPromptSkipped = false;
                } else {
                    autoRenewEnabled = true;
                    budget.setState(1);
                }
                break;
            case R.id.budget_remind://记录是否提醒
                // Toggles the budget's remind value and the ratio row; saveBudget reads remind to
                // decide whether to compute a reminder amount.
                if (remindEnabled) {
                    remindEnabled = false;
                    budget.setRemind(0);
                    ViewFinder.find(rootView, R.id.rl_ratio).setVisibility(View.GONE);
                } else {
                    remindEnabled = true;
                    budget.setRemind(1);
                    ViewFinder.find(rootView, R.id.rl_ratio).setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful bill type pick is applied, and it is sorted first so that equal
        // selections produce the same id string.
        if (requestCode == REQUEST_CODE_BILL_TYPE && resultCode == RESULT_OK) {
            String billTypeList = normalizeBillTypes(data.getStringExtra("PARAM_BILL_TYPE_LIST"));
            if (!TextUtils.isEmpty(billTypeList)) {
                setBillTypeText(billTypeList);
            }
        }
    }

    @z
    private String normalizeBillTypes(String billTypes) {
        if (!ALL_BILL_TYPE.equals(billTypes)) {
            String[] billTypeIdArray = billTypes.split(",");
            Arrays.sort(billTypeIdArray);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < billTypeIdArray.length; i++) {
                sb.append(billTypeIdArray[i]);
                if (i < billTypeIdArray.length - 1) {
                    sb.append(",");
                }
            }
            billTypes = sb.toString();
        }
        return billTypes;
    }

    @Override
    public void onMonthDaySelected(int day, boolean isLast) {
        TextView tv = (TextView) ViewFinder.find(rootView, R.id.settlement_date);
        Calendar calendar = Calendar.getInstance();
        CalendarUtils.clearTime(calendar);
        // The month's last day is never before today, so a last-day cycle always runs from the 1st
        // to that last day.
        if (isLast) {
            int lastDay = calendar.getActualMaximum(Calendar.DATE);
            calendar.set(Calendar.DATE, lastDay);
            tv.setText("每月最后一天");
        } else {
            calendar.set(Calendar.DATE, day);
            tv.setText("每月" + day + "日");
        }
        // This flag is read back by refreshCycleUi in edit mode.
        budget.setIsLastDay(isLast ? 1 : 0);
        if (isNotBeforeToday(calendar.getTime())) {//结算日不早于今天，本周期以该结算日结束
            budget.setEndDate(calendar.getTime());
            if (isLast) {
                calendar.set(Calendar.DATE, 1);
            } else {
                calendar.add(Calendar.MONTH, -1);
                calendar.add(Calendar.DATE, 1);
            }
            budget.setStartDate(calendar.getTime());
        } else {//结算日已过，本周期从结算日次日开始
            calendar.add(Calendar.DATE, 1);
            budget.setStartDate(calendar.getTime());

            calendar.add(Calendar.MONTH, 1);
            calendar.add(Calendar.DATE, -1);
            budget.setEndDate(calendar.getTime());
        }
    }

    @Override
    public void onWeekdaySelected(int weekday) {//weekday 1-7，从周一开始
        TextView tv = (TextView) ViewFinder.find(rootView, R.id.settlement_date);
        String[] weekdays = getResources().getStringArray(R.array.week);
        tv.setText(weekdays[weekday - 1]);
        Calendar calendar = Calendar.getInstance();
        CalendarUtils.clearTime(calendar);
        // Days since Monday: subtracting them gives this week's Monday, and adding weekday - 1
        // then gives the chosen day of this week.
        int hasPass = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        calendar.add(Calendar.DATE, -hasPass);
        calendar.add(Calendar.DATE, weekday - 1);
        // Example: on a Wednesday, choosing Friday gives last Saturday to this Friday, while
        // choosing Monday, already passed, gives this Tuesday to next Monday.
        if (isNotBeforeToday(calendar.getTime())) {//结算日不早于今天，本周期以该结算日结束
            budget.setEndDate(calendar.getTime());
            calendar.add(Calendar.DATE, -6);
            budget.setStartDate(calendar.getTime());
        } else {//结算日已过，本周期从结算日次日开始
            calendar.add(Calendar.DATE, 1);
            budget.setStartDate(calendar.getTime());

            calendar.add(Calendar.DATE, 6);
            budget.setEndDate(calendar.getTime());
        }
    }

    @Override
    public void onYearDateSelected(int month1, int day1, boolean isLast) {//month 1-12
        TextView tv = (TextView) ViewFinder.find(rootView, R.id.settlement_date);
        Calendar calendar = Calendar.getInstance();
        CalendarUtils.clearTime(calendar);
        if (month1 == 2 && isLast) {
            // Day 1 is set before the month so that a current day such as the 30th cannot push the
            // lenient calendar past February before its maximum is read.
            calendar.set(Calendar.DATE, 1);
            calendar.set(Calendar.MONTH, month1 - 1);
            int lastDay = calendar.getActualMaximum(Calendar.DATE);
            calendar.set(Calendar.DATE, lastDay);
            tv.setText("每年2月末");
        } else {
            int year = calendar.get(Calendar.YEAR);
            calendar.set(year, month1 - 1, day1);
            tv.setText("每年" + month1 + "月" + day1 + "日");
        }

        // Only February's last day is stored as a last-day settlement.
        budget.setIsLastDay(month1 == 2 && isLast ? 1 : 0);

        // Example: with month 6 and day 30 not yet passed, the cycle runs from July 1 of last year
        // to June 30 of this year; once it has passed, it runs from July 1 to June 30 of next
        // year.
        if (isNotBeforeToday(calendar.getTime())) {//结算日不早于今天，本周期以该结算日结束
            budget.setEndDate(calendar.getTime());
            calendar.add(Calendar.YEAR, -1);
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            budget.setStartDate(calendar.getTime());
        } else {//结算日已过，本周期从结算日次日开始
            calendar.add(Calendar.DATE, 1);
            budget.setStartDate(calendar.getTime());

            calendar.add(Calendar.YEAR, 1);
            calendar.add(Calendar.DAY_OF_YEAR, -1);
            budget.setEndDate(calendar.getTime());
        }
    }

    //判断日期是否不早于今天
    private boolean isNotBeforeToday(Date date) {
        // Compares whole days: both sides have their time cleared, so any time today counts as not
        // before today.
        Calendar calendar = Calendar.getInstance();
        CalendarUtils.clearTime(calendar);
        Date current = calendar.getTime();
        calendar.setTime(date);
        CalendarUtils.clearTime(calendar);
        return calendar.getTime().getTime() >= current.getTime();
    }

}
