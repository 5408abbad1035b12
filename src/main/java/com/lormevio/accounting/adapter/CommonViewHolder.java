/*
 * Wraps a RecyclerView row and looks up its child views by id only once, keeping them in a
 * per-holder SparseArray so repeated binds skip findViewById. Every setter goes through findView.
 * It does nothing when the id is absent from the row, and it returns the holder so calls can be
 * chained.
 */
package com.lormevio.accounting.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class CommonViewHolder extends RecyclerView.ViewHolder {

    /**
     * Only views that were actually found are cached, so an id missing from the layout is searched
     * again on every call.
     */
    private final SparseArray<View> views;

    public CommonViewHolder(View itemView) {
        super(itemView);
        this.views = new SparseArray<>();
    }

    /**
     * 返回指定id的view对象，默认会自动执行cast(view)操作
     *
     * @param viewId view id
     * @param <T>    target type
     * @return target view
     */
    public <T extends View> T findView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            if (view != null)
                views.put(viewId, view);
        }
        // The cast is unchecked, so the caller's target type decides it: calling setText with the
        // id of an ImageView fails with ClassCastException when findView's result is assigned to
        // the TextView.
        return (T) view;
    }

    public CommonViewHolder setText(int viewId, String text) {
        TextView view = findView(viewId);
        if (view != null)
            view.setText(text);
        return this;
    }

    public CommonViewHolder setImageResource(int viewId, int src) {
        ImageView view = findView(viewId);
        if (view != null)
            view.setImageResource(src);
        return this;
    }

    public CommonViewHolder setBackgroundDrawable(int viewId, Drawable background) {
        View view = findView(viewId);
        if (view != null) {
            // View.setBackground only exists from API 16 (JELLY_BEAN); older devices fall back to
            // the deprecated setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackground(background);
            } else {
                view.setBackgroundDrawable(background);
            }
        }
        return this;
    }

    public CommonViewHolder setImageBitmap(int viewId, Bitmap bm) {
        ImageView view = findView(viewId);
        if (view != null)
            view.setImageBitmap(bm);
        return this;
    }

    public CommonViewHolder setVisibility(int viewId, int visibility) {
        View view = findView(viewId);
        if (view != null)
            view.setVisibility(visibility);
        return this;
    }

    public CommonViewHolder setOnClickListener(int viewId, View.OnClickListener listener) {
        View view = findView(viewId);
        if (view != null)
            view.setOnClickListener(listener);
        return this;
    }
}
