/*
 * Walks the app from its main screen to check that a record deleted in the account list lands in
 * the recycle bin and comes back from it. The test adds two records and deletes one through its
 * row's buttons, then checks that the list and the spending total shrink. It then goes Mine,
 * setup, recycle bin: the first tap is refused by a login dialog, and the bin opens only after
 * AppConfig2.skipLogin is set. Restoring the row empties the bin and brings back both the record
 * and the day's total.
 */
package com.lormevio.accounting.jobs;

import static com.lormevio.accounting.jobs.RecordsTest.addRecord;
import static com.lormevio.accounting.jobs.RecordsTest.rows;
import static com.lormevio.accounting.AppHost.startMain;
import static com.lormevio.accounting.jobs.RecordsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.AppConfig2;
import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.setup.RecycleBinActivity;
import com.lormevio.accounting.jz.setup.SetupMoreActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;

/** A record deleted in AccountFragment's list goes to the recycle bin and is restored from there. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RecycleBinTest {

    @Before
    @After
    public void freshDevice() throws Exception {
        // Runs both before and after each test, so a test neither inherits an earlier test's
        // records nor leaves its own behind.
        AppHost.freshDevice();
    }

    @After
    public void loginGateBack() {
        // skipLogin is static and this test sets it to true partway through; without this reset, a
        // later test in the same sandbox would start with the login gate already open.
        AppConfig2.skipLogin = false;
    }

    @Test
    public void aRecordDeletedInTheListIsRestoredFromTheRecycleBinBehindItsLoginCheck() throws Exception {
        MainActivity main = startMain();
        addRecord(main, false, 0, new Date(), "coffee", "8");
        addRecord(main, false, 0, new Date(), "tea", "5");
        ListView list = main.findViewById(R.id.account_list);
        // The row is found by its text rather than by a fixed index, since the day's header row
        // and the order of the two records decide where coffee sits.
        int coffee = rows(main).indexOf("花钱8.00 | coffee");
        // The delete button is clicked only after the type image of the same position has been
        // clicked, and each click goes to a view freshly built by getView.
        list.getAdapter().getView(coffee, null, list).findViewById(R.id.type_image).performClick();
        list.getAdapter().getView(coffee, null, list).findViewById(R.id.charge_delete).performClick();
        AppHost.settle();
        // Only tea is left: the day header reads -5.00 (tea's 5 alone), and spend_money drops from
        // 13.00 to 5.00.
        assertEquals("[-5.00 今天, 花钱5.00 | tea]", rows(main).toString());
        assertEquals("5.00", text(main, R.id.spend_money));

        main.findViewById(R.id.me_layout).performClick();
        AppHost.settle();
        main.findViewById(R.id.mine_setup).performClick();
        Activity setup = AppHost.next();
        assertTrue(setup instanceof SetupMoreActivity);
        setup.findViewById(R.id.recycle_bin).performClick();
        AppHost.settle();
        // skipLogin is still false, so the recycle bin tap shows this dialog instead of starting
        // RecycleBinActivity; the dialog is dismissed before the next attempt.
        assertEquals("亲，登录后才能使用回收站功能哦",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // With the login check bypassed, the same tap now starts RecycleBinActivity, which
        // AppHost.next returns.
        AppConfig2.skipLogin = true;
        setup.findViewById(R.id.recycle_bin).performClick();
        Activity bin = AppHost.next();
        assertTrue(bin instanceof RecycleBinActivity);
        AppHost.screenshot(bin);
        ListView binList = bin.findViewById(R.id.recycle_list);
        // Only coffee was deleted, so the bin holds exactly one row.
        assertEquals(1, binList.getAdapter().getCount());
        View row = binList.getAdapter().getView(0, null, binList);
        // The record's text may show in either the title or the memo view, so the two are joined
        // before searching for coffee; the memo text is the failure message.
        assertTrue(((TextView) row.findViewById(R.id.recycle_memo)).getText() + "",
                (((TextView) row.findViewById(R.id.recycle_title)).getText() + " " + ((TextView) row.findViewById(R.id.recycle_memo)).getText()).contains("coffee"));
        row.performClick();
        // The restore button is taken from a new view of position 0, built after the row itself
        // has been clicked.
        binList.getAdapter().getView(0, null, binList).findViewById(R.id.recycle_restore).performClick();
        AppHost.settle();
        assertEquals("恢复成功", ShadowToast.getTextOfLatestToast());
        // The restored record leaves the bin's adapter at once, without reopening the activity.
        assertEquals(0, binList.getAdapter().getCount());
        List<String> rows = rows(main);
        // The day header is back at -13.00 (8 + 5), so the restored record counts toward the day
        // again.
        assertTrue(rows.toString(), rows.contains("花钱8.00 | coffee") && rows.contains("-13.00 今天"));
        assertEquals("13.00", text(main, R.id.spend_money));
    }
}
