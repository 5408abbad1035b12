/*
 * Shows banner ads either as a plain vertical list or as a horizontal, snapping carousel with page
 * dots and timed auto-scroll. setBannerShowType picks the mode and gives the banner list its
 * layout manager. onAdsLoaded sorts the ads, rebuilds the dot adapter and fills BannerAdapter. In
 * carousel mode the adapter reports two extra items and maps every position modulo the ad count.
 * The scroll listener then jumps from an extra item back to the matching real one, so the carousel
 * seems endless. Auto-scroll starts on attach, on focus gain and after each load, and stops on
 * focus loss and on detach.
 */
package com.lormevio.accounting.ad.adview;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.advert.AdCallback;
import com.lormevio.accounting.advert.AdManager;
import com.lormevio.accounting.ad.model.BannerAd;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.XGifView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Receives ads through AdCallback; the source passed with them is used as the tracking label and
 * decides whether the "service" colours apply.
 */
public class AdBannerView extends FrameLayout implements AdCallback<BannerAd> {

    /**
     * Display modes; SHOW_TYPE_PAGER adds the looping carousel, the dots and auto-scroll.
     */
    public static final int SHOW_TYPE_NORMAL = 16;
    public static final int SHOW_TYPE_PAGER = 17;

    private RecyclerView bannerList;
    private RecyclerView dotList;
    private BannerAdapter bannerAdapter;
    private Context context;
    private DotAdapter dotAdapter;
    /**
     * The running auto-scroll timer, or null once stopped.
     */
    private Disposable autoScrollSubscription;
    /**
     * An adapter position in the carousel list, not an ad index. With n ads it starts at n and is
     * pulled back into 1..n whenever the list settles.
     */
    private int currentPosition = 0;
    private int showType = SHOW_TYPE_NORMAL;


    public AdBannerView(Context context) {
        super(context);
        init(context);
    }

    public AdBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AdBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * No layout manager is set on bannerList here; setBannerShowType supplies it. dotAdapter stays
     * null until the first non-empty onAdsLoaded.
     */
    private void init(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.ad_banner_view, this, true);
        bannerList = (RecyclerView) findViewById(R.id.banner_list);
        dotList = (RecyclerView) findViewById(R.id.dot_list);
        bannerAdapter = new BannerAdapter(this.context);
        bannerList.setAdapter(bannerAdapter);
    }

    public void setBannerShowType(int showType) {
        // The argument acts as a flag: any value above zero selects pager mode, zero or below
        // selects the vertical list.
        this.showType = showType > 0 ? SHOW_TYPE_PAGER : SHOW_TYPE_NORMAL;
        if (this.showType == SHOW_TYPE_PAGER) {
            bannerList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            // PagerSnapHelper makes each fling settle on exactly one banner.
            new PagerSnapHelper().attachToRecyclerView(bannerList);
            dotList.setVisibility(View.VISIBLE);
            dotList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            dotList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // Puts 5 pixels on each side of every dot.
                    outRect.left = 5;
                    outRect.right = 5;
                }
            });
            bannerList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // Only a settled scroll with more than one ad is handled; a single ad has no
                    // extra items to wrap from.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && bannerAdapter.getAdCount() > 1) {
                        final LinearLayoutManager layoutManager = (LinearLayoutManager) bannerList.getLayoutManager();
                        int fPosition = layoutManager.findFirstVisibleItemPosition();
                        // With 3 ads the list has positions 0..4. Settling on 0 maps to 3, and
                        // settling on 4 maps to 1. Each pair binds the same ad, because 0 % 3 == 3
                        // % 3 and 4 % 3 == 1 % 3, so the jump shows no change.
                        int realPosition = toRealPosition(fPosition);
                        currentPosition = realPosition;
                        if (realPosition != fPosition) {
                            final int position = realPosition;
                            // The jump is posted instead of being made inside the scroll callback,
                            // and it uses scrollToPosition, so no animation shows.
                            recyclerView.post(new Runnable() {
                                @Override
                                public void run() {
                                    layoutManager.scrollToPosition(position);
                                }
                            });
                        }
                        if (dotList != null) {
                            // The dot index is currentPosition modulo the ad count, so position 3
                            // with 3 ads lights dot 0, the ad bound there.
                            dotAdapter.setSelectedIndex(currentPosition);
                        }
                    }
                }
            });
        } else {
            bannerList.setLayoutManager(new LinearLayoutManager(context));
            dotList.setVisibility(View.GONE);
        }
        bannerAdapter.setShowType(this.showType);
    }

    // Maps a position on the looping list (with one extra item at each end) back into 1..adCount
    private int toRealPosition(int position) {
        // Position 0 and position adCount + 1 are the two extra items; every other position is
        // already a real one.
        position %= bannerAdapter.getItemCount();
        if (position == 0) {
            return bannerAdapter.getAdCount();
        } else if (position > bannerAdapter.getAdCount()) {
            return position - bannerAdapter.getAdCount();
        } else {
            return position;
        }
    }

    @Override
    public void onAdsLoaded(List<BannerAd> ads, String source) {

        // The source is set before the empty check, so it changes even when the load hides the
        // view.
        bannerAdapter.setSource(source);

        if (ads == null || ads.size() == 0) {
            setVisibility(GONE);
            // setItems ignores null, so after an empty load the previous banners stay in the
            // adapter while the view is hidden.
            bannerAdapter.setItems(null);
            return;
        }

        setVisibility(VISIBLE);

        // Sorts the caller's list in place by ascending order.
        Collections.sort(ads, new Comparator<BannerAd>() {
            @Override
            public int compare(BannerAd o1, BannerAd o2) {
                return o1.getOrder() - o2.getOrder();
            }
        });

        // Each non-empty load gets a new dot adapter sized to the ad count, so dotCount is at
        // least 1.
        dotAdapter = new DotAdapter(context, ads.size());
        dotList.setAdapter(dotAdapter);
        bannerAdapter.setItems(ads);
        // Auto-scroll only runs for a carousel with at least two ads, and startAutoScroll checks
        // the same condition again.
        if (showType == SHOW_TYPE_PAGER && bannerAdapter.getAdCount() > 1) {
            startAutoScroll();
        }
    }

    private void startAutoScroll() {
        // Any running timer is disposed first, so repeated calls from attach, focus and loads
        // never leave two timers scrolling.
        if (autoScrollSubscription != null && !autoScrollSubscription.isDisposed()) {
            autoScrollSubscription.dispose();
        }
        if (showType != SHOW_TYPE_PAGER || bannerAdapter.getAdCount() < 2) {
            return;
        }
        // Starts at position adCount, the last real item, which binds ad index 0 because adCount %
        // adCount is 0.
        currentPosition = bannerAdapter.getAdCount();
        bannerList.scrollToPosition(currentPosition);
        // The first step comes after 2 seconds and then one every 4 seconds, each moving one
        // position forward with animation. Example with 3 ads: 3 goes to 4 (an extra item), the
        // idle listener maps 4 back to 1, and the next tick goes to 2.
        autoScrollSubscription = Observable.interval(2000L, 4000L, TimeUnit.MILLISECONDS)
                .compose(JZApp.<Long>workerIOThreadChange())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        currentPosition++;
                        bannerList.smoothScrollToPosition(currentPosition);
                    }
                });
    }

    private void stopAutoScroll() {
        if (autoScrollSubscription != null && !autoScrollSubscription.isDisposed()) {
            autoScrollSubscription.dispose();
        }
        // Cleared even when already disposed, so null marks the stopped state.
        autoScrollSubscription = null;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Losing window focus pauses the carousel. Regaining it restarts from the first ad,
        // because startAutoScroll resets currentPosition.
        if (hasWindowFocus) {
            startAutoScroll();
        } else {
            stopAutoScroll();
        }
        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAutoScroll();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the Picasso loads that BannerAdapter tagged with itself, then stops the timer.
        Picasso.with(getContext()).cancelTag(bannerAdapter);
        stopAutoScroll();
        super.onDetachedFromWindow();
    }

    /**
     * Shows one dot per ad and highlights the one at selectedIndex; its holders are plain
     * anonymous ViewHolders.
     */
    private static class DotAdapter extends RecyclerView.Adapter {

        private int dotCount;
        private Context context;
        private int selectedIndex;

        public DotAdapter(Context context, int dotCount) {
            this.context = context;
            this.dotCount = dotCount;
        }

        public void setSelectedIndex(int selectedIndex) {
            // Wraps any position into 0..dotCount-1. dotCount is never 0, since onAdsLoaded
            // creates this adapter only for non-empty lists.
            this.selectedIndex = selectedIndex % dotCount;
            // Rebinds all dots so that the old highlight is cleared while the new one is set.
            notifyDataSetChanged();
        }


        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.view_ad_banner_dot, parent, false);
            return new ViewHolder(itemView) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            ImageView dotItem = (ImageView) holder.itemView.findViewById(R.id.dot);
            boolean selected = selectedIndex == holder.getAdapterPosition() % dotCount;
            dotItem.setBackgroundResource(selected ? R.drawable.bg_banner_dot_sel : R.drawable.bg_banner_dot_nor);
        }

        @Override
        public int getItemCount() {
            return dotCount;
        }
    }

    /**
     * Holds the sorted ads. In pager mode every position is reduced modulo the ad count, so the
     * two extra items repeat real ads.
     */
    private static class BannerAdapter extends RecyclerView.Adapter<ViewHolder> {


        /**
         * Custom banners have no image and are built from text fields plus a content image; image
         * banners show a single image.
         */
        private static final int TYPE_CUSTOM = 0;
        private static final int TYPE_IMAGE = 1;
        private Context context;
        private List<BannerAd> items = new ArrayList<>(4);
        private String source;
        private int showType;

        BannerAdapter(Context context) {
            this.context = context;
        }

        void setSource(String source) {
            this.source = source;
        }

        void setShowType(int showType) {
            this.showType = showType;
        }

        /**
         * Null or empty input is ignored, and the current items are kept.
         */
        void setItems(List<BannerAd> ads) {
            if (ads == null || ads.isEmpty()) {
                return;
            }
            items.clear();
            items.addAll(ads);
            notifyDataSetChanged();
        }

        /**
         * The number of real ads, unlike getItemCount, which in pager mode adds the two extra
         * items.
         */
        public int getAdCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (showType == SHOW_TYPE_NORMAL) {
                return TextUtils.isEmpty(items.get(position).getImage()) ? TYPE_CUSTOM : TYPE_IMAGE;
            } else {
                // With 3 ads in pager mode, positions 3 and 4 report the types of ads 0 and 1.
                position = position % items.size();
                return TextUtils.isEmpty(items.get(position).getImage()) ? TYPE_CUSTOM : TYPE_IMAGE;
            }

        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
            final RecyclerView.ViewHolder holder;
            if (viewType == TYPE_CUSTOM) {
                View view = LayoutInflater.from(context).inflate(R.layout.ad_banner_custom, parent, false);
                holder = new BannerCustomHolder(view);
            } else {
                View view = LayoutInflater.from(context).inflate(R.layout.ad_banner_image, parent, false);
                holder = new BannerImageHolder(view);
            }
            // The view type is fixed for each holder, so the click chooses the extras matching
            // that layout; the position is read at click time and wrapped in pager mode.
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    if (showType == SHOW_TYPE_PAGER) {
                        position = position % items.size();
                    }
                    // Skips clicks while the holder has no adapter position (-1).
                    if (position >= 0 && position < items.size()) {
                        BannerAd bannerAd = items.get(position);
                        // Each click is tracked under the current source, with the ad's Android
                        // target, before the ad opens.
                        EventTracker.trackEvent(context, source, "Banner广告", "url", bannerAd.getTargetAndroid());
                        if (viewType == TYPE_CUSTOM) {
                            AdManager.openAdWithExtras(context, bannerAd, bannerAd.getDescribe(), bannerAd.getContentImage());
                        } else {
                            AdManager.openAdWithExtras(context, bannerAd, bannerAd.getName(), bannerAd.getImage());
                        }
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            // Wraps the position before the type check and the bind, so both helpers index into
            // items directly.
            if (showType == SHOW_TYPE_PAGER) {
                position = position % items.size();
            }

            if (getItemViewType(position) == TYPE_CUSTOM) {
                bindCustomHolder((BannerCustomHolder) holder, position);
            } else {
                bindImageHolder((BannerImageHolder) holder, position);
            }
        }

        private void bindCustomHolder(BannerCustomHolder holder, int position) {
            BannerAd ad = items.get(position);

            holder.themeTitle.bindTheme(ad, source);

            holder.title.setText(ad.getTitle());
            if (TextUtils.isEmpty(ad.getLabelImage())) {
                // Without a label image, any pending load into this recycled view is cancelled
                // before it is hidden, so an older request cannot show a label later.
                Picasso.with(context).cancelRequest(holder.label);
                holder.label.setVisibility(View.GONE);
            } else {
                // Clears the previous label before the new load, so a recycled holder does not
                // briefly show the old one.
                holder.label.setImageResource(0);
                holder.label.setVisibility(View.VISIBLE);
                Picasso.with(context)
                        .load(AppUtils.toHttpUrl(ad.getLabelImage()))
                        .tag(this)
                        .into(holder.label);
            }
            Picasso.with(context)
                    .load(AppUtils.toHttpUrl(ad.getContentImage()))
                    .placeholder(R.drawable.ic_image_holder)
                    .tag(this)
                    .into(holder.image);

            holder.money.setText(ad.getContentTop());
            holder.moneyDesc.setText(ad.getContentDown());
            holder.desc.setText(ad.getDescribe());
            holder.memo.setText(ad.getRemarks());
            holder.moneyUnit.setText(ad.getContentCompany());

            // Only the "service" source recolours the texts and sets the selector background; with
            // other sources the holder keeps its current look.
            if (TextUtils.equals(source, "service")) {

                int primary = ContextCompat.getColor(context, R.color.text_primary);
                int second = ContextCompat.getColor(context, R.color.text_second);
                int third = ContextCompat.getColor(context, R.color.text_third);

                holder.title.setTextColor(primary);
                holder.money.setTextColor(third);
                holder.moneyUnit.setTextColor(primary);
                holder.moneyDesc.setTextColor(second);
                holder.desc.setTextColor(primary);
                holder.memo.setTextColor(second);

                holder.itemView.setBackgroundResource(R.drawable.skin_bg_view_selector);
            }

        }

        private void bindImageHolder(final BannerImageHolder holder, int position) {

            BannerAd ad = items.get(position);

            holder.themeTitle.bindTheme(ad, source);

            // The divider separates stacked banners, so it appears only in the vertical list and
            // never above the first one.
            holder.divider.setVisibility(showType != SHOW_TYPE_PAGER && position > 0 ? View.VISIBLE : View.GONE);

            if (!TextUtils.isEmpty(ad.getImage())) {

                // Carousel images load without a listener. In the vertical list, each loaded image
                // resizes its view to the image's proportions.
                if (showType != SHOW_TYPE_NORMAL) {
                    holder.image.setResourceUrl(AppUtils.toHttpUrl(ad.getImage()));
                } else {
                    holder.image.setResourceUrl(AppUtils.toHttpUrl(ad.getImage()), new XGifView.OnLoadListener() {
                        @Override
                        public void onLoaded() {
                            adjustImageHeight(holder.image);
                        }

                        @Override
                        public void onFailed() {

                        }
                    });
                }
            }
        }

        // Scales the view height to the image's aspect ratio, waiting for a layout pass if the width is not known yet
        private void adjustImageHeight(final XGifView image) {

            // getResSize reports -1 for a side it does not know, and then nothing changes.
            final Pair<Integer, Integer> size = image.getResSize();
            if (size.first == -1 || size.second == -1) {
                return;
            }

            if (image.getWidth() > 0) {
                // Height follows the aspect ratio. For example, a 750×300 image in a view 1080
                // pixels wide gives 300 / 750 × 1080 = 432.
                int height = (int) ((float) size.second / size.first * image.getWidth());
                ViewGroup.LayoutParams params = image.getLayoutParams();
                // Layout params are reset only when the height changes and is positive, which
                // avoids needless layout requests.
                if (params.height != height && height > 0) {
                    params.height = height;
                    image.setLayoutParams(params);
                }
            } else {
                // A width of zero means the view has not been laid out yet; posting runs the same
                // computation after layout, when getWidth has a value.
                image.post(new Runnable() {
                    @Override
                    public void run() {
                        final int height = (int) ((float) size.second / size.first * image.getWidth());
                        ViewGroup.LayoutParams params = image.getLayoutParams();
                        if (params.height != height && height > 0) {
                            params.height = height;
                            image.setLayoutParams(params);
                        }
                    }
                });
            }

        }


        @Override
        public int getItemCount() {
            // The vertical list shows each ad once. With 3 ads the carousel reports 5 items; with
            // 0 or 1 ad no extra items are added.
            if (showType == SHOW_TYPE_NORMAL) {
                return items.size();
            } else {
                // Two extra items let the pager wrap around at both ends
                return items.size() < 2 ? items.size() : items.size() + 2;
            }
        }
    }

    /**
     * Holds the views of ad_banner_custom: title, optional label image, content image, and the
     * text fields for amount, unit, amount description, description and remarks.
     */
    private static class BannerCustomHolder extends ViewHolder {

        final TextView title;
        final ImageView label;
        final ImageView image;
        final TextView money;
        final TextView moneyDesc;
        final TextView desc;
        final TextView memo;
        final TextView moneyUnit;
        final AdThemeTitle themeTitle;

        BannerCustomHolder(View itemView) {
            super(itemView);
            themeTitle = (AdThemeTitle) itemView.findViewById(R.id.theme_title);
            title = (TextView) itemView.findViewById(R.id.banner_title);
            label = (ImageView) itemView.findViewById(R.id.banner_label);
            image = (ImageView) itemView.findViewById(R.id.banner_image);
            money = (TextView) itemView.findViewById(R.id.banner_money);
            moneyDesc = (TextView) itemView.findViewById(R.id.banner_money_desc);
            desc = (TextView) itemView.findViewById(R.id.banner_desc);
            memo = (TextView) itemView.findViewById(R.id.banner_memo);
            moneyUnit = (TextView) itemView.findViewById(R.id.banner_money_unit);
        }
    }

    /**
     * Holds the views of ad_banner_image: the banner image, the divider shown between stacked
     * banners and the theme title.
     */
    private static class BannerImageHolder extends ViewHolder {
        final XGifView image;
        final View divider;
        final AdThemeTitle themeTitle;

        BannerImageHolder(View itemView) {
            super(itemView);
            divider = itemView.findViewById(R.id.banner_divider);
            themeTitle = (AdThemeTitle) itemView.findViewById(R.id.theme_title);
            image = (XGifView) itemView.findViewById(R.id.banner_image);
        }
    }

}
