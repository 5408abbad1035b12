package com.lormevio.accounting.jz.expense;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ExpenseAdapter;
import com.lormevio.accounting.data.expense.ExpenseItem;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;

import java.util.List;

/**
 * The full list behind ExpenseAdapter's "more" rows: all projects or all expenses, pending or
 * settled.
 */
public class ExpenseListActivity extends BaseActivity {

    /**
     * Both extras are read with a default of false, so an intent without them lists pending
     * expenses rather than projects.
     */
    private static final String EXTRA_SETTLED = "PARAM_SETTLED";
    private static final String EXTRA_PROJECTS = "PARAM_PROJECTS";

    public static Intent newIntent(Context context, boolean settled, boolean projects) {
        Intent intent = new Intent(context, ExpenseListActivity.class);
        intent.putExtra(EXTRA_SETTLED, settled);
        intent.putExtra(EXTRA_PROJECTS, projects);
        return intent;
    }

    private RecyclerView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expense_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        boolean projects = getIntent().getBooleanExtra(EXTRA_PROJECTS, false);
        setTitle(projects ? "报销项目" : "报销流水");
        list = (RecyclerView) findViewById(R.id.expense_list);
        list.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The query runs in onResume, so the list reloads every time the screen comes back to the
        // front.
        boolean settled = getIntent().getBooleanExtra(EXTRA_SETTLED, false);
        String userId = JZApp.getCurrentUserId();
        DaoManager2 daoManager = DaoManager2.getInstance();
        // The project flag picks the DAO. The settled flag and the current user filter either
        // query the same way.
        Single<List<ExpenseItem>> items = getIntent().getBooleanExtra(EXTRA_PROJECTS, false)
                ? daoManager.getExpenseProjectDao().queryExpenseProjectItems(this, userId, settled)
                : daoManager.getExpenseChargeDao().queryExpenseCharges(this, userId, settled);
        addSubscription(items.compose(JZApp.<List<ExpenseItem>>workerSThreadChange())
                .subscribe(new Consumer<List<ExpenseItem>>() {
                    @Override
                    public void accept(List<ExpenseItem> expenseItems) throws Exception {
                        // Each load sets a fresh adapter in place of the previous one.
                        list.setAdapter(new ExpenseAdapter(ExpenseListActivity.this, expenseItems, false));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On failure the adapter from the last good load stays on screen.
                        logger.d("load expense list failed->", throwable);
                        showToast("读取数据失败");
                    }
                }));
    }
}
