/*
 * Lets the user move one fund account's data into another and then closes. The source account may
 * arrive preset through the intent; otherwise both sides are picked from one shared
 * FundAccountDialog. onCreate reads the extra, draws both cards, wires the click targets and loads
 * accounts in the background into accountList, which each picker opening filters. onClick sets
 * isFromSelecting just before opening the picker, and onAccountSelected reads it to decide which
 * field and card to update. mergeAccounts checks both sides, runs transferBetween, then posts
 * AccountChangedEvent, starts a delayed sync and finishes.
 */
package com.lormevio.accounting.jz.setup;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.event.AccountChangedEvent;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.ShadowGradientDrawable;
import com.lormevio.accounting.util.AppUtils;
import com.g.a.SkinResources;
import com.g.a.SkinManager;

import java.util.ArrayList;
import java.util.List;

public class AccountMergeActivity extends BaseActivity implements View.OnClickListener, FundAccountDialog.FundAccountSelectListener {

    private View rootView;
    /**
     * Tells onAccountSelected which side the open picker is filling: true for the source card,
     * false for the target card.
     */
    private boolean isFromSelecting;
    /**
     * Starts empty, so a picker opened before loading finishes lists nothing. It is replaced whole
     * when loading succeeds; showAccountPicker copies from it and never changes it.
     */
    private List<FundAccount> accountList = new ArrayList<>();
    /**
     * Last account picked on either side. It is shared by both sides and handed to the picker as
     * its initial highlight.
     */
    private FundAccount fromAccount, toAccount, selectedAccount;
    /**
     * Captured once in onCreate and not updated when the user later picks a source. It is passed
     * to transferBetween as given.
     */
    private boolean hasFromAccount;
    //账户选择器
    private FundAccountDialog accountPicker;

    public static final String EXTRA_FROM_ACCOUNT = "PARAM_FROM_ACCOUNT";

    /**
     * fromAccount may be null, in which case the source card stays selectable.
     */
    public static Intent createIntent(Context context, FundAccount fromAccount) {
        Intent intent = new Intent(context, AccountMergeActivity.class);
        intent.putExtra(EXTRA_FROM_ACCOUNT, fromAccount);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_merge);
        fromAccount = getIntent().getParcelableExtra(EXTRA_FROM_ACCOUNT);
        hasFromAccount = null != fromAccount;
        // initViews must run before anything that looks up views through rootView.
        initViews();
        loadArchivedAccounts();
    }

    private void initViews() {
        rootView = findViewById(R.id.root_view);
        setSupportActionBar((Toolbar) ViewCache.findCachedView(rootView, R.id.toolbar));
        // toAccount is always null at this point, so the target card starts as its empty
        // placeholder.
        updateFromCard(fromAccount);
        updateToCard(toAccount);
        View fromContainer = ViewCache.findCachedView(rootView, R.id.from_account_container);
        JZImageView fromArrow = (JZImageView) ViewCache.findCachedView(rootView, R.id.from_account_arrow);
        View toContainer = ViewCache.findCachedView(rootView, R.id.to_account_container);
        TextView mergeButton = (TextView) ViewCache.findCachedView(rootView, R.id.merge);
        // A preset source locks its card: no click listener, container disabled and arrow hidden,
        // so only the target can be chosen.
        if (null != fromAccount) {
            fromContainer.setEnabled(false);
            fromArrow.setVisibility(View.GONE);
        } else {
            fromContainer.setOnClickListener(this);
            fromArrow.setVisibility(View.VISIBLE);
        }
        toContainer.setOnClickListener(this);
        mergeButton.setOnClickListener(this);
        // One picker serves both sides; this activity is both its context and its selection
        // listener.
        accountPicker = new FundAccountDialog(this, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.from_account_container:
                isFromSelecting = true;
                // Each side's picker is filtered against the other side's current account.
                showAccountPicker(toAccount, toAccount);
                break;
            case R.id.to_account_container:
                isFromSelecting = false;
                showAccountPicker(fromAccount, fromAccount);
                break;
            case R.id.merge:
                mergeAccounts();
                break;
        }
    }

    private void loadArchivedAccounts() {
        // On success the loaded list replaces accountList. On error a toast and a log entry are
        // produced and the previous list, empty at first, stays in use.
        addSubscription(DaoManager2.getInstance().getFundAccountDao()
                .listArchivedAccounts(getApplicationContext(), JZApp.getCurrentUser().getUserId())
                .compose(JZApp.<List<FundAccount>>workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> accounts) throws Exception {
                        onAccountsLoaded(accounts);
                    }

                    public void onAccountsLoaded(List<FundAccount> accounts) {
                        accountList = accounts;
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onLoadError(throwable);
                    }

                    public void onLoadError(Throwable error) {
                        showToast("读取数据失败！");
                        logger.error("loadFundAccount failed->", error);
                    }
                }));
    }

    /**
     * Returns null for a null account or one without a parent; this parent type is the grouping
     * key for the picker filter.
     */
    private String getParentType(FundAccount fundAccount) {
        if (fundAccount == null || fundAccount.getParent() == null)
            return null;
        return fundAccount.getParent().getType();
    }

    /**
     * Builds a fresh list on each call. If the other side's parent type is, for example, "X", only
     * accounts whose parent type is "X" are kept; if it is null or empty, every loaded account is
     * kept. The first entry whose fundId matches excludeAccount is then removed.
     */
    private void showAccountPicker(FundAccount excludeAccount, FundAccount diableAccount) {
        //只列出与对方账户同类型的账户，并排除对方账户本身
        String parentType = getParentType(diableAccount);
        List<FundAccount> accountList = new ArrayList<>();
        if (TextUtils.isEmpty(parentType)) {
            accountList.addAll(this.accountList);
        } else {
            for (FundAccount account : this.accountList) {
                if (TextUtils.equals(getParentType(account), parentType))
                    accountList.add(account);
            }
        }
        if (null != excludeAccount) {
            for (FundAccount account : accountList) {
                if (excludeAccount.getFundId().equals(account.getFundId())) {
                    // The break right after removal is required: continuing an enhanced for loop
                    // over a list modified this way throws ConcurrentModificationException.
                    accountList.remove(account);
                    break;
                }
            }
        }

        // The shared picker is reconfigured on every opening because its list depends on which
        // side is being chosen.
        accountPicker.setAutoSelectLast(false);
        accountPicker.setAddVisible(false);
        accountPicker.setAccounts(accountList, null);
        accountPicker.selectAccountSilently(selectedAccount);
        // show is skipped if the dialog is already visible, so a second tap only refreshes its
        // contents.
        if (!accountPicker.isShowing()) {
            accountPicker.show();
        }
    }

    @Override
    public void onAccountSelected(FundAccount fundAccount) {
        // A null pick leaves both sides and selectedAccount unchanged.
        if (fundAccount == null)
            return;
        if (isFromSelecting) {
            this.fromAccount = fundAccount;
            updateFromCard(fromAccount);
        } else {
            this.toAccount = fundAccount;
            updateToCard(toAccount);
        }
        this.selectedAccount = fundAccount;
    }

    /**
     * A null account gives the placeholder background, label and secondary theme text color.
     * Otherwise the card uses the account's gradient with white text, and the subtitle comes from
     * getParent, which must then be non-null.
     */
    private void updateFromCard(FundAccount from) {
        ImageView fromCard = (ImageView) ViewCache.findCachedView(rootView, R.id.from_account_card);
        TextView fromAccountName = (TextView) ViewCache.findCachedView(rootView, R.id.from_account_name);
        TextView fromAccountType = (TextView) ViewCache.findCachedView(rootView, R.id.from_account_type);
        boolean isEmpty = from == null;
        fromCard.setBackgroundDrawable(isEmpty ? createEmptyCardBackground() : createCardBackground(from));
        fromAccountName.setText(isEmpty ? "迁出账户" : from.getAccountName());
        fromAccountName.setTextColor(isEmpty ? AppUtils.getThemeColor(this, R.color.skin_color_text_second): ContextCompat.getColor(this, R.color.white));
        fromAccountType.setText(isEmpty ? "请选择账户" : from.getParent().getAccountName());
    }

    /**
     * Mirrors updateFromCard for the target card; the local names say "from" but they refer to the
     * to_ views.
     */
    private void updateToCard(FundAccount to) {
        ImageView toCard = (ImageView) ViewCache.findCachedView(rootView, R.id.to_account_card);
        TextView fromAccountName = (TextView) ViewCache.findCachedView(rootView, R.id.to_account_name);
        TextView fromAccountType = (TextView) ViewCache.findCachedView(rootView, R.id.to_account_type);
        boolean isEmpty = to == null;
        toCard.setBackgroundDrawable(isEmpty ? createEmptyCardBackground() : createCardBackground(to));
        fromAccountName.setText(isEmpty ? "迁入账户" : to.getAccountName());
        fromAccountName.setTextColor(isEmpty ? AppUtils.getThemeColor(this, R.color.skin_color_text_second) : ContextCompat.getColor(this, R.color.white));
        fromAccountType.setText(isEmpty ? "请选择账户" : to.getParent().getAccountName());
    }

    /**
     * Both checks run before any database work. Two distinct objects with equal fundId count as
     * the same account and are rejected.
     */
    private void mergeAccounts() {
        if (fromAccount == null || toAccount == null) {
            showToast("迁入迁出账户不能为空哦");
            return;
        }
        if (fromAccount.getFundId().equals(toAccount.getFundId())) {
            showToast("迁入迁出账户不能为同一个账户");
            return;
        }
        // On failure a toast and a log entry are produced and the screen stays open, so the user
        // can retry with the same choices.
        addSubscription(DaoManager2.getInstance().getFundAccountDao()
                .transferBetween(this, JZApp.getCurrentUser().getUserId(), fromAccount, toAccount, hasFromAccount)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        onMergeSuccess(integer);
                    }

                    public void onMergeSuccess(Integer num) {
                        showToast("迁移成功");
                        // Notifies AccountChangedEvent subscribers on the app's event bus before
                        // this screen finishes.
                        JZApp.getEBus().post(new AccountChangedEvent());
                        JZApp.doDelaySync();
                        finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("迁移失败");
                        logger.error("transferBetween failed->", throwable);
                    }
                }));
    }

    /**
     * Parses the account's start and end color strings with AppUtils.parseColor and draws them as
     * a ShadowGradientDrawable.
     */
    private ShadowGradientDrawable createCardBackground(FundAccount fundAccount) {
        int start = AppUtils.parseColor(fundAccount.getStartColor());
        int end = AppUtils.parseColor(fundAccount.getEndColor());
        return new ShadowGradientDrawable(this, start, end, false);
    }

    /**
     * Colors come from the current skin by name, and -1 is treated as missing, so the app's own
     * color resource is used instead. -1 is also the int value of opaque white, so a skin value of
     * pure white takes the same fallback path. The stroke is 4 px wide and the corner radius is 8
     * dp converted to px.
     */
    private GradientDrawable createEmptyCardBackground() {
        SkinResources res = SkinManager.getInstance().getResources();
        int bgColor = res.getColor("skin_color_bg_white");
        if (bgColor == -1) {
            bgColor = ContextCompat.getColor(asContext(), R.color.skin_color_bg_white);
        }
        int strokeColor = res.getColor("skin_color_divider");
        if (strokeColor == -1) {
            strokeColor = ContextCompat.getColor(asContext(), R.color.skin_color_divider);
        }
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(bgColor);
        drawable.setStroke(4, strokeColor);
        drawable.setCornerRadius(AppUtils.dpToPx(asContext(), 8.0F));
        return drawable;
    }

}
