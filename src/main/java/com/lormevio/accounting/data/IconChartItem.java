/*
 * A mutable chart row whose icon comes from AppUtils.getTintedDrawable, using an icon name, a
 * resource flag and a color parsed from a hex string. The title doubles as the label through
 * getLabel and setLabel, and rows order by their stored value.
 */
package com.lormevio.accounting.data;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.AppUtils;

public class IconChartItem implements ChartItem, Comparable<ChartItem> {
    private String name;
    private double value;
    private float percent;

    private String title;
    private String iconName;
    private String colorHex;
    private boolean resourceIcon;

    private float extraRatio;

    /**
     * The no-argument form leaves every field null, 0 or false; getColor then falls back to black,
     * and getIcon gets a null icon name.
     */
    public IconChartItem() {
    }

    public IconChartItem(String name, double value, float percent, String title, String iconName, String colorHex, boolean resourceIcon) {
        this.name = name;
        this.value = value;
        this.percent = percent;
        this.title = title;
        this.iconName = iconName;
        this.colorHex = colorHex;
        this.resourceIcon = resourceIcon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    @Override
    public float getPercent() {
        return percent;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Drawable getIcon() {
        // The color is parsed on each call, so a changed colorHex shows up in the next icon.
        return AppUtils.getTintedDrawable(JZApp.getAppContext(), iconName, resourceIcon, getColor());
    }

    @Override
    public int getColor() {
        try {
            // A missing '#' is added first: "FF0000" becomes "#FF0000".
            return Color.parseColor(colorHex.startsWith("#") ? colorHex : "#" + colorHex);
        } catch (Exception ex) {
            // Any failure, whether an unparsable string or a null colorHex, falls back to black
            // instead of throwing.
            return Color.BLACK;
        }
    }

    @Override
    public int compareTo(ChartItem o) {
        // Delegates to compareByValue, which orders by raw value, ascending; percent plays no
        // part.
        return compareByValue((ChartItem) o);
    }

    public void setPercent(float percent) {
        this.percent = percent;
    }

    public String getLabel() {
        return title;
    }

    public void setLabel(String label) {
        this.title = label;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public String getColorHex() {
        return colorHex;
    }

    public void setColorHex(String colorHex) {
        this.colorHex = colorHex;
    }

    public boolean isResourceIcon() {
        return resourceIcon;
    }

    public void setResourceIcon(boolean resourceIcon) {
        this.resourceIcon = resourceIcon;
    }

    @Override
    public float getExtraRatio() {
        return extraRatio;
    }

    public void setExtraRatio(float extraRatio) {
        this.extraRatio = extraRatio;
    }

    public int compareByValue(ChartItem another) {
        // Double.compareTo gives 0 for equal values and puts NaN after every number.
        return Double.valueOf(value).compareTo(another.getValue());
    }
}
