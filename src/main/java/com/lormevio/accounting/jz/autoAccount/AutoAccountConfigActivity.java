/*
 * Lists the current user's auto-account configurations and keeps the list in sync with app events.
 * onCreate builds the views, starts a load, then listens on the app event bus so that config
 * changes and current-user updates trigger reloads. Each load combines three DAO queries into one
 * AutoConfigBundle. It applies the bundle to the adapter on the thread chosen by
 * workerSThreadChange, then switches between the empty-state layout and the filled list. Both add
 * controls open the screen for creating a new config.
 */
package com.lormevio.accounting.jz.autoAccount;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import io.reactivex.Single;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.AutoAccountConfigAdapter;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.service.AutoConfigDao;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.event.AutoConfigChangeEvent;
import com.lormevio.accounting.event.UserUpdateParam;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;

import java.util.List;
import java.util.Map;

public class AutoAccountConfigActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created once in initViews; each load feeds it names, configs and deleted ids, and its item
     * count drives refreshEmptyState.
     */
    private AutoAccountConfigAdapter configAdapter;
    private View rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_account_config);
        initViews();

        // Loading must come after initViews, because the success path writes into configAdapter
        // and looks up views under rootView.
        loadAutoConfigs();
        // Handed to addSubscription like every other subscription here; bus events of any type
        // other than the two checked below are ignored.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object event) {
                if (event instanceof AutoConfigChangeEvent) {
                    handleConfigEvent((AutoConfigChangeEvent) event);
                } else if (event instanceof UserUpdateParam) {
                    handleAutoEvent((UserUpdateParam) event);
                }
            }
        }));
    }

    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        rootView = findViewById(R.id.rootView);
        ListView listView = (ListView) ViewCache.findCachedView(rootView, R.id.auto_list);
        configAdapter = new AutoAccountConfigAdapter(this);
        listView.setAdapter(configAdapter);
        // Both add controls share this listener; refreshEmptyState keeps only one of them visible
        // at a time.
        ViewCache.findCachedView(rootView, R.id.tv_add_auto_account).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.iv_add_auto_account).setOnClickListener(this);
    }

    private void loadAutoConfigs() {
        // The dialog is dismissed on both the success path and the error path below.
        showProgressDialog();
        String userId = JZApp.getCurrentUser().getUserId();
        AutoConfigDao autoConfigDao = DaoManager2.getInstance().getAutoConfigDao();
        // The config list and the key list are zipped in pairs, so a bundle exists only once both
        // queries succeed; an error in either goes to the error consumer.
        Single<AutoConfigBundle> bundleSingle = autoConfigDao.queryAutoConfigs(this, userId)
                .zipWith(autoConfigDao.queryAutoConfigKeys(this, userId), new BiFunction<List<AutoConfig>, List<String>, AutoConfigBundle>() {
                    @Override
                    public AutoConfigBundle apply(List<AutoConfig> autoConfigs, List<String> billIds) {
                        return new AutoConfigBundle(autoConfigs, billIds);
                    }
                });
        Single<Map<String, String>> typeMapSingle = autoConfigDao.queryAutoConfigMap(getContext(), userId);
        // The second zip attaches the type-name map to that same bundle, so billNames is set
        // before the subscriber sees it.
        Single<AutoConfigBundle> resultSingle = bundleSingle.zipWith(typeMapSingle, new BiFunction<AutoConfigBundle, Map<String, String>, AutoConfigBundle>() {
            @Override
            public AutoConfigBundle apply(@NonNull AutoConfigBundle bundle, @NonNull Map<String, String> typeNameMap) throws Exception {
                bundle.setBillNames(typeNameMap);
                return bundle;
            }
        });

        addSubscription(resultSingle.compose(JZApp.<AutoConfigBundle>workerSThreadChange()).subscribe(new Consumer<AutoConfigBundle>() {
            @Override
            public void accept(AutoConfigBundle bundle) throws Exception {
                configAdapter.setAccountNames(bundle.getBillNames());
                configAdapter.addItems(bundle.configs, false);
                configAdapter.setDeletedConfigIds(bundle.billIds);
                // Runs after the adapter has the new items, so the empty check sees the fresh
                // count.
                refreshEmptyState();
                dismissProgressDialog();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                showToast("读取出错！");
                dismissProgressDialog();
            }
        }));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_add_auto_account:
            case R.id.tv_add_auto_account:
                EventTracker.trackEvent(JZApp.getAppContext(),"auto_account_add","添加周期记账");
                Intent startIntent = AddAutoAccountActivity.createIntent(this, null);
                startActivity(startIntent);
                break;
        }
    }

    private void refreshEmptyState() {
        View emptyView = ViewCache.findCachedView(rootView, R.id.empty_list);
        View addTextView = ViewCache.findCachedView(rootView, R.id.tv_add_auto_account);
        View addIconView = ViewCache.findCachedView(rootView, R.id.iv_add_auto_account);
        // Exactly one add control is visible: the text button beside the empty view when there are
        // no configs, otherwise the icon.
        if (configAdapter.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            addTextView.setVisibility(View.VISIBLE);
            addIconView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            addTextView.setVisibility(View.GONE);
            addIconView.setVisibility(View.VISIBLE);
        }
    }

    private void handleConfigEvent(AutoConfigChangeEvent event) {
        // For type 2 the empty state is refreshed at once against the adapter's current contents,
        // and again when the asynchronous load finishes; every other type only reloads.
        if (event.type == 2) {
            loadAutoConfigs();
            refreshEmptyState();
        } else {
            loadAutoConfigs();
        }
    }

    private void handleAutoEvent(UserUpdateParam event) {
        // Only updates flagged for the current user reload the list.
        if (event.currentUser) {
            loadAutoConfigs();
        }
    }

    /**
     * Carries the results of the three queries through both zips; billNames stays null until the
     * second zip sets it.
     */
    static class AutoConfigBundle {
        final List<AutoConfig> configs;
        final List<String> billIds;
        Map<String, String> billNames;

        public AutoConfigBundle(List<AutoConfig> configs, List<String> billIds) {
            this.configs = configs;
            this.billIds = billIds;
        }

        public Map<String, String> getBillNames() {
            return billNames;
        }

        public void setBillNames(Map<String, String> billNames) {
            this.billNames = billNames;
        }
    }

}
