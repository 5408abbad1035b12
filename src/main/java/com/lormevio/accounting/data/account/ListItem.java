package com.lormevio.accounting.data.account;

/**
 * A row of the fund account list: a group header or an account.
 */
public interface ListItem {
    /**
     * 0 for a group header, 1 for an account row.
     */
    int getItemType();
}
