/*
 * Creates a new category for a book or edits an existing one, then hands the saved object back
 * through setResult. Add mode builds a fresh UserBillType with a random id, the given or current
 * book and the given kind. Edit mode works on a copy of the passed object. Saving checks the name,
 * stores the picked colour as a hex string and writes through the DAO with flag 2; the integer it
 * returns decides between duplicate, success and failure.
 */
package com.lormevio.accounting.jz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ColorPickerAdapter;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.AppUtils;

import java.util.UUID;

/**
 * Adds a user category (income 0 / expense 1) to the current book, or edits one. The saved type
 * goes back to the caller as "RESULT_USER_BILL".
 */
public class AddUserBillTypeActivity extends BaseActivity implements View.OnClickListener {

    private static final String EXTRA_TYPE = "PARAM_TYPE";
    private static final String EXTRA_BOOKS_ID = "PARAM_BOOKS_ID";
    private static final String EXTRA_USER_BILL = "PARAM_USER_BILL";
    public static final String RESULT_USER_BILL = "RESULT_USER_BILL";

    private UserBillType billType;
    private boolean isEditMode;
    private ColorPickerAdapter colorAdapter;
    private View rootView;

    /**
     * Add mode: with no UserBillType extra, onCreate builds a new one of this kind in the current
     * book.
     */
    public static Intent createIntent(Context context, int type) {
        Intent intent = new Intent(context, AddUserBillTypeActivity.class);
        intent.putExtra(EXTRA_TYPE, type);
        return intent;
    }

    /**
     * Edit mode: the type extra is also filled from the object, though onCreate reads only the
     * object in this mode.
     */
    public static Intent createIntent(Activity activity, UserBillType billType) {
        Intent intent = new Intent(activity, AddUserBillTypeActivity.class);
        intent.putExtra(EXTRA_USER_BILL, billType);
        intent.putExtra(EXTRA_TYPE, billType.getType());
        return intent;
    }

    /**
     * Add mode for a given book; in onCreate, an empty or missing book id falls back to the
     * current user's book.
     */
    public static Intent getStartIntent(Context context, int type, String booksId) {
        Intent intent = createIntent(context, type);
        intent.putExtra(EXTRA_BOOKS_ID, booksId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_user_bill_type);
        rootView = findViewById(R.id.rootView);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        UserBillType editing = getIntent().getParcelableExtra(EXTRA_USER_BILL);
        isEditMode = editing != null;
        if (isEditMode) {
            // Edits go to the object returned by copyFrom, not to the extra itself.
            billType = UserBillType.copyFrom(editing);
        } else {
            String booksId = getIntent().getStringExtra(EXTRA_BOOKS_ID);
            if (TextUtils.isEmpty(booksId)) {
                booksId = JZApp.getCurrentUser().getUserExtra().getAccountBook().getBooksId();
            }
            billType = new UserBillType(UUID.randomUUID().toString(), JZApp.getCurrentUserId(), booksId);
            // Without a type extra, the new category is an expense (1); the title below treats
            // only 0 as income.
            billType.setType(getIntent().getIntExtra(EXTRA_TYPE, 1));
            billType.setIcon("bt_others");
        }
        setTitle(isEditMode ? "编辑类别" : (billType.getType() == 0 ? "添加收入类别" : "添加支出类别"));
        EditText nameView = ViewCache.findCachedView(rootView, R.id.bill_type_name);
        nameView.setText(billType.getName());
        RecyclerView colors = ViewCache.findCachedView(rootView, R.id.bill_type_colors);
        colors.setLayoutManager(new GridLayoutManager(this, 6));
        colorAdapter = new ColorPickerAdapter(this);
        colors.setAdapter(colorAdapter);
        if (!TextUtils.isEmpty(billType.getColor())) {
            colorAdapter.setSelectedColor(AppUtils.parseColor(billType.getColor()));
        } else {
            // A new category starts on the first colour of the palette.
            int[] palette = getResources().getIntArray(R.array.type_colors);
            if (palette.length > 0) colorAdapter.setSelectedColor(palette[0]);
        }
        ViewCache.findCachedView(rootView, R.id.bill_type_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the save button reaches the logic below.
        if (v.getId() != R.id.bill_type_save) return;
        EditText nameView = ViewCache.findCachedView(rootView, R.id.bill_type_name);
        String name = nameView.getText().toString().trim();
        // The name is trimmed first, so a name of only spaces counts as empty.
        if (TextUtils.isEmpty(name)) {
            showToast("类别名称不可为空");
            return;
        }
        billType.setName(name);
        // The alpha byte is masked off and the rest is printed as six upper-case hex digits:
        // 0xFF3A7BD5 becomes #3A7BD5, and 0xFF00000A becomes #00000A.
        billType.setColor(String.format("#%06X", 0xFFFFFF & colorAdapter.getSelectedColor()));
        // Flag 2: a deleted type of the same name gives its bill id back instead of failing.
        addSubscription(DaoManager2.getInstance().getUserBillTypeDao().insertBillTypeWithFlag(this, billType, 2)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer result) throws Exception {
                        // -1 means a category of this name already exists; any positive value is
                        // success, and anything else is a failure.
                        if (result == -1) {
                            showToast("已存在该名称的类别");
                        } else if (result > 0) {
                            JZApp.doDelaySync();
                            Intent data = new Intent();
                            // The returned object is the one that was saved, carrying the trimmed
                            // name and the new colour.
                            data.putExtra(RESULT_USER_BILL, billType);
                            setResult(RESULT_OK, data);
                            finish();
                        } else {
                            showToast("保存失败");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("saveUserBillType failed->", throwable);
                        showToast("保存失败");
                    }
                }));
    }
}
