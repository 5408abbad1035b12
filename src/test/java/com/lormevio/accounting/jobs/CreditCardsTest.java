/*
 * Walks a person through adding a credit account from the fund tab and then using it. The flow
 * picks the account type whose fund id is "16" on the debt page of the type picker, trips the name
 * and quota checks, chooses a repay day and sets a reminder through AddRemindActivity's result.
 * After saving, it checks the stored CreditExtra, the list row and the detail screen. Three bills
 * then change the balance: a 200 purchase, a 50 repayment and a 90 balance split into three parts.
 * It reuses FundAccountsTest's helpers for the tab, the account lookup, row clicks and balances.
 */
package com.lormevio.accounting.jobs;

import static com.lormevio.accounting.jobs.FundAccountsTest.account;
import static com.lormevio.accounting.jobs.FundAccountsTest.fundTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundAccountAdapter2;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.jz.FundFragment;
import com.lormevio.accounting.jz.fundAccount.AddCreditAccountActivity;
import com.lormevio.accounting.jz.remind.AddRemindActivity;
import com.lormevio.accounting.service.DaoManager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Credit accounts (Huabei with its repay day), their reminder and detail. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CreditCardsTest {

    @Test
    public void addsAHuabeiAccountWithRepayDayAndReminderAndOpensItsDetail() throws Exception {
        FundFragment tab = fundTab();
        tab.getView().findViewById(R.id.add_account).performClick();
        Activity types = AppHost.next();
        ViewPager pager = types.findViewById(R.id.vp_fi);
        // The pager's second child is taken as the debt-type page; this depends on the order of
        // its pages.
        ExpandableListView debts = (ExpandableListView) pager.getChildAt(1);
        List<FundAccount> groups = ((FundAccountAdapter2) debts.getExpandableListAdapter()).getGroups();
        FundAccountAdapter2 typeAdapter = (FundAccountAdapter2) debts.getExpandableListAdapter();
        // flat tracks the position in the flattened expandable list: one slot per group header,
        // then one per child of an expanded group. For example, if group 0 has two children that
        // do not match, positions 0, 1 and 2 are used. Group 1's header is position 3, and a match
        // on its first child clicks position 4.
        int flat = 0;
        for (int g = 0; g < groups.size(); g++) {
            flat++;
            List<FundAccount> children = typeAdapter.getChildrenByGroup().get(g);
            // A group without children is counted as a header but never expanded.
            if (children == null) continue;
            debts.expandGroup(g);
            for (FundAccount child : children) {
                if ("16".equals(child.getFundId())) {
                    // The matching child is clicked at its flat position. Setting g to the group
                    // count, together with break, also ends the outer loop.
                    debts.performItemClick(null, flat, flat);
                    g = groups.size();
                    break;
                }
                flat++;
            }
        }
        Activity add = AppHost.next();
        assertTrue(String.valueOf(add), add instanceof AddCreditAccountActivity);

        ((EditText) add.findViewById(R.id.account_name)).setText("");
        add.findViewById(R.id.account_add).performClick();
        assertEquals("账户名不可为空", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.account_name)).setText("Huabei");
        add.findViewById(R.id.account_add).performClick();
        assertEquals("额度不可为空", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.account_quota)).setText("5000");

        add.findViewById(R.id.account_payment_date).performClick();
        // The second day option sets the label checked below, and the stored paymentDueDate of 10
        // is checked after saving.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_day_two).performClick();
        assertEquals("每月10日", ((TextView) add.findViewById(R.id.account_payment_date)).getText().toString());

        add.findViewById(R.id.account_remind_container).performClick();
        // The reminder screen is started for a result. The test opens it, confirms it, and feeds
        // its result back through receiveResult with the same intent, so the add screen gets the
        // reminder.
        Intent remindIntent = shadowOf(add).getNextStartedActivity();
        Activity remind = AppHost.open(remindIntent);
        assertTrue(remind instanceof AddRemindActivity);
        remind.findViewById(R.id.remind_ok).performClick();
        AppHost.settle();
        Intent result = shadowOf(remind).getResultIntent();
        assertNotNull(result);
        shadowOf(add).receiveResult(remindIntent, Activity.RESULT_OK, result);

        add.findViewById(R.id.account_add).performClick();
        AppHost.settle();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        FundAccount saved = account("Huabei");
        assertNotNull(saved);
        // The extra is looked up by the saved account's fund id. orNull gives null when there is
        // none, which the next assertion would catch.
        CreditExtra extra = DaoManager2.getInstance().getCreditExtraDao().queryCreditExtraById(AppHost.app(), saved.getFundId()).blockingGet().orNull();
        assertNotNull(extra);
        assertEquals(10, extra.getPaymentDueDate());
        assertEquals(5000.0, extra.getQuota(), 0.001);
        assertNotNull(extra.getRemind());
        // its row in the fund list shows its name in the name line and opens its own detail
        android.support.v7.widget.RecyclerView list = tab.getView().findViewById(R.id.account_list);
        // Settling lets the fund list refresh with the new account before its rows are searched.
        AppHost.settle();
        Activity detail = FundAccountsTest.clickRow(list, "Huabei");
        assertTrue(String.valueOf(detail), detail instanceof com.lormevio.accounting.jz.fundAccount.CreditAccountDetailActivity);
        // The text must sit in the row's account_name view, not in some other label.
        assertEquals(R.id.account_name, FundAccountsTest.find(list, "Huabei").getId());
        assertEquals("Huabei", detail.getTitle().toString());
        assertEquals("0.00", ((TextView) detail.findViewById(R.id.account_balance)).getText().toString());

        // a purchase paid with it, then a repayment of the month's bill lowers the debt
        detail.findViewById(R.id.account_add_record).performClick();
        Activity record = AppHost.next();
        record.findViewById(R.id.recordType_out).performClick();
        AppHost.settle();
        android.support.v7.widget.RecyclerView kinds = record.findViewById(R.id.charge_types);
        // Measuring and laying out the recycler creates its view holders.
        // findViewHolderForAdapterPosition returns null until the recycler has been laid out.
        kinds.measure(0, 0);
        kinds.layout(0, 0, 1000, 2000);
        kinds.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Keys are found by tag: 2, 0, 0 enters 200, and the save key records it against this
        // account, so the balance goes to -200.
        for (String key : new String[]{"2", "0", "0", "保存"}) record.findViewById(R.id.numKeyboard).findViewWithTag(key).performClick();
        AppHost.settle();
        assertEquals(-200.0, FundAccountsTest.balance(saved), 0.001);
        detail.findViewById(R.id.credit_refund).performClick();
        // The one-time option opens the repayment screen. An empty amount is refused, and 50
        // brings the debt to -200 + 50 = -150.
        ShadowDialog.getLatestDialog().findViewById(R.id.one_time_refund).performClick();
        Activity refund = AppHost.next();
        assertTrue(String.valueOf(refund), refund instanceof com.lormevio.accounting.jz.fundAccount.CreditRefundActivity);
        ((EditText) refund.findViewById(R.id.money)).setText("");
        refund.findViewById(R.id.ok).performClick();
        assertEquals("请输入有效金额", ShadowToast.getTextOfLatestToast());
        ((EditText) refund.findViewById(R.id.money)).setText("50");
        refund.findViewById(R.id.ok).performClick();
        AppHost.settle();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("还款成功"));
        assertEquals(-150.0, FundAccountsTest.balance(saved), 0.001);

        // the rest of the bill split into three monthly parts; a part opens its instalment detail
        detail.findViewById(R.id.credit_refund).performClick();
        // The split option opens the instalment screen. 90 over 3 parts gives 30 per part, which
        // the part detail shows below.
        ShadowDialog.getLatestDialog().findViewById(R.id.many_time_refund).performClick();
        Activity split = AppHost.next();
        assertTrue(String.valueOf(split), split instanceof com.lormevio.accounting.jz.fundAccount.InstallmentActivity);
        ((EditText) split.findViewById(R.id.times)).setText("3");
        ((EditText) split.findViewById(R.id.money)).setText("90");
        split.findViewById(R.id.ok).performClick();
        AppHost.settle();
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        // After a successful save the split screen closes itself.
        assertTrue(split.isFinishing());
        AppHost.settle();
        ExpandableListView months = detail.findViewById(R.id.account_list);
        // An exact 720 by 6000 size lets every month row be laid out, so the loop below can find
        // them as children.
        months.measure(android.view.View.MeasureSpec.makeMeasureSpec(720, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(6000, android.view.View.MeasureSpec.EXACTLY));
        months.layout(0, 0, 720, 6000);
        android.view.View part = null;
        // Rows without a type_icon view are skipped. If no row has one, part stays null and the
        // next line fails.
        for (int i = 0; i < months.getChildCount() && part == null; i++) {
            if (months.getChildAt(i).findViewById(R.id.type_icon) != null) part = months.getChildAt(i);
        }
        String label = ((TextView) part.findViewById(R.id.type_name)).getText().toString();
        assertTrue(label, label.matches("\\d+月账单分期本金    3/3期"));
        part.performClick();
        Activity partDetail = AppHost.next();
        assertTrue(String.valueOf(partDetail), partDetail instanceof com.lormevio.accounting.jz.fundAccount.InstallmentDetailActivity);
        assertEquals("30.00", ((TextView) partDetail.findViewById(R.id.charge_money)).getText().toString());
        assertEquals("3期", ((TextView) partDetail.findViewById(R.id.total_times)).getText().toString());
        assertEquals("Huabei", ((TextView) partDetail.findViewById(R.id.account_type_name)).getText().toString());
    }
}
