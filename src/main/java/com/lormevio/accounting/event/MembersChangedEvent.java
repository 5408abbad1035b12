package com.lormevio.accounting.event;

/**
 * The member list changed.
 */
public class MembersChangedEvent {
}
