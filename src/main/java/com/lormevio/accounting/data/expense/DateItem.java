package com.lormevio.accounting.data.expense;

import com.lormevio.accounting.util.DateUtils;

import java.text.ParseException;
import java.util.Date;

/**
 * Date header of the expense charges: the day (yyyy-MM-dd) and that day's money.
 */
public class DateItem implements ExpenseItem {
    private final String date;
    public final double money;

    public DateItem(String date, double money) {
        this.date = date;
        this.money = money;
    }

    /**
     * A project's day: income less expense.
     */
    public DateItem(String date, double inMoney, double outMoney) {
        // For example, income 300 and expense 120 give the day 180.
        this(date, inMoney - outMoney);
    }

    /**
     * Parsed again on every call; a value the format can't read gives null.
     */
    public Date getDate() {
        try {
            return DateUtils.getDateFormat().parse(date);
        } catch (ParseException e) {
            return null;
        }
    }
}
