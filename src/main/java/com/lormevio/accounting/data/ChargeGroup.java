/*
 * Holds a list of charge records and the charge items grouped under date string keys, with two
 * static checks for comparing records.
 */
package com.lormevio.accounting.data;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public class ChargeGroup {
    private List<ChargeRecord> items;
    /**
     * LinkedHashMap keeps the date keys in insertion order.
     */
    private LinkedHashMap<String, List<ChargeItemData>> groupsByDate;

    public List<ChargeRecord> getItems() {
        return items;
    }

    public void setItems(List<ChargeRecord> items) {
        this.items = items;
    }

    public LinkedHashMap<String, List<ChargeItemData>> getGroupsByDate() {
        return groupsByDate;
    }

    public void setGroupsByDate(LinkedHashMap<String, List<ChargeItemData>> groupsByDate) {
        this.groupsByDate = groupsByDate;
    }

    public static final class ChargeRecord {
        public final String name;
        public final Date date;
        public final double amount;
        public final double total;
        public final float ratio;

        public ChargeRecord(String name, Date date, double amount, double total, float ratio) {
            this.name = name;
            this.date = date;
            this.amount = amount;
            this.total = total;
            this.ratio = ratio;
        }
    }

    /**
     * Identity check: two records are the same item when their names are equal.
     */
    public static boolean sameName(ChargeRecord left, ChargeRecord right) {
        return left.name.equals(right.name);
    }

    /**
     * Value check with exact double and float equality on amount, ratio and total; the date is not
     * compared.
     */
    public static boolean sameAmounts(ChargeRecord left, ChargeRecord right) {
        return left.amount == right.amount && left.ratio == right.ratio && left.total == right.total;
    }
}
