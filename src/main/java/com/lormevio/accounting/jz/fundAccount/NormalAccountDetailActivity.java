/*
 * Shows one fund account: it loads the account, then its balance and month totals, and lets
 * records load lazily per month. loadAccount runs at start and again on fund, charge or transfer
 * events from the app bus. Each successful load goes through onAccountLoaded, which keeps a single
 * presenter and triggers the balance and month-total queries. Expanding a month group calls
 * loadMonth, and onMonthTotalsLoaded expands the newest month so its records appear. The protected
 * load and open hooks are overridden by the credit variant.
 */
package com.lormevio.accounting.jz.fundAccount;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.AccountDetailAdapter;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.data.MonthTotalData;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.event.FundParam;
import com.lormevio.accounting.event.TransferChangedEvent;
import com.lormevio.accounting.event.UserChargeParam;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.FundAccountDetailPresenter;
import com.lormevio.accounting.util.Optional;

import java.util.List;

/**
 * Detail of an ordinary fund account: balance, the month list of its records (loaded per month by
 * util.FundAccountDetailPresenter into AccountDetailAdapter), edit and add-record.
 */
public class NormalAccountDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Package-private so the credit subclass's createIntent writes the same key this onCreate
     * reads.
     */
    static final String EXTRA_ACCOUNT_ID = "PARAM_ACCOUNT_ID";

    protected String fundId;
    /**
     * Null until the first successful load; onClick and the subclass check it before acting.
     */
    protected FundAccount fundAccount;
    protected View rootView;
    protected ExpandableListView listView;
    protected AccountDetailAdapter adapter;
    protected FundAccountDetailPresenter presenter;

    public static Intent createIntent(Context context, String fundAccountId) {
        Intent intent = new Intent(context, NormalAccountDetailActivity.class);
        intent.putExtra(EXTRA_ACCOUNT_ID, fundAccountId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_normal_account_detail);
        fundId = getIntent().getStringExtra(EXTRA_ACCOUNT_ID);
        // Without an account id the screen closes before any view or subscription is set up.
        if (TextUtils.isEmpty(fundId)) {
            finish();
            return;
        }
        rootView = findViewById(R.id.rootView);
        Toolbar toolbar = ViewCache.findCachedView(rootView, R.id.toolbar);
        setSupportActionBar(toolbar);
        listView = ViewCache.findCachedView(rootView, R.id.account_list);
        // The adapter asks the list which groups are expanded through this filter.
        adapter = new AccountDetailAdapter(this, new AccountDetailAdapter.PositionFilter() {
            @Override
            public boolean matches(int groupPosition) {
                return listView.isGroupExpanded(groupPosition);
            }
        });
        listView.setAdapter(adapter);
        listView.setEmptyView(ViewCache.findCachedView(rootView, R.id.empty_list));
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Expanding a group loads that month's records; groups exist only after month
                // totals load, which happens after onAccountLoaded has created the presenter.
                loadMonth(adapter.getMonthKey(groupPosition));
            }
        });
        ViewCache.findCachedView(rootView, R.id.account_edit).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.account_add_record).setOnClickListener(this);
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                // Only these three event types reload the account; all other bus events are
                // ignored.
                if (o instanceof FundParam || o instanceof UserChargeParam || o instanceof TransferChangedEvent) {
                    loadAccount();
                }
            }
        }));
        loadAccount();
    }

    protected void loadAccount() {
        addSubscription(DaoManager2.getInstance().getFundAccountDao().findAccount(this, JZApp.getCurrentUserId(), fundId)
                .compose(JZApp.<Optional<FundAccount>>workerSThreadChange())
                .subscribe(new Consumer<Optional<FundAccount>>() {
                    @Override
                    public void accept(Optional<FundAccount> optional) throws Exception {
                        FundAccount account = optional.orNull();
                        // A missing account, or one whose operationType is 2, closes the screen,
                        // including on later bus-triggered reloads.
                        if (account == null || account.getOperationType() == 2) {
                            finish();
                            return;
                        }
                        onAccountLoaded(account);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("load fund account failed->", throwable);
                        showToast("读取数据失败");
                        // A failed account load also closes the screen.
                        finish();
                    }
                }));
    }

    protected void onAccountLoaded(FundAccount account) {
        fundAccount = account;
        setTitle(account.getAccountName());
        adapter.setFundAccount(account);
        // The presenter is created once; later reloads only swap its account, so it keeps working
        // with the same adapter.
        if (presenter == null) {
            presenter = new FundAccountDetailPresenter(this, account, adapter);
        } else {
            presenter.setFundAccount(account);
        }
        // After the background is applied, balance and month totals are requested in parallel; the
        // subclass relies on loadMonthTotals running last here.
        presenter.applyBackground(rootView);
        loadBalance();
        loadMonthTotals();
    }

    private void loadBalance() {
        final TextView balanceView = ViewCache.findCachedView(rootView, R.id.account_balance);
        addSubscription(DaoManager2.getInstance().getReportQueryDao()
                .sumByKey(this, JZApp.getCurrentUserId(), fundId)
                .compose(JZApp.<Double>workerSThreadChange())
                .subscribe(new Consumer<Double>() {
                    @Override
                    public void accept(Double money) throws Exception {
                        // The balance is summed by fund id for the current user; on failure the
                        // previous text stays and the error is only logged.
                        balanceView.setText(AppUtils.formatMoneyWithSeparator(money));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("getFundAccountMoney failed->", throwable);
                    }
                }));
    }

    /**
     * Base version uses calendar-month totals; the credit subclass overrides it to pick billing
     * periods when configured.
     */
    protected void loadMonthTotals() {
        addSubscription(DaoManager2.getInstance().getReportQueryDao().loadFundMonthTotals(this, fundAccount, null)
                .compose(JZApp.<List<MonthTotalData>>workerSThreadChange())
                .subscribe(new Consumer<List<MonthTotalData>>() {
                    @Override
                    public void accept(List<MonthTotalData> totals) throws Exception {
                        onMonthTotalsLoaded(totals);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("load month totals failed->", throwable);
                        showToast("读取数据失败");
                    }
                }));
    }

    /**
     * Shared by both screens' month-total callbacks.
     */
    protected void onMonthTotalsLoaded(List<MonthTotalData> totals) {
        adapter.setMonthTotals(totals);
        // The newest month opens at once; its records load on expand.
        if (adapter.getGroupCount() > 0) {
            listView.expandGroup(0);
        }
    }

    protected void loadMonth(String month) {
        // Null means no credit extra applies; the subclass passes its own.
        presenter.loadMonthCharges(month, null);
    }

    @Override
    public void onClick(View v) {
        // Both buttons are ignored until the account has loaded.
        if (fundAccount == null) return;
        switch (v.getId()) {
            case R.id.account_edit:
                openEdit();
                break;
            case R.id.account_add_record:
                startActivity(AddRecordActivity.intentForFund(this, fundAccount));
                break;
        }
    }

    protected void openEdit() {
        // Overridden by the credit subclass to open its own edit screen; null is passed as the
        // third argument.
        startActivity(AddNormalAccountActivity.createIntent(this, fundAccount, null));
    }
}
