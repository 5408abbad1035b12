package com.lormevio.accounting.exception;

import com.lormevio.accounting.db.UserBill;

/**
 * A bill type with the same name already exists; userBill is that existing one.
 */
public class DuplicateBillException extends Exception {
    public final UserBill userBill;

    public DuplicateBillException(UserBill userBill) {
        // The message is fixed; userBill tells the caller which existing type clashed.
        super("bill type exists");
        this.userBill = userBill;
    }
}
