package com.lormevio.accounting.event;

/**
 * A fund account's order or visibility changed in the fund list.
 */
public class AccountChangedEvent2 {
}
