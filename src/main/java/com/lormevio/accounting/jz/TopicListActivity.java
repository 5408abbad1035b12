/*
 * Shows a paged list of topics. Page 1 loads at creation, later pages come from the list's
 * load-more callback and are appended, and tapping a row opens TopicDetailActivity for that topic
 * id. Each row binds title, context and counts from the list data, then fetches live counts and
 * follow state for its topic. A like tap toggles the server state and re-binds the row with a
 * payload so only the stats reload. onResume re-binds every row, and share results coming back
 * through onActivityResult show toasts.
 */
package com.lormevio.accounting.jz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.AppConfig;
import com.lormevio.accounting.R;
import com.lormevio.accounting.advert.AdManager;
import com.lormevio.accounting.adapter.BaseRecyclerAdapter;
import com.lormevio.accounting.adapter.CommonViewHolder;
import com.lormevio.accounting.data.PagedList;
import com.lormevio.accounting.data.TopicItem;
import com.lormevio.accounting.dialog.ShareDialog;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.ArticleStatsData;
import com.lormevio.accounting.ui.XGifView;
import com.lormevio.accounting.ui.recyclerview.PagingRecyclerAdapter;
import com.lormevio.accounting.ui.recyclerview.PagingRecyclerView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.ToastCompat;
import com.belnorex.yysharelib.ShareHelper;

import java.util.List;

/**
 * TopicList页面
 */
public class TopicListActivity extends BaseActivity {

    /**
     * Created in initViews before the first loadTopics, which reads the page size from it.
     */
    private TopicAdapter adapter;



    @Override
    protected boolean isSkinEnabled() {        // 禁止换肤
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_list);
        initViews();
        // Page 1 means the results replace any existing items.
        loadTopics(1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-binding triggers a fresh counts request for each bound row, so stats changed on other
        // screens show up on return.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        PagingRecyclerView topicList = findViewById(R.id.topic_list);
        topicList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TopicAdapter(this);
        // Load-more is enabled before the adapter is attached, so the list can raise onLoadMore at
        // its end.
        adapter.enableLoadMore();
        topicList.setAdapter(adapter);
        topicList.setOnLoadMoreListener(new PagingRecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore(int nextPage) {
                // The page number comes from the list; any value other than 1 appends.
                loadTopics(nextPage);
            }
        });
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<TopicItem>() {
            @Override
            public void onItemClick(TopicItem item, int position) {
                Intent intent = TopicDetailActivity.createIntent(TopicListActivity.this,item.getTopicId());
                startActivity(intent);
            }
        });
    }

    private void loadTopics(int nextPage) {
        // Only page 1 replaces items; for example, loading page 3 adds its items after those
        // already shown.
        final boolean append = nextPage != 1;

        addSubscription(JZApp.getJzNetApi().getTopicList(adapter.getPageInfo().getPageSize(), nextPage,0)
                .compose(JZApp.<ApiResponse<PagedList<TopicItem>>>workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<PagedList<TopicItem>>>() {
                    @Override
                    public void accept(ApiResponse<PagedList<TopicItem>> result) throws Exception {
                        // Paging info from the response is applied first; if the item list is
                        // null, only the paging info changes and the current items stay.
                        adapter.applyPagingResult(result.getResult());
                        List<TopicItem> items = result.getResult().getList();
                        if (items != null) {
                            adapter.setItems(items, append);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Failure is reported to the adapter with code -1 and a fixed message; the
                        // items already shown stay.
                        adapter.onLoadError(-1, "加载失败");
                        logger.d("getTopicList failed->", throwable);
                    }
                }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Same code mapping as the detail screen; row share dialogs are local to each click, so
        // there is nothing to dismiss here.
        ShareHelper.handleActivityResult(requestCode, resultCode, data, new ShareHelper.ShareCallback() {
            @Override
            public void onShareResult(int type, int code) {
                if (code == 0) {
                    ToastCompat.makeText(asContext(),"分享成功",Toast.LENGTH_SHORT).show();
                } else if (code == 2) {
                    ToastCompat.makeText(asContext(),"分享出错",Toast.LENGTH_SHORT).show();
                } else if (code == 1) {
                    ToastCompat.makeText(asContext(),"分享取消",Toast.LENGTH_SHORT).show();
                } else {
                    Log.e("share", "???????");
                }
            }
        });
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Static, so it holds no reference to the activity; the context used in the row listeners
     * comes from the base adapter.
     */
    private static class TopicAdapter extends PagingRecyclerAdapter<TopicItem> {

        private TopicAdapter(Context context) {
            super(context);
        }

        @Override
        public int getItemLayout(int viewType) {
            return R.layout.topic_focus_item;
        }

        @Override
        public void bindItemData(final CommonViewHolder holder, final TopicItem item, final int position) {
            holder.setText(R.id.item_tv_title, item.getTitle());
            holder.setText(R.id.item_tv_context, item.getContext());
            holder.setText(R.id.item_tv_comment, String.valueOf(item.getCommentCount()));
            holder.setText(R.id.item_tv_attention, String.valueOf(item.getFollowCount()));

            final XGifView gifView = (XGifView) holder.findView(R.id.item_iv_topic);
            gifView.setResourceUrl(AppUtils.toHttpUrl(item.getCoverUrl()), new XGifView.OnLoadListener() {
                @Override
                public void onLoaded() {
                    // Once the cover has loaded, AdManager.adjustGifHeight adjusts the view's
                    // height.
                    AdManager.adjustGifHeight(gifView);
                }

                @Override
                public void onFailed() {

                }
            });
            // AppConfig.HIDE_SHARE only hides the share button; its listener is still attached
            // below.
            holder.findView(R.id.iv_share).setVisibility(AppConfig.HIDE_SHARE ? View.GONE : View.VISIBLE);
            loadTopicStats(holder, item);
            holder.findView(R.id.iv_share).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ShareDialog shareDialog = new ShareDialog(context, item.getTitle(), item.getContext(), item.getDetailUrl(), null);
                    // The cast requires the adapter to be built with an Activity;
                    // TopicListActivity passes itself.
                    shareDialog.showFromActivity((Activity) context);
                }
            });
            holder.findView(R.id.like_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unregistered users are sent to phone login and no like request is made.
                    if (!JZApp.getCurrentUser().isUserRegistered()) {
                        context.startActivity(LoginsActivity.createPhoneIntent(context, null,0));
                        return;
                    }
                    String topicId = ((TopicItem) item).getTopicId();
                    // The like area stays disabled until likeTopic's request finishes, on success
                    // or error.
                    v.setClickable(false);
                    likeTopic(topicId, holder, position);
                }
            });
            holder.findView(R.id.comment_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!JZApp.getCurrentUser().isUserRegistered()) {
                        context.startActivity(LoginsActivity.createPhoneIntent(context, null,0));
                        return;
                    }
                    context.startActivity(PublishCommentActivity.createIntent(context, item.getTopicId()));
                }
            });
        }

        @Override
        public void bindItemData(CommonViewHolder holder, final TopicItem item, int position, List<Object> payloads) {
            loadTopicStats(holder, item);
        }

        /**
         * The row's comment view is tagged with the topic id it is showing. A reply is applied
         * only if the tag still holds that same id object, compared by reference, so a recycled
         * holder now showing another topic ignores the late reply.
         */
        public void loadTopicStats(final CommonViewHolder holder, TopicItem topic) {
            final String topicId = topic.getTopicId();
            final View tagView = holder.findView(R.id.item_tv_comment);
            tagView.setTag(R.id.item_tv_comment, topicId);
            JZApp.getJzNetApi().getTopicCounts(topicId)
                    .compose(JZApp.<ApiResponse<ArticleStatsData>>workerSIOThreadChange())
                    .subscribe(new SingleObserver<ApiResponse<ArticleStatsData>>() {
                        @Override
                        public void onSuccess(ApiResponse<ArticleStatsData> result) {
                            if (tagView.getTag(R.id.item_tv_comment) != topicId) {
                                return;
                            }
                            // Defaults show the labels "评论" and "关注" instead of zero; a count
                            // replaces its label only when above 0, so 0 comments shows "评论" and 7
                            // shows "7".
                            String likeSummary = "评论";
                            String attention = "关注";
                            boolean liked = false;
                            if (result.isSuccess()) {
                                ArticleStatsData stats = result.getResult();
                                if (stats.getCommentCount() > 0) {
                                    likeSummary = String.valueOf(stats.getCommentCount());
                                }
                                if (stats.getFollowCount() > 0) {
                                    attention = String.valueOf(stats.getFollowCount());
                                }
                                // The follow flag picks the filled or empty heart; a non-success
                                // response keeps the defaults and the empty heart.
                                liked = stats.isFollowed();
                            }
                            ((TextView) holder.findView(R.id.item_tv_comment)).setText(likeSummary);
                            ((TextView) holder.findView(R.id.item_tv_attention)).setText(attention);
                            ((ImageView) holder.findView(R.id.item_iv_attention)).setImageResource(liked ? R.drawable.ic_heart_sel : R.drawable.ic_heart_nor);
                        }

                        @Override
                        public void onError(Throwable e) {
                            // On failure a still-matching row is reset to the labels and empty
                            // heart, then the error is logged.
                            if (tagView.getTag(R.id.item_tv_comment) != topicId) {
                                return;
                            }
                            ((TextView) holder.findView(R.id.item_tv_comment)).setText("评论");
                            ((TextView) holder.findView(R.id.item_tv_attention)).setText("关注");
                            ((ImageView) holder.findView(R.id.item_iv_attention)).setImageResource(R.drawable.ic_heart_nor);
                            new Logger2().d("getTopicCounts failed->", e);
                        }

                        @Override
                        public void onSubscribe(Disposable subscription) {
                        }
                    });
        }

        /**
         * The server toggles the like state and the response body is ignored. On success or error
         * the row at its bind-time position is re-bound with a payload, so the fetched stats show
         * the server's current state, and the like area is re-enabled.
         */
        private void likeTopic(String topicId, final CommonViewHolder holder, final int position) {
            JZApp.getJzNetApi().changePraiseStatus(topicId)
                    .compose(JZApp.<ApiResponse>workerSIOThreadChange())
                    .subscribe(new SingleObserver<ApiResponse>() {
                        @Override
                        public void onSuccess(ApiResponse result) {
                            notifyItemChanged(position,0);
                            holder.findView(R.id.like_layout).setClickable(true);
                        }

                        @Override
                        public void onError(Throwable e) {
                            notifyItemChanged(position,0);
                            holder.findView(R.id.like_layout).setClickable(true);
                        }

                        @Override
                        public void onSubscribe(Disposable subscription) {

                        }
                    });
        }

    }

}
