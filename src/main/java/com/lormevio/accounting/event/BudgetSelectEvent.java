package com.lormevio.accounting.event;

/**
 * A budget was added (0), edited (1) or deleted (2).
 */
public class BudgetSelectEvent {
    public final int type;
    public final String budgetId;

    /**
     * Leaves budgetId null, so receivers must not rely on it for this form.
     */
    public BudgetSelectEvent(int type) {
        this(type, null);
    }

    public BudgetSelectEvent(int type, String budgetId) {
        this.type = type;
        this.budgetId = budgetId;
    }
}
