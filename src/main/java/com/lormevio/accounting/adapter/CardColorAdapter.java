package com.lormevio.accounting.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * Grid of round color swatches read from an int array resource; the selected one has a ring.
 */
public class CardColorAdapter extends BaseAdapter {
    private final Context context;
    private final int[] colors;
    /**
     * Starts at 0. It must stay a valid index into colors when colors is non-empty, since
     * getSelectedColor reads it directly.
     */
    private int selectedIndex;

    public CardColorAdapter(Context context, int colorArrayRes) {
        this.context = context;
        this.colors = context.getResources().getIntArray(colorArrayRes);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        notifyDataSetChanged();
    }

    public int getSelectedColor() {
        // An empty color array yields 0 instead of an out-of-bounds read.
        return colors.length == 0 ? 0 : colors[selectedIndex];
    }

    /**
     * Selects the swatch of the given color (alpha ignored); a color not in the grid selects
     * the first swatch.
     */
    public void selectColor(int color) {
        for (int i = 0; i < colors.length; i++) {
            // Forcing full alpha on both sides makes colors that differ only in alpha match, e.g.
            // 0x80ff0000 equals 0xffff0000.
            if ((colors[i] | 0xff000000) == (color | 0xff000000)) {
                setSelectedIndex(i);
                return;
            }
        }
        // With an empty array this still sets index 0; getSelectedColor guards that case.
        setSelectedIndex(0);
    }

    @Override
    public int getCount() {
        return colors.length;
    }

    @Override
    public Object getItem(int position) {
        return colors[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are always ImageViews made below, so the cast holds.
        ImageView swatch = (ImageView) convertView;
        float density = context.getResources().getDisplayMetrics().density;
        if (swatch == null) {
            swatch = new ImageView(context);
            // A 36 dp square swatch; at density 2.0 that is 72 px.
            int size = (int) (36 * density);
            swatch.setLayoutParams(new AbsListView.LayoutParams(size, size));
        }
        // A new drawable on every bind, so a recycled swatch never keeps an old selection ring.
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(colors[position]);
        if (position == selectedIndex) {
            // A 3 dp light grey ring marks only the selected swatch.
            circle.setStroke((int) (3 * density), 0xffdddddd);
        }
        swatch.setImageDrawable(circle);
        return swatch;
    }
}
