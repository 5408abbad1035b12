package com.lormevio.accounting.event;

/**
 * An image of a charge was picked.
 */
public class ChargeEvent {
    /**
     * Set once at construction; the event carries nothing else.
     */
    public final int position;

    public ChargeEvent(int position) {
        this.position = position;
    }
}
