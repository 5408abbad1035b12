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

    Single<Integer> insertExpenseProject(Context context, ExpenseProject project);

    Single<Integer> updateExpenseProject(Context context, ExpenseProject project);

    Single<List<ExpenseProject>> queryExpenseProjects(Context context, String userId);

    /**
     * hideDone leaves out completed items.
     */
    Single<List<ExpenseItem>> queryExpenseProjectItems(Context context, String projectId, boolean hideDone);

    Single<Optional<ExpenseProject>> queryExpenseProjectById(Context context, String projectId);

    Single<Integer> deleteExpenseProject(Context context, ExpenseProject project);

    /**
     * Looks up by name but returns an Integer, not the project.
     */
    Single<Integer> queryExpenseProjectByName(Context context, String name);

    int countExpenseProjects(Context context, String userId) throws SQLException;

    /**
     * Reports whether the given project already exists.
     */
    Single<Boolean> hasExpenseProject(Context context, ExpenseProject expenseProject);

    List<ExpenseProject.Raw> loadRawExpenseProjects(Context context, String userId, long offset) throws SQLException;

    /**
     * Returns false instead of throwing. The caller tracks sync state through lastUpdate and
     * lastId.
     */
    boolean restoreRawExpenseProjects(Context context, Iterator<ExpenseProject.Raw> iterator, long lastUpdate, long lastId);
}
