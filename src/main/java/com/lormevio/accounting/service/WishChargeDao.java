/*
 * Declares storage for charges made toward a wish: a list and a total per wish id, and inserts
 * tagged with an int operation type, all through RxJava Singles. Raw load, raw restore and
 * delete-all return their results directly.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import io.reactivex.Single;

import com.lormevio.accounting.db.WishCharge;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public interface WishChargeDao {

    Single<List<WishCharge>> queryWishCharges(Context context, String wishId);

    /**
     * operType is a plain int with no annotation limiting its values.
     */
    Single<Integer> insertWishCharge(Context context, String userId, WishCharge wishCharge, int operType);

    Single<Double> queryWishChargeTotal(Context context, String wishId);

    List<WishCharge.Raw> loadRawWishCharges(Context context, String userId, long version) throws SQLException;

    boolean restoreRawWishCharges(Context context, Iterator<WishCharge.Raw> list, long minVersion, long maxVersion);

    /**
     * Deletes every charge of the user and returns how many rows were removed. Runs synchronously.
     */
    int deleteAllWishCharges(Context context, String userId) throws SQLException;
}
