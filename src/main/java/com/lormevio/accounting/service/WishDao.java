/*
 * Declares wish storage for a user: insert, update, batch update, delete, and queries by id, by
 * finished state, by a remind id and for a progress pair, each through an RxJava Single. Raw load
 * and delete-all return directly and declare SQLException; raw restore returns a boolean and
 * declares none.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import io.reactivex.Single;

import com.lormevio.accounting.data.WishData;
import com.lormevio.accounting.db.Wish;
import com.lormevio.accounting.util.Optional;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public interface WishDao {

    Single<Integer> insertWish(Context context, Wish wish, String userId);

    Single<Optional<Wish>> queryWishById(Context context, String wishId);

    Single<List<Wish>> queryWishes(Context context, String userId, boolean isFinished);

    /**
     * Uses the support-library Pair of two Integers, not the android.util.Pair that
     * ExpenseChargeDao uses.
     */
    Single<android.support.v4.util.Pair<Integer, Integer>> queryWishProgress(Context context, String userId);

    List<Wish.Raw> loadRawWishes(Context context, String userId, long version) throws SQLException;

    boolean restoreRawWishes(Context context, Iterator<Wish.Raw> iterator, long startVer, long endVer);

    Single<Optional<WishData>> queryWishData(Context context, String remindId);

    Single<Integer> deleteWish(Context context, Wish wish, String userId);

    Single<Integer> updateWish(Context context, Wish wish, String userId);

    /**
     * Updates a batch of existing wishes. The Integer result is produced by the implementation.
     */
    Single<Integer> updateWishList(Context context, List<Wish> wishes);

    /**
     * Synchronous like the raw methods: it returns an int count and declares SQLException instead
     * of emitting through a Single.
     */
    int deleteAllWishes(Context context, String userId) throws SQLException;
}
