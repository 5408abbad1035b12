/*
 * Holds a count and an amount for a range, plus start and end dates and a rate. Count and amount
 * are fixed once the object is built, while the rest can change.
 */
package com.lormevio.accounting.data;

import java.util.Date;

public class RangeStats {
    private int count;
    private double amount;
    private Date startDate;
    private Date endDate;
    private float rate;

    /**
     * The end date stays null and the rate stays 0 until setEndDate and setRate are called.
     */
    public RangeStats(int count, double amount, Date startDate) {
        this.count = count;
        this.amount = amount;
        this.startDate = startDate;
    }

    public double getAmount() {
        return amount;
    }

    public float getRate() {
        return rate;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public int getCount() {
        return count;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }
}
