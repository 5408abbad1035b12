/*
 * Immutable bundle of wish data, a selected flag and a text string, all set once in the
 * constructor.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.data.WishData;

public class WishParam {
    public final WishData wishData;
    public final boolean selected;
    public final String text;

    public WishParam(WishData wishData, boolean selected, String text) {
        this.wishData = wishData;
        this.selected = selected;
        this.text = text;
    }
}
