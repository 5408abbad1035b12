/*
 * Shows one skin's detail page and runs its download-and-apply flow. The SkinDetailData from the
 * launching intent fills the preview, name, size and description. A cached inUse flag, computed
 * from SkinManager, picks the action button and status labels. Tapping the action button applies a
 * skin that is already downloaded; otherwise, after network and Wi-Fi checks, it queues a download
 * with DownloadService. DownloadEvents from the app event bus that match this skin's URL then move
 * the progress bar and, on completion, apply the skin. A successful apply posts a Placeholder
 * event and closes the page.
 */
package com.lormevio.accounting.jz.skin;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.SkinAdapter;
import com.lormevio.accounting.adapter.SkinPreviewAdapter;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.data.SkinDetailData;
import com.lormevio.accounting.event.Placeholder;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.DownloadService;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.CHProgressBar;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.PicassoTransforms;
import com.lormevio.accounting.util.ToastCompat;
import com.g.a.SkinManager;
import com.g.a.listener.SkinLoadListener;
import com.squareup.picasso.Picasso;

import java.io.File;

import junit.framework.Assert;

public class SkinDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key shared by newIntent, which writes the Parcelable, and onCreate, which reads
     * it back.
     */
    static final String EXTRA_SKIN_DETAIL_DATA = "PARAM_SKIN_DETAIL_DATA";

    private SkinDetailData skinData;
    private SkinPreviewAdapter previewAdapter;
    private View rootView;
    /**
     * Cached result of isSkinInUse; set in onCreate and applySkinChange, and read by
     * refreshActionButtons and refreshStatusText to choose their labels.
     */
    private boolean inUse;

    public static Intent newIntent(Context context, SkinDetailData sdd) {
        // Rejects nulls up front, so intents built here always carry the extra that onCreate
        // requires.
        if (context == null || sdd == null) {
            throw new IllegalArgumentException("context or sdd is null!");
        }
        Intent intent = new Intent(context, SkinDetailActivity.class);
        intent.putExtra(EXTRA_SKIN_DETAIL_DATA, sdd);
        return intent;
    }

    @Override
    protected boolean isSkinEnabled() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skin_detail);
        skinData = getIntent().getParcelableExtra(EXTRA_SKIN_DETAIL_DATA);
        // Without the extra there is nothing to show, so the activity fails at once rather than
        // hitting null later in initViews and bindSkin.
        if (skinData == null) {
            throw new IllegalArgumentException("未传入 PARAM_SKIN_DETAIL_DATA 参数");
        }
        // Must run before refreshActionButtons: for any skin whose id is not 0, isSkinInUse also
        // fills in savePos, which refreshActionButtons passes to new File.
        inUse = isSkinInUse();

        // initViews sets rootView, which bindSkin, refreshActionButtons and updateDownloadState
        // all look up through ViewCache, so it must come first.
        initViews();
        bindSkin(skinData);
        refreshActionButtons();
        subscribeDownloadEvents();
    }

    @Override
    protected void onDestroy() {
        if (previewAdapter != null) {
            // Lets the preview adapter drop its own subscriptions before the activity goes away.
            previewAdapter.clearDisposables();
        }
        // Cancels any pending Picasso loads tagged in bindSkin, so they do not write into views of
        // a destroyed page.
        Picasso.with(this).cancelTag(SkinDetailActivity.class);
        super.onDestroy();
    }

    private void subscribeDownloadEvents() {
        addSubscription(
                JZApp.getEBus().toObservable(DownloadService.DownloadEvent.class)
                        .subscribe(new Consumer<Object>() {
                            @Override
                            public void accept(Object event) throws Exception {
                                handleDownloadEvent((DownloadService.DownloadEvent) event);
                            }

                            public void handleDownloadEvent(DownloadService.DownloadEvent event) {
                                // The bus carries events for every download, so events for any
                                // other URL are ignored.
                                if (!skinData.getUrl().equals(event.task.getUrl())) {
                                    return;
                                }
                                switch (event.state) {
                                    case 0:
                                        // State 0 reports progress; a negative progress value
                                        // shows the indeterminate bar instead.
                                        updateDownloadState(true, event.progress);
                                        break;
                                    // 1 表示下载完成
                                    case 1:
                                        // The flag is set first so that updateDownloadState shows
                                        // the enable label and applySkin passes its isHasDownload
                                        // check.
                                        skinData.setHasDownload(true);
                                        updateDownloadState(false, 1.0f);
                                        applySkin();
                                        break;
                                    case 2:
                                    // States 2 and 3 hide the progress bar. The label then follows
                                    // the unchanged hasDownload flag, which normally brings back
                                    // the download label.
                                    case 3:
                                        updateDownloadState(false, event.progress);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                ignoreError(throwable);
                            }

                            public void ignoreError(Throwable throwable) {

                            }
                        }));
    }

    /**
     * Returns whether this skin is the one now in use. Id 0 counts as in use only while
     * skinManager.isSkinApplied() is false. Any other skin counts as in use when its save path equals
     * skinManager.getCurrentSavePos().
     */
    private boolean isSkinInUse() {
        if (skinData == null) {
            return false;
        }
        SkinManager skinManager = SkinManager.getInstance();
        // The built-in skin with id 0 counts as in use only while SkinManager reports no applied
        // skin; it never needs a save path for this check.
        boolean overriddenOrBuiltin = skinData.getId() == 0 && !skinManager.isSkinApplied();
        if (overriddenOrBuiltin) {
            return true;
        }

        String savePos = skinData.getSavePos();
        // With no stored path, it is derived as the DownloadService.fileNameFromUrl name inside
        // SkinManageHelper.getSkinSaveDir. The path is stored back into skinData so later calls
        // reuse it.
        if (TextUtils.isEmpty(savePos)) {
            String saveFileName = DownloadService.fileNameFromUrl(skinData.getUrl());
            savePos = new File(SkinManageHelper.getSkinSaveDir(this), saveFileName).getAbsolutePath();
            skinData.setSavePos(savePos);
        }
        return savePos.equals(skinManager.getCurrentSavePos());
    }

    /**
     * Toggles between the progress bar and the action label. With downloading true and progress
     * -1.0f, as passed by startDownload, the bar spins indeterminately. A later state-0 event
     * with, say, 0.42f switches it to a determinate bar at 0.42. With downloading false, the label
     * shows enable or download according to skinData.isHasDownload().
     */
    private void updateDownloadState(boolean downloading, float progress) {
        TextView skinDownloadTV = (TextView) ViewCache.findCachedView(rootView, R.id.skin_download);
        CHProgressBar progressBar = (CHProgressBar) ViewCache.findCachedView(rootView, R.id.skin_progress);
        if (downloading) {
            if (progress >= 0.0f) {
                skinDownloadTV.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
                progressBar.setIndeterminate(false);
            } else {
                skinDownloadTV.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setIndeterminate(true);
            }
        } else {
            if (skinData.isHasDownload()) {
                skinDownloadTV.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                skinDownloadTV.setText("启用");
                // Also updates the status line so it changes to downloaded, unless the skin is
                // already in use.
                refreshStatusText();
            } else {
                skinDownloadTV.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                skinDownloadTV.setText("下载");
            }
        }
    }

    private void initViews() {
        rootView = findViewById(R.id.rootView);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        RecyclerView skinImagesRV = (RecyclerView) findViewById(R.id.skin_preview_images);

        // Fails with an AssertionFailedError if the layout lacks the preview list, instead of a
        // later NullPointerException.
        Assert.assertNotNull(skinImagesRV);
        skinImagesRV.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        previewAdapter = new SkinPreviewAdapter(this);
        previewAdapter.setImages(skinData.getImages());
        skinImagesRV.setAdapter(previewAdapter);

        // 5dp on the left and right of every preview gives 10dp between neighbours and 5dp at each
        // end.
        final int spacing = AppUtils.dpToPx(this, 5.0f);
        skinImagesRV.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.left = spacing;
                outRect.right = spacing;
            }
        });
        findViewById(R.id.skin_progress).setOnClickListener(this);
        findViewById(R.id.skin_download).setOnClickListener(this);
    }

    @Override
    public void applySkinChange(boolean manualOverride) {
        // inUse is recomputed before the base class handles the change, so refreshActionButtons
        // shows the new state.
        inUse = isSkinInUse();
        super.applySkinChange(manualOverride);
        refreshActionButtons();
    }

    private void refreshActionButtons() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        TextView skinDownloadTV = (TextView) ViewCache.findCachedView(rootView, R.id.skin_download);
        // When the skin is in use, both the label and the progress view are disabled, so onClick
        // cannot apply it again or touch the download.
        if (inUse) {
            skinDownloadTV.setText("使用中");
            skinDownloadTV.setEnabled(false);
            ViewCache.findCachedView(rootView, R.id.skin_progress).setEnabled(false);
        } else if (skinData.getId() == 0 || new File(skinData.getSavePos()).exists()) {
            skinDownloadTV.setText("启用");
        } else {
            skinDownloadTV.setText("下载");
        }
        refreshStatusText();
    }

    private void refreshStatusText() {
        TextView skinStatus = (TextView) ViewCache.findCachedView(rootView, R.id.skin_status);
        if (inUse) {
            skinStatus.setText("使用中");
        } else if (skinData.isHasDownload()) {
            skinStatus.setText("已下载");
        } else {
            skinStatus.setText("免费");
        }
    }

    /**
     * The image request is tagged with this class so onDestroy can cancel it; corners are rounded
     * by 10dp converted to pixels.
     */
    public void bindSkin(SkinDetailData sdd) {
        ImageView previewIv = (ImageView) ViewCache.findCachedView(rootView, R.id.skin_preview);
        int cornerPx = AppUtils.dpToPx(this, 10.0f);
        Picasso.with(this).load(Uri.parse(sdd.getThumbUrl()))
                .placeholder(R.drawable.bg_skin_image_placeholder)
                .fit()
                .tag(SkinDetailActivity.class)
                .transform(new PicassoTransforms.RoundCornerTransformation(cornerPx))
                .into(previewIv);
        ((TextView) ViewCache.findCachedView(rootView, R.id.skin_name)).setText(sdd.getName());
        ((TextView) ViewCache.findCachedView(rootView, R.id.skin_size)).setText(sdd.getSize());
        ((TextView) ViewCache.findCachedView(rootView, R.id.skin_desc)).setText(sdd.getDesc());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.skin_download: {
                // Already downloaded skins are applied at once; otherwise a download starts only
                // with a network, and on a non-Wi-Fi connection only after the user confirms in
                // the size warning dialog.
                if (skinData.isHasDownload()) {
                    applySkin();
                } else {
                    boolean networkAvailable = AppUtils.isNetworkAvailable(this);
                    if (!networkAvailable) {
                        showToast("请检查网络连接...");
                    } else if (!AppUtils.isWifiConnected(this)) {
                        showCellularWarning(skinData);
                    } else {
                        startDownload();
                    }
                }
                break;
            }
            case R.id.skin_progress: {
                // Tapping the progress bar calls DownloadService.markDownloadStarted for this URL,
                // then puts the button back to its non-downloading state with zero progress.
                DownloadService.markDownloadStarted(skinData.getUrl());
                updateDownloadState(false, 0.0f);
                break;
            }
            default:
                break;
        }
    }

    private void showCellularWarning(SkinDetailData sdd) {
        final Dialog dialog = new Dialog(this, R.style.dialog2);
        dialog.setContentView(R.layout.view_bg_downloadskin_dialog);

        //获取屏幕
        Display display = getWindowManager().getDefaultDisplay();
        //设置宽度为屏幕宽度的80%
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // The dialog is 80% of the screen width, e.g. 864 pixels on a 1080-pixel-wide display.
        params.width = (int) (display.getWidth() * 0.8);
        dialog.getWindow().setAttributes(params);
        //获取控件并设置背景
        View view = dialog.findViewById(R.id.container);
        GradientDrawable shape = new GradientDrawable();
        //设置颜色
        shape.setColor(ContextCompat.getColor(this, R.color.white));
        //设置圆角半径
        shape.setCornerRadius(20);
        view.setBackgroundDrawable(shape);
        //设置标题
        TextView titleTV = (TextView) dialog.findViewById(R.id.dialog_title);
        // The skin size string is inserted into the warning so the user sees the data cost before
        // confirming.
        titleTV.setText(String.format("您现在处于非WIFI网络状态，该皮肤将耗费%s流量，是否下载?", String.valueOf(sdd.getSize())));

        //设置确定、取消事件
        dialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.dialog_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming starts the same download as the Wi-Fi path and then closes the
                // dialog.
                startDownload();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void startDownload() {
        File saveDir = new File(getExternalFilesDir(null), "skins");
        // Creates the skins directory under the app's external files directory if needed, before
        // the download task is given it as its target.
        saveDir.mkdirs();
        DownloadService.enqueueDownload(this,
                new DownloadService.DownloadTask(skinData.getUrl())
                        .setSaveDir(saveDir)
                        .setDisplayName(skinData.getName() + "皮肤")
                        .setShowNotification(true)
        );
        // -1.0f makes updateDownloadState show an indeterminate bar until the first progress event
        // arrives.
        updateDownloadState(true, -1.0f);
    }

    private void applySkin() {
        SkinAdapter.openSkin(skinData);
        // Only downloaded skins are applied; for any other skin, only SkinAdapter.openSkin runs.
        if (skinData.isHasDownload()) {
            // The built-in skin (id 0) is restored through restoreDefaultTheme() and the page closes right away.
            // Other skins load from their saved file, and the page closes only when loading
            // succeeds.
            if (skinData.getId() == 0) {
                SkinManager.getInstance().restoreDefaultTheme();
                refreshStatusText();
                finish();
            } else {
                SkinManager.getInstance().load(skinData.getSavePos(),
                        new SkinLoadListener() {
                            @Override
                            public void onLoadStart() {

                            }

                            @Override
                            public void onLoadComplete() {
                                // SkinListActivity finishes when it receives Placeholder, so a
                                // successful load closes the list page along with this one.
                                JZApp.getEBus().post(new Placeholder());
                                finish();
                            }

                            @Override
                            public void onLoadError(Exception e) {
                                // On failure a toast uses the application context and the page
                                // stays open, so the user can try again.
                                ToastCompat.makeText(JZApp.getAppContext(), "皮肤启用失败", Toast.LENGTH_SHORT).show();
                                logger.d("apply skin failed!", e);
                            }
                        });
            }
        }
    }
}
