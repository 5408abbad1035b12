/*
 * Shows the categories of one user, book and kind in a four-column grid, starting from the
 * category passed in, and returns the one the user picks. Both the kind and the book come from
 * that starting category, so a call without it closes at once. A category created in
 * AddUserBillTypeActivity comes back through onActivityResult and is added to the grid and
 * selected.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BillTypeAdapter3;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.service.DaoManager2;

import java.util.List;

/**
 * Picks a category of the same kind (income/expense) and book as the given one; its last cell adds
 * a category through AddUserBillTypeActivity. The pick goes back as "USER_BILL".
 */
public class ChargeCategoryActivity extends BaseActivity implements BillTypeAdapter3.OnCategorySelectedListener {

    private static final String EXTRA_USER_BILL = "PARAM_USER_BILL";
    /**
     * onActivityResult matches this request code for results from AddUserBillTypeActivity.
     */
    private static final int REQUEST_ADD_TYPE = 53;

    private UserBillType selected;
    private BillTypeAdapter3 adapter;

    public static Intent newIntent(Context context, UserBillType selected) {
        Intent intent = new Intent(context, ChargeCategoryActivity.class);
        intent.putExtra(EXTRA_USER_BILL, selected);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_category);
        selected = getIntent().getParcelableExtra(EXTRA_USER_BILL);
        // Without a starting category there is no kind or book to load, so the screen closes with
        // no result.
        if (selected == null) {
            finish();
            return;
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("选择类别");
        RecyclerView list = (RecyclerView) findViewById(R.id.category_list);
        list.setLayoutManager(new GridLayoutManager(this, 4));
        adapter = new BillTypeAdapter3(this, selected.getType(), this);
        list.setAdapter(adapter);
        addSubscription(DaoManager2.getInstance().getUserBillTypeDao().loadBillTypesByGroup(this, JZApp.getCurrentUserId(),
                selected.getBooksId(), selected.getType())
                .compose(JZApp.<List<UserBillType>>workerSThreadChange())
                .subscribe(new Consumer<List<UserBillType>>() {
                    @Override
                    public void accept(List<UserBillType> types) throws Exception {
                        adapter.setTypes(types);
                        // Selection is applied only after the list is set, so the passed category
                        // can be marked among the loaded ones.
                        adapter.selectType(selected);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("loadBillTypes failed->", throwable);
                        showToast("读取数据失败");
                    }
                }));
    }

    @Override
    public void onCategorySelected() {
        UserBillType type = adapter.getSelectedType();
        // With no selection, no result is returned and the screen stays open.
        if (type == null) return;
        Intent data = new Intent();
        data.putExtra("USER_BILL", type);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty result changes nothing; the new type is read under
        // AddUserBillTypeActivity's result key.
        if (requestCode == REQUEST_ADD_TYPE && resultCode == RESULT_OK && data != null) {
            UserBillType type = data.getParcelableExtra(AddUserBillTypeActivity.RESULT_USER_BILL);
            adapter.addType(type);
            if (type != null) adapter.selectType(type);
        }
    }
}
