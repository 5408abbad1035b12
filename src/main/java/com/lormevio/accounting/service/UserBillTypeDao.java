/*
 * Declares the operations on bill types, mixing RxJava Singles with direct calls. Methods
 * returning Single hand over their result when a caller subscribes, and a lookup that may find
 * nothing arrives as an Optional. The raw load, the by-parent map and the two bulk deletes return
 * directly, so they block the caller until done, and loadRawBillTypes and deleteBillTypes declare
 * SQLException.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import io.reactivex.Single;

import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.util.Optional;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 帐户中类别的相关操作。
 */
public interface UserBillTypeDao {

    /**
     * The result nests an Integer key over a String key over a list, so a lookup takes two keys in
     * that order; treeType is an unannotated int.
     */
    Single<Map<Integer, Map<String, List<UserBillType>>>> loadBillTypeTree(Context context, int treeType);

    Single<Integer> deleteBillType(Context context, UserBillType billType);

    Single<Integer> insertBillTypeWithFlag(Context context, UserBillType billType, int flag);

    /**
     * An absent bill type arrives as an empty Optional, not null.
     */
    Single<Optional<UserBillType>> loadBillType(Context context, String chargeId);

    Single<List<UserBillType>> loadBillTypesByGroup(Context context, String userId, String booksId, int type);

    Single<Optional<UserBillType>> loadBillTypeByKey(Context context, String userId, String billId, String booksId);

    /**
     * billIds is an array of ids, and the result is a list.
     */
    Single<List<UserBillType>> loadBillTypesByKeys(Context context, String userId, String booksId,
            String[] billIds);

    Single<Integer> updateBillTypeOrder(Context context, List<UserBillType> billTypes);

    List<UserBillType.Raw> loadRawBillTypes(Context context, String userId, long version) throws SQLException;

    /**
     * Unlike loadBillTypeTree, this returns its map directly and declares no checked exception.
     */
    Map<Integer, List<UserBillType>> loadBillTypesByParent(Context context);

    /**
     * Merges imported raw rows into the table. This consumes the iterator.
     */
    boolean importUserBillTypes(Context context, Iterator<UserBillType.Raw> rawIterator, long sinceVersion, long newVersion);

    /**
     * Deletes every UserBill row of the user. This is synchronous and throws SQLException. It
     * returns a boxed Integer.
     */
    Integer deleteAllUserBills(Context context, String userId) throws SQLException;

    /**
     * Like deleteAllUserBills, this returns a boxed Integer, so a caller that unboxes it must not
     * get null.
     */
    Integer deleteBillTypes(Context context, String userId) throws SQLException;
}
