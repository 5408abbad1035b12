package com.lormevio.accounting.service;

import android.content.Context;

import io.reactivex.Single;

import com.lormevio.accounting.db.AutoConfig;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Configuration for automatic, recurring entries.
 */
public interface AutoConfigDao {

    Single<Integer> insertAutoConfig(Context context, AutoConfig userAutoConfig);

    Single<List<AutoConfig>> queryAutoConfigs(Context context, String userId);

    /**
     * Looks up configurations by cycle id and date.
     */
    Single<List<AutoConfig>> queryAutoConfigsByDate(Context context, String cycleId, Date date);

    Single<Integer> deleteAutoConfig(Context context, AutoConfig autoConfig);

    Single<Integer> updateAutoConfig(Context context, AutoConfig autoConfig);

    /**
     * Returns the configurations as a string-to-string map.
     */
    Single<Map<String, String>> queryAutoConfigMap(Context context, String userId);

    Single<List<String>> queryAutoConfigKeys(Context context, String projectId);

    Single<Integer> deleteAutoConfigsByUser(Context context, String userId);

    List<AutoConfig.Raw> loadRawAutoConfigs(Context context, String userId, long offset) throws SQLException;

    /**
     * Returns a boolean, not an exception, so the caller must check the result.
     */
    boolean restoreRawAutoConfigs(Context context, Iterator<AutoConfig.Raw> iterator, long lastUpdate, long lastId);

    /**
     * Runs synchronously and may throw SQLException. Use it to bound the offset loop of
     * loadRawAutoConfigs.
     */
    int countAutoConfigs(Context context, String userId) throws SQLException;
}
