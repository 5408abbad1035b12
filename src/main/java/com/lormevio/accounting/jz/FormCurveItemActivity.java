/*
 * Shows one bill's amounts over time as a curve and a list, for the bill id, name and color passed
 * in the intent. The period state (statisticsCycle, pickerDate, rangeStart/rangeEnd and firstDate)
 * comes from the intent or a saved bundle. loadFirstDate then fetches a charge date to bound the
 * month picker. loadCurveData turns the period into a from/to window and a curve granularity,
 * queries report details and passes the result to drawCurve, updateSummary and the items list that
 * onRangeChanged slices. Picker, tab, range-picker results and event-bus messages all end in
 * loadCurveData or loadFirstDate.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.CurveFormAdapter;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.data.BillItem;
import com.lormevio.accounting.data.RangeStats;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.event.MemberParam;
import com.lormevio.accounting.event.ShareBookEvent;
import com.lormevio.accounting.event.UserChargeParam;
import com.lormevio.accounting.event.UserUpdateParam;
import com.lormevio.accounting.jz.setup.DataExportSegmentPickActivity;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.ReportQueryDao;
import com.lormevio.accounting.service.UserChargeDao;
import com.lormevio.accounting.ui.FormItemCurveView;
import com.lormevio.accounting.ui.FormMonthPickerView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.CurveDataBuilder;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Optional;
import com.g.a.SkinResources;
import com.g.a.SkinManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class FormCurveItemActivity extends BaseActivity implements View.OnClickListener, FormItemCurveView.RangeListener, FormMonthPickerView.MonthSelectListener {

    /**
     * Keys for the intent extras; bill id, name, color and record type are read back in
     * restoreState, initViews and updateSummary, while the statistics cycle and range keys are
     * plain literals shared by newIntent and restoreState.
     */
    final static String EXTRA_BILL_ID = "PARAM_BILL_ID";
    final static String EXTRA_BILL_NAME = "PARAM_BILL_NAME";
    final static String EXTRA_BILL_COLOR = "PARAM_BILL_COLOR";
    final static String EXTRA_RECORD_TYPE = "PARAM_RECORD_TYPE";
    final static String EXTRA_PICKER_DATE = "PARAM_CURRENT_PICKER_DATE";

    /**
     * Root layout used as the lookup root for every ViewCache call; the event-bus handlers return
     * early while it is still null.
     */
    private View rootView;
    /**
     * Last non-empty list shown by loadCurveData, kept so onRangeChanged can slice it by the
     * chart's indexes; emptied when a query returns no rows.
     */
    private List<RangeStats> items = new ArrayList<>(0);
    private String billId;
    /**
     * Period picked in the month picker; only read by loadCurveData when statisticsCycle is 0
     * (month) or 1 (year).
     */
    private Date pickerDate;
    /**
     * Custom range bounds; updateRangeHeader treats the range as active only when both are
     * non-null.
     */
    private Date rangeStart;
    private Date rangeEnd;
    /**
     * Lower bound for the "all" period and start bound handed to the range picker; loadFirstDate
     * gives it a fixed fallback before its query returns.
     */
    private Date firstDate;
    /**
     * Period mode, as set by onDateSelected and onActivityResult: 0 single month, 1 whole year, 2
     * everything, 3 custom range.
     */
    private int statisticsCycle;
    /**
     * Mode restored when the custom range is deleted; onActivityResult records it only when
     * leaving a non-custom mode.
     */
    private int lastCycle = 2;
    /**
     * Curve granularity of the header tabs, 0 day, 1 week, 2 month, matching the tab order in
     * selectCycle; it drives the query, the labels and the summary unit.
     */
    private int cycleType;
    private CurveFormAdapter adapter;
    /**
     * Set before an event-triggered reload; if that reload finds no charge date, the activity
     * finishes instead of falling back to today.
     */
    private boolean reloadPending;

    /**
     * Dates travel as epoch millis with -1 for null, decoded by restoreState; when the cycle is
     * not 3, rangeStart carries the picker date instead of a range start.
     */
    public static Intent newIntent(Context context, int statisticsCycle, Date rangeStart, @Nullable Date rangeEnd,
                                   String billId, String billName, int billColor, int recordType) {
        Intent intent = new Intent(context, FormCurveItemActivity.class);
        intent.putExtra("PARAM_STATISTICS_CYCLE", statisticsCycle);
        intent.putExtra("PARAM_DATE_RANGE_START", rangeStart == null ? -1 : rangeStart.getTime());
        intent.putExtra("PARAM_DATE_RANGE_END", rangeEnd == null ? -1 : rangeEnd.getTime());
        intent.putExtra(EXTRA_BILL_ID, billId);
        intent.putExtra(EXTRA_BILL_NAME, billName);
        intent.putExtra(EXTRA_BILL_COLOR, billColor);
        intent.putExtra(EXTRA_RECORD_TYPE, recordType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initViews, which reads pickerDate and statisticsCycle to place the month
        // picker.
        restoreState(savedInstanceState);
        setContentView(R.layout.activity_form_curve_item);
        initViews();
        // This only toggles between the custom-range header and the month picker
        // based on rangeStart and rangeEnd. It must run after initViews has set rootView.
        updateRangeHeader();
        // Its callback reloads the curve itself only in custom-range mode.
        loadFirstDate();
        // Four event-bus message kinds lead to the same reload: a charge change always, a user
        // update only for the current user, a member change only at position 1, a share-book event
        // only with action 2. Each sets reloadPending first so an empty result closes the screen.
        addSubscription(JZApp.getEBus()
                .toObservable().subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        if (o instanceof UserChargeParam) {
                            if (rootView == null) return;
                            reloadPending = true;
                            loadFirstDate();
                        } else if (o instanceof UserUpdateParam) {
                            if (rootView == null) return;
                            if (((UserUpdateParam) o).currentUser) {
                                reloadPending = true;
                                loadFirstDate();
                            }
                        } else if (o instanceof MemberParam) {
                            if (rootView == null) return;
                            if (((MemberParam) o).position == 1) {
                                reloadPending = true;
                                loadFirstDate();
                            }
                        } else if (o instanceof ShareBookEvent) {
                            if (rootView == null) return;
                            ShareBookEvent event = (ShareBookEvent) o;
                            if (event.action == 2) {
                                reloadPending = true;
                                loadFirstDate();
                            }
                        }
                    }
                }));
    }

    /**
     * Saved-state keys missing from the bundle read back as 0, so the > 0 tests map them to null;
     * the picker date uses -1 as its default instead.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            long timestamp = savedInstanceState.getLong("mDateRangeStart");
            rangeStart = timestamp > 0 ? new Date(timestamp) : null;
            timestamp = savedInstanceState.getLong("mDateRangeEnd");
            rangeEnd = timestamp > 0 ? new Date(timestamp) : null;
            timestamp = savedInstanceState.getLong("dFirst");
            firstDate = timestamp > 0 ? new Date(timestamp) : null;
            statisticsCycle = savedInstanceState.getInt("mCycle");
            timestamp = savedInstanceState.getLong("mPickerDate", -1);
            pickerDate = timestamp != -1 ? new Date(timestamp) : null;
        } else {
            final long rangeStartTimestamp = getIntent().getLongExtra("PARAM_DATE_RANGE_START", -1);
            final long rangeEndTimestamp = getIntent().getLongExtra("PARAM_DATE_RANGE_END", -1);
            statisticsCycle = getIntent().getIntExtra("PARAM_STATISTICS_CYCLE", -1);
            rangeStart = rangeStartTimestamp == -1 ? null : new Date(rangeStartTimestamp);
            rangeEnd = rangeEndTimestamp == -1 ? null : new Date(rangeEndTimestamp);
            // Outside custom mode the range start extra is really the picker date, e.g. cycle 0
            // with a month start becomes pickerDate with rangeStart null; rangeEnd is left as
            // passed.
            if (statisticsCycle != 3) {
                pickerDate = rangeStart;
                rangeStart = null;
            }
        }
        // Read from the intent on both paths because onSaveInstanceState never stores it.
        billId = getIntent().getStringExtra(EXTRA_BILL_ID);
    }

    /**
     * Null dates are simply not written, which restoreState reads back as null through its default
     * values.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (rangeStart != null) {
            outState.putLong("mDateRangeStart", rangeStart.getTime());
        }
        if (rangeEnd != null) {
            outState.putLong("mDateRangeEnd", rangeEnd.getTime());
        }
        if (firstDate != null) {
            outState.putLong("dFirst", firstDate.getTime());
        }
        outState.putInt("mCycle", statisticsCycle);
        if (pickerDate != null) {
            outState.putLong("mPickerDate", pickerDate.getTime());
        }
    }

    private void initViews() {
        rootView = findViewById(R.id.rootView);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getIntent().getStringExtra(EXTRA_BILL_NAME));

        final View cycleLayout = ViewCache.findCachedView(rootView, R.id.list_header);
        final View rangeLayout = ViewCache.findCachedView(rootView, R.id.list_header2);
        final ListView listView = (ListView) ViewCache.findCachedView(rootView, R.id.form_list);
        // The range header is added first so it sits above the cycle tabs; the item click handler
        // subtracts these headers from the position.
        listView.addHeaderView(AppUtils.wrapInListLayout(rangeLayout));
        listView.addHeaderView(AppUtils.wrapInListLayout(cycleLayout));
        ViewCache.findCachedView(rootView, R.id.cycle_day).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.cycle_week).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.cycle_month).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.date_range_title).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.date_range_sel).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.date_range_del).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.axis_help).setOnClickListener(this);
        adapter = new CurveFormAdapter(asContext());
        // A missing color extra falls back to an opaque red line.
        adapter.setLineColor(getIntent().getIntExtra(EXTRA_BILL_COLOR, 0xffff0000));
        listView.setAdapter(adapter);

        FormMonthPickerView monthPickerView = (FormMonthPickerView) ViewCache.findCachedView(rootView, R.id.date_picker);
        monthPickerView.setListener(this);
        // Year mode opens the picker on the year with month -1, month mode on year and month, and
        // any other non-custom mode on -1/-1; custom mode is skipped because its header hides the
        // picker.
        if (pickerDate != null && statisticsCycle != 3) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(pickerDate);
            if (statisticsCycle == 1) {
                monthPickerView.setDefaultPos(calendar.get(Calendar.YEAR), -1);
            } else if (statisticsCycle == 0) {
                monthPickerView.setDefaultPos(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
            } else {
                monthPickerView.setDefaultPos(-1, -1);
            }
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Header rows give negative positions and footers positions past the adapter, so
                // both are ignored.
                position -= listView.getHeaderViewsCount();
                if (position < 0 || position >= adapter.getCount()) {
                    return;
                }
                EventTracker.onEvent(asContext(), "forms_item_detail", "分类折线图-点击流水");
                // adapter.getItems() holds the filtered, reversed list from onRangeChanged, so the
                // position indexes that list and not the items field.
                RangeStats stats = (RangeStats) adapter.getItems().get(position);
                final String billColor = AppUtils.toHexColor(adapter.getLineColor());
                // The share-book flag is forwarded so the flow screen queries the same way the
                // curve did.
                boolean syncData = JZApp.getCurrentUser().getUserExtra().isShareBook();
                Intent intent = FormBillFlowActivity.createIntent(asContext(), billColor, billId,
                        3, stats.getStartDate(), stats.getEndDate(), false, syncData, null);
                startActivity(intent);
            }
        });

        FormItemCurveView curveView = (FormItemCurveView) ViewCache.findCachedView(rootView, R.id.form_curve);
        curveView.setListener(this);
    }

    /**
     * Tab clicks pass autoCycle false so the granularity the user chose is kept instead of being
     * derived from the period.
     */
    @Override
    public void onClick(View v) {
        int vid = v.getId();
        switch (vid) {
            case R.id.cycle_day: {
                EventTracker.onEvent(asContext(), "forms_classify_cycle_day", "分类折线图-日");
                selectCycle(0);
                loadCurveData(false);
                break;
            }
            case R.id.cycle_week: {
                EventTracker.onEvent(asContext(), "forms_classify_cycle_week", "分类折线图-周");
                selectCycle(1);
                loadCurveData(false);
                break;
            }
            case R.id.cycle_month: {
                EventTracker.onEvent(asContext(), "forms_classify_cycle_month", "分类折线图-月");
                selectCycle(2);
                loadCurveData(false);
                break;
            }
            // firstDate is non-null here because loadFirstDate sets its fallback synchronously in
            // onCreate.
            case R.id.date_range_title: {
                Intent intent = DataExportSegmentPickActivity.createIntent(asContext(),
                        firstDate.getTime(), -1, "自定义时间");
                startActivityForResult(intent, FormsFragment.REQUEST_PICK_DATE_RANGE);
                break;
            }
            // Only opens the picker while no range is set; with a range shown this view is hidden
            // and the title opens it instead.
            case R.id.date_range_sel: {
                //第一次选择日期范围
                if (rangeStart == null) {
                    EventTracker.onEvent(JZApp.getAppContext(), "form_item_date_custom", "分类折线图-编辑时间");
                    Intent intent = DataExportSegmentPickActivity.createIntent(asContext(),
                            firstDate.getTime(), -1, "自定义时间");
                    startActivityForResult(intent, FormsFragment.REQUEST_PICK_DATE_RANGE);
                }
                break;
            }
            // Restores the previous mode and swaps the header back to the picker; autoCycle true
            // re-derives the granularity for that mode.
            case R.id.date_range_del: {
                EventTracker.onEvent(JZApp.getAppContext(), "form_date_custom_delete", "报表-删除自定义饼图时间");
                rangeStart = rangeEnd = null;
                statisticsCycle = lastCycle;
                updateRangeHeader();
                loadCurveData(true);
                break;
            }
            // The help text only applies to weekly buckets, and selectCycle hides the button for
            // other granularities.
            case R.id.axis_help: {
                if (cycleType != 1) {
                    logger.d("onClick help with illegal state!");
                    return;
                }
                View msg = ViewCache.findCachedView(rootView, R.id.axis_help_msg);
                msg.setVisibility(msg.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            }
        }
    }

    /**
     * Each case fixes pickerDate to the first day of the picked period, e.g. year Y with month -1
     * gives January 1 of Y and mode 1; for year -1 the date is a placeholder, since mode 2 never
     * reads pickerDate.
     */
    @Override
    public void onDateSelected(int year, int month) {
        EventTracker.onEvent(JZApp.getAppContext(), "form_date_picked", "报表-点击时间轴");
        Calendar pickedCalendar = Calendar.getInstance();
        //年为-1表示全部，月为-1表示全年
        if (year == -1) {
            pickedCalendar.set(0, Calendar.JANUARY, 1);
            statisticsCycle = 2;
        } else if (month == -1) {
            pickedCalendar.set(year, Calendar.JANUARY, 1);
            statisticsCycle = 1;
        } else {
            pickedCalendar.set(year, month, 1);
            statisticsCycle = 0;
        }
        // The header is only updated, which swaps it back to the picker, when a
        // custom range was showing before.
        boolean refresh = rangeEnd != null;
        pickerDate = pickedCalendar.getTime();
        rangeStart = rangeEnd = null;
        if (refresh) {
            updateRangeHeader();
        }
        loadCurveData(true);
    }

    /**
     * A missing start falls back to firstDate (or -1 when that is null) and a missing end to now;
     * any value not above 0 becomes null.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case FormsFragment.REQUEST_PICK_DATE_RANGE: {
                    long rangeStartTimestamp = data.getLongExtra("RESULT_START_DATE",
                            firstDate == null ? -1 : firstDate.getTime());
                    long rangeEndTimestamp = data.getLongExtra("RESULT_END_DATE",
                            System.currentTimeMillis());
                    rangeStart = rangeStartTimestamp > 0 ? new Date(rangeStartTimestamp) : null;
                    rangeEnd = rangeEndTimestamp > 0 ? new Date(rangeEndTimestamp) : null;
                    // Guarded so repeated custom picks do not overwrite the mode to return to with
                    // 3.
                    if (statisticsCycle != 3) {
                        lastCycle = statisticsCycle;
                    }
                    statisticsCycle = 3;
                    updateRangeHeader();
                    loadCurveData(true);
                    break;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Swaps the header between the month picker with its "select range" button and the range title
     * with its delete button.
     */
    private void updateRangeHeader() {
        FormMonthPickerView monthPickerView = (FormMonthPickerView) ViewCache.findCachedView(rootView, R.id.date_picker);
        boolean custom = rangeStart != null && rangeEnd != null;
        //自定义折线图
        if (custom) {
            monthPickerView.setVisibility(View.GONE);
            ViewCache.findCachedView(rootView, R.id.date_range_sel).setVisibility(View.GONE);
            ViewCache.findCachedView(rootView, R.id.date_range_title).setVisibility(View.VISIBLE);
            ViewCache.findCachedView(rootView, R.id.date_range_del).setVisibility(View.VISIBLE);
            TextView summary = (TextView) ViewCache.findCachedView(rootView, R.id.date_range_title);
            // Both ends are shown as year-month-day, joined by a tilde.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            summary.setText(sdf.format(rangeStart) + " ~ " + sdf.format(rangeEnd));
        } else {
            monthPickerView.setVisibility(View.VISIBLE);
            ViewCache.findCachedView(rootView, R.id.date_range_sel).setVisibility(View.VISIBLE);
            ViewCache.findCachedView(rootView, R.id.date_range_title).setVisibility(View.GONE);
            ViewCache.findCachedView(rootView, R.id.date_range_del).setVisibility(View.GONE);
        }
    }

    /**
     * The fallback is set synchronously so onClick can use firstDate before the query finishes.
     * Shared books query by books id alone, others by user and books id; the result is delivered
     * through JZApp.workerSThreadChange().
     */
    private void loadFirstDate() {
        if (firstDate == null) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(2015, Calendar.DECEMBER, 1);
            firstDate = calendar.getTime();
        }
        final String userId = JZApp.getCurrentUser().getUserId();
        final String booksId = JZApp.getCurrentUser().getUserExtra().getAccountBook().getBooksId();
        UserChargeDao chargeDao = DaoManager2.getInstance().getUserChargeDao();
        Single<Optional<Date>> single = JZApp.getCurrentUser().getUserExtra().isShareBook()
                ? chargeDao.queryChargeByKey(asContext(), booksId, null)
                : chargeDao.queryLatestChargeDate(asContext(), userId, booksId);
        addSubscription(single.compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Optional<Date>>() {
                    @Override
                    public void accept(Optional<Date> optional) throws Exception {
                        // With no date, a pending reload closes the screen, while a first load
                        // falls back to the current date.
                        Date date = optional.orNull();
                        if (date == null) {
                            if (reloadPending) {
                                finish();
                                return;
                            }
                            date = new Date();
                        }
                        reloadPending = false;
                        firstDate = date;
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date);
                        FormMonthPickerView monthPickerView = (FormMonthPickerView) ViewCache.findCachedView(rootView, R.id.date_picker);
                        // Bounds the month picker by the year and month of the fetched date.
                        monthPickerView.setDateRange(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
                        // Other modes are not reloaded from here.
                        if (statisticsCycle == 3) {
                            loadCurveData(true);
                        }
                    }
                }));
    }

    /**
     * autoCycle true lets the period pick the granularity: year gives month buckets, month gives
     * week buckets, custom and all ask CurveDataBuilder.resolvePeriodType.
     */
    private void loadCurveData(boolean autoCycle) {
        Date dFrom;
        Date dTo;
        int curveCycle = cycleType;
        if (statisticsCycle == 1) {
            //全年
            final Calendar cal = Calendar.getInstance();
            cal.setTime(pickerDate);
            // Starts one second after midnight on January 1; the end is the same instant a year
            // later.
            cal.set(cal.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 1);
            dFrom = cal.getTime();
            cal.add(Calendar.YEAR, 1);
            dTo = cal.getTime();
            if (autoCycle) {
                curveCycle = 2;
            }
        } else if (statisticsCycle == 0) {
            //单月
            final Calendar cal = Calendar.getInstance();
            cal.setTime(pickerDate);
            // Trace for a 31-day month: day 1 at 00:00:01, add a month to reach day 1 of the next
            // month, subtract a day to get day 31 at 00:00:01 as the end.
            cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1, 0, 0, 1);
            dFrom = cal.getTime();
            cal.add(Calendar.MONTH, 1);
            cal.add(Calendar.DAY_OF_MONTH, -1);
            dTo = cal.getTime();
            if (autoCycle) {
                curveCycle = 1;
            }
        } else if (statisticsCycle == 3) {
            //自定义时间段
            dFrom = rangeStart;
            dTo = rangeEnd;
            if (autoCycle) {
                curveCycle = CurveDataBuilder.resolvePeriodType(dFrom, dTo);
            }
        } else {
            //所有
            dFrom = firstDate == null ? new Date() : firstDate;
            dTo = new Date();
            if (autoCycle) {
                curveCycle = CurveDataBuilder.resolvePeriodType(dFrom, dTo);
            }
        }
        // Only calls selectCycle when the derived granularity differs, which also moves the tab
        // highlight.
        if (autoCycle && curveCycle != cycleType) {
            selectCycle(curveCycle);
        }
        final User user = JZApp.getCurrentUser();
        ReportQueryDao reportQueryDao = DaoManager2.getInstance().getReportQueryDao();
        boolean syncData = user.getUserExtra().isShareBook();
        final String booksId = user.getUserExtra().getAccountBook().getBooksId();
        // Shared books query by books id alone; private books add the user id.
        final Single<List<BillItem>> detailSingle = syncData
                ? reportQueryDao.queryDetailsByDate(this, curveCycle, booksId, dFrom, dTo, billId)
                : reportQueryDao.queryDetails(this, curveCycle, user.getUserId(), booksId, dFrom, dTo, billId);
        // Final copies so the anonymous functions below can capture the values.
        final int cycle = curveCycle;
        final Date start = dFrom;
        final Date end = dTo;
        // Gaps between dates are filled first, then the rows become RangeStats for the from/to
        // window, both before the subscriber runs.
        addSubscription(detailSingle.map(new Function<List<BillItem>, List<BillItem>>() {
            @Override
            public List<BillItem> apply(List<BillItem> charges) {
                return CurveDataBuilder.fillMissingDates(cycle, charges);
            }
        }).map(new Function<List<BillItem>, List<RangeStats>>() {
            @Override
            public List<RangeStats> apply(List<BillItem> charges) {
                return CurveDataBuilder.buildPercentEntries(cycle, charges, start, end);
            }
        }).compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<RangeStats>>() {
                    @Override
                    public void accept(List<RangeStats> stats) throws Exception {
                        // An empty result shows the empty view and clears the list and adapter,
                        // leaving the curve view and summary texts as they were.
                        if (stats == null || stats.size() == 0) {
                            ViewCache.findCachedView(rootView, R.id.empty_form).setVisibility(View.VISIBLE);
                            ViewCache.findCachedView(rootView, R.id.form_list).setVisibility(View.GONE);
                            adapter.clearItems();
                            items.clear();
                            return;
                        }
                        ViewCache.findCachedView(rootView, R.id.empty_form).setVisibility(View.GONE);
                        ViewCache.findCachedView(rootView, R.id.form_list).setVisibility(View.VISIBLE);
                        // drawCurve subscribes its own pipeline, so the curve may update after
                        // items and the summary have changed.
                        drawCurve(stats, cycle);
                        items.clear();
                        items.addAll(stats);
                        updateSummary(stats);
                    }
                }));
    }

    /**
     * Only positive amounts count, e.g. amounts 0, 30, 60 give count 2, total 90, average 45 and
     * max 60; the parameter shadows the items field.
     */
    private void updateSummary(List<RangeStats> items) {
        double dataCount = 0;
        double dataTotal = 0;
        double dataMoney;
        double dataMax = Double.MIN_VALUE;
        for (RangeStats stats : items) {
            if ((dataMoney = stats.getAmount()) > 0) {
                dataCount++;
                dataTotal += dataMoney;
                if (dataMoney > dataMax) {
                    dataMax = dataMoney;
                }
            }
        }
        double dataAvg = dataCount > 0 ? dataTotal / dataCount : 0;
        TextView textAvg = (TextView) ViewCache.findCachedView(rootView, R.id.range_avg_money);
        TextView textMax = (TextView) ViewCache.findCachedView(rootView, R.id.range_max_money);
        TextView textTotal = (TextView) ViewCache.findCachedView(rootView, R.id.range_total_money);
        String unit;
        // Record type 0 picks the expense label, anything else the income label.
        String rcdType = getIntent().getIntExtra(EXTRA_RECORD_TYPE, 0) == 0 ? "支出" : "收入";
        // The unit follows cycleType, so tabs and summary agree even after an automatic cycle
        // change.
        if (cycleType == 1) {
            unit = "周";
        } else if (cycleType == 2) {
            unit = "月";
        } else {
            unit = "日";
        }
        SkinResources resources = SkinManager.getInstance().getResources();
        int textColor1 = resources.getColor("skin_color_text_third");
        int textColor2 = resources.getColor("skin_color_text_primary");
        // Average and max get the primary text color; the total uses the third text color.
        textAvg.setText(buildSummaryText(dataAvg, unit + "均" + rcdType, textColor2));
        textMax.setText(buildSummaryText(dataMax, "最大值", textColor2));
        textTotal.setText(buildSummaryText(dataTotal, "合计", textColor1));
    }

    /**
     * toIdx is inclusive: with 10 items, from 3 and to 5 give subList(3, 6), three items. An empty
     * list clamps both ends to 0 and gives an empty slice.
     */
    @Override
    public void onRangeChanged(int color, int fromIdx, int toIdx) {
        final int size = items.size();
        fromIdx = Math.max(0, Math.min(fromIdx, size - 1));
        toIdx = Math.max(0, Math.min(toIdx + 1, size));
        List<RangeStats> range = items.subList(fromIdx, toIdx);
        //去掉金额为0的曲线
        List<RangeStats> data = new LinkedList<>();
        for (RangeStats rangeStats : range) {
            if (rangeStats.getAmount() > 0) {
                // Inserting at the head reverses the slice, so the list shows the latest bucket
                // first.
                data.add(0, rangeStats);
            }
        }
        adapter.setData(data, false, color);
    }

    /**
     * The amount line is colored and sized 18dp, and the suffix goes on a second line with the
     * default style.
     */
    private CharSequence buildSummaryText(double val, String suffix, int textColor) {
        String summary = AppUtils.formatMoneyWithSeparator(val);
        SpannableString ss = new SpannableString(summary + "\n" + suffix);
        ss.setSpan(new ForegroundColorSpan(textColor), 0, summary.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new AbsoluteSizeSpan(18, true), 0, summary.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * Each stat becomes a DataPoint with two labels formatted for the granularity; the list is
     * passed to the curve view with the line color and cycle.
     */
    private void drawCurve(final List<RangeStats> data, final int cycle) {
        addSubscription(Observable.fromIterable(data)
                .map(new Function<RangeStats, FormItemCurveView.DataPoint>() {
                    @Override
                    public FormItemCurveView.DataPoint apply(RangeStats stats) {
                        String[] labels = CurveDataBuilder.formatLabels(cycle, stats.getStartDate(), stats.getEndDate());
                        return new FormItemCurveView.DataPoint(labels[0], labels[1], stats.getAmount());
                    }
                })
                .toList().compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<FormItemCurveView.DataPoint>>() {
                    @Override
                    public void accept(List<FormItemCurveView.DataPoint> points) throws Exception {
                        FormItemCurveView curveView = (FormItemCurveView) ViewCache.findCachedView(rootView, R.id.form_curve);
                        curveView.setData(points, adapter.getLineColor(), cycle);
                    }
                }));
    }

    /**
     * The cycle value doubles as the tab index, so 0, 1 and 2 must stay in day, week, month order.
     */
    private void selectCycle(final int cycle) {
        //高亮选中的周期
        cycleType = cycle;
        final TextView[] textViews = new TextView[]{
                (TextView) ViewCache.findCachedView(rootView, R.id.cycle_day),
                (TextView) ViewCache.findCachedView(rootView, R.id.cycle_week),
                (TextView) ViewCache.findCachedView(rootView, R.id.cycle_month),
        };
        SkinResources resources = SkinManager.getInstance().getResources();
        int selectedColor = resources.getColor("skin_color_text_third");
        int unselectedColor = resources.getColor("skin_color_text_second");
        for (int j = 0; j < textViews.length; j++) {
            textViews[j].setTextColor(j == cycle ? selectedColor : unselectedColor);
        }
        //移动周期指示条
        final View indicateView = ViewCache.findCachedView(rootView, R.id.cycle_indicator);
        // Posted so the first tab's width is read after layout; the indicator moves by cycle times
        // that width, e.g. cycle 2 with 120px tabs gives 240px.
        indicateView.post(new Runnable() {
            @Override
            public void run() {
                final int width = textViews[0].getWidth();
                final int offset = cycle * width;
                indicateView.setTranslationX(offset);
            }
        });
        // The help button shows only for weekly buckets, and leaving them also hides any open help
        // message.
        if (cycle == 1) {
            ViewCache.findCachedView(rootView, R.id.axis_help).setVisibility(View.VISIBLE);
        } else {
            ViewCache.findCachedView(rootView, R.id.axis_help).setVisibility(View.GONE);
            ViewCache.findCachedView(rootView, R.id.axis_help_msg).setVisibility(View.GONE);
        }
    }
}
