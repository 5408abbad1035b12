package com.lormevio.accounting.jobs;

import static com.lormevio.accounting.jobs.LoanOwedJobTest.account;
import static com.lormevio.accounting.jobs.LoanOwedJobTest.balance;
import static com.lormevio.accounting.jobs.LoanOwedJobTest.click;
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

/** Reimbursement projects (jobs.md §3 job 19), from the fund tab's 报销 account. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExpenseJobTest {

    @Test
    public void addAProjectChargeIntoItAndSettleItBackIntoAnAccount() throws Exception {
        Activity main = LoanOwedJobTest.startToMain();
        String userId = JZApp.getCurrentUserId();
        Activity expense = LoanOwedJobTest.openFundAccount(main, userId + "-9", ExpenseActivity.class);
        click(expense, R.id.expense_manage);
        Activity manage = AppHost.next();
        assertTrue(manage instanceof EPManageActivity);
        click(manage, R.id.ep_add);
        Activity addProject = AppHost.next();
        assertTrue(addProject instanceof AddProjectActivity);
        click(addProject, R.id.complete);
        assertEquals("请输入项目名称", ShadowToast.getTextOfLatestToast());
        ((EditText) addProject.findViewById(R.id.et_name)).setText("Trip");
        click(addProject, R.id.complete);
        assertEquals("立项成功", ShadowToast.getTextOfLatestToast());
        List<ExpenseProject> projects = DaoManager2.getInstance().getExpenseProjectDao().queryExpenseProjects(AppHost.app(), userId).blockingGet();
        assertEquals(1, projects.size());

        double cash = balance(userId + "-1");
        click(expense, R.id.expense_add);
        ExpenseEditActivity edit = (ExpenseEditActivity) AppHost.next();
        ((EditText) edit.findViewById(R.id.expense_money)).setText("200");
        click(edit, R.id.expense_type);
        android.widget.ListView types = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        types.performItemClick(null, 0, 0);
        edit.onAccountSelected(account(userId + "-1"));
        edit.onProjectSelected(projects.get(0));
        click(edit, R.id.expense_save);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals(cash - 200, balance(userId + "-1"), 0.001);
        assertEquals(200, balance(userId + "-9"), 0.001);

        RecyclerView list = WishJobTest.firstList(expense.getWindow().getDecorView());
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        Activity detail = null;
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
        click(settle, R.id.btn_next);
        assertEquals("请输入报销金额", ShadowToast.getTextOfLatestToast());
        ((ExpenseSettleActivity) settle).onAccountSelected(account(userId + "-2"));
        double card = balance(userId + "-2");
        ((EditText) settle.findViewById(R.id.et_money)).setText("200");
        click(settle, R.id.btn_next);
        assertEquals("结清完成", ShadowToast.getTextOfLatestToast());
        assertEquals(card + 200, balance(userId + "-2"), 0.001);
        assertEquals(0, balance(userId + "-9"), 0.001);
    }
}
