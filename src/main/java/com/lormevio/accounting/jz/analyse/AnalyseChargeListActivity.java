/*
 * Lists the charges of one organize type within a date range and, when editing is allowed, lets
 * the user move selected charges back to type 0. The caller's intent supplies the range, the
 * editing flag and the type. load fetches the flagged items on the worker thread and keeps only
 * those of that type. Selecting rows enables the reset button through the adapter callback.
 * onClick updates each selected charge, sets RESULT_OK and reloads the list.
 */
package com.lormevio.accounting.jz.analyse;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.AnalyseListAdapter;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;

import java.util.ArrayList;
import java.util.List;

/**
 * The records FragmentAnalyseCharge sorted into one category (organize type 1-3) within its date
 * range. While the session can still be edited, picked records go back to "unsorted" (type 0);
 * RESULT_OK then tells the fragment to reload.
 */
public class AnalyseChargeListActivity extends BaseActivity implements View.OnClickListener {

    private static final String EXTRA_START = "PARAM_START_DATE";
    private static final String EXTRA_END = "PARAM_END_DATE";
    private static final String EXTRA_CAN_MODIFY = "PARAM_CAN_MODIFY";
    private static final String EXTRA_TYPE = "PARAM_TYPE";

    public static Intent getStartIntent(Context context, String startDate, String endDate, boolean canModify, int type) {
        Intent intent = new Intent(context, AnalyseChargeListActivity.class);
        intent.putExtra(EXTRA_START, startDate);
        intent.putExtra(EXTRA_END, endDate);
        intent.putExtra(EXTRA_CAN_MODIFY, canModify);
        intent.putExtra(EXTRA_TYPE, type);
        return intent;
    }

    private AnalyseListAdapter adapter;
    private View resetButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analyse_charge_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("记录列表");
        // A missing flag means read-only: the reset button is hidden and the adapter gets false.
        final boolean canModify = getIntent().getBooleanExtra(EXTRA_CAN_MODIFY, false);
        resetButton = findViewById(R.id.analyse_reset);
        resetButton.setVisibility(canModify ? View.VISIBLE : View.GONE);
        resetButton.setOnClickListener(this);
        adapter = new AnalyseListAdapter(this, canModify, new Runnable() {
            @Override
            public void run() {
                // The adapter runs this when the selection changes; the button is enabled only
                // while at least one id is selected.
                resetButton.setEnabled(!adapter.getSelectedIds().isEmpty());
            }
        });
        RecyclerView list = (RecyclerView) findViewById(R.id.analyse_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        load();
    }

    private void load() {
        // Defaults to 0 when the caller gave no type.
        final int type = getIntent().getIntExtra(EXTRA_TYPE, 0);
        // The last argument is the inverse of the editing flag and is passed to the DAO as given.
        addSubscription(DaoManager2.getInstance().getReportQueryDao().loadChargeItemsFlagged(this, JZApp.getCurrentUserId(),
                getIntent().getStringExtra(EXTRA_START), getIntent().getStringExtra(EXTRA_END),
                !getIntent().getBooleanExtra(EXTRA_CAN_MODIFY, false))
                .compose(JZApp.<List<ChargeItemData>>workerSThreadChange())
                .subscribe(new Consumer<List<ChargeItemData>>() {
                    @Override
                    public void accept(List<ChargeItemData> data) throws Exception {
                        List<ChargeItemData> items = new ArrayList<>();
                        for (ChargeItemData item : data) {
                            // Only records of the requested organize type are kept; if none match,
                            // the adapter gets an empty list.
                            if (item.getOrganizeType() == type) items.add(item);
                        }
                        adapter.setItems(items);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("load analyse charges failed->", throwable);
                        showToast("读取数据失败");
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        // Only the reset button has this listener, so every click is a reset. The ids are copied
        // so that later selection changes cannot affect the update in progress; with nothing
        // selected, nothing happens.
        final List<String> ids = new ArrayList<>(adapter.getSelectedIds());
        if (ids.isEmpty()) return;
        // flatMapSingle starts one update per id and toList waits for all of them; the first error
        // goes to the error handler and skips the reload.
        addSubscription(Observable.fromIterable(ids)
                .flatMapSingle(new Function<String, io.reactivex.SingleSource<Integer>>() {
                    @Override
                    public io.reactivex.SingleSource<Integer> apply(String chargeId) {
                        // Organize type 0 is the unsorted value, so updated records drop out of a
                        // list of types 1 to 3 on the reload.
                        return DaoManager2.getInstance().getUserChargeDao().updateChargeOrganizeType(AnalyseChargeListActivity.this, chargeId, 0);
                    }
                })
                .toList()
                .compose(JZApp.<List<Integer>>workerSThreadChange())
                .subscribe(new Consumer<List<Integer>>() {
                    @Override
                    public void accept(List<Integer> results) throws Exception {
                        // RESULT_OK tells the caller to reload; the per-record update counts are
                        // not checked.
                        setResult(RESULT_OK);
                        // The selection is cleared before the reload so the refreshed rows start
                        // unselected.
                        adapter.clearSelection();
                        load();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("reset organize type failed->", throwable);
                        showToast("操作失败");
                    }
                }));
    }
}
