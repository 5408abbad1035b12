/*
 * Shows assets, liabilities and net assets over the last twelve periods of a chosen length. The
 * period buttons sit in a header view handed to the adapter. Each tap calls load with a cycle
 * type, which works out the start date, queries the report DAO in the background, and replaces the
 * adapter's items.
 */
package com.lormevio.accounting.jz.fundAccount;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundAnalyseAdapter;
import com.lormevio.accounting.data.DateRange;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.FundCurveView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Fund analysis (from FundFragment's chart): assets, liabilities and net assets per day, week,
 * month or year, listed by adapter.FundAnalyseAdapter.
 */
public class FundAnalyseActivity extends BaseActivity implements View.OnClickListener {

    private FundAnalyseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_analyse);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("资金分析");
        RecyclerView list = (RecyclerView) findViewById(R.id.fund_analyse_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        // Inflated with the list as parent but not attached, so the list's layout params apply
        // while the adapter decides where the header goes.
        View header = LayoutInflater.from(this).inflate(R.layout.view_fund_analyse_header, list, false);
        header.findViewById(R.id.fund_analyse_day).setOnClickListener(this);
        header.findViewById(R.id.fund_analyse_week).setOnClickListener(this);
        header.findViewById(R.id.fund_analyse_month).setOnClickListener(this);
        header.findViewById(R.id.fund_analyse_year).setOnClickListener(this);
        adapter = new FundAnalyseAdapter(this, header);
        List<FundCurveView.CurveItem> curveItems = new ArrayList<>();
        // Three curve series in this fixed order, all created with the same flag.
        curveItems.add(new FundCurveView.CurveItem("资产", true));
        curveItems.add(new FundCurveView.CurveItem("负债", true));
        curveItems.add(new FundCurveView.CurveItem("净资产", true));
        adapter.setCurveItems(curveItems);
        list.setAdapter(adapter);
        // Opens on the month view.
        load(3);
    }

    /**
     * cycleType 1 day, 2 week, 3 month, 4 year; each covers its last twelve periods up to today.
     */
    private void load(final int cycleType) {
        Calendar start = Calendar.getInstance();
        // Maps 1, 2 and 3 to day, week and month; any other value falls through to YEAR.
        int field = cycleType == 1 ? Calendar.DATE : cycleType == 2 ? Calendar.WEEK_OF_YEAR
                : cycleType == 3 ? Calendar.MONTH : Calendar.YEAR;
        // Going back 11 units and ending at now gives twelve periods including the current one:
        // for months the start is the same day eleven months ago, and for weeks it is 77 days
        // back. The start keeps the current time of day.
        start.add(field, -11);
        addSubscription(DaoManager2.getInstance().getReportQueryDao()
                .loadRecordsInRange(this, JZApp.getCurrentUserId(), start.getTime(), new Date(), cycleType)
                .compose(JZApp.<List<DateRange>>workerSThreadChange())
                .subscribe(new Consumer<List<DateRange>>() {
                    @Override
                    public void accept(List<DateRange> ranges) throws Exception {
                        // The ranges are passed together with the cycle type they were queried
                        // for.
                        adapter.setItems(ranges, cycleType);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("load fund analyse failed->", throwable);
                        // On failure the list keeps the items from the previous load.
                        showToast("读取数据失败");
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        // Every tap issues a new query, even for the period already shown.
        switch (v.getId()) {
            case R.id.fund_analyse_day:
                load(1);
                break;
            case R.id.fund_analyse_week:
                load(2);
                break;
            case R.id.fund_analyse_month:
                load(3);
                break;
            case R.id.fund_analyse_year:
                load(4);
                break;
        }
    }
}
