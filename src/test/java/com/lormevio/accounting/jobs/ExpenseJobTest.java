/*
 * Walks a reimbursement project through its whole life from the main screen: creating a project,
 * recording a 200 expense paid from one account into it, and settling it into another account.
 * Each step opens the next screen with a click and AppHost.next. Balances are checked with the
 * LoanOwedJobTest helpers after each money move, so the fund ids userId-1, userId-2 and userId-9
 * carry the state the steps share.
 */
package com.lormevio.accounting.jobs;

import static com.lormevio.accounting.jobs.LoanOwedJobTest.account;
import static com.lormevio.accounting.jobs.LoanOwedJobTest.balance;
import static com.lormevio.accounting.jobs.LoanOwedJobTest.click;
import static com.lormevio.accounting.jobs.LoanOwedJobTest.expectBalance;
import static com.lormevio.accounting.jobs.LoanOwedJobTest.expectToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.expense.AddProjectActivity;
import com.lormevio.accounting.jz.expense.EPManageActivity;
import com.lormevio.accounting.jz.expense.ExpenseActivity;
import com.lormevio.accounting.jz.expense.ExpenseEditActivity;
import com.lormevio.accounting.jz.expense.ExpenseProjectDetailActivity;
import com.lormevio.accounting.jz.expense.ExpenseSettleActivity;
import com.lormevio.accounting.service.DaoManager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Reimbursement projects, from the fund tab's 报销 account. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExpenseJobTest {

    @Test
    public void addAProjectChargeIntoItAndSettleItBackIntoAnAccount() throws Exception {
        Activity main = AppHost.startMain();
        String userId = JZApp.getCurrentUserId();
        // The fund id userId + "-9" opens as an ExpenseActivity; this screen stays open and is
        // reused for the record and for the project list later.
        Activity expense = LoanOwedJobTest.openFundAccount(main, userId + "-9", ExpenseActivity.class);
        click(expense, R.id.expense_manage);
        Activity manage = AppHost.next();
        assertTrue(manage instanceof EPManageActivity);
        click(manage, R.id.ep_add);
        Activity addProject = AppHost.next();
        assertTrue(addProject instanceof AddProjectActivity);
        // Saving with an empty name must be refused; the second save, after the name is typed,
        // creates the one project the query below must return.
        click(addProject, R.id.complete);
        expectToast("请输入项目名称");
        ((EditText) addProject.findViewById(R.id.et_name)).setText("Trip");
        click(addProject, R.id.complete);
        expectToast("立项成功");
        List<ExpenseProject> projects = DaoManager2.getInstance().getExpenseProjectDao().queryExpenseProjects(AppHost.app(), userId).blockingGet();
        assertEquals(1, projects.size());

        // The balance of userId-1 is read before the expense so the check below is relative: with
        // 500 there, it must fall to 300.
        double cash = balance(userId + "-1");
        click(expense, R.id.expense_add);
        ExpenseEditActivity edit = (ExpenseEditActivity) AppHost.next();
        ((EditText) edit.findViewById(R.id.expense_money)).setText("200");
        click(edit, R.id.expense_type);
        // The type picker is an AlertDialog list; clicking position 0 picks its first type.
        android.widget.ListView types = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        types.performItemClick(null, 0, 0);
        // The account and project are handed straight to the screen's selection callbacks instead
        // of going through their pickers.
        edit.onAccountSelected(account(userId + "-1"));
        edit.onProjectSelected(projects.get(0));
        click(edit, R.id.expense_save);
        expectToast("保存成功");
        // A 200 expense takes 200 out of userId-1 and leaves 200 on the reimbursement account
        // userId-9.
        expectBalance(cash - 200, userId + "-1");
        expectBalance(200, userId + "-9");

        RecyclerView list = WishJobTest.firstList(expense.getWindow().getDecorView());
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        Activity detail = null;
        // Project rows have no fixed position, so each child is clicked in turn.
        // getNextStartedActivity removes the intent it returns, so each check sees only what that
        // click started. The loop stops at the first project detail screen.
        for (int i = 0; detail == null && i < list.getChildCount(); i++) {
            list.getChildAt(i).performClick();
            Intent started = shadowOf(AppHost.app()).getNextStartedActivity();
            if (started != null && ExpenseProjectDetailActivity.class.getName().equals(started.getComponent().getClassName()))
                detail = AppHost.open(started);
        }
        assertTrue(detail instanceof ExpenseProjectDetailActivity);
        click(detail, R.id.ep_settle);
        Activity settle = AppHost.next();
        assertTrue(settle instanceof ExpenseSettleActivity);
        ((EditText) settle.findViewById(R.id.et_money)).setText("");
        // The money field was cleared just before, so the empty-amount refusal is what this click
        // must show.
        click(settle, R.id.btn_next);
        expectToast("请输入报销金额");
        ((ExpenseSettleActivity) settle).onAccountSelected(account(userId + "-2"));
        double card = balance(userId + "-2");
        ((EditText) settle.findViewById(R.id.et_money)).setText("200");
        click(settle, R.id.btn_next);
        expectToast("结清完成");
        // Settling 200 raises userId-2 by 200 and brings userId-9 back to 0, undoing the expense.
        expectBalance(card + 200, userId + "-2");
        expectBalance(0, userId + "-9");
    }
}
