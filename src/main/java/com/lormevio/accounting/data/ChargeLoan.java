/*
 * Pairs a UserCharge with a LoanOwed in two public, mutable fields. The constructor stores both as
 * given, null included.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;

public class ChargeLoan
{
    public UserCharge charge;
    public LoanOwed loan;

    public ChargeLoan(UserCharge charge, LoanOwed loan)
    {
        this.charge = charge;
        this.loan = loan;
    }

}
