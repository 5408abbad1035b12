package com.lormevio.accounting.event;

/**
 * A transfer was edited or deleted.
 */
public class TransferChangedEvent {
}
