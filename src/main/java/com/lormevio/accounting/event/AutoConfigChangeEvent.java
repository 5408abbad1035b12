package com.lormevio.accounting.event;

import com.lormevio.accounting.db.AutoConfig;

/**
 * An auto-record config was added (0), edited (1) or deleted (2).
 */
public class AutoConfigChangeEvent {
    public final AutoConfig config;
    /**
     * Uses the 0, 1 and 2 codes in the class comment; the constructor does not check the value.
     */
    public final int type;

    public AutoConfigChangeEvent(AutoConfig config, int type) {
        this.config = config;
        this.type = type;
    }
}
