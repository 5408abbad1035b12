/*
 * Tests adding, duplicate-refusing, renaming, reordering and deleting a user's own bill type from
 * the type grid of AddRecordActivity, and checks that a saved record carries the chosen type. The
 * add and edit screens are started for a result, so returnFrom passes each child's result back to
 * the record screen before the grid is read. saveRecord and lastChargeBillId are shared with the
 * other tests in the package. The After method reuses BooksTest's teardown.
 */
package com.lormevio.accounting.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BillTypeAdapter4;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.AddUserBillTypeActivity;
import com.lormevio.accounting.jz.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The bill types of AddRecordActivity's grid. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BillTypesTest {

    /** Opens the screen the activity started for a result, and hands its result back. */
    static Activity returnFrom(Activity parent, Activity child) {
        // Takes the next request the parent started for a result and replies with the child's
        // result code and intent, then settles. It fails if the parent has started nothing for a
        // result. The child is not opened here and must already have set its result, which it does
        // by saving and finishing.
        ShadowActivity.IntentForResult request = shadowOf(parent).getNextStartedActivityForResult();
        shadowOf(parent).receiveResult(request.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        AppHost.settle();
        return parent;
    }

    static List<String> names(BillTypeAdapter4 adapter) {
        List<String> names = new ArrayList<>();
        // The adapter's last item is left out, because clicking that last position opens the add
        // screen. names therefore lists only real types.
        for (int i = 0; i < adapter.getItemCount() - 1; i++) names.add(adapter.getItems().get(i).getName());
        return names;
    }

    @Test
    public void addsEditsReordersAndDeletesACustomTypeThatARecordThenUses() throws Exception {
        MainActivity main = AppHost.startMain();
        Activity record = AppHost.open(new Intent(main, AddRecordActivity.class));
        RecyclerView grid = record.findViewById(R.id.charge_types);
        BillTypeAdapter4 adapter = (BillTypeAdapter4) grid.getAdapter();
        // count includes the trailing add item, so more than 5 means at least 5 real types.
        int count = adapter.getItemCount();
        assertTrue("the book's expense types", count > 5);

        // Clicking the last position, the add item, opens AddUserBillTypeActivity.
        BooksTest.clickItem(grid, count - 1);
        Activity add = AppHost.next();
        assertTrue(add instanceof AddUserBillTypeActivity);
        // Saving with an empty name is refused with a toast.
        add.findViewById(R.id.bill_type_save).performClick();
        assertEquals("类别名称不可为空", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.bill_type_name)).setText("宠物");
        add.findViewById(R.id.bill_type_save).performClick();
        AppHost.settle();
        assertTrue(add.isFinishing());
        // Once the result is back, the grid has one more item. The new type sits at count - 1,
        // where the add item was, and pos uses that index below.
        returnFrom(record, add);
        assertEquals(count + 1, adapter.getItemCount());
        // A second add screen is opened directly with 1 and given the same name. It must be
        // refused as a duplicate, and the new type stays selected in the grid.
        Activity twice = AppHost.open(AddUserBillTypeActivity.createIntent(record, 1));
        ((EditText) twice.findViewById(R.id.bill_type_name)).setText("宠物");
        twice.findViewById(R.id.bill_type_save).performClick();
        AppHost.settle();
        assertEquals("已存在该名称的类别", ShadowToast.getTextOfLatestToast());
        assertEquals("宠物", adapter.getSelectedItem().getName());

        // edit: long press puts the grid in edit mode; a tap then shows the edit/delete menu
        int pos = count - 1;
        // Edit mode is set on the adapter directly, so a tap at pos then shows the popup menu
        // instead of selecting.
        adapter.setEditMode(1);
        BooksTest.clickItem(grid, pos);
        PopupWindow menu = shadowOf(AppHost.app()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.edit_type).performClick();
        AppHost.settle();
        Activity edit = AppHost.next();
        ((EditText) edit.findViewById(R.id.bill_type_name)).setText("宠物狗");
        edit.findViewById(R.id.bill_type_save).performClick();
        AppHost.settle();
        returnFrom(record, edit);
        assertEquals(count + 1, adapter.getItemCount());
        assertEquals("宠物狗", adapter.getItems().get(pos).getName());

        // reorder: drag the new type to the front; the order is saved and read back
        adapter.onItemMove(pos, 0);
        AppHost.settle();
        Activity again = AppHost.open(new Intent(main, AddRecordActivity.class));
        BillTypeAdapter4 reread = (BillTypeAdapter4) ((RecyclerView) again.findViewById(R.id.charge_types)).getAdapter();
        assertEquals("宠物狗", reread.getItems().get(0).getName());

        // a record uses it
        BooksTest.clickItem((RecyclerView) again.findViewById(R.id.charge_types), 0);
        // Key 8 gives the record an amount, which saveRecord needs before the screen can close.
        again.findViewById(R.id.numKeyboard).findViewWithTag("8").performClick();
        saveRecord(again);
        // The newest charge by add date must carry the bill id of the type at the front.
        assertEquals(reread.getItems().get(0).getBillId(), lastChargeBillId());

        // delete
        reread.setEditMode(1);
        BooksTest.clickItem((RecyclerView) again.findViewById(R.id.charge_types), 0);
        shadowOf(AppHost.app()).getLatestPopupWindow().getContentView().findViewById(R.id.delete_type).performClick();
        AppHost.settle();
        // The name must be gone from this grid and from one opened afresh, so the deletion was
        // stored and not only shown.
        assertFalse(names(reread).contains("宠物狗"));
        Activity third = AppHost.open(new Intent(main, AddRecordActivity.class));
        assertFalse(names((BillTypeAdapter4) ((RecyclerView) third.findViewById(R.id.charge_types)).getAdapter()).contains("宠物狗"));
    }

    /** The keyboard's save, which closes the screen; a user's first record asks for the account in the dialog the app opens. */
    static void saveRecord(Activity record) {
        // If the save is refused with the choose-account toast, the first account in the dialog is
        // picked and the toast history is reset, then save is pressed again. The final assertion
        // therefore reports the second save's message. Either way the screen must be finishing.
        View save = record.findViewById(R.id.numKeyboard).findViewWithTag("保存");
        save.performClick();
        AppHost.settle();
        if ("请选择账户".equals(ShadowToast.getTextOfLatestToast())) {
            Dialog funds = ShadowDialog.getLatestDialog();
            BooksTest.clickItem((RecyclerView) funds.findViewById(R.id.fund_list), 0);
            ShadowToast.reset();
            save.performClick();
            AppHost.settle();
        }
        assertTrue("saved: " + ShadowToast.getTextOfLatestToast(), record.isFinishing());
    }

    /** The bill type of the newest record in the database. */
    static String lastChargeBillId() throws Exception {
        // Sorts all charges by add date, descending, and takes the first. On an empty table
        // queryForFirst returns null and getBillId throws.
        return DBHelper.getInstance(AppHost.app()).getUserChargeDao().queryBuilder()
                .orderBy(UserCharge.C_C_ADD_DATE, false).queryForFirst().getBillId();
    }

    @After
    public void closeApp() {
        // Destroys the open activities and clears the current user, exactly as BooksTest does
        // after its own tests.
        new BooksTest().closeApp();
    }
}
