/*
 * Stores, looks up and syncs a user's fund bill type rows through ORMLite. The lookups return
 * RxJava Singles that query only when subscribed and pass SQLException to onError. updateBillType
 * and deleteBillType first ask the RecordDao for the user's last version, then, under DBHelper's
 * write lock, stamp each touched row with that version plus one and the current date. Rows are
 * hidden by setting operatortype 2 rather than being removed, and findBillTypeByKey and the two
 * list methods skip such rows. importBillTypes merges backup rows by cfbid, keeping the later
 * update time, then soft-deletes duplicate bills and extra "allin"/"allout" summary rows for each
 * book.
 */
package com.lormevio.accounting.repository.impl;

import android.content.Context;

import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundBillType;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.FundBillTypeDao;
import com.lormevio.accounting.service.RecordDao;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Holds no row cache: every call fetches its DAO from the DBHelper singleton, so results always
 * reflect the database at subscription or call time.
 */
public class FundBillTypeRepositoryImpl implements FundBillTypeDao {

    /**
     * Supplies the user's last version number; both Single-returning writers map over it so the
     * rows they write get that number plus one.
     */
    private RecordDao versionSource;

    /**
     * Receives the SQLException details from the two mark-deleted helpers, which then return 0 so
     * the surrounding update carries on.
     */
    private Logger2 logger = new Logger2();

    public FundBillTypeRepositoryImpl(RecordDao recordDao) {
        versionSource = recordDao;
    }

    @Override
    public Single<Optional<FundBillType>> findBillType(
            final Context context, final String fbtId) {
        // The primary-key lookup runs only on subscription. ofNullable turns a missing id into an
        // empty Optional instead of an error. Unlike the keyed lookup, it also returns rows whose
        // operatortype is 2.
        return Single.create(new SingleOnSubscribe<Optional<FundBillType>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<FundBillType>> emitter) {
                Context appContext = context.getApplicationContext();
                try {
                    Dao<FundBillType, String> dao = DBHelper.getInstance(appContext).getFundBillTypeDao();
                    FundBillType entity = dao.queryForId(fbtId);
                    emitter.onSuccess(Optional.ofNullable(entity));
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<Optional<FundBillType>> findBillTypeByKey(
            final Context context, final String userId,
            final String booksId, final String billId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<FundBillType>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<FundBillType>> emitter) {
                try {
                    Dao<FundBillType, String> dao = DBHelper.getInstance(appContext).getFundBillTypeDao();
                    QueryBuilder<FundBillType, String> builder = dao.queryBuilder();
                    // ORMLite's and(int) joins that many preceding clauses with AND, so 3 + 1
                    // covers the four conditions above; adding or removing a condition requires
                    // changing this count.
                    builder.where().eq("cuserid", userId)
                            .eq("cbooksid", booksId)
                            .eq("cbillid", billId)
                            .ne("operatortype", 2)
                            .and(3 + 1);
                    // queryForFirst yields null when nothing matches, which becomes an empty
                    // Optional; if several live rows share the key, only the first one the
                    // database returns is used.
                    FundBillType entity = builder.queryForFirst();
                    emitter.onSuccess(Optional.ofNullable(entity));
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<Integer> updateBillType(
            final Context context, final FundBillType billType,
            final String newBillId, final int newBillLevel) {
        final Context appContext = context.getApplicationContext();
        // All database work happens inside map, so it runs only after getLastVersion emits on
        // subscription, and any exception thrown in the transaction reaches the subscriber as an
        // error.
        return versionSource.getLastVersion(appContext, billType.getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(@NonNull final Long ledgerId) throws Exception {
                        // Only the application context is used inside the function, so the pending
                        // Single does not hold the caller's context.
                        final DBHelper instance = DBHelper.getInstance(appContext);
                        // The lock is taken before the transaction opens and released in finally,
                        // so other code using this lock waits until the whole change has committed
                        // or rolled back.
                        instance.getWriteLock().lock();
                        try {
                            // callInTransaction commits every update and insert below together if
                            // call returns, and rolls them all back if it throws.
                            return TransactionManager.callInTransaction(instance.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    // The version written is one above the id returned by
                                    // getLastVersion, so every row touched by this change shares
                                    // that version.
                                    final long ledger = ledgerId + 1;
                                    // One timestamp is shared by every row written in this
                                    // transaction, just as the version is.
                                    final Date now = new Date();
                                    Dao<FundBillType, String> fbtDao = instance.getFundBillTypeDao();
                                    String userId = billType.getUserId();
                                    int bookType = billType.getType();
                                    // Sums the rows changed by every step, including rows marked
                                    // deleted, so the result can be larger than the number of
                                    // bills saved.
                                    int numLines = 0;
                                    String allAtBookId;
                                    // Type 0 selects the income summary id "allin", and any other
                                    // type selects "allout"; for example, a type of 1 gives
                                    // "allout".
                                    if (bookType == 0) {
                                        allAtBookId = "allin";
                                    } else {
                                        allAtBookId = "allout";
                                    }
                                    String bookId = billType.getBooksId();
                                    // Choosing the summary bill marks every row of this user, type
                                    // and book deleted before saving billType, so no single bills stay
                                    // beside it.
                                    if (newBillId.equals(allAtBookId)) {
                                        // This also matches billType's own row, which createOrUpdate
                                        // then writes back with operatortype unchanged on the
                                        // object.
                                        numLines += markAllInConflictsDeleted(fbtDao,
                                                userId, bookType, bookId, ledger, now);
                                        billType.setBillId(newBillId);
                                        billType.setUpdateTime(now);
                                        billType.setVersion(ledger);
                                        //提交fbt
                                        numLines += fbtDao.createOrUpdate(billType).getNumLinesChanged();
                                    } else {
                                        // 查找到同类的总账户
                                        FundBillType stub = fbtDao.queryBuilder()
                                                .where().eq("cuserid", userId)
                                                .eq("cbooksid", bookId)
                                                .eq("cbillid", allAtBookId)
                                                .eq("itype", bookType)
                                                .ne("operatortype", 2)
                                                .and(5)
                                                .queryForFirst();
                                        // The query above looks for a live summary row of this
                                        // user, book and type, with its five conditions joined by
                                        // and(5). When one exists, it is soft-deleted and replaced
                                        // by one row for each single bill of that type in the
                                        // book.
                                        if (stub != null) {
                                            stub.setUpdateTime(now);
                                            stub.setVersion(ledger);
                                            stub.setOperationType(2);
                                            // update writes the whole object by its id, so the
                                            // deleted state, date and version set just above are
                                            // stored together.
                                            fbtDao.update(stub);
                                            // 遍历相同类别的账单
                                            List<UserBillType> btList = instance.getUserBillTypeDao()
                                                    .queryBuilder().where().eq("cuserid", userId)
                                                    .eq("itype", bookType)
                                                    .eq("cbooksid", bookId)
                                                    .ne("operatortype", 2)
                                                    .raw("length(cbillid) >= 4")
                                                    .and(5)
                                                    .query();
                                            // btList holds the live user bill types of this type
                                            // and book whose cbillid has at least four characters.
                                            // For example, three such bills, one of which equals
                                            // newBillId, give two created copies plus one save of
                                            // billType. If newBillId is not among them, billType
                                            // itself is not saved in this branch.
                                            for (UserBillType bt : btList) {
                                                // Each other bill gets a fresh copy of the summary
                                                // row; the chosen bill reuses billType so its id is kept.
                                                if (!newBillId.equals(bt.getBillId())) {
                                                    FundBillType another = copyFundBillType(stub, ledger, now, newBillLevel);
                                                    // Type and bill id are set here because
                                                    // copyFundBillType does not copy them from the
                                                    // summary row.
                                                    another.setType(stub.getType());
                                                    another.setBillId(bt.getBillId());
                                                    numLines += fbtDao.create(another);
                                                } else {
                                                    billType.setBillId(newBillId);
                                                    billType.setUpdateTime(now);
                                                    billType.setVersion(ledger);
                                                    //提交fbt
                                                    numLines += fbtDao.createOrUpdate(billType).getNumLinesChanged();
                                                }
                                            }
                                        } else {
                                            // Without a summary row, any older row for the same
                                            // bill id in this book is marked deleted first, then
                                            // billType is saved with that id.
                                            numLines += markBillDeletedById(fbtDao, userId, bookId, newBillId, ledger, now);
                                            billType.setBillId(newBillId);
                                            billType.setUpdateTime(now);
                                            billType.setVersion(ledger);
                                            //提交fbt
                                            numLines += fbtDao.createOrUpdate(billType).getNumLinesChanged();
                                        }
                                    }
                                    return numLines;
                                }
                            });
                        } finally {
                            // Unlocking in finally frees the lock even when the transaction has
                            // thrown and rolled back.
                            instance.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Builds a new row with a random UUID id. It copies only user, book and fund account from src,
     * stamps the given date and version, and stores the index argument as the operation type. Bill
     * id and type are left for the caller to fill in.
     */
    private FundBillType copyFundBillType(FundBillType src,
                                          long ledgerId, Date date, int index) {
        FundBillType fbt = new FundBillType(UUID.randomUUID().toString());
        fbt.setUserId(src.getUserId());
        fbt.setBooksId(src.getBooksId());
        fbt.setFundAccount(src.getFundAccount());
        fbt.setUpdateTime(date);
        fbt.setVersion(ledgerId);
        fbt.setOperationType(index);
        return fbt;
    }

    /**
     * Soft-deletes, in one UPDATE, every row of the user with this type and book, whatever its
     * bill id and whether or not it is already deleted. On SQLException it logs and returns 0, so
     * the caller's transaction continues and its count simply adds nothing.
     */
    private int markAllInConflictsDeleted(
            Dao<FundBillType, String> dao, String userId, int type,
            String booksId, long version, Date date) {
        int numRows = 0;
        try {
            UpdateBuilder<FundBillType, String> builder = dao.updateBuilder();
            // and(3) must match the three where clauses: user, type and book.
            builder.updateColumnValue("operatortype", 2)
                    .updateColumnValue("cwritedate", date)
                    .updateColumnValue("iversion", version)
                    .where().eq("cuserid", userId)
                    .eq("itype", type)
                    .eq("cbooksid", booksId)
                    .and(3);
            numRows = builder.update();
        } catch (SQLException ex) {
            logger.d("deleteFbtConflictWithAllBt failed->", ex);
        }
        return numRows;
    }

    /**
     * Works like markAllInConflictsDeleted but matches on user, book and bill id, with no type
     * condition, so rows of both types with that bill id are marked. Errors are also logged and
     * give 0.
     */
    private int markBillDeletedById(
            Dao<FundBillType, String> dao, String userId,
            String booksId, String billId, long version, Date date) {
        int numRows = 0;
        try {
            UpdateBuilder<FundBillType, String> builder = dao.updateBuilder();
            builder.updateColumnValue("operatortype", 2)
                    .updateColumnValue("cwritedate", date)
                    .updateColumnValue("iversion", version)
                    .where().eq("cuserid", userId)
                    .eq("cbooksid", booksId)
                    .eq("cbillid", billId)
                    .and(3);
            numRows = builder.update();
        } catch (SQLException e) {
            logger.d("deleteFbtWithBtId failed->", e);
        }
        return numRows;
    }

    @Override
    public Single<Integer> deleteBillType(final Context context, final FundBillType billType) {
        final Context appContext = context.getApplicationContext();
        // Soft delete by fund bill id. It runs after getLastVersion emits and under the write
        // lock, but needs no transaction because it is a single UPDATE.
        return versionSource.getLastVersion(appContext, billType.getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(@NonNull final Long ledgerId) throws Exception {
                        final DBHelper instance = DBHelper.getInstance(appContext);
                        instance.getWriteLock().lock();
                        try {
                            Dao<FundBillType, String> dao = instance.getFundBillTypeDao();
                            UpdateBuilder<FundBillType, String> builder = dao.updateBuilder();
                            // Every row of this user with billType's cfbid is marked deleted at version
                            // ledgerId + 1; the value returned is the row count.
                            builder
                                    .updateColumnValue("operatortype", 2)
                                    .updateColumnValue("iversion", ledgerId + 1)
                                    .updateColumnValue("cwritedate", new Date())
                                    .where().eq("cuserid", billType.getUserId())
                                    .eq("cfbid", billType.getFbId())
                                    .and(2);
                            return builder.update();
                        } finally {
                            // Releasing the lock in finally also covers an update that throws; the
                            // exception then reaches the subscriber through map.
                            instance.getWriteLock().unlock();
                        }
                    }
                });
    }

    @Override
    public Single<List<FundBillType>> listBillTypes(
            final Context context, final String userId,
            final String booksId) {
        final Context appContext = context.getApplicationContext();
        // Lists the live rows of the user's book, with the most recent cwritedate first; if
        // nothing matches, the Single succeeds with an empty list.
        return Single.create(new SingleOnSubscribe<List<FundBillType>>() {
            @Override
            public void subscribe(SingleEmitter<List<FundBillType>> emitter) {
                try {
                    Dao<FundBillType, String> dao =
                            DBHelper.getInstance(appContext).getFundBillTypeDao();
                    QueryBuilder<FundBillType, String> builder = dao.queryBuilder();
                    builder.where().eq("cuserid", userId)
                            .eq("cbooksid", booksId)
                            .ne("operatortype", 2)
                            .and(2 + 1);
                    // Passing false to orderBy sorts descending.
                    builder.orderBy("cwritedate", false);
                    emitter.onSuccess(builder.query());
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<List<FundBillType>> listBillTypesByLevel(
            final Context context, final String userId,
            final String booksId, final int billLevel) {
        final Context appContext = context.getApplicationContext();
        // billLevel is compared with the itype column, so this lists the live rows of one type
        // within a book.
        return Single.create(new SingleOnSubscribe<List<FundBillType>>() {
            @Override
            public void subscribe(SingleEmitter<List<FundBillType>> emitter) {
                try {
                    Dao<FundBillType, String> dao =
                            DBHelper.getInstance(appContext).getFundBillTypeDao();
                    QueryBuilder<FundBillType, String> builder = dao.queryBuilder();
                    builder.where().eq("cuserid", userId)
                            .eq("cbooksid", booksId)
                            .eq("itype", billLevel)
                            .ne("operatortype", 2)
                            .and(3 + 1);
                    // distinct makes the query SELECT DISTINCT over all columns, including the id,
                    // so every matching row is still returned.
                    builder.distinct();
                    emitter.onSuccess(builder.query());
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public List<FundBillType.Raw> loadRawBillTypes(Context context, String userId, long lastVersion)
            throws SQLException {
        // Reads the raw form of every row of the user with an iversion above lastVersion,
        // soft-deleted rows included, so deletions are picked up as well. It runs synchronously,
        // and SQLException goes to the caller.
        Dao<FundBillType.Raw, String> dao =
                DBHelper.getInstance(context).getRawDao(FundBillType.Raw.class);
        return dao.queryBuilder().where().eq("cuserid", userId)
                .gt("iversion", lastVersion)
                .and(2)
                .query();
    }

    @Override
    public boolean importBillTypes(Context context, Iterator<FundBillType.Raw> entities,
                                   long lastVersion, long ledgerId) {
        // Runs synchronously under the write lock. It returns true only after every step has
        // finished; any SQLException is rethrown as a RuntimeException, so false is never
        // returned.
        boolean result = false;
        final DBHelper instance = DBHelper.getInstance(context);
        instance.getWriteLock().lock();
        try {
            JZDao<FundBillType.Raw, String> dao =
                    instance.getRawDao(FundBillType.Raw.class);
            UpdateBuilder<FundBillType.Raw, String> builder = dao.updateBuilder();
            //更新备份表中拿下来的fbt到最新的版本
            long nextId = ledgerId + 1;
            // Local rows with an iversion above lastVersion move to ledgerId + 1. For example,
            // lastVersion 10 and ledgerId 12 turn versions 11 and 12 into 13. This runs before the
            // loop, so rows inserted from entities keep their own iversion.
            builder.updateColumnValue("iversion", nextId);
            builder.where().gt("iversion", lastVersion);
            builder.update();
            //如果ID存在则比较updateTime
            JZFastQuery<FundBillType.Raw, String> query = dao.fastQuery()
                    .selectColumns("cfbid")
                    .selectColumns("cwritedate")
                    .where().eq("cfbid", JZWhere.ARG)
                    .build();
            while (entities.hasNext()) {
                FundBillType.Raw entity = entities.next();
                // The prepared fast query is reused for each entity by binding its cfbid, and it
                // loads only cfbid and cwritedate for the comparison.
                FundBillType.Raw doppelganger = query.bindArgs(entity.fbId).queryForFirst();
                if (doppelganger == null) {
                    //不存在相同ID的记录则新建
                    dao.create(entity);
                } else {
                    //保留updateTime比较新的fbt
                    if (doppelganger.updateTime.compareTo(entity.updateTime) < 0) {
                        // The stored row is replaced only when the entity's update time is
                        // strictly later; when the times are equal, the stored row stays.
                        dao.update(entity);
                    }
                }
            }
            // Deduplication uses the typed DAO and the new version, and works on the app's current
            // user rather than on a user taken from the imported rows.
            deduplicateFundBillTypes(instance.getFundBillTypeDao(), nextId);
            result = true;
        } catch (SQLException ex) {
            //数据库异常应终止恢复流程, 直接抛给上级处理
            throw new RuntimeException(ex);
        } finally {
            instance.getWriteLock().unlock();
        }
        return result;
    }

    /**
     * 删除当前用户重复的账户, 以及多余的全部收入/全部支出
     *
     * @param dao           DAO
     * @param ledgerVersion Version
     */
    private void deduplicateFundBillTypes(Dao<FundBillType, String> dao, long ledgerVersion) {
        try {
            QueryBuilder<FundBillType, String> builder = dao.queryBuilder();
            // Rows come back sorted by most recent cwritedate first, so within each book group,
            // index 0 holds the most recently written row.
            builder.where().eq("cuserid", JZApp.getCurrentUser().getUserId())
                    .ne("operatortype", 2)
                    .and(2);
            builder.orderBy("cwritedate", false);
            List<FundBillType> list = builder.query();
            // 按主账本分组
            Map<String, List<FundBillType>> booksFbtMap = new LinkedHashMap<>();
            for (FundBillType fbt : list) {
                String bookId = fbt.getBooksId();
                List<FundBillType> typeList;
                // The first book always gets a new list, and after that containsKey decides, so
                // each book id maps to exactly one list, in first-seen order.
                if (booksFbtMap.isEmpty()) {
                    typeList = new ArrayList<>();
                    booksFbtMap.put(bookId, typeList);
                } else if (booksFbtMap.containsKey(bookId)) {
                    typeList = booksFbtMap.get(bookId);
                } else {
                    typeList = new ArrayList<>();
                    booksFbtMap.put(bookId, typeList);
                }
                typeList.add(fbt);
            }
            // 删除相同的账户
            Date now = new Date();
            for (Map.Entry<String, List<FundBillType>> entry : booksFbtMap.entrySet()) {
                List<FundBillType> fbts = entry.getValue();
                List<FundBillType> incomes = new ArrayList<>(fbts.size());
                List<FundBillType> pays = new ArrayList<>(fbts.size());
                for (FundBillType fbt : fbts) {
                    // Type 0 counts as income and every other type as pay, matching the
                    // "allin"/"allout" choice in updateBillType.
                    if (fbt.getType() == 0) {
                        incomes.add(fbt);
                    } else {
                        pays.add(fbt);
                    }

                }
                // allIns and allPays start as copies, and each row marked deleted as a duplicate
                // is removed from them, leaving the survivors that the summary checks below
                // examine.
                List<FundBillType> allIns = new LinkedList<>(incomes);
                List<FundBillType> allPays = new LinkedList<>(pays);
                // 按类型去除重复的账户
                if (incomes.size() > 1) {
                    // Each pair (i, j) with the same bill id marks the row with the earlier update
                    // time as deleted. For example, row A updated at 5 and row B updated at 3,
                    // both with bill id "x", leave A and mark B, which is then dropped from
                    // allIns.
                    for (int i = 0; i < incomes.size() - 1; i++) {
                        FundBillType fbt = incomes.get(i);
                        for (int j = i + 1; j < incomes.size(); j++) {
                            FundBillType preFbt = incomes.get(j);
                            if (fbt.getBillId().equals(preFbt.getBillId())) {
                                if (fbt.getUpdateTime().before(preFbt.getUpdateTime())) {
                                    preFbt = fbt;
                                }
                                preFbt.setOperationType(2);
                                preFbt.setVersion(ledgerVersion);
                                preFbt.setUpdateTime(now);
                                dao.update(preFbt);
                                allIns.remove(preFbt);
                            }
                        }
                    }
                }
                // The same pairwise pass over the pay rows, feeding allPays.
                if (pays.size() > 1) {
                    for (int i = 0; i < pays.size() - 1; i++) {
                        FundBillType fbt = pays.get(i);
                        for (int j = i + 1; j < pays.size(); j++) {
                            FundBillType preFbt = pays.get(j);
                            if (fbt.getBillId().equals(preFbt.getBillId())) {
                                if (fbt.getUpdateTime().before(preFbt.getUpdateTime())) {
                                    preFbt = fbt;
                                }

                                preFbt.setOperationType(2);
                                preFbt.setVersion(ledgerVersion);
                                preFbt.setUpdateTime(now);
                                dao.update(preFbt);
                                allPays.remove(preFbt);
                            }
                        }
                    }
                }
                // 删除多余的 全部收入
                if (allIns.size() > 1) {
                    // If the newest surviving income row is not "allin", only the first "allin"
                    // after it is marked deleted. If it is "allin", every other survivor is marked
                    // deleted, whatever its bill id. For example, [allin, x, y] marks x and y,
                    // while [x, allin, allin] marks only the first allin.
                    if (!allIns.get(0).getBillId().equals("allin")) {
                        for (int i = 1; i < allIns.size(); i++) {
                            FundBillType fbt = allIns.get(i);
                            if (fbt.getBillId().equals("allin")) {
                                fbt.setOperationType(2);
                                fbt.setVersion(ledgerVersion);
                                fbt.setUpdateTime(now);
                                dao.update(fbt);
                                break;
                            }
                        }
                    } else {
                        for (int i = 1; i < allIns.size(); i++) {
                            FundBillType fbt = allIns.get(i);
                            fbt.setOperationType(2);
                            fbt.setVersion(ledgerVersion);
                            fbt.setUpdateTime(now);
                            dao.update(fbt);
                        }
                    }
                }
                // 删除多余的 全部支出
                if (allPays.size() > 1) {
                    // Mirrors the income rule with the branches swapped. A leading "allout" marks
                    // every later survivor deleted; otherwise only the first "allout" after index
                    // 0 is marked.
                    if (allPays.get(0).getBillId().equals("allout")) {
                        for (int i = 1; i < allPays.size(); i++) {
                            FundBillType fbt = allPays.get(i);
                            fbt.setOperationType(2);
                            fbt.setVersion(ledgerVersion);
                            fbt.setUpdateTime(now);
                            dao.update(fbt);
                        }
                    } else {
                        for (int i = 1; i < allPays.size(); i++) {
                            FundBillType fbt = allPays.get(i);
                            if (fbt.getBillId().equals("allout")) {
                                fbt.setOperationType(2);
                                fbt.setVersion(ledgerVersion);
                                fbt.setUpdateTime(now);
                                dao.update(fbt);
                                break;
                            }
                        }
                    }
                }
            }
        } catch (SQLException ex) {
            // A SQLException is printed and swallowed here, so importBillTypes still sets its
            // result to true afterwards.
            ex.printStackTrace();
        }
    }

    @Override
    public int deleteAllBillTypes(Context context, String userId) throws SQLException {
        // Physically deletes every row of the user, soft-deleted or not, and returns the number of
        // rows removed; SQLException goes to the caller.
        final DBHelper instance = DBHelper.getInstance(context);
        Dao<FundBillType, String> dao = instance.getFundBillTypeDao();
        DeleteBuilder<FundBillType, String> builder = dao.deleteBuilder();
        builder.where().eq("cuserid", userId);
        return builder.delete();
    }

}
