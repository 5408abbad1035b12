package com.lormevio.accounting.data.expense;

/**
 * A row of the expense (reimbursement) lists: a summary, project, date header, charge or "more".
 */
public interface ExpenseItem {
}
