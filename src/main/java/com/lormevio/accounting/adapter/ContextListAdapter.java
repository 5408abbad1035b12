/*
 * Abstract base that keeps an item list and the Context given at construction, and leaves view
 * creation and binding to subclasses. replaceAll empties the list and notifies before handing the
 * new items to appendItems, which adds non-empty input and notifies again.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class ContextListAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter {

    protected List<T> items = new ArrayList<>();
    protected Context context;

    public ContextListAdapter(Context c) {
        context = c;
    }

    /**
     * Clears first and notifies, so an empty or null argument leaves the list and the view
     * empty.
     */
    public void replaceAll(List items) {
        this.items.clear();
        notifyDataSetChanged();
        appendItems(items);
    }

    public void appendItems(List newItems) {
        // Null or empty input changes nothing and sends no notification.
        if (null == newItems || newItems.isEmpty()) {
            return;
        }

        this.items.addAll(newItems);
        notifyDataSetChanged();
    }

    public List<T> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public Context getContext() {
        return context;
    }
}
