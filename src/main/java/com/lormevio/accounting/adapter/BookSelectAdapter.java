/*
 * Lists account books for the user to pick one, marks the book passed in as selectedBook, and
 * reports taps through OnBookSelectedListener. The adapter keeps the caller's list reference
 * rather than a copy, so the list must be non-null. After any later change to that list, the
 * caller must notify the adapter itself. The marked book is fixed at construction, and acting on a
 * new choice is left to the listener.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.AccountBook;

import java.util.List;

public class BookSelectAdapter extends RecyclerView.Adapter {

    private List<AccountBook> books;
    private Context context;
    /**
     * Each book is compared with equals, so the check mark depends on how AccountBook defines
     * equality. A null value marks no row.
     */
    private final AccountBook selectedBook;
    private OnBookSelectedListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((BookViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public BookSelectAdapter(Context context, AccountBook selectedBook, List<AccountBook> books, OnBookSelectedListener
            listener) {
        this.context = context;
        this.books = books;
        this.selectedBook = selectedBook;
        this.listener = listener;
    }

    public BookViewHolder createHolder(ViewGroup parent, int viewType) {
        final ViewGroup viewGroup = parent;
        View view = LayoutInflater.from(context).inflate(R.layout.item_books_array, viewGroup, false);
        final BookViewHolder holder = new BookViewHolder(view);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    // getAdapterPosition can be -1 while a layout change is pending, so
                    // that case is skipped.
                    listener.onBookSelected(books.get(position));
                }
            }
        });
        return holder;
    }


    public void bindItem(BookViewHolder holder, int position) {
        AccountBook book = books.get(position);
        holder.nameView.setText(book.getName());
        holder.selectedView.setVisibility(book.equals(selectedBook) ? View.VISIBLE : View.GONE);
        // With 4 books, only the row at position 3 has its divider hidden.
        if (position == getItemCount() - 1) {
            holder.divider.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    static class BookViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        ImageView selectedView;
        View divider;

        public BookViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_book_name);
            selectedView = (ImageView) itemView.findViewById(R.id.iv_sel);
            divider = itemView.findViewById(R.id.divider);
        }
    }

    public interface OnBookSelectedListener {
        /**
         * Receives the tapped book as read from the list at the holder's adapter position.
         */
        void onBookSelected(AccountBook book);
    }
}
