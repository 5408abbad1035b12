/*
 * Shows one fixed-income finance product: a header with amounts and interest, its term and
 * reminder dates, a paged list of its charges, and buttons to edit it, add to it, redeem it or
 * close it. onCreate gets the product from the intent. It then calls initViews,
 * bindProductDetails, loadChangedCharges (the total plus the full charge list, which feed the rate
 * and interest figures) and loadCharges for the first page. Any KeyTextParam on the app event bus
 * reruns that same sequence with a freshly loaded product. The methods share product, userCharges,
 * loadedChargeCount, chargeAdapter and rootView, and initViews must run first because it sets
 * rootView and the adapter that the later calls use.
 */
package com.lormevio.accounting.jz.fixedFINProdcut;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FixedProductChargeAdapter;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dialog.BottomDialog;
import com.lormevio.accounting.event.KeyTextParam;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.FixedFinanceProductDao;
import com.lormevio.accounting.ui.LoadMoreRecyclerView;
import com.lormevio.accounting.ui.ShadowGradientDrawable;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Optional;
import com.g.a.SkinManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FixedFINProductDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Extra keys for the two ways of passing the product. createIntent sets the first and
     * createIntentById the second, and loadProductFromIntent tries them in that order.
     */
    public static final String EXTRA_FIN_PRODUCT = "PARAM_FIN_PRODUCT";
    public static final String EXTRA_FIN_PRODUCT_ID = "PARAM_FIN_PRODUCT_ID";
    /**
     * Number of charges that loadCharges asks for in each page.
     */
    public static final int PAGE_SIZE = 20;
    private FixedFinanceProduct product;
    private FixedProductChargeAdapter chargeAdapter;
    /**
     * Offset of the next page to request. It grows by each returned page's size and is set back to
     * 0 by reloadProduct.
     */
    private int loadedChargeCount = 0;
    private View rootView;
    /**
     * True while the charge list is shown; the layout_charge_count tap flips it. Because it starts
     * true, the first tap hides the list.
     */
    private boolean listExpanded = true;
    /**
     * Full charge list set by loadChangedCharges. It stays null until that call delivers, and
     * showRateInfo and showInterest iterate it.
     */
    private List<UserCharge> userCharges;

    public static Intent createIntent(Context context, FixedFinanceProduct fixedFinanceProduct) {
        Intent intent = new Intent(context, FixedFINProductDetailActivity.class);
        intent.putExtra(EXTRA_FIN_PRODUCT, fixedFinanceProduct);
        return intent;
    }

    public static Intent createIntentById(Context context, String productId) {
        Intent intent = new Intent(context, FixedFINProductDetailActivity.class);
        intent.putExtra(EXTRA_FIN_PRODUCT_ID, productId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fixed_fin_product_detail);
        loadProductFromIntent(getIntent());
        // Returning here leaves the activity finishing with no views wired and nothing loaded.
        if (product == null) {
            return;
        }
        // initViews must come before the others because it sets rootView for every findCachedView
        // lookup and creates the adapter that loadCharges appends to. loadCharges starts at offset
        // 0 here because loadedChargeCount is still 0.
        initViews();
        bindProductDetails();
        loadChangedCharges();
        loadCharges(loadedChargeCount);
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                // Every KeyTextParam event is taken as a product id to reload, whatever screen
                // sent it. Other event types are ignored.
                if (o instanceof KeyTextParam) {
                    KeyTextParam param = (KeyTextParam) o;
                    reloadProduct(param.text);
                }
            }
        }));
    }

    /**
     * The product may come in whole or by id. In the id case it is looked up on this thread, and
     * the screen closes, leaving product null so that onCreate stops, when the id is empty or no
     * product is found.
     */
    private void loadProductFromIntent(Intent intent) {
        product = intent.getParcelableExtra(EXTRA_FIN_PRODUCT);
        if (product == null) {
            String productId = intent.getStringExtra(EXTRA_FIN_PRODUCT_ID);
            if (TextUtils.isEmpty(productId)) {
                showToast("数据异常");
                finish();
                return;
            }
            addSubscription(DaoManager2.getInstance()
                    .getFixedFinanceProductDao()
                    .findProduct(this, productId)
                    .subscribe(new Consumer<Optional<FixedFinanceProduct>>() {
                        @Override
                        public void accept(Optional<FixedFinanceProduct> fixedFinanceProductOptional) throws Exception {
                            product = fixedFinanceProductOptional.isPresent() ? fixedFinanceProductOptional.get() : null;
                            if (product == null) {
                                showToast("数据异常");
                                finish();
                            }
                        }
                    }));
        }
    }

    /**
     * Reloads the product by id. The screen closes if the product is gone or getIsEnd() is 1;
     * otherwise the whole screen is rebuilt from the new product.
     */
    private void reloadProduct(String productId) {
        addSubscription(DaoManager2.getInstance().getFixedFinanceProductDao()
                .findProduct(this, productId)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Optional<FixedFinanceProduct>>() {
                    @Override
                    public void accept(Optional<FixedFinanceProduct> fixedFinanceProductOptional) throws Exception {
                        FixedFinanceProduct product = fixedFinanceProductOptional.isPresent() ? fixedFinanceProductOptional.get() : null;
                        if (product == null || product.getIsEnd() == 1) {
                            finish();
                            return;
                        }
                        FixedFINProductDetailActivity.this.product = product;
                        // initViews keeps the existing adapter because it only creates one when
                        // none exists. Without resetting the offset and clearing the items, the
                        // old rows would remain and page 0 would be appended after them a second
                        // time.
                        loadedChargeCount = 0;
                        chargeAdapter.clearItems();
                        initViews();
                        bindProductDetails();
                        loadChangedCharges();
                        loadCharges(loadedChargeCount);
                    }
                }));
    }

    /**
     * Sets up the toolbar, the header background, the charge list and the maturity status from the
     * current product. reloadProduct calls it again, so every step must tolerate running more than
     * once.
     */
    private void initViews() {
        rootView = findViewById(R.id.container_view);
        setSupportActionBar((Toolbar) ViewCache.findCachedView(rootView, R.id.toolbar));
        setTitle(product.getName());
        View view = ViewCache.findCachedView(rootView, R.id.ll_title);
        // Without a skin, the header gets a gradient built from the product's fund account start
        // and end colours. Color.parseColor throws IllegalArgumentException on a malformed colour
        // string. With a skin, the header gets a flat theme colour with a 30px corner radius.
        if (!SkinManager.getInstance().isSkinApplied()) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            FundAccount account = product.getThisFund();
            int startColor = Color.parseColor(account.getStartColor());
            int endColor = Color.parseColor(account.getEndColor());
            view.setBackgroundDrawable(new ShadowGradientDrawable(this, startColor, endColor, false));
        } else {
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(AppUtils.getThemeColor(this, R.color.skin_color_bg_loan_detail));
            gradientDrawable.setCornerRadius(30f);
            view.setBackgroundDrawable(gradientDrawable);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // With a null outline provider the app bar has no outline, so it casts no elevation
            // shadow.
            ViewCache.findCachedView(rootView, R.id.app_bar).setOutlineProvider(null);
        }
        LoadMoreRecyclerView recyclerView = (LoadMoreRecyclerView) ViewCache.findCachedView(rootView, R.id.charge_list);
        if (chargeAdapter == null)
            chargeAdapter = new FixedProductChargeAdapter(this, product);
        recyclerView.setAdapter(chargeAdapter);
        // Each load-more passes the current loadedChargeCount as the offset, so pages follow on
        // from the rows already loaded.
        recyclerView.setOnLoadMoreListener(new LoadMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadCharges(loadedChargeCount);
            }
        });
        Calendar calendar = DateUtils.getTodayStart();
        Date maturity = calcMaturityDate(product);
        // The status label shows only for a fixed-term product whose maturity is today or earlier.
        // It reads the first text when today's start equals the maturity and the second once
        // maturity has passed, and in both cases the change button and its divider are hidden.
        if (!calendar.getTime().before(maturity) && hasFixedTerm()) {
            TextView tv_status = (TextView) ViewCache.findCachedView(rootView, R.id.ffp_status);
            tv_status.setVisibility(View.VISIBLE);
            tv_status.setText(calendar.getTime().equals(maturity) ? "今日到期" : "已过期");
            ViewCache.findCachedView(rootView, R.id.change_account).setVisibility(View.GONE);
            ViewCache.findCachedView(rootView, R.id.line).setVisibility(View.GONE);
        } else {
            ViewCache.findCachedView(rootView, R.id.ffp_status).setVisibility(View.GONE);
            ViewCache.findCachedView(rootView, R.id.change_account).setVisibility(View.VISIBLE);
            ViewCache.findCachedView(rootView, R.id.line).setVisibility(View.VISIBLE);
        }
        ViewCache.findCachedView(rootView, R.id.edit).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.change_account).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.close_account).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.layout_charge_count).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.helper).setOnClickListener(this);
        // The helper button, and so the helper text that toggleHelper flips, is offered only for
        // fixed-term products.
        ViewCache.findCachedView(rootView, R.id.helper).setVisibility(hasFixedTerm() ? View.VISIBLE : View.GONE);
    }

    /**
     * Fills the start-date, reminder or maturity, and memo rows from the product.
     */
    private void bindProductDetails() {
        TextView tv_start_date = (TextView) ViewCache.findCachedView(rootView, R.id.start_date);
        TextView tv_start_date_text = (TextView) ViewCache.findCachedView(rootView, R.id.start_date_text);
        tv_start_date.setText(DateUtils.formatDate(product.getStartDate()));
        // The start-date label text depends on whether the product has a fixed term.
        tv_start_date_text.setText(hasFixedTerm() ? "起息日期" : "初始起息日期");
        Remind remind = product.getRemind();
        // A reminder with operationType 2 is discarded and also cleared on the in-memory product,
        // so later getRemind() calls return null.
        if (remind != null && remind.getOperationType() == 2) {
            remind = null;
            product.setRemind(null);
        }

        TextView tv_date = (TextView) ViewCache.findCachedView(rootView, R.id.text_date);
        TextView tv_remind_date = (TextView) ViewCache.findCachedView(rootView, R.id.remind_date);
        // A reminder whose state is non-zero shows its own date. Otherwise the row shows the
        // maturity, computed the same way as calcMaturityDate, and the row is hidden for a term of
        // 0.
        if (remind != null && remind.getState() != 0) {
            tv_date.setText("提醒日期");
            tv_remind_date.setText(DateUtils.formatDate(remind.getStartDate()));
        } else {
            Calendar calendar = DateUtils.getTodayStart();
            calendar.setTime(product.getStartDate());
            int time = product.getTime();
            int timeType = product.getTimeType();
            // timeType 0 adds days and 1 adds months; any other value adds years. For example,
            // time 6 with timeType 1 gives six months after the start date.
            if (timeType == 0)
                calendar.add(Calendar.DAY_OF_YEAR, time);
            else if (timeType == 1)
                calendar.add(Calendar.MONTH, time);
            else
                calendar.add(Calendar.YEAR, time);
            tv_date.setText("到期日期");
            tv_remind_date.setText(DateUtils.formatDate(calendar.getTime()));
            findViewById(R.id.layout_remind_date).setVisibility(time == 0 ? View.GONE : View.VISIBLE);
        }
        // The memo row is hidden when the memo is null or empty.
        findViewById(R.id.layout_memo).setVisibility(TextUtils.isEmpty(product.getMemo()) ? View.GONE : View.VISIBLE);
        TextView tv_memo = (TextView) ViewCache.findCachedView(rootView, R.id.memo);
        tv_memo.setText(product.getMemo());
    }

    /**
     * Loads the product's total amount and its full charge list together, then draws the rate and
     * interest figures.
     */
    private void loadChangedCharges() {
        FixedFinanceProductDao backupDao = DaoManager2.getInstance().getFixedFinanceProductDao();
        addSubscription(backupDao.totalAmount(this, product)
                .zipWith(backupDao.listCharges(this, product), new BiFunction<Double, List<UserCharge>, Double>() {
                    @Override
                    public Double apply(@NonNull Double aDouble, @NonNull List<UserCharge> userCharges) throws Exception {
                        FixedFINProductDetailActivity.this.userCharges = userCharges;
                        return aDouble;
                    }
                }).compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Double>() {
                    @Override
                    public void accept(Double amount) throws Exception {
                        // The amount passed to showInterest is the total from totalAmount, which
                        // showInterest treats as the interest already produced.
                        showRateInfo();
                        showInterest(amount);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("读取失败");
                        logger.d("getFfpChangedCharges failed->", throwable);
                    }
                }));
    }

    /**
     * Computes the header amount, the produced interest and a second figure, which is the expected
     * interest for a fixed term or the current principal otherwise. The calculation branches on
     * whether there is a term, whether there are charges, and interestType.
     */
    private void showInterest(double actuallyAmount) {
        double interest, totalInterest;//预计收益
        double rate = product.getRate();
        int rateType = product.getRateType();
        double chargeAmount = 0;
        double curAmount;
        // For an open-ended product, charges with bill id "15" add to the principal and every
        // other id subtracts. totalInterest then holds the current principal, which matches the
        // label set at the end.
        if (!hasFixedTerm()) {
            for (UserCharge charge : userCharges) {
                if (charge.getBillId().equals("15"))
                    chargeAmount += charge.getMoney();
                else
                    chargeAmount -= charge.getMoney();
            }
            curAmount = product.getMoney() + chargeAmount;
            totalInterest = curAmount;
        } else if (userCharges == null || userCharges.size() == 0) {
            interest = calculateInterest(product.getMoney());
            totalInterest = interest;
        } else {
            if (product.getInterestType() == 1) {
                for (UserCharge charge : userCharges) {
                    if (charge.getBillId().equals("15"))
                        chargeAmount += charge.getMoney();
                    else
                        chargeAmount -= charge.getMoney();
                }
                curAmount = product.getMoney() + chargeAmount;
                Calendar calendarInterest = Calendar.getInstance();
                DateUtils.truncateToDay(calendarInterest);
                // This branch adds simple interest on the current principal for the days left to
                // maturity (none once it has come), on top of the amount already produced.
                // rateType 2 divides by 365, 1 divides by 30, and any other value uses the rate
                // per day.
                int days = Math.max(0, daysUntilMaturity(calendarInterest.getTime()));
                // Example: a current principal of 20000 at rateType 2, a rate of 0.0365 and 30
                // days left gives 20000 * 0.0365 * 30 / 365 = 60.
                if (rateType == 2)
                    interest = curAmount * rate * days / 365;
                else if (rateType == 1)
                    interest = curAmount * rate * days / 30;
                else
                    interest = curAmount * rate * days;
                // This branch adds the already produced amount to the remaining-days interest to
                // give its total.
                interest = interest + actuallyAmount;
                totalInterest = interest;
            } else {
                // 按流水日期分段，每段按当时本金折算利息
                Map<Date, List<UserCharge>> userChargeMap = new LinkedHashMap<>();
                for (int i = 0; i <= userCharges.size() - 1; i++) {
                    UserCharge charge = userCharges.get(i);
                    Date chargeDate = charge.getDate();
                    List<UserCharge> userChargeList = userChargeMap.get(chargeDate);
                    if (userChargeList == null) {
                        userChargeList = new ArrayList<>();
                        userChargeMap.put(chargeDate, userChargeList);
                    }
                    if (userChargeList != null)
                        userChargeList.add(charge);
                }
                // setTime replaces the truncated value, so both calendars keep the start date's
                // time of day. calendar ends as the last day of the term, which is maturity minus
                // one day.
                Calendar startDate = Calendar.getInstance();
                DateUtils.truncateToDay(startDate);
                startDate.setTime(product.getStartDate());
                Calendar calendar = Calendar.getInstance();
                DateUtils.truncateToDay(calendar);
                calendar.setTime(startDate.getTime());
                int time = product.getTime();
                int timeType = product.getTimeType();
                if (timeType == 0)
                    calendar.add(Calendar.DAY_OF_YEAR, time);
                else if (timeType == 1)
                    calendar.add(Calendar.MONTH, time);
                else
                    calendar.add(Calendar.YEAR, time);
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                curAmount = product.getMoney();
                // Adding 1 counts both ends, so timeInterval is the term length in days. For
                // example, a 30-day term ends on start + 29, and 29 + 1 gives 30.
                int timeInterval = DateUtils.absDaysBetweenUnTruncated(startDate.getTime(), calendar.getTime()) + 1;
                double accAmount = 0;
                // The while body sets startDate to mapDate, so it runs at most once per entry. An
                // entry whose date is not after the current start accrues nothing, but its charges
                // still change the principal.
                for (Map.Entry<Date, List<UserCharge>> entry : userChargeMap.entrySet()) {
                    Date mapDate = entry.getKey();
                    List<UserCharge> chargeList = entry.getValue();
                    // This accrues interest at the principal in force up to the charge date, then
                    // moves the segment start to that date. A segment that runs past the term
                    // counts only its days up to maturity, and the loop stops once the start
                    // passes the last term day, so charges after maturity earn nothing. Example:
                    // 10000 at an annual rate of 0.036 over 12 months gives calculateInterest =
                    // 360 and timeInterval = 365. A top-up on day 100 adds 360 * 100 / 365, about
                    // 98.63, before the principal changes.
                    while (startDate.getTime().before(mapDate) && !startDate.after(calendar)) {
                        int acc_days = Math.min(DateUtils.absDaysBetweenUnTruncated(startDate.getTime(), mapDate), daysUntilMaturity(startDate.getTime()));
                        accAmount += calculateInterest(curAmount) * acc_days / timeInterval;
                        startDate.setTime(mapDate);
                    }
                    // Principal changes are applied after the accrual, so a changed principal
                    // earns interest only from its charge date onward.
                    for (UserCharge charge : chargeList) {
                        if (charge.getBillId().equals("15"))
                            curAmount += charge.getMoney();
                        else
                            curAmount -= charge.getMoney();
                    }
                }
                // The net change in principal, which the head amount uses.
                chargeAmount = curAmount - product.getMoney();
                // The last segment runs from the final charge date to maturity. Continuing the
                // example above, if the principal becomes 15000 on day 100, calculateInterest
                // gives 540, and 540 * 265 / 365 is about 392.05, for a total of about 490.68.
                // This branch does not add the already produced amount.
                int days = daysUntilMaturity(startDate.getTime());
                if (days > 0) {
                    accAmount += calculateInterest(curAmount) * days / timeInterval;
                    totalInterest = accAmount;
                } else {
                    totalInterest = accAmount;
                }
            }
        }
        TextView tv_generate_interest = (TextView) ViewCache.findCachedView(rootView, R.id.generated_interest);
        TextView tv_total_interest = (TextView) ViewCache.findCachedView(rootView, R.id.total_interest);
        TextView tv_total_interest_text = (TextView) ViewCache.findCachedView(rootView, R.id.text_interest);
        TextView tv_total_money = (TextView) ViewCache.findCachedView(rootView, R.id.head_money);
        // The head amount is starting money + net charges + interest already produced.
        // chargeAmount stays 0 only for a fixed-term product without charges, so there the head
        // shows starting money plus produced interest only.
        tv_total_money.setText(AppUtils.formatMoneyWithSeparator(product.getMoney() + chargeAmount + actuallyAmount));
        // The produced amount is shown as given by totalAmount, with no recalculation.
        tv_generate_interest.setText(AppUtils.formatMoneyWithSeparator(actuallyAmount));
        tv_total_interest.setText(AppUtils.formatMoneyWithSeparator(totalInterest));
        // The label depends on what totalInterest holds: expected interest for a fixed term, or
        // the current principal otherwise.
        tv_total_interest_text.setText(hasFixedTerm() ? "预期利息" : "投资本金");
    }

    /**
     * Sums the money of charges with bill id "20" and chooses which rate rows to show.
     */
    private void showRateInfo() {
        double poundageRate = 0;
        for (UserCharge charge : userCharges) {
            if (charge.getBillId().equals("20"))
                poundageRate += charge.getMoney();
        }
        // When the sum is positive, both the fee row and the rate row are shown. Otherwise the
        // rate row is hidden and the fee views are reused to show the rate and its type.
        if (poundageRate > 0) {
            ViewCache.findCachedView(rootView, R.id.layout_rate).setVisibility(View.VISIBLE);
            TextView tv_poundage = (TextView) ViewCache.findCachedView(rootView, R.id.poundage_rate);
            TextView tv_poundage_type = (TextView) ViewCache.findCachedView(rootView, R.id.poundage_rate_type);
            tv_poundage.setText(AppUtils.formatMoneyWithSeparator(poundageRate));
            tv_poundage_type.setText("赎回手续费");
            TextView tv_rate = (TextView) ViewCache.findCachedView(rootView, R.id.rate);
            TextView tv_rate_type = (TextView) ViewCache.findCachedView(rootView, R.id.rate_type);
            // The rate is shown as 100 times its value with "%" appended. For example, 0.036
            // becomes 3.6, passed through the money formatter.
            tv_rate.setText(AppUtils.formatMoneyWithSeparator(product.getRate() * 100).concat("%"));
            // rateType 0 picks the first label, 1 the second, and any other value the third.
            tv_rate_type.setText(product.getRateType() == 0 ? "日利率" : product.getRateType() == 1 ? "月利率" : "年化收益率");
        } else {
            ViewCache.findCachedView(rootView, R.id.layout_rate).setVisibility(View.GONE);
            TextView tv_poundage = (TextView) ViewCache.findCachedView(rootView, R.id.poundage_rate);
            TextView tv_poundage_type = (TextView) ViewCache.findCachedView(rootView, R.id.poundage_rate_type);
            tv_poundage.setText(AppUtils.formatMoneyWithSeparator(product.getRate() * 100).concat("%"));
            tv_poundage_type.setText(product.getRateType() == 0 ? "日利率" : product.getRateType() == 1 ? "月利率" : "年化收益率");

        }
    }

    /**
     * Simple interest on the amount over the whole term. It converts the rate's period to the
     * term's unit using 12 months or 365 days per year and 30 days per month. rateType 2 and 1 are
     * handled separately, and any other value is treated as a daily rate. Examples: a rateType 2
     * rate of 0.036 over 6 months (timeType 1) on 10000 gives 10000 * 0.036 * 6 / 12 = 180. A
     * rateType 1 rate of 0.003 over 90 days gives 10000 * 0.003 * 90 / 30 = 90. A term of 0 always
     * gives 0.
     */
    private double calculateInterest(double amount) {
        double rate = product.getRate();
        int rateType = product.getRateType();
        int time = product.getTime();
        int timeType = product.getTimeType();
        if (rateType == 2) {
            if (timeType == 2)
                return amount * rate * time;
            else if (timeType == 1)
                return amount * rate * time / 12;
            else
                return amount * rate * time / 365;
        } else if (rateType == 1) {
            if (timeType == 2)
                return amount * rate * time * 12;
            else if (timeType == 1)
                return amount * rate * time;
            else
                return amount * rate * time / 30;
        } else {
            if (timeType == 2)
                return amount * rate * time * 365;
            else if (timeType == 1)
                return amount * rate * time * 30;
            else
                return amount * rate * time;
        }
    }

    /**
     * This returns the days from the date to maturity, zero or negative once maturity has come.
     * Here timeType 2 means years and 1 means months; any other value means days.
     */
    private int daysUntilMaturity(Date date) {
        int time = product.getTime();
        int timeType = product.getTimeType();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(product.getStartDate());
        // Truncating after setTime puts the maturity at the start of its day, whatever time of day
        // the stored start date has.
        DateUtils.truncateToDay(calendar);
        if (timeType == 2)
            calendar.add(Calendar.YEAR, time);
        else if (timeType == 1)
            calendar.add(Calendar.MONTH, time);
        else
            calendar.add(Calendar.DAY_OF_YEAR, time);
        return DateUtils.daysUntil(date, calendar.getTime());
    }

    /**
     * Requests one page of at most PAGE_SIZE charges from the offset and appends it to the
     * adapter. The Pair holds the total charge count and the page itself.
     */
    private void loadCharges(final int offset) {
        addSubscription(DaoManager2.getInstance().getFixedFinanceProductDao()
                .loadChargesPage(this, product, offset, PAGE_SIZE)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Pair<Integer, List<UserCharge>>>() {
                    @Override
                    public void accept(Pair<Integer, List<UserCharge>> pair) throws Exception {
                        TextView tv_totalCharge = (TextView) ViewCache.findCachedView(rootView, R.id.charge_count);
                        // The count shown is pair.first, the total for the product, not the size
                        // of this page.
                        tv_totalCharge.setText(String.format("流水记录:%s条", pair.first));
                        List<UserCharge> srcData = pair.second;
                        chargeAdapter.appendItems(srcData);
                        // An empty page leaves the offset unchanged, so the next load-more asks
                        // for the same offset again.
                        loadedChargeCount += srcData.size();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("loadCharges failed->", throwable);
                        showToast("读取数据失败");
                    }
                }));
    }

    /**
     * Builds a new bottom dialog on each call. The fixed-term-only hint and add-more rows are
     * shown or hidden first, and each action then starts its screen with the current product and
     * dismisses the dialog.
     */
    private void showChangeDialog() {
        final Dialog dialog_change = new BottomDialog(this);
        dialog_change.setContentView(R.layout.view_fin_product_change_dialog);
        LinearLayout addition_layout = (LinearLayout) dialog_change.findViewById(R.id.additional_layout);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) addition_layout.getLayoutParams();
        // The addition row is 70dp tall when the hint below it is shown and 44dp when it is not.
        if (hasFixedTerm()) {
            layoutParams.height = AppUtils.dpToPx(FixedFINProductDetailActivity.this, 70);
            addition_layout.setLayoutParams(layoutParams);
            dialog_change.findViewById(R.id.additional_hint).setVisibility(View.VISIBLE);
            dialog_change.findViewById(R.id.add_more_layout).setVisibility(View.VISIBLE);
        } else {
            layoutParams.height = AppUtils.dpToPx(FixedFINProductDetailActivity.this, 44);
            addition_layout.setLayoutParams(layoutParams);
            dialog_change.findViewById(R.id.additional_hint).setVisibility(View.GONE);
            dialog_change.findViewById(R.id.add_more_layout).setVisibility(View.GONE);
        }
        dialog_change.findViewById(R.id.additional_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.trackEvent(getContext(), "fixed_fin_product_addition", "固定收益理财追加购买");
                // Each event is tracked before the screen starts, so the event is recorded even if
                // the next screen is left without saving.
                startActivity(FixedFINProductAdditionActivity.createIntent(getContext(), product, null));
                dialog_change.dismiss();
            }
        });
        dialog_change.findViewById(R.id.redeem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.trackEvent(getContext(), "fixed_fin_product_redeem", "固定收益理财部分赎回");
                startActivity(FixedFINProductRedeemActivity.newIntent(getContext(), product, null));
                dialog_change.dismiss();
            }
        });
        dialog_change.findViewById(R.id.add_more_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.trackEvent(getContext(), "fixedfinance_additionalpurchase", "点“固收理财-追投此理财”");
                startActivity(FixedFINProductAddActivity.newIntentAddAgain(getContext(), null, product, true));
                dialog_change.dismiss();
            }
        });
        dialog_change.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_change.dismiss();
            }
        });
        dialog_change.show();
    }

    @Override
    public void onClick(View v) {
        // Dispatches taps from the five views that initViews registers.
        switch (v.getId()) {
            case R.id.edit:
                startActivity(FixedFINProductAddActivity.newIntent(FixedFINProductDetailActivity.this, null, product));
                break;
            case R.id.change_account:
                showChangeDialog();
                break;
            case R.id.close_account:
                startActivity(FixedFINProductEndActivity.newIntent(this, product, null));
                break;
            case R.id.layout_charge_count:
                RecyclerView recyclerView = (RecyclerView) ViewCache.findCachedView(rootView, R.id.charge_list);
                LinearLayout layout = (LinearLayout) ViewCache.findCachedView(rootView, R.id.app_bar_child);
                // Hiding the list sets the app bar child's scroll flags to 0, so the header stays
                // in place. Showing the list sets SCROLL again, so the header can scroll off with
                // the list.
                if (listExpanded) {
                    recyclerView.setVisibility(View.GONE);
                    AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) layout.getLayoutParams();
                    layoutParams.setScrollFlags(0);
                    layout.setLayoutParams(layoutParams);
                    listExpanded = false;
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) layout.getLayoutParams();
                    layoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
                    layout.setLayoutParams(layoutParams);
                    listExpanded = true;
                }
                break;
            case R.id.helper:
                toggleHelper();
                break;
        }
    }

    /**
     * Shows the helper text if it is GONE. Any other visibility, including INVISIBLE, becomes
     * GONE.
     */
    private void toggleHelper() {
        TextView tv_helper_text = (TextView) ViewCache.findCachedView(rootView, R.id.helper_text);
        if (tv_helper_text.getVisibility() == View.GONE) {
            tv_helper_text.setVisibility(View.VISIBLE);
        } else {
            tv_helper_text.setVisibility(View.GONE);
        }
    }

    /**
     * The today-start value is replaced by setTime, so the result keeps the start date's time of
     * day. timeType 0 adds days, 1 adds months, and any other value adds years.
     */
    private Date calcMaturityDate(FixedFinanceProduct product) {
        Calendar calendar = DateUtils.getTodayStart();
        calendar.setTime(product.getStartDate());
        int time = product.getTime();
        int timeType = product.getTimeType();
        if (timeType == 0)
            calendar.add(Calendar.DAY_OF_YEAR, time);
        else if (timeType == 1)
            calendar.add(Calendar.MONTH, time);
        else
            calendar.add(Calendar.YEAR, time);
        return calendar.getTime();
    }

    /**
     * A term of 0 marks an open-ended product. This flag drives the labels, the status row, the
     * helper, the dialog rows and which interest branch runs.
     */
    private boolean hasFixedTerm() {
        return product.getTime() != 0;
    }
}
