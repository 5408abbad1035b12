/*
 * Drives the fund tab through Robolectric to check transfers between two fund accounts and stored
 * transfer cycles. The first test walks the add-transfer screen through its refusals and a save,
 * and checks both balances. It then deletes the record from its detail screen behind a typed
 * confirmation code and checks that the balances come back. The other two tests store a
 * TransferCycle directly through cycle, start a sync for the current user, and read the balances
 * or the UserCharge rows it leaves. The fund helpers come from FundAccountsTest, and
 * AppHost.settle runs the pending work before each check.
 */
package com.lormevio.accounting.jobs;

import static com.lormevio.accounting.jobs.FundAccountsTest.account;
import static com.lormevio.accounting.jobs.FundAccountsTest.addNormal;
import static com.lormevio.accounting.jobs.FundAccountsTest.balance;
import static com.lormevio.accounting.jobs.FundAccountsTest.fundTab;
import static com.lormevio.accounting.jobs.FundAccountsTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.AddFundTransferActivity;
import com.lormevio.accounting.jz.FundFragment;
import com.lormevio.accounting.jz.FundTransferDetailActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.sync.SyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.UUID;

/** Transfers between fund accounts and periodic transfers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FundTransfersTest {

    private static void setText(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void transferWithFeeMovesMoneyAndTheDetailDeletesIt() throws Exception {
        FundFragment tab = fundTab();
        // addNormal creates the two accounts with balances 300 and 10, and every sum below is
        // traced from these.
        addNormal(tab, "From", "300");
        addNormal(tab, "To", "10");
        tab.getView().findViewById(R.id.btn_transform).performClick();
        Activity add = AppHost.next();
        assertTrue(add instanceof AddFundTransferActivity);

        // Saving with no accounts chosen is refused first. Each refusal only shows its own toast
        // and keeps the screen open, so the same activity serves every later attempt.
        add.findViewById(R.id.transfer_save).performClick();
        assertEquals("请选择转出和转入账户", ShadowToast.getTextOfLatestToast());
        add.findViewById(R.id.account_out_container).performClick();
        pick("From");
        add.findViewById(R.id.account_in_container).performClick();
        // Picking the same account on both sides passes the first check but is refused as a
        // same-account transfer.
        pick("From");
        add.findViewById(R.id.transfer_save).performClick();
        assertEquals("转出和转入账户不能相同", ShadowToast.getTextOfLatestToast());
        add.findViewById(R.id.account_in_container).performClick();
        pick("To");
        setText(add, R.id.transfer_money, "5");
        setText(add, R.id.transfer_fee_money, "5");
        // An amount equal to the fee, 5 and 5, is refused too.
        add.findViewById(R.id.transfer_save).performClick();
        assertEquals("转账金额不可少于手续费金额！", ShadowToast.getTextOfLatestToast());
        setText(add, R.id.transfer_money, "100");
        setText(add, R.id.transfer_fee_money, "2");
        // With 100 and a fee of 2, the fee comes out of the sending account on top of the amount:
        // From is 300 - 100 - 2 = 198 and To is 10 + 100 = 110.
        add.findViewById(R.id.transfer_save).performClick();
        AppHost.settle();
        assertEquals("转账成功", ShadowToast.getTextOfLatestToast());
        assertEquals(198.0, balance(account("From")), 0.001);
        assertEquals(110.0, balance(account("To")), 0.001);

        // Opening the transfer screen again lists the saved record, which is found by the row text
        // built from both account names.
        tab.getView().findViewById(R.id.btn_transform).performClick();
        Activity again = AppHost.next();
        RecyclerView records = again.findViewById(R.id.transfer_records);
        Activity detail = FundAccountsTest.clickRow(records, "From转到To");
        assertTrue(detail instanceof FundTransferDetailActivity);
        detail.findViewById(R.id.delete).performClick();
        Dialog verify = ShadowDialog.getLatestDialog();
        // The dialog shows its code with spaces, which are stripped so that each remaining
        // character fills one box.
        String code = ((TextView) verify.findViewById(R.id.tv_code)).getText().toString().replace(" ", "");
        ViewGroup boxes = verify.findViewById(R.id.cv_code);
        typeCode(boxes, code, new int[]{0});
        verify.findViewById(R.id.btn_del).performClick();
        AppHost.settle();
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // Deleting reverses both sides, including the fee, back to 300 and 10.
        assertEquals(300.0, balance(account("From")), 0.001);
        assertEquals(10.0, balance(account("To")), 0.001);
    }

    /**
     * Walks the view tree depth first and types one character into each EditText in order. next is
     * a one-element array so that every recursive call advances the same index; a plain int would
     * restart at each level. The loop stops once every character is used, so any extra boxes stay
     * empty.
     */
    private static void typeCode(View v, String code, int[] next) {
        if (v instanceof EditText) {
            ((EditText) v).setText(String.valueOf(code.charAt(next[0]++)));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount() && next[0] < code.length(); i++) {
                typeCode(((ViewGroup) v).getChildAt(i), code, next);
            }
        }
    }

    /** sync.TransferCycleSync runs in the sync check SyncService does. */
    @Test
    public void dailyTransferIsAddedForEachDayThatCame() throws Exception {
        FundFragment tab = fundTab();
        FundAccount from = addNormal(tab, "Salary", "100");
        FundAccount to = addNormal(tab, "Saving", "0");
        Calendar start = Calendar.getInstance();
        // Starting two days back makes three days due: the day before yesterday, yesterday and
        // today.
        start.add(Calendar.DATE, -2);
        // The cycle is 10 with a fee of 1 and cycle type 0.
        TransferCycle cycle = cycle(from, to, 1, 0, start);
        assertEquals(0.0, balance(to), 0.001);

        SyncService.startSyncForUser(AppHost.app(), false, JZApp.getCurrentUserId());
        AppHost.settle();
        // Three due days give To 3 × 10 = 30, and From pays 3 × (10 + 1) = 33.
        assertEquals(30.0, balance(to), 0.001);
        assertEquals(100.0 - 33, balance(from), 0.001);
        // A second sync over the same days must add nothing, so each due day is made only once.
        SyncService.startSyncForUser(AppHost.app(), false, JZApp.getCurrentUserId());
        AppHost.settle();
        assertEquals(30.0, balance(to), 0.001);
    }

    /** A monthly transfer on the 31st is made in a shorter month too, on that month's last day. */
    @Test
    public void monthlyTransferOnThe31stIsMadeInAShortMonthOnItsLastDay() throws Exception {
        FundFragment tab = fundTab();
        FundAccount from = addNormal(tab, "Rent", "100");
        FundAccount to = addNormal(tab, "Landlord", "0");
        // the last past month shorter than 31 days that follows a 31-day month, and that 31st
        Calendar shortEnd = Calendar.getInstance();
        Calendar start = Calendar.getInstance();
        // Each pass moves shortEnd to the last day of the month before it, and start to the last
        // day of the month before that. For example, from mid-April shortEnd becomes 31 March,
        // which is rejected; the next pass gives the last of February with start on 31 January,
        // which is accepted.
        do {
            shortEnd.set(Calendar.DATE, 1);
            shortEnd.add(Calendar.DATE, -1);
            start.setTime(shortEnd.getTime());
            start.set(Calendar.DATE, 1);
            start.add(Calendar.DATE, -1);
        } while (shortEnd.get(Calendar.DATE) == 31 || start.get(Calendar.DATE) != 31);
        // This cycle has no fee and cycle type 4, and it starts on that 31st.
        TransferCycle cycle = cycle(from, to, 0, 4, start);

        SyncService.startSyncForUser(AppHost.app(), false, JZApp.getCurrentUserId());
        AppHost.settle();
        // Counts the UserCharge rows whose type id is the cycle id followed by a dash and whose
        // date is shortEnd. Two means one out record and one in record on the short month's last
        // day.
        assertEquals("the out and in records on " + shortEnd.getTime(), 2, DBHelper.getInstance(AppHost.app()).getUserChargeDao()
                .queryBuilder().where().like(UserCharge.C_TYPE_ID, cycle.getCycleId() + "-%")
                .and().eq(UserCharge.C_DATE, shortEnd.getTime()).countOf());
    }

    /** Stores an active transfer cycle of 10 with that fee and cycle type, starting at start. */
    private static TransferCycle cycle(FundAccount from, FundAccount to, double fee, int type, Calendar start) {
        TransferCycle cycle = new TransferCycle(UUID.randomUUID().toString());
        cycle.setUserId(JZApp.getCurrentUserId());
        cycle.setOutAccount(from);
        cycle.setInAccount(to);
        cycle.setMoney(10);
        cycle.setPoundage(fee);
        cycle.setState(1);
        cycle.setCycleType(type);
        cycle.setStartDate(start.getTime());
        // The insert is blocked on and must report 1, so a failed insert stops the test here
        // instead of surfacing later as a wrong balance.
        assertEquals(1, (int) DaoManager2.getInstance().getTransferCycleDao().insertCycle(AppHost.app(), cycle).blockingGet());
        return cycle;
    }
}
