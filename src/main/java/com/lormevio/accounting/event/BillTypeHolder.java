/*
 * Immutable wrapper carrying one user bill type in a public final field.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.UserBillType;

public class BillTypeHolder {
    public final UserBillType billType;

    public BillTypeHolder(UserBillType billType) {
        this.billType = billType;
    }
}
