/*
 * Shows a timeline of date ranges below a header view supplied by the caller, with up to three
 * amount columns on each row. Position 0 is the header and position n shows items[n-1]. setItems
 * replaces the ranges and dateType, which chooses the date label format. setCurveItems decides
 * which of net assets, assets and liabilities appear, and it must be called before any range row
 * is bound.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.DateRange;
import com.lormevio.accounting.ui.FundCurveView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger2;
import com.g.a.SkinManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FundAnalyseAdapter extends RecyclerView.Adapter {

    Logger2 logger = new Logger2();
    private Context context;
    private View headerView;
    private List<DateRange> items = new ArrayList<>();
    /**
     * One format per dateType value from 1 to 4, used in onBindViewHolder.
     */
    private SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
    private SimpleDateFormat monthDayFormat = new SimpleDateFormat("MM.dd", Locale.getDefault());
    private SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy.MM", Locale.getDefault());
    private SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy年", Locale.getDefault());
    /**
     * Chooses the date label: 1 a single day, 2 start ~ end, 3 a month, 4 a year; any other value
     * leaves the label null.
     */
    private int dateType;

    private static final int TYPE_HEADER = 0, TYPE_ITEM = 1;
    /**
     * Series definitions; the visible ones decide which amount columns are filled.
     */
    private List<FundCurveView.CurveItem> curveItems;

    public FundAnalyseAdapter(Context context, View headerView) {
        this.context = context;
        this.headerView = headerView;
    }

    /**
     * Rebinds the range rows and leaves the header alone.
     */
    public void setCurveItems(List<FundCurveView.CurveItem> curveItems) {
        this.curveItems = curveItems;
        if (getItemCount() > 1)
            notifyItemRangeChanged(1, getItemCount());
    }


    /**
     * Net assets are amount minus balance, assets are the amount and liabilities are the balance.
     * Example: amount 500 and balance 200 give 300 for net assets. An unknown type name is logged
     * and gives 0.
     */
    private double getAmountByType(DateRange range, FundCurveView.CurveItem item) {
        if ("净资产".equals(item.typeName))
            return range.getAmount() - range.getBalance();
        else if ("资产".equals(item.typeName))
            return range.getAmount();
        else if ("负债".equals(item.typeName))
            return range.getBalance();
        else
            logger.logError("unknown type name->" + item.typeName);
        return 0;
    }

    /**
     * The old list is copied before clearing so that DiffUtil can compare the two. The callback
     * matches the header only with the header and treats any two range rows as the same item with
     * changed contents. So the header is never rebound, every range row is redrawn, and a change
     * in length becomes inserts or removals. Example: 3 ranges replaced by 5 compare list sizes 4
     * and 6.
     */
    public void setItems(List<DateRange> dateRanges, int dateType) {
        final List<DateRange> oldItems = new ArrayList<>(this.items);
        this.dateType = dateType;
        items.clear();
        items.addAll(dateRanges);
        DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                // The +1 counts the header row on each side.
                return oldItems.size() + 1;
            }

            @Override
            public int getNewListSize() {
                return items.size() + 1;
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                return oldItemPosition == 0 && newItemPosition == 0 || oldItemPosition != 0 && newItemPosition != 0;
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                return oldItemPosition == 0 && newItemPosition == 0;
            }
        }).dispatchUpdatesTo(this);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The header holder wraps the single view passed in by the caller, so the header can only
        // be at position 0.
        if (viewType == TYPE_HEADER) {
            return new RecyclerView.ViewHolder(headerView) {
            };
        }
        View itemView = LayoutInflater.from(context).inflate(R.layout.list_fund_analyse_item, parent, false);
        ChargeViewHolder holder = new ChargeViewHolder(itemView);

        // Each row gets its own oval dot, tinted with the skin's secondary text colour.
        GradientDrawable headerIndicate = new GradientDrawable();
        headerIndicate.setShape(GradientDrawable.OVAL);
        headerIndicate.setColor(SkinManager.getInstance().getResources().getColor("skin_color_text_second"));
        holder.dot.setBackgroundDrawable(headerIndicate);

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (holder.getItemViewType() == TYPE_HEADER) {
            return;
        }

        ChargeViewHolder chargeViewHolder = (ChargeViewHolder) holder;
        // The line above the first range and the line below the last are hidden, so the timeline
        // has open ends.
        chargeViewHolder.line1.setVisibility(position == 1 ? View.GONE : View.VISIBLE);
        chargeViewHolder.line2.setVisibility(position == getItemCount() - 1 ? View.GONE : View.VISIBLE);
        DateRange range = items.get(position - 1);
        String dateDesc = null;
        switch (dateType) {
            case 1:
                dateDesc = fullDateFormat.format(range.getStartDate());
                break;
            case 2:
                dateDesc = monthDayFormat.format(range.getStartDate()) + " ~ " + monthDayFormat.format(range.getEndDate());
                break;
            case 3:
                dateDesc = monthFormat.format(range.getStartDate());
                break;
            case 4:
                dateDesc = yearFormat.format(range.getStartDate());
                break;
        }
        chargeViewHolder.dateDescView.setText(dateDesc);

        TextView[] tvs = new TextView[]{
                chargeViewHolder.chargeVal1View,
                chargeViewHolder.chargeVal2View,
                chargeViewHolder.chargeVal3View
        };

        // Visible curve items fill the columns from right to left, and unused columns on the left
        // become INVISIBLE so they still take up space. Example: with three curve items where only
        // the first and last are visible, the last goes to val3, the first to val2 and val1 is
        // hidden. More than three visible items would index below zero.
        int offset = tvs.length - 1;
        for (int i = curveItems.size() - 1; i >= 0; i--) {
            FundCurveView.CurveItem item = curveItems.get(i);

            if (item.isVisible()) {
                tvs[offset].setVisibility(View.VISIBLE);
                tvs[offset].setText(AppUtils.formatMoneyWithSeparator(getAmountByType(range, item)));
                offset--;
            }

        }

        for (int i = 0; i <= offset; i++) {
            tvs[i].setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public int getItemCount() {
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        }
        return TYPE_ITEM;
    }

    private static class ChargeViewHolder extends RecyclerView.ViewHolder {
        private View line1;
        private View line2;
        private View dot;
        private TextView dateDescView;
        private TextView chargeVal1View;
        private TextView chargeVal2View;
        private TextView chargeVal3View;

        ChargeViewHolder(View itemView) {
            super(itemView);
            line1 = itemView.findViewById(R.id.line1);
            line2 = itemView.findViewById(R.id.line2);
            dot = itemView.findViewById(R.id.dot);
            dateDescView = (TextView) itemView.findViewById(R.id.charge_date_desc);
            chargeVal1View = (TextView) itemView.findViewById(R.id.charge_val1);
            chargeVal2View = (TextView) itemView.findViewById(R.id.charge_val2);
            chargeVal3View = (TextView) itemView.findViewById(R.id.charge_val3);
        }
    }

}
