package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The account tree's ranks with the days of watering each one takes, as grid cells.
 */
public class TreeRankAdapter extends BaseAdapter {
    /**
     * Ranks run from lowest to highest. DAYS is indexed by the same position, so both arrays must
     * keep the same length and order.
     */
    static final String[] RANKS = {"种子", "树苗", "小树", "壮树", "大树", "银树", "金树", "钻石树", "皇冠树"};
    /**
     * Each range starts one day after the previous one ends; the last rank has no upper bound.
     */
    private static final String[] DAYS = {"0-7天", "8-30天", "31-50天", "51-100天", "101-180天", "181-300天",
            "301-450天", "451-599天", "600天以上"};
    private final Context context;

    public TreeRankAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return RANKS.length;
    }

    @Override
    public Object getItem(int position) {
        return RANKS[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView cell = (TextView) convertView;
        if (cell == null) {
            cell = new TextView(context);
            cell.setGravity(Gravity.CENTER);
            int pad = (int) (6 * context.getResources().getDisplayMetrics().density);
            cell.setPadding(pad, pad, pad, pad);
            cell.setTextColor(0xff666666);
        }
        // The rank name sits over its day range on a second line.
        cell.setText(RANKS[position] + "\n" + DAYS[position]);
        return cell;
    }
}
