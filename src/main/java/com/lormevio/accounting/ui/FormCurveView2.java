package com.lormevio.accounting.ui;

import android.content.Context;
import android.support.v4.util.SimpleArrayMap;
import android.util.AttributeSet;
import android.view.View;

/**
 * Multi-line report curve; its data is built as legends (one per line), points (one value per
 * legend name) and x-axis labels.
 */
public class FormCurveView2 extends View {

    public FormCurveView2(Context context) {
        super(context);
    }

    public FormCurveView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * One line of the chart: its name and color; dashed draws it dashed, filled shades the area
     * below it.
     */
    public static class Legend {
        public final boolean dashed;
        public final String name;
        public final int color;
        public final boolean filled;

        public Legend(boolean dashed, String name, int color, boolean filled) {
            this.dashed = dashed;
            this.name = name;
            this.color = color;
            this.filled = filled;
        }
    }

    /**
     * One period: its label and the value of each line, keyed by legend name.
     */
    public static class Point {
        public final String label;
        public final SimpleArrayMap<String, Double> values;

        public Point(String label, SimpleArrayMap<String, Double> values) {
            this.label = label;
            this.values = values;
        }
    }

    /**
     * A label under the x axis at xPos (0 is the first period, 1 the last), with an optional
     * second line.
     */
    public static class AxisLabel {
        public final float xPos;
        public final String primary;
        public final String secondary;

        public AxisLabel(float xPos, String primary, String secondary) {
            this.xPos = xPos;
            this.primary = primary;
            this.secondary = secondary;
        }
    }
}
