/*
 * Shows grouped charge records in a RecyclerView. The list has a fixed header row, one collapsible
 * row per group and, for each expanded group, its charges split under per-day subtotal rows.
 * setData copies the groups and a map of charge lists keyed by group name, keeps expansion only
 * for names still present, then calls rebuildRows. rebuildRows flattens this state into rows,
 * which getItemCount, getItemViewType, the bind methods and both click listeners read, and uses
 * DiffUtil to dispatch the changes. Tapping a group toggles its name in expandedGroupIds and
 * rebuilds the rows; tapping a charge opens its detail screen.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.os.Looper;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChargeGroup;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.jz.ChargeDetailActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class BillFlowAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These constants are stored as each ListRow's type and returned by getItemViewType, so
     * onCreateViewHolder and onBindViewHolder branch on the same values.
     */
    private final static int TYPE_HEADER = 0;
    private final static int TYPE_GROUP = 1;
    private final static int TYPE_DAY = 2;
    private final static int TYPE_ITEM = 3;

    private List<ChargeGroup.ChargeRecord> groups = new ArrayList<>();
    /**
     * Charges per group, keyed by ChargeRecord.name. rebuildRows walks each list in order, and
     * bindGroup checks whether the list is empty to tint the arrow.
     */
    private Map<String, List<ChargeItemData>> itemsByGroup = new HashMap<>();
    /**
     * Names of expanded groups. Expansion is keyed by name rather than by position, so it survives
     * row shifts and, for names still present, a new setData.
     */
    private Set<String> expandedGroupIds = new HashSet<>();
    private final DecimalFormat percentFormat = new DecimalFormat("0.1%");
    private boolean showAllBooks;
    /**
     * Selects the label layout in bindGroup; any value other than 1 to 4 leaves the date label
     * null.
     */
    private int period;
    /**
     * Used for day subtotal rows: month, day and weekday name, all in Chinese.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日 E", Locale.CHINA);
    /**
     * Flattened list that backs the adapter. Index 0 is always the header row, because the
     * constructor adds it and rebuildRows re-adds it first.
     */
    private List<ListRow> rows = new ArrayList<>();
    private View headerView;

    private Context context;

    public BillFlowAdapter2(Context context, View headerView) {
        this.context = context;
        this.headerView = headerView;
        // The header exists before any setData, so getItemCount is 1 and the header check at index
        // 0 in the diff callback holds from the first rebuild.
        rows.add(new ListRow(TYPE_HEADER, null));
    }

    public void setData(List<ChargeGroup.ChargeRecord> groups,
                        Map<String, List<ChargeItemData>> itemsByGroup,
                        int period,
                        boolean showAllBooks) {
        this.groups.clear();
        this.groups.addAll(groups);
        this.itemsByGroup.clear();
        this.itemsByGroup.putAll(itemsByGroup);
        this.showAllBooks = showAllBooks;
        // Expansion is pruned to names that are still present, so a group that disappears and
        // later returns comes back collapsed.
        Set<String> newIds = new HashSet<>();
        for (ChargeGroup.ChargeRecord group : groups) {
            if (expandedGroupIds.contains(group.name)) {
                newIds.add(group.name);
            }
        }
        expandedGroupIds = newIds;
        this.period = period;
        // Passing true makes every non-header row report changed contents, so all visible rows
        // rebind with the new period and amounts.
        rebuildRows(true);
    }

    private void rebuildRows(boolean total) {
        // The DiffUtil dispatch below calls notify methods, which must run on the main thread, so
        // setData and group clicks must happen there or this throws.
        if (android.os.Looper.getMainLooper() != Looper.myLooper()) {
            throw new RuntimeException("Can't call notifyChange at no UI-Thread");
        }
        // rows is reused in place, so a copy is taken first to serve as the old list for the diff;
        // without the copy, both sides of the diff would see the new rows.
        final List<ListRow> newRows = rows;
        final List<ListRow> oldRows = new ArrayList<>(newRows);
        newRows.clear();
        newRows.add(new ListRow(TYPE_HEADER, null));
        for (ChargeGroup.ChargeRecord groupRecord : groups) {
            newRows.add(new ListRow(TYPE_GROUP, groupRecord));
            // Only expanded groups get day and item rows. A group with a null or empty charge list
            // shows only its own row, even when expanded.
            if (expandedGroupIds.contains(groupRecord.name)) {
                List<ChargeItemData> items = itemsByGroup.get(groupRecord.name);
                if (items != null && items.size() > 0) {
                    DayTotal dayTotal = null;
                    for (ChargeItemData item : items) {
                        // A new day row starts whenever a charge's timestamp differs from the
                        // previous one in exact milliseconds, so charges must arrive sorted by
                        // date to get one header per day. Example: dates D1, D1, D2 with money 10,
                        // 5, 3 give DAY(D1, 15), ITEM, ITEM, DAY(D2, 3), ITEM.
                        if (dayTotal == null || item.getDate().getTime() != dayTotal.date.getTime()) {
                            dayTotal = new DayTotal(item.getDate());
                            newRows.add(new ListRow(TYPE_DAY, dayTotal));
                        }
                        // The day row was added before this sum is updated, but it holds the same
                        // DayTotal object, so it shows the final total when bound. getMoney is
                        // added as stored, without the sign change that bindItem applies.
                        dayTotal.total += item.getMoney();
                        newRows.add(new ListRow(TYPE_ITEM, item));
                    }
                }
            }
        }
        final boolean totalChange = total;
        // With detectMoves set to true, groups that change order are dispatched as moves instead
        // of a removal and an insertion.
        DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldRows.size();
            }

            @Override
            public int getNewListSize() {
                return newRows.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                // Both lists start with the header, so index 0 on each side is the same row.
                if (oldItemPosition == 0 && newItemPosition == 0)
                    return true;
                ListRow oldLive = oldRows.get(oldItemPosition);
                ListRow newLive = newRows.get(newItemPosition);
                if (oldLive.type != newLive.type)
                    return false;
                // Group rows match through ChargeGroup.sameName. Day and item rows of the same
                // type always count as the same item, so only their contents decide whether they
                // rebind.
                if (oldLive.type == TYPE_GROUP) {
                    return ChargeGroup.sameName((ChargeGroup.ChargeRecord) oldLive.payload, (ChargeGroup.ChargeRecord) newLive.payload);
                }
                return true;
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                if (oldItemPosition == 0 && newItemPosition == 0)
                    return true;
                // On a full refresh, every non-header row is reported as changed and rebinds.
                if (totalChange)
                    return false;
                ListRow oldLive = oldRows.get(oldItemPosition);
                ListRow newLive = newRows.get(newItemPosition);
                if (oldLive.type != newLive.type)
                    return false;
                // Otherwise a group row rebinds only when ChargeGroup.sameAmounts reports a
                // difference, while day and item rows always rebind.
                if (oldLive.type == TYPE_GROUP) {
                    return ChargeGroup.sameAmounts((ChargeGroup.ChargeRecord) oldLive.payload, (ChargeGroup.ChargeRecord) newLive.payload);
                }
                return false;
            }
        }, true).dispatchUpdatesTo(this);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The header wraps the single headerView passed to the constructor; onBindViewHolder binds
        // nothing for it.
        if (viewType == TYPE_HEADER) {
            return new RecyclerView.ViewHolder(headerView) {
            };
        }
        else if (viewType == TYPE_GROUP) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_form2_curve_detail_group, parent, false);
            final GroupViewHolder holder = new GroupViewHolder(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition can be NO_POSITION (-1), or out of range while updates
                    // are pending. That is why the position is bounds-checked and the row type
                    // verified before the payload is cast.
                    int pos = holder.getAdapterPosition();
                    if (pos >= 0 && pos < rows.size()) {
                        ListRow live = rows.get(pos);
                        if (live.type != TYPE_GROUP) {
                            Log.e("---", "group click event with not group type!!!");
                            return;
                        }
                        ChargeGroup.ChargeRecord groupRecord = (ChargeGroup.ChargeRecord) live.payload;
                        if (expandedGroupIds.contains(groupRecord.name)) {
                            expandedGroupIds.remove(groupRecord.name);
                            // The arrow animates to 0 or 180 degrees here. bindGroup sets the same
                            // rotation directly, so rebound or recycled holders match
                            // expandedGroupIds.
                            holder.arrow.animate().rotation(0.0f).start();
                        } else {
                            expandedGroupIds.add(groupRecord.name);
                            holder.arrow.animate().rotation(180.0f).start();
                        }
                        // Passing false lets group rows with unchanged amounts skip rebinding,
                        // while the toggled group's day and item rows are inserted or removed.
                        rebuildRows(false);
                    }
                }
            });

            return holder;
        }
        else if (viewType == TYPE_DAY) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_form2_bill_flow_day, parent, false);
            return new DayViewHolder(view);
        }
        else if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_form2_bill_flow_item, parent, false);
            final ItemViewHolder holder = new ItemViewHolder(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = holder.getAdapterPosition();
                    if (pos >= 0 && pos < rows.size()) {
                        ListRow row = rows.get(pos);
                        ChargeItemData item = (ChargeItemData) row.payload;
                        // Opens the detail screen with the charge id and the showAllBooks flag
                        // from the last setData.
                        context.startActivity(ChargeDetailActivity.createIntent(context, item.getChargeId(), showAllBooks));
                    }
                }
            });
            return holder;
        }
        else {
            throw new RuntimeException("unknown type!");
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header row falls through every branch because its view is fixed.
        int viewType = getItemViewType(position);
        if (viewType == TYPE_GROUP) {
            bindGroup((GroupViewHolder) holder, position);
        }
        else if (viewType == TYPE_DAY) {
            bindDay((DayViewHolder) holder, position);
        }
        else if (viewType == TYPE_ITEM) {
            bindItem((ItemViewHolder) holder, position);
        }
    }

    private void bindGroup(GroupViewHolder holder, int position) {
        ListRow row = rows.get(position);
        ChargeGroup.ChargeRecord group = (ChargeGroup.ChargeRecord) row.payload;
        String date = null;
        // Label by period: 1 gives month and day over the year; 2 gives a range from group.date to
        // six days later, over the start's year; 3 gives month over year; 4 gives the year only.
        if (period == 1) {
            date = new SimpleDateFormat("MM月dd日\nyyyy年", Locale.getDefault()).format(group.date);
        } else if (period == 2) {
            SimpleDateFormat sdf = new SimpleDateFormat("MM.dd", Locale.getDefault());
            String start = sdf.format(group.date);
            String end = sdf.format(new Date(group.date.getTime() + DateUtils.DAY_IN_MILLIS * 6));
            // Date.getYear counts from 1900, so 1900 is added back to print a four-digit year. The
            // year is the start day's, even when the range ends in the next year.
            date = String.format(Locale.getDefault(), "%s-%s\n%04d年", start, end, 1900 + group.date.getYear());
        } else if (period == 3) {
            date = new SimpleDateFormat("MM月\nyyyy年", Locale.getDefault()).format(group.date);
        } else if (period == 4) {
            date = String.format(Locale.getDefault(), "%04d年", 1900 + group.date.getYear());
        }
        holder.date.setText(date);
        holder.money.setText(AppUtils.formatMoneyWithSeparator(group.amount));
        holder.percent.setText(percentFormat.format(group.ratio));
        holder.max.setText(AppUtils.formatMoneyWithSeparator(group.total));
        // Rotation is set without animation because holders are recycled across groups with
        // different expansion states.
        holder.arrow.setRotation(expandedGroupIds.contains(group.name) ? 180.0f : 0.0f);
        // A group with no charges gets the divider color on its arrow, and any other group gets
        // the secondary text color. Expanding an empty group still adds no rows.
        boolean isFold = !(itemsByGroup.get(group.name) != null && itemsByGroup.get(group.name).size() > 0);
        holder.arrow.setImageColor(com.g.a.SkinManager.getInstance().getResources().getColor(isFold ? "skin_color_divider" : "skin_color_text_second"));
    }

    private void bindDay(DayViewHolder holder, int position) {
        ListRow row = rows.get(position);
        DayTotal dayTotal = (DayTotal) row.payload;
        holder.dateText.setText(dateFormat.format(dayTotal.date));
        holder.moneyText.setText(AppUtils.formatMoneyWithSeparator(dayTotal.total));
    }

    private void bindItem(ItemViewHolder holder, int position) {
        ListRow live = rows.get(position);
        ChargeItemData item = (ChargeItemData) live.payload;
        holder.typeIcon.setImageState(new JZImageView.ImageStateBuilder().setImageName(item.getTypeIcon()).setImageColor(item.getTypeColor()).setStrokeColor(item.getTypeColor()));
        holder.typeName.setText(item.getTypeName());
        // Type 0 shows as positive and every other type is negated; for example, money 25 with
        // type 1 shows as -25.
        double money = item.getType() == 0 ? item.getMoney() : -item.getMoney();
        holder.money.setText(AppUtils.formatMoneyWithSeparator(money));
        boolean hasMarkPicture = !TextUtils.isEmpty(item.getImageUrl());
        boolean hasMarkMemo = !TextUtils.isEmpty(item.getMemo());
        // With both picture and memo, all three views show and the memo sits 8dp from the picture.
        // With a picture only, the separator is hidden and the memo stays INVISIBLE so it keeps
        // its space. With a memo only, picture and separator are gone; with neither, everything is
        // gone.
        if (hasMarkPicture) {
            holder.markPicture.setVisibility(View.VISIBLE);
            holder.markPictureLine.setVisibility(hasMarkMemo ? View.VISIBLE : View.GONE);
        }
        else {
            holder.markPicture.setVisibility(View.GONE);
            holder.markPictureLine.setVisibility(View.GONE);
        }
        if (!hasMarkMemo) {
            holder.accountMemo.setVisibility(hasMarkPicture ? View.INVISIBLE : View.GONE);
        } else {
            holder.accountMemo.setVisibility(View.VISIBLE);
            holder.accountMemo.setText(item.getMemo());
            ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) holder.accountMemo.getLayoutParams();
            // The margin is set in both cases because a holder may be recycled between rows with
            // and without a picture.
            mp.leftMargin = hasMarkPicture ? AppUtils.dpToPx(context, 8f) : 0;
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).type;
    }

    /**
     * payload is null for the header, a ChargeRecord for group rows, a DayTotal for day rows and a
     * ChargeItemData for item rows. The casts in the bind and click code rely on this pairing.
     */
    private static final class ListRow {
        final int type;
        final Object payload;

        ListRow(int type, Object payload) {
            this.type = type;
            this.payload = payload;
        }
    }

    /**
     * Subtotal for one run of same-timestamp charges. total is mutable so rebuildRows can keep
     * adding to a row it has already placed in the list.
     */
    private static final class DayTotal {
        final Date date;
        double total;

        public DayTotal(Date date) {
            this.date = date;
        }
    }

    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        TextView date;
        TextView money;
        TextView percent;
        TextView max;
        JZImageView arrow;

        GroupViewHolder(View itemView) {
            super(itemView);
            date = (TextView) itemView.findViewById(R.id.date);
            money = (TextView) itemView.findViewById(R.id.money);
            percent = (TextView) itemView.findViewById(R.id.percent);
            max = (TextView) itemView.findViewById(R.id.max);
            arrow = (JZImageView) itemView.findViewById(R.id.arrow);
        }
    }

    public static class DayViewHolder extends RecyclerView.ViewHolder {
        TextView dateText;
        TextView moneyText;

        DayViewHolder(View itemView) {
            super(itemView);
            dateText = (TextView) itemView.findViewById(R.id.date);
            moneyText = (TextView) itemView.findViewById(R.id.money);
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        JZImageView typeIcon;
        TextView typeName;
        TextView money;
        View markPicture;
        View markPictureLine;
        TextView accountMemo;

        ItemViewHolder(View itemView) {
            super(itemView);
            typeIcon = (JZImageView) itemView.findViewById(R.id.type_icon);
            typeName = (TextView) itemView.findViewById(R.id.type_name);
            money = (TextView) itemView.findViewById(R.id.money);
            markPicture = itemView.findViewById(R.id.mark_picture);
            markPictureLine = itemView.findViewById(R.id.mark_picture_line);
            accountMemo = (TextView) itemView.findViewById(R.id.account_memo);
        }
    }
}
