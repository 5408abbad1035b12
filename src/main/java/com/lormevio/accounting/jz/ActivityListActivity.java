/*
 * Shows a paged list of activities from the network API, either all of them or only the joined
 * ones, chosen by the intent's load type. loadPage(1) fills the list, and the paging view's
 * load-more listener calls loadPage with later pages, which append. For the joined list a
 * RefreshEvent sets needRefresh, and the next onResume reloads page 1; the full list only re-binds
 * its rows on resume. Tapping an item opens its URL and title in WebActivity.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ActivityListAdapter;
import com.lormevio.accounting.event.RefreshEvent;
import com.lormevio.accounting.net.data.ActivityInfo;
import com.lormevio.accounting.ui.recyclerview.ListDividerDecoration;
import com.lormevio.accounting.ui.recyclerview.PagingRecyclerView;
import com.lormevio.accounting.util.AppUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class ActivityListActivity extends BaseActivity {

    @IntDef({LOAD_TYPE_ALL,
            LOAD_TYPE_JOINED})
    @Retention(RetentionPolicy.SOURCE)
    private @interface LoadType {
    }

    /**
     * Number of items requested per page.
     */
    public static final int PAGE_SIZE = 5;
    public static final int LOAD_TYPE_ALL = 0;
    public static final int LOAD_TYPE_JOINED = 1;

    public static final String paramLoadType = "PARAM_LOAD_TYPE";

    private ActivityListAdapter adapter;
    private int loadType;

    public static Intent createIntent(Context context, @LoadType int loadType) {
        Intent intent = new Intent(context, ActivityListActivity.class);
        intent.putExtra(paramLoadType, loadType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_activity_list);
        // A missing extra falls back to the full list.
        loadType = getIntent().getIntExtra(paramLoadType, LOAD_TYPE_ALL);
        initViews();
        loadPage(1);

        addSubscription(JZApp.getEBus().toObservable().subscribe(o -> {
            if (o instanceof RefreshEvent && loadType == LOAD_TYPE_JOINED) {
                // The reload is deferred to onResume, so it runs when the list is next visible
                // rather than while another screen is in front.
                needRefresh = true;
            }
        }));
    }

    private boolean needRefresh;

    @Override
    protected void onResume() {
        super.onResume();
        if (loadType == LOAD_TYPE_ALL) {
            if (adapter != null) {
                // re-bind every item with payload 0
                for (int i = 0; i < adapter.getItems().size(); i++) {
                    // Notifies each row with payload 0, so the adapter re-binds the existing items
                    // without fetching anything.
                    adapter.notifyItemChanged(i, 0);
                }
            }
        } else {
            if (needRefresh) {
                loadPage(1);
                // Cleared after the request starts, so several events before one resume cause a
                // single reload.
                needRefresh = false;
            }
        }
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(loadType == LOAD_TYPE_ALL ? "活动" : "我参与的活动");

        adapter = new ActivityListAdapter(this, loadType);
        // Puts the adapter in its loading state before the first page arrives.
        adapter.startLoading();

        final PagingRecyclerView listView = findViewById(R.id.activity_list);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(adapter);
        listView.setAutoLoadMore(true);
        listView.addItemDecoration(createDivider());
        // The load-more listener passes the next page number straight to loadPage.
        listView.setOnLoadMoreListener(this::loadPage);

        adapter.setOnItemClickListener((item, position) -> startActivity(new Intent(asContext(), WebActivity.class)
                .putExtra("WEBPAGE_URL", item.getUrl())
                .putExtra("WEBPAGE_TITLE", item.getTitle())));
    }

    @Override
    protected boolean isSkinEnabled() {
        return false;
    }

    private RecyclerView.ItemDecoration createDivider() {
        // A 1 px line in the divider color, inset 14 dp from the left.
        ListDividerDecoration divider = new ListDividerDecoration(ListDividerDecoration.VERTICAL,
                android.support.v4.content.ContextCompat.getColor(this, R.color.divider));
        divider.setInsets(AppUtils.dpToPx(this, 14.0F), 0, 0, 0);
        return divider;
    }

    private void loadPage(int page) {
        // Page 1 replaces the items and any other page appends, e.g. page 2 adds the next five
        // after the first five.
        final boolean append = page != 1;
        addSubscription(JZApp.getJzNetApi()
                .getActivityList(PAGE_SIZE, page, loadType)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(demoResponse -> {
                    // Paging info is applied before the items; a null list leaves the current
                    // items unchanged.
                    adapter.applyPagingResult(demoResponse.getResult());
                    final List<ActivityInfo> result = demoResponse.getResult().getList();
                    if (result != null) {
                        adapter.setItems(result, append);
                    }
                }, throwable -> adapter.onLoadError(-1, "加载失败")));
    }

}
