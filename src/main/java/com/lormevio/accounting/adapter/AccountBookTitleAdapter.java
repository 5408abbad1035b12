/*
 * Lists account books as selectable titles and keeps the tapped one as the current user's account
 * book. setBooks loads the list and marks a selection without saving. A tap on another row goes
 * through selectBook with saving on. That records the book in the user extra, writes the extra on
 * a worker thread and posts a ShareBookEvent. Every bind rereads the skin colors, giving the
 * selected row the third text color and the others the primary one.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.event.ShareBookEvent;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.Logger2;
import com.g.a.SkinManager;
import com.g.a.SkinResources;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.functions.Consumer;

public class AccountBookTitleAdapter extends RecyclerView.Adapter<AccountBookTitleAdapter.TitleViewHolder> {

    /**
     * Stays -1 until setBooks marks a row, so no title gets the selected color before then.
     */
    private int selectedIndex = -1;
    private List<AccountBook> books = new ArrayList<>();
    private Logger2 logger = new Logger2("AccountBooksTitleAdapter");
    private Context context;

    public AccountBookTitleAdapter(Context context) {
        this.context = context;
    }

    /**
     * A null list is ignored and the old books stay. Otherwise the list must be non-empty and
     * selectedIndex in range, because selectBook reads books.get(selectedIndex). Save is false, so
     * loading does not write to the database.
     */
    public void setBooks(List<AccountBook> books, int selectedIndex) {
        if (books == null) {
            return;
        }
        this.books.clear();
        this.books.addAll(books);
        selectBook(selectedIndex, false);
    }

    @Override
    public TitleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_account_book_title, parent, false);
        return new TitleViewHolder(v);
    }

    /**
     * notifyDataSetChanged rebinds every row, so both the old and the new selection repaint their
     * colors. The book at pos is put into the user extra in memory, and only with save true is
     * that extra persisted.
     */
    public void selectBook(int pos, boolean save) {
        selectedIndex = pos;
        notifyDataSetChanged();
        //更新当前账本信息
        JZApp.getCurrentUser().getUserExtra().setAccountBook(books.get(pos));
        if (save) {
            saveSelectedBook();
        }
    }

    @Override
    public void onBindViewHolder(TitleViewHolder holder, final int position) {
        AccountBook book = books.get(position);
        holder.title.setText(book.getName());
        // The listener keeps the position from this bind, and tapping the row that is already
        // selected does nothing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position != selectedIndex) {
                    selectBook(position, true);
                }
            }
        });

        // BooksType rows get the normal icon; any other AccountBook gets the shared one.
        if (book instanceof BooksType) {
            holder.typeIcon.setImageResource(R.drawable.ic_books_normal);
        } else {
            holder.typeIcon.setImageResource(R.drawable.ic_books_share);
        }
        SkinResources res = SkinManager.getInstance().getResources();
        int colorThird = res.getColor("skin_color_text_third");
        int colorPrimary = res.getColor("skin_color_text_primary");
        if (position == selectedIndex) {
            holder.title.setTextColor(colorThird);
        } else {
            holder.title.setTextColor(colorPrimary);
        }
    }

    /**
     * 要保存当前选中的账本类型
     */
    private void saveSelectedBook() {
        // The user extra is inserted on a worker thread and the result is only logged. The
        // ShareBookEvent below is posted at once, without waiting for this write.
        DaoManager2.getInstance().getUserExtraDao().insertUserExtra(context, JZApp.getCurrentUser().getUserExtra())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        logger.log("saveCurrentBooksType ok");
                    }
                });
        JZApp.getEBus().post(new ShareBookEvent(2, false));
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    static class TitleViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        JZImageView typeIcon;

        public TitleViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.tv_books_title);
            typeIcon = (JZImageView) itemView.findViewById(R.id.book_type_icon);
        }
    }
}
