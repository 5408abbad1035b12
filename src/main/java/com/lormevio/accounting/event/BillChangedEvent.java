package com.lormevio.accounting.event;

/**
 * A user bill type was added, edited or deleted.
 */
public class BillChangedEvent {
}
