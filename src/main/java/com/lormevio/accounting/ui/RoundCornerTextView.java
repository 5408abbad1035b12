package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView whose background color is drawn with its own radius at each corner.
 */
public class RoundCornerTextView extends TextView {

    public RoundCornerTextView(Context context) {
        super(context);
    }

    public RoundCornerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Radii of the top-left, top-right, bottom-right and bottom-left corners.
     */
    public void setCorner(float topLeft, float topRight, float bottomRight, float bottomLeft) {
        Drawable background = getBackground();
        // Any other background, or none, gives 0, a transparent fill.
        int color = 0;
        if (background instanceof ColorDrawable) {
            color = ((ColorDrawable) background).getColor();
        } else if (background instanceof GradientDrawable && ((GradientDrawable) background).getColor() != null) {
            // a background set here before: keep its color
            color = ((GradientDrawable) background).getColor().getDefaultColor();
        }
        GradientDrawable rounded = new GradientDrawable();
        rounded.setColor(color);
        // Each corner takes an x and a y radius, set equal, in the order top-left, top-right,
        // bottom-right, bottom-left.
        rounded.setCornerRadii(new float[]{topLeft, topLeft, topRight, topRight,
                bottomRight, bottomRight, bottomLeft, bottomLeft});
        setBackgroundDrawable(rounded);
    }
}
