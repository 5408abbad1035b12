package com.lormevio.accounting.service;

import android.content.Context;

import b.a.ak;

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

/**
 * Read, write and sync-support operations for user charges. Most methods return a deferred result,
 * and the raw load and restore methods run synchronously.
 */
public interface UserChargeDao {

    ak<Integer> insertCharge(Context context, @android.support.annotation.af UserCharge charge);

    /**
     * The extra boolean is passed through to the implementation and is not interpreted here.
     */
    ak<Integer> insertChargeWithFlag(Context context, @android.support.annotation.af UserCharge charge, boolean updateFlag);

    ak<Integer> insertFundCharge(Context context, FundAccount account, double money, Date date);

    ak<Integer> insertTransfer(Context context, String cycleId, FundAccount from, FundAccount to, String date, double money);

    ak<Integer> insertFundChargeDetailed(Context context, String billTypeId, FundAccount account, Date date, String note, double money, String fundInfo);

    /**
     * Returns an Optional, so a missing or unchanged charge can come back empty instead of null.
     */
    ak<Optional<UserCharge>> updateCharge(Context context, String projectId, UserCharge charge, boolean projectChanged);

    ak<Optional<Date>> queryLatestChargeDate(Context context, String providerCode, @android.support.annotation.ag String userId);

    ak<Optional<Date>> queryChargeDates(Context context, String enable, @android.support.annotation.ag String disable, @android.support.annotation.ag String providerCode, boolean extendFlag);

    ak<Date> queryChargeDateRange(Context context, String userId, String cycleId, Date date, Date cycleEndDate);

    ak<Optional<UserCharge>> queryChargeById(Context context, @android.support.annotation.af String chargeId);

    ak<Integer> queryChargesByOrganizeType(Context context, String userId, @UserCharge.ORGANIZE_TYPE int organizeType);

    ak<Integer> updateChargeRecord(Context context, @android.support.annotation.af UserCharge charge);

    ak<Integer> deleteChargesByUser(Context context, @android.support.annotation.af String userId);

    /**
     * Both the user id and the id set are annotated the same way as other required parameters.
     */
    ak<Integer> deleteChargesByIds(Context context, @android.support.annotation.af String userId, @android.support.annotation.af Set<String> idList);

    ak<Optional<UserCharge>> queryChargeByKey(Context context, String userId, String fundName);

    ak<List<UserCharge>> queryChargeList(Context context, String userId, @android.support.annotation.ag String date);

    ak<Integer> saveCharge(Context context, UserCharge charge);

    ak<Optional<String>> queryChargeNames(Context context, String userId);

    ak<Optional<Date>> queryChargeByNameAndUser(Context context, @android.support.annotation.af String userId, @android.support.annotation.ag String fundName);

    ak<Optional<Date>> queryFirstChargeDate(Context context, String userId);

    ak<Integer> deleteCharge(Context context, String userId);

    ak<UserCharge[]> queryChargeArray(Context context, String userId);

    ak<Optional<UserCharge>> queryChargeFirst(Context context, String userId);

    ak<ChargeLoan> queryChargeSummary(Context context, String loanId);

    ak<ChargeRepayment> queryChargeStatistics(Context context, String repaymentId);

    ak<Boolean> hasCharges(Context context, String userId);

    ak<Double> sumCharges(Context context, String loanId);

    ak<Optional<UserCharge>> queryChargeLatest(Context context, @android.support.annotation.af String userId);

    ak<Integer> countChargesForUser(Context context, String userId);

    /**
     * Runs synchronously and reports database failures as SQLException, not through a deferred
     * result. It is the companion to loadRawCharges for paging.
     */
    int countCharges(Context context, String userId) throws SQLException;

    /**
     * Pages through raw rows starting at offset, so repeated calls with increasing offsets read
     * the whole set. Use countCharges to size the loop.
     */
    List<UserCharge.Raw> loadRawCharges(Context context, String userId, long offset) throws SQLException;

    /**
     * Consumes the iterator to write raw rows back. lastUpdate and lastId come from the caller's
     * sync state. The boolean reports success instead of throwing.
     */
    boolean restoreRawCharges(Context context, String userId, Iterator<UserCharge.Raw> iterator, long lastUpdate, long lastId);

    /**
     * Has the same shape as deleteChargesByIds but without its parameter annotations.
     */
    ak<Integer> deleteChargesByIdSet(Context context, String userId, Set<String> idList);
}
