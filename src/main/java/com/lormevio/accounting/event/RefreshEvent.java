package com.lormevio.accounting.event;

/**
 * The web page asks the joined activity list to reload.
 */
public class RefreshEvent {
}
