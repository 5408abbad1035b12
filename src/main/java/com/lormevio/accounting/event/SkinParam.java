/*
 * Immutable wrapper for one skin detail data object, fixed at construction.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.data.SkinDetailData;

public class SkinParam {

    public final SkinDetailData skinData;

    public SkinParam(SkinDetailData skinData) {
        this.skinData = skinData;
    }
}
