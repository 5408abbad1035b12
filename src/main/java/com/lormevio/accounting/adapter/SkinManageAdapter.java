/*
 * Lists skins for management, one row per entry of skins and with no header, so adapter positions
 * equal list indices. Each row shows the preview under a dark rounded mask, plus a current label
 * when the skin is in use by the same rule SkinAdapter applies. The delete button cancels the
 * skin's download task and restores the default theme if the deleted skin was in use. It then
 * removes the row and posts a SkinParam carrying the removed skin.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.SkinDetailData;
import com.lormevio.accounting.event.SkinParam;
import com.lormevio.accounting.jz.DownloadService;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.skin.SkinManageHelper;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.PicassoTransforms;
import com.g.a.SkinManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class SkinManageAdapter extends RecyclerView.Adapter<SkinManageAdapter.SkinManageViewHolder> {

    public static final String TAG = "SkinManageAdapter";

    /**
     * Public and mutable, and the delete handler removes from it directly, so any outside change
     * also needs the matching notify call on this adapter.
     */
    public List<SkinDetailData> skins = new ArrayList<>();
    private Context context;
    private final int cornerRadius;
    private Logger2 logger = new Logger2();

    public SkinManageAdapter(Context context) {
        this.context = context;
        cornerRadius = AppUtils.dpToPx(this.context, 5);
    }

    /**
     * Copies the entries instead of keeping the argument; null leaves the list empty.
     */
    public void setSkins(List<SkinDetailData> datas) {
        skins.clear();
        if (datas != null) {
            skins.addAll(datas);
        }
        notifyDataSetChanged();
    }

    @Override
    public SkinManageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_skin_manage, parent, false);
        final SkinManageViewHolder viewHolder = new SkinManageViewHolder(view);
        viewHolder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time. NO_POSITION (-1), or an index past the end
                // of the list, is only logged.
                int position = viewHolder.getAdapterPosition();
                if (position >= 0 && position < skins.size()) {
                    SkinDetailData data = skins.get(position);
                    // The task is built from the skin's url and SkinManageHelper's save directory
                    // and then handed to cancelDownload.
                    DownloadService.DownloadTask task = new DownloadService.DownloadTask(data.getUrl());
                    task.setSaveDir(SkinManageHelper.getSkinSaveDir(context));
                    DownloadService.cancelDownload(context.getApplicationContext(), task);
                    SkinManager skinManager = SkinManager.getInstance();
                    boolean enabled = data.isHasDownload()
                            && (!skinManager.isSkinApplied() && data.getId() == 0
                            || skinManager.isSkinApplied() && data.getSavePos().equals(skinManager.getCurrentSavePos()));
                    // When the deleted skin is the one in use, the default theme is restored
                    // before the skin is removed.
                    if (enabled) {
                        SkinManager.getInstance().restoreDefaultTheme();
                    }
                    // The list shrinks before notifyItemRemoved, so getItemCount already reports
                    // the new size when the RecyclerView processes the removal.
                    skins.remove(position);
                    notifyItemRemoved(position);
                    JZApp.getEBus().post(new SkinParam(data));
                } else {
                    logger.error("error adapter position");
                }

            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(SkinManageViewHolder holder, int position) {
        SkinDetailData data = skins.get(position);
        holder.nameView.setText(data.getName());
        holder.sizeView.setText(data.getSize());
        // Tagging with TAG lets these requests be paused or cancelled as a group through Picasso's
        // tag methods.
        Picasso.with(context).load(Uri.parse(data.getImgUrl()))
                .placeholder(R.drawable.bg_skin_image_placeholder)
                .fit()
                .tag(TAG)
                .transform(new PicassoTransforms.RoundCornerTransformation(cornerRadius))
                .into(holder.previewView);

        // Each bind builds a new mask drawable with the same corner radius as the preview.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(cornerRadius);
        drawable.setColor(Color.BLACK);
        drawable.setAlpha(76);// 约30%不透明度
        holder.maskView.setImageDrawable(drawable);

        SkinManager skinManager = SkinManager.getInstance();
        // Uses the same in-use rule as the delete handler: the skin is downloaded, and either it
        // is the id-0 entry while no skin is applied, or its save position is the applied one.
        boolean enabled = data.isHasDownload()
                && (!skinManager.isSkinApplied() && data.getId() == 0
                || skinManager.isSkinApplied() && data.getSavePos().equals(skinManager.getCurrentSavePos()));
        if (enabled) {
            holder.currentLabelView.setVisibility(View.VISIBLE);
        } else {
            holder.currentLabelView.setVisibility(View.GONE);
        }
    }


    @Override
    public int getItemCount() {
        return skins.size();
    }

    static class SkinManageViewHolder extends RecyclerView.ViewHolder {

        ImageView previewView;
        ImageView currentLabelView;
        TextView nameView;
        TextView sizeView;
        View deleteView;
        ImageView maskView;

        public SkinManageViewHolder(View itemView) {
            super(itemView);
            previewView = (ImageView) itemView.findViewById(R.id.preview_image);
            currentLabelView = (ImageView) itemView.findViewById(R.id.label_current);
            nameView = (TextView) itemView.findViewById(R.id.skin_name);
            sizeView = (TextView) itemView.findViewById(R.id.skin_size);
            deleteView = itemView.findViewById(R.id.skin_delete);
            maskView = (ImageView) itemView.findViewById(R.id.image_mask);
        }
    }
}
