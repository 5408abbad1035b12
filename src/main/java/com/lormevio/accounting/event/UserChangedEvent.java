package com.lormevio.accounting.event;

/**
 * The current user changed.
 */
public class UserChangedEvent {
}
