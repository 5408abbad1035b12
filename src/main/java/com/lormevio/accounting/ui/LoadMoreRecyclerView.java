package com.lormevio.accounting.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Vertical list that asks its listener for more items each time it is scrolled to its end.
 */
public class LoadMoreRecyclerView extends RecyclerView {
    private OnLoadMoreListener listener;

    public LoadMoreRecyclerView(Context context) {
        this(context, null);
    }

    public LoadMoreRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadMoreRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutManager(new LinearLayoutManager(context));
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Checked only when scrolling comes to rest, so one fling reaches the listener at
                // most once.
                if (newState != SCROLL_STATE_IDLE || listener == null || getAdapter() == null) {
                    return;
                }
                // A layout manager set later must be a LinearLayoutManager, or this cast throws.
                LinearLayoutManager lm = (LinearLayoutManager) getLayoutManager();
                // Every stop at the end calls the listener again. With an empty adapter both sides
                // are -1 (NO_POSITION), so it fires then too.
                if (lm.findLastVisibleItemPosition() >= getAdapter().getItemCount() - 1) {
                    listener.onLoadMore();
                }
            }
        });
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        this.listener = listener;
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
