package com.lormevio.accounting.jz.expense;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ExpenseListAdapter;
import com.lormevio.accounting.data.expense.ExpenseItem;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.Optional;

import java.util.List;

/**
 * One reimbursement project: its expenses by date (ExpenseListAdapter), editing the project and,
 * while it is pending, settling it in ExpenseSettleActivity.
 */
public class ExpenseProjectDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Keys for newIntent's extras. Settled is read with a default of false, so it means pending
     * when absent.
     */
    private static final String EXTRA_PROJECT_ID = "PARAM_PROJECT_ID";
    private static final String EXTRA_SETTLED = "PARAM_SETTLED";

    private String projectId;
    private boolean settled;
    private ExpenseProject project;
    private ExpenseListAdapter adapter;

    public static Intent newIntent(Context context, String projectId, boolean settled) {
        Intent intent = new Intent(context, ExpenseProjectDetailActivity.class);
        intent.putExtra(EXTRA_PROJECT_ID, projectId);
        intent.putExtra(EXTRA_SETTLED, settled);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expense_project_detail);
        projectId = getIntent().getStringExtra(EXTRA_PROJECT_ID);
        // Settled is fixed for the activity's lifetime. It hides the settle button and filters
        // which charges are queried.
        settled = getIntent().getBooleanExtra(EXTRA_SETTLED, false);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        RecyclerView list = (RecyclerView) findViewById(R.id.ep_charges);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ExpenseListAdapter(this);
        list.setAdapter(adapter);
        View settle = findViewById(R.id.ep_settle);
        // Only a pending project offers settling. A settled one hides the button, so it never
        // reaches ExpenseSettleActivity.
        settle.setVisibility(settled ? View.GONE : View.VISIBLE);
        settle.setOnClickListener(this);
        findViewById(R.id.ep_edit).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DaoManager2 daoManager = DaoManager2.getInstance();
        // Reloaded in every onResume, so changes made in AddProjectActivity show on return. The
        // project and its charges load independently and may arrive in either order.
        addSubscription(daoManager.getExpenseProjectDao().queryExpenseProjectById(this, projectId)
                .compose(JZApp.<Optional<ExpenseProject>>workerSThreadChange())
                .subscribe(new Consumer<Optional<ExpenseProject>>() {
                    @Override
                    public void accept(Optional<ExpenseProject> optional) throws Exception {
                        project = optional.orNull();
                        // A project that no longer exists, or whose operator type is 2, closes the
                        // screen instead of showing it.
                        if (project == null || project.getOpetatorType() == 2) {
                            finish();
                            return;
                        }
                        setTitle(project.getpName());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("load expense project failed->", throwable);
                        // A failed project load also closes the screen. A failed charge load only
                        // shows a toast.
                        finish();
                    }
                }));
        addSubscription(daoManager.getExpenseChargeDao().queryExpenseChargesWithProject(this, projectId, settled, JZApp.getCurrentUserId())
                .compose(JZApp.<List<ExpenseItem>>workerSThreadChange())
                .subscribe(new Consumer<List<ExpenseItem>>() {
                    @Override
                    public void accept(List<ExpenseItem> items) throws Exception {
                        adapter.setItems(items);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("load project charges failed->", throwable);
                        showToast("读取数据失败");
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ep_settle:
                // Settling needs only the id, so it works before the project itself has loaded.
                startActivity(ExpenseSettleActivity.createProjectIntent(this, projectId));
                break;
            case R.id.ep_edit:
                // Project stays null until the first load returns, so edit clicks before then do
                // nothing.
                if (project != null) startActivity(AddProjectActivity.createIntent(this, project));
                break;
        }
    }
}
