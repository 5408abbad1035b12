package com.lormevio.accounting.service;

import android.content.Context;

import b.a.ak;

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
    ak<Map<Integer, Map<String, List<UserBillType>>>> loadBillTypeTree(Context context, int userId);

    ak<Integer> insertBillType(Context context, UserBillType obj);

    /**
     * flag is passed as an int alongside the object.
     */
    ak<Integer> insertBillTypeWithFlag(Context context, UserBillType obj, int flag);

    ak<UserBillType> loadBillType(Context context, String accountKey);

    ak<List<UserBillType>> loadBillTypesByGroup(Context context, String groupKey, String groupCode, int flag);

    /**
     * An empty Optional means nothing matched the given key and code.
     */
    ak<Optional<UserBillType>> loadBillTypeByKey(Context context, String sql, String groupKey, String groupCode);

    ak<List<UserBillType>> loadBillTypesByKeys(Context context, String sql, String groupKey,
            String[] groupCodes);

    ak<Integer> insertBillTypes(Context context, List<UserBillType> billTypes);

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
