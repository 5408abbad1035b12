/*
 * Shows followed topics in a paged, auto-loading list that opens a topic's detail screen on tap
 * and switches to an empty view when the list is empty. onCreate builds the views and loads the
 * first page, and the list's load-more callback then calls loadTopics for each further page. Each
 * response updates the adapter's paging state and either replaces or appends the items, while a
 * failure is reported to the adapter as a load error. onActivityResult routes results through the
 * share helper, which reports each share outcome with a toast.
 */
package com.lormevio.accounting.jz;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BaseRecyclerAdapter;
import com.lormevio.accounting.adapter.TopicAdapter;
import com.lormevio.accounting.data.PagedList;
import com.lormevio.accounting.data.TopicItem;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.ui.recyclerview.PagingRecyclerView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ToastCompat;
import com.belnorex.yysharelib.ShareHelper;

import java.util.List;

public class FocusTopicActivity extends BaseActivity {
    /**
     * Page number that marks a fresh load: loadTopics replaces the items when asked for this page
     * and appends them for any other.
     */
    private static final int FIRST_PAGE = 1;
    private LinearLayout emptyView;
    private TopicAdapter topicAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_focus);
        initViews();
        loadTopics(FIRST_PAGE);
    }


    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        emptyView = (LinearLayout) findViewById(R.id.topic_list_none);

        topicAdapter = new TopicAdapter(this);

        // Load-more is enabled on the adapter before it is attached; setAutoLoadMore then lets the
        // list ask for the next page on its own through onLoadMore.
        topicAdapter.enableLoadMore();

        final PagingRecyclerView recyclerView = (PagingRecyclerView) findViewById(R.id.paging_rv_topic);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(topicAdapter);
        recyclerView.setAutoLoadMore(true);
        recyclerView.setOnLoadMoreListener(new PagingRecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore(int nextPage) {
                loadTopics(nextPage);
            }
        });
        topicAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<TopicItem>() {
            @Override
            public void onItemClick(TopicItem item, int position) {
                Intent intent = TopicDetailActivity.createIntent(FocusTopicActivity.this, item.getTopicId());
                startActivity(intent);
            }
        });

        topicAdapter.setOnListChangedListener(new BaseRecyclerAdapter.OnListChangedListener() {
            @Override
            public void onListChanged(List currentList) {
                // When the adapter's list becomes empty, the list view is hidden and the empty
                // view is shown in its place.
                if (currentList.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected boolean isSkinEnabled() {
        return false;
    }

    private void loadTopics(final int nextPage) {

        // Offline, only a toast appears; no progress dialog is shown and no request starts.
        if (!AppUtils.isNetworkAvailable(asContext())) {
            showToast("您的网络未连接，连接后再试^_^");
            return;
        }
        // Example: nextPage 1 gives append false, so setItems replaces the list; nextPage 2 gives
        // true, so that page is appended.
        final boolean append = nextPage != FIRST_PAGE;
        showProgressDialog();
        // Page index and size come from the adapter's page info, which moves on as each page
        // arrives, not from nextPage.
        Disposable disposable = JZApp.getJzNetApi().getTopicList(topicAdapter.getPageInfo().getPageIndex(),
                topicAdapter.getPageInfo().getPageSize(), 1)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<PagedList<TopicItem>>>() {
                       @Override
                       public void accept(ApiResponse<PagedList<TopicItem>> response) throws Exception {

                           dismissProgressDialog();
                           // The paging result is applied even when the returned list is null, but
                           // the items change only when the list is non-null.
                           topicAdapter.applyPagingResult(response.getResult());
                           List<TopicItem> list = response.getResult().getList();
                           if (list != null) {
                               topicAdapter.setItems(list, append);
                           }
                       }
                   },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {

                                dismissProgressDialog();
                                // Both paths dismiss the progress dialog first; on failure the
                                // adapter receives code -1 with a failure message.
                                topicAdapter.onLoadError(-1, "加载失败");
                            }
                        });

        addSubscription(disposable);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Share outcome codes: 0 is success, 2 is an error and 1 is a cancel, each shown as a
        // short toast; any other code is only logged.
        ShareHelper.handleActivityResult(requestCode, resultCode, data, new ShareHelper.ShareCallback() {

            @Override
            public void onShareResult(int platform, int eCode) {
                if (eCode == 0) {
                    ToastCompat.makeText(asContext(), "分享成功", Toast.LENGTH_SHORT)
                            .show();
                } else if (eCode == 2) {
                    ToastCompat.makeText(asContext(), "分享出错", Toast.LENGTH_SHORT)
                            .show();
                } else if (eCode == 1) {
                    ToastCompat.makeText(asContext(), "分享取消", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    Log.e("share", "???????");
                }
            }

        });
        // The base class still receives every result after the share helper has handled it.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
