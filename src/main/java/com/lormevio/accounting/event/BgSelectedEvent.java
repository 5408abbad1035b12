package com.lormevio.accounting.event;

/**
 * A background image was picked; source tells from where.
 */
public class BgSelectedEvent {
    /**
     * Passed through as given; nothing here checks its value.
     */
    public final int source;

    public BgSelectedEvent(int source) {
        this.source = source;
    }
}
