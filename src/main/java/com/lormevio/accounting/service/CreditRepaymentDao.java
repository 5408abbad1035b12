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

/**
 * Credit repayments and the charges and transfers they create.
 */
public interface CreditRepaymentDao {

    Single<Integer> insertCreditRepayment(Context context, CreditRepayment repayment);

    /**
     * Records a repayment as a transfer between the two given accounts on the given date.
     */
    Single<Integer> insertRepaymentTransfer(Context context, CreditRepayment repayment, FundAccount from, FundAccount to, Date date);

    /**
     * Writes the repayment together with its source and target charges. The boolean is passed
     * through to the implementation.
     */
    Single<Integer> insertRepaymentCharges(Context context, CreditRepayment repayment, UserCharge sourceCharge, UserCharge targetCharge, boolean granted);

    Single<Optional<CreditRepayment>> queryRepaymentByDate(Context context, String projectId, String userId, Date date);

    Single<Optional<CreditRepayment>> queryRepaymentLatest(Context context, String userId, String childId, Date date);

    /**
     * Returns an empty Optional when no matching date exists.
     */
    Single<Optional<Date>> queryRepaymentDates(Context context, String chargeId, Date cycleDate, String chargeType, String providerCode);

    Single<Optional<UserCharge>> queryRepaymentCharges(Context context, String userId, String repaymentId);

    Single<List<UserCharge>> queryRepaymentChargeList(Context context, String projectId, String repaymentId);

    Single<Boolean> hasRepayment(Context context, String repaymentId);

    /**
     * Returns the summed amount for the user and child id.
     */
    Single<Double> sumRepayments(Context context, String userId, String childId);

    List<CreditRepayment.Raw> loadRawRepayments(Context context, String userId, long offset) throws SQLException;

    boolean restoreRawRepayments(Context context, Iterator<CreditRepayment.Raw> iterator, long lastUpdate, long lastId);

    Single<List<CreditRepayment>> queryRepaymentsByUser(Context context, String repaymentId, String projectId);

    Single<List<CreditRepayment>> queryRepaymentsByDate(Context context, String databaseId, String projectId, Date date);

    Single<Optional<CreditRepayment>> queryRepaymentById(Context context, String chargeId);

    /**
     * The flag value is supplied by the caller.
     */
    Single<Integer> updateRepaymentFlag(Context context, CreditRepayment repayment, boolean grant);

    /**
     * Runs synchronously and declares no SQLException.
     */
    int countRepayments(Context context, String userId);
}
