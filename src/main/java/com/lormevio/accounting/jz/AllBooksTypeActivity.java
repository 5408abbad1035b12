/*
 * Shows a combined report of the current user's charges for a chosen period: a pie chart and a
 * list of per-bill-type totals, an income or expense total, and a curve chart. onCreate builds the
 * views, then loads the user's overall totals and first charge date asynchronously, and reloads
 * both whenever an account or book change event arrives. The month picker, the day/week/month
 * tabs, the income/expense tabs and the custom range buttons write shared fields (pickMode,
 * selectedCalendar, rangeStart, rangeEnd, tabIndex, inOutType). loadChartData reads these fields
 * to run three queries whose merged result bindReport draws. No chart loads until firstChargeDate
 * has been set.
 */
package com.lormevio.accounting.jz;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BudgetSpendAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.Bill;
import com.lormevio.accounting.data.ChargeItem;
import com.lormevio.accounting.data.ChartEntry;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.event.AccountChangeEvent;
import com.lormevio.accounting.event.BookChangeEvent;
import com.lormevio.accounting.service.ChargeRepository2;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.ui.FormCurveView;
import com.lormevio.accounting.ui.FormMonthPickerView;
import com.lormevio.accounting.ui.FundFormPieView;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.CalendarUtils;
import com.lormevio.accounting.util.FormStatistics;
import com.lormevio.accounting.util.Logger;

import e.d.p;
import e.d.q;
import e.g_2;
import e.n;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 所有账本合并饼图
 */

public class AllBooksTypeActivity extends BaseActivity implements View.OnClickListener, FormMonthPickerView.OnMonthPickedListener {

    /**
     * Request code used to launch the range picker and to recognise its result in
     * onActivityResult.
     */
    private static final int REQUEST_DATE_RANGE = 34;

    /**
     * Fills the list below the header with Bill rows; item clicks index its data after subtracting
     * the header count.
     */
    private BudgetSpendAdapter adapter;
    /**
     * Granularity tab: 0 day, 1 week, 2 month. bindReport overwrites it with the chart mode
     * actually used for the last load.
     */
    private int tabIndex;
    /**
     * 0 selects expense and 1 selects income, matching the positions in selectInOutTab.
     */
    private int inOutType;
    /**
     * Header layout moved into the list as a header row, so every lookup for charts, tabs and
     * range views goes through it.
     */
    private View headerView;

    /**
     * Earliest charge date. While it is null, loadChartData returns at once and the range buttons
     * ignore clicks.
     */
    private Date firstChargeDate;
    private Logger logger = new Logger();
    /**
     * Custom range bounds. When both are non-null, refreshDateRangeViews switches to range mode
     * (pickMode 3).
     */
    private Date rangeStart;
    private Date rangeEnd = new Date();
    /**
     * Carries the year and month picked; loadChartData reads only its YEAR and MONTH fields.
     */
    private Calendar selectedCalendar = Calendar.getInstance();
    /**
     * Period mode: 0 single month, 1 whole year, 2 all time, 3 custom range.
     */
    private int pickMode = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_books_type);
        // Must run before the loads, because their callbacks look up views inside headerView and
        // the layout.
        initViews();
        loadUserTotals();
        loadFirstChargeDate();
        subscribeEvents();
    }

    private void subscribeEvents() {
        addSubscription(JZApp.getEBus().toObservable().g(new e.d.c_2<Object>() {
            @Override
            public void call(Object object) {
                // Both event types trigger the same reload of totals and first charge date; the
                // chart itself is not reloaded here.
                if (object instanceof AccountChangeEvent) {
                    loadUserTotals();
                    loadFirstChargeDate();
                } else if (object instanceof BookChangeEvent) {
                    //刷新数据
                    loadUserTotals();
                    loadFirstChargeDate();
                }
            }
        }));

    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        com.d.a.c_2 res = com.d.a.d_2.a().e();
        int skinColor = res.b("skin_color_all_books_bg");
        // A returned -1 is treated as no skin color, and the bundled color resource is used
        // instead.
        if (skinColor == -1)
            skinColor = ContextCompat.getColor(this, R.color.skin_color_all_books_bg);
        // Same RGB with alpha raised by half, e.g. alpha 100 becomes 150. It is the solid
        // background for the toolbar and the summary area.
        int end = Color.argb((int) (Color.alpha(skinColor) * 1.5f), Color.red(skinColor), Color.green(skinColor), Color.blue(skinColor));
        ColorDrawable bgDrawable = new ColorDrawable(end);
        toolbar.setBackgroundDrawable(bgDrawable);
        View totalBg = findViewById(R.id.total_msg_container);
        totalBg.setBackgroundDrawable(bgDrawable);

        // Fully transparent version of the same RGB, so the dividers fade from transparent at
        // bottom-left to the solid end color at top-right.
        int start = Color.argb(0, Color.red(skinColor), Color.green(skinColor), Color.blue(skinColor));
        GradientDrawable lineDrawable = new GradientDrawable(GradientDrawable.Orientation.BL_TR,
                new int[]{start, end});

        findViewById(R.id.div1).setBackgroundDrawable(lineDrawable);
        findViewById(R.id.div2).setBackgroundDrawable(lineDrawable);
        findViewById(R.id.div3).setBackgroundDrawable(lineDrawable);
        findViewById(R.id.div4).setBackgroundDrawable(lineDrawable);

        final ListView listView = (ListView) findViewById(R.id.form_list);
        adapter = new BudgetSpendAdapter(this);
        headerView = findViewById(R.id.list_header);
        ((ViewGroup) headerView.getParent()).removeView(headerView);
        headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Added as non-selectable, so tapping the header produces no item click.
        listView.addHeaderView(headerView, null, false);
        listView.setAdapter(adapter);

        ViewFinder.find(headerView, R.id.type_day).setOnClickListener(this);
        ViewFinder.find(headerView, R.id.type_week).setOnClickListener(this);
        ViewFinder.find(headerView, R.id.type_month).setOnClickListener(this);
        ViewFinder.find(headerView, R.id.type_in).setOnClickListener(this);
        ViewFinder.find(headerView, R.id.type_out).setOnClickListener(this);
        ViewFinder.find(headerView, R.id.date_range_sel).setOnClickListener(this);
        ViewFinder.find(headerView, R.id.date_range_title).setOnClickListener(this);
        ViewFinder.find(headerView, R.id.date_range_del).setOnClickListener(this);

        FormMonthPickerView picker = (FormMonthPickerView) ViewFinder.find(headerView, R.id.date_picker);
        picker.setDefaultPos(-1);
        // Choices made in the picker arrive in onMonthPicked.
        picker.setListener(AllBooksTypeActivity.this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Positions count header rows, so the data index is position minus header count;
                // with one header, position 1 is the first bill. Taps on the header are ignored.
                int hCount = listView.getHeaderViewsCount();
                if (i >= hCount) {
                    ChargeItem chargeItem = (ChargeItem) adapter.getData().get(i - hCount);
                    String dateCount = CalendarUtils.format(chargeItem.getValue());
                    // In range mode the flow starts at rangeStart, otherwise at selectedCalendar's
                    // time. rangeEnd is passed unchanged, and once a month or year has been picked
                    // it is null outside range mode.
                    Date startDate = pickMode == 3 ? rangeStart : selectedCalendar.getTime();
                    // Only Bill rows open the flow screen; other ChargeItem types do nothing.
                    if (chargeItem instanceof Bill) {
                        Bill bill = ((Bill) chargeItem);
                        Intent intent = FormBillFlowActivity.createIntent(getContext(), dateCount,
                                bill.getBillId(), pickMode, startDate, rangeEnd, true, false, null);
                        getContext().startActivity(intent);
                    }
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        // Granularity tabs reload without forcing the default chart mode, so the tapped tab stays,
        // and without animation. Income/expense tabs reload with the pie animated.
        switch (v.getId()) {
            case R.id.type_day:
                selectTypeTab(0);
                loadChartData(false, false);
                break;
            case R.id.type_week:
                selectTypeTab(1);
                loadChartData(false, false);
                break;
            case R.id.type_month:
                selectTypeTab(2);
                loadChartData(false, false);
                break;
            case R.id.type_in:
                // Income stores 1 and expense 0; selectInOutTab lists the expense tab first, so
                // these match the tab positions.
                selectInOutTab(1);
                loadChartData(false, true);
                break;
            case R.id.type_out:
                selectInOutTab(0);
                loadChartData(false, true);
                break;
            case R.id.date_range_sel:
            case R.id.date_range_title:
                // Range actions need firstChargeDate as the picker's lower bound and as the
                // default start in onActivityResult, so they do nothing until it has loaded.
                if (firstChargeDate != null) {
                    if (v.getId() == R.id.date_range_sel) {
                        // Launches the range picker only when no custom range exists; its result
                        // is applied later in onActivityResult.
                        if (rangeStart == null) {
                            Analytics.onEvent(JZApp.getAppContext(), "form_date_custom", "报表-编辑饼图时间");
                            Intent intent = DataExportSegmentPickActivity.createIntent(getContext(),
                                    firstChargeDate.getTime(), -1, "自定义时间");
                            startActivityForResult(intent, REQUEST_DATE_RANGE);
                        }
                        // the range selector then resets the custom range the same way the delete button does
                        Analytics.onEvent(JZApp.getAppContext(), "form_date_custom_delete", "报表-删除自定义饼图时间");
                        rangeStart = null;
                        rangeEnd = null;
                        refreshDateRangeViews();
                    } else {
                        // Tapping the displayed range text reopens the picker to replace the
                        // current range.
                        Intent intent = DataExportSegmentPickActivity.createIntent(getContext(),
                                firstChargeDate.getTime(), -1, "自定义时间");
                        startActivityForResult(intent, REQUEST_DATE_RANGE);
                    }
                }
                break;
            case R.id.date_range_del:
                Analytics.onEvent(JZApp.getAppContext(), "form_date_custom_delete", "报表-删除自定义饼图时间");
                // Clearing both ends makes refreshDateRangeViews return to picker mode and reload
                // for the picker's current selection.
                rangeStart = null;
                rangeEnd = null;
                refreshDateRangeViews();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker leaves the range unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_DATE_RANGE) {
                // Missing extras default to firstChargeDate and now. firstChargeDate is non-null
                // here because the picker is only launched after it loads.
                long start = data.getLongExtra("RESULT_START_DATE", firstChargeDate.getTime());
                long end = data.getLongExtra("RESULT_END_DATE", System.currentTimeMillis());
                // A value of zero or less becomes null, which sends refreshDateRangeViews back to
                // picker mode.
                rangeStart = start > 0 ? new Date(start) : null;
                rangeEnd = end > 0 ? new Date(end) : null;
                refreshDateRangeViews();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records the granularity and restyles the three tabs: the chosen one gets its position's
     * selected skin background and text color, the others the normal ones. bindReport calls it
     * after each load, so the tabs match the last drawn chart.
     */
    private void selectTypeTab(int index) {
        this.tabIndex = index;
        TextView[] tabs = new TextView[]{
                (TextView) ViewFinder.find(headerView, R.id.type_day),
                (TextView) ViewFinder.find(headerView, R.id.type_week),
                (TextView) ViewFinder.find(headerView, R.id.type_month)};

        com.d.a.c_2 resources = com.d.a.d_2.a().e();
        // Both arrays are indexed by tab position, giving the left, center and right shapes.
        Drawable[] leftRadius = {
                resources.a("skin_bg_title_tab_left_nor"),
                resources.a("skin_bg_title_tab_center_nor"),
                resources.a("skin_bg_title_tab_right_nor")
        };

        Drawable[] centerRadius = {
                resources.a("skin_bg_title_tab_left_sel"),
                resources.a("skin_bg_title_tab_center_sel"),
                resources.a("skin_bg_title_tab_right_sel")
        };
        int selColor = resources.b("skin_color_text_third");
        int norColor = resources.b("skin_color_text_second");

        for (int i = 0; i < tabs.length; ++i) {
            tabs[i].setBackgroundDrawable((i == index ? centerRadius[i] : leftRadius[i]));
            tabs[i].setTextColor((i == index ? selColor : norColor));
        }

    }

    /**
     * Same styling as selectTypeTab for the two income/expense tabs; index 0 is expense and 1 is
     * income, using the left and right shapes.
     */
    private void selectInOutTab(int index) {
        this.inOutType = index;
        TextView[] in_outTabs = new TextView[]{
                (TextView) ViewFinder.find(headerView, R.id.type_out),
                (TextView) ViewFinder.find(headerView, R.id.type_in)
        };

        com.d.a.c_2 resources = com.d.a.d_2.a().e();
        Drawable[] leftRadius = {
                resources.a("skin_bg_title_tab_left_nor"),
                resources.a("skin_bg_title_tab_right_nor")
        };

        Drawable[] centerRadius = {
                resources.a("skin_bg_title_tab_left_sel"),
                resources.a("skin_bg_title_tab_right_sel")
        };
        int selColor = resources.b("skin_color_text_third");
        int norColor = resources.b("skin_color_text_second");

        for (int i = 0; i < in_outTabs.length; ++i) {
            in_outTabs[i].setBackgroundDrawable((i == index ? centerRadius[i] : leftRadius[i]));
            in_outTabs[i].setTextColor((i == index ? selColor : norColor));
        }
    }

    @Override
    public void onMonthPicked(int year, int month) {
        Analytics.onEvent(JZApp.getAppContext(), "form_date_picked", "报表-点击时间轴");
        // The picker reports year -1 for all time and month -1 for a whole year. For year -1 the
        // calendar is set to year 0, which loadChartData ignores because mode 2 uses
        // firstChargeDate to now.
        if (year == -1) {
            selectedCalendar.set(0, 0, 1);
            pickMode = 2;
        } else if (month == -1) {
            selectedCalendar.set(year, 0, 1);
            pickMode = 1;
        } else {
            selectedCalendar.set(year, month, 1);
            pickMode = 0;
        }
        // Picking any period ends the custom range. Passing true for forceDefChartMode picks the
        // granularity that suits the new period.
        rangeStart = null;
        rangeEnd = null;

        loadChartData(true, true);
    }

    private void refreshDateRangeViews() {
        FormMonthPickerView pickerView = (FormMonthPickerView) ViewFinder.find(headerView, R.id.date_picker);
        // Range mode needs both ends. It hides the picker and range button, shows the range text
        // and delete button, and sets pickMode 3 so loadChartData uses the range.
        if (rangeStart != null && rangeEnd != null) {
            pickerView.setVisibility(View.GONE);
            ViewFinder.find(headerView, R.id.date_range_sel).setVisibility(View.GONE);
            ViewFinder.find(headerView, R.id.date_range_title).setVisibility(View.VISIBLE);
            ViewFinder.find(headerView, R.id.date_range_del).setVisibility(View.VISIBLE);
            TextView start_end = (TextView) ViewFinder.find(headerView, R.id.date_range_title);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            // Shown as start and end in yyyy-MM-dd form joined by " ~ ".
            start_end.setText(sdf.format(rangeStart) + " ~ " + sdf.format(rangeEnd));
            pickMode = 3;
        } else {
            pickerView.setVisibility(View.VISIBLE);
            ViewFinder.find(headerView, R.id.date_range_sel).setVisibility(View.VISIBLE);
            ViewFinder.find(headerView, R.id.date_range_title).setVisibility(View.GONE);
            ViewFinder.find(headerView, R.id.date_range_del).setVisibility(View.GONE);
            // Restores the picker's period. onMonthPicked resets pickMode from the current
            // selection and already loads the chart, so this path loads twice in a row.
            FormMonthPickerView.SelectedMonth curSel = pickerView.getCurrentDate();
            if (curSel != null) {
                onMonthPicked(curSel.year, curSel.month);
            }
        }

        // Reload with the default chart mode for the period and an animated pie.
        loadChartData(true, true);
    }

    private void loadUserTotals() {
        // Totals for the summary labels, queried in mode 3 with null start and end calendars;
        // loadChartData uses the same mode for all time.
        addSubscription(DataManager.getInstance().getChargeRepository().queryTotals(this, null, 3, JZApp.getCurrentUser(),
                null, null).a(JZApp.workerThreadChange()).b(new n<double[]>() {
            @Override
            public void onNext(double[] totals) {
                showTotals(totals);
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable t) {
                // Failures are only logged, and the labels keep their previous text.
                logger.d("load user total failed!", t);
            }
        }));
    }

    private void loadFirstChargeDate() {
        // The current user's first charge date goes to updateFirstChargeDate, which also sets the
        // picker's lower bound.
        addSubscription(DataManager.getInstance().getUserChargeRepository().readFirstChargeDate(getContext(), JZApp.getCurrentUser().getUserId(), null).a(JZApp.workerThreadChange())
                .b(new n<Date>() {
                    @Override
                    public void onNext(Date date) {
                        updateFirstChargeDate(date);
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable t) {
                        logger.d("readFirstChargeDate failed!", t);
                    }
                }));
    }

    /**
     * Derives the period from pickMode, then builds three queries: bill-type rows for the selected
     * income or expense side, the period's income and expense totals, and curve points. The
     * results merge into one ReportData, which bindReport draws. forceDefChartMode replaces the
     * current tab with a mode suited to the period; forceAnimation animates the pie.
     */
    private void loadChartData(boolean forceDefChartMode, final boolean forceAnimation) {
        if (firstChargeDate == null) {
            return;
        }
        final User user = JZApp.getCurrentUser();
        // Month and year modes pass selectedCalendar with a null end calendar. Range and all-time
        // modes pass new start and end calendars built from their dates.
        Calendar calendar = selectedCalendar;
        int chartMode = tabIndex;
        int calendarMode;
        Date startDate;
        Date endDate;
        Calendar endCalendar = null;
        if (pickMode == 1) {
            Calendar tmpCalendar = Calendar.getInstance();
            // Year mode: picked year Y gives a start of January 1 of Y at 00:00:01. Adding a year
            // and subtracting a day gives an end of December 31 of Y. The default chart is monthly
            // (2).
            tmpCalendar.set(selectedCalendar.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 1);
            startDate = tmpCalendar.getTime();
            tmpCalendar.add(Calendar.YEAR, 1);
            tmpCalendar.add(Calendar.DAY_OF_MONTH, -1);
            endDate = tmpCalendar.getTime();
            calendarMode = 2;
            if (forceDefChartMode) {
                chartMode = 2;
            }
        } else if (pickMode == 0) {
            Calendar tmpCalendar = Calendar.getInstance();
            // Month mode: day 1 of the picked month to one month later minus a day, which is its
            // last day; February in a leap year ends on the 29th. The default chart is daily (0).
            tmpCalendar.set(selectedCalendar.get(Calendar.YEAR), selectedCalendar.get(Calendar.MONTH), 1, 0, 0, 1);
            startDate = tmpCalendar.getTime();
            tmpCalendar.add(Calendar.MONTH, 1);
            tmpCalendar.add(Calendar.DAY_OF_MONTH, -1);
            endDate = tmpCalendar.getTime();
            calendarMode = 1;
            if (forceDefChartMode)
                chartMode = 0;
        } else if (pickMode == 3) {
            // Range mode uses the custom dates as they are, and FormStatistics picks the default
            // granularity from their span.
            startDate = rangeStart;
            endDate = rangeEnd;
            calendarMode = 4;
            if (forceDefChartMode)
                chartMode = FormStatistics.getDefaultChartMode(startDate, endDate);
            calendar = Calendar.getInstance();
            calendar.setTime(rangeStart);
            endCalendar = Calendar.getInstance();
            endCalendar.setTime(rangeEnd);
        } else {
            // All time (pickMode 2): from firstChargeDate to now.
            startDate = firstChargeDate;
            endDate = new Date();
            calendarMode = 3;
            if (forceDefChartMode)
                chartMode = FormStatistics.getDefaultChartMode(startDate, endDate);
            calendar = Calendar.getInstance();
            calendar.setTime(startDate);
            endCalendar = Calendar.getInstance();
            endCalendar.setTime(endDate);
        }

        ChargeRepository2 chargeRepository2 = DataManager.getInstance().getChargeRepository();
        g_2<List<Bill>> query_type =
                chargeRepository2.queryBillTypes(getContext().getApplicationContext(), calendar, calendarMode,
                        user.getUserId(), inOutType == 1 ? 0 : 1, null, endCalendar);

        g_2<double[]> query_total =
                chargeRepository2.queryTotals(getContext().getApplicationContext(), calendar, calendarMode,
                        user, null, endCalendar);

        // Final copies for the callbacks. mode is the chart mode actually queried, so bindReport
        // can sync the tabs to it.
        final int mode = chartMode;
        final Date start = startDate;
        final Date end = endDate;
        final int type = inOutType;

        g_2<List<FormCurveView.CurvePoint>> queryCurve =
                chargeRepository2.queryChartEntries(this, chartMode, user, null, startDate, endDate, null)
                        .t(new p<List<ChartEntry>, List<ChartEntry>>() {
                            @Override
                            public List<ChartEntry> call(List<ChartEntry> resChartEntries) {
                                // Raw entries pass through fillChartEntries for the chosen mode
                                // before being turned into points between start and end.
                                return FormStatistics.fillChartEntries(mode, resChartEntries);
                            }
                        }).t(new p<List<ChartEntry>, List<FormCurveView.CurvePoint>>() {
                    @Override
                    public List<FormCurveView.CurvePoint> call(List<ChartEntry> chartEntries) {
                        return FormStatistics.toCurvePoints(mode, chartEntries, start, end);
                    }
                });

        addSubscription(query_type.b(query_total, new q<List<Bill>, double[], ReportData>() {
            @Override
            public ReportData a(List<Bill> rows, double[] totals) {
                ReportData reportData = new ReportData();
                reportData.rows = rows;
                // Totals index 0 is income and 1 is expense; a null array leaves both at zero.
                if (totals != null) {
                    reportData.totalIncome = totals[0];
                    reportData.totalExpense = totals[1];
                }
                return reportData;
            }
        }).b(queryCurve, new q<ReportData, List<FormCurveView.CurvePoint>, ReportData>() {
            @Override
            public ReportData a(ReportData reportData, List<FormCurveView.CurvePoint> curvePoints) {
                // Stores the mode and income/expense side used for this load, so bindReport draws
                // from these rather than from fields that may have changed since.
                reportData.curvePoints = curvePoints;
                reportData.chartMode = mode;
                reportData.inOutType = type;
                return reportData;
            }
        }).a(JZApp.<ReportData>workerThreadChange()).b(new n<ReportData>() {
            @Override
            public void onNext(ReportData reportData) {
                handleReport(reportData);
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable t) {
                // Errors are only logged, and the views keep their previous data.
                logger.d("load Charge data failed!", t);
            }

            private void handleReport(ReportData reportData) {
                bindReport(reportData, forceAnimation);
            }
        }));
    }

    private void bindReport(ReportData reportData, boolean animation) {
        FundFormPieView formPieView = (FundFormPieView) ViewFinder.find(headerView, R.id.form_pie_view);

        // Rows are copied once, and the same copy goes to both the list and the pie.
        List<Bill> rows = new ArrayList<>(reportData.rows);
        adapter.setData(rows, false);
        formPieView.setData(rows, animation);

        TextView inOutDesc = (TextView) ViewFinder.find(headerView, R.id.total_in_out_desc);
        TextView in_outTotal = (TextView) ViewFinder.find(headerView, R.id.total_in_out);
        // Label and total follow the side stored in the report: 总收入 (total income) with
        // totalIncome for 1, otherwise 总支出 (total expense) with totalExpense.
        if (reportData.inOutType == 1) {
            inOutDesc.setText("总收入");
            String totalIncome = CalendarUtils.formatNumber(reportData.totalIncome, false, false);
            in_outTotal.setText(totalIncome);
        } else {
            inOutDesc.setText("总支出");
            String totalExpense = CalendarUtils.formatNumber(reportData.totalExpense, false, false);
            in_outTotal.setText(totalExpense);
        }
        CharSequence str = in_outTotal.getText();
        // Longer totals get smaller text: a total rendered as nine characters gets size 13, one of
        // four characters gets 16.
        if (str.length() > 5) {
            in_outTotal.setTextSize(13);
        } else {
            in_outTotal.setTextSize(16);
        }

        View emptyPie = ViewFinder.find(headerView, R.id.form_pie_empty);
        View totalLayout = ViewFinder.find(headerView, R.id.form_pie_total);
        // No rows shows the empty placeholder and hides the pie and the total.
        if (rows.size() == 0) {
            emptyPie.setVisibility(View.VISIBLE);
            formPieView.setVisibility(View.GONE);
            totalLayout.setVisibility(View.GONE);
        } else {
            emptyPie.setVisibility(View.GONE);
            formPieView.setVisibility(View.VISIBLE);
            totalLayout.setVisibility(View.VISIBLE);
        }

        // Must run before the curve is set, because it copies the report's chart mode into
        // tabIndex, which setData reads below.
        selectTypeTab(reportData.chartMode);

        FormCurveView formCurveView = (FormCurveView) ViewFinder.find(headerView, R.id.form_curve);
        View emptyCurve = ViewFinder.find(headerView, R.id.form_curve_empty);
        // A null or empty curve shows its placeholder instead.
        if (reportData.curvePoints == null || reportData.curvePoints.size() == 0) {
            emptyCurve.setVisibility(View.VISIBLE);
            formCurveView.setVisibility(View.GONE);
        } else {
            formCurveView.setData(reportData.curvePoints, tabIndex);
            formCurveView.setVisibility(View.VISIBLE);
            emptyCurve.setVisibility(View.GONE);
        }
    }

    private void showTotals(double[] totals) {
        // These labels show the all-time totals and are found in the activity layout, not the list
        // header.
        TextView totalIn = (TextView) findViewById(R.id.total_in);
        TextView totalOut = (TextView) findViewById(R.id.total_out);
        // A null result shows zero for both income and expense.
        if (totals == null) {
            totals = new double[2];
        }
        String total_in = CalendarUtils.formatNumber(totals[0], false, false);
        String total_out = CalendarUtils.formatNumber(totals[1], false, false);
        totalIn.setText(total_in);
        totalOut.setText(total_out);
    }

    private void updateFirstChargeDate(Date firstChargeDate) {
        // With no first charge date, now is used, so the picker's earliest selectable month
        // becomes the current one.
        if (firstChargeDate != null)
            this.firstChargeDate = firstChargeDate;
        else
            this.firstChargeDate = new Date();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(this.firstChargeDate);
        FormMonthPickerView picker = (FormMonthPickerView) ViewFinder.find(headerView, R.id.date_picker);
        picker.setMinDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
    }

    /**
     * Result of one chart load: rows and totals from the first two queries, curve points from the
     * third, plus the chart mode and income/expense side they were queried for.
     */
    static class ReportData {

        List<Bill> rows;
        List<FormCurveView.CurvePoint> curvePoints;
        int chartMode;
        int inOutType;
        double totalIncome = 0;
        double totalExpense = 0;

    }
}
