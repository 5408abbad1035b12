package com.lormevio.accounting.service;

import android.content.Context;

import io.reactivex.Single;

import com.lormevio.accounting.db.User;
import com.lormevio.accounting.net.data.SyncBookData;

import java.sql.SQLException;

public interface RecordDao {
    /**
     * Deletes the user's sync records other than finished ones from the given time on. This runs
     * synchronously and declares SQLException, so callers must handle database failure directly.
     */
    int deleteUnfinishedSyncRecords(Context context, String userId, long time) throws SQLException;

    /**
     * This is synchronous and returns an int. Unlike deleteUnfinishedSyncRecords, it declares no checked exception.
     */
    int addSyncRecord(Context context, String userId, long time, int flag);

    Single<Boolean> updateOldUserMsg(Context context, User user, SyncBookData syncBookData, boolean clearGesture);

    Single<Long> getLastVersion(Context context, String userId);

    /**
     * types is varargs and may be passed with no classes at all.
     */
    Single<Boolean> hasDataToSync(Context context, String userId, long time, Class... classes);

    /**
     * types is varargs and may be empty.
     */
    Single<Long> loadMaxModifyDate(Context context, String userId, Class... classes);

    /**
     * This is synchronous and throws SQLException on database failure.
     */
    long getLastId(Context context, String userId) throws SQLException;

    Single<Long> loadLastFinishedSyncTime(Context context, String userId);

    /**
     * This is synchronous and throws SQLException on database failure.
     */
    long getLastFinishedSyncTime(Context context, String userId) throws SQLException;

    Single<Integer> deleteFinishedSyncRecords(Context context, String userId);
}
