/*
 * Shows one fund transfer, made of an outgoing charge, an incoming charge and an optional fee
 * charge, and lets the user edit it or delete it. The transfer either arrives as a parcelable
 * extra or is loaded by charge id. After that the views are built and filled, and the visible
 * accounts are loaded into the picker. Edits to accounts, date, amount, fee and memo go straight
 * into the shared transferData object. The balance field is written by loadBalance and read by
 * updateFeeHint. Saving validates the input, builds or updates the fee charge, checks that both
 * accounts still exist and then writes through the transfer DAO; deleting goes through a
 * confirmation dialog and the same DAO call.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.data.FundTransferMergeData;
import com.lormevio.accounting.dialog.CodeVerifyDialog;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.event.TransferChangedEvent;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.FundAccountDao;
import com.lormevio.accounting.ui.ClearEditText;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Optional;
import com.g.a.SkinManager;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own click listener, date-picker listener and account-picker listener, so every
 * dialog callback lands back on this instance and changes transferData in place.
 */
public class FundTransferDetailActivity extends BaseActivity implements View.OnClickListener, DatePickerDialog.DateSetListener, FundAccountDialog.FundAccountSelectListener {

    /**
     * Extra key for a parcelable FundTransferMergeData; it is package-visible, while the charge-id
     * key below is private.
     */
    static final String EXTRA_FUND_TRANSFER = "PARAM_FUND_TRANSFER";
    /**
     * The transfer being edited; it stays null until the extra is read or the charge lookup
     * completes, and save and delete do nothing while it is null.
     */
    private FundTransferMergeData transferData;
    private View rootView;
    /**
     * Set only by the two account-container clicks, so onAccountSelected ignores any selection
     * that was not started by opening the picker from one of them.
     */
    private boolean pickingAccount;
    /**
     * Tells onAccountSelected which side the chosen account belongs to; it must be set before the
     * picker is shown.
     */
    private boolean isAccountOut;
    private FundAccountDialog accountPicker;
    private DatePickerDialog datePicker;
    private static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";
    /**
     * Balance of the chosen outgoing account as summed by loadBalance; it stays 0.0 until a source
     * account is picked, and updateFeeHint compares against it.
     */
    private double balance;

    /**
     * Builds the launch intent for a transfer already held in memory, so onCreate can show it
     * without a database query.
     */
    public static Intent newIntent(Context context, FundTransferMergeData data) {
        Intent intent = new Intent(context, FundTransferDetailActivity.class);
        intent.putExtra(EXTRA_FUND_TRANSFER, data);
        return intent;
    }

    /**
     * Builds the launch intent when only a charge id is known; onCreate then loads the transfer
     * before any view is set up.
     */
    public static Intent newIntentForChargeId(Context context, String chargeId) {
        final Intent intent = new Intent(context, FundTransferDetailActivity.class);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        return intent;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_transfer_detail);
        // The parcelable extra wins: the charge-id extra is read only when no transfer object was
        // passed.
        transferData = (FundTransferMergeData) getIntent().getParcelableExtra(EXTRA_FUND_TRANSFER);
        if (transferData == null) {
            String chargeId = getIntent().getStringExtra(EXTRA_CHARGE_ID);
            if (TextUtils.isEmpty(chargeId)) {
                // With neither extra present there is nothing to show, so the activity closes
                // before any view or subscription is set up.
                finish();
                return;
            }
            // Views are not initialised on this path until the query returns, so a failed lookup
            // leaves the layout unfilled.
            loadTransfer(chargeId);
        } else {
            showTransfer();
        }
    }

    /**
     * Order matters: initViews creates the account picker and sets the listeners, fillViews needs
     * the cached views, and loadFundAccounts fills the picker that initViews created.
     */
    private void showTransfer() {
        initViews();
        fillViews();
        loadFundAccounts();
    }

    /**
     * Queries the charge array for the id, wraps its first three elements as out, in and fee
     * charges, and shows them once the result arrives.
     */
    private void loadTransfer(@NonNull final String chargeId) {
        addSubscription(DaoManager2.getInstance().getUserChargeDao()
                .queryChargeArray(this, chargeId)
                .map(new Function<UserCharge[], FundTransferMergeData>() {

                    @Override
                    public FundTransferMergeData apply(UserCharge[] userCharges) throws Exception {
                        // Expects at least three elements; with fewer, the index access throws
                        // inside map, and the error consumer below shows the not-found toast.
                        return new FundTransferMergeData(userCharges[0], userCharges[1], userCharges[2]);
                    }
                })
                .compose(JZApp.<FundTransferMergeData>workerSThreadChange())
                .subscribe(new Consumer<FundTransferMergeData>() {

                    @Override
                    public void accept(FundTransferMergeData data) throws Exception {
                        transferData = data;
                        showTransfer();
                    }
                }, new Consumer<Throwable>() {

                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("未找到该转账记录！");
                        logger.d("loadTransformData failed!", throwable);
                    }
                }));
    }

    /**
     * Wires the toolbar, creates the account picker, adds input limits to the three edit fields
     * and registers this activity as click listener for the five controls.
     */
    private void initViews() {
        rootView = findViewById(R.id.container);
        final Toolbar toolbar = ViewCache.findCachedView(rootView, R.id.toolbar);
        setSupportActionBar(toolbar);
        if (isStatusBarTintEnabled()) {
            // When status-bar tinting is on, the toolbar is padded by the status-bar height so its
            // content is not drawn under the bar.
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }

        accountPicker = new FundAccountDialog(asContext(), this);

        final ClearEditText moneyEdit = ViewCache.findCachedView(rootView, R.id.transfer_money);
        final ClearEditText feeEdit = ViewCache.findCachedView(rootView, R.id.transfer_fee_money);
        final ClearEditText memoEdit = ViewCache.findCachedView(rootView, R.id.transfer_memo);

        moneyEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Keeps the amount to at most two decimal places while typing; the fee field below
                // uses the same rule.
                AppUtils.limitDecimalInput(moneyEdit, charSequence, 2);
            }

            @Override public void afterTextChanged(Editable editable) {
                // Recomputes the fee hint after every amount edit; the fee watcher does the same,
                // so the hint follows both fields.
                updateFeeHint();
            }
        });

        feeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                AppUtils.limitDecimalInput(feeEdit, charSequence, 2);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateFeeHint();
            }
        });

        memoEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Caps the memo at 15 characters. Writing the cut text back calls this method
                // again with exactly 15 characters, which fails the check, so there is no loop.
                if (charSequence.length() > 15) {
                    CharSequence subSequence = charSequence.subSequence(0, 15);
                    memoEdit.setText(subSequence);
                    memoEdit.setSelection(subSequence.length());
                    showToast("不能超过15个字哦");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        ViewCache.findCachedView(rootView, R.id.delete).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.account_out_container).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.account_in_container).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.transfer_date).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.transfer_save).setOnClickListener(this);
    }

    /**
     * Copies the transfer into the views. Amount, memo and date come from the outgoing charge
     * only, since both sides carry the same values after a save.
     */
    private void fillViews() {
        if (transferData == null) {
            return;
        }
        UserCharge outCharge = transferData.getOutCharge();
        UserCharge inCharge = transferData.getInCharge();
        UserCharge feeCharge = transferData.getFeeCharge();

        double money = outCharge.getMoney();
        ClearEditText moneyEdit = ViewCache.findCachedView(rootView, R.id.transfer_money);
        ClearEditText feeEdit = ViewCache.findCachedView(rootView, R.id.transfer_fee_money);
        TextView memoEdit = ViewCache.findCachedView(rootView, R.id.transfer_memo);
        TextView textDate = ViewCache.findCachedView(rootView, R.id.transfer_date);
        // Setting the amount fires the amount watcher, so updateFeeHint runs here while balance is
        // still 0.0.
        moneyEdit.setText(AppUtils.formatMoney(money));
        moneyEdit.setSelection(moneyEdit.length());
        // A transfer without a fee charge shows an empty fee field, which saveTransfer later reads
        // as a fee of 0.0.
        feeEdit.setText(feeCharge == null ? "" : AppUtils.formatMoney(feeCharge.getMoney()));
        memoEdit.setText(outCharge.getMemo());
        textDate.setText(DateUtils.formatDate(outCharge.getDate()));

        final JZImageView outIconView = ViewCache.findCachedView(rootView, R.id.account_out_icon);
        final TextView outNameView = ViewCache.findCachedView(rootView, R.id.account_out_name);
        final JZImageView inIconView = ViewCache.findCachedView(rootView, R.id.account_in_icon);
        final TextView inNameView = ViewCache.findCachedView(rootView, R.id.account_in_name);

        loadAccountIcon(outCharge.getFundAccount().getIcon(), outIconView);
        loadAccountIcon(inCharge.getFundAccount().getIcon(), inIconView);
        outNameView.setText(outCharge.getFundAccount().getAccountName());
        inNameView.setText(inCharge.getFundAccount().getAccountName());
    }

    /**
     * When the skin manager reports a skin applied, the icon is drawn through an image state
     * tinted with the skin's secondary text color; otherwise it is set by name alone.
     */
    private void loadAccountIcon(String icon, final JZImageView target) {
        if (SkinManager.getInstance().isSkinApplied()) {
            JZImageView.ImageStateBuilder builder = new JZImageView.ImageStateBuilder()
                    .name(icon)
                    .color(AppUtils.getThemeColor(this, R.color.skin_color_text_second));
            target.setImageState(builder);
        } else {
            target.setImageName(icon);
        }
    }

    /**
     * Loads the current user's visible accounts into the picker. selectPosition(-1) leaves no row
     * selected until showAccountPicker preselects the side being edited.
     */
    private void loadFundAccounts() {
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

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.delete:
                confirmDelete();
                break;
            case R.id.account_out_container:
                // Both flags are set before the picker opens, because onAccountSelected reads them
                // to decide which charge and which views to update.
                isAccountOut = true;
                pickingAccount = true;
                showAccountPicker(true);
                break;
            case R.id.account_in_container:
                isAccountOut = false;
                pickingAccount = true;
                showAccountPicker(false);
                break;
            case R.id.transfer_date:
                showDatePicker();
                break;
            case R.id.transfer_save:
                EventTracker.onEvent(JZApp.getAppContext(), "fund_transform_edit", "编辑转账记录");
                saveTransfer();
                break;
        }
    }

    /**
     * Preselects the account currently on the chosen side so the dialog opens on it.
     */
    private void showAccountPicker(boolean isOut) {
        if (isOut) {
            accountPicker.selectAccount(transferData.getOutCharge().getFundAccount());
        } else {
            accountPicker.selectAccount(transferData.getInCharge().getFundAccount());
        }
        accountPicker.show();
    }

    private void showDatePicker() {
        // The date dialog is created once and reused for later clicks.
        if (datePicker == null) {
            datePicker = new DatePickerDialog(this, this);
            datePicker.setTitle("转账日期");
        }
        if (transferData.getOutCharge().getDate() != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(transferData.getOutCharge().getDate());
            // Calendar.MONTH is zero-based and is passed on unchanged; onDateSelected hands the
            // same value back to Calendar.set, so the two sides match.
            datePicker.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), false);
        }
        datePicker.show();
    }


    /**
     * Checks the amount and fee, copies amount and memo to both charges, then updates, removes or
     * creates the fee charge before the account check in validateAndSave.
     */
    private void saveTransfer() {
        if (transferData == null) {
            return;
        }
        ClearEditText moneyEdit = ViewCache.findCachedView(rootView, R.id.transfer_money);
        ClearEditText feeEdit = ViewCache.findCachedView(rootView, R.id.transfer_fee_money);
        ClearEditText memoEdit = ViewCache.findCachedView(rootView, R.id.transfer_memo);
        String moneyText = moneyEdit.getText().toString().trim();
        // Rejects an empty amount or one equal to zero; for example "0.00" parses to 0.0 and shows
        // the valid-amount toast.
        if (TextUtils.isEmpty(moneyText) || Double.valueOf(moneyText) == 0.0) {
            showToast("请输入有效金额");
            return;
        }
        double fee;
        if (feeEdit.length() == 0) {
            fee = 0.0;
        } else {
            fee = Double.valueOf(feeEdit.getText().toString());
        }
        double money = Double.valueOf(moneyText);
        // The amount must be strictly greater than the fee: amount 100 with fee 5 passes, while
        // amount 5 with fee 5 is rejected.
        if (money <= fee) {
            showToast("转账金额不可少于手续费金额！");
            return;
        }
        transferData.getOutCharge().setMemo(memoEdit.getText().toString());
        transferData.getInCharge().setMemo(memoEdit.getText().toString());
        transferData.getOutCharge().setMoney(money);
        transferData.getInCharge().setMoney(money);
        if (transferData.getFeeCharge() != null) {
            if (fee == 0.0) {
                // A fee cleared to zero drops the existing fee charge, so the DAO receives null
                // for it.
                transferData.setFeeCharge(null);
            } else {
                // The fee is always charged to the outgoing account, which may have changed in the
                // picker since the transfer was loaded.
                transferData.getFeeCharge().setFundAccount(transferData.getOutCharge().getFundAccount());
                transferData.getFeeCharge().setMoney(fee);
                transferData.getFeeCharge().setOperationType(1);
            }
        } else {
            UserCharge inCharge = transferData.getInCharge();
            String chargeId = inCharge.getChargeId();
            // The new fee charge id is the incoming id with its last underscore segment replaced:
            // "abc_12" becomes "abc_29", and an id with no underscore such as "abc" becomes
            // "abc_29".
            int separatorIndex = chargeId.lastIndexOf("_");
            if (separatorIndex != -1) {
                chargeId = chargeId.substring(0, separatorIndex) + "_29";
            } else {
                chargeId = chargeId + "_29";
            }
            Date date = new Date();
            UserCharge feeCharge = new UserCharge(chargeId);
            feeCharge.setMoney(fee);
            feeCharge.setUserId(inCharge.getUserId());
            feeCharge.setFundAccount(transferData.getOutCharge().getFundAccount());
            feeCharge.setBillId("29");
            feeCharge.setType(5);
            feeCharge.setTypeId(inCharge.getTypeId());
            feeCharge.setMemo(inCharge.getMemo());
            feeCharge.setDate(inCharge.getDate());
            // Type id, memo, user and date are copied from the incoming charge and the client add
            // date from the outgoing one, while detail and update time are set to now.
            feeCharge.setClientAddDate(transferData.getOutCharge().getClientAddDate());
            feeCharge.setOperationType(1);
            feeCharge.setDetailTime(DateUtils.getTimeFormat().format(date));
            feeCharge.setUpdateTime(date);
            transferData.setFeeCharge(feeCharge);
        }
        if (transferData.getFeeCharge() != null) {
            // onDateSelected updates only the outgoing and incoming charges, so the fee charge
            // takes its date from the outgoing charge here.
            transferData.getFeeCharge().setDate(transferData.getOutCharge().getDate());
        }
        validateAndSave(true);
    }

    /**
     * Looks up both accounts by fund id and proceeds with the modification only when both still
     * exist. If the outgoing account is gone, it alone is reported, even when the incoming one is
     * gone too.
     */
    private void validateAndSave(final boolean isModify) {
        final String userId = JZApp.getCurrentUser().getUserId();
        final FundAccount fundOut = transferData.getOutCharge().getFundAccount();
        final FundAccount fundIn = transferData.getInCharge().getFundAccount();
        final FundAccountDao accountDao = DaoManager2.getInstance().getFundAccountDao();
        addSubscription(accountDao
                .findAccount(this, userId, fundOut.getFundId())
                .zipWith(accountDao.findAccount(this, userId, fundIn.getFundId()), new BiFunction<Optional<FundAccount>, Optional<FundAccount>, android.support.v4.util.Pair<FundAccount, FundAccount>>() {
                    @Override
                    public android.support.v4.util.Pair<FundAccount, FundAccount> apply(Optional<FundAccount> optionalOut, Optional<FundAccount> optionalIn) {
                        // orNull turns a missing account into null, which the checks below read as
                        // deleted.
                        return android.support.v4.util.Pair.create(optionalOut.orNull(), optionalIn.orNull());
                    }
                })
                .subscribe(new Consumer<android.support.v4.util.Pair<FundAccount, FundAccount>>() {
                    @Override
                    public void accept(android.support.v4.util.Pair<FundAccount, FundAccount> pair) {
                        if (pair.first == null) {
                            showToast(fundOut.getAccountName() + "账户已删除，请重新选择账户");
                        } else if (pair.second == null) {
                            showToast(fundIn.getAccountName() + "账户已删除，请重新选择账户");
                        } else {
                            modifyOrDeleteCharge(true);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("getFundAccountById failed->", throwable);
                        showToast("账户不存在");
                    }
                }));
    }

    /**
     * One DAO call handles both save and delete, selected by isModify. A result above zero means
     * rows were affected, so the event is posted and the screen closes; a result of zero gives no
     * toast and the screen stays open.
     */
    private void modifyOrDeleteCharge(final boolean isModify) {
        addSubscription(DaoManager2.getInstance().getTransferCycleDao().modifyOrDeleteTransferCharge(this, transferData.getOutCharge(), transferData.getInCharge(), transferData.getFeeCharge(), isModify)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) {
                        if (integer > 0) {
                            showToast(isModify ? "修改成功" : "删除成功");
                            // Posts the change event before finishing so subscribers can refresh
                            // their data.
                            JZApp.getEBus().post(new TransferChangedEvent());
                            finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        showToast(isModify ? "修改失败" : "删除失败");
                        logger.d("modifyOrDeleteTransferCharge failed->", throwable);
                    }
                }));
    }

    /**
     * Deletes only after the user confirms in the verification dialog; pressing its delete button
     * runs the delete through the shared modify-or-delete path.
     */
    private void confirmDelete() {
        if (transferData == null) {
            return;
        }
        new CodeVerifyDialog(this).setDeleteButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modifyOrDeleteCharge(false);
            }
        }).show();
    }

    /**
     * Applies the chosen account to whichever side isAccountOut names, updates that side's name
     * and icon, and loads the balance only for the outgoing side.
     */
    @Override
    public void onAccountSelected(FundAccount account) {
        if (account == null || !pickingAccount) {
            return;
        }
        TextView textView;
        JZImageView iconView;
        if (isAccountOut) {
            textView = ViewCache.findCachedView(rootView, R.id.account_out_name);
            iconView = ViewCache.findCachedView(rootView, R.id.account_out_icon);
            transferData.getOutCharge().setFundAccount(account);
            // The balance is loaded only for the source account, since the amount and the fee are
            // taken out of it.
            loadBalance(account);
        } else {
            textView = ViewCache.findCachedView(rootView, R.id.account_in_name);
            iconView = ViewCache.findCachedView(rootView, R.id.account_in_icon);
            transferData.getInCharge().setFundAccount(account);
        }
        textView.setText(account.getAccountName());
        String icon = account.getIcon();
        if (SkinManager.getInstance().isSkinApplied()) {
            JZImageView.ImageStateBuilder imageIconStateBuilder = new JZImageView.ImageStateBuilder()
                    .name(icon)
                    .color(AppUtils.getThemeColor(this, R.color.skin_color_text_second));
            iconView.setImageState(imageIconStateBuilder);
        } else {
            iconView.setImageName(icon);
        }
    }

    /**
     * Sums the chosen account's records for the transfer's user and stores the total in balance. A
     * positive total shows the balance label and an all-in button; a zero or negative total hides
     * both.
     */
    private void loadBalance(FundAccount fundAccount) {
        final TextView fundLeftMoney = ViewCache.findCachedView(rootView, R.id.fund_left_money);
        final TextView allIn = ViewCache.findCachedView(rootView, R.id.fund_left_money_all_in);
        String userId = transferData.getOutCharge().getUserId();
        final String fundId = fundAccount.getFundId();
        final EditText amountEdit = ViewCache.findCachedView(rootView, R.id.transfer_money);
        addSubscription(DaoManager2.getInstance()
                .getReportQueryDao()
                .sumByKey(this, userId, fundId)
                .compose(JZApp.<Double>workerSThreadChange())
                .subscribe(new Consumer<Double>() {
                    @Override
                    public void accept(Double aDouble) throws Exception {
                        balance = aDouble;
                        if (aDouble <= 0) {
                            fundLeftMoney.setVisibility(View.GONE);
                            allIn.setVisibility(View.GONE);
                        } else {
                            // The label uses the format with separators, while the all-in button
                            // uses the plain format so the text it puts in the amount field can
                            // still be parsed as a double.
                            final String moneyStr = AppUtils.formatMoneyWithSeparator(aDouble);
                            final String allInMoneyStr = AppUtils.formatMoney(aDouble);
                            fundLeftMoney.setText("余额" + moneyStr + "元");
                            fundLeftMoney.setVisibility(View.VISIBLE);
                            allIn.setVisibility(View.VISIBLE);
                            // The listener is replaced on each load, so the all-in button always
                            // fills in the latest balance.
                            allIn.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    amountEdit.setText(allInMoneyStr);
                                }
                            });
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("loadBalance failed->", throwable);
                    }
                }));
    }

    /**
     * Shows or hides the fee hint from the amount, the fee and the stored balance; a field that
     * cannot be parsed leaves the hint as it was.
     */
    private void updateFeeHint() {
        final EditText amountEdit = ViewCache.findCachedView(rootView, R.id.transfer_money);
        final EditText feeEdit = ViewCache.findCachedView(rootView, R.id.transfer_fee_money);
        final TextView destHint = ViewCache.findCachedView(rootView, R.id.fund_transfer_dest_get);
        double amount = 0.0;
        double fee = 0.0;
        try {
            if (amountEdit.length() > 0) {
                amount = Double.valueOf(amountEdit.getText().toString());
            }
            if (feeEdit.length() > 0) {
                fee = Double.valueOf(feeEdit.getText().toString());
            }
        } catch (Exception ignore) {
            return;
        }
        // The hint is hidden only when there is no fee and either the balance is negative or it
        // covers the total. Balance 100 with amount 80 and no fee hides it; with balance still 0.0
        // and amount 50, neither test holds, so it shows.
        if (feeEdit.length() <= 0 && (balance < 0 || (balance - amount - fee) >= 0)) {
            destHint.setVisibility(View.GONE);
        } else {
            destHint.setVisibility(View.VISIBLE);
            // Balance 100 with amount 95 and fee 10 leaves -5, so the over-balance text is shown;
            // balance 100 with amount 80 and fee 10 shows the extra-fee text instead.
            if (balance > 0 && (balance - amount - fee) < 0) {
                destHint.setVisibility(View.VISIBLE);
                destHint.setText("转账与手续费合计金额已超余额");
            } else {
                destHint.setText("手续费将额外扣取");
            }
        }
    }

    @Override
    public void onDateSelected(int year, int month, int day) {
        // The calendar is cut to the start of the day before the date is set, so its time is
        // midnight and can be compared with today's midnight.
        Calendar calendar = Calendar.getInstance();
        DateUtils.truncateToDay(calendar);
        calendar.set(year, month, day);
        Calendar now = Calendar.getInstance();
        DateUtils.truncateToDay(now);
        // Only later days are rejected; choosing today is equal to now after the cut, so after()
        // is false and the date is accepted.
        if (calendar.getTime().after(now.getTime())) {
            showToast("转账日期不可大于当前时间");
            return;
        }
        final TextView textDate = ViewCache.findCachedView(rootView, R.id.transfer_date);
        textDate.setText(DateUtils.formatDate(calendar.getTime()));
        // Only the outgoing and incoming charges get the new date here; saveTransfer copies it to
        // the fee charge.
        transferData.getOutCharge().setDate(calendar.getTime());
        transferData.getInCharge().setDate(calendar.getTime());
    }
}
