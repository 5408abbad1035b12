/*
 * Mutable holder for one user bill type that may be null; unlike the final-field holders, its
 * value can be replaced later through the setter.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.UserBillType;

/**
 * 账单类型的Holder
 */
public class BillTypeBox {
    private UserBillType billType;

    public BillTypeBox(@android.support.annotation.Nullable UserBillType billType) {
        this.billType = billType;
    }

    @android.support.annotation.Nullable
    public UserBillType getBillType() {
        return billType;
    }

    public void setBillType(UserBillType billType) {
        this.billType = billType;
    }
}
