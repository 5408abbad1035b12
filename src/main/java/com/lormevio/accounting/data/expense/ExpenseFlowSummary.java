package com.lormevio.accounting.data.expense;

/**
 * Head row of the expense lists: the total money and the total extra (profit/loss) money.
 */
public class ExpenseFlowSummary implements ExpenseItem {
    public final double money;
    public final double profitLoss;
    public final double expenseTotal;
    public final double extraTotal;
    public final String name;
    public final boolean settled;

    public ExpenseFlowSummary(Double money, Double profitLoss, String name, boolean settled) {
        // Null sums become 0. expenseTotal and extraTotal carry the same values as money and
        // profitLoss under other names.
        this.money = money == null ? 0 : money;
        this.profitLoss = profitLoss == null ? 0 : profitLoss;
        this.expenseTotal = this.money;
        this.extraTotal = this.profitLoss;
        this.name = name;
        this.settled = settled;
    }
}
