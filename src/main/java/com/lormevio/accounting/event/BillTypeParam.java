/*
 * Immutable pairing of a user bill type with an int position, both fixed at construction.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.UserBillType;

public class BillTypeParam {
    public final UserBillType billType;
    public final int position;

    public BillTypeParam(UserBillType billType, int position) {
        this.billType = billType;
        this.position = position;
    }
}
