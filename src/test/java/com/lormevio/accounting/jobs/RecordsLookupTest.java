/*
 * Checks the day view and search over records entered through RecordsTest.addRecord from
 * MainActivity. The day test reads DayChargeActivity's list through day(), and picking another day
 * on the calendar must change both the totals and the records. The search test runs three queries,
 * then reopens SearchActivity to find them kept in its history, replays one and clears them all. A
 * third test shares the day as an image twice.
 */
package com.lormevio.accounting.jobs;

import static com.lormevio.accounting.jobs.RecordsTest.addRecord;
import static com.lormevio.accounting.jobs.RecordsTest.otherDay;
import static com.lormevio.accounting.AppHost.startMain;
import static com.lormevio.accounting.jobs.RecordsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.SearchHistory;
import com.lormevio.accounting.jz.DayChargeActivity;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.SearchActivity;
import com.lormevio.accounting.ui.CalendarPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Date;

/** The day view and search over the records added from AccountFragment. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RecordsLookupTest {

    @Before
    @After
    public void freshDevice() throws Exception {
        // Wipes the device both before and after each test, so records from one test never appear
        // in another's totals or searches.
        AppHost.freshDevice();
    }

    /** The day list as DayChargeActivity shows it: the header's totals, then "type money memo" per record. */
    private static String day(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.day_charge_list);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each position gets a new holder bound directly, so rows beyond what a layout would
            // show are read too; position 0 is the header with the day's income and spending, and
            // the rest are records.
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
            list.getAdapter().bindViewHolder(holder, i);
            View v = holder.itemView;
            out.append(i == 0 ? ((TextView) v.findViewById(R.id.day_in)).getText() + " " + ((TextView) v.findViewById(R.id.day_out)).getText()
                    : "; " + ((TextView) v.findViewById(R.id.type_name)).getText() + " " + ((TextView) v.findViewById(R.id.money)).getText()
                    + " " + ((TextView) v.findViewById(R.id.account_memo)).getText());
        }
        return out.toString();
    }

    @Test
    public void theDayViewShowsTheChosenDaysRecordsAndTotals() throws Exception {
        MainActivity main = startMain();
        addRecord(main, false, 0, new Date(), "lunch", "1", "2");
        addRecord(main, false, 1, new Date(), "bus", "3");
        addRecord(main, true, 0, otherDay(), "salary", "2", "0", "0");
        main.findViewById(R.id.calendar_container).performClick();
        Activity screen = AppHost.next();
        assertTrue(screen instanceof DayChargeActivity);
        AppHost.screenshot(screen);
        String today = day(screen);
        // The two expenses keyed as 1,2 and 3 total 12 + 3 = 15.00, and the salary on the other
        // day adds no income today.
        assertTrue(today, today.startsWith("收入: 0.00 支出: 15.00; "));
        assertTrue(today, today.contains("-12.00 现金 | lunch") && today.contains("-3.00 现金 | bus"));
        ((CalendarPicker) screen.findViewById(R.id.calendar)).setUserPickedDate(otherDay(), true);
        AppHost.settle();
        // After the other day is picked, the list must hold only that day's record, the 200 keyed
        // as 2,0,0.
        String other = day(screen);
        assertTrue(other, other.startsWith("收入: 200.00 支出: 0.00; "));
        assertTrue(other, other.endsWith("200.00 现金 | salary"));
    }

    @Test
    public void searchFindsByRemarkAndTypeAndKeepsThenClearsItsHistory() throws Exception {
        MainActivity main = startMain();
        addRecord(main, false, 0, new Date(), "lunch at noon", "1", "2");
        addRecord(main, true, 0, otherDay(), "salary", "2", "0", "0");
        main.findViewById(R.id.btn_float_search).performClick();
        Activity search = AppHost.next();
        assertTrue(search instanceof SearchActivity);
        EditText input = search.findViewById(R.id.search_input);
        input.setText("lunch");
        search.findViewById(R.id.search_btn).performClick();
        AppHost.settle();
        AppHost.screenshot(search);
        assertEquals("搜索到1条相关流水", text(search, R.id.search_result_count_text));
        assertEquals("总支出：-12.00元", text(search, R.id.search_result_total_one));
        ListView history = search.findViewById(R.id.history_list);
        // Two adapter rows are not history entries, so the count minus 2 is the number of stored
        // searches: one after the first query.
        assertEquals(1, history.getAdapter().getCount() - 2);

        // No remark contains this word, so the single hit is the income record, found through its
        // type name.
        input.setText("赚钱");
        search.findViewById(R.id.search_btn).performClick();
        AppHost.settle();
        assertEquals("搜索到1条相关流水", text(search, R.id.search_result_count_text));
        assertEquals("总收入：+200.00元", text(search, R.id.search_result_total_one));

        input.setText("nothing like it");
        search.findViewById(R.id.search_btn).performClick();
        AppHost.settle();
        assertEquals("搜索到0条相关流水", text(search, R.id.search_result_count_text));
        // A search with no result still counts, so the three queries leave three history entries.
        assertEquals("没有找到与“nothing like it”相关的流水哦，\n换个搜索词再试试吧~", text(search, R.id.empty_list));

        search.finish();
        main.findViewById(R.id.btn_float_search).performClick();
        search = AppHost.next();
        history = search.findViewById(R.id.history_list);
        assertEquals("the history is kept", 3, history.getAdapter().getCount() - 2);
        // Finds the lunch entry by its text rather than by its position, starting past the first
        // adapter row, so the order of history entries is not assumed.
        int lunch = 1;
        while (!"lunch".equals(((SearchHistory) history.getAdapter().getItem(lunch)).getSearchStr())) lunch++;
        // Tapping the history entry runs that search again.
        history.performItemClick(null, lunch, 0);
        AppHost.settle();
        assertEquals("搜索到1条相关流水", text(search, R.id.search_result_count_text));
        input = search.findViewById(R.id.search_input);
        // Empties the input, then clear_history must leave only the two rows that are not history
        // entries.
        input.setText("");
        search.findViewById(R.id.clear_history).performClick();
        AppHost.settle();
        assertEquals(0, history.getAdapter().getCount() - 2);
    }

    @Test
    public void theDaySharesAsAnImageTwiceAndTheScreenStillDraws() throws Exception {
        MainActivity main = startMain();
        addRecord(main, false, 0, new Date(), "lunch", "1", "2");
        main.findViewById(R.id.calendar_container).performClick();
        Activity screen = AppHost.next();
        File image = new File(screen.getExternalCacheDir(), "camera/dayaccount.jpg");
        // Deleting the image before each share means its presence proves that this share, not the
        // earlier one, wrote it.
        for (int i = 0; i < 2; i++) {
            image.delete();
            screen.findViewById(R.id.ll_share).performClick();
            AppHost.settle();
            assertTrue("share " + (i + 1) + " saved its image", image.exists());
            AppHost.screenshot(screen);
            // Waits just over two seconds of real time before the next pass.
            Thread.sleep(2100);
        }
    }
}
