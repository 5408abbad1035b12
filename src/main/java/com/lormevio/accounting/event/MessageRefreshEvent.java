package com.lormevio.accounting.event;

/**
 * The message list was reloaded.
 */
public class MessageRefreshEvent {
}
