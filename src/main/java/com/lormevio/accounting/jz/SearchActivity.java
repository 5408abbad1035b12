/*
 * Runs a keyword search over the current user's charge records in the active account book, and
 * keeps a saved history of past search terms. The search box, the search button and taps on
 * history entries all lead to doSearch. doSearch queries with two sort orders, wraps the rows in a
 * SearchSummary that adds up income and expense and groups rows by day, then fills the result list
 * and saves the keyword. The showingHistory flag decides whether updateListVisibility shows the
 * history panel or the result panel. Events from the app bus re-run the current search while
 * results are on screen.
 */
package com.lormevio.accounting.jz;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.AccountDetailAdapter2;
import com.lormevio.accounting.adapter.SearchHistoryAdapter;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.event.UserChargeParam;
import com.lormevio.accounting.event.SearchParam;
import com.lormevio.accounting.event.UserUpdateParam;
import com.lormevio.accounting.dialog.TwoButtonDialog;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.GroupSummary;
import com.lormevio.accounting.db.SearchHistory;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.util.PrefUtils;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.service.DaoManager2;
import com.g.a.SkinResources;
import com.g.a.SkinManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Adapter for the result list; the remark display is switched on in initViews.
     */
    private AccountDetailAdapter2 resultAdapter;
    private View rootView;
    private SearchHistoryAdapter historyAdapter;
    /**
     * Primary sort order passed to the query: a column name plus a flag that updateOrderIndicators
     * draws as ascending when true. Both sort buttons write their column here, so it can hold
     * "imoney" as well as "cbilldate".
     */
    private Pair<String, Boolean> dateSort = new Pair<>("cbilldate", false);
    /**
     * Secondary sort order, sent after dateSort. Each sort button resets it to the column the
     * button did not pick, in descending order.
     */
    private Pair<String, Boolean> moneySort = new Pair<>("imoney", false);

    /**
     * True while the history panel is the active one. doSearch sets it false, and emptying the
     * search box sets it back to true.
     */
    private boolean showingHistory = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views and adapters must exist before the indicator update and the history load below
        // touch them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        initViews();
        updateOrderIndicators();
        loadSearchHistory(null);
        // The subscription is registered through addSubscription so it is tied to this activity.
        // UserUpdateParam and UserChargeParam only re-run the query when results are on screen, so
        // the history view is never replaced by a search.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                if (o instanceof SearchParam) {
                    updateListVisibility(null, true);
                } else if (o instanceof UserUpdateParam) {
                    if (!showingHistory) {
                        doSearch();
                    }
                } else if (o instanceof UserChargeParam) {
                    if (!showingHistory) {
                        doSearch();
                    }
                }
            }
        }));
    }

    /**
     * Finds the views, moves the history label and the clear-history button into the history list,
     * and connects the adapters and listeners.
     */
    private void initViews() {
        rootView = findViewById(R.id.rootView);

        findViewById(R.id.search_btn).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.back_arrow).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.order_by_money).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.order_by_time).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.search_text_clear).setOnClickListener(this);

        // These two views start out in the layout; the next lines move them into the ListView as
        // its header and footer.
        View historyListDesc = ViewCache.findCachedView(rootView, R.id.history_list_desc);
        View clearHistoryView = ViewCache.findCachedView(rootView, R.id.clear_history);


        ((ViewGroup) historyListDesc.getParent()).removeView(historyListDesc);
        ((ViewGroup) clearHistoryView.getParent()).removeView(clearHistoryView);


        // A view that already has a parent cannot be added to another one. Each view also gets
        // AbsListView.LayoutParams, the type ListView children use, with a fixed height of 48dp.
        int pxHeight = AppUtils.dpToPx(this, 48.0F);
        historyListDesc.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pxHeight));
        clearHistoryView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pxHeight));

        final ListView historyList = (ListView) ViewCache.findCachedView(rootView, R.id.history_list);
        historyList.addHeaderView(historyListDesc);
        historyList.addFooterView(clearHistoryView);

        // The footer gets the activity's click listener, so a tap on it reaches the clear_history
        // case in onClick.
        clearHistoryView.setOnClickListener(this);

        ListView resultList = (ListView) ViewCache.findCachedView(rootView, R.id.list_search_result);

        final EditText searchInput = (EditText) ViewCache.findCachedView(rootView, R.id.search_input);


        // Only afterTextChanged does any work. Deleting the last character behaves like the clear
        // button: the clear icon hides and the history panel comes back without a new search.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    ViewCache.findCachedView(rootView, R.id.search_text_clear).setVisibility(View.GONE);
                    showingHistory = true;
                    updateListVisibility(null, true);
                } else {
                    ViewCache.findCachedView(rootView, R.id.search_text_clear).setVisibility(View.VISIBLE);
                }
            }
        });

        // The Search and Done keys both start a search, and returning true marks the action as
        // handled. Any other action returns false and keeps its default behaviour.
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    doSearch();
                    return true;
                }
                return false;
            }
        });

        // Makes the keyboard's action key show as Search, which matches the first check in the
        // listener above.
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        historyAdapter = new SearchHistoryAdapter(this);
        resultAdapter = new AccountDetailAdapter2(this);
        resultAdapter.enableRemark();


        historyList.setAdapter(historyAdapter);
        resultList.setAdapter(resultAdapter);

        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ListView counts the header in position, so the index is shifted back to the
                // adapter's item list. A negative result means the header label was tapped, and
                // that is ignored.
                position -= historyList.getHeaderViewsCount();
                if (position < 0) return;
                // 使用历史记录
                EventTracker.trackEvent(getApplicationContext(), "search_pick_history", "点历史搜索词");
                SearchHistory history = (SearchHistory) historyAdapter.getItems().get(position);
                // The chosen term goes into the box with the cursor at its end, then doSearch
                // reads it back from the box.
                searchInput.setText(history.getSearchStr());
                searchInput.setSelection(searchInput.length());
                doSearch();
            }
        });

        resultAdapter.setOnRecordClickListener(new Runnable() {
            @Override
            public void run() {
                EventTracker.trackEvent(JZApp.getAppContext(), "search_click_result", "点搜索下的流水记录");
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Sort clicks update the order fields before calling doSearch, so the new order is used in
        // the query.
        switch (v.getId()) {
            case R.id.back_arrow:
                finish();
                break;
            case R.id.search_btn:
                doSearch();
                break;
            case R.id.search_text_clear:
                EventTracker.trackEvent(getApplicationContext(), "search_clear_history", "清空历史搜索词");
                EditText searchInput = (EditText) ViewCache.findCachedView(rootView, R.id.search_input);
                // Clearing the text also fires afterTextChanged, which sets the same state.
                // Setting it here as well keeps this case correct on its own.
                searchInput.setText("");
                showingHistory = true;
                updateListVisibility(null, true);
                break;
            case R.id.clear_history:
                clearSearchHistory();
                break;
            case R.id.order_by_time:
                EventTracker.trackEvent(getApplicationContext(), "search_order_time", "搜索-时间");
                // Tapping the active column flips its direction; switching columns starts the new
                // one descending. Example: from ("cbilldate", false), a time tap gives
                // ("cbilldate", true). A money tap then gives a primary of ("imoney", false) and a
                // secondary of ("cbilldate", false).
                if (!"cbilldate".equals(dateSort.first)) {
                    dateSort = new Pair<>("cbilldate", false);
                } else {
                    dateSort = new Pair<>("cbilldate", !dateSort.second);
                }
                moneySort = new Pair<>("imoney", false);
                // doSearch returns at once when the trimmed keyword is empty, but the indicators
                // are still updated afterwards.
                doSearch();
                updateOrderIndicators();
                break;
            case R.id.order_by_money:
                EventTracker.trackEvent(getApplicationContext(), "search_order_money", "搜索-金额");
                // The hint is shown before the order changes and does not block the search that
                // follows.
                showMoneySortHint();
                if (!"imoney".equals(dateSort.first)) {
                    dateSort = new Pair<>("imoney", false);
                } else {
                    dateSort = new Pair<>("imoney", !dateSort.second);
                }
                moneySort = new Pair<>("cbilldate", false);
                doSearch();
                updateOrderIndicators();
                break;
        }
    }

    private void showMoneySortHint() {
        // The preference defaults to true and is set to false before the dialog opens, so the hint
        // appears only the first time money sorting is chosen.
        if (PrefUtils.getBooleanPref(this, "SEARCH_FIRST_MONEY_SORT", true)) {
            PrefUtils.putBooleanPref(this, "SEARCH_FIRST_MONEY_SORT", false);
            new TwoButtonDialog(this)
                    .setMessage("以收支类别的具体金额数目排序，不区分正负数")
                    .setPositiveButton("知道了", null)
                    .show();
        }
    }

    /**
     * Shows one of the history container, the result container or the empty view. With
     * showingHistory true, the empty view appears only if the history adapter has no items.
     * Otherwise it appears only if the result adapter has no items, and keyword picks its message.
     * Every call in this class passes result as true; with false, the active container is always
     * shown.
     */
    private void updateListVisibility(String keyword, boolean result) {
        View resultList = ViewCache.findCachedView(rootView, R.id.search_result_container);
        View historyList = ViewCache.findCachedView(rootView, R.id.search_history_container);
        TextView emptyView = (TextView) ViewCache.findCachedView(rootView, R.id.empty_list);

        if (showingHistory) {
            resultList.setVisibility(View.GONE);
            if (result && historyAdapter.getCount() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText("开启第一次神奇的搜索吧");
                historyList.setVisibility(View.GONE);

                emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.skin_bg_search_none, 0, 0);
            } else {
                emptyView.setVisibility(View.GONE);
                historyList.setVisibility(View.VISIBLE);
            }
        } else {
            historyList.setVisibility(View.GONE);
            if (result && resultAdapter.getCount() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                // Covers both a null and an empty keyword, such as calls from the event bus or the
                // clear button, where there is no term to quote.
                if (TextUtils.isEmpty(keyword)) {
                    emptyView.setText("什么也没找到，换个关键词看看？");
                } else {
                    emptyView.setText(String.format(Locale.getDefault(), "没有找到与“%s”相关的流水哦，\n换个搜索词再试试吧~", keyword));
                }

                emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bg_day_charge_none, 0, 0);
                resultList.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                resultList.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Styles the two sort labels from dateSort alone: the primary column gets the third text
     * colour and an up or down arrow, and the other column gets the neutral arrow.
     */
    private void updateOrderIndicators() {
        Pair<String, Boolean> sortType = dateSort;

        TextView orderByTime = (TextView)
                ViewCache.findCachedView(rootView, R.id.order_by_time);
        TextView orderByMoney = (TextView)
                ViewCache.findCachedView(rootView, R.id.order_by_money);
        final View indicator = ViewCache.findCachedView(rootView, R.id.order_indicator);
        SkinManager skinManager = SkinManager.getInstance();
        SkinResources skin = skinManager.getResources();

        ImageView orderByTimeArrow = (ImageView)
                ViewCache.findCachedView(rootView, R.id.order_by_time_arrow);
        ImageView orderByMoneyArrow = (ImageView)
                ViewCache.findCachedView(rootView, R.id.order_by_money_arrow);

        // A primary of "cbilldate" counts as time ordering; any other column selects the money
        // styling.
        final boolean timeSelected = "cbilldate".equals(sortType.first);

        boolean ascend = sortType.second;

        // Drawables come from the skin first. Any that the skin returns as null fall back to the
        // app's own resources, so no arrow is left without an image.
        Drawable sortTypeUp = skin.getDrawable("skin_sort_type_up");
        Drawable sortTypeDown = skin.getDrawable("skin_sort_type_down");
        Drawable sortTypeNone = skin.getDrawable("skin_sort_type_none");

        if (sortTypeUp == null) {
            sortTypeUp = ContextCompat.getDrawable(this, R.drawable.skin_sort_type_up);
        }

        if (sortTypeDown == null) {
            sortTypeDown = ContextCompat.getDrawable(this, R.drawable.skin_sort_type_down);
        }

        if (sortTypeNone == null) {
            sortTypeNone = ContextCompat.getDrawable(this, R.drawable.skin_sort_type_none);
        }

        if (timeSelected) {
            orderByTime.setTextColor(skin.getColor("skin_color_text_third"));
            orderByMoney.setTextColor(skin.getColor("skin_color_text_second"));

            orderByTimeArrow.setImageDrawable(ascend ? sortTypeUp : sortTypeDown);
            orderByMoneyArrow.setImageDrawable(sortTypeNone);
        } else {
            orderByTime.setTextColor(skin.getColor("skin_color_text_second"));
            orderByMoney.setTextColor(skin.getColor("skin_color_text_third"));

            orderByMoneyArrow.setImageDrawable(ascend ? sortTypeUp : sortTypeDown);
            orderByTimeArrow.setImageDrawable(sortTypeNone);
        }
        // Dividers are shown in the result list only under time ordering.
        if (timeSelected) {
            resultAdapter.setShowDivider(true);
        } else {
            resultAdapter.setShowDivider(false);
        }

        // The width is read when the posted Runnable runs, not during onCreate, where it can still
        // be zero. The indicator then slides to 0 for time or one indicator width for money.
        indicator.post(new Runnable() {
            @Override
            public void run() {
                indicator.animate().translationX(timeSelected ? 0 : indicator.getWidth()).start();
            }
        });
    }

    /**
     * Runs the query for the trimmed keyword. A blank keyword returns before any state changes, so
     * the screen stays as it is.
     */
    private void doSearch() {
        final EditText searchInput = (EditText) ViewCache.findCachedView(rootView, R.id.search_input);
        final String keyword = searchInput.getText().toString().trim();
        if (keyword.length() == 0) return;
        AppUtils.hideSoftInput(this, searchInput);
        // This is set before the query returns, so bus events that arrive meanwhile already treat
        // the screen as showing results.
        showingHistory = false;
        User user = JZApp.getCurrentUser();
        // The search is limited to the current user's active account book.
        String booksId = user.getUserExtra().getAccountBook().getBooksId();

        // The order here is the order of the sort keys: dateSort first, then moneySort as the
        // tie-breaker.
        List<Pair<String, Boolean>> sortOrders = new ArrayList<>();
        sortOrders.add(dateSort);
        sortOrders.add(moneySort);

        // The map step turns the raw row list into a SearchSummary, so the totals and daily groups
        // are built inside the stream before the subscriber gets them.
        addSubscription(DaoManager2.getInstance().getReportQueryDao().loadChargeItemsSorted(this, user.getUserId(), booksId, keyword, sortOrders)
                .map(new Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        return new SearchSummary((List<ChargeItemData>) o);
                    }
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        SearchSummary summary = (SearchSummary) o;
                        int recordCount = summary.items == null ? 0 : summary.items.size();
                        // An empty result clears the adapter instead of passing it empty lists.
                        if (recordCount == 0) {
                            resultAdapter.clearItems();
                        } else {
                            resultAdapter.updateData2(summary.items, summary.dailyGroups, false);
                        }

                        // The count and totals are filled in before the visibility update, and the
                        // keyword is saved only after the results are on screen.
                        updateSummary(summary, recordCount);
                        updateListVisibility(keyword, true);
                        saveSearchHistory(keyword);
                    }
                }));

    }

    /**
     * Fills in the record count and the totals. When both income and expense are non-zero, they
     * get separate views; otherwise the one combined view shows whichever is non-zero. If both are
     * zero, it shows the expense line with zero.
     */
    private void updateSummary(SearchSummary summary, int recordCount) {
        TextView recordCountView = (TextView)
                ViewCache.findCachedView(rootView, R.id.search_result_count_text);
        TextView incomeSumView = (TextView)
                ViewCache.findCachedView(rootView, R.id.search_result_total_in);
        TextView expenseSumView = (TextView)
                ViewCache.findCachedView(rootView, R.id.search_result_total_out);
        TextView hybridSumView = (TextView)
                ViewCache.findCachedView(rootView, R.id.search_result_total_one);

        recordCountView.setText(String.format(Locale.getDefault(), "搜索到%d条相关流水", recordCount));

        if (summary.income != 0 && summary.expense != 0) {
            incomeSumView.setVisibility(View.VISIBLE);
            expenseSumView.setVisibility(View.VISIBLE);
            hybridSumView.setVisibility(View.GONE);
            // Expense is added up as a positive amount, so the minus sign is written here as text.
            incomeSumView.setText("总收入：+" + AppUtils.formatMoneyWithSeparator(summary.income) + "元");
            expenseSumView.setText("总支出：-" + AppUtils.formatMoneyWithSeparator(summary.expense) + "元");
        } else {
            incomeSumView.setVisibility(View.GONE);
            expenseSumView.setVisibility(View.GONE);
            hybridSumView.setVisibility(View.VISIBLE);
            if (summary.income != 0) {
                hybridSumView.setText("总收入：+" + AppUtils.formatMoneyWithSeparator(summary.income) + "元");
            } else {
                hybridSumView.setText("总支出：-" + AppUtils.formatMoneyWithSeparator(summary.expense) + "元");
            }
        }
    }

    /**
     * Loads up to 1000 history entries for the current user. An empty or null result clears the
     * adapter, and visibility is then re-checked.
     */
    private void loadSearchHistory(final String keyword) {
        addSubscription(DaoManager2.getInstance().getSearchHistoryDao().listSearchHistory(this, JZApp.getCurrentUser().getUserId(), 1000)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        List<SearchHistory> histories = (List<SearchHistory>) o;
                        if (histories == null || histories.size() == 0) {
                            historyAdapter.clearItems();
                        } else {
                            historyAdapter.addItems(histories, false);
                        }
                        // keyword only affects the message when results are the active panel.
                        updateListVisibility(keyword, true);
                    }
                }));
    }

    /**
     * Saves the keyword with the current time and user id. When the insert finishes it reloads the
     * history, so the list shown includes the new entry.
     */
    private void saveSearchHistory(final String keyword) {
        SearchHistory history = new SearchHistory();
        history.setDate(System.currentTimeMillis());
        history.setUserId(JZApp.getCurrentUser().getUserId());
        history.setSearchStr(keyword);

        addSubscription(DaoManager2.getInstance().getSearchHistoryDao().insertSearchHistory(this, history)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        loadSearchHistory(keyword);
                    }
                }));
    }

    /**
     * Deletes every history entry for the current user. Once that finishes, the adapter is emptied
     * and, while history is the active panel, the first-search empty view appears.
     */
    private void clearSearchHistory() {
        addSubscription(DaoManager2.getInstance().getSearchHistoryDao().deleteSearchHistory(this, JZApp.getCurrentUser().getUserId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        historyAdapter.clearItems();
                        updateListVisibility(null, true);
                    }
                }));
    }

    // 搜索结果的收支合计与按天分组
    static class SearchSummary {
        /**
         * Both totals add up positive money amounts; the sign comes from the type check in the
         * constructor.
         */
        double income = 0.0;
        double expense = 0.0;
        List<ChargeItemData> items;
        List<GroupSummary> dailyGroups;

        /**
         * Walks items in the order given and merges only runs of neighbouring rows with the same
         * yyyy-MM-dd date. Type 0 counts as income, and any other type counts as expense and is
         * negated in the group value. Example: day D income 50, then day D expense 20, gives one
         * group for D with value 30 and count 2, income 50 and expense 20. Under money ordering,
         * rows from one day that are not next to each other form separate groups.
         */
        SearchSummary(List<ChargeItemData> items) {
            this.items = items;

            List<GroupSummary> dailyGroups = new ArrayList<>();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            double value;
            GroupSummary summary = null;
            String groupName = null;
            for (ChargeItemData data : items) {
                String itemGroupName = sdf.format(data.getDate());
                if (data.getType() == 0) {
                    value = data.getMoney();
                    income += data.getMoney();
                } else {
                    value = -data.getMoney();
                    expense += data.getMoney();
                }
                // On the first row groupName is null, so this test fails and summary gets set
                // before it is ever read.
                if (itemGroupName.equals(groupName)) {
                    summary.setCount(summary.getCount() + 1);
                    summary.setValue(summary.getValue() + value);
                } else {
                    groupName = itemGroupName;
                    // A group is added to the list only when a new date starts; the last open
                    // group is added after the loop.
                    if (summary != null) {
                        dailyGroups.add(summary);
                    }
                    summary = new GroupSummary(itemGroupName, value, 1);
                }
            }
            if (summary != null) {
                dailyGroups.add(summary);
            }

            this.dailyGroups = dailyGroups;
        }

        /**
         * Takes groups and items that are already built, without working out income or expense, so
         * both stay 0.
         */
        SearchSummary(List<GroupSummary> dailyGroups, List<ChargeItemData> items) {
            this.dailyGroups = dailyGroups;
            this.items = items;
        }

    }

}
