/*
 * Immutable pairing of a start and end date with an amount and a balance.
 */
package com.lormevio.accounting.data;

import java.util.Date;

public class DateRange {
    private final Date startDate;
    private final Date endDate;
    private final double amount;
    private final double balance;

    /**
     * The dates are stored as passed, not copied, so changing a Date object afterwards also
     * changes this range.
     */
    public DateRange(Date startDate, Date endDate, double amount, double balance) {
        this.amount = amount;
        this.balance = balance;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public double getAmount() {
        return amount;
    }

    public double getBalance() {
        return balance;
    }
}
