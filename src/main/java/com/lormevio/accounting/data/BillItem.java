package com.lormevio.accounting.data;

/**
 * Income and expense of one period (a day, month or year) of a curve report.
 */
public class BillItem {
    /**
     * Both amounts are stored as given; no sign, rounding or check is applied.
     */
    public final double income;
    public final double expense;
    public final String date;

    public BillItem(double income, double expense, String date) {
        this.income = income;
        this.expense = expense;
        this.date = date;
    }
}
