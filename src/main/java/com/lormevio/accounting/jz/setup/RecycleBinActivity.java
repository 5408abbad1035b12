/*
 * A recycle-bin screen that lists the current user's deleted bill records and lets the user select
 * some and remove them for good. A DataSetObserver on the adapter switches between the list and
 * the empty view, and it shows the edit, tip and delete controls according to the item count and
 * select mode. The event bus reloads the list when the user changes and shows or hides the delete
 * button when the selection changes. Deletion asks for confirmation in a CodeVerifyDialog, runs
 * the DAO delete and then reloads the list.
 */
package com.lormevio.accounting.jz.setup;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.RecycleBinAdapter;
import com.lormevio.accounting.data.BillRecord;
import com.lormevio.accounting.dialog.CodeVerifyDialog;
import com.lormevio.accounting.event.RecycleBinChangeEvent;
import com.lormevio.accounting.event.UserUpdateParam;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class RecycleBinActivity extends BaseActivity implements View.OnClickListener{


    private TextView editButton;
    private View deleteButton;
    private RecycleBinAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycle_bin);

        setupViews();
        loadRecords();

        // Subscribes to every bus event and reacts to two types only; each other type is ignored.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                if (o instanceof UserUpdateParam) {
                    loadRecords();
                } else if (o instanceof RecycleBinChangeEvent) {
                    // The delete button follows select mode here, because this event fires while
                    // the item count stays the same.
                    if (adapter.isSelectMode()) {
                        deleteButton.setVisibility(View.VISIBLE);
                    } else {
                        deleteButton.setVisibility(View.GONE);
                    }
                }
            }
        }));
    }

    private void setupViews(){
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));

        editButton = (TextView) findViewById(R.id.edit);
        deleteButton = findViewById(R.id.delete);
        editButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        final ListView listView = (ListView) findViewById(R.id.recycle_list);
        final View emptyView = findViewById(R.id.empty_list);
        final View tipView = findViewById(R.id.recycle_tip);
        adapter = new RecycleBinAdapter(this);
        listView.setAdapter(adapter);
        // All visibility depends on the count: with 0 items only the empty view shows, and
        // otherwise delete is visible only in select mode.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                int count = adapter.getCount();
                if (count == 0){
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    editButton.setVisibility(View.GONE);
                    tipView.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.GONE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                    editButton.setVisibility(View.VISIBLE);
                    tipView.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(adapter.isSelectMode()? View.VISIBLE:View.GONE);
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        if (adapter.isSelectMode()){
            adapter.setSelectMode(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.edit:
                // Toggles select mode; the label then offers the opposite action.
                adapter.setSelectMode(! adapter.isSelectMode());
                editButton.setText(adapter.isSelectMode()?"取消":"编辑");
                break;
            case R.id.delete:
                confirmDelete();
                break;
        }
    }

    /**
     * Runs at start, after a user update and after each deletion; the result goes straight to the
     * adapter.
     */
    private void loadRecords(){

        addSubscription(DaoManager2.getInstance().getRecycleBinDao().listRecycleBinItems(this, JZApp.getCurrentUser().getUserId())
        .compose(JZApp.workerSThreadChange()).subscribe(new Consumer<List<BillRecord>>() {
            @Override
            public void accept(List<BillRecord> billRecords) throws Exception {
                adapter.addItems(billRecords,false);
            }
        }));
    }

    private void confirmDelete() {

        // Checked before any dialog opens, so an empty or null selection only shows a toast.
        final Collection<String> selectedRids = adapter.getSelectedRids();
        if (null == selectedRids || selectedRids.size() == 0){
            showToast("请勾选要删除的项");
            return;
        }
        CodeVerifyDialog dialog = new CodeVerifyDialog(this);
        dialog.setDeleteButton(null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ids are turned into an array only when the dialog's delete button is
                // pressed.
                String[] rids = selectedRids.toArray(new String[selectedRids.size()]);
                deleteRecords(rids);
            }
        }).show();
    }

    /**
     * The progress dialog cannot be cancelled, so the user waits for the delete to finish or fail.
     */
    private void deleteRecords(final String[] rids){
        showProgressDialog();
        setProgressCancelable(false);
        addSubscription(DaoManager2.getInstance().getRecycleBinDao().deleteRecycleBinRecords(this,
                JZApp.getCurrentUser().getUserId(), rids)
                .compose(JZApp.workerSThreadChange()).subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        // The selection is cleared before reloading so that deleted ids stay out
                        // of the new list's selection.
                        adapter.clearSelection();

                        loadRecords();
                        dismissProgressDialog();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        dismissProgressDialog();
                        logger.d("deleteSelectedRecords failed!->rids=" + Arrays.toString(rids), throwable);
                    }
                }));
    }

}
