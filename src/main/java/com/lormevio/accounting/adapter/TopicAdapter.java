/*
 * Binds topic cards in a paging recycler list. Each card shows a title, text, comment and follower
 * counts, and a GIF cover, and it offers share and attention buttons. The attention button sends a
 * follow-status request for that topic, and only on a successful response the card is removed
 * through the base adapter's removeItem.
 */
package com.lormevio.accounting.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.advert.AdManager;
import com.lormevio.accounting.data.StatusResponse;
import com.lormevio.accounting.data.TopicItem;
import com.lormevio.accounting.dialog.ShareDialog;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.ui.XGifView;
import com.lormevio.accounting.ui.recyclerview.PagingRecyclerAdapter;
import com.lormevio.accounting.util.AppUtils;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

public class TopicAdapter extends PagingRecyclerAdapter<TopicItem> {

    public TopicAdapter(Context context) {
        super(context);
    }

    @Override
    public int getItemLayout(int viewType) {
        return R.layout.topic_focus_item;
    }

    @Override
    public void bindItemData(CommonViewHolder holder, final TopicItem item, int position) {
        holder.setText(R.id.item_tv_title, item.getTitle());
        holder.setText(R.id.item_tv_context, item.getContext());
        holder.setText(R.id.item_tv_comment, String.valueOf(item.getCommentCount()));
        holder.setText(R.id.item_tv_attention, String.valueOf(item.getFollowCount()));
        final XGifView gifView = (XGifView) holder.findView(R.id.item_iv_topic);
        // The cover path goes through AppUtils.toImageUrl first; after a successful load, the
        // view's height is adjusted, and failures are ignored.
        gifView.setResourceUrl(AppUtils.toImageUrl(item.getCoverUrl()), new XGifView.OnLoadListener() {
            @Override
            public void onLoaded() {
                AdManager.adjustGifHeight(gifView);
            }

            @Override
            public void onFailed() {

            }
        });
        holder.findView(R.id.iv_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareDialog shareDialog = new ShareDialog(context,item.getTitle(),item.getContext(),item.getDetailUrl(),null);
                // The cast requires the adapter to be created with an Activity context; the dialog
                // gets the topic's title, text and detail URL.
                shareDialog.showFromActivity((Activity)context);
            }
        });
        holder.findView(R.id.item_iv_attention).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addAttention(item);
            }
        });
    }

    private void addAttention(final TopicItem topic){
        // Runs through the app's thread transformer; the subscription is not kept, and errors or
        // unsuccessful responses leave the card in place.
        JZApp.getJzNetApi()
                .changeFollowStatusDetailed(topic.getTopicId())
                .compose(JZApp.<ApiResponse<StatusResponse>>workerSIOThreadChange())
        .subscribe(new SingleObserver<ApiResponse<StatusResponse>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }
            @Override
            public void onSuccess(ApiResponse<StatusResponse> statusResponse) {

                if (statusResponse.isSuccess()){
                    // Removes the same item object that was bound, so the list drops that card
                    // once the server reports success.
                    removeItem(topic);
                }
            }
            @Override
            public void onError(Throwable e) {

            }
        });
    }
}
