/*
 * Bundles a UserCharge, a CreditRepayment and a label string in public, mutable fields. The
 * constructor stores all three exactly as given, with no null checks.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.UserCharge;

public class ChargeRepayment
{
    public UserCharge charge;
    public CreditRepayment repayment;
    public String label;

    public ChargeRepayment(UserCharge charge, CreditRepayment repayment, String label)
    {
        this.charge = charge;
        this.repayment = repayment;
        this.label = label;
    }
}
