/*
 * Declares storage for credit card repayments and the charges that go with them. A repayment can
 * be inserted alone or as a transfer between two fund accounts, changed or removed together with
 * its paired charges, and queried by card, user, month, date or id. Lookups that return one item
 * wrap it in Optional inside an RxJava Single, lists come back as List, and the total as a Double.
 * The raw load and restore pair, bounded by long versions, and delete-all return their results
 * directly.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import io.reactivex.Single;

import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.Optional;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public interface CreditRepaymentDao {

    Single<Integer> insertCreditRepayment(Context context, CreditRepayment creditRepayment);

    /**
     * fundsOut and fundIn share the type FundAccount, so swapping them compiles without error;
     * keep the order the parameter names give.
     */
    Single<Integer> insertRepaymentTransfer(Context context, CreditRepayment creditRepayment, FundAccount fundsOut, FundAccount fundIn, Date repaymentDate);

    /**
     * Updates the repayment together with its source and target charges, or with isModify false
     * marks all three deleted.
     */
    Single<Integer> modifyRepaymentCharges(Context context, CreditRepayment creditRepayment, UserCharge payOutCharge, UserCharge repayInCharge, boolean isModify);

    /**
     * Takes the same arguments as queryRepaymentsByDate but emits at most one repayment inside an
     * Optional, where that method emits a List.
     */
    Single<Optional<CreditRepayment>> queryRepaymentByDate(Context context, String userId, String cardId, Date repaymentMonth);

    Single<Optional<CreditRepayment>> queryRepaymentLatest(Context context, String userId, String cardId, Date repaymentDate);

    Single<Optional<Date>> queryRepaymentDates(Context context, String userId, Date repaymentMonth, String cardId, String repaymentId);

    Single<Optional<UserCharge>> queryRepaymentCharges(Context context, String cardId, String repaymentId);

    Single<List<UserCharge>> queryRepaymentChargeList(Context context, String userId, String chargeId);

    /**
     * Filters by card id alone, with no user id, unlike sumRepayments and the list queries.
     */
    Single<Boolean> hasRepayment(Context context, String cardId);

    Single<Double> sumRepayments(Context context, String userId, String cardId);

    List<CreditRepayment.Raw> loadRawRepayments(Context context, String userId, long version) throws SQLException;

    boolean restoreRawRepayments(Context context, Iterator<CreditRepayment.Raw> rawIterator, long sinceVersion, long version);

    Single<List<CreditRepayment>> queryRepaymentsByUser(Context context, String userId, String cardId);

    Single<List<CreditRepayment>> queryRepaymentsByDate(Context context, String userId, String cardId, Date repaymentMonth);

    Single<Optional<CreditRepayment>> queryRepaymentById(Context context, String chargeId);

    /**
     * isNewCreditRepayRecord is a plain boolean the caller sets; the method emits an Integer count
     * like the other writes.
     */
    Single<Integer> updateRepaymentFlag(Context context, CreditRepayment creditRepayment, boolean isNewCreditRepayRecord);

    /**
     * Deletes every repayment of the user. Runs synchronously and declares no SQLException.
     */
    int deleteAllRepayments(Context context, String userId);
}
