/*
 * Shows the user's wallet: a total amount and a list of account entries fetched from the server.
 * loadWallet runs in onCreate and again in onRestart, so coming back to the screen refreshes both.
 * Item clicks are dispatched on each entry's code to either a web page or IdentityActivity.
 */
package com.lormevio.accounting.jz;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BaseRecyclerAdapter;
import com.lormevio.accounting.adapter.WalletAdapter;
import com.lormevio.accounting.data.AccountSummary;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.ui.recyclerview.ListDividerDecoration;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Logger2;

import java.util.List;

public class WalletActivity extends BaseActivity {


    public static final int WALLET_TYPE = 1;//我的钱包

    private TextView totalMoneyView;
    /**
     * Holds the last list received from the server; only a non-empty list is passed to the
     * adapter.
     */
    private List<AccountSummary.AccountItem> walletItems;
    private WalletAdapter walletAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        initViews();
        loadWallet();
    }

    /**
     * Reloads each time the activity returns from being stopped, for example after the user comes
     * back from a web page or from IdentityActivity opened by an item click.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        loadWallet();
    }

    @Override
    protected boolean isSkinEnabled() {
        return false;
    }

    private void initViews() {
        totalMoneyView = (TextView) findViewById(R.id.tv_totalMoney);

        final RecyclerView rvWallet = (RecyclerView) findViewById(R.id.rv_wallet);
        rvWallet.setLayoutManager(new LinearLayoutManager(this));
        final ListDividerDecoration dividerDecoration = new ListDividerDecoration();
        dividerDecoration.setOrientation(LinearLayout.VERTICAL);
        // Dividers are inset 15dp from the start edge only, and none is drawn after the final row.
        int startInsets = AppUtils.dpToPx(asContext(), 15.0F);
        dividerDecoration.setInsets(startInsets, 0, 0, 0);
        dividerDecoration.hideLastDivider();
        rvWallet.addItemDecoration(dividerDecoration);
        walletAdapter = new WalletAdapter(this);
        rvWallet.setAdapter(walletAdapter);
        walletAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<AccountSummary.AccountItem>() {
            @Override
            public void onItemClick(AccountSummary.AccountItem item, int i) {
                // An entry with code 1 logs a tracking event keyed by its stats key and opens its
                // detail URL, titled with its name. A code other than 1 or -4002 does nothing.
                if (item.getCode() == 1) {
                    EventTracker.onEvent(asContext(), item.getStatsKey(), item.getStatsKey());
                    AppUtils.openWebPage(WalletActivity.this, item.getName(), item.getDetailUrl());
                } else if (item.getCode() == -4002) {// 实名认证
                    startActivity(new Intent(asContext(), IdentityActivity.class));
                }
            }
        });

    }

    private void loadWallet() {
        // The progress dialog is dismissed in both consumers, before the response is examined.
        showProgressDialog();
        addSubscription(JZApp.getJzNetApi()
                .getWalletMainPage().compose(JZApp.workerSIOThreadChange()).subscribe(new Consumer() {
                    @SuppressLint("DefaultLocale")
                    @Override
                    public void accept(Object o) throws Exception {
                        onWalletLoaded((ApiResponse<AccountSummary>) o);
                    }

                    @SuppressLint("DefaultLocale")
                    public void onWalletLoaded(ApiResponse<AccountSummary> response) throws Exception {
                        dismissProgressDialog();
                        if (response.isSuccess()) {//获取钱包列表数据成功
                            // The total is formatted with two decimals in the default locale; for
                            // example, 1234.5 is shown as 1234.50 in a locale that uses a dot.
                            totalMoneyView.setText(String.format("%.2f", response.getResult().getTotalMoney()));
                            walletItems = response.getResult().getAccountList();
                            // A null or empty list leaves the adapter's previous items in place,
                            // so a refresh that returns no entries does not clear the list.
                            if (walletItems != null && walletItems.size() > 0) walletAdapter.setItems(walletItems);
                        }
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onWalletError((Throwable) o);
                    }

                    public void onWalletError(Throwable throwable) throws Exception {
                        dismissProgressDialog();
                        // An error only logs its message; the previous total and list stay on
                        // screen.
                        new Logger2().error(throwable.getMessage());
                    }
                }));
    }

    /**
     * Builds the intent that callers use to open this screen.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, WalletActivity.class);
    }

}
