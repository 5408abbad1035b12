package com.lormevio.accounting.event;

/**
 * The bill type grid entered or left its edit mode.
 */
public class BillListRefreshEvent {
}
