/*
 * Builds or edits one reimbursable expense and hands it to the expense-charge DAO for saving.
 * onCreate decides the mode from the intent extra, seeds the charge, and wires the rows. loadData
 * and onResume then fill the category list and the account and project dialogs in the background.
 * Every picker callback writes straight into the shared charge and calls refreshViews to redraw
 * the labels. save reads the typed amount and memo, checks the required fields, and inserts or
 * modifies the record; it closes the screen only when the DAO reports a positive count.
 */
package com.lormevio.accounting.jz.expense;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.dialog.ExpenseProjectDialog;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.event.ProjectParam;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Adds a reimbursable expense (amount, category, paying account, date, project, memo), or edits the
 * one given by createIntent. Saving books the paired 24/23 records through ExpenseChargeRepo.
 */
public class ExpenseEditActivity extends BaseActivity implements View.OnClickListener,
        FundAccountDialog.FundAccountSelectListener, DatePickerDialog.DateSetListener,
        ExpenseProjectDialog.ProjectSelectListener {

    /**
     * Key shared by createIntent and onCreate; whether this extra is present is what decides
     * between add and edit mode.
     */
    private static final String EXTRA_EXPENSE_CHARGE = "PARAM_EXPENSE_CHARGE";

    /**
     * The record being built; every picker writes into it directly and save reads it, so it must
     * be non-null from onCreate onward.
     */
    private ExpenseCharge charge;
    private boolean isEditMode;
    /**
     * Project id as the charge had it when loaded, captured before any new pick, so
     * modifyExpenseCharge receives the old project next to the charge's current one; null in add
     * mode or when there was no project.
     */
    private String originProjectId;
    /**
     * Null until loadData's query returns; while null or empty, the category row ignores taps and
     * its label shows the placeholder.
     */
    private List<UserBillType> billTypes;
    private FundAccountDialog fundDialog;
    private ExpenseProjectDialog projectDialog;
    private DatePickerDialog datePicker;

    public static Intent createIntent(Context context, ExpenseCharge charge) {
        Intent intent = new Intent(context, ExpenseEditActivity.class);
        intent.putExtra(EXTRA_EXPENSE_CHARGE, charge);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expense_edit);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        charge = getIntent().getParcelableExtra(EXTRA_EXPENSE_CHARGE);
        // A parcelled charge means edit mode; without one, a fresh charge gets a random UUID, the
        // current user id and the start of today as its pay date.
        isEditMode = charge != null;
        if (!isEditMode) {
            charge = new ExpenseCharge(UUID.randomUUID().toString());
            charge.setUserId(JZApp.getCurrentUserId());
            charge.setPayDate(DateUtils.getTodayStart().getTime());
        } else {
            originProjectId = charge.getProject() == null ? null : charge.getProject().getPid();
            ((EditText) findViewById(R.id.expense_money)).setText(AppUtils.formatMoney(charge.getMoney()));
            ((EditText) findViewById(R.id.expense_memo)).setText(charge.getMemo());
        }
        setTitle(isEditMode ? "编辑报销" : "添加报销");
        fundDialog = new FundAccountDialog(this, this);
        projectDialog = new ExpenseProjectDialog(this, this);
        findViewById(R.id.expense_type).setOnClickListener(this);
        findViewById(R.id.expense_fund).setOnClickListener(this);
        findViewById(R.id.expense_date).setOnClickListener(this);
        findViewById(R.id.expense_project).setOnClickListener(this);
        findViewById(R.id.expense_save).setOnClickListener(this);
        // Runs before any data arrive, so the category label starts as the placeholder; the
        // bill-type callback calls refreshViews again once the names are known.
        refreshViews();
        loadData();
    }

    private void loadData() {
        DaoManager2 daoManager = DaoManager2.getInstance();
        String userId = JZApp.getCurrentUserId();
        String booksId = JZApp.getCurrentUser().getUserExtra().getAccountBook().getBooksId();
        // Loads bill types of group 1 for the current user and the current account book; the books
        // id is read through the user's extra data at call time.
        addSubscription(daoManager.getUserBillTypeDao().loadBillTypesByGroup(this, userId, booksId, 1)
                .compose(JZApp.<List<UserBillType>>workerSThreadChange())
                .subscribe(new Consumer<List<UserBillType>>() {
                    @Override
                    public void accept(List<UserBillType> types) throws Exception {
                        billTypes = types;
                        refreshViews();
                    }
                }, errorConsumer("loadBillTypes")));
        addSubscription(daoManager.getFundAccountDao().listVisibleAccounts(this, userId)
                .compose(JZApp.<List<FundAccount>>workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> accounts) throws Exception {
                        // Accounts are set before selectAccount so the selection refers to the
                        // list just loaded; for a new charge the pay fund is still null here.
                        fundDialog.setAccounts(accounts, null);
                        fundDialog.selectAccount(charge.getPayFund());
                    }
                }, errorConsumer("loadFundAccounts")));
    }

    /**
     * One error handler per background load, differing only in the log tag; the user sees the same
     * toast and the screen stays open with whatever it already shows.
     */
    private Consumer<Throwable> errorConsumer(final String what) {
        return new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                logger.d(what + " failed->", throwable);
                showToast("读取数据失败");
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Projects are reloaded on every return, as EPManageActivity may have changed them.
        addSubscription(DaoManager2.getInstance().getExpenseProjectDao().queryExpenseProjects(this, JZApp.getCurrentUserId())
                .compose(JZApp.<List<ExpenseProject>>workerSThreadChange())
                .subscribe(new Consumer<List<ExpenseProject>>() {
                    @Override
                    public void accept(List<ExpenseProject> projects) throws Exception {
                        // Passes the charge's current project along with the fresh list, so a
                        // project picked before leaving the screen is kept across resumes.
                        projectDialog.setProjects(projects, charge.getProject());
                    }
                }, errorConsumer("loadProjects")));
    }

    private void refreshViews() {
        // Linear scan for the charge's bill id; with no match (types not loaded yet, or a new
        // charge with no category) the name stays empty and the placeholder is shown, and with
        // duplicate ids the last match wins.
        String typeName = "";
        if (billTypes != null) {
            for (UserBillType type : billTypes) {
                if (type.getBillId().equals(charge.getBillId())) typeName = type.getName();
            }
        }
        ((TextView) findViewById(R.id.expense_type)).setText(TextUtils.isEmpty(typeName) ? "选择类别" : typeName);
        ((TextView) findViewById(R.id.expense_fund)).setText(charge.getPayFund() == null ? "选择账户" : charge.getPayFund().getAccountName());
        ((TextView) findViewById(R.id.expense_date)).setText(DateUtils.formatDate(charge.getPayDate()));
        ((TextView) findViewById(R.id.expense_project)).setText(charge.getProject() == null ? "选择项目" : charge.getProject().getpName());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.expense_type:
                // Taps before the categories load, or with none available, do nothing.
                if (billTypes == null || billTypes.isEmpty()) return;
                String[] names = new String[billTypes.size()];
                for (int i = 0; i < names.length; i++) names[i] = billTypes.get(i).getName();
                new AlertDialog.Builder(this).setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is an index into billTypes, valid because names was built from the
                        // same list in the same order.
                        charge.setBillId(billTypes.get(which).getBillId());
                        refreshViews();
                    }
                }).show();
                break;
            case R.id.expense_fund:
                fundDialog.show();
                break;
            case R.id.expense_date:
                // The picker is created on first use and reused, and is seeded each time with the
                // current pay date; Calendar months are zero-based, matching what onDateSelected
                // receives.
                if (datePicker == null) datePicker = new DatePickerDialog(this, this);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(charge.getPayDate());
                datePicker.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), false);
                datePicker.show();
                break;
            case R.id.expense_project:
                projectDialog.show();
                break;
            case R.id.expense_save:
                save();
                break;
        }
    }

    @Override
    public void onAccountSelected(FundAccount account) {
        // A null selection is ignored, so the previously chosen account stays.
        if (account == null) return;
        charge.setPayFund(account);
        refreshViews();
    }

    @Override
    public void onDateSelected(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // Truncating first matters: set(year, month, day) changes only the date fields, so the
        // stored time keeps whatever truncateToDay left in the time fields instead of the current
        // clock time.
        DateUtils.truncateToDay(calendar);
        calendar.set(year, month, day);
        charge.setPayDate(calendar.getTime());
        refreshViews();
    }

    @Override
    public void onProjectSelected(ExpenseProject project) {
        // A null project is stored as is and the label falls back to the placeholder.
        charge.setProject(project);
        refreshViews();
    }

    private void save() {
        String moneyText = ((EditText) findViewById(R.id.expense_money)).getText().toString().trim();
        double money;
        try {
            // Unparsable text falls through to 0.0: an empty field or "12a" throws, becomes 0 and
            // is then rejected by the amount check, just like "0" or "-5".
            money = Double.valueOf(moneyText);
        } catch (NumberFormatException e) {
            money = 0.0;
        }
        // Checks run in this order (amount, category, account) and the first failure toasts and
        // returns; project and memo are optional.
        if (money <= 0) {
            showToast("请输入有效金额");
            return;
        }
        if (TextUtils.isEmpty(charge.getBillId())) {
            showToast("请选择类别");
            return;
        }
        if (charge.getPayFund() == null) {
            showToast("请选择支付账户");
            return;
        }
        // Amount and memo are written into the charge only after every check has passed.
        charge.setMoney(money);
        charge.setMemo(((EditText) findViewById(R.id.expense_memo)).getText().toString().trim());
        // Edit mode modifies the existing record and passes the project id captured in onCreate;
        // add mode inserts. Both pass null for the image argument.
        Single<Integer> save = isEditMode
                ? DaoManager2.getInstance().getExpenseChargeDao().modifyExpenseCharge(this, charge, null, originProjectId)
                : DaoManager2.getInstance().getExpenseChargeDao().insertExpenseChargeWithImages(this, charge, null);
        addSubscription(save.compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer result) throws Exception {
                        // A positive count means the record was written: post the project event,
                        // schedule a sync and close. A zero count leaves the screen open so the
                        // user can retry.
                        if (result > 0) {
                            showToast("保存成功");
                            JZApp.getEBus().post(new ProjectParam(ProjectParam.TYPE_FOUR));
                            JZApp.doDelaySync();
                            finish();
                        } else {
                            showToast("保存失败");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A stream error gets the same toast as a zero count and is also logged;
                        // the screen stays open.
                        logger.d("save expense charge failed->", throwable);
                        showToast("保存失败");
                    }
                }));
    }
}
