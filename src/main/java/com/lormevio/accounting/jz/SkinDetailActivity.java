/*
 * Shows one skin passed in the intent, with a rounded cover image, a horizontal strip of preview
 * images and a single action button that downloads or applies the skin. onCreate decides whether
 * this skin is the one in use, binds the details and labels the button, then listens on the event
 * bus for download events carrying this skin's id. A click applies a downloaded skin or starts a
 * download, and on a non-Wi-Fi network the user is asked first. While downloading, a progress bar
 * replaces the button, and tapping the bar cancels. A finished download marks the skin downloaded
 * and applies it at once; a successful apply closes the screen.
 */
package com.lormevio.accounting.jz;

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

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.SkinListAdapter;
import com.lormevio.accounting.adapter.SkinPreviewAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.event.SkinAppliedEvent;
import com.lormevio.accounting.data.SkinDetailData;
import com.lormevio.accounting.utils.CalendarUtils;
import com.lormevio.accounting.utils.ImageTransforms;
import com.lormevio.accounting.ui.CHProgressBar;
import com.skin.loader.SkinManager;
import com.skin.loader.callback.SkinApplyCallback;
import com.squareup.picasso.Picasso;

import e.d.Action1;

import java.io.File;

import junit.framework.Assert;

/**
 * Description : 皮肤详情
 */
public class SkinDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Extra key under which newIntent stores the parcelable SkinDetailData and onCreate reads it
     * back.
     */
    static final String PARAM_KEY = "PARAM_SKIN_DETAIL_DATA";

    /**
     * Throws IllegalArgumentException on a null context or null data, so an intent built here
     * always carries the extra that onCreate requires.
     */
    public static Intent newIntent(Context context, SkinDetailData sdd) {
        if (context == null || sdd == null) {
            throw new IllegalArgumentException("context or sdd is null!");
        }
        Intent intent = new Intent(context, SkinDetailActivity.class);
        intent.putExtra(PARAM_KEY, sdd);
        return intent;
    }

    private SkinDetailData skinData;
    private View rootView;
    private SkinPreviewAdapter previewAdapter;
    /**
     * Cached result of isCurrentSkin, set in onCreate and again in onNetworkChanged;
     * refreshDownloadButton and refreshStatusText read it rather than asking SkinManager each
     * time.
     */
    private boolean inUse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skin_detail);
        skinData = (SkinDetailData) getIntent().getParcelableExtra(PARAM_KEY);
        if (skinData == null) {
            throw new IllegalArgumentException("未传入 PARAM_SKIN_DETAIL_DATA 参数");
        }
        // Must run before refreshDownloadButton: for a skin that reaches the path check it also
        // fills in a missing local path, which refreshDownloadButton later hands to new File.
        inUse = isCurrentSkin();
        initViews();
        bindSkinDetail(skinData);
        refreshDownloadButton();
        // Subscribed last, so skinData and rootView are already set when the first event is
        // handled.
        subscribeDownloadEvents();
    }

    @Override
    protected boolean isSwipeEnabled() {
        return false;
    }

    @Override
    protected boolean isTranslucent() {
        return false;
    }

    @Override
    protected boolean isBackEnabled() {
        return true;
    }

    @Override
    protected void onDestroy() {
        if (previewAdapter != null) {
            previewAdapter.release();
        }
        // Uses the same class object that bindSkinDetail puts into its Picasso request chain, so
        // the call is aimed at this screen's cover image load.
        Picasso.a(this).a(SkinDetailActivity.class);
        super.onDestroy();
    }

    private void subscribeDownloadEvents() {
        addSubscription(JZApp.getEBus().toObservable(DownloadService.DownloadEvent.class)
                .b(new Action1<DownloadService.DownloadEvent>() {
                    @Override
                    public void call(DownloadService.DownloadEvent downloadEvent) {
                        // The bus carries events for every download; comparing ids drops the ones
                        // for other skins.
                        if (skinData.getId().equals(downloadEvent.request.getId())) {
                            switch (downloadEvent.state) {
                                // State 1 sets the downloaded flag before updating the button, so
                                // the button is labelled for applying, and then applies the skin
                                // straight away, which closes the screen on success.
                                case 1:
                                    skinData.setDownloaded(true);
                                    updateDownloadProgress(false, 1f);
                                    applySkin();
                                    break;
                                // State 0 keeps the progress bar showing the reported progress;
                                // states 2 and 3 bring the button back, labelled only from
                                // isDownloaded, and their progress value is not shown.
                                case 0:
                                    updateDownloadProgress(true, downloadEvent.progress);
                                    break;
                                case 2:
                                case 3:
                                    updateDownloadProgress(false, downloadEvent.progress);
                                    break;
                                default:
                                    break;

                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {

                    }
                }));
    }

    /**
     * 检查是否为正在使用的皮肤
     */
    private boolean isCurrentSkin() {
        // A type 0 skin is in use only while SkinManager has no external skin loaded; in every
        // other case the skin's file path is compared with the path SkinManager reports.
        if (skinData == null) {
            return false;
        }
        SkinManager sm = SkinManager.getInstance();
        if (skinData.getType() == 0 && !sm.isExternalSkin()) {
            return true;
        } else {
            String skinPath = skinData.getLocalPath();
            if (TextUtils.isEmpty(skinPath)) {
                //若未设置本地路径，则使用默认路径
                skinPath = DownloadService.getFileName(skinData.getId());
                skinPath = new File(SkinRepository.getSkinDir(this),skinPath).getAbsolutePath();
                skinData.setLocalPath(skinPath);
            }
            // For example, if SkinManager has loaded the file at the derived path for this id, the
            // strings match and the skin counts as in use.
            return skinPath.equals(sm.getSkinPath());
        }
    }

    /**
     * With toConnect true the progress bar replaces the button: a progress of 0.4 is shown as
     * determinate 0.4, and a negative value such as the -1 from startDownload switches to
     * indeterminate. With toConnect false the progress value is ignored and the button returns,
     * labelled for applying (with the status text refreshed) when the skin is downloaded, or for
     * downloading otherwise.
     */
    private void updateDownloadProgress(boolean toConnect, float progress) {
        TextView tv = (TextView) ViewFinder.find(rootView, R.id.skin_download);
        CHProgressBar progressBar = (CHProgressBar) ViewFinder.find(rootView, R.id.skin_progress);
        if (toConnect) {
            if (progress >= 0) {
                tv.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
                progressBar.setIndeterminate(false);
            } else {
                tv.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setIndeterminate(true);
            }

        } else {
            if (skinData.isDownloaded()) {
                tv.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                tv.setText("启用");
                refreshStatusText();
            } else {
                tv.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                tv.setText("下载");
            }
        }
    }

    private void initViews() {

        rootView = findViewById(R.id.rootView);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        RecyclerView previewRV = (RecyclerView) findViewById(R.id.skin_preview_images);
        // Throws an AssertionFailedError at once if the layout has no preview list, instead of
        // failing later on a null view.
        Assert.assertNotNull(previewRV);

        previewRV.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        previewAdapter = new SkinPreviewAdapter(this);
        previewAdapter.setImages(skinData.getPreviewImages());
        previewRV.setAdapter(previewAdapter);
        // 5dp on the left and right of each preview gives 10dp between neighbours and no vertical
        // offset.
        final int padding = CalendarUtils.dip2px(this, 5f);
        previewRV.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.left = padding;
                outRect.right = padding;
            }
        });

        // Both views share onClick, which tells them apart by view id.
        findViewById(R.id.skin_progress).setOnClickListener(this);
        findViewById(R.id.skin_download).setOnClickListener(this);
    }

    @Override
    public void onNetworkChanged(boolean connected) {
        // inUse is recomputed before the base class handles the change, so the relabelled button
        // reflects the current skin.
        inUse = isCurrentSkin();
        super.onNetworkChanged(connected);
        refreshDownloadButton();
    }

    /**
     * When the skin is in use, both the button and the progress bar are disabled, so neither can
     * start a download, cancel or apply. Otherwise a type 0 skin, or one whose local file exists,
     * gets the apply label, and any other skin gets the download label.
     */
    private void refreshDownloadButton() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView tv = (TextView) ViewFinder.find(rootView, R.id.skin_download);
        if (inUse) {
            tv.setText("使用中");
            tv.setEnabled(false);
            ViewFinder.find(rootView, R.id.skin_progress).setEnabled(false);
        } else {
            // This checks only that the file exists, while refreshStatusText and onClick use the
            // isDownloaded flag from the data.
            if (skinData.getType() == 0 || new File(skinData.getLocalPath()).exists()) {
                tv.setText("启用");
            } else {
                tv.setText("下载");
            }
        }
        refreshStatusText();
    }

    private void refreshStatusText() {
        TextView tv = (TextView) ViewFinder.find(rootView, R.id.skin_status);
        if (inUse) {
            tv.setText("使用中");
        } else {
            if (skinData.isDownloaded()) {
                tv.setText("已下载");
            } else {
                tv.setText("免费");
            }
        }
    }

    /**
     * Loads the cover image with a placeholder and 10dp rounded corners, then fills the name, size
     * and description views from sdd.
     */
    public void bindSkinDetail(SkinDetailData sdd) {
        ImageView skinPreview = (ImageView) ViewFinder.find(rootView, R.id.skin_preview);
        int cornerSize = CalendarUtils.dip2px(SkinDetailActivity.this, 10f);

        Picasso.a(this)
                .a(Uri.parse(sdd.getImageUrl()))
                .a(R.drawable.bg_skin_image_placeholder)
                .b()
                .a(SkinDetailActivity.class)
                .a(new ImageTransforms.RoundedCornerTransform(cornerSize))
                .a(skinPreview);

        TextView name = (TextView) ViewFinder.find(rootView, R.id.skin_name);
        name.setText(sdd.getName());

        TextView size = (TextView) ViewFinder.find(rootView, R.id.skin_size);
        size.setText(sdd.getSize());

        TextView desc = (TextView) ViewFinder.find(rootView, R.id.skin_desc);
        desc.setText(sdd.getDesc());

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.skin_progress:
                // Cancelling resets to the button; because toConnect is false the 0 progress is
                // ignored and the label follows isDownloaded.
                String id = skinData.getId();
                DownloadService.cancel(id);
                updateDownloadProgress(false, 0);
                break;
            case R.id.skin_download:
                //启用
                if (skinData.isDownloaded()) {
                    applySkin();
                    return;
                }
                // Without a network only a toast appears; on a connection other than Wi-Fi the
                // dialog asks first; on Wi-Fi the download starts directly.
                if (CalendarUtils.isNetworkConnected(this)) {
                    if (!CalendarUtils.isWifiConnected(this)) {
                        showMobileDataDialog(skinData);
                    } else {
                        startDownload();
                    }
                } else {
                    showToast("请检查网络连接...");
                }
                break;
            default:
                break;
        }
    }

    private void showMobileDataDialog(final SkinDetailData skinData) {
        final Dialog dialog = new Dialog(this, R.style.dialog2);
        dialog.setContentView(R.layout.view_bg_downloadskin_dialog);


        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // The dialog takes 80% of the display width, for example 864px on a 1080px-wide screen.
        lp.width = (int) (display.getWidth() * 0.80);
        dialog.getWindow().setAttributes(lp);

        View container = dialog.findViewById(R.id.container);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(ContextCompat.c(this, R.color.white));
        // setCornerRadius takes pixels, so this radius is 20px, not 20dp.
        drawable.setCornerRadius(20);
        container.setBackgroundDrawable(drawable);

        TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        String message = String.format("您现在处于非WIFI网络状态，该皮肤将耗费%s流量，是否下载?", String.valueOf(skinData.getSize()));
        dialogTitle.setText(message);

        dialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.dialog_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The download starts before the dialog closes; the cancel button only closes it.
                startDownload();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void startDownload() {
        // Saves into the app's external skins directory and shows a notification; progress and
        // completion come back as bus events handled in subscribeDownloadEvents.
        DownloadService.start(this, new DownloadService.DownloadRequestBuilder(skinData.getId())
                .setSaveDir(this.getExternalFilesDir("skins"))
                .setTitle(skinData.getName() + "皮肤")
                .setNotify(true)
        );
        // -1 keeps the bar indeterminate until the first progress event arrives.
        updateDownloadProgress(true, -1);
    }

    private void applySkin() {
        // The skin is recorded through SkinListAdapter before the downloaded check, so this
        // happens even when nothing is applied below.
        SkinListAdapter.recordAppliedSkin(skinData);
        if (skinData.isDownloaded()) { //本地有文件
            // Type 0 is handled by restoreDefaultTheme and closes the screen at once. Any other
            // type is loaded from its local path through a callback: failure leaves the screen
            // open with a toast, and success posts SkinAppliedEvent and then finishes.
            if (skinData.getType() == 0) {
                SkinManager.getInstance().restoreDefaultTheme();
                refreshStatusText();
                finish();
            } else {
                SkinManager.getInstance().load(skinData.getLocalPath(), new SkinApplyCallback() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onFailed(Exception e) {
                        Toast.makeText(JZApp.getAppContext(), "皮肤启用失败", Toast.LENGTH_SHORT).show();
                        logger.d("apply skin failed!", e);
                    }

                    @Override
                    public void onSuccess() {
                        JZApp.getEBus().post(new SkinAppliedEvent());
                        finish();
                    }
                });
            }
        }
    }
}
