/*
 * Backs a list of ChartItem rows, each showing the title with its percentage, the value as grouped
 * money, and a colored bar sized by the item's extra ratio. Rows reuse convertView and are fully
 * rebound on each getView.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChartItem;
import com.lormevio.accounting.ui.FormColorPercentColumn;
import com.lormevio.accounting.util.AppUtils;

import java.util.Locale;

public class LineFormAdapter extends SimpleListAdapter<ChartItem> {

    public LineFormAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.list_form_line, parent, false);
        }
        TextView name = ViewCache.findCachedView(convertView, R.id.name_and_percent);
        TextView money = ViewCache.findCachedView(convertView, R.id.total_money);
        FormColorPercentColumn colorPercent = ViewCache.findCachedView(convertView, R.id.color_percent);
        ChartItem item = getItems().get(position);
        // getPercent is a fraction; 0.256 shows as the title, two spaces, then 25.6%.
        name.setText(String.format(Locale.getDefault(), "%s  %.1f%%", item.getTitle(), item.getPercent() * 100));
        money.setText(AppUtils.formatMoneyWithSeparator(item.getValue()));
        colorPercent.setColor(item.getColor());
        colorPercent.setPercent(item.getExtraRatio());
        return convertView;
    }
}
