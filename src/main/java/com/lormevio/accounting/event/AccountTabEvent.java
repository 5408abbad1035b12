package com.lormevio.accounting.event;

/**
 * Switches the main screen back to its first page.
 */
public class AccountTabEvent {
}
