/*
 * Lists the fixed-income products of one fund account on a ViewPager with tabs for ongoing and
 * ended products. onCreate starts loading the fund account, builds the views, fetches every
 * product to choose the pager layout, and listens on the app event bus for KeyTextParam events
 * from the detail screen so it can reload. Each tab loads its own list through listProducts, using
 * the tab position as the filter, and passes it to the pager adapter. The fund account arrives
 * asynchronously and is used later by the add and delete actions. Deleting the account first
 * checks that another visible account exists, then confirms, deletes, shows a recycle-bin tip and
 * finishes with RESULT_OK.
 */
package com.lormevio.accounting.jz.fixedFINProdcut;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FixedProductAdapter;
import com.lormevio.accounting.adapter.FixedProductPagerAdapter;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.dialog.RecycleBinTipDialog;
import com.lormevio.accounting.dialog.TwoButtonDialog;
import com.lormevio.accounting.event.FundParam;
import com.lormevio.accounting.event.KeyTextParam;
import com.lormevio.accounting.exception.NoDataException;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Optional;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class FixedFINProductListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Pager layout types that setupPager picks from the counts of ongoing and ended products.
     */
    public static final int TYPE_ONGOING = 16;
    public static final int TYPE_ENDED = 17;
    public static final int TYPE_EMPTY = 18;
    public static final int TYPE_MIXED = 19;
    /**
     * Tab positions, which are also passed unchanged as the filter argument of listProducts;
     * TAB_ALL (2) is the value loadProducts uses to fetch every product.
     */
    public static final int TAB_ONGOING = 0;
    public static final int TAB_ENDED = 1;
    public static final int TAB_ALL = 2;

    /**
     * Key for the fund account id read by loadFundAccount.
     */
    public static final String EXTRA_FUND_ACCOUNT_ID = "PARAM_FUND_ACCOUNT_ID";

    /**
     * Marker for int parameters that hold a tab or type value; with SOURCE retention it is dropped
     * at compile time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TabType {
    }

    private FixedProductPagerAdapter pagerAdapter;
    private View rootView;
    private ViewPager pager;
    /**
     * Stays null until loadFundAccount's query delivers a result; the add and delete actions read
     * it.
     */
    private FundAccount fundAccount;

    public static Intent createIntent(Context context, String fundAccountId) {
        Intent intent = new Intent(context, FixedFINProductListActivity.class);
        intent.putExtra(EXTRA_FUND_ACCOUNT_ID, fundAccountId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fixed_fin_product_list);

        // The account query runs in the background, so the views and the product list load without
        // waiting for it.
        loadFundAccount(getIntent());
        initViews();
        loadProducts(0);

        // Events from the detail screen carry code 1 after a settlement is cancelled and code 2
        // after a delete, with the product id in text; other event types are ignored.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if (o instanceof KeyTextParam) {
                    onProductEvent((KeyTextParam) o);
                }
            }
        }));
    }

    /**
     * Looks the product up again by id. If it is gone or has ended, the ended tab (1) is reloaded;
     * if it exists and is ongoing, tab 0 is reloaded. For example, code 1 for a reopened product
     * with isEnd 0 reloads tab 0. When the product is missing and the code is not 2, the screen
     * finishes.
     */
    private void onProductEvent(final KeyTextParam param) {
        addSubscription(DaoManager2.getInstance().getFixedFinanceProductDao().findProduct(asContext(), param.text)
                .compose(JZApp.<Optional<FixedFinanceProduct>>workerSThreadChange())
                .subscribe(new Consumer<Optional<FixedFinanceProduct>>() {
                    @Override
                    public void accept(Optional<FixedFinanceProduct> productOptional) throws Exception {
                        FixedFinanceProduct product = productOptional.isPresent() ? productOptional.get() : null;
                        if (param.code == 2 || product != null) {
                            //对结清的项目做处理
                            if (product == null || product.getIsEnd() != 0) {
                                loadProducts(1);
                            } else {
                                loadProducts(0);
                            }
                        } else {
                            finish();
                        }
                    }
                }));
    }

    /**
     * A missing account is turned into NoDataException so that it reaches the error consumer,
     * which finishes the screen just as any other query failure does.
     */
    private void loadFundAccount(Intent intent) {
        final String fundId = intent.getStringExtra(EXTRA_FUND_ACCOUNT_ID);
        addSubscription(DaoManager2.getInstance().getFundAccountDao().findAccount(this, JZApp.getCurrentUser().getUserId(), fundId)
                .map(new Function<Optional<FundAccount>, FundAccount>() {
                    @Override
                    public FundAccount apply(Optional<FundAccount> optional) throws Exception {
                        if (!optional.isPresent()) {
                            throw new NoDataException();
                        }
                        return optional.get();
                    }
                }).compose(JZApp.<FundAccount>workerSThreadChange())
                .subscribe(new Consumer<FundAccount>() {
                    @Override
                    public void accept(FundAccount fundAccount) throws Exception {
                        FixedFINProductListActivity.this.fundAccount = fundAccount;
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("getFundAccountById failed->", throwable);
                        finish();
                    }
                }));
    }

    /**
     * Fetches all products (filter 2) only to count them by state; setupPager then loads and shows
     * currentTab.
     */
    private void loadProducts(@TabType final int currentTab) {
        addSubscription(DaoManager2.getInstance().getFixedFinanceProductDao().listProducts(this, JZApp.getCurrentUserId(), 2)
                .compose(JZApp.<List<FixedFinanceProduct>>workerSThreadChange())
                .subscribe(new Consumer<List<FixedFinanceProduct>>() {
                    @Override
                    public void accept(List<FixedFinanceProduct> products) throws Exception {
                        setupPager(products, currentTab);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("读取失败");
                        logger.d("getFixedFINProductData failed->", throwable);
                    }
                }));
    }

    private void initViews() {
        rootView = findViewById(R.id.root_view);
        Toolbar toolbar = ViewCache.findCachedView(rootView, R.id.toolbar);
        setSupportActionBar(toolbar);
        pager = (ViewPager) ViewCache.findCachedView(rootView, R.id.pager);
        ViewCache.findCachedView(rootView, R.id.jiesuan_no).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.jiesuan_yes).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.add).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.delete).setOnClickListener(this);
    }

    /**
     * Only isEnd values 0 and 1 are counted, so a product with any other value affects neither
     * count. For example, 3 ongoing and 0 ended give TYPE_ONGOING, and 2 ongoing and 1 ended give
     * TYPE_MIXED.
     */
    private void setupPager(List<FixedFinanceProduct> products, final int currentTab) {
        @TabType
        int type;

        int ongoingCount = 0;
        int endedCount = 0;
        for (FixedFinanceProduct product : products) {
            if (product.getIsEnd() == 0) {
                ongoingCount++;
            } else if (product.getIsEnd() == 1) {
                endedCount++;
            }
        }
        // the pager layout depends on which kinds of products exist
        if (ongoingCount == 0 && endedCount == 0) {
            type = TYPE_EMPTY;
        } else if (ongoingCount > 0 && endedCount == 0) {
            type = TYPE_ONGOING;
        } else if (ongoingCount == 0 && endedCount > 0) {
            type = TYPE_ENDED;
        } else {
            type = TYPE_MIXED;
        }

        // Every call builds new adapters, so pagerAdapter always refers to the adapter currently
        // set on the pager.
        FixedProductAdapter productAdapter = new FixedProductAdapter(this);
        pagerAdapter = new FixedProductPagerAdapter(this, productAdapter, type);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Positions 1 and 2 record tracking events; every selection then reloads that tab's
            // list and moves the indicator.
            @Override
            public void onPageSelected(int position) {
                if (position == 1) {
                    EventTracker.onEvent(FixedFINProductListActivity.this.asContext(), "fixed_fin_product_end_tab", "查看已结算固定收益理财");
                } else if (position == 2) {
                    EventTracker.onEvent(FixedFINProductListActivity.this.asContext(), "fixed_fin_product_total_tab", "查看全部固定收益理财");
                }
                loadTabData(position);
                updateTabIndicator(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });
        // The requested tab is loaded directly, because setting the adapter does not deliver
        // onPageSelected for it.
        loadTabData(currentTab);
        updateTabIndicator(currentTab);
    }

    /**
     * The summaries are handed to the adapter before the pager moves, so the page is filled when
     * it becomes current.
     */
    private void loadTabData(final int position) {
        addSubscription(DaoManager2.getInstance().getFixedFinanceProductDao().listProducts(this, JZApp.getCurrentUserId(), position)
                .compose(JZApp.<List<FixedFinanceProduct>>workerSThreadChange())
                .subscribe(new Consumer<List<FixedFinanceProduct>>() {
                    @Override
                    public void accept(List<FixedFinanceProduct> products) throws Exception {
                        pagerAdapter.loadSummaries(products, position);
                        pager.setCurrentItem(position);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("读取失败");
                        logger.d("getFixedFINProductData failed->", throwable);
                    }
                }));
    }

    /**
     * The indicator moves by the width of the ongoing title for any tab other than 0. With a title
     * 180 px wide, tabs 1 and 2 both give translationX 180. Before layout getWidth returns 0, so
     * the indicator stays at 0.
     */
    private void updateTabIndicator(int position) {
        int color_select = AppUtils.getThemeColor(this, R.color.skin_color_text_third);
        int color_unselect = AppUtils.getThemeColor(this, R.color.skin_color_text_primary);
        TextView ongoing = ViewCache.findCachedView(rootView, R.id.jiesuan_no);
        TextView ended = ViewCache.findCachedView(rootView, R.id.jiesuan_yes);
        View indicatorView = ViewCache.findCachedView(rootView, R.id.title_indicator);
        ongoing.setTextColor(position == 0 ? color_select : color_unselect);
        // Only position 1 highlights the ended title, so for position 2 neither title is
        // highlighted.
        ended.setTextColor(position != 1 ? color_unselect : color_select);
        int titleWidth = ongoing.getWidth();
        int pos = position == 0 ? 0 : titleWidth;
        indicatorView.animate().translationX(pos).start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Title taps only move the pager, and the page listener then loads the data.
            case R.id.jiesuan_no:
                pager.setCurrentItem(0);
                break;
            case R.id.jiesuan_yes:
                pager.setCurrentItem(1);
                break;
            case R.id.add:
                // Passes the account loaded so far, which is null if loadFundAccount has not
                // delivered yet, and null for the product.
                Intent intent = FixedFINProductAddActivity.newIntent(this, fundAccount, null);
                startActivity(intent);
                break;
            case R.id.delete:
                checkAccountCountBeforeDelete();
                break;
        }
    }

    /**
     * Deletion needs at least two visible accounts; a null or one-element list only shows the
     * "keep at least one account" toast.
     */
    private void checkAccountCountBeforeDelete() {
        addSubscription(DaoManager2.getInstance().getFundAccountDao()
                .listVisibleAccounts(this, JZApp.getCurrentUser().getUserId())
                .compose(JZApp.<List<FundAccount>>workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> fundAccountList) throws Exception {
                        if (fundAccountList != null && fundAccountList.size() > 1) {
                            confirmDeleteAccount();
                        } else {
                            showToast("至少保留一个账户");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("query user Fund failed ", throwable);
                        showToast("删除失败");
                    }
                }));
    }

    private void confirmDeleteAccount() {
        new TwoButtonDialog(this).setMessage("确认删除该账户吗？").setPositiveButton("删除", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteAccount();
            }
        }).setNegativeButton("取消", null).show();
    }

    /**
     * FundParam with code 2 is posted only when the delete count is positive, but the delayed sync
     * and the recycle-bin tip follow in either case. Dismissing the tip sets RESULT_OK and closes
     * the screen.
     */
    private void deleteAccount() {
        EventTracker.onEvent(this, "fixed_fin_product_delete_account", "删除固定收益理财账户");

        addSubscription(DaoManager2.getInstance().getFundAccountDao().deleteFixedFinanceAccount(this, JZApp.getCurrentUserId(), fundAccount)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (integer > 0) {
                            JZApp.getEBus().post(new FundParam(fundAccount, 2));
                        }
                        JZApp.doDelaySync();
                        Dialog dialog = new RecycleBinTipDialog(asContext(), 0);
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                FixedFINProductListActivity.this.setResult(RESULT_OK);
                                FixedFINProductListActivity.this.finish();
                            }
                        });
                        dialog.show();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("删除失败");
                        logger.d("deleteFixedFINProductAccount failed->", throwable);
                    }
                }));
    }
}
