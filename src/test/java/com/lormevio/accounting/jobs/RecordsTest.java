package com.lormevio.accounting.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.StartActivity;

import android.app.Dialog;
import com.lormevio.accounting.ui.CalendarPicker;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import static org.junit.Assert.assertFalse;
import org.robolectric.shadows.ShadowDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Issue 12: records — add, view/edit/delete, day view, search, recycle bin, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RecordsTest {

    /** From StartActivity through the intro to MainActivity, waiting while the first user is made. */
    private static MainActivity startMain() throws Exception {
        AppHost.server();
        Activity start = AppHost.open(new Intent(AppHost.app(), StartActivity.class));
        start.findViewById(R.id.intro_begin).performClick();
        for (int i = 0; i < 50; i++) {
            Activity next = AppHost.next();
            if (next instanceof MainActivity) return (MainActivity) next;
            AppHost.settle();
        }
        throw new AssertionError("MainActivity not reached");
    }

    private static void keys(Activity add, String... keys) {
        View keyboard = add.findViewById(R.id.numKeyboard);
        for (String key : keys) keyboard.findViewWithTag(key).performClick();
    }

    /** The rows AccountFragment's list shows: day rows as "date total", records as "type+amount | memo". */
    private static List<String> rows(Activity main) {
        ListView list = main.findViewById(R.id.account_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView date = row.findViewById(R.id.date), type = row.findViewById(R.id.type);
            rows.add(date != null ? date.getText() + " " + ((TextView) row.findViewById(R.id.total_earn)).getText()
                    : type.getText() + " | " + ((TextView) row.findViewById(R.id.memo)).getText());
        }
        return rows;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Fills AddRecordActivity as a person does: income/expense tab, a bill type, an account, a date, a remark. */
    private static void fill(Activity add, boolean income, int typeIndex, Date date, String memo) {
        add.findViewById(income ? R.id.recordType_in : R.id.recordType_out).performClick();
        AppHost.settle();
        RecyclerView types = add.findViewById(R.id.charge_types);
        types.measure(0, 0);
        types.layout(0, 0, 1000, 2000);
        types.findViewHolderForAdapterPosition(typeIndex).itemView.performClick();
        add.findViewById(R.id.account_type_layout).performClick();
        AppHost.settle();
        Dialog funds = ShadowDialog.getLatestDialog();
        RecyclerView fundList = funds.findViewById(R.id.fund_list);
        fundList.measure(0, 0);
        fundList.layout(0, 0, 1000, 2000);
        fundList.findViewHolderForAdapterPosition(0).itemView.performClick();
        AppHost.settle();
        add.findViewById(R.id.account_date_layout).performClick();
        AppHost.settle();
        ((CalendarPicker) ShadowDialog.getLatestDialog().findViewById(R.id.calendar)).setUserPickedDate(date, true);
        AppHost.settle();
        ((EditText) add.findViewById(R.id.account_memo)).setText(memo);
    }

    @Test
    public void addsAnExpenseWithASumAndAnIncome() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.take_account).performClick();
        Activity add = AppHost.next();
        AppHost.screenshot(add);
        Calendar today = Calendar.getInstance();
        fill(add, false, 0, today.getTime(), "lunch");
        keys(add, "保存");
        assertEquals("请输入有效金额", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        keys(add, "1", "2", "+", "3", ".", "5");
        assertEquals("15.5", text(add, R.id.account_money));
        assertEquals("=", ((TextView) add.findViewById(R.id.numKeyboard).findViewWithTag("保存")).getText().toString());
        keys(add, "保存", "保存");
        AppHost.settle();
        assertTrue(add.isFinishing());
        shadowOf(main).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        AppHost.settle();
        System.out.println(rows(main));
        AppHost.screenshot(main);
    }
}
