package com.lormevio.accounting.ui.recyclerview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView for a PagingRecyclerAdapter: when auto load-more is on and the last item comes
 * into view, or when the adapter's footer is tapped, the listener is asked for the next page.
 */
public class PagingRecyclerView extends RecyclerView {
    private OnLoadMoreListener loadMoreListener;
    private boolean autoLoadMore;

    public PagingRecyclerView(Context context) {
        this(context, null);
    }

    public PagingRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // onScrolled fires for every scroll step. loadMore's canLoadMore check stops
                // repeat requests once the state is loading.
                if (autoLoadMore && isAtEnd()) {
                    loadMore();
                }
            }
        });
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public void setAutoLoadMore(boolean autoLoadMore) {
        this.autoLoadMore = autoLoadMore;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof PagingRecyclerAdapter) {
            ((PagingRecyclerAdapter) adapter).setLoadMoreTrigger(new Runnable() {
                @Override
                public void run() {
                    loadMore();
                }
            });
        }
    }

    private boolean isAtEnd() {
        LayoutManager lm = getLayoutManager();
        Adapter adapter = getAdapter();
        if (!(lm instanceof LinearLayoutManager) || adapter == null) {
            return false;
        }
        // The footer counts as the last item, so this is true once the footer is in view.
        return ((LinearLayoutManager) lm).findLastVisibleItemPosition() >= adapter.getItemCount() - 1;
    }

    private void loadMore() {
        if (!(getAdapter() instanceof PagingRecyclerAdapter) || loadMoreListener == null) {
            return;
        }
        final PagingRecyclerAdapter adapter = (PagingRecyclerAdapter) getAdapter();
        if (!adapter.canLoadMore()) {
            return;
        }
        // Read before setLoading, so the listener gets the page that was due when the request
        // began.
        final int nextPage = adapter.getPageInfo().getPageIndex();
        // Set at once, so further scroll callbacks before the posted runnable see loading and
        // stop.
        adapter.setLoading();
        // the footer is redrawn after this scroll pass, as RecyclerView allows no change during it
        post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                loadMoreListener.onLoadMore(nextPage);
            }
        });
    }

    public interface OnLoadMoreListener {
        void onLoadMore(int nextPage);
    }
}
