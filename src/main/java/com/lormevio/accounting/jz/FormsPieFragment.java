/*
 * Shows a pie chart and a ranked list of income, expense or balance amounts for one statistics
 * period, and lets the user switch the record type and group by category or by member. The period
 * fields come from the arguments written by newInstance, or from refreshData. loadStatistics reads
 * them together with recordType and statisticsType and picks either the shared-book or the
 * per-user queries on the report DAO. It then routes the results into showFormList,
 * showMemberList, updateTotalText and showTotals. Tapping a row opens FormBillFlowActivity for
 * that category or member over the same period.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundStatisticsAdapter;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.data.CategoryStats;
import com.lormevio.accounting.data.ChartItem;
import com.lormevio.accounting.data.IconChartItem;
import com.lormevio.accounting.data.TextChartItem;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.ReportQueryDao;
import com.lormevio.accounting.ui.FormPieView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.ToastCompat;
import com.g.a.SkinResources;
import com.g.a.SkinManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 饼图报表fragment
 */
public class FormsPieFragment extends BaseFragment implements View.OnClickListener, FormsFragment.ChartHost {

    /**
     * Chooses which amounts are queried and shown. It is set only through updateRecordTypeTabs,
     * and loadStatistics copies it into a final local, so callbacks keep the value from when their
     * query started.
     */
    private int recordType = 0;//0支出，1收入，2结余

    private Logger2 logger = new Logger2();

    private Date chargeStartDate;
    /**
     * A null range date means the argument held the -1 sentinel; hasDateRange decides whether the
     * non-null ones are enough for the current cycle.
     */
    private Date rangeStartDate;
    private Date rangeEndDate;
    /**
     * loadStatistics treats 0 as month, 1 as year, 3 as a custom range and any other value as all
     * time.
     */
    private int statisticsCycle;

    //统计方式 类别/成员
    private int statisticsType = 0;

    private PopupWindow popupWindow;

    private View rootView;

    /**
     * Created once in setupListView and refilled with addItems(..., false) each time a query
     * result arrives.
     */
    private FundStatisticsAdapter formAdapter;
    private View placeholderView;

    /**
     * Each Date is stored as epoch millis, with -1 standing for a missing start or end;
     * readArguments reverses this. chargeStart must be non-null because getTime is called on it
     * directly. Example: passing a null endDate stores -1, so rangeEndDate stays null and a custom
     * cycle (3) will not load.
     */
    public static FormsPieFragment newInstance(@NonNull Date chargeStart, @Nullable Date startDate, @Nullable Date endDate,
                                               int category) {
        FormsPieFragment pieFragment = new FormsPieFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("PARAM_STATISTICS_CYCLE", category);
        bundle.putLong("PARAM_CHARGE_START", chargeStart.getTime());
        bundle.putLong("PARAM_DATE_RANGE_START", startDate == null ? -1 : startDate.getTime());
        bundle.putLong("PARAM_DATE_RANGE_END", endDate == null ? -1 : endDate.getTime());
        pieFragment.setArguments(bundle);
        return pieFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The order matters here: arguments must be read before hasDateRange runs, and the adapter
        // must exist before any result arrives. Shared books start with member grouping (1). When
        // the dates are incomplete, no query starts and the loading view stays visible.
        rootView = inflater.inflate(R.layout.fragment_forms_pie, container, false);
        readArguments();
        setupListView();
        statisticsType = JZApp.getCurrentUser().getUserExtra().isShareBook() ? 1 : 0;
        showLoading();
        if (hasDateRange()) {
            loadStatistics();
        }
        return rootView;
    }

    /**
     * A custom range needs both ends. Every other cycle, including all time, needs only a start
     * date for this check.
     */
    private boolean hasDateRange() {
        boolean result;
        // 3：自定义时间段，需要起止日期
        if (statisticsCycle == 3) {
            result = rangeStartDate != null && rangeEndDate != null;
        } else {
            result = rangeStartDate != null;
        }
        return result;
    }

    private void showLoading() {
        // The null check covers calls made before onCreateView has assigned rootView.
        if (rootView != null) {
            ViewCache.findCachedView(rootView, R.id.form_pie_loading).setVisibility(View.VISIBLE);
        }
    }

    private void hideLoading() {
        if (rootView != null) {
            ViewCache.findCachedView(rootView, R.id.form_pie_loading).setVisibility(View.GONE);
        }
    }

    private void readArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The -1 defaults match the sentinel written by newInstance. A missing cycle key reads
            // as 0, which means monthly.
            long chargeStart = bundle.getLong("PARAM_CHARGE_START", -1);
            long rangeStart = bundle.getLong("PARAM_DATE_RANGE_START", -1);
            long rangeEnd = bundle.getLong("PARAM_DATE_RANGE_END", -1);
            statisticsCycle = bundle.getInt("PARAM_STATISTICS_CYCLE");
            chargeStartDate = new Date(chargeStart);
            if (rangeStart != -1) {
                rangeStartDate = new Date(rangeStart);
            }

            if (rangeEnd != -1) {
                rangeEndDate = new Date(rangeEnd);
            }
        }

    }

    private void setupListView() {
        // The header and footer views taken from the layout are wrapped and added to the ListView,
        // so they scroll together with the rows.
        View headerView = rootView.findViewById(R.id.form_pie_header);
        View footerView = rootView.findViewById(R.id.form_list_bottom_div);
        final ListView listView = (ListView) ViewCache.findCachedView(rootView, R.id.form_list);
        listView.addHeaderView(AppUtils.wrapInListLayout(headerView));
        listView.addFooterView(AppUtils.wrapInListLayout(footerView));

        formAdapter = new FundStatisticsAdapter(getContext());
        listView.setAdapter(formAdapter);
        ViewCache.findCachedView(rootView, R.id.recordType_in).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.recordType_out).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.recordType_total).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.btn_line_type).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.btn_statistics_type).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.btn_statistics_member).setOnClickListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Click positions count header rows first. With one header, position 1 maps to
                // adapter item 0, and any position past the last item is the footer.
                int offset = listView.getHeaderViewsCount();
                if (position < offset) {
                    //header
                    return;
                }
                if (position - offset >= formAdapter.getItems().size()) {
                    //footer
                    return;
                }

                ChartItem item = formAdapter.getItems().get(position - offset);
                String color = AppUtils.toHexColor(item.getColor());
                Intent intent;
                boolean isShareBook = JZApp.getCurrentUser().getUserExtra().isShareBook();
                // On the income and expense tabs, category queries deliver IconChartItem and
                // member queries deliver TextChartItem, so this branch follows the grouping.
                // Shared books pass the item label instead of its name.
                if (item instanceof IconChartItem) {
                    IconChartItem chartItem = (IconChartItem) item;
                    String name = isShareBook ? chartItem.getLabel() : chartItem.getName();
                    intent = FormBillFlowActivity.createIntent(getContext(), color, name, statisticsCycle,
                            rangeStartDate, rangeEndDate, false, isShareBook, null);

                } else if (item instanceof TextChartItem) {
                    TextChartItem chartItem = (TextChartItem) item;
                    EventTracker.track(getContext().getApplicationContext(), "form_member_detail", "报表成员详情");
                    // A member row also passes its title and the current recordType, so the detail
                    // screen can filter by income or expense.
                    intent = FormBillFlowActivity.createIntent(getContext(), color, chartItem.getName(), item.getTitle(),
                            statisticsCycle, rangeStartDate, rangeEndDate, recordType, false, isShareBook);
                } else {
                    return;
                }

                getContext().startActivity(intent);
            }
        });
    }

    @Override
    public void refreshData(Date chargeStartDate, Date rangeStartDate, Date rangeEndDate, int category) {
        this.statisticsCycle = category;
        this.chargeStartDate = chargeStartDate;
        this.rangeStartDate = rangeStartDate;
        this.rangeEndDate = rangeEndDate;
        if (isAdded()) {
            loadStatistics();
        }
    }

    @Override
    public void onClick(View v) {
        // The tab handlers call updateRecordTypeTabs before loadStatistics, because that call is
        // what stores recordType for the query. The grouping buttons likewise set statisticsType
        // before loading.
        switch (v.getId()) {
            case R.id.recordType_in:
                EventTracker.track(getContext(), "form_in", "报表-收入");
                updateRecordTypeTabs(1);
                loadStatistics();
                break;
            case R.id.recordType_out:
                EventTracker.track(getContext(), "form_out", "报表-支出");
                updateRecordTypeTabs(0);
                loadStatistics();
                break;
            case R.id.recordType_total:
                EventTracker.track(getContext(), "form_in", "报表-结余");
                updateRecordTypeTabs(2);
                loadStatistics();
                break;
            case R.id.btn_line_type:
                // Asks the parent forms fragment to switch away from the pie chart. The null check
                // covers the case where there is no parent.
                FormsFragment formsFragment = (FormsFragment) getParentFragment();
                if (formsFragment != null) {
                    formsFragment.showChart(false);
                }
                break;
            case R.id.btn_statistics_type:
                statisticsType = 0;
                loadStatistics();
                updateStatTypeButtons(true);
                break;
            case R.id.btn_statistics_member:
                statisticsType = 1;
                loadStatistics();
                updateStatTypeButtons(false);
                break;
            default:
                break;
        }
    }

    /**
     * 更新统计方式
     */
    private void updateStatTypeButtons(boolean statisticsType) {
        // An argument of true marks the category button as selected. The selected button gets
        // white text on a rounded third-text-color background, and the other gets primary text on
        // the divider color. Both shapes use an 8dp radius.
        TextView typeButton = (TextView) ViewCache.findCachedView(rootView, R.id.btn_statistics_type);
        TextView memberButton = (TextView) ViewCache.findCachedView(rootView, R.id.btn_statistics_member);

        Context context = JZApp.getAppContext();

        int radius = AppUtils.dpToPx(context, 8);
        GradientDrawable selDrawable = AppUtils.createRoundedDrawable(context, R.color.skin_color_text_third, radius);
        GradientDrawable normalDrawable = AppUtils.createRoundedDrawable(context, R.color.skin_color_divider, radius);

        typeButton.setTextColor(statisticsType ? ContextCompat.getColor(context, R.color.white)
                : AppUtils.getThemeColor(context, R.color.skin_color_text_primary));
        typeButton.setBackgroundDrawable(statisticsType ? selDrawable : normalDrawable);

        memberButton.setTextColor(!statisticsType ? ContextCompat.getColor(context, R.color.white)
                : AppUtils.getThemeColor(context, R.color.skin_color_text_primary));
        memberButton.setBackgroundDrawable(!statisticsType ? selDrawable : normalDrawable);
    }

    /**
     * 异步加载图表数据
     */
    private void loadStatistics() {

        // Results need a context and a live view, so no query starts once the fragment is detached
        // or being removed.
        if (getContext() == null || isDetached() || isRemoving()) {
            return;
        }
        // Month, year and custom cycles need their dates before a query can start.
        if ((statisticsCycle == 0 || statisticsCycle == 1 || statisticsCycle == 3) && !hasDateRange()) {
            return;
        }

        // Final copies pin the tab and the grouping for the async callbacks, even if the user
        // switches tabs before the results arrive.
        final int recordType = this.recordType;
        final int statType = this.statisticsType;
        User user = JZApp.getCurrentUser();
        boolean isSharedBook = JZApp.getCurrentUser().getUserExtra().isShareBook();
        Calendar startDateCalendar = Calendar.getInstance();
        Calendar endDateCalendar = Calendar.getInstance();
        // The screen cycle is mapped to a DAO cycle: 0→1, 1→2, 3→4, and anything else→3. For
        // example, the yearly screen (1) queries DAO cycle 2. All time sends a null start
        // calendar, and only the custom range sends an end calendar.
        int daoCycle;
        Calendar dateRangeEndCalendar = null;
        if (statisticsCycle == 0) {
            // 按月
            daoCycle = 1;
            startDateCalendar.setTime(rangeStartDate);
        } else if (statisticsCycle == 1) {
            // 按年
            daoCycle = 2;
            startDateCalendar.setTime(rangeStartDate);
        } else if (statisticsCycle == 3) {
            // 自定义时间段
            daoCycle = 4;
            startDateCalendar.setTime(rangeStartDate);
            endDateCalendar.setTime(rangeEndDate);
            dateRangeEndCalendar = endDateCalendar;
        } else {
            // 全部时间，不限起始日期
            daoCycle = 3;
            startDateCalendar = null;
        }

        final ReportQueryDao chargeTypeDao = DaoManager2.getInstance().getReportQueryDao();
        final String userId = user.getUserId();
        final Context appContext = getContext().getApplicationContext();
        // The income tab (1) sends 0 and the expense tab (0) sends 1. The balance tab also
        // computes 1, but no list query runs for it.
        final int inOrOut = recordType == 1 ? 0 : 1;
        final String booksId = user.getUserExtra().getAccountBook().getBooksId();

        // The balance tab skips the list queries; its list and pie come from the summary query
        // through showTotals.
        if (recordType != 2) {
            // Member grouping loads TextChartItem totals. Shared books query by book only, while
            // personal books also pass the user id.
            if (statType == 1) {
                addDisposable((isSharedBook
                        ? chargeTypeDao.loadCalendarTotals(appContext, startDateCalendar, userId,
                                daoCycle, inOrOut, booksId, dateRangeEndCalendar)
                        : chargeTypeDao.loadCalendarTotalsByCode(appContext,
                                startDateCalendar, daoCycle, userId, inOrOut, booksId, dateRangeEndCalendar))
                        .compose(JZApp.workerSThreadChange())
                        .subscribe(new Consumer<List<TextChartItem>>() {
                            @Override
                            public void accept(List<TextChartItem> textChartItems) throws Exception {
                                showMemberList(textChartItems);
                                hideLoading();
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // On failure the user sees a toast, the error is logged, and the
                                // loading view is still hidden so it does not stay on screen.
                                ToastCompat.makeText(getContext().getApplicationContext(), "统计数据失败", Toast.LENGTH_SHORT).show();
                                logger.d("loadData failed!", throwable);
                                hideLoading();
                            }
                        }));
            } else {
                // Category grouping loads IconChartItem entries. The shared-book variant takes no
                // user id.
                addDisposable((isSharedBook
                        ? chargeTypeDao.loadCalendarEntries(appContext, startDateCalendar,
                                daoCycle, inOrOut, booksId, dateRangeEndCalendar)
                        : chargeTypeDao.loadCalendarEntriesByCode(appContext, startDateCalendar,
                                daoCycle, userId, inOrOut, booksId, dateRangeEndCalendar))
                        .compose(JZApp.workerSThreadChange())
                        .subscribe(new Consumer<List<IconChartItem>>() {
                            @Override
                            public void accept(List<IconChartItem> iconChartItems) throws Exception {
                                showFormList(iconChartItems);
                                hideLoading();
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                ToastCompat.makeText(getContext().getApplicationContext(), "统计数据失败", Toast.LENGTH_SHORT).show();
                                logger.d("loadData failed!", throwable);
                                hideLoading();
                            }
                        }));
            }
        }

        // This reads the field rather than the captured statType, but the two values are the same
        // at this point.
        updateStatTypeButtons(statisticsType == 0);

        // The flag is true only for the balance tab with member grouping, which is the case where
        // showTotals reads stats.items.
        boolean isSumOut = recordType == 2 && statType == 1;
        // The summary query runs for every tab, alongside any list query. Its callbacks do not
        // hide the loading view.
        addDisposable((isSharedBook
                ? chargeTypeDao.loadCalendarSummaryByKey(appContext, startDateCalendar,
                        daoCycle, booksId, dateRangeEndCalendar, isSumOut)
                : chargeTypeDao.loadCalendarSummary(appContext, startDateCalendar,
                        daoCycle, userId, booksId, dateRangeEndCalendar, isSumOut))
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<CategoryStats>() {
                    @Override
                    public void accept(CategoryStats stats) {
                        // total is treated as income and average as expense. For example, total
                        // 500 and average 320 show 500 on the income tab, 320 on the expense tab
                        // and 180 on the balance tab.
                        updateTotalText(recordType, stats.total, stats.average);
                        if (recordType == 2) {
                            showTotals(stats);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("loadData failed!", throwable);
                        ToastCompat.makeText(getContext().getApplicationContext(), "统计数据失败", Toast.LENGTH_SHORT).show();
                    }
                }));
    }

    private void updateRecordTypeTabs(int recordType) {
        this.recordType = recordType;
        ((FormPieView) ViewCache.findCachedView(rootView, R.id.form_pie_view)).setAnimProgress(0f);
        SkinResources resources = SkinManager.getInstance().getResources();
        int selColor = resources.getColor("skin_color_text_third");
        int normalColor = resources.getColor("skin_color_text_second");

        TextView outView = (TextView) ViewCache.findCachedView(rootView, R.id.recordType_out);
        TextView inView = (TextView) ViewCache.findCachedView(rootView, R.id.recordType_in);
        TextView totalView = (TextView) ViewCache.findCachedView(rootView, R.id.recordType_total);

        View indicatorView = ViewCache.findCachedView(rootView, R.id.title_indicator);
        outView.setTextColor(recordType == 0 ? selColor : normalColor);
        inView.setTextColor(recordType == 1 ? selColor : normalColor);
        totalView.setTextColor(recordType == 2 ? selColor : normalColor);
        // The indicator offset assumes equal-width tabs laid out as expense, income, balance. With
        // an income tab width of 120 px, the offsets are 0, 120 and 240.
        int transX = inView.getWidth();
        if (recordType == 1) {
            transX = transX;
        } else if (recordType == 0) {
            transX = 0;
        } else {
            transX = transX * 2;
        }

        indicatorView.animate().translationX(transX).start();
        ListView listView = (ListView) ViewCache.findCachedView(rootView, R.id.form_list);
        // Scrolls the list back to the top, so the new data does not open mid-list.
        listView.setSelection(0);

        // Only the balance tab shows the total header; its type or member sub-header follows the
        // grouping in effect when the tab is selected.
        if (recordType == 2) {
            ViewCache.findCachedView(rootView, R.id.form_total_header).setVisibility(View.VISIBLE);
            if (statisticsType == 1) {
                ViewCache.findCachedView(rootView, R.id.form_total_type_header).setVisibility(View.GONE);
                ViewCache.findCachedView(rootView, R.id.form_total_member_header).setVisibility(View.VISIBLE);
            } else {
                ViewCache.findCachedView(rootView, R.id.form_total_type_header).setVisibility(View.VISIBLE);
                ViewCache.findCachedView(rootView, R.id.form_total_member_header).setVisibility(View.GONE);
            }
        } else {
            ViewCache.findCachedView(rootView, R.id.form_total_header).setVisibility(View.GONE);
        }
    }

    private void showFormList(List<IconChartItem> itemList) {

        ListView listView = (ListView) ViewCache.findCachedView(rootView, R.id.form_list);

        // Empty or null input hides the list and shows the empty view, leaving the pie and the
        // adapter contents unchanged.
        if (itemList == null || itemList.size() == 0) {
            listView.setVisibility(View.GONE);

            ViewCache.findCachedView(rootView, R.id.empty_list).setVisibility(View.VISIBLE);
            return;
        } else {
            ViewCache.findCachedView(rootView, R.id.empty_list).setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
        if (listView.getAdapter() != formAdapter) {
            listView.setAdapter(formAdapter);
        }

        FormPieView pieView = (FormPieView) ViewCache.findCachedView(rootView, R.id.form_pie_view);
        // The copy widens the element type to ChartItem. The pie and the adapter get this same
        // list, which is then sorted in place and reversed, so the adapter receives the reverse of
        // ChartItem's natural order.
        List<ChartItem> items = new ArrayList<>(itemList);
        pieView.setData(items, true);

        Collections.sort(items);
        Collections.reverse(items);
        formAdapter.addItems(items, false);
        formAdapter.setNormalMode();
    }

    private void showMemberList(List<TextChartItem> itemList) {

        // The same empty check as in showFormList, applied to member rows.
        if (itemList == null || itemList.size() == 0) {
            ViewCache.findCachedView(rootView, R.id.form_list).setVisibility(View.GONE);
            ViewCache.findCachedView(rootView, R.id.empty_list).setVisibility(View.VISIBLE);

            return;
        } else {
            ViewCache.findCachedView(rootView, R.id.empty_list).setVisibility(View.GONE);
            ViewCache.findCachedView(rootView, R.id.form_list).setVisibility(View.VISIBLE);
        }

        FormPieView pieView = (FormPieView) ViewCache.findCachedView(rootView, R.id.form_pie_view);
        // The pie and the adapter share this copy, sorted and reversed in place after setData,
        // exactly as in showFormList.
        List<ChartItem> items = new ArrayList<>(itemList);
        pieView.setData(items, true);

        Collections.sort(items);
        Collections.reverse(items);
        formAdapter.addItems(items, false);
        formAdapter.setNormalMode();
    }

    private void updateTotalText(int recordType, double in, double out) {
        TextView totalView = (TextView) ViewCache.findCachedView(rootView, R.id.total_money);
        TextView descView = (TextView) ViewCache.findCachedView(rootView, R.id.total_money_desc);

        String desc;
        double money;
        // Income shows in, expense shows out, and the balance shows in - out. For example, in 500
        // and out 320 show 180 on the balance tab.
        if (recordType == 1) {
            money = in;
            desc = "总收入";
        } else if (recordType == 0) {
            money = out;
            desc = "总支出";
        } else {
            money = in - out;
            desc = "结余";
        }

        totalView.setText(AppUtils.formatMoneyWithSeparator(money));
        descView.setText(desc);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the indicator animation and finishes the pie animation when the view is torn
        // down.
        ViewCache.findCachedView(rootView, R.id.title_indicator).animate().cancel();
        ((FormPieView) ViewCache.findCachedView(rootView, R.id.form_pie_view)).finishAnimation();
    }


    private void showTotals(CategoryStats stats) {
        // Zero income and zero expense together count as no data, so the empty view is shown
        // instead of the pie.
        if (stats.total == 0 && stats.average == 0) {
            ViewCache.findCachedView(rootView, R.id.form_list).setVisibility(View.GONE);
            ViewCache.findCachedView(rootView, R.id.empty_list).setVisibility(View.VISIBLE);
            return;
        } else {
            ViewCache.findCachedView(rootView, R.id.empty_list).setVisibility(View.GONE);
            ListView listView = (ListView) ViewCache.findCachedView(rootView, R.id.form_list);
            listView.setVisibility(View.VISIBLE);
        }

        FormPieView pieView = (FormPieView) ViewCache.findCachedView(rootView, R.id.form_pie_view);
        // The balance pie always has two slices: total as income and average as expense.
        List<ChartItem> chartItems = new ArrayList<>(2);
        chartItems.add(new IconChartItem("0", stats.total, 0, "总收入", "ic_zhuanru", "#f24444", false));
        chartItems.add(new IconChartItem("0", stats.average, 0, "总支出", "ic_zhuanchu", "#3ba34a", false));
        pieView.setData(chartItems, true);

        ViewCache.findCachedView(rootView, R.id.form_total_header).setVisibility(View.VISIBLE);
        // Member grouping fills the list with the summary's per-member items in reversed sort
        // order, in detail mode. Category grouping clears the list and shows three text blocks
        // instead.
        if (statisticsType == 1) {
            ViewCache.findCachedView(rootView, R.id.form_total_type_header).setVisibility(View.GONE);
            ViewCache.findCachedView(rootView, R.id.form_total_member_header).setVisibility(View.VISIBLE);
            List<ChartItem> items = new ArrayList<>(stats.items);
            Collections.sort(items);
            Collections.reverse(items);
            formAdapter.addItems(items, false);
            formAdapter.setDetailMode();

        } else {
            ViewCache.findCachedView(rootView, R.id.form_total_type_header).setVisibility(View.VISIBLE);
            ViewCache.findCachedView(rootView, R.id.form_total_member_header).setVisibility(View.GONE);
            formAdapter.clearItems();

            TextView totalView = (TextView) ViewCache.findCachedView(rootView, R.id.form_total);
            TextView inView = (TextView) ViewCache.findCachedView(rootView, R.id.form_total_in);
            TextView outView = (TextView) ViewCache.findCachedView(rootView, R.id.form_total_out);

            // rangeStartDate supplies the period label. Calendar.MONTH is zero-based, so month
            // index 2 becomes 3 and is printed as 03.
            Calendar startDate = Calendar.getInstance();
            startDate.setTime(rangeStartDate);
            String interval;
            // 0：按月，1：按年，2：全部
            if (statisticsCycle == 0) {
                int year = startDate.get(Calendar.YEAR);
                int month = startDate.get(Calendar.MONTH) + 1;
                interval = String.format(Locale.CHINA, "%d年%02d月结余", year, month);
            } else if (statisticsCycle == 1) {
                interval = startDate.get(Calendar.YEAR) + "年结余";
            } else if (statisticsCycle == 2) {
                interval = "总结余";
            } else {
                interval = "期间结余";
            }
            // The balance line is total minus average. For example, 500 and 320 give 180, drawn
            // large and colored by its sign.
            totalView.setText(buildAmountText(true, interval, stats.total - stats.average));
            inView.setText(buildAmountText(false, "收入", stats.total));
            outView.setText(buildAmountText(false, "支出", stats.average));
        }
    }

    private CharSequence buildAmountText(boolean isLarge, String text, double amount) {
        // The first line is the label and the second is the formatted amount. The color and size
        // spans start at text.length(), so they cover the newline and the amount but not the
        // label.
        int defColor = SkinManager.getInstance().getResources().getColor("skin_color_text_primary");
        int colorMoney = defColor;

        if (isLarge) {
            // Large text uses the income color for zero or positive amounts and the expense color
            // for negative ones.
            if (amount >= 0) {
                colorMoney = ContextCompat.getColor(getContext(), R.color.color_shouru);
            } else {
                colorMoney = ContextCompat.getColor(getContext(), R.color.color_zhichu);
            }
        } else {
            // Small text keeps the skin's primary text color, except when the skin makes that
            // color white; then it uses the bundled resource color.
            if (defColor == Color.WHITE) {
                colorMoney = ContextCompat.getColor(getContext(), R.color.skin_color_text_primary);
            }
        }

        // The dp size is converted to pixels because AbsoluteSizeSpan created with a single
        // argument takes pixels.
        int textSize = AppUtils.dpToPx(getContext(), isLarge ? 25 : 22);
        SpannableString spannableString = new SpannableString(text + "\n" + AppUtils
                .formatMoneyWithSeparator(amount));

        spannableString.setSpan(new ForegroundColorSpan(colorMoney), text.length(), spannableString.length(), Spanned
                .SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(textSize), text.length(), spannableString.length(), Spanned
                .SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }
}
