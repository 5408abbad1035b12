/*
 * Binds each activity row: a GIF image whose height is adjusted once it loads, the title, up to
 * three participant avatars with a "more" marker, the participant count and a status label. The
 * full bind draws everything from the stored `ActivityInfo`. The payload bind queries the server
 * for participation state, writes the result back into the same `info` object, and redraws only
 * the participant part. Both binds tag the row view with its `info` under the `R.id.count` key,
 * and the asynchronous callback checks that tag before touching the views.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.advert.AdManager;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.ActivityInfo;
import com.lormevio.accounting.net.data.ActivityParticipateData;
import com.lormevio.accounting.ui.XGifView;
import com.lormevio.accounting.ui.recyclerview.PagingRecyclerAdapter;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger2;
import com.squareup.picasso.Picasso;

import io.reactivex.functions.Consumer;
import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ActivityListAdapter extends PagingRecyclerAdapter<ActivityInfo> {
    /**
     * 0 shows the activity's own state with activity labels; any other value shows the user's
     * state with personal labels.
     */
    private int type;

    public ActivityListAdapter(Context context, int type) {
        super(context);
        this.type = type;
    }

    @Override
    public void bindItemData(CommonViewHolder holder, ActivityInfo info, int pos) {
        XGifView gifView = (XGifView) holder.findView(R.id.image);
        gifView.setResourceUrl(AppUtils.toHttpUrl(info.getImageUrl()), new XGifView.OnLoadListener() {
            @Override
            public void onLoaded() {
                AdManager.adjustGifHeight(gifView);
            }

            @Override
            public void onFailed() {

            }
        });
        holder.setText(R.id.title, info.getTitle());
        // The tag records which item this row currently shows. The asynchronous callback in the
        // payload bind compares against it to detect that the holder has since been recycled.
        holder.itemView.setTag(R.id.count, info);
        bindParticipants(holder, info);
    }

    @Override
    public void bindItemData(final CommonViewHolder holder, final ActivityInfo info, int pos, List<Object> payloads) {
        holder.itemView.setTag(R.id.count, info);
        JZApp.getJzNetApi()
             .queryActivityParticipateState(info.getActivityId())
             .compose(JZApp.workerSIOThreadChange())
             .subscribe(new Consumer<ApiResponse<ActivityParticipateData>>() {
                 @Override
                 public void accept(ApiResponse<ActivityParticipateData> response) throws Exception {
                     // A response that is not OK is ignored. The row keeps the counts and avatars
                     // it already had.
                     if (response.isResultOk()) {
                         info.setParticipantCount(response.getResult().getJoinCount());
                         info.setHeadUrls(response.getResult().getUserIcons());
                         // This runs later, so only bind if the holder still shows this item.
                         if (holder.itemView.getTag(R.id.count) == info) {
                             bindParticipants(holder, info);
                         }
                     }
                 }
             }, new Consumer<Throwable>() {
                 @Override
                 public void accept(Throwable throwable) throws Exception {
                     new Logger2().d("getActivityParticipateState failed->", throwable);
                 }
             });
    }

    /**
     * Shows up to three avatars plus a fourth "more" view, and sets the count text and the status
     * label. Called from both binds, so it must fully overwrite whatever a recycled row last
     * showed.
     */
    private void bindParticipants(CommonViewHolder holder, ActivityInfo info) {
        List<CircleImageView> images = new ArrayList<CircleImageView>() {
            {
                add((CircleImageView) holder.findView(R.id.image_one));
                add((CircleImageView) holder.findView(R.id.image_two));
                add((CircleImageView) holder.findView(R.id.image_three));
                add((CircleImageView) holder.findView(R.id.image_more));
            }
        };

        List<String> heads = info.getHeadUrls();
        int realCount = info.getParticipantCount();
        // Takes whichever is larger, the number of avatar URLs or the reported count. For example,
        // 2 URLs with a count of 5 gives 5, so all four views become visible.
        int count = Math.max(heads.size(), realCount);
        images.get(0).setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        images.get(1).setVisibility(count > 1 ? View.VISIBLE : View.GONE);
        images.get(2).setVisibility(count > 2 ? View.VISIBLE : View.GONE);
        // The "more" view shares the third avatar's threshold, so it appears whenever the count is
        // at least 3.
        images.get(3).setVisibility(count > 2 ? View.VISIBLE : View.GONE);

        // Only the first three views receive an image, because `i < images.size() - 1` excludes
        // the "more" view. Slots past the URL list get the default avatar. For example, 1 URL with
        // a count of 3 loads the URL into view 0, the default into views 1 and 2, and leaves view
        // 3 visible without loading anything into it.
        for (int i = 0; i <= count && i < images.size(); i++) {
            if (count > 0 && i < images.size() - 1) {
                if (i < heads.size()) {
                    Picasso.with(context)
                           .load(AppUtils.toHttpUrl(heads.get(i)))
                           .error(R.drawable.ic_touxiang)
                           .into(images.get(i));
                } else {
                    Picasso.with(context)
                           .load(R.drawable.ic_touxiang)
                           .into(images.get(i));
                }
            }
        }

        // The text uses the reported count, not the merged `count` above, so it can read lower
        // than the number of URLs.
        holder.setText(R.id.count,
                       String.format(Locale.getDefault(), "%d人正在参与活动", realCount));

        boolean isMine = type == 0;
        int status;
        if (isMine) {
            status = info.getActivityState();
        } else {
            status = info.getUserState();
        }
        TextView stateTV = (TextView) holder.findView(R.id.status);
        // Status values outside 0–3 leave the label text untouched, so a recycled row keeps the
        // text it had before.
        switch (status) {
            case 0:
                stateTV.setText(isMine ? "活动未开始" : "未参与");
                break;
            case 1:
                stateTV.setText(isMine ? "活动报名中" : "已完成");
                break;
            case 2:
                stateTV.setText(isMine ? "活动进行中" : "进行中");
                break;
            case 3:
                stateTV.setText(isMine ? "活动已结束" : "未完成");
                break;
            default:
                break;
        }
        // Only status 2 gets the highlighted background and white text; every other value,
        // including unknown ones, gets the normal style.
        stateTV.setBackgroundResource(status == 2
                                      ? R.drawable.bg_activity_state_sel
                                      : R.drawable.bg_activity_state_nor);
        stateTV.setTextColor(ContextCompat.getColor(context, status == 2
                                            ? R.color.white : R.color.text_other));
    }

    @Override
    public int getItemLayout(int viewType) {
        return R.layout.view_activity_list_item;
    }
}
