package com.lormevio.accounting.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dialog.BudgetRemindDialog;
import com.lormevio.accounting.event.UserChargeParam;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.budget.AddBudgetActivity;
import com.lormevio.accounting.jz.budget.BudgetActivity;
import com.lormevio.accounting.jz.budget.BudgetDetailActivity;
import com.lormevio.accounting.jz.budget.SelectBillTypeActivity;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.sync.SyncService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/** Budgets, each from the app's start (AccountFragment's budget label). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BudgetsTest {

    /** Each test starts, and leaves, as on a fresh device: no database, no settings, no user. */
    @Before
    @After
    public void freshDevice() throws Exception {
        AppHost.freshDevice();
    }

    /** The current book's expense types, as the budget's type picker lists them. */
    static List<UserBillType> expenseTypes() {
        User user = JZApp.getCurrentUser();
        return DaoManager2.getInstance().getUserBillTypeDao().loadBillTypesByGroup(AppHost.app(), user.getUserId(),
                user.getUserExtra().getAccountBook().getBooksId(), 1).blockingGet();
    }

    /** Saves a record the way AddRecordActivity's save does (the store, then the record event), on the first account. */
    static void record(String billId, double money, Date date) {
        User user = JZApp.getCurrentUser();
        FundAccount fund = DaoManager2.getInstance().getFundAccountDao().listAccounts(AppHost.app(), user.getUserId()).blockingGet().get(0);
        UserCharge charge = new UserCharge(UUID.randomUUID().toString(), user.getUserId(), user.getBooksType().getBooksId(), billId, fund.getFundId());
        charge.setMoney(money);
        charge.setDate(date);
        List<Member> members = DaoManager2.getInstance().getMemberDao().listMembers(AppHost.app(), user.getUserId()).blockingGet();
        Member me = members.get(0);
        for (Member m : members) if (m.getMemberId().equals(user.getUserId() + "-0")) me = m;
        charge.setMemberCharges(java.util.Collections.singletonList(new MemberCharge(charge, me, money)));
        assertTrue(DaoManager2.getInstance().getUserChargeDao().insertChargeWithFlag(AppHost.app(), charge, true).blockingGet() > 0);
        JZApp.getEBus().post(new UserChargeParam(charge, 0));
        AppHost.settle();
    }

    private static List<Budget> currentBudgets() {
        User user = JZApp.getCurrentUser();
        return DaoManager2.getInstance().getBudgetDao().queryBudgetsByTypeAndDate(AppHost.app(), user.getUserId(),
                user.getUserExtra().getCurBooksType(), new Date()).blockingGet();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static View row(Activity list, int position) {
        RecyclerView rv = list.findViewById(R.id.budget_list);
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 1280);
        return rv.getChildAt(position);
    }

    /**
     * The home label opens AddBudgetActivity; no amount is refused; a monthly total budget is saved and listed; an
     * expense leaves less; more overspends (list, home label, reminder); the dismissed reminder is kept and the budget
     * stays.
     */
    @Test
    public void totalBudgetFromTheHomeLabelSpentOverspentAndReminded() throws Exception {
        MainActivity main = AppHost.startMain();
        TextView label = main.findViewById(R.id.budget_msg);
        assertEquals("添加预算", label.getText().toString());
        label.performClick();
        Activity add = AppHost.next();
        assertTrue(add instanceof AddBudgetActivity);
        EditText money = add.findViewById(R.id.budget_money);
        money.setText("1");
        money.setText("");
        add.findViewById(R.id.save_budget).performClick();
        AppHost.settle();
        assertEquals("请输入有效金额", ShadowToast.getTextOfLatestToast());
        assertEquals(0, currentBudgets().size());

        money.setText("1000");
        add.findViewById(R.id.save_budget).performClick();
        AppHost.settle();
        assertTrue(add.isFinishing());
        Activity list = AppHost.next();
        assertTrue(list instanceof BudgetActivity);
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.budget_list)).getAdapter().getItemCount());
        assertEquals("1000.00", text(row(list, 0), R.id.head_money));
        assertEquals("剩余 1000.00", label.getText().toString());

        String food = expenseTypes().get(0).getBillId();
        record(food, 300, new Date());
        assertEquals("700.00", text(row(list, 0), R.id.head_money));
        assertEquals("剩余", text(row(list, 0), R.id.left_exceed));
        assertEquals("剩余 700.00", label.getText().toString());

        record(food, 900, new Date());
        assertEquals("-200.00", text(row(list, 0), R.id.head_money));
        assertEquals("超支", text(row(list, 0), R.id.left_exceed));
        assertEquals("超支 200.00", label.getText().toString());
        AppHost.screenshot(list);

        Dialog remind = ShadowDialog.getLatestDialog();
        assertTrue(remind instanceof BudgetRemindDialog);
        assertTrue(text(remind.getWindow().getDecorView(), R.id.remind_text).contains("超支200.00元"));
        remind.findViewById(R.id.remind_close).performClick();
        AppHost.settle();
        List<Budget> budgets = currentBudgets();
        assertEquals("the reminded budget stays", 1, budgets.size());
        assertEquals(1, budgets.get(0).getHasRemind());
    }

    /** Saves a monthly total budget through the home label, returning the budget list it opens. */
    private static Activity addTotalBudget(MainActivity main, String amount) throws Exception {
        main.findViewById(R.id.budget_msg).performClick();
        Activity add = AppHost.next();
        ((EditText) add.findViewById(R.id.budget_money)).setText(amount);
        add.findViewById(R.id.save_budget).performClick();
        AppHost.settle();
        return AppHost.next();
    }

    /**
     * From the list's add menu a classified budget: types from SelectBillTypeActivity, the weekly cycle from
     * BudgetCycleDialog; its detail; edited; deleted.
     */
    @Test
    public void classifiedBudgetPickedThenDetailEditAndDelete() throws Exception {
        MainActivity main = AppHost.startMain();
        Activity list = addTotalBudget(main, "1000");
        list.findViewById(R.id.add_new_budget).performClick();
        android.widget.PopupWindow menu = shadowOf(AppHost.app()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.tv_budget_classify).performClick();
        Activity pick = AppHost.next();
        assertTrue(pick instanceof SelectBillTypeActivity);
        RecyclerView types = pick.findViewById(R.id.bill_type_list);
        // Every type tapped lights select-all, so its tap clears them all before the first is picked.
        for (int i = 0; i < expenseTypes().size(); i++) BooksTest.item(types, i).performClick();
        pick.findViewById(R.id.fl_select_all).performClick();
        BooksTest.item(types, 0).performClick();
        pick.findViewById(R.id.select_bill_ok).performClick();
        Activity add = AppHost.next();
        assertTrue(add instanceof AddBudgetActivity);
        UserBillType first = expenseTypes().get(0);
        assertEquals(first.getName(), text(add, R.id.bill_type));

        add.findViewById(R.id.rl_cycle).performClick();
        Dialog cycles = ShadowDialog.getLatestDialog();
        cycles.findViewById(R.id.ll_week).performClick();
        assertEquals("每周", text(add, R.id.budget_cycle));
        ((EditText) add.findViewById(R.id.budget_money)).setText("200");
        add.findViewById(R.id.save_budget).performClick();
        AppHost.settle();
        list = AppHost.next();
        assertEquals(2, ((RecyclerView) list.findViewById(R.id.budget_list)).getAdapter().getItemCount());
        View part = row(list, 0);
        assertEquals("周分类预算", text(part, R.id.budget_type));
        assertEquals(first.getName(), text(part, R.id.budget_bt));

        record(first.getBillId(), 50, new Date());
        part.performClick();
        Activity detail = AppHost.next();
        assertTrue(detail instanceof BudgetDetailActivity);
        AppHost.screenshot(detail);
        assertEquals("分类周预算", text(detail, R.id.budget_type));
        assertEquals("200.00", text(detail, R.id.total_budget));
        ListView spends = detail.findViewById(R.id.spend_list);
        assertEquals("已花:50.00", text(spends.getAdapter().getView(0, null, spends), R.id.part_already_spend));

        detail.findViewById(R.id.edit_budget).performClick();
        Activity edit = AppHost.next();
        assertTrue(edit instanceof AddBudgetActivity);
        // Picker: all types, OK, the change dialog backed out of, then the first type deselected: OK gives the rest.
        edit.findViewById(R.id.rl_bill_type).performClick();
        pick = AppHost.next();
        pick.findViewById(R.id.fl_select_all).performClick();
        pick.findViewById(R.id.select_bill_ok).performClick();
        ShadowDialog.getLatestDialog().onBackPressed();
        AppHost.settle();
        ((RecyclerView) pick.findViewById(R.id.bill_type_list)).getChildAt(0).performClick();
        pick.findViewById(R.id.select_bill_ok).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        StringBuilder rest = new StringBuilder();
        for (UserBillType t : expenseTypes().subList(1, expenseTypes().size())) rest.append(rest.length() > 0 ? "," : "").append(t.getBillId());
        assertEquals(rest.toString(), shadowOf(pick).getResultIntent().getStringExtra(SelectBillTypeActivity.BILL_TYPE_LIST_EXTRA));
        ((EditText) edit.findViewById(R.id.budget_money)).setText("250");
        edit.findViewById(R.id.save_budget).performClick();
        AppHost.settle();
        assertTrue(AppHost.next() instanceof BudgetDetailActivity);
        Budget edited = null;
        for (Budget b : currentBudgets()) if (!"all".equals(b.getBillType())) edited = b;
        assertEquals(250, edited.getBudgetMoney(), 0.001);
        assertEquals(0, edited.getType());

        edit.findViewById(R.id.delete_budget).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        AppHost.settle();
        assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(1, currentBudgets().size());
        assertTrue(AppHost.next() instanceof BudgetActivity);
    }

    /** Deleting the only budget from its detail's edit screen leaves the budget list empty. */
    @Test
    public void deletingTheLastBudgetEmptiesTheList() throws Exception {
        MainActivity main = AppHost.startMain();
        Activity list = addTotalBudget(main, "1000");
        RecyclerView budgets = list.findViewById(R.id.budget_list);
        assertEquals(1, budgets.getAdapter().getItemCount());
        row(list, 0).performClick();
        AppHost.next().findViewById(R.id.edit_budget).performClick();
        Activity edit = AppHost.next();
        edit.findViewById(R.id.delete_budget).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        AppHost.settle();
        assertEquals(0, currentBudgets().size());
        assertEquals(0, budgets.getAdapter().getItemCount());
    }

    /** A budget deleted while its detail is open: the next record closes the detail. */
    @Test
    public void detailOfADeletedBudgetClosesOnTheNextRecord() throws Exception {
        MainActivity main = AppHost.startMain();
        Activity list = addTotalBudget(main, "1000");
        row(list, 0).performClick();
        Activity detail = AppHost.next();
        assertTrue(detail instanceof BudgetDetailActivity);
        assertTrue(DaoManager2.getInstance().getBudgetDao().deleteBudget(AppHost.app(), currentBudgets().get(0)).blockingGet() > 0);
        record(expenseTypes().get(0).getBillId(), 50, new Date());
        assertTrue(detail.isFinishing());
    }

    /** A second monthly total budget is refused with the app's message. */
    @Test
    public void secondMonthlyTotalIsRefused() throws Exception {
        MainActivity main = AppHost.startMain();
        Activity list = addTotalBudget(main, "1000");
        list.findViewById(R.id.add_new_budget).performClick();
        android.widget.PopupWindow menu = shadowOf(AppHost.app()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.tv_budget_total).performClick();
        Activity add = AppHost.next();
        ((EditText) add.findViewById(R.id.budget_money)).setText("500");
        add.findViewById(R.id.save_budget).performClick();
        AppHost.settle();
        assertEquals("每月只能添加一条总预算哦", ShadowToast.getTextOfLatestToast());
        assertEquals(1, currentBudgets().size());
    }

    /**
     * A renewing monthly budget whose month has ended gets this month's budget when the app's sync runs; once that
     * renewed budget is deleted, the next sync does not renew it again (updateBudgetForDate's check).
     */
    @Test
    public void syncCreatesTheNextCyclesRecurringBudget() throws Exception {
        AppHost.startMain();
        User user = JZApp.getCurrentUser();
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        Date thisMonth = c.getTime();
        c.add(Calendar.DATE, -1);
        Date lastEnd = c.getTime();
        c.set(Calendar.DAY_OF_MONTH, 1);
        Budget old = new Budget(UUID.randomUUID().toString());
        old.setUserId(user.getUserId());
        old.setBooksType(user.getUserExtra().getCurBooksType());
        old.setBillType("all");
        old.setType(1);
        old.setIsLastDay(1);
        old.setState(1);
        old.setRemind(1);
        old.setBudgetMoney(800);
        old.setRemindMoney(80);
        old.setStartDate(c.getTime());
        old.setEndDate(lastEnd);
        assertTrue(DaoManager2.getInstance().getBudgetDao().insertBudget(AppHost.app(), old).blockingGet() > 0);
        assertEquals(0, currentBudgets().size());

        SyncService.startSyncForUser(AppHost.app(), false, null);
        AppHost.settle();
        List<Budget> now = currentBudgets();
        assertEquals(1, now.size());
        assertEquals(800, now.get(0).getBudgetMoney(), 0.001);
        assertEquals(thisMonth, now.get(0).getStartDate());
        assertFalse(old.getBudgetId().equals(now.get(0).getBudgetId()));

        DaoManager2.getInstance().getBudgetDao().deleteBudget(AppHost.app(), now.get(0)).blockingGet();
        assertEquals(0, currentBudgets().size());
        SyncService.startSyncForUser(AppHost.app(), false, null);
        AppHost.settle();
        assertEquals(0, currentBudgets().size());
    }
}
