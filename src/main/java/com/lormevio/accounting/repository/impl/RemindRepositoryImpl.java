/*
 * Stores reminders for each user through the shared DBHelper and feeds them into a version-based
 * sync. The versioned edits (insertRemind, setRemindEnabled, deleteRemind) first fetch the user's
 * last version from the RecordDao given to the constructor. They then stamp the row with that
 * version plus one, the current time and an operation type, all under the helper's write lock.
 * loadRawReminds hands out rows above a given version, and importReminds merges a batch of
 * incoming rows in one transaction. The Single-returning methods touch the database only when
 * subscribed; the others run at once on the calling thread.
 */
package com.lormevio.accounting.repository.impl;

import android.content.Context;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.service.RecordDao;
import com.lormevio.accounting.service.RemindDao;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.Optional;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public class RemindRepositoryImpl implements RemindDao {

    private Logger2 logger = new Logger2();

    /**
     * Supplies the user's last version, which each versioned edit adds one to before writing.
     */
    private RecordDao versionSource;

    public RemindRepositoryImpl(RecordDao versionSource) {
        this.versionSource = versionSource;
    }

    @Override
    public List<Remind.Raw> loadRawReminds(Context context, String userId, long version) throws SQLException {
        QueryBuilder<Remind.Raw, String> builder = DBHelper.getInstance(context).<Remind.Raw, String>getRawDao(Remind.Raw.class).queryBuilder();
        // and(2) joins the two preceding clauses, so only this user's rows with iversion strictly
        // above version come back; with version 20, a row at 20 is left out and a row at 21 is
        // returned.
        return builder.where()
                .gt("iversion", version)
                .eq("cuserid", userId)
                .and(2).query();
    }

    @Override
    public boolean importReminds(final Context context, final Iterator<Remind.Raw> iterator, final long previousVersion, final long version) {
        final Context appContext = context.getApplicationContext();
        final DBHelper helper = DBHelper.getInstance(appContext);
        // The lock is taken before the try, so the finally only unlocks a lock this thread holds;
        // it stays held for the whole transaction.
        helper.getWriteLock().lock();
        try {
            // One transaction covers the re-stamping and every merged row, so an exception in any
            // step rolls all of them back and surfaces here as a SQLException.
            return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    JZDao<Remind.Raw, String> dao = helper.getRawDao(Remind.Raw.class);
                    UpdateBuilder<Remind.Raw, String> updateBuilder = dao.updateBuilder();
                    // Rows written locally after previousVersion move to version + 1: with
                    // previousVersion 10 and version 15 they end at 16, so a later loadRawReminds
                    // with version 15 still returns them.
                    updateBuilder.updateColumnValue("iversion", version + 1);
                    updateBuilder.where().gt("iversion", previousVersion);
                    updateBuilder.update();
                    // The query is prepared once and re-bound per incoming row; it reads only the
                    // three columns the merge below needs.
                    JZFastQuery<Remind.Raw, ?> queryRemind = dao.fastQuery()
                            .selectColumns("cremindid").selectColumns("cwritedate").selectColumns("clastremind")
                            .where().eq("cremindid", JZWhere.ARG).build();
                    while (iterator.hasNext()) {
                        Remind.Raw nextRemind = iterator.next();
                        Remind.Raw remind1 = queryRemind.bindArgs(nextRemind.remindId).queryForFirst();
                        // An id with no local row is inserted as it arrives.
                        if (remind1 == null) dao.create(nextRemind);
                        else {
                            // a newer incoming row replaces the local one but keeps its last remind date
                            if (remind1.updateTime.compareTo(nextRemind.updateTime) < 0) {
                                nextRemind.lastRemindDate = remind1.lastRemindDate;
                                // The whole incoming row is written over the local one, so every
                                // column except the kept last remind date takes the incoming
                                // value; when the local time is equal or newer, nothing is written
                                // for this id.
                                dao.update(nextRemind);
                            }
                        }
                    }
                    return true;
                }
            });
        } catch (SQLException e) {
            // A failed import yields false after the rollback, and the finally still releases the
            // lock.
            logger.d("mergeRemind failed", e);
            return false;
        } finally {
            helper.getWriteLock().unlock();
        }
    }

    @Override
    public Single<List<Remind>> listReminds(Context context, final String userId) {

        final Context appContext = context.getApplicationContext();

        // Nothing is queried until subscription, and any failure in the helper or the query
        // reaches the subscriber through onError.
        return Single.create(new SingleOnSubscribe<List<Remind>>() {

            @Override
            public void subscribe(SingleEmitter<List<Remind>> emitter) {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    QueryBuilder<Remind, String> builder = helper.getRemindDao().queryBuilder();
                    // Every row of the user comes back, whatever its operation type or state, in
                    // no set order.
                    builder.where().eq("cuserid", userId);
                    emitter.onSuccess(builder.query());
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<Optional<Remind>> findRemind(Context context, final String remindId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<Remind>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<Remind>> emitter) {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    Remind remind = helper.getRemindDao().queryForId(remindId);
                    // A missing id gives an empty Optional rather than an error.
                    emitter.onSuccess(Optional.ofNullable(remind));
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Sets the remind's last remind date to the given date and yields 1 if the row was updated, or
     * 0 if the id is absent.
     */
    @Override
    public Single<Integer> updateLastRemindDate(Context context, final String remindId, final Date date) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) {
                DBHelper helper = DBHelper.getInstance(appContext);
                // The lock is held across the read and the update, so no other locked writer
                // changes the row in between; version and operation type are left as they were.
                helper.getWriteLock().lock();
                try {
                    Dao<Remind, String> dao = helper.getRemindDao();
                    Remind remind = dao.queryForId(remindId);
                    int update = 0;
                    if (remind != null) {
                        remind.setLastRemindDate(date);
                        update = dao.update(remind);
                    }
                    emitter.onSuccess(update);
                } catch (Exception e) {
                    emitter.onError(e);
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public Single<Integer> insertRemind(Context context, final Remind remind) {
        final Context appContext = context.getApplicationContext();
        // The edit runs inside map once the user's last version arrives; an exception here is
        // wrapped and reaches the subscriber as an error.
        return versionSource.getLastVersion(appContext, remind.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) {
                DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                try {
                    remind.setUpdateTime(new Date());
                    remind.setOperationType(1);
                    remind.setLastRemindDate(null);
                    // A last version of 41 stamps the remind with 42, so loadRawReminds with
                    // version 41 returns it.
                    remind.setVersion(version + 1);
                    Dao<Remind, String> dao = helper.getRemindDao();
                    Remind remind1 = dao.queryForId(remind.getRemindId());
                    // An existing id is overwritten rather than inserted, so saving the same
                    // remind twice still leaves one row; the result is the row count from update
                    // or create.
                    if (remind1 != null) {
                        remind.setLastRemindDate(null);
                        return dao.update(remind);
                    } else {
                        return dao.create(remind);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public Single<Integer> setRemindEnabled(Context context, final String userId, final String remindId, final boolean enable) {
        final Context appContext = context.getApplicationContext();
        return versionSource.getLastVersion(appContext, userId).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) {
                DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                try {
                    Dao<Remind, String> dao = helper.getRemindDao();
                    Remind remind1 = dao.queryForId(remindId);
                    // Stays 0 when the id is absent, so the Single then yields 0 without writing.
                    int update = 0;
                    if (remind1 != null) {
                        remind1.setUpdateTime(new Date());
                        remind1.setOperationType(1);
                        remind1.setVersion(version + 1);
                        // state stores 1 for enabled and 0 for disabled.
                        remind1.setState(enable ? 1 : 0);
                        update = dao.update(remind1);
                    }
                    return update;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public Single<Integer> deleteRemind(Context context, final String userId, final Remind remind) {
        final Context appContext = context.getApplicationContext();
        return versionSource.getLastVersion(appContext, userId).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) {
                DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                Dao<Remind, String> dao;
                try {
                    dao = helper.getRemindDao();
                    // Operation type 2 marks the remind as deleted while the row stays in the
                    // table with a new version and time; the passed remind is changed in place and
                    // written by its id.
                    remind.setOperationType(2);
                    remind.setVersion(version + 1);
                    remind.setUpdateTime(new Date());
                    return dao.update(remind);
                } catch (SQLException e) {
                    logger.d("delete remind failed->" + remind, e);
                    throw new RuntimeException(e);
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public int deleteAllReminds(Context context, final String userId) {
        DBHelper helper = DBHelper.getInstance(context);
        try {
            // Removes the user's rows outright, with no version stamp and without the write lock;
            // yields the number of rows deleted, or -1 after a SQLException.
            DeleteBuilder<Remind, String> builder = helper.getRemindDao().deleteBuilder();
            builder.where().eq("cuserid", userId);
            return builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return -1;
    }
}
