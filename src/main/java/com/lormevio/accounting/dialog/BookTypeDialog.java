/*
 * Shows a bottom dialog listing book types in a vertical list, with a check mark on the one whose
 * id matches the current selection. The constructor builds the list, a divider decoration and a
 * close button, then hands the rows to a nested adapter. The adapter keeps its own copy of the
 * book list and the selected id. Tapping a row updates that id, rebinds all rows so only that row
 * is checked, and reports the tapped book type to the listener; the adapter itself does not
 * dismiss the dialog.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.BooksType;

import java.util.ArrayList;
import java.util.List;

public class BookTypeDialog extends BottomDialog {
    private BookTypeAdapter adapter;

    public BookTypeDialog(Context context, List<BooksType> books, String selectedId,
                          OnBookTypeSelectListener listener) {
        super(context);
        setContentView(R.layout.view_sel_book_type_dialog);
        RecyclerView itemView = findViewById(R.id.items);
        adapter = new BookTypeAdapter(context, books, selectedId, listener);
        itemView.setAdapter(adapter);
        itemView.setLayoutManager(new LinearLayoutManager(context));
        // Draws a divider along the top edge of every visible row, inset by the list's left and
        // right padding. For example, a width of 400 with paddings of 16 and 16 gives a line from
        // x=16 to x=384. No line is drawn under the last row.
        itemView.addItemDecoration(new RecyclerView.ItemDecoration() {

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                int childCount = parent.getChildCount();
                int pl = parent.getPaddingLeft();
                int pr = parent.getPaddingRight();
                // The colour is looked up by name from the skin resources on every draw, so a skin
                // change shows on the next redraw.
                paint.setColor(com.g.a.SkinManager.getInstance().getResources().getColor("skin_color_divider"));
                for (int i = 0; i < childCount; i++) {
                    View itemView = parent.getChildAt(i);
                    int top = itemView.getTop();
                    int right = parent.getWidth() - pr;
                    c.drawLine(pl, top, right, top, paint);
                }
            }
        });
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Writes the title into the layout's own title view instead of the window title.
     */
    @Override
    public void setTitle(CharSequence title) {
        TextView titleView = findViewById(R.id.title);
        titleView.setText(title);
    }

    public void setSelectedId(String selectedId) {
        adapter.setSelectedId(selectedId);
    }

    public interface OnBookTypeSelectListener {

        void onBookTypeSelected(BooksType bookType);
    }

    static class BookTypeAdapter extends RecyclerView.Adapter<BookTypeAdapter.BookTypeViewHolder> {
        static class BookTypeViewHolder extends RecyclerView.ViewHolder {
            private TextView titleView;
            private ImageView checkView;

            public BookTypeViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.title);
                checkView = itemView.findViewById(R.id.check);
            }
        }

        private final Context context;
        private OnBookTypeSelectListener listener;
        private List<BooksType> books = new ArrayList<>();
        private String selectedId;

        public BookTypeAdapter(Context context, List<BooksType> books, String selectedId, OnBookTypeSelectListener listener) {
            this.context = context;
            this.listener = listener;
            // Copies the caller's list, so later changes to that list do not show here; a null
            // list throws here.
            this.books.addAll(books);
            this.selectedId = selectedId;
        }

        @Override
        public BookTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_bottom_dialog, parent,
                    false);
            return new BookTypeViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(BookTypeViewHolder holder, int position) {
            final BooksType item = books.get(position);
            final String booksId = item.getBooksId();
            holder.titleView.setText(item.getName());
            // selectedId must be non-null, since equals is called on it; a book with a null id
            // simply has its check hidden.
            holder.checkView.setVisibility(selectedId.equals(booksId) ? View.VISIBLE : View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selection is set before rebinding so the refresh already shows the check
                    // on the new row only. The listener is called last and must be non-null.
                    selectedId = booksId;
                    notifyDataSetChanged();
                    listener.onBookTypeSelected(item);
                }
            });
        }

        /**
         * Lets the dialog change the checked row from outside; the full rebind refreshes every
         * row's check mark.
         */
        public void setSelectedId(String selectedId) {
            this.selectedId = selectedId;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return books.size();
        }
    }
}
