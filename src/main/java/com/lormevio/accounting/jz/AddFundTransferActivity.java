/*
 * Lets the user pick a source and a target fund account, a day, an amount, an optional fee and a
 * memo. It then saves the transfer as two or three linked charges in one DAO call. Both account
 * pickers share one FundAccountDialog, and the isAccountOut flag set on the tap decides which side
 * the callback fills. The list of past transfers loads at start and reloads whenever a
 * TransferChangedEvent arrives on the app event bus, including the one this screen posts after
 * saving. All database work runs off the main thread through workerSThreadChange and is tied to
 * the activity through addSubscription.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundTransferRecordAdapter;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.data.FundTransferMergeData;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.event.TransferChangedEvent;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.ClearEditText;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.EventTracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Moves money from one fund account to another (with an optional fee taken from the source
 * account), and lists the earlier transfers below; a record opens FundTransferDetailActivity.
 * The charges are built as TransferCycleStore builds them: bill "4" out, "3" in, "29" fee, type 5,
 * one shared type id.
 */
public class AddFundTransferActivity extends BaseActivity implements View.OnClickListener,
        DatePickerDialog.DateSetListener, FundAccountDialog.FundAccountSelectListener {

    private View rootView;
    private FundAccountDialog accountPicker;
    private DatePickerDialog datePicker;
    /**
     * onClick sets this before the shared picker opens, and onAccountSelected reads it; true means
     * the chosen account becomes the source.
     */
    private boolean isAccountOut;
    /**
     * Both stay null until picked; saveTransfer refuses to save while either is null or both have
     * the same fund id.
     */
    private FundAccount outAccount;
    private FundAccount inAccount;
    /**
     * Starts as the current moment, including its time of day; once a day is picked, it holds
     * midnight of that day. Every charge of a saved transfer takes this date.
     */
    private Date transferDate = new Date();
    private FundTransferRecordAdapter recordAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_fund_transfer);
        rootView = findViewById(R.id.container);
        Toolbar toolbar = ViewCache.findCachedView(rootView, R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("转账");
        accountPicker = new FundAccountDialog(asContext(), this);
        ViewCache.findCachedView(rootView, R.id.account_out_container).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.account_in_container).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.transfer_date).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.transfer_save).setOnClickListener(this);
        TextView dateView = ViewCache.findCachedView(rootView, R.id.transfer_date);
        dateView.setText(DateUtils.formatDate(transferDate));
        RecyclerView records = ViewCache.findCachedView(rootView, R.id.transfer_records);
        records.setLayoutManager(new LinearLayoutManager(this));
        recordAdapter = new FundTransferRecordAdapter(this);
        records.setAdapter(recordAdapter);
        loadFundAccounts();
        loadRecords();
        // Any TransferChangedEvent reloads the record list, whoever posted it; other event types
        // on the bus are ignored.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if (o instanceof TransferChangedEvent) loadRecords();
            }
        }));
    }

    private void loadFundAccounts() {
        // Only the current user's visible accounts are offered.
        addSubscription(DaoManager2.getInstance().getFundAccountDao().listVisibleAccounts(getApplicationContext(), JZApp.getCurrentUser().getUserId())
                .compose(JZApp.<List<FundAccount>>workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> list) {
                        accountPicker.setAccounts(list, null);
                        accountPicker.selectPosition(-1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        showToast("读取数据失败!");
                        logger.d("loadFundAccount failed->", throwable);
                    }
                }));
    }

    private void loadRecords() {
        // Each element is read as out, in and fee charge at indices 0, 1 and 2, so every array
        // must have at least three slots.
        addSubscription(DaoManager2.getInstance().getTransferCycleDao().loadChargePairs(this, JZApp.getCurrentUser().getUserId())
                .map(new Function<List<UserCharge[]>, List<FundTransferMergeData>>() {
                    @Override
                    public List<FundTransferMergeData> apply(List<UserCharge[]> pairs) {
                        List<FundTransferMergeData> list = new ArrayList<>();
                        for (UserCharge[] pair : pairs) {
                            list.add(new FundTransferMergeData(pair[0], pair[1], pair[2]));
                        }
                        return list;
                    }
                })
                .compose(JZApp.<List<FundTransferMergeData>>workerSThreadChange())
                .subscribe(new Consumer<List<FundTransferMergeData>>() {
                    @Override
                    public void accept(List<FundTransferMergeData> list) {
                        recordAdapter.setRecords(list);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // A failed load only logs, and the list keeps whatever it showed before.
                        logger.d("loadTransferRecords failed->", throwable);
                    }
                }));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.account_out_container:
                isAccountOut = true;
                // Hands the picker the account already chosen for this side, which is null before
                // the first pick.
                accountPicker.selectAccount(outAccount);
                accountPicker.show();
                break;
            case R.id.account_in_container:
                isAccountOut = false;
                accountPicker.selectAccount(inAccount);
                accountPicker.show();
                break;
            case R.id.transfer_date:
                // The date dialog is built once and reused; only its date is reset on each open.
                if (datePicker == null) {
                    datePicker = new DatePickerDialog(this, this);
                    datePicker.setTitle("转账日期");
                }
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(transferDate);
                datePicker.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), false);
                datePicker.show();
                break;
            case R.id.transfer_save:
                EventTracker.onEvent(JZApp.getAppContext(), "fund_transform_add", "添加转账记录");
                saveTransfer();
                break;
        }
    }

    @Override
    public void onAccountSelected(FundAccount account) {
        // A null pick changes nothing, so the previous account and its labels stay.
        if (account == null) return;
        TextView nameView;
        JZImageView iconView;
        if (isAccountOut) {
            outAccount = account;
            nameView = ViewCache.findCachedView(rootView, R.id.account_out_name);
            iconView = ViewCache.findCachedView(rootView, R.id.account_out_icon);
        } else {
            inAccount = account;
            nameView = ViewCache.findCachedView(rootView, R.id.account_in_name);
            iconView = ViewCache.findCachedView(rootView, R.id.account_in_icon);
        }
        nameView.setText(account.getAccountName());
        iconView.setImageName(account.getIcon());
    }

    @Override
    public void onDateSelected(int year, int month, int day) {
        // The day is set after truncation, so the result is midnight of the chosen day, compared
        // with midnight today. Picking today passes. Picking tomorrow gives 00:00 tomorrow, which
        // is after 00:00 today, so it is refused.
        Calendar calendar = Calendar.getInstance();
        DateUtils.truncateToDay(calendar);
        calendar.set(year, month, day);
        Calendar now = Calendar.getInstance();
        DateUtils.truncateToDay(now);
        if (calendar.getTime().after(now.getTime())) {
            showToast("转账日期不可大于当前时间");
            return;
        }
        transferDate = calendar.getTime();
        TextView dateView = ViewCache.findCachedView(rootView, R.id.transfer_date);
        dateView.setText(DateUtils.formatDate(transferDate));
    }

    private void saveTransfer() {
        ClearEditText moneyEdit = ViewCache.findCachedView(rootView, R.id.transfer_money);
        ClearEditText feeEdit = ViewCache.findCachedView(rootView, R.id.transfer_fee_money);
        ClearEditText memoEdit = ViewCache.findCachedView(rootView, R.id.transfer_memo);
        // The checks run in this order and stop at the first failure, each with its own toast.
        if (outAccount == null || inAccount == null) {
            showToast("请选择转出和转入账户");
            return;
        }
        if (TextUtils.equals(outAccount.getFundId(), inAccount.getFundId())) {
            showToast("转出和转入账户不能相同");
            return;
        }
        double money;
        double fee;
        try {
            String moneyText = moneyEdit.getText().toString().trim();
            // A blank amount counts as 0 and is refused below; text that Double.valueOf can't
            // parse lands in the catch.
            money = TextUtils.isEmpty(moneyText) ? 0.0 : Double.valueOf(moneyText);
            fee = feeEdit.length() == 0 ? 0.0 : Double.valueOf(feeEdit.getText().toString());
        } catch (NumberFormatException e) {
            showToast("请输入有效金额");
            return;
        }
        if (money == 0.0) {
            showToast("请输入有效金额");
            return;
        }
        // Since fee defaults to 0, this also rejects negative amounts: money -3 with no fee gives
        // -3 <= 0. Money 5 with fee 5 is refused, while money 100 with fee 5 passes.
        if (money <= fee) {
            showToast("转账金额不可少于手续费金额！");
            return;
        }
        String userId = JZApp.getCurrentUser().getUserId();
        String memo = memoEdit.getText().toString();
        // typeId is shared by all charges of this transfer and links them. idPrefix builds the
        // charge ids: prefix P gives P_4 for the outgoing charge, P_3 for the incoming one and
        // P_29 for the fee.
        String typeId = UUID.randomUUID().toString();
        String idPrefix = UUID.randomUUID().toString();
        UserCharge out = buildCharge(idPrefix + "_4", userId, outAccount, "4", money, typeId, memo);
        UserCharge in = buildCharge(idPrefix + "_3", userId, inAccount, "3", money, typeId, memo);
        // A fee of 0 or less creates no fee charge, and null is passed in its place; a positive
        // fee is charged to the source account.
        UserCharge feeCharge = fee > 0 ? buildCharge(idPrefix + "_29", userId, outAccount, "29", fee, typeId, memo) : null;
        addSubscription(DaoManager2.getInstance().getTransferCycleDao().insertChargeTriple(this, out, in, feeCharge)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) {
                        // Only a positive count is success; 0 shows the same failure toast as an
                        // error.
                        if (integer > 0) {
                            showToast("转账成功");
                            // Posting before finish also reloads this screen's own list through
                            // the subscription made in onCreate.
                            JZApp.getEBus().post(new TransferChangedEvent());
                            JZApp.doDelaySync();
                            finish();
                        } else {
                            showToast("转账失败");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        showToast("转账失败");
                        logger.d("addTransferCharge failed->", throwable);
                    }
                }));
    }

    /**
     * Builds one charge of type 5 with the given bill id. The date is read from transferDate at
     * call time, so all charges of one save share it.
     */
    private UserCharge buildCharge(String chargeId, String userId, FundAccount account, String billId,
                                   double money, String typeId, String memo) {
        UserCharge charge = new UserCharge(chargeId);
        charge.setUserId(userId);
        charge.setFundAccount(account);
        charge.setBillId(billId);
        charge.setMoney(money);
        charge.setType(5);
        charge.setTypeId(typeId);
        charge.setMemo(memo);
        charge.setDate(transferDate);
        return charge;
    }
}
