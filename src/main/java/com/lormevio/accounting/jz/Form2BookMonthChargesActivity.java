/*
 * Shows one book's charge records for one month, either income or expense, grouped by day. The
 * caller packs the user id, book, month and type into the intent through newIntent, and onCreate
 * reads them back and derives the month's date span from them. It then asks the report query DAO
 * for matching records on the worker thread. When the list arrives on the main thread, dayGroups
 * folds it into per-day totals, and both go to the adapter in one call.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.AccountDetailAdapter2;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.GroupSummary;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.service.DaoManager2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A book's income (type 0) or expense (type 1) records of one month, by day; opened from the
 * month totals of AccountFragment.
 */
public class Form2BookMonthChargesActivity extends BaseActivity {

    private static final String EXTRA_USER_ID = "PARAM_USER_ID";
    private static final String EXTRA_BOOK = "PARAM_BOOK";
    private static final String EXTRA_MONTH = "PARAM_MONTH";
    private static final String EXTRA_TYPE = "PARAM_TYPE";

    /**
     * The month travels as epoch milliseconds and the book as a Parcelable, so AccountBook must
     * implement Parcelable or the cast below fails at runtime.
     */
    public static Intent newIntent(Context context, String userId, AccountBook book, Date month, int type) {
        Intent intent = new Intent(context, Form2BookMonthChargesActivity.class);
        intent.putExtra(EXTRA_USER_ID, userId);
        intent.putExtra(EXTRA_BOOK, (Parcelable) book);
        intent.putExtra(EXTRA_MONTH, month.getTime());
        intent.putExtra(EXTRA_TYPE, type);
        return intent;
    }

    private AccountDetailAdapter2 adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_month_charges);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // A missing type falls back to 1, so the title then takes the expense label; only 0
        // selects the income label.
        int type = getIntent().getIntExtra(EXTRA_TYPE, 1);
        Calendar start = Calendar.getInstance();
        // A missing month falls back to the current moment, so the span then starts at the current
        // time of day rather than at a day boundary.
        start.setTimeInMillis(getIntent().getLongExtra(EXTRA_MONTH, System.currentTimeMillis()));
        setTitle(new SimpleDateFormat("yyyy年MM月", Locale.CHINA).format(start.getTime()) + (type == 0 ? "收入" : "支出"));
        // end is start plus one month minus one day: a start on the first of a 31-day month at
        // midnight gives an end on the 31st at midnight, keeping the same time of day as start.
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.MONTH, 1);
        end.add(Calendar.DATE, -1);
        adapter = new AccountDetailAdapter2(this);
        ((ListView) findViewById(R.id.month_charges_list)).setAdapter(adapter);
        AccountBook book = getIntent().getParcelableExtra(EXTRA_BOOK);
        addSubscription(DaoManager2.getInstance().getReportQueryDao()
                .loadChargeItems(this, getIntent().getStringExtra(EXTRA_USER_ID), book, start.getTime(), end.getTime(), type)
                .compose(JZApp.<List<ChargeItemData>>workerSThreadChange())
                .subscribe(new Consumer<List<ChargeItemData>>() {
                    @Override
                    public void accept(List<ChargeItemData> items) throws Exception {
                        // The records and the day groups built from them go to the adapter
                        // together, so the two always describe the same list; false is passed
                        // through as given.
                        adapter.updateData2(items, dayGroups(items), false);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("load month charges failed->", throwable);
                        showToast("读取数据失败");
                    }
                }));
    }

    /**
     * One group per day, named yyyy-MM-dd, in the order the records come.
     */
    private static List<GroupSummary> dayGroups(List<ChargeItemData> items) {
        // A new formatter on each call, because SimpleDateFormat keeps mutable state and is not
        // thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        // LinkedHashMap keeps days in first-seen order, so records on day A (10), day B (5) and
        // day A (3) give group A with value 13 and count 2, then group B with value 5 and count 1.
        Map<String, GroupSummary> groups = new LinkedHashMap<>();
        for (ChargeItemData item : items) {
            String day = format.format(item.getDate());
            GroupSummary group = groups.get(day);
            if (group == null) {
                group = new GroupSummary(day, 0, 0);
                groups.put(day, group);
            }
            group.setValue(group.getValue() + item.getMoney());
            group.setCount(group.getCount() + 1);
        }
        // An empty record list gives an empty group list.
        return new ArrayList<>(groups.values());
    }
}
