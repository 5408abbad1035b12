/*
 * Holds a list of dated bill records and a map of named groups of bill entries, plus static checks
 * that compare two records or two entries. Each BillEntry keeps two views of its money: a signed
 * view (amount plus direction) and a split view (income and expense). Both views are filled
 * whichever constructor built the entry. The static checks come in pairs: one decides whether two
 * objects are the same item, the other whether their values match.
 */
package com.lormevio.accounting.data;

import android.text.TextUtils;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public class BillSummary {
    private List<BillRecord> items;
    /**
     * LinkedHashMap keeps the groups in the order they were put, so iteration follows insertion.
     */
    private LinkedHashMap<String, List<BillEntry>> groups;

    public List<BillRecord> getItems() {
        return items;
    }

    public void setItems(List<BillRecord> items) {
        this.items = items;
    }

    public LinkedHashMap<String, List<BillEntry>> getGroups() {
        return groups;
    }

    public void setGroups(LinkedHashMap<String, List<BillEntry>> groups) {
        this.groups = groups;
    }

    public static final class BillRecord {
        public final String key;
        public final Date date;
        public final double amount;
        public final double balance;
        public final String memo;
        public final String tag;

        /**
         * Short form; memo and tag stay null, and TextUtils.equals in sameAmounts treats a null
         * tag as matching another null tag.
         */
        public BillRecord(String key, Date date, double amount, double balance) {
            this.key = key;
            this.date = date;
            this.amount = amount;
            this.balance = balance;
            memo = null;
            tag = null;
        }

        public BillRecord(String key, Date date, double amount, double balance, String memo, String tag) {
            this.key = key;
            this.date = date;
            this.amount = amount;
            this.balance = balance;
            this.memo = memo;
            this.tag = tag;
        }
    }

    public static final class BillEntry {
        public final String key;
        public final double amount;
        public final int direction;
        public final double income;
        public final double expense;

        public final String category;
        public final boolean hasLabel;
        public final String label;
        public final int kind;

        /**
         * Builds a labelled entry from one amount and a direction: 0 puts the amount into income,
         * and any other value puts it into expense. Example: amount 40 with direction 1 gives
         * income 0 and expense 40. The key is the category.
         */
        public BillEntry(String label, String category, int kind, double amount, int direction) {
            this.label = label;
            this.category = category;
            this.kind = kind;
            this.amount = amount;
            this.direction = direction;
            key = category;
            if (direction == 0) {
                income = amount;
                expense = 0;
            } else {
                income = 0;
                expense = amount;
            }
            hasLabel = true;
        }

        /**
         * Builds an unlabelled entry from separate income and expense; amount is their difference,
         * and direction is 0 only when that difference is above zero. Example: income 50 and
         * expense 80 give amount -30 and direction 1, while equal sides give amount 0 and
         * direction 1.
         */
        public BillEntry(String key, String category, int kind, double incomeAmount, double expenseAmount) {
            this.key = key;
            this.label = null;
            this.category = category;
            this.kind = kind;
            amount = incomeAmount - expenseAmount;
            direction = amount > 0 ? 0 : 1;
            income = incomeAmount;
            expense = expenseAmount;
            hasLabel = false;
        }

        /**
         * Neither constructor sets these totals; they start at 0 and change only through the
         * setters.
         */
        public double incomeTotal;
        public double expenseTotal;
        public double balanceTotal;
        public double netTotal;

        public double getIncomeTotal() {
            return incomeTotal;
        }

        public void setIncomeTotal(double incomeTotal) {
            this.incomeTotal = incomeTotal;
        }

        public double getExpenseTotal() {
            return expenseTotal;
        }

        public void setExpenseTotal(double expenseTotal) {
            this.expenseTotal = expenseTotal;
        }

        public double getBalanceTotal() {
            return balanceTotal;
        }

        public void setBalanceTotal(double balanceTotal) {
            this.balanceTotal = balanceTotal;
        }

        public double getNetTotal() {
            return netTotal;
        }

        public void setNetTotal(double netTotal) {
            this.netTotal = netTotal;
        }
    }

    public static boolean sameKey(BillRecord left, BillRecord right) {
        return left.key.equals(right.key);
    }

    /**
     * Compares exact double values with ==, with no tolerance like AmountKey's; date, memo and key
     * are not compared.
     */
    public static boolean sameAmounts(BillRecord left, BillRecord right) {
        return left.amount == right.amount && left.balance == right.balance && TextUtils.equals(left.tag, right.tag);
    }

    /**
     * Two entries fall in the same group when category, direction and labelled state all match;
     * key and amounts do not count.
     */
    public static boolean sameEntryGroup(BillEntry left, BillEntry right) {
        return left.category.equals(right.category) && left.direction == right.direction && left.hasLabel == right.hasLabel;
    }

    public static boolean sameEntryAmounts(BillEntry left, BillEntry right) {
        return left.amount == right.amount && left.income == right.income
                && left.expense == right.expense && left.kind == right.kind && TextUtils.equals(left.label, right.label);
    }
}
