/*
 * Stores and reads wishes, with their reminders and charges, in the local ORMLite database, mostly
 * as RxJava Singles whose work runs only when subscribed. Reads skip rows whose operatortype is 2,
 * the value deleteWish writes, so a deleted wish is marked rather than removed. Insert, update and
 * delete first get a number from versionSource. Inside one transaction, and while holding the
 * helper's write lock, they then stamp the wish, its reminder and, on delete, its charges with
 * that number plus one. loadRawWishes and restoreRawWishes exchange raw rows by version, and
 * deleteAllWishes physically removes a user's wishes.
 */
package com.lormevio.accounting.repository.impl;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.util.Pair;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.service.RecordDao;
import com.lormevio.accounting.service.WishDao;
import com.lormevio.accounting.data.WishData;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.Wish;
import com.lormevio.accounting.db.WishCharge;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.util.Optional;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Every method looks up the DBHelper singleton from the given context each time, so the instance
 * keeps no database state of its own beyond versionSource.
 */
public class WishRepositoryImpl implements WishDao {

    /**
     * Supplies the per-user number that insertWish, updateWish and deleteWish raise by one to get
     * the version they write.
     */
    private RecordDao versionSource;

    public WishRepositoryImpl(RecordDao versionSource) {
        this.versionSource = versionSource;
    }

    @Override
    public Single<Optional<Wish>> queryWishById(Context context, final String wishId) {
        // Only the application context is captured by the deferred subscribe body, which runs once
        // per subscription on the subscribing thread.
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<Wish>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<Wish>> e) {
                try {
                    Dao<Wish, String> dao = DBHelper.getInstance(appContext).getWishDao();
                    QueryBuilder<Wish, String> qb = dao.queryBuilder();
                    // Matches the given id unless the row is marked deleted; and(2) joins the two
                    // preceding clauses. A missing or deleted wish yields an empty Optional, not
                    // an error.
                    qb.where().eq("wishid", wishId).ne("operatortype", 2).and(2);
                    Wish wish = qb.queryForFirst();
                    e.onSuccess(Optional.ofNullable(wish));
                } catch (SQLException ex) {
                    e.onError(ex);
                }
            }
        });
    }

    @Override
    public Single<Pair<Integer, Integer>> queryWishProgress(Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Pair<Integer, Integer>>() {
            @Override
            public void subscribe(SingleEmitter<Pair<Integer, Integer>> e) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    // The SQL text comes from a string resource and takes userId twice as
                    // positional arguments, in the order passed here.
                    String sql = appContext.getString(R.string.getWishCount);
                    Dao<Wish, String> dao = dbHelper.getWishDao();
                    GenericRawResults<String[]> rawResults = dao.queryRaw(sql, userId, userId);
                    List<String[]> results = rawResults.getResults();
                    // first row holds the total count, any later row the completed count
                    int totalWishCount = 0, completedWishCount = 0;
                    // With no rows both counts stay 0; with more than two rows each later row
                    // overwrites completedWishCount, so only the last one counts.
                    for (int i = 0; i < results.size(); i++) {
                        if (i == 0) {
                            totalWishCount = Integer.valueOf(results.get(0)[0]);
                        } else {
                            completedWishCount = Integer.valueOf(results.get(i)[0]);
                        }
                    }
                    e.onSuccess(Pair.create(totalWishCount, completedWishCount));
                } catch (SQLException ex) {
                    e.onError(ex);
                }
            }
        });
    }

    @Override
    public Single<List<Wish>> queryWishes(Context context, final String userId, final boolean isFinished) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<Wish>>() {
            @Override
            public void subscribe(SingleEmitter<List<Wish>> e) {
                try {
                    Dao<Wish, String> dao = DBHelper.getInstance(appContext).getWishDao();
                    QueryBuilder<Wish, String> qb = dao.queryBuilder();
                    // isFinished true selects status 0, false selects status 1 or 2; both exclude
                    // deleted rows and sort ascending by iorder, so the list follows the order
                    // values the write methods assign.
                    if (isFinished) {
                        qb.where().eq("cuserid", userId).eq("status", 0).ne("operatortype", 2).and(3);
                    } else {
                        qb.where().eq("cuserid", userId).in("status", 1, 2).ne("operatortype", 2).and(3);
                    }
                    qb.orderBy("iorder", true);
                    e.onSuccess(qb.query());
                } catch (SQLException ex) {
                    e.onError(ex);
                }
            }
        });
    }

    @Override
    public Single<Integer> insertWish(Context context, final Wish wish, final String userId) {
        final Context appContext = context.getApplicationContext();
        // The map body runs only after the number arrives. A SQLException rethrown there as
        // RuntimeException reaches subscribers through onError.
        return versionSource.loadLastFinishedSyncTime(appContext, userId).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long count) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                // The write lock is taken before the transaction begins and released in finally,
                // so a failed write never leaves it held.
                dbHelper.getWriteLock().lock();
                try {
                    return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            Date now = new Date();
                            // The new version is one above the count that versionSource reports for
                            // this user. For example, a count of 41 stamps this write with version
                            // 42.
                            long id = count;
                            id++;
                            int inserted = 0;
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                            // Finds the highest iorder among the user's live status-0 wishes and
                            // places the new wish after it: a highest order of 5 gives 6, and no
                            // such wish gives 1.
                            Wish lastWish = dbHelper.getWishDao().queryBuilder().orderBy("iorder", false)
                                    .where().eq("cuserid", userId)
                                    .eq("status", 0).ne("operatortype", 2)
                                    .and(3).queryForFirst();
                            wish.setOrder(null == lastWish ? 1 : (lastWish.getOrder() + 1));
                            // The start date is a yyyy-MM-dd string formatted from the same
                            // instant used for the write date, so the two agree.
                            wish.setStartDate(dateFormat.format(now));
                            wish.setWriteDate(now);
                            wish.setOperationType(0);
                            wish.setVersion(id);
                            // The count adds the wish row and, when a reminder is attached, its
                            // row, so a successful insert returns 1 or 2. A failure in either
                            // create rolls both back through the transaction.
                            inserted += dbHelper.getWishDao().create(wish);
                            Remind remind = wish.getRemind();
                            if (remind != null) {
                                remind.setUpdateTime(now);
                                remind.setOperationType(0);
                                remind.setVersion(id);
                                inserted += dbHelper.getRemindDao().create(remind);
                            }
                            return inserted;
                        }
                    });
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public Single<Integer> updateWish(Context context, final Wish wish, final String userId) {
        final Context appContext = context.getApplicationContext();
        // Same version flow as insertWish: the number from versionSource plus one becomes the
        // version of the wish and of its reminder.
        return versionSource.loadLastFinishedSyncTime(appContext, userId).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long count) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                dbHelper.getWriteLock().lock();
                try {
                    return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            Date now = new Date();
                            long id = count;
                            id++;
                            int updated = 0;
                            // Unlike insertWish, this takes the highest iorder among wishes whose
                            // status is not 0, so the updated wish moves to the end of that group:
                            // a highest order of 3 gives 4.
                            Wish lastWish = dbHelper.getWishDao().queryBuilder().orderBy("iorder", false)
                                    .where().eq("cuserid", userId)
                                    .ne("status", 0).ne("operatortype", 2)
                                    .and(3).queryForFirst();
                            wish.setOrder(lastWish == null ? 1 : (lastWish.getOrder() + 1));
                            wish.setWriteDate(now);
                            wish.setOperationType(1);
                            wish.setVersion(id);
                            updated += dbHelper.getWishDao().update(wish);
                            Dao<Remind, String> remindDao = dbHelper.getRemindDao();
                            Remind remind = wish.getRemind();
                            // The reminder is created if absent or updated if present, and its
                            // last-remind date is cleared. Its row is not added to the returned
                            // count, which covers only the wish.
                            if(remind != null) {
                                remind.setUpdateTime(new Date());
                                remind.setOperationType(1);
                                remind.setLastRemindDate(null);
                                remind.setVersion(id);
                                remindDao.createOrUpdate(remind);
                            }
                            return updated;
                        }
                    });
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public Single<Integer> deleteWish(Context context, final Wish wish, final String userId) {
        final Context appContext = context.getApplicationContext();
        // The version flow is the same as in insertWish, and the one number stamps the wish, every
        // charge of it and its reminder.
        return versionSource.loadLastFinishedSyncTime(appContext, userId).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long count) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                dbHelper.getWriteLock().lock();
                try {
                    return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            Date now = new Date();
                            long id = count;
                            id++;
                            int deleted = 0;
                            // Deleting only marks the wish with operatortype 2 and a new version;
                            // the row stays in the table with that mark.
                            wish.setWriteDate(now);
                            wish.setOperationType(2);
                            wish.setVersion(id);
                            deleted += dbHelper.getWishDao().update(wish);
                            // Every charge with this wish id gets the same mark, write date and
                            // version, and the number of charges touched is added to the result.
                            // For example, a wish with 3 charges and a reminder returns 5.
                            UpdateBuilder<WishCharge, String> updateBuilder = dbHelper.getWishChargeDao().updateBuilder();
                            updateBuilder.updateColumnValue("operatortype", 2)
                                    .updateColumnValue("cwritedate", now)
                                    .updateColumnValue("iversion", id)
                                    .where().eq("wishid", wish.getWishId());
                            deleted += updateBuilder.update();
                            Remind remind = wish.getRemind();
                            if (remind != null) {
                                remind.setVersion(id);
                                remind.setUpdateTime(now);
                                remind.setOperationType(2);
                                deleted += dbHelper.getRemindDao().update(remind);
                            }
                            return deleted;
                        }
                    });
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public List<Wish.Raw> loadRawWishes(Context context, String userId, long version) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        final JZDao<Wish.Raw, String> rawDao = helper.getRawDao(Wish.Raw.class);
        // Returns every row of the user with a version strictly above the given one, deleted rows
        // included, as raw objects. It runs directly on the caller's thread without the write
        // lock.
        return rawDao.queryBuilder().where().eq("cuserid", userId).gt("iversion", version).and(2).query();
    }

    @Override
    public boolean restoreRawWishes(Context context, Iterator<Wish.Raw> iterator, long startVer, long endVer) {
        DBHelper helper = DBHelper.getInstance(context);
        helper.getWriteLock().lock();
        try {
            final JZDao<Wish.Raw, String> rawWishDao = helper.getRawDao(Wish.Raw.class);
            // move local rows newer than startVer past the incoming version range
            UpdateBuilder<Wish.Raw, String> updateBuilder = rawWishDao.updateBuilder();
            updateBuilder.updateColumnValue("iversion", endVer + 1);
            // This condition has no user filter, so every raw wish row above startVer moves. For
            // example, with startVer 10 and endVer 20, a local row at 15 becomes 21.
            updateBuilder.where().gt("iversion", startVer);
            updateBuilder.update();
            // The prepared lookup selects only the id and write date and is rebound for each
            // incoming row through bindArgs.
            JZFastQuery<Wish.Raw, String> query = rawWishDao.fastQuery()
                    .selectColumns("wishid")
                    .selectColumns("cwritedate")
                    .where()
                    .eq("wishid", JZWhere.ARG)
                    .build();
            // insert unknown wishes, overwrite existing ones only when the incoming row is newer
            while (iterator.hasNext()) {
                Wish.Raw wish = iterator.next();
                // A null result means no local row has this id, so the incoming row is created as
                // it is.
                Wish.Raw present = query.bindArgs(wish.wishId).queryForFirst();
                if (present == null) {
                    rawWishDao.create(wish);
                } else {
                    // A local write date equal to or newer than the incoming one keeps the local
                    // row; only a strictly older one is replaced.
                    if (present.writeDate.compareTo(wish.writeDate) < 0) {
                        rawWishDao.update(wish);
                    }
                }
            }
        } catch (SQLException e) {
            // A SQLException stops the loop and surfaces as RuntimeException, and rows applied
            // before it stay since no transaction wraps them. true is returned only when every row
            // was handled.
            throw new RuntimeException(e);
        } finally {
            helper.getWriteLock().unlock();
        }
        return true;
    }

    @Override
    public int deleteAllWishes(Context context, String userId) throws SQLException {
        int deleteCount = 0;
        Dao<Wish, String> dao = DBHelper.getInstance(context).getWishDao();
        DeleteBuilder<Wish, String> deleteBuilder = dao.deleteBuilder();
        deleteBuilder.where().eq("cuserid", userId);
        deleteCount += deleteBuilder.delete();
        return deleteCount;
    }

    @Override
    public Single<Optional<WishData>> queryWishData(Context context, String remindId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<WishData>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<WishData>> e) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    // Looks up the live wish tied to the reminder id; the money query runs only
                    // when one is found, otherwise hadMoney stays 0.
                    Wish wish = dbHelper.getWishDao().queryBuilder().where().eq("remindid", remindId)
                            .ne("operatortype", 2)
                            .and(2).queryForFirst();
                    double hadMoney = 0.0;
                    if (wish != null) {
                        Resources res = appContext.getResources();
                        String getExistMoneyInWishSql = res.getString(R.string
                                .getExistMoneyInWish);
                        Dao<WishCharge, String> wishChargerDao = dbHelper.getWishChargeDao();
                        GenericRawResults<String[]> existsMoneyResult = wishChargerDao
                                .queryRaw(getExistMoneyInWishSql, wish
                                        .getWishId());
                        double saveMoney = 0.0, withDrawMoney = 0.0;
                        // Each result row is read as amount then type. Type 0 is saved money and
                        // any other type is withdrawn money, and a later row of the same type
                        // overwrites the earlier one. For example, rows (300, 0) and (120, 1) give
                        // 180.
                        for (String[] data : existsMoneyResult.getResults()) {
                            int type = Integer.valueOf(data[1]);
                            if (type == 0) {
                                saveMoney = Double.valueOf(data[0]);
                            } else {
                                withDrawMoney = Double.valueOf(data[0]);
                            }
                        }
                        hadMoney = saveMoney - withDrawMoney;
                    }
                    // When no wish matches, this emits an empty Optional rather than an error.
                    e.onSuccess(wish == null ? Optional.<WishData>empty() : Optional.of(new WishData(wish, hadMoney)));
                } catch (SQLException ex) {
                    e.onError(ex);
                }
            }
        });
    }

    @Override
    public Single<Integer> updateWishList(Context context, final List<Wish> wishes) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> e) {
                // Each wish is written exactly as it is, with no new version, write date or order,
                // and without a transaction, so a failure midway keeps the earlier updates. The
                // result is the summed row count.
                int updated = 0;
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                dbHelper.getWriteLock().lock();
                try {
                    Dao<Wish, String> wishDao = dbHelper.getWishDao();
                    for (Wish wish : wishes) {
                        updated += wishDao.update(wish);
                    }
                    e.onSuccess(updated);
                } catch (SQLException ex) {
                    e.onError(ex);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
            }
        });
    }
}
