package com.lormevio.accounting.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Appends pages of items and shows one extra trailing row once the list reaches pageSize: the
 * footer view while more pages may come, the header view after an empty page ends loading.
 */
public abstract class HeaderFooterListAdapter<T> extends RecyclerView.Adapter {

    /**
     * Extra-row view types sit far above small subclass types so getRealItemViewType values are
     * unlikely to clash with them.
     */
    public static final int ITEM_TYPE_RESERVED = Integer.MAX_VALUE / 2;
    public static final int ITEM_TYPE_FOOTER = ITEM_TYPE_RESERVED / 2;
    public static final int ITEM_TYPE_HEADER = ITEM_TYPE_FOOTER / 4;
    private View headerView, footerView;
    private boolean hasMore = true;
    private List<T> loadedItems = new ArrayList<>();
    private int pageSize = 15;

    public void setHeaderFooter(View footer, View header) {
        footerView = footer;
        headerView = header;
    }

    private void setHasMore(boolean has) {
        hasMore = has;
    }

    public void appendItems(List<T> items) {
        if (items == null) {
            return;
        }
        // An empty page on a non-empty list means loading ended; the trailing row at index
        // loadedItems.size() switches from footer to header instead of inserting items.
        if (items.isEmpty() && getRealItemCount() > 0) {
            if (hasMore) {
                setHasMore(false);
                // Rebinds the single trailing row; its view type changes because hasMore flipped.
                notifyItemChanged(loadedItems.size());
            }
        } else {
            // Read before hasMore changes which view the trailing row uses.
            boolean hadExtraRow = getItemCount() > loadedItems.size();
            setHasMore(true);
            int size = loadedItems.size();
            // Drops the old trailing row, if one was shown, before inserting, so the new range
            // starts where that row stood.
            if (hadExtraRow) {
                notifyItemRemoved(size);
            }
            loadedItems.addAll(items);
            // The count passed covers the appended items plus any new trailing row.
            notifyItemRangeInserted(size, getItemCount() - size);
        }
    }

    public List<T> getLoadedItems() {
        return loadedItems;
    }


    @Override
    public int getItemViewType(int position) {
        // Below pageSize no extra row exists, so every position maps straight to the subclass.
        if (isPageFull()) {
            if (position == getRealItemCount() && hasFooter() && hasMore) {
                return ITEM_TYPE_FOOTER;
            } else if (position == getRealItemCount() && hasHeader() && !hasMore) {
                return ITEM_TYPE_HEADER;
            }
            return getRealItemViewType(position);
        } else {
            return getRealItemViewType(position);
        }
    }

    @Override
    public int getItemCount() {
        if (isPageFull()) {
            // At most one extra row: the footer while hasMore, otherwise the header, and none if
            // that view is null.
            boolean t = hasMore ? hasFooter() : hasHeader();
            int size = t ? 1 : 0;
            return getRealItemCount() + size;
        } else {
            return getRealItemCount();
        }
    }

    private boolean isPageFull() {
        // Works on getRealItemCount, so a subclass count that differs from loadedItems decides when the
        // extra row appears.
        return getRealItemCount() >= pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ITEM_TYPE_FOOTER) {
            return new RecyclerView.ViewHolder(footerView) {

            };
        } else if (viewType == ITEM_TYPE_HEADER) {
            return new RecyclerView.ViewHolder(headerView) {

            };
        } else {
            return createRealViewHolder(parent, viewType);
        }
    }

    private boolean hasHeader() {
        return headerView != null;
    }

    private boolean hasFooter() {
        return footerView != null;
    }

    public abstract int getRealItemCount();

    public abstract int getRealItemViewType(int position);

    public abstract RecyclerView.ViewHolder createRealViewHolder(ViewGroup parent, int viewType);
}
