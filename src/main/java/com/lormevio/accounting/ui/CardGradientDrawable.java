package com.lormevio.accounting.ui;

import android.content.Context;

/**
 * Gradient card background of a fund account: a rounded gradient rectangle with a shadow.
 */
public class CardGradientDrawable extends ShadowGradientDrawable {

    /**
     * The two trailing flags are passed to ShadowGradientDrawable as false; this constructor also
     * keeps the gradient non-vertical.
     */
    public CardGradientDrawable(Context context, int startColor, int endColor) {
        super(context, startColor, endColor, false, false);
    }

    /**
     * Only the vertical flag differs from the three-argument constructor; the last flag stays
     * false.
     */
    public CardGradientDrawable(Context context, int startColor, int endColor, boolean vertical) {
        super(context, startColor, endColor, vertical, false);
    }

    /**
     * Same as setShadowSize, under the name callers of this card use.
     */
    public void setShadowRadius(int shadowRadius) {
        setShadowSize(shadowRadius);
    }
}
