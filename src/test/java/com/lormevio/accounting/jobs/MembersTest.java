/*
 * Drives member management through the record screen's member dialog, then checks that a record
 * split among all members stores one member charge for each. The single test adds, renames and
 * deletes members while holding the member list of the MemberManageActivity it opened first. Each
 * assertion on that list therefore expects it to show changes made in screens opened later. The
 * two helpers read names from the list's adapter and save a name through AddMemberActivity, and
 * BooksTest and BillTypesTest supply the click and save helpers.
 */
package com.lormevio.accounting.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.dialog.MemberPickDialog;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.AddMemberActivity;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.MemberManageActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Members, from AddRecordActivity's member dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MembersTest {

    /**
     * Reads names from the adapter's items rather than from drawn rows, so members off screen
     * count too; the cast holds only for a list backed by MemberManageAdapter.
     */
    static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (Member m : ((com.lormevio.accounting.adapter.MemberManageAdapter) list.getAdapter()).getItems()) names.add(m.getName());
        return names;
    }

    /**
     * Types the name and taps OK, then requires the add screen to be finishing, which is how the
     * test knows the save was accepted rather than refused with a toast.
     */
    static void saveMember(Activity add, String name) {
        ((EditText) add.findViewById(R.id.member_name)).setText(name);
        add.findViewById(R.id.member_ok).performClick();
        AppHost.settle();
        assertTrue(add.isFinishing());
    }

    @Test
    public void managesMembersAndSplitsARecordAmongThem() throws Exception {
        MainActivity main = AppHost.startMain();
        Activity record = AppHost.open(new Intent(main, AddRecordActivity.class));
        record.findViewById(R.id.account_member_layout).performClick();
        AppHost.settle();
        Dialog pick = ShadowDialog.getLatestDialog();
        pick.findViewById(R.id.member_manage_layout).performClick();
        MemberManageActivity manage = (MemberManageActivity) AppHost.next();
        RecyclerView list = manage.findViewById(R.id.member_list);
        // Counted before any add, so the later checks are relative: two adds give before + 2, and
        // one delete leaves before + 1.
        int before = list.getAdapter().getItemCount();
        assertTrue("the default members", before >= 1);

        pick.findViewById(R.id.member_add_layout).performClick();
        Activity add = AppHost.next();
        assertTrue(add instanceof AddMemberActivity);
        // OK with an empty name must be refused with the toast checked next, and the screen stays
        // open, so saveMember can reuse it.
        add.findViewById(R.id.member_ok).performClick();
        assertEquals("请输入成员名称", ShadowToast.getTextOfLatestToast());
        saveMember(add, "小明");
        saveMember(AppHost.open(AddMemberActivity.createIntent(main, null)), "小刚");
        // A second member with the name of one just saved must be rejected, leaving the count at
        // before + 2.
        Activity twice = AppHost.open(AddMemberActivity.createIntent(main, null));
        ((EditText) twice.findViewById(R.id.member_name)).setText("小刚");
        twice.findViewById(R.id.member_ok).performClick();
        AppHost.settle();
        assertEquals("添加成员失败：不能添加同名成员", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 2, list.getAdapter().getItemCount());

        // rename: a tap on the member opens it in AddMemberActivity
        BooksTest.clickItem(list, names(list).indexOf("小明"));
        // The rename replaces 小明 rather than adding a member, so that name must vanish while the
        // count stays the same.
        saveMember(AppHost.next(), "小红");
        assertTrue(names(list).contains("小红"));
        assertFalse(names(list).contains("小明"));

        // delete: edit mode shows the remove buttons
        manage.findViewById(R.id.member_edit).performClick();
        int gone = names(list).indexOf("小刚");
        BooksTest.item(list, gone).findViewById(R.id.member_remove).performClick();
        AppHost.settle();
        assertFalse(names(list).contains("小刚"));
        assertEquals(before + 1, list.getAdapter().getItemCount());

        // a record split among the members (a new record screen lists them all) stores a member charge for each
        record = AppHost.open(new Intent(main, AddRecordActivity.class));
        record.findViewById(R.id.account_member_layout).performClick();
        AppHost.settle();
        MemberPickDialog split = (MemberPickDialog) ShadowDialog.getLatestDialog();
        // Switches the dialog to picking several members; the loop then ticks every member not
        // already selected, since tapping a selected one would untick it.
        split.findViewById(R.id.multi_member_layout).performClick();
        assertEquals(before + 1, split.getMembers().size());
        for (int i = 0; i < split.getMembers().size(); i++) {
            if (!split.getSelectedMembers().contains(split.getMembers().get(i))) {
                BooksTest.clickItem((RecyclerView) split.findViewById(R.id.member_list), i);
            }
        }
        pick = split;
        pick.findViewById(R.id.complete_select).performClick();
        AppHost.settle();
        BooksTest.clickItem((RecyclerView) record.findViewById(R.id.charge_types), 0);
        record.findViewById(R.id.numKeyboard).findViewWithTag("9").performClick();
        BillTypesTest.saveRecord(record);
        // The newest record by add date is the one just saved, and its charge id keys the member
        // charges.
        UserCharge charge = DBHelper.getInstance(AppHost.app()).getUserChargeDao().queryBuilder()
                .orderBy(UserCharge.C_C_ADD_DATE, false).queryForFirst();
        List<MemberCharge> charges = DBHelper.getInstance(AppHost.app()).getMemberChargeDao().queryForEq("ichargeid", charge.getChargeId());
        assertEquals(before + 1, charges.size());
        // The 9 keyed in is split evenly: with three members each charge holds 3.0, compared
        // within 1e-6 because of the division.
        assertEquals(9.0 / charges.size(), charges.get(0).getMoney(), 1e-6);
    }

    @After
    public void closeApp() {
        // Reuses BooksTest's teardown, so this class leaves the app as the other tests do.
        new BooksTest().closeApp();
    }
}
