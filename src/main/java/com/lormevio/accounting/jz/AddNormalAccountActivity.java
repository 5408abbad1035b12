/*
 * Lets the user create a fund account under a parent account, or edit or delete an existing one,
 * with a name, a memo, an amount and a card gradient. onCreate reads the account and parent from
 * the extras that newIntent builds, and finishes at once if both are missing. In edit mode it
 * fills the form from the account. It then loads three things in the background: the current
 * balance, the user's account count and whether the account has charges. The count and the charge
 * flag later decide how deletion is confirmed. Saving and deleting both post a
 * FundAccountChangeEvent on success and finish with RESULT_OK, and every step reads and changes
 * the one shared `account` field.
 */
package com.lormevio.accounting.jz;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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

import com.lormevio.accounting.R;
import com.lormevio.accounting.viewholder.ViewFinder;
import com.lormevio.accounting.data.AutoConfigRepository;
import com.lormevio.accounting.data.DataManager;
import com.lormevio.accounting.data.FundAccountService;
import com.lormevio.accounting.event.AccountChangeEvent;
import com.lormevio.accounting.event.FundAccountChangeEvent;
import com.lormevio.accounting.dialog.ConfirmDialog;
import com.lormevio.accounting.dialog.MessageDialog;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;

import com.lormevio.accounting.ui.CardGradientDrawable;

import e.Observable;
import e.n;
import e.d.Action1;
import e.d.Func1;
import e.d.q;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class AddNormalAccountActivity extends BaseActivity implements View.OnClickListener {
    /**
     * onActivityResult also reads the color picker's result under this key, so the color activity
     * must return the edited account under the same extra name.
     */
    private final static String PARAM_FUND_ACCOUNT = "PARAM_FUND_ACCOUNT";
    private final static String PARAM_PARENT_FUND_ACCOUNT = "PARAM_PARENT_FUND_ACCOUNT";
    /**
     * Applies to both the name field and the memo field, through one shared watcher in
     * limitTextLength.
     */
    private final static int MAX_NAME_LENGTH = 13;
    static final int REQUEST_COLOR = 0x123;

    /**
     * Either argument may be null, but not both, or onCreate finishes. A non-null fundAccount
     * opens edit mode, and then parent may be null because getParentAccount falls back to
     * fundAccount.getParent().
     */
    public static Intent newIntent(Context context, @Nullable FundAccount fundAccount, @Nullable FundAccount parent) {
        Intent intent = new Intent(context, AddNormalAccountActivity.class);
        intent.putExtra(PARAM_FUND_ACCOUNT, fundAccount);
        intent.putExtra(PARAM_PARENT_FUND_ACCOUNT, parent);
        return intent;
    }

    private View rootView;
    /**
     * In add mode this is created by initNewAccount. In edit mode it comes from the intent.
     * saveAccount changes it in place, and the color picker result replaces it.
     */
    private FundAccount account;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_fund_account);
        account = getIntent().getParcelableExtra(PARAM_FUND_ACCOUNT);
        FundAccount parent = getIntent().getParcelableExtra(PARAM_PARENT_FUND_ACCOUNT);
        if (account == null && parent == null) {
            logger.d("add fundAccount with empty parent fundAccount!");
            finish();
            return;
        }
        // This must be set before initViews, because the title text and the delete button's
        // visibility depend on it.
        isEditMode = account != null;
        initViews();
        if (!isEditMode) {
            // The guard above ensures parent is non-null here, since account is null in add mode.
            initNewAccount(parent);
        } else {
            // These three loads run independently and may finish in any order. Until they do, the
            // form hint is empty, accountCount is 0 and hasCharge is false.
            loadAccountDetails();
            loadFundAccounts();
            checkAccountCharge();
        }
    }

    private void initNewAccount(FundAccount parent) {
        // The new account gets a random UUID string as its id and inherits the parent's icon. Its
        // start color and color both take colors[0], and its end color takes colors[1].
        account = new FundAccount(UUID.randomUUID().toString());
        account.setParent(parent);
        account.setIcon(parent.getIcon());
        account.setStartColor(colors[0]);
        account.setColor(colors[0]);
        account.setEndColor(colors[1]);
    }

    private boolean isEditMode = false;
    /**
     * The total number of the user's fund accounts, loaded only in edit mode. A value of 1 makes
     * showDeleteConfirm refuse deletion.
     */
    private int accountCount;
    /**
     * When true, deletion asks for a second confirmation through ConfirmDialog before it proceeds.
     */
    private boolean hasCharge;

    private void loadFundAccounts() {
        User user = JZApp.getCurrentUser();
        FundAccountService service = DataManager.getInstance().getFundAccountService();
        addSubscription(service.queryFundAccounts(this, user)
                .compose(JZApp.workerThreadChange())
                .subscribe(new Action1<List<FundAccount>>() {
                    @Override
                    public void call(List<FundAccount> fundAccounts) {
                        countAccounts(fundAccounts);
                    }

                    private void countAccounts(List<FundAccount> fundAccounts) {
                        accountCount = fundAccounts.size();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        showLoadError(throwable);
                    }

                    private void showLoadError(Throwable throwable) {
                        // The message reads "failed to load accounts". accountCount keeps its
                        // previous value.
                        showMessage("加载账户失败");
                        logger.d("loadFundAccounts failed->", throwable);
                    }
                }));
    }

    private void checkAccountCharge() {
        FundAccountService service = DataManager.getInstance().getFundAccountService();
        // The only effect of the result is to set hasCharge. Errors show "failed to read data" and
        // leave hasCharge false.
        service.checkCharge(this, JZApp.getCurrentUser(), account.getFundId())
                .compose(JZApp.workerThreadChange())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean hasCharge) {
                        setCharge(hasCharge);
                    }

                    private void setCharge(Boolean hasCharge) {
                        AddNormalAccountActivity.this.hasCharge = hasCharge;
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        showCheckError(throwable);
                    }

                    private void showCheckError(Throwable throwable) {
                        showMessage("读取数据失败");
                        logger.d("checkAccountCharge->", throwable);
                    }
                });
    }

    /**
     * These are the default gradient start and end colors, used for new accounts and for the first
     * card preview.
     */
    private String[] colors = {"#fc6eac", "#fb92bd"};

    private void initViews() {
        rootView = findViewById(R.id.rootView);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // In edit mode without a parent extra, this reads account.getParent(). That works because
        // account is already set from the intent before initViews runs.
        FundAccount parent = getParentAccount();
        String name = parent.getAccountName();
        // This strips the "账户" ("account") suffix so the title does not repeat it. For example, a
        // parent named "X账户" gives the title "添加X账户" instead of "添加X账户账户".
        if (name.endsWith("账户")) {
            // When endsWith holds, lastIndexOf returns length minus 2, so the substring removes
            // exactly the suffix.
            int index = name.lastIndexOf("账户");
            name = name.substring(0, index);
        }
        String format = String.format("添加%s账户", name);
        if (isEditMode) {
            format = String.format("编辑%s账户", name);
        }
        setTitle(format);
        ViewFinder.find(rootView, R.id.account_add).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.account_color).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.account_delete).setOnClickListener(this);
        // The delete button is hidden in add mode. onClick also checks isEditMode.
        ViewFinder.find(rootView, R.id.account_delete).setVisibility(isEditMode ? View.VISIBLE : View.GONE);
        EditText name_input = (EditText) ViewFinder.find(rootView, R.id.account_name);
        EditText desc_input = (EditText) ViewFinder.find(rootView, R.id.account_desc);
        EditText money_input = (EditText) ViewFinder.find(rootView, R.id.account_money);
        name_input.requestFocus();
        limitTextLength(MAX_NAME_LENGTH, name_input, desc_input);
        formatAmountInput(money_input);
        // The preview always starts with the defaults. In edit mode, loadAccountDetails redraws it
        // with the account's own colors right after this.
        int startColor = Color.parseColor(colors[0]);
        int endColor = Color.parseColor(colors[1]);
        setCardGradient(startColor, endColor);
    }

    /**
     * The amount field's text stays empty here. The loaded balance is shown only as a hint and
     * kept as a Double tag under the account_money id, which saveAccount uses when the user leaves
     * the amount blank.
     */
    public void loadAccountDetails() {
        EditText name_input = (EditText) ViewFinder.find(rootView, R.id.account_name);
        EditText desc_input = (EditText) ViewFinder.find(rootView, R.id.account_desc);
        name_input.setText(account.getAccountName());
        desc_input.setText(account.getAccountMemo());
        DataManager
                .getInstance()
                .getAccountBalanceService()
                .getAccountMoney(this, account)
                .compose(JZApp.<Double>workerThreadChange())
                .subscribe(new n<Double>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // If the balance cannot be loaded, the edit screen closes instead of
                        // showing a form with no amount.
                        finish();
                    }

                    @Override
                    public void onNext(Double aDouble) {
                        setMoney(aDouble);
                    }

                    private void setMoney(Double aDouble) {
                        EditText amount_input = (EditText) ViewFinder.find(rootView, R.id.account_money);
                        // For example, a balance of 1234.5 shows as the hint "1234.50". A fixed
                        // locale keeps the decimal separator the same on every device.
                        amount_input.setHint(String.format(Locale.CHINA, "%.2f", aDouble));
                        amount_input.setTag(R.id.account_money, aDouble);
                    }
                });
        int startColor = Color.parseColor(account.getStartColor());
        int endColor = Color.parseColor(account.getEndColor());
        setCardGradient(startColor, endColor);
    }

    /**
     * Builds a new drawable on every call, so each color change replaces the whole preview image.
     */
    public void setCardGradient(int startColor, int endColor) {
        ImageView card_img = (ImageView) ViewFinder.find(rootView, R.id.card_img);
        card_img.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        CardGradientDrawable bgDrawable = new CardGradientDrawable(this, startColor, endColor, false);
        bgDrawable.setShadowRadius(5);
        bgDrawable.setCornerRadius(5);
        card_img.setImageDrawable(bgDrawable);
    }

    private void limitTextLength(final int maxLength, TextView... views) {
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // For example, with a limit of 13, pasting 15 characters deletes characters 13 and
                // 14. The delete fires this callback again at length 13, which changes nothing.
                if (s.length() > maxLength) {
                    showWarning("名称/备注字数不可超过" + maxLength + "个字哦");
                    s.delete(maxLength, s.length());
                }
            }
        };
        for (TextView view : views) {
            view.addTextChangedListener(watcher);
        }
    }

    // Keeps at most two decimal places and drops redundant leading zeros.
    private void formatAmountInput(final EditText amount_input) {
        // Two-decimal trimming happens in onTextChanged and leading-zero cleanup in
        // afterTextChanged. Each edit they make re-enters the watcher with shorter text, and that
        // text no longer matches the condition, so the edits stop.
        amount_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                if (text.contains(".")) {
                    int i = text.indexOf(".");
                    // For example, "12.345" has i = 2 and i + 3 = 5 < 6, so it becomes "12.34". On
                    // re-entry, 5 < 5 is false, so nothing more happens.
                    if (i + 3 < text.length()) {
                        String sub = text.substring(0, i + 3);
                        amount_input.setText(sub);
                        // setText moves the cursor, so it is put back at the end of the trimmed
                        // text.
                        amount_input.setSelection(sub.length());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // For example, "05" becomes "5" and "00" becomes "0", while "0.5" and a lone "0"
                // stay as they are.
                if (text.startsWith("0") && text.length() >= 2) {
                    char c = text.charAt(1);
                    if (c != '.') {
                        if (c >= '1' && c <= '9') {
                            String sub = text.substring(1);
                            s.replace(0, s.length(), sub);
                        } else if (c == '0') {
                            String sub = text.substring(0, 1);
                            s.replace(0, s.length(), sub);
                        }
                    }
                }
            }
        });
    }

    /**
     * Prefers the parent passed in the intent, and falls back to the parent stored on the account
     * being edited.
     */
    private FundAccount getParentAccount() {
        FundAccount parentAccount = getIntent().getParcelableExtra(PARAM_PARENT_FUND_ACCOUNT);
        if (parentAccount == null) {
            parentAccount = account.getParent();
        }
        return parentAccount;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.account_delete:
                if (isEditMode) {
                    requestDeleteAccount();
                }
                break;
            case R.id.account_add:
                saveAccount();
                break;
            case R.id.account_color:
                openColorPicker(rootView);
                break;
        }
    }

    private void openColorPicker(View rootView) {
        TextView tv_money = (TextView) ViewFinder.find(rootView, R.id.account_money);
        // When the amount field is empty, this uses the hint instead, which in edit mode is the
        // formatted loaded balance.
        String money = TextUtils.isEmpty(tv_money.getText().toString()) ?
                tv_money.getHint().toString() : tv_money.getText().toString();
        Intent intent = FundAccountColorActivity.newIntent(this, money, account);
        startActivityForResult(intent, REQUEST_COLOR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for the color request is handled, and the returned account replaces
        // the current one. Name and memo are read from the fields at save time, so they are not
        // lost.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_COLOR) {
            account = data.getParcelableExtra(PARAM_FUND_ACCOUNT);
            int startColor = Color.parseColor(account.getStartColor());
            int endColor = Color.parseColor(account.getEndColor());
            setCardGradient(startColor, endColor);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void saveAccount() {
        final EditText name_input = (EditText) ViewFinder.find(rootView, R.id.account_name);
        EditText amount_input = (EditText) ViewFinder.find(rootView, R.id.account_money);
        EditText desc_input = (EditText) ViewFinder.find(rootView, R.id.account_desc);
        double money;
        // Checks run in this order: the name must be set; in edit mode a blank amount falls back
        // to the loaded balance; in add mode a blank amount is rejected; otherwise the amount is
        // parsed and rounded to two decimals.
        if (TextUtils.isEmpty(name_input.getText())) {
            name_input.setError("账户名不可为空");
            showMessage("账户名不可为空");
            return;
        } else if (isEditMode && TextUtils.isEmpty(amount_input.getText())) {
            // The tag is still unset if the balance load has not finished, so an amount is then
            // required.
            Object balance = amount_input.getTag(R.id.account_money);
            if (balance == null) {
                amount_input.setError("账户金额不可为空");
                showMessage("账户金额不可为空");
                return;
            }
            money = (Double) balance;
        } else if (TextUtils.isEmpty(amount_input.getText())) {
            amount_input.setError("账户金额不可为空");
            showMessage("账户金额不可为空");
            return;
        } else {
            try {
                double dnum = Double.valueOf(amount_input.getText().toString());
                // Rounding goes through text. For example, 3.456 formats to "3.46" and parses back
                // to 3.46. Text such as "." throws while parsing and is reported as "金额错误" ("wrong
                // amount").
                money = Double.valueOf(String.format(Locale.CHINA, "%.2f", dnum));
            } catch (Exception e) {
                amount_input.setError("金额错误");
                showMessage("金额错误");
                return;
            }
        }
        account.setAccountName(name_input.getText().toString().trim());
        account.setAccountMemo(desc_input.getText().toString().trim());
        User user = JZApp.getCurrentUser();
        account.setUser(user);
        // 0 means add and 1 means edit. The same codes go into FundAccountChangeEvent, and
        // deletion uses 2.
        final int operateType = isEditMode ? 1 : 0;
        account.setOperationType(operateType);
        // A final copy, so the anonymous function below can capture the chosen amount.
        final double money_f = money;
        FundAccountService service = DataManager.getInstance().getFundAccountService();
        addSubscription(service
                .saveFundAccount(this, account)
                .map(new Func1<Boolean, Integer>() {
                    @Override
                    public Integer call(Boolean result) {
                        return toSaveResult(result);
                    }

                    // -1 marks a duplicate account name
                    private Integer toSaveResult(Boolean result) {
                        // true from saveFundAccount becomes -1 and skips the balance update. false
                        // becomes 0 and continues.
                        return result ? -1 : 0;
                    }
                })
                .n(new Func1<Integer, Observable<Integer>>() {
                    @Override
                    public Observable<Integer> call(Integer integer) {
                        return toBalanceObservable(integer);
                    }

                    private Observable<Integer> toBalanceObservable(Integer integer) {
                        return integer == -1 ? Observable.just(integer) :
                                DataManager.getInstance().getAccountBalanceService().
                                        updateBalance(getApplicationContext(), account,
                                                money_f, isEditMode);
                    }

                })
                .compose(JZApp.<Integer>workerThreadChange())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        handleSaveResult(integer);
                    }

                    private void handleSaveResult(Integer integer) {
                        // -1 shows the duplicate-name warning. A positive result means success: a
                        // toast, an event, RESULT_OK and finish. 0 or a negative result shows
                        // "保存失败！" ("save failed") and keeps the screen open for another try.
                        if (integer == -1) {
                            showWarning("账户名重复");
                        } else if (integer > 0) {
                            showMessage("保存成功");
                            JZApp.getEBus().post(
                                    new FundAccountChangeEvent(account, isEditMode ? 1 : 0));
                            setResult(Activity.RESULT_OK);
                            finish();
                        } else {
                            showMessage("保存失败！");
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onSaveError(throwable);
                    }

                    private void onSaveError(Throwable e) {
                        showMessage("保存失败！");
                    }
                })
        );


    }

    /**
     * Looks up the auto configs tied to this account before asking for confirmation. If the lookup
     * fails, it still offers deletion, with null configs.
     */
    private void requestDeleteAccount() {
        AutoConfigRepository repository = DataManager.
                getInstance().getAutoConfigRepository();

        addSubscription(repository.queryAutoConfigs(this, account)
                .compose(JZApp.workerThreadChange())
                .subscribe(new n<List<AutoConfig>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.d("删除资金账户检查周期记账错误！", e);
                        showDeleteConfirm(null);
                    }

                    @Override
                    public void onNext(List<AutoConfig> configs) {
                        showDeleteConfirm(configs);
                    }
                })
        );
    }

    private void showDeleteConfirm(final List<AutoConfig> configs) {
        new MessageDialog(this)
                .setMessage("确定删除该资金账户吗？")
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // When the block applies, the dialog is not dismissed, so the user stays
                        // at the prompt. If accountCount has not loaded yet, it is 0 and deletion
                        // is allowed.
                        if (accountCount == 1) {
                            showMessage("至少要保留一个资金账户哦");
                        } else {
                            // Both paths delete with notifyChange true. The charge path only adds
                            // the ConfirmDialog step before it.
                            if (hasCharge) {
                                showChargeWarning(configs);
                            } else {
                                deleteAccounts(configs, true);
                            }
                            dialog.dismiss();
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void showChargeWarning(final List<AutoConfig> configs) {

        ConfirmDialog chargeWarning = new ConfirmDialog(this);
        chargeWarning
                .setPositiveAction(null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteAccounts(configs, true);
                    }
                })
                .show();
    }


    /**
     * notifyChange is passed to the service's deleteAccount and also decides whether an
     * AccountChangeEvent is posted after a successful delete.
     */
    public void deleteAccounts(final List<AutoConfig> configs, final boolean notifyChange) {
        FundAccountService accountService = DataManager
                .getInstance()
                .getFundAccountService();
        AutoConfigRepository configRepository = DataManager
                .getInstance()
                .getAutoConfigRepository();
        // Null or empty configs are skipped here. Each config is set to state 0 before the list
        // goes to deleteAutoConfigs.
        if (configs != null && configs.size() > 0) {
            for (AutoConfig config : configs) {
                config.setState(0);
            }
        }
        // The q function adds the account-delete count to the config-delete count, and onNext
        // receives that sum.
        addSubscription(accountService.deleteAccount(this, account, notifyChange)
                .b(configRepository.deleteAutoConfigs(this, configs),
                        new q<Integer, Integer, Integer>() {
                            @Override
                            public Integer a(Integer t1, Integer t2) {
                                return t1 + t2;
                            }
                        })
                .compose(JZApp.<Integer>workerThreadChange())
                .subscribe(new n<Integer>() {

                    // Adds up every value onNext receives, and onCompleted decides the outcome
                    // from the total. For example, 1 account plus 2 configs gives 3, which counts
                    // as success; a total of 0 shows "删除失败" ("delete failed").
                    int deletedCount = 0;

                    @Override
                    public void onCompleted() {
                        if (deletedCount > 0) {
                            showMessage("删除成功");
                            // Code 2 marks deletion, next to 0 for add and 1 for edit in
                            // saveAccount.
                            JZApp.getEBus().post(
                                    new FundAccountChangeEvent(account, 2));
                            if (notifyChange) {
                                JZApp.getEBus().post(new AccountChangeEvent(JZApp.getCurrentUser()));
                            }
                            setResult(Activity.RESULT_OK);
                            finish();
                        } else {
                            showMessage("删除失败");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        showMessage("删除失败");
                    }

                    @Override
                    public void onNext(Integer integer) {
                        countDeleted(integer);
                    }

                    private void countDeleted(Integer integer) {
                        deletedCount += integer;
                    }
                }));
    }
}
