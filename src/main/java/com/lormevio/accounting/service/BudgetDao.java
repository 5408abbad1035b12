/*
 * Declares budget storage for a user and account book: inserting, updating and deleting budgets,
 * and queries that filter by book, date, period type and bill type. Each of these returns an
 * RxJava Single, and the lookup by id wraps its budget in Optional. Raw load, raw restore and
 * delete-all return their results directly and work with Budget.Raw rows and long versions.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import io.reactivex.Single;

import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.util.Optional;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public interface BudgetDao {

    Single<Integer> insertBudget(Context context, @android.support.annotation.NonNull Budget budget);

    /**
     * Only budgetDate carries a NonNull mark here; the budget argument has none, and
     * isDefaultMonthCircle is a plain flag the caller chooses.
     */
    Single<Integer> updateBudgetForDate(Context context, Budget budget, @android.support.annotation.NonNull Date budgetDate, boolean isDefaultMonthCircle);

    Single<Optional<Budget>> queryBudgetById(Context context, @android.support.annotation.NonNull String budgetId);

    Single<List<Budget>> queryBudgetsDetailed(Context context, String userId, String booksId, int periodType, Date date, String billType);

    Single<List<Budget>> queryBudgetsForPeriod(Context context, String userId, String booksId, Date date, int periodType);

    Single<List<Budget>> queryBudgetsByType(Context context, String userId, BooksType booksType);

    Single<List<Budget>> queryBudgetsByDate(Context context, String userId, String booksId, Date date);

    Single<Integer> updateBudget(Context context, Budget budget);

    Single<Integer> deleteBudget(Context context, Budget budget);

    Single<List<Budget>> queryBudgetsByTypeAndDate(Context context, String userId, BooksType booksType, Date date);

    Single<List<Budget>> queryBudgetsByDateAndPeriod(Context context, String userId, String booksId, Date date, int period);

    List<Budget.Raw> loadRawBudgets(Context context, String userId, long version) throws SQLException;

    /**
     * Takes the User last, after both versions, while BooksTypeDao puts the user before the
     * iterator, so check argument order when calling the restore methods of different DAOs.
     */
    boolean restoreRawBudgets(Context context, Iterator<Budget.Raw> iterator, long oldVersion, long newVersion, User user);

    /**
     * Deletes every budget of the user and returns how many were removed. Runs synchronously.
     */
    int deleteAllBudgets(Context context, String userId) throws SQLException;
}
