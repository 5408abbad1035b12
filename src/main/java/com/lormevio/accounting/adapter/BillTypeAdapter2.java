/*
 * Flattens an insertion-ordered map of named groups of bill types into one RecyclerView list,
 * where each group can get a full-width title row ahead of its items. With groups A of 3 and B of
 * 2 and titles on, position 0 is title A, 1 to 3 are items, 4 is title B, and 5 and 6 are items;
 * with titles off the items are 0 to 4. getItemViewType, getTypeAt, getGroupTitle and getItemCount
 * each redo this walk over the map, so they follow the current showTitles. Selection is kept as an
 * adapter position, and item clicks publish the chosen type on the app event bus before marking
 * it.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.event.BillTypeHolder;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BillTypeAdapter2 extends RecyclerView.Adapter<BillTypeAdapter2.TitleViewHolder> {

    private Context context;
    private static final int TYPE_TITLE = 0;
    private static final int TYPE_ITEM = 1;
    /**
     * Adapter position of the marked item, or -1. It is a position, not a type, so it has to be
     * recomputed whenever titles toggle.
     */
    private int selectedPosition;

    static class TitleViewHolder extends RecyclerView.ViewHolder {

        TitleViewHolder(View itemView) {
            super(itemView);
        }
    }

    static class BillTypeViewHolder extends TitleViewHolder {

        JZImageView iconView;
        TextView nameView;

        BillTypeViewHolder(View itemView) {
            super(itemView);
            iconView = (JZImageView) itemView.findViewById(R.id.category_img);
            nameView = (TextView) itemView.findViewById(R.id.category_name);
        }
    }

    /**
     * LinkedHashMap keeps the caller's group order, which all the position arithmetic depends on.
     */
    private Map<String, List<UserBillType>> groups = new LinkedHashMap<>();
    private boolean showTitles = true;
    private int billKind;
    /**
     * Kept so setShowTitles can reinstall the span lookup on the same list.
     */
    private RecyclerView recyclerView;

    public BillTypeAdapter2(RecyclerView recyclerView) {
        this.context = recyclerView.getContext();
        this.recyclerView = recyclerView;
    }

    /**
     * A null map is ignored and leaves the old groups. Otherwise the contents are copied, but
     * selectedPosition is not reset here.
     */
    public void setData(Map<String, List<UserBillType>> data, int billKind) {
        if (data == null)
            return;
        this.billKind = billKind;
        groups.clear();
        groups.putAll(data);
        notifyDataSetChanged();
    }

    public int getBillKind() {
        return billKind;
    }

    /**
     * Walks rows in display order, counting a title slot per group when titles show, and marks the
     * first type whose icon equals iconName; if two types share an icon, the earlier one wins.
     * Empty or unmatched names give -1. In the A 3 / B 2 example, the second item of B returns 6.
     */
    public int selectByIcon(String iconName) {
        int oldPosition = selectedPosition;
        try {
            if (TextUtils.isEmpty(iconName)) {
                selectedPosition = -1;
                return selectedPosition;
            }
            int position = 0;
            for (Map.Entry<String, List<UserBillType>> entry : groups.entrySet()) {
                if (showTitles)
                    position++;
                for (UserBillType userBillType : entry.getValue()) {
                    if (iconName.equals(userBillType.getIcon())) {
                        selectedPosition = position;
                        return selectedPosition;
                    }
                    position++;
                }
            }
            selectedPosition = -1;
            return selectedPosition;
        } finally {
            // Runs after every return above, redrawing the previous row if it is still in range
            // and then the new one, so the stroke moves.
            if (oldPosition >= 0 && oldPosition < getItemCount()) {
                notifyItemChanged(oldPosition);
            }
            if (selectedPosition >= 0) {
                notifyItemChanged(selectedPosition);
            }
        }
    }

    /**
     * Returns the title row's position for the group holding pos. In the example, pos 5 gives 4,
     * since 4 + 1 + 2 = 7 exceeds 5. With titles off, or with pos past every group, pos comes back
     * unchanged.
     */
    public int findGroupForPosition(int pos) {
        if (!showTitles)
            return pos;
        int p = 0;
        for (Map.Entry<String, List<UserBillType>> entry : groups.entrySet()) {
            if (p + 1 + entry.getValue().size() > pos) {
                return p;
            }
            p += 1 + entry.getValue().size();
        }
        return pos;
    }

    /**
     * Marks the first row after the first title, or row 0 without titles, and returns its type;
     * with no groups getTypeAt gives null.
     */
    public UserBillType selectDefaultType() {
        int oldPosition = selectedPosition;
        selectedPosition = showTitles ? 1 : 0;
        if (oldPosition >= 0 && oldPosition < getItemCount()) {
            notifyItemChanged(oldPosition);
        }
        if (selectedPosition >= 0) {
            notifyItemChanged(selectedPosition);
        }
        return getTypeAt(selectedPosition);
    }

    @Override
    public int getItemViewType(int position) {
        if (!showTitles)
            return TYPE_ITEM;
        if (position == 0)
            return TYPE_TITLE;
        // After each group, pos is the position of the next group's title. Equality therefore
        // means a title, and overshooting means an item of the group just passed; a position no
        // group reaches throws.
        int pos = 0;
        for (Map.Entry<String, List<UserBillType>> entry : groups.entrySet()) {
            pos += entry.getValue().size() + 1;
            if (pos == position)
                return TYPE_TITLE;
            if (pos > position)
                return TYPE_ITEM;
        }
        throw new IllegalArgumentException(String.format(Locale.getDefault(), "position can't be big than getItemCount()! pos=%d, count=%d", position, getItemCount()));
    }

    public String getSelectedIcon() {
        if (selectedPosition >= 0 && selectedPosition < getItemCount()) {
            UserBillType userBillType = getTypeAt(selectedPosition);
            return userBillType == null ? null : userBillType.getIcon();
        }
        return null;
    }

    /**
     * Gives a group key only for exact title positions; item rows and hidden titles give null.
     */
    public String getGroupTitle(int position) {
        if (!showTitles)
            return null;
        int pos = 0;
        for (Map.Entry<String, List<UserBillType>> entry : groups.entrySet()) {
            if (pos == position) {
                return entry.getKey();
            }
            pos += 1 + entry.getValue().size();
            if (pos > position) {
                return null;
            }
        }
        return null;
    }

    /**
     * position becomes the exclusive end of each group's block. Groups ending at or before
     * adapterPosition are skipped. In the first group ending past it, the title slot gives null,
     * and otherwise the index is the size minus the distance to the end. Example: position 6
     * reaches B with end 7, so the index is 2 - (7 - 6) = 1, B's second type.
     */
    public UserBillType getTypeAt(int adapterPosition) {
        int position = 0;
        for (Map.Entry<String, List<UserBillType>> entry : groups.entrySet()) {
            position += (showTitles ? 1 : 0) + entry.getValue().size();
            if (position <= adapterPosition)
                continue;
            if (showTitles && position - entry.getValue().size() - 1 == adapterPosition)
                return null;
            return entry.getValue().get(entry.getValue().size() - (position - adapterPosition));
        }
        return null;
    }

    /**
     * The icon is read before the flag flips because positions shift with the title rows.
     * Selecting by icon afterwards moves the mark to its new row.
     */
    public void setShowTitles(boolean shows) {
        String selectedIcon = getSelectedIcon();
        this.showTitles = shows;
        applySpanSizeLookup(recyclerView);
        notifyDataSetChanged();
        selectByIcon(selectedIcon);
    }

    public boolean isShowTitles() {
        return showTitles;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        applySpanSizeLookup(recyclerView);
    }

    /**
     * Only a GridLayoutManager gets the lookup. Titles take the full span count so each group
     * starts on its own line, and items take one cell.
     */
    private void applySpanSizeLookup(RecyclerView recyclerView) {
        if (recyclerView.getLayoutManager() == null || !(recyclerView.getLayoutManager() instanceof GridLayoutManager))
            return;
        final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return getItemViewType(position) == TYPE_TITLE ? layoutManager.getSpanCount() : 1;
            }
        });
        notifyDataSetChanged();
    }

    @Override
    public TitleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            final View itemView = LayoutInflater.from(context).inflate(R.layout.list_add_bill_type_bills, parent, false);
            final BillTypeViewHolder holder = new BillTypeViewHolder(itemView);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = holder.getAdapterPosition();
                    if (position < 0)
                        return;
                    UserBillType selected = getTypeAt(position);

                    // Listeners get the choice through the event bus before this list redraws its
                    // stroke.
                    JZApp.getEBus().post(new BillTypeHolder(selected));

                    selectByIcon(selected.getIcon());
                }
            });
            return holder;
        } else if (viewType == TYPE_TITLE) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.list_add_bill_type_title, parent, false);
            return new TitleViewHolder(itemView);
        } else {
            return null;
        }
    }

    @Override
    public void onBindViewHolder(TitleViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == TYPE_TITLE) {
            // The title layout's root must itself be a TextView for this cast.
            TextView title = (TextView) holder.itemView;
            title.setText(String.format(Locale.getDefault(), "【%s】", getGroupTitle(position)));
        } else {
            UserBillType type = getTypeAt(position);
            BillTypeViewHolder pViewHolder = (BillTypeViewHolder) holder;
            if (type == null)
                return;
            pViewHolder.nameView.setText(type.getName());
            pViewHolder.iconView.setImageName(type.getIcon(), type.getColor());
            // The selected item gets an outline in the type's own color. Others clear it, since
            // holders are reused.
            if (position == selectedPosition) {
                pViewHolder.iconView.setStroke(AppUtils.parseColor(type.getColor()));
            } else {
                pViewHolder.iconView.clearStroke();
            }
        }
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Map.Entry<String, List<UserBillType>> entry : groups.entrySet()) {
            count += entry.getValue().size();
        }
        // Each group adds one title row when titles show, even an empty group.
        return showTitles ? count + groups.size() : count;
    }
}
