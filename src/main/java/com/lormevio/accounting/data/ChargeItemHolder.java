/*
 * Wraps one ChargeItemData in a public final field that cannot be reassigned after construction.
 */
package com.lormevio.accounting.data;

public class ChargeItemHolder {
    public final ChargeItemData chargeItem;

    public ChargeItemHolder(ChargeItemData chargeItem) {
        this.chargeItem = chargeItem;
    }
}
