package com.lormevio.accounting.event;

/**
 * Tells whether every bill type is selected.
 */
public class BillTypeSelectEvent {
    /**
     * true only when every type is selected, false otherwise.
     */
    public final boolean selected;

    public BillTypeSelectEvent(boolean selected) {
        this.selected = selected;
    }
}
