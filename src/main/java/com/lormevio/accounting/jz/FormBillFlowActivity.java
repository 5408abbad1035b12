/*
 * Shows the bill entries of one bill type or one member over a date range, either as a single flat
 * list or as month groups that can be expanded. The two createIntent builders pack the filters
 * into Intent extras, and onCreate reads them back. onCreate then picks the layout mode from
 * statisticsType and starts loading. Month mode first loads one total per month, and the entries
 * for a month are fetched only when its group is expanded. Bill-change and current-user events
 * reload the data through the same path, and the screen closes itself whenever a load comes back
 * empty.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.AccountDetailAdapter;
import com.lormevio.accounting.adapter.AccountDetailAdapter2;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.ReportQueryDao;
import com.lormevio.accounting.event.UserChargeParam;
import com.lormevio.accounting.event.UserUpdateParam;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.MonthTotalData;
import com.lormevio.accounting.data.GroupSummary;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.ui.ExpandXListView;
import com.g.a.SkinManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

public class FormBillFlowActivity extends BaseActivity {

    /**
     * Extra keys shared by both createIntent builders and onCreate; a value put under one key must
     * be read back with the same type.
     */
    private static String titleColorKey = "PARAM_TITLE_COLOR";
    private static String billTypeIdKey = "PARAM_BILL_TYPE_ID";
    private static String statisticsTypeKey = "PARAM_STATISTICS_TYPE";
    private static String startDateKey = "PARAM_START_DATE";
    private static String endDateKey = "PARAM_END_DATE";
    private static String memberIdKey = "PARAM_MEMBER_ID";
    private static String memberNameKey = "PARAM_MEMBER_NAME";
    private static String recordTypeKey = "PARAM_RECORD_TYPE";
    private static String booksIdKey = "PARAM_BOOKS_ID";
    private static String isShareBookKey = "PARAM_IS_SHARE_BOOK";

    /**
     * An empty billTypeId selects the member queries and the member-name title, and a non-empty
     * one selects the bill-type queries and the fixed title.
     */
    private String billTypeId;
    private String memberId;
    private String memberName;
    /**
     * Adapter for the month-group list; it caches charges per month label, so a group that is
     * expanded again does not query again.
     */
    private AccountDetailAdapter adapter;
    /**
     * Adapter for the flat list used when entries are not grouped by month.
     */
    private AccountDetailAdapter2 monthAdapter;
    private int statisticsType; //统计类型，3 => 自定义时间段
    /**
     * startDate is required, and onCreate finishes without it; endDate stays null unless
     * statisticsType is 3.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Bill-type entry point: recordType is never set here, so onCreate reads its default of 0. The
     * isMulti flag is stored under booksIdKey, and the loaders read it back from there as a
     * boolean. A null endDate is sent as -1.
     */
    public static Intent createIntent(Context context, @Nullable String titleColor, String billTypeId, int statisticsType, @NonNull Date startDate, @Nullable Date endDate, boolean isMulti, boolean shareBook, String memberId) {

        Intent intent = new Intent(context, FormBillFlowActivity.class);
        intent.putExtra(titleColorKey, titleColor);
        intent.putExtra(billTypeIdKey, billTypeId);
        intent.putExtra(statisticsTypeKey, statisticsType);
        intent.putExtra(startDateKey, startDate.getTime());
        intent.putExtra(endDateKey, endDate == null ? -1l : endDate.getTime());
        intent.putExtra(booksIdKey, isMulti);
        intent.putExtra(isShareBookKey, shareBook);
        intent.putExtra(memberIdKey, memberId);
        return intent;
    }

    /**
     * Member entry point: no bill type is set, so the title becomes memberName and the
     * member-specific queries are used.
     */
    public static Intent createIntent(Context context, @Nullable String titleColor, String memberId, String memberName, int statisticsType, @NonNull Date startDate, @Nullable Date endDate, int recordType, boolean isMulti, boolean shareBook) {

        Intent intent = new Intent(context, FormBillFlowActivity.class);
        intent.putExtra(titleColorKey, titleColor);
        intent.putExtra(memberIdKey, memberId);
        intent.putExtra(memberNameKey, memberName);
        intent.putExtra(statisticsTypeKey, statisticsType);
        intent.putExtra(startDateKey, startDate.getTime());
        intent.putExtra(endDateKey, endDate == null ? -1l : endDate.getTime());
        intent.putExtra(recordTypeKey, recordType);
        intent.putExtra(booksIdKey, isMulti);
        intent.putExtra(isShareBookKey, shareBook);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_flow);
        billTypeId = getIntent().getStringExtra(billTypeIdKey);
        memberId = getIntent().getStringExtra(memberIdKey);
        memberName = getIntent().getStringExtra(memberNameKey);
        shareBook = getIntent().getBooleanExtra(isShareBookKey, false);
        // A missing type defaults to 2, which groups by month.
        statisticsType = getIntent().getIntExtra(statisticsTypeKey, 2);
        recordType = getIntent().getIntExtra(recordTypeKey, 0);
        // A start of -1 means no start date was sent, which the code treats as having nothing to
        // show.
        long start = getIntent().getLongExtra(startDateKey, -1l);
        // endDate is reset here and set only in the custom-range branch, so the other types query
        // with a null end.
        endDate = null;
        startDate = start == -1 ? null : new Date(start);
        if (startDate == null) {
            finish();
            return;
        }
        // Any type other than 0 to 3 skips every branch and keeps groupedByMonth at its default of
        // false, which gives the flat list.
        if (statisticsType == 0) {
            groupedByMonth = false;
        } else if (statisticsType == 1 || statisticsType == 2) {
            groupedByMonth = true;
        } else if (statisticsType == 3) {
            long end = getIntent().getLongExtra(endDateKey, -1l);
            endDate = end == -1 ? null : new Date(end);
            Calendar calStart = Calendar.getInstance();
            calStart.setTime(startDate);
            Calendar calEnd = Calendar.getInstance();
            calEnd.setTime(endDate);
            groupedByMonth = calStart.get(Calendar.YEAR) != calEnd.get(Calendar.YEAR) || calStart.get(Calendar.MONTH) != calEnd.get(Calendar.MONTH);
        }
        setTitleBarColor();
        // This method starts the initial load. It is called again on bill and
        // user events to reload.
        loadFlow();
        // Events are handled on whatever thread the bus delivers them; each handler simply starts
        // a new load.
        addSubscription(JZApp.getEBus().toObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        if (o instanceof UserChargeParam) {
                            onBillChanged((UserChargeParam) o);
                        } else if (o instanceof UserUpdateParam) {
                            onRefreshEvent((UserUpdateParam) o);
                        }
                    }
                }));
    }

    /**
     * Also builds both lists, so it must run before loadFlow, which writes into monthAdapter or
     * adapter.
     */
    private void setTitleBarColor() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(TextUtils.isEmpty(billTypeId) ? memberName : "流水");
        expandList = (ExpandXListView) findViewById(R.id.list);
        // The filter lets the adapter ask which groups are currently open in the list.
        adapter = new AccountDetailAdapter(this, new AccountDetailAdapter.PositionFilter() {
            @Override
            public boolean matches(int groupPosition) {
                return expandList.isGroupExpanded(groupPosition);
            }
        });
        adapter.setShowRemarks();
        expandList.setAdapter(adapter);
        // Pinned group headers are turned on only while no skin is applied.
        expandList.setPinnedGroupEnable(!SkinManager.getInstance().isSkinApplied());
        expandList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            // Expanding a month records its key and fetches that month's entries only when the
            // adapter holds none for its label. This listener also fires on programmatic
            // expandGroup calls in loadMonthTotals.
            @Override
            public void onGroupExpand(int groupPosition) {
                expandedGroups.add(adapter.getMonthKey(groupPosition));
                MonthTotalData data = adapter.getMonthTotal(groupPosition);
                List<ChargeItemData> datas = adapter.getCharges(data.getLabel());
                if (datas == null || datas.size() == 0) {
                    loadDailyFlow(data.getLabel());
                }
            }
        });
        expandList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                expandedGroups.remove(adapter.getMonthKey(groupPosition));
            }
        });
        ListView monthList = (ListView) findViewById(R.id.list_month);
        monthAdapter = new AccountDetailAdapter2(this);
        monthAdapter.enableRemark();
        Assert.assertNotNull(monthList);
        monthList.setAdapter(monthAdapter);
        TextView dateView = (TextView) findViewById(R.id.date_range);
        Assert.assertNotNull(dateView);
        // The range line appears only for a custom range whose start and end instants differ; any
        // other type hides it.
        if (statisticsType == 3 && startDate.getTime() != endDate.getTime()) {
            dateView.setVisibility(View.VISIBLE);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            dateView.setText(format.format(startDate) + " ~ " + format.format(endDate));
        } else {
            dateView.setVisibility(View.GONE);
        }
        // Only one of the two lists is visible at a time, chosen by the mode set in onCreate.
        if (groupedByMonth) {
            expandList.setVisibility(View.VISIBLE);
            monthList.setVisibility(View.GONE);
        } else {
            expandList.setVisibility(View.GONE);
            monthList.setVisibility(View.VISIBLE);
        }
    }

    private ExpandXListView expandList;
    private boolean groupedByMonth;
    private int recordType;
    private boolean shareBook;


    /**
     * Flat mode passes the start day, formatted as yyyy-MM-dd, as the filter. Month mode loads
     * totals first, and the entries follow when a group expands.
     */
    private void loadFlow() {
        if (!groupedByMonth) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            loadDailyFlow(format.format(startDate));
        } else {
            loadMonthTotals();
        }
    }

    /**
     * monthFilter is a day string in flat mode or a month label in month mode. The charges are
     * stored under it in adapter, so later expansions of the same group reuse them.
     */
    private void loadDailyFlow(final String monthFilter) {
        ReportQueryDao dao = DaoManager2.getInstance().getReportQueryDao();
        User user = JZApp.getCurrentUser();
        String userId = user.getUserId();
        // When the multi flag is set, booksId is null; otherwise the current user's book id is
        // used.
        boolean multi = getIntent().getBooleanExtra(booksIdKey, false);
        String booksId = multi ? null : user.getBooksType().getBooksId();
        Single<List<GroupSummary>> summariesSingle;
        Single<List<ChargeItemData>> chargeItemsSingle;
        // Four query pairs cover the combinations of bill type present or absent and shared book
        // or not. Each pair gives one summary list and one entry list for the same filters.
        if (TextUtils.isEmpty(billTypeId)) {
            if (shareBook) {
                summariesSingle = dao.loadSummariesByRange(this, memberId, monthFilter, booksId, startDate, endDate, recordType);
                chargeItemsSingle = dao.loadChargeItemsByAccountPaged(this, userId, memberId, monthFilter, booksId, startDate, endDate, recordType);
            } else {
                summariesSingle = dao.loadSummariesFilteredPaged(this, memberId, userId, monthFilter, booksId, startDate, endDate, recordType);
                chargeItemsSingle = dao.loadChargeItemsPaged(this, memberId, userId, monthFilter, booksId, startDate, endDate, recordType);
            }
        } else {
            if (shareBook) {
                summariesSingle = dao.loadSummariesByAccount(this, billTypeId, memberId, monthFilter, booksId, startDate, endDate);
                chargeItemsSingle = dao.loadChargeItemsFiltered(this, billTypeId, userId, memberId, monthFilter, booksId, startDate, endDate);
            } else {
                summariesSingle = dao.loadSummariesFiltered(this, billTypeId, userId, monthFilter, booksId, startDate, endDate);
                chargeItemsSingle = dao.loadChargeItemsByAccount(this, billTypeId, userId, monthFilter, booksId, startDate, endDate);
            }
        }
        addSubscription(summariesSingle.map(new Function<List<GroupSummary>, Map<String, GroupSummary>>() {
            @Override
            public Map<String, GroupSummary> apply(List<GroupSummary> datas) throws Exception {
                return toMap(datas);
            }

            // Keys the summaries by name in query order. If two summaries share a name, the later
            // value replaces the earlier one but keeps the first one's position. A null list maps
            // to null.
            public Map<String, GroupSummary> toMap(List<GroupSummary> datas) {
                if (datas == null) {
                    return null;
                }
                Map<String, GroupSummary> map = new LinkedHashMap<>(datas.size());
                for (GroupSummary data : datas) {
                    map.put(data.getName(), data);
                }
                return map;
            }
        }).zipWith(chargeItemsSingle, new io.reactivex.functions.BiFunction<Map<String, GroupSummary>, List<ChargeItemData>, FlowResult>() {
            @Override
            public FlowResult apply(Map<String, GroupSummary> dataMap, List<ChargeItemData> chargeItems) {
                return new FlowResult(dataMap, chargeItems);
            }
        }).compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<FlowResult>() {
                    @Override
                    public void accept(FlowResult result) throws Exception {
                        // groupedByMonth is read when the result arrives, not when the load
                        // starts.
                        if (!groupedByMonth) {
                            List<GroupSummary> datas = new ArrayList<GroupSummary>(result.dataMap.size());
                            datas.addAll(result.dataMap.values());
                            // Flat mode rebuilds the list from the summaries in their map order
                            // and closes the screen if nothing is left to show.
                            monthAdapter.updateData2(result.chargeItems, datas,false);
                            if (monthAdapter.getCount() == 0) {
                                finish();
                                return;
                            }
                        } else {
                            // Month mode stores this month's entries in the group cache. The
                            // screen closes only when there are no groups at all.
                            adapter.putCharges(monthFilter, result.chargeItems, result.dataMap);
                            if (adapter.getGroupCount() == 0) {
                                finish();
                            }
                        }

                    }
                }));
    }

    /**
     * Open month groups, kept across reloads so that a refresh can restore which months were
     * expanded.
     */
    private Set<String> expandedGroups = new HashSet<>();

    private void loadMonthTotals() {
        ReportQueryDao dao = DaoManager2.getInstance().getReportQueryDao();
        User user = JZApp.getCurrentUser();
        String userId = user.getUserId();
        boolean multi = getIntent().getBooleanExtra(booksIdKey, false);
        String booksId = multi ? null : user.getBooksType().getBooksId();
        int year = -1;
        // Only type 1 sends a real year, the year of startDate. Types 2 and 3 send -1, and the
        // date bounds do the filtering instead.
        if (statisticsType != 2 && statisticsType != 3) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(startDate);
            year = cal.get(Calendar.YEAR);
        }
        Single<List<MonthTotalData>> single;
        if (TextUtils.isEmpty(billTypeId)) {
            if (shareBook) {
                single = dao.loadMonthTotalsByType(this, memberId, year, booksId, startDate, endDate, recordType);
            } else {
                single = dao.loadMonthTotalsForKeyPaged(this, memberId, userId, year, booksId, startDate, endDate, recordType);
            }
        } else {
            if (shareBook) {
                single = dao.loadMonthTotalsByAccount(this, memberId, billTypeId, year, booksId, startDate, endDate);
            } else {
                single = dao.loadMonthTotalsForKey(this, billTypeId, userId, year, booksId, startDate, endDate);
            }
        }
        addSubscription(single.compose(JZApp.workerSThreadChange()).subscribe(new Consumer<List<MonthTotalData>>() {
            @Override
            public void accept(List<MonthTotalData> monthTotalDatas) throws Exception {
                // No months in range means nothing to show, so the screen closes.
                if (monthTotalDatas == null || monthTotalDatas.size() == 0) {
                    finish();
                    return;
                }
                adapter.setMonthTotals(monthTotalDatas);
                // With no groups recorded as open, the first month is expanded, which through the
                // expand listener loads its entries. Otherwise each month's open or closed state
                // is restored by position, matching its label against expandedGroups.
                if (adapter.getGroupCount() > 0) {
                    int size = expandedGroups.size();
                    if (size > 0) {
                        for (int i = 0; i < monthTotalDatas.size(); i++) {
                            if (expandedGroups.contains(monthTotalDatas.get(i).getLabel())) {
                                expandList.expandGroup(i);
                            } else {
                                expandList.collapseGroup(i);
                            }
                        }
                    } else {
                        expandList.expandGroup(0);
                    }
                }

            }
        }));
    }

    /**
     * Events that carry no charge are ignored; any other bill change reloads the current view in
     * full.
     */
    private void onBillChanged(UserChargeParam param) {
        if (param.charge == null) {
            return;
        }
        loadFlow();
    }

    /**
     * Only updates that concern the current user trigger a reload.
     */
    private void onRefreshEvent(UserUpdateParam param) {
        if (param.currentUser) {
            loadFlow();
        }
    }

    /**
     * Holds the two zipped query results together so the subscriber receives them in a single
     * value.
     */
    static class FlowResult {
        Map<String, GroupSummary> dataMap;
        List<ChargeItemData> chargeItems;

        public FlowResult(Map<String, GroupSummary> dataMap, List<ChargeItemData> chargeItems) {
            this.dataMap = dataMap;
            this.chargeItems = chargeItems;
        }
    }

}
