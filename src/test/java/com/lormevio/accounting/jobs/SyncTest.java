/*
 * Checks that records survive a round trip through the StubServer: made on one device, uploaded by
 * logout or by the data sync screen, then pulled back after a device reset or a local delete.
 * freshDevice runs before each test and between phases, so only the server holds data across them.
 * The AccountsTest helpers register, log in and out, record and look records up. Records made
 * while logged out are also checked to merge into the account at the next login.
 */
package com.lormevio.accounting.jobs;

import static com.lormevio.accounting.AppHost.freshDevice;
import static com.lormevio.accounting.jobs.AccountsTest.hasRecord;
import static com.lormevio.accounting.jobs.AccountsTest.login;
import static com.lormevio.accounting.jobs.AccountsTest.newPhone;
import static com.lormevio.accounting.jobs.AccountsTest.record;
import static com.lormevio.accounting.jobs.AccountsTest.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.MergeNoLoginUserDataActivity;
import com.lormevio.accounting.jz.setup.DataSyncActivity;
import com.lormevio.accounting.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Records synced up to the server replacement and pulled back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SyncTest {

    @Before
    public void setUp() throws Exception {
        // Each test begins with no user or records left from earlier tests.
        freshDevice();
    }

    @After
    public void tearDown() {
        AppHost.settle();
    }

    @Test
    public void registerLogInSyncClearAndPullBack() throws Exception {
        StubServer server = AppHost.server();
        String phone = newPhone();
        User user = register(server, phone, "abc123");
        assertEquals(phone, user.getMobileNo());
        // A local record; hasRecord confirms it exists before anything is synced.
        UserCharge charge = record(user, 12.5, "lunch");
        assertTrue(hasRecord(user, charge.getChargeId()));
        // logging out syncs the outgoing user: the record goes up to the server
        AccountsTest.logout();

        freshDevice();
        // After the reset, the current user is an unregistered one without the record, so finding
        // the record later proves the server supplied it.
        assertFalse(JZApp.getCurrentUser().isUserRegistered());
        assertFalse(hasRecord(JZApp.getCurrentUser(), charge.getChargeId()));

        login(phone, "abc123");
        // Login ends on MainActivity.
        assertTrue(AppHost.next() instanceof MainActivity);
        User back = JZApp.getCurrentUser();
        assertEquals(user.getUserId(), back.getUserId());
        assertTrue("the record came back from the server", hasRecord(back, charge.getChargeId()));
    }

    @Test
    public void dataSyncPushesAllAndRePullsAll() throws Exception {
        StubServer server = AppHost.server();
        User user = register(server, newPhone(), "abc123");
        UserCharge charge = record(user, 30, "taxi");
        Activity sync = AppHost.open(new Intent(AppHost.app(), DataSyncActivity.class));
        // sync_upload pushes the local records to the server.
        sync.findViewById(R.id.sync_upload).performClick();
        AppHost.settle();
        // the record is lost on this device only, then pulled back from the server
        DBHelper.getInstance(AppHost.app()).getUserChargeDao().deleteById(charge.getChargeId());
        assertFalse(hasRecord(user, charge.getChargeId()));
        sync.findViewById(R.id.sync_pull).performClick();
        AppHost.settle();
        // The pull shows a dialog, and the test clicks its btn_negative before the pull completes
        // with the toast 数据更新成功 (data updated successfully).
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_negative).performClick();
        AppHost.settle();
        assertEquals("数据更新成功", ShadowToast.getTextOfLatestToast());
        assertTrue(hasRecord(user, charge.getChargeId()));
    }

    /** Records made while logged out: logging in again offers MergeNoLoginUserDataActivity, which merges them into the account. */
    @Test
    public void recordsMadeBeforeLoginAreMergedIntoTheAccount() throws Exception {
        String phone = newPhone();
        User user = register(AppHost.server(), phone, "abc123");
        AccountsTest.logout();
        // Recorded for the unregistered user that is current after logout.
        UserCharge charge = record(JZApp.getCurrentUser(), 21, "午饭");
        login(phone, "abc123");
        AppHost.settle();
        // Login itself offers the merge, so the next started activity is the merge screen.
        Intent offer = org.robolectric.Shadows.shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(MergeNoLoginUserDataActivity.class.getName(), offer.getComponent().getClassName());
        Activity ask = AppHost.open(offer);
        assertTrue(((TextView) ask.findViewById(R.id.message_txt)).getText().toString()
                .contains("手机号：" + phone.substring(0, 3) + "****" + phone.substring(7)));
        // do_sync merges; the toast 合并成功！ (merge successful) and the closing screen confirm it.
        ask.findViewById(R.id.do_sync).performClick();
        AppHost.settle();
        assertTrue(ShadowToast.showedToast("合并成功！"));
        assertTrue(ask.isFinishing());
        // Looked up by the account's id and the memo 午饭, so the match is the merged copy under the
        // account.
        UserCharge merged = DBHelper.getInstance(AppHost.app()).getUserChargeDao().queryBuilder().where()
                .eq("cuserid", user.getUserId()).and().eq("cmemo", "午饭").queryForFirst();
        assertEquals(21, merged.getMoney(), 0.001);
        // The merge keeps the record's bill id while placing the record under the account.
        assertEquals(charge.getBillId(), merged.getBillId());
    }
}
