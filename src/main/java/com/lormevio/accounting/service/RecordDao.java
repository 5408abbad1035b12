package com.lormevio.accounting.service;

import android.content.Context;

import b.a.ak;

import com.lormevio.accounting.db.User;
import com.lormevio.accounting.net.data.SyncBookData;

import java.sql.SQLException;

public interface RecordDao {
    /**
     * This runs synchronously and declares SQLException, so callers must handle database failure
     * directly.
     */
    int removeById(Context context, String tableName, long rid) throws SQLException;

    /**
     * This is synchronous and returns an int. Unlike removeById, it declares no checked exception.
     */
    int updateFlag(Context context, String tableName, long rid, int flag);

    ak<Boolean> insertSyncData(Context context, User user, SyncBookData obj, boolean mainThread);

    ak<Long> insertRecord(Context context, String tableName);

    /**
     * types is varargs and may be passed with no classes at all.
     */
    ak<Boolean> existsWithTypes(Context context, String tableName, long timestamp, Class... types);

    /**
     * types is varargs and may be empty.
     */
    ak<Long> countWithTypes(Context context, String tableName, Class... types);

    /**
     * This is synchronous and throws SQLException on database failure.
     */
    long getLastId(Context context, String tableName) throws SQLException;

    ak<Long> loadCount(Context context, String sql);

    /**
     * This is synchronous and throws SQLException on database failure.
     */
    long getMaxId(Context context, String tableName) throws SQLException;

    ak<Integer> queryStatus(Context context, String sql);
}
