/*
 * Lists background choices as a grid whose first tile starts an image upload and whose other tiles
 * are background options. Each option is a pair of URIs: a thumbnail and the full-size image.
 * selectedIndex is an adapter position, so option i sits at position i + 1. Selecting an option
 * applies its full-size URI through SkinBgHelper. A custom image saved as custombg.jpg in the
 * app's files directory is inserted first in the list, and the first file row bound after that
 * bypasses Picasso's memory cache.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.event.BgSelectedEvent;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.SkinBgHelper;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.PicassoTransforms;
import com.lormevio.accounting.util.PrefUtils;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CustomBgAdapter extends RecyclerView.Adapter<CustomBgAdapter.CustomBgViewHolder> {

    public static final String TAG = "CustomBgAdapter";

    private Context context;
    private SkinBgHelper bgManager;
    /**
     * Each entry is {thumbnail URI, full-size URI}, and entry i is shown at adapter position i +
     * 1.
     */
    private List<String[]> bgOptions;
    /**
     * False until the first file row has been bound without memory caching. It is reset whenever
     * the custom file is picked up again.
     */
    private boolean tagApplied = false;
    /**
     * Adapter position of the selected option, or -1 for none.
     */
    private int selectedIndex = -1;
    private List<Transformation> transformations = new ArrayList<>(2);

    static class CustomBgViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        ImageView addIcon;
        ImageView selectedIcon;

        public CustomBgViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.image);
            addIcon = (ImageView) itemView.findViewById(R.id.image_add);
            selectedIcon = (ImageView) itemView.findViewById(R.id.image_sel);
        }
    }

    public CustomBgAdapter(Context context, SkinBgHelper helper) {
        this.context = context;
        this.bgManager = helper;
        this.bgOptions = new LinkedList<>();
        int[] smallImageArray = new int[]{
                R.drawable.custombg_morensmall_one,
                R.drawable.custombg_morensmall_two,
                R.drawable.custombg_morensmall_three,
                R.drawable.custombg_morensmall_four
        };
        int[] largeImageArray = new int[]{
                R.drawable.custombg_morenbig_one,
                R.drawable.custombg_morenbig_two,
                R.drawable.custombg_morenbig_three,
                R.drawable.custombg_morenbig_four
        };
        // The saved preference is compared with the full-size URIs to restore the selection. A
        // built-in match is also applied to the background right away.
        String selectBgUri = PrefUtils.getString(context, "SP_CUSTOM_BG_URI");
        for (int i = 0; i < smallImageArray.length; i++) {
            Uri smallImageUri = SkinBgHelper.resourceToUri(this.context, smallImageArray[i]);
            Uri largeImageUri = SkinBgHelper.resourceToUri(this.context, largeImageArray[i]);
            if (largeImageUri.toString().equals(selectBgUri)) {
                this.selectedIndex = i + 1;
            }
            this.bgOptions.add(new String[]{smallImageUri.toString(), largeImageUri.toString()});
        }
        int imageRadius = AppUtils.dpToPx(this.context, 13f);
        this.transformations.add(new PicassoTransforms.SquareTransformation());
        this.transformations.add(new PicassoTransforms.RoundCornerTransformation(imageRadius));
        if (this.selectedIndex > 0) {
            bgManager.changeBackground(Uri.parse(this.bgOptions.get(this.selectedIndex - 1)[1]), -1);
        }
        addCustomBgFromFile();
    }

    public void addCustomBgFromFile() {
        // If the first option is already a file URI, it is selected rather than adding a second
        // entry. Otherwise the file becomes the first option with the same URI for both sizes, and
        // the selection is looked up again because the positions have shifted.
        File cacheBgFile = new File(this.context.getFilesDir(), "custombg.jpg");
        if (cacheBgFile.exists() && cacheBgFile.isFile()) {
            if (this.bgOptions.size() > 0 && "file".equals(Uri.parse(this.bgOptions.get(0)[0]).getScheme())) {
                //使用新的图片替换原来的
                this.selectedIndex = 0;
            } else {
                //添加新的
                Uri bgUri = Uri.fromFile(cacheBgFile);
                this.bgOptions.add(0, new String[]{bgUri.toString(), bgUri.toString()});
                this.selectedIndex = indexOfSavedBg(this.context);
            }
            tagApplied = false;
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the adapter position (index + 1) of the option whose full-size URI equals the saved
     * preference, or -1 when none matches.
     */
    public int indexOfSavedBg(Context context) {
        String selectBgUri = PrefUtils.getString(context, "SP_CUSTOM_BG_URI");
        if (this.bgOptions.size() > 0) {
            for (int i = 0; i < this.bgOptions.size(); i++) {
                if (this.bgOptions.get(i)[1].equals(selectBgUri))
                    return i + 1;
            }
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(CustomBgViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    @Override
    public CustomBgViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public CustomBgViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.view_skin_bg_selector_item, parent, false);
        return new CustomBgViewHolder(itemView);
    }

    public void bindHolder(final CustomBgViewHolder holder, int position) {
        if (position == 0) {
            holder.addIcon.setVisibility(View.VISIBLE);
            holder.selectedIcon.setVisibility(View.GONE);
            holder.image.setImageResource(R.drawable.bg_add_customskin_item);
        } else {
            holder.addIcon.setVisibility(View.GONE);
            holder.selectedIcon.setVisibility(selectedIndex == position ? View.VISIBLE : View.GONE);
            Uri bgUri = Uri.parse(bgOptions.get(position - 1)[0]);
            // The first file row bound since tagApplied was reset skips the memory cache, so a
            // replaced image at the same path is loaded again. Later binds use the cache. The
            // row's image view is tagged with the file's modification time.
            if ("file".equals(bgUri.getScheme())) {
                File file = new File(bgUri.getPath());
                RequestCreator requestCreator = Picasso.with(context).load(file).transform(transformations).tag(TAG).fit();
                if (!tagApplied) {
                    requestCreator.memoryPolicy(MemoryPolicy.NO_CACHE);
                    holder.image.setTag(file.lastModified());
                    tagApplied = true;
                }
                requestCreator.into(holder.image);
            } else {
                // Built-in options are found by using the URI's last path segment as a drawable
                // name.
                String resourceName = bgUri.getLastPathSegment();
                int resId = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
                Picasso.with(context).load(resId).transform(transformations).tag(TAG).fit().into(holder.image);
            }
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.getAdapterPosition() == 0) {
                    JZApp.getEBus().post(new BgSelectedEvent(0));
                    EventTracker.trackEvent(JZApp.getAppContext(), "more_define_bg_upload_image", "更多-自定义背景添加图片");
                } else {
                    setSelectedIndex(holder.getAdapterPosition());
                    EventTracker.trackEvent(JZApp.getAppContext(), "nore_define_bg_sel_default_pic", "更多-自定义默认图片选择");
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return bgOptions.size() + 1;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * A position above 0 applies that option's full-size URI. The position is stored in every
     * case, and every row is redrawn.
     */
    public void setSelectedIndex(int selectedIndex) {
        if (selectedIndex > 0) {
            Uri bgUri = Uri.parse(bgOptions.get(selectedIndex - 1)[1]);
            bgManager.changeBackground(bgUri, -1);
        }
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    /**
     * Marks the option whose full-size URI matches without applying it. A URI with no match leaves
     * the selection unchanged.
     */
    public void selectBackground(Uri bgUri) {
        if (this.bgOptions.size() > 0) {
            for (int i = 0; i < this.bgOptions.size(); i++) {
                if (this.bgOptions.get(i)[1].equals(bgUri.toString())) {
                    this.selectedIndex = i + 1;
                    notifyDataSetChanged();
                    return;
                }
            }
        }
    }
}
