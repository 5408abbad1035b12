/*
 * Declares storage for a user's charge records: single and batch deletes, insert forms for plain,
 * fund, transfer and detailed charges, updates, and many lookups by charge id, user, fund, book
 * and date. Each such call returns an RxJava Single carrying one value or an error, and several
 * lookups wrap their result in Optional. Raw load, raw restore and delete-all return their results
 * directly and work with UserCharge.Raw rows and long values passed by the caller.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import io.reactivex.Single;

import com.lormevio.accounting.data.ChargeLoan;
import com.lormevio.accounting.data.ChargeRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.Optional;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public interface UserChargeDao {

    /**
     * NonNull here is an Android support annotation read by lint and IDE tools; the signature
     * itself does not reject a null at run time.
     */
    Single<Integer> deleteChargeRecord(Context context, @android.support.annotation.NonNull UserCharge charge);

    Single<Integer> insertChargeWithFlag(Context context, @android.support.annotation.NonNull UserCharge charge, boolean updateFlag);

    Single<Integer> insertFundCharge(Context context, FundAccount fundAccount, double money, Date date);

    Single<Integer> insertTransfer(Context context, String userId, FundAccount fundAccount, FundAccount toAccount, String note, double money);

    Single<Integer> insertFundChargeDetailed(Context context, String userId, FundAccount fundAccount, Date date, String memo, double money, String billType);

    /**
     * Finds the loan transfer or interest charge paired with the given charge. Returns an
     * Optional, so a missing charge comes back empty instead of null.
     */
    Single<Optional<UserCharge>> findLoanTransferOrInterest(Context context, String userId, UserCharge charge, boolean isPassive);

    Single<Optional<Date>> queryLatestChargeDate(Context context, String providerCode, @android.support.annotation.Nullable String userId);

    /**
     * enable, disable and providerCode are all Strings, the last two nullable, so the compiler
     * cannot catch swapped arguments; pass them in this order.
     */
    Single<Optional<Date>> queryChargeDates(Context context, String enable, @android.support.annotation.Nullable String disable, @android.support.annotation.Nullable String providerCode, boolean extendFlag);

    /**
     * Emits a plain Date rather than an Optional like the neighbouring date queries, and takes
     * both default dates from the caller.
     */
    Single<Date> queryChargeDateRange(Context context, String userId, String fundId, Date defaultStartDate, Date defaultEndDate);

    Single<Optional<UserCharge>> queryChargeById(Context context, @android.support.annotation.NonNull String chargeId);

    /**
     * The ORGANIZE_TYPE annotation marks the accepted values, but the parameter is a plain int and
     * the compiler accepts any int.
     */
    Single<Integer> updateChargeOrganizeType(Context context, String chargeId, @UserCharge.ORGANIZE_TYPE int organizeType);

    Single<Integer> updateChargeRecord(Context context, @android.support.annotation.NonNull UserCharge charge);

    Single<Integer> deleteChargeById(Context context, @android.support.annotation.NonNull String chargeId);

    /**
     * Has the same parameter types as deleteChargesByIdSet at the end, but with both arguments
     * marked NonNull; the signatures alone do not tell the two apart.
     */
    Single<Integer> deleteChargesByIds(Context context, @android.support.annotation.NonNull String userId, @android.support.annotation.NonNull Set<String> idList);

    Single<Optional<Date>> queryChargeByKey(Context context, String booksId, String billName);

    Single<List<UserCharge>> queryChargeList(Context context, String userId, @android.support.annotation.Nullable String date);

    Single<Integer> countSameFlowCharges(Context context, UserCharge userCharge);

    Single<Optional<String>> queryChargeNames(Context context, String chargeId);

    Single<Optional<UserCharge>> queryChargeByNameAndUser(Context context, @android.support.annotation.NonNull String userId, @android.support.annotation.Nullable String fundName);

    Single<Optional<Date>> queryFirstChargeDate(Context context, String userId);

    Single<Integer> addDefaultChargeMembers(Context context, String userId);

    /**
     * Emits an array instead of a List, the only method in this interface to do so.
     */
    Single<UserCharge[]> queryChargeArray(Context context, String chargeId);

    Single<Optional<UserCharge>> queryChargeFirst(Context context, String chargeId);

    Single<ChargeLoan> queryChargeSummary(Context context, String chargeId);

    Single<ChargeRepayment> queryChargeStatistics(Context context, String chargeId);

    Single<Boolean> hasCharges(Context context, String userId);

    Single<Double> sumCharges(Context context, String cardId);

    Single<Optional<UserCharge>> queryChargeLatest(Context context, @android.support.annotation.NonNull String userId);

    Single<Integer> countChargesForUser(Context context, String userId);

    /**
     * Permanently deletes every charge row of the user and returns how many were removed. Runs
     * synchronously and reports database failures as SQLException, not through a deferred result.
     */
    int deleteAllCharges(Context context, String userId) throws SQLException;

    /**
     * Loads the user's raw rows whose version is above beginVersion.
     */
    List<UserCharge.Raw> loadRawCharges(Context context, String userId, long beginVersion) throws SQLException;

    /**
     * Unlike the other restore methods, it also takes the user id, and its first long is named
     * postWriteDate rather than a version.
     */
    boolean restoreRawCharges(Context context, String userId, Iterator<UserCharge.Raw> iterator, long postWriteDate, long version);

    Single<Integer> deleteChargesByIdSet(Context context, String userId, Set<String> chargeIdSet);
}
