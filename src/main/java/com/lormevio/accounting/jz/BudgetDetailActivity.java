/*
 * Shows one budget with its amount, spending, remaining money and the bills charged against it,
 * and lets the user step back through earlier budgets of the same kind. loadBudget fetches the
 * budget by id, sums its spending and hands the pair to bindSpendSection, which picks an empty
 * layout or a list with headers and fills them through bindBudgetInfo, bindProgress and
 * bindRemainText. loadAdjacentBudgets then fills budgetList with older budgets, and the arrow
 * clicks move displayedBudget through that list using budgetIndex, previousBudget and nextBudget.
 * Bus events for a focused budget or a book change start the whole load again.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.adapter.BudgetSpendAdapter;
import com.lormevio.accounting.dao.BudgetDao;
import com.lormevio.accounting.dao.DataManager;
import com.lormevio.accounting.event.BudgetFocusEvent;
import com.lormevio.accounting.event.BookChangeEvent;
import com.lormevio.accounting.data.BudgetOutData;
import com.lormevio.accounting.data.Bill;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.utils.CalendarUtils;
import com.lormevio.accounting.ui.BudgetProgressHView;
import com.lormevio.accounting.ui.BudgetProgressView;
import com.lormevio.accounting.ui.FundFormPieView;
import com.lormevio.accounting.ui.JZImageView;
import com.d.a.c_2;
import com.d.a.d_2;

import rx.functions.Action1;
import rx.functions.Func1;
import rx.Observable;
import rx.Subscriber;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 预算详情
 */
public class BudgetDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key that carries the id of the budget to open; newIntent writes it and onCreate
     * reads it.
     */
    private static final String EXTRA_BUDGET_ID = "PARAM_BUDGET_ID";
    /**
     * Bill-type value that marks a budget as covering all categories; isTotalBudget compares
     * against it to choose between the total and the per-category layouts.
     */
    public static final String TYPE_ALL = "all";//预算的总类型

    private View rootView;
    /**
     * Budget that was loaded by id; it stays fixed while the user browses history, and
     * bindBudgetInfo compares against it to decide whether live spending details are shown.
     */
    private Budget currentBudget; //当前预算
    /**
     * Next older budget, or null when there is none; it drives the left arrow's colour and
     * clickability.
     */
    private Budget previousBudget;      //前一个预算
    /**
     * Next newer budget, or null when the current budget is displayed; it drives the right arrow.
     */
    private Budget nextBudget;          //后一个预算
    /**
     * Budget whose figures are on screen now; it equals currentBudget after a load and moves
     * through budgetList as the arrows are used.
     */
    private Budget displayedBudget;  //当前页面中显示的预算

    private ListView spendListView;  //消费列表
    private BudgetSpendAdapter spendAdapter;
    private DecimalFormat moneyFormat = new DecimalFormat("0.00");

    /**
     * Header views are inflated once and kept so that bindSpendSection can remove and re-add the
     * same instances on each reload.
     */
    private View headerView;   //支出列表头部
    private View totalHeaderView;  //总预算列表头部
    private View partHeaderView;   //分类预算列表头部

    /**
     * Older budgets of the same kind, ordered so that index 0 is the one right before
     * currentBudget.
     */
    List<Budget> budgetList = new ArrayList<>();
    String budgetId;
    /**
     * Number of steps taken back from currentBudget; 0 means currentBudget is displayed, and
     * previousBudget is always budgetList at this index when that entry exists.
     */
    private int budgetIndex = 0;

    public static Intent newIntent(Context context, String budgetId) {
        Intent intent = new Intent(context, BudgetDetailActivity.class);
        intent.putExtra(EXTRA_BUDGET_ID, budgetId);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_budget);
        initViews();
        budgetId = getIntent().getStringExtra(EXTRA_BUDGET_ID);
        // The intent budget is loaded before the bus listener is attached, so an event can only
        // replace it later.
        loadBudget(budgetId);
        addSubscription(JZApp.getEBus().toObservable()
                .g(new Action1<Object>() {
                    @Override
                    public void call(Object event) {
                        // A focus event of type 1 switches the screen to another budget id; a book
                        // change keeps the id and reloads, because the spending sum depends on the
                        // current book.
                        if (event instanceof BudgetFocusEvent) {
                            BudgetFocusEvent focusEvent = (BudgetFocusEvent) event;
                            if (focusEvent.type == 1) {
                                budgetId = focusEvent.budgetId;
                                loadBudget(budgetId);
                            }
                        } else if (event instanceof BookChangeEvent) {
                            loadBudget(budgetId);
                        }
                    }
                }));
    }


    /**
     * Loads a budget by id and resets browsing to it; an empty id closes the screen because
     * nothing can be shown.
     */
    private void loadBudget(String budgetId) {
        if (TextUtils.isEmpty(budgetId)) {
            finish();
            return;
        }

        final User user = JZApp.getCurrentUser();
        DataManager.getInstance()
                .getBudgetDao()
                .getBudget(this, user, budgetId)
                .n(new Func1<Budget, Observable<BudgetOutData>>() {
                    @Override
                    public Observable<BudgetOutData> call(Budget budget) {
                        return fetchSpend(budget);
                    }

                    // Builds the budget-plus-spending pair for one budget; the sum is taken for
                    // the user's current books type over the budget's start date, end date and
                    // bill types.
                    public Observable<BudgetOutData> fetchSpend(final Budget budget) {
                        return Observable.create(new Observable.OnSubscribe<BudgetOutData>() {
                            @Override
                            public void call(Subscriber<? super BudgetOutData> subscriber) {
                                // The spending callback stores its value here, and the pair is
                                // emitted right after with whatever the reference then holds.
                                final AtomicReference<Double> money = new AtomicReference<>();
                                subscriber.add(DataManager.getInstance().getBillDao()
                                        .getSpendMoney(BudgetDetailActivity.this, user,
                                                user.getUserExtra().getCurBooksType(), budget.getStartDate()
                                                , budget.getEndDate(), budget.getBillType())
                                        .g(new Action1<Double>() {
                                            @Override
                                            public void call(Double spend) {
                                                money.set(spend);
                                            }
                                        }));

                                subscriber.onNext(new BudgetOutData(budget, money.get()));
                                subscriber.onCompleted();
                            }
                        });
                    }
                })
                .a(JZApp.workerThreadChange())
                .g(new Action1<BudgetOutData>() {
                    @Override
                    public void call(BudgetOutData data) {
                        if (data != null) {
                            // A fresh load always starts at the newest budget, so the index
                            // returns to 0 and there is no newer budget to the right.
                            currentBudget = displayedBudget = data.budget;
                            budgetIndex = 0;
                            nextBudget = null;
                            showDateRange(displayedBudget.getStartDate(), displayedBudget.getEndDate());
                            bindSpendSection(data);
                            // Older budgets are fetched only after displayedBudget is set, because
                            // the history query uses its start date, type and bill types.
                            loadAdjacentBudgets();
                        }
                    }
                });
    }

    /**
     * Wires the toolbar, the two arrows, the edit button and the list's item clicks; it runs once,
     * before any budget is loaded.
     */
    private void initViews() {
        rootView = findViewById(R.id.ll_budget_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("");
        ViewFinder.find(rootView, R.id.iv_budget_after).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.iv_budget_before).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.edit_budget).setOnClickListener(this);
        spendListView = (ListView) ViewFinder.find(rootView, R.id.spend_list);
        spendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header views take the first positions in the list, so the header count is
                // subtracted to get the adapter index; with two headers, position 2 opens the
                // first bill.
                int headCount = spendListView.getHeaderViewsCount();
                if (position >= headCount)  //排除HeaderView
                {
                    Bill bill = (Bill) spendAdapter.getItems().get(position - headCount);
                    String billKey = CalendarUtils.formatDate(bill.getDate());
                    // Opens the bill flow for the tapped bill's date and type, over the range from
                    // the displayed budget's start date to the present moment.
                    Intent intent = FormBillFlowActivity.newIntent(BudgetDetailActivity.this, billKey, bill.getTypeId(), 3,
                            displayedBudget.getStartDate(), new Date(), false, false, null);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Chooses the title from the budget kind and its type, where 0 is weekly, 1 is monthly and any
     * other value is yearly, with separate wording for per-category budgets.
     */
    private String getBudgetTitle(BudgetOutData data) {
        boolean isTotal = isTotalBudget(data.budget);
        if (isTotal) {
            return data.budget.getType() == 0 ? "周预算金额" :
                    1 == data.budget.getType() ? "月预算金额" : "年预算金额";
        } else {
            return data.budget.getType() == 0 ? "分类周预算" :
                    1 == data.budget.getType() ? "分类月预算" : "分类年预算";
        }
    }

    /**
     * The parameter rootView is the container that holds the spend and remain labels, either a
     * list header or the activity root; the days row, the edit button and the type title are
     * always looked up in the activity root through this.rootView.
     */
    private void bindBudgetInfo(BudgetOutData data, ViewGroup rootView) {
        View daysLayout = ViewFinder.find(this.rootView, R.id.ll_budget_left_day);
        TextView editBudget = (TextView) ViewFinder.find(this.rootView, R.id.edit_budget);
        TextView spendHistory;
        TextView budgetHistory;
        TextView spend;
        TextView remain;

        // Total and per-category layouts use different ids for the same four labels, so the
        // lookups branch on the budget kind.
        boolean isTotal = isTotalBudget(data.budget);
        if (isTotal) {
            spendHistory = (TextView) rootView.findViewById(R.id.total_history_spend);
            budgetHistory = (TextView) rootView.findViewById(R.id.total_history_budget);
            spend = (TextView) rootView.findViewById(R.id.total_already_spend);
            remain = (TextView) rootView.findViewById((R.id.total_remain_money));
        } else {
            spendHistory = (TextView) rootView.findViewById(R.id.part_history_spend);
            budgetHistory = (TextView) rootView.findViewById(R.id.part_history_budget);
            spend = (TextView) rootView.findViewById(R.id.part_already_spend);
            remain = (TextView) rootView.findViewById(R.id.part_remain_money);
        }

        TextView type = (TextView) ViewFinder.find(this.rootView, R.id.budget_type);
        type.setText(getBudgetTitle(data));

        // Live details such as the days left, the remaining money and the edit button make sense
        // only for the current budget; for an older budget only the historical budget and spent
        // amounts are shown.
        boolean showSpend = data.budget.getBudgetId().equals(currentBudget.getBudgetId());
        daysLayout.setVisibility(showSpend ? View.VISIBLE : View.GONE);
        spend.setVisibility(showSpend ? View.VISIBLE : View.GONE);
        remain.setVisibility(showSpend ? View.VISIBLE : View.GONE);
        editBudget.setVisibility(showSpend ? View.VISIBLE : View.GONE);
        spendHistory.setVisibility(showSpend ? View.GONE : View.VISIBLE);
        budgetHistory.setVisibility(showSpend ? View.GONE : View.VISIBLE);

        // For the current budget, bindRemainText also calls updateRemainDays, so the days label is
        // written twice with the same value.
        if (showSpend) {
            TextView total = (TextView) ViewFinder.find(this.rootView, R.id.total_budget);
            total.setText(moneyFormat.format(data.budget.getBudgetMoney()));
            spend.setText("已花:" + moneyFormat.format(data.spendMoney));
            updateRemainDays();
            bindProgress(data, rootView);
            bindRemainText(data, rootView);
        } else {
            String totalStr = "预算:" + moneyFormat.format(data.budget.getBudgetMoney());
            String spentStr = "已花:" + moneyFormat.format(data.spendMoney);

            budgetHistory.setText(totalStr);
            spendHistory.setText(spentStr);
            bindProgress(data, rootView);
        }
    }

    /**
     * Formats the period as month.day without leading zeros, for example "3.1 ~ 3.31".
     */
    private void showDateRange(Date start, Date end) {
        TextView date = (TextView) ViewFinder.find(this.rootView, R.id.type_title);
        SimpleDateFormat dateFormat = new SimpleDateFormat("M.d", Locale.CHINA);
        date.setText(dateFormat.format(start) + " ~ " + dateFormat.format(end));
    }

    /**
     * Counts whole days from today's midnight to the budget end date and returns that count for
     * bindRemainText. The integer division drops any remainder: an end date three days ahead at
     * midnight gives 3, and an end date later today gives 0.
     */
    private int updateRemainDays() {
        Calendar calendar = Calendar.getInstance();
        Date budgetEndDate = displayedBudget.getEndDate();
        CalendarUtils.clearTime(calendar);
        Date curDate = calendar.getTime();
        TextView text = (TextView) ViewFinder.find(rootView, R.id.remain_day_type);
        text.setText("距结算日");
        int days = (int) ((budgetEndDate.getTime() - curDate.getTime()) / (1000 * 60 * 60 * 24));
        text = (TextView) ViewFinder.find(rootView, R.id.remain_day);
        text.setText(days + "天");
        return days;
    }

    /**
     * Draws progress as spending divided by budget money, so 250 spent of 1000 gives 0.25; remain
     * is the money still left and goes negative once spending passes the budget.
     */
    private void bindProgress(final BudgetOutData data, ViewGroup rootView) {
        final double money = data.budget.getBudgetMoney();
        final double spend = data.spendMoney;
        double remain = money - spend;
        final float progress = (float) (spend / money);

        // The branch follows displayedBudget rather than data.budget; the two match on every path
        // that calls this method.
        if (isTotalBudget(displayedBudget)) {
            BudgetProgressView progressView = (BudgetProgressView) rootView.findViewById(R.id.detail_budget_progress);
            final TextView left = (TextView) rootView.findViewById(R.id.left_exceed);
            final TextView money1 = (TextView) rootView.findViewById(R.id.left_money);

            progressView.setProgress(progress);
            // A negative remainder is labelled as overspending and a zero remainder as remaining;
            // both use white text.
            if (remain < 0) {
                money1.setTextColor(Color.WHITE);
                left.setTextColor(Color.WHITE);
                left.setText("超支");
                money1.setText(moneyFormat.format(remain));
            } else if (remain == 0) {
                money1.setTextColor(Color.WHITE);
                left.setTextColor(Color.WHITE);
                left.setText("剩余");
                money1.setText(moneyFormat.format(remain));
            } else {
                // With money left the labels take the primary text colour, and the colour is set
                // only when it differs from white.
                int defaultColor = ContextCompat.getColor(BudgetDetailActivity.this, R.color.text_primary);
                if (defaultColor != Color.WHITE) {
                    money1.setTextColor(defaultColor);
                    left.setTextColor(defaultColor);
                }
                left.setText("剩余");
                money1.setText(moneyFormat.format(remain));
            }
        } else {
            // Per-category budgets store their bill type ids as a comma-separated list, and the
            // bar colour depends on how many types come back.
            final BudgetProgressHView ratioView = (BudgetProgressHView) rootView.findViewById(R.id.budget_ratio);
            List<String> typeIds = Arrays.asList(data.budget.getBillType().split(","));
            DataManager.getInstance()
                    .getBillTypeDao()
                    .getBillTypes(this, typeIds)
                    .a(JZApp.workerThreadChange())
                    .g(new Action1<List<BillType>>() {
                        @Override
                        public void call(List<BillType> billTypes) {
                            // Several categories share one skin colour; a single category uses its
                            // own stored colour, parsed by parseColorOrDefault.
                            if (billTypes.size() > 1) {
                                ratioView.setDefaultColor(ContextCompat.getColor(BudgetDetailActivity.this.getContext(), R.color.skin_color_detail_budget));
                            } else {
                                ratioView.setDefaultColor(parseColorOrDefault(billTypes.get(0).getColor()));
                            }
                            // The horizontal bar takes spent and budget amounts as separate values
                            // instead of the ratio used by the total view.
                            ratioView.setProgress((float) data.spendMoney, (float) data.budget.getBudgetMoney());
                            ratioView.refresh();
                        }
                    });
        }
    }

    /**
     * Turns a stored colour string into a colour int, adding a leading '#' when missing, so
     * "ff0000" becomes "#ff0000". An empty or unparsable value falls back to black.
     */
    private int parseColorOrDefault(String color) {
        int result = Color.BLACK;
        if (!TextUtils.isEmpty(color)) {
            String newColor = color;
            if (!color.startsWith("#")) {
                newColor = "#" + color;
            }
            try {
                result = Color.parseColor(newColor);
            } catch (Exception e) {
                //ignore color parse error
            }
        }

        return result;
    }

    /**
     * Writes the sentence under the progress bar: the daily allowance while money is left, or the
     * overspent amount once it runs out.
     */
    private void bindRemainText(BudgetOutData data, ViewGroup rootView) {
        TextView remainSpend;
        if (isTotalBudget(data.budget)) {
            remainSpend = (TextView) rootView.findViewById(R.id.total_remain_money);
        } else {
            remainSpend = (TextView) rootView.findViewById(R.id.part_remain_money);
        }
        // Example: a budget of 1000 with 700 spent leaves 300; with 3 days left the allowance is
        // 100.00.
        double remainMoney = data.budget.getBudgetMoney() - data.spendMoney;

        c_2 resource = d_2.a().e();
        int remainSpendColor = resource.b("skin_color_text_third");
        int outBudgetSpendColor = resource.b("skin_color_text_third");

        int remainDay = updateRemainDays();
        String dayPerSpend;
        // Every budget type divides the remainder by the remaining days; when no whole day is
        // left, the full remainder is shown instead of dividing by zero.
        if (data.budget.getType() == 0) {
            dayPerSpend = remainDay != 0 ? moneyFormat.format(remainMoney / remainDay) : moneyFormat.format(remainMoney);
        } else if (1 == data.budget.getType()) {
            dayPerSpend = remainDay != 0 ? moneyFormat.format(remainMoney / remainDay) : moneyFormat.format(remainMoney);
        } else {
            dayPerSpend = remainDay != 0 ? moneyFormat.format(remainMoney / remainDay) : moneyFormat.format(remainMoney);
        }

        if (remainMoney >= 0) {
            // The fixed prefix of this sentence is 15 characters long, so the coloured span starts
            // at 15 and covers exactly the formatted amount.
            SpannableString spendSpannableString = new SpannableString("距离结算日前,您剩余每天还可花" + dayPerSpend + "元哦！");
            ForegroundColorSpan foreColorSpan = new ForegroundColorSpan(remainSpendColor);
            spendSpannableString.setSpan(foreColorSpan, 15, 15 + dayPerSpend.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            remainSpend.setText(spendSpannableString);
        } else {
            // The overspent amount is shown without its sign, and the span starts at 11, the
            // length of this sentence's fixed prefix.
            String outBudgetSpend = moneyFormat.format(Math.abs(remainMoney));
            SpannableString outBudgetSpendStr = new SpannableString("亲爱的小主,您已经超支" + outBudgetSpend + "元哦！");
            ForegroundColorSpan foreColorSpan = new ForegroundColorSpan(outBudgetSpendColor);
            outBudgetSpendStr.setSpan(foreColorSpan, 11, 11 + outBudgetSpend.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            remainSpend.setText(outBudgetSpendStr);
        }
    }

    /**
     * Chooses between two layouts. With zero spending it shows the static summary block for the
     * budget kind and an empty-list view. Otherwise it rebuilds the list headers, binds the
     * summary into the header and loads the matching bills into a new adapter.
     */
    private void bindSpendSection(final BudgetOutData data) {
        // Spending counts as zero only when the sum is exactly 0.0, and that value chooses the
        // empty layout.
        if (data.spendMoney == 0D) {
            if (isTotalBudget(displayedBudget)) {
                ViewFinder.find(this.rootView, R.id.include_total_budget_spend).setVisibility(View.VISIBLE);
                ViewFinder.find(this.rootView, R.id.include_part_budget_spend).setVisibility(View.GONE);
            } else {
                ViewFinder.find(this.rootView, R.id.include_part_budget_spend).setVisibility(View.VISIBLE);
                ViewFinder.find(this.rootView, R.id.include_total_budget_spend).setVisibility(View.GONE);
            }
            // With nothing spent there are no bills to list, so the list is hidden and the summary
            // is bound into the activity root itself.
            ViewFinder.find(this.rootView, R.id.detail_empty_list).setVisibility(View.VISIBLE);
            ViewFinder.find(this.rootView, R.id.spend_list).setVisibility(View.GONE);
            bindBudgetInfo(data, (ViewGroup) this.rootView);
        } else {
            ViewFinder.find(this.rootView, R.id.include_total_budget_spend).setVisibility(View.GONE);
            ViewFinder.find(this.rootView, R.id.include_part_budget_spend).setVisibility(View.GONE);
            ViewFinder.find(this.rootView, R.id.detail_empty_list).setVisibility(View.GONE);
            this.spendListView = (ListView) ViewFinder.find(this.rootView, R.id.spend_list);
            spendListView.setVisibility(View.VISIBLE);
            // Only the header for the current budget kind is inflated; the other may stay null.
            if (isTotalBudget(displayedBudget)) {
                if (totalHeaderView == null) {
                    totalHeaderView = LayoutInflater.from(this).inflate(R.layout.view_total_budget_spend, spendListView, false);
                }
            } else {
                if (partHeaderView == null) {
                    partHeaderView = LayoutInflater.from(this).inflate(R.layout.view_part_budget_spend, spendListView, false);
                }
            }

            if (headerView == null) {
                headerView = LayoutInflater.from(getContext()).inflate(R.layout.view_spend_list_header, spendListView, false);
            }

            // Headers are removed before they are added again, so reloading or stepping through
            // budgets does not stack duplicate headers; a header that was never inflated is null
            // here.
            if (spendListView.getHeaderViewsCount() > 0) {
                spendListView.removeHeaderView(totalHeaderView);
                spendListView.removeHeaderView(partHeaderView);
                spendListView.removeHeaderView(headerView);
            }
            // The summary header goes first and the list caption header after it, which gives the
            // header count used in onItemClick.
            if (isTotalBudget(displayedBudget)) {
                spendListView.addHeaderView(totalHeaderView);
                bindBudgetInfo(data, (ViewGroup) totalHeaderView);
            } else {
                spendListView.addHeaderView(partHeaderView);
                bindBudgetInfo(data, (ViewGroup) partHeaderView);
            }
            spendListView.addHeaderView(headerView);
            // A new adapter per bind drops the bills of the previously displayed budget.
            spendAdapter = new BudgetSpendAdapter(this);
            spendAdapter.setBudgetMode(true);
            spendListView.setAdapter(spendAdapter);

            final Budget budget = data.budget;
            final User user = JZApp.getCurrentUser();
            // Bills are queried over the budget period and bill types for the user's current book;
            // the pie chart and the list get separate copies of the result.
            addSubscription(DataManager.getInstance().getBillDao()
                    .getSpendBills(this, user, budget.getStartDate(), budget.getEndDate(), budget.getBillType(), user.getBooksType().getBooksId())
                    .a(JZApp.workerThreadChange())
                    .b(new Subscriber<List<Bill>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // A failed query leaves the list empty apart from its headers and
                            // tells the user through a toast.
                            logger.d("setDetailSpend failed ->", e);
                            showToast("统计支出数据失败");
                        }


                        @Override
                        public void onNext(List<Bill> bills) {
                            // An empty result leaves the caption, pie and list unchanged.
                            if (bills.size() > 0) {
                                bindSpendTypeTitle(data);
                                FundFormPieView pieView = (FundFormPieView) findViewById(R.id.spend_detail_pie);
                                pieView.setData(new ArrayList<>(bills), true);
                                spendAdapter.setItems(new ArrayList<>(bills), true);
                            }
                        }
                    }));
        }
    }

    /**
     * Sets the caption over the bill list: for a total budget it names the period kind, and for a
     * per-category budget it lists the category names.
     */
    private void bindSpendTypeTitle(final BudgetOutData data) {
        final TextView titleView = (TextView) findViewById(R.id.type_spend_detail);

        if (isTotalBudget(displayedBudget)) {
            titleView.setText(data.budget.getType() == 0 ? "周预算消费明细" :
                    1 == data.budget.getType() ? "月预算消费明细" : "年预算消费明细");
        } else {
            List<String> typeIds = Arrays.asList(data.budget.getBillType().split(","));
            DataManager.getInstance()
                    .getBillTypeDao()
                    .getBillTypes(this, typeIds)
                    .a(JZApp.workerThreadChange())
                    .g(new Action1<List<BillType>>() {
                        @Override
                        public void call(List<BillType> billTypes) {
                            // Joins category names with commas and stops at the fourth name. Five
                            // or more names such as A,B,C,D,E end with a trailing comma, which
                            // becomes an "etc." mark, giving A,B,C,D followed by "等". Exactly four
                            // names have no trailing comma, so the last comma becomes "and",
                            // giving A,B,C和D. Three or fewer names stay a plain comma list.
                            StringBuilder typeSb = new StringBuilder();
                            for (int i = 0; i < billTypes.size(); i++) {
                                typeSb.append(billTypes.get(i).getName());
                                if (i < billTypes.size() - 1) {
                                    typeSb.append(",");
                                }

                                if (i == 3) {
                                    if (typeSb.charAt(typeSb.length() - 1) == ',') {
                                        int commaIndex = typeSb.lastIndexOf(",");
                                        typeSb.replace(commaIndex, commaIndex + 1, "等");
                                    } else {
                                        int commaIndex = typeSb.lastIndexOf(",");
                                        typeSb.replace(commaIndex, commaIndex + 1, "和");
                                    }
                                    break;
                                }
                            }

                            String text = "预算分类:" + typeSb.toString();
                            titleView.setText(text);
                        }
                    });
        }
    }


    /**
     * Both arrows move displayedBudget one step, shift the neighbours and then reload spending and
     * arrow states. Stepping back from index 0 makes currentBudget the next budget and
     * budgetList[1] the previous one. Stepping forward from index 2 shows budgetList[0] with
     * currentBudget as the next budget.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_budget_before: {
                if (previousBudget != null) {
                    budgetIndex++;
                    nextBudget = displayedBudget;
                    displayedBudget = previousBudget;
                    // After the index is raised, budgetList at the new index is the budget older
                    // than the one now displayed; past the end of the list there is none.
                    previousBudget = budgetIndex < budgetList.size() ? budgetList.get(budgetIndex) : null;
                    showDateRange(displayedBudget.getStartDate(), displayedBudget.getEndDate());
                    loadBudgetSpend(displayedBudget);
                    updateArrowStates();
                }
                break;
            }
            case R.id.iv_budget_after: {
                if (nextBudget != null) {
                    budgetIndex--;
                    previousBudget = displayedBudget;
                    displayedBudget = nextBudget;
                    // The newer neighbour of budgetList[budgetIndex - 1] is budgetList[budgetIndex
                    // - 2]; at index 1 it is currentBudget, and at index 0 there is no newer
                    // budget.
                    if (budgetIndex > 1) {
                        nextBudget = budgetList.get(budgetIndex - 2);
                    } else if (budgetIndex == 1) {
                        nextBudget = currentBudget;
                    } else {
                        nextBudget = null;
                    }
                    showDateRange(displayedBudget.getStartDate(), displayedBudget.getEndDate());
                    loadBudgetSpend(displayedBudget);
                    updateArrowStates();
                }
                break;
            }
            case R.id.edit_budget: {
                // Editing always targets the displayed budget; the edit button is visible only
                // while that is currentBudget.
                Intent intent = AddBudgetActivity.newIntent(this, displayedBudget.getBudgetId());
                startActivity(intent);
                break;
            }

        }
    }

    /**
     * Fetches the budgets older than displayedBudget with the same type, and for per-category
     * budgets the same bill types. It replaces budgetList and sets previousBudget to the first
     * entry. It is called only from loadBudget, where displayedBudget is currentBudget, so
     * budgetList starts just before the current budget.
     */
    private void loadAdjacentBudgets() {
        boolean isTotalBudget = isTotalBudget(displayedBudget);
        BudgetDao budgetDao = DataManager.getInstance().getBudgetDao();
        User user = JZApp.getCurrentUser();

        if (isTotalBudget) {
            addSubscription(budgetDao.getHistoryTotalBudgets(this, user, displayedBudget.getStartDate(), displayedBudget.getType())
                    .a(JZApp.workerThreadChange())
                    .b(new Action1<List<Budget>>() {
                        @Override
                        public void call(List<Budget> budgets) {
                            // The list is cleared before refilling, so a reload after an event
                            // does not mix older results with new ones.
                            if (budgetList.size() > 0) {
                                budgetList.clear();
                            }
                            budgetList.addAll(budgets);
                            previousBudget = budgets.size() > 0 ? budgets.get(0) : null;
                            updateArrowStates();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            logger.d("loadLatestTotalBudget failed ->", throwable);
                        }
                    }));
        } else {
            addSubscription(budgetDao.getHistoryPartBudgets(this, user, displayedBudget.getType(), displayedBudget.getStartDate(), displayedBudget.getBillType())
                    .a(JZApp.workerThreadChange())
                    .b(new Action1<List<Budget>>() {
                        @Override
                        public void call(List<Budget> budgets) {
                            if (budgetList.size() > 0) {
                                budgetList.clear();
                            }
                            budgetList.addAll(budgets);
                            previousBudget = budgets.size() > 0 ? budgets.get(0) : null;
                            updateArrowStates();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            logger.d("loadLatestPartBudget failed ->", throwable);
                        }
                    }));
        }

    }

    /**
     * A budget counts as total when its bill type equals TYPE_ALL; every layout and query choice
     * in this screen depends on this test.
     */
    private boolean isTotalBudget(Budget budget) {
        return budget.getBillType().equals(TYPE_ALL);
    }

    /**
     * Greys out and disables an arrow when no budget lies in that direction, so onClick is reached
     * only when a neighbour exists.
     */
    private void updateArrowStates() {
        c_2 resource = d_2.a().e();
        int normalColor = resource.b("skin_color_text_third");
        int disabledColor = resource.b("skin_color_text_second");

        JZImageView left = (JZImageView) ViewFinder.find(this.rootView, R.id.iv_budget_before);
        JZImageView right = (JZImageView) ViewFinder.find(this.rootView, R.id.iv_budget_after);

        left.setImageColor(previousBudget == null ? disabledColor : normalColor);
        right.setImageColor(nextBudget == null ? disabledColor : normalColor);

        left.setClickable(previousBudget != null);
        right.setClickable(nextBudget != null);
    }

    /**
     * Reloads only the spending for a budget picked with the arrows, then rebinds the spend
     * section; budgetList and the arrow state are left as they are.
     */
    private void loadBudgetSpend(final Budget budget) {
        final User user = JZApp.getCurrentUser();
        // Spending is summed for a books type built from the user's current books id.
        final BooksType booksType = new BooksType(user.getBooksType().getBooksId());
        addSubscription(Observable.just(budget)
                .n(new Func1<Budget, Observable<BudgetOutData>>() {
                    @Override
                    public Observable<BudgetOutData> call(Budget budget) {
                        return fetchSpend(budget);
                    }

                    public Observable<BudgetOutData> fetchSpend(final Budget budget1) {
                        return Observable.create(new Observable.OnSubscribe<BudgetOutData>() {
                            @Override
                            public void call(Subscriber<? super BudgetOutData> subscriber) {
                                final AtomicReference<Double> money = new AtomicReference<>();
                                subscriber.add(DataManager.getInstance().getBillDao()
                                        .getSpendMoney(BudgetDetailActivity.this, user, booksType
                                                , budget1.getStartDate(), budget1.getEndDate(), budget1.getBillType())
                                        .g(new Action1<Double>() {
                                            @Override
                                            public void call(Double spend) {
                                                money.set(spend);
                                            }
                                        }));
                                // Like fetchSpend in loadBudget, the pair is emitted right after
                                // the spending callback is registered.
                                subscriber.onNext(new BudgetOutData(budget1, money.get()));
                                subscriber.onCompleted();
                            }
                        });
                    }
                })
                .a(JZApp.workerThreadChange())
                .b(new Action1<BudgetOutData>() {
                    @Override
                    public void call(BudgetOutData budgetOutData) {
                        bindSpendSection(budgetOutData);
                    }

                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        logger.d("loadBudgetSpendData failed ->", throwable);
                    }
                }));
    }
}
