/*
 * Exercises loans and debts end to end, starting from the fund tab, with Robolectric.
 * openFundAccount finds and clicks an account row to reach a screen. The tests then fill the add,
 * append, receive, end and edit screens and read back toasts and balances. Saves run on worker
 * threads, so expectToast and expectBalance call AppHost.settle up to 20 times until the expected
 * value shows, then assert it. Balances come from the report query's per-account items. Data
 * written by one test stays in the shared database, which is why the edit test deletes its loan.
 */
package com.lormevio.accounting.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.data.account.AccountItem;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.jz.loanOwed.AddLoanOwedActivity;
import com.lormevio.accounting.jz.loanOwed.AdditionalLoanOwedActivity;
import com.lormevio.accounting.jz.loanOwed.EndLoanOwedActivity;
import com.lormevio.accounting.jz.loanOwed.LoanOwedDetailActivity;
import com.lormevio.accounting.jz.loanOwed.LoanOwedEndDetailActivity;
import com.lormevio.accounting.jz.loanOwed.ReceiveRefundMoneyActivity;
import com.lormevio.accounting.jz.loanOwed.LoanOwedAddSuccessActivity;
import com.lormevio.accounting.jz.loanOwed.LoanOwedRecordActivity;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Loans and debts, from the fund tab's 借出款 account. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LoanOwedJobTest {

    /** Clicks the fund tab's row of the account with the given id and returns the screen it opens. */
    static Activity openFundAccount(Activity main, String fundId) throws Exception {
        // Passing null as the screen makes the match go by the account id extra instead of by
        // class.
        return openFundAccount(main, fundId, null);
    }

    /** The same, for a row whose screen takes no account id: the first that opens the given screen. */
    static Activity openFundAccount(Activity main, String fundId, Class<?> screen) throws Exception {
        // Item 1 of the main pager holds the fund tab, and settle lets its fragment attach before
        // the search.
        ViewPager pager = main.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        AppHost.settle();
        RecyclerView list = null;
        // If no support fragment is a FundFragment, list stays null and the measure call below
        // throws.
        for (android.support.v4.app.Fragment f : ((android.support.v4.app.FragmentActivity) main).getSupportFragmentManager().getFragments())
            if (f instanceof com.lormevio.accounting.jz.FundFragment) list = f.getView().findViewById(R.id.account_list);
        // Robolectric does not lay out views by itself. Measuring the list and laying it out in a
        // 20000 px tall frame binds every row as a child, so rows far down can be clicked too.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            // Every row is clicked in turn. getNextStartedActivity removes the intent it returns,
            // so each check sees only what that click started, and a row that starts nothing gives
            // null and is skipped.
            holder.itemView.performClick();
            Intent started = shadowOf(AppHost.app()).getNextStartedActivity();
            // With a screen given, a row matches when it starts that class; otherwise it matches
            // when its intent carries the given id as PARAM_FUND_ACCOUNT_ID. The first match is
            // opened and returned.
            if (started != null && (screen != null ? screen.getName().equals(started.getComponent().getClassName())
                    : fundId.equals(started.getStringExtra("PARAM_FUND_ACCOUNT_ID")))) return AppHost.open(started);
        }
        // This is also reached when the list has no rows.
        throw new AssertionError("no row for " + fundId);
    }

    static double balance(String fundId) {
        // Loads the current user's per-account items and returns the money of the one whose name
        // equals the given id. If none matches, the test fails.
        List<AccountItem> items = DaoManager2.getInstance().getReportQueryDao()
                .loadCategories(AppHost.app(), JZApp.getCurrentUserId()).blockingGet();
        for (AccountItem item : items) if (item.getName().equals(fundId)) return item.getMoney();
        throw new AssertionError("no account " + fundId);
    }

    /** Waits (the writes run on worker threads) until the latest toast is the given one. */
    static void expectToast(String text) {
        // A toast that is already showing counts at once. After 20 settles without a match, the
        // assert reports the latest toast.
        for (int i = 0; i < 20 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) AppHost.settle();
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** Waits until the account's balance is the given one. */
    static void expectBalance(double money, String fundId) {
        // This is the same bounded wait, comparing within 0.001 so that sums of doubles still
        // match.
        for (int i = 0; i < 20 && Math.abs(balance(fundId) - money) > 0.001; i++) AppHost.settle();
        assertEquals(money, balance(fundId), 0.001);
    }

    static void click(Activity activity, int id) {
        // Every click is followed by settle, so its work and any screen it starts are ready for
        // the next step.
        activity.findViewById(id).performClick();
        AppHost.settle();
    }

    @Test
    public void lendMoneyFromTheFundTabThenAddToItReceivePartAndEndIt() throws Exception {
        Activity main = AppHost.startMain();
        // The loan account's id is the user id with the suffix -5; the -1 and -6 ids below are
        // built the same way.
        String loanFund = JZApp.getCurrentUserId() + "-5";
        Activity records = openFundAccount(main, loanFund);
        assertTrue(records instanceof LoanOwedRecordActivity);
        click(records, R.id.add_loan_owed);
        Activity add = AppHost.next();
        assertTrue(add instanceof AddLoanOwedActivity);

        // On an empty form the person is checked first; once a name is filled in, the money is
        // checked.
        click(add, R.id.save_loan_owed);
        expectToast("借款人不能为空哦");
        ((EditText) add.findViewById(R.id.loan_owed_person)).setText("Li");
        click(add, R.id.save_loan_owed);
        expectToast("请输入有效金额");
        ((EditText) add.findViewById(R.id.loan_owed_money)).setText("1000");
        click(add, R.id.save_loan_owed);
        expectToast("添加成功");
        Activity success = AppHost.next();
        assertTrue(success instanceof LoanOwedAddSuccessActivity);
        // Lending 1000 raises the loan account from 0 to 1000.
        expectBalance(1000, loanFund);

        click(success, R.id.finish);
        Activity detail = AppHost.next();
        assertTrue(detail instanceof LoanOwedDetailActivity);
        // add to it: 追加借出
        click(detail, R.id.change_account);
        // change_account opens a dialog whose additional entry leads to the append screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.additional).performClick();
        Activity more = AppHost.next();
        assertTrue(more instanceof AdditionalLoanOwedActivity);
        click(more, R.id.ok);
        expectToast("请输入有效的金额");
        ((EditText) more.findViewById(R.id.money)).setText("500");
        click(more, R.id.ok);
        expectToast("追加借出成功");
        // After the append, the loan account holds 1000 + 500 = 1500.
        expectBalance(1500, loanFund);
        // receive part: 收款
        click(detail, R.id.change_account);
        ShadowDialog.getLatestDialog().findViewById(R.id.receive_refund).performClick();
        Activity receive = AppHost.next();
        assertTrue(receive instanceof ReceiveRefundMoneyActivity);
        click(receive, R.id.refund_save);
        expectToast("请输入有效金额");
        ((EditText) receive.findViewById(R.id.refund_money)).setText("300");
        ((FundAccountDialog.FundAccountSelectListener) receive).onAccountSelected(account(JZApp.getCurrentUserId() + "-1"));
        // The cash balance is read before saving, so the check below holds whatever the account
        // held before.
        double cash = balance(JZApp.getCurrentUserId() + "-1");
        click(receive, R.id.refund_save);
        expectToast("保存成功");
        // Receiving 300 lowers the loan to 1500 - 300 = 1200 and raises the receiving account by
        // 300.
        expectBalance(1200, loanFund);
        expectBalance(cash + 300, JZApp.getCurrentUserId() + "-1");
        // end it: 结清 for the rest
        click(detail, R.id.close_account);
        Activity end = AppHost.next();
        assertTrue(end instanceof EndLoanOwedActivity);
        ((EditText) end.findViewById(R.id.loan_owed_money)).setText("");
        click(end, R.id.close_account);
        expectToast("请输入有效的金额");
        ((EditText) end.findViewById(R.id.loan_owed_money)).setText("1200");
        click(end, R.id.close_account);
        expectToast("结清成功");
        assertTrue(AppHost.next() instanceof LoanOwedEndDetailActivity);
        expectBalance(0, loanFund);
    }

    @Test
    public void editingALoanAndSavingItUntouchedKeepsItsTwoDecimalRateAndReminder() throws Exception {
        Activity main = AppHost.startMain();
        click(openFundAccount(main, JZApp.getCurrentUserId() + "-5"), R.id.add_loan_owed);
        Activity add = AppHost.next();
        ((EditText) add.findViewById(R.id.loan_owed_person)).setText("Li");
        ((EditText) add.findViewById(R.id.loan_owed_money)).setText("1000");
        ((CompoundButton) add.findViewById(R.id.switch_interest)).setChecked(true);
        ((EditText) add.findViewById(R.id.rate)).setText("5.25");
        ((CompoundButton) add.findViewById(R.id.switch_remind)).setChecked(true);
        // Switching the reminder on starts the reminder screen. It is opened from that intent and
        // confirmed, and its result is handed back to the add screen through receiveResult, as a
        // real return would do.
        Intent remindIntent = shadowOf(add).getNextStartedActivity();
        Activity remind = AppHost.open(remindIntent);
        click(remind, R.id.remind_ok);
        shadowOf(add).receiveResult(remindIntent, Activity.RESULT_OK, shadowOf(remind).getResultIntent());
        AppHost.settle();
        // Saves the new loan, opens it for editing from its detail and saves it unchanged.
        click(add, R.id.save_loan_owed);
        expectToast("添加成功");
        click(AppHost.next(), R.id.finish);
        Activity detail = AppHost.next();
        assertTrue(detail instanceof LoanOwedDetailActivity);
        // The detail's edit button reopens the add screen with the loan loaded, and the loan is
        // saved with nothing changed.
        click(detail, R.id.edit_loan_owed);
        Activity edit = AppHost.next();
        assertTrue(edit instanceof AddLoanOwedActivity);
        click(edit, R.id.save_loan_owed);
        expectToast("修改成功");
        // The saved loan is read back by the id the detail screen was opened with.
        LoanOwed saved = DaoManager2.getInstance().getLoanOwedDao()
                .findLoan(AppHost.app(), detail.getIntent().getStringExtra("PARAM_LOAN_OWED_ID")).blockingGet().get();
        // Deleted again, as the other tests count the loan account's balance from zero.
        DaoManager2.getInstance().getLoanOwedDao().deleteLoanRecord(AppHost.app(), saved).blockingGet();
        // The checks come after the delete, so a failing one still leaves the database cleaned.
        // The rate typed as 5.25 must come back as 0.0525, and the reminder's state must still be
        // 1.
        assertEquals(0.0525, saved.getRate(), 1e-9);
        assertEquals(1, saved.getRemind().getState());
    }

    @Test
    public void borrowMoneyFromTheFundTabsDebtAccount() throws Exception {
        Activity main = AppHost.startMain();
        String owedFund = JZApp.getCurrentUserId() + "-6";
        Activity records = openFundAccount(main, owedFund);
        // The adapter sizes the totals' money area: 35dp while no interest or bad-debt line shows.
        assertEquals(AppUtils.dpToPx(records, 35.0F), records.findViewById(R.id.money_layout).getLayoutParams().height);
        click(records, R.id.add_loan_owed);
        Activity add = AppHost.next();
        assertTrue(add instanceof AddLoanOwedActivity);
        ((EditText) add.findViewById(R.id.loan_owed_money)).setText("800");
        // On the debt account, an empty person is refused with its own wording, even with the
        // money already filled.
        click(add, R.id.save_loan_owed);
        expectToast("欠款人不能为空哦");
        ((EditText) add.findViewById(R.id.loan_owed_person)).setText("Wang");
        click(add, R.id.save_loan_owed);
        expectToast("添加成功");
        assertTrue(AppHost.next() instanceof LoanOwedAddSuccessActivity);
        // Borrowing 800 puts the debt account at -800.
        expectBalance(-800, owedFund);
    }

    static FundAccount account(String fundId) {
        // Looks up the account for the current user, and get fails the test when nothing is found.
        return DaoManager2.getInstance().getFundAccountDao().findAccount(AppHost.app(), JZApp.getCurrentUserId(), fundId).blockingGet().get();
    }
}
