package com.lormevio.accounting.event;

/**
 * A fund account was added, edited or merged.
 */
public class AccountChangedEvent {
}
