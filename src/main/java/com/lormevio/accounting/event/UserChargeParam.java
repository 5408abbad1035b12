/*
 * Immutable pairing of a possibly null user charge with an int position; the nullable annotations
 * on the field and argument tell readers to check for null.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.UserCharge;

public class UserChargeParam {
    @android.support.annotation.Nullable
    public final UserCharge charge;
    public final int position;

    public UserChargeParam(@android.support.annotation.Nullable UserCharge charge, int position) {
        this.charge = charge;
        this.position = position;
    }
}
