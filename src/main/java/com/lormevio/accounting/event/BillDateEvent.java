package com.lormevio.accounting.event;

import java.util.Date;

/**
 * The month header of the bill list scrolled to another month.
 */
public class BillDateEvent {
    /**
     * All three are set by the sender; nothing here checks that they agree.
     */
    public final String month;
    public final double money;
    public final Date date;

    public BillDateEvent(String month, double money, Date date) {
        this.month = month;
        this.money = money;
        this.date = date;
    }
}
