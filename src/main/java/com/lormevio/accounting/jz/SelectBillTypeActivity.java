/*
 * Lets the user choose which bill categories a budget covers and hands the choice back. On
 * creation it loads the current user's bills for the active account book into BillTypeAdapter. It
 * then marks the categories named in the incoming string; the ALL_TYPE value stands for every
 * category. The select-all icon and the allSelected flag are kept in step from three places: the
 * select-all click, refreshSelection after a load, and BookEditEvent posts on the app event bus.
 * When editing an existing selection, a changed choice must be confirmed. The result goes back to
 * the caller, or opens AddBudgetActivity when no prior selection was passed in.
 */
package com.lormevio.accounting.jz;

import android.app.Activity;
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

import com.lormevio.accounting.R;
import com.lormevio.accounting.a.BillTypeAdapter;
import com.lormevio.accounting.b.DataManager;
import com.lormevio.accounting.c.BookEditEvent;
import com.lormevio.accounting.d.ConfirmDialog2;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;

import java.util.List;

import e.d.Action1;

public class SelectBillTypeActivity  extends BaseActivity implements View.OnClickListener{
    
    /**
     * Extra holding the caller's current selection string; the same key carries the new selection
     * in the returned result.
     */
    public static final String PARAM_BILL_TYPE_LIST = "PARAM_BILL_TYPE_LIST";
    /**
     * Extra flag that turns on the confirm-before-change dialog; onClick reads it back through the
     * same literal key.
     */
    public static final String PARAM_IS_MODIFY = "PARAM_IS_MODIFY";
    /**
     * onActivityResult only adds a new bill when the result carries this request code together
     * with RESULT_OK.
     */
    public static final int REQUEST_CODE_BILL = 1;

    /**
     * Selection value meaning every category is selected. refreshSelection and the select-all
     * toggle both compare against or pass this exact string.
     */
    public static final String ALL_TYPE = "all";

    private BillTypeAdapter billTypeAdapter;

    private ImageView selectAllImage;
    /**
     * Mirrors the select-all icon, which shows ic_book_edit_sel when true and ic_book_edit_nol
     * when false. Every place that changes one also changes the other.
     */
    private boolean allSelected;
    /**
     * Selection passed in by the caller. When it is empty, finishWithResult starts the new-budget
     * flow. It is also the baseline for detecting a changed choice and for restoring the list when
     * a change is cancelled.
     */
    private String billTypeList;

    public static Intent newIntent(Context context, String billTypeList, boolean isModify){
        Intent i =  new Intent(context, SelectBillTypeActivity.class);
        i.putExtra(PARAM_BILL_TYPE_LIST,billTypeList);
        i.putExtra(PARAM_IS_MODIFY,isModify);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_type);

        initViews();

        //加载已选择的账单类型
        billTypeList = getIntent().getStringExtra(PARAM_BILL_TYPE_LIST);

        //读取账单类型列表
        loadBillTypes(1,billTypeList);

        // Bus events override the select-all state without touching the adapter's selection, so
        // only the icon and flag change here.
        addSubscription(JZApp.getEBus().toObservable(BookEditEvent.class).g(new Action1() {
            @Override
            public void call(Object o) {
                onBookEditChanged((BookEditEvent)o);
            }

            public void onBookEditChanged(BookEditEvent event){
                if(event.allSelected){//全选
                    selectAllImage.setImageResource(R.drawable.ic_book_edit_sel);
                    allSelected = true;
                }else{//取消全选
                    selectAllImage.setImageResource(R.drawable.ic_book_edit_nol);
                    allSelected = false;
                }
            }

        }));

    }

    private void initViews(){
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        RecyclerView rv = (RecyclerView) findViewById(R.id.bill_type_list);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(this));
        billTypeAdapter = new BillTypeAdapter(this);
        rv.setAdapter(billTypeAdapter);
        findViewById(R.id.fl_select_all).setOnClickListener(this);
        findViewById(R.id.select_bill_ok).setOnClickListener(this);
        selectAllImage = (ImageView) findViewById(R.id.select_all);
    }

    /**
     * Fetches the user's bills for the current account book, with a fixed type argument of 1. On
     * success it fills the adapter and then applies selectList; on failure it logs the error and
     * shows a toast. It is called again with the original list when a change is cancelled, which
     * restores the first selection.
     */
    private void loadBillTypes(int type,final String selectList) {
        User user = JZApp.getCurrentUser();
        
        addSubscription(DataManager.getInstance().getUserBillService().getUserBills(this,user,type,user.getUserExtra().getAccountBook().getBooksId())
                .a(JZApp.<List<UserBill>>workerThreadChange())
                .b(new Action1<List<UserBill>>() {
                    @Override
                    public void call(List<UserBill> bills) {
                        onBillTypesLoaded(bills);
                    }

                    public void onBillTypesLoaded(List<UserBill> bills) {
                        //加载用户选择的具体账单
                        billTypeAdapter.setUserBills(bills);
                        // Must run after setUserBills, so the selection is applied to the freshly
                        // loaded rows rather than the old ones.
                        refreshSelection(selectList);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onLoadError(throwable);
                    }

                    public void onLoadError(Throwable throwable) {
                        SelectBillTypeActivity.this.log.d("loanUserBill failed ->",throwable);
                        showToast("读取类型失败！");
                    }

                }));
    }

    /**
     * Sets the select-all state from the string alone: only the exact value "all" lights the icon,
     * and null or any list of categories clears it. The string is then passed unchanged to the
     * adapter.
     */
    private void refreshSelection(String selectList) {
        if (ALL_TYPE.equals(selectList)){
            selectAllImage.setImageResource(R.drawable.ic_book_edit_sel);
            allSelected = true;
        }else{
            selectAllImage.setImageResource(R.drawable.ic_book_edit_nol);
            allSelected = false;
        }
        billTypeAdapter.setSelectedTypes(selectList);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_CODE_BILL && resultCode == Activity.RESULT_OK){
            // Reads the bill created by the started screen and adds it to the list as a selected
            // entry.
            UserBill userBill = data.getParcelableExtra("RESULT_USER_BILL");
            //选中新增账单
            billTypeAdapter.addUserBill(userBill);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.select_bill_ok:
                String billType = billTypeAdapter.getSelectedTypes();
                if (TextUtils.isEmpty(billType)){
                    showToast("请至少选择一个类别哦");
                }else{
                    boolean isModify = getIntent().getBooleanExtra("PARAM_IS_MODIFY",false);
                    // The dialog is shown only when editing and the new selection differs from the
                    // original. For example, reopening with "all" and confirming "all" again
                    // finishes straight away.
                    if(isModify && !billTypeList.equals(billType)){
                        //提示修改账单类型
                        confirmChangeType(billType);
                    }else{
                        finishWithResult(billType);
                    }
                }
                break;
            case R.id.fl_select_all:
                if (allSelected){
                    allSelected = false;
                    selectAllImage.setImageResource(R.drawable.ic_book_edit_nol);
                    // The cast chooses the String overload of setSelectedTypes, so null is passed
                    // as a selection string.
                    billTypeAdapter.setSelectedTypes((String) null);
                }else{
                    allSelected = true;
                    selectAllImage.setImageResource(R.drawable.ic_book_edit_sel);
                    billTypeAdapter.setSelectedTypes(ALL_TYPE);
                }
                break;
        }
    }

    /**
     * Warns that changing categories resets this budget's history. Confirming finishes with the
     * new selection, while cancelling reloads the bills with the original billTypeList so the
     * adapter shows the old choice again.
     */
    private void confirmChangeType(final String billType) {

        new ConfirmDialog2(this)
                .setMessage("更改类别后，该预算的历史预算数据将清除重置哦 ")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finishWithResult(billType);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadBillTypes(1,billTypeList);
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * An empty original selection means a budget is being created, so it opens AddBudgetActivity
     * with the chosen types. Otherwise it returns them as RESULT_OK under PARAM_BILL_TYPE_LIST.
     * Either way this screen closes.
     */
    private void finishWithResult(String billType) {
        if(TextUtils.isEmpty(billTypeList)){
            //没有已选类型时打开新增预算界面
            Intent i = AddBudgetActivity.newIntentWithBillType(this,billType);
            startActivity(i);
        }else{
            Intent i = new Intent();
            i.putExtra(PARAM_BILL_TYPE_LIST,billType);
            setResult(Activity.RESULT_OK,i);
        }
        finish();
    }

}
