/*
 * Reads and writes Sync bookkeeping rows and merges server-sent book data into the local ORMLite
 * tables for one user. Sync rows carry a time, a uid and a type: type 0 rows are read as finished
 * syncs and other types as unfinished. The latest row's time also serves as the version stamped on
 * generated default data. Reactive methods wrap blocking work in Single.create, so it runs at
 * subscription, and the blocking methods guard DBHelper access with its read or write lock.
 * updateOldUserMsg drives the private sync helpers in a fixed order inside one transaction, under
 * the write lock.
 */
package com.lormevio.accounting.repository.impl;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.GenerateDefaultUserData;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.Sync;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.net.data.SyncBookData;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.RecordDao;
import com.lormevio.accounting.util.Logger2;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public class SyncRepository implements RecordDao {

    private Logger2 logger = new Logger2();


    /**
     * Defers getLastId until subscription and emits its value, or passes a SQLException to
     * onError. Only the application context is captured, so the Single keeps no reference to the
     * caller's context.
     */
    @Override
    public Single<Long> getLastVersion(Context context, @Nullable final String userId) {
        final Context ap = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Long>() {
            @Override
            public void subscribe(SingleEmitter<Long> emitter) {
                try {
                    emitter.onSuccess(getLastId(ap, userId));
                } catch (SQLException e) {
                    logger.error("getLastVersion failed");
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Returns the time in milliseconds of the Sync row with the highest id. The rows are filtered
     * by uid unless userId is null, in which case all users' rows are considered. With no matching
     * row it returns 1, which updateOldUserMsg turns into version 2. The read lock is released in
     * finally even when the query throws.
     */
    @Override
    public long getLastId(Context context, @Nullable String userId) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);
        dbHelper.getReadLock().lock();
        try {
            QueryBuilder<Sync, Long> builder = dbHelper.getSyncDao().queryBuilder();
            if (userId != null) {
                builder.where().eq("uid", userId);
            }
            // Ordering by id descending and taking the first row picks the most recently inserted
            // record, which need not be the row with the largest time.
            builder.orderBy("id", false);
            Sync sync = builder.queryForFirst();
            return sync == null ? 1 : sync.getTime().getTime();
        } finally {
            dbHelper.getReadLock().unlock();
        }
    }

    /**
     * Same deferred wrapper as getLastVersion, around getLastFinishedSyncTime.
     */
    @Override
    public Single<Long> loadLastFinishedSyncTime(Context context, final String userId) {
        final Context ap = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Long>() {
            @Override
            public void subscribe(SingleEmitter<Long> emitter) {
                try {
                    emitter.onSuccess(getLastFinishedSyncTime(ap, userId));
                } catch (SQLException e) {
                    logger.error("getLastSyncSucTime failed");
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Uses the same descending-id lookup as getLastId, but only over the user's type 0 rows. It
     * returns -1 instead of 1 when none exists, a value below any real epoch time after 1970.
     */
    @Override
    public long getLastFinishedSyncTime(Context context, String userId) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);
        dbHelper.getReadLock().lock();
        try {
            QueryBuilder<Sync, Long> builder = dbHelper.getSyncDao().queryBuilder();
            builder.where().eq("uid", userId).and().eq("type", 0);
            builder.orderBy("id", false);
            Sync sync = builder.queryForFirst();
            return sync == null ? -1 : sync.getTime().getTime();
        } finally {
            dbHelper.getReadLock().unlock();
        }
    }

    /**
     * Emits true as soon as any checked table holds a row for the user whose cwritedate is later
     * than time. A null or empty userId short-circuits to false without touching the database.
     */
    @Override
    public Single<Boolean> hasDataToSync(final Context context, final String userId, final long time, final Class... classes) {
        if (TextUtils.isEmpty(userId)) return Single.just(false);
        final Context ap = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(SingleEmitter<Boolean> emitter) {
                DBHelper dbHelper = DBHelper.getInstance(ap);
                try {
                    Class[] tables = classes;
                    if (tables == null || tables.length == 0) {
                        //如果传入的classes为空，就从这几张表中找
                        tables = new Class[]{UserCharge.class, UserBillType.class, FundAccount.class
                                , User.class, AutoConfig.class, BooksType.class, Budget.class, CreditExtra.class, LoanOwed.class, Member.class, MemberCharge.class, Remind.class};
                    }
                    // The UserCharge DAO serves only as a raw-SQL runner on the shared connection
                    // source. The table actually queried comes from each class's @DatabaseTable
                    // name, substituted for the CHECK_TABLE_NAME placeholder.
                    Dao<UserCharge, String> dao = dbHelper.getUserChargeDao();
                    String queryStringFormat = "select count(rowid) from CHECK_TABLE_NAME where cuserid = ? and cwritedate > ?";
                    // time is rendered in the default time zone with millisecond precision and
                    // compared as text. The check therefore relies on cwritedate being stored in
                    // this same fixed-width pattern, where text order equals time order.
                    String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date(time));
                    String queryStr;
                    boolean hasDataToSync = false;
                    for (Class tableClazz : tables) {
                        // Classes without @DatabaseTable are logged and skipped, so a stray
                        // non-table class does not fail the whole check.
                        if (tableClazz.getAnnotation(DatabaseTable.class) != null) {
                            queryStr = queryStringFormat.replace("CHECK_TABLE_NAME", DatabaseTableConfig.extractTableName(dao.getConnectionSource().getDatabaseType(), tableClazz));
                            // The loop stops at the first table with a count above zero. With the
                            // default list, a newer UserCharge row alone ends it after one query;
                            // otherwise every table is counted before emitting false.
                            if (dao.queryRawValue(queryStr, userId, dateStr) > 0) {
                                hasDataToSync = true;
                                logger.debug("hasDataToSync ->" + tableClazz.getName());
                                break;
                            }
                        } else {
                            logger.debug("use not table class -> %s", tableClazz.toString());
                        }
                    }
                    emitter.onSuccess(hasDataToSync);
                } catch (SQLException e) {
                    logger.debug("check hasDataToSync SqlException", e);
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Emits the largest cwritedate of the user across the given tables, as epoch milliseconds, or
     * 0 when no table yields a parsable value. With no classes given, it uses the same default
     * table list as hasDataToSync.
     */
    @Override
    public Single<Long> loadMaxModifyDate(final Context context, final String userId, final Class... classes) {
        final Context ap = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Long>() {
            @Override
            public void subscribe(SingleEmitter<Long> emitter) {
                DBHelper dbHelper = DBHelper.getInstance(ap);
                try {
                    Class[] tables = classes;
                    if (tables == null || tables.length == 0) {
                        //如果传入的classes为空，就从这几张表中找
                        tables = new Class[]{UserCharge.class, UserBillType.class, FundAccount.class
                                , User.class, AutoConfig.class, BooksType.class, Budget.class, CreditExtra.class, LoanOwed.class, Member.class, MemberCharge.class, Remind.class};
                    }
                    String queryStringFormat = "select max(cwritedate) from CHECK_TABLE_NAME where cuserid = ? ";
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
                    Dao<UserCharge, String> dao = dbHelper.getUserChargeDao();
                    String queryStr;
                    String tTime;//yyyy-MM-dd HH:mm:ss.SSS
                    long maxModifyDate = 0;//返回结果
                    for (Class tableClazz : tables) {
                        if (tableClazz.getAnnotation(DatabaseTable.class) != null) {
                            queryStr = queryStringFormat.replace("CHECK_TABLE_NAME", DatabaseTableConfig.extractTableName(dao.getConnectionSource().getDatabaseType(), tableClazz));
                            // max() returns one row even when the user has no rows, with a null
                            // value. The isEmpty check below treats that null like an empty string
                            // and skips it.
                            List<String[]> results = dao.queryRaw(queryStr, userId).getResults();
                            if (results.size() > 0) {
                                tTime = results.get(0)[0];
                                if (!TextUtils.isEmpty(tTime)) {
                                    try {
                                        // Parsing uses the same pattern and default time zone as
                                        // hasDataToSync. A value that fails to parse is logged and
                                        // skipped rather than failing the result. For example,
                                        // tables yielding 1500 ms and 2000 ms give 2000.
                                        long ts = format.parse(tTime).getTime();
                                        if (ts > maxModifyDate) maxModifyDate = ts;
                                    } catch (Exception e) {
                                        logger.debug("maxModifyDate date format error!->%s", tTime);
                                    }
                                }
                            }
                        } else {
                            logger.debug("use not table class -> %s", tableClazz.toString());
                        }
                    }
                    emitter.onSuccess(maxModifyDate);
                } catch (SQLException e) {
                    logger.debug("check hasDataToSync SqlException", e);
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Deletes the user's Sync rows whose type is not 0 and whose time is at or after time, and
     * returns how many were removed. A SQLException is rethrown unchecked, and the write lock is
     * still released by finally.
     */
    @Override
    public int deleteUnfinishedSyncRecords(Context context, String userId,long time) {
        DBHelper dbHelper = DBHelper.getInstance(context);
        dbHelper.getWriteLock().lock();
        try {
            DeleteBuilder<Sync, Long> builder = dbHelper.getSyncDao().deleteBuilder();
            // and(3) combines the three preceding clauses (ge, eq, ne) into one AND condition.
            builder.where()
                    .ge("time", new Date(time))
                    .eq("uid", userId)
                    .ne("type", 0)
                    .and(3);
            return builder.delete();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            dbHelper.getWriteLock().unlock();
        }
    }

    /**
     * Inserts one Sync row with the given time, user and flag, and returns ORMLite's count of
     * created rows. A flag of 0 makes the row visible to getLastFinishedSyncTime and
     * deleteFinishedSyncRecords; any other flag makes it a target of deleteUnfinishedSyncRecords.
     */
    @Override
    public int addSyncRecord(Context context, String userId, long time, int flag) {
        DBHelper dbHelper = DBHelper.getInstance(context);
        dbHelper.getWriteLock().lock();
        try {
            Sync sync = new Sync(new Date(time), userId, flag);
            return dbHelper.getSyncDao().create(sync);
        } catch (SQLException e) {
            logger.debug("addSyncRecord failed", e);
            throw new RuntimeException(e);
        } finally {
            dbHelper.getWriteLock().unlock();
        }
    }

    /**
     * Writes the user and the server's book data into the local tables and emits true once the
     * transaction commits. The version base comes from getLastVersion through DaoManager2's record
     * DAO. The whole merge then runs synchronously inside flatMap while the write lock is held, so
     * a failure in any step rolls back every step.
     */
    @Override
    public Single<Boolean> updateOldUserMsg(final Context context, final User user, final SyncBookData syncBookData, final boolean clearGesture) {
        final Context appContext = context.getApplicationContext();
        final String userId = user.getUserId();
        return DaoManager2.getInstance().getRecordDao().getLastVersion(appContext, userId).flatMap(new Function<Long, Single<Boolean>>() {
            @Override
            public Single<Boolean> apply(@io.reactivex.annotations.NonNull final Long addSyncRecordVersion) throws Exception {
                // The version stamped on default rows created here is one more than the latest
                // Sync time. That time comes from getLastVersion, which returns 1 when no Sync row
                // exists, so a fresh user gets version 2.
                final long newVersion = addSyncRecordVersion + 1;
                final DBHelper dbHelper = DBHelper.getInstance(appContext);
                dbHelper.getWriteLock().lock();
                try {
                    // callInTransaction runs the callable on the current thread and commits only
                    // if it returns normally. Single.just then wraps the already computed result.
                    return Single.just(TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {
                        @Override
                        public Boolean call() throws Exception {
                            //更新本地数据库
                            //更新用户信息
                            UserExtra extra = dbHelper.getUserExtraDao().queryForId(userId);
                            // A missing UserExtra is created fresh. clearGesture affects only an
                            // existing one, whose gesture password is nulled before it is saved.
                            if (null == extra) {
                                dbHelper.getUserExtraDao().create(new UserExtra(userId));
                            } else if (clearGesture) {
                                extra.setGesturePwd(null);
                            }
                            dbHelper.getUserExtraDao().createOrUpdate(extra);
                            dbHelper.getUserDao().createOrUpdate(user);
                            //服务端返回了用户账单类别时按新的账单类别同步，否则按老版本的账单同步
                            boolean newBillConfigures = syncBookData.getUserBillType() != null && syncBookData.getUserBillType().size() > 0;
                            //同步账单类别
                            if (!newBillConfigures) {
                                SyncRepository.this.syncBillTypes(dbHelper, syncBookData);
                            }
                            // Members, books types and fund accounts are merged on both paths,
                            // with newVersion passed to any default rows they generate.
                            SyncRepository.this.syncMembers(dbHelper, userId, newVersion, syncBookData);
                            SyncRepository.this.syncBooksTypes(dbHelper, userId, newVersion, syncBookData);
                            SyncRepository.this.syncFundAccounts(dbHelper, userId, newVersion, syncBookData);
                            //同步账单数据
                            if (!newBillConfigures) {
                                SyncRepository.this.syncUserBills(dbHelper, userId, newVersion, syncBookData);
                            }

                            if (newBillConfigures) {
                                SyncRepository.this.syncUserBillTypes(dbHelper, syncBookData);
                            }
                            //合并老账单类别到新的账单类别
                            GenerateDefaultUserData.mergeOldUserBillToNew(appContext, userId, syncBookData.getBookBillItems());
                            //手动修改cparent
                            dbHelper.getFundAccountDao().executeRawNoArgs("update bk_fund_info set cparent = 22 " +
                                    "where cfundid = cuserid || '-9' and cparent is null");
                            // Together with the update above, this sets cparent to 22 on the fund
                            // account whose id is the user id plus -9, and to 17 on the one whose
                            // id is the user id plus -8; for user u1 the targets are u1-9 and
                            // u1-8. The cparent is null condition leaves parents that are already
                            // set untouched.
                            dbHelper.getFundAccountDao().executeRawNoArgs("update bk_fund_info set cparent = 17 " +
                                    "where cfundid = cuserid || '-8' and cparent is null");
                            return true;
                        }
                    }));
                } catch (SQLException e) {
                    // The exception is rethrown unchecked. Thrown from apply, RxJava delivers it
                    // to the subscriber as onError, after finally has released the write lock.
                    logger.debug("updateOldUserMsg failed!", e);
                    throw new RuntimeException(e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
            }
        });
    }


    /**
     * Merges server members into the member table. When the server sends none, a default member is
     * added only if the user has no local member, so local members are kept. Otherwise each member
     * is inserted if new, skipped if the local copy has operation type 2, and replaced only when
     * the server version is higher. For example, local 3 against server 5 updates the row, while
     * equal versions do nothing.
     */
    private void syncMembers(DBHelper dbHelper, String userId, long syncBookVersion, SyncBookData syncBookData) throws SQLException {
        List<Member> members = syncBookData.getMembers();
        Dao<Member, String> memberDao = dbHelper.getMemberDao();
        if (members == null || members.size() == 0) {
            QueryBuilder<Member, String> queryBuilder = memberDao.queryBuilder();
            // count(1) comes back as a string column in the raw result, hence the Integer.valueOf
            // parse below.
            queryBuilder.selectRaw("count(1)");
            queryBuilder.where().eq("cuserid", userId);
            if (Integer.valueOf(queryBuilder.queryRawFirst()[0]) == 0) {
                GenerateDefaultUserData.addDefaultMember(dbHelper, userId, syncBookVersion);
            }
        } else {
            for (Member m : members) {
                Member one = memberDao.queryForId(m.getMemberId());
                if (one == null) {
                    memberDao.create(m);
                } else {
                    if (one.getOperationType() == 2) {
                        continue;
                    }
                    if (one.getVersion() < m.getVersion()) {
                        memberDao.update(m);
                    }
                }
            }
        }
    }

    /**
     * Rows are matched on bill id, books id and user id together rather than on primary key, so
     * the same bill id can exist once per book.
     */
    private void syncUserBillTypes(DBHelper dbHelper, SyncBookData syncBookData) throws SQLException {
        List<UserBillType> types = syncBookData.getUserBillType();
        if (types == null || types.size() == 0) return;
        JZDao<UserBillType, Long> userBillTypeDao = (JZDao<UserBillType, Long>) dbHelper.getUserBillTypeDao();
        // The prepared query selects only cid and cwritedate, enough to know the local row's id
        // and update time. bindArgs fills the three ARG placeholders in the order bill id, books
        // id, user id.
        JZFastQuery<UserBillType, Long> query = (JZFastQuery<UserBillType, Long>) userBillTypeDao.fastQuery()
                .selectColumns("cid").selectColumns("cwritedate")
                .where().eq("cbillid", JZWhere.ARG).eq("cbooksid", JZWhere.ARG).eq("cuserid", JZWhere.ARG).and(3).build();
        for (UserBillType c : types) {
            // An empty books id falls back to the user id before the lookup, so the row is matched
            // and saved with the user id as its books id.
            if (TextUtils.isEmpty(c.getBooksId())) c.setBooksId(c.getUserId());
            UserBillType old = query.bindArgs(c.getBillId(), c.getBooksId(), c.getUserId()).queryForFirst();
            if (old == null) {
                userBillTypeDao.create(c);
            } else if (old.getUpdateTime().getTime() < c.getUpdateTime().getTime()) {
                // The server object takes the local id so that update rewrites the matched row.
                // Only a strictly newer cwritedate reaches this branch; for example, local 1000 ms
                // against server 1200 ms updates, while equal times skip the row.
                c._setId(old._getId());
                userBillTypeDao.update(c);
            }
        }
    }

    /**
     * Matches bill types by id and decides in order. An absent row is created, and a local row
     * with operation type 2 is kept as is. Otherwise the server row overwrites it when the server
     * operation type is 2, when the server update time is null, or when the local cwritedate is
     * older.
     */
    private void syncBillTypes(DBHelper dbHelper, SyncBookData syncBookData) throws SQLException {
        List<BillType> billTypes = syncBookData.getBillType();
        if (billTypes == null || billTypes.size() == 0) return;
        JZDao<BillType, String> billTypeDao = (JZDao<BillType, String>) dbHelper.getBillTypeDao();
        // Only operatortype and cwritedate are loaded for the existing row, the two fields the
        // checks below read.
        JZFastQuery<BillType, String> query = (JZFastQuery<BillType, String>) billTypeDao.fastQuery().selectColumns("operatortype").selectColumns("cwritedate")
                .where().eq("id", JZWhere.ARG).build();
        for (BillType type : billTypes) {
            BillType old = query.bindArgs(type.getId()).queryForFirst();
            if (old == null) {
                billTypeDao.create(type);
            } else if (old.getOperationType() == 2) {
                continue;
            } else if (type.getOperationType() == 2) {
                billTypeDao.update(type);
            } else if (type.getUpdateTime() == null) {
                billTypeDao.update(type);
            } else if (old.getUpdateTime().getTime() < type.getUpdateTime().getTime()) {
                billTypeDao.update(type);
            }
        }
    }

    /**
     * When the server sends no bills, default bill data is added only if the user has no local
     * bill rows. Otherwise the list is cleaned, then either replaces all local bills or, if none
     * exist locally, is saved and upgraded. When local bills already exist and no entry has bill
     * type id 1058, nothing is written.
     */
    private void syncUserBills(DBHelper dbHelper, String userId, long syncBookVersion, SyncBookData syncBookData) throws SQLException {
        List<UserBill> userBills = syncBookData.getUserBill();
        Dao<UserBill, String> userBillDao = dbHelper.getUserBillDao();
        if (userBills == null || userBills.size() == 0) {
            if (Integer.valueOf(userBillDao.queryRaw("select count(rowid) from BK_USER_BILL where cuserid=?"
                    , userId).getFirstResult()[0]) == 0) {
                GenerateDefaultUserData.addDefaultUserBillData(dbHelper, userId, syncBookVersion);
            }
        } else {
            // isV9Bill is true when the user already has any bill rows locally, read before
            // anything in this method writes.
            boolean isV9Bill = userBillDao.queryRawValue("select count(1) from bk_user_bill where cuserid =?", userId) > 0;
            boolean isV8Bill = true;
            Iterator<UserBill> iterator = userBills.iterator();
            while (iterator.hasNext()) {
                UserBill userBill = iterator.next();
                // Entries with bill type id -1 are removed from the list before any save and take
                // no part in the 1058 check.
                if ("-1".equals(userBill.getBillType().getId())) {
                    iterator.remove();
                    continue;
                }
                // A missing books id falls back to the user id.
                if (userBill.getBooksId() == null) {//没有账本id时用用户id
                    logger.debug("warning!!! UserBill null booksType!->%s", userBill);
                    userBill.setBooksId(userBill.getUserId());
                }
                //是否是老版本的账单
                if ("1058".equals(userBill.getBillType().getId())) {
                    isV8Bill = false;
                }
            }
            // On the replace path every local bill of the user is deleted first, then the cleaned
            // server list is saved. Local bills the server did not send therefore disappear.
            if (!isV8Bill) {
                //删除原有账单把新的同步到本地
                DeleteBuilder<UserBill, String> deleteBuilder = dbHelper.getUserBillDao().deleteBuilder();
                deleteBuilder.where().eq("cuserid", userId);
                deleteBuilder.delete();
                for (UserBill bill : userBills) {
                    userBillDao.createOrUpdate(bill);
                }
            } else if (!isV9Bill) {
                //本地还没有账单时保存老版本的账单并升级
                for (UserBill userBill : userBills) {
                    // Every bill is forced onto the user id as books id, overriding any books id
                    // the server sent, before it is saved.
                    userBill.setBooksId(userId);
                    userBillDao.createOrUpdate(userBill);
                }
                //按账本分组账单类别id
                List<SyncBookData.BookBillArrayItem> bookBillArray = syncBookData.getBookBillArray();
                SimpleArrayMap<String, List<String>> bookBillPair = null;
                if (bookBillArray != null && bookBillArray.size() > 0) {
                    bookBillPair = new ArrayMap<>();
                    for (SyncBookData.BookBillArrayItem item : bookBillArray) {
                        // Spaces are stripped from both ids; for example, books id "b 2" becomes
                        // "b2". Entries whose books id equals the user id are skipped, and the
                        // rest are grouped as books id to a list of bill ids.
                        String booksid = item.getBooksId().replace(" ", "");
                        if (booksid.equals(userId)) {
                            continue;
                        }
                        List<String> billId = bookBillPair.get(booksid);
                        if (billId == null) {
                            billId = new ArrayList<>();
                        }
                        billId.add(item.getBillId().replace(" ", ""));
                        bookBillPair.put(booksid, billId);
                    }
                }
                // bookBillPair stays null when the server sent no book bill array, and is passed
                // to upgradeV8UserBill as null.
                GenerateDefaultUserData.upgradeV8UserBill(dbHelper, userId, bookBillPair);
            }
        }
    }

    /**
     * When the server sends no books types and the user has none locally, it adds default books
     * types and default user bill data. Otherwise rows merge as in syncMembers: new rows are
     * created, local rows with operation type 2 are kept, and a higher server version replaces the
     * local row.
     */
    private void syncBooksTypes(DBHelper dbHelper, String userId, long syncBookVersion, SyncBookData syncBookData) throws SQLException {
        List<BooksType> bookTypes = syncBookData.getBooksType();
        Dao<BooksType, String> booksTypeDao = dbHelper.getBooksTypeDao();
        if (bookTypes == null || bookTypes.size() == 0) {
            if (Integer.valueOf(booksTypeDao.queryRaw("select count(rowid) from bk_books_type where cuserid=?"
                    , userId).getFirstResult()[0]) == 0) {
                GenerateDefaultUserData.addDefaultBooksType(dbHelper, userId, syncBookVersion);
                GenerateDefaultUserData.addDefaultUserBillData(dbHelper, userId, syncBookVersion);
            }
        } else {
            for (BooksType bt : bookTypes) {
                BooksType oldType = booksTypeDao.queryForId(bt.getBooksId());
                if (oldType == null) {
                    booksTypeDao.create(bt);
                } else if (oldType.getOperationType() == 2) {
                    continue;
                } else if (oldType.getVersion() < bt.getVersion()) {
                    booksTypeDao.update(bt);
                }
            }
            // Runs only when the server sent books types, and only after all of them have been
            // saved.
            GenerateDefaultUserData.updateBooksParentTypeV8(dbHelper, userId);
        }
    }

    /**
     * When the server sends no accounts, defaults are added only if the user has no local account
     * with a non-null cparent; accounts whose cparent is null do not count toward that check.
     * Server accounts merge by version and operation type 2, as in syncBooksTypes.
     */
    private void syncFundAccounts(DBHelper dbHelper, String userId, long syncBookVersion, SyncBookData syncBookData) throws SQLException {
        List<FundAccount> fundAccounts = syncBookData.getFundInfo();
        Dao<FundAccount, String> fundInfoDao = dbHelper.getFundAccountDao();
        if (fundAccounts == null || fundAccounts.size() == 0) {
            if (Integer.valueOf(fundInfoDao.queryRaw("select count(rowid) from bk_fund_info where cuserid=? and cparent is not null"
                    , userId).getFirstResult()[0]) == 0) {
                GenerateDefaultUserData.addDefaultFundAccountData(dbHelper, userId, syncBookVersion);
            }
        } else {
            for (FundAccount fa : fundAccounts) {
                FundAccount oldFundAccount = fundInfoDao.queryForId(fa.getFundId());
                if (oldFundAccount == null) {
                    fundInfoDao.create(fa);
                } else if (oldFundAccount.getOperationType() == 2) {
                    continue;
                } else if (oldFundAccount.getVersion() < fa.getVersion()) {
                    fundInfoDao.update(fa);
                }
            }
            // Only the -5 account is checked. createIfNotExists keeps an existing -6 row from
            // being inserted twice. Both new rows share one timestamp and syncBookVersion, with
            // Integer.MAX_VALUE - 1 and Integer.MAX_VALUE as their respective numeric arguments.
            FundAccount fundAccountMoney = fundInfoDao.queryForId(userId + "-5");
            if (fundAccountMoney == null) {
                //补一个借贷资金账户数据
                Date nowDate = new Date();
                Dao<FundAccount, String> fundAccountDao = dbHelper.getFundAccountDao();
                fundAccountDao.createIfNotExists(GenerateDefaultUserData.generateFundAccountMoney(
                        userId + "-5", userId, "10", "借出款", "#a883d8", "ft_jiechukuan", nowDate, syncBookVersion, "", Integer.MAX_VALUE - 1, 1));
                fundAccountDao.createIfNotExists(GenerateDefaultUserData.generateFundAccountMoney(
                        userId + "-6", userId, "11", "欠款", "#ef6161", "ft_qiankuan", nowDate, syncBookVersion, "", Integer.MAX_VALUE, 1));
            }
        }
    }

    /**
     * Runs the delete only at subscription time, and emits any SQLException through onError.
     */
    @Override
    public Single<Integer> deleteFinishedSyncRecords(Context context, final String userId) {
        final Context ap = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) {
                DBHelper dbHelper = DBHelper.getInstance(ap);
                try {
                    // This deletes every Sync row with type 0 for the user and emits the number
                    // of deleted rows. Unlike the other writes, it does
                    // so without taking the write lock.
                    DeleteBuilder<Sync, Long> builder = dbHelper.getSyncDao().deleteBuilder();
                    // and(2) combines the uid and type clauses into one AND condition.
                    builder.where().eq("uid", userId)
                            .eq("type", 0).and(2);
                    int row = builder.delete();
                    emitter.onSuccess(row);
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }
}
