/*
 * Shows one row per chart category with its icon, title and amounts, in one of three display modes
 * switched by the mode setters. Normal mode shows the share as a percentage plus the amount,
 * selected mode shows only the amount, and detail mode shows value, discount and net amount. Both
 * non-detail modes show a right arrow. Detail mode also uses a smaller icon and text size, which
 * each recycled row tracks through a view tag so that sizes are reset only when its size group
 * changes.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.CategoryStats;
import com.lormevio.accounting.data.ChartItem;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class FundStatisticsAdapter extends SimpleListAdapter<ChartItem> {

    /**
     * One decimal digit for percentages; DecimalFormat rounds half-even by default.
     */
    private NumberFormat formatter = new DecimalFormat("0.0");
    private static final int MODE_NORMAL = 0;
    private static final int MODE_SELECTED = 1;
    private static final int MODE_DETAIL = 2;
    /**
     * Holds one of the MODE_ constants and starts at MODE_NORMAL.
     */
    private int mode = 0;
    private int iconSizeNormal;
    private int iconSizeSmall;
    private int textSizeNormal;
    private int textSizeSmall;

    public FundStatisticsAdapter(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        // Converts dp to pixels with rounding: at density 1.5, 25 dp gives 37.5 + 0.5, so 38 px,
        // and 20 dp gives 30 px.
        iconSizeNormal = (int) (25 * density + 0.5f);
        iconSizeSmall = (int) (20 * density + 0.5f);
        // These are pixel sizes, later applied with COMPLEX_UNIT_PX so they are not scaled twice.
        textSizeNormal = context.getResources().getDimensionPixelSize(R.dimen.secondary_title_size);
        textSizeSmall = context.getResources().getDimensionPixelSize(R.dimen.third_memo_size);
    }

    /**
     * Each mode setter refreshes the list only when the mode really changes.
     */
    public void setSelectedMode(){
        if (mode != MODE_SELECTED){
            mode = MODE_SELECTED;
            notifyDataSetChanged();
        }
    }

    public void setDetailMode(){
        if (mode != MODE_DETAIL){
            mode = MODE_DETAIL;
            notifyDataSetChanged();
        }
    }

    public void setNormalMode(){
        if (mode != MODE_NORMAL){
            mode = MODE_NORMAL;
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = getInflater().inflate(R.layout.list_fund_statistics_item, parent, false);
        } else {
            view = convertView;
        }

        JZImageView icon = (JZImageView) ViewCache.findCachedView(view, R.id.type_icon);
        TextView typeName = (TextView) ViewCache.findCachedView(view, R.id.type_name);
        TextView field1 = (TextView) ViewCache.findCachedView(view, R.id.field1);
        TextView field2 = (TextView) ViewCache.findCachedView(view, R.id.field2);
        TextView field3 = (TextView) ViewCache.findCachedView(view, R.id.field3);
        LinearLayout field3Container = (LinearLayout) ViewCache.findCachedView(view, R.id.field3_container);
        View arrowRight = ViewCache.findCachedView(view, R.id.arrow_right);
        ChartItem item = getItems().get(position);
        icon.setImageDrawable(item.getIcon());
        icon.setImageState(new JZImageView.ImageStateBuilder()
                .setBaseColor(item.getColor())
                .setSelectedColor(item.getColor()));
        icon.refresh();
        typeName.setText(item.getTitle());
        // Selected mode hides both side fields and shows only the amount.
        if (mode == MODE_SELECTED) {
            field3Container.setGravity(Gravity.RIGHT);
            field1.setVisibility(View.GONE);
            field2.setVisibility(View.GONE);
            arrowRight.setVisibility(View.VISIBLE);
            field3.setText(AppUtils.formatMoneyWithSeparator(item.getValue()));
        } else if (mode == MODE_NORMAL) {
            field3Container.setGravity(Gravity.RIGHT);
            field1.setVisibility(View.VISIBLE);
            field2.setVisibility(View.GONE);
            arrowRight.setVisibility(View.VISIBLE);
            // getPercent is a fraction: 0.1234 shows as "12.3%".
            field1.setText(formatter.format(item.getPercent() * 100) + "%");
            field3.setText(AppUtils.formatMoneyWithSeparator(item.getValue()));
        } else if (mode == MODE_DETAIL) {
            field1.setVisibility(View.VISIBLE);
            field2.setVisibility(View.VISIBLE);
            arrowRight.setVisibility(View.GONE);
            field3Container.setGravity(Gravity.CENTER);
            // Detail mode needs every item to be a CategoryStats.CategoryItem, or this cast throws
            // ClassCastException.
            CategoryStats.CategoryItem cateItem = (CategoryStats.CategoryItem) item;
            field1.setText(AppUtils.formatMoneyWithSeparator(cateItem.value));
            field2.setText(AppUtils.formatMoneyWithSeparator(cateItem.discount));
            // The net amount is value minus discount, e.g. 100 and 20 show as a signed 80.
            field3.setText(AppUtils.formatMoneyWithSeparatorAndSign(cateItem.value - cateItem.discount, true, false));
        }

        // arrowRight's tag records which size set a row last got, MODE_DETAIL or MODE_NORMAL, and
        // is null on a new row. Sizes are changed only when that set differs from the current
        // mode's. Selected mode shares the normal tag because it uses the normal sizes.
        if (mode == MODE_DETAIL && (arrowRight.getTag() == null || (Integer) arrowRight.getTag() != MODE_DETAIL)) {
            ViewGroup.LayoutParams params = icon.getLayoutParams();
            params.width = iconSizeSmall;
            params.height = iconSizeSmall;
            icon.setLayoutParams(params);
            typeName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeSmall);
            field1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeSmall);
            field2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeSmall);
            field3.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeSmall);
            arrowRight.setTag(MODE_DETAIL);
        } else if (mode != MODE_DETAIL && (arrowRight.getTag() == null || (Integer) arrowRight.getTag() != MODE_NORMAL)) {
            ViewGroup.LayoutParams params = icon.getLayoutParams();
            params.width = iconSizeNormal;
            params.height = iconSizeNormal;
            icon.setLayoutParams(params);
            typeName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeNormal);
            field1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeNormal);
            field2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeNormal);
            field3.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeNormal);
            arrowRight.setTag(MODE_NORMAL);
        }
        return view;
    }

}
