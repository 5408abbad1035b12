/*
 * Drives the periodic-record screens as a user would, under Robolectric, and checks what the app
 * stores for them. The first test adds a weekly expense split among every member and counts the
 * charges made before and after sync. It then backdates the config two weeks to see each past week
 * made once, and edits and deletes the config through the list. The second test switches a config
 * off from its list row. Both reach the list through RemindersTest.mineMenu, count stored charges
 * with charges, and clear the current user afterwards.
 */
package com.lormevio.accounting.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.MineMenuAdapter;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.dialog.MemberPickDialog;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.autoAccount.AddAutoAccountActivity;
import com.lormevio.accounting.jz.autoAccount.AutoAccountConfigActivity;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.sync.SyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** Periodic records, set up from the Mine tab's menu and generated once each by the sync service. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AutoRecordsTest {

    /** The app's current user is static and outlives a test in the same sandbox: the next test starts afresh. */
    @org.junit.After
    public void forgetUser() {
        // Runs after every test, a failing one too, so no user leaks into the next test in the
        // same sandbox.
        com.lormevio.accounting.jz.JZApp.setCurrentUser(null);
    }

    /**
     * Counts the charges whose C_TYPE_ID column holds the config id, leaving out rows whose
     * C_OPERATOR_TYPE is 2. The tests read this count as the number of records a config has
     * produced, so a repeated generation must leave it unchanged.
     */
    static long charges(String configId) throws Exception {
        return DBHelper.getInstance(AppHost.app()).getUserChargeDao().queryBuilder().where()
                .eq(UserCharge.C_TYPE_ID, configId).and().ne(UserCharge.C_OPERATOR_TYPE, 2).countOf();
    }

    /**
     * Starts sync for the current user's id, then settles so the generated charges are stored
     * before the next count. It reads JZApp.getCurrentUser, so it can only run after startMain has
     * set a user.
     */
    static void runSync() {
        SyncService.startSyncForUser(AppHost.app(), true, JZApp.getCurrentUser().getUserId());
        AppHost.settle();
    }

    @Test
    public void addPeriodicRecordMakesTodaysRecordOnce_passedWeeksOnceEach_thenEditAndDelete() throws Exception {
        // Opening the menu starts the app and sets the current user, which the member below takes
        // its user id from.
        Activity list = RemindersTest.mineMenu(AppHost.startMain(), MineMenuAdapter.TITLE_PERIODIC_ACCOUNT);
        Member other = new Member(java.util.UUID.randomUUID().toString());
        other.setName("小红");
        other.setUserId(JZApp.getCurrentUser().getUserId());
        other.setColor("#e57373");
        other.setState(1);
        DaoManager2.getInstance().getMemberDao().insertMember(AppHost.app(), other).blockingGet();
        assertTrue(list instanceof AutoAccountConfigActivity);
        ListView configs = list.findViewById(R.id.auto_list);
        // before holds the configs already listed, and the add, edit and delete below are checked
        // against it. The test therefore does not depend on how many configs a fresh user starts
        // with.
        int before = configs.getAdapter().getCount();

        list.findViewById(R.id.tv_add_auto_account).performClick();
        Activity add = AppHost.next();
        assertTrue(add instanceof AddAutoAccountActivity);
        // With no amount entered, saving is refused with a toast.
        add.findViewById(R.id.save_auto_account).performClick();
        assertEquals("请输入有效金额", ShadowToast.getTextOfLatestToast());

        add.findViewById(R.id.rl_in_out_type).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_type_out).performClick();
        add.findViewById(R.id.rl_cycle).performClick();
        Dialog cycle = ShadowDialog.getLatestDialog();
        RecyclerView items = cycle.findViewById(R.id.items);
        // The cycle dialog's RecyclerView is measured and laid out by hand so its children exist.
        // Without a layout pass getChildAt(3) would have no view to click.
        items.measure(0, 0);
        items.layout(0, 0, 1000, 2000);
        items.getChildAt(3).performClick(); // 每周
        assertEquals("每周", ((TextView) add.findViewById(R.id.tv_cycle)).getText().toString());
        ((EditText) add.findViewById(R.id.et_money)).setText("1500");
        ((EditText) add.findViewById(R.id.et_memo)).setText("房租");
        // split among all members, 小红 too, in the member dialog
        add.findViewById(R.id.rl_member).performClick();
        // The cast holds only if the member dialog is the last dialog shown after the member row's
        // click.
        MemberPickDialog members = (MemberPickDialog) ShadowDialog.getLatestDialog();
        RecyclerView memberList = members.findViewById(R.id.member_list);
        // Members already selected are skipped and every other listed member is clicked once, so
        // all of them end up selected, the inserted member included.
        for (int i = 0; i < members.getMembers().size(); i++)
            if (!members.getSelectedMembers().contains(members.getMembers().get(i))) BooksTest.clickItem(memberList, i);
        members.findViewById(R.id.complete_select).performClick();
        // The label must read the adapter's item count followed by 人; with three listed members it
        // reads 3人.
        assertEquals(memberList.getAdapter().getItemCount() + "人", ((TextView) add.findViewById(R.id.tv_members)).getText().toString());
        add.findViewById(R.id.save_auto_account).performClick();
        AppHost.settle();
        assertTrue(add.isFinishing());

        // The adapter is read again after the save, and it must hold exactly one config more than
        // before.
        assertEquals(before + 1, configs.getAdapter().getCount());
        AutoConfig config = null;
        // The new config is found by its memo rather than by position. If no memo matches, config
        // stays null and the next line throws.
        for (int i = 0; i < configs.getAdapter().getCount(); i++) {
            AutoConfig c = (AutoConfig) configs.getAdapter().getItem(i);
            if ("房租".equals(c.getMemo())) config = c;
        }
        assertEquals(1500, config.getMoney(), 0.001);
        // A config starting today yields exactly one charge on save, and the sync after it must
        // not add a second.
        assertEquals(1, charges(config.getConfigId()));
        runSync();
        assertEquals(1, charges(config.getConfigId()));

        // as if it began two weeks ago and the app was not opened since: the sync service makes each week's record, once
        DBHelper db = DBHelper.getInstance(AppHost.app());
        // All charges of the config are removed and its start moved back 14 days, so sync sees a
        // config that has made nothing since it began.
        db.getUserChargeDao().delete(db.getUserChargeDao().queryForEq(UserCharge.C_TYPE_ID, config.getConfigId()));
        AutoConfig stored = db.getAutoConfigDao().queryForId(config.getConfigId());
        Calendar began = Calendar.getInstance();
        began.add(Calendar.DATE, -14);
        stored.setDate(began.getTime());
        db.getAutoConfigDao().update(stored);
        runSync();
        // With a weekly cycle starting 14 days ago, the due days are today minus 14, today minus 7
        // and today, which gives 3 charges. The second sync must find nothing left to make.
        assertEquals(3, charges(config.getConfigId()));
        runSync();
        assertEquals(3, charges(config.getConfigId()));

        // 小红 is removed; editing the amount keeps the split as saved
        DaoManager2.getInstance().getMemberDao().deleteMember(AppHost.app(), other).blockingGet();
        // pos scans the adapter for the memo with no upper bound, so the row must be listed.
        int pos = 0;
        while (!"房租".equals(((AutoConfig) configs.getAdapter().getItem(pos)).getMemo())) pos++;
        // getView builds a fresh row for pos, and clicking it opens the stored config. Opening an
        // existing config shows the delete button.
        configs.getAdapter().getView(pos, null, configs).performClick();
        Activity edit = AppHost.next();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.delete_auto_config).getVisibility());
        EditText money = edit.findViewById(R.id.et_money);
        money.setText("1600");
        edit.findViewById(R.id.save_auto_account).performClick();
        AppHost.settle();
        assertTrue(edit.isFinishing());
        // Editing changes the config in place, so the count stays at before + 1.
        assertEquals(before + 1, configs.getAdapter().getCount());
        // The member deleted above is still among the stored member ids after the edit, so a save
        // keeps the split as it was stored.
        assertTrue(db.getAutoConfigDao().queryForId(config.getConfigId()).getMemberIds().contains(other.getMemberId()));

        // delete
        for (pos = 0; !"房租".equals(((AutoConfig) configs.getAdapter().getItem(pos)).getMemo()); ) pos++;
        // The list shows the edited amount of 1600 before the delete.
        assertEquals(1600, ((AutoConfig) configs.getAdapter().getItem(pos)).getMoney(), 0.001);
        configs.getAdapter().getView(pos, null, configs).performClick();
        Activity del = AppHost.next();
        del.findViewById(R.id.delete_auto_config).performClick();
        // The delete only takes effect once the confirmation dialog's positive button is pressed.
        // The count then drops back to before.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        AppHost.settle();
        assertEquals(before, configs.getAdapter().getCount());
    }

    /** Switching a periodic record off in the list closes it and keeps it listed (updateAutoConfig). */
    @Test
    public void switchingAPeriodicRecordOffKeepsIt() throws Exception {
        // This config gets only a type, an amount and a memo, so the cycle and members stay as the
        // add screen sets them by default.
        Activity list = RemindersTest.mineMenu(AppHost.startMain(), MineMenuAdapter.TITLE_PERIODIC_ACCOUNT);
        ListView configs = list.findViewById(R.id.auto_list);
        list.findViewById(R.id.tv_add_auto_account).performClick();
        Activity add = AppHost.next();
        add.findViewById(R.id.rl_in_out_type).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_type_out).performClick();
        ((EditText) add.findViewById(R.id.et_money)).setText("30");
        ((EditText) add.findViewById(R.id.et_memo)).setText("话费");
        add.findViewById(R.id.save_auto_account).performClick();
        AppHost.settle();
        int pos = 0;
        while (!"话费".equals(((AutoConfig) configs.getAdapter().getItem(pos)).getMemo())) pos++;
        AutoConfig config = (AutoConfig) configs.getAdapter().getItem(pos);
        // A row built by getView for that position is enough: unchecking its switch must change
        // the stored config.
        View row = configs.getAdapter().getView(pos, null, configs);
        ((android.widget.CompoundButton) row.findViewById(R.id.open_switch)).setChecked(false);
        AppHost.settle();
        // The stored config's state must be 0 once the switch is off.
        assertEquals(0, DBHelper.getInstance(AppHost.app()).getAutoConfigDao().queryForId(config.getConfigId()).getState());
        boolean listed = false;
        // queryAutoConfigs must still return the closed config. listed ORs over every returned id,
        // so a single match is enough.
        for (AutoConfig c : DaoManager2.getInstance().getAutoConfigDao().queryAutoConfigs(AppHost.app(), config.getUserId()).blockingGet())
            listed |= c.getConfigId().equals(config.getConfigId());
        assertTrue("the closed record is still listed", listed);
    }
}
