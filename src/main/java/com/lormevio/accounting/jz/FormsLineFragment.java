/*
 * Builds a line-chart report page from a statistics cycle and date range passed in as arguments or
 * through refreshData. loadData turns those values into a query window and starts three
 * ReportQueryDao queries as RxJava Singles: a summary, per-period bill items turned into curve
 * points, and category items. The three results are zipped into one LineData, and the subscriber
 * either shows the empty state or fills the curve view, the three total labels and the category
 * list. Tab clicks change cycleType or recordType and reload while keeping the chosen cycle;
 * creation, init and refreshData reload and reapply a default cycle. The range fields are shared
 * mutable state, read both by loading and by the list item click.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import io.reactivex.Single;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.LineFormAdapter;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.data.BillItem;
import com.lormevio.accounting.data.CategoryStats;
import com.lormevio.accounting.data.ChartItem;
import com.lormevio.accounting.data.IconChartItem;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.ReportQueryDao;
import com.lormevio.accounting.ui.FormCurveView;
import com.lormevio.accounting.ui.FormCurveView.ChartPoint;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.CurveDataBuilder;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Logger2;
import com.g.a.SkinManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 折线图
 */
public class FormsLineFragment extends BaseFragment implements View.OnClickListener, FormsFragment.ChartHost {

    private Logger2 logger = new Logger2();
    /**
     * 0 when the outgoing tab is selected and 1 for the incoming tab; loadData inverts this value
     * before querying categories.
     */
    private int recordType = 0;
    /**
     * Start of the window for statistics cycles other than 0, 1 and 3; when it is null loadData
     * uses the current time.
     */
    private Date chargeDate;
    /**
     * Chooses the window in loadData: 1 is the year of rangeStart, 0 is its month, 3 is rangeStart
     * to rangeEnd, and any other value runs from chargeDate to now.
     */
    private int statisticsCycle;
    /**
     * Null when the argument was -1 or refreshData passed null; hasDateRange then blocks loading.
     */
    private Date rangeStart;
    private Date rangeEnd;

    //0:日 1:周 2:月
    private int cycleType = 0;

    private LineFormAdapter adapter;
    private View rootView;

    /**
     * Dates travel as epoch milliseconds, with -1 marking an absent range end, which readArguments
     * maps back to a null field.
     */
    public static FormsLineFragment newInstance(@NonNull Date chargeStart, @Nullable Date rangeStart, @Nullable Date rangeEnd, int statisticsCycle) {
        FormsLineFragment fragment = new FormsLineFragment();
        Bundle paramBundle = new Bundle();
        paramBundle.putInt("PARAM_STATISTICS_CYCLE", statisticsCycle);
        paramBundle.putLong("PARAM_CHARGE_START", chargeStart.getTime());
        paramBundle.putLong("PARAM_DATE_RANGE_START", rangeStart == null ? -1 : rangeStart.getTime());
        paramBundle.putLong("PARAM_DATE_RANGE_END", rangeEnd == null ? -1 : rangeEnd.getTime());
        fragment.setArguments(paramBundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Arguments must be read before loading, since hasDateRange and loadData depend on
        // statisticsCycle and the range fields.
        readArguments();
        // The layout must be inflated before initViews, because every view lookup below goes
        // through rootView.
        rootView = inflater.inflate(R.layout.fragment_forms_line, container, false);
        initViews();
        showLoading();
        // Without a usable range nothing is queried, and the loading indicator stays visible until
        // a later load finishes.
        if (hasDateRange()) {
            loadData(true);
        }
        return rootView;
    }

    /**
     * Repeats the range check and the load each time the base class calls init, and also passes
     * true so the default cycle is chosen again.
     */
    @Override
    protected void init() {
        super.init();
        if (hasDateRange()) {
            loadData(true);
        }
    }

    /**
     * Cycle 3 needs both ends because loadData uses them directly, while the other cycles only
     * require rangeStart.
     */
    private boolean hasDateRange() {
        if (statisticsCycle == 3) {
            if (rangeStart == null || rangeEnd == null) {
                return false;
            }
        } else {
            if (rangeStart == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Guarded because rootView stays null until onCreateView has inflated it.
     */
    private void showLoading() {
        if (rootView != null)
            ViewCache.findCachedView(rootView, R.id.form_line_loading).setVisibility(View.VISIBLE);
    }

    /**
     * Also runs from the subscription callbacks, so the null guard keeps a late result from
     * touching a missing view.
     */
    private void hideLoading() {
        if (rootView != null)
            ViewCache.findCachedView(rootView, R.id.form_line_loading).setVisibility(View.GONE);
    }

    /**
     * Without a bundle the fields keep their current values. A missing cycle reads as 0 through
     * getInt's default, and a missing charge start becomes Date(-1), not null.
     */
    private void readArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            long chargeStart = bundle.getLong("PARAM_CHARGE_START", -1);
            long rangeStart = bundle.getLong("PARAM_DATE_RANGE_START", -1);
            long rangeEnd = bundle.getLong("PARAM_DATE_RANGE_END", -1);
            int type = bundle.getInt("PARAM_STATISTICS_CYCLE");
            this.chargeDate = new Date(chargeStart);
            this.statisticsCycle = type;
            // The range fields are assigned only for real values, so a -1 leaves any value already
            // in the field untouched.
            if (rangeStart != -1) {
                this.rangeStart = new Date(rangeStart);
            }
            if (rangeEnd != -1) {
                this.rangeEnd = new Date(rangeEnd);
            }
        }
    }

    /**
     * Wires the list and its headers, the curve view and every tab click; this must run before any
     * load, since loadData's callbacks use the adapter created here.
     */
    private void initViews() {
        final ListView listView = (ListView) ViewCache.findCachedView(rootView, R.id.form_list);
        View headerPrompt = ViewCache.findCachedView(rootView, R.id.form_line_header1);
        View headerCurve = ViewCache.findCachedView(rootView, R.id.form_line_header2);
        View headerTitle = ViewCache.findCachedView(rootView, R.id.form_line_header3);


        // The curve header is declared inside the layout, and a view may have only one parent, so
        // it is detached before the list adopts it.
        if (headerCurve.getParent() != null) {
            ((ViewGroup) headerCurve.getParent()).removeView(headerCurve);
        }

        // List headers need AbsListView.LayoutParams; the curve row is fixed at 80dp and fills the
        // width.
        headerCurve.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , AppUtils.dpToPx(getContext(), 80.0F)));

        // Header order on screen is curve, prompt, then title, and the click handler below
        // subtracts this header count.
        listView.addHeaderView(headerCurve);
        listView.addHeaderView(AppUtils.wrapInListLayout(headerPrompt));
        listView.addHeaderView(AppUtils.wrapInListLayout(headerTitle));
        adapter = new LineFormAdapter(getContext());
        listView.setAdapter(adapter);

        FormCurveView formCurve = (FormCurveView) ViewCache.findCachedView(rootView, R.id.form_curve);
        // Selecting a point only records an analytics event; the page state does not change.
        formCurve.setListener(new FormCurveView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(FormCurveView.ChartPoint chartPoint) {
                EventTracker.trackEvent(JZApp.getAppContext(), "form_curve_move", "报表-折线图-挪动结余线");
            }
        });

        ViewCache.findCachedView(rootView, R.id.cycle_day).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.cycle_week).setOnClickListener(this);

        ViewCache.findCachedView(rootView, R.id.cycle_month).setOnClickListener(this);

        ViewCache.findCachedView(rootView, R.id.recordType_out).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.recordType_in).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.axis_help).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.btn_pie_type).setOnClickListener(this);


        //点击条形图中的单个项，查看具体细节
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions include the header rows. With three headers, position 3 maps to
                // adapter item 0 and a header tap gives a negative index.
                position = position - listView.getHeaderViewsCount();
                // Taps on headers or on rows past the adapter's items are ignored.
                if (position < 0 || position >= adapter.getCount()) {
                    return;
                }
                EventTracker.trackEvent(getContext(), "forms_bar_chart", "折线图-类别条形图");

                // loadData fills the adapter only with IconChartItem values, which makes this cast
                // hold.
                IconChartItem item = (IconChartItem) adapter.getItems().get(position);
                String label;
                User user = JZApp.getCurrentUser();
                // Shared books pass the item's label to the detail screen, while personal books
                // pass its name.
                if (user.getUserExtra().isShareBook()) {
                    label = item.getLabel();
                } else {
                    label = item.getName();
                }


                // The detail screen gets the fragment's current cycle, range and record type, so
                // it reflects the latest refreshData values.
                Intent intent = FormCurveItemActivity.newIntent(FormsLineFragment.this.getContext()
                        , statisticsCycle, rangeStart, rangeEnd, label, item.getTitle()
                        , item.getColor(), recordType);
                startActivity(intent);


            }
        });
    }

    @Override
    public void onClick(View v) {
        // Every tab click updates state first and then reloads with false, so the cycle the user
        // picked is kept rather than replaced by a default.
        switch (v.getId()) {
            case R.id.recordType_out:
                selectRecordType(0);
                loadData(false);
                break;
            case R.id.recordType_in:
                selectRecordType(1);
                loadData(false);
                break;
            case R.id.cycle_day:
                EventTracker.trackEvent(getContext(), "forms_line_day", "折线图-日");
                selectCycle(0);
                loadData(false);
                break;
            case R.id.cycle_week:
                EventTracker.trackEvent(getContext(), "forms_line_week", "折线图-周");
                selectCycle(1);
                loadData(false);
                break;
            case R.id.cycle_month:
                EventTracker.trackEvent(getContext(), "forms_line_month", "折线图-月");
                selectCycle(2);
                loadData(false);
                break;
            case R.id.axis_help:
                // The help button is shown only for the week cycle, and this guard ignores clicks
                // in any other state.
                if (cycleType != 1) {
                    logger.d("onClick help with illegal state!");
                    //only in week type , the axis help could be visible
                    return;
                }

                View helpMsg = ViewCache.findCachedView(rootView, R.id.axis_help_msg);
                if (helpMsg.getVisibility() != View.VISIBLE) {
                    helpMsg.setVisibility(View.VISIBLE);
                } else {
                    helpMsg.setVisibility(View.GONE);
                }
                break;
            case R.id.btn_pie_type:
                // The parent must be a FormsFragment or this cast throws; when the fragment is not
                // nested, getParentFragment returns null and the click does nothing.
                FormsFragment parent = (FormsFragment) getParentFragment();
                if (parent != null) {
                    parent.showChart(true);
                }
                break;

        }
    }

    /**
     * Highlights the chosen cycle tab, moves the indicator under it and shows the axis help only
     * for weeks. It also sets cycleType, which later loads reuse.
     */
    private void selectCycle(final int type) {
        cycleType = type;
        final TextView[] cycleViews = new TextView[]{(TextView)
                ViewCache.findCachedView(rootView, R.id.cycle_day)
                , (TextView) ViewCache.findCachedView(rootView, R.id.cycle_week)
                , (TextView) ViewCache.findCachedView(rootView, R.id.cycle_month)};

        com.g.a.SkinResources skinResources = SkinManager.getInstance().getResources();
        int activeColor = skinResources.getColor("skin_color_text_third");
        int normalColor = skinResources.getColor("skin_color_text_second");
        for (int i = 0; i < cycleViews.length; i++) {
            cycleViews[i].setTextColor(i == type ? activeColor : normalColor);
        }

        final View indicator = ViewCache.findCachedView(rootView, R.id.cycle_indicator);
        // Posted so the tab width is read after layout, since before measurement getWidth returns
        // 0.
        indicator.post(new Runnable() {
            @Override
            public void run() {
                // The tabs are taken as equal width. With 120px tabs, type 2 moves the indicator
                // 240px.
                int width = cycleViews[0].getWidth();
                int startX = width * type;
                indicator.setTranslationX(startX);
            }
        });

        if (type == 1) {
            ViewCache.findCachedView(rootView, R.id.axis_help).setVisibility(View.VISIBLE);
        } else {
            // The help message is hidden along with its button so it cannot stay open after
            // leaving the week cycle.
            ViewCache.findCachedView(rootView, R.id.axis_help).setVisibility(View.GONE);
            ViewCache.findCachedView(rootView, R.id.axis_help_msg).setVisibility(View.GONE);
        }
    }

    /**
     * Same highlight and indicator logic as selectCycle, for the two record type tabs; it only
     * updates recordType and does not trigger a load.
     */
    private void selectRecordType(final int type) {
        this.recordType = type;

        final TextView[] typeViews = {(TextView)
                ViewCache.findCachedView(rootView, R.id.recordType_out)
                , (TextView) ViewCache.findCachedView(rootView, R.id.recordType_in)
        };

        com.g.a.SkinResources skinResources = SkinManager.getInstance().getResources();
        int activeColor = skinResources.getColor("skin_color_text_third");
        int normalColor = skinResources.getColor("skin_color_text_second");
        for (int i = 0; i < typeViews.length; i++) {
            typeViews[i].setTextColor(i == type ? activeColor : normalColor);
        }

        final View indicator = ViewCache.findCachedView(rootView, R.id.recordType_indicator);
        indicator.post(new Runnable() {
            @Override
            public void run() {
                int width = typeViews[0].getWidth();
                int startX = width * type;
                indicator.setTranslationX(startX);
            }
        });
    }

    /**
     * Stores the new window; it loads only while the fragment is added, so a detached fragment
     * just keeps the values.
     */
    @Override
    public void refreshData(Date chargeDate, Date rangeStart, Date rangeEnd, int statisticsCycle) {
        this.statisticsCycle = statisticsCycle;
        this.chargeDate = chargeDate;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        if (isAdded()) {
            loadData(true);
        }
    }

    /**
     * When true, the cycle is reset to the default for statisticsCycle; when false, the current
     * cycleType is used.
     */
    private void loadData(final boolean switchDefault) {
        // Skipped while the fragment is leaving its activity, since the context and views below
        // would not be usable.
        if (getActivity() == null || isDetached() || isRemoving()) {
            //do not load if fragment is going to detached
            return;
        }

        Context appContext = getActivity().getApplicationContext();
        final int currentCycle = cycleType;
        int type;
        final int selectedCycle;
        final Date defaultStart;
        final Date defaultEnd;
        // Year window: January 1 00:00:01 to December 31 00:00:01 of rangeStart's year.
        // Milliseconds carry over from rangeStart because Calendar.set leaves them.
        if (statisticsCycle == 1) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(rangeStart);
            int year = calendar.get(Calendar.YEAR);
            calendar.set(year, Calendar.JANUARY, 1, 0, 0, 1);
            defaultStart = calendar.getTime();
            // Adding one year and then subtracting one day lands on the last day of the starting
            // year.
            calendar.add(Calendar.YEAR, 1);
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            defaultEnd = calendar.getTime();
            // The default curve cycle for a year window is 2; type 2 is also passed to the
            // category query.
            selectedCycle = switchDefault ? 2 : currentCycle;
            type = 2;

        } else if (statisticsCycle == 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(rangeStart);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            // Month window: the 1st at 00:00:01 to the month's last day. For a 30-day month,
            // adding one month reaches the next 1st, and minus one day gives the 30th.
            calendar.set(year, month, 1, 0, 0, 1);
            defaultStart = calendar.getTime();
            calendar.add(Calendar.MONTH, 1);
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            defaultEnd = calendar.getTime();
            // The default cycle for a month window is 1, and the category type is 1.
            selectedCycle = switchDefault ? 1 : currentCycle;
            type = 1;

        } else if (statisticsCycle == 3) {
            defaultStart = rangeStart;
            defaultEnd = rangeEnd;
            // For a custom range, the default cycle is whatever CurveDataBuilder.daysBetween
            // returns for the two ends.
            selectedCycle = switchDefault ? CurveDataBuilder.daysBetween(defaultStart, defaultEnd) : currentCycle;
            type = 4;
        } else {

            // Any other cycle runs from chargeDate, or from now when it is null, up to the current
            // time.
            if (chargeDate == null) {
                defaultStart = new Date();
            } else {
                defaultStart = chargeDate;
            }

            defaultEnd = new Date();
            selectedCycle = switchDefault ? CurveDataBuilder.daysBetween(defaultStart, defaultEnd) : currentCycle;
            type = 3;
        }

        // The tab UI is updated only when the chosen default differs from the tab already
        // selected.
        if (switchDefault && selectedCycle != cycleType) {
            selectCycle(selectedCycle);
        }

        ReportQueryDao queryDao = DaoManager2.getInstance().getReportQueryDao();
        Single<List<BillItem>> dataSingle;
        // The same cycle value drives the bill query, the curve building and the curve view's
        // setData, so all three stay in step.
        final int cycle = selectedCycle;
        User user = JZApp.getCurrentUser();
        boolean isShareBook = user.getUserExtra().isShareBook();
        String booksId = user.getUserExtra().getAccountBook().getBooksId();

        // Shared books are queried by book id only, while personal books also filter by the
        // current user's id.
        if (isShareBook) {
            dataSingle = queryDao.queryDetailsByDate(appContext, cycle, booksId, defaultStart, defaultEnd, null);
        } else {
            dataSingle = queryDao.queryDetails(appContext, cycle, user.getUserId(), booksId, defaultStart, defaultEnd, null);
        }


        final Date startCopy = defaultStart;
        final Date endCopy = defaultEnd;
        // Gaps in the returned bill items are filled first, and the completed list is then turned
        // into curve points over the window.
        Single<List<ChartPoint>> chartPoints = dataSingle.map(new Function<List<BillItem>, List<BillItem>>() {
            @Override
            public List<BillItem> apply(List<BillItem> billItems) throws Exception {
                return CurveDataBuilder.fillMissingDates(cycle, billItems);
            }
        }).map(new Function<List<BillItem>, List<ChartPoint>>() {
            @Override
            public List<ChartPoint> apply(List<BillItem> billItems) throws Exception {
                return CurveDataBuilder.buildCurvePoints(cycle, billItems, startCopy, endCopy);
            }
        });


        // Both summary and category queries take Calendar bounds built from the same window as the
        // curve.
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(defaultStart);
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(defaultEnd);
        //summary
        Single<CategoryStats> incomeExpenseSingle;
        if (isShareBook) {
            incomeExpenseSingle = queryDao.loadCalendarSummaryByKey(appContext, startCalendar, 4
                    , booksId, endCalendar, false);
        } else {
            incomeExpenseSingle = queryDao.loadCalendarSummary(appContext, startCalendar, 4
                    , user.getUserId(), booksId, endCalendar, false);
        }

        Single<LineData> incomeExpenseData = incomeExpenseSingle.map(new Function<CategoryStats, LineData>() {
            @Override
            public LineData apply(CategoryStats summary) throws Exception {
                // A summary with total and average both zero counts as no data; both values then
                // become -1, which the subscriber treats as the empty state.
                boolean hasData = !(summary.total == 0 && summary.average == 0);
                double income = hasData ? summary.total : -1;
                double expense = hasData ? summary.average : -1;
                // The day count includes both ends, so a window that starts and ends on the same
                // day gives 1.
                int dayCount = Math.abs(DateUtils.absDaysBetweenUnTruncated(startCopy, endCopy)) + 1;
                LineData lineData = new LineData();
                lineData.income = income;
                lineData.expense = expense;
                lineData.dayCount = dayCount;
                return lineData;
            }
        });

        //category data
        Single<List<IconChartItem>> categoryItems;

        // Tab 0 (outgoing) queries record type 1, and tab 1 (incoming) queries record type 0.
        final int queryRecordType = recordType == 1 ? 0 : 1;
        if (isShareBook) {
            categoryItems = queryDao.loadCalendarEntries(getContext(), startCalendar, type, queryRecordType
                    , booksId, endCalendar);
        } else {
            categoryItems = queryDao.loadCalendarEntriesByCode(getContext().getApplicationContext(), startCalendar
                    , type, user.getUserId(), queryRecordType, booksId, endCalendar);
        }

        categoryItems = categoryItems.map(new Function<List<IconChartItem>, List<IconChartItem>>() {
            @Override
            public List<IconChartItem> apply(List<IconChartItem> items) throws Exception {
                // Sorting and then reversing puts items in descending natural order, so the first
                // item holds the largest value.
                Collections.sort(items);
                Collections.reverse(items);
                if (items.size() > 0) {
                    double max = items.get(0).getValue();
                    for (IconChartItem item : items) {
                        // Each ratio is relative to the largest value: values 200 and 50 give 1.0
                        // and 0.25.
                        item.setExtraRatio((float) (item.getValue() / max));
                    }
                }
                return items;
            }
        });

        // The zip emits only after all three queries succeed. An error in any of them goes to the
        // error consumer, and the views keep their previous content.
        Single<LineData> lineDataSingle = incomeExpenseData
                .zipWith(chartPoints, new BiFunction<LineData, List<ChartPoint>, LineData>() {
                    @Override
                    public LineData apply(LineData lineData, List<ChartPoint> chartPoints) {
                        lineData.curvePoints = chartPoints;
                        return lineData;
                    }
                }).zipWith(categoryItems, new BiFunction<LineData, List<IconChartItem>, LineData>() {
                    @Override
                    public LineData apply(LineData lineData, List<IconChartItem> chartPoints) {
                        lineData.categoryItems = chartPoints;
                        return lineData;
                    }
                });

        // The subscription is registered through addDisposable, and its callbacks update the views
        // directly.
        addDisposable(lineDataSingle.compose(JZApp.<LineData>workerSThreadChange()).subscribe(new Consumer<LineData>() {
                    @Override
                    public void accept(LineData lineData) throws Exception {
                        // Income and expense are both -1 only together, because the summary
                        // mapping derives them from one flag.
                        if (lineData.income == -1 && lineData.expense == -1) {
                            ViewCache.findCachedView(rootView, R.id.empty_form).setVisibility(View.VISIBLE);
                            ViewCache.findCachedView(rootView, R.id.form_list).setVisibility(View.GONE);
                            hideLoading();
                        } else {
                            ViewCache.findCachedView(rootView, R.id.empty_form).setVisibility(View.GONE);
                            ViewCache.findCachedView(rootView, R.id.form_list).setVisibility(View.VISIBLE);
                            // An empty category list clears the adapter and shows its own
                            // placeholder, while totals and the curve are still drawn.
                            if (lineData.categoryItems == null || lineData.categoryItems.size() <= 0) {
                                adapter.clearItems();
                                ViewCache.findCachedView(rootView, R.id.empty_list).setVisibility(View.VISIBLE);
                            } else {
                                ViewCache.findCachedView(rootView, R.id.empty_list).setVisibility(View.GONE);
                                List<ChartItem> itemDatas = new ArrayList<>(lineData.categoryItems);
                                adapter.addItems(itemDatas, false);
                            }
                            showTotals(lineData.income, lineData.expense, lineData.dayCount);

                            FormCurveView formCurve = (FormCurveView) ViewCache.findCachedView(rootView, R.id.form_curve);
                            formCurve.setData(lineData.curvePoints, cycle);
                            hideLoading();
                        }
                    }
                }
                , new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Failures only hide the loading indicator, so whatever was shown before
                        // stays on screen.
                        logger.d("loadLineFragmentData failed!", throwable);
                        hideLoading();
                    }
                }));
    }

    /**
     * A skin color of -1 is treated as missing; income and expense fall back to app resources, but
     * the balance label is updated only when the primary text color exists.
     */
    private void showTotals(double income, double expense, int dayCount) {
        TextView inView = (TextView) ViewCache.findCachedView(rootView, R.id.total_in);
        TextView outView = (TextView) ViewCache.findCachedView(rootView, R.id.total_out);
        TextView leftView = (TextView) ViewCache.findCachedView(rootView, R.id.total_left);
        com.g.a.SkinResources res = SkinManager.getInstance().getResources();
        int white = res.getColor("skin_color_text_primary");

        int defIncome = res.getColor("skin_color_form_curve_view_in_color");
        int defOutcome = res.getColor("skin_color_form_curve_view_out_color");
        defIncome = defIncome == -1 ? ContextCompat.getColor(getContext(), R.color.skin_color_form_curve_view_in_color) : defIncome;
        defOutcome = defOutcome == -1 ? ContextCompat.getColor(getContext(), R.color.skin_color_form_curve_view_out_color) : defOutcome;
        inView.setText(buildTotalText("期间收入（元）", income, defIncome));
        outView.setText(buildTotalText("期间支出（元）", expense, defOutcome));
        if (white != -1) {
            // Balance is income minus expense; for example, 500 in and 320 out shows 180.
            leftView.setText(buildTotalText("期间结余（元）", income - expense, white));
        }
    }

    /**
     * The formatted amount comes first, in 20dip and the given color, and the title follows
     * unstyled on the next line.
     */
    private CharSequence buildTotalText(String title, double money, int color) {
        String moneyStr = AppUtils.formatMoneyWithSeparator(money);
        SpannableString span = new SpannableString(moneyStr + "\n" + title);
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(20, true);
        span.setSpan(sizeSpan, 0, moneyStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new ForegroundColorSpan(color), 0, moneyStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /**
     * Result holder filled step by step: the summary mapping sets the totals, then each zip step
     * adds curve points and category items.
     */
    static class LineData {
        /**
         * Set to -1, together with expense, when the summary had no data.
         */
        double income;
        double expense;
        int dayCount;
        List<ChartPoint> curvePoints;
        List<IconChartItem> categoryItems;
    }
}
