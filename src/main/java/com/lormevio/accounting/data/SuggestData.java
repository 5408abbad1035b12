/*
 * Lets calendar, client and server suggestion entries be handled together through their Date.
 */
package com.lormevio.accounting.data;

import java.util.Date;

public interface SuggestData {
    public Date getDate();
}
