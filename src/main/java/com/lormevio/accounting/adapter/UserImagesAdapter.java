/*
 * Shows the user's photos as a grid of square cells with a trailing add-photo cell. Items come
 * from setImages. The cell at position images.size() is the add cell and reports taps through
 * onAddPhotoClick. Earlier cells load their image with Picasso and report taps through
 * onPhotoClick. Unless showAll is set, at most four cells appear, and the add cell appears only
 * while fewer than four photos are held.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ImageUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class UserImagesAdapter extends RecyclerView.Adapter<UserImagesAdapter.PhotoViewHolder> {

    private final Context context;
    private OnPhotoActionListener listener;
    private List<UserImages> images = new ArrayList<>();
    /**
     * Side length of a cell in pixels; it is 0 until the first view holder is created.
     */
    private int itemSize;
    private boolean showAll;

    public interface OnPhotoActionListener {
        void onAddPhotoClick();

        void onPhotoClick(int pos);
    }

    public UserImagesAdapter(Context context,OnPhotoActionListener listener) {
        this.listener = listener;
        this.context = context;
    }

    public void setImages(List<UserImages> images,boolean showAll) {
        this.showAll = showAll;
        this.images.clear();
        if (images != null) {
            this.images.addAll(images);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, not a copy.
     */
    public List<UserImages> getImages() {
        return images;
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The side is half of the screen width left after two side margins and a 10dp gap, so two
        // cells fill a row. For example, width 1080, margin 48px and 10dp as 30px give (1080 -
        // 126) / 2 = 477. It is worked out once and then reused.
        if (itemSize == 0) {
            itemSize = (((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth() - ((int) context.getResources().getDimension(R.dimen.margin_side_size) * 2 + AppUtils.dpToPx(context,10))) / 2;
        }
        View v = LayoutInflater.from(context).inflate(R.layout.item_user_images, parent, false);
        final PhotoViewHolder holder = new PhotoViewHolder(v);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position at tap time rather than at creation, because holders are
                // reused for different rows.
                int pos = holder.getAdapterPosition();
                if (pos == images.size()) {
                    if (listener != null) {
                        listener.onAddPhotoClick();
                    }
                }else{
                    listener.onPhotoClick(pos);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, int position) {
        ViewGroup.LayoutParams layoutParams = holder.image.getLayoutParams();
        layoutParams.height = itemSize;
        layoutParams.width = itemSize;
        holder.image.setLayoutParams(layoutParams);
        holder.addPhotoView.setVisibility(View.GONE);
        // The add cell hides the photo view. Its count reads n/4, for example 2/4 for two photos,
        // and it is left untouched while the list is empty.
        if (position == images.size()){
            holder.addPhotoView.setVisibility(View.VISIBLE);
            if (images.size() > 0) {
                holder.photoCount.setText(images.size() + "/4");
            }
            holder.image.setVisibility(View.GONE);
        } else {
            holder.image.setVisibility(View.VISIBLE);
            UserImages image = images.get(position);
            Picasso.with(context).load(ImageUtil.getImageUri(context,image.getImageUrl()))
                    .placeholder(R.drawable.ec_img_holder)
                    .resize(itemSize, itemSize).centerCrop()
                    .into(holder.image);
        }
    }

    @Override
    public int getItemCount() {
        // With showAll, every photo is a cell and there is no add cell. Otherwise 0 to 3 photos
        // get one extra cell for adding, so 2 photos give 3 cells. Four or more photos give
        // exactly 4 photo cells.
        return showAll ? images.size() : (images.size() < 4 ? images.size() + 1 : 4);
    }

    public class PhotoViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView photoCount;
        View addPhotoView;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.iv);
            photoCount = (TextView) itemView.findViewById(R.id.tv_photo_num);
            addPhotoView = itemView.findViewById(R.id.ll_add_photo);
        }
    }
}
