/*
 * Shows a list of image URIs full-screen in a swipeable pager, starting at a given index, with a
 * "current/total" counter. GIF URIs are played by XGifView and the rest load through Picasso, and
 * tapping either view closes the activity. The inner adapter keeps each page's view in a
 * position-keyed map of weak references. The page-change listener uses that map to play the
 * selected page's GIF and pause the GIFs on its direct neighbours. Callers build the launching
 * intent with createIntent, and readIntent reads those same extras back.
 */
package com.lormevio.accounting.jz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.util.StatusBarUtil;
import com.lormevio.accounting.ui.JZImageViewer;
import com.lormevio.accounting.ui.XGifView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TopicPicActivity extends BaseActivity {
    private static final String KEY_IMG_LIST = "PARAM_IMG_LIST";
    private static final String KEY_POSITION = "PARAM_POSITION";
    private ViewPager viewPager;
    private TextView hintView;
    /**
     * Must be non-null before initViews, which calls size() on it directly.
     */
    private List<Uri> imageUris;
    private int position;
    private PicPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_topic);
        readIntent(getIntent());
        initViews();
    }

    /**
     * A null intent leaves imageUris and position unset.
     */
    private void readIntent(Intent intent) {
        if (intent == null)
            return;
        imageUris = (ArrayList<Uri>) intent.getSerializableExtra(KEY_IMG_LIST);
        // Falls back to 1 when the extra is absent.
        position = intent.getIntExtra(KEY_POSITION, 1);
    }

    private void initViews() {
        StatusBarUtil.setTransparentStatusBar(this);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        hintView = (TextView) findViewById(R.id.hint);
        pagerAdapter = new PicPagerAdapter(this, imageUris);
        viewPager.setCurrentItem(position);
        viewPager.setAdapter(pagerAdapter);
        // This second call selects the page after the adapter is attached, so the pager opens on
        // the requested index.
        viewPager.setCurrentItem(position);
        // The counter is 1-based, so index 0 of 5 images shows "1/5". It is set here because the
        // listener is added only after the initial selection.
        hintView.setText(position + 1 + "/" + imageUris.size());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                hintView.setText(position + 1 + "/" + imageUris.size());
                // play the GIF on the selected page, pause its neighbours
                setGifPaused(pagerAdapter.views.get(position), false);
                if (position > 0)
                    setGifPaused(pagerAdapter.views.get(position - 1), true);
                if (position < pagerAdapter.getCount() - 1)
                    setGifPaused(pagerAdapter.views.get(position + 1), true);
            }
        });
    }

    /**
     * Returns without effect when no view was cached for that position or the weak referent has
     * been cleared.
     */
    private void setGifPaused(WeakReference<View> viewRef, boolean paused) {
        if (viewRef == null || viewRef.get() == null) {
            return;
        }
        XGifView gifView = (XGifView) ViewCache.findCachedView(viewRef.get(), R.id.gif_view);
        // Also called for non-GIF pages, whose gif view exists in the layout but is hidden.
        gifView.setPaused(paused);
    }


    public class PicPagerAdapter extends PagerAdapter {
        private List<Uri> uris;
        private Context context;
        private ViewGroup container;
        /**
         * Weak references let page views be garbage-collected. A cleared entry makes
         * instantiateItem inflate and load the page again.
         */
        private SparseArray<WeakReference<View>> views;

        public PicPagerAdapter(Context context, List<Uri> uris) {
            super();
            this.context = context;
            this.uris = uris;
            views = new SparseArray<>(uris.size());
        }

        @Override
        public int getCount() {
            return uris.size();
        }


        public SparseArray<WeakReference<View>> getViews() {
            return views;
        }

        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            if (this.container == null)
                this.container = container;
            // A page whose view is still reachable is reused without reloading. Otherwise a fresh
            // view is inflated, cached and loaded.
            WeakReference<View> viewRef = views.get(position);
            View view;
            if (viewRef == null || viewRef.get() == null) {
                view = LayoutInflater.from(context).inflate(R.layout.vp_item_image, container, false);
                views.put(position, new WeakReference<>(view));
                final JZImageViewer imageViewer = (JZImageViewer) view.findViewById(R.id.image);
                XGifView gifView = (XGifView) view.findViewById(R.id.gif_view);
                Uri uri = uris.get(position);
                // The check is a plain string suffix on the whole URI. For example, ".../a.gif"
                // plays as a GIF, while ".../a.GIF" goes to Picasso.
                boolean isGif = uri.toString().endsWith(".gif");
                imageViewer.setVisibility(isGif ? View.GONE : View.VISIBLE);
                gifView.setVisibility(isGif ? View.VISIBLE : View.GONE);
                // The progress dialog is dismissed on success and on failure; on failure a toast
                // is also shown.
                showProgressDialog();
                // On the Picasso path, bitmaps are decoded as RGB_565, using 2 bytes per pixel
                // instead of the 4 bytes of ARGB_8888.
                if (isGif) {
                    gifView.setResourceUri(uri, new XGifView.OnLoadListener() {
                        @Override
                        public void onLoaded() {
                            dismissProgressDialog();
                        }

                        @Override
                        public void onFailed() {
                            dismissProgressDialog();
                            showToast("加载Gif失败了,请重试");
                        }
                    });
                } else
                    Picasso.with(context)
                            .load(uri)
                            .config(Bitmap.Config.RGB_565)
                            .into(imageViewer, new Callback() {
                                @Override
                                public void onSuccess() {
                                    dismissProgressDialog();
                                }

                                @Override
                                public void onError() {
                                    dismissProgressDialog();
                                    showToast("加载图片失败了,请重试");
                                }
                            });
                // One shared listener closes the pager from either view. The cast works because
                // the adapter is created with this activity as its context.
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((Activity) context).finish();
                    }
                };
                gifView.setOnClickListener(onClickListener);
                imageViewer.setOnClickListener(onClickListener);
            } else
                view = viewRef.get();
            // New and reused views are both added here. destroyItem only detaches the view and
            // keeps its cache entry, so swiping back can reattach the same instance.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the page view itself as the key object, so identity
            // comparison is enough.
            return view == object;
        }
    }

    /**
     * The list is cast to ArrayList, so callers must pass an ArrayList. readIntent reads it back
     * under the same key with getSerializableExtra.
     */
    public static Intent createIntent(Context context, List<Uri> uris, int position) {
        Intent intent = new Intent(context, TopicPicActivity.class);
        intent.putExtra(KEY_IMG_LIST, (ArrayList<Uri>) uris);
        intent.putExtra(KEY_POSITION, position);
        return intent;
    }
}
