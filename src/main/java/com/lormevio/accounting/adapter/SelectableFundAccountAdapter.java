/*
 * Lists fund accounts with a check mark each and tracks which ones are selected. The selected flag
 * lives on each AccountItem. selectedCount and selectedItems mirror those flags, and each method
 * updates them together with the flags, while syncSelection rebuilds them from the flags alone.
 * Every change redraws the whole list.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.account.AccountItem;

import java.util.ArrayList;
import java.util.List;

public class SelectableFundAccountAdapter extends SimpleListAdapter<AccountItem> {

    private int selectedCount = 0;
    private List<AccountItem> selectedItems = new ArrayList<>();

    public SelectableFundAccountAdapter(Context context) {
        super(context);
    }

    /**
     * Call this after the items' flags were set elsewhere, to bring the count and the list back in
     * line with them.
     */
    public void syncSelection() {
        selectedCount = 0;
        selectedItems.clear();
        for (AccountItem item : getItems()) {
            if (item.isSelected()) {
                selectedCount++;
                selectedItems.add(item);
            }
        }
        notifyDataSetChanged();
    }

    public void deselectAll() {
        selectedCount = 0;
        selectedItems.clear();
        for (AccountItem item : getItems()) {
            item.setSelected(false);
        }
        notifyDataSetChanged();
    }

    public void selectAll() {
        selectedItems.clear();
        for (AccountItem item : getItems()) {
            item.setSelected(true);
            selectedItems.add(item);
        }
        selectedCount = getItems().size();
        notifyDataSetChanged();
    }

    /**
     * Lowers the count by one without checking the current flag, so it expects a selected item.
     * The item must be in the list, because indexOf gives -1 otherwise and set then throws. It
     * always returns true.
     */
    public boolean deselect(AccountItem item) {
        selectedCount--;
        item.setSelected(false);
        selectedItems.remove(item);
        getItems().set(getItems().indexOf(item), item);
        notifyDataSetChanged();
        return true;
    }

    /**
     * Raises the count by one without checking, so it expects an unselected item; as with
     * deselect, the item must be in the list.
     */
    public void select(AccountItem item) {
        selectedCount++;
        item.setSelected(true);
        selectedItems.add(item);
        getItems().set(getItems().indexOf(item), item);
        notifyDataSetChanged();
    }

    /**
     * Also true for an empty list, where both values are 0.
     */
    public boolean isAllSelected() {
        return selectedCount == getItems().size();
    }

    /**
     * Returns the internal list, which later selection calls keep changing.
     */
    public List<AccountItem> getSelectedList() {
        return selectedItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when no recycled view is passed in.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_sel_fund_account, parent, false);
        }
        TextView name = (TextView) ViewCache.findCachedView(convertView, R.id.fund_name);
        ImageView icon = (ImageView) ViewCache.findCachedView(convertView, R.id.ic_sel_fund);
        AccountItem item = getItems().get(position);
        name.setText(item.getRemark());
        icon.setImageResource(item.isSelected() ? R.drawable.ic_book_edit_sel : R.drawable.ic_book_edit_nol);
        return convertView;
    }
}
