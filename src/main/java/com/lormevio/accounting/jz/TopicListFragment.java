/*
 * Shows one topic's comments as a paged, auto-loading list filtered by a tab type. The topic id
 * and tab type come from the arguments bundle and are read in onCreate, before onCreateView builds
 * the list and requests page 1. Each later page is requested by the list's load-more callback.
 * Page 1 replaces the adapter's items and later pages are appended. An event-bus subscription
 * reloads from page 1 after a login event, or after an index change to tab 1 or 2.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.TopicListAdapter;
import com.lormevio.accounting.event.IndexParam;
import com.lormevio.accounting.event.LoginEvent;
import com.lormevio.accounting.data.TopicComment;
import com.lormevio.accounting.data.PagedList;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.ui.recyclerview.ListDividerDecoration;
import com.lormevio.accounting.ui.recyclerview.PagingRecyclerView;

import java.util.List;

public class TopicListFragment extends BaseFragment {
    private static final String KEY_TOPIC_ID = "PARAM_TOPICID";
    private static final String KEY_TAB_TYPE = "TAB_TYPE";
    /**
     * Sent as the per-request item count together with the page number.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Stays null when the fragment has no arguments, and is then sent as-is in every request.
     */
    private String topicId;
    private PagingRecyclerView recyclerView;
    private TopicListAdapter adapter;
    /**
     * Starts as 0 without arguments. Index events can overwrite it later, and each following
     * request uses the new value.
     */
    private int tabType;

    /**
     * Storing the values in the arguments bundle lets readArguments restore them when the system
     * recreates the fragment.
     */
    protected static TopicListFragment newInstance(int type, String topicId) {
        TopicListFragment fragment = new TopicListFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TOPIC_ID, topicId);
        args.putInt(KEY_TAB_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onCreateView, because the first request there already uses topicId and
        // tabType.
        readArguments();
    }

    private void readArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            topicId = bundle.getString(KEY_TOPIC_ID);
            tabType = bundle.getInt(KEY_TAB_TYPE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list_topic, null);
        initViews(rootView);
        loadPage(1);
        // Subscribed after initViews because the login handler scrolls recyclerView.
        observeEvents();
        return rootView;
    }


    private void initViews(View contentView) {

        adapter = new TopicListAdapter(getActivity());
        adapter.enableLoadMore();
        recyclerView = (PagingRecyclerView) contentView.findViewById(R.id.rv_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        ListDividerDecoration decoration = new ListDividerDecoration();
        decoration.setDividerHeight(1);
        // Indents each divider 15dp on the left and right, converted to pixels for the current
        // screen.
        decoration.setInsets(AppUtils.dpToPx(getContext(), 15.0F), 0, AppUtils.dpToPx(getContext(), 15.0F), 0);
        decoration.hideLastDivider();
        recyclerView.addItemDecoration(decoration);
        recyclerView.setAdapter(adapter);
        recyclerView.setAutoLoadMore(true);
        // PagingRecyclerView supplies the next page number, so every page after the first goes
        // through the same loadPage path.
        recyclerView.setOnLoadMoreListener(new PagingRecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore(int page) {
                loadPage(page);
            }
        });
    }

    private void loadPage(final int page) {
        // pages after the first are appended to the current list
        final boolean append = page != 1;
        // The subscription goes to addDisposable, and the request passes topicId, page size, page
        // and tab type in that order.
        addDisposable(JZApp.getJzNetApi().getComments(topicId, PAGE_SIZE, page, this.tabType)
                .compose(JZApp.<ApiResponse<PagedList<TopicComment>>>workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<PagedList<TopicComment>>>() {
                    @Override
                    public void accept(ApiResponse<PagedList<TopicComment>> response) throws Exception {
                        // Paging state is applied before the items. When the list is null only the
                        // paging state changes, and the shown items stay as they were.
                        adapter.applyPagingResult(response.getResult());
                        List<TopicComment> comments = response.getResult().getList();
                        if (comments != null) {
                            // For example, page 1 gives append false and replaces the items, while
                            // page 3 gives append true and adds ten more.
                            adapter.setItems(comments, append);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        // Every failure reports the same code -1 and a fixed message to the
                        // adapter.
                        adapter.onLoadError(-1, "加载失败");
                    }
                }));
    }


    private void observeEvents() {
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if (o instanceof LoginEvent) {
                    loadPage(1);
                    recyclerView.smoothScrollToPosition(0);
                }else if(o instanceof IndexParam){
                    // The index is stored for any value, but only 1 and 2 reload now. Any other
                    // value takes effect on the next load-more or login reload.
                    tabType = ((IndexParam) o).index;
                    if(tabType == 1 || tabType == 2)
                        loadPage(1);
                }
            }
        }));
    }
}
