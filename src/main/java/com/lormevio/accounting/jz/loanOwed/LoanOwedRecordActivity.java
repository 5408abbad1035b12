/*
 * Shows the loan or owed records of one fund account in a two-page pager, with unsettled records
 * on page 0 and settled ones on page 1, plus running totals and ads. onCreate reads the account id
 * from the intent, builds the views and adapter, loads the first unsettled page and the totals,
 * then listens for LoanOwedEvent so that adds, settlements, deletions and restorations made
 * elsewhere update the lists in place. Every query goes through DaoManager2, is composed with a
 * JZApp transformer and is registered with addSubscription before its result reaches the adapter.
 * The account itself can be deleted here, but only while at least one other visible account
 * remains.
 */
package com.lormevio.accounting.jz.loanOwed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.LoanOwedPagerAdapter;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.advert.AdManager;
import com.lormevio.accounting.ad.view.AdView;
import com.lormevio.accounting.ad.model.AdTemplate;
import com.lormevio.accounting.data.LoanItem;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.dialog.RecycleBinTipDialog;
import com.lormevio.accounting.dialog.TwoButtonDialog;
import com.lormevio.accounting.event.FundParam;
import com.lormevio.accounting.event.LoanOwedEvent;
import com.lormevio.accounting.event.UserUpdateParam;
import com.lormevio.accounting.exception.NoDataException;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.util.ToastCompat;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.List;

/**
 * Implementing View.OnClickListener lets the two tab labels, the add button and the delete button
 * all share the single onClick switch.
 */
public class LoanOwedRecordActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The same key is used by createIntent and when starting AddLoanOwedActivity, so the account
     * id reaches both screens under one name.
     */
    public static final String
            EXTRA_FUND_ACCOUNT_ID = "PARAM_FUND_ACCOUNT_ID";

    //未结清的标签
    public static final int TAB_UNSETTLED = 0;
    //已结清标签
    public static final int TAB_SETTLED = 1;

    /**
     * With source-only retention, nothing can read this annotation at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Marker {

    }

    //每页显示条目数
    private static final int PAGE_SIZE = 20;
    //记录类型，区分借款和欠款
    private int recordType;
    //当前资金帐户ID
    private String fundAccountId;
    //内容容器视图
    private View containerView;
    private ViewPager pager;
    /**
     * Holds both tabs' lists, and its per-tab item counts decide how many rows a reload asks for.
     */
    private LoanOwedPagerAdapter adapter;
    //广告使用的标识
    private int adLoadFlags = 0;

    /**
     * Set inside the delete chain just before the delete query runs, and read afterwards when the
     * deletion event is posted.
     */
    private FundAccount fundAccount;

    /**
     * The caller must pass a non-empty id, because isLoan and initViews read its last character.
     */
    public static Intent createIntent(Context context, String fundAccountId) {
        Intent intent = new Intent(context, LoanOwedRecordActivity.class);
        intent.putExtra(EXTRA_FUND_ACCOUNT_ID, fundAccountId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_owed_record);
        fundAccountId = getIntent().getStringExtra(EXTRA_FUND_ACCOUNT_ID);
        initViews();
        // Loads the first PAGE_SIZE unsettled rows from offset 0. Because start is 0 and the state
        // is unsettled, this call also triggers loadAds.
        loadPage(0, 0);
        loadTotals();

        //监听更新事件
        addSubscription(JZApp.getEBus().toObservable(LoanOwedEvent.class).subscribe(new Consumer() {
            @Override
            public void accept(Object value) throws Exception {
                // The raw Consumer hands over an Object, so the event is cast here before it is
                // handled.
                onReceive((LoanOwedEvent) value);
            }

            public void onReceive(LoanOwedEvent event) {
                refreshAfterChange(event.loanOwed, event.action);
            }
        }));
    }

    /**
     * A null record reloads both tabs from offset 0, each with at least PAGE_SIZE rows: a tab
     * showing 35 rows reloads 35, and one showing 5 reloads 20. Otherwise the action code picks
     * the update: 0 for added, 1 for settled or edited, 2 for deleted and 3 for restored.
     */
    private void refreshAfterChange(@Nullable LoanOwed changed, int action) {
        if (changed != null) {
            String targetId = changed.getLoanId();
            if (action == 0) {
                //添加欠款或借款，刷新对应的列表
                int refreshIndex = changed.getIsEnd() == 0 ? 0 : 1;
                // The new record's isEnd value selects the tab. That tab is reloaded from offset 0
                // with one more row than it holds, so 20 shown rows become a query for 21 and the
                // added row fits without pushing the last one out.
                loadRecords(refreshIndex, 0, adapter.getItemCount(refreshIndex) + 1);
            } else if (action == 1) {
                //结清或修改的是欠款或借款
                if (changed.getIsEnd() == 1) {
                    //是结清操作
                    if (adapter.applyFilter(TAB_UNSETTLED, targetId)) {
                        //把结清的欠款或借款记录从未结清的列表中移除
                        adapter.removeItem(TAB_UNSETTLED, targetId);
                    }
                    //将该记录添加到已结清的列表中
                    loadRecords(1, 0, adapter.getItemCount(1) + 1);
                } else {
                    //直接刷新未结清列表
                    loadPage(0, 0);
                }
            } else if (action == 2) {
                //从所有列表中删除
                adapter.removeItem(TAB_UNSETTLED, targetId);
                // The id is removed from both tabs because the deleted record could sit in either
                // of them.
                adapter.removeItem(TAB_SETTLED, targetId);
            } else if (action == 3) {
                //恢复已结清列表中的数据到未结清列表中，将其从已结清列表中移除
                loadRecords(0, 0, adapter.getItemCount(0) + 1);
                // The unsettled tab is reloaded with room for one more row to take the restored
                // record, and the settled tab simply drops it locally without a query.
                adapter.removeItem(TAB_SETTLED, targetId);
            }
        } else {
            //刷新数据
            loadRecords(0, 0, Math.max(adapter.getItemCount(0), PAGE_SIZE));
            loadRecords(1, 0, Math.max(adapter.getItemCount(1), PAGE_SIZE));
        }
        // Totals are refreshed after every event, including the null case.
        loadTotals();
    }

    private void initViews() {
        containerView = findViewById(R.id.container_view);
        //设置标题和类型
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The last character of the account id sets the mode. '5' gives the loan title and
        // recordType 0, '6' gives the owed title and recordType 1, and any other ending leaves the
        // title as it is and recordType at 0.
        if (isLoan()) {
            toolbar.setTitle("借出款");
            recordType = 0;
        } else if (fundAccountId.charAt(fundAccountId.length() - 1) == '6') {
            toolbar.setTitle("欠款");
            recordType = 1;
        }
        //设置点击监听
        pager = (ViewPager) findViewById(R.id.pager);
        // All four views use this activity as their listener, and onClick tells them apart by id.
        findViewById(R.id.add_loan_owed).setOnClickListener(this);
        findViewById(R.id.jieqing_no).setOnClickListener(this);
        findViewById(R.id.jieqing_yes).setOnClickListener(this);
        findViewById(R.id.btn_delete).setOnClickListener(this);
        //初始化PagerAdapter
        adapter = new LoanOwedPagerAdapter(asContext(), recordType, new LoanOwedPagerAdapter.OnLoadMoreListener() {
            // Only the state (tab) and start offset are passed on, and position is not used. Each
            // further page is PAGE_SIZE rows long.
            @Override
            public void onLoadMore(int position, int state, int start) {
                //加载帐单列表
                loadPage(state, start);
            }
        });
        // The adapter is attached before the page listener, so the listener only sees later page
        // changes.
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A tab is fetched only when it has no data yet, so swiping back and forth does
                // not query again.
                if (!adapter.hasData(position)) {
                    //刷新数据
                    loadPage(position, 0);
                }
                //切换tab
                updateTabIndicator(position);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The delete case is last, so the missing break has no effect.
        switch (v.getId()) {
            case R.id.jieqing_no:
                // Tapping a tab label moves the pager, and onPageSelected then loads data and
                // updates the indicator.
                pager.setCurrentItem(0);
                break;
            case R.id.jieqing_yes:
                pager.setCurrentItem(1);
                break;
            case R.id.add_loan_owed:
                //添加借款或欠款
                Intent intent = new Intent(this, AddLoanOwedActivity.class);
                // The account id is forwarded so the new record is created under this account.
                intent.putExtra(EXTRA_FUND_ACCOUNT_ID, fundAccountId);
                startActivity(intent);
                if (isLoan()) {
                    EventTracker.onEvent(JZApp.getAppContext(), "add_loan", "添加借出款");
                } else {
                    EventTracker.onEvent(JZApp.getAppContext(), "add_owed", "添加欠款");
                }
                break;
            case R.id.btn_delete:
                //删除当前账户
                checkCanDelete();
        }
    }


    /**
     * charAt throws if fundAccountId is null or empty, so every caller relies on the intent having
     * supplied an id.
     */
    private boolean isLoan() {
        return fundAccountId.charAt(fundAccountId.length() - 1) == '5';
    }

    /**
     * 检查是当前账户是否能删除
     */
    private void checkCanDelete() {
        // Lists the current user's visible accounts. The account is deletable only when the list
        // holds more than one, so a null list or a list of size 0 or 1 shows a toast instead of
        // the confirm dialog.
        addSubscription(DaoManager2.getInstance().getFundAccountDao().listVisibleAccounts(this, JZApp.getCurrentUser().getUserId()).compose(JZApp.workerSThreadChange()).subscribe(new Consumer() {
            @Override
            public void accept(Object value) throws Exception {
                onAccountsLoaded((List<FundAccount>) value);
            }

            public void onAccountsLoaded(List<FundAccount> accounts) throws Exception {
                if (accounts == null || accounts.size() <= 1) {
                    showToast("至少保留一个账户");
                } else {
                    showDeleteConfirm();
                }
            }
        }, new Consumer() {
            @Override
            public void accept(Object value) throws Exception {
                onDeleteError((Throwable) value);
            }

            // A failed account query is logged and reported with a failure toast, and nothing is
            // deleted.
            public void onDeleteError(Throwable throwable) throws Exception {
                logger.d("query user Fund failed ", throwable);
                showToast("删除失败");
            }
        }));
    }

    /**
     * 弹出对话框，确认是否删除当前账户
     */
    private void showDeleteConfirm() {
        // Only the positive button starts the deletion, and it always passes true so that a user
        // update event follows.
        new TwoButtonDialog(asContext()).setMessage("确认删除该账户吗？").setPositiveButton("删除", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteFundAccount(true);
            }
        }).setNegativeButton("取消", null).show();
    }

    /**
     * The chain looks the account up, turns an empty Optional into NoDataException, deletes the
     * account inside flatMap, then reacts to the count of removed rows. An error from any stage
     * reaches the last consumer and shows the failure toast.
     */
    private void deleteFundAccount(boolean isDeleteUser) {
        String userId = JZApp.getCurrentUser().getUserId();
        //删除当前账户
        addSubscription(DaoManager2.getInstance().getFundAccountDao().findAccount(getApplicationContext(), userId, fundAccountId).map(new Function() {
            @Override
            public Object apply(Object value) throws Exception {
                return toAccount((Optional<FundAccount>) value);
            }

            public FundAccount toAccount(Optional<FundAccount> account) throws Exception {
                if (account.isPresent()) {
                    return account.get();
                } else {
                    throw new NoDataException();
                }
            }
        }).flatMap(new Function() {
            @Override
            public Object apply(Object value) throws Exception {
                return deleteAccount((FundAccount) value);
            }

            public Single<Integer> deleteAccount(FundAccount account) {
                //保存被删除的资金账户
                fundAccount = account;
                return DaoManager2.getInstance().getFundAccountDao().deleteLoanOwedAccount(asContext(), userId, account, isDeleteUser);
            }
        }).compose(JZApp.workerSThreadChange()).subscribe(new Consumer() {
            @Override
            public void accept(Object value) throws Exception {
                onDeleteResult((Integer) value);
            }

            public void onDeleteResult(Integer integer) throws Exception {
                // Only a positive count counts as success. A count of 0 or less shows no toast and
                // keeps the screen open.
                if (integer > 0) {
                    ToastCompat.makeText(asContext(), "删除成功", Toast.LENGTH_SHORT).show();
                    //删除成功
                    //发送账户删除事件和用户更新事件
                    JZApp.getEBus().post(new FundParam(fundAccount, 2));
                    if (isDeleteUser) {
                        JZApp.getEBus().post(new UserUpdateParam(JZApp.getCurrentUser()));
                    }
                    // The sync is scheduled only after both events have been posted.
                    JZApp.doDelaySync();

                    // The screen returns RESULT_OK and closes only when this dialog is dismissed,
                    // not when the delete finishes.
                    Dialog dialog = new RecycleBinTipDialog(asContext(), 0);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            //将结果设置为成功并关闭界面
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                    dialog.show();
                }
            }
        }, new Consumer() {
            @Override
            public void accept(Object value) throws Exception {
                onDeleteError((Throwable) value);
            }

            public void onDeleteError(Throwable error) throws Exception {
                //删除失败
                ToastCompat.makeText(asContext(), "删除失败", Toast.LENGTH_SHORT).show();
            }
        }));
    }

    /**
     * 加载帐单列表
     *
     * @param state 0-未结清，1-已结清
     */
    private void loadRecords(final int state, final int start, final int limit) {
        addSubscription(DaoManager2.getInstance().getLoanOwedDao().queryLoanSummaries(asContext(), JZApp.getCurrentUserId(),
                fundAccountId, state, recordType, limit, start)
                .compose(JZApp.workerSThreadChange()).subscribe(new Consumer() {
                    @Override
                    public void accept(Object value) throws Exception {
                        handleRecords((List<LoanItem>) value);
                    }

                    public void handleRecords(List<LoanItem> items) throws Exception {
                        // When start is above 0 the rows are appended rather than replacing the
                        // list. A full batch marks that more may exist: with limit 20, 20 rows
                        // mean more may follow, while 12 rows mark the last page.
                        adapter.setRecords(items, state, start > 0, items.size() >= limit);
                        // Ads depend only on the first unsettled page, so paging and settled
                        // reloads never trigger them.
                        if (state == TAB_UNSETTLED && start == 0) {
                            loadAds(items.size() > 0);
                        }
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object value) throws Exception {
                        handleError((Throwable) value);
                    }

                    public void handleError(Throwable throwable) throws Exception {
                        logger.d("getLoanOwedData failed->", throwable);
                        showToast("读取数据失败");
                    }
                }));
    }

    /**
     * Every call through here fetches exactly PAGE_SIZE rows. Reloads that must keep the visible
     * count call loadRecords directly.
     */
    private void loadPage(int state, int start) {
        loadRecords(state, start, PAGE_SIZE);
    }

    /**
     * 加载总计
     */
    private void loadTotals() {
        // The two code strings are chosen by isLoan, and the returned array is wrapped as a list
        // for the adapter. This subscription has no error consumer.
        addSubscription(DaoManager2.getInstance().getLoanOwedDao()
                .sumLoanAmounts(this, JZApp.getCurrentUserId(), fundAccountId, isLoan() ? "5" : "6", isLoan() ? "31" : "30")
                .compose(JZApp.workerSThreadChange()).subscribe(new Consumer<Double[]>() {
                    @Override
                    public void accept(Double[] value) throws Exception {
                        handleTotals(value);
                    }

                    public void handleTotals(Double[] values) throws Exception {
                        adapter.updateTotals(Arrays.asList(values));
                    }
                }));
    }

    /**
     * 切换两个tab
     *
     * @param tab 0-未结清，1-已结清
     */
    private void updateTabIndicator(int tab) {
        // Both colours are read from the current skin on each call, so a skin change is picked up
        // at the next tab switch.
        int colorSelected = AppUtils.getSkinColor(this, R.color.skin_color_text_third);
        int colorUnselected = AppUtils.getSkinColor(this, R.color.skin_color_text_primary);
        TextView leftTab = (TextView) ViewCache.findCachedView(containerView, R.id.jieqing_no);
        TextView rightTab = (TextView) ViewCache.findCachedView(containerView, R.id.jieqing_yes);
        View indicator = ViewCache.findCachedView(containerView, R.id.title_indicator);
        // text_third is the skin's highlight colour, as in AccountBookTitleAdapter.
        leftTab.setTextColor(tab == 0 ? colorSelected : colorUnselected);
        rightTab.setTextColor(tab == 1 ? colorSelected : colorUnselected);
        // The indicator slides 0 for tab 0 and the left label's width for any other value. With a
        // 180-pixel left label, tab 1 moves it 180 pixels.
        int offset = 0;
        if (tab == 1) {
            offset = leftTab.getWidth();
        } else {
            if (tab == 0) {
                offset = 0;
            } else {
                offset = leftTab.getWidth();
            }
        }
        // The animation starts from the indicator's current position, so repeated switches slide
        // it back and forth.
        indicator.animate().translationX(offset).start();
        // The event name depends on both the tab and recordType, which gives four distinct names.
        if (tab == TAB_UNSETTLED) {
            if (recordType == 0) {
                EventTracker.onEvent(JZApp.getAppContext(), "loan_tab_no_end", "借出款-未结清");
            } else {
                EventTracker.onEvent(JZApp.getAppContext(), "owed_tab_no_end", "借出款-未结清");
            }


        } else {
            if (recordType == 0) {
                EventTracker.onEvent(JZApp.getAppContext(), "loan_tab_end", "借出款-已结清");
            } else {
                EventTracker.onEvent(JZApp.getAppContext(), "owed_tab_end", "借出款-已结清");
            }
        }
    }

    /**
     * 加载广告
     *
     * @param hasLoadItem 当前列表中是否有数据
     */
    private void loadAds(boolean hasLoadItem) {

        // adLoadFlags keeps one bit per ad slot: bit 0 for the top ad, bit 1 for the empty-list ad
        // and bit 2 for the in-list ad. Each bit is set only after its load emits, and once set,
        // that slot is not requested again.
        final AdView topAd = (AdView) ViewCache.findCachedView(containerView, R.id.ad_loan_owed_top);
        if (!hasLoadItem) {
            //未加载过空列表时的广告
            if (((adLoadFlags >> 1) & 1) == 0) {
                final String adKey = isLoan() ? "homepage_loan" : "homepage_debt";
                addSubscription(AdManager.loadAds(adKey).compose(JZApp.workerIOThreadChange()).subscribe(new Consumer() {
                    @Override
                    public void accept(Object value) throws Exception {
                        onAdLoad((Optional<List<AdTemplate>>) value);
                    }

                    public void onAdLoad(Optional<List<AdTemplate>> templates) throws Exception {
                        adapter.updateAds(templates.orNull(), adKey);
                        adLoadFlags |= 0b10;
                    }
                }));
                // This runs right after subscribing, so the top banner is hidden while the
                // empty-list ad is fetched.
                topAd.setVisibility(View.GONE);
            }
        } else {
            //未加载过列表顶部广告
            if ((adLoadFlags & 0b1) == 0) {
                final String topKey = isLoan() ? "listing_loan_top" : "listing_debt_top";
                addSubscription(AdManager.loadAds(topKey).compose(JZApp.workerIOThreadChange()).subscribe(new Consumer() {
                    @Override
                    public void accept(Object value) throws Exception {
                        onAdLoad((Optional<List<AdTemplate>>) value);
                    }

                    public void onAdLoad(Optional<List<AdTemplate>> adTemplates) throws Exception {
                        // The top banner draws these templates itself, while the other two slots
                        // hand theirs to the adapter.
                        topAd.showAds(adTemplates.orNull(), topKey);
                        adLoadFlags |= 0b1;
                    }
                }));
            }
            //未加载过列表内广告
            if ((adLoadFlags & 0b100) == 0) {
                final String listKey = isLoan() ? "listing_loan_list" : "listing_debt_list";
                addSubscription(AdManager.loadAds(listKey).compose(JZApp.workerIOThreadChange()).subscribe(new Consumer() {
                    @Override
                    public void accept(Object value) throws Exception {
                        onAdLoad((Optional<List<AdTemplate>>) value);
                    }

                    public void onAdLoad(Optional<List<AdTemplate>> adTemplates) throws Exception {
                        // The in-list ads go to the adapter's loadAds under the list key, which is
                        // separate from the empty-list updateAds call.
                        adapter.loadAds(adTemplates.orNull(), listKey);
                        adLoadFlags |= 0b100;
                    }
                }));
            }
        }
    }
}
