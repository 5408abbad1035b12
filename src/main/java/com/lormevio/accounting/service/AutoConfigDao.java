/*
 * Declares the storage operations for a user's AutoConfig rows. Inserts, deletes, updates and
 * queries return an RxJava Single, which delivers one value or one error to the subscriber. The
 * raw load, raw restore and delete-all methods return their results directly; load and restore
 * move AutoConfig.Raw rows in and out, bounded by long version numbers the caller supplies.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import io.reactivex.Single;

import com.lormevio.accounting.db.AutoConfig;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public interface AutoConfigDao {

    Single<Integer> insertAutoConfig(Context context, AutoConfig config);

    Single<List<AutoConfig>> queryAutoConfigs(Context context, String userId);

    Single<List<AutoConfig>> queryAutoConfigsByDate(Context context, String userId, Date date);

    Single<Integer> deleteAutoConfig(Context context, AutoConfig config);

    Single<Integer> updateAutoConfig(Context context, AutoConfig config);

    Single<Map<String, String>> queryAutoConfigMap(Context context, String userId);

    Single<List<String>> queryAutoConfigKeys(Context context, String userId);

    Single<Integer> removeDaySameConfigCharges(Context context, String userId);

    List<AutoConfig.Raw> loadRawAutoConfigs(Context context, String userId, long version) throws SQLException;

    /**
     * Reports its outcome only as a boolean and declares no checked exception, unlike
     * loadRawAutoConfigs just above.
     */
    boolean restoreRawAutoConfigs(Context context, Iterator<AutoConfig.Raw> rawIterator, long minVersion, long version);

    /**
     * Deletes every row of the user and returns the number deleted. Runs synchronously and may
     * throw SQLException.
     */
    int deleteAllAutoConfigs(Context context, String userId) throws SQLException;
}
