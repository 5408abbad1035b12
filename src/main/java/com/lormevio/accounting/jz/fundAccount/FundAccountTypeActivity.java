/*
 * Lets the user pick a fund account type from two tabs of expandable lists, asset types first and
 * then debt types. On create it loads the asset parents and their child types through one reactive
 * chain and hands both to the first page. Only when that load completes does it load the debt page
 * the same way. Type ids listed as disabled in the intent are dropped from both parents and
 * children. A click on a leaf either returns the account to the caller (popular mode) or opens the
 * add screen that fits its type, while some bus events close the screen and a current-user update
 * reloads it.
 */
package com.lormevio.accounting.jz.fundAccount;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import io.reactivex.annotations.NonNull;
import io.reactivex.Flowable;
import io.reactivex.FlowableSubscriber;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundAccountAdapter2;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.FundAccountDao;
import com.lormevio.accounting.event.LoanOwedEvent;
import com.lormevio.accounting.event.UserUpdateParam;
import com.lormevio.accounting.event.ProjectParam;
import com.lormevio.accounting.event.KeyTextParam;
import com.lormevio.accounting.event.FundParam;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.expense.ExpenseEditActivity;
import com.lormevio.accounting.jz.fixedFINProdcut.FixedFINProductAddActivity;
import com.lormevio.accounting.jz.loanOwed.AddLoanOwedActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.reactivestreams.Subscription;

public class FundAccountTypeActivity extends BaseActivity {

    private static final String EXTRA_DEF_PACCOUNT_ID = "PARAM_DEF_PACCOUNT_ID";
    /**
     * Array of fund type ids to hide; it is read again in each filtering step of loadAccounts, so
     * it applies to both pages and to both parent and child lists.
     */
    private static final String EXTRA_DISABLE_TYPES = "PARAM_DISABLE_TYPES";
    /**
     * Boolean extra; when true the picked account goes back to the caller as a result instead of
     * opening an add screen.
     */
    private static final String EXTRA_POPULAR = "PARAM_POPULAR";
    /**
     * Key under which the clicked account is handed to the loan screen.
     */
    public static final String EXTRA_SELECTED_ACCOUNT = "PARAM_SELECTED_ACCOUNT";

    private static final String TYPE_ASSET = "0";     //资产账户

    private static final String TYPE_DEBT = "1";    //负债账户

    private View rootView;

    /**
     * Owns the two pages; loadAccounts fills them by position, 0 for assets and 1 for debts.
     */
    private FundAccountPagerAdapter pagerAdapter;
    /**
     * Next key for the child-list map; it is reset to 0 at the start of each load and bumped once
     * per child list received, so keys run 0, 1, 2 in arrival order.
     */
    private int groupIndex = 0;

    /**
     * Builds the normal add-account intent with the caller's own list of disabled type ids; a null
     * or empty list hides nothing beyond the one id that loadAccounts always filters.
     */
    public static Intent createIntent(Context context, String defPAccountID, String[] disableTypes) {
        Intent intent = new Intent(context, FundAccountTypeActivity.class);
        intent.putExtra(EXTRA_DEF_PACCOUNT_ID, defPAccountID);
        intent.putExtra(EXTRA_DISABLE_TYPES, disableTypes);
        return intent;
    }

    /**
     * Same intent with a default set of four disabled type ids.
     */
    public static Intent createIntent(Context context, String defPAccountID) {

        return createIntent(context, defPAccountID, new String[]{
                "10",
                "11",
                "17",
                "22"
        });

    }

    /**
     * Selection mode: hides the four default ids plus four more and sets the popular flag, with no
     * default parent account passed.
     */
    public static Intent createPopularIntent(Context context) {
        Intent intent = new Intent(context, FundAccountTypeActivity.class);
        intent.putExtra(EXTRA_DISABLE_TYPES, new String[]{
                "10",
                "11",
                "17",
                "22",
                "3",
                "16",
                "23",
                "24"
        });
        intent.putExtra(EXTRA_POPULAR, true);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_account_type);

        // Views must exist first, because the load callback writes into pagerAdapter.
        initViews();
        // Only the asset load starts here; its completion triggers the debt load.
        loadAccounts(TYPE_ASSET);

        // The subscription is registered with the base activity through addSubscription.
        addSubscription(JZApp.getEBus().toObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        // A user update reloads only when it concerns the current user; the asset
                        // load then chains to the debt load again.
                        if (o instanceof UserUpdateParam) {
                            if (((UserUpdateParam) o).currentUser)
                                loadAccounts(TYPE_ASSET);
                        } else if (o instanceof FundParam ||
                                o instanceof LoanOwedEvent ||
                                o instanceof KeyTextParam) {
                            // Any of these three events closes the picker, as does the
                            // ProjectParam branch below.
                            finish();
                        } else if (o instanceof ProjectParam) {
                            finish();
                        }
                    }
                }));
    }

    /**
     * Loads one page: ID "0" fills page 0 and any other value fills page 1. Parents are filtered,
     * each survivor is expanded into its child list, and the children are filtered. The results
     * are gathered into accounts and subAccounts, which are local to this call and reach the
     * adapter only in onComplete.
     */
    private void loadAccounts(String ID) {

        groupIndex = 0;
        final List<FundAccount> accounts = new ArrayList<>();
        final Map<Integer, List<FundAccount>> subAccounts = new HashMap<>();
        FundAccountDao fundAccountDao = DaoManager2.getInstance().getFundAccountDao();
        fundAccountDao
                .listAccounts(this, ID)
                .toFlowable()
                .flatMap(new Function<List<FundAccount>, Flowable<FundAccount>>() {
                    @Override
                    public Flowable<FundAccount> apply(List<FundAccount> fundAccounts) throws Exception {
                        //过滤出可用的父账户
                        return filterAccounts(fundAccounts);
                    }

                    // Mutates the DAO list in place. It drops the first account whose fund id is
                    // "9", then removes at most one matching account for each disabled id, because
                    // every inner loop breaks after its first removal.
                    public Flowable<FundAccount> filterAccounts(List<FundAccount> fundAccounts) {

                        //将类型为9的账户过滤掉
                        for (int i = 0; i < fundAccounts.size(); i++) {

                            FundAccount account = fundAccounts.get(i);
                            if ("9"
                                    .equals(account.getFundId())) {
                                fundAccounts.remove(account);
                                break;
                            }
                        }

                        //将禁用账户过滤掉
                        String[] disabledTypes = getIntent().getStringArrayExtra(EXTRA_DISABLE_TYPES);
                        if (disabledTypes != null && disabledTypes.length > 0) {
                            for (String type : disabledTypes) {
                                for (int i = 0; i < fundAccounts.size(); i++) {
                                    FundAccount account = fundAccounts.get(i);
                                    if (type.equals(account.getFundId())) {
                                        fundAccounts.remove(account);
                                        break;
                                    }
                                }
                            }
                        }

                        //将可用账户添加到父账户列表中
                        accounts.addAll(fundAccounts);
                        // The same filtered list was already added to accounts, so the page's
                        // parent order is the order emitted here.
                        return Flowable.fromIterable(fundAccounts);
                    }
                })
                .flatMap(new Function<FundAccount, Flowable<List<FundAccount>>>() {
                    @Override
                    public Flowable<List<FundAccount>> apply(FundAccount fundAccount) throws Exception {
                        return loadChildAccounts(fundAccount);
                    }

                    // One child query per parent, keyed by the parent's fund id.
                    public Flowable<List<FundAccount>> loadChildAccounts(FundAccount fundAccount) {

                        return fundAccountDao
                                .listAccountsByType(asContext(), fundAccount.getFundId())
                                .toFlowable();
                    }
                })
                .flatMap(new Function<List<FundAccount>, Flowable<List<FundAccount>>>() {
                    @Override
                    public Flowable<List<FundAccount>> apply(@NonNull List<FundAccount> fundAccounts) throws Exception {
                        return filterDisabledTypes(fundAccounts);
                    }

                    // Applies the same disabled-id rule to each child list, again removing at most
                    // one account per id.
                    public Flowable<List<FundAccount>> filterDisabledTypes(@NonNull List<FundAccount> fundAccounts) throws Exception {

                        //将禁用账户过滤掉
                        String[] disabledTypes = getIntent().getStringArrayExtra(EXTRA_DISABLE_TYPES);
                        if (disabledTypes != null && disabledTypes.length > 0) {
                            for (String type : disabledTypes) {
                                for (int i = 0; i < fundAccounts.size(); i++) {
                                    FundAccount account = fundAccounts.get(i);
                                    if (type.equals(account.getFundId())) {
                                        fundAccounts.remove(account);
                                        break;
                                    }
                                }
                            }
                        }
                        return Flowable.just(fundAccounts);
                    }
                })
                .compose(JZApp.workerFThreadChange())
                .subscribe(new FlowableSubscriber<List<FundAccount>>() {
                    @Override
                    public void onSubscribe(Subscription s) {
                        // Requests Integer.MAX_VALUE items up front, so demand never holds the
                        // source back.
                        s.request(Integer.MAX_VALUE);
                    }

                    @Override
                    public void onNext(List<FundAccount> fundAccounts) {
                        // An empty child list is stored as null; the group click handler relies on
                        // that null to treat the parent as a selectable leaf.
                        subAccounts.put(groupIndex++, fundAccounts.size() == 0 ? null : fundAccounts);
                    }

                    @Override
                    public void onError(Throwable t) {
                        // On failure nothing reaches the adapter, and for the asset load the debt
                        // load is never started.
                        logger.d("load_parent_fund_failed ", t);
                    }

                    @Override
                    public void onComplete() {
                        // The page index comes from the ID: "0" gives 0 and "1" gives 1. A page-0
                        // completion starts the debt load, and that load's own completion ends the
                        // chain.
                        int position = TYPE_ASSET.equals(ID) ? 0 : 1;
                        pagerAdapter.updateAccounts(position, accounts, subAccounts);
                        if (position == 0)
                            loadAccounts(TYPE_DEBT);
                    }
                });

    }

    /**
     * Sets up the toolbar, tab colours and pager; in popular mode it installs the listener that
     * ends the activity with the chosen account.
     */
    private void initViews() {

        rootView = findViewById(R.id.root_view);
        Toolbar toolbar = (Toolbar) ViewCache.findCachedView(rootView, R.id.toolbar);
        setSupportActionBar(toolbar);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_indicator);
        int colorSecond = AppUtils.getThemeColor(this, R.color.skin_color_text_third);
        int colorPrimary = AppUtils.getThemeColor(this, R.color.skin_color_text_primary);
        // The selected tab uses the primary text colour and the others use the third colour, which
        // the indicator also uses.
        tabLayout.setTabTextColors(colorPrimary, colorSecond);
        tabLayout.setSelectedTabIndicatorColor(colorSecond);

        ViewPager viewPager = (ViewPager) findViewById(R.id.vp_fi);
        final boolean popularType = getIntent().getBooleanExtra(EXTRA_POPULAR, false);
        pagerAdapter = new FundAccountPagerAdapter(this, popularType);
        if (popularType) {
            pagerAdapter.setListener(new FundAccountPagerAdapter.OnAccountSelectListener() {
                @Override
                public void onAccountSelected(FundAccount account) {
                    Intent intent = new Intent();
                    // The result carries the account under "PARAM_FUND_ACCOUNT" with RESULT_OK.
                    intent.putExtra("PARAM_FUND_ACCOUNT", account);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                // In popular mode the debt tab stays reachable and its list still loads; selecting
                // it only shows a toast.
                if (popularType && position == 1) {
                    showToast("当前不可选择负债类型哦");
                }
            }
        });
        viewPager.setAdapter(pagerAdapter);
        // The tabs take their titles from getPageTitle once the adapter is set.
        tabLayout.setupWithViewPager(viewPager);
    }


    /**
     * Pager over two ExpandableListViews built once in the constructor; the pages are never
     * recreated, only added to and removed from the container.
     */
    static class FundAccountPagerAdapter extends PagerAdapter {

        private List<ExpandableListView> pages;
        private OnAccountSelectListener listener;
        private Context context;
        private boolean popular;

        public FundAccountPagerAdapter(Context context, boolean popular) {
            this.context = context;
            this.popular = popular;
            pages = new ArrayList<>();
            initPages();
        }

        public void setListener(OnAccountSelectListener listener) {
            this.listener = listener;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the page view itself as
            // the key.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pages.get(position));
            return pages.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pages.get(position));
        }

        /**
         * Replaces the data of one page's FundAccountAdapter2; pagePosition must be 0 or 1.
         */
        public void updateAccounts(int pagePosition, List<FundAccount> fundAccounts,
                                   Map<Integer, List<FundAccount>> subAccounts) {

            FundAccountAdapter2 adapter = (FundAccountAdapter2)
                    pages.get(pagePosition).getExpandableListAdapter();
            adapter.setData(fundAccounts, subAccounts);
        }

        private void initPages() {

            // Exactly two pages: index 0 for assets, index 1 for debts.
            for (int i = 0; i < 2; i++) {

                ExpandableListView expandableListView = new ExpandableListView(context);
                expandableListView.setGroupIndicator(null);
                expandableListView.setDivider(null);
                expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                    @Override
                    public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {

                        FundAccountAdapter2 adapter = (FundAccountAdapter2)
                                expandableListView.getExpandableListAdapter();
                        List<FundAccount> subAccounts = adapter.getChildrenByGroup().get(i);

                        // A null child list marks a parent with no sub types, so the parent itself
                        // is chosen and returning true consumes the click so the group does not
                        // expand. Otherwise false lets the list expand or collapse it.
                        if (subAccounts == null) {
                            FundAccount account = (FundAccount) adapter.getGroups().get(i);
                            onAccountClicked(account);
                            return true;
                        }
                        return false;
                    }
                });

                expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i1, long l) {

                        FundAccountAdapter2 adapter = (FundAccountAdapter2)
                                expandableListView.getExpandableListAdapter();
                        List<FundAccount> subAccounts = adapter.getChildrenByGroup().get(i);
                        // The child is looked up by group index and then child index; returning
                        // false leaves the default child handling in place.
                        FundAccount account = subAccounts.get(i1);
                        onAccountClicked(account);
                        return false;
                    }
                });

                expandableListView.setAdapter(new FundAccountAdapter2(context));
                pages.add(expandableListView);
            }
        }

        /**
         * Popular mode forwards to the listener, if one is set. Otherwise the first matching type
         * check picks the screen, in the order loan, fixed financial product, expense and credit,
         * with a plain account as the fallback.
         */
        private void onAccountClicked(FundAccount account) {
            if (popular) {
                if (listener != null) {
                    listener.onAccountSelected(account);
                }
            } else {
                String accountTypeID = account.getFundId();
                if (FundAccount.isLoanTypeAccount(accountTypeID)) {
                    Intent intent = new Intent(context, AddLoanOwedActivity.class);
                    intent.putExtra(EXTRA_SELECTED_ACCOUNT, account);
                    context.startActivity(intent);
                    // The loan screen receives the clicked account under EXTRA_SELECTED_ACCOUNT.
                    EventTracker.onEvent(JZApp.getAppContext(), "fund_type_add_loan", "添加借出款");
                } else if (FundAccount.isFixedFINPROAccount(accountTypeID)) {
                    context.startActivity(FixedFINProductAddActivity
                            .newIntent(context, account, null));
                } else if (FundAccount.isExpenseTypeAccount(accountTypeID)) {
                    context.startActivity(new Intent(context, ExpenseEditActivity.class));
                } else if (FundAccount.isCreditTypeAccount(accountTypeID)) {
                    context.startActivity(AddCreditAccountActivity.newIntent(context, null, account));
                    // Only these three credit ids log an event; other credit types open the screen
                    // without one.
                    if ("3".equals(accountTypeID)) {
                        EventTracker.onEvent(JZApp.getAppContext(), "fund_type_add_credit", "添加信用卡账户");
                    } else if ("16".equals(accountTypeID)) {
                        EventTracker.onEvent(JZApp.getAppContext(), "fund_type_add_credit", "添加蚂蚁花呗账户");
                    } else if ("23".equals(accountTypeID)) {
                        EventTracker.onEvent(JZApp.getAppContext(), "fund_type_add_credit", "添加白条账户");
                    }
                } else {
                    context.startActivity(AddNormalAccountActivity.createIntent(context, null, account));
                    EventTracker.onEvent(JZApp.getAppContext(), "fund_type_add_default", "添加账户");
                }
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Any position other than 0 gets the debt title.
            if (position == 0)
                return "资产账户";
            else
                return "负债账户";
        }


        /**
         * Callback set only in popular mode.
         */
        public interface OnAccountSelectListener {
            void onAccountSelected(FundAccount account);
        }
    }
}
