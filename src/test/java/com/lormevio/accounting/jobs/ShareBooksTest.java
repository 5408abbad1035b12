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
import com.lormevio.accounting.jz.AddBookTypeActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.shareBook.AddShareBooksMbActivity;
import com.lormevio.accounting.jz.shareBook.JoinShareBooksActivity;
import com.lormevio.accounting.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Job 18: a shared book, its invite code and a second user joining by it, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShareBooksTest {

    @Before
    public void setUp() throws Exception {
        AccountsTest.freshDevice();
    }

    @Test(timeout = 60000)
    public void aSecondUserJoinsASharedBookByItsInviteCode() throws Exception {
        StubServer server = AppHost.server();
        User owner = AccountsTest.register(server, AccountsTest.newPhone(), "abc123");
        Activity add = AppHost.open(AddBookTypeActivity.createIntent(AppHost.app(), null, true, 0));
        ((EditText) add.findViewById(R.id.et_book_name)).setText("家庭");
        add.findViewById(R.id.add_modify_book).performClick();
        AppHost.settle();
        ShareBooks book = JZApp.getCurrentUser().getUserExtra().getCurShareBooks();
        assertNotNull("the new shared book is the current one", book);
        assertEquals("家庭", book.getName());

        Activity invite = AppHost.open(AddShareBooksMbActivity.createIntent(AppHost.app()));
        ((EditText) invite.findViewById(R.id.edit_code)).setText("JIA2024");
        invite.findViewById(R.id.send_code).performClick();
        AppHost.settle();

        AccountsTest.logout();
        AccountsTest.freshDevice();
        User member = AccountsTest.register(server, AccountsTest.newPhone(), "abc123");
        Activity join = AppHost.open(JoinShareBooksActivity.createIntentWithCode(AppHost.app(), "JIA2025"));
        join.findViewById(R.id.send_code).performClick();
        AppHost.settle();
        assertEquals("暗号不存在或已过期", ShadowToast.getTextOfLatestToast());
        ((EditText) join.findViewById(R.id.edit_code)).setText("JIA2024");
        join.findViewById(R.id.send_code).performClick();
        AppHost.settle();
        assertTrue(join.isFinishing());
        assertTrue(owner.getUserId() != member.getUserId());
    }
}
