package com.lormevio.accounting.event;

import com.lormevio.accounting.db.UserCharge;

public class UserChargeParam {
    /**
     * Marked with the support annotation, so receivers should check before use.
     */
    @android.support.annotation.ag
    public final UserCharge charge;
    public final int position;

    public UserChargeParam(@android.support.annotation.ag UserCharge charge, int position) {
        this.charge = charge;
        this.position = position;
    }
}
