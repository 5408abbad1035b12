/*
 * Immutable pairing of a reminder record with an int position, both set in the constructor.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.Remind;

public class RemindParam {
    public final Remind remind;
    public final int position;

    public RemindParam(Remind remind, int position) {
        this.remind = remind;
        this.position = position;
    }
}
