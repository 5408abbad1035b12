/*
 * A mutable chart row that draws its icon in one of two ways, chosen by the constructor. One way
 * is a tinted drawable from AppUtils, with an index and a value given directly. The other is a
 * letter drawable built from the title, with the value worked out as amount less discount. Rows
 * order by their stored value, and percent and extra ratio are set after construction.
 */
package com.lormevio.accounting.data;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.LetterDrawable;
import com.lormevio.accounting.util.AppUtils;

public class ChartEntry implements ChartItem {
    private String name;
    private String title;
    private double value;
    private int index;
    private double amount;
    private double discount;
    private float percent;

    private String colorHex;
    private int color;
    private boolean resourceIcon;
    private float extraRatio;
    /**
     * Only the letter-icon constructor sets highlighted, and in this class only isHighlighted
     * reads it.
     */
    private boolean highlighted;

    /**
     * Resource-icon form: value is taken as given, and amount and discount stay 0.
     */
    public ChartEntry(int index, String title, double value, String colorHex, int color) {
        this.index = index;
        this.title = title;
        this.value = value;
        this.colorHex = colorHex;
        this.color = color;
        this.resourceIcon = true;
    }

    /**
     * Letter-icon form: value is computed once here, so amount 80 with discount 5 gives 75. Later
     * setAmount or setDiscount calls leave value unchanged; to change it, call setValue.
     */
    public ChartEntry(String name, String title, double amount, double discount, int color, boolean highlighted) {
        this.name = name;
        this.title = title;
        this.amount = amount;
        this.discount = discount;
        this.value = amount - discount;
        this.color = color;
        this.resourceIcon = false;
        this.highlighted = highlighted;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    @Override
    public float getPercent() {
        return percent;
    }

    @Override
    public Drawable getIcon() {
        // colorHex and color go to AppUtils.getTintedDrawable with the flag true; the other branch
        // draws the title's letter in color.
        if (resourceIcon) {
            return AppUtils.getTintedDrawable(JZApp.getAppContext(), colorHex, true, color);
        } else {
            return new LetterDrawable(title, color);
        }
    }

    @Override
    public int getColor() {
        return color;
    }

    /**
     * Delegates to compareByValue, so rows sort by value, ascending.
     */
    @Override
    public int compareTo(@NonNull ChartItem o) {
        return compareByValue((ChartItem) o);
    }

    public void setPercent(float percent) {
        this.percent = percent;
    }

    public String getColorHex() {
        return colorHex;
    }

    public void setColorHex(String colorHex) {
        this.colorHex = colorHex;
    }

    public void setColor(int color) {
        this.color = color;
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

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public double getAmount() {
        return amount;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    /**
     * Uses Double.compareTo, so equal values compare as 0 and NaN sorts above every number.
     */
    public int compareByValue(@NonNull ChartItem another) {
        return Double.valueOf(value).compareTo(another.getValue());
    }
}
