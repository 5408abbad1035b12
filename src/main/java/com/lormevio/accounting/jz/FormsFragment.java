/*
 * Drives the report screen, where a month picker or a custom date range chooses the period shown
 * by a child chart fragment, either a pie or a line chart. The picked month lives in pickedDate,
 * whose day of month encodes the cycle: 1 for all, 2 for a whole year, 3 for one month. A custom
 * range in dateRangeStart and dateRangeEnd overrides it while both are set. getStatisticsCycle and
 * getCycleStartDate turn this state into the arguments a chart needs, either when showChart builds
 * a new child or when updateChart calls refreshData on the current one. firstChargeDate is loaded
 * from the charge DAO and bounds both pickers, and bus events reload it or redraw the chart.
 */
package com.lormevio.accounting.jz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.event.MemberParam;
import com.lormevio.accounting.event.Placeholder;
import com.lormevio.accounting.event.ShareBookEvent;
import com.lormevio.accounting.event.TextTypeParam;
import com.lormevio.accounting.event.UserChargeParam;
import com.lormevio.accounting.event.UserUpdateParam;
import com.lormevio.accounting.jz.setup.DataExportSegmentPickActivity;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.UserChargeDao;
import com.lormevio.accounting.ui.FormMonthPickerView;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.Optional;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FormsFragment extends BaseStateFragment implements View.OnClickListener, FormMonthPickerView.MonthSelectListener {
    static final String KEY_CHARGE_START = "PARAM_CHARGE_START";
    static final String KEY_STATISTICS_CYCLE = "PARAM_STATISTICS_CYCLE";
    static final String KEY_DATE_RANGE_START = "PARAM_DATE_RANGE_START";
    static final String KEY_DATE_RANGE_END = "PARAM_DATE_RANGE_END";
    /**
     * Request code for the range picker; onActivityResult ignores results that carry any other
     * code.
     */
    static final int REQUEST_PICK_DATE_RANGE = 34;
    private View rootView;
    private Date firstChargeDate;
    /**
     * The day of month of this date is a tag set by onDateSelected, not a real day; null means
     * nothing was picked yet, which counts as all.
     */
    private Date pickedDate;
    /**
     * Custom range bounds. The custom cycle applies only while both are non-null, and both are
     * cleared when a month is picked or the range is deleted.
     */
    private Date dateRangeStart;
    private Date dateRangeEnd;

    private Logger2 logger = new Logger2();

    /**
     * Chooses between the pie and line child, is kept across recreation, and gates TextTypeParam
     * redraws.
     */
    private boolean showPieChart = true;
    /**
     * The current child chart, replaced by showChart and refreshed in place by updateChart; it is
     * null until showChart first runs.
     */
    private FormsFragment.ChartHost chartFragment;

    @Override
    void onContentInflated(View view, @Nullable Bundle savedInstanceState) {
        rootView = view;
        FormMonthPickerView monthSelectView = ViewCache.findCachedView(rootView, R.id.date_picker);
        monthSelectView.setListener(this);
        ViewCache.findCachedView(rootView, R.id.date_range_title).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.date_range_sel).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.date_range_del).setOnClickListener(this);
        refreshView();
        // Bundle.getLong yields 0 for a missing key, and onSaveInstanceState writes these only for
        // non-null dates, so 0 reads as unset. Restoring comes before showChart so the rebuilt
        // chart sees the saved range and chart type. pickedDate is not saved, so after recreation
        // the cycle falls back to all unless a full custom range was restored.
        if (savedInstanceState != null) {
            long ts = savedInstanceState.getLong("mDateRangeStart");
            if (ts > 0) {
                dateRangeStart = new Date(ts);
            }
            ts = savedInstanceState.getLong("mDateRangeEnd");
            if (ts > 0) {
                dateRangeEnd = new Date(ts);
            }
            showPieChart = savedInstanceState.getBoolean("currentShowPieChart", true);

            ts = savedInstanceState.getLong("mFirstChargeDate");
            if (ts > 0) {
                firstChargeDate = new Date(ts);
            }
        }
        // Starts the async query; until it returns, firstChargeDate is the restored value or the
        // fixed default.
        loadFirstChargeDate();
        updateDateRangeView();
        showChart(showPieChart);
        // The rootView checks below skip reloads once no view is attached, since
        // loadFirstChargeDate looks up the picker through it.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object event) {
                if (event instanceof UserChargeParam) {
                    if (rootView == null) {
                        return;
                    }
                    loadFirstChargeDate();
                } else if (event instanceof UserUpdateParam) {
                    if (rootView == null) {
                        return;
                    }
                    UserUpdateParam param = (UserUpdateParam) event;
                    if (param.currentUser) {
                        loadFirstChargeDate();
                    }
                } else if (event instanceof MemberParam) {
                    if (rootView == null) {
                        return;
                    }
                    // Only member position 1, and below only share-book type 2, trigger a reload;
                    // other values are ignored.
                    if (((MemberParam) event).position == 1) {
                        loadFirstChargeDate();
                    }
                } else if (event instanceof ShareBookEvent) {
                    if (rootView == null) {
                        return;
                    }
                    if (((ShareBookEvent) event).type == 2) {
                        loadFirstChargeDate();
                    }
                } else if (event instanceof Placeholder) {
                    refreshView();
                } else if (event instanceof TextTypeParam) {
                    // Only the pie chart is refreshed for this event; the line chart is left as it
                    // is.
                    if (showPieChart) {
                        updateChart();
                    }
                }
            }
        }));
    }

    @Override
    protected void init() {
        super.init();
        // Without a view there is nothing to redraw; onContentInflated builds the chart once the
        // view exists.
        if (rootView != null) {
            refreshView();
            showChart(showPieChart);
        }
    }

    private void refreshView() {
        if (rootView == null) return;
    }

    @Override
    public void onSaveInstanceState(Bundle args) {
        super.onSaveInstanceState(args);
        // Only non-null dates are written, which matches the ts > 0 checks on restore.
        if (dateRangeStart != null) {
            args.putLong("mDateRangeStart", dateRangeStart.getTime());
        }
        if (dateRangeEnd != null) {
            args.putLong("mDateRangeEnd", dateRangeEnd.getTime());
        }
        args.putBoolean("currentShowPieChart", showPieChart);
        if (firstChargeDate != null) {
            args.putLong("mFirstChargeDate", firstChargeDate.getTime());
        }
    }

    @Override
    public void onDateSelected(int year, int month) {
        EventTracker.onEvent(JZApp.getAppContext(), "form_date_picked", "报表-点击时间轴");
        // The day of month set below is a tag decoded by getStatisticsCycle. For example, picking
        // month index 4 of a year gives day 3 of that month, which decodes to cycle 0, and
        // getCycleStartDate then moves it to day 1.
        Calendar optCal = Calendar.getInstance();
        if (year == -1) {   // 全部
            // 注意月份是从0开始
            optCal.set(0, Calendar.JANUARY, 1);
        } else if (month == -1) {   // 某年1月初
            optCal.set(year, Calendar.JANUARY, 2);
        } else {
            optCal.set(year, month, 3);
        }

        // Picking a month drops any custom range; the range views are reset only when an end date
        // was set.
        boolean needReBalance = dateRangeEnd == null ? false : true;
        pickedDate = optCal.getTime();
        dateRangeStart = null;
        dateRangeEnd = null;
        if (needReBalance) {
            updateDateRangeView();
        }
        updateChart();
    }

    private void updateDateRangeView() {
        // The range title and delete button replace the month picker and select button only when
        // both bounds exist; otherwise picker mode is shown.
        if (dateRangeStart != null && dateRangeEnd != null) {
            ViewCache.findCachedView(rootView, R.id.date_picker).setVisibility(View.GONE);
            ViewCache.findCachedView(rootView, R.id.date_range_sel).setVisibility(View.GONE);
            ViewCache.findCachedView(rootView, R.id.date_range_title).setVisibility(View.VISIBLE);
            ViewCache.findCachedView(rootView, R.id.date_range_del).setVisibility(View.VISIBLE);
            TextView title = ViewCache.findCachedView(rootView, R.id.date_range_title);
            // The fixed pattern and Locale.CHINA keep the title format independent of the device
            // locale.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            title.setText(sdf.format(dateRangeStart) + " ~ " + sdf.format(dateRangeEnd));
        } else {
            ViewCache.findCachedView(rootView, R.id.date_picker).setVisibility(View.VISIBLE);
            ViewCache.findCachedView(rootView, R.id.date_range_sel).setVisibility(View.VISIBLE);
            ViewCache.findCachedView(rootView, R.id.date_range_title).setVisibility(View.GONE);
            ViewCache.findCachedView(rootView, R.id.date_range_del).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Tapping the shown range reopens the range picker, bounded from firstChargeDate.
            case R.id.date_range_title:
                startActivityForResult(DataExportSegmentPickActivity.createIntent(getContext(),
                        firstChargeDate.getTime(), -1L, "自定义时间"), REQUEST_PICK_DATE_RANGE);
                break;
            case R.id.date_range_sel:
                // The select button opens the picker only when no range start is held.
                if (dateRangeStart == null) {
                    EventTracker.onEvent(JZApp.getAppContext(), "form_date_custom", "报表-编辑饼图时间");
                    startActivityForResult(DataExportSegmentPickActivity.createIntent(getContext(),
                            firstChargeDate.getTime(), -1L, "自定义时间"), REQUEST_PICK_DATE_RANGE);
                }
                break;
            case R.id.date_range_del:
                EventTracker.onEvent(JZApp.getAppContext(), "form_date_custom_delete", "报表-删除自定义饼图时间");
                // Clearing both bounds returns getStatisticsCycle to the picked month, or to all
                // if none was picked.
                dateRangeEnd = null;
                dateRangeStart = null;
                updateDateRangeView();
                updateChart();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_PICK_DATE_RANGE) {
            // Missing extras fall back to firstChargeDate and the current time. A non-positive
            // value leaves that bound null, and then the custom cycle does not apply.
            long start = data.getLongExtra("RESULT_START_DATE", firstChargeDate.getTime());
            long end = data.getLongExtra("RESULT_END_DATE", System.currentTimeMillis());
            dateRangeStart = start > 0 ? new Date(start) : null;
            dateRangeEnd = end > 0 ? new Date(end) : null;
            updateDateRangeView();
            updateChart();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void showChart(boolean pie) {
        showPieChart = pie;
        // Cycle and start date are derived from the current state so that a new child starts on
        // the same period the old one showed.
        int cycle = getStatisticsCycle();
        Date date = getCycleStartDate(cycle);
        if (pie) {
            chartFragment = FormsPieFragment.newInstance(firstChargeDate, date, dateRangeEnd, cycle);
        } else {
            chartFragment = FormsLineFragment.newInstance(firstChargeDate, date, dateRangeEnd, cycle);
        }
        try {
            // commitNowAllowingStateLoss swaps the child synchronously even after state has been
            // saved; a failure is logged, not rethrown.
            getChildFragmentManager().beginTransaction().replace(R.id.chart_container, (Fragment) chartFragment).commitNowAllowingStateLoss();
        } catch (Exception e) {
            logger.d("change fragment failed!", e);
        }
    }

    private void updateChart() {
        // There is nothing to refresh before showChart has built a child.
        if (chartFragment == null) {
            return;
        }
        int cycle = getStatisticsCycle();
        Date date = getCycleStartDate(cycle);
        chartFragment.refreshData(firstChargeDate, date, dateRangeEnd, cycle);
    }

    // 3: custom range, 2: all, 1: year, 0: month
    private int getStatisticsCycle() {
        if (dateRangeStart != null && dateRangeEnd != null) {
            return 3;
        } else if (pickedDate == null) {
            return 2;  // default show all.
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(pickedDate);
            int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            // Day 1 comes from the all selection, day 2 from a year pick and day 3 from a month
            // pick, as set in onDateSelected.
            if (dayOfMonth == 1) {
                return 2;
            } else if (dayOfMonth == 2) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Cycle 3 starts at the range start, and cycle 2 at pickedDate itself, which is null when
     * nothing was picked. Year and month cycles move pickedDate to day 1: a year pick on January 2
     * becomes January 1, and a month pick on day 3 becomes day 1 of the same month.
     */
    private Date getCycleStartDate(int cycle) {
        if (cycle == 3) {
            return dateRangeStart;
        } else if (cycle == 2) {
            return pickedDate;
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(pickedDate);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            return calendar.getTime();
        }
    }

    private void loadFirstChargeDate() {
        // A fixed default keeps firstChargeDate non-null for the click handlers until the query
        // returns.
        if (firstChargeDate == null) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(2015, Calendar.DECEMBER, 1);
            firstChargeDate = calendar.getTime();
        }
        String userId = JZApp.getCurrentUser().getUserId();
        String booksId = JZApp.getCurrentUser().getBooksType().getBooksId();
        UserChargeDao chargeDao = DaoManager2.getInstance().getUserChargeDao();
        // Shared books are queried by book only and personal books by user and book; threading
        // goes through workerSThreadChange, and the result is handled in the subscriber below.
        addDisposable((JZApp.getCurrentUser().getUserExtra().isShareBook()
                ? chargeDao.queryChargeByKey(getContext(), booksId, null)
                : chargeDao.queryLatestChargeDate(getContext(), userId, booksId))
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Optional<Date>>() {
                    @Override
                    public void accept(Optional<Date> optDate) throws Exception {
                        // An empty result falls back to the current time.
                        Date t = optDate.isPresent() ? optDate.get() : new Date();
                        firstChargeDate = t;
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(firstChargeDate);
                        FormMonthPickerView picker = ViewCache.findCachedView(rootView, R.id.date_picker);
                        // A changed range reselects a month, which redraws the chart. Otherwise
                        // the chart is redrawn here, for the records or the book that changed.
                        if (!picker.setDateRange(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH))
                                || getStatisticsCycle() == 3) {
                            updateChart();
                        }
                    }
                }));
    }

    @Override
    int getContentLayoutId() {
        return R.layout.fragment_forms;
    }
    /**
     * Implemented by the pie and line child fragments. refreshData takes the same four values as
     * their newInstance factories, so updateChart can redraw without replacing the child.
     */
    interface ChartHost {
        void refreshData(Date chargeStart, Date calendar, Date end, int cycleStatistics);
    }
}
