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
     * The result is nested: an Integer key maps to a String-keyed map of bill type lists. userId
     * here is an int.
     */
    Single<Map<Integer, Map<String, List<UserBillType>>>> loadBillTypeTree(Context context, int userId);

    Single<Integer> insertBillType(Context context, UserBillType obj);

    /**
     * flag is passed as an int alongside the object.
     */
    Single<Integer> insertBillTypeWithFlag(Context context, UserBillType obj, int flag);

    Single<UserBillType> loadBillType(Context context, String accountKey);

    Single<List<UserBillType>> loadBillTypesByGroup(Context context, String groupKey, String groupCode, int flag);

    /**
     * An empty Optional means nothing matched the given key and code.
     */
    Single<Optional<UserBillType>> loadBillTypeByKey(Context context, String sql, String groupKey, String groupCode);

    Single<List<UserBillType>> loadBillTypesByKeys(Context context, String sql, String groupKey,
            String[] groupCodes);

    Single<Integer> insertBillTypes(Context context, List<UserBillType> billTypes);

    /**
     * This is synchronous and throws SQLException. It returns raw rows.
     */
    List<UserBillType.Raw> loadRawBillTypes(Context context, String sql, long time) throws SQLException;

    Map<Integer, List<UserBillType>> loadBillTypesByParent(Context context);

    /**
     * This consumes the iterator. time1 and time2 are long bounds.
     */
    boolean hasMatchingBillTypeRaw(Context context, Iterator<UserBillType.Raw> itor, long time1, long time2);

    /**
     * This is synchronous and throws SQLException. It returns a boxed Integer.
     */
    Integer countBillTypes(Context context, String sql) throws SQLException;

    /**
     * This is synchronous and throws SQLException. It returns a boxed Integer count.
     */
    Integer deleteBillTypes(Context context, String sql) throws SQLException;
}
