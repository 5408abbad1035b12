package com.lormevio.accounting.data;

import com.lormevio.accounting.db.UserCharge;

/**
 * The charges of one fund transfer: the transfer out, the transfer in and the fee (may be null).
 */
public class FundTransferMergeData {
    private final UserCharge outCharge;
    private final UserCharge inCharge;
    private UserCharge feeCharge;

    public FundTransferMergeData(UserCharge outCharge, UserCharge inCharge, UserCharge feeCharge) {
        this.outCharge = outCharge;
        this.inCharge = inCharge;
        this.feeCharge = feeCharge;
    }

    public UserCharge getOutCharge() {
        return outCharge;
    }

    public UserCharge getFromCharge() {
        return outCharge;
    }

    public UserCharge getInCharge() {
        return inCharge;
    }

    public UserCharge getToCharge() {
        return inCharge;
    }

    public UserCharge getFeeCharge() {
        return feeCharge;
    }

    public void setFeeCharge(UserCharge feeCharge) {
        this.feeCharge = feeCharge;
    }
}
