/*
 * Lists the current user's recurring-entry configurations and lets the user add one. onCreate
 * builds the views, loads the data, then listens on the app event bus. loadData fetches the
 * configuration list and the account-name list for the current user and joins them into one
 * AutoConfigPair. That pair feeds the adapter and decides whether the empty-state layout shows.
 * Configuration and account events both lead back to loadData, so every refresh is a full reload.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.a.ViewFinder;
import com.lormevio.accounting.a.AutoAccountAdapter;
import com.lormevio.accounting.b.AutoConfigRepository;
import com.lormevio.accounting.b.DataManager;
import com.lormevio.accounting.c.AccountChangeEvent;
import com.lormevio.accounting.c.AutoConfigEvent;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.g.Analytics;

import e.Observable;
import e.Subscriber;
import e.d.Action1;
import e.d.Func2;

import java.util.List;

public class AutoAccountConfigActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Set up once in initViews; loadData's callback writes both the configurations and the account
     * names into it.
     */
    private AutoAccountAdapter accountAdapter;
    /**
     * Container that all later view lookups go through, including the empty-state views toggled by
     * updateEmptyView.
     */
    private View rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_account_config);
        // initViews must run before loadData, because the load callback uses accountAdapter and
        // rootView and would fail if they were still null.
        initViews();
        loadData();
        // The bus delivers plain Objects, so the listener dispatches by instanceof and ignores
        // every other event type.
        addSubscription(JZApp.getEBus().toObservable().g(new Action1<Object>() {
            @Override
            public void call(Object event) {
                if (event instanceof AutoConfigEvent){
                    handleDataChangeEvent((AutoConfigEvent) event);
                } else if(event instanceof AccountChangeEvent){
                    handleAutoAccountEvent((AccountChangeEvent)event);
                }
            }
        }));
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        rootView = findViewById(R.id.rootView);
        // The text and image add controls share one click handler, so either starts the same add
        // flow.
        ListView listView = ViewFinder.findView(rootView, R.id.auto_list);
        accountAdapter = new AutoAccountAdapter(this);
        listView.setAdapter(accountAdapter);
        View addAutoAccount = ViewFinder.findView(rootView, R.id.tv_add_auto_account);
        addAutoAccount.setOnClickListener(this);
        ViewFinder.findView(rootView, R.id.iv_add_auto_account).setOnClickListener(this);
    }

    /**
     * Shows a progress dialog that is dismissed on completion or on error, so a failed read never
     * leaves it open.
     */
    private void loadData() {
        showDialog();
        final AutoConfigRepository repository = DataManager.getInstance().getAutoConfigRepository();
        final Observable<List<AutoConfig>> autoConfigObservable = repository.getAutoConfigs(this, JZApp.getCurrentUser());
        final Observable<List<String>> accountObservable = repository.getAccountNames(this, JZApp.getCurrentUser());
        // The Func2 takes one configuration list and one name list and wraps them in an
        // AutoConfigPair. This lets onNext update the adapter from a single callback holding both
        // lists.
        autoConfigObservable.b(accountObservable, new Func2<List<AutoConfig>, List<String>, AutoConfigPair>() {
            @Override
            public AutoConfigPair call(List<AutoConfig> autoConfigs, List<String> accountNames) {
                return new AutoConfigPair(autoConfigs, accountNames);
            }
        }).a(JZApp.workerThreadChange()).b(new Subscriber<AutoConfigPair>() {
            @Override
            public void onCompleted() {
                dismissDialog();
            }

            @Override
            public void onError(Throwable e) {
                showToast("读取出错！");
                dismissDialog();
            }

            @Override
            public void onNext(AutoConfigPair autoConfigPair) {
                // Configurations go in before the names, then updateEmptyView reads the adapter's
                // new count.
                accountAdapter.updateData(autoConfigPair.autoConfigs, false);
                accountAdapter.setAccountNames(autoConfigPair.accountNames);
                updateEmptyView();
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_add_auto_account:
            case R.id.iv_add_auto_account:
                Analytics.onEvent(JZApp.getAppContext(), "auto_account_add", "添加周期记账");
                // A null argument opens the add screen with no existing configuration passed in.
                startActivity(AddAutoAccountActivity.newIntent(this, null));
                break;
        }
    }

    /**
     * Exactly one add control is visible at a time. With zero rows the empty container and the
     * text button show and the image button hides. With one or more rows it is the reverse.
     */
    private void updateEmptyView() {
        View emptyContainer = ViewFinder.findView(rootView, R.id.empty_list);
        View textAdd = ViewFinder.findView(rootView, R.id.tv_add_auto_account);
        View imgAdd = ViewFinder.findView(rootView, R.id.iv_add_auto_account);
        if (accountAdapter.getCount() == 0){
            emptyContainer.setVisibility(View.VISIBLE);
            textAdd.setVisibility(View.VISIBLE);
            imgAdd.setVisibility(View.GONE);
        } else {
            emptyContainer.setVisibility(View.GONE);
            textAdd.setVisibility(View.GONE);
            imgAdd.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both branches reload. Type 2 also calls updateEmptyView right away, using the adapter's
     * current count.
     */
    private void handleDataChangeEvent(AutoConfigEvent autoConfigEvent){
        if (autoConfigEvent.type == 2){
            loadData();
            updateEmptyView();
        } else {
            loadData();
        }
    }

    private void handleAutoAccountEvent(AccountChangeEvent event){
        // Account changes cause a reload only when the event sets needRefresh.
        if (!event.needRefresh){
            return;
        }
        loadData();
    }


    /**
     * Immutable holder that carries the two loaded lists from the combining function to the
     * subscriber.
     */
    static class AutoConfigPair{
        final List<AutoConfig> autoConfigs;
        final List<String> accountNames;

        public AutoConfigPair(List<AutoConfig> autoConfigs, List<String> accountNames) {
            this.autoConfigs = autoConfigs;
            this.accountNames = accountNames;
        }
    }
}
