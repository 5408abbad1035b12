/*
 * Immutable pairing of a wish record with an int position, both fixed at construction.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.Wish;

public class WishItemParam {
    public final Wish wish;
    public final int position;

    public WishItemParam(Wish wish, int position) {
        this.wish = wish;
        this.position = position;
    }
}
