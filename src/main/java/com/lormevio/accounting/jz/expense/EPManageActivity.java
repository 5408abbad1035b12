package com.lormevio.accounting.jz.expense;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;

import java.util.ArrayList;
import java.util.List;

/**
 * Reimbursement project management (from ExpenseProjectDialog): the user's projects; a tap edits
 * one and the add row creates one, both in AddProjectActivity.
 */
public class EPManageActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds the rows in the same order as the adapter's names, so a list position indexes both.
     * The two lists must always be filled together.
     */
    private final List<ExpenseProject> projects = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ep_manage);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("项目管理");
        ListView list = (ListView) findViewById(R.id.ep_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight into projects because the list has no header rows.
                startActivity(AddProjectActivity.createIntent(EPManageActivity.this, projects.get(position)));
            }
        });
        findViewById(R.id.ep_add).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        // The first load also happens here. Reloading on every resume picks up projects added or
        // edited in AddProjectActivity.
        super.onResume();
        addSubscription(DaoManager2.getInstance().getExpenseProjectDao().queryExpenseProjects(this, JZApp.getCurrentUserId())
                .compose(JZApp.<List<ExpenseProject>>workerSThreadChange())
                .subscribe(new Consumer<List<ExpenseProject>>() {
                    @Override
                    public void accept(List<ExpenseProject> list) throws Exception {
                        // Both lists are cleared before refilling so that repeated resumes don't
                        // duplicate rows.
                        projects.clear();
                        adapter.clear();
                        for (ExpenseProject project : list) {
                            projects.add(project);
                            adapter.add(project.getpName());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("load expense projects failed->", throwable);
                        showToast("读取数据失败");
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        // A null project opens AddProjectActivity to create a new one.
        startActivity(AddProjectActivity.createIntent(this, null));
    }
}
