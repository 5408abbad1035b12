/*
 * Saves, reads and syncs a user's extra record for each fund, stored through the helper's
 * ffp-extra DAO and matched on cuserid and cid. A save stamps the record with recordDao's latest
 * version + 1, the current time and an operator type chosen by the caller, and holds the helper's
 * write lock. Reads skip rows whose operatortype is 2. The Raw methods load rows above a version
 * and merge incoming rows by update time, and deleteAllExtras removes a user's rows outright.
 */
package com.lormevio.accounting.repository.impl;

import android.content.Context;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FixedFinanceProductExtra;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.service.FixedFinanceProductExtraDao;
import com.lormevio.accounting.service.RecordDao;
import com.lormevio.accounting.util.Optional;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class FixedFinanceExtraStore implements FixedFinanceProductExtraDao {
    private RecordDao recordDao;

    public FixedFinanceExtraStore(RecordDao recordDao) {
        this.recordDao = recordDao;
    }

    /**
     * createOrUpdate inserts or updates by id, and its changed-line count is emitted. Because
     * operatorType comes from the caller, the same path also does a soft delete when it is passed
     * 2.
     */
    @Override
    public Single<Integer> saveExtra(Context applicationContext, final FixedFinanceProductExtra extra, final int operatorType) {
        final Context appContext = applicationContext.getApplicationContext();
        return recordDao.getLastVersion(appContext, extra.getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long aLong) throws Exception {
                        DBHelper dbHelper = DBHelper.getInstance(appContext);
                        dbHelper.getWriteLock().lock();
                        try {
                            // Example: a latest version of 7 stamps the record with 8.
                            long version = aLong + 1;
                            Date date = new Date();
                            extra.setUpdateTime(date);
                            extra.setVersion(version);
                            extra.setOperatorType(operatorType);
                            return dbHelper.getFfpExtraDao().createOrUpdate(extra).getNumLinesChanged();
                        } finally {
                            dbHelper.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Blocking lookup of the start date of the user's live record for a fund. It returns null when
     * no row matches, and also when the query throws, in which case the exception is only printed.
     */
    @Override
    public Date findLastDate(Context context, String userId, String fundId) {
        Context applicationContext = context.getApplicationContext();
        Date date = null;
        try {
            FixedFinanceProductExtra fixedFinanceProductExtra = (FixedFinanceProductExtra) DBHelper.getInstance(applicationContext).getFfpExtraDao().queryBuilder().where().eq("cuserid", userId).eq("cid", fundId).ne("operatortype", 2).and(3).queryForFirst();
            if (fixedFinanceProductExtra != null) {
                date = fixedFinanceProductExtra.getStartDate();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Uses the same filter as findLastDate but runs asynchronously: a missing row becomes an empty
     * Optional and an SQLException goes to onError.
     */
    @Override
    public Single<Optional<FixedFinanceProductExtra>> queryExtra(Context applicationContext, final String userId, final String fundId) {
        final Context appContext = applicationContext.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<FixedFinanceProductExtra>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<FixedFinanceProductExtra>> emitter) throws Exception {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    FixedFinanceProductExtra extra = helper.getFfpExtraDao().queryBuilder()
                            .where()
                            .eq("cuserid", userId)
                            .eq("cid", fundId)
                            .ne("operatortype", 2)
                            .and(3)
                            .queryForFirst();
                    emitter.onSuccess(Optional.ofNullable(extra));
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public List<FixedFinanceProductExtra.Raw> loadRawExtras(Context applicationContext, String userId, long version) throws SQLException {
        DBHelper helper = DBHelper.getInstance(applicationContext);
        QueryBuilder<FixedFinanceProductExtra.Raw, String> builder = helper.<FixedFinanceProductExtra.Raw, String>getRawDao(FixedFinanceProductExtra.Raw.class).queryBuilder();
        // Rows of the user above the given version, soft-deleted ones included.
        builder.where().eq("cuserid", userId).gt("iversion", version).and(2);
        return builder.query();
    }

    @Override
    public boolean importExtras(Context applicationContext, Iterator<FixedFinanceProductExtra.Raw> iterator, long version, long max) {
        DBHelper helper = DBHelper.getInstance(applicationContext);
        helper.getWriteLock().lock();
        try {
            JZDao<FixedFinanceProductExtra.Raw, String> dao = helper.getRawDao(FixedFinanceProductExtra.Raw.class);
            UpdateBuilder<FixedFinanceProductExtra.Raw, String> updateBuilder = dao.updateBuilder();
            updateBuilder.updateColumnValue("iversion", max + 1);
            updateBuilder.where().gt("iversion",version);
            updateBuilder.update();

            JZFastQuery<FixedFinanceProductExtra.Raw, String> fastQuery =
                    dao.fastQuery().selectColumns("extraid").selectColumns("cwritedate").where().eq("extraid", JZWhere.ARG).build();
            FixedFinanceProductExtra.Raw cloud, local;

            while (iterator.hasNext()) {
                cloud = iterator.next();
                local = fastQuery.bindArgs(cloud.extraId).queryForFirst();
                if (local == null) {
                    dao.create(cloud);
                } else if (local.updateTime.compareTo(cloud.updateTime) < 0) {
                    dao.update(cloud);
                }
            }

        } catch (SQLException e) {
            // The method returns true or throws; finally releases the lock in both cases.
            throw new RuntimeException(e);
        } finally {
            helper.getWriteLock().unlock();
        }

        return true;
    }

    /**
     * Hard-deletes every extra row of the user, including soft-deleted rows, with no lock and no
     * version stamp, and returns the number of rows removed.
     */
    @Override
    public int deleteAllExtras(Context applicationContext, String userId) throws SQLException {
        DBHelper helper = DBHelper.getInstance(applicationContext);
        DeleteBuilder<FixedFinanceProductExtra, String> builder = helper.getFfpExtraDao().deleteBuilder();
        builder.where().eq("cuserid", userId);
        return builder.delete();
    }
}
