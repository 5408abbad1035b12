package com.lormevio.accounting.service;

import android.content.Context;

import io.reactivex.Single;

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

    Single<Boolean> updateOldUserMsg(Context context, User user, SyncBookData obj, boolean mainThread);

    Single<Long> insertRecord(Context context, String tableName);

    /**
     * types is varargs and may be passed with no classes at all.
     */
    Single<Boolean> countWithTypes(Context context, String tableName, long timestamp, Class... types);

    /**
     * types is varargs and may be empty.
     */
    Single<Long> existsWithTypes(Context context, String tableName, Class... types);

    /**
     * This is synchronous and throws SQLException on database failure.
     */
    long getLastId(Context context, String tableName) throws SQLException;

    Single<Long> loadCount(Context context, String sql);

    /**
     * This is synchronous and throws SQLException on database failure.
     */
    long getMaxId(Context context, String tableName) throws SQLException;

    Single<Integer> queryStatus(Context context, String sql);
}
