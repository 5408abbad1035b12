/*
 * Drives the shared-book screens end to end on a reset Robolectric device, with accounts
 * registered against the StubServer that AppHost returns. Each test registers an owner and creates
 * a book through AddBookTypeActivity. When a second user is needed, the test logs the owner out,
 * resets the device with AppHost.freshDevice and registers or logs in another account against the
 * same server, so only the server carries data between the two users. AppHost.settle follows every
 * click whose effect the next assertion reads.
 */
package com.lormevio.accounting.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import android.support.v7.widget.RecyclerView;
import com.lormevio.accounting.jz.shareBook.ShareBooksMbDetailActivity;
import com.lormevio.accounting.jz.shareBook.ShareBooksMbListActivity;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.service.DaoManager2;
import java.util.List;
import org.robolectric.shadows.ShadowDialog;
import com.lormevio.accounting.jz.AddBookTypeActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.shareBook.AddShareBooksMbActivity;
import com.lormevio.accounting.jz.shareBook.JoinShareBooksActivity;
import com.lormevio.accounting.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** A shared book, its invite code and a second user joining by it, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShareBooksTest {

    @Before
    public void setUp() throws Exception {
        // Every test starts from a reset device, so a user or book left by an earlier test can't
        // become the current one.
        AppHost.freshDevice();
    }

    @After
    public void tearDown() {
        // Lets work started by a test's last click finish before the next test resets the device.
        AppHost.settle();
    }

    @Test
    public void aSecondUserJoinsASharedBookByItsInviteCode() throws Exception {
        StubServer server = AppHost.server();
        User owner = AccountsTest.register(server, AccountsTest.newPhone(), "abc123");
        // The book made on this screen is read back below as the current user's current shared
        // book, so its name must match the text typed here.
        Activity add = AppHost.open(AddBookTypeActivity.createIntent(AppHost.app(), null, true, 0));
        ((EditText) add.findViewById(R.id.et_book_name)).setText("家庭");
        add.findViewById(R.id.add_modify_book).performClick();
        AppHost.settle();
        ShareBooks book = JZApp.getCurrentUser().getUserExtra().getCurShareBooks();
        assertNotNull("the new shared book is the current one", book);
        assertEquals("家庭", book.getName());

        // The owner sets JIA2024 as the invite code of the current shared book; the second user
        // must type exactly this code to join.
        Activity invite = AppHost.open(AddShareBooksMbActivity.createIntent(AppHost.app()));
        ((EditText) invite.findViewById(R.id.edit_code)).setText("JIA2024");
        invite.findViewById(R.id.send_code).performClick();
        AppHost.settle();

        // The owner's session ends and the device is reset, so the member registered next shares
        // nothing with the owner except what the server holds.
        AccountsTest.logout();
        AppHost.freshDevice();
        User member = AccountsTest.register(server, AccountsTest.newPhone(), "abc123");
        // The screen opens with JIA2025, a code nobody set, so the first send must fail with the
        // toast 暗号不存在或已过期 (code does not exist or has expired).
        Activity join = AppHost.open(JoinShareBooksActivity.createIntentWithCode(AppHost.app(), "JIA2025"));
        join.findViewById(R.id.send_code).performClick();
        AppHost.settle();
        assertEquals("暗号不存在或已过期", ShadowToast.getTextOfLatestToast());
        ((EditText) join.findViewById(R.id.edit_code)).setText("JIA2024");
        join.findViewById(R.id.send_code).performClick();
        AppHost.settle();
        assertTrue(join.isFinishing());
        // Checks that the join came from a second account and not from the owner logged in again.
        assertTrue(owner.getUserId() != member.getUserId());
    }

    /** A member's bills with a custom date range picked and then cleared: the list goes back to the month's bills. */
    @Test
    public void clearingTheDateRangeShowsTheMonthsBillsAgain() throws Exception {
        // There is no invite here: the owner is also the member whose bills the detail screen
        // lists.
        User owner = AccountsTest.register(AppHost.server(), AccountsTest.newPhone(), "abc123");
        Activity add = AppHost.open(AddBookTypeActivity.createIntent(AppHost.app(), null, true, 0));
        ((EditText) add.findViewById(R.id.et_book_name)).setText("装修");
        add.findViewById(R.id.add_modify_book).performClick();
        AppHost.settle();
        // The assertion after the detail screen opens expects this 120 expense among the bills of
        // the current month.
        AccountsTest.record(JZApp.getCurrentUser(), 120, "油漆");
        ShareBooksMbDetailActivity detail = (ShareBooksMbDetailActivity) AppHost.open(
                ShareBooksMbDetailActivity.newIntent(AppHost.app(), owner.getUserId(), null, "我"));
        android.view.View list = detail.findViewById(R.id.member_charge_list);
        assertEquals("this month's bill is listed", android.view.View.VISIBLE, list.getVisibility());
        // The range picker's result is built by hand: start and end as epoch milliseconds under
        // RESULT_START_DATE and RESULT_END_DATE, spanning a month that holds none of the bills.
        android.content.Intent range = new android.content.Intent()
                .putExtra("RESULT_START_DATE", new java.util.GregorianCalendar(2001, 0, 1).getTimeInMillis())
                .putExtra("RESULT_END_DATE", new java.util.GregorianCalendar(2001, 0, 31).getTimeInMillis());
        // The result goes straight to onActivityResult with request code 0x10 and RESULT_OK, as if
        // the picker had returned, without starting the picker.
        detail.onActivityResult(0x10, Activity.RESULT_OK, range);
        AppHost.settle();
        // With no bill in the range, the list view is hidden (GONE) rather than shown empty.
        assertEquals("no bill in the range", android.view.View.GONE, list.getVisibility());
        // date_range_del drops the custom range; the list must then show the month's bill again.
        detail.findViewById(R.id.date_range_del).performClick();
        AppHost.settle();
        assertEquals("the month's bill is listed again", android.view.View.VISIBLE, list.getVisibility());
    }

    /** The member's record reaches the owner by sync; the owner lists the members and removes the second one. */
    @Test
    public void aMembersRecordReachesTheOwnerWhoThenRemovesThem() throws Exception {
        StubServer server = AppHost.server();
        String ownerPhone = AccountsTest.newPhone();
        // The phone number is kept so the owner can log back in on a reset device later.
        User owner = AccountsTest.register(server, ownerPhone, "abc123");
        Activity add = AppHost.open(AddBookTypeActivity.createIntent(AppHost.app(), null, true, 0));
        ((EditText) add.findViewById(R.id.et_book_name)).setText("出游");
        add.findViewById(R.id.add_modify_book).performClick();
        AppHost.settle();
        // YOU2024 becomes the invite code of the new book 出游.
        Activity invite = AppHost.open(AddShareBooksMbActivity.createIntent(AppHost.app()));
        ((EditText) invite.findViewById(R.id.edit_code)).setText("YOU2024");
        invite.findViewById(R.id.send_code).performClick();
        AppHost.settle();
        AccountsTest.logout();

        AppHost.freshDevice();
        User member = AccountsTest.register(server, AccountsTest.newPhone(), "abc123");
        // createIntentWithCode fills in the code, so a single click on send joins.
        Activity join = AppHost.open(JoinShareBooksActivity.createIntentWithCode(AppHost.app(), "YOU2024"));
        join.findViewById(R.id.send_code).performClick();
        AppHost.settle();
        // The User returned by register is replaced with the app's current user, whose book after
        // the join must be the owner's 出游.
        member = JZApp.getCurrentUser();
        assertEquals("出游", member.getBooksType().getName());
        UserCharge charge = AccountsTest.record(member, 88, "门票");
        // Uploads the member's 88 expense 门票 for the owner to pull later; settle lets the sync
        // finish before logout.
        SyncService.startSyncForUser(AppHost.app(), true, member.getUserId());
        AppHost.settle();
        AccountsTest.logout();

        AppHost.freshDevice();
        // Login happens on a reset device, so the owner can see the member's record only if it
        // comes from the server.
        AccountsTest.login(ownerPhone, "abc123");
        User back = JZApp.getCurrentUser();
        assertEquals(owner.getUserId(), back.getUserId());
        assertTrue("the member's record reached the owner", AccountsTest.hasRecord(back, charge.getChargeId()));

        // The owner picks the shared book in the book switcher (AccountBookAdapter.setCurrentBookPos).
        List<ShareBooks> books = DaoManager2.getInstance().getShareBooksDao().listShareBooks(AppHost.app(), back.getUserId()).blockingGet();
        assertEquals("出游", books.get(0).getName());
        // Makes 出游 the book whose members the list screen shows.
        back.getUserExtra().setAccountBook(books.get(0));
        Activity list = AppHost.open(ShareBooksMbListActivity.newIntent(AppHost.app()));
        AppHost.settle();
        RecyclerView members = list.findViewById(R.id.books_member);
        // At least two rows, the owner and the member; any extra rows the adapter adds don't fail
        // the check.
        assertTrue("owner and member listed", members.getAdapter().getItemCount() >= 2);
        Activity detail = AppHost.open(ShareBooksMbDetailActivity.newIntent(AppHost.app(), member.getUserId(), null, "成员"));
        // Deleting asks for confirmation; the latest dialog's sure button confirms it, and the
        // detail screen closes once the member is removed.
        detail.findViewById(R.id.delete_member).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        AppHost.settle();
        assertTrue("the member is removed and the screen closes", detail.isFinishing());
    }
}
