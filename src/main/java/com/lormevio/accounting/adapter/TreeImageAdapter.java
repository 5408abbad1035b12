package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.ui.LetterDrawable;

/**
 * The account tree's look at each rank: its picture (drawables tree_rank_1 to tree_rank_9, or
 * the rank's first letter when missing) above the rank's name.
 */
public class TreeImageAdapter extends BaseAdapter {
    private final Context context;

    public TreeImageAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // Sized from TreeRankAdapter.RANKS, so both grids show the same ranks in the same order.
        return TreeRankAdapter.RANKS.length;
    }

    @Override
    public Object getItem(int position) {
        return TreeRankAdapter.RANKS[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        float density = context.getResources().getDisplayMetrics().density;
        // A recycled view is always a cell built below: child 0 is the picture, child 1 is the
        // name.
        LinearLayout cell = (LinearLayout) convertView;
        if (cell == null) {
            cell = new LinearLayout(context);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            // A 56 dp square picture, e.g. 168 px at density 3.0.
            int size = (int) (56 * density);
            cell.addView(new ImageView(context), new LinearLayout.LayoutParams(size, size));
            TextView name = new TextView(context);
            name.setGravity(Gravity.CENTER);
            name.setTextColor(0xff666666);
            cell.addView(name);
        }
        String rank = TreeRankAdapter.RANKS[position];
        ImageView picture = (ImageView) cell.getChildAt(0);
        // Position 0 maps to tree_rank_1 and position 8 to tree_rank_9; a missing drawable gives
        // 0.
        int image = context.getResources().getIdentifier("tree_rank_" + (position + 1), "drawable",
                context.getPackageName());
        if (image != 0) {
            picture.setImageResource(image);
        } else {
            // The fallback letter picture also replaces any image left on a recycled cell.
            picture.setImageDrawable(new LetterDrawable(rank, 0xff4caf50));
        }
        ((TextView) cell.getChildAt(1)).setText(rank);
        return cell;
    }
}
