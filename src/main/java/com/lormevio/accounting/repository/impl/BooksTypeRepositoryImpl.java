/*
 * Stores and queries account book types in the local ORMLite database, exposing most operations as
 * RxJava Singles whose database work runs on subscription. Writes first fetch the user's latest
 * version from the injected RecordDao, then stamp each changed row with that version plus one and
 * the current time. loadRawBooksTypes later selects rows by iversion. Rows are soft-deleted by
 * setting operatortype to 2, and the queries filter those rows out. Multi-row writes hold
 * DBHelper's write lock and, in some methods, an ORMLite transaction. restoreRawBooksTypes merges
 * incoming rows by write time, and mergeBooksData moves bill types, charges and auto configs from
 * one book to another.
 */
package com.lormevio.accounting.repository.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;
import io.reactivex.functions.BiFunction;

import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.GenerateDefaultUserData;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.SampleDB;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.event.ShareBookEvent;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.BooksTypeDao;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.RecordDao;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.Optional;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.QueryBuilder.JoinType;
import com.j256.ormlite.stmt.QueryBuilder.JoinWhereOperation;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Holds no cached rows: each call looks up DBHelper or SampleDB again, and the only fields are a
 * logger and the version source.
 */
public class BooksTypeRepositoryImpl implements BooksTypeDao {

    private Logger2 logger = new Logger2();
    /**
     * Supplies the latest version per user; each write stamps the rows it touches with that
     * version + 1 in iversion.
     */
    private RecordDao userVersionSource;

    public BooksTypeRepositoryImpl(RecordDao userVersionSource) {
        this.userVersionSource = userVersionSource;
    }

    @Override
    public Single<Optional<BooksType>> queryBooksTypeById(Context context, final String booksId) {
        // Only the application context is captured, so the deferred subscribe body does not keep
        // the passed-in context alive.
        final Context appContext = context.getApplicationContext();
        Single<Optional<BooksType>> single = Single.create(new SingleOnSubscribe<Optional<BooksType>>() {

            @Override
            public void subscribe(SingleEmitter<Optional<BooksType>> e) {
                Dao<BooksType, String> booksTypeDao = null;
                try {
                    booksTypeDao = DBHelper.getInstance(appContext).getBooksTypeDao();
                    // queryForId returns null for an unknown id; Optional.ofNullable turns that
                    // into an empty result rather than an error, since a Single cannot emit null.
                    e.onSuccess(Optional.ofNullable(booksTypeDao.queryForId(booksId)));
                } catch (SQLException ex) {
                    logger.d("getUserBooksTypeById failed!", ex);
                    e.onError(ex);
                }
            }
        });
        return single;
    }

    @Override
    public Single<Optional<BooksType>> queryBooksTypeRecord(Context context, final String booksId) {
        final Context appContext = context.getApplicationContext();
        Single<Optional<BooksType>> single = Single.create(
                new SingleOnSubscribe<Optional<BooksType>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<BooksType>> e) {
                try {
                    // Same lookup as queryBooksTypeById, but against SampleDB's books type dao
                    // instead of DBHelper's; failures still reach the subscriber through onError.
                    Dao<BooksType, String> booksTypeDao = SampleDB.getInstance(appContext).getBooksTypeDao();
                    e.onSuccess(Optional.ofNullable(booksTypeDao.queryForId(booksId)));
                } catch (SQLException ex) {
                    logger.d("getUserBooksTypeById failed!", ex);
                    e.onError(ex);
                }
            }
        });
        return single;
    }

    @Override
    public Single<List<BooksType>> queryBooksTypesForUser(Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<BooksType>>() {
            @Override
            public void subscribe(SingleEmitter<List<BooksType>> e) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<BooksType, String> builder = dbHelper.getBooksTypeDao().queryBuilder();
                    // and(3) joins the three preceding clauses, giving the user's books except
                    // soft-deleted ones (operatortype 2) and those with iparenttype -1.
                    Where<BooksType, String> where = builder.where();
                    where.eq("cuserid", userId).ne("iparenttype", -1)
                            .ne("operatortype", 2)
                            .and(3);
                    // Ascending iorder gives the order written by insertBooksType and
                    // updateBooksTypeOrder.
                    builder.orderBy("iorder", true);
                    e.onSuccess(builder.query());
                } catch (SQLException ex) {
                    e.onError(ex);
                }
            }
        });
    }

    @Override
    public Single<List<BooksType>> queryBooksTypesByName(Context context, final String userId, final String name) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<BooksType>>() {

            @Override
            public void subscribe(SingleEmitter<List<BooksType>> e) {
                try {
                    QueryBuilder<BooksType, String> builder = DBHelper.getInstance(appContext)
                                    .getBooksTypeDao().queryBuilder();

                  // The name argument is matched against cbooksid, so the list is the user's live
                  // books except the one whose id equals name; and(4) combines the four clauses.
                  builder.orderBy("iorder", true)
                          .where().eq("cuserid", userId)
                          .ne("operatortype", 2)
                          .ne("cbooksid", name)
                          .ne("iparenttype", -1)
                          .and(4);
                    e.onSuccess(builder.query());

                } catch (SQLException ex) {
                    e.onError(ex);
                }

            }
        });
    }

    @Override
    public Single<List<AccountBook>> queryAccountBooks(Context context, String userId) {
        final Context appContext = context.getApplicationContext();
        // zipWith subscribes to both queries and combines them once both succeed; if either fails,
        // the combined Single fails.
        return queryBooksTypesForUser(context, userId).zipWith(DaoManager2.getInstance()
                        .getShareBooksDao().listShareBooks(appContext, userId),
                new BiFunction<List<BooksType>, List<ShareBooks>, List<AccountBook>>() {
                    @Override
                    public List<AccountBook> apply(List<BooksType> booksTypes, List<ShareBooks> shareBooks) {
                        // Owned books come first, then share books, each in its source's order;
                        // the list is presized to hold both.
                        List<AccountBook> accountBooks = new ArrayList<>(booksTypes.size() + shareBooks.size());
                        accountBooks.addAll(booksTypes);
                        accountBooks.addAll(shareBooks);
                        return accountBooks;
                    }
                });
    }

    @Override
    public Single<Integer> insertBooksType(Context context, final BooksType booksType) {
        final Context appContext = context.getApplicationContext();
        // The version is read before any write; the saved row gets version + 1.
        return userVersionSource.getLastVersion(appContext, booksType.getUserId())
                .flatMap(new Function<Long, Single<Integer>>() {
                    @Override
                    public Single<Integer> apply(final Long version) {
                        DBHelper dbHelper = DBHelper.getInstance(appContext);
                        try {
                            Dao<BooksType, String> booksTypeDao = dbHelper.getBooksTypeDao();
                            QueryBuilder<BooksType, String> queryBuilder = booksTypeDao.queryBuilder();
                            // Looks for another live book of the same user with the same name; the
                            // row's own id is excluded, so re-saving an existing book under its
                            // current name passes.
                            queryBuilder.where()
                                    .eq("cbooksname", booksType.getName())
                                    .ne("cbooksid", booksType.getBooksId())
                                    .eq("cuserid", booksType.getUserId())
                                    .ne("operatortype", 2)
                                    .and(4);

                            BooksType firstType = queryBuilder.queryForFirst();

                            // A name clash returns 0 and writes nothing; 1 means the row was
                            // created or updated.
                            if (firstType != null) {
                                return Single.just(0);
                            } else {
                                Date date = new Date();
                                booksType.setUpdateTime(date);
                                booksType.setVersion(version + 1);

                                // Existence is decided by primary key, so the same method serves
                                // both insert and edit.
                                boolean exists = booksTypeDao.queryForId(booksType.getBooksId()) != null;

                                if (!exists) {
                                    // A new book goes after the user's current last one: with
                                    // max(iorder) 5 it gets order 6.
                                    int iorder = (int) booksTypeDao.queryRawValue(
                                            "select max(iorder) from bk_books_type where cuserid = ?",
                                            booksType.getUserId());
                                    booksType.setOrder(++iorder);
                                    // Default bill types for the new book are added before the
                                    // book row is created, using the same version + 1.
                                    GenerateDefaultUserData.addBookUserBill(appContext, booksType.getUserId(),
                                            booksType.getBooksId(), booksType.getParentType(), version + 1);
                                }

                                if (exists) {
                                    booksTypeDao.update(booksType);
                                } else {
                                    booksTypeDao.create(booksType);
                                }
                                return Single.just(1);
                            }
                        } catch (SQLException e) {
                            // The SQLException is rethrown unchecked; RxJava catches exceptions
                            // thrown inside flatMap and delivers them to the subscriber's onError.
                            throw new RuntimeException(e);
                        }
                    }
                });
    }

    @Override
    public Single<Integer> deleteBooksType(Context context, final String desUserId, final BooksType booksType) {
        final Context appContext = context.getApplicationContext();
        // The version comes from desUserId, while the row filters below use booksType.getUserId().
        return userVersionSource.getLastVersion(appContext, desUserId)
                .flatMap(new Function<Long, Single<Integer>>() {

                    @Override
                    public Single<Integer> apply(final Long version) {
                        DBHelper dbHelper = DBHelper.getInstance(appContext);
                        // The write lock covers every step below, including the recycle-bin save,
                        // and is released in finally even when a step throws.
                        dbHelper.getWriteLock().lock();
                        try {
                            Dao<BooksType, String> booksTypeDao = dbHelper.getBooksTypeDao();
                            int result = 0;
                            Date date = new Date();
                            // marks the book itself as deleted
                            booksType.setOperationType(2);
                            booksType.setUpdateTime(date);
                            booksType.setVersion(version + 1);

                            // result sums the rows touched by every step: a book with 4 live
                            // charges and 1 auto config gives 1 + 4 + 1, plus whatever
                            // saveBooksBin reports.
                            result += booksTypeDao.update(booksType);
                            //更新对应账单数据的状态
                            UpdateBuilder<UserCharge, String> updateBuilder = dbHelper.getUserChargeDao().updateBuilder();
                            // Only live charges of this book and user are marked, so charges
                            // already deleted keep their older version and write date.
                            updateBuilder.updateColumnValue("operatortype", 2)
                                    .updateColumnValue("iversion", version + 1)
                                    .updateColumnValue("cwritedate", date)
                                    .where().eq("cbooksid", booksType.getBooksId())
                                    .ne("operatortype", 2)
                                    .eq("cuserid", booksType.getUserId())
                                    .and(3);
                            result += updateBuilder.update();

                            // Auto configs of the book get the same soft-delete stamp as the
                            // charges.
                            UpdateBuilder<AutoConfig, String> autoConfigUpdateBuilder = dbHelper.getAutoConfigDao().updateBuilder();
                            autoConfigUpdateBuilder.updateColumnValue("cwritedate", date)
                                    .updateColumnValue("iversion", version + 1)
                                    .updateColumnValue("operatortype", 2);
                            autoConfigUpdateBuilder.where()
                                    .eq("cbooksid", booksType.getBooksId())
                                    .eq("cuserid", booksType.getUserId())
                                    .ne("operatortype", 2)
                                    .and(3);
                            result += autoConfigUpdateBuilder.update();
                            // saveBooksBin receives the book after it has been marked deleted and
                            // re-versioned.
                            result += RecycleBinServiceImpl.saveBooksBin(dbHelper, booksType);
                            return Single.just(result);
                        } catch (SQLException e) {
                            throw new RuntimeException(e);
                        } finally {
                            dbHelper.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Runs synchronously and filters only by user and iversion, so soft-deleted rows are returned
     * too; with fromVersion 10, rows with iversion 11 and above come back.
     */
    @Override
    public List<BooksType.Raw> loadRawBooksTypes(Context context, String userId, long fromVersion) throws SQLException {
        return DBHelper.getInstance(context).getRawDao(BooksType.Raw.class)
                .queryBuilder().where()
                .eq("cuserid", userId)
                .and()
                .gt("iversion", fromVersion)
                .query();
    }

    @Override
    public boolean restoreRawBooksTypes(Context context, final User user,
                                        final Iterator<BooksType.Raw> rawIterator,
                                        final long fromVersion,
                                        final long toVersion) {
        DBHelper dbHelper = DBHelper.getInstance(context.getApplicationContext());
        dbHelper.getWriteLock().lock();
        try {
            // The version bump, inserts and updates run in one ORMLite transaction under the write
            // lock, so a failure part way rolls all of them back.
            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                    new java.util.concurrent.Callable<Boolean>() {
                        @Override
                        public Boolean call() throws Exception {
                            JZDao<BooksType.Raw, Object> dao = dbHelper.getRawDao(BooksType.Raw.class);
                            UpdateBuilder<BooksType.Raw, Object> updateBuilder = dao.updateBuilder();
                            // Every local row of this user newer than fromVersion is bumped above
                            // the incoming range. For example, with fromVersion 10 and toVersion 15
                            // those rows become version 16, so they still count as newer than the
                            // merged data.
                            updateBuilder.updateColumnValue("iversion", toVersion + 1)
                                    .where().eq("cuserid", user.getUserId()).and().gt("iversion", fromVersion);
                            updateBuilder.update();

                            // Built once with a placeholder and rebound for each incoming row;
                            // reading only cbooksid and cwritedate is enough to test existence and
                            // compare write times.
                            JZFastQuery<BooksType.Raw, Object> query = (JZFastQuery<BooksType.Raw, Object>)
                                    dao.fastQuery()
                                            .selectColumns("cbooksid")
                                            .selectColumns("cwritedate")
                                            .where()
                                            .eq("cbooksid", JZWhere.ARG)
                                            .build();

                            // The user's current book id is read once, before the loop, to detect
                            // incoming deletions of that book.
                            String dbCurrentBookId = user.getUserExtra()
                                    .getAccountBook()
                                    .getBooksId();

                            while (rawIterator.hasNext()) {
                                BooksType.Raw booksType = rawIterator.next();
                                BooksType.Raw queryType = query
                                        .bindArgs(booksType.booksId)
                                        .queryForFirst();

                                // Unknown ids are inserted as they arrive, whatever their
                                // operationType.
                                if (queryType == null) {
                                    dao.create(booksType);
                                } else {
                                    // Last writer wins: the incoming row replaces the local one
                                    // only when its updateTime is strictly later; equal or older
                                    // incoming rows are dropped.
                                    int result = queryType.updateTime
                                            .compareTo(booksType.updateTime);
                                    if (result < 0) {
                                        dao.update(booksType);
                                        // When the merged row deletes the book the user currently
                                        // has selected, a ShareBookEvent(1, false) is posted on
                                        // the app event bus.
                                        if (booksType.operationType == 2
                                                && TextUtils.equals(dbCurrentBookId, booksType.booksId)) {
                                            JZApp.getEBus().post(new ShareBookEvent(1, false));
                                        }
                                    }
                                }
                            }
                            return true;
                        }
                    });
        } catch (SQLException e) {
            // callInTransaction rolls back and surfaces the failure as SQLException; the caller
            // gets false, and finally still releases the lock.
            logger.d("mergeBooksType failed", e);
            return false;
        } finally {
            dbHelper.getWriteLock().unlock();
        }
    }

    @Override
    public int deleteAllBooksTypes(Context context, String userId) throws SQLException {
        // Hard-deletes every row of the user, soft-deleted or not, without version stamps, and
        // returns the number of rows removed.
        Dao<BooksType, String> dao = DBHelper.getInstance(context).getBooksTypeDao();
        DeleteBuilder<BooksType, String> deleteBuilder = dao.deleteBuilder();
        deleteBuilder.where().eq("cuserid", userId);
        return deleteBuilder.delete();
    }

    @Override
    public Single<List<BooksType>> queryAllBooksTypes(Context context) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<BooksType>>() {
            @Override
            public void subscribe(SingleEmitter<List<BooksType>> e) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<BooksType, String> queryBuilder = dbHelper
                            .getBooksTypeDao().queryBuilder();
                    // The bounds are strings, so the range check on cbooksid follows the column's
                    // own ordering; with no user filter, matching live rows of every user are
                    // returned.
                    queryBuilder
                            .where()
                            .ge("cbooksid", "1001")
                            .and()
                            .le("cbooksid", "1040")
                            .and()
                            .ne("operatortype", 2);
                    queryBuilder.orderBy("iorder", true);
                    e.onSuccess(queryBuilder.query());

                } catch (SQLException ex) {
                    e.onError(ex);
                }

            }
        });
    }

    @Override
    public Single<Integer> updateBooksTypeOrder(Context context, final List<BooksType> booksTypes) {
        final Context appContext = context.getApplicationContext();
        // A null or empty list returns 0 without reading a version or touching the database.
        if (booksTypes == null || booksTypes.size() == 0) {
            return Single.just(0);
        }
        // The first entry's user supplies the version that stamps the whole batch.
        return userVersionSource.getLastVersion(
                appContext,
                booksTypes.get(0).getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(final Long version) {
                        final DBHelper instance = DBHelper.getInstance(appContext);
                        instance.getWriteLock().lock();
                        try {
                            return TransactionManager
                                    .callInTransaction(instance.getConnectionSource(),
                                            new java.util.concurrent.Callable<Integer>() {
                                                @Override
                                                public Integer call() throws Exception {
                                                    final Date date = new Date();
                                                    Dao<BooksType, String> booksTypeDao = instance.getBooksTypeDao();
                                                    for (BooksType booksType : booksTypes) {
                                                        // The stored row is reloaded and only its order is
                                                        // copied from the argument, so other fields of the
                                                        // passed objects are ignored.
                                                        BooksType bookType = booksTypeDao
                                                                .queryForId(booksType.getBooksId());
                                                        if (bookType != null) {
                                                            bookType.setUpdateTime(date);
                                                            // Sets operationtype 1, as the other in-place
                                                            // updates in this class do, along with the new time
                                                            // and version.
                                                            bookType.setOperationType(1);
                                                            bookType.setVersion(version + 1);
                                                            bookType.setOrder(booksType.getOrder());
                                                            booksTypeDao.update(bookType);
                                                        }
                                                    }
                                                    // The count is the list size, not the number of rows
                                                    // updated: three entries with one unknown id update
                                                    // two rows and still return 3.
                                                    return booksTypes.size();
                                                }
                                            });
                        } catch (SQLException e) {
                            throw new RuntimeException(e);
                        } finally {
                            instance.getWriteLock().unlock();
                        }
                    }
                });
    }

    @Override
    public Single<Boolean> mergeBooksData(
            final Context context,
            final String userId,
            final String fromBooksId,
            final String toBooksId) {
        final Context appContext = context.getApplicationContext();
        return userVersionSource.getLastVersion(appContext, userId)
                .map(new Function<Long, Boolean>() {
                    @Override
                    public Boolean apply(final Long version) {
                        DBHelper instance = DBHelper.getInstance(appContext);
                        instance.getWriteLock().lock();
                        try {
                            // The whole migration runs in one transaction under the write lock, so
                            // a failure part way leaves both books unchanged.
                            return TransactionManager.callInTransaction(
                                    instance.getConnectionSource(),
                                    new java.util.concurrent.Callable<Boolean>() {
                                        @Override
                                        public Boolean call() throws Exception {
                                            return migrateBooksData(appContext, userId,
                                                    fromBooksId, toBooksId, version);
                                        }
                                    });
                        } catch (Exception e) {
                            // Failures become a RuntimeException, which map delivers as onError;
                            // otherwise the Single emits migrateBooksData's result.
                            throw new RuntimeException(e);
                        } finally {
                            instance.getWriteLock().unlock();
                        }
                    }
                });
    }

    // moves the bill types, charges and auto configs of one book to another
    private boolean migrateBooksData(final Context appContext,
                                     String userId,
                                     String fromBooksId,
                                     String toBooksId,
                                     long version) throws Exception {
        // All three daos come from the DBHelper whose transaction mergeBooksData holds.
        DBHelper instance = DBHelper.getInstance(appContext);
        Dao<UserCharge, String> userChargeDao = instance.getUserChargeDao();
        Dao<UserBillType, Long> userBillTypeDao = instance.getUserBillTypeDao();
        Dao<AutoConfig, String> autoConfigDao = instance.getAutoConfigDao();

        QueryBuilder<UserCharge, String> userChargeBuilder = userChargeDao.queryBuilder();
        QueryBuilder<UserBillType, Long> userBillTypeQueryBuilder = userBillTypeDao.queryBuilder();
        QueryBuilder<AutoConfig, String> autoConfigBuilder = autoConfigDao.queryBuilder();

        // Selects the user's live charges in the source book; this builder first serves as a join
        // target, and later gets a new where for per-bill charge lookups.
        userChargeBuilder.where().eq("cuserid", userId)
                .eq("cbooksid", fromBooksId)
                .ne("operatortype", 2)
                .and(3);

        // Only the first pair is passed to join; the book and user matches come from the raw
        // clauses below.
        List<Pair<String, String>> joinFields = new ArrayList<>();
        joinFields.add(new Pair<String, String>("cbillid", "ibillid"));
        joinFields.add(new Pair<String, String>("cbooksid", "cbooksid"));
        joinFields.add(new Pair<String, String>("cuserid", "cuserid"));

        // Collects live bill types used by those charges: the inner join links bill type cbillid
        // to charge ibillid, and the raw clause also requires the same book and user in both
        // tables.
        userBillTypeQueryBuilder.distinct().join(joinFields.get(0).first, joinFields.get(0).second, userChargeBuilder,
                JoinType.INNER, JoinWhereOperation.AND).where()
                .ne("operatortype", 2)
                .and().raw("bk_user_bill_type.cbooksid = bk_user_charge.cbooksid and bk_user_bill_type.cuserid = bk_user_charge.cuserid");

        // The set gathers bill types found through charges here and through auto configs below,
        // and the loop handles each entry once.
        Set<UserBillType> billTypeSet = new HashSet<>(userBillTypeQueryBuilder.query());

        autoConfigBuilder.where().eq("cuserid", userId)
                .eq("cbooksid", fromBooksId)
                .ne("operatortype", 2)
                .and(3);

        // reset clears the previous join and where, so the builder can be joined to the auto
        // config query instead.
        userBillTypeQueryBuilder.reset();
        userBillTypeQueryBuilder.distinct().join(joinFields.get(0).first, joinFields.get(0).second, autoConfigBuilder,
                JoinType.INNER, JoinWhereOperation.AND).where()
                .ne("operatortype", 2)
                .and().raw("bk_user_bill_type.cbooksid = bk_charge_period_config.cbooksid and bk_user_bill_type.cuserid = bk_charge_period_config.cuserid");

        billTypeSet.addAll(userBillTypeQueryBuilder.query());

        // New bill type copies take ids counting up from the table's maximum cid, or from 1 when
        // the table is empty: with max cid 40, the first copy gets 41.
        long id = Long.valueOf(userBillTypeDao.queryRaw(
                "select ifnull(max(cid), 1) from bk_user_bill_type").getFirstResult()[0]);

        // These flags decide how charges and auto configs move: bookCharge is set when fromBooksId
        // exists in the share books table, enableCharge when toBooksId does.
        boolean bookCharge = instance.getShareBooksDao().idExists(fromBooksId);
        boolean enableCharge = instance.getShareBooksDao().idExists(toBooksId);

        Date date = new Date();

        // reset drops the auto config join, so the lookups in the loop read the bill type table
        // alone.
        userBillTypeQueryBuilder.reset();
        for (UserBillType billType : billTypeSet) {
            // Finds a live bill type in the target book, with the same user and itype, whose name
            // or bill id matches; or(2) joins the name and bill id tests, and and(5) joins that
            // with the four other clauses.
            UserBillType innerType = userBillTypeQueryBuilder
                    .distinct()
                    .where()
                    .eq("cbooksid", toBooksId)
                    .eq("cuserid", userId)
                    .eq("cname", billType.getName())
                    .eq("cbillid",billType.getBillId())
                    .or(2)
                    .eq("itype", billType.getType())
                    .ne("operatortype", 2)
                    .and(5).queryForFirst();

            // Charges and configs are pointed at the target's matching bill id, or keep their own
            // bill id when the target has no match.
            String billId = null;
            if (innerType == null) {
                billId = billType.getBillId();
            } else {
                billId = innerType.getBillId();
            }

            // Without a match, the source bill type object is re-keyed to the target book with a
            // fresh cid and inserted as a copy; the source row is left as it was.
            if (innerType == null) {
                billType.setBooksId(toBooksId);
                billType._setId(++id);
                billType.setUpdateTime(date);
                billType.setOperationType(1);
                billType.setVersion(version + 1);

                userBillTypeDao.create(billType);
            }

            // For a source share book, charges are copied rather than moved: each old row is
            // soft-deleted and a new row with a new UUID is created in the target book.
            if (bookCharge) {

                // where() starts a new filter on the reused builder: here, the live charges of one
                // bill type in the source book.
                List<UserCharge> userChargeList = userChargeBuilder
                        .where()
                        .eq("cbooksid", fromBooksId)
                        .eq("ibillid", billType.getBillId())
                        .eq("cuserid", userId)
                        .ne("operatortype", 2)
                        .and(4).query();

                // Every copied charge is attributed to the member with id userId + "-0", e.g.
                // "u1-0" for user "u1", for the charge's full amount.
                Member member = new Member(userId + "-0");

                for (UserCharge userCharge : userChargeList) {
                    userCharge.setOperationType(2);
                    userCharge.setUpdateTime(date);
                    userCharge.setVersion(version + 1);
                    // The old row must be written before the same object is changed below; this
                    // update marks the original charge id as deleted.
                    userChargeDao.update(userCharge);

                    // The object then gets a new charge id, so create inserts a second row;
                    // operationtype 0 is set for the new row.
                    userCharge.setOperationType(0);
                    userCharge.setBillId(billId);
                    userCharge.setBooksId(toBooksId);
                    userCharge.setChargeId(UUID.randomUUID().toString());
                    // When the target is also a share book, the charge is typed 6 and linked to
                    // the target book; otherwise both type and link are cleared.
                    if (enableCharge) {
                        userCharge.setType(6);
                        userCharge.setTypeId(toBooksId);
                    } else {
                        userCharge.setType(0);
                        userCharge.setTypeId(null);
                    }
                    userChargeDao.create(userCharge);

                    MemberCharge memberCharge = new MemberCharge(userCharge, member,
                            userCharge.getMoney(), date, version + 1, 1);
                    instance.getMemberChargeDao().create(memberCharge);
                }

            } else {
                // Otherwise charges are moved in place by one bulk update, keeping their charge
                // ids.
                UpdateBuilder<UserCharge, String> updateBuilder = userChargeDao.updateBuilder();
                updateBuilder.updateColumnValue("ibillid", billId)
                        .updateColumnValue("cbooksid", toBooksId)
                        .updateColumnValue("operatortype", 1)
                        .updateColumnValue("cwritedate", date)
                        .updateColumnValue("iversion", version + 1);

                // Applies the same share-target tagging as the copy branch, written as column
                // values.
                if (enableCharge) {
                    updateBuilder.updateColumnValue("ichargetype", 6);
                    updateBuilder.updateColumnValue("cid", toBooksId);
                }
                updateBuilder.where().eq("cbooksid", fromBooksId)
                        .eq("ibillid", billType.getBillId())
                        .eq("cuserid", userId)
                        .ne("operatortype", 2)
                        .and(4);
                updateBuilder.update();
            }

            //自动记账关联
            UpdateBuilder<AutoConfig, String> autoConfigUpdateBuilder = autoConfigDao.updateBuilder();

            // Auto configs move only when neither book is a share book. When the target is one,
            // they stay in the source book with istate 0. When only the source is one, they are
            // left untouched.
            if (bookCharge || enableCharge) {
                if (enableCharge) {
                    autoConfigUpdateBuilder.updateColumnValue("istate", 0)
                            .updateColumnValue("operatortype", 1)
                            .updateColumnValue("cwritedate", date)
                            .updateColumnValue("iversion", version + 1)
                            .where().eq("cbooksid", fromBooksId)
                            .eq("ibillid", billType.getBillId())
                            .eq("cuserid", userId)
                            .ne("operatortype", 2)
                            .and(4);
                    autoConfigUpdateBuilder.update();
                }
            } else {
                autoConfigUpdateBuilder.updateColumnValue("ibillid", billId)
                        .updateColumnValue("cbooksid", toBooksId)
                        .updateColumnValue("operatortype", 1)
                        .updateColumnValue("cwritedate", date)
                        .updateColumnValue("iversion", version + 1)
                        .where().eq("cbooksid", fromBooksId)
                        .eq("ibillid", billType.getBillId())
                        .eq("cuserid", userId)
                        .ne("operatortype", 2)
                        .and(4);
                autoConfigUpdateBuilder.update();
            }

        }

        // Always true; any database failure throws instead, which rolls back the transaction
        // opened in mergeBooksData.
        return true;
    }
}
