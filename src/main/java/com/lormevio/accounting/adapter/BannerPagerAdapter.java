/*
 * Feeds a looping ViewPager of banner images and sends taps to web pages, in-app screens or login.
 * setBanners replaces the list and reports the new count to the listener. With more than one
 * banner the page count is Integer.MAX_VALUE, and each page maps to a banner by position modulo
 * the list size, so paging never reaches an end. Each page inflates an ImageView, loads its bitmap
 * off the main thread and sets it only if the view is still attached; load failures go to
 * BannerListener.onLoadFailed.
 */
package com.lormevio.accounting.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.EndSummaryActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoginsActivity;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.WebActivity;
import com.lormevio.accounting.net.data.BannerData;
import com.lormevio.accounting.util.AppConstants;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Logger2;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BannerPagerAdapter extends PagerAdapter {

    /**
     * The adapter's own list; setBanners refills it instead of keeping the caller's list.
     */
    private List<BannerData.BannerItem> banners = new ArrayList<>();
    private Activity hostActivity;
    private final BannerListener listener;

    public BannerPagerAdapter(Activity activity, BannerListener listener) {
        this.hostActivity = activity;
        this.listener = listener;
    }

    /**
     * Zero or one banner gives the real count, so there is no looping, and an empty list yields no
     * pages for instantiateItem.
     */
    @Override
    public int getCount() {
        //多于一项时返回极大值，以实现循环滑动
        return banners.size() > 1 ? Integer.MAX_VALUE : banners.size();
    }

    private Logger2 logger = new Logger2();

    public void setBanners(List<BannerData.BannerItem> banners) {
        this.banners.clear();
        if (null != banners) {
            this.banners.addAll(banners);
        }
        // The listener hears the new count before the pages are redrawn.
        listener.onBannerCountChanged(this.banners.size());
        notifyDataSetChanged();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final ImageView imageView = (ImageView) LayoutInflater.from(hostActivity).inflate(R.layout.list_banner_item, container, false);
        // Maps the virtual page to a banner: with 3 banners, page 7 shows banner 1.
        position = position % banners.size();
        final BannerData.BannerItem banner = banners.get(position);

        loadBannerImage(imageView, banner);
        container.addView(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.trackEvent(JZApp.getAppContext(), "mine_banner_value",
                        "点击广告", "url", banner.getUrl());
                openBanner(banner);
            }
        });
        return imageView;
    }

    /**
     * One fixed bill-summary address is handled separately. Registered users open it in the
     * summary view, and others get a login prompt, which needs the host to be a MainActivity.
     */
    private void openBanner(BannerData.BannerItem banner) {
        if ("https://app-host.example/app/bill/index.html".equals(banner.getUrl())) {
            if (JZApp.getCurrentUser().isUserRegistered()) {
                this.hostActivity.startActivity(EndSummaryActivity.tryCreateView(this.hostActivity, "https://app-host.example/app/bill/index.html", "2017年账单"));
            } else {
                ((MainActivity) hostActivity).showLoginDialog("亲爱的用户，请登录后再查看2017年账单吧！");
            }
        } else {
            try {
                Uri uri;
                // A native banner holds either a URI starting with "jz" or a path; a path is
                // appended to the app's own scheme and host.
                if (banner.isNative()) {
                    String url = banner.getUrl();
                    uri = Uri.parse(url.startsWith("jz") ? url : "jz://com.jz.rj" + url);
                    //host 不匹配时强制替换为应用自身的 host
                    if (!TextUtils.equals(uri.getHost(), "com.jz.rj")) {
                        logger.d("open native uri invalidate host->%s  try force start activity", uri.toString());
                        // Any other host is replaced with the app's own, so the intent still
                        // resolves inside the app.
                        uri = uri.buildUpon().authority("com.jz.rj").build();
                    }
                } else {
                    String url;
                    // For web banners, addresses on the API host switch from https to http, paths
                    // without a scheme are joined to the app domain with http, and other links
                    // pass unchanged.
                    if (banner.getUrl().startsWith("https://api-host.example")) {
                        url = banner.getUrl().replaceFirst("https:", "http:");
                    } else if (!banner.getUrl().startsWith("http")) {
                        url = AppConstants.getDomain().replaceFirst("https:", "http:") + banner.getUrl();
                    } else {
                        url = banner.getUrl();
                    }
                    // The page address and title go to WebActivity as jump-URI parameters, and
                    // addresses containing "anniversary" also get the draw flag.
                    HashMap<String, String> params = new HashMap<>(2);
                    params.put("WEBPAGE_URL", url);
                    params.put("WEBPAGE_TITLE", banner.getTitle());
                    if(url.contains("anniversary")) {
                        params.put("WEBPAGE_DRAW", "true");
                    }
                    uri = AppUtils.buildJumpUri(WebActivity.class, params);
                }
                // Banners that need login send unregistered users to login, with the target URI
                // kept pending.
                if (banner.requiresLogin() && !JZApp.getCurrentUser().isUserRegistered()) {
                    hostActivity.startActivity(LoginsActivity.createPendingUriIntent(hostActivity, uri));
                } else {
                    hostActivity.startActivity(AppUtils.parseJumpIntent(hostActivity, uri));
                }
            } catch (Exception e) {
                // URIs that fail to parse or open are only logged, so a failed tap does nothing
                // visible.
                logger.d("open native uri failed!->LoopBanner=" + banner, e);
            }
        }
    }

    private void loadBannerImage(ImageView imageView, final BannerData.BannerItem banner) {
        // The weak reference lets the page view be collected if it is destroyed before the image
        // arrives.
        final WeakReference<ImageView> reference = new WeakReference<>(imageView);
        io.reactivex.Observable
                .create(new io.reactivex.ObservableOnSubscribe<Bitmap>() {
                    @Override
                    public void subscribe(io.reactivex.ObservableEmitter<Bitmap> e) throws Exception {
                        try {
                            // Picasso get() blocks, so the fetch runs inside the observable, which
                            // the compose moves to a worker thread. The image is resized to the
                            // screen width and the banner height, then center-cropped.
                            int screenWidth = hostActivity.getResources().getDisplayMetrics().widthPixels;
                            int bannerHeight = AppUtils.dpToPx(hostActivity, 91);
                            Bitmap target = Picasso
                                    .with(hostActivity)
                                    .load(AppUtils.toFullUrl(banner.getImageUrl()))
                                    .resize(screenWidth, bannerHeight)
                                    .centerCrop().get();
                            e.onNext(target);
                            e.onComplete();
                        } catch (IOException error) {
                            e.onError(error);
                        }
                    }
                })
                .compose(JZApp.workerIOThreadChange())
                .subscribe(new io.reactivex.functions.Consumer<Bitmap>() {
                    @Override
                    public void accept(Bitmap bitmap) throws Exception {
                        ImageView imageView = reference.get();
                        // A null parent means destroyItem already removed the page, so the bitmap
                        // is dropped.
                        if (imageView != null && imageView.getParent() != null) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        listener.onLoadFailed();
                    }
                });
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Each page object is the ImageView itself, which is why isViewFromObject compares by
        // identity.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public interface BannerListener {
        void onLoadFailed();

        void onBannerCountChanged(int count);
    }
}
