/*
 * Shows one charge loaded by its id and lets the user edit or delete it. The id comes from the
 * intent, and the charge is reloaded on every onResume. The screen closes if the charge is
 * missing, is marked with operation type 2, or fails to load. Deleting asks for confirmation and
 * then calls the DAO. On success, it posts a UserChargeParam carrying the last loaded charge and 2
 * to the event bus before closing.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dialog.TwoButtonDialog;
import com.lormevio.accounting.event.UserChargeParam;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Optional;

/**
 * Detail of one record: category, amount, date, account, members and memo, with edit (through
 * AddRecordActivity) and delete. Opened by AccountDetailAdapter/AccountDetailAdapter2,
 * DayListAdapter and the bill-flow adapters.
 */
public class ChargeDetailActivity extends BaseActivity implements View.OnClickListener {

    private static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";
    private static final String EXTRA_EDITABLE = "PARAM_EDITABLE";

    private String chargeId;
    private UserCharge charge;
    private View rootView;

    /**
     * Editable by default; the three-argument form can open the screen read-only.
     */
    public static Intent createIntent(Context context, String chargeId) {
        return createIntent(context, chargeId, true);
    }

    /**
     * The flag travels in the intent and is read in onCreate, defaulting to true when absent.
     */
    public static Intent createIntent(Context context, String chargeId, boolean editable) {
        Intent intent = new Intent(context, ChargeDetailActivity.class);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        intent.putExtra(EXTRA_EDITABLE, editable);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_detail);
        chargeId = getIntent().getStringExtra(EXTRA_CHARGE_ID);
        // Without an id there is nothing to load, so the screen closes before any view is set up.
        if (TextUtils.isEmpty(chargeId)) {
            finish();
            return;
        }
        rootView = findViewById(R.id.rootView);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("记账详情");
        boolean editable = getIntent().getBooleanExtra(EXTRA_EDITABLE, true);
        View edit = ViewCache.findCachedView(rootView, R.id.charge_edit);
        View delete = ViewCache.findCachedView(rootView, R.id.charge_delete);
        // Read-only mode hides both buttons, so neither onClick branch can run.
        edit.setVisibility(editable ? View.VISIBLE : View.GONE);
        delete.setVisibility(editable ? View.VISIBLE : View.GONE);
        edit.setOnClickListener(this);
        delete.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every return, so an edit made in AddRecordActivity shows here.
        if (!TextUtils.isEmpty(chargeId)) loadCharge();
    }

    private void loadCharge() {
        // The DAO wraps the result in Optional, so a missing id arrives as an empty value, not as
        // an error.
        addSubscription(DaoManager2.getInstance().getUserChargeDao().queryChargeById(this, chargeId)
                .compose(JZApp.<Optional<UserCharge>>workerSThreadChange())
                .subscribe(new Consumer<Optional<UserCharge>>() {
                    @Override
                    public void accept(Optional<UserCharge> optional) throws Exception {
                        UserCharge loadedCharge = optional.orNull();
                        // A row with operation type 2 is treated the same as a missing one.
                        if (loadedCharge == null || loadedCharge.getOperationType() == 2) {
                            showToast("该记录已删除");
                            finish();
                            return;
                        }
                        // Kept for fillViews and for the delete event.
                        charge = loadedCharge;
                        fillViews();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("queryChargeById failed->", throwable);
                        showToast("读取数据失败");
                        // A load error also closes the screen, not only a missing record.
                        finish();
                    }
                }));
    }

    private void fillViews() {
        UserBillType billType = charge.getUserBillType();
        JZImageView iconView = ViewCache.findCachedView(rootView, R.id.charge_icon);
        TextView typeView = ViewCache.findCachedView(rootView, R.id.charge_type_name);
        // Without a category, the icon and name keep whatever they showed before.
        if (billType != null) {
            iconView.setImageName(billType.getIcon());
            typeView.setText(billType.getName());
        }
        TextView moneyView = ViewCache.findCachedView(rootView, R.id.charge_money);
        moneyView.setText(AppUtils.formatMoney(charge.getMoney()));
        TextView dateView = ViewCache.findCachedView(rootView, R.id.charge_date);
        dateView.setText(DateUtils.formatDate(charge.getDate()));
        TextView fundView = ViewCache.findCachedView(rootView, R.id.charge_fund);
        // A charge without an account shows an empty account name.
        fundView.setText(charge.getFundAccount() == null ? "" : charge.getFundAccount().getAccountName());
        StringBuilder members = new StringBuilder();
        if (charge.getMemberCharges() != null) {
            for (MemberCharge memberCharge : charge.getMemberCharges()) {
                // Members that are missing or marked with operation type 2 are skipped, and the
                // rest are joined with 、, so members A and B show as A、B.
                if (memberCharge.getMember() == null || memberCharge.getOperationType() == 2) continue;
                if (members.length() > 0) members.append("、");
                members.append(memberCharge.getMember().getName());
            }
        }
        TextView memberView = ViewCache.findCachedView(rootView, R.id.charge_members);
        // With no members, the empty builder clears the line.
        memberView.setText(members);
        TextView memoView = ViewCache.findCachedView(rootView, R.id.charge_memo);
        memoView.setText(charge.getMemo());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.charge_edit:
                // Only the id is passed; the edited values show after returning because onResume
                // reloads the charge.
                startActivity(AddRecordActivity.intentForCharge(this, chargeId));
                break;
            case R.id.charge_delete:
                // Deletion runs only from the positive button.
                new TwoButtonDialog(this).setMessage("确定删除该记录吗？")
                        .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteCharge();
                                dialog.dismiss();
                            }
                        }).setNegativeButton("取消", null).show();
                break;
        }
    }

    private void deleteCharge() {
        addSubscription(DaoManager2.getInstance().getUserChargeDao().deleteChargeById(this, chargeId)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        // Only a positive count means the charge was deleted; 0 keeps the screen
                        // open with a failure toast.
                        if (integer > 0) {
                            showToast("删除成功");
                            // The event carries the charge as last loaded, plus 2, the same value
                            // loadCharge treats as deleted.
                            JZApp.getEBus().post(new UserChargeParam(charge, 2));
                            JZApp.doDelaySync();
                            finish();
                        } else {
                            showToast("删除失败！");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Errors show the same toast as a zero count and keep the screen open.
                        logger.d("deleteChargeRecordById failed->", throwable);
                        showToast("删除失败！");
                    }
                }));
    }
}
