/*
 * Drives a grid of skins in which adapter position 0 is a fixed custom-background entry and every
 * later position p shows skinList entry p - 1. Each skin row is bound into one of four states: in
 * use, downloaded but not in use, downloadable, or downloading with a progress bar. A download
 * click passes a network check and, off Wi-Fi, a confirmation dialog, then a level check before a
 * task is queued with DownloadService. onDownloadEvent takes that service's events, updates
 * downloadingPosition and downloadProgress, and refreshes the matching row. Enabling a skin
 * switches the theme through SkinManager and reports the choice to the server.
 */
package com.lormevio.accounting.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.SkinDetailData;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.event.Placeholder;
import com.lormevio.accounting.jz.DownloadService;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.MainFragment;
import com.lormevio.accounting.jz.skin.SkinDetailActivity;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.ui.CHProgressBar;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.PicassoTransforms;
import com.lormevio.accounting.util.ToastCompat;
import com.g.a.SkinManager;
import com.g.a.listener.SkinLoadListener;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class SkinAdapter extends RecyclerView.Adapter<SkinAdapter.SkinViewHolder> {

    /**
     * Holds the skins in display order. Index i appears at adapter position i + 1 because of the
     * leading custom-background row, so every lookup from an adapter position subtracts one.
     */
    private List<SkinDetailData> skinList = new ArrayList<>();
    /**
     * The last holder bound in the downloading state. onDownloadEvent writes progress straight
     * into it instead of rebinding the row, but only after checking that it still sits at the
     * downloading row's adapter position.
     */
    private SkinViewHolder currentHolder;
    /**
     * skinList index of the skin being downloaded, or -1 when there is none; being a single index,
     * it tracks one download at a time, and a state-0 event for another skin moves it.
     */
    private int downloadingPosition = -1;
    /**
     * Progress value from the last state-0 event, applied to the bar on bind; states 1, 2 and 3
     * reset it to 0.
     */
    private float downloadProgress = 0f;
    private final Context context;
    /**
     * Corner radius of 5dp, converted to pixels once and reused by every preview transformation.
     */
    private final int cornerRadius;
    /**
     * Filled from the current user the first time a level check needs it and never replaced once
     * non-null, so both the detail click and startDownload keep comparing against that first
     * value.
     */
    private UserExtra userExtra;

    public SkinAdapter(Context context) {
        this.context = context;
        cornerRadius = AppUtils.dpToPx(context, 5);
    }

    /**
     * Copies the entries into the adapter's own list instead of keeping the argument. A null
     * argument leaves only the custom-background row.
     */
    public void setSkins(List<SkinDetailData> skins) {
        skinList.clear();
        if (skins != null) {
            skinList.addAll(skins);
        }
        notifyDataSetChanged();
    }

    /**
     * Matches by id, clears the downloaded flag of the first match and refreshes its row at i + 1.
     * A null skin or an id not in the list does nothing.
     */
    public void resetSkinState(SkinDetailData skin) {
        if (skin == null) {
            return;
        }
        for (int i = 0; i < skinList.size(); i++) {
            SkinDetailData detailData = skinList.get(i);
            if (detailData.getId() == skin.getId()) {
                detailData.setHasDownload(false);
                notifyItemChanged(i + 1);
                break;
            }
        }
    }

    /**
     * Leaves out the id-0 entry, which the rest of the adapter treats as the built-in default;
     * three downloaded skins plus that entry give 3.
     */
    public int countDownloaded() {
        int count = 0;
        for (SkinDetailData skinData : skinList) {
            if (skinData.getId() == 0) {
                continue;
            }
            if (skinData.isHasDownload()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Acts on the first skin whose url equals the task url and switches on event.state. State 0
     * marks the skin as downloading and stores the progress, 1 marks it downloaded, and 2 and 3
     * mark it not downloaded; states 1 to 3 also clear the downloading index. Other states change
     * nothing but still refresh the row, and an event whose url is not in the list is ignored.
     */
    public void onDownloadEvent(DownloadService.DownloadEvent event) {
        for (int i = 0, size = skinList.size(); i < size; i++) {
            SkinDetailData skinData = skinList.get(i);
            if (event.task.getUrl().equals(skinData.getUrl())) {
                switch (event.state) {
                    case 0:
                        downloadingPosition = i;
                        downloadProgress = event.progress;
                        break;
                    case 1:
                        skinData.setHasDownload(true);
                        downloadingPosition = -1;
                        downloadProgress = 0f;
                        break;
                    case 2:
                    case 3:
                        skinData.setHasDownload(false);
                        downloadingPosition = -1;
                        downloadProgress = 0f;
                        break;
                    default:
                        break;
                }
                // A state-0 event for the row currently held updates only the progress bar, so a
                // progress tick does not rebind the row; every other case rebinds it. On the first
                // progress event currentHolder is not yet that row, so the rebind reaches the
                // downloading branch of onBindViewHolder, which sets currentHolder for the events
                // that follow.
                if (event.state == 0 && currentHolder != null
                        && currentHolder.getAdapterPosition() == i + 1) {
                    onDownloadProgress(currentHolder);
                } else {
                    notifyItemChanged(i + 1);
                }
                break;
            }
        }
    }

    @Override
    public SkinViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_skin_data, parent, false);
        final SkinViewHolder holder = new SkinViewHolder(view);
        // Fits three previews across the parent after 60dp of spacing and makes each one 1.6318182
        // times as tall as it is wide. For a 1080px parent where 60dp is 180px, each preview is
        // (1080 - 180) / 3 = 300px wide and 489px high. The parent width is read once, when the
        // holder is created.
        ViewGroup.LayoutParams params = holder.previewView.getLayoutParams();
        params.width = (int) ((parent.getWidth() - AppUtils.dpToPx(context, 60)) / 3F);
        params.height = (int) (1.6318182F * params.width);
        holder.previewView.setLayoutParams(params);
        holder.progressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time because the holder may have moved since it
                // was created. The click acts only on the downloading row: it calls
                // markDownloadStarted with that skin's url and rebinds the row.
                int position = holder.getAdapterPosition();
                // downloadingPosition is a skinList index, while position here is an adapter
                // position, so one is subtracted before they are compared.
                if (downloadingPosition == position - 1 && position > 0 && position <= skinList.size()) {
                    DownloadService.markDownloadStarted(skinList.get(position - 1).getUrl());
                    EventTracker.trackEvent(JZApp.getAppContext(), "skin_download_pause", "皮肤下载暂停");
                    notifyItemChanged(position);
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 0 opens MainActivity on MainFragment with the image selector requested.
                // Any skin row passes the level check first and then opens its detail screen.
                int position = holder.getAdapterPosition();
                if (position == 0) {
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.putExtra("fragment", MainFragment.class.getName());
                    intent.putExtra("show_image_selector", true);
                    context.startActivity(intent);
                    EventTracker.trackEvent(JZApp.getAppContext(), "more_define_bg", "更多-添加自定义背景");
                } else if (position > 0 && position <= skinList.size()) {
                    final SkinDetailData skin = skinList.get(position - 1);
                    final int skinNeedLevel = skin.getLevel();
                    // Only skins with a positive level are checked. When no UserExtra can be
                    // obtained, the check is skipped and the detail screen opens.
                    if (skinNeedLevel > 0) {
                        if (userExtra == null) {
                            userExtra = JZApp.getCurrentUser().getUserExtra();//这里获取当前的UserExtra,并没有更新
                        }
                        if (userExtra!=null&&userExtra.getUserLevel()< skinNeedLevel) {
                            showLevelRequiredDialog(skinNeedLevel);
                            return;
                        }
                    }
                    EventTracker.trackEvent(JZApp.getAppContext(), "skin_detail", "皮肤详情");
                    Intent intent = SkinDetailActivity.newIntent(context, skin);
                    context.startActivity(intent);
                }
            }
        });
        return holder;
    }

    /**
     * Unregistered users are told to sign in first. Registered users get a message naming the
     * required level as V followed by the number, so level 3 gives V3.
     */
    private void showLevelRequiredDialog(int skinNeedLevel) {
        String msg;
        if (!JZApp.getCurrentUser().isUserRegistered()){
            msg="该皮肤要登录后方可下载哦";
        }else {
            String v="V"+skinNeedLevel;
            msg="啊哦，您不是"+v+"（含"+v+")以上等级用户,下载不了该皮肤哦。";
        }
        new AlertDialog.Builder(context).setMessage(msg).setPositiveButton("知道了", null).show();
    }

    @Override
    public int getItemCount() {
        // One more than the skin count for the custom-background row, so an empty list still gives
        // 1.
        return skinList.size() + 1;
    }

    @Override
    public void onBindViewHolder(final SkinViewHolder holder, int position) {
        // Holders are recycled between position 0 and skin rows, so every view whose visibility
        // differs between the two kinds is set on both branches.
        if (position == 0) {
            holder.enableMsgView.setVisibility(View.GONE);
            holder.sizeView.setVisibility(View.GONE);
            holder.vipView.setVisibility(View.GONE);
            holder.addCustomBgView.setVisibility(View.VISIBLE);
            Picasso.with(context).load(R.drawable.bg_add_custom_bg)
                    .transform(new PicassoTransforms.RoundCornerTransformation(cornerRadius))
                    .into(holder.previewView);
            holder.nameView.setText("自定义背景");
        } else {
            holder.enableMsgView.setVisibility(View.VISIBLE);
            holder.sizeView.setVisibility(View.VISIBLE);
            holder.addCustomBgView.setVisibility(View.GONE);

            final SkinDetailData skin = skinList.get(position - 1);
            holder.vipView.setVisibility(skin.getLevel()>0?View.VISIBLE:View.GONE);
            holder.nameView.setText(skin.getName());
            holder.sizeView.setText(skin.getSize());
            // The id-0 entry hides its size with INVISIBLE, which keeps the view's space in the
            // layout.
            holder.sizeView.setVisibility(skin.getId() == 0 ? View.INVISIBLE : View.VISIBLE);
            Picasso.with(context).load(Uri.parse(skin.getImgUrl()))
                    .placeholder(R.drawable.bg_skin_image_placeholder).fit()
                    .transform(new PicassoTransforms.RoundCornerTransformation(cornerRadius))
                    .into(holder.previewView);
            // A skin is in use only when it is downloaded and either no skin is applied and it is
            // the id-0 entry, or a skin is applied and its save position equals the current one.
            // Because && binds tighter than ||, the expression inside the outer check reads as (A
            // && B) || (C && D).
            SkinManager skinManager = SkinManager.getInstance();
            boolean enabled = skin.isHasDownload()
                    && (!skinManager.isSkinApplied() && skin.getId() == 0
                    || skinManager.isSkinApplied() && skin.getSavePos().equals(skinManager.getCurrentSavePos()));
            if (skin.isHasDownload()) {
                if (enabled) {
                    holder.statusView.setVisibility(View.VISIBLE);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.statusButton.setVisibility(View.GONE);
                    holder.statusView.setText("使用中");
                } else {
                    holder.statusView.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.statusButton.setVisibility(View.VISIBLE);
                    holder.statusButton.setText("启用");
                    // The listener captures this bind's skin and is set again on every bind that
                    // shows the button. The id-0 entry restores the default theme and posts the
                    // event at once, while any other skin loads asynchronously in applySkin and
                    // posts the event there. In both cases openSkin reports the choice right away,
                    // even before an asynchronous load has finished.
                    holder.statusButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (skin.getId() == 0) {
                                SkinManager.getInstance().restoreDefaultTheme();
                                JZApp.getEBus().post(new Placeholder());
                            } else {
                                applySkin(skin.getSavePos());
                            }
                            openSkin(skin);
                        }
                    });
                }
            } else if (position - 1 != downloadingPosition) {
                holder.statusView.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.statusButton.setVisibility(View.VISIBLE);
                holder.statusButton.setText("下载");
                holder.statusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time, so 0 or NO_POSITION (-1) stops here.
                        // With no network a toast is shown, a network that is not Wi-Fi asks for
                        // confirmation first, and Wi-Fi starts the download directly.
                        int position = holder.getAdapterPosition();
                        if (position <= 0) {
                            return;
                        }
                        if (AppUtils.isNetworkAvailable(context)) {
                            final SkinDetailData data = skinList.get(position - 1);
                            if (!AppUtils.isWifiConnected(context)) {
                                showMobileDataDialog(holder, data);
                            } else {
                                startDownload(holder, data);
                            }
                        } else {
                            ToastCompat.makeText(context.getApplicationContext(), "请检查网络连接...", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                // The downloading row keeps this holder so later progress events can update it in
                // place, and shows a determinate bar at the last stored progress.
                currentHolder = holder;
                holder.statusView.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.statusButton.setVisibility(View.GONE);
                holder.progressBar.setIndeterminate(false);
                holder.progressBar.setProgress(downloadProgress);
            }
        }
    }

    /**
     * Requires context to be an Activity because of the cast. The dialog is 80% of the display
     * width, so 864px on a 1080px display, and its corner radius is 20 pixels. The title includes
     * the skin's size. Cancel only dismisses the dialog; confirm queues the download and then
     * dismisses it.
     */
    private void showMobileDataDialog(final SkinViewHolder holder, final SkinDetailData data) {
        final Dialog dialog = new Dialog(context, R.style.dialog2);
        dialog.setContentView(R.layout.view_bg_downloadskin_dialog);
        Display d = ((Activity) context).getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = (int) (d.getWidth() * 0.8);
        dialog.getWindow().setAttributes(lp);
        View loginView = dialog.findViewById(R.id.container);
        GradientDrawable backDrawable = new GradientDrawable();
        backDrawable.setColor(ContextCompat.getColor(context, R.color.white));
        backDrawable.setCornerRadius(20);
        loginView.setBackgroundDrawable(backDrawable);
        TextView titleView = (TextView) dialog.findViewById(R.id.dialog_title);
        titleView.setText(String.format("您现在处于非WIFI网络状态，该皮肤将耗费%s流量，是否下载?", String.valueOf(data.getSize())));
        View cancelView = dialog.findViewById(R.id.dialog_cancel);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        View sureView = dialog.findViewById(R.id.dialog_sure);
        sureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload(holder, data);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Both download paths, direct and through the mobile-data dialog, reach this method, and the
     * level check here is the only one on them. When no UserExtra is available, the check is
     * skipped.
     */
    private void startDownload(SkinViewHolder holder, SkinDetailData data) {
        final int skinNeedLevel = data.getLevel();
        if (userExtra == null) {
            userExtra = JZApp.getCurrentUser().getUserExtra();
        }
        if (userExtra!=null&&userExtra.getUserLevel() < skinNeedLevel) {
            showLevelRequiredDialog(skinNeedLevel);
            return;
        }
        DownloadService.DownloadTask task = new DownloadService.DownloadTask(data.getUrl()).setShowNotification(true).setDisplayName(data.getName() + "皮肤");
        // Files go into a skins folder in the app's external files directory, which is created
        // first if it is missing. The bar stays indeterminate until the first progress event
        // rebinds this row as downloading.
        File saveDir = new File(context.getExternalFilesDir(null), "skins");
        saveDir.mkdirs();
        task.setSaveDir(saveDir);
        DownloadService.enqueueDownload(context, task);
        EventTracker.trackEvent(JZApp.getAppContext(), "download_skin_value", "下载皮肤", "url", data.getName());
        holder.progressBar.setVisibility(View.VISIBLE);
        holder.statusButton.setVisibility(View.GONE);
        holder.progressBar.setIndeterminate(true);
    }

    /**
     * The argument is the skin's save position, passed to SkinManager.load. Success posts the same
     * event as the default-theme path; failure shows a toast and logs the error.
     */
    private void applySkin(String url) {
        SkinManager.getInstance().load(url, new SkinLoadListener() {
            @Override
            public void onLoadStart() {

            }

            @Override
            public void onLoadComplete() {
                JZApp.getEBus().post(new Placeholder());
            }

            @Override
            public void onLoadError(Exception e) {
                ToastCompat.makeText(JZApp.getAppContext(), "皮肤启用失败", Toast.LENGTH_SHORT).show();
                new Logger2().error("apply skin failed!", e);
            }
        });
    }

    /**
     * Reports the enable to the server on the io scheduler. A non-success response or a failed
     * request is only logged.
     */
    public static void openSkin(SkinDetailData skin) {
        // The tracking event is recorded before the request is made, so it is recorded even when
        // the request fails.
        EventTracker.trackEvent(JZApp.getAppContext(), "open_skin_value", "下载皮肤", "url", skin.getName());
        JZApp.getJzNetApi().themeCount(JZApp.getCurrentUser().getUserId(), skin.getId())
                .subscribeOn(Schedulers.io()).subscribe(new Consumer<ApiResponse<Object>>() {
            @Override
            public void accept(ApiResponse<Object> response) throws Exception {
                checkResponse(response);
            }

            public void checkResponse(ApiResponse<Object> response) throws Exception {
                if (!response.isSuccess()) {
                    Logger2 logger = new Logger2();
                    logger.error("send skin open event failed!" + response);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                new Logger2().error("send skin open event failed!", throwable);
            }
        });
    }

    /**
     * Updates only the progress bar of the given holder and leaves the rest of the row as it was
     * bound.
     */
    private void onDownloadProgress(SkinViewHolder holder) {
        holder.progressBar.setProgress(downloadProgress);
    }

    /**
     * Looks up each child view once per holder, so binding does no view searches.
     */
    static class SkinViewHolder extends RecyclerView.ViewHolder {

        ImageView previewView;
        TextView nameView;
        TextView vipView;
        TextView sizeView;
        TextView statusView;
        TextView statusButton;
        CHProgressBar progressBar;
        JZImageView addCustomBgView;
        FrameLayout enableMsgView;

        public SkinViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.skin_name);
            vipView = (TextView) itemView.findViewById(R.id.tv_vip);
            previewView = (ImageView) itemView.findViewById(R.id.preview_image);
            sizeView = (TextView) itemView.findViewById(R.id.skin_size);
            statusView = (TextView) itemView.findViewById(R.id.skin_status);
            statusButton = (TextView) itemView.findViewById(R.id.skin_status_btn);
            progressBar = (CHProgressBar) itemView.findViewById(R.id.skin_progress);
            addCustomBgView = (JZImageView) itemView.findViewById(R.id.add_custom_bg);
            enableMsgView = (FrameLayout) itemView.findViewById(R.id.enable_msg);
        }

    }

}
