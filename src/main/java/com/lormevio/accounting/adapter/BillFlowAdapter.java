/*
 * Turns a flat list of charge records into a grouped RecyclerView list of month header rows, day
 * header rows with net totals, and one row per record. replaceData sorts records into
 * insertion-ordered maps keyed by formatted day and by month, summing income and expense as it
 * goes. rebuildRows then flattens those maps into rows, hiding the days of any month not in
 * expandedMonths while month headers are shown. Each rebuild diffs the new rows against the
 * previous ones with DiffUtil, so rows should only change through it. Clicking a month header
 * toggles its expansion and rebuilds; clicking a record opens its detail screen.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.jz.ChargeDetailActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class BillFlowAdapter extends RecyclerView.Adapter {

    /**
     * These values double as the type stored in each ListRow, so getItemViewType reads them
     * straight from rows.
     */
    private final static int TYPE_MONTH = 0;
    private final static int TYPE_DAY = 1;
    private final static int TYPE_ITEM = 2;

    /**
     * Keyed by the first seven characters of the formatted day; LinkedHashMap keeps the order in
     * which months first appear in the input.
     */
    private LinkedHashMap<String, DaySummary> monthTotals = new LinkedHashMap<>();
    private LinkedHashMap<String, DaySummary> dayTotals = new LinkedHashMap<>();
    /**
     * Records per day in input order; the iteration order of this map decides the row order built
     * in rebuildRows.
     */
    private LinkedHashMap<String, List<ChargeItemData>> dayItems = new LinkedHashMap<>();
    /**
     * Month keys whose days are shown. clearData and replaceData leave it alone, so expansion
     * survives reloads until clearExpanded is called.
     */
    private Set<String> expandedMonths = new HashSet<>();
    /**
     * Flattened rows currently on screen; getItemCount, getItemViewType, binding and both click
     * handlers index it by adapter position.
     */
    private List<ListRow> rows = new ArrayList<>();
    private Context context;
    /**
     * Passed to the detail screen when a record is clicked.
     */
    private boolean editable;

    /**
     * When true, a month header is shown even if the data spans a single month.
     */
    private boolean alwaysShowMonths = false;

    public BillFlowAdapter(Context context) {
        this.context = context;
    }

    private SimpleDateFormat dayHeaderFormat = new SimpleDateFormat("MM月dd日 E", Locale.CHINA);

    /**
     * For month and day rows the payload is a DaySummary; for record rows it is the ChargeItemData
     * itself.
     */
    private static class ListRow {
        private final int type;
        private final Object payload;

        ListRow(int type, Object payload) {
            this.type = type;
            this.payload = payload;
        }
    }

    public void setData(List<ChargeItemData> data, boolean editable) {
        // Month headers appear only when the data spans more than one month, and no month is
        // auto-expanded.
        replaceData(data, editable, false, false);
    }

    /**
     * Redraws everything without a diff. expandedMonths and the editable and month flags are kept.
     */
    public void clearData() {
        monthTotals.clear();
        dayItems.clear();
        dayTotals.clear();
        rows.clear();
        notifyDataSetChanged();
    }

    public void clearExpanded() {
        // Nothing is rebuilt or notified here; the change shows on the next rebuild, such as the
        // next replaceData call.
        expandedMonths.clear();
    }

    public void replaceData(List<ChargeItemData> data, boolean editable,
                            boolean alwaysShowMonth, boolean expandFirst) {

        DateFormat ymd = DateUtils.getDayFormat();
        this.editable = editable;
        this.alwaysShowMonths = alwaysShowMonth;

        // Totals are rebuilt from scratch on each call, so re-sending the same data does not
        // double them.
        monthTotals.clear();
        dayTotals.clear();
        dayItems.clear();
        for (ChargeItemData itemData : data) {

            String day = ymd.format(itemData.getDate());
            // The month key is taken as a prefix of the day key, so every day key of a month
            // shares the same month key.
            String month = day.substring(0, 7);// "yyyy-MM"
            DaySummary monTotal = monthTotals.get(month);
            if (monTotal == null) {
                // The summary's date is that of the first record seen for the key.
                monTotal = new DaySummary(month, itemData.getDate());
                monthTotals.put(month, monTotal);
            }
            DaySummary dayTotal = dayTotals.get(day);
            if (dayTotal == null) {
                dayTotal = new DaySummary(day, itemData.getDate());
                dayTotals.put(day, dayTotal);
            }
            List<ChargeItemData> items = dayItems.get(day);
            if (items == null) {
                items = new ArrayList<>();
                dayItems.put(day, items);
            }

            // Type 0 adds to income and any other type adds to expense, e.g. records of 100 (type
            // 0) and 30 (type 1) on one day give income 100, expense 30, net 70.
            if (itemData.getType() == 0) {
                monTotal.income += itemData.getMoney();
                dayTotal.income += itemData.getMoney();
            } else {
                monTotal.expense += itemData.getMoney();
                dayTotal.expense += itemData.getMoney();
            }
            items.add(itemData);
        }

        if (expandFirst) {
            // Only expands when nothing is expanded yet, so a month the user opened is kept. A
            // non-empty monthTotals implies data is non-empty, so get(0) is in range.
            if (monthTotals.size() > 0 && expandedMonths.size() == 0) {
                expandedMonths.add(ymd.format(data.get(0).getDate()).substring(0, 7));
            }
        }

        rebuildRows();
    }

    private void rebuildRows() {
        // With one month and alwaysShowMonths false there are no headers, and every day is shown
        // regardless of expandedMonths.
        boolean isShowMonth = alwaysShowMonths || monthTotals.size() > 1;

        // The old rows are copied before clearing because the diff callback compares them with the
        // new rows.
        final List<ListRow> oldRows = new ArrayList<>(rows);
        rows.clear();
        // Holds months that already received a header during this pass; add returns false for
        // later days of the same month.
        Set<String> expandedMonthSet = new HashSet<>(isShowMonth ? monthTotals.size() : 0);
        for (Map.Entry<String, List<ChargeItemData>> entry : dayItems.entrySet()) {
            String day = entry.getKey();
            List<ChargeItemData> items = entry.getValue();
            // Headers follow the first-seen order of days, e.g. March expanded and April collapsed
            // yields March header, March day, its records, April header.
            String month = day.substring(0, 7);

            // one month header before the first day of each month
            if (isShowMonth && expandedMonthSet.add(month)) {
                rows.add(new ListRow(TYPE_MONTH, monthTotals.get(month)));
            }
            // days of collapsed months are hidden
            if (!isShowMonth || expandedMonths.contains(month)) {
                rows.add(new ListRow(TYPE_DAY, dayTotals.get(day)));
                for (ChargeItemData item : items) {
                    rows.add(new ListRow(TYPE_ITEM, item));
                }
            }
        }

        final DiffUtil.Callback callback = new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldRows.size();
            }

            @Override
            public int getNewListSize() {
                return rows.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                // Row identity: differing types never match, and month and day rows match when
                // their keys are equal.
                ListRow oldRow = oldRows.get(oldItemPosition);
                ListRow newRow = rows.get(newItemPosition);
                if (oldRow.type != newRow.type) {
                    return false;
                }
                if (oldRow.type != TYPE_ITEM) {
                    return ((DaySummary) oldRow.payload).key.equals(((DaySummary) newRow.payload).key);
                }

                // Any two record rows count as the same item, whichever records they hold.
                return true;
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                ListRow oldRow = oldRows.get(oldItemPosition);
                ListRow newRow = rows.get(newItemPosition);
                // Summary rows are equal only when both totals match; record rows never compare
                // equal, so they are always rebound after a rebuild.
                if (oldRow.type == newRow.type && oldRow.type != TYPE_ITEM) {
                    DaySummary oldSum = (DaySummary) oldRow.payload;
                    DaySummary newSum = (DaySummary) newRow.payload;
                    return oldSum.income == newSum.income && oldSum.expense == newSum.expense;
                }
                return false;
            }
        };

        // The diff runs on the calling thread and sends insert, remove, move and change
        // notifications to this adapter.
        DiffUtil.calculateDiff(callback).dispatchUpdatesTo(this);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than month or day falls through to the record layout below.
        switch (viewType) {
            case TYPE_MONTH: {
                final View view = LayoutInflater.from(context).inflate(
                        R.layout.list_form2_bill_flow_month, parent, false
                );
                final MonthViewHolder holder = new MonthViewHolder(view);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final int position = holder.getAdapterPosition();
                        // The adapter position is negative while the holder has no position in the
                        // current data, so such clicks are ignored.
                        if (position < 0 || position >= rows.size()) {
                            return;
                        }
                        DaySummary monthTotal = (DaySummary) rows.get(position).payload;
                        boolean isExpanded = true;
                        // remove returns true when the month was expanded, so one call both tests
                        // and collapses it.
                        if (expandedMonths.remove(monthTotal.key)) {
                            isExpanded = false;
                        } else {
                            expandedMonths.add(monthTotal.key);
                        }
                        // The arrow is rotated here because a month whose totals did not change is
                        // not rebound by the diff, so bindMonthHolder would not update it.
                        holder.toggle.animate().rotation(isExpanded ? 180 : 0).start();
                        rebuildRows();
                    }
                });
                return holder;
            }
            case TYPE_DAY: {
                final View view = LayoutInflater.from(context).inflate(
                        R.layout.list_form2_bill_flow_day, parent, false
                );
                return new DayViewHolder(view);
            }
        }
        final View view = LayoutInflater.from(context).inflate(
                R.layout.list_form2_bill_flow_item, parent, false
        );
        final ItemViewHolder holder = new ItemViewHolder(view);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int position = holder.getAdapterPosition();
                if (position < 0 || position >= rows.size()) {
                    return;
                }
                ChargeItemData itemData = (ChargeItemData) rows.get(position).payload;
                // Uses the editable flag from the last setData or replaceData call.
                context.startActivity(
                        ChargeDetailActivity.createIntent(context, itemData.getChargeId(), editable)
                );
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final int type = getItemViewType(position);
        if (type == TYPE_MONTH) {
            MonthViewHolder monthHolder = (MonthViewHolder) holder;
            DaySummary monthTotal = (DaySummary) rows.get(position).payload;
            bindMonthHolder(monthHolder, monthTotal);
        } else if (type == TYPE_DAY) {
            DayViewHolder dayHolder = (DayViewHolder) holder;
            DaySummary dayTotal = (DaySummary) rows.get(position).payload;
            bindDayHolder(dayHolder, dayTotal);
        } else {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            ChargeItemData itemData = (ChargeItemData) rows.get(position).payload;
            bindItemHolder(itemHolder, itemData);
        }


    }

    private void bindMonthHolder(MonthViewHolder holder, DaySummary total) {
        // Slices the month key assuming the year fills characters 0 to 3 and the month characters
        // 5 and 6.
        holder.month.setText(total.key.substring(5, 7) + "月");
        holder.year.setText(total.key.substring(0, 4) + "年");
        holder.totalIn.setText("流入：" + AppUtils.formatMoneyWithSeparator(total.income));
        holder.totalOut.setText("流出：" + AppUtils.formatMoneyWithSeparator(total.expense));
        // Net is income minus expense, e.g. 100 - 30 shows 70.
        holder.totalMoney.setText(AppUtils.formatMoneyWithSeparator(total.income - total.expense));

        holder.toggle.animate()
                .rotation(expandedMonths.contains(total.key) ? 180 : 0).start();
    }

    private void bindDayHolder(DayViewHolder holder, DaySummary total) {
        // Formats the date of the first record seen that day, which carries the same calendar day
        // as the key.
        holder.date.setText(dayHeaderFormat.format(total.date));
        holder.money.setText(AppUtils.formatMoneyWithSeparator(total.income - total.expense));
    }

    private void bindItemHolder(ItemViewHolder holder, ChargeItemData itemData) {
        holder.icon.setImageState(new JZImageView.ImageStateBuilder()
                .setImageName(itemData.getTypeIcon()).setColor(itemData.getTypeColor())
                .setBorderColor(itemData.getTypeColor()));
        holder.name.setText(itemData.getTypeName());
        // Expenses are shown negated, so an expense record of 30 shows -30.
        double money = itemData.getType() == 0 ? itemData.getMoney() : -itemData.getMoney();
        holder.money.setText(AppUtils.formatMoneyWithSeparator(money));


        boolean hasMarkPic = !TextUtils.isEmpty(itemData.getImageUrl());
        boolean hasMark = !TextUtils.isEmpty(itemData.getMemo());
        // The separator line appears only when both a picture and a memo are present.
        if (hasMarkPic) {
            holder.markPicture.setVisibility(View.VISIBLE);
            holder.markPictureLine.setVisibility(hasMark ? View.VISIBLE : View.GONE);
        } else {
            holder.markPicture.setVisibility(View.GONE);
            holder.markPictureLine.setVisibility(View.GONE);
        }
        if (!hasMark) {
            // With a picture but no memo the memo keeps its space as INVISIBLE; with neither it is
            // GONE.
            holder.memo.setVisibility(hasMarkPic ? View.INVISIBLE : View.GONE);
        } else {
            holder.memo.setVisibility(View.VISIBLE);
            holder.memo.setText(itemData.getMemo());
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) holder.memo.getLayoutParams();
            // The margin is set in both cases because holders are reused between records with and
            // without pictures.
            lp.leftMargin = hasMarkPic ? AppUtils.dpToPx(context, 8.0F) : 0;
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
        TextView month;
        TextView year;
        View toggle;
        TextView totalIn;
        TextView totalMoney;
        TextView totalOut;


        MonthViewHolder(View itemView) {
            super(itemView);
            month = (TextView) itemView.findViewById(R.id.month);
            year = (TextView) itemView.findViewById(R.id.year);
            toggle = itemView.findViewById(R.id.toggle);
            totalMoney = (TextView) itemView.findViewById(R.id.total_money);
            totalIn = (TextView) itemView.findViewById(R.id.total_in);
            totalOut = (TextView) itemView.findViewById(R.id.total_out);
        }
    }

    private static class DayViewHolder extends RecyclerView.ViewHolder {

        TextView date;
        TextView money;

        DayViewHolder(View itemView) {
            super(itemView);
            date = (TextView) itemView.findViewById(R.id.date);
            money = (TextView) itemView.findViewById(R.id.money);
        }
    }

    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        JZImageView icon;
        TextView name;
        TextView money;
        View markPicture;
        View markPictureLine;
        TextView memo;

        ItemViewHolder(View itemView) {
            super(itemView);
            icon = (JZImageView) itemView.findViewById(R.id.type_icon);
            name = (TextView) itemView.findViewById(R.id.type_name);
            money = (TextView) itemView.findViewById(R.id.money);
            markPicture = itemView.findViewById(R.id.mark_picture);
            markPictureLine = itemView.findViewById(R.id.mark_picture_line);
            memo = (TextView) itemView.findViewById(R.id.account_memo);
        }
    }

    /**
     * Used for both month and day totals; key is the month or day string it was grouped under.
     */
    private static class DaySummary {

        private String key;
        private Date date;
        private double income;
        private double expense;

        DaySummary(String key, Date date) {
            this.key = key;
            this.date = date;
        }
    }
}
