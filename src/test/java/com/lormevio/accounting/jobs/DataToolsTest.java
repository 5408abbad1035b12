/*
 * Drives the settings data screens end to end under Robolectric against a StubServer. It covers
 * e-mail export, a full data wipe behind a typed verify code, moving one book's records into
 * another, and folding records made while logged out into a registered account. Each test builds
 * its users and records through AccountsTest helpers and opens the screen with AppHost.open. It
 * then clicks real views and calls AppHost.settle before asserting on toasts, view text, or rows
 * read straight from the DBHelper DAOs. pickBook is the shared step that chooses a book in the
 * migration screen's chooser dialog.
 */
package com.lormevio.accounting.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.setup.DataCleanActivity;
import com.lormevio.accounting.jz.setup.DataExportActivity;
import com.lormevio.accounting.jz.setup.MergeTypeActivity;
import com.lormevio.accounting.jz.setup.MigrateBookActivity;
import android.support.v7.widget.RecyclerView;
import com.lormevio.accounting.service.DaoManager2;
import org.robolectric.shadows.ShadowDialog;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The data tools of the settings, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DataToolsTest {

    /**
     * JUnit runs this before each test method, so every test begins right after
     * AppHost.freshDevice.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.freshDevice();
    }

    /**
     * Runs AppHost.settle once more after every test; the tests make the same call after a click
     * before checking its effects.
     */
    @After
    public void tearDown() {
        AppHost.settle();
    }

    @Test
    public void exportMailsTheRecordsAndRefusesABadAddress() throws Exception {
        StubServer server = AppHost.server();
        // register leaves that account logged in (the merge test below has to log out after
        // registering), so the export runs for it.
        AccountsTest.register(server, AccountsTest.newPhone(), "abc123");
        Activity export = AppHost.open(new Intent(AppHost.app(), DataExportActivity.class));
        EditText email = export.findViewById(R.id.email_address);
        // An address with no @ must be refused at once: the toast is read straight after the
        // click, with no settle in between.
        email.setText("someone");
        export.findViewById(R.id.commit).performClick();
        assertEquals("邮箱格式不正确", ShadowToast.getTextOfLatestToast());

        // File.list returns null while the mail directory does not exist yet, which is why the
        // null case below counts as zero files; taking the count after the refused click means
        // only the valid address's request is measured.
        String[] before = server.mailDir().list();
        email.setText("someone@example.com");
        export.findViewById(R.id.commit).performClick();
        // Settle lets the export request finish before the success toast and the screen's
        // finishing are checked.
        AppHost.settle();
        assertEquals("数据已导出，请稍后检查您的邮箱！", ShadowToast.getTextOfLatestToast());
        assertTrue(export.isFinishing());
        File[] mails = server.mailDir().listFiles();
        // Passes only if the directory now holds more files than before, e.g. 0 before and 1
        // after, so mails left there earlier don't matter.
        assertTrue("the server wrote the mail", mails != null && mails.length > (before == null ? 0 : before.length));
    }

    /** Clean all data: the verify code dialog, then the server and the device lose the records. */
    @Test
    public void cleanAllDataAfterTheVerifyCode() throws Exception {
        // The record and a user-owned BooksType give the wipe something to remove; the book id is
        // built from the user id so the same id can be looked up again at the end.
        User user = AccountsTest.register(AppHost.server(), AccountsTest.newPhone(), "abc123");
        UserCharge charge = AccountsTest.record(user, 9, "咖啡");
        DBHelper.getInstance(AppHost.app()).getBooksTypeDao().create(new BooksType("travel-" + user.getUserId(), "旅行",
                "#E67E00,#E67E00", 0, user.getUserId(), new java.util.Date(), 0, 0, null, 2));
        Activity clean = AppHost.open(new Intent(AppHost.app(), DataCleanActivity.class));
        clean.findViewById(R.id.data_format).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog shows the code with spaces between its characters; stripping them leaves one
        // character per entry box.
        String code = ((TextView) dialog.findViewById(R.id.tv_code)).getText().toString().replace(" ", "");
        ViewGroup boxes = dialog.findViewById(R.id.cv_code);
        // The four entry boxes are the even children 0, 2, 4 and 6 of cv_code, so i * 2 skips the
        // children between them; each box gets the matching single character of the code.
        for (int i = 0; i < 4; i++) ((EditText) boxes.getChildAt(i * 2)).setText(code.substring(i, i + 1));
        dialog.findViewById(R.id.btn_del).performClick();
        AppHost.settle();
        // Both the record and the user's book, looked up by its built id, must be gone after the
        // wipe.
        assertFalse("the record is gone", AccountsTest.hasRecord(JZApp.getCurrentUser(), charge.getChargeId()));
        assertNull("the user's own book is gone", DBHelper.getInstance(AppHost.app()).getBooksTypeDao().queryForId("travel-" + user.getUserId()));
    }

    /** Book merge: MergeTypeActivity opens MigrateBookActivity; picking both books and starting ends in its success text. */
    @Test
    public void migrateABooksRecordsToAnother() throws Exception {
        // No account is registered here; the test works on whatever user JZApp holds, and the new
        // record's book becomes the migration source.
        User user = JZApp.getCurrentUser();
        UserCharge charge = AccountsTest.record(user, 7, "车票");
        Activity type = AppHost.open(new Intent(AppHost.app(), MergeTypeActivity.class));
        type.findViewById(R.id.book_merge).performClick();
        // The click only records an intent; it is checked to target MigrateBookActivity and then
        // opened by hand, since Robolectric does not launch started activities.
        Intent next = org.robolectric.Shadows.shadowOf(type).getNextStartedActivity();
        assertEquals(MigrateBookActivity.class.getName(), next.getComponent().getClassName());
        Activity migrate = AppHost.open(next);
        AppHost.settle();
        String source = charge.getBooksId();
        // The first card picks the source book by id; the second passes null and so takes the
        // first book its chooser lists, which the test expects to differ from the source.
        pickBook(migrate, R.id.rl_choose_book1, source);
        pickBook(migrate, R.id.rl_choose_book, null);
        migrate.findViewById(R.id.btn_next).performClick();
        AppHost.settle();
        // After the move the next button shows the success text, and flow_count reads zero records
        // left in the source book.
        assertEquals("迁移成功", ((TextView) migrate.findViewById(R.id.btn_next)).getText().toString());
        UserCharge moved = DBHelper.getInstance(AppHost.app()).getUserChargeDao().queryForId(charge.getChargeId());
        assertFalse("the record left its book", source.equals(moved.getBooksId()));
        // Moving a record must also bring its bill type into the target book: a user bill type row
        // with the new book id and the record's bill id must exist.
        assertTrue("its type stands in the new book", DBHelper.getInstance(AppHost.app()).getUserBillTypeDao().queryBuilder().where()
                .eq("cbooksid", moved.getBooksId()).and().eq("cbillid", moved.getBillId()).countOf() > 0);
        assertEquals("0条", ((TextView) migrate.findViewById(R.id.flow_count)).getText().toString());
    }

    /** Merge accounts: MergeTypeActivity opens DataMergeActivity, which merges the records made before login into the account. */
    @Test
    public void mergeTheRecordsMadeBeforeLoginIntoTheAccount() throws Exception {
        String phone = AccountsTest.newPhone();
        User user = AccountsTest.register(AppHost.server(), phone, "abc123");
        // Logging out after registering makes the next record belong to the logged-out user;
        // logging back in leaves that record outside the account, which the merge must fold in.
        AccountsTest.logout();
        UserCharge charge = AccountsTest.record(JZApp.getCurrentUser(), 15, "早餐");
        AccountsTest.login(phone, "abc123");
        Activity type = AppHost.open(new Intent(AppHost.app(), MergeTypeActivity.class));
        type.findViewById(R.id.user_merge).performClick();
        Activity merge = AppHost.open(org.robolectric.Shadows.shadowOf(type).getNextStartedActivity());
        merge.findViewById(R.id.start_merge).performClick();
        AppHost.settle();
        assertEquals("合并成功", ShadowToast.getTextOfLatestToast());
        // The merged record is found by the account's user id plus its memo.
        UserCharge merged = DBHelper.getInstance(AppHost.app()).getUserChargeDao().queryBuilder().where()
                .eq("cuserid", user.getUserId()).and().eq("cmemo", "早餐").queryForFirst();
        // It must land in the account's own book and on a fund account owned by the account, with
        // the same money within 0.001.
        assertEquals("into the account's book", user.getBooksType().getBooksId(), merged.getBooksId());
        assertEquals("on the account's own fund account", user.getUserId(),
                DBHelper.getInstance(AppHost.app()).getFundAccountDao().queryForId(merged.getFundAccount().getFundId()).getUserId());
        assertEquals(charge.getMoney(), merged.getMoney(), 0.001);
    }

    /** Opens the book chooser of one card and taps the book with that id (or the first one). */
    private static void pickBook(Activity migrate, int card, String bookId) throws Exception {
        // Clicking the card opens the chooser dialog; settle lets its list fill before the adapter
        // is read.
        migrate.findViewById(card).performClick();
        AppHost.settle();
        RecyclerView books = ShadowDialog.getLatestDialog().findViewById(R.id.rv_books);
        // The adapter's private books field is read by reflection to find the list position of the
        // wanted book id; with no id or no match, pos stays 0.
        java.lang.reflect.Field f = books.getAdapter().getClass().getDeclaredField("books");
        f.setAccessible(true);
        java.util.List<?> shown = (java.util.List<?>) f.get(books.getAdapter());
        int pos = 0;
        for (int i = 0; bookId != null && i < shown.size(); i++) {
            if (bookId.equals(((com.lormevio.accounting.db.AccountBook) shown.get(i)).getBooksId())) pos = i;
        }
        // A RecyclerView creates no child views until it is measured and laid out; the 600 by 3000
        // box must be tall enough that the row at pos is among its children, or getChildAt returns
        // null.
        books.measure(0, 0);
        books.layout(0, 0, 600, 3000);
        books.getChildAt(pos).performClick();
        AppHost.settle();
    }
}
