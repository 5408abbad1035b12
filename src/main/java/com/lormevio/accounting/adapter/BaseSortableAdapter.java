/*
 * Provides a base RecyclerView adapter whose rows can be reordered by dragging and removed by
 * swiping. Its rows are held in a LinkedList that subclasses read directly. The constructor wraps
 * the adapter in a SimpleItemTouchHelperCallback and attaches an ItemTouchHelper to the given
 * RecyclerView. Gestures then come back through onItemMove and onItemDismiss, which edit the list
 * and send matching fine-grained notifications. BaseViewHolder keeps its adapter so that, when a
 * gesture ends, it can ask for its own row to be rebound.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.helper.ItemTouchHelperAdapter;
import android.support.v7.helper.ItemTouchHelperViewHolder;
import android.support.v7.helper.SimpleItemTouchHelperCallback;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

public abstract class BaseSortableAdapter<T, VH extends BaseSortableAdapter.BaseViewHolder> extends RecyclerView.Adapter<VH> implements
        ItemTouchHelperAdapter {
    /**
     * getItems returns this same list, so any change made to it from outside must be followed by a
     * notify call to keep the view in step.
     */
    protected final List<T> items = new LinkedList<>();
    private Context context;
    private ItemTouchHelper itemTouchHelper;
    private SimpleItemTouchHelperCallback touchCallback;
    protected RecyclerView recyclerView;

    /**
     * The touch helper is attached here, so drag and swipe work on the RecyclerView passed in and
     * not on any other view this adapter is later set on.
     */
    public BaseSortableAdapter(RecyclerView recyclerView) {
        context = recyclerView.getContext();
        touchCallback = new SimpleItemTouchHelperCallback(this);
        itemTouchHelper = new ItemTouchHelper(touchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    /**
     * 添加内容
     *
     * @param items    要加入的item
     * @param append 为false时表示删除全部重新添加
     */
    public void addItems(List<T> items, boolean append) {
        // The old size is read before any clear, so an appended range starts at the old end: 5
        // rows plus 3 new gives notifyItemRangeInserted(5, 3).
        int position = this.items.size();
        if (!append) {
            this.items.clear();
        }
        // Passing null with append false empties the list. With append true it leaves the list
        // unchanged but still triggers a full refresh.
        if (items != null) {
            this.items.addAll(items);
            if (append) {
                notifyItemRangeInserted(position, items.size());
            } else {
                notifyDataSetChanged();
            }
        } else {
            notifyDataSetChanged();
        }

    }

    public Context getContext() {
        return context;
    }

    public ItemTouchHelper getItemTouchHelper() {
        return itemTouchHelper;
    }

    public List<T> getItems() {
        return items;
    }

    public SimpleItemTouchHelperCallback getTouchCallback() {
        return touchCallback;
    }

    @SuppressWarnings("Unchecked")
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Both positions are clamped into 0..last; with 4 items, a move from 5 to -1 becomes a
        // move from 3 to 0.
        int last = items.size() - 1;
        fromPosition = Math.max(0, Math.min(last, fromPosition));
        toPosition = Math.max(0, Math.min(last, toPosition));
        // Remove-then-insert shifts the rows in between by one place, which is the change
        // notifyItemMoved animates.
        items.add(toPosition, items.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onItemDismiss(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    public static class BaseViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        protected BaseSortableAdapter adapter;

        public BaseViewHolder(BaseSortableAdapter adapter, View itemView) {
            super(itemView);
            this.adapter = adapter;
        }


        @Override
        public void onItemSelected() {
        }

        @Override
        public void onItemClear() {
            // A negative position means the holder is no longer bound to a row, so there is
            // nothing to refresh; errors from the notify call are swallowed.
            if (getAdapterPosition() >= 0) {
                try {
                    adapter.notifyItemChanged(getAdapterPosition());
                } catch (Exception e) {
                    //出错则不管
                }
            }
        }
    }
}
