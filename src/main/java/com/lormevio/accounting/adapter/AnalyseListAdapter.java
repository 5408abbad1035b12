/*
 * Shows charge records grouped by day in a RecyclerView, with an optional tap-to-select mode.
 * setItems flattens the records into one mixed list where each run of records with the same date
 * is preceded by a DayGroup header holding that day's signed total. getItemViewType maps headers
 * to view type 0 and records to type 1, and onBindViewHolder casts by that type. Selection is kept
 * as a set of charge ids rather than positions, so it survives reloads. Every change to it,
 * whether by tap, clearSelection or setItems, runs the change listener so the host can read
 * getSelectedIds.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class AnalyseListAdapter extends RecyclerView.Adapter {

    /**
     * When false, charge rows get no click listener and the check mark is hidden.
     */
    private final boolean selectable;
    /**
     * Mixed list of DayGroup headers and ChargeItemData rows, rebuilt as a whole by setItems.
     */
    private List<Object> items = new ArrayList<>(0);
    /**
     * Charge ids of selected rows; setItems replaces the whole set, while taps change it in place.
     */
    private Set<String> selectedIds = new HashSet<>();
    /**
     * Header date shown as month-day plus short weekday name in the device locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd EE", Locale.getDefault());
    private final Context context;
    /**
     * May be null; run after the selection or the list contents change.
     */
    private Runnable changeListener;

    public AnalyseListAdapter(Context context, boolean selectable, Runnable changeListener) {
        this.context = context;
        this.selectable = selectable;
        this.changeListener = changeListener;
    }

    /**
     * Read-only view over the current set, so later taps show through it; setItems swaps in a new
     * set that this view does not follow.
     */
    public Set<String> getSelectedIds() {
        return Collections.unmodifiableSet(selectedIds);
    }

    /**
     * Does nothing, not even the listener call, when nothing is selected.
     */
    public void clearSelection() {
        if (selectedIds.size() > 0) {
            selectedIds.clear();
            notifyDataSetChanged();
            if (changeListener != null) {
                changeListener.run();
            }
        }
    }

    /**
     * Records must arrive with equal dates adjacent, because a new header starts whenever a date
     * differs from the previous record's; dates A, A, B, A give three headers. Dates are compared
     * by exact millisecond value. Type 1 amounts count as negative in the day total, so a type 1
     * record of 30 and another record of 100 on one day give a header total of 70. Selected ids
     * that are absent from the new records are dropped.
     */
    public void setItems(List<ChargeItemData> items) {
        // 按日期分组，每组前插入一个当日汇总项
        List<Object> newItems = new ArrayList<>(items.size() + 31);
        Set<String> newSelectedIds = new HashSet<>();
        DayGroup dayGroup = null;
        for (ChargeItemData data : items) {
            if (dayGroup == null || data.getDate().getTime() != dayGroup.date.getTime()) {
                dayGroup = new DayGroup();
                dayGroup.date = data.getDate();
                newItems.add(dayGroup);
            }
            double money = (data.getType() == 1) ? -data.getMoney() : data.getMoney();
            dayGroup.total = dayGroup.total + money;
            newItems.add(data);
            if (selectedIds.contains(data.getChargeId())) {
                newSelectedIds.add(data.getChargeId());
            }
        }
        selectedIds = newSelectedIds;
        this.items = newItems;
        notifyDataSetChanged();
        if (changeListener != null) {
            changeListener.run();
        }
    }

    /**
     * 0 for a day header and 1 for a charge row; onCreateViewHolder and onBindViewHolder rely on
     * these values.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        if (item instanceof ChargeItemData) {
            return 1;
        }
        return 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, final int viewType) {
        if (viewType == 0) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.list_analyse_list_day, parent, false);
            return new DayViewHolder(itemView);
        } else {
            // The click listener is attached once per holder and looks up its row on each tap, so
            // it stays correct after the holder is rebound to other rows.
            final ChargeViewHolder holder = new ChargeViewHolder(LayoutInflater.from(context).inflate(R.layout.list_analyse_list_charge, parent, false));
            if (selectable) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition returns -1 while the row has no settled position, for
                        // example during a refresh, hence the range check.
                        int index = holder.getAdapterPosition();
                        if (index >= 0 && index < items.size()) {
                            if (!(items.get(index) instanceof ChargeItemData)) {
                                Log.e("---", "type chaos");
                                return;
                            }
                            ChargeItemData item = (ChargeItemData) items.get(index);
                            if (selectedIds.contains(item.getChargeId())) {
                                selectedIds.remove(item.getChargeId());
                            } else {
                                selectedIds.add(item.getChargeId());
                            }
                            // Only the tapped row is rebound, which redraws its check mark.
                            notifyItemChanged(index);
                            if (changeListener != null) {
                                changeListener.run();
                            }
                        }
                    }
                });
            }
            return holder;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == 0) {
            bindDayHolder((DayViewHolder) holder, (DayGroup) items.get(position));
        } else {
            bindChargeHolder((ChargeViewHolder) holder, (ChargeItemData) items.get(position));
        }
    }

    private void bindDayHolder(DayViewHolder dayHolder, DayGroup dayGroup) {
        dayHolder.dateView.setText(dateFormat.format(dayGroup.date));
        dayHolder.dayTotalView.setText(AppUtils.formatMoneyWithSeparator(dayGroup.total));
    }

    private void bindChargeHolder(ChargeViewHolder holder, ChargeItemData data) {
        holder.typeIcon.setImageState(new JZImageView.ImageStateBuilder()
                .icon(data.getTypeIcon())
                .iconColor(data.getTypeColor())
                .borderColor(data.getTypeColor()));
        holder.typeName.setText(data.getTypeName());
        // The shown amount is positive for type 0 and negative for any other type.
        double money = data.getType() == 0 ? data.getMoney() : -data.getMoney();
        holder.moneyView.setText(AppUtils.formatMoneyWithSeparator(money));
        boolean hasImg = !TextUtils.isEmpty(data.getImageUrl());
        boolean hasMemo = !TextUtils.isEmpty(data.getMemo());
        // The divider after the picture mark shows only when a memo follows it.
        if (hasImg) {
            holder.markPicture.setVisibility(View.VISIBLE);
            holder.markPictureLine.setVisibility(hasMemo ? View.VISIBLE : View.GONE);
        } else {
            holder.markPicture.setVisibility(View.GONE);
            holder.markPictureLine.setVisibility(View.GONE);
        }
        if (!hasMemo) {//无备注
            // With a picture but no memo, the memo view is INVISIBLE and keeps its space; with
            // neither, it is GONE.
            holder.accountMemo.setVisibility(hasImg ? View.INVISIBLE : View.GONE);
        } else {
            holder.accountMemo.setVisibility(View.VISIBLE);
            holder.accountMemo.setText(data.getMemo());
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.accountMemo.getLayoutParams();
            // Adds an 8 dp gap after the picture mark; there is no gap when the memo stands alone.
            layoutParams.leftMargin = hasImg ? AppUtils.dpToPx(context, 8) : 0;
        }
        if (!selectable) {
            holder.checkView.setVisibility(View.GONE);
        } else {
            holder.checkView.setVisibility(View.VISIBLE);
            // Selected rows get a filled oval with a check icon; other rows get an outlined oval,
            // and resource 0 clears the icon.
            if (selectedIds.contains(data.getChargeId())) {
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setShape(GradientDrawable.OVAL);
                gradientDrawable.setColor(context.getResources().getColor(R.color.skin_color_text_third));
                holder.checkView.setBackgroundDrawable(gradientDrawable);
                holder.checkView.setImageResource(R.drawable.ic_ok);
            } else {
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setShape(GradientDrawable.OVAL);
                gradientDrawable.setStroke(1, context.getResources().getColor(R.color.skin_color_text_second));
                holder.checkView.setBackgroundDrawable(gradientDrawable);
                holder.checkView.setImageResource(0);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private static class DayViewHolder extends RecyclerView.ViewHolder {
        TextView dateView;
        TextView dayTotalView;

        DayViewHolder(View itemView) {
            super(itemView);
            dateView = (TextView) itemView.findViewById(R.id.charge_date);
            dayTotalView = (TextView) itemView.findViewById(R.id.charge_day_total);
        }
    }

    private static class ChargeViewHolder extends RecyclerView.ViewHolder {
        TextView typeName;
        JZImageView typeIcon;
        TextView moneyView;
        ImageView checkView;
        View markPicture, markPictureLine;
        TextView accountMemo;

        ChargeViewHolder(View itemView) {
            super(itemView);
            checkView = (ImageView) itemView.findViewById(R.id.charge_check);
            typeIcon = (JZImageView) itemView.findViewById(R.id.type_icon);
            typeName = (TextView) itemView.findViewById(R.id.type_name);
            moneyView = (TextView) itemView.findViewById(R.id.money);
            markPicture = itemView.findViewById(R.id.mark_picture);
            markPictureLine = itemView.findViewById(R.id.mark_picture_line);
            accountMemo = (TextView) itemView.findViewById(R.id.account_memo);
        }
    }

    /**
     * Header entry holding the records' shared date and the sum of their signed amounts.
     */
    private static class DayGroup {
        private Date date;
        private double total;
    }
}
