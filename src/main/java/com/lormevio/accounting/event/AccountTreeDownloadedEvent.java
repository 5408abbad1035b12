package com.lormevio.accounting.event;

/**
 * The account tree images finished downloading.
 */
public class AccountTreeDownloadedEvent {
}
