/*
 * Immutable pairing of a fund account with an int position, both set once in the constructor.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.FundAccount;

public class FundParam {
    public final FundAccount fundAccount;
    public final int position;

    public FundParam(FundAccount fundAccount, int position) {
        this.fundAccount = fundAccount;
        this.position = position;
    }
}
