/*
 * Shows the current user's wishes, switching between an empty state with an add link and a
 * two-page pager of unfinished and finished wishes. loadWishCount queries a pair of counts off the
 * main thread and hands it to setupWishLayout, which builds the pager, picks the starting tab and
 * calls loadWishList. loadWishList loads the wishes for one tab, attaches each wish's charged
 * total, and passes the list to the pager adapter. Bus events drive reloads: a WishItemParam
 * records the selected wish and reloads the counts, and a WishParam that names this class also
 * opens WishDetailActivity.
 */
package com.lormevio.accounting.jz.wish;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import io.reactivex.Flowable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.adapter.WishPagerAdapter;
import com.lormevio.accounting.data.WishData;
import com.lormevio.accounting.db.Wish;
import com.lormevio.accounting.event.WishItemParam;
import com.lormevio.accounting.event.WishParam;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.AppUtils;
import com.g.a.SkinManager;

import java.util.List;

public class WishRecordActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Page-set types chosen in setupWishLayout from the count pair and passed to WishPagerAdapter.
     */
    public static final int TYPE_ALL = 0;
    public static final int TYPE_UNFINISHED = 1;
    public static final int TYPE_FINISHED = 2;

    private ViewPager wishPager;
    private WishPagerAdapter pagerAdapter;
    /**
     * Last wish taken from a WishItemParam event. Its status decides which tab setupWishLayout
     * selects, and it stays null until such an event arrives.
     */
    private Wish selectedWish;
    /**
     * Root view assigned in setupWishLayout. updateTabIndicator and applyBackground look up cached
     * children through it, so they rely on setupWishLayout having run first.
     */
    private View container;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_wish_record);
        loadWishCount(true);

        addSubscription(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object event) {
                if (event instanceof WishItemParam) {
                    WishItemParam wishItemParam = (WishItemParam) event;
                    selectedWish = wishItemParam.wish;
                    // An event with position 2 reloads with the finished page current; any other
                    // position keeps the unfinished page.
                    loadWishCount(wishItemParam.position != 2);
                    return;
                }

                if (event instanceof WishParam) {
                    // Every WishParam reloads the counts, whichever class it names. Only one whose
                    // text equals this class's name opens the detail screen, passing the wish, its
                    // money and its selected flag.
                    loadWishCount(true);

                    WishParam wishParam = (WishParam) event;
                    String targetClassName = WishRecordActivity.class.getName();
                    if (wishParam.text.equals(targetClassName)) {
                        Wish wish = wishParam.wishData.getWish();
                        boolean tallyToChait = wishParam.selected;
                        double money = wishParam.wishData.getMoney();
                        Intent intent = WishDetailActivity.createIntent(asContext(), wish, money, false, tallyToChait);
                        startActivity(intent);
                    }
                }
            }
        }));
    }

    private void loadWishCount(final boolean isUnfinished) {
        DaoManager2 daoManager = DaoManager2.getInstance();
        String userId = JZApp.getCurrentUser().getUserId();
        // The counts are delivered on the threads set by workerSThreadChange. On error the
        // activity logs, shows a toast and finishes.
        addSubscription(daoManager.getWishDao().queryWishProgress(this, userId)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Pair<Integer, Integer>>() {
                    @Override
                    public void accept(Pair<Integer, Integer> integerIntegerPair) throws Exception {
                        setupWishLayout(integerIntegerPair, isUnfinished);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("getWishCount failed->" + throwable);
                        showToast("读取数据失败");
                        finish();
                    }
                }));
    }


    /**
     * This can run repeatedly, on every event, and each call replaces the page-change listener on
     * the pager. hasWish is true when either count is positive.
     */
    private void setupWishLayout(Pair<Integer, Integer> pair, boolean isUnfinished) {

        // The container and toolbar are looked up again on every call, and all child lookups go
        // through ViewCache.findCachedView.
        container = findViewById(R.id.container);
        Toolbar toolbar = (Toolbar) ViewCache.findCachedView(container, R.id.toolbar);
        setSupportActionBar(toolbar);
        boolean hasWish = pair.first > 0 || pair.second > 0;

        if (hasWish) {
            ViewCache.findCachedView(container, R.id.wish_empty_container).setVisibility(View.GONE);
            ViewCache.findCachedView(container, R.id.wish_list_container).setVisibility(View.VISIBLE);
            ViewCache.findCachedView(container, R.id.iv_add_wish).setVisibility(View.VISIBLE);
            ViewCache.findCachedView(container, R.id.wish_finish_no).setOnClickListener(this);
            ViewCache.findCachedView(container, R.id.wish_finish_yes).setOnClickListener(this);
            ViewCache.findCachedView(container, R.id.iv_add_wish).setOnClickListener(this);
            wishPager = (ViewPager) ViewCache.findCachedView(container, R.id.wish_list_pager);

            // The type comes from the counts: first zero with second positive gives
            // TYPE_UNFINISHED, both positive gives TYPE_FINISHED, and first positive with second
            // zero stays TYPE_ALL. For example, (0,3) picks TYPE_UNFINISHED and (2,3) picks
            // TYPE_FINISHED.
            int type = TYPE_ALL;
            if (pair.first == 0 && pair.second > 0) {
                type = TYPE_UNFINISHED;
            } else if (pair.first > 0 && pair.second > 0) {
                type = TYPE_FINISHED;
            }

            // A new adapter replaces the previous one on each call, so lists loaded afterwards go
            // into this new adapter.
            pagerAdapter = new WishPagerAdapter(this, type);
            wishPager.setAdapter(pagerAdapter);
            // The pager starts on page 0 (unfinished) or page 1 (finished), without animation.
            wishPager.setCurrentItem(isUnfinished ? 0 : 1, false);

            wishPager.clearOnPageChangeListeners();
            wishPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Swiping to a page reloads that page's list and moves the tab indicator to
                    // match.
                    loadWishList(position == 0);
                    updateTabIndicator(position == 0);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

        } else {
            ViewCache.findCachedView(container, R.id.wish_empty_container).setVisibility(View.VISIBLE);
            ViewCache.findCachedView(container, R.id.wish_list_container).setVisibility(View.GONE);
            ViewCache.findCachedView(container, R.id.iv_add_wish).setVisibility(View.GONE);
            ViewCache.findCachedView(container, R.id.tv_add_wish).setOnClickListener(this);
        }

        // The starting tab is unfinished unless a selected wish exists; then status 0 chooses
        // unfinished and any other status chooses finished. This choice can differ from the page
        // set just above, and showWishList later moves the pager to the tab chosen here.
        if (hasWish) {
            boolean selectUnfinishedWhenStart = true;

            if (selectedWish != null) {
                selectUnfinishedWhenStart = selectedWish.getStatus() == 0;
            }

            updateTabIndicator(selectUnfinishedWhenStart);
            loadWishList(selectUnfinishedWhenStart);
        }
    }

    @Override
    protected boolean isSkinEnabled() {
        return false;
    }

    /**
     * A non-empty list gets a transparent toolbar and the "bg_open_wish_activity" drawable,
     * falling back to skin_bg_activity when the drawable is null. This applies only when
     * SkinManager.getInstance().isSkinApplied() is false.
     */
    private void applyBackground(boolean isEmpty) {
        if (!isEmpty) {
            if (!SkinManager.getInstance().isSkinApplied()) {
                Toolbar toolbar = (Toolbar) ViewCache.findCachedView(container, R.id.toolbar);
                int color = ContextCompat.getColor(this, R.color.transparent);
                toolbar.setBackgroundColor(color);
                Drawable drawable = SkinManager.getInstance().getResources().getDrawable("bg_open_wish_activity");
                getWindow().setBackgroundDrawable(drawable == null ? ContextCompat.getDrawable(this, R.drawable.skin_bg_activity) : drawable);
            } else {
                // With a skin applied, and likewise for an empty list, the no-argument overload
                // sets the background.
                applyBackground();
            }
        } else {
            // An empty list gets a toolbar coloured from the theme's skin_color_bg_white.
            Toolbar toolbar = (Toolbar) ViewCache.findCachedView(container, R.id.toolbar);
            int color = AppUtils.getThemeColor(this, R.color.skin_color_bg_white);
            toolbar.setBackgroundColor(color);
            applyBackground();
        }
    }

    private void loadWishList(final boolean isUnfinished) {
        final DaoManager2 daoManager = DaoManager2.getInstance();
        String userId = JZApp.getCurrentUser().getUserId();
        addSubscription(daoManager.getWishDao()
                .queryWishes(this, userId, isUnfinished)
                .toFlowable()
                .flatMap(new Function<List<Wish>, Flowable<Wish>>() {
                    @Override
                    public Flowable<Wish> apply(List<Wish> wishes) throws Exception {
                        // Splitting the list into single wishes lets map attach a total to each
                        // one, and toList then gathers them back in their original order.
                        return Flowable.fromIterable(wishes);
                    }
                })
                .map(new Function<Wish, WishData>() {
                    @Override
                    public WishData apply(Wish wish) throws Exception {
                        // Each wish's charged total is fetched with blockingGet inside map, so the
                        // totals are read one after another on the thread the chain runs on.
                        double currentMoney = daoManager.getWishChargeDao().queryWishChargeTotal(asContext(), wish.getWishId()).blockingGet();
                        return new WishData(wish, currentMoney);
                    }
                }).toList()
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<List<WishData>>() {
                    @Override
                    public void accept(List<WishData> wishes) throws Exception {
                        showWishList(wishes, isUnfinished);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On failure the current list is left as it was and the activity stays
                        // open, unlike when loading the counts fails.
                        logger.d("loadWishData failed->", throwable);
                        showToast("读取数据失败");
                    }
                }));
    }

    private void showWishList(List<WishData> list, boolean isUnfinished) {
        // Moves the pager to the loaded tab before handing the list and its tab flag to the
        // adapter.
        wishPager.setCurrentItem(isUnfinished ? 0 : 1);
        pagerAdapter.updateWishes(list, isUnfinished);
    }

    @Override
    public void onClick(View v) {

        // Tab taps set the indicator and the page directly. If the page actually changes,
        // onPageSelected also fires and reloads that page's list.
        switch (v.getId()) {
            case R.id.wish_finish_no:
                updateTabIndicator(true);
                wishPager.setCurrentItem(0);
                break;
            case R.id.wish_finish_yes:
                updateTabIndicator(false);
                wishPager.setCurrentItem(1);
                break;

            case R.id.iv_add_wish:
            case R.id.tv_add_wish:
                // Both add buttons open AddWishActivity with a null argument.
                Intent intent = AddWishActivity.createIntent(this, null);
                startActivity(intent);
                break;
        }
    }


    private void updateTabIndicator(final boolean isUnfinished) {
        SkinManager.getInstance().getResources();
        final int textTabTintNormal = ContextCompat.getColor(this, R.color.text_third);
        final int textTabTintSelected = ContextCompat.getColor(this, R.color.text_primary);
        TextView wishUnfinished = (TextView) ViewCache.findCachedView(container, R.id.wish_finish_no);
        TextView wishFinished = (TextView) ViewCache.findCachedView(container, R.id.wish_finish_yes);
        View indicator = ViewCache.findCachedView(container, R.id.title_indicator);

        // When isUnfinished is true, the unfinished tab gets the text_third colour and the
        // finished tab gets text_primary; when it is false, the colours swap.
        wishUnfinished.setTextColor(isUnfinished ? textTabTintNormal : textTabTintSelected);
        wishFinished.setTextColor(isUnfinished ? textTabTintSelected : textTabTintNormal);
        // The indicator slides to 0 for unfinished, or by the unfinished tab's measured width for
        // finished, for example 540 px. Before layout that width is 0, so the indicator stays put.
        int translationX = isUnfinished ? 0 : wishUnfinished.getWidth();
        indicator.animate().translationX(translationX).start();
    }

}
