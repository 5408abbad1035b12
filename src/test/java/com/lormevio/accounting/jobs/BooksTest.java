/*
 * Exercises account books from MainActivity's drawer list: adding one through the parent list and
 * add screen, recording into it, switching, renaming and recolouring, and moving its records to
 * the default book. It also covers picking books for export, refusing bad names, and deleting.
 * After each action the drawer's RecyclerView and AccountFragment's list are read directly, and
 * the database is queried to confirm what was stored. clickItem, item and closeApp are also used
 * by the other tests in the package.
 */
package com.lormevio.accounting.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.AccountBookAdapter;
import com.lormevio.accounting.adapter.AccountMainListAdapter;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.ChargeListItem;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.setup.SelectBooksActivity;
import com.lormevio.accounting.jz.AddBookTypeActivity;
import com.lormevio.accounting.jz.BooksParentListActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Account books, from the drawer of MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BooksTest {

    /** Clicks the item at pos of a list, laid out as the screen shows it. */
    static void clickItem(RecyclerView list, int pos) {
        // Settles after the click, so any screen it opens or data it saves is in place for the
        // caller.
        item(list, pos).performClick();
        AppHost.settle();
    }

    /** The view of the item at pos of a list, laid out as the screen shows it. */
    static View item(RecyclerView list, int pos) {
        // Fails with the position and item count when pos is past the end, rather than later on a
        // null holder.
        assertTrue("item " + pos + " of " + list.getAdapter().getItemCount(), pos < list.getAdapter().getItemCount());
        // Scrolling, then measuring 1080 wide by at most 4000 high and laying out at the measured
        // height, binds the rows around pos. findViewHolderForAdapterPosition returns null for a
        // row that was not laid out, and the return line then throws.
        list.scrollToPosition(pos);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    @Test
    public void addsSwitchesEditsMigratesAndPicksBooks() throws Exception {
        MainActivity main = AppHost.startMain();
        // The book list is reached through the parent of account_books_share, as a sibling of that
        // view.
        RecyclerView books = ((View) main.findViewById(R.id.account_books_share).getParent()).findViewById(R.id.account_books);
        AccountBookAdapter adapter = (AccountBookAdapter) books.getAdapter();
        int before = adapter.getItemCount();
        // The drawer holds at least the default book plus a last item, and clicking that last item
        // opens BooksParentListActivity.
        assertTrue("the default book is listed", before >= 2);
        clickItem(books, before - 1);
        BooksParentListActivity parents = (BooksParentListActivity) AppHost.next();
        // Position 1 of the parent list opens the add screen. Saving with an empty name is refused
        // there.
        clickItem((RecyclerView) parents.findViewById(R.id.books_parent_list), 1);
        AddBookTypeActivity add = (AddBookTypeActivity) AppHost.next();
        add.findViewById(R.id.add_modify_book).performClick();
        assertEquals("请输入账本名称", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.et_book_name)).setText("旅行");
        add.findViewById(R.id.add_modify_book).performClick();
        AppHost.settle();
        assertTrue(add.isFinishing());
        assertEquals(before + 1, adapter.getItemCount());
        // A newly added book becomes the current user's book.
        assertEquals("旅行", JZApp.getCurrentUser().getUserExtra().getAccountBook().getName());

        // a record in the new book; AccountFragment lists the current book's records only
        Activity record = AppHost.open(new Intent(main, AddRecordActivity.class));
        clickItem((RecyclerView) record.findViewById(R.id.charge_types), 0);
        record.findViewById(R.id.numKeyboard).findViewWithTag("5").performClick();
        BillTypesTest.saveRecord(record);
        String travel = JZApp.getCurrentUser().getUserExtra().getAccountBook().getBooksId();
        ListView records = main.findViewById(R.id.account_list);
        // The record list holds exactly one record, the one in the new book. The default book's id
        // equals the user id, and switching to it removes that record from the list.
        assertEquals(Arrays.asList(travel), bookIds(records));
        String userId = JZApp.getCurrentUserId();
        clickItem(books, indexOf(adapter, userId));
        assertEquals(userId, JZApp.getCurrentUser().getUserExtra().getAccountBook().getBooksId());
        assertFalse(bookIds(records).contains(travel));

        // rename and recolour: manage mode, a tap on the book, edit
        main.findViewById(R.id.books_manager).performClick();
        clickItem(books, indexOf(adapter, travel));
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_book_edit).performClick();
        AddBookTypeActivity edit = (AddBookTypeActivity) AppHost.next();
        edit.findViewById(R.id.rl_book_color).performClick();
        Activity colors = AppHost.next();
        GridView grid = colors.findViewById(R.id.color_grid);
        // Colour cell 3 is picked, and returnFrom hands the picker's result to the edit screen.
        grid.performItemClick(grid, 3, 3);
        BillTypesTest.returnFrom(edit, colors);
        ((EditText) edit.findViewById(R.id.et_book_name)).setText("出差");
        edit.findViewById(R.id.add_modify_book).performClick();
        AppHost.settle();
        AccountBook renamed = adapter.getItems().get(indexOf(adapter, travel));
        assertEquals("出差", renamed.getName());
        // The picker's result carries a two-string array, and the stored colour is the two joined
        // with a comma: an array of x and y is saved as x,y.
        String[] picked = shadowOf(colors).getResultIntent().getStringArrayExtra("PARAM_BOOK_COLOR_ARRAY");
        assertEquals(picked[0] + "," + picked[1], renamed.getColor());
        // The new name is checked in the book table as well as in the drawer.
        assertEquals("出差", DBHelper.getInstance(AppHost.app()).getBooksTypeDao().queryForId(travel).getName());

        // move its records into the default book
        main.findViewById(R.id.books_manager).performClick();
        clickItem(books, indexOf(adapter, travel));
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_move_book).performClick();
        Activity migrate = AppHost.next();
        // One charge of the source book is kept by id, so it can be found in the default book
        // after the move.
        String moved = DBHelper.getInstance(AppHost.app()).getUserChargeDao().queryBuilder()
                .where().eq(UserCharge.C_BOOKS_ID, travel).queryForFirst().getChargeId();
        // Next is refused with a toast until both books are chosen.
        migrate.findViewById(R.id.btn_next).performClick();
        assertEquals("请选择导出和导入账本!", ShadowToast.getTextOfLatestToast());
        migrate.findViewById(R.id.rl_choose_book).performClick();
        // the chooser lists the other books in the drawer's order
        List<String> others = new ArrayList<>();
        for (AccountBook book : adapter.getItems()) if (!book.getBooksId().equals(travel)) others.add(book.getBooksId());
        clickItem((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.rv_books), others.indexOf(userId));
        migrate.findViewById(R.id.btn_next).performClick();
        AppHost.settle();
        // After the move the button shows the success text. The record list holds only
        // default-book records, the moved charge among them.
        assertEquals("迁移成功", ((TextView) migrate.findViewById(R.id.btn_next)).getText().toString());
        assertEquals(Collections.singleton(userId), new HashSet<>(bookIds(records)));
        assertTrue(chargeIds(records).contains(moved));

        // pick books (as the export does)
        Activity select = AppHost.open(SelectBooksActivity.createIntent(main, new ArrayList<AccountBook>()));
        select.findViewById(R.id.btn_next).performClick();
        assertEquals("请至少选择一个账本", ShadowToast.getTextOfLatestToast());
        select.findViewById(R.id.sel_all_nor).performClick();
        select.findViewById(R.id.btn_next).performClick();
        assertEquals(adapter.getItems().size(), ((List<?>) shadowOf(select).getResultIntent().getSerializableExtra("PARAM_SEL_BOOKS")).size());
    }

    @Test
    public void refusesLongAndTakenNamesAndKeepsTheDefaultBook() throws Exception {
        MainActivity main = AppHost.startMain();
        RecyclerView books = ((View) main.findViewById(R.id.account_books_share).getParent()).findViewById(R.id.account_books);
        AccountBookAdapter adapter = (AccountBookAdapter) books.getAdapter();
        int count = adapter.getItems().size();
        // The add screen is opened directly with null, false and 0, not through the drawer.
        AddBookTypeActivity add = (AddBookTypeActivity) AppHost.open(AddBookTypeActivity.createIntent(main, null, false, 0));
        EditText name = add.findViewById(R.id.et_book_name);
        // A six-character name is refused with the length toast. The next name matches an existing
        // book and is refused too, leaving the screen open and the drawer unchanged.
        name.setText("一二三四五六");
        add.findViewById(R.id.add_modify_book).performClick();
        assertEquals(main.getString(R.string.book_name_length_limit_tost), ShadowToast.getTextOfLatestToast());
        name.setText("日常账本");
        add.findViewById(R.id.add_modify_book).performClick();
        AppHost.settle();
        assertEquals("已存在同名的账本", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        assertEquals(count, adapter.getItems().size());

        // the default book can't be deleted; another one can
        main.findViewById(R.id.books_manager).performClick();
        // The book whose id is the user id is the default book, and deleting it is refused with a
        // toast.
        clickItem(books, indexOf(adapter, JZApp.getCurrentUserId()));
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_book_delete).performClick();
        assertEquals("日常账本不能删除", ShadowToast.getTextOfLatestToast());
        // other is index 1 when the default book is first and index 0 otherwise, so it is never
        // the default.
        String other = adapter.getItems().get(indexOf(adapter, JZApp.getCurrentUserId()) == 0 ? 1 : 0).getBooksId();
        clickItem(books, indexOf(adapter, other));
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_book_delete).performClick();
        AppHost.settle();
        assertEquals(count - 1, adapter.getItems().size());
        // The deleted book leaves the drawer but stays in the book table with operation type 2.
        assertEquals(2, DBHelper.getInstance(AppHost.app()).getBooksTypeDao().queryForId(other).getOperationType());
    }

    /**
     * A linear search by book id that throws AssertionError rather than returning -1, so a missing
     * book fails where it is looked up.
     */
    static int indexOf(AccountBookAdapter adapter, String bookId) {
        for (int i = 0; i < adapter.getItems().size(); i++) {
            if (adapter.getItems().get(i).getBooksId().equals(bookId)) return i;
        }
        throw new AssertionError("no book " + bookId);
    }

    /** The records AccountFragment lists. */
    static List<ChargeItemData> records(ListView list) {
        // When the list has header or footer views, its adapter is a HeaderViewListAdapter, and
        // the AccountMainListAdapter beneath is unwrapped.
        AccountMainListAdapter adapter = (AccountMainListAdapter) (list.getAdapter() instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter());
        List<ChargeItemData> records = new ArrayList<>();
        for (ChargeListItem item : adapter.getItems()) {
            // Items with a null item are skipped, so only entries carrying record data are
            // returned.
            if (item.item != null) records.add(item.item);
        }
        return records;
    }

    static List<String> bookIds(ListView list) {
        List<String> ids = new ArrayList<>();
        for (ChargeItemData record : records(list)) ids.add(record.getBooksId());
        return ids;
    }

    static List<String> chargeIds(ListView list) {
        List<String> ids = new ArrayList<>();
        for (ChargeItemData record : records(list)) ids.add(record.getChargeId());
        return ids;
    }

    /**
     * The app keeps its user and event bus in static fields: the screens this test opened are destroyed (so they
     * leave the bus) and the user is forgotten, and the next test starts the app afresh.
     */
    @After
    public void closeApp() {
        // Each activity in a stage other than DESTROYED and PRE_ON_CREATE is destroyed by calling
        // performDestroy through reflection. The stage's collection is copied first, because
        // destroying can change it while the loop runs.
        for (Stage stage : Stage.values()) {
            if (stage == Stage.DESTROYED || stage == Stage.PRE_ON_CREATE) continue;
            for (Activity activity : new ArrayList<>(ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage))) {
                ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performDestroy");
            }
        }
        // The user is cleared only after the activities are destroyed.
        JZApp.setCurrentUser(null);
    }
}
