/*
 * Lets the user pick which bill types a budget covers, starting from a selection string passed in
 * the launch intent, and hands the result back or on to the budget editor. onCreate loads the
 * current account book's bill types of group 1 into the adapter, then applies the initial
 * selection. An event-bus subscription keeps the select-all icon in step with the adapter. The
 * confirm button reads the adapter's selected ids. On an existing budget, a changed selection goes
 * through a confirmation dialog before finishWithSelection either returns it as the activity
 * result or opens AddBudgetActivity.
 */
package com.lormevio.accounting.jz.budget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BillTypeAdapter;
import com.lormevio.accounting.dialog.TwoButtonDialog;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.event.BillTypeSelectEvent;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;

import java.util.List;

public class SelectBillTypeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Sentinel selection string: applySelection treats it as "everything selected", and the
     * select-all toggle passes it to the adapter to select every type.
     */
    public final static String SELECT_ALL_VALUE = "all";

    /**
     * onActivityResult only accepts a result with this request code and RESULT_OK, and then reads
     * the new type from the "RESULT_USER_BILL" extra.
     */
    public final static int REQUEST_CODE = 1;

    public final static String IS_MODIFY_EXTRA = "PARAM_IS_MODIFY";
    public final static String BILL_TYPE_LIST_EXTRA = "PARAM_BILL_TYPE_LIST";
    private ImageView selectAllIcon;

    private BillTypeAdapter billTypeAdapter;

    /**
     * Mirrors the select-all icon. It is written by applySelection, the event-bus subscription and
     * the toggle, and the toggle reads it to decide which way to flip.
     */
    private boolean allSelected;

    /**
     * Selection the screen opened with. The confirm step compares against it, cancelling the
     * dialog restores it, and finishWithSelection uses its emptiness to choose between returning a
     * result and starting AddBudgetActivity.
     */
    private String initialBillTypes;

    /**
     * Packs the selection string and the modify flag under the two extra keys that onCreate and
     * onClick read back.
     */
    public static Intent createIntent(Context context, String selectBillTypes, boolean isModify) {
        Intent intent = new Intent(context, SelectBillTypeActivity.class);
        intent.putExtra(BILL_TYPE_LIST_EXTRA, selectBillTypes);
        intent.putExtra(IS_MODIFY_EXTRA, isModify);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_type);
        setupViews();
        initialBillTypes = getIntent().getStringExtra(BILL_TYPE_LIST_EXTRA);
        // Group 1 is requested here and again when a dialog cancel reloads the list, so both loads
        // show the same set.
        loadBillTypes(1, initialBillTypes);
        // Adapter-side selection changes arrive as BillTypeSelectEvent, so the icon and
        // allSelected follow the event's selected flag. Registering through addSubscription ties
        // the subscription to the activity's subscription list.
        addSubscription(JZApp.getEBus().toObservable(BillTypeSelectEvent.class)
                .subscribe(new Consumer<BillTypeSelectEvent>() {
                    @Override
                    public void accept(BillTypeSelectEvent event) {
                        if (event.selected) {
                            selectAllIcon.setImageResource(R.drawable.ic_book_edit_sel);
                            allSelected = true;
                        } else {
                            selectAllIcon.setImageResource(R.drawable.ic_book_edit_nol);
                            allSelected = false;
                        }
                    }
                }));
    }

    private void setupViews() {
        Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        RecyclerView rv = (RecyclerView) findViewById(R.id.bill_type_list);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(this));
        billTypeAdapter = new BillTypeAdapter(this);
        rv.setAdapter(billTypeAdapter);
        findViewById(R.id.fl_select_all).setOnClickListener(this);
        findViewById(R.id.select_bill_ok).setOnClickListener(this);
        selectAllIcon = (ImageView) findViewById(R.id.select_all);
    }

    /**
     * Resolves the current user's active account book and queries its bill types for the given
     * group on a worker thread. On delivery it replaces the adapter's list and then applies
     * selectIds. If the query fails, it logs, shows a toast, and leaves the list as it was.
     */
    private void loadBillTypes(int type, final String selectIds) {
        User user = JZApp.getCurrentUser();
        String booksId = user.getUserExtra().getAccountBook().getBooksId();
        addSubscription(DaoManager2.getInstance().getUserBillTypeDao().loadBillTypesByGroup(this,
                user.getUserId(), booksId, type)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<UserBillType>>() {
                    @Override
                    public void accept(List<UserBillType> billTypes) {
                        // The list must be in place before applySelection, because the adapter
                        // selects among the types it currently holds.
                        billTypeAdapter.setBillTypes(billTypes);
                        applySelection(selectIds);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("loanUserBill failed ->", throwable);
                        showToast("读取类型失败！");
                    }
                }));
    }

    /**
     * Only the exact "all" string lights the select-all icon. Any other value, including null or
     * an id list, clears it. The string is passed to the adapter unchanged either way.
     */
    private void applySelection(String selectIds) {
        if (SELECT_ALL_VALUE.equals(selectIds)) {
            selectAllIcon.setImageResource(R.drawable.ic_book_edit_sel);
            allSelected = true;
        } else {
            selectAllIcon.setImageResource(R.drawable.ic_book_edit_nol);
            allSelected = false;
        }
        billTypeAdapter.selectBillTypes(selectIds);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            UserBillType newBillType = data.getParcelableExtra("RESULT_USER_BILL");
            billTypeAdapter.addBillType(newBillType);
        }
    }

    @Override
    public void onClick(View v) {
        // The select-all row toggles between clearing every selection (null) and selecting every
        // type ("all"), and updates the icon and flag to match.
        switch (v.getId()) {
            case R.id.fl_select_all:
                if (allSelected) {
                    allSelected = false;
                    selectAllIcon.setImageResource(R.drawable.ic_book_edit_nol);
                    billTypeAdapter.selectBillTypes(null);
                } else {
                    allSelected = true;
                    selectAllIcon.setImageResource(R.drawable.ic_book_edit_sel);
                    billTypeAdapter.selectBillTypes(SELECT_ALL_VALUE);
                }

                break;
            case R.id.select_bill_ok:
                String selectedIds = billTypeAdapter.getSelectedBillIds();
                // An empty id string means nothing is ticked, so the screen stays open with a hint
                // instead of finishing.
                if (TextUtils.isEmpty(selectedIds)) {
                    showToast("请至少选择一个类别哦");
                } else {
                    boolean isModify = getIntent().getBooleanExtra(IS_MODIFY_EXTRA, false);
                    // The modify flag is checked first, so only an existing budget needs a
                    // non-null initial selection here. Adding a budget, or an unchanged selection,
                    // finishes without asking; only a changed selection on an existing budget
                    // needs confirmation, because it resets that budget's history.
                    if (!isModify || initialBillTypes.equals(selectedIds)) {
                        finishWithSelection(selectedIds);
                    } else {
                        confirmModify(selectedIds);
                    }
                }
                break;
        }
    }

    /**
     * Positive closes the dialog and finishes with the new selection. Negative reloads the list
     * with the initial selection, so the user's unconfirmed changes are discarded and the screen
     * shows the original choice again.
     */
    private void confirmModify(final String selectIds) {
        new TwoButtonDialog(this)
                .setMessage("更改类别后，该预算的历史预算数据将清除重置哦 ")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finishWithSelection(selectIds);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loadBillTypes(1, initialBillTypes);
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * An empty or null initial selection means the screen was opened from the add flow, so it
     * starts AddBudgetActivity with the chosen ids. Otherwise the ids go back to the caller as a
     * RESULT_OK result under BILL_TYPE_LIST_EXTRA. Both paths finish this activity.
     */
    private void finishWithSelection(String selectedBillIds) {
        //添加页面选择类别
        if(TextUtils.isEmpty(initialBillTypes)){
            Intent intent = AddBudgetActivity.newBillTypeIntent(this,selectedBillIds);
            startActivity(intent);
        }else{
            Intent data = new Intent();
            data.putExtra(BILL_TYPE_LIST_EXTRA, selectedBillIds);
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
