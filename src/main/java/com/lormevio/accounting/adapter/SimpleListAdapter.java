/*
 * Base class for ListView adapters that keep their rows in one list together with a Context.
 * Subclasses supply getView and read rows through getItems. Changes made through addItems,
 * setItems or clearItems notify the ListView.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.LinkedList;
import java.util.List;

public abstract class SimpleListAdapter<T> extends BaseAdapter {

    private List<T> items = new LinkedList<T>();
    private Context context;

    public SimpleListAdapter(Context context) {
        this.context = context;
    }

    /**
     * A null list is ignored without notifying the ListView; append false replaces the current
     * rows.
     */
    public void addItems(List<T> items, boolean append) {
        if (items == null) return;
        //为 false 时先清空已有条目，否则追加
        if (!append) {
            this.items.clear();
        }
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Replaces all items with the given ones.
     */
    public void setItems(List<T> items) {
        addItems(items, false);
    }

    public void clearItems() {
        this.items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    public LayoutInflater getInflater() {
        return LayoutInflater.from(context);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns the live list, so callers that change it must call notifyDataSetChanged themselves.
     */
    public List<T> getItems() {
        return items;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they do not stay stable when the list changes.
        return position;
    }
}
