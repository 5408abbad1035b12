package com.lormevio.accounting.event;

import com.lormevio.accounting.db.LoanOwed;

/**
 * A loan or debt was added (0), edited (1), deleted (2) or ended (3).
 */
public class LoanOwedEvent {
    public final int operationType;
    public final int action;
    public final LoanOwed loanOwed;

    public LoanOwedEvent(int operationType, LoanOwed loanOwed) {
        this.operationType = operationType;
        // action is always a copy of operationType; the two never differ.
        this.action = operationType;
        this.loanOwed = loanOwed;
    }
}
