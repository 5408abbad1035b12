package com.lormevio.accounting.data.expense;

import com.lormevio.accounting.util.DateUtils;

import java.text.ParseException;
import java.util.Date;

/**
 * One reimbursement project in the list: its charges' total, how many are reimbursed, and the
 * profit/loss of the reimbursed part.
 */
public class EProjectItemData implements ExpenseItem {
    public final String id;
    public final String name;
    public final double money;
    public final double totalMoney;
    /**
     * Not final like the rest; chargeCount is copied from it once here and does not follow later
     * changes.
     */
    public int totalCount;
    public final int finishedCount;
    public final int chargeCount;
    public final int reimbursedCount;
    public final double finishedMoney;
    public final double profitLoss;
    public final boolean settled;
    private final String date;

    public EProjectItemData(String id, String name, Double totalMoney, Integer totalCount, Integer finishedCount,
                            Double finishedMoney, String date, boolean settled) {
        this.id = id;
        this.name = name;
        // Null aggregates become 0.
        this.totalMoney = totalMoney == null ? 0 : totalMoney;
        // money, chargeCount, reimbursedCount and profitLoss are set once from totalMoney,
        // totalCount, finishedCount and finishedMoney and carry the same values.
        this.money = this.totalMoney;
        this.totalCount = totalCount == null ? 0 : totalCount;
        this.chargeCount = this.totalCount;
        this.finishedCount = finishedCount == null ? 0 : finishedCount;
        this.reimbursedCount = this.finishedCount;
        this.finishedMoney = finishedMoney == null ? 0 : finishedMoney;
        this.profitLoss = this.finishedMoney;
        this.date = date;
        this.settled = settled;
    }

    public Date getDate() {
        try {
            // A null or unreadable date gives null.
            return date == null ? null : DateUtils.getDateFormat().parse(date);
        } catch (ParseException e) {
            return null;
        }
    }
}
