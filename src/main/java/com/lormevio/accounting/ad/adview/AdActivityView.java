/*
 * Shows a vertical list of activity ads. For each ad it asks the network API for the participation
 * state, which fills in avatars, a participant count and a status line. onAdsLoaded sorts the ads
 * by order and hands them to the inner adapter. Binding a row loads its background image and
 * starts a participation query for it. When the window regains focus, every row is re-bound with a
 * payload so that only the query runs again; detaching from the window disposes the query still
 * held.
 */
package com.lormevio.accounting.ad.adview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.advert.AdCallback;
import com.lormevio.accounting.advert.AdManager;
import com.lormevio.accounting.ad.model.ItemAd;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.ActivityParticipateData;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.XGifView;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Receives its ads through the AdCallback interface; the tag passed with them decides whether
 * binding applies the "service" colour set.
 */
public class AdActivityView extends RecyclerView implements AdCallback<ItemAd> {

    /**
     * Created once in init and never replaced, so the focus refresh and the detach cleanup reach
     * the adapter that holds the rows.
     */
    private ActivityAdapter adapter;
    /**
     * Each call to loadParticipateState replaces this, so it refers to the query started last.
     */
    private Disposable loadSubscription;
    /**
     * Copy of the tag from the last onAdsLoaded call; binding reads the adapter's own copy
     * instead.
     */
    private String source;

    public AdActivityView(Context context) {
        super(context);
        init(context);
    }

    public AdActivityView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AdActivityView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Every constructor ends here, so the view has a vertical layout manager and an adapter before
     * any ads arrive. Nested scrolling is turned off, and the adapter uses the tag "service" until
     * onAdsLoaded supplies another.
     */
    private void init(Context context) {
        setLayoutManager(new LinearLayoutManager(context));
        setNestedScrollingEnabled(false);
        adapter = new ActivityAdapter(context, "service");
        setAdapter(adapter);
    }

    @Override
    public void onAdsLoaded(List<ItemAd> ads, String tag) {
        // The tag is stored before the empty check, so even an empty load changes the colours used
        // the next time rows are bound.
        source = tag;
        adapter.source = tag;
        // On a null or empty list the view is only hidden; setItems is not called, so rows from an
        // earlier load stay in the adapter.
        if (ads == null || ads.isEmpty()) {
            setVisibility(GONE);
        } else {
            // Sorts the caller's list in place in ascending order, e.g. orders 3, 1, 2 become 1,
            // 2, 3.
            Collections.sort(ads, new Comparator<ItemAd>() {
                @Override
                public int compare(ItemAd o1, ItemAd o2) {
                    return o1.getOrder() - o2.getOrder();
                }
            });
            setVisibility(VISIBLE);
            adapter.setItems(ads);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Regaining focus sends each row a non-empty payload. The payload overload turns that into
        // a fresh participation query without reloading images or titles.
        if (hasWindowFocus && adapter != null) {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                adapter.notifyItemChanged(i, 0);
            }
        }
        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels Picasso requests tagged with the adapter, then disposes the held query so its
        // result is no longer delivered to the detached rows.
        Picasso.with(getContext()).cancelTag(adapter);
        if (loadSubscription != null) {
            loadSubscription.dispose();
            loadSubscription = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Caches the views of one ad_activity_view row; the four circle images are three avatar slots
     * plus a trailing "more" slot, all set by loadParticipateState.
     */
    private static class ActivityViewHolder extends ViewHolder {

        final AdThemeTitle themeTitle;
        final XGifView image;
        final TextView title;
        final CircleImageView imageOne;
        final CircleImageView imageTwo;
        final CircleImageView imageThree;
        final CircleImageView imageMore;
        final TextView countText;
        final TextView statusText;

        public ActivityViewHolder(View itemView) {
            super(itemView);
            themeTitle = (AdThemeTitle) itemView.findViewById(R.id.theme_title);
            image = (XGifView) itemView.findViewById(R.id.image);
            title = (TextView) itemView.findViewById(R.id.title);
            imageOne = (CircleImageView) itemView.findViewById(R.id.image_one);
            imageTwo = (CircleImageView) itemView.findViewById(R.id.image_two);
            imageThree = (CircleImageView) itemView.findViewById(R.id.image_three);
            imageMore = (CircleImageView) itemView.findViewById(R.id.image_more);
            countText = (TextView) itemView.findViewById(R.id.count);
            statusText = (TextView) itemView.findViewById(R.id.status);
        }
    }

    /**
     * Non-static so that it can write loadSubscription on the enclosing view; its source starts as
     * "service" and is overwritten by onAdsLoaded.
     */
    private class ActivityAdapter extends RecyclerView.Adapter<ActivityViewHolder> {

        private Context context;
        private List<ItemAd> items = new ArrayList<>();
        private String source;

        public ActivityAdapter(Context context, String source) {
            this.context = context;
            this.source = source;
        }

        public void setItems(List<ItemAd> ads) {
            // Null or empty input is ignored and the current rows are kept; otherwise the whole
            // list is replaced and every row rebound.
            if (ads != null && ads.size() > 0) {
                items.clear();
                items.addAll(ads);
                notifyDataSetChanged();
            }
        }

        @NonNull
        @Override
        public ActivityViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.ad_activity_view, parent, false);
            final ActivityViewHolder holder = new ActivityViewHolder(itemView);
            // The listener is created once per holder and reads the holder's position at click
            // time, so a recycled holder opens the ad it now shows.
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    // getAdapterPosition returns -1 while the holder has no position, and the
                    // range check skips such clicks.
                    if (position >= 0 && position < items.size()) {
                        ItemAd ad = items.get(position);

                        String target = ad.getTargetAndroid();
                        // Ads without an Android target do nothing when tapped.
                        if (TextUtils.isEmpty(target)) {
                            return;
                        }
                        // Targets starting with "jz" become an Intent through
                        // AppUtils.parseJumpIntent. Any other target goes to AdManager, with the
                        // ad's title and background image as extras.
                        if (target.startsWith("jz")) {
                            Intent jumpIntent = AppUtils.parseJumpIntent(context, Uri.parse(target));
                            context.startActivity(jumpIntent);
                        } else {
                            AdManager.openAdWithExtras(context, ad, ad.getTitle(), ad.getBgImage());
                        }
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull final ActivityViewHolder holder, int position) {

            // The position argument is replaced by the holder's adapter position before the item
            // is looked up.
            position = holder.getAdapterPosition();
            ItemAd ad = items.get(position);

            holder.themeTitle.bindTheme(ad, source);

            // Once the background has loaded, AdManager.adjustGifHeight resizes the view; load
            // failures are ignored.
            holder.image.setResourceUrl(AppUtils.toHttpUrl(ad.getBgImage()), new XGifView.OnLoadListener() {
                @Override
                public void onLoaded() {
                    AdManager.adjustGifHeight(holder.image);
                }

                @Override
                public void onFailed() {

                }
            });
            holder.title.setText(ad.getTitle());

            // Every full bind starts a network query for this row; the result arrives later and is
            // checked against the holder before use.
            loadParticipateState(holder, ad);

            // The colour set is applied only for the "service" tag; with any other tag the row
            // keeps the colours from the layout or from an earlier bind of this holder.
            if (TextUtils.equals(source, "service")) {
                holder.title.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
                holder.countText.setTextColor(ContextCompat.getColor(context, R.color.text_second));
                holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.text_other));
            }

        }

        @Override
        public void onBindViewHolder(@NonNull ActivityViewHolder holder, int position, @NonNull List<Object> payloads) {
            // An empty payload list means a full bind. Any payload, such as the 0 sent from
            // onWindowFocusChanged, only re-runs the participation query.
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, position);
            } else {
                // A payload only asks for the participation state to be refreshed
                ItemAd ad = items.get(position);
                loadParticipateState(holder, ad);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        private void loadParticipateState(final ActivityViewHolder holder, final ItemAd ad) {
            // Queries by the ad's item id, moves the work between threads through JZApp's
            // transformer, and stores the Disposable in the view's loadSubscription.
            loadSubscription = JZApp.getJzNetApi()
                    .queryActivityParticipateState(ad.getItemId())
                    .compose(JZApp.<ApiResponse<ActivityParticipateData>>workerSIOThreadChange())
                    .subscribe(new Consumer<ApiResponse<ActivityParticipateData>>() {
                        @Override
                        public void accept(ApiResponse<ActivityParticipateData> response)
                                throws Exception {
                            // The holder may have been recycled for another ad before the response
                            // arrives. The result is dropped unless the holder still sits at a
                            // valid position holding this same ad object.
                            int boundPosition = holder.getAdapterPosition();
                            if (boundPosition < 0 || boundPosition >= items.size() || items.get(boundPosition) != ad) {
                                return;
                            }
                            // An unsuccessful response leaves the avatars, count and status as
                            // they were.
                            if (response.isSuccess()) {

                                List<CircleImageView> imageList = new ArrayList<CircleImageView>() {{
                                    add(holder.imageOne);
                                    add(holder.imageTwo);
                                    add(holder.imageThree);
                                    add(holder.imageMore);
                                }};

                                ActivityParticipateData participateData = response.getData();
                                List<String> imageUsers = participateData.getUserIcons();
                                int joinCount = participateData.getJoinCount();
                                // The larger of the icon count and the join count decides how many
                                // slots show, so a join count above the number of icons still
                                // reveals slots, which then get the default avatar.
                                int actualUsers = Math.max(imageUsers.size(), joinCount);

                                // The first three slots appear once there are more than 0, 1 and 2
                                // users. The fourth "more" slot appears together with the third,
                                // at 3 or more users.
                                imageList.get(0).setVisibility(actualUsers > 0 ? View.VISIBLE : View.GONE);
                                imageList.get(1).setVisibility(actualUsers > 1 ? View.VISIBLE : View.GONE);
                                imageList.get(2).setVisibility(actualUsers > 2 ? View.VISIBLE : View.GONE);
                                imageList.get(3).setVisibility(actualUsers > 2 ? View.VISIBLE : View.GONE);

                                // Walks at most the four slots but loads images only into the
                                // first three (index below imageList.size() - 1). Example: 2 icons
                                // and a join count of 5 give actualUsers 5 and show all four
                                // slots. Slots 0 and 1 get the icon URLs and slot 2 gets the
                                // default avatar.
                                int userCount = 0;
                                while (userCount <= actualUsers && userCount < imageList.size()) {
                                    if (actualUsers > 0 && userCount < imageList.size() - 1) {
                                        if (userCount < imageUsers.size()) {
                                            String icon = imageUsers.get(userCount);
                                            // Icon URLs pass through AppUtils.toHttpUrl, and a
                                            // failed load falls back to the default avatar
                                            // drawable.
                                            Picasso.with(context)
                                                    .load(AppUtils.toHttpUrl(icon))
                                                    .error(R.drawable.ic_touxiang)
                                                    .into(imageList.get(userCount));
                                        } else {
                                            Picasso.with(context)
                                                    .load(R.drawable.ic_touxiang)
                                                    .into(imageList.get(userCount));
                                        }
                                    }
                                    userCount++;

                                    // Count and status are written on every pass of the loop.
                                    // Since actualUsers is never negative, the loop runs at least
                                    // once, so both texts are set on every successful response.
                                    holder.countText.setText(String.format(Locale.getDefault(), "%d人正在参与活动", joinCount));

                                    // Status codes 0 to 3 map to not started, registration open,
                                    // in progress and ended; any other code leaves the previous
                                    // status text.
                                    switch (participateData.getStatus()) {
                                        case 0:
                                            holder.statusText.setText("活动未开始");
                                            break;
                                        case 1:
                                            holder.statusText.setText("活动报名中");
                                            break;
                                        case 2:
                                            holder.statusText.setText("活动进行中");
                                            break;
                                        case 3:
                                            holder.statusText.setText("活动已结束");
                                            break;
                                    }
                                }
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // Failures are only logged, and the row keeps the participation state
                            // it showed before.
                            new Logger2().d("getActivityParticipateState failed->", throwable);
                        }
                    });
        }
    }


}
