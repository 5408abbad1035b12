/*
 * Drives a sortable RecyclerView grid of account books followed by one extra "add book" cell, for
 * either the personal or the shared book list depending on shareMode. Callers supply books and
 * member counts through setBooks and income and expense totals through setAmounts, and bindHolder
 * renders each card from those maps and from the current user's selected book. In normal mode (0)
 * a tap makes that book current and persists the choice. Starting a drag switches to edit mode
 * (1), where a tap opens an edit, move or delete dialog routed to a BookActionListener. Returning
 * to mode 0 writes the new order to the database only if a drag actually moved something.
 */
package com.lormevio.accounting.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.event.ShareBookEvent;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.ShadowGradientDrawable;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.ToastCompat;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.functions.Consumer;

/**
 * Also acts as the click listener for the edit dialog's buttons, which onClick tells apart by view
 * id.
 */
public class AccountBookAdapter extends BaseSortableAdapter<AccountBook, BaseSortableAdapter.BaseViewHolder> implements View.OnClickListener {
    /**
     * A book card, bound for every position below items.size().
     */
    public static final int TYPE_ITEM = 0;
    /**
     * The trailing add cell, which sits at position items.size(), one past the last book.
     */
    public static final int TYPE_ADD = 1;

    private Logger2 logger = new Logger2("AccountBooksAdapter");
    // 0 正常模式, 1 编辑模式
    private int mode = 0;
    /**
     * When true, cards show member counts, the order is saved as ShareBooks rows, and every
     * ShareBookEvent posted here carries this flag.
     */
    private boolean shareMode;
    private int veilColor = 0x26000000;
    /**
     * Keyed by the AccountBook objects held in items, because bindHolder looks counts up with
     * items.get(position); replaceBook moves the entry onto the new object for that reason.
     */
    private Map<AccountBook, Integer> memberCounts = new HashMap<>();
    /**
     * Position of the current book as last recorded by bindHolder, starting at 0 before any bind;
     * used to redraw the old highlighted card when the selection changes.
     */
    private int currentPos = 0;

    /**
     * Book whose edit dialog was opened last; onClick hands it to the listener.
     */
    private AccountBook selectedBook;
    private Activity activity;

    /**
     * Created lazily on the first showEditDialog call and reused after that.
     */
    private Dialog editDialog;
    /**
     * Both total maps are keyed by book id; a book with no entry shows 0.
     */
    private Map<String, Double> incomeMap = new HashMap<>();
    private Map<String, Double> expenseMap = new HashMap<>();

    /**
     * Set by every accepted drag and cleared when edit mode ends, so saveSortOrder writes only
     * after a real reorder.
     */
    private boolean sortChanged;
    private BookActionListener listener;

    public AccountBookAdapter(RecyclerView rvUser, Activity activity, boolean shareMode) {
        super(rvUser);
        this.activity = activity;
        this.shareMode = shareMode;
        // Swiping is turned off; onItemDismiss does nothing, and books leave the list only through
        // removeBook.
        getTouchCallback().setSwipeEnable(false);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Refusing a move onto the add cell keeps it last; with 3 books, a drag to position 3
        // returns false and nothing moves.
        if (toPosition >= items.size())
            return false;
        sortChanged = true;
        super.onItemMove(fromPosition, toPosition);
        return true;
    }

    @Override
    public void addItems(List list, boolean reload) {
        super.addItems(list, reload);
    }

    @Override
    public void onItemDismiss(int position) {
    }

    /**
     * With reload false the old member counts are dropped first; with reload true the new counts
     * are merged into the old, new entries winning. The same flag is passed on to addItems.
     */
    public void setBooks(List<AccountBook> books, Map<AccountBook, Integer> bookMemberCount, boolean reload) {
        if (!reload) {
            memberCounts.clear();
        }
        memberCounts.putAll(bookMemberCount);
        super.addItems(books, reload);
    }

    /**
     * Replaces both total maps but notifies nothing, so the caller has to refresh the views for
     * new totals to appear.
     */
    public void setAmounts(Map<String, Double> incomes, Map<String, Double> expenses) {
        incomeMap.clear();
        expenseMap.clear();
        incomeMap.putAll(incomes);
        expenseMap.putAll(expenses);
    }

    public int getMode() {
        return mode;
    }

    /**
     * Does nothing if the mode is unchanged; otherwise passes position -1, which makes changeMode
     * redraw the whole list.
     */
    public void setMode(int mode) {
        if (this.mode == mode)
            return;
        changeMode(mode, -1);
    }

    /**
     * Leaving to mode 0 saves the order and redraws everything. Any other mode redraws every cell
     * except the one at position, so the card being dragged keeps its view. With 5 books and
     * position 2 the ranges are (0, 2) and (3, 3), which covers positions 0, 1, 3, 4 and the add
     * cell at 5.
     */
    public void changeMode(int mode, int position) {
        this.mode = mode;
        if (mode == 0) {
            saveSortOrder();
            sortChanged = false;
            notifyDataSetChanged();
        } else {
            if (position >= 0 && position < items.size()) {
                notifyItemRangeChanged(0, position);
                notifyItemRangeChanged(position + 1, items.size() - position);
            } else {
                notifyDataSetChanged();
            }
            // Event code 4 is posted only on entering a mode other than 0.
            JZApp.getEBus().post(new ShareBookEvent(4, shareMode));
        }
    }

    /**
     * Numbers the books from 1 in their current list order, so books A, B, C get orders 1, 2, 3.
     * Shared books are written as ShareBooks along with the user id; personal books as BooksType
     * rows tagged with the current user's id.
     */
    private void saveSortOrder() {
        if (sortChanged) {
            EventTracker.track(getContext(), "account_book_sort", "账本排序");
            if (shareMode) {
                List<ShareBooks> shareBooks = new ArrayList<>(items.size());
                int order = 1;
                for (AccountBook book : items) {
                    ShareBooks shareBook = new ShareBooks(book.getBooksId());
                    shareBook.setOrder(order++);
                    shareBooks.add(shareBook);
                }
                saveShareOrder(shareBooks);
            } else {
                List<BooksType> orders = new ArrayList<>(items.size());
                int order = 1;
                for (AccountBook book : items) {
                    BooksType type = new BooksType(book.getBooksId());
                    type.setUserId(JZApp.getCurrentUser().getUserId());
                    type.setOrder(order++);
                    orders.add(type);
                }
                saveOrder(orders);
            }
        }
    }

    /**
     * Matches by book id rather than by object, so a fresh copy of a listed book is still found;
     * returns -1 when no id matches.
     */
    public int indexOfBook(AccountBook book) {
        int index = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getBooksId().equals(book.getBooksId())) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Puts book in place of the listed entry with the same id and redraws that cell; nothing
     * happens when the id is not listed.
     */
    public void replaceBook(AccountBook book) {
        int index = indexOfBook(book);
        if (index >= 0 && index < items.size()) {
            // 替换缓存中的booksID
            memberCounts.put(book, memberCounts.get(items.get(index)));
            memberCounts.remove(items.get(index));
            items.remove(index);
            items.add(index, book);
            notifyItemChanged(index);
        }
    }

    /**
     * Appends after the last book and so before the add cell. In share mode the count starts at 1
     * so that bindHolder finds an entry for the new card.
     */
    public void addBook(AccountBook book) {
        items.add(book);
        if (shareMode) {
            memberCounts.put(book, 1);
        }
        notifyItemInserted(items.size() - 1);
    }

    /**
     * Tapping the book that is already current only posts event code 5 and saves nothing.
     * Otherwise the user's book is changed, the old and new cards are redrawn, and the choice is
     * saved with refreshBills false. Out-of-range positions are only logged.
     */
    public void setCurrentBookPos(int pos) {
        if (pos >= 0 && pos < items.size()) {
            AccountBook books = items.get(pos);
            UserExtra extra = JZApp.getCurrentUser().getUserExtra();
            if (extra.getAccountBook().getBooksId().equals(books.getBooksId())) {
                JZApp.getEBus().post(new ShareBookEvent(5, shareMode));
                return;
            }
            extra.setAccountBook(books);
            // currentPos still points at the old selection here; it moves to pos when bindHolder
            // redraws the new card.
            notifyItemChanged(currentPos);
            notifyItemChanged(pos);
            saveCurrentBooks(false);
        } else {
            logger.d("setCurrentBooksTypePos with invalidate pos! ->" + pos);
        }
    }

    /**
     * Returns true when bookId is already current or was found and switched to, and false when no
     * listed book has that id. Unlike setCurrentBookPos it saves with refreshBills true and posts
     * no event when the book is already current.
     */
    public boolean switchBookById(String bookId) {
        UserExtra extra = JZApp.getCurrentUser().getUserExtra();
        if (extra.getAccountBook().getBooksId().equals(bookId)) {
            return true;
        }

        // Counts loop steps so that the matching book's adapter position is known for the redraw.
        int index = 0;
        for (AccountBook book : items) {
            if (book.getBooksId().equals(bookId)) {
                EventTracker.track(JZApp.getAppContext(), "change_account_book", "切换账本");
                extra.setAccountBook(book);
                notifyItemChanged(currentPos);
                notifyItemChanged(index);
                saveCurrentBooks(true);
                return true;
            }
            index++;
        }
        return false;
    }

    public void refreshCurrentItem() {
        notifyItemChanged(currentPos);
    }

    /**
     * Removes only the first book whose id matches and returns whether one was removed. The local
     * currentPos hides the field, so the recorded current position is not changed here.
     */
    public boolean removeBook(AccountBook book) {
        int currentPos = -1;
        int i = 0;
        int size = items.size();
        while (i < size) {
            if (items.get(i).getBooksId().equals(book.getBooksId())) {
                currentPos = i;
                break;
            }
            i++;
        }
        if (currentPos != -1) {
            items.remove(currentPos);
            notifyItemRemoved(currentPos);
            return true;
        }

        return false;
    }

    @Override
    public long getItemId(int position) {
        // The add cell gets Long.MAX_VALUE; books use their hashCode, so an id follows the book
        // object rather than its position.
        return position >= items.size() ? Long.MAX_VALUE : items.get(position).hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        return position == items.size() ? TYPE_ADD : TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(BaseSortableAdapter.BaseViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder builds only AccountBookViewHolder instances.
        bindHolder((AccountBookViewHolder) holder, position);
    }

    @Override
    public BaseSortableAdapter.BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createBookViewHolder(parent, viewType);
    }

    /**
     * Both view types inflate the same layout and differ only in click handling and in what
     * bindHolder shows. The add cell posts event code 3.
     */
    public AccountBookViewHolder createBookViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.list_account_book_item, parent, false);
        final AccountBookViewHolder holder = new AccountBookViewHolder(this, view);
        if (viewType == TYPE_ADD) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JZApp.getEBus().post(new ShareBookEvent(3, shareMode));
                    EventTracker.track(JZApp.getAppContext(), "sb_add_share_book", " 共享记账-添加账本");
                }
            });
        } else {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time because the holder may have been rebound
                    // since it was created; the range check turns away -1 (no position) and the
                    // add cell.
                    int pos = holder.getAdapterPosition();
                    if (pos >= 0 && pos < items.size()) {
                        if (mode == 0) {
                            setCurrentBookPos(pos);
                        } else {
                            AccountBook book = items.get(pos);
                            showEditDialog(book);
                        }
                        EventTracker.track(JZApp.getAppContext(), "select_share_books", "选中共享账本");
                    }
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    EventTracker.track(JZApp.getAppContext(), "edit_share_books", "长按编辑-删除共享账本");
                    int pos = holder.getAdapterPosition();
                    // Consumes the long press only on a book card; apart from tracking it does
                    // nothing else.
                    return pos >= 0 && pos < items.size();
                }
            });
        }
        // Card height is a third of the parent width, scaled by 1.15. The division happens before
        // the float multiply, so a 1080-pixel-wide parent gives 360 * 1.15 = 414.
        holder.booksLayout.getLayoutParams().height = (int) (parent.getMeasuredWidth() / 3 * 1.15f);
        return holder;
    }

    /**
     * A null book is ignored. The dialog's delete label depends on whether the book is a
     * ShareBooks, and the button listeners are set again on every show.
     */
    private void showEditDialog(AccountBook book) {
        if (book == null)
            return;
        selectedBook = book;
        if (editDialog == null) {
            editDialog = new Dialog(activity, R.style.dialog2);
            editDialog.setContentView(R.layout.dialog_books_edit_delete);
        }
        ((TextView) editDialog.findViewById(R.id.text_book_delete))
                .setText(book instanceof ShareBooks ? "退出账本" : "删除账本");
        editDialog.findViewById(R.id.ll_book_edit).setOnClickListener(this);
        editDialog.findViewById(R.id.ll_move_book).setOnClickListener(this);
        editDialog.findViewById(R.id.ll_book_delete).setOnClickListener(this);
        editDialog.findViewById(R.id.btn_cancel).setOnClickListener(this);
        editDialog.show();
    }

    @Override
    public void onClick(View v) {
        // The edit, move and delete entries dismiss the dialog only when a listener is set;
        // without one the dialog stays open.
        switch (v.getId()) {
            case R.id.ll_book_edit:
                if (listener != null) {
                    listener.onEdit(selectedBook);
                    editDialog.dismiss();
                }
                break;
            case R.id.ll_move_book:
                if (listener != null) {
                    listener.onMove(selectedBook);
                    editDialog.dismiss();
                }
                break;
            case R.id.ll_book_delete:
                // The book whose id equals the current user's id never reaches onDelete; a toast
                // saying the daily book can't be deleted is shown instead, and the dialog stays
                // open.
                if (!selectedBook.getBooksId().equals(JZApp.getCurrentUser().getUserId())) {
                    if (listener != null) {
                        listener.onDelete(selectedBook);
                        editDialog.dismiss();
                    }
                } else {
                    ToastCompat.makeText(activity, "日常账本不能删除", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_cancel:
                editDialog.dismiss();
                break;
        }
    }

    /**
     * Callbacks for the edit dialog's actions; the adapter dismisses the dialog right after
     * calling one.
     */
    public interface BookActionListener {
        void onEdit(AccountBook book);

        void onDelete(AccountBook book);

        void onMove(AccountBook book);
    }

    public void setListener(BookActionListener listener) {
        this.listener = listener;
    }

    /**
     * The add cell gets fixed text and a plain background with the mark, edit and total views
     * hidden. A book card gets totals, an optional member count, its vertical name, the
     * current-book mark and a gradient background.
     */
    public void bindHolder(AccountBookViewHolder holder, int position) {
        // 如果是最后一个,是添加按钮
        if (getItemViewType(position) == TYPE_ADD) {
            // Each character sits on its own line so the label reads top to bottom.
            holder.nameView.setText("添\n加\n账\n本");
            holder.nameView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_second));
            holder.markView.setVisibility(View.GONE);
            holder.editView.setVisibility(View.GONE);
            holder.totalLayout.setVisibility(View.GONE);

            holder.booksLayout.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.shape_white_book_bg));
        } else {
            AccountBook books = items.get(position);
            holder.totalLayout.setVisibility(View.VISIBLE);

            String bookId = books.getBooksId();
            // Books missing from either map show 0.
            double in = incomeMap.containsKey(bookId) ? incomeMap.get(bookId) : 0;
            double out = expenseMap.containsKey(bookId) ? expenseMap.get(bookId) : 0;
            holder.totalInView.setText("收入:".concat(AppUtils.formatMoneyWithSeparator(in)));
            holder.totalOutView.setText("支出:".concat(AppUtils.formatMoneyWithSeparator(out)));
            if (shareMode) {
                holder.memberView.setVisibility(View.VISIBLE);
                // Looked up with the same object that is stored in items, matching how
                // memberCounts is keyed.
                int memberCount = memberCounts.get(items.get(position));
                holder.memberView.setText(memberCount + "人");
            }
            // Only edit mode sets the veil's ripple background; INVISIBLE in normal mode hides the
            // edit view but keeps its space in the layout.
            if (mode == 1) {
                holder.editView.setVisibility(View.VISIBLE);
                // 编辑模式
                holder.veilView.setBackgroundDrawable(createRippleDrawable(ContextCompat.getColor(activity, R.color.color_account_book_veil)));
            } else {
                holder.editView.setVisibility(View.INVISIBLE);
            }
            UserExtra extra = JZApp.getCurrentUser().getUserExtra();
            // Compared by id; binding the current card is what records its position in currentPos.
            boolean isCurrent = books.getBooksId().equals(extra.getAccountBook().getBooksId());
            if (isCurrent) {
                currentPos = position;
            }
            // Puts a newline before every character except the first and any low surrogate, so a
            // surrogate pair such as an emoji stays on one line; "ABC" becomes "A\nB\nC".
            final StringBuilder nameTv = new StringBuilder();
            if (!TextUtils.isEmpty(books.getName())) {
                for (char c : books.getName().toCharArray()) {
                    if (nameTv.length() > 0 && !Character.isLowSurrogate(c)) {
                        nameTv.append("\n");
                    }
                    nameTv.append(c);
                }
            }
            holder.nameView.setText(nameTv);
            holder.nameView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            holder.markView.setVisibility(isCurrent ? View.VISIBLE : View.GONE);

            // The book's color string gives at least two colors, used here as the gradient's two
            // ends.
            int[] gradients = AppUtils.parseGradientColors(books.getColor());
            ShadowGradientDrawable drawable = new ShadowGradientDrawable(activity, gradients[0], gradients[1], false, true);
            int corner = (int) activity.getResources().getDimension(R.dimen.def_corner_radius);
            drawable.setShadowSize(0);
            drawable.setCornerRadius(corner);
            holder.booksLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            holder.booksLayout.setBackgroundDrawable(drawable);
        }
    }

    /**
     * On Lollipop and later the ripple uses color both for its waves and its rounded content,
     * clipped by a rounded mask. Earlier versions get a StateListDrawable whose pressed and
     * default states share the same color.
     */
    private Drawable createRippleDrawable(int color) {
        float radius = getContext().getResources().getDimension(R.dimen.def_corner_radius);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            GradientDrawable maskDrawable = new GradientDrawable();
            maskDrawable.setCornerRadius(radius);
            maskDrawable.setColor(ContextCompat.getColor(getContext(), R.color.ripple_mask));
            return new RippleDrawable(ColorStateList.valueOf(color), drawable, maskDrawable);
        } else {
            GradientDrawable pressedDrawable = new GradientDrawable();
            pressedDrawable.setColor(color);
            pressedDrawable.setCornerRadius(radius);

            StateListDrawable drawables = new StateListDrawable();
            // The pressed state must be added before the wildcard, since a StateListDrawable uses
            // the first state that matches.
            drawables.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
            drawables.addState(StateSet.WILD_CARD, drawable);
            return drawables;
        }
    }

    static class AccountBookViewHolder extends BaseViewHolder {
        TextView memberView;
        TextView nameView;
        LinearLayout totalLayout;
        ImageView markView;
        TextView totalInView;
        TextView totalOutView;

        RelativeLayout booksLayout;
        RelativeLayout editView;
        View veilView;
        View veilTopView;
        View veilBottomView;
        View progressView;
        private AccountBookAdapter bookAdapter;

        public AccountBookViewHolder(AccountBookAdapter adapter, View itemView) {
            super(adapter, itemView);
            this.bookAdapter = adapter;
            nameView = (TextView) itemView.findViewById(R.id.account_name);
            markView = (ImageView) itemView.findViewById(R.id.account_mark);
            editView = (RelativeLayout) itemView.findViewById(R.id.edit_view);
            veilView = itemView.findViewById(R.id.veil);
            memberView = (TextView) itemView.findViewById(R.id.share_book_members);
            veilTopView = itemView.findViewById(R.id.veil_top);
            veilBottomView = itemView.findViewById(R.id.veil_bottom);
            progressView = itemView.findViewById(R.id.add_progress);
            totalInView = (TextView) itemView.findViewById(R.id.total_in);
            totalOutView = (TextView) itemView.findViewById(R.id.total_out);
            totalLayout = (LinearLayout) itemView.findViewById(R.id.total_layout);
            booksLayout = (RelativeLayout) itemView.findViewById(R.id.books_layout);
        }

        /**
         * Starting a drag enters edit mode if needed, passing this card's position so changeMode
         * does not redraw it; the card then hides its edit view and grows to 1.1 times its size.
         */
        @Override
        public void onItemSelected() {
            if (bookAdapter.getMode() != 1) {
                bookAdapter.changeMode(1, getAdapterPosition());
                EventTracker.track(JZApp.getAppContext(), "book_type_sort", "账本-排序");
            }
            itemView.findViewById(R.id.edit_view).setVisibility(View.GONE);
            itemView.setScaleX(1.1f);
            itemView.setScaleY(1.1f);
        }

        /**
         * Restores the normal size before the base class finishes clearing.
         */
        @Override
        public void onItemClear() {
            itemView.setScaleX(1f);
            itemView.setScaleY(1f);
            super.onItemClear();
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface BookListMode {
    }

    /**
     * Writes the user's extra data, which holds the current book, through workerSThreadChange and
     * only logs the outcome. The event with code 2 is posted at once, without waiting for the
     * write.
     */
    private void saveCurrentBooks(boolean refreshBills) {
        DaoManager2.getInstance().getUserExtraDao().insertUserExtra(getContext(), JZApp.getCurrentUser().getUserExtra())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        logger.log("saveCurrentBooksType ok");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.log("saveCurrentBooksType failed !", throwable);
                    }
                });
        JZApp.getEBus().post(new ShareBookEvent(null, 2, shareMode, refreshBills));
    }

    /**
     * Writes the personal book order in the same way and logs how many rows changed.
     */
    private void saveOrder(List<BooksType> types) {
        DaoManager2.getInstance().getBooksTypeDao()
                .updateBooksTypeOrder(JZApp.getAppContext(), types)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        logger.log("saveOrder ok, change count %d", integer);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.log("saveOrder failed!", throwable);
                    }
                });
    }

    /**
     * Same as saveOrder, but for shared books and scoped to the current user's id.
     */
    private void saveShareOrder(List<ShareBooks> types) {
        DaoManager2.getInstance().getShareBooksDao().updateShareBooksOrder(getContext(), types, JZApp.getCurrentUser().getUserId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        logger.log("saveOrder ok, change count %d", integer);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.log("saveOrder failed!", throwable);
                    }
                });
    }

    @Override
    public int getItemCount() {
        // One extra item for the trailing add cell.
        return items.size() + 1;
    }
}
