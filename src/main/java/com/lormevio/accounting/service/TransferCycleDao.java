package com.lormevio.accounting.service;

import android.content.Context;

import io.reactivex.Single;

import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.Optional;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * 现金流转的相关操作。
 */
public interface TransferCycleDao {

    Single<Integer> insertCycle(Context context, TransferCycle cycle);

    /**
     * mainThread is passed through to the implementation to select how the work runs.
     */
    Single<Integer> insertCycleOrUpdate(Context context, TransferCycle cycle, boolean modifyInfo);

    Single<Integer> insertChargeTriple(Context context, UserCharge outCharge, UserCharge inCharge, UserCharge feeCharge);

    /**
     * Marks a transfer's in, out and fee charges modified, or deleted when modifyInfo is false.
     */
    Single<Integer> modifyOrDeleteTransferCharge(Context context, UserCharge inCharge, UserCharge outCharge, UserCharge feeCharge, boolean modifyInfo);

    /**
     * An empty Optional means no cycle matched cycleId.
     */
    Single<Optional<TransferCycle>> loadCycle(Context context, String cycleId);

    Single<List<UserCharge>> loadChargesForCycle(Context context, String userId, String cycleId);

    /**
     * This is synchronous and declares SQLException. The result holds raw rows, not mapped
     * TransferCycle objects.
     */
    List<TransferCycle.Raw> loadRawCycles(Context context, String userId, long version) throws SQLException;

    /**
     * Merges imported raw rows into the table. This consumes the given iterator.
     */
    boolean importTransferCycles(Context context, Iterator<TransferCycle.Raw> iterator, String userId, long version, long newVersion);

    Single<Integer> deleteCycle(Context context, TransferCycle cycle);

    Single<List<TransferCycle>> loadCyclesByUser(Context context, String userId);

    /**
     * Marks the user's duplicated transfer-cycle charges deleted, keeping one in, out and fee
     * charge per transfer. This is synchronous with a void return, so no count comes back.
     */
    void filterRepeatTransferCharges(Context context, String userId, long version);

    int deleteAllCycles(Context context, String userId);

    /**
     * An empty Optional means the cycle has no matching charge.
     */
    Single<Optional<UserCharge>> loadChargeForCycle(Context context, TransferCycle cycle);

    /**
     * Each element is an array of UserCharge. The array length is not fixed by this signature.
     */
    Single<List<UserCharge[]>> loadChargePairs(Context context, String userId);
}
