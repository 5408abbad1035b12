/*
 * Shows a skin's preview images in a list. Each image is loaded as a rounded bitmap by a blocking
 * Picasso get() inside an Observable, and the view is then sized to the image's aspect ratio.
 * Every load subscription goes into one CompositeDisposable, and clearDisposables disposes all of
 * them. Since a disposed CompositeDisposable disposes anything added to it later, binds after that
 * call keep the placeholder.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.SkinDetailData;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.PicassoTransforms;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

public class SkinPreviewAdapter extends RecyclerView.Adapter<SkinPreviewAdapter.SkinPreviewViewHolder> {

    private Context context;
    private int cornerRadius;
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Null until setImages is called; the array passed in is kept as given.
     */
    private SkinDetailData.Images[] images;

    public SkinPreviewAdapter(Context context) {
        this.context = context;
        cornerRadius = AppUtils.dpToPx(context, 10);
    }

    public void setImages(SkinDetailData.Images[] images) {
        this.images = images;
        notifyDataSetChanged();
    }

    /**
     * Cancels pending loads. The container stays disposed, so it cannot be reused afterwards.
     */
    public void clearDisposables(){
        disposables.dispose();
    }

    @Override
    public SkinPreviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_skin_detail_preview, parent, false);
        return new SkinPreviewViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SkinPreviewViewHolder holder, int position) {
        bindPreview(holder, position);
    }

    @Override
    public int getItemCount() {
        return images == null ? 0 : images.length;
    }

    /**
     * A recycled holder may still show an earlier image, so the view is reset to the placeholder
     * with CENTER_INSIDE before the new load starts.
     */
    public void bindPreview(final SkinPreviewViewHolder holder, final int position) {
        final String imageUrl = images[position].getImgUrl();
        holder.imageView.setImageResource(R.drawable.bg_skin_image_placeholder);
        holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        disposables.add(Observable.create(new ObservableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(ObservableEmitter<Bitmap> emitter) throws Exception {
                try {
                    // Picasso does not allow get() on the main thread. An IOException becomes
                    // onError, which leaves the placeholder in place.
                    Bitmap bitmap = Picasso.with(context).load(Uri.parse(imageUrl))
                            .transform(new PicassoTransforms.RoundCornerTransformation(cornerRadius)).get();
                    emitter.onNext(bitmap);
                    emitter.onComplete();
                } catch (IOException e) {
                    emitter.onError(e);
                }
            }
        }).compose(JZApp.<Bitmap>workerIOThreadChange()).subscribe(new Consumer<Bitmap>() {
            @Override
            public void accept(Bitmap bitmap) throws Exception {
                bindBitmap(bitmap);
            }

            public void bindBitmap(Bitmap bitmap) throws Exception {
                // the holder may have been rebound to another item meanwhile
                if (holder.getAdapterPosition() == position) {
                    // Scales the width to keep the bitmap's aspect ratio at the view's current
                    // height. A 600x1000 bitmap in a 500px-high view gets a width of 600 * 500 /
                    // 1000 = 300, and integer division truncates any remainder.
                    int width = bitmap.getWidth() * holder.imageView.getHeight() / bitmap.getHeight();
                    ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
                    if (params != null) {
                        params.width = width;
                        holder.imageView.setLayoutParams(params);
                    }
                    holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    holder.imageView.setImageBitmap(bitmap);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // keep the placeholder when the image cannot be loaded
            }
        }));
    }

    static class SkinPreviewViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;

        public SkinPreviewViewHolder(View itemView) {
            super(itemView);
            // The item layout's root is the ImageView itself, so no child lookup is needed.
            imageView = (ImageView) itemView;
        }
    }
}
