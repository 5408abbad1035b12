/*
 * Lets the user create a fund account under a parent account, or edit an existing one, with a
 * name, memo, amount and card gradient. onCreate picks the mode from the intent extras and builds
 * the views. In edit mode it starts background queries that fill shared fields (initialMoney,
 * accountCount, hasRecords and a tag on the amount field), which saving and deleting read later.
 * Saving checks the name with isAccountUsed, records the gap between the entered amount and the
 * loaded balance through insertFundCharge, then posts a FundParam event. Deleting checks the
 * listArchivedAccounts count, asks through a two-button dialog, and removes the account with
 * deleteFundAccount.
 */
package com.lormevio.accounting.jz.fundAccount;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.jz.FundAccountColorActivity;
import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.FundAccountDao;
import com.lormevio.accounting.dialog.RecycleBinTipDialog;
import com.lormevio.accounting.dialog.TwoButtonDialog;
import com.lormevio.accounting.event.AccountChangedEvent;
import com.lormevio.accounting.event.FundParam;
import com.lormevio.accounting.event.UserUpdateParam;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.setup.AccountMergeActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.ShadowGradientDrawable;
import com.g.a.SkinManager;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * One onClick handles the four clickable views by id, so every click listener set here is the
 * activity itself.
 */
public class AddNormalAccountActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Extra holding the parent account for a new account, read in onCreate and getParentAccount.
     */
    private static final String EXTRA_PARENT_FUND_ACCOUNT = "PARAM_PARENT_FUND_ACCOUNT";
    /**
     * Also the key under which the color and account-type screens return their account in
     * onActivityResult.
     */
    public static final String EXTRA_FUND_ACCOUNT = "PARAM_FUND_ACCOUNT";

    private static final int maxTextLength = 13;//限制最大文字长度
    static final int requestCodeColor = 0x123;//修改颜色的请求值
    private static final int requestCodeAccountType = 0x104;//选择账户类型
    private boolean isEditMode = false;//是否是编辑模式 true：编辑模式  false:新建模式
    private FundAccount fundAccount; //选择的账户 不能为空 当前选择颜色还要使用该字段 所以定义了全局变量

    /**
     * Default start and end colors for a new account, and for the card until bindAccountInfo
     * repaints it in edit mode.
     */
    private String[] gradientColors = {"#fc6eac", "#fb92bd"};

    /**
     * Captured once when the activity object is constructed, so its user id is the one used by
     * every query and save on this screen.
     */
    private User currentUser = JZApp.getCurrentUser();

    private FundAccountDao fundAccountManager = DaoManager2.getInstance().getFundAccountDao();

    /**
     * Either argument may be null, but not both, or onCreate closes the screen; a non-null
     * fundAccount selects edit mode.
     */
    public static Intent createIntent(Context context, @Nullable FundAccount fundAccount, @Nullable FundAccount parentAccount) {
        Intent intent = new Intent(context, AddNormalAccountActivity.class);
        intent.putExtra(EXTRA_FUND_ACCOUNT, fundAccount);
        intent.putExtra(EXTRA_PARENT_FUND_ACCOUNT, parentAccount);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_fund_account);


        // Edit mode depends only on this extra; if both extras arrive, edit mode wins and the
        // parent extra is used only by getParentAccount.
        fundAccount = getIntent().getParcelableExtra(EXTRA_FUND_ACCOUNT);
        FundAccount parentAccount = getIntent().getParcelableExtra(EXTRA_PARENT_FUND_ACCOUNT);
        // With neither account there is nothing to edit or create under, so the screen closes
        // before initViews sets up listeners or queries.
        if (fundAccount == null && parentAccount == null) {
            logger.d("add fundAccount with empty parent fundAccount!");
            finish();
            return;
        }
        isEditMode = fundAccount != null;

        // initViews must run first because it sets rootView, which every ViewCache lookup in
        // bindAccountInfo and later methods needs.
        initViews();
        if (!isEditMode) {
            // Here fundAccount is null, so the onCreate check guarantees parentAccount is
            // non-null.
            initParentAccount(parentAccount);
        } else {
            bindAccountInfo();
            //加载账户数量
            loadAccountCount();
            //加载账户是否有记账数据
            loadHasRecords();
        }
        // Runs after both branches, when fundAccount is always set; the type row becomes active
        // only if that account has a parent.
        refreshAccountType();
        // Any AccountChangedEvent on the app bus closes this screen, whatever its mode.
        addSubscription(JZApp.getEBus().
                toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if (o instanceof AccountChangedEvent) {
                    //账户发生变动时直接关闭当前界面
                    finish();
                }
            }
        }));
    }

    /**
     * Returns early without a parent, which leaves the type row without a click listener, so the
     * type picker cannot be opened.
     */
    private void refreshAccountType() {

        if (fundAccount == null) return;

        FundAccount parent = fundAccount.getParent();

        if (parent == null) return;

        findViewById(R.id.rl_account_type)
                .setOnClickListener(this);

        TextView tvParentName = (TextView) findViewById(R.id.account_type_name);
        JZImageView ivParent = (JZImageView) findViewById(R.id.account_type_icon);

        tvParentName.setText(parent.getAccountName());
        String icon = parent.getIcon();
        // With a skin applied, the parent icon is tinted with the theme's secondary text color;
        // otherwise it is shown by name without a tint.
        if (SkinManager.getInstance().isSkinApplied()) {
            JZImageView.ImageStateBuilder builder = new JZImageView.ImageStateBuilder()
                    .withIcon(icon).withTint(AppUtils.getThemeColor(this, R.color.skin_color_text_second));
            ivParent.setImageState(builder);
        } else {
            ivParent.setImageName(icon);
        }
    }

    /**
     * Builds the unsaved account that saveAccount later fills in: a random UUID as its id, the
     * parent's icon, and the default pink gradient, where color and start color share the first
     * entry.
     */
    private void initParentAccount(FundAccount parentAccount) {

        fundAccount = new FundAccount(UUID.randomUUID().toString());
        fundAccount.setParent(parentAccount);
        fundAccount.setIcon(parentAccount.getIcon());
        fundAccount.setStartColor(gradientColors[0]);
        fundAccount.setColor(gradientColors[0]);
        fundAccount.setEndColor(gradientColors[1]);

    }

    /**
     * Stores the number of visible accounts in accountCount, which mergeAccounts checks; the field
     * keeps its default 0 until this query returns.
     */
    private void loadAccountCount() {

        addSubscription(fundAccountManager.listVisibleAccounts(this, currentUser.getUserId())
                .compose(JZApp.<List<FundAccount>>workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> fundAccounts) throws Exception {
                        onAccountsLoaded(fundAccounts);
                    }

                    void onAccountsLoaded(List<FundAccount> fundAccounts) {
                        accountCount = fundAccounts.size();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onLoadAccountsError(throwable);
                    }

                    void onLoadAccountsError(Throwable throwable) {
                        // On failure accountCount is left as it was and the screen stays open.
                        showToast("加载账户失败");
                        logger.d("loadFundAccounts failed->", throwable);
                    }
                }));
    }

    /**
     * Queries existsAccountName with the user id and this account's fund id, and stores the
     * boolean in hasRecords, which sets the delete dialog's buttons and actions; on error
     * hasRecords keeps its current value.
     */
    private void loadHasRecords() {
        addSubscription(fundAccountManager
                .existsAccountName(this, currentUser.getUserId(), fundAccount.getFundId())
                .compose(JZApp.<Boolean>workerSThreadChange()).subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        onCheckDataLoaded(aBoolean);
                    }

                    void onCheckDataLoaded(Boolean used) {
                        hasRecords = used;
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onCheckDataError(throwable);
                    }

                    void onCheckDataError(Throwable throwable) {
                        showToast("读取数据失败");
                        logger.d("checkAccountData->", throwable);
                    }
                }));

    }

    @Override
    public boolean isStatusBarTintEnabled() {
        // Tinting applies only when the base class allows it and the API level is above KitKat
        // (19); initViews then pads the toolbar by the status bar height.
        return super.isStatusBarTintEnabled() && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
    }

    /**
     * Root for all ViewCache lookups on this screen; it is null until initViews runs.
     */
    private View rootView;

    private void initViews() {
        rootView = this.findViewById(R.id.rootView);
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (isStatusBarTintEnabled()) {
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }
        // Title reflects the mode, "添加账户" for a new account and "编辑账户" for an edit.
        setTitle(!isEditMode ? "添加账户" : "编辑账户");

        ViewCache.findCachedView(rootView, R.id.account_add)
                .setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.account_color)
                .setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.account_delete)
                .setOnClickListener(this);

        // Deleting is offered only in edit mode, so confirmDelete can run only for an existing
        // account.
        ViewCache.findCachedView(rootView, R.id.account_delete)
                .setVisibility(isEditMode ? View.VISIBLE : View.GONE);
        EditText nameView = (EditText) ViewCache.findCachedView(rootView, R.id.account_name);
        EditText memoView = (EditText) ViewCache.findCachedView(rootView, R.id.account_desc);
        EditText moneyView = (EditText) ViewCache.findCachedView(rootView, R.id.account_money);
        nameView.requestFocus();
        // Name and memo share one watcher capped at 13 characters, so both show the same toast.
        limitTextLength(maxTextLength, nameView, memoView);
        // Amount input goes through the decimal filter; saveAccount still parses it and rejects
        // what fails.
        AppUtils.addDecimalInputFilter(moneyView);
        setCardGradient(Color.parseColor(gradientColors[0]), Color.parseColor(gradientColors[1]));
    }

    /**
     * Fills name and memo at once; the balance comes from sumByKey in the background. The result
     * is kept three ways: initialMoney as the baseline for the saved difference, the hint for
     * display, and a view tag that saveAccount uses when the field is left empty.
     */
    public void bindAccountInfo() {

        EditText nameView = (EditText) ViewCache.findCachedView(rootView, R.id.account_name);
        EditText memoView = (EditText) ViewCache.findCachedView(rootView, R.id.account_desc);


        nameView.setText(fundAccount.getAccountName());
        memoView.setText(fundAccount.getAccountMemo());

        addSubscription(DaoManager2.getInstance().getReportQueryDao().
                sumByKey(this, JZApp.getCurrentUserId(), fundAccount.getFundId())
                .compose(JZApp.<Double>workerSThreadChange())
                .subscribe(new Consumer<Double>() {
                    @Override
                    public void accept(Double aDouble) throws Exception {
                        onMoneyLoaded(aDouble);
                    }

                    void onMoneyLoaded(Double money) throws Exception {
                        initialMoney = money;
                        EditText moneyView = (EditText) ViewCache.findCachedView(rootView, R.id.account_money);
                        // Formats to two decimals, for example 1234.5 becomes "1234.50";
                        // Locale.CHINA gives a '.' separator.
                        moneyView.setHint(String.format(Locale.CHINA, "%.2f", money));
                        // combineMoney
                        moneyView.setTag(R.id.account_money, money);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onMoneyLoadError(throwable);
                    }

                    void onMoneyLoadError(Throwable throwable) throws Exception {
                        logger.d("getFundAccountMoney failed!", throwable);
                        // Without a baseline balance the saved difference cannot be computed, so a
                        // failed load closes the screen.
                        finish();
                    }
                }));

        // Repaints the card from the account's stored colors, replacing the defaults drawn by
        // initViews.
        setCardGradient(AppUtils.parseColor(fundAccount.getStartColor()), AppUtils.parseColor(fundAccount.getEndColor()));

    }

    /**
     * Each call builds a new ShadowGradientDrawable with corner radius 5 and replaces the card
     * image.
     */
    public void setCardGradient(int startColor, int endColor) {
        ImageView imgCard = (ImageView) ViewCache.findCachedView(rootView, R.id.card_img);
        imgCard.setLayerType(View.LAYER_TYPE_SOFTWARE, null);//关闭硬件加速
        ShadowGradientDrawable mCardDrawable = new ShadowGradientDrawable(this, startColor, endColor, false);
        mCardDrawable.setCornerRadius(5);
        imgCard.setImageDrawable(mCardDrawable);
    }

    /**
     * Deleting the extra characters fires afterTextChanged again, but the length then equals
     * maxLength, so it does not loop; for example 15 characters with a limit of 13 lose characters
     * 13 and 14.
     */
    private void limitTextLength(final int maxLength, TextView... views) {
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > maxLength) {
                    showToast("名称/备注字数不可超过" + maxLength + "个字哦");
                    s.delete(maxLength, s.length());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };

        for (TextView view : views) {
            view.addTextChangedListener(watcher);
        }
    }

    private int accountCount;//当前的可显示账户的个数
    private boolean hasRecords;//账户是否有记录
    private double initialMoney;

    /**
     * Prefers the parent passed in the intent, and otherwise falls back to the parent stored on
     * the current account.
     */
    private FundAccount getParentAccount() {
        FundAccount parent = getIntent().getParcelableExtra(EXTRA_PARENT_FUND_ACCOUNT);
        if (parent != null) return parent;
        else return fundAccount.getParent();
    }

    @Override
    public void onClick(View v) {
        // rl_account_type reaches this switch only when refreshAccountType has attached the
        // listener.
        switch (v.getId()) {
            case R.id.account_delete:
                confirmDelete();
                break;
            case R.id.account_add:
                saveAccount();
                break;
            case R.id.account_color:
                openColorPicker();
                break;
            case R.id.rl_account_type:
                openAccountTypePicker();
                break;
        }
    }

    private void openAccountTypePicker() {

        // The chosen type comes back in onActivityResult under requestCodeAccountType.
        Intent intent = FundAccountTypeActivity.createPopularIntent(this);
        startActivityForResult(intent, requestCodeAccountType);
    }

    private void openColorPicker() {
        TextView moneyView = (TextView) ViewCache.findCachedView(rootView, R.id.account_money);

        // The typed amount is sent to the color screen. If the field is empty, the loaded balance
        // in the hint is sent instead. In new mode the layout's hint "0.00" is sent, the balance
        // of a new account until an amount is typed.
        CharSequence money = TextUtils.isEmpty(moneyView.getText().toString()) ? moneyView.getHint() : moneyView.getText();
        // Passes the current account so the color screen starts from its colors; the full account
        // comes back as the result.
        Intent intent = FundAccountColorActivity.newIntent(this, money.toString(), fundAccount);
        startActivityForResult(intent, requestCodeColor);

    }

    /**
     * Only RESULT_OK results are handled; super is called for every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == requestCodeColor) {
                // The returned account replaces fundAccount as a whole; name, memo and amount are
                // read from the views at save time, so unsaved text survives.
                fundAccount = data.getParcelableExtra(EXTRA_FUND_ACCOUNT);
                setCardGradient(AppUtils.parseColor(fundAccount.getStartColor()), AppUtils.parseColor(fundAccount.getEndColor()));
            } else if (requestCode == requestCodeAccountType) {
                // Keeps the same account and changes only its parent and icon; a null parent
                // leaves everything as it was.
                FundAccount parent = data.getParcelableExtra(EXTRA_FUND_ACCOUNT);
                if (parent != null) {
                    fundAccount.setParent(parent);
                    fundAccount.setIcon(parent.getIcon());
                    refreshAccountType();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Validates the name, resolves the amount, copies the fields onto fundAccount, then checks for
     * a duplicate name and saves in one chain.
     */
    private void saveAccount() {
        EditText nameView = (EditText) ViewCache.findCachedView(rootView, R.id.account_name);
        EditText moneyView = (EditText) ViewCache.findCachedView(rootView, R.id.account_money);
        EditText memoView = (EditText) ViewCache.findCachedView(rootView, R.id.account_desc);

        if (TextUtils.isEmpty(nameView.getText())) {
            nameView.setError("账户名不可为空");
            showToast("账户名不可为空");
            return;
        }

        double combineMoney;

        // In edit mode an empty amount field means "keep the current balance": the value comes
        // from the tag set in onMoneyLoaded. If the save button is pressed before that load
        // finishes, the tag is still unset, so an amount is then required.
        if (isEditMode && TextUtils.isEmpty(moneyView.getText())) {
            Object balance = moneyView.getTag(R.id.account_money);
            if (balance == null) {
                moneyView.setError("账户金额不可为空");
                showToast("账户金额不可为空");
                return;
            }
            combineMoney = (Double) balance;
        } else {
            // Reached in new mode, or in edit mode when an amount has been typed.
            if (TextUtils.isEmpty(moneyView.getText())) {
                moneyView.setError("账户金额不可为空");
                showToast("账户金额不可为空");
                return;
            } else {
                try {
                    // A text that is not a number, such as ".", throws here and is reported as
                    // "金额错误".
                    double money = Double.valueOf(moneyView.getText().toString());
                    // Rounds to two decimals through a formatted string, for example 12.3456
                    // becomes 12.35; Locale.CHINA keeps '.' so Double.valueOf can parse the text
                    // back.
                    combineMoney = Double.valueOf(String.format(Locale.CHINA, "%.2f", money));
                } catch (Exception e) {
                    moneyView.setError("金额错误");
                    showToast("金额错误");
                    return;
                }
            }
        }


        // Name and memo are stored trimmed of surrounding spaces.
        fundAccount.setAccountName(nameView.getText().toString().trim());
        fundAccount.setAccountMemo(memoView.getText().toString().trim());
        fundAccount.setUserId(currentUser.getUserId());

        // Uses 1 for an edit and 0 for a new account, the same mapping posted in the FundParam
        // event after saving.
        fundAccount.setOperationType(isEditMode ? 1 : 0);

        // Only the change is saved; in new mode initialMoney is 0, so the whole amount is
        // recorded. For example, a loaded balance of 100.00 and a typed 150.5 give 50.50; an empty
        // field in edit mode gives 0.
        final double moneyDiff = AppUtils.roundHalfUp(2, combineMoney - initialMoney);


        // The chain maps a used name to -1 and anything else to 0. Only 0 goes on to
        // insertFundCharge, whose count is then the result: above 0 means saved, -1 means
        // duplicate, and anything else means failure.
        addSubscription(fundAccountManager.isAccountUsed(this, fundAccount)
                .map(new Function<Boolean, Integer>() {
                    @Override
                    public Integer apply(Boolean aBoolean) throws Exception {
                        return toSaveResult(aBoolean);
                    }

                    // -1 表示账户名重复
                    Integer toSaveResult(Boolean aBoolean) {
                        return aBoolean ? -1 : 0;
                    }
                }).flatMap(new Function<Integer, SingleSource<Integer>>() {
                    @Override
                    public SingleSource<Integer> apply(Integer integer) throws Exception {
                        return persistIfUnique(integer);
                    }

                    SingleSource<Integer> persistIfUnique(Integer integer) throws Exception {
                        // A duplicate skips the insert, and -1 passes through to onSaveResult.
                        if (integer == -1) return Single.just(integer);
                        else {
                            // Receives the account with the fields set above and the rounded
                            // moneyDiff.
                            return DaoManager2.getInstance().getUserChargeDao()
                                    .insertFundCharge(getContext(), fundAccount, moneyDiff, null);
                        }
                    }
                }).compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        onSaveResult(integer);
                    }

                    void onSaveResult(Integer integer) {
                        if (integer == -1) {
                            showToast("账户名重复");
                        } else if (integer > 0) {
                            showToast("保存成功");
                            int operationType = isEditMode ? 1 : 0;
                            // Listeners get the saved account and the same 0/1 operation type
                            // before the screen closes.
                            JZApp.getEBus().post(new FundParam(fundAccount, operationType));
                            finish();
                        } else {
                            showToast("保存失败！");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onSaveError(throwable);
                    }

                    // Errors show the same toast as a zero result and keep the screen open.
                    void onSaveError(Throwable throwable) {
                        showToast("保存失败！");
                    }
                }));

    }


    /**
     * Opens the delete dialog only if listArchivedAccounts returns more than one account; a null
     * list or one with at most one entry shows the keep-one toast.
     */
    private void confirmDelete() {

        addSubscription(fundAccountManager.listArchivedAccounts(this, currentUser.getUserId())
                .compose(JZApp.<List<FundAccount>>workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> fundAccounts) throws Exception {
                        onRemainingAccounts(fundAccounts);
                    }

                    void onRemainingAccounts(List<FundAccount> fundAccounts) throws Exception {
                        if (fundAccounts != null && fundAccounts.size() > 1) {
                            showDeleteDialog();
                        } else {
                            showToast("至少保留一个账户");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onQueryError(throwable);
                    }

                    void onQueryError(Throwable throwable) throws Exception {
                        logger.d("query user Fund failed ", throwable);
                        showToast("删除失败");
                    }
                }));

    }


    /**
     * With records, the positive button opens AccountMergeActivity and this screen stays open,
     * while the negative button deletes the account with its data. Without records, the positive
     * button deletes and the negative button only closes the dialog.
     */
    private void showDeleteDialog() {

        String posText = hasRecords ? "迁移数据" : "确定";
        String negText = hasRecords ? "一并删除" : "取消";

        TwoButtonDialog dialog = new TwoButtonDialog(this).
                setMessage("删除该账户，\n其对应的记账数据将一并删除")
                .setPositiveButton(posText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (hasRecords) {
                            //有记账记录 进入迁移界面
                            Intent intent = AccountMergeActivity.createIntent(getContext(), fundAccount);
                            startActivity(intent);
                        } else {
                            //没有记账记录直接删除
                            mergeAccounts();
                        }
                        // The dialog is dismissed after either action, including after starting
                        // the merge screen.
                        dialog.dismiss();
                    }
                }).setNegativeButton(negText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (hasRecords) {
                            //一起删除 走记录删除流程
                            mergeAccounts();
                        }
                        dialog.dismiss();
                    }
                });
        dialog.show();

    }

    /**
     * Runs the delete through deleteFundAccount, and a positive result means success. On success it
     * notifies listeners and schedules a sync. The screen closes only after the recycle-bin tip is
     * dismissed, with RESULT_OK.
     */
    public void mergeAccounts() {
        // Refuses to delete when only one visible account is counted; while the count is still
        // loading it is 0, so this check does not block.
        if (accountCount == 1) {
            showToast("至少要保留一个账户哦");
            return;
        }

        addSubscription(fundAccountManager
                .deleteFundAccount(this, fundAccount)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        onDeleteResult(integer);
                    }

                    void onDeleteResult(Integer integer) throws Exception {
                        if (integer > 0) {
                            showToast("删除成功");
                            // Operation type 2 marks a deletion, next to 0 for a new account and 1
                            // for an edit.
                            JZApp.getEBus().post(new FundParam(fundAccount, 2));
                            JZApp.getEBus().post(new UserUpdateParam(currentUser));
                            // The user update event and the delayed sync are sent before the tip
                            // dialog appears, not when it closes.
                            JZApp.doDelaySync();
                            Dialog dialog = new RecycleBinTipDialog(getContext(), 0);
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            });
                            dialog.show();
                        } else {
                            showToast("删除失败");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onDeleteError(throwable);
                    }

                    void onDeleteError(Throwable throwable) throws Exception {
                        showToast("删除失败");
                    }
                }));
    }
}
