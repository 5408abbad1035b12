/*
 * Lets the user add a bill category to their list by choosing among built-in categories (tab 0) or
 * categories they created before (tab 1), or by building a new custom category (tab 2) from a base
 * icon, a typed name and a picked color. onCreate builds the views, then updateTabs reloads the
 * grid for the current tab through loadUserBills and restyles the controls; each tab click changes
 * tabMode and repeats that path. Saving goes through saveUserBill, which returns the chosen
 * UserBill under EXTRA_RESULT_USER_BILL and finishes, or on a duplicate name asks the user what to
 * do and retries. tabMode, pendingUserBill and both adapters are shared by the click handlers and
 * the load callbacks, while AccountChangeEvent and BillChangedEvent from the app event bus trigger
 * a reload or a manage-bar refresh.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ColorGridAdapter;
import com.lormevio.accounting.adapter.BillTypeAdapter2;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.DataManager;
import com.lormevio.accounting.data.UserBillLoader;
import com.lormevio.accounting.event.AccountChangeEvent;
import com.lormevio.accounting.event.BillChangedEvent;
import com.lormevio.accounting.dialog.ConfirmDialog2;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.exception.DuplicateBillException;
import com.lormevio.accounting.utils.CalendarUtils;
import com.lormevio.accounting.utils.Analytics;
import com.lormevio.accounting.ui.ClearEditText;
import com.lormevio.accounting.ui.JZImageView;

import e.g_2;
import e.n;
import e.d.c_2;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class AddUserBillActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Result key used both for this activity's own result and for reading the bill that the
     * custom-category editor sends back in onActivityResult.
     */
    public static final String EXTRA_RESULT_USER_BILL = "RESULT_USER_BILL";
    private static final String EXTRA_BILL_TYPE = "PARAM_BILL_TYPE";
    /**
     * Passed to startActivityForResult when editing a custom category, and checked in
     * onActivityResult so that only that editor's result is handled.
     */
    static final int REQUEST_CODE_EDIT_CUSTOM = 801;
    private BillTypeAdapter2 billTypeAdapter;
    private ColorGridAdapter colorAdapter;
    private View rootView;
    /**
     * Kind of bill taken from the launch extra: 0 picks the income color palette and the income
     * analytics events, and any other value picks the expense ones. It is passed to every query
     * and is written onto each new custom type before saving.
     */
    private int billKind;
    /**
     * Current tab: 0 is the built-in list, 1 the user's existing custom categories, and 2 the
     * new-category form with name input and color grid.
     */
    private int tabMode = 0;
    /**
     * Bill that should be selected once the next list load finishes; handleBillResult sets it
     * before switching tabs, and the load callback consumes it and clears it.
     */
    private UserBill pendingUserBill;

    public static Intent newIntent(Context context, int billType) {
        Intent intent = new Intent(context, AddUserBillActivity.class);
        intent.putExtra(EXTRA_BILL_TYPE, billType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_user_bill);
        // Defaults to 1 when the caller gave no extra, so a bare launch acts as an expense screen.
        billKind = getIntent().getIntExtra(EXTRA_BILL_TYPE, 1);
        // initViews must run before updateTabs, because updateTabs and loadUserBills read rootView
        // and both adapters, which are created here.
        initViews();
        updateTabs();
        addSubscription(JZApp.getEBus().toObservable().g(new c_2<Object>() {
            @Override
            public void call(Object o) {
                // Dispatches by event class: an account change may reload the grid, a bill change
                // only refreshes the manage controls, and other events are ignored.
                if (o instanceof AccountChangeEvent) {
                    onRefreshEvent((AccountChangeEvent) o);
                } else if (o instanceof BillChangedEvent) {
                    updateManageState();
                }
            }
        }));
    }

    private void initViews() {
        // Re-reads the same extra with the same default, so the palette chosen below matches
        // billKind.
        int billType = getIntent().getIntExtra(EXTRA_BILL_TYPE, 1);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("");

        rootView = findViewById(R.id.rootView);
        RecyclerView billGridView = ViewFinder.findView(rootView, R.id.user_bill_grid);
        // Five columns per row.
        GridLayoutManager manager = new GridLayoutManager(this, 5);
        // Converts 4.5 dp to pixels; at density 2.0 this is 9 px on every side of each cell, so
        // neighbouring cells end up 18 px apart because their offsets add.
        final int padding = (int) (getResources().getDisplayMetrics().density * 4.5f);
        billGridView.setLayoutManager(manager);
        billGridView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.top = padding;
                outRect.left = padding;
                outRect.right = padding;
                outRect.bottom = padding;
            }
        });
        billTypeAdapter = new BillTypeAdapter2(this, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In tab 2, or whenever manage mode is off, a tap makes this the single selected
                // bill and refreshes the preview icon. In manage mode the tap only updates the
                // edit control from the current selection set.
                if (tabMode == 2 || !billTypeAdapter.isManageMode()) {
                    billTypeAdapter.selectPosition(position);
                    UserBill bill = billTypeAdapter.getSelectedBill();
                    showTypeIcon(bill);
                } else {
                    View customControls = ViewFinder.findView(rootView, R.id.edit_custom);
                    Set<UserBill> bills = billTypeAdapter.getSelectedBills();
                    // The edit button is hidden in the built-in tab and enabled only when exactly
                    // one bill is selected, matching the size check in the edit_custom click
                    // handler.
                    customControls.setVisibility(tabMode == 0 ? View.GONE : View.VISIBLE);
                    customControls.setEnabled(bills.size() == 1);
                }
            }
        });
        billGridView.setAdapter(billTypeAdapter);
        GridView colorGridView = ViewFinder.findView(rootView, R.id.type_color_grid);
        colorAdapter = new ColorGridAdapter(this, billType == 0 ? R.array.type_in_colors : R.array.type_out_colors);
        colorGridView.setAdapter(colorAdapter);
        colorGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                colorAdapter.setSelectedPosition(position);
                applyColor(colorAdapter.getSelectedColor());
            }
        });
        // The selector drawable is looked up by key and applied only when the lookup returns one;
        // otherwise the grid keeps its default selector.
        Drawable viewSel = com.d.a.d_2.a().e().a("skin_bg_transparent_view_selector");
        if (viewSel != null) {
            colorGridView.setSelector(viewSel);
        }
        final ClearEditText billName = ViewFinder.findView(rootView, R.id.type_name);
        billName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Caps the name at four characters. Typing a fifth, or pasting "abcdef", leaves
                // "abcd" with the cursor at the end; the setText call fires this callback again
                // with length 4, which does not truncate again, so no loop occurs.
                if (s.length() > 4) {
                    showToast("只能输入4个字哦");
                    billName.setText(s.subSequence(0, 4));
                    billName.setSelection(4);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        ViewFinder.findView(rootView, R.id.def_types).setOnClickListener(this);
        ViewFinder.findView(rootView, R.id.custom_types).setOnClickListener(this);
        ViewFinder.findView(rootView, R.id.exist_types).setOnClickListener(this);
        ViewFinder.findView(rootView, R.id.new_type).setOnClickListener(this);
        ViewFinder.findView(rootView, R.id.save_bill_type).setOnClickListener(this);
        ViewFinder.findView(rootView, R.id.manage_type).setOnClickListener(this);
        ViewFinder.findView(rootView, R.id.bill_type_list_none).setOnClickListener(this);
        TextView editBtn = ViewFinder.findView(rootView, R.id.edit_custom);
        // The span covers index 2 to the end, so the first two characters keep the normal size and
        // the space plus the bracketed part are drawn at 12 dp (the true flag makes the size
        // density-independent).
        SpannableString text = new SpannableString("编辑 (单选)");
        AbsoluteSizeSpan span = new AbsoluteSizeSpan(12, true);
        text.setSpan(span, 2, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        editBtn.setText(text);
        editBtn.setOnClickListener(this);
        ViewFinder.findView(rootView, R.id.delete_custom).setOnClickListener(this);
        // Initial selections so the preview and icon tint have values before the first load; the
        // load callback selects again once the real list is in place.
        colorAdapter.setSelectedPosition(0);
        billTypeAdapter.selectPosition(0);
    }

    /**
     * Builds the preview from the bill type's icon and the color currently picked in the palette;
     * a null bill leaves the preview unchanged.
     */
    private void showTypeIcon(UserBill bill) {
        if (bill != null) {
            JZImageView icon = ViewFinder.findView(rootView, R.id.type_icon);
            JZImageView.ImageStateBuilder builder = new JZImageView.ImageStateBuilder();
            builder.setIcon(bill.getBillType().getIcon()).setColor(colorAdapter.getSelectedColor());
            icon.setImageState(builder);
        }
    }

    /**
     * Logs the pick, then tints both the grid icons and the preview so they show the same color.
     */
    private void applyColor(int color) {
        Analytics.onEvent(JZApp.getAppContext(), "add_user_bill_color", "记一笔-选颜色");
        billTypeAdapter.setIconColor(color);
        JZImageView imageView = ViewFinder.findView(rootView, R.id.type_icon);
        imageView.setImageColor(color);
    }

    /**
     * Syncs the manage button, the edit/delete bar and the save button with tabMode and the
     * adapter's manage flag. Tab 2 or an empty grid hides the controls and forces manage mode off;
     * otherwise the button label toggles and the edit/delete bar and save button swap visibility.
     */
    private void updateManageState() {
        TextView manageBtn = ViewFinder.findView(rootView, R.id.manage_type);
        if (tabMode == 2 || billTypeAdapter.getItemCount() == 0) {
            manageBtn.setVisibility(View.GONE);
            ViewFinder.findView(rootView, R.id.edit_or_delete_bill_type).setVisibility(View.GONE);
            billTypeAdapter.setManageMode(false);
        } else {
            manageBtn.setVisibility(View.VISIBLE);
            if (billTypeAdapter.isManageMode()) {
                manageBtn.setText("完成");
                ViewFinder.findView(rootView, R.id.edit_or_delete_bill_type).setVisibility(View.VISIBLE);
                ViewFinder.findView(rootView, R.id.save_bill_type).setVisibility(View.GONE);
            } else {
                manageBtn.setText("管理");
                ViewFinder.findView(rootView, R.id.edit_or_delete_bill_type).setVisibility(View.GONE);
                ViewFinder.findView(rootView, R.id.save_bill_type).setVisibility(View.VISIBLE);
            }

            // This fires on every call in tabs 0 and 1, including calls from updateTabs and from
            // bill-change events, not only on a tap of the manage button.
            if (tabMode == 0) {
                Analytics.onEvent(JZApp.getAppContext(), "build_in_type_manage", "精选类别-管理");
            } else if (tabMode == 1) {
                Analytics.onEvent(JZApp.getAppContext(), "custom_type_manage", "自定义已建类别-管理");
            }
        }
    }

    private void updateTabs() {
        // The load callback later refills the adapter and reselects; the steps below restyle the
        // screen around the adapter's contents as they are when this line returns.
        loadUserBills();
        com.d.a.c_2 skinResources = com.d.a.d_2.a().e();
        int textThird = skinResources.b("skin_color_text_third");
        int textSecond = skinResources.b("skin_color_text_second");
        TextView customTypes = ViewFinder.findView(rootView, R.id.custom_types);
        TextView defTypes = ViewFinder.findView(rootView, R.id.def_types);
        // Only tab 2 puts the adapter in new-type mode, and only tabs 0 and 1 allow manage mode,
        // which updateManageState and the manage_type click both respect.
        billTypeAdapter.setNewTypeMode(tabMode == 2);
        billTypeAdapter.setManageable(tabMode != 2);
        Drawable leftSel;
        Drawable rightSel;
        if (tabMode != 2) {
            CalendarUtils.applyStyle(customTypes);
        }
        // Undoes what the empty-list branch of loadUserBills hides, so a tab that was empty before
        // shows its grid and save button again.
        ViewFinder.findView(rootView, R.id.save_bill_type).setVisibility(View.VISIBLE);
        ViewFinder.findView(rootView, R.id.bill_type_list_none).setVisibility(View.GONE);
        ViewFinder.findView(rootView, R.id.user_bill_grid).setVisibility(View.VISIBLE);
        showTypeIcon(billTypeAdapter.getSelectedBill());
        billTypeAdapter.setIconColor(colorAdapter.getSelectedColor());
        View customTypeInputView = ViewFinder.findView(rootView, R.id.custom_type_input);
        View deleteCustomView = ViewFinder.findView(rootView, R.id.edit_or_delete_bill_type);
        View colorGridView = ViewFinder.findView(rootView, R.id.type_color_grid);
        View customLayout = ViewFinder.findView(rootView, R.id.custom_types_parent);
        // Editing a single category is offered only in tab 1.
        ViewFinder.findView(rootView, R.id.edit_custom).setVisibility(tabMode == 1 ? View.VISIBLE : View.GONE);
        // Tab 0 gives the left title tab the selected background and hides the name input, color
        // grid and custom sub-tabs; tabs 1 and 2 select the right title tab and show the custom
        // sub-tabs.
        if (tabMode == 0) {
            leftSel = skinResources.a("skin_bg_title_tab_left_sel");
            rightSel = skinResources.a("skin_bg_title_tab_right_nor");
            customTypes.setTextColor(textSecond);
            defTypes.setTextColor(textThird);
            defTypes.setBackgroundDrawable(leftSel);
            customTypes.setBackgroundDrawable(rightSel);
            customTypeInputView.setVisibility(View.GONE);
            customLayout.setVisibility(View.GONE);
            deleteCustomView.setVisibility(View.GONE);
            colorGridView.setVisibility(View.GONE);

        } else {
            leftSel = skinResources.a("skin_bg_title_tab_left_nor");
            rightSel = skinResources.a("skin_bg_title_tab_right_sel");
            customTypes.setTextColor(textThird);
            defTypes.setTextColor(textSecond);
            defTypes.setBackgroundDrawable(leftSel);
            customTypes.setBackgroundDrawable(rightSel);
            customLayout.setVisibility(View.VISIBLE);
            deleteCustomView.setVisibility(View.GONE);
            if (tabMode == 1) {
                customTypeInputView.setVisibility(View.GONE);
                colorGridView.setVisibility(View.GONE);
            } else {
                customTypeInputView.setVisibility(View.VISIBLE);
                colorGridView.setVisibility(View.VISIBLE);
            }
        }
        // Inside the custom area, the exist_types and new_type labels swap text colors to mark
        // which sub-tab is active, and the indicator slides beneath it.
        if (tabMode != 0) {
            TextView existTypesView = ViewFinder.findView(rootView, R.id.exist_types);
            TextView customTypesView = ViewFinder.findView(rootView, R.id.new_type);
            if (tabMode == 1) {
                existTypesView.setTextColor(textThird);
                customTypesView.setTextColor(textSecond);
            } else {
                existTypesView.setTextColor(textSecond);
                customTypesView.setTextColor(textThird);
            }
            animateIndicator();
        }
        updateManageState();
    }

    /**
     * Slides the sub-tab indicator to x = 0 for tab 1 or one indicator width to the right for tab
     * 2. Posting defers the work until the view has been laid out, so getWidth is not 0 on the
     * first show; tabMode is read when the runnable runs.
     */
    private void animateIndicator() {
        final View indicator = ViewFinder.findView(rootView, R.id.type_indicator);
        indicator.post(new Runnable() {
            @Override
            public void run() {
                indicator.animate().translationX(tabMode == 1 ? 0 : indicator.getWidth()).start();
            }
        });
    }

    /**
     * Saves the selected bill. Outside tab 2 the adapter's bill is added as is; in tab 2 a new
     * UserBill is built from the typed name, the picked color and the selected base type.
     * keepDuplicateName is true for a tap on save and false for retries from the duplicate dialog;
     * targetType is null to create a fresh category or the existing type to reuse or merge into.
     */
    private void saveUserBill(boolean keepDuplicateName, @Nullable BillType targetType) {
        UserBill bill = billTypeAdapter.getSelectedBill();
        if (bill == null) {
            showToast("请选择类型");
            return;
        }
        g_2 insertObservable;
        if (tabMode == 2) {
            String typeName = ((ClearEditText) ViewFinder.findView(rootView, R.id.type_name)).getText().toString().trim();
            if (TextUtils.isEmpty(typeName)) {
                showToast("请输入类别名称");
                return;
            }
            BillType type = bill.getBillType();
            User user = JZApp.getCurrentUser();
            AccountBook accountBook = user.getUserExtra().getAccountBook();
            // Without an account book the user id serves as the books id and the parent type
            // becomes "0".
            String booksId = accountBook == null ? user.getUserId() : accountBook.getBooksId();
            String parentType = String.valueOf(accountBook == null ? 0 : accountBook.getParentType());
            // A target with no parent or a "root" parent is reused unchanged; any other target
            // gets a new type that keeps the target's id but takes the typed name and picked
            // color, so the save merges into it. With no target a random UUID gives a new id. In
            // both new types the last argument is the id of the base type picked in the grid.
            if (targetType != null){
                if (targetType.getParentId() == null || "root".equals(targetType.getParentId())) {
                    type = targetType;
                } else {
                    type = new BillType(targetType.getId(), typeName, type.getType(),
                            parentType, type.getIcon(), 1, Integer.MAX_VALUE, 1, type.getId());
                    // Masking with 0xFFFFFF drops the alpha byte before formatting, so a picked
                    // color of 0xFFE57373 is stored as "#E57373".
                    type.setColor(String.format("#%06X", 0xFFFFFF & colorAdapter.getSelectedColor()));
                }
            }else {
                type = new BillType(UUID.randomUUID().toString(), typeName, type.getType(),
                        parentType, type.getIcon(), 1, Integer.MAX_VALUE, 1, type.getId());
                type.setColor(String.format("#%06X", 0xFFFFFF & colorAdapter.getSelectedColor()));
            }
            bill = new UserBill();
            bill.setBillType(type);
            bill.setState(1);
            bill.setUser(user);
            bill.setBooksId(booksId);
            // Runs after the type is chosen, so even a reused target type gets its kind set to
            // billKind.
            bill.getBillType().setType(billKind);
            insertObservable = DataManager.getInstance().getUserBillLoader().addCustomUserBill(getApplicationContext(), bill, keepDuplicateName);
        } else {
            insertObservable = DataManager.getInstance().getUserBillLoader().addUserBill(getApplicationContext(), bill);
        }

        showLoading();
        // Final copy for the callback; in tab 2 it is the newly built bill, otherwise the bill
        // selected in the grid.
        final UserBill savedBill = bill;
        addSubscription(insertObservable
                .a(JZApp.workerThreadChange())
                .b(new n<Integer>() {
                    @Override
                    public void onCompleted() {
                        // The result goes out only on completion; the count items delivered
                        // through onNext are ignored.
                        Intent intent = new Intent();
                        intent.putExtra(EXTRA_RESULT_USER_BILL, savedBill);
                        setResult(RESULT_OK, intent);
                        finish();
                        hideLoading();
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideLoading();
                        // A duplicate name is handled only in tab 2. When the existing bill's
                        // operation type is 2 the user picks between merging and keeping two
                        // categories; otherwise creating is refused and handleBillResult returns
                        // or jumps to the existing bill.
                        if (tabMode == 2 && e instanceof DuplicateBillException){
                            UserBill duplicateBill = ((DuplicateBillException)e).userBill;
                            if (duplicateBill.getOperationType() == 2){
                                showDuplicateNameDialog(duplicateBill);
                            }else {
                                showToast("已有同名称类别，不支持新建哦");
                                handleBillResult(duplicateBill);
                            }
                        } else if (e != null) {
                            showToast(e.getMessage());
                            logger.d("add user bill failed!", e);
                        } else {
                            showToast("添加失败！");
                            logger.d("add user bill failed!", e);
                        }
                    }

                    @Override
                    public void onNext(Integer integer) {
                    }
                })
        );
    }

    /**
     * Both choices retry with keepDuplicateName false. The positive button passes the existing
     * type: for a top-level type (no parent or "root") saveUserBill reuses it as is, and for a
     * custom type it saves under that type's id. The negative button passes null, which creates a
     * separate category with a new UUID.
     */
    private void showDuplicateNameDialog(final UserBill bill){
        BillType type = bill.getBillType();
        if (type.getParentId() == null || "root".equals(type.getParentId())){
            new ConfirmDialog2(this)
                    .setMessage("系统已有过同名的类别，您是否要将该名称已两类进行分别统计？")
                    .setPositiveButton("恢复系统类别", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveUserBill(false,bill.getBillType());
                        }
                    })
                    .setNegativeButton("分为两类别",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveUserBill(false,null);
                        }
                    })
                    .show();
        }else {
            new ConfirmDialog2(this)
                    .setMessage("已创建过同名称的自定义类别了，是否要将同名的类别合并统计？")
                    .setPositiveButton("确定合并", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveUserBill(false,bill.getBillType());
                        }
                    })
                    .setNegativeButton("分为两类别",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveUserBill(false,null);
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.save_bill_type:
                saveUserBill(true,null);
                break;
            case R.id.def_types:
                // Already on the built-in tab: nothing to reload.
                if (tabMode == 0) {
                    break;
                }
                tabMode = 0;
                if (billKind == 0) {
                    Analytics.onEvent(JZApp.getAppContext(), "add_user_bill_in", "类别-收入类别");
                } else {
                    Analytics.onEvent(JZApp.getAppContext(), "add_user_bill_out", "类别-支出类别");
                }
                updateTabs();
                break;
            case R.id.custom_types:
                // The right title tab reacts only when coming from tab 0, and it always opens the
                // new-category form (tab 2), not the existing-custom list; from tabs 1 and 2 the
                // tap does nothing.
                if (tabMode == 0) {
                    tabMode = 2;
                    if (billKind == 0) {
                        Analytics.onEvent(JZApp.getAppContext(), "add_user_bill_in_custom", "类别-自定义收入类别");
                    } else {
                        Analytics.onEvent(JZApp.getAppContext(), "add_user_bill_out_custom", "类别-自定义支出类别");
                    }
                    updateTabs();
                }
                break;
            case R.id.manage_type:
                if (billTypeAdapter.isManageMode()) {
                    billTypeAdapter.setManageMode(false);
                } else {
                    // Manage mode can be switched off from any tab but switched on only outside
                    // tab 2, where the adapter is not manageable.
                    if (tabMode != 2) {
                        billTypeAdapter.setManageMode(true);
                    }
                }
                updateManageState();
                break;
            case R.id.exist_types:
                if (tabMode != 1) {
                    tabMode = 1;
                    updateTabs();
                }
                break;
            case R.id.new_type:
                if (tabMode != 2) {
                    tabMode = 2;
                    updateTabs();
                }
                break;
            case R.id.bill_type_list_none:
                // The empty placeholder acts like a tap on the new-category sub-tab; that handler
                // switches only when tab 2 is not already active.
                ViewFinder.findView(rootView, R.id.new_type).performClick();
                break;
            case R.id.edit_custom: {
                Set<UserBill> bills = billTypeAdapter.getSelectedBills();
                // Editing needs exactly one selected bill; the editor's answer comes back through
                // onActivityResult with REQUEST_CODE_EDIT_CUSTOM, and manage mode is left right
                // away.
                if (bills.size() == 1) {
                    Analytics.onEvent(JZApp.getAppContext(), "custom_type_edit", "自定义已建类别-编辑");
                    UserBill bill = bills.iterator().next();
                    startActivityForResult(AddCustomUserBillActivity.newIntent(this, bill.getBillType(), bill.getBooksId()), REQUEST_CODE_EDIT_CUSTOM);
                    billTypeAdapter.setManageMode(false);
                    updateManageState();
                }
                break;
            }
            case R.id.delete_custom:
                Set<UserBill> bills = billTypeAdapter.getSelectedBills();
                // Deletes only with a non-empty selection; the analytics event tells the built-in
                // tab apart from the custom tabs.
                if (bills != null && bills.size() != 0) {
                    if (tabMode == 0) {
                        Analytics.onEvent(JZApp.getAppContext(), "build_in_type_delete", "精选类别-删除");
                    } else {
                        Analytics.onEvent(JZApp.getAppContext(), "custom_type_delete", "自定义已建类别-删除");
                    }
                    deleteUserBills(bills);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The editor's result is used only if the user is still on tab 1; the extra is read
        // whenever the result is RESULT_OK.
        if (requestCode == REQUEST_CODE_EDIT_CUSTOM && resultCode == RESULT_OK && tabMode == 1) {
            handleBillResult((UserBill) data.getParcelableExtra(EXTRA_RESULT_USER_BILL));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A bill in state 1 becomes this activity's result and closes the screen; the second setResult
     * replaces the first with one that carries the bill. Any other bill is selected in the grid,
     * after switching to its tab if needed.
     */
    private void handleBillResult(UserBill bill) {
        if (bill.getState() == 1) {
            setResult(RESULT_OK);
            Intent intent = new Intent();
            intent.putExtra(EXTRA_RESULT_USER_BILL, bill);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            // A negative tab (operation type 2) means the bill is not shown, so nothing is
            // selected.
            int targetTab = tabForBill(bill);
            if (targetTab < 0) {
                return;
            }
            if (targetTab != tabMode) {
                if (targetTab == 0) {
                    // Clicking the title tabs reuses the normal tab switching. Reaching tab 1
                    // takes two clicks: custom_types moves from tab 0 to tab 2 (and does nothing
                    // from tabs 1 and 2), then exist_types moves to tab 1.
                    ViewFinder.findView(rootView, R.id.def_types).performClick();
                } else {
                    ViewFinder.findView(rootView, R.id.custom_types).performClick();
                    ViewFinder.findView(rootView, R.id.exist_types).performClick();
                }
                // Each switch starts a reload, and the load callback selects this bill and its
                // color when it runs and then clears it.
                pendingUserBill = bill;
            } else {
                billTypeAdapter.selectBill(bill);
            }
        }
    }

    /**
     * Maps a bill to the tab that lists it: -1 for operation type 2, 1 when the type has any
     * parent id, and 0 when the parent id is null or empty.
     */
    private int tabForBill(UserBill bill) {
        if (bill.getOperationType() == 2) {
            return -1;
        } else {
            boolean custom = !TextUtils.isEmpty(bill.getBillType().getParentId());
            return custom ? 1 : 0;
        }
    }

    private void loadUserBills() {
        User user = JZApp.getCurrentUser();
        UserBillLoader userBillLoader = DataManager.getInstance().getUserBillLoader();
        AccountBook accountBook = user.getUserExtra().getAccountBook();
        String booksId = accountBook.getBooksId();
        g_2 queryBillsObservable;
        // Tabs 0 and 1 run the same query with the last flag false or true, giving built-in or
        // custom categories; tab 2 lists the base types used to build a new category.
        if (tabMode == 0) {
            queryBillsObservable = userBillLoader.queryUserBills(this, user, billKind, booksId, false);
        } else if (tabMode == 1) {
            queryBillsObservable = userBillLoader.queryUserBills(this, user, billKind, booksId, true);
        } else {
            queryBillsObservable = userBillLoader.queryBaseUserBills(this, user, booksId, billKind);
        }
        showLoading();
        addSubscription(queryBillsObservable.a(JZApp.workerThreadChange())
                .b(new c_2<List<UserBill>>() {
                    @Override
                    public void call(List<UserBill> billList) {
                        hideLoading();
                        // An empty list means different things per tab: tab 0 shows a toast and
                        // the placeholder, tab 1 shows only the placeholder, and tab 2 shows a
                        // toast and closes the screen, since nothing can be built.
                        if (billList == null || billList.size() == 0) {
                            if (tabMode == 0) {
                                showToast("你已经添加了所有的精选类型哦");
                            } else if (tabMode != 1) {
                                showToast("空类型！");
                                finish();
                                return;
                            }
                            ViewFinder.findView(rootView, R.id.manage_type).setVisibility(View.GONE);
                            ViewFinder.findView(rootView, R.id.bill_type_list_none).setVisibility(View.VISIBLE);
                            ViewFinder.findView(rootView, R.id.user_bill_grid).setVisibility(View.GONE);
                            ViewFinder.findView(rootView, R.id.type_color_grid).setVisibility(View.GONE);
                            ViewFinder.findView(rootView, R.id.save_bill_type).setVisibility(View.GONE);
                        } else {
                            ViewFinder.findView(rootView, R.id.manage_type).setVisibility(tabMode == 2 ? View.GONE : View.VISIBLE);
                            // The list is replaced, not appended, so repeated loads do not add
                            // duplicates.
                            billTypeAdapter.clear();
                            billTypeAdapter.addBills(billList);
                            if (pendingUserBill != null){
                                // The pending bill's stored color is parsed back into the palette;
                                // a null or malformed string throws and falls back to the first
                                // palette color.
                                try {
                                    colorAdapter.setSelectedColor(Color.parseColor(pendingUserBill.getBillType().getColor()));
                                }catch (Exception ignored){
                                    colorAdapter.setSelectedPosition(0);
                                }
                                billTypeAdapter.setIconColor(colorAdapter.getSelectedColor());
                                billTypeAdapter.selectBillType(pendingUserBill.getBillType());
                                pendingUserBill = null;
                            } else {
                                // With no pending bill the first entry is selected and the current
                                // palette color is reapplied to the refreshed icons.
                                billTypeAdapter.selectPosition(0);
                                billTypeAdapter.setIconColor(colorAdapter.getSelectedColor());
                            }
                            showTypeIcon(billTypeAdapter.getSelectedBill());
                        }
                    }
                }, new c_2<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        hideLoading();
                        showToast("读取数据失败！");
                        logger.d("update userBill list failed!", throwable);
                    }
                }));
    }

    /**
     * Deletes the given bills and then updates the grid locally instead of reloading it.
     */
    private void deleteUserBills(final Collection<UserBill> bills) {
        // Remembers the tab that started the delete, so a result that arrives after the user has
        // switched tabs does not touch the new tab's grid.
        final int tab = tabMode;
        addSubscription(DataManager.getInstance().getUserBillLoader().removeUserBills(this, bills)
                .a(JZApp.workerThreadChange())
                .b(new n<Integer>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        showToast("删除出错！" + e.getMessage());
                        logger.d("deleteUserBill failed!", e);
                    }

                    @Override
                    public void onNext(Integer integer) {
                        // Reacts only when at least one row was removed: the bills leave the
                        // adapter, manage mode ends and the manage controls are refreshed.
                        if (integer > 0 && tabMode == tab) {
                            billTypeAdapter.removeBills(bills);
                            showToast("已删除");
                            billTypeAdapter.setManageMode(false);
                            updateManageState();
                        }
                    }
                }));
    }

    private void onRefreshEvent(AccountChangeEvent event) {
        // Reloads only when the event asks for it; the reload uses the current tabMode and
        // billKind.
        if (event.needRefresh) {
            loadUserBills();
        }
    }
}
