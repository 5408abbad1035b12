/*
 * Shows a fixed-income product that has ended, passed in as a Parcelable extra, and offers to
 * delete it or to cancel its settlement. onCreate reads the product, builds the views and starts
 * three background queries: the amount summary, the charge count with the redemption fee, and the
 * first page of charges. Each query runs through workerSThreadChange and is registered with
 * addSubscription, and its result is written into views found through ViewCache. loadedCount is
 * the only paging state; it is shared by the first page and by every load-more request. Delete and
 * cancel-settle each pass through a confirmation dialog, then a DAO call; on success each posts a
 * KeyTextParam with the product id on the app event bus and finishes the screen.
 */
package com.lormevio.accounting.jz.fixedFINProdcut;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FixedProductChargeAdapter;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dialog.TwoButtonDialog;
import com.lormevio.accounting.event.KeyTextParam;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.LoadMoreRecyclerView;
import com.lormevio.accounting.ui.ShadowGradientDrawable;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.g.a.SkinManager;

import java.util.List;

public class FixedFINProductEndDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Key under which createIntent stores the product and readIntent reads it back, so both sides
     * must use this constant.
     */
    public static final String EXTRA_FIN_PRODUCT = "PARAM_FIN_PRODUCT";

    private FixedFinanceProduct product;
    private View containerView;
    private FixedProductChargeAdapter chargeAdapter;
    /**
     * Running total of charges appended to the adapter, used as the start offset of the next page;
     * with PAGE_SIZE 20, two full pages leave it at 40, so the next request starts at 40.
     */
    private int loadedCount = 0;
    public static final int PAGE_SIZE = 20;


    /**
     * Builds the only launch intent this screen reads; the product must be Parcelable-compatible
     * with getParcelableExtra in readIntent.
     */
    public static Intent createIntent(Context context, FixedFinanceProduct product) {
        Intent intent = new Intent(context, FixedFINProductEndDetailActivity.class);
        intent.putExtra(EXTRA_FIN_PRODUCT, product);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fixed_fin_product_end_detail);

        // readIntent must run first because initViews, bindProductDetails and loadCharges all
        // dereference product.
        readIntent(getIntent());
        if (product == null) {
            return;
        }
        initViews();
        bindProductDetails();
        // loadedCount is still 0 here, so this fetches the first page.
        loadCharges(loadedCount);
    }

    /**
     * Without the extra the screen finishes, and onCreate returns before initViews.
     */
    private void readIntent(Intent intent) {
        product = intent.getParcelableExtra(EXTRA_FIN_PRODUCT);
        if (product == null) {
            showToast("数据出错");
            finish();
        }
    }

    private void initViews() {
        containerView = findViewById(R.id.container_view);
        Toolbar toolbar = ViewCache.findCachedView(containerView, R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(product.getName());

        View titleLayout = ViewCache.findCachedView(containerView, R.id.ll_title);
        // Without a skin the header uses a gradient taken from the product's own fund account
        // colours, drawn on a software layer; with a skin it uses a flat theme colour instead.
        if (!SkinManager.getInstance().isSkinApplied()) {
            titleLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            FundAccount curAccount = product.getThisFund();
            int start = AppUtils.parseColor(curAccount.getStartColor());
            int end = AppUtils.parseColor(curAccount.getEndColor());
            titleLayout.setBackgroundDrawable(new ShadowGradientDrawable(this, start, end, false));
        } else {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(AppUtils.getThemeColor(this, R.color.skin_color_bg_loan_detail));
            // GradientDrawable takes the radius in pixels, so the rounding does not scale with
            // screen density.
            drawable.setCornerRadius(30);
            titleLayout.setBackgroundDrawable(drawable);
        }
        LoadMoreRecyclerView chargeList = ViewCache.findCachedView(containerView, R.id.charge_list);
        chargeAdapter = new FixedProductChargeAdapter(this, product);
        chargeList.setAdapter(chargeAdapter);
        // Each load-more request reads loadedCount when it fires, so it continues from whatever
        // the previous pages appended.
        chargeList.setOnLoadMoreListener(new LoadMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadCharges(loadedCount);
            }
        });
        // setOutlineProvider exists only from API 21; a null provider removes the app bar's
        // elevation outline and its shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View appBar = ViewCache.findCachedView(containerView, R.id.app_bar);
            appBar.setOutlineProvider(null);
        }
        findViewById(R.id.delete).setOnClickListener(this);
        findViewById(R.id.restore).setOnClickListener(this);
        findViewById(R.id.fl_charge_count).setOnClickListener(this);
    }

    private void bindProductDetails() {
        TextView startDate = ViewCache.findCachedView(containerView, R.id.start_date);
        TextView endDate = ViewCache.findCachedView(containerView, R.id.end_date);
        TextView account = ViewCache.findCachedView(containerView, R.id.account);
        TextView memo = ViewCache.findCachedView(containerView, R.id.memo);
        startDate.setText(DateUtils.formatDate(product.getStartDate()));
        endDate.setText(DateUtils.formatDate(product.getEndDate()));
        account.setText(product.getETargetFund().getAccountName());
        memo.setText(product.getMemo());
        // TextUtils.isEmpty treats null and "" alike, so the memo row is hidden in both cases.
        ViewCache.findCachedView(containerView, R.id.layout_memo).setVisibility(TextUtils.isEmpty(product.getMemo()) ? View.GONE : View.VISIBLE);

        // Both calls only start background queries; their views fill in later, in whatever order
        // the results arrive.
        loadSummary();
        loadChargeCount();
    }

    private void loadSummary() {
        // listAmounts must emit a list of at least three values, read by index as interest, equity
        // and red-packet amounts; a failed query shows a toast and leaves the summary views
        // unchanged.
        addSubscription(DaoManager2.getInstance().getFixedFinanceProductDao().listAmounts(this, product).compose(JZApp.<List<Double>>workerSThreadChange()).subscribe(new Consumer<List<Double>>() {

            @Override
            public void accept(List<Double> value) throws Exception {
                showSummary(value);
            }

            private void showSummary(List<Double> value) throws Exception {
                TextView money = ViewCache.findCachedView(containerView, R.id.money);
                TextView interest = ViewCache.findCachedView(containerView, R.id.interest);
                TextView moneyInterest = ViewCache.findCachedView(containerView, R.id.money_interest);

                double interest_money = value.get(0);
                double equity_money = value.get(1);
                double redpocket_money = value.get(2);
                // Worked example: equity 1000, red packet 50 and interest 30 show money 1050,
                // interest 30 and money_interest 1030, because the red packet is counted in the
                // principal figure but not in the principal-plus-interest figure.
                money.setText(AppUtils.formatMoneyWithSeparator(equity_money + redpocket_money));
                interest.setText(AppUtils.formatMoneyWithSeparator(interest_money));
                moneyInterest.setText(AppUtils.formatMoneyWithSeparator(interest_money + equity_money));
            }
        }, new Consumer<Throwable>() {

            @Override
            public void accept(Throwable throwable) throws Exception {
                showToast("读取数据失败");
                logger.d("getFfpInterestPrincipalMoney failed->", throwable);
            }
        }));
    }

    /**
     * Only pair.second is used; the page's charges are appended and the offset advances by their
     * count, so an empty page leaves loadedCount unchanged and a later load-more asks for the same
     * offset again.
     */
    private void loadCharges(int start) {
        addSubscription(DaoManager2.getInstance().getFixedFinanceProductDao().loadChargesPage(this, product, start, PAGE_SIZE).compose(JZApp.<Pair<Integer, List<UserCharge>>>workerSThreadChange())
                .subscribe(new Consumer<Pair<Integer, List<UserCharge>>>() {

                    @Override
                    public void accept(Pair<Integer, List<UserCharge>> pair) throws Exception {
                        List<UserCharge> charges = pair.second;
                        chargeAdapter.appendItems(charges);
                        loadedCount += charges.size();
                    }
                }));
    }

    /**
     * The first value of the pair is shown as the number of charge records, and the second is
     * passed to bindRate as the redemption fee.
     */
    private void loadChargeCount() {
        addSubscription(DaoManager2.getInstance().getFixedFinanceProductDao().countAndAverage(this, product)
                .compose(JZApp.<Pair<Integer, Double>>workerSThreadChange())
                .subscribe(new Consumer<Pair<Integer, Double>>() {
                    @Override
                    public void accept(Pair<Integer, Double> pair) throws Exception {
                        TextView chargeCount = ViewCache.findCachedView(containerView, R.id.charge_count);
                        chargeCount.setText(String.format("流水记录:%s条", pair.first));
                        bindRate(pair.second);
                    }
                }));
    }

    /**
     * The rate is stored as a fraction and shown as a percentage: a rate of 0.045 is formatted
     * from 4.5 and followed by "%". Rate type 0 is labelled daily, 1 monthly, and any other value
     * annualised yield.
     */
    private void bindRate(double redeem_charge) {
        TextView rate_poundage = ViewCache.findCachedView(containerView, R.id.rate_poundage);
        TextView rate_type_poundage = ViewCache.findCachedView(containerView, R.id.rate_type_poundage);
        // without a redemption fee the rate is shown in the fee slot
        if (redeem_charge == 0) {
            ViewCache.findCachedView(containerView, R.id.layout_rate).setVisibility(View.GONE);
            rate_poundage.setText(AppUtils.formatMoney(product.getRate() * 100).concat("%"));
            rate_type_poundage.setText(product.getRateType() == 0 ? "日利率" : (product.getRateType() == 1 ? "月利率" : "年化收益率"));
        } else {
            ViewCache.findCachedView(containerView, R.id.layout_rate).setVisibility(View.VISIBLE);
            TextView rate = ViewCache.findCachedView(containerView, R.id.rate);
            TextView rate_type = ViewCache.findCachedView(containerView, R.id.rate_type);
            rate.setText(AppUtils.formatMoney(product.getRate() * 100).concat("%"));
            rate_type.setText(product.getRateType() == 0 ? "日利率" : (product.getRateType() == 1 ? "月利率" : "年化收益率"));
            // The fee is shown as a money amount, not as a percentage.
            rate_poundage.setText(AppUtils.formatMoney(redeem_charge));
            rate_type_poundage.setText("赎回手续费");
        }
    }

    /**
     * The delete runs asynchronously, so the dialog is dismissed before the DAO result arrives.
     */
    private void confirmDelete() {
        new TwoButtonDialog(this).setMessage("您确定删除该条数据吗？")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteProduct();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Confirming removes the principal and interest of the last settlement, as the dialog message
     * states, and reopens the product.
     */
    private void confirmCancelSettle() {
        new TwoButtonDialog(this).setMessage("你确认要取消结算此项目吗？确认后最后一笔结算时的本金和利息将被删除哦。")
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelSettle();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * reopenProduct emits a count; only a positive count shows the success toast, notifies the
     * list screen and closes this one, and a count of 0 does nothing visible.
     */
    private void cancelSettle() {
        addSubscription(DaoManager2.getInstance().getFixedFinanceProductDao().reopenProduct(this, product)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (integer > 0) {
                            showToast("取消结清成功");
                            // Code 1 with the product id makes the list screen look the product up
                            // again and reload the tab that matches its state.
                            JZApp.getEBus().post(new KeyTextParam(1, product.getProductId()));
                            finish();
                        }
                    }
                }));
    }

    /**
     * Same pattern as cancelSettle, but it posts code 2 and also schedules a delayed sync after
     * finishing; a failure shows a toast and keeps the screen open.
     */
    private void deleteProduct() {
        addSubscription(DaoManager2.getInstance().getFixedFinanceProductDao().deleteProduct(this, product)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (integer > 0) {
                            showToast("删除成功");
                            // Code 2 tells the list screen to reload even though the product can
                            // no longer be found.
                            JZApp.getEBus().post(new KeyTextParam(2, product.getProductId()));
                            finish();
                            JZApp.doDelaySync();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("删除失败");
                        logger.d("deleteFixedFINProduct failed->", throwable);
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete:
                confirmDelete();
                break;
            case R.id.restore:
                // The tracking event is recorded when the button is tapped, before the user
                // confirms or cancels.
                EventTracker.onEvent(asContext(), "fixedfinance_cancelsettle", "点“固收理财-取消结清”");
                confirmCancelSettle();
                break;
            // Toggles the charge list. Scroll flags 0 pin the app bar child while the list is
            // hidden, and 1 (SCROLL_FLAG_SCROLL) lets it scroll away while the list is shown; the
            // params must be set again for the new flags to take effect.
            case R.id.fl_charge_count:
                LoadMoreRecyclerView charge_list = (LoadMoreRecyclerView) findViewById(R.id.charge_list);
                LinearLayout app_bar_child = (LinearLayout) findViewById(R.id.app_bar_child);
                AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) app_bar_child.getLayoutParams();
                if (charge_list.getVisibility() == View.VISIBLE) {
                    charge_list.setVisibility(View.GONE);
                    params.setScrollFlags(0);
                    app_bar_child.setLayoutParams(params);
                } else {
                    charge_list.setVisibility(View.VISIBLE);
                    params.setScrollFlags(1);
                    app_bar_child.setLayoutParams(params);
                }
                break;
        }
    }
}
