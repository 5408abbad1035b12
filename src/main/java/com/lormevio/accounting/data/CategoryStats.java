/*
 * Carries a total, an average and the category rows behind a chart. Each CategoryItem is a
 * ChartItem whose charted value is its amount less its discount. The constructor leaves percent
 * and extra ratio at 0, and their setters fill them in later.
 */
package com.lormevio.accounting.data;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.lormevio.accounting.ui.LetterDrawable;
import com.lormevio.accounting.util.AppUtils;

import java.util.List;

public class CategoryStats {
    public final double total;
    public final double average;

    public final List<CategoryItem> items;

    public CategoryStats(double total, double average, List<CategoryItem> items) {
        this.total = total;
        this.average = average;
        this.items = items;
    }

    public static class CategoryItem implements ChartItem {
        public final String name;
        public final String title;
        public final double value;
        public final double discount;
        public final String colorName;
        public float percent;
        public float extraRatio;

        /**
         * The amount argument is stored as value; getValue subtracts discount from it on every
         * call.
         */
        public CategoryItem(String name, String title, String colorName, double amount, double discount) {
            this.name = name;
            this.title = title;
            this.value = amount;
            this.discount = discount;
            this.colorName = colorName;
        }

        public void setPercent(float percent) {
            this.percent = percent;
        }

        public void setExtraRatio(float ratio) {
            this.extraRatio = ratio;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public double getValue() {
            // Example: amount 120 with discount 20 gives 100; compareTo and compareByValue both
            // sort on this net figure.
            return value - discount;
        }

        @Override
        public float getPercent() {
            return percent;
        }

        @Override
        public Drawable getIcon() {
            // The color name is parsed again through AppUtils.parseColor on each call, both for
            // the letter icon and for getColor.
            return new LetterDrawable(title, AppUtils.parseColor(colorName));
        }

        @Override
        public int getColor() {
            return AppUtils.parseColor(colorName);
        }

        @Override
        public float getExtraRatio() {
            return extraRatio;
        }

        @Override
        public int compareTo(@NonNull ChartItem o) {
            return compareByValue((ChartItem) o);
        }

        public int compareByValue(@NonNull ChartItem another) {
            // Orders by net value, ascending, using Double.compareTo, so NaN sorts above all
            // numbers.
            return Double.valueOf(getValue()).compareTo(another.getValue());
        }
    }
}
