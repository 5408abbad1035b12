/*
 * Immutable pairing of any Parcelable value with a selected flag, both fixed at construction.
 */
package com.lormevio.accounting.event;

import android.os.Parcelable;

public class ParcelableParam {
    public final Parcelable parcelable;
    public final boolean selected;

    public ParcelableParam(Parcelable parcelable, boolean selected) {
        this.parcelable = parcelable;
        this.selected = selected;
    }
}
