package com.lormevio.accounting.event;

import com.lormevio.accounting.db.Remind;

/**
 * A reminder was added (0), edited (1) or deleted (2).
 */
public class RemindChangedEvent {
    public final Remind remind;
    public final int type;

    /**
     * The Remind object is shared with every receiver, not copied.
     */
    public RemindChangedEvent(Remind remind, int type) {
        this.remind = remind;
        this.type = type;
    }
}
