package com.lormevio.accounting.data.expense;

/**
 * The "see more" row; type 0 opens the projects list, 1 the charges list.
 */
public class MoreItem implements ExpenseItem {
    /**
     * Public and not final; the value is read directly.
     */
    public int type;

    public MoreItem(int type) {
        this.type = type;
    }
}
