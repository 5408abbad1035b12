/*
 * Lets the user pick a default fund account for the category of a charge being recorded, and
 * stores that binding. onCreate takes the category from the charge in the intent and then starts
 * two independent loads on the worker thread: the book's bindings, to find the one to edit, and
 * the visible fund accounts, to fill the picker dialog. Picking an account updates the in-memory
 * binding, creating one if none was found, and refreshes the label. save writes the binding, posts
 * a FundSetupEvent, schedules a sync and closes the screen. fundBillType is the state shared by
 * these steps, and the two loads may finish in either order.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.FundBillType;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.event.FundSetupEvent;
import com.lormevio.accounting.service.DaoManager2;

import java.util.List;
import java.util.UUID;

/**
 * Sets the default fund account of the record's category (opened from the account picker of
 * AddRecordActivity). The binding is a FundBillType of the current book; AddRecordActivity applies
 * it on the FundSetupEvent posted after saving.
 */
public class SetupFundBillTypeActivity extends BaseActivity implements View.OnClickListener,
        FundAccountDialog.FundAccountSelectListener {

    private static final String EXTRA_CHARGE = "PARAM_CHARGE";
    private static final String EXTRA_FUND_BILL_TYPE_ID = "PARAM_FUND_BILL_TYPE_ID";

    /**
     * The charge's category; after onCreate gets past its early return, this is never null.
     */
    private UserBillType billType;
    /**
     * The binding being edited; it stays null until the load finds one or the user picks an
     * account.
     */
    private FundBillType fundBillType;
    private FundAccountDialog fundDialog;

    public static Intent getStartIntent(Context context, UserCharge charge, @Nullable String fundBillTypeId) {
        Intent intent = new Intent(context, SetupFundBillTypeActivity.class);
        intent.putExtra(EXTRA_CHARGE, charge);
        intent.putExtra(EXTRA_FUND_BILL_TYPE_ID, fundBillTypeId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_fund_bill_type);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("默认账户");
        UserCharge charge = getIntent().getParcelableExtra(EXTRA_CHARGE);
        // With no charge, or a charge without a category, there is nothing to bind to, so the
        // screen closes before any view or load is set up.
        billType = charge == null ? null : charge.getUserBillType();
        if (billType == null) {
            showToast("请先选择类别");
            finish();
            return;
        }
        ((TextView) findViewById(R.id.fund_bill_type_name)).setText(billType.getName());
        // May be null; the binding is then matched by category id instead of by its own id.
        final String fundBillTypeId = getIntent().getStringExtra(EXTRA_FUND_BILL_TYPE_ID);
        fundDialog = new FundAccountDialog(this, this);
        findViewById(R.id.fund_bill_type_account).setOnClickListener(this);
        findViewById(R.id.fund_bill_type_save).setOnClickListener(this);
        final String userId = JZApp.getCurrentUserId();
        DaoManager2 daoManager = DaoManager2.getInstance();
        // The binding is the one named by the caller, or else this category's binding in its book.
        addSubscription(daoManager.getFundBillTypeDao().listBillTypes(this, userId, billType.getBooksId())
                .compose(JZApp.<List<FundBillType>>workerSThreadChange())
                .subscribe(new Consumer<List<FundBillType>>() {
                    @Override
                    public void accept(List<FundBillType> list) throws Exception {
                        for (FundBillType item : list) {
                            // The loop has no break, so when several rows match, the last one in
                            // the list wins.
                            if (fundBillTypeId != null ? fundBillTypeId.equals(item.getFbId())
                                    : billType.getBillId().equals(item.getBillId())) fundBillType = item;
                        }
                        refreshViews();
                    }
                }, errorConsumer("load fund bill types")));
        addSubscription(daoManager.getFundAccountDao().listVisibleAccounts(this, userId)
                .compose(JZApp.<List<FundAccount>>workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> accounts) throws Exception {
                        fundDialog.setAccounts(accounts, null);
                    }
                }, errorConsumer("load fund accounts")));
        // Shows the placeholder label until the binding load returns.
        refreshViews();
    }

    /**
     * One error handler for both loads; the label tells the log which load failed.
     */
    private Consumer<Throwable> errorConsumer(final String what) {
        return new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                logger.d(what + " failed->", throwable);
                showToast("读取数据失败");
            }
        };
    }

    private void refreshViews() {
        FundAccount account = fundBillType == null ? null : fundBillType.getFundAccount();
        ((TextView) findViewById(R.id.fund_bill_type_account)).setText(account == null ? "选择账户" : account.getAccountName());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fund_bill_type_account) {
            fundDialog.show();
        } else if (v.getId() == R.id.fund_bill_type_save) {
            save();
        }
    }

    @Override
    public void onAccountSelected(FundAccount account) {
        // A null pick leaves the binding and the label as they were.
        if (account == null) return;
        if (fundBillType == null) {
            // With no stored binding, a new one gets a random UUID id, this user, the category's
            // book and category, and operation type 0; an existing binding is marked 1 instead.
            fundBillType = new FundBillType(UUID.randomUUID().toString());
            fundBillType.setUserId(JZApp.getCurrentUserId());
            fundBillType.setBooksId(billType.getBooksId());
            fundBillType.setBillId(billType.getBillId());
            fundBillType.setOperationType(0);
        } else {
            fundBillType.setOperationType(1);
        }
        fundBillType.setFundAccount(account);
        refreshViews();
    }

    private void save() {
        // This also blocks saving when nothing has been picked, since a new binding is only
        // created by a pick.
        if (fundBillType == null || fundBillType.getFundAccount() == null) {
            showToast("请选择账户");
            return;
        }
        // The category id and 0 are passed to the DAO as given; a count above zero counts as
        // success, and zero or less shows the failure toast and keeps the screen open.
        addSubscription(DaoManager2.getInstance().getFundBillTypeDao()
                .updateBillType(this, fundBillType, billType.getBillId(), 0)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer result) throws Exception {
                        if (result > 0) {
                            // Posted before finish so that AddRecordActivity can apply the binding
                            // by its fbId; doDelaySync then groups this write with others into one
                            // later sync.
                            JZApp.getEBus().post(new FundSetupEvent(1, fundBillType.getFbId()));
                            JZApp.doDelaySync();
                            finish();
                        } else {
                            showToast("保存失败");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("save fund bill type failed->", throwable);
                        showToast("保存失败");
                    }
                }));
    }
}
