package com.lormevio.accounting.service;

import android.content.Context;

import io.reactivex.Single;

import com.lormevio.accounting.data.expense.ExpenseItem;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.util.Optional;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Reimbursement projects that group expense charges.
 */
public interface ExpenseProjectDao {

    Single<Integer> insertExpenseProject(Context context, ExpenseProject expenseProject);

    Single<Integer> updateExpenseProject(Context context, ExpenseProject expenseProject);

    Single<List<ExpenseProject>> queryExpenseProjects(Context context, String userId);

    /**
     * hideDone leaves out completed items.
     */
    Single<List<ExpenseItem>> queryExpenseProjectItems(Context context, String userId, boolean isEnd);

    Single<Optional<ExpenseProject>> queryExpenseProjectById(Context context, String pId);

    Single<Integer> deleteExpenseProject(Context context, ExpenseProject expenseProject);

    /**
     * Soft-deletes all of the user's expense data and hides the expense account; emits the number
     * of rows changed.
     */
    Single<Integer> closeExpenseFeature(Context context, String userId);

    int deleteAllExpenseProjects(Context context, String userId) throws SQLException;

    /**
     * Soft-deletes the given project when it has no live charges; emits whether a row changed.
     */
    Single<Boolean> deleteExpenseProjectIfEmpty(Context context, ExpenseProject expenseProject);

    List<ExpenseProject.Raw> loadRawExpenseProjects(Context context, String userId, long version) throws SQLException;

    /**
     * Returns false instead of throwing. The caller tracks sync state through lastUpdate and
     * lastId.
     */
    boolean restoreRawExpenseProjects(Context context, Iterator<ExpenseProject.Raw> iterator, long version, long max);
}
