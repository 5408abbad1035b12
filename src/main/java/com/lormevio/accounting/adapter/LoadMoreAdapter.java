/*
 * Wraps another list adapter and appends one footer row that drives paging. Binding the footer
 * while more data is expected calls the PageLoader for the next page. The loader fills the wrapped
 * adapter and answers through LoadCallback, after which the new rows are inserted or the footer
 * turns into the no-more row. Positions before the footer pass straight through to the wrapped
 * adapter.
 */
package com.lormevio.accounting.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lormevio.accounting.R;

public class LoadMoreAdapter extends ContextListAdapter<String, LoadMoreAdapter.LoadingViewHolder> {

    private ContextListAdapter wrappedAdapter;

    private PageLoader loader;
    /**
     * Next page to request. It starts at 1 and advances after each successful load.
     */
    private int pageIndex = 1;
    private final int pageSize;
    /**
     * Starts true, so the first footer bind requests page 1; only a failed load sets it to false.
     */
    private boolean hasMore = true;
    /**
     * Set while a request is in flight.
     */
    private boolean loading;

    private int[] layoutIds; //loading layout id, no more layout id

    public LoadMoreAdapter(ContextListAdapter wrappedAdapter, @android.support.annotation.Nullable int[] layoutIds, int pageSize, PageLoader loader) {
        super(wrappedAdapter.context);
        this.wrappedAdapter = wrappedAdapter;
        this.context = wrappedAdapter.context;
        if (layoutIds == null) {
            this.layoutIds = new int[]{
                    R.layout.rv_loading_more,
                    R.layout.rv_no_more
            };
        } else {
            this.layoutIds = layoutIds;
        }
        this.pageSize = pageSize;
        this.loader = loader;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The footer view types are the layout ids themselves, so the wrapped adapter's view types
        // must differ from these two ids.
        if (viewType == R.layout.rv_loading_more) {
            View root = LayoutInflater.from(context).inflate(R.layout.rv_loading_more, parent, false);
            return new LoadingViewHolder(root);
        } else if (viewType == R.layout.rv_no_more) {
            View root = LayoutInflater.from(context).inflate(R.layout.rv_no_more, parent, false);
            return new EndViewHolder(root);
        } else {
            return wrappedAdapter.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof LoadingViewHolder) {
            // Binding the loading row is what triggers the next page request. A rebind before the
            // callback fires requests nothing more.
            if (!loading) {
                requestPage(pageIndex, pageSize);
            }
        } else if (!(holder instanceof EndViewHolder)) {
            wrappedAdapter.onBindViewHolder(holder, position);
        }
    }

    /**
     * With no loader, nothing happens and loading stays false.
     */
    private void requestPage(final int page, final int count) {
        if (loader != null) {
            loading = true;
            loader.load(page, count, new LoadCallback() {

                @Override
                public void onLoaded() {
                    // This assumes the loader has already appended count items to the wrapped
                    // adapter. The insert starts at the old footer position, so with 20 items after
                    // the load and a count of 10 it inserts at 10.
                    notifyItemRangeInserted(wrappedAdapter.getItemCount() - count, count);
                    ++pageIndex;
                    hasMore = true;
                    loading = false;
                }

                @Override
                public void onLoadFailed() {
                    // A failure is the only way paging ends. The footer becomes the no-more row,
                    // so later binds no longer request pages. The last position is refreshed so
                    // its new view type takes effect.
                    hasMore = false;
                    loading = false;
                    notifyItemChanged(getItemCount() - 1);
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == getItemCount() - 1) {
            return hasMore ? R.layout.rv_loading_more : R.layout.rv_no_more;
        } else {
            // Every other position takes the wrapped adapter's view type.
            return wrappedAdapter.getItemViewType(position);
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the footer, which is therefore present even when the wrapped adapter
        // is empty.
        return wrappedAdapter.getItemCount() + 1;
    }


    static class LoadingViewHolder extends RecyclerView.ViewHolder {

        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    static class EndViewHolder extends RecyclerView.ViewHolder {

        public EndViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface LoadCallback {
        void onLoaded();

        void onLoadFailed();
    }

    public interface PageLoader {

        void load(int pageIndex, int pageSize, LoadCallback callback);
    }

}
