/*
 * Adds one footer row after the items and a small paging state machine to the base adapter. The
 * host reads getPageInfo to request a page, then passes the result to setItems and
 * applyPagingResult, or calls onLoadError. The footer shows the state, and a tap runs the trigger
 * set with setLoadMoreTrigger when canLoadMore allows it. The footer exists only while there are
 * items.
 */
package com.lormevio.accounting.ui.recyclerview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.adapter.BaseRecyclerAdapter;
import com.lormevio.accounting.adapter.CommonViewHolder;
import com.lormevio.accounting.data.PagedList;

import java.util.List;

/**
 * List adapter that loads its items page by page. Below the items a footer row tells whether
 * the next page is loading, failed (tap to retry), can be loaded (tap) or whether the list is
 * complete. The next page is asked for through the PagingRecyclerView's listener.
 */
public abstract class PagingRecyclerAdapter<T> extends BaseRecyclerAdapter<T> {
    /**
     * The footer's view type; getItemViewType returns it only for the position just after the last
     * item.
     */
    private static final int TYPE_FOOTER = Integer.MAX_VALUE - 1;
    /**
     * IDLE allows the next load, LOADING blocks it, ERROR waits for a tap to retry, and END means
     * no further pages.
     */
    static final int STATE_IDLE = 0;
    static final int STATE_LOADING = 1;
    static final int STATE_ERROR = 2;
    static final int STATE_END = 3;

    private final PageInfo pageInfo = new PageInfo();
    private int state = STATE_IDLE;
    private String errorMessage;
    private Runnable loadMoreTrigger;

    public PagingRecyclerAdapter(Context context) {
        super(context);
    }

    /**
     * Lets the list ask for more pages until a short page shows it is complete.
     */
    public void enableLoadMore() {
        pageInfo.hasMore = true;
        notifyDataSetChanged();
    }

    /**
     * The first page is being loaded.
     */
    public void startLoading() {
        state = STATE_LOADING;
    }

    public PageInfo getPageInfo() {
        return pageInfo;
    }

    /**
     * Takes the paging state of a loaded page: an empty page is past the last one.
     */
    public void applyPagingResult(PagedList<T> page) {
        // A null page, a null list and an empty list all end paging; for example, a page of 20
        // items keeps hasMore true and the state idle.
        List<T> list = page == null ? null : page.getList();
        pageInfo.hasMore = list != null && !list.isEmpty();
        state = pageInfo.hasMore ? STATE_IDLE : STATE_END;
        // Only a null list refreshes the adapter here; any other result relies on a separate
        // notify to redraw the footer.
        if (list == null) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void setItems(List<T> items, boolean append) {
        // a first page sets the next page to 2, every later page moves it on by one
        pageInfo.pageIndex = append ? pageInfo.pageIndex + 1 : 2;
        super.setItems(items, append);
    }

    public void onLoadError(int code, String message) {
        state = STATE_ERROR;
        errorMessage = message;
        notifyDataSetChanged();
    }

    boolean canLoadMore() {
        // All three must hold: more pages remain, no load is running or has failed, and at least
        // one item is shown.
        return pageInfo.hasMore && state == STATE_IDLE && !isEmpty();
    }

    void setLoadMoreTrigger(Runnable trigger) {
        loadMoreTrigger = trigger;
    }

    void setLoading() {
        state = STATE_LOADING;
    }

    private boolean hasFooter() {
        // An empty list shows no footer, and canLoadMore also fails then, so nothing can ask for
        // the next page from an empty list.
        return !isEmpty();
    }

    @Override
    public int getItemCount() {
        return super.getItemCount() + (hasFooter() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // The footer's position equals the item count; with 20 items it sits at position 20.
        if (hasFooter() && position == super.getItemCount()) {
            return TYPE_FOOTER;
        }
        return super.getItemViewType(position);
    }

    @Override
    public CommonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            TextView footer = new TextView(parent.getContext());
            // 12dp converted to pixels; at density 3 that is 36px on every side.
            int pad = (int) (12 * parent.getResources().getDisplayMetrics().density);
            footer.setPadding(pad, pad, pad, pad);
            footer.setGravity(Gravity.CENTER);
            footer.setTextColor(0xff999999);
            footer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return new CommonViewHolder(footer);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_FOOTER) {
            bindFooter((TextView) holder.itemView);
        } else {
            super.onBindViewHolder(holder, position);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List payloads) {
        // The payload bind path must also route the footer, otherwise the base adapter would bind
        // it as if it were an item.
        if (getItemViewType(position) == TYPE_FOOTER) {
            bindFooter((TextView) holder.itemView);
        } else {
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    private void bindFooter(TextView footer) {
        switch (state) {
            case STATE_LOADING:
                footer.setText("加载中...");
                break;
            case STATE_ERROR:
                footer.setText(errorMessage == null ? "加载失败，点击重试" : errorMessage + "，点击重试");
                break;
            case STATE_END:
                footer.setText("没有更多了");
                break;
            default:
                footer.setText(pageInfo.hasMore ? "点击加载更多" : "没有更多了");
                break;
        }
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After an error, a tap first resets the state to idle so canLoadMore can pass and
                // the load runs again. Tapping while loading or at the end does nothing.
                if (state == STATE_ERROR) {
                    state = STATE_IDLE;
                }
                if (canLoadMore() && loadMoreTrigger != null) {
                    loadMoreTrigger.run();
                }
            }
        });
    }

    /**
     * Paging state: the next page to load (from 1) and the page size.
     */
    public static class PageInfo {
        /**
         * setItems moves this forward as pages arrive; pageSize never changes from 20.
         */
        int pageIndex = 1;
        int pageSize = 20;
        boolean hasMore;

        public int getPageIndex() {
            return pageIndex;
        }

        public int getPageSize() {
            return pageSize;
        }
    }
}
