/*
 * Shows one budget in detail: its date range, how much has been spent against it, how much is
 * left, a per-day allowance and a per-category breakdown drawn both as a pie chart and as a list.
 * loadBudget fetches the budget named in the intent and its spending total, then hands both to
 * loadSpendData, which binds the header views and starts the category query. loadAdjacentBudgets
 * then fills budgetList with other budgets of the same period type, and the two arrow buttons walk
 * through them by shifting displayedBudget, prevBudget, nextBudget and budgetIndex together.
 * Event-bus messages reload the screen when another budget is selected or when a charge changes.
 */
package com.lormevio.accounting.jz.budget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundStatisticsAdapter;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.event.BudgetSelectEvent;
import com.lormevio.accounting.event.UserChargeParam;
import com.lormevio.accounting.data.BudgetOutData;
import com.lormevio.accounting.data.IconChartItem;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.service.BudgetDao;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.jz.FormBillFlowActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.BudgetProgressHView;
import com.lormevio.accounting.ui.BudgetProgressView;
import com.lormevio.accounting.ui.FormPieView;
import com.lormevio.accounting.ui.JZImageView;
import com.g.a.SkinResources;
import com.g.a.SkinManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BudgetDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Bill-type value that marks a budget as covering all categories; isTotalBudget compares
     * against it to choose the total layouts over the per-category ones.
     */
    public static final String ALL_BILL_TYPES = "all";

    private static final String EXTRA_BUDGET_ID = "PARAM_BUDGET_ID";
    /**
     * Header sections for the spend list. Each is inflated on first use and then reused, so later
     * navigation re-adds the same view instead of inflating a new one.
     */
    private View partBudgetSpendView, totalBudgetSpendView;

    /**
     * Builds the launch intent; onCreate reads the id back under the same extra key, and an empty
     * id makes loadBudget close the screen.
     */
    public static Intent createIntent(Context context, String budgetId) {
        Intent intent = new Intent(context, BudgetDetailActivity.class);
        intent.putExtra(EXTRA_BUDGET_ID, budgetId);
        return intent;
    }

    private FundStatisticsAdapter spendAdapter;
    private ListView spendListView;
    private View contentView;
    /**
     * Budget opened from the intent or event id. Only this one counts as current: bindBudgetViews
     * compares ids against it to show the edit button and remaining-day views.
     */
    private Budget loadedBudget;
    /**
     * Budget whose range and spending are on screen now; it equals loadedBudget until the arrows
     * move away from it.
     */
    private Budget displayedBudget;
    /**
     * Neighbours of displayedBudget. A null value disables the matching arrow in updateArrowState.
     */
    private Budget prevBudget, nextBudget;
    /**
     * Other budgets of the same period type, replaced in full each time loadAdjacentBudgets
     * returns; entry 0 is the first one reached with the before arrow.
     */
    List<Budget> budgetList = new ArrayList<>();
    /**
     * Position in the walk: 0 means loadedBudget is shown, and i means budgetList[i - 1] is shown.
     * For example, after two presses of the before arrow the index is 2 and budgetList[1] is
     * displayed.
     */
    private int budgetIndex = 0;
    private View spendListHeaderView;

    /**
     * Id of the budget last asked for; a UserChargeParam event reloads it so totals stay current
     * after a charge changes.
     */
    String budgetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_budget);
        // Views must be bound before loadBudget runs, because its callbacks write into contentView
        // and the cached child views.
        initViews();

        budgetId = getIntent().getStringExtra(EXTRA_BUDGET_ID);
        loadBudget(budgetId);


        // Only BudgetSelectEvent with type 1 switches to a new budget id; any UserChargeParam
        // reloads the current id. Each reload resets the arrow walk back to the loaded budget.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object event) throws Exception {
                if (event instanceof BudgetSelectEvent) {
                    BudgetSelectEvent budgetSelectEvent = (BudgetSelectEvent) event;
                    if (budgetSelectEvent.type == 1) {
                        budgetId = budgetSelectEvent.budgetId;
                        loadBudget(budgetId);
                    }
                } else if (event instanceof UserChargeParam) {
                    loadBudget(budgetId);
                }
            }
        }));
    }


    /**
     * Loads a budget and its spending, then rebinds the whole screen. An empty id, a missing
     * budget or any query error closes the activity.
     */
    private void loadBudget(String budgetId) {
        if (TextUtils.isEmpty(budgetId)) {
            finish();
            return;
        }
        final User user = JZApp.getCurrentUser();
        DaoManager2.getInstance()
                .getBudgetDao()
                .queryBudgetById(this, budgetId)
                .map(new Function<Optional<Budget>, BudgetOutData>() {
                    @Override
                    public BudgetOutData apply(Optional<Budget> budgetOptional) throws Exception {
                        if (budgetOptional.isPresent()) {
                            Budget budget = budgetOptional.get();
                            // The sum over the budget's date range and bill types is awaited with
                            // blockingGet inside the map step, so the subscriber gets the budget
                            // and its spent amount together in one BudgetOutData.
                            double used = DaoManager2.getInstance().getReportQueryDao().sumByBooksType(BudgetDetailActivity.this, user.getUserId(), user.getUserExtra().getCurBooksType(), budget.getStartDate(), budget.getEndDate(), budget.getBillType()).blockingGet();
                            return new BudgetOutData(budget, used);
                        }
                        // Thrown so that the error consumer below runs and finishes the screen
                        // when the id matches no budget.
                        throw new RuntimeException("budget not found!");
                    }
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<BudgetOutData>() {
                    @Override
                    public void accept(BudgetOutData budgetOutData) throws Exception {
                        onBudgetLoaded(budgetOutData);
                    }

                    public void onBudgetLoaded(BudgetOutData budgetOutData) {
                        if (budgetOutData == null) {
                            return;
                        }
                        // A fresh load always starts at the loaded budget: the index goes back to
                        // 0 and there is no newer neighbour. nextBudget is set later, when
                        // loadAdjacentBudgets returns.
                        loadedBudget = displayedBudget = budgetOutData.budget;
                        budgetIndex = 0;
                        prevBudget = null;
                        showDateRange(displayedBudget.getStartDate(), displayedBudget.getEndDate());
                        loadSpendData(budgetOutData);
                        // Runs after displayedBudget is assigned because it queries by that
                        // budget's start date, period type and bill types.
                        loadAdjacentBudgets();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        finish();
                    }
                });
    }


    /**
     * Wires the toolbar, the two arrows, the edit button and clicks on spend-list rows.
     */
    private void initViews() {
        contentView = findViewById(R.id.ll_budget_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("");
        ViewCache.findCachedView(contentView, R.id.iv_budget_after).setOnClickListener(this);
        ViewCache.findCachedView(contentView, R.id.iv_budget_before).setOnClickListener(this);
        ViewCache.findCachedView(contentView, R.id.edit_budget).setOnClickListener(this);
        spendListView = (ListView) ViewCache.findCachedView(contentView, R.id.spend_list);
        spendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions count the header views first. With two headers, position 2 maps
                // to adapter item 0, and a tap on a header is ignored.
                int headerCount = spendListView.getHeaderViewsCount();
                if (position < headerCount) {
                    return;
                }
                IconChartItem itemToken = (IconChartItem) spendAdapter.getItems().get(position - headerCount);
                // The hex form of the item's colour is what gets passed as the bill-type id for
                // the flow screen.
                String billTypeId = AppUtils.toHexColor(itemToken.getColor());
                // The flow screen covers the span from the displayed budget's start date to the
                // current moment.
                Intent intent = FormBillFlowActivity.createIntent(BudgetDetailActivity.this, billTypeId, itemToken.getName(), 3
                        , displayedBudget.getStartDate(), new Date(), false, false, null);
                startActivity(intent);
            }
        });
    }


    /**
     * Picks a title from the scope (all categories or selected ones) and the period type: 0 is
     * weekly, 1 is monthly, and any other value is yearly.
     */
    private String getBudgetTitle(BudgetOutData budget) {
        return isTotalBudget(budget.budget) ? (budget.budget.getType() == 0
                ? "周预算金额" : 1 == budget.budget.getType() ? "月预算金额" : "年预算金额") :
                (budget.budget.getType() == 0 ?
                        "分类周预算" : 1 == budget.budget.getType() ? "分类月预算" :
                        "分类年预算");
    }

    /**
     * Fills one header section. section is either the inflated list header or, when nothing was
     * spent, the whole content view, and the total_ or part_ view ids are chosen to match the
     * budget's scope.
     */
    private void bindBudgetViews(BudgetOutData budget, ViewGroup section) {
        TextView historySpendText, historyBudgetText, alreadySpend, remainMoney;

        View remainDay = ViewCache.findCachedView(contentView, R.id.ll_budget_left_day);
        TextView editBudgetBtn = (TextView) ViewCache.findCachedView(contentView, R.id.edit_budget);
        if (isTotalBudget(budget.budget)) {
            historySpendText = (TextView) section.findViewById(R.id.total_history_spend);
            historyBudgetText = (TextView) section.findViewById(R.id.total_history_budget);
            alreadySpend = (TextView) section.findViewById(R.id.total_already_spend);
            remainMoney = (TextView) section.findViewById(R.id.total_remain_money);
        } else {
            historySpendText = (TextView) section.findViewById(R.id.part_history_spend);
            historyBudgetText = (TextView) section.findViewById(R.id.part_history_budget);
            alreadySpend = (TextView) section.findViewById(R.id.part_already_spend);
            remainMoney = (TextView) section.findViewById(R.id.part_remain_money);
        }
        ((TextView) ViewCache.findCachedView(contentView, R.id.budget_type)).setText(getBudgetTitle(budget));

        // The loaded budget is shown with remaining days, spent, remaining money and the edit
        // button; any other budget reached through the arrows shows only its budget and spent
        // texts.
        boolean isCurrentBudget = budget.budget.getBudgetId().equals(loadedBudget.getBudgetId());
        remainDay.setVisibility(isCurrentBudget ? View.VISIBLE : View.GONE);
        alreadySpend.setVisibility(isCurrentBudget ? View.VISIBLE : View.GONE);
        remainMoney.setVisibility(isCurrentBudget ? View.VISIBLE : View.GONE);
        editBudgetBtn.setVisibility(isCurrentBudget ? View.VISIBLE : View.GONE);
        historySpendText.setVisibility(isCurrentBudget ? View.GONE : View.VISIBLE);
        historyBudgetText.setVisibility(!isCurrentBudget ? View.VISIBLE : View.GONE);

        // Only the current budget gets the per-day remaining text, because that text is computed
        // from today's distance to the end date.
        if (isCurrentBudget) {
            ((TextView) ViewCache.findCachedView(contentView, R.id.total_budget)).setText(AppUtils.formatMoneyWithSeparator(budget.budget.getBudgetMoney()));
            alreadySpend.setText("已花:" + AppUtils.formatMoneyWithSeparator(budget.spendMoney));
            showRemainDays();
            updateProgress(budget, section);
            updateRemainText(budget, section);
        } else {
            String budgetText = "预算:" + AppUtils.formatMoneyWithSeparator(budget.budget.getBudgetMoney());
            String spendText = "已花:" + AppUtils.formatMoneyWithSeparator(budget.spendMoney);
            historyBudgetText.setText(budgetText);
            historySpendText.setText(spendText);
            updateProgress(budget, section);
        }
    }

    /**
     * Formats the range as month.day without leading zeros, for example March 5 to April 4 becomes
     * "3.5 ~ 4.4".
     */
    private void showDateRange(Date dateStart, Date dateEnd) {
        TextView title = ((TextView) ViewCache.findCachedView(contentView, R.id.type_title));
        SimpleDateFormat sdf = new SimpleDateFormat("M.d", Locale.CHINA);
        title.setText(sdf.format(dateStart) + " ~ " + sdf.format(dateEnd));
    }

    /**
     * Counts whole days from today's midnight to the displayed budget's end date, writes the count
     * to its view and returns it for the per-day figure.
     */
    private int showRemainDays() {
        Calendar day = Calendar.getInstance();
        Date budgetEndDate = displayedBudget.getEndDate();
        // Cutting today back to midnight makes the count depend only on the date, not on the time
        // of day.
        DateUtils.truncateToDay(day);
        Date today = day.getTime();
        ((TextView) ViewCache.findCachedView(contentView, R.id.remain_day_type)).setText("距结算日");
        // Integer division by the milliseconds in a day drops any part day: an end 3.5 days after
        // midnight gives 3, and an end date that has passed gives a negative count.
        int daysRemain = (int) ((budgetEndDate.getTime() - today.getTime()) / 86400000L);
        ((TextView) ViewCache.findCachedView(contentView, R.id.remain_day)).setText(daysRemain + "天");
        return daysRemain;
    }


    /**
     * Total budgets use the ring view and show the signed remaining amount; category budgets use
     * the horizontal bar, whose colour is taken from the selected bill types.
     */
    private void updateProgress(BudgetOutData budgetOutData, ViewGroup section) {
        double budgetMoney = budgetOutData.budget.getBudgetMoney();
        double used = budgetOutData.spendMoney;
        double remain = budgetMoney - used;
        // Ratio of spent to budget; for example, 150 spent of 200 gives 0.75.
        float progress = (float) (used / budgetMoney);
        // The layout is chosen from displayedBudget, which is the budget passed in every time this
        // is called.
        if (isTotalBudget(displayedBudget)) {

            BudgetProgressView budgetProgressView = (BudgetProgressView) section.findViewById(R.id.detail_budget_progress);
            TextView changeText = (TextView) section.findViewById(R.id.left_exceed);
            TextView money = (TextView) section.findViewById(R.id.head_money);

            budgetProgressView.setProgress(progress);
            int defaultColor = 0;
            // Overspending shows the negative remainder under an overspent label in white; exactly
            // zero keeps the remaining label, also in white.
            if (remain < 0) {
                money.setTextColor(Color.WHITE);
                changeText.setTextColor(Color.WHITE);
                changeText.setText("超支");
                money.setText(AppUtils.formatMoneyWithSeparator(remain));
            } else if (remain == 0) {
                money.setTextColor(Color.WHITE);
                changeText.setTextColor(Color.WHITE);
                changeText.setText("剩余");
                money.setText(AppUtils.formatMoneyWithSeparator(remain));
            } else {
                // Positive remainders use the theme's primary text colour, and the text colour is
                // left as it is when that colour is white.
                defaultColor = ContextCompat.getColor(this, R.color.text_primary);
                if (defaultColor != Color.WHITE) {
                    money.setTextColor(defaultColor);
                    changeText.setTextColor(defaultColor);
                }
                changeText.setText("剩余");
                money.setText(AppUtils.formatMoneyWithSeparator(remain));
            }
        } else {
            // Bill types are stored as comma-separated ids, so they are split into keys for the
            // query.
            final BudgetProgressHView budgetProgress = (BudgetProgressHView) section.findViewById(R.id.budget_ratio);
            String billTypes = budgetOutData.budget.getBillType();
            final User user = JZApp.getCurrentUser();
            final BudgetOutData budget = budgetOutData;
            DaoManager2.getInstance()
                    .getUserBillTypeDao()
                    .loadBillTypesByKeys(this, user.getUserId(), user.getBooksType().getBooksId(), billTypes.split(","))
                    .compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer<List<UserBillType>>() {
                        @Override
                        public void accept(List<UserBillType> userBillTypes) throws Exception {
                            onBillTypesLoaded(userBillTypes);
                        }

                        public void onBillTypesLoaded(List<UserBillType> userBillTypes) {
                            // Several categories share one skin colour; a single category colours
                            // the bar with its own colour.
                            if (userBillTypes.size() > 1) {
                                budgetProgress.setDefaultColor(ContextCompat.getColor(asContext(), R.color.skin_color_detail_budget));
                            } else {
                                budgetProgress.setDefaultColor(parseColorSafe(userBillTypes.get(0).getColor()));
                            }
                            // The bar gets both raw amounts rather than a ratio, then animates to
                            // the new value.
                            budgetProgress.setProgress((float) budget.spendMoney, (float) budget.budget.getBudgetMoney());
                            budgetProgress.startAnimation();
                        }
                    });
        }
    }

    /**
     * Turns a stored colour string into a colour int and falls back to black when the string is
     * empty or cannot be parsed.
     */
    private int parseColorSafe(String color) {
        if (TextUtils.isEmpty(color)) {
            return Color.BLACK;
        } else {
            // Stored colours may lack the leading hash, so "ff8800" becomes "#ff8800" before
            // parsing.
            if (!color.startsWith("#")) {
                color = "#" + color;
            }
            try {
                return Color.parseColor(color);
            } catch (Exception e) {
                return Color.BLACK;
            }
        }
    }

    /**
     * Writes either the amount that can still be spent per day or the overspent amount, into the
     * remaining-money view of the matching scope.
     */
    private void updateRemainText(BudgetOutData budget, ViewGroup section) {
        TextView remainText;
        if (isTotalBudget(budget.budget)) {
            remainText = (TextView) section.findViewById(R.id.total_remain_money);
        } else {
            remainText = (TextView) section.findViewById(R.id.part_remain_money);
        }

        double remain = budget.budget.getBudgetMoney() - budget.spendMoney;
        SkinResources skinResources = SkinManager.getInstance().getResources();
        skinResources.getColor("skin_color_text_third");
        int defaultColor = skinResources.getColor("skin_color_text_third");
        // showRemainDays also refreshes the remaining-day label as it returns the count.
        int remainDay = showRemainDays();
        // One is added so today counts as a spending day: with 2 days left and 300 remaining, 300
        // / 3 gives 100 per day.
        remainDay++;

        String dayMoney;

        // Every period type splits the remainder the same way; when the adjusted count is zero
        // (the end date was yesterday) the whole remainder is shown instead.
        if (budget.budget.getType() == 0) {
            dayMoney = remainDay != 0 ? AppUtils.formatMoneyWithSeparator(remain / remainDay) : AppUtils.formatMoneyWithSeparator(remain);
        } else {
            if (1 == budget.budget.getType()) {
                dayMoney = remainDay != 0 ? AppUtils.formatMoneyWithSeparator(remain / remainDay) : AppUtils.formatMoneyWithSeparator(remain);
            } else {
                dayMoney = remainDay != 0 ? AppUtils.formatMoneyWithSeparator(remain / remainDay) : AppUtils.formatMoneyWithSeparator(remain);
            }
        }

        // A negative remainder switches to the overspent message, which shows the absolute value,
        // so 50 over budget reads as 50.
        if (remain >= 0) {
            remainText.setText(AppUtils.createHighlightedText(this, "距离结算日前,您剩余每天还可花%s元哦！", dayMoney));
        } else {
            remainText.setText(AppUtils.createHighlightedText(this, "亲爱的小主,您已经超支%s元哦！", AppUtils.formatMoneyWithSeparator(Math.abs(remain))));
        }
    }

    /**
     * Builds the header and the category list for a budget. With nothing spent it shows a fixed
     * placeholder section and an empty view; otherwise it rebuilds the list headers and queries
     * spending per category.
     */
    private void loadSpendData(final BudgetOutData budget) {
        // The zero case binds into the whole content view, so the ids looked up are those inside
        // the visible include.
        if (budget.spendMoney == 0) {
            if (isTotalBudget(displayedBudget)) {
                ViewCache.findCachedView(contentView, R.id.include_total_budget_spend).setVisibility(View.VISIBLE);
                ViewCache.findCachedView(contentView, R.id.include_part_budget_spend).setVisibility(View.GONE);
            } else {
                ViewCache.findCachedView(contentView, R.id.include_part_budget_spend).setVisibility(View.VISIBLE);
                ViewCache.findCachedView(contentView, R.id.include_total_budget_spend).setVisibility(View.GONE);
            }
            ViewCache.findCachedView(contentView, R.id.detail_empty_list).setVisibility(View.VISIBLE);
            ViewCache.findCachedView(contentView, R.id.spend_list).setVisibility(View.GONE);
            // The section here is the content view, so findViewById reaches the views inside the
            // include that was just made visible.
            bindBudgetViews(budget, (ViewGroup) contentView);
        } else {
            // Spending exists, so the placeholder includes and the empty view give way to the
            // list, whose headers carry the same information.
            ViewCache.findCachedView(contentView, R.id.include_total_budget_spend).setVisibility(View.GONE);
            ViewCache.findCachedView(contentView, R.id.include_part_budget_spend).setVisibility(View.GONE);
            ViewCache.findCachedView(contentView, R.id.detail_empty_list).setVisibility(View.GONE);
            spendListView = (ListView) ViewCache.findCachedView(contentView, R.id.spend_list);
            spendListView.setVisibility(View.VISIBLE);
            View budgetSpendSection;
            if (isTotalBudget(displayedBudget)) {
                if (totalBudgetSpendView == null) {
                    totalBudgetSpendView = LayoutInflater.from(this).inflate(R.layout.view_total_budget_spend, spendListView, false);
                }
            } else {
                if (partBudgetSpendView == null) {
                    partBudgetSpendView = LayoutInflater.from(this).inflate(R.layout.view_part_budget_spend, spendListView, false);
                }
            }
            if (spendListHeaderView == null) {
                spendListHeaderView = LayoutInflater.from(asContext()).inflate(R.layout.view_spend_list_header, spendListView, false);
            }

            // Old headers are removed before new ones are added, so repeated navigation does not
            // stack duplicate sections above the list.
            if (spendListView.getHeaderViewsCount() > 0) {
                spendListView.removeHeaderView(totalBudgetSpendView);
                spendListView.removeHeaderView(partBudgetSpendView);
                spendListView.removeHeaderView(spendListHeaderView);
            }

            // Header order matters to the row-click offset: the budget section comes first and the
            // list header second.
            if (isTotalBudget(displayedBudget)) {

                spendListView.addHeaderView(totalBudgetSpendView);

                budgetSpendSection = totalBudgetSpendView;
                bindBudgetViews(budget, (ViewGroup) budgetSpendSection);
            } else {

                spendListView.addHeaderView(partBudgetSpendView);

                budgetSpendSection = partBudgetSpendView;
                bindBudgetViews(budget, (ViewGroup) budgetSpendSection);

            }
            spendListView.addHeaderView(spendListHeaderView);
            // A new adapter is made for each load, so rows from the previous budget are never
            // mixed in.
            spendAdapter = new FundStatisticsAdapter(this);
            spendAdapter.setSelectedMode();
            spendListView.setAdapter(spendAdapter);
            Budget budgetDays = budget.budget;
            final User user = JZApp.getCurrentUser();
            // Loads per-category totals for the budget's date range, bill types and the current
            // book.
            addSubscription(DaoManager2.getInstance()
                    .getReportQueryDao()
                    .loadEntriesInRange(this, user.getUserId(), budgetDays.getStartDate(), budgetDays.getEndDate(), budgetDays.getBillType(), user.getBooksType().getBooksId())
                    .compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer<List<IconChartItem>>() {
                        @Override
                        public void accept(List<IconChartItem> iconChartItems) throws Exception {
                            onSpendLoaded(iconChartItems);
                        }

                        public void onSpendLoaded(List<IconChartItem> iconChartItems) throws Exception {
                            // An empty result leaves the pie, the list and the category title
                            // untouched.
                            if (iconChartItems.size() > 0) {
                                showBillTypeTitle(budget);

                                FormPieView pieView = (FormPieView) findViewById(R.id.spend_detail_pie);
                                // The pie and the adapter each receive their own copy of the
                                // result list.
                                pieView.setData(new ArrayList<>(iconChartItems), true);
                                spendAdapter.addItems(new ArrayList<>(iconChartItems), true);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            onSpendError(throwable);
                        }

                        // Failure is logged and reported with a toast; the header bound earlier
                        // stays on screen.
                        public void onSpendError(Throwable e) throws Exception {
                            logger.d("setDetailSpend failed ->", e);
                            showToast("统计支出数据失败");
                        }
                    })
            );
        }
    }

    /**
     * Sets the heading above the breakdown: for total budgets it follows the period type, and for
     * category budgets it lists the selected category names.
     */
    private void showBillTypeTitle(BudgetOutData budget) {
        final TextView titleView = (TextView) findViewById(R.id.type_spend_detail);
        if (isTotalBudget(displayedBudget)) {
            titleView.setText(budget.budget.getType() == 0 ? "周预算消费明细" : (1 == budget.budget.getType() ? "月预算消费明细" : "年预算消费明细"));
        } else {
            //show bill types name
            String[] selectBillTypeIds = budget.budget.getBillType().split(",");
            User user = JZApp.getCurrentUser();
            DaoManager2.getInstance().getUserBillTypeDao()
                    .loadBillTypesByKeys(this, user.getUserId(), user.getBooksType().getBooksId(), selectBillTypeIds)
                    .compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer<List<UserBillType>>() {
                        @Override
                        public void accept(List<UserBillType> userBillTypes) throws Exception {
                            onBillTypesLoaded(userBillTypes);
                        }

                        public void onBillTypesLoaded(List<UserBillType> userBillTypes) {
                            // Joins names with commas but stops at the fourth name. With five
                            // names A to E the result is "A,B,C,D等"; with exactly four it is
                            // "A,B,C和D"; with three or fewer it stays a plain comma list.
                            final StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < userBillTypes.size(); i++) {
                                UserBillType userBillType = userBillTypes.get(i);
                                sb.append(userBillType.getName());
                                // No comma follows the last name, which is how the check below
                                // tells whether more names remain.
                                if (i < userBillTypes.size() - 1) {
                                    sb.append(",");
                                }
                                // A trailing comma means more names were left out, so it becomes
                                // the "etc." character; otherwise the comma before the last name
                                // becomes the "and" character.
                                if (i == 3) {
                                    if (sb.charAt(sb.length() - 1) == ',') {
                                        int pos = sb.lastIndexOf(",");
                                        sb.replace(pos, pos + 1, "等");
                                    } else {
                                        int pos = sb.lastIndexOf(",");
                                        sb.replace(pos, pos + 1, "和");
                                    }
                                    break;
                                }
                            }
                            titleView.setText("预算分类:" + sb.toString());
                        }
                    });
        }
    }

    @Override
    public void onClick(View v) {
        // The before arrow steps to budgetList entries one index at a time; the after arrow steps
        // back until the loaded budget is shown again.
        switch (v.getId()) {
            case R.id.iv_budget_before:
                //show last budget
                if (nextBudget == null) {
                    break;
                }

                // Moving forward: the shown budget becomes the newer neighbour, and the next list
                // entry (or null at the end) becomes the older one.
                budgetIndex++;
                prevBudget = displayedBudget;
                displayedBudget = nextBudget;
                nextBudget = budgetIndex < budgetList.size() ? budgetList.get(budgetIndex) : null;
                showDateRange(displayedBudget.getStartDate(), displayedBudget.getEndDate());
                loadBudgetSpend(displayedBudget);
                updateArrowState();
                break;
            case R.id.iv_budget_after:
                if (prevBudget == null) {
                    break;
                }

                // Moving back: the newer neighbour is rebuilt from the index, as budgetList[index
                // - 2] when the index is above 1, loadedBudget at 1, and null at 0. For example,
                // going from index 2 to 1 shows budgetList[0] with loadedBudget as its neighbour.
                budgetIndex--;
                nextBudget = displayedBudget;
                displayedBudget = prevBudget;
                if (budgetIndex > 1) {
                    prevBudget = budgetList.get(budgetIndex - 2);
                } else {
                    if (budgetIndex == 1) {
                        prevBudget = loadedBudget;
                    } else {
                        prevBudget = null;
                    }
                }
                showDateRange(displayedBudget.getStartDate(), displayedBudget.getEndDate());
                loadBudgetSpend(displayedBudget);
                updateArrowState();
                break;
            // Edits whichever budget is shown, though the button is only visible for the loaded
            // one.
            case R.id.edit_budget:
                Intent intent = AddBudgetActivity.newEditIntent(this, displayedBudget.getBudgetId());
                startActivity(intent);
                break;
        }
    }

    /**
     * Fetches budgets of the same period type to navigate through. Total budgets are matched by
     * period; category budgets are also matched by bill types. On error the list and arrows stay
     * as they were.
     */
    private void loadAdjacentBudgets() {
        boolean isAll = isTotalBudget(displayedBudget);
        BudgetDao budgetDao = DaoManager2.getInstance().getBudgetDao();

        String userId = JZApp.getCurrentUser().getUserId();
        String booksId = JZApp.getCurrentUser().getBooksType().getBooksId();
        if (isAll) {
            addSubscription(budgetDao.queryBudgetsForPeriod(this, userId, booksId, displayedBudget.getStartDate(), displayedBudget.getType())
                    .compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer<List<Budget>>() {
                        @Override
                        public void accept(List<Budget> budgets) throws Exception {
                            onBudgetListLoaded(budgets);
                        }

                        public void onBudgetListLoaded(List<Budget> budgetList) {
                            // The list is replaced rather than appended to, so repeated reloads do
                            // not pile up old entries.
                            if (BudgetDetailActivity.this.budgetList.size() > 0) {
                                BudgetDetailActivity.this.budgetList.clear();
                            }
                            BudgetDetailActivity.this.budgetList.addAll(budgetList);
                            // Only the older neighbour is set here; prevBudget and budgetIndex were
                            // reset when the budget loaded.
                            nextBudget = budgetList.size() > 0 ? budgetList.get(0) : null;
                            updateArrowState();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            onError(throwable);
                        }

                        public void onError(Throwable e) {
                            logger.d("loadLatestTotalBudget failed ->", e);
                        }
                    })
            );
        } else {
            // Category budgets also pass their bill types, so only budgets with the same
            // categories appear in the list.
            addSubscription(budgetDao.queryBudgetsDetailed(this, userId, booksId, displayedBudget.getType(), displayedBudget.getStartDate(), displayedBudget.getBillType())
                    .compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer<List<Budget>>() {
                        @Override
                        public void accept(List<Budget> budgets) throws Exception {
                            onBudgetListLoaded(budgets);
                        }

                        public void onBudgetListLoaded(List<Budget> budgetList) {
                            if (BudgetDetailActivity.this.budgetList.size() > 0) {
                                BudgetDetailActivity.this.budgetList.clear();
                            }
                            BudgetDetailActivity.this.budgetList.addAll(budgetList);
                            // As in the total branch, only the older neighbour is set; the walk
                            // restarts from the loaded budget.
                            nextBudget = budgetList.size() > 0 ? budgetList.get(0) : null;
                            updateArrowState();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            onError(throwable);
                        }

                        public void onError(Throwable e) {
                            logger.d("loadLatestPartBudget failed ->", e);
                        }
                    })
            );
        }
    }

    /**
     * Greys out and disables each arrow whose neighbour is null; an arrow with a neighbour uses
     * the third text colour and accepts clicks.
     */
    private void updateArrowState() {
        SkinResources skinResources = SkinManager.getInstance().getResources();
        int thirdTextColor = skinResources.getColor("skin_color_text_third");
        int secondTextColor = skinResources.getColor("skin_color_text_second");
        JZImageView before = (JZImageView) ViewCache.findCachedView(contentView, R.id.iv_budget_before);
        JZImageView after = (JZImageView) ViewCache.findCachedView(contentView, R.id.iv_budget_after);
        before.setImageColor(nextBudget == null ? secondTextColor : thirdTextColor);
        after.setImageColor(prevBudget != null ? thirdTextColor : secondTextColor);
        before.setClickable(nextBudget != null);
        after.setClickable(prevBudget != null);
    }


    /**
     * Recomputes spending for a budget reached through the arrows and rebinds the screen through
     * loadSpendData. Errors are only logged, so the previous figures stay visible.
     */
    private void loadBudgetSpend(Budget budget) {
        final User user = JZApp.getCurrentUser();
        // The sum is scoped to the current book by its id, wrapped in a new BooksType object.
        final BooksType booksType = new BooksType(user.getBooksType().getBooksId());
        addSubscription(Observable.just(budget)
                .map(new Function<Budget, BudgetOutData>() {
                    @Override
                    public BudgetOutData apply(Budget budget) throws Exception {
                        // As in loadBudget, the sum is awaited inside the map step so the budget
                        // and its spent amount arrive together.
                        double used = DaoManager2.getInstance().getReportQueryDao().sumByBooksType(BudgetDetailActivity.this, user.getUserId(), booksType, budget.getStartDate(), budget.getEndDate(), budget.getBillType()).blockingGet();
                        return new BudgetOutData(budget, used);
                    }
                })
                .compose(JZApp.workerThreadChange())
                .subscribe(new Consumer<BudgetOutData>() {
                    @Override
                    public void accept(BudgetOutData budgetOutData) throws Exception {
                        onBudgetSpendLoaded(budgetOutData);
                    }

                    public void onBudgetSpendLoaded(BudgetOutData budgetOutData) {
                        loadSpendData(budgetOutData);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onBudgetSpendError(throwable);
                    }

                    public void onBudgetSpendError(Throwable e) {
                        logger.d("loadBudgetSpendData failed ->", e);
                    }
                })
        );
    }

    /**
     * A budget counts as total only when its bill-type field is exactly "all"; any id list, even
     * one naming every category, counts as a category budget.
     */
    private boolean isTotalBudget(Budget budget) {
        return budget.getBillType().equals(ALL_BILL_TYPES);
    }
}
