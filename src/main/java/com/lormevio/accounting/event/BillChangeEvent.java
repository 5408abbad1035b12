package com.lormevio.accounting.event;

/**
 * A bill was added, edited or deleted.
 */
public class BillChangeEvent {
}
