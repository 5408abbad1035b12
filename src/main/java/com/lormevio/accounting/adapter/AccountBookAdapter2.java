/*
 * Shows account books as selectable cards, each with a gradient background built from the book's
 * colour and its name written one character per line. Selection lives in selectedBooks. Tapping a
 * card toggles the book there and rebinds that row, where the check mark is shown only for
 * selected books. selectAll and setSelectedBooks replace the whole selection from outside.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.ui.ShadowGradientDrawable;
import com.lormevio.accounting.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class AccountBookAdapter2 extends BaseRecyclerAdapter<AccountBook> {

    /**
     * Holds the selected books, matched by the book's equals, which is what both contains and
     * remove use. The getter hands back this same list, not a copy.
     */
    private ArrayList<AccountBook> selectedBooks = new ArrayList<>();

    public AccountBookAdapter2(Context context) {
        super(context);
    }

    public AccountBookAdapter2(List<AccountBook> list, Context context) {
        super(list, context);
    }

    public ArrayList<AccountBook> getSelectedBooks() {
        return selectedBooks;
    }

    /**
     * Copies the given books into the existing list, so the caller's list is not kept. A null
     * argument leaves the current selection unchanged and does not refresh the view.
     */
    public void setSelectedBooks(ArrayList<AccountBook> selectedBooks) {
        if (selectedBooks != null) {
            this.selectedBooks.clear();
            this.selectedBooks.addAll(selectedBooks);
        }
    }

    /**
     * Compares counts only, so an empty item list with an empty selection gives 0 == 0 and returns
     * true.
     */
    public boolean isAllSelected() {
        return selectedBooks.size() == getItems().size();
    }

    /**
     * Clears first, so passing false deselects everything; a full refresh then redraws every check
     * mark.
     */
    public void selectAll(boolean doIt) {
        selectedBooks.clear();
        if (doIt) {
            selectedBooks.addAll(getItems());
        }
        notifyDataSetChanged();
    }

    @Override
    public void bindItemData(CommonViewHolder holder, final AccountBook book, final int position) {
        View back = holder.findView(R.id.books_back);
        int[] gradientColors = AppUtils.parseGradientColors(book.getColor());
        ShadowGradientDrawable shadowGradientDrawable = new ShadowGradientDrawable(context, gradientColors[0], gradientColors[1], false, true);
        int roundRadius = (int) context.getResources().getDimension(R.dimen.def_corner_radius);
        shadowGradientDrawable.setShadowSize(0);
        shadowGradientDrawable.setCornerRadius(roundRadius);
        back.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        back.setBackgroundDrawable(shadowGradientDrawable);

        // Adds a newline before every char except a low surrogate, so a surrogate pair stays
        // together and each code point lands on its own line: "AB" becomes "A\nB".
        StringBuilder nameBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(book.getName())) {
            final char[] nameChars = book.getName().toCharArray();
            for (char c : nameChars) {
                if (nameBuilder.length() > 0 && !Character.isLowSurrogate(c)) {
                    // emoji表情是4个字节
                    nameBuilder.append("\n");
                }
                nameBuilder.append(c);
            }
        }
        holder.setText(R.id.account_name, nameBuilder.toString());
        final View checkView = holder.findView(R.id.iv_check);
        checkView.setVisibility(selectedBooks.contains(book) ? View.VISIBLE : View.GONE);
        holder.setOnClickListener(R.id.books_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the current selection from the check mark's visibility, which bindItemData
                // set from selectedBooks.
                if (checkView.getVisibility() == View.VISIBLE) {
                    selectedBooks.remove(book);
                } else {
                    selectedBooks.add(book);
                }
                notifyItemChanged(position);
            }
        });
    }

    @Override
    public int getItemLayout(int viewType) {
        return R.layout.item_select_books;
    }
}
