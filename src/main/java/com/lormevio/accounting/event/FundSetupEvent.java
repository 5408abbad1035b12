package com.lormevio.accounting.event;

/**
 * Operation 0 asks to open the fund bill type setup; 1 and 2 tell which default was edited.
 */
public class FundSetupEvent {
    public final int operation;
    /**
     * Meaningful for operations 1 and 2; operation 0 only asks to open setup.
     */
    public final String fundBillTypeId;

    public FundSetupEvent(int operation, String fundBillTypeId) {
        this.operation = operation;
        this.fundBillTypeId = fundBillTypeId;
    }
}
