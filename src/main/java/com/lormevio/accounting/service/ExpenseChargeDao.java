package com.lormevio.accounting.service;

import android.content.Context;
import android.util.Pair;

import io.reactivex.Single;

import com.lormevio.accounting.data.expense.EChargeItemData;
import com.lormevio.accounting.data.expense.ExpenseItem;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.util.Optional;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Reimbursement (expense) charges, optionally with images and notes.
 */
public interface ExpenseChargeDao {

    Single<Integer> deleteExpenseCharge(Context context, ExpenseCharge expenseCharge);

    Single<Integer> cancelProjectSettle(Context context, ExpenseProject project);

    /**
     * Settles one expense charge, writing an adjustment charge for the extra amount. currentTotal
     * is supplied by the caller and is not computed here.
     */
    Single<Integer> settleExpenseCharge(Context context, ExpenseCharge expenseCharge, double currentTotal);

    Single<Integer> insertExpenseChargeWithImages(Context context, ExpenseCharge expenseCharge, List<UserImages> images);

    /**
     * Saves an edited expense charge with its images; originProjectId is the project it belonged
     * to before the edit.
     */
    Single<Integer> modifyExpenseCharge(Context context, ExpenseCharge expenseCharge, List<UserImages> images, String originProjectId);

    Single<Integer> cancelExpenseSettle(Context context, ExpenseCharge expenseCharge);

    /**
     * A batch update that shares a single currentTotal value.
     */
    Single<Integer> updateExpenseCharges(Context context, List<ExpenseCharge> expenseCharges, double adjustMoney);

    Single<List<ExpenseCharge>> queryExpenseChargesByUser(Context context, String id);

    /**
     * The boolean selects reimbursed or not-reimbursed items.
     */
    Single<List<ExpenseItem>> queryExpenseCharges(Context context, String userId, boolean isfinished);

    Single<List<ExpenseItem>> queryExpenseChargesWithProject(Context context, String id, boolean hasDetail, String userId);

    /**
     * Returns the entity directly, not an Optional, unlike most single lookups here.
     */
    Single<ExpenseCharge> queryExpenseChargeByRemind(Context context, Remind remind);

    Single<ExpenseCharge> queryExpenseChargeById(Context context, String id);

    Single<Optional<EChargeItemData>> queryExpenseItems(Context context, String userId, String eChargeId);

    /**
     * Returns a pair of a string and a summed Double for the date range given as strings.
     */
    Single<Pair<String, Double>> queryExpenseSummary(Context context, String ichargeId, String billId, String billIdName, String userId);

    List<ExpenseCharge.Raw> loadRawExpenseCharges(Context context, String userId, long version) throws SQLException;

    /**
     * Uses the same sync contract as the other restore methods and returns a success flag.
     */
    boolean restoreRawExpenseCharges(Context context, Iterator<ExpenseCharge.Raw> iterator, long clientVersion, long newVersion);

    /**
     * Deletes every expense charge of the user and returns how many were removed. Runs
     * synchronously.
     */
    int deleteAllExpenseCharges(Context context, String userId) throws SQLException;
}
