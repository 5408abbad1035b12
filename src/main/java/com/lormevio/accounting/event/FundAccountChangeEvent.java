package com.lormevio.accounting.event;

import com.lormevio.accounting.db.FundAccount;

/**
 * A fund account was added (0), edited (1) or deleted (2).
 */
public class FundAccountChangeEvent {
    public final FundAccount fundAccount;
    public final int type;

    /**
     * The fields are final, but the FundAccount itself is shared with every receiver.
     */
    public FundAccountChangeEvent(FundAccount fundAccount, int type) {
        this.fundAccount = fundAccount;
        this.type = type;
    }
}
