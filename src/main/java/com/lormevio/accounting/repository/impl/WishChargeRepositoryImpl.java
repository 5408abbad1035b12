/*
 * Reads and writes wish charges in the local ORMLite database. Calls made by the app return RxJava
 * Singles, and the raw-row methods used for sync run synchronously. queryWishChargeTotal gets a
 * wish's balance from a raw SQL string resource. queryWishCharges lists a wish's charges, leaving
 * out those with operation type 2. insertWishCharge stamps each write with a version one past the
 * last finished sync time. restoreRawWishCharges lifts local rows above the incoming version range
 * under the write lock, then merges the incoming rows, keeping the copy with the later write date.
 */
package com.lormevio.accounting.repository.impl;

import android.content.Context;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.WishCharge;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.service.RecordDao;
import com.lormevio.accounting.service.WishChargeDao;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class WishChargeRepositoryImpl implements WishChargeDao {

    /**
     * Unlike the user repository, this reads loadLastFinishedSyncTime, and uses it as the base
     * version for new writes.
     */
    private RecordDao versionProvider;

    public WishChargeRepositoryImpl(RecordDao versionProvider) {
        this.versionProvider = versionProvider;
    }

    @Override
    public Single<Double> queryWishChargeTotal(Context context, final String wishId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Double>() {
            @Override
            public void subscribe(SingleEmitter<Double> e) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    // The SQL comes from a string resource, and the wish id is its only argument.
                    // Each result row is read as an amount followed by a type.
                    String sql = appContext.getResources().getString(R.string.getExistMoneyInWish);
                    GenericRawResults<String[]> wishChargeTemp = dbHelper.getWishChargeDao()
                            .queryRaw(sql, wishId);
                    Iterator<String[]> it_wishChargeTemp = wishChargeTemp.getResults().iterator();
                    double income = 0.0D;
                    double out = 0.0D;
                    while (it_wishChargeTemp.hasNext()) {
                        String[] wish = it_wishChargeTemp.next();
                        // Type 0 is income and any other type is spending. Each row overwrites its
                        // side rather than adding to it. For example, rows ("120","0") and
                        // ("45","1") give 120 - 45 = 75.
                        if (Integer.valueOf(wish[1]) == 0) {
                            income = Double.valueOf(wish[0]);
                        } else {
                            out = Double.valueOf(wish[0]);
                        }
                    }

                    e.onSuccess(income - out);
                } catch (SQLException e1) {
                    // An exception thrown from subscribe reaches the subscriber as an error
                    // through Single.create.
                    throw new RuntimeException(e1);
                }
            }
        });

    }

    @Override
    public Single<List<WishCharge>> queryWishCharges(Context context, final String wishId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<WishCharge>>() {
            @Override
            public void subscribe(SingleEmitter<List<WishCharge>> e) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    QueryBuilder builder = dbHelper.getWishChargeDao().queryBuilder();
                    builder.where().eq("wishid", wishId)
                            .and()
                            .ne("operatortype", 2);
                    // In ORMLite, false means descending, so the latest bill date comes first.
                    builder.orderBy("cbilldate", false);
                    e.onSuccess(builder.query());
                } catch (SQLException e1) {
                    throw new RuntimeException(e1);
                }
            }
        });
    }

    @Override
    public Single<Integer> insertWishCharge(Context context, String userId, final WishCharge wishCharge,
                                        final int operType) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.loadLastFinishedSyncTime(appContext, userId).map(new Function() {
            @Override
            public Object apply(Object o) throws Exception {
                return saveWishCharge((Long) o);
            }

            Integer saveWishCharge(Long v) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                dbHelper.getWriteLock().lock();
                try {
                    Dao<WishCharge, String> dao = dbHelper.getWishChargeDao();
                    // The version is one past the last finished sync time. For example, 41 gives
                    // 42.
                    long version = v + 1;
                    wishCharge.setWriteDate(new Date());
                    wishCharge.setVersion(version);
                    wishCharge.setOperationType(operType);
                    // Operation type 0 inserts and any other value updates. The same value is
                    // stored on the charge, and the number of changed rows is returned.
                    return operType == 0 ? dao.create(wishCharge) :
                            dao.update(wishCharge);
                } catch (SQLException e1) {
                    throw new RuntimeException(e1);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }

            }
        });
    }

    @Override
    public List<WishCharge.Raw> loadRawWishCharges(Context context, String userId, long version) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);
        QueryBuilder<WishCharge.Raw, String> builder = dbHelper.<WishCharge.Raw, String>getRawDao
                (WishCharge.Raw.class).queryBuilder();
        // and(2) joins the user match and the version test, so only this user's rows newer than
        // the given version are returned.
        builder.where().eq("cuserid", userId)
                .gt("iversion", version)
                .and(2);
        return builder.query();
    }

    @Override
    public boolean restoreRawWishCharges(Context context, Iterator<WishCharge.Raw> list, long minVersion,
                                         long maxVersion) {
        DBHelper dbHelper = DBHelper.getInstance(context.getApplicationContext());
        dbHelper.getWriteLock().lock();
        try {
            UpdateBuilder uBuilder;
            JZDao<WishCharge.Raw, String> dao = dbHelper.getRawDao(WishCharge.Raw.class);
            WishCharge.Raw temp;
            // move local rows newer than minVersion above maxVersion
            uBuilder = dao.updateBuilder();
            // This update has no user filter, so every row with iversion above minVersion moves to
            // maxVersion + 1. For example, with a range of 10 to 20, rows at 11 or higher become
            // 21. A later loadRawWishCharges from maxVersion will still include them.
            uBuilder.updateColumnValue("iversion", maxVersion + 1);
            uBuilder.where().gt("iversion", minVersion);
            uBuilder.update();
            // Only the id and write date are selected. The charge id is a bound argument, so one
            // prepared query serves every incoming item.
            JZFastQuery<WishCharge.Raw, String> query = (JZFastQuery<WishCharge.Raw, String>) dao.fastQuery()
                    .selectColumns("chargeid")
                    .selectColumns("cwritedate")
                    .where().eq("chargeid", JZWhere.ARG)
                    .build();
            while (list.hasNext()) {
                WishCharge.Raw item = list.next();
                temp = query.bindArgs(item.chargeId).queryForFirst();
                // An absent charge is inserted. An existing one is overwritten only when its local
                // write date is strictly earlier, so an equal or newer local copy is kept.
                if (temp == null)
                    dao.create(item);
                else if (temp.writeDate.compareTo(item.writeDate) < 0)
                    dao.update(item);
            }

        } catch (SQLException e) {
            // Failures come out as exceptions, so when the method returns normally the result is
            // always true.
            throw new RuntimeException(e);
        } finally {
            dbHelper.getWriteLock().unlock();
        }

        return true;
    }

    /**
     * Deletes every charge of the user and returns how many rows were removed.
     */
    @Override
    public int deleteAllWishCharges(Context context, String userId) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);
        DeleteBuilder<WishCharge, String> builder = dbHelper.getWishChargeDao().deleteBuilder();
        builder.where().eq("cuserid", userId);
        return builder.delete();
    }
}
