/*
 * A mutable chart row drawn as a letter icon from its title, in a color parsed from a hex string.
 * Rows order by their stored value; percent and extra ratio are plain fields with setters.
 */
package com.lormevio.accounting.data;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.lormevio.accounting.ui.LetterDrawable;

public class TextChartItem implements ChartItem, Comparable<ChartItem> {
    private String name;
    private double value;
    private float percent;
    private String title;
    private String colorHex;
    private float extraRatio;

    /**
     * With no arguments, title and colorHex stay null, so the icon gets a null title and the color
     * falls back to black.
     */
    public TextChartItem() {
    }

    public TextChartItem(String name, double value, float percent, String title, String colorHex) {
        this.name = name;
        this.value = value;
        this.percent = percent;
        this.title = title;
        this.colorHex = colorHex;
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
        return new LetterDrawable(title, getColor());
    }

    @Override
    public int getColor() {
        try {
            // A leading '#' is added when absent, so "00AA00" becomes "#00AA00"; any parse error
            // or a null colorHex returns black.
            return Color.parseColor(colorHex.startsWith("#") ? colorHex : "#" + colorHex);
        } catch (Exception ex) {
            return Color.BLACK;
        }
    }

    @Override
    public int compareTo(@NonNull ChartItem o) {
        return compareByValue((ChartItem) o);
    }

    public void setPercent(float percent) {
        this.percent = percent;
    }

    /**
     * getLabel returns title; setTitle is its write side, since there is no setLabel.
     */
    public String getLabel() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getColorHex() {
        return colorHex;
    }

    public void setColorHex(String colorHex) {
        this.colorHex = colorHex;
    }

    @Override
    public float getExtraRatio() {
        return extraRatio;
    }

    public void setExtraRatio(float extraRatio) {
        this.extraRatio = extraRatio;
    }

    public int compareByValue(@NonNull ChartItem another) {
        // Compares the raw value, so rows sort ascending, with NaN placed after all numbers.
        return Double.valueOf(value).compareTo(another.getValue());
    }
}
