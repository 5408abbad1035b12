/*
 * Backs a list of RangeStats drawn as a vertical timeline: each row has a dot and connecting lines
 * in lineColor, a period label, the share as a percentage and the amount. The first row hides the
 * line above and the last row hides the lines below, so the timeline starts and ends at a dot.
 * setData hands the items to the SimpleListAdapter base and records periodType, which getView
 * passes to CurveDataBuilder.formatLabels.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.RangeStats;
import com.lormevio.accounting.ui.CircleDrawable;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.CurveDataBuilder;

import java.util.List;
import java.util.Locale;

public class CurveFormAdapter extends SimpleListAdapter<RangeStats> {
    private int lineColor;
    private int periodType;

    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
    }

    public int getLineColor() {
        return lineColor;
    }

    public CurveFormAdapter(Context context) {
        super(context);
    }

    /**
     * Passes append straight to addItems; periodType is stored afterwards, so it takes effect on the
     * next getView.
     */
    public void setData(List<RangeStats> items, boolean append, int periodType) {
        addItems(items, append);
        this.periodType = periodType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Colors are applied only when a row view is first inflated, so setLineColor must be
        // called before rows are created.
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.list_form_curve_item, parent, false);
            ImageView lineDot = ViewCache.findCachedView(convertView, R.id.line_dot);
            View lineAbove = ViewCache.findCachedView(convertView, R.id.line_above);
            View lineBelow = ViewCache.findCachedView(convertView, R.id.line_below);
            lineDot.setImageDrawable(new CircleDrawable(lineColor));
            lineAbove.setBackgroundColor(lineColor);
            lineBelow.setBackgroundColor(lineColor);
        }
        View lineAbove = ViewCache.findCachedView(convertView, R.id.line_above);
        View lineBelow = ViewCache.findCachedView(convertView, R.id.line_below);
        View lineBottom = ViewCache.findCachedView(convertView, R.id.line_bottom);
        TextView itemName = ViewCache.findCachedView(convertView, R.id.item_name);
        TextView itemMoney = ViewCache.findCachedView(convertView, R.id.item_money);
        TextView itemPercent = ViewCache.findCachedView(convertView, R.id.item_percent);

        lineAbove.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        boolean last = position == getCount() - 1;
        lineBelow.setVisibility(last ? View.GONE : View.VISIBLE);
        lineBottom.setVisibility(last ? View.GONE : View.VISIBLE);

        RangeStats rs = getItems().get(position);
        String[] labels = CurveDataBuilder.formatLabels(periodType, rs.getStartDate(), rs.getEndDate());
        // For periodType 0 the first label is parsed as an integer and given the day suffix.
        // Parsing drops leading zeros ("05" would show as 5日) and throws NumberFormatException on
        // non-numeric text.
        if (periodType == 0) {
            itemName.setText(Integer.valueOf(labels[0]) + "日");
        }
        else {
            itemName.setText(labels[0]);
        }

        // rate is a fraction; for example, 0.1234 prints as 12.34%.
        itemPercent.setText(String.format(Locale.getDefault(), "%.2f%%", rs.getRate() * 100f));
        itemMoney.setText(AppUtils.formatMoneyWithSeparator(rs.getAmount()));

        return convertView;
    }
}
