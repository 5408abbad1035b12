/*
 * Stores transfer cycles and the transfer charges tied to them through the ORMLite DAOs of
 * DBHelper, mostly behind RxJava Singles. Each versioned write first asks the RecordDao for the
 * user's last version, then stamps rows with that version plus one and a fresh update time under
 * the helper's write lock. Transfer charges of a cycle share a cid of "<cycleId>-<suffix>" and ids
 * ending in "_4" (out), "_3" (in) or "_29" (fee). buildTransferCharges creates them, and the
 * lookup, grouping, fee-id derivation and duplicate filtering all rely on that scheme. Most
 * deletes set operatortype to 2 and keep the row, and several queries skip such rows.
 * loadRawCycles and importTransferCycles exchange rows by version for syncing.
 */
package com.lormevio.accounting.repository.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.service.RecordDao;
import com.lormevio.accounting.service.TransferCycleDao;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.Optional;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Implements TransferCycleDao on the DAOs from DBHelper; the user id is passed on each call, and
 * the only state is the logger and the version source.
 */
public class TransferCycleStore implements TransferCycleDao {

    private Logger2 logger = new Logger2();
    /**
     * Supplies the latest stored version per user; each of the five versioned writes maps it to
     * version + 1 before touching the database.
     */
    private RecordDao versionSource;

    /**
     * The RecordDao is used only for getLastVersion, before each versioned write.
     */
    public TransferCycleStore(RecordDao store) {
        this.versionSource = store;
    }

    /**
     * Creates or replaces the cycle, and for a cycle of type -1 also its transfer charges with
     * suffix "1", in one transaction under the write lock. The count adds charge rows created to
     * cycle rows changed, e.g. 2 + 1 = 3 without a fee or 3 + 1 = 4 with one. Any exception is
     * logged, the transaction rolls back and 0 is emitted.
     */
    @Override
    public Single<Integer> insertCycle(Context context, final TransferCycle cycle) {
        // Only the application context is captured by the mapping function, which runs later when
        // the Single is subscribed.
        final Context appContext = context.getApplicationContext();
        return versionSource.getLastVersion(appContext, cycle.getUserId())
                .map(new io.reactivex.functions.Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long version) throws Exception {
                        DBHelper dbHelper = DBHelper.getInstance(appContext);
                        // The lock is taken before the transaction and released in finally, so
                        // other writers on this lock wait even when the transaction throws.
                        dbHelper.getWriteLock().lock();
                        Integer result = 0;
                        try {
                            result = TransactionManager.callInTransaction(DBHelper.getInstance(appContext).getConnectionSource(),
                                    new Callable<Integer>() {

                                        @Override
                                        public Integer call() throws Exception {
                                            // The same version + 1 goes on the cycle and on every
                                            // charge, so they all count as newer than anything the
                                            // RecordDao has recorded for the user.
                                            final long newVersion = version + 1;
                                            Date now = new Date();
                                            cycle.setUpdateTime(now);
                                            cycle.setAddTime(now);
                                            cycle.setVersion(newVersion);
                                            int insertCount = 0;
                                            // Only type -1 cycles get charges here; the suffix "1"
                                            // gives cids "<cycleId>-1", the same value
                                            // insertCycleOrUpdate falls back to when no charge
                                            // exists.
                                            if (cycle.getCycleType() == -1) {
                                                UserCharge[] charges = buildTransferCharges(cycle, now, newVersion, "1");
                                                for (UserCharge c : charges) {
                                                    insertCount += dbHelper.getUserChargeDao().create(c);
                                                }
                                            }
                                            // createOrUpdate inserts or overwrites by id, so
                                            // re-inserting an existing cycle id replaces the row
                                            // instead of failing.
                                            insertCount += dbHelper.getTransferCycleDao().createOrUpdate(cycle).getNumLinesChanged();
                                            return insertCount;
                                        }
                                    });
                        } catch (Exception e) {
                            logger.d("addTransferCycle failed", e);
                        } finally {
                            dbHelper.getWriteLock().unlock();
                        }
                        return result;
                    }
                });
    }

    /**
     * Updates a cycle with operation type 1 and version + 1, and when modifyInfo is false for a
     * type -1 cycle also writes a fresh set of transfer charges reusing the newest charge's
     * suffix. The charge inserts and the cycle update run under the write lock but with no
     * enclosing transaction. Only SQLException is caught; it is logged and 0 is emitted, otherwise
     * the count is charges created plus cycle rows updated.
     */
    @Override
    public Single<Integer> insertCycleOrUpdate(Context context, final TransferCycle cycle, final boolean modifyInfo) {
        final Context appContext = context.getApplicationContext();
        return versionSource.getLastVersion(appContext, cycle.getUserId())
                .map(new io.reactivex.functions.Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long version) throws Exception {
                        DBHelper helper = DBHelper.getInstance(appContext);
                        Integer rate = 0;
                        helper.getWriteLock().lock();
                        try {
                            int changed = 0;
                            Date now = new Date();
                            final long newVersion = version + 1;

                            cycle.setUpdateTime(now);
                            cycle.setOperationType(1);
                            cycle.setVersion(newVersion);
                            // With modifyInfo true, or a cycle type other than -1, only the cycle
                            // row is updated.
                            if (!modifyInfo && cycle.getCycleType() == -1) {
                                Dao<UserCharge, String> userChargeDao = helper.getUserChargeDao();
                                QueryBuilder<UserCharge, String> builder = userChargeDao.queryBuilder();
                                // The three conditions are joined by and(3); the LIKE pattern is
                                // the cycle id followed by "-" and a wildcard, so it matches the
                                // cids of the cycle's charges.
                                builder.where().eq("cuserid", cycle.getUserId())
                                        .eq("ichargetype", 5)
                                        .like("cid", cycle.getCycleId() + "-%").and(3);
                                // Newest bill date first, so queryForFirst returns the most recent
                                // type-5 charge of this cycle.
                                builder.orderBy("cbilldate", false);
                                UserCharge latestCharge = builder.queryForFirst();
                                // getTypeId holds the charge's cid, since buildTransferCharges
                                // stores the "<cycleId>-<suffix>" string there.
                                String lastCid = latestCharge == null ? cycle.getCycleId() + "-1" : latestCharge.getTypeId();
                                // Takes the text after the last '-' of the newest charge's cid, so
                                // the new charges reuse that suffix as "<cycleId>-<suffix>"; for
                                // example, a cid of "c1-3" gives "3". A cycle with no type-5
                                // charge yet uses the suffix "1", as insertCycle does.
                                String uuid = lastCid.substring(lastCid.lastIndexOf("-") + 1, lastCid.length());
                                UserCharge[] charges = buildTransferCharges(cycle, now, newVersion, uuid);
                                for (UserCharge charge : charges) {
                                    changed += userChargeDao.create(charge);
                                }
                            }
                            // update matches by id, so a cycle not yet stored updates 0 rows and
                            // is not inserted.
                            rate = changed + helper.getTransferCycleDao().update(cycle);
                        } catch (SQLException e) {
                            logger.d("updateTransferCycle failed->", e);
                        } finally {
                            helper.getWriteLock().unlock();
                        }
                        return rate;
                    }
                });
    }

    /**
     * Soft-deletes the cycle: operation type 2, a new update time and version + 1 are written with
     * update, and the row stays. Its charges are not touched here; the result is the rows updated,
     * or 0 if anything throws.
     */
    @Override
    public Single<Integer> deleteCycle(Context context, final TransferCycle cycle) {
        final Context appContext = context.getApplicationContext();
        return versionSource.getLastVersion(appContext, cycle.getUserId()).map(new io.reactivex.functions.Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) throws Exception {
                Integer result = 0;
                DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                try {
                    Dao<TransferCycle, String> dao = helper.getTransferCycleDao();
                    cycle.setOperationType(2);
                    cycle.setUpdateTime(new Date());
                    cycle.setVersion(version + 1);
                    result = dao.update(cycle);
                } catch (Exception e) {
                    logger.d("deleteTransferCycle failed->", e);
                } finally {
                    helper.getWriteLock().unlock();
                }
                return result;
            }
        });
    }

    /**
     * Looks the cycle up by primary key and emits an empty Optional when none exists. Soft-deleted
     * cycles are still returned, since no operation type filter applies; query errors go to
     * onError.
     */
    @Override
    public Single<Optional<TransferCycle>> loadCycle(Context context, final String cycleId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<TransferCycle>>() {
            @Override
            public void subscribe(final SingleEmitter<Optional<TransferCycle>> e) {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    Dao<TransferCycle, String> dao = helper.getTransferCycleDao();
                    Optional<TransferCycle> cycle = Optional.ofNullable(dao.queryForId(cycleId));
                    e.onSuccess(cycle);
                } catch (Exception ex) {
                    e.onError(ex);
                    logger.d("getTransferCycleById failed->", ex);
                }
            }
        });
    }

    /**
     * Emits the user's non-deleted charges of type 4 or 5 whose cid equals cycleId exactly and
     * whose bill id is "3" or "4", all five conditions joined by and(5). Ordering by ibillid
     * ascending puts in charges ("3") before out charges ("4"); an empty list is emitted when
     * nothing matches.
     */
    @Override
    public Single<List<UserCharge>> loadChargesForCycle(Context context, final String userId, final String cycleId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<UserCharge>>() {
            @Override
            public void subscribe(final SingleEmitter<List<UserCharge>> e) {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    Dao<UserCharge, String> dao = helper.getUserChargeDao();
                    QueryBuilder<UserCharge, String> builder = dao.queryBuilder();
                    builder.where().in("ichargetype", 4, 5)
                            .eq("cid", cycleId).in("ibillid", "3", "4")
                            .eq("cuserid", userId).ne("operatortype", 2).and(5);
                    builder.orderBy("ibillid", true);
                    List<UserCharge> list = builder.query();
                    e.onSuccess(list);
                } catch (Exception ex) {
                    e.onError(ex);
                }
            }
        });
    }

    /**
     * Emits the user's cycles other than type -1 and soft-deleted ones, newest begin date first; a
     * SQLException is logged and passed to onError.
     */
    @Override
    public Single<List<TransferCycle>> loadCyclesByUser(Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<TransferCycle>>() {
            @Override
            public void subscribe(final SingleEmitter<List<TransferCycle>> e) {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    Dao<TransferCycle, String> dao = helper.getTransferCycleDao();
                    QueryBuilder<TransferCycle, String> builder = dao.queryBuilder();
                    builder.where().eq("cuserid", userId).ne("icycletype", -1).ne("operatortype", 2).and(3);
                    builder.orderBy("cbegindate", false);
                    List<TransferCycle> list = builder.query();
                    e.onSuccess(list);
                } catch (SQLException ex) {
                    logger.d("getAllTransferCycle failed->", ex);
                    e.onError(ex);
                }
            }
        });
    }

    /**
     * Finds the user's latest transfer charge of a cycle in two steps: a raw query for the largest
     * numeric suffix of the cycle's type-5 cids, then a lookup of a charge with cid
     * "<cycleId>-<max>".
     */
    @Override
    public Single<Optional<UserCharge>> loadChargeForCycle(Context context, final TransferCycle cycle) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<UserCharge>>() {
            @Override
            public void subscribe(final SingleEmitter<Optional<UserCharge>> e) {
                try {
                    DBHelper info = DBHelper.getInstance(appContext);
                    Dao<UserCharge, String> dao = info.getUserChargeDao();
                    String cycleId = cycle.getCycleId();
                    // Charges of a cycle carry "<cycleId>-<n>" in cid; find the highest n
                    String rawSql = "SELECT " +
                            "max(CAST (substr(uc.cid, " +
                            "length(?) + 2) AS INT) ) AS suffix " +
                            "FROM" +
                            " bk_user_charge uc " +
                            "WHERE" +
                            " uc.cuserid = ? " +
                            "AND uc.ichargetype = 5 " +
                            "AND uc.cid LIKE ?";
                    // substr starts at length(cycleId) + 2 to skip the id and its '-', and CAST
                    // makes the max numeric: for cycleId "c1" with cids "c1-2" and "c1-10" it
                    // gives 10, where a text max would pick "2". The three arguments bind cycleId,
                    // userId and the LIKE pattern in that order.
                    GenericRawResults<String[]> suffixResult = dao.queryRaw(rawSql,
                            new String[]{cycleId, cycle.getUserId(), cycleId + "%"});
                    // An aggregate with no GROUP BY returns one row, so get(0) exists; in SQL the
                    // max is NULL when no charge matches.
                    String chargeId = cycleId + "-" + suffixResult.getResults().get(0)[0];
                    QueryBuilder<UserCharge, String> queryBuilder = dao.queryBuilder();
                    queryBuilder.where().eq("cid", chargeId);
                    // In, out and fee share one cid, so queryForFirst returns just one of them,
                    // with no ordering applied.
                    UserCharge charge = queryBuilder.queryForFirst();
                    e.onSuccess(Optional.ofNullable(charge));
                } catch (SQLException ex) {
                    logger.d("getLatestTransferChargeInTransferCycle failed->", ex);
                    e.onError(ex);
                }
            }
        });
    }

    /**
     * Creates an out and an in charge, plus a fee charge when fee is non-null, in one transaction,
     * each stamped with version + 1, operation type 0 and the same times. The count covers only
     * out and in, so it is 2 on success with or without a fee; any exception gives 0. This write
     * takes no write lock.
     */
    @Override
    public Single<Integer> insertChargeTriple(Context context, final UserCharge out, final UserCharge in,
                                          final UserCharge fee) {
        final Context appContext = context.getApplicationContext();
        return versionSource.getLastVersion(appContext, out.getUserId()).map(new io.reactivex.functions.Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) throws Exception {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {

                        @Override
                        public Integer call() throws Exception {
                            Date now = new Date();
                            final long newVersion = version + 1;

                            out.setUpdateTime(now);
                            out.setClientAddDate(now);
                            // Detail time is formatted once for out and copied to in and fee, so
                            // all three carry the same time text.
                            out.setDetailTime(DateUtils.getTimeFormat().format(now));
                            out.setVersion(newVersion);
                            out.setOperationType(0);

                            in.setUpdateTime(now);
                            in.setClientAddDate(now);
                            in.setDetailTime(out.getDetailTime());
                            in.setVersion(newVersion);
                            in.setOperationType(0);

                            Dao<UserCharge, String> dao = helper.getUserChargeDao();

                            if (fee != null) {
                                fee.setUpdateTime(now);
                                fee.setClientAddDate(now);
                                fee.setDetailTime(out.getDetailTime());
                                fee.setVersion(newVersion);
                                fee.setOperationType(0);
                                // The fee is created first; inside the transaction a failure on
                                // out or in rolls it back as well.
                                dao.create(fee);
                            }

                            int rate = dao.create(out);
                            rate += dao.create(in);
                            return rate;
                        }
                    });
                } catch (Exception e) {
                    return 0;
                }

            }
        });
    }

    /**
     * Marks a transfer's in, out and fee charges as modified (operation type 1) or deleted (2)
     * with one version + 1, in one transaction under the write lock. A fee with money above zero
     * is created or updated; otherwise the stored fee charge is soft-deleted by id whatever
     * modifyInfo says. The count sums rows from all three writes, or is 0 after a logged
     * SQLException.
     */
    @Override
    public Single<Integer> modifyOrDeleteTransferCharge(Context context, final UserCharge in, final UserCharge out,
                                              final UserCharge fee, final boolean modifyInfo) {
        final Context appContext = context.getApplicationContext();
        return versionSource.getLastVersion(appContext, in.getUserId()).map(new io.reactivex.functions.Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                Integer changed = 0;
                try {
                    changed = TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            final long newVersion = version + 1;
                            Date now = new Date();
                            Dao<UserCharge, String> dao = helper.getUserChargeDao();
                            int changed = 0;
                            int operationType = modifyInfo ? 1 : 2;
                            in.setOperationType(operationType);
                            in.setUpdateTime(now);
                            in.setVersion(newVersion);

                            out.setOperationType(operationType);
                            out.setUpdateTime(now);
                            out.setVersion(newVersion);
                            // A fee of 0 or less counts as no fee, so an edit that clears the fee
                            // deletes the fee row.
                            if (fee != null && fee.getMoney() > 0) {
                                fee.setOperationType(operationType);
                                fee.setUpdateTime(now);
                                fee.setVersion(newVersion);
                                changed += dao.createOrUpdate(fee).getNumLinesChanged();
                            } else {
                                // No fee left: mark the fee charge of this transfer deleted
                                String feeChargeId = fee != null ? fee.getChargeId() : null;
                                // Without a fee id it is derived from out's id: the text after the
                                // last '_' is replaced by "29", e.g. "abc_4" becomes "abc_29",
                                // matching the ids from buildTransferCharges; an id with no '_'
                                // just gets "_29" appended.
                                if (feeChargeId == null) {
                                    int index = out.getChargeId().lastIndexOf("_");
                                    if (index != -1) {
                                        feeChargeId = out.getChargeId().substring(0, index);
                                        feeChargeId += "_29";
                                    } else {
                                        feeChargeId = out.getChargeId() + "_29";
                                    }
                                }
                                // Only three columns are set, so other fields of the fee charge
                                // are kept; an id matching no row adds 0.
                                UpdateBuilder<UserCharge, String> builder = dao.updateBuilder();
                                builder.updateColumnValue("operatortype", 2)
                                        .updateColumnValue("cwritedate", now)
                                        .updateColumnValue("iversion", newVersion);
                                builder.where().eq("ichargeid", feeChargeId);
                                changed += builder.update();
                            }
                            // in and out are written whole by id, so all their fields take the
                            // caller's current values.
                            changed += dao.update(in);
                            changed += dao.update(out);
                            return changed;
                        }
                    });
                } catch (SQLException e) {
                    logger.d("modifyOrDeleteTransferCharge failed->", e);
                } finally {
                    helper.getWriteLock().unlock();
                }
                return changed;
            }
        });
    }

    /**
     * Returns the user's raw cycle rows with iversion strictly above version, soft-deleted ones
     * included; SQL errors propagate to the caller and no lock is taken.
     */
    @Override
    public List<TransferCycle.Raw> loadRawCycles(Context context, String userId, long version) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        JZDao<TransferCycle.Raw, String> dao = helper.getRawDao(TransferCycle.Raw.class);
        QueryBuilder<TransferCycle.Raw, String> builder = dao.queryBuilder();
        builder.where().eq("cuserid", userId).and().gt("iversion", version);
        return builder.query();
    }

    /**
     * Merges incoming raw cycles for one user in a transaction under the write lock, consuming the
     * iterator inside it. Local rows above version are first moved to newVersion + 1; then each
     * incoming cycle is inserted when its id is unknown, or overwrites the local row when the
     * local write date is older. Returns true after the last row, or false after a SQLException,
     * which rolls the whole merge back.
     */
    @Override
    public boolean importTransferCycles(Context context, final Iterator<TransferCycle.Raw> iterator,
                                  final String userId, final long version, final long newVersion) {
        final Context innerContext = context.getApplicationContext();
        DBHelper dbHelper = DBHelper.getInstance(innerContext);
        dbHelper.getWriteLock().lock();
        try {
            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    JZDao<TransferCycle.Raw, String> dao = dbHelper.getRawDao(TransferCycle.Raw.class);
                    UpdateBuilder<TransferCycle.Raw, String> builder = dao.updateBuilder();
                    // This user's local rows newer than the synced version are moved past the new
                    // version, so they are still seen as unsynced after the merge.
                    builder.updateColumnValue("iversion", newVersion + 1);
                    builder.where().eq("cuserid", userId).and().gt("iversion", version);
                    builder.update();

                    // The fast query selects only id and write date, is built once with a
                    // placeholder and is rebound for each incoming cycle id.
                    JZFastQuery<TransferCycle.Raw, String> q = dao.fastQuery().selectColumns("icycleid")
                            .selectColumns("cwritedate")
                            .where().eq("icycleid", JZWhere.ARG).build();
                    TransferCycle.Raw raw, tempRaw;
                    // Insert unknown cycles, overwrite local ones that are older
                    while (iterator.hasNext()) {
                        raw = iterator.next();
                        tempRaw = q.bindArgs(raw.cycleId).queryForFirst();
                        if (tempRaw == null) {
                            dao.create(raw);
                            continue;
                        }
                        // Equal write dates keep the local row; only a strictly newer incoming
                        // date overwrites it.
                        if (tempRaw.updateTime.compareTo(raw.updateTime) < 0) {
                            dao.update(raw);
                        }
                    }
                    return true;
                }
            });
        } catch (SQLException e) {
            logger.d("mergeTransferCycle failed", e);
            return false;
        } finally {
            dbHelper.getWriteLock().unlock();
        }
    }

    /**
     * Soft-deletes surplus transfer charges: the SQL in the string resource
     * filterRepeatTransferCharge, bound to userId twice, yields rows whose first column is used as
     * a cid. For each, the newest live in and out charges by write date and the fee id derived
     * from that in are kept, and every other live charge of that cid gets operation type 2 and
     * version + 2. Runs without the write lock; a SQLException ends the loop and is only logged.
     */
    @android.support.annotation.WorkerThread
    @Override
    public void filterRepeatTransferCharges(Context context, String userId, long version) {
        DBHelper helper = null;
        try {
            helper = DBHelper.getInstance(context);
            String sql = context.getString(R.string.filterRepeatTransferCharge);
            Dao<UserCharge, String> chargeDao = helper.getUserChargeDao();
            List<String[]> repeatCycles = chargeDao.queryRaw(sql, userId, userId).getResults();
            if (repeatCycles.size() == 0) {
                return;
            }
            // Built once before the loop; its values (type 2, version + 2, the current time) are
            // shared by every cid, and only its where clause changes per pass.
            UpdateBuilder<UserCharge, String> updateBuilder = chargeDao.updateBuilder();
            updateBuilder.updateColumnValue("operatortype", 2)
                    .updateColumnValue("iversion", version + 2)
                    .updateColumnValue("cwritedate", new Date());
            QueryBuilder<UserCharge, String> queryBuilder = chargeDao.queryBuilder();
            queryBuilder.selectColumns("ichargeid");
            // Newest write date first, so queryForFirst keeps the most recently written in or out;
            // each where() call starts a fresh condition set on the reused builder.
            queryBuilder.orderBy("cwritedate", false);
            // Keep the in, out and fee charge of each transfer; mark the other duplicates deleted
            for (String[] ids : repeatCycles) {
                String cycleId = ids[0];
                queryBuilder.where().eq("cuserid", userId).eq("cid", cycleId).eq("ibillid",
                        "3").ne("operatortype", 2).and(4);
                UserCharge in = queryBuilder.queryForFirst();
                // A cid with no live in charge is skipped, leaving all its charges as they are.
                if (in == null) {
                    continue;
                }
                queryBuilder.where().eq("cuserid", userId).eq("cid", cycleId).eq("ibillid",
                        "4").ne("operatortype", 2).and(4);
                UserCharge out = queryBuilder.queryForFirst();

                String feeChargeId;
                // The fee id is derived from the in id the same way as in modifyOrDeleteTransferCharge.
                int index = in.getChargeId().lastIndexOf("_");
                if (index != -1) {
                    feeChargeId = in.getChargeId().substring(0, index);
                    feeChargeId += "_29";
                } else {
                    feeChargeId = in.getChargeId() + "_29";
                }
                // notIn spares the kept ids, so a cid already holding just that in, out and fee
                // updates no rows.
                updateBuilder.where().eq("cuserid", userId).eq("cid", cycleId)
                        .ne("operatortype", 2)
                        .notIn("ichargeid", in.getChargeId(), out.getChargeId(), feeChargeId).and(4);
                updateBuilder.update();
            }
        } catch (SQLException e) {
            Log.e("---", "filterRepeatTransferCharge failed!", e);
        }
    }

    /**
     * Hard-deletes every cycle row of the user, soft-deleted or not, and returns the rows removed;
     * charges are untouched and -1 signals a SQLException.
     */
    @Override
    public int deleteAllCycles(Context context, String userId) {
        try {
            DBHelper helper = DBHelper.getInstance(context);
            Dao<TransferCycle, String> dao = helper.getTransferCycleDao();
            DeleteBuilder<TransferCycle, String> builder = dao.deleteBuilder();
            builder.where().eq("cuserid", userId);
            return builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Emits each complete transfer of the user as an array {out, in, fee}, fee possibly null,
     * newest first. Live type-5 charges come back sorted by cid, so the charges of one transfer
     * are adjacent and are grouped in one pass; exceptions thrown in subscribe reach the
     * subscriber as errors.
     */
    @Override
    public Single<List<UserCharge[]>> loadChargePairs(Context context, final String userId) {
        final Context innerContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<UserCharge[]>>() {
            @Override
            public void subscribe(final SingleEmitter<List<UserCharge[]>> e) throws Exception {
                DBHelper helper = DBHelper.getInstance(innerContext);
                Dao<UserCharge, String> dao = helper.getUserChargeDao();
                QueryBuilder<UserCharge, String> builder = dao.queryBuilder();
                List<UserCharge> list = builder.orderBy("cid", true).where()
                        .eq("cuserid", userId).ne("operatortype", 2).eq("ichargetype", 5).and(3).query();
                List<UserCharge[]> charges = new ArrayList<>();
                String cId = null;
                UserCharge[] onePair = null;
                // Group by cid into {out, in, fee}; drop groups missing in or out
                for (UserCharge charge : list) {
                    // A new cid closes the previous group: if it lacks out or in it is removed
                    // before the next group starts.
                    if (!TextUtils.equals(charge.getTypeId(), cId)) {
                        if (onePair != null) {
                            if (onePair[0] == null || onePair[1] == null) {
                                Log.e("---", "异常转账数据");
                                // remove(Object) compares arrays by identity, so exactly this
                                // group is dropped.
                                charges.remove(onePair);
                            }
                        }
                        onePair = new UserCharge[3];
                        cId = charge.getTypeId();
                        charges.add(onePair);
                    }

                    if (onePair == null) {
                        throw new RuntimeException("getUserTransferRecords null charge!");
                    }

                    // Bill id "3" fills slot 1 (in), "4" slot 0 (out) and "29" slot 2 (fee); other
                    // bill ids leave the group as it is, and a later charge with the same bill id
                    // replaces the earlier one.
                    if ("3".equals(charge.getBillId())) {
                        onePair[1] = charge;
                    } else if ("4".equals(charge.getBillId())) {
                        onePair[0] = charge;
                    } else if ("29".equals(charge.getBillId())) {
                        onePair[2] = charge;
                    }
                }
                // The last group has no following cid to close it, so it is checked after the
                // loop.
                if (onePair != null) {
                    if (onePair[0] == null || onePair[1] == null) {
                        Log.e("---", "异常转账数据");
                        charges.remove(onePair);
                    }
                }

                // Orders by the out charge's date, newest first, then by its update time, newest
                // first; out is non-null in every remaining group because incomplete groups were
                // removed.
                Collections.sort(charges, new Comparator<UserCharge[]>() {
                    @Override
                    public int compare(UserCharge[] o, UserCharge[] t1) {
                        return compareCharges(o, t1);
                    }

                    public int compareCharges(UserCharge[] uc, UserCharge[] uc1) {
                        int rate = uc1[0].getDate().compareTo(uc[0].getDate());
                        if (rate == 0) {
                            rate = uc1[0].getUpdateTime().compareTo(uc[0].getUpdateTime());
                        }
                        return rate;
                    }
                });
                e.onSuccess(charges);
            }
        });
    }

    // Builds the in and out charges, plus the fee charge when the cycle has one
    private UserCharge[] buildTransferCharges(TransferCycle cycle, Date date, long version, String uuid) {
        // Every charge gets the cid "<cycleId>-<uuid>" and one shared random id prefix, so their
        // ids differ only in the ending "_4", "_3" or "_29". The array holds in at 0, out at 1
        // and, when poundage is above zero, the fee at 2: poundage 0 gives two charges, poundage 5
        // a third charge of money 5.
        int nextIndex = 1;
        StringBuilder builder = new StringBuilder(cycle.getCycleId());
        builder.append('-').append(uuid);
        String chargeType = builder.toString();

        // A new random prefix per call, so repeated calls for one cycle give new ids even when
        // they reuse the same cid.
        String busuuid = UUID.randomUUID().toString();
        UserCharge out = new UserCharge(busuuid + "_4");
        out.setUserId(cycle.getUserId());
        out.setFundAccount(cycle.getOutAccount());
        // Bill id "4" marks the out side, booked on the cycle's out account; loadChargePairs and
        // the fee-id derivation rely on these bill ids and id endings.
        out.setBillId("4");
        out.setMoney(cycle.getMoney());
        out.setType(5);
        out.setTypeId(chargeType);
        out.setMemo(cycle.getMemo());
        out.setDate(cycle.getStartDate());
        out.setUpdateTime(date);
        out.setClientAddDate(date);
        out.setDetailTime(DateUtils.getTimeFormat().format(date));
        out.setOperationType(0);
        out.setVersion(version);

        UserCharge in = new UserCharge(busuuid + "_3");
        in.setUserId(cycle.getUserId());
        in.setFundAccount(cycle.getInAccount());
        in.setBillId("3");
        in.setMoney(cycle.getMoney());
        in.setType(5);
        in.setTypeId(chargeType);
        in.setMemo(cycle.getMemo());
        in.setDate(cycle.getStartDate());
        in.setUpdateTime(date);
        in.setClientAddDate(date);
        in.setDetailTime(out.getDetailTime());
        in.setOperationType(0);
        in.setVersion(version);
        UserCharge[] charges;
        if (cycle.getPoundage() > 0) {
            // The fee is booked on the out account with the poundage as its money, sharing date
            // and detail time with out and in.
            UserCharge fee = new UserCharge(busuuid + "_29");
            fee.setUserId(cycle.getUserId());
            fee.setFundAccount(cycle.getOutAccount());
            fee.setBillId("29");
            fee.setMoney(cycle.getPoundage());
            fee.setType(5);
            fee.setTypeId(chargeType);
            fee.setMemo(cycle.getMemo());
            fee.setDate(cycle.getStartDate());
            fee.setUpdateTime(date);
            fee.setClientAddDate(date);
            fee.setDetailTime(out.getDetailTime());
            fee.setOperationType(0);
            fee.setVersion(version);
            charges = new UserCharge[nextIndex + 2];
            charges[0] = in;
            charges[nextIndex] = out;
            charges[2] = fee;
        } else {
            charges = new UserCharge[2];
            charges[0] = in;
            charges[nextIndex] = out;
        }
        return charges;
    }
}
