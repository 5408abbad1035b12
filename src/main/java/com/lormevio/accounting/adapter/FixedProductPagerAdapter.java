/*
 * Builds both pages of a fixed-income product pager up front and keeps them for reuse; each page
 * is either a product list or an empty-state view. loadSummaries fills one list page: it works out
 * each product's balance and interest, hands them to that page's row adapter and writes the
 * balance total, then starts loadInterest, which computes the page's interest total with one rule
 * for position 0 and another for every other position. The pages list and the totalViews map,
 * keyed by tag plus position, are the shared state that ties pager positions to the views these
 * loaders write to.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.FixedFinanceProductDao;
import com.lormevio.accounting.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 负责固定收益理财界面列表数据的显示和加载
 */
public class FixedProductPagerAdapter extends PagerAdapter {

    /**
     * Prefixes for totalViews keys; makeTag adds the page position to them.
     */
    private static final String MONEY_TAG = "TAG_MONEY";
    private static final String INTEREST_TAG = "TAG_INTEREST";

    private Context context;
    /**
     * 第0页列表的adapter；第1页列表用自己的adapter，各页通过自己的adapter更新数据源
     */
    private FixedProductAdapter productAdapter;
    /**
     * The index in this list is the pager position; initPages always leaves exactly two views
     * here.
     */
    private List<View> pages;
    /**
     * Holds the total labels of list pages only. An empty page adds nothing, so a lookup for its
     * position returns null.
     */
    private Map<String, TextView> totalViews;

    public FixedProductPagerAdapter(Context context, FixedProductAdapter productAdapter, int listType) {
        this.context = context;
        // productAdapter must be set before initPages, because createListPage reads it when
        // building a list at page 0.
        this.productAdapter = productAdapter;
        if (pages == null) {
            pages = new ArrayList<>(3);
        }
        if (totalViews == null) {
            totalViews = new HashMap<>();
        }
        initPages(listType);
    }

    /**
     * Clearing first lets the pages be rebuilt from scratch; every branch then adds exactly two
     * pages to match getCount. listType 16 makes only page 0 a list, 17 only page 1, 18 neither,
     * and any other value makes both lists.
     */
    private void initPages(int listType) {
        if (pages.size() > 0) {
            pages.clear();
        }

        if (totalViews.size() > 0) {
            totalViews.clear();
        }

        if (listType == 16) {
            pages.add(createListPage(0));
            pages.add(createEmptyPage());
        } else if (listType == 17) {
            pages.add(createEmptyPage());
            pages.add(createListPage(1));
        } else if (listType == 18) {
            pages.add(createEmptyPage());
            pages.add(createEmptyPage());
        } else {
            pages.add(createListPage(0));
            pages.add(createListPage(1));
        }

    }

    /**
     * Page 0's list uses the given product adapter and page 1's its own. The page's total views are
     * stored under tags made from the page position, for example TAG_MONEY_0, so loaders can find
     * them by position.
     */
    private LinearLayout createListPage(int position) {
        LinearLayout page = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.view_fixed_fin_product_list_data, null);
        ListView list = (ListView) page.findViewById(R.id.list);
        list.setAdapter(position == 0 ? productAdapter : new FixedProductAdapter(context));
        TextView money = (TextView) page.findViewById(R.id.total_money);
        TextView interest = (TextView) page.findViewById(R.id.total_interest);
        totalViews.put(makeTag(MONEY_TAG, position), money);
        totalViews.put(makeTag(INTEREST_TAG, position), interest);

        return page;
    }

    private String makeTag(String tag, int position) {
        // makeTag(INTEREST_TAG, 1) yields "TAG_INTEREST_1"; writers and readers both build keys
        // here, so they agree on the format.
        return tag + "_" + position;
    }

    private View createEmptyPage() {
        return LayoutInflater.from(context).inflate(R.layout.view_fixed_fin_product_list_empty, null);
    }

    /**
     * Does nothing for a null or empty list. Otherwise works out balance and interest for every
     * product, pushes them into that page's adapter, replacing its rows, and writes the total
     * balance onto the page at position. That page must have been built as a list page, or the list
     * lookup returns null and the update throws.
     */
    public void loadSummaries(final List<FixedFinanceProduct> products, final int position) {
        if (products == null || products.size() == 0) {
            return;
        }

        // Each product's amounts come from a blocking DAO call inside flatMap. amountSeries yields
        // an array read as [money, paid, fee], and the row interest is paid minus fee, e.g. paid
        // 120 and fee 20 give 100.
        Observable.fromIterable(products)
                .flatMap(new Function<FixedFinanceProduct, Observable<ProductSummary>>() {
                    @Override
                    public Observable<ProductSummary> apply(@NonNull FixedFinanceProduct product) throws Exception {
                        double[] amounts = DaoManager2.getInstance().getFixedFinanceProductDao().amountSeries(context, product).blockingGet();
                        double totalMoney = amounts[0];
                        double totalPaid = amounts[1];
                        double totalFee = amounts[2];

                        return Observable.just(new ProductSummary(product.getProductId(),
                                totalMoney, totalPaid - totalFee));
                    }
                })
                .toList()
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<ProductSummary>>() {
                    @Override
                    public void accept(List<ProductSummary> summaries) throws Exception {
                        // The maps are keyed by product id, so a duplicate id keeps its last
                        // summary, while totalMoney still adds every summary: balances of 500 and
                        // 300 give a total of 800.
                        Map<String, Double> moneyByProduct = new HashMap<>();
                        Map<String, Double> interestByProduct = new HashMap<>();
                        double totalMoney = 0;
                        for (ProductSummary sum : summaries) {
                            moneyByProduct.put(sum.productId, sum.money);
                            interestByProduct.put(sum.productId, sum.interest);
                            totalMoney += sum.money;
                        }
                        // Adapter rows are replaced, not appended; only this page's list changes.
                        ((FixedProductAdapter) ((ListView) pages.get(position).findViewById(R.id.list)).getAdapter())
                                .update(products, moneyByProduct, interestByProduct, false);
                        // Only the balance total is written here; the interest total on the same
                        // page comes from loadInterest.
                        totalViews.get(makeTag(MONEY_TAG, position)).setText("累计固收理财：" + AppUtils.formatMoney(totalMoney, true, false));
                    }
                });
        // loadInterest is started right after subscribing and does not wait for the summaries
        // above, so the two totals are filled by separate pipelines.
        loadInterest(products, position);
    }

    private void loadInterest(final List<FixedFinanceProduct> products, final int position) {
        // Each branch writes only the INTEREST_TAG label for this position, which exists only if
        // that page was built as a list page.
        final FixedFinanceProductDao dao = DaoManager2.getInstance().getFixedFinanceProductDao();
        if (position == 0) {
            io.reactivex.Observable
                    .fromIterable(products)
                    .flatMap(new Function<FixedFinanceProduct, Observable<Double>>() {
                        @Override
                        public Observable<Double> apply(FixedFinanceProduct product) throws Exception {
                            // Per product: the DAO total minus the money of every charge whose
                            // bill id is "20". A total of 1000 with two such charges of 50 and 30
                            // gives 920. Both DAO calls block inside flatMap.
                            double value = dao.totalAmount(context, product).blockingGet();
                            List<UserCharge> charges = dao.listCharges(context, product).blockingGet();
                            for (UserCharge charge : charges) {
                                if (charge.getBillId().equals("20")) {
                                    value -= charge.getMoney();
                                }
                            }
                            return io.reactivex.Observable.just(value);
                        }
                    })
                    .toList()
                    .compose(JZApp.workerSIOThreadChange())
                    .subscribe(new Consumer<List<Double>>() {
                        @Override
                        public void accept(List<Double> values) throws Exception {
                            // toList emits one list after all products are done, so the label is
                            // set once per call, with the sum of every product's value.
                            double sum = 0;
                            for (double value : values) {
                                sum += value;
                            }
                            totalViews.get(makeTag(INTEREST_TAG, position))
                                    .setText("累计收益：" + AppUtils.formatMoney(sum, true, false));
                        }
                    });
        } else {
            io.reactivex.Observable.fromIterable(products)
                    .flatMap(new Function<FixedFinanceProduct, Observable<Double>>() {
                        @Override
                        public Observable<Double> apply(FixedFinanceProduct product) throws Exception {
                            // Any position other than 0 takes each product's remainingAmount as
                            // its share, with no charge subtracted.
                            return dao.remainingAmount(context, product).toObservable();
                        }
                    })
                    .toList()
                    .compose(JZApp.workerSIOThreadChange())
                    .subscribe(new Consumer<List<Double>>() {
                        @Override
                        public void accept(List<Double> values) throws Exception {
                            double sum = 0;
                            for (double value : values) {
                                sum += value;
                            }
                            // The same interest label text is used as for page 0, but here it
                            // shows the sum of remaining amounts.
                            totalViews.get(makeTag(INTEREST_TAG, position))
                                    .setText("累计收益：" + AppUtils.formatMoney(sum, true, false));
                        }
                    });
        }
    }

    @Override
    public int getCount() {
        // Fixed at two, matching the two views initPages always builds.
        return 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so an identity check is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // Pages are prebuilt and never inflated again, so the same view, with its list rows and
        // totals, comes back whenever the pager shows this position.
        View page = pages.get(position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view; it stays in pages and keeps its adapter data for the next
        // instantiateItem.
        container.removeView(pages.get(position));
    }

    /**
     * Per-product result of loadSummaries: money is the row balance and also goes into the page's
     * balance total, and interest, paid minus fee, is shown only in the row.
     */
    static class ProductSummary {
        String productId;
        double money;
        double interest;

        public ProductSummary(String productId, double money, double interest) {
            this.productId = productId;
            this.money = money;
            this.interest = interest;
        }
    }
}
