/*
 * Lets the user create a custom bill category from a BillType and account book id passed in
 * through newIntent. onCreate reads both extras and closes at once if either is missing. Otherwise
 * it builds the icon grid, color palette and name field, loads the bill list, and reloads it when
 * an AccountChangeEvent arrives with changed set. Picking an icon or color updates the preview
 * through shared adapter state. Saving builds a new BillType and UserBill, hands them to the user
 * bill service, and returns the saved or the already existing UserBill under RESULT_USER_BILL_KEY.
 */
package com.lormevio.accounting.jz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.aa;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ColorGridAdapter;
import com.lormevio.accounting.adapter.BillTypeAdapter2;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.DataManager;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.event.AccountChangeEvent;
import com.lormevio.accounting.exception.DuplicateBillException;
import com.lormevio.accounting.ui.ClearEditText;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.utils.Analytics;

import java.util.List;

/**
 * 添加自定义记账类别
 */

public class AddCustomUserBillActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Public result extra key; it holds the UserBill saved here, or the existing one when the name
     * is a duplicate.
     */
    public static final String RESULT_USER_BILL_KEY = "RESULT_USER_BILL";
    private static final String PARAM_BILL_TYPE_KEY = "PARAM_BILL_TYPE";
    private static final String PARAM_BOOKS_TYPE_KEY = "param_books_type";
    private BillTypeAdapter2 billAdapter;
    private ColorGridAdapter colorAdapter;
    private View rootView;
    private BillType billType;
    private String booksId;

    /**
     * Builds the launch intent; onCreate finishes right away if billType or booksId comes back
     * null, so both must be supplied.
     */
    public static Intent newIntent(Context context, @aa BillType billType, String booksId) {
        Intent intent = new Intent(context, AddCustomUserBillActivity.class);
        intent.putExtra(PARAM_BILL_TYPE_KEY, billType);
        intent.putExtra(PARAM_BOOKS_TYPE_KEY, booksId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_custom_user_bill);
        billType = getIntent().getParcelableExtra(PARAM_BILL_TYPE_KEY);
        booksId = getIntent().getStringExtra(PARAM_BOOKS_TYPE_KEY);
        if (billType == null || booksId == null) {
            finish();
        } else {
            initViews();
            loadUserBills();
            // Listens on the app event bus for AccountChangeEvent; the listener receives Object
            // and casts it, then onBillTypeChanged decides whether to reload.
            addSubscription(JZApp.getEBus().toObservable(AccountChangeEvent.class)
                    .g(new e.d.c_2() {
                        @Override
                        public void call(Object o) {
                            onBillTypeChanged((AccountChangeEvent) o);
                        }
                    }));
        }
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        rootView = findViewById(R.id.rootView);
        RecyclerView userBillGrid = (RecyclerView) ViewFinder.find(rootView, R.id.user_bill_grid);
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 5);
        // Item padding in pixels from 4.5dp, truncated by the int cast: density 2.0 gives 9, and
        // density 1.5 gives 6.75, so 6. Every side of every item gets it, so neighbouring icons
        // sit twice that apart.
        final int padding = (int) (getResources().getDisplayMetrics().density * 4.5f);
        userBillGrid.setLayoutManager(layoutManager);
        userBillGrid.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.top = padding;
                outRect.left = padding;
                outRect.right = padding;
                outRect.bottom = padding;
            }
        });
        // Tapping an icon marks that position selected in the adapter and redraws the preview from
        // the adapter's selected UserBill.
        billAdapter = new BillTypeAdapter2(this, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                billAdapter.setSelectedPosition(position);
                refreshTypeIcon(billAdapter.getSelectedUserBill());
            }
        });
        userBillGrid.setAdapter(billAdapter);

        GridView colorGrid = (GridView) ViewFinder.find(rootView, R.id.type_color_grid);
        // The palette depends on the bill type: type 0 uses type_in_colors, and every other value
        // uses type_out_colors.
        colorAdapter = new ColorGridAdapter(this, billType.getType() == 0 ? R.array.type_in_colors : R.array.type_out_colors);
        colorGrid.setAdapter(colorAdapter);
        colorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                colorAdapter.setSelectedPosition(position);
                onColorPicked(colorAdapter.getSelectedColor());
            }
        });
        final ClearEditText typeName = (ClearEditText) ViewFinder.find(rootView, R.id.type_name);
        typeName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Caps the name at 4 characters: typing a fifth or pasting a 6-character string
                // toasts, cuts the text to its first 4 and puts the cursor at the end. The setText
                // call fires onTextChanged again, but at length 4 the branch is skipped, so it
                // does not recurse.
                if (s.length() > 4) {
                    showToast("只能输入4个字哦");
                    typeName.setText(s.subSequence(0, 4));
                    typeName.setSelection(4);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        ViewFinder.find(rootView, R.id.save_bill_type).setOnClickListener(this);
        billAdapter.setSelectMode(true);
        billAdapter.setEditMode(false);
        // Color.parseColor throws on a malformed color string; as in loadUserBills, fall back to
        // the first palette entry.
        try {
            colorAdapter.setSelectedColor(Color.parseColor(billType.getColor()));
        } catch (Exception e) {
            colorAdapter.setSelectedPosition(0);
        }
        // Icons are tinted with the initial color before any data has loaded; loadUserBills
        // repeats this once the list and selection are set.
        billAdapter.setIconColor(colorAdapter.getSelectedColor());
        typeName.setText(billType.getName());
        JZImageView typeIcon = (JZImageView) ViewFinder.find(rootView, R.id.type_icon);
        // The preview starts from the passed-in type's own icon and the chosen color;
        // refreshTypeIcon later swaps in the icon of the selected UserBill.
        typeIcon.setImageState(new JZImageView.ImageStateBuilder()
                .icon(billType.getIcon())
                .color(colorAdapter.getSelectedColor()));



    }
    /**
     * The parameter is a UserBill and shadows the BillType field of the same name; a null
     * selection leaves the preview unchanged.
     */
    private void refreshTypeIcon(UserBill billType) {
        if (billType != null) {
            JZImageView typeIcon = (JZImageView) ViewFinder.find(rootView, R.id.type_icon);
            typeIcon.setImageState(new JZImageView.ImageStateBuilder()
                    .icon(billType.getBillType().getIcon())
                    .color(colorAdapter.getSelectedColor()));
        }
    }
    /**
     * Records an analytics event, then applies the color to both the grid's icons and the preview;
     * the color itself stays in colorAdapter, where saveBillType reads it.
     */
    private void onColorPicked(int color) {
        Analytics.onEvent(JZApp.getAppContext(),"add_user_bill_color","记一笔-选颜色");
        billAdapter.setIconColor(color);
        JZImageView typeIcon = (JZImageView) ViewFinder.find(rootView, R.id.type_icon);
        typeIcon.setImageColor(color);
    }

    /**
     * Both checks stop before anything is saved: there must be a selected icon, and the name must
     * not be empty after trim, so a name made only of spaces is rejected.
     */
    private void saveBillType() {
        final UserBill userBill = billAdapter.getSelectedUserBill();
        if (userBill == null) {
            showToast("请选择类型");
            return;
        }
        String typeName = ((ClearEditText) ViewFinder.find(rootView, R.id.type_name)).getText().toString().trim();
        if (TextUtils.isEmpty(typeName)) {
            showToast("请输入类别名称");
            return;
        }
            BillType _billType = userBill.getBillType();
            // The new BillType keeps the id of the type passed in and the name typed here, but
            // takes its type, books type and icon from the selected template, whose id goes in as
            // the last argument.
            BillType newBillType = new BillType(billType.getId(), typeName, _billType.getType(),
                    _billType.getBooksType(), _billType.getIcon(), 1, Integer.MAX_VALUE, 1, _billType.getId());
            // Stores the color as six hex digits with the alpha byte masked off: 0xFFFF8800
            // becomes 0xFF8800, formatted as #FF8800, and zero-padding keeps 0x0000FF as #0000FF.
            newBillType.setColor(String.format("#%06X", 0xFFFFFF & colorAdapter.getSelectedColor()));
            final UserBill bill = new UserBill();
            bill.setBillType(newBillType);
            bill.setState(1);
            bill.setUser(JZApp.getCurrentUser());
            // The bill is saved to the account book id from the intent, while loadUserBills lists
            // icons for the current user's active book.
            bill.setBooksId(booksId);
            addSubscription(DataManager.getInstance()
                    .getUserBillService()
                    .addUserBill(getApplicationContext(), bill, false)
                    .a(JZApp.workerThreadChange())
                    .b(new e.n<Integer>() {
                        // Success is handled on completion, not in onNext, whose Integer value is
                        // ignored; the built bill is returned with RESULT_OK and the screen
                        // closes.
                        @Override
                        public void onCompleted() {
                            Intent data = new Intent();
                            data.putExtra(RESULT_USER_BILL_KEY, bill);
                            setResult(Activity.RESULT_OK, data);
                            showToast("保存成功");
                            finish();
                        }

                        @Override
                        public void onError(Throwable e) {

                            // A duplicate name still ends with RESULT_OK: the existing UserBill
                            // carried by the exception is returned instead of the new one. Any
                            // other throwable shows its message, and a null one shows a generic
                            // failure toast.
                            if (e instanceof DuplicateBillException) {
                                UserBill huanbill = ((DuplicateBillException) e).userBill;
                                Intent data = new Intent();
                                data.putExtra(RESULT_USER_BILL_KEY, huanbill);
                                setResult(Activity.RESULT_OK, data);
                                finish();
                                showToast("已有同名称类别，不支持新建哦");
                            }else if (e != null) {
                                showToast(e.getMessage());
                            } else {
                                showToast("添加失败！");
                            }
                        }

                        @Override
                        public void onNext(Integer billTyp) {

                        }
                    }));

    }

    @Override
    public void onClick(View v) {
        // Only the save button is wired to this listener; other ids do nothing.
        switch (v.getId()) {
            case R.id.save_bill_type:
                saveBillType();
                break;
            default:
                break;
        }
    }

    /**
     * Loads the user bills of the current user's active account book, filtered by
     * billType.getType(). A null or empty list toasts and closes the screen, since there is
     * nothing to pick. Otherwise order matters: the data is set, the selection cleared, and then
     * the passed-in type is preselected, so getSelectedUserBill and getSelectedPosition below
     * refer to it.
     */
    private void loadUserBills() {
        User user = JZApp.getCurrentUser();
        addSubscription(DataManager.getInstance()
                .getUserBillService()
                .getUserBills(getApplicationContext(), user, user.getUserExtra().getAccountBook().getBooksId(),
                        billType.getType())
                .a(JZApp.workerThreadChange())
                .b(new e.d.c_2<List<UserBill>>() {
                            @Override
                            public void call(List<UserBill> billTypeList) {
                                if (null == billTypeList || billTypeList.size() == 0) {
                                    showToast("空类型！");
                                    finish();
                                } else {
                                    billAdapter.setData(billTypeList);
                                    billAdapter.resetSelection();
                                    billAdapter.selectBillType(billType);
                                    // Parses the type's stored color and scrolls the palette to
                                    // it; a malformed color string makes parseColor throw, and the
                                    // palette falls back to position 0.
                                    try {
                                        colorAdapter.setSelectedColor(Color.parseColor(billType.getColor()));
                                        GridView gridView = (GridView) ViewFinder.find(rootView, R.id.type_color_grid);
                                        gridView.setSelection(colorAdapter.getSelectedPosition());
                                    } catch (Exception e) {
                                        colorAdapter.setSelectedPosition(0);
                                    }
                                    billAdapter.setIconColor(colorAdapter.getSelectedColor());
                                    // Refreshes the preview from the preselected bill and scrolls
                                    // the icon grid so that bill is in view.
                                    refreshTypeIcon(billAdapter.getSelectedUserBill());
                                    ((RecyclerView) ViewFinder.find(rootView, R.id.user_bill_grid))
                                            .getLayoutManager()
                                            .scrollToPosition(billAdapter.getSelectedPosition());
                                }
                            }

                        }, new e.d.c_2<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // A load failure only toasts and logs; the screen stays open with
                                // whatever the grid already shows.
                                showToast("读取数据失败！");
                                log.d("update billType list failed!", throwable);
                            }
                        }
                ));

    }

    /**
     * Called for each AccountChangeEvent; events with changed false are ignored.
     */
    private void onBillTypeChanged(AccountChangeEvent addBillTypeEvent) {
        if (addBillTypeEvent.changed) {
            loadUserBills();
        }
    }
}
