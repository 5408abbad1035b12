/*
 * Chart row contract: value, percent, title, icon, color, extra ratio, and ordering against other
 * rows.
 */
package com.lormevio.accounting.data;

import android.graphics.drawable.Drawable;

public interface ChartItem extends Comparable<ChartItem> {
    double getValue();
    float getPercent();

    String getTitle();
    Drawable getIcon();
    int getColor();
    float getExtraRatio();
}
