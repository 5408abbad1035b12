package com.lormevio.accounting.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.jz.FundAccountColorActivity;
import com.lormevio.accounting.jz.FundFragment;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.fundAccount.AddNormalAccountActivity;
import com.lormevio.accounting.jz.fundAccount.FundAccountTypeActivity;
import com.lormevio.accounting.service.DaoManager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Fund accounts, from MainActivity's fund tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FundAccountsTest {

    /** Starts the app as a person does and returns the fund tab's fragment. */
    static FundFragment fundTab() throws Exception {
        MainActivity main = AppHost.startMain();
        main.findViewById(R.id.fund_layout).performClick();
        AppHost.settle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FundFragment) return (FundFragment) f;
        }
        throw new AssertionError("no fund tab");
    }

    static List<FundAccount> accounts() {
        return DaoManager2.getInstance().getFundAccountDao().listVisibleAccounts(AppHost.app(), JZApp.getCurrentUserId()).blockingGet();
    }

    static FundAccount account(String name) {
        for (FundAccount a : accounts()) if (name.equals(a.getAccountName())) return a;
        return null;
    }

    static double balance(FundAccount account) {
        return DaoManager2.getInstance().getReportQueryDao().sumByKey(AppHost.app(), JZApp.getCurrentUserId(), account.getFundId()).blockingGet();
    }

    /** Adds a normal account through the type list and the add screen, with a colour picked. */
    static FundAccount addNormal(FundFragment tab, String name, String money) throws Exception {
        tab.getView().findViewById(R.id.add_account).performClick();
        Activity types = AppHost.next();
        assertTrue(types instanceof FundAccountTypeActivity);
        ViewPager pager = types.findViewById(R.id.vp_fi);
        ExpandableListView assets = (ExpandableListView) pager.getChildAt(0);
        assets.performItemClick(null, 0, 0);
        Activity add = AppHost.next();
        assertTrue(add instanceof AddNormalAccountActivity);
        ((EditText) add.findViewById(R.id.account_name)).setText(name);
        ((EditText) add.findViewById(R.id.account_money)).setText(money);
        add.findViewById(R.id.account_color).performClick();
        Intent colorIntent = shadowOf(add).getNextStartedActivity();
        Activity color = AppHost.open(colorIntent);
        GridView grid = color.findViewById(R.id.account_colors);
        grid.performItemClick(null, 2, 2);
        color.findViewById(R.id.ok).performClick();
        shadowOf(add).receiveResult(colorIntent, Activity.RESULT_OK, shadowOf(color).getResultIntent());
        add.findViewById(R.id.account_add).performClick();
        AppHost.settle();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        AppHost.settle();
        return account(name);
    }

    /** Picks the named account in the account dialog the screen shows last. */
    static void pick(String name) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        RecyclerView rv = dialog.findViewById(R.id.fund_list);
        rv.measure(android.view.View.MeasureSpec.makeMeasureSpec(720, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(4000, android.view.View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 4000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            android.view.View item = rv.getChildAt(i);
            if (name.equals(((TextView) item.findViewById(R.id.fund_name)).getText().toString())) {
                item.performClick();
                AppHost.settle();
                return;
            }
        }
        throw new AssertionError("no account " + name + " in the dialog");
    }

    /** Opens the screen a list row starts: lays the list out and clicks the row showing the text. */
    static Activity clickRow(RecyclerView list, String text) throws Exception {
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(720, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(6000, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 6000);
        android.view.View row = find(list, text);
        assertNotNull("row " + text, row);
        while (!row.hasOnClickListeners() && row.getParent() instanceof android.view.View) row = (android.view.View) row.getParent();
        row.performClick();
        return AppHost.next();
    }

    static android.view.View find(android.view.View v, String text) {
        if (v.getVisibility() != android.view.View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                android.view.View f = find(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The colour screen opened before an amount is typed for a new account shows the amount it starts with. */
    @Test
    public void aNewAccountsColourScreenShowsAnAmountBeforeOneIsTyped() throws Exception {
        fundTab().getView().findViewById(R.id.add_account).performClick();
        Activity types = AppHost.next();
        ((ExpandableListView) ((ViewPager) types.findViewById(R.id.vp_fi)).getChildAt(0)).performItemClick(null, 0, 0);
        Activity add = AppHost.next();
        add.findViewById(R.id.account_color).performClick();
        Activity color = AppHost.open(shadowOf(add).getNextStartedActivity());
        assertEquals("0.00", ((TextView) color.findViewById(R.id.account_money)).getText().toString());
    }

    @Test
    public void fundTabListsAccountsWithTotalsAndAddsANormalAccount() throws Exception {
        FundFragment tab = fundTab();
        RecyclerView list = tab.getView().findViewById(R.id.account_list);
        int before = list.getAdapter().getItemCount();
        assertTrue(before > 0);
        FundAccount added = addNormal(tab, "Wallet", "120.5");
        assertNotNull(added);
        assertEquals("#7c91f8", added.getStartColor());
        assertEquals(120.5, balance(added), 0.001);
        AppHost.settle();
        assertEquals(before + 1, list.getAdapter().getItemCount());
        double total = 0;
        for (FundAccount a : accounts()) total += balance(a);
        TextView head = tab.getView().findViewById(R.id.head_money);
        assertEquals(com.lormevio.accounting.util.AppUtils.formatMoneyWithSeparator(total), head.getText().toString());

        // hiding the new account from the totals through the account filter
        head.performClick();
        android.widget.PopupWindow filter = org.robolectric.Shadows.shadowOf(AppHost.app()).getLatestPopupWindow();
        android.widget.ListView choices = filter.getContentView().findViewById(R.id.fund_list);
        com.lormevio.accounting.adapter.SelectableFundAccountAdapter selectable = (com.lormevio.accounting.adapter.SelectableFundAccountAdapter) choices.getAdapter();
        for (int i = 0; i < selectable.getItems().size(); i++) {
            if ("Wallet".equals(((com.lormevio.accounting.data.account.AccountItem) selectable.getItems().get(i)).getRemark())) choices.performItemClick(null, i, i);
        }
        filter.dismiss();
        AppHost.settle();
        assertEquals(com.lormevio.accounting.util.AppUtils.formatMoneyWithSeparator(total - 120.5), head.getText().toString());
    }

    @Test
    public void detailListsRecordsByMonthAndARecordPaidFromItLowersTheBalance() throws Exception {
        FundFragment tab = fundTab();
        addNormal(tab, "Bank", "500");
        Activity detail = clickRow((RecyclerView) tab.getView().findViewById(R.id.account_list), "Bank");
        assertTrue(String.valueOf(detail), detail instanceof com.lormevio.accounting.jz.fundAccount.NormalAccountDetailActivity);
        assertEquals("500.00", ((TextView) detail.findViewById(R.id.account_balance)).getText().toString());
        ExpandableListView months = detail.findViewById(R.id.account_list);
        assertEquals(1, months.getExpandableListAdapter().getGroupCount());
        assertEquals(2, months.getExpandableListAdapter().getChildrenCount(0)); // the day's row and the opening balance

        detail.findViewById(R.id.account_add_record).performClick();
        Activity record = AppHost.next();
        record.findViewById(R.id.recordType_out).performClick();
        AppHost.settle();
        RecyclerView types = record.findViewById(R.id.charge_types);
        types.measure(0, 0);
        types.layout(0, 0, 1000, 2000);
        types.findViewHolderForAdapterPosition(0).itemView.performClick();
        for (String key : new String[]{"3", "0", "保存"}) record.findViewById(R.id.numKeyboard).findViewWithTag(key).performClick();
        AppHost.settle();
        assertTrue(record.isFinishing());
        AppHost.settle();
        assertEquals(470.0, balance(account("Bank")), 0.001);
        assertEquals("470.00", ((TextView) detail.findViewById(R.id.account_balance)).getText().toString());
        assertEquals(3, months.getExpandableListAdapter().getChildrenCount(0));
        // the record's row opens the record's own detail
        months.measure(android.view.View.MeasureSpec.makeMeasureSpec(720, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(4000, android.view.View.MeasureSpec.EXACTLY));
        months.layout(0, 0, 720, 4000);
        for (int i = 0; i < months.getChildCount(); i++) {
            android.view.View row = months.getChildAt(i);
            if (row.findViewById(R.id.type_icon) != null && "-30.00".equals(((TextView) row.findViewById(R.id.money)).getText().toString())) row.performClick();
        }
        Activity shown = AppHost.next();
        assertTrue(String.valueOf(shown), shown instanceof com.lormevio.accounting.jz.ChargeDetailActivity);
    }

    @Test
    public void editsBalanceAndNameThenDeletesAndMergeRefusesTheSameAccount() throws Exception {
        FundFragment tab = fundTab();
        FundAccount added = addNormal(tab, "Purse", "50");
        Activity edit = AppHost.open(AddNormalAccountActivity.createIntent(AppHost.app(), added, null));
        ((EditText) edit.findViewById(R.id.account_name)).setText("");
        edit.findViewById(R.id.account_add).performClick();
        assertEquals("账户名不可为空", ShadowToast.getTextOfLatestToast());
        String other = null;
        for (FundAccount a : accounts()) if (!"Purse".equals(a.getAccountName())) other = a.getAccountName();
        ((EditText) edit.findViewById(R.id.account_name)).setText(other);
        edit.findViewById(R.id.account_add).performClick();
        AppHost.settle();
        assertEquals("账户名重复", ShadowToast.getTextOfLatestToast());
        ((EditText) edit.findViewById(R.id.account_name)).setText("Purse2");
        ((EditText) edit.findViewById(R.id.account_money)).setText("80");
        edit.findViewById(R.id.account_add).performClick();
        AppHost.settle();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        FundAccount edited = account("Purse2");
        assertNotNull(edited);
        assertEquals(80.0, balance(edited), 0.001);

        Activity merge = AppHost.open(com.lormevio.accounting.jz.setup.AccountMergeActivity.createIntent(AppHost.app(), edited));
        ((com.lormevio.accounting.dialog.FundAccountDialog.FundAccountSelectListener) merge).onAccountSelected(edited);
        merge.findViewById(R.id.merge).performClick();
        assertEquals("迁入迁出账户不能为同一个账户", ShadowToast.getTextOfLatestToast());

        Activity delete = AppHost.open(AddNormalAccountActivity.createIntent(AppHost.app(), edited, null));
        delete.findViewById(R.id.account_delete).performClick();
        AppHost.settle();
        android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.btn_negative).performClick();
        AppHost.settle();
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals(null, account("Purse2"));
    }
}
