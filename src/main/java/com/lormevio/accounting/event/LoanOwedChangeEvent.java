package com.lormevio.accounting.event;

/**
 * A loan or debt record changed.
 */
public class LoanOwedChangeEvent {
    public final int type;
    public final String loanOwedId;

    /**
     * Leaves loanOwedId null; use the two-argument form when a record is known.
     */
    public LoanOwedChangeEvent(int type) {
        this(type, null);
    }

    public LoanOwedChangeEvent(int type, String loanOwedId) {
        this.type = type;
        this.loanOwedId = loanOwedId;
    }
}
