/*
 * Builds a selectable RecyclerView list of charge items grouped under month and day headers, with
 * money totals for each group. setItems is the entry point: it sorts the items into month groups
 * (calendar months, or custom periods starting on a given day), day groups and per-day item lists.
 * It then flattens them into month, day and item rows, which every adapter callback reads by
 * position. Selection is kept as a set of charge ids. Tapping a month, day or item toggles that
 * whole range in the set, refreshes those rows and tells the listener whether all items are now
 * selected.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class FundBatchAdapter extends RecyclerView.Adapter {

    private Context context;

    /**
     * Month groups keyed by month key, in the order each month first appears in the input; each
     * setItems call rebuilds them.
     */
    private LinkedHashMap<String, MonthGroup> monthGroups = new LinkedHashMap<>();
    /**
     * Day groups keyed by the formatted day string; each one records the month key it belongs to
     * and holds its own totals.
     */
    private LinkedHashMap<String, DayGroup> dayGroups = new LinkedHashMap<>();
    /**
     * Items of each day in input order. Its key order fixes the order of day rows, and toggleMonth
     * walks it to find a month's items.
     */
    private LinkedHashMap<String, List<ChargeItemData>> dayItems = new LinkedHashMap<>();
    /**
     * Charge ids of the selected items; because selection is stored by id, it can survive a reload
     * in setItems.
     */
    private Set<String> selectedIds = new HashSet<>();
    /**
     * Flat rows shown by the list: each month row is followed by its day rows, and each day row by
     * its item rows. Positions in every callback index this list.
     */
    private List<Row> rows = new ArrayList<>();
    private SelectionListener selectionListener;

    /**
     * The weekday name comes from the fixed Chinese locale, while the other two formats use the
     * device locale.
     */
    private SimpleDateFormat dayLabelFormat = new SimpleDateFormat("MM月dd日 E", Locale.CHINA);
    private SimpleDateFormat monthLabelFormat = new SimpleDateFormat("yyyy年MM月", Locale.getDefault());
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());

    /**
     * Number of items passed to the last setItems; comparing the selection size with it decides
     * the select-all state.
     */
    private int totalCount = 0;

    /**
     * These serve both as RecyclerView view types and as Row.type, which tells what kind of
     * payload a row carries.
     */
    private static final int TYPE_MONTH = 0;
    private static final int TYPE_DAY = 1;
    private static final int TYPE_ITEM = 2;

    public FundBatchAdapter(Context context, SelectionListener selectionListener) {
        this.context = context;
        this.selectionListener = selectionListener;
    }

    /**
     * Rebuilds all groups and rows from scratch. monthStart is the first day of each accounting
     * month, and 1 means plain calendar months. The range of 1 to 28 keeps DAY_OF_MONTH valid in
     * every month, including February.
     */
    public void setItems(List<ChargeItemData> items, @android.support.annotation.IntRange(from = 1, to = 28) int monthStart) {
        dayItems.clear();
        monthGroups.clear();
        dayGroups.clear();
        // One calendar is reused for every item, since each pass resets it from that item's date.
        Calendar calendar = Calendar.getInstance();
        DateFormat format = DateUtils.getDateFormat();
        for (ChargeItemData item : items) {
            // Items whose dates format to the same string share one day group.
            String day = format.format(item.getDate());
            MonthGroup month;
            if (monthStart == 1) {
                // The first seven characters of the formatted day serve as the month key. Such a
                // group has no end date, and its start is the date of the first item seen in it.
                String mthKey = day.substring(0, 7);
                month = this.monthGroups.get(mthKey);
                if (month == null) {
                    month = new MonthGroup(mthKey, item.getDate(), null);
                    this.monthGroups.put(mthKey, month);
                }
            } else {
                calendar.setTime(item.getDate());
                // Moves the calendar to the start of the period that contains the item. With
                // monthStart 10, an item on March 5 falls before the 10th, so its period starts
                // February 10; an item on March 15 belongs to the period starting March 10.
                if (calendar.get(Calendar.DAY_OF_MONTH) < monthStart) {
                    calendar.set(Calendar.DAY_OF_MONTH, monthStart);
                    calendar.add(Calendar.MONTH, -1);
                } else {
                    calendar.set(Calendar.DAY_OF_MONTH, monthStart);
                }
                String mthKey = DateUtils.getMonthFormat().format(calendar.getTime());
                month = this.monthGroups.get(mthKey);
                if (month == null) {
                    Date start = calendar.getTime();
                    // The end is one month after the start, less one day, so a period starting
                    // February 10 ends March 9. This runs only for the first item of a period,
                    // because later items find the group already stored.
                    calendar.add(Calendar.MONTH, 1);
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                    Date end = calendar.getTime();
                    month = new MonthGroup(mthKey, start, end);
                    this.monthGroups.put(mthKey, month);
                }
            }
            DayGroup dayGroup = this.dayGroups.get(day);
            if (dayGroup == null) {
                dayGroup = new DayGroup(day, item.getDate(), month.monthKey);
                this.dayGroups.put(day, dayGroup);
            }
            List<ChargeItemData> chargeItems = this.dayItems.get(day);
            if (chargeItems == null) {
                chargeItems = new ArrayList<>();
                this.dayItems.put(day, chargeItems);
            }
            // Type 0 counts as expense and any other type adds to income, in both the month and
            // the day totals.
            if (item.getType() == 0) {
                month.expenseTotal += item.getMoney();
                dayGroup.expenseTotal += item.getMoney();
            } else {
                month.incomeTotal += item.getMoney();
                dayGroup.incomeTotal += item.getMoney();
            }
            chargeItems.add(item);
        }
        // Only ids still present in the new items keep their selection; the rest are dropped when
        // tempSet replaces selectedIds.
        Set<String> tempSet = new HashSet<>(selectedIds.size());
        rows.clear();
        // tmpDay holds the month key of the previous day, and a month row is added each time that
        // key changes. Days come in the order they first appear in the input, so each month gets a
        // single header only when its days arrive together.
        String tmpDay = null;
        for (Map.Entry<String, List<ChargeItemData>> entry : dayItems.entrySet()) {
            String day = entry.getKey();
            DayGroup dayGroup = dayGroups.get(day);
            List<ChargeItemData> chargeItems = entry.getValue();
            if (!TextUtils.equals(tmpDay, dayGroup.monthKey)) {
                rows.add(new Row(TYPE_MONTH, monthGroups.get(dayGroup.monthKey)));
            }
            rows.add(new Row(TYPE_DAY, dayGroups.get(day)));
            for (ChargeItemData chargeItem : chargeItems) {
                rows.add(new Row(TYPE_ITEM, chargeItem));
                if (selectedIds.contains(chargeItem.getChargeId())) {
                    tempSet.add(chargeItem.getChargeId());
                }
            }
            tmpDay = dayGroup.monthKey;
        }
        selectedIds = tempSet;
        totalCount = items.size();
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_MONTH) {
            View root = LayoutInflater.from(context).inflate(R.layout.list_fund_batch_manage_month, parent, false);
            final MonthViewHolder monthViewHolder = new MonthViewHolder(root);
            monthViewHolder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // getAdapterPosition can return -1 while the list is updating, and a position
                    // can briefly point at another row type, so both are checked before the
                    // payload is cast.
                    int pos = monthViewHolder.getAdapterPosition();
                    if (pos >= 0 && pos < rows.size() && rows.get(pos).type == TYPE_MONTH) {
                        toggleMonth(pos, ((MonthGroup) rows.get(pos).payload));
                    }
                }
            });
            return monthViewHolder;
        } else if (viewType == TYPE_DAY) {
            View root = LayoutInflater.from(context).inflate(R.layout.list_fund_batch_manage_day, parent, false);
            final DayViewHolder dayViewHolder = new DayViewHolder(root);
            dayViewHolder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Same guard as for month rows: clicks without a valid position, or on a row
                    // of another type, are ignored.
                    int pos = dayViewHolder.getAdapterPosition();
                    if (pos >= 0 && pos < rows.size() && rows.get(pos).type == TYPE_DAY) {
                        toggleDay(pos, ((DayGroup) rows.get(pos).payload));
                    }
                }
            });
            return dayViewHolder;
        } else {
            View root = LayoutInflater.from(context).inflate(R.layout.list_fund_batch_manage_item, parent, false);
            final ItemViewHolder itemViewHolder = new ItemViewHolder(root);
            itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Same guard again before casting the payload to a charge item.
                    int pos = itemViewHolder.getAdapterPosition();
                    if (pos >= 0 && pos < rows.size() && rows.get(pos).type == TYPE_ITEM) {
                        toggleItem(pos, ((ChargeItemData) rows.get(pos).payload));
                    }
                }
            });
            return itemViewHolder;
        }
    }

    /**
     * Returns a read-only view of the current set, not a copy. Because setItems replaces the set,
     * a view taken earlier keeps showing the old selection.
     */
    public Set<String> getSelectedIds() {
        return Collections.unmodifiableSet(selectedIds);
    }

    /**
     * Clears the selection when every item is selected, and otherwise selects every item row, so a
     * partial selection becomes a full one.
     */
    public void toggleSelectAll() {
        try {
            if (selectedIds.size() == totalCount) {
                selectedIds.clear();
                notifyItemRangeChanged(0, rows.size());
            } else {
                for (Row row : rows) {
                    if (row.type == TYPE_ITEM) {
                        ChargeItemData item = (ChargeItemData) row.payload;
                        selectedIds.add(item.getChargeId());
                    }
                }
                notifyItemRangeChanged(0, rows.size());
            }
        } finally {
            // The finally block reports the new state even if a notify call throws.
            if (selectionListener != null) {
                selectionListener.onSelectionChanged(selectedIds.size() == totalCount);
            }
        }
    }

    /**
     * Toggles all items of one month. If every item is already selected they are all deselected;
     * otherwise all are selected. position is the month row's own position.
     */
    private void toggleMonth(int position, MonthGroup month) {
        boolean deselect = true;
        // The labelled break leaves both loops at the first unselected item, since one such item
        // is enough to decide on selecting.
        Loop:
        for (Map.Entry<String, List<ChargeItemData>> entry : dayItems.entrySet()) {
            String day = entry.getKey();
            DayGroup dayGroup = dayGroups.get(day);
            if (!TextUtils.equals(dayGroup.monthKey, month.monthKey)) {
                continue;
            }
            List<ChargeItemData> chargeItems = entry.getValue();
            for (ChargeItemData chargeItem : chargeItems) {
                if (!selectedIds.contains(chargeItem.getChargeId())) {
                    deselect = false;
                    break Loop;
                }
            }
        }
        // size counts one day row plus its items for each day of the month. For two days with 3
        // and 2 items it is 7, so 8 rows starting at the month row are refreshed.
        int size = 0;
        for (Map.Entry<String, List<ChargeItemData>> entry : dayItems.entrySet()) {
            String day = entry.getKey();
            DayGroup dayGroup = dayGroups.get(day);
            if (!TextUtils.equals(dayGroup.monthKey, month.monthKey)) {
                continue;
            }
            List<ChargeItemData> chargeItems = entry.getValue();
            for (ChargeItemData chargeItem : chargeItems) {
                if (deselect) {
                    selectedIds.remove(chargeItem.getChargeId());
                } else {
                    selectedIds.add(chargeItem.getChargeId());
                }
            }
            size += (1 + chargeItems.size());
        }
        notifyItemRangeChanged(position, size + 1);
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(selectedIds.size() == totalCount);
        }
    }

    /**
     * Applies the toggleMonth rule to one day: deselect only when all its items are selected. The
     * refreshed range is the day row plus the item rows that follow it directly.
     */
    private void toggleDay(int position, DayGroup dayGroup) {
        List<ChargeItemData> chargeItems = dayItems.get(dayGroup.dayKey);
        boolean deselect = true;
        for (ChargeItemData chargeItem : chargeItems) {
            if (!selectedIds.contains(chargeItem.getChargeId())) {
                deselect = false;
                break;
            }
        }
        for (ChargeItemData chargeItem : chargeItems) {
            if (deselect) {
                selectedIds.remove(chargeItem.getChargeId());
            } else {
                selectedIds.add(chargeItem.getChargeId());
            }
        }
        notifyItemRangeChanged(position, chargeItems.size() + 1);
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(selectedIds.size() == totalCount);
        }
    }

    /**
     * Flips a single item and refreshes only its row.
     */
    private void toggleItem(int position, ChargeItemData item) {
        if (selectedIds.contains(item.getChargeId())) {
            selectedIds.remove(item.getChargeId());
        } else {
            selectedIds.add(item.getChargeId());
        }
        notifyItemChanged(position);
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(selectedIds.size() == totalCount);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder's view type, which matches rows.get(position).type and so shows
        // which payload cast is valid.
        int type = holder.getItemViewType();
        if (type == TYPE_MONTH) {
            bindMonth(((MonthViewHolder) holder), position, ((MonthGroup) rows.get(position).payload));
        } else if (type == TYPE_DAY) {
            bindDay(((DayViewHolder) holder), position, ((DayGroup) rows.get(position).payload));
        } else {
            bindItem(((ItemViewHolder) holder), position, ((ChargeItemData) rows.get(position).payload));
        }
    }

    private void bindMonth(MonthViewHolder holder, int position, MonthGroup monthGroup) {
        // A null end date marks a calendar month, which is shown as a month label; custom periods
        // show their start and end dates.
        if (monthGroup.endDate == null) {
            holder.monthText.setText(monthLabelFormat.format(monthGroup.startDate));
        } else {
            holder.monthText.setText(String.format(Locale.getDefault(), "%s-%s",
                    dateFormat.format(monthGroup.startDate), dateFormat.format(monthGroup.endDate)));
        }
    }

    private void bindDay(DayViewHolder holder, int position, DayGroup dayGroup) {
        // The padding separates a day from the items above it, and it is dropped when the row just
        // above is the month header.
        boolean showPadding = true;
        if (position > 0) {
            int lastType = rows.get(position - 1).type;
            if (lastType == TYPE_MONTH) {
                showPadding = false;
            }
        }
        holder.dayPadding.setVisibility(showPadding ? View.VISIBLE : View.GONE);
        holder.dayText.setText(dayLabelFormat.format(dayGroup.date));
        // Shows expense minus income: 50 spent and 20 received gives 30.
        holder.dayMoney.setText(AppUtils.formatMoneyWithSeparator(dayGroup.expenseTotal - dayGroup.incomeTotal));
    }

    private void bindItem(ItemViewHolder holder, int position, ChargeItemData item) {
        boolean selected = selectedIds.contains(item.getChargeId());
        holder.checkIcon.setImageResource(selected ? R.drawable.ic_book_edit_sel : R.drawable.ic_book_edit_nol);
        // The last row never shows a divider, and this check also keeps position + 1 inside rows.
        boolean showDivider = position != rows.size() - 1;

        // the divider is shown only above a month or day header
        if (showDivider) {
            int nextType = rows.get(position + 1).type;
            if (nextType == TYPE_ITEM) {
                showDivider = false;
            }
        }
        holder.bottomDivider.setVisibility(showDivider ? View.VISIBLE : View.GONE);
        holder.typeIcon.setImageState(new JZImageView.ImageStateBuilder().name(item.getTypeIcon()).color(item.getTypeColor()).secondColor(item.getTypeColor()));
        holder.typeName.setText(item.getTypeName());
        // Expenses show as positive amounts and income as negative ones, matching the sign of the
        // day total.
        double money = item.getType() == 0 ? item.getMoney() : -item.getMoney();
        holder.money.setText(AppUtils.formatMoneyWithSeparator(money));
        boolean pictureNotEmpty = !TextUtils.isEmpty(item.getImageUrl());
        boolean memoNotEmpty = !TextUtils.isEmpty(item.getMemo());
        // The line between the picture mark and the memo appears only when both are present.
        if (pictureNotEmpty) {
            holder.markPicture.setVisibility(View.VISIBLE);
            holder.markPictureLine.setVisibility(memoNotEmpty ? View.VISIBLE : View.GONE);
        } else {
            holder.markPicture.setVisibility(View.GONE);
            holder.markPictureLine.setVisibility(View.GONE);
        }
        // With a picture but no memo, the memo view stays INVISIBLE so it keeps its space; with
        // neither, it is GONE.
        if (!memoNotEmpty) {
            holder.accountMemo.setVisibility(pictureNotEmpty ? View.INVISIBLE : View.GONE);
        } else {
            holder.accountMemo.setVisibility(View.VISIBLE);
            holder.accountMemo.setText(item.getMemo());
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.accountMemo.getLayoutParams();
            // The 8dp left margin applies only when the memo sits beside a picture mark.
            params.leftMargin = pictureNotEmpty ? AppUtils.dpToPx(context, 8.0F) : 0;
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

    private static class MonthViewHolder extends RecyclerView.ViewHolder {

        final TextView monthText;

        MonthViewHolder(View itemView) {
            super(itemView);
            monthText = (TextView) itemView.findViewById(R.id.month_text);
        }
    }

    private static class ItemViewHolder extends RecyclerView.ViewHolder {

        final JZImageView checkIcon;
        final JZImageView typeIcon;
        final TextView typeName;
        final TextView money;
        final View markPicture;
        final View markPictureLine;
        final TextView accountMemo;
        final View bottomDivider;

        ItemViewHolder(View itemView) {
            super(itemView);
            checkIcon = (JZImageView) itemView.findViewById(R.id.ic_check);
            typeIcon = (JZImageView) itemView.findViewById(R.id.type_icon);
            typeName = (TextView) itemView.findViewById(R.id.type_name);
            money = (TextView) itemView.findViewById(R.id.money);
            markPicture = itemView.findViewById(R.id.mark_picture);
            markPictureLine = itemView.findViewById(R.id.mark_picture_line);
            accountMemo = (TextView) itemView.findViewById(R.id.account_memo);
            bottomDivider = itemView.findViewById(R.id.bottom_div);
        }
    }

    private static class DayViewHolder extends RecyclerView.ViewHolder {

        final View dayPadding;
        final TextView dayText;
        final TextView dayMoney;

        DayViewHolder(View itemView) {
            super(itemView);
            dayPadding = itemView.findViewById(R.id.day_padding);
            dayText = (TextView) itemView.findViewById(R.id.day_text);
            dayMoney = (TextView) itemView.findViewById(R.id.day_money);
        }
    }

    /**
     * One list row. type is a TYPE_ constant, and payload is the MonthGroup, DayGroup or
     * ChargeItemData that matches it.
     */
    private static class Row {

        final int type;
        final Object payload;

        Row(int type, Object payload) {
            this.type = type;
            this.payload = payload;
        }
    }

    private static class DayGroup {

        final String dayKey;
        final Date date;
        final String monthKey;

        double incomeTotal;
        double expenseTotal;

        DayGroup(String dayKey, Date date, String monthKey) {
            this.dayKey = dayKey;
            this.date = date;
            this.monthKey = monthKey;
        }
    }

    /**
     * endDate is null for calendar months and set for custom periods, and bindMonth relies on that
     * difference.
     */
    private static class MonthGroup {

        final String monthKey;
        final Date startDate;
        final Date endDate;

        double incomeTotal;
        double expenseTotal;

        MonthGroup(String monthKey, Date startDate, Date endDate) {
            this.monthKey = monthKey;
            this.startDate = startDate;
            this.endDate = endDate;
        }
    }

    /**
     * Called after every selection change, with whether the selection size now equals the item
     * count.
     */
    public interface SelectionListener {
        void onSelectionChanged(boolean isSelectAll);
    }
}
