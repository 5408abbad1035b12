/*
 * Lists one share book's charges for one fund account, grouped by month in an expandable list.
 * onCreate reads the book and account ids, then loadMonthTotals fills the month groups and
 * restores which ones were open. Expanding a month fires the expand listener, which calls
 * loadChargesForMonth only when the adapter has nothing cached for that month. That query zips the
 * month's summaries, keyed by name, with its charge items and hands both to the adapter.
 * expandedGroupKeys carries open months across reloads, and a UserUpdateParam on the app event bus
 * triggers a reload.
 */
package com.lormevio.accounting.jz.shareBook;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.widget.Toolbar;
import android.widget.ExpandableListView;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.BiFunction;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.AccountDetailAdapter;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.GroupSummary;
import com.lormevio.accounting.data.MonthTotalData;
import com.lormevio.accounting.event.UserUpdateParam;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.ReportQueryDao;
import com.g.a.SkinManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 匹配流水列表页
 */

public class ShareBookMatchChargeListActivity extends BaseActivity {
    /**
     * These keys are public so callers can build the intent themselves; newIntent fills all three.
     */
    public static final String EXTRA_SHARE_BOOKS_NAME = "PARAM_SHARE_BOOKS_NAME";
    public static final String EXTRA_SHARE_BOOKS_ID = "PARAM_SHARE_BOOKS_ID";
    public static final String EXTRA_FUND_ACCOUNT_ID = "PARAM_FUND_ACCOUNT_ID";

    /**
     * Month keys of the open groups. The expand and collapse listeners keep it current, and
     * loadMonthTotals reads it to restore expansion after each reload.
     */
    private Set<String> expandedGroupKeys = new HashSet<>();

    private AccountDetailAdapter adapter;

    private ExpandableListView accountList;

    /**
     * Read from the intent before the first load; together with fundAccountId it scopes every
     * query on this screen.
     */
    private String shareBooksId;

    private String fundAccountId;

    public static Intent newIntent(Context context, String shareBooksName, String shareBooksId, String fundAccountId) {
        Intent intent = new Intent(context, ShareBookMatchChargeListActivity.class);
        intent.putExtra(EXTRA_SHARE_BOOKS_NAME, shareBooksName);
        intent.putExtra(EXTRA_SHARE_BOOKS_ID, shareBooksId);
        intent.putExtra(EXTRA_FUND_ACCOUNT_ID, fundAccountId);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_books_match_charges);
        // Must run before loadMonthTotals, because the load callbacks use adapter and accountList.
        initViews();
        String sBooksName = getIntent().getStringExtra(EXTRA_SHARE_BOOKS_NAME);
        shareBooksId = getIntent().getStringExtra(EXTRA_SHARE_BOOKS_ID);
        fundAccountId = getIntent().getStringExtra(EXTRA_FUND_ACCOUNT_ID);
        setTitle(sBooksName);
        // By this point shareBooksId and fundAccountId are set, which the month query needs.
        loadMonthTotals();
        // Every bus event reaches this consumer, but only UserUpdateParam triggers a reload;
        // expandedGroupKeys keeps the open months open across it.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Consumer() {
            @Override
            public void accept(Object o) {
                if (o instanceof UserUpdateParam) {
                    loadMonthTotals();
                }

            }
        }));
    }

    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        accountList = (ExpandableListView) findViewById(R.id.account_list);

        // The filter lets the adapter ask the list whether a given group is currently expanded.
        adapter = new AccountDetailAdapter(this, new AccountDetailAdapter.PositionFilter() {
            @Override
            public boolean matches(int groupPosition) {
                return accountList.isGroupExpanded(groupPosition);
            }
        });
        accountList.setAdapter(adapter);
        Drawable selector = SkinManager.getInstance().getResources().getDrawable("skin_bg_transparent_view_selector");
        // If the skin yields no selector drawable, the list keeps its default one.
        if (selector != null) {
            accountList.setSelector(selector);
        }
        accountList.setDivider(SkinManager.getInstance().getResources().getDrawable("skin_color_divider"));
        accountList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPos) {
                // ExpandableListView also calls this listener for programmatic expandGroup calls,
                // so a month opened by default or restored in loadMonthTotals is both recorded and
                // loaded.
                expandedGroupKeys.add(adapter.getMonthKey(groupPos));
                MonthTotalData data = adapter.getMonthTotal(groupPos);
                List<ChargeItemData> chgItems = adapter.getCharges(data.getLabel());
                // An empty list counts as not loaded, so a month with no charges is queried again
                // each time it opens; a non-empty list is reused without a new query.
                if (chgItems == null || chgItems.size() == 0) {
                    loadChargesForMonth(data.getLabel());
                }
            }
        });
        accountList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPos) {
                expandedGroupKeys.remove(adapter.getMonthKey(groupPos));
            }
        });
    }

    private void loadMonthTotals() {
        // Dismissed on both the success path and the error path below.
        showProgressDialog();
        ReportQueryDao qDao = DaoManager2.getInstance().getReportQueryDao();
        addSubscription(qDao.loadMonthTotalsSimple(this, fundAccountId, shareBooksId, JZApp.getCurrentUser().getUserId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object data) throws Exception {
                        onMonthTotals((List<MonthTotalData>) data);
                    }

                    public void onMonthTotals(List<MonthTotalData> totals) throws Exception {
                        adapter.setMonthTotals(totals);
                        // With no groups nothing is expanded, but the progress dialog is still
                        // dismissed below.
                        if (adapter.getGroupCount() > 0) {
                            int expandSize = expandedGroupKeys.size();
                            // On a reload, each month whose label is in the set is expanded and
                            // the rest are collapsed, matched by position in totals. For example,
                            // with only the second month's label in the set, group 1 opens and
                            // groups 0 and 2 close.
                            if (expandSize > 0) {
                                for (int i = 0; i < totals.size(); i++) {
                                    if (expandedGroupKeys.contains(totals.get(i).getLabel())) {
                                        accountList.expandGroup(i);
                                    } else {
                                        accountList.collapseGroup(i);
                                    }
                                }
                            } else {
                                //如果为空，默认展开第一组
                                accountList.expandGroup(0);
                            }
                        }
                        dismissProgressDialog();
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object data) throws Exception {
                        onMonthTotalsError((Throwable) data);
                    }

                    public void onMonthTotalsError(Throwable e) throws Exception {
                        dismissProgressDialog();
                        logger.d("loadMonthStatistics failed!", e);
                    }
                }));
    }

    private void loadChargesForMonth(final String monthKey) {
        ReportQueryDao qDao = DaoManager2.getInstance().getReportQueryDao();
        final String userId = JZApp.getCurrentUser().getUserId();
        // Summaries and charge items are queried as two streams and zipped, so the adapter is
        // updated only once both have arrived; a failure in either goes to the error consumer,
        // which only logs.
        addSubscription(qDao.loadSummariesByCode(this, monthKey, fundAccountId, shareBooksId, userId)
                .map(new Function() {
                    @Override
                    public Object apply(Object summaries) throws Exception {
                        return toMap((List<GroupSummary>) summaries);
                    }

                    // Keys each summary by its name so it can be looked up per category; a
                    // duplicate name keeps the last summary in the list, and a null list maps to
                    // null.
                    public Map<String, GroupSummary> toMap(List<GroupSummary> summaries) {
                        if (summaries == null)
                            return null;

                        Map<String, GroupSummary> summaryMap = new HashMap<>(summaries.size());
                        for (GroupSummary summary : summaries) {
                            summaryMap.put(summary.getName(), summary);
                        }
                        return summaryMap;
                    }
                })
                .zipWith(qDao.loadChargeItemsByTriple(this, monthKey, fundAccountId, shareBooksId, userId),
                        new BiFunction<Map<String, GroupSummary>, List<ChargeItemData>,
                                Pair<Map<String, GroupSummary>, List<ChargeItemData>>>() {

                            // pair.first holds the summary map and pair.second holds the charge
                            // list.
                            @Override
                            public Pair<Map<String, GroupSummary>, List<ChargeItemData>>
                            apply(Map<String, GroupSummary> o, List<ChargeItemData> o2) {
                                return new Pair<>(o, o2);
                            }
                        })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object obj) throws Exception {
                        onChargesLoaded((Pair<Map<String, GroupSummary>, List<ChargeItemData>>) obj);
                    }

                    public void onChargesLoaded(Pair<Map<String, GroupSummary>, List<ChargeItemData>> pair)
                            throws Exception {
                        // putCharges takes the items before the summary map, the reverse of the
                        // pair's order; monthKey is the label captured when the group was
                        // expanded.
                        adapter.putCharges(monthKey, pair.second, pair.first);

                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object data) throws Exception {
                        // Failures are only logged; nothing is stored in the adapter for this
                        // month.
                        logger.d("loadChargesForMonth failed!", (Throwable) data);
                    }
                }));
    }
}
