package com.lormevio.accounting.data;

import com.lormevio.accounting.db.Budget;

/**
 * A budget with the money spent against it in its period.
 */
public class BudgetOutData {
    /**
     * The budget is stored as passed; null is not rejected.
     */
    public final Budget budget;
    public double spendMoney;
    public final double costMoney;
    public final double spentMoney;

    public BudgetOutData(Budget budget, Double spent) {
        // A null total counts as 0 spent.
        this(budget, spent == null ? 0 : spent.doubleValue());
    }

    public BudgetOutData(Budget budget, double spent) {
        this.budget = budget;
        // All three amounts start equal; only spendMoney can change afterwards.
        this.spendMoney = spent;
        this.costMoney = spent;
        this.spentMoney = spent;
    }
}
