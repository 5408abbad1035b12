/*
 * Opens the app's SQLite database "jz.db" at schema version 28 through OrmLite. On first open it
 * creates every entity table and the default data, and on later opens it migrates older files one
 * version at a time. A single process-wide instance comes from getInstance, and each helper
 * registers itself in the static HELPERS map so getDatabase can map a ConnectionSource back to its
 * SQLiteDatabase, even while onCreate or onUpgrade is still running. onUpgrade collects one
 * DbUpgrade step per version from the stored version up to 27 and runs all structure changes, then
 * all data changes, in one transaction; repeated failures are counted in preferences before it
 * falls back to dropping and recreating the tables. Typed DAOs are created lazily and cached in
 * fields, and one shared read/write lock is handed to callers.
 */
package com.lormevio.accounting.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lormevio.accounting.R;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.db.dbDataCompat.LoanOwedDataUpgrade;
import com.lormevio.accounting.db.dbDataCompat.UserChargeUpgrade;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.PrefUtils;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.sync.ImageSyncService;
import com.lormevio.accounting.sync.SignatureService;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Extends OrmLite's Android open helper, which calls onCreate when the file has no tables yet and
 * onUpgrade when the stored version is lower than the version given to the constructor, passing
 * both the raw SQLiteDatabase and an OrmLite ConnectionSource.
 */
public class DBHelper extends OrmLiteSqliteOpenHelper {

    /**
     * 添加数据时的操作类型
     */
    public static final int TYPE_ADD = 0;
    /**
     * 修改数据时的操作类型
     */
    public static final int TYPE_MODIFY = 1;
    /**
     * 删除数据时的操作类型
     */
    public static final int TYPE_DELETE = 2;

    /**
     * Version handed to the open helper. The switch in onUpgrade ends at case 27, whose step
     * upgradeV27 takes a version-27 file to this value. Raising it therefore also needs a new
     * upgradeVn step and a matching case appended after case 27, or files at the old top version
     * would upgrade with an empty step list.
     */
    private static final int DATABASE_VERSION = 28;
    /**
     * Preferences key holding the number of failed upgrades as a decimal string. onUpgrade reads
     * it only after a failure, writes the next count before rethrowing, and writes "0" once an
     * upgrade or a rebuild has finished.
     */
    private static final String SP_DB_UPGRADE_FAILED = "DB_UPGRADE_FAILED";
    /**
     * Volatile so the double-checked locking in getInstance never lets another thread see a
     * reference to a helper whose constructor has not finished.
     */
    private static volatile DBHelper mHelper;
    /**
     * Each cached DAO below is built on first use by its getter and kept until close() resets it.
     * The deprecated ones still back tables that onCreate creates and that upgrade steps read or
     * alter, so they cannot simply be removed.
     */
    @Deprecated
    private Dao<BillType, String> billTypeDao;
    private Dao<FundAccount, String> fundAccountDao;
    private Dao<User, String> userDao;
    @Deprecated
    private Dao<UserBill, String> userBillDao;
    private Dao<UserCharge, String> userChargeDao;
    private Dao<Sync, Long> syncDao;
    private Dao<ChargeImage, String> chargeImageDao;
    private Dao<AutoConfig, String> autoConfigDao;
    private Dao<Budget, String> budgetDao;
    @Deprecated
    private Dao<AccountRemind, String> oldRemindDao;
    private Dao<BooksType, String> booksTypeDao;
    private Dao<Member, String> memberDao;
    private Dao<MemberCharge, Long> memberChargeDao;
    private Dao<Remind, String> remindDao;
    private Dao<CreditExtra, Long> creditExtraDao;
    private Dao<LoanOwed, String> loanOwedDao;
    private Dao<UserExtra, String> userExtraDao;
    private Dao<SearchHistory, Long> searchHistoryDao;
    private Dao<CreditRepayment, String> creditRepaymentDao;
    private Dao<TransferCycle, String> transferCycleDao;
    private Dao<ShareBooks, String> shareBooksDao;
    private Dao<ShareBooksFriendsMark, Long> shareBooksFriendsMarkDao;
    private Dao<ShareBooksMember, Long> shareBooksMemberDao;
    private Dao<Wish, String> wishDao;
    private Dao<WishCharge, String> wishChargeDao;
    private Dao<UserBillType, Long> userBillTypeDao;
    private Dao<FixedFinanceProduct, String> fixedFinanceProductDao;
    private Dao<RecycleBin, String> recycleBinDao;
    private Dao<FundBillType, String> fundBillTypeDao;
    private Dao<ExpenseCharge, String> expenseChargeDao;
    private Dao<ExpenseProject, String> expenseProjectDao;
    private Dao<ImageUpload, String> imageUploadDao;
    private Dao<UserImages, String> userImagesDao;
    private Dao<FixedFinanceProductExtra, String> fixedFINProductExtraDao;

    /**
     * One lock for all users of this helper, reached through getReadLock, getWriteLock and
     * getReadWriteLock. Nothing in this class acquires it, so callers alone decide which reads and
     * writes it guards.
     */
    private ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();
    private Logger2 log = new Logger2();
    /**
     * Raw JZDao instances keyed by the entity's canonical class name, filled by getRawDao so each
     * entity class gets one JZDao for the life of this helper.
     */
    private Map<String, JZDao<?, ?>> rawDaoMap = new HashMap<>();
    /**
     * Database handed to onCreate or onUpgrade, remembered so getDatabase can return it while
     * creation or migration is still in progress. Volatile because getDatabase may read it from a
     * thread other than the one running the open.
     */
    private volatile SQLiteDatabase openedDb;

    /**
     * Maps each helper's connection source to its helper so the static getDatabase can reach the
     * right database. Both constructors add an entry and nothing in this class removes one. A
     * concurrent map is used because registration and lookups can happen on different threads.
     */
    private static final Map<ConnectionSource, DBHelper> HELPERS = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Private, so the default "jz.db" helper is only built through getInstance. The raw config
     * resource gives OrmLite prebuilt table definitions, so it does not have to read them from
     * entity annotations at runtime.
     */
    private DBHelper(Context context) {
        super(context, "jz.db", null, DATABASE_VERSION, R.raw.ormlite_config);
        // Registration comes after super() because getConnectionSource() only has a value once the
        // parent constructor has run.
        HELPERS.put(getConnectionSource(), this);
    }

    /**
     * Lets subclasses open another file name at another version while still registering in
     * HELPERS, so getDatabase also works for their connection sources.
     */
    protected DBHelper(Context context, String databaseName, int version) {
        super(context, databaseName, null, version, R.raw.ormlite_config);
        HELPERS.put(getConnectionSource(), this);
    }

    /**
     * The writable SQLiteDatabase behind a connection source of one of these helpers, for the
     * fast statements of db.ormlite.
     */
    public static SQLiteDatabase getDatabase(ConnectionSource connectionSource) throws SQLException {
        // A connection source that no helper registered fails here with SQLException instead of
        // returning null, so callers never get a missing database silently.
        DBHelper helper = HELPERS.get(connectionSource);
        if (helper == null) {
            throw new SQLException("no DBHelper for " + connectionSource);
        }
        // While the file is being created or upgraded, getWritableDatabase() may not be called again.
        SQLiteDatabase db = helper.openedDb;
        // Example: while onUpgrade runs, openedDb is the open database being migrated and is
        // returned as is. Before any open, or after that database has been closed, the call falls
        // back to getWritableDatabase(), which may itself trigger creation or an upgrade.
        return db != null && db.isOpen() ? db : helper.getWritableDatabase();
    }

    /**
     * Double-checked locking: the outer check skips the lock once the helper exists, and the inner
     * check stops two threads that both saw null from each building a helper.
     */
    public static DBHelper getInstance(Context context) {
        if (mHelper == null) {
            synchronized (DBHelper.class) {
                if (mHelper == null) {
                    // Only the application context is kept, so the long-lived singleton does not
                    // hold on to whichever Activity or Service first asked for it.
                    mHelper = new DBHelper(context.getApplicationContext());
                }
            }
        }
        return mHelper;
    }

    /**
     * 获取原生操作类
     */
    @SuppressWarnings("unchecked")
    public <T, ID> JZDao<T, ID> getRawDao(Class<T> clazz) throws SQLException {
        // The first call for a class builds its table config from the class through this helper's
        // connection source and caches the new JZDao under the class name. Later calls for the
        // same class return that cached instance.
        String name = clazz.getCanonicalName();
        JZDao<T, ID> daoObj = (JZDao<T, ID>) rawDaoMap.get(name);
        if (daoObj == null) {
            ConnectionSource connectionSource = getConnectionSource();
            DatabaseTableConfig<T> tableConfig = DatabaseTableConfig.fromClass(connectionSource, clazz);
            daoObj = new JZDao<>(connectionSource, tableConfig);
            rawDaoMap.put(name, daoObj);
        }
        return daoObj;
    }

    /**
     * 操作数据库的读锁
     */
    public Lock getReadLock() {
        // Both locks come from one ReentrantReadWriteLock, so any number of threads can hold the
        // read lock together while the write lock excludes readers and other writers.
        return mLock.readLock();
    }

    /**
     * 操作数据库的写锁
     */
    public Lock getWriteLock() {
        return mLock.writeLock();
    }

    /**
     * 获取锁对象
     */
    public ReentrantReadWriteLock getReadWriteLock() {
        return mLock;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        // Stored before anything else so that DAO statements issued during table creation and
        // default data generation reach this database through getDatabase, instead of calling
        // getWritableDatabase() again while the file is still being created.
        openedDb = sqLiteDatabase;
        long time1 = System.currentTimeMillis();
        // Tables are created one after another with no existence check. If any creation throws,
        // the error is logged and onCreate returns early, which leaves the tables created so far
        // in place and skips the default data.
        try {
            TableUtils.createTable(connectionSource, BillType.class);
            TableUtils.createTable(connectionSource, FundAccount.class);
            TableUtils.createTable(connectionSource, User.class);
            TableUtils.createTable(connectionSource, UserBill.class);
            TableUtils.createTable(connectionSource, UserCharge.class);
            TableUtils.createTable(connectionSource, Sync.class);
            TableUtils.createTable(connectionSource, Budget.class);
            TableUtils.createTable(connectionSource, AutoConfig.class);
            TableUtils.createTable(connectionSource, AccountRemind.class);
            TableUtils.createTable(connectionSource, BooksType.class);
            TableUtils.createTable(connectionSource, Member.class);
            TableUtils.createTable(connectionSource, MemberCharge.class);
            TableUtils.createTable(connectionSource, Remind.class);
            TableUtils.createTable(connectionSource, CreditExtra.class);
            TableUtils.createTable(connectionSource, LoanOwed.class);
            TableUtils.createTable(connectionSource, UserExtra.class);
            TableUtils.createTable(connectionSource, SearchHistory.class);
            TableUtils.createTable(connectionSource, CreditRepayment.class);
            TableUtils.createTable(connectionSource, TransferCycle.class);
            TableUtils.createTable(connectionSource, ShareBooks.class);
            TableUtils.createTable(connectionSource, ShareBooksFriendsMark.class);
            TableUtils.createTable(connectionSource, ShareBooksMember.class);
            TableUtils.createTable(connectionSource, Wish.class);
            TableUtils.createTable(connectionSource, WishCharge.class);
            TableUtils.createTable(connectionSource, UserBillType.class);
            TableUtils.createTable(connectionSource, FixedFinanceProduct.class);
            TableUtils.createTable(connectionSource, RecycleBin.class);
            TableUtils.createTable(connectionSource, FundBillType.class);
            TableUtils.createTable(connectionSource, ExpenseCharge.class);
            TableUtils.createTable(connectionSource, ExpenseProject.class);
            TableUtils.createTable(connectionSource, UserImages.class);
            TableUtils.createTable(connectionSource, ImageUpload.class);
            TableUtils.createTable(connectionSource, FixedFinanceProductExtra.class);
        } catch (SQLException e) {
            log.error("createTableFailed", e);
            return;
        }

        try {
            // Turns on OrmLite's object cache for the bill type DAO, so repeated lookups by id can
            // return cached instances. A failure here is ignored and creation continues.
            getBillTypeDao().setObjectCache(true);
        } catch (SQLException e) {
        }

        try {
            // Writes the default rows through this helper and returns how many were written; the
            // count is only logged. A failure is logged under the same message as a table failure
            // and does not undo the tables.
            int resultCount = GenerateDefaultData.addDefaultData(this);
            log.info("addDefaultData count=%d", resultCount);
        } catch (SQLException e) {
            log.error("createTableFailed", e);
        }
        // This is wall-clock time, unlike onUpgrade, which measures only the current thread's CPU
        // time with SystemClock.currentThreadTimeMillis().
        long time2 = System.currentTimeMillis();
        log.info("DBHelper onCreate cost time->" + (time2 - time1));
    }

    /**
     * Last resort after repeated upgrade failures: drops the entity tables and then runs onCreate
     * to rebuild them with default data, so rows held in those tables are discarded. The true flag
     * tells OrmLite to ignore errors from the drop statements, such as a table that does not
     * exist. A SQLException that still escapes is turned into a RuntimeException, which aborts the
     * open.
     */
    private void reCreateAllTablesAfterFailed(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.dropTable(connectionSource, BillType.class, true);
            TableUtils.dropTable(connectionSource, FundAccount.class, true);
            TableUtils.dropTable(connectionSource, User.class, true);
            TableUtils.dropTable(connectionSource, UserBill.class, true);
            TableUtils.dropTable(connectionSource, UserCharge.class, true);
            TableUtils.dropTable(connectionSource, Sync.class, true);
            TableUtils.dropTable(connectionSource, Budget.class, true);
            TableUtils.dropTable(connectionSource, AutoConfig.class, true);
            TableUtils.dropTable(connectionSource, AccountRemind.class, true);
            TableUtils.dropTable(connectionSource, BooksType.class, true);
            TableUtils.dropTable(connectionSource, Member.class, true);
            TableUtils.dropTable(connectionSource, MemberCharge.class, true);
            TableUtils.dropTable(connectionSource, Remind.class, true);
            TableUtils.dropTable(connectionSource, CreditExtra.class, true);
            TableUtils.dropTable(connectionSource, LoanOwed.class, true);
            TableUtils.dropTable(connectionSource, UserExtra.class, true);
            TableUtils.dropTable(connectionSource, SearchHistory.class, true);
            TableUtils.dropTable(connectionSource, CreditRepayment.class, true);
            TableUtils.dropTable(connectionSource, TransferCycle.class, true);
            TableUtils.dropTable(connectionSource, ShareBooks.class, true);
            TableUtils.dropTable(connectionSource, ShareBooksMember.class, true);
            TableUtils.dropTable(connectionSource, ShareBooksFriendsMark.class, true);
            TableUtils.dropTable(connectionSource, Wish.class, true);
            TableUtils.dropTable(connectionSource, WishCharge.class, true);
            TableUtils.dropTable(connectionSource, UserBillType.class, true);
            TableUtils.dropTable(connectionSource, FixedFinanceProduct.class, true);
            TableUtils.dropTable(connectionSource, RecycleBin.class, true);
            TableUtils.dropTable(connectionSource, FundBillType.class, true);
            TableUtils.dropTable(connectionSource, ImageUpload.class, true);
            TableUtils.dropTable(connectionSource, ExpenseCharge.class, true);
            TableUtils.dropTable(connectionSource, ExpenseProject.class, true);
            TableUtils.dropTable(connectionSource, UserImages.class, true);
            TableUtils.dropTable(connectionSource, FixedFinanceProductExtra.class, true);
            // onCreate stores this database in openedDb again and logs its own SQL errors instead
            // of throwing, so a failed rebuild surfaces only in the log.
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            throw new RuntimeException("无法删除重建数据库！", e);
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase sqLiteDatabase, final ConnectionSource connectionSource, final int oldVersion, final int newVersion) {
        // Set before any step runs so DAO statements made by the steps reach this database through
        // getDatabase rather than reopening the file mid-upgrade.
        openedDb = sqLiteDatabase;
        log.info("DBHelper onUpgrade from version %d to version %d", oldVersion, newVersion);
        try {
            long time1 = SystemClock.currentThreadTimeMillis();
            // The steps are only collected here; nothing touches the database until the
            // transaction below runs them.
            final List<DbUpgrade> upgradeRun = new ArrayList<>();
            // 逐步增加旧版本对应的升级对象
            switch (oldVersion) {
                // The cases have no break, so entering at oldVersion collects that version's step
                // and every later one in ascending order. Example: oldVersion 25 enters at case 25
                // and collects upgradeV25, upgradeV26 and upgradeV27, taking the file from 25 to
                // 28. An oldVersion outside 1 to 27 matches no case and leaves the list empty.
                case 1:
                    upgradeRun.add(upgradeV1());
                case 2:
                    upgradeRun.add(upgradeV2());
                case 3:
                    upgradeRun.add(upgradeV3());
                case 4:
                    upgradeRun.add(upgradeV4());
                case 5:
                    upgradeRun.add(upgradeV5());
                case 6:
                    upgradeRun.add(upgradeV6());
                case 7:
                    upgradeRun.add(upgradeV7());
                case 8:
                    upgradeRun.add(upgradeV8());
                case 9:
                    upgradeRun.add(upgradeV9());
                case 10:
                    upgradeRun.add(upgradeV10());
                case 11:
                    upgradeRun.add(upgradeV11());
                case 12:
                    upgradeRun.add(upgradeV12());
                case 13:
                    upgradeRun.add(upgradeV13());
                case 14:
                    upgradeRun.add(upgradeV14());
                case 15:
                    upgradeRun.add(upgradeV15());
                case 16:
                    upgradeRun.add(upgradeV16());
                case 17:
                    upgradeRun.add(upgradeV17());
                case 18:
                    upgradeRun.add(upgradeV18());
                case 19:
                    upgradeRun.add(upgradeV19());
                case 20:
                    upgradeRun.add(upgradeV20());
                case 21:
                    upgradeRun.add(upgradeV21());
                case 22:
                    upgradeRun.add(upgradeV22());
                case 23:
                    upgradeRun.add(upgradeV23());
                case 24:
                    upgradeRun.add(upgradeV24());
                case 25:
                    upgradeRun.add(upgradeV25());
                case 26:
                    upgradeRun.add(upgradeV26());
                case 27:
                    upgradeRun.add(upgradeV27());

            }
            // All steps share one transaction, so a SQLException thrown by any of them rolls back
            // every step and reaches the catch below. Every structure change runs before any data
            // change, so each data step works against the final schema that the entity DAOs map,
            // not against the schema of its own version.
            TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (DbUpgrade dbUpgrade : upgradeRun) {
                        // oldVersion is the starting version of the whole run, not of this step.
                        // Steps compare it with the version that introduced a table to decide
                        // whether that table already existed in the file before this upgrade
                        // began.
                        dbUpgrade.updateStructure(sqLiteDatabase, connectionSource, oldVersion);
                    }
                    for (DbUpgrade dbUpgrade : upgradeRun) {
                        // Data steps receive this helper and both versions, although several of
                        // them reach the database through the application context instead of the
                        // helper.
                        dbUpgrade.updateData(DBHelper.this, oldVersion, newVersion);
                    }
                    return null;
                }
            });
            long time2 = SystemClock.currentThreadTimeMillis();
            log.info("DBHelper onUpgrade cost time->%dms", time2 - time1);
        } catch (SQLException e) {
            // Failure path: the stored counter decides between rethrowing, which leaves the file
            // for a later retry, and rebuilding the tables.
            String upgradeFailed = PrefUtils.getString(JZApp.getAppContext(), SP_DB_UPGRADE_FAILED);
            int failedCount = 0;
            if (!TextUtils.isEmpty(upgradeFailed)) {
                failedCount = Integer.valueOf(upgradeFailed);
            }
            // Trace: the first failure reads an empty value, stores "1" and throws; the second
            // reads 1, stores "2" and throws; the third reads 2 and rebuilds the tables instead of
            // throwing. Throwing skips the reset at the end of the method, so the count survives
            // across app launches until an upgrade completes.
            if (failedCount <= 1) {
                PrefUtils.putString(JZApp.getAppContext(), SP_DB_UPGRADE_FAILED, String.valueOf(failedCount + 1));
                // SignatureService.backupDatabase() is called before each rethrow, after the
                // upgrade transaction has rolled back.
                SignatureService.backupDatabase();
                // The exception leaves onUpgrade, so the open helper does not record the new
                // version, and the next open calls onUpgrade again with the same oldVersion.
                throw new RuntimeException("升级数据库失败！", e);
            } else {
                log.error("无法升级数据库，尝试删除重建！");
                // After the rebuild, execution falls through to the counter reset below, just as
                // after a successful upgrade.
                reCreateAllTablesAfterFailed(sqLiteDatabase, connectionSource);
            }
        }
        // Reached after a committed upgrade or after a rebuild, and never after a rethrow; it
        // resets the failure count to zero.
        PrefUtils.putString(JZApp.getAppContext(), SP_DB_UPGRADE_FAILED, "0");
    }

    /**
     * Step for version 1: builds four tables from their entity classes only if they are missing,
     * then adds columns to the existing user and charge tables.
     */
    private DbUpgrade upgradeV1() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion) throws SQLException {
                TableUtils.createTableIfNotExists(connectionSource, Budget.class);
                TableUtils.createTableIfNotExists(connectionSource, AutoConfig.class);
                TableUtils.createTableIfNotExists(connectionSource, ChargeImage.class);
                TableUtils.createTableIfNotExists(connectionSource, AccountRemind.class);

                // Raw ALTER TABLE ADD COLUMN statements throw in SQLite when the column already
                // exists, and that throw aborts the whole upgrade transaction.
                sqLiteDatabase.execSQL("alter table bk_user add column usersource text");
                sqLiteDatabase.execSQL("alter table bk_user_charge add column cmemo varchar");
                sqLiteDatabase.execSQL("alter table bk_user_charge add column cimgurl varchar");
                sqLiteDatabase.execSQL("alter table bk_user_charge add column thumburl varchar");
                sqLiteDatabase.execSQL("alter table bk_user_charge add column iconfigid varchar");
            }

            @Override
            public void updateData(DBHelper dbHelper, int oldVersion, int newVersion) throws SQLException {

            }
        };
    }

    /**
     * Step for version 2: one new column on the user table and no data work.
     */
    private DbUpgrade upgradeV2() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion) throws SQLException {
                sqLiteDatabase.execSQL("alter table bk_user add column usersignature varchar");
            }

            @Override
            public void updateData(DBHelper dbHelper, int oldVersion, int newVersion) throws SQLException {

            }
        };
    }

    /**
     * Step for version 3: ordering and parent columns on the bill, bill type and fund tables, then
     * default bill data.
     */
    private DbUpgrade upgradeV3() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion) throws SQLException {
                sqLiteDatabase.execSQL("alter table bk_user_bill add column iorder integer");
                sqLiteDatabase.execSQL("alter table bk_bill_type add column icustom integer");
                sqLiteDatabase.execSQL("alter table bk_bill_type add column cparent varchar");
                sqLiteDatabase.execSQL("alter table bk_bill_type add column iorder integer");
                sqLiteDatabase.execSQL("alter table bk_fund_info add column iorder integer");
            }

            @Override
            public void updateData(DBHelper dbHelper, int oldVersion, int newVersion) throws SQLException {
                // Runs after every structure step of the run, so these DAOs see the bill type and
                // user bill tables with every column added up to version 28.
                Dao<BillType, String> billTypeDao = getBillTypeDao();
                GenerateDefaultData.upgradeV3(billTypeDao);

                Dao<UserBill, String> userBillDao = getUserBillDao();
                GenerateDefaultUserData.upgradeV3(userBillDao);
            }
        };
    }

    /**
     * Step for version 4: adds the books type table and a books id column to the charge and user
     * tables.
     */
    private DbUpgrade upgradeV4() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion) throws SQLException {
                TableUtils.createTableIfNotExists(connectionSource, BooksType.class);

                sqLiteDatabase.execSQL("alter table bk_user_charge add column cbooksid text");
                sqLiteDatabase.execSQL("alter table bk_user add column booksType text");
                // Column additions are gated on the starting version because a table created
                // earlier in the same run by TableUtils already has the entity's current columns,
                // and only files that already had the table need the alter. Example: oldVersion 1
                // skips these two alters, while oldVersion 2 or 3 runs them.
                if (oldVersion >= 2) {
                    sqLiteDatabase.execSQL("alter table bk_charge_period_config add column cbooksid text");
                    sqLiteDatabase.execSQL("alter table bk_user_budget add column cbooksid text");
                }
            }

            @Override
            public void updateData(DBHelper dbHelper, int oldVersion, int newVersion) throws SQLException {
                // This data routine and most later ones receive the helper itself, so they run on
                // the same connection source inside the upgrade transaction.
                GenerateDefaultUserData.upgradeV4(dbHelper);
            }
        };
    }

    /**
     * Step for version 5: adds the member and member charge tables.
     */
    private DbUpgrade upgradeV5() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion) throws SQLException {
                TableUtils.createTableIfNotExists(connectionSource, Member.class);
                TableUtils.createTableIfNotExists(connectionSource, MemberCharge.class);
                // Example: oldVersion 1 skips both alters; oldVersion 2, 3 or 4 runs them.
                if (oldVersion >= 2) {
                    sqLiteDatabase.execSQL("alter table bk_charge_period_config add column cmemberids text");
                    sqLiteDatabase.execSQL("alter table bk_user_budget add column islastday text");
                }
            }

            @Override
            public void updateData(DBHelper dbHelper, int oldVersion, int newVersion) throws SQLException {
                GenerateDefaultUserData.upgradeV5(dbHelper);
            }
        };
    }

    /**
     * Step for version 6: adds the remind, credit and loan tables, plus fund display and charge
     * loan id columns.
     */
    private DbUpgrade upgradeV6() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion) throws SQLException {
                TableUtils.createTableIfNotExists(connectionSource, Remind.class);
                TableUtils.createTableIfNotExists(connectionSource, CreditExtra.class);
                TableUtils.createTableIfNotExists(connectionSource, LoanOwed.class);

                sqLiteDatabase.execSQL("alter table bk_fund_info add column idisplay text");
                sqLiteDatabase.execSQL("alter table bk_user_charge add column loanid text");
                // Kept in its own try because files starting at 2 to 5 already got this column
                // from upgradeV5 earlier in the same run. For example, oldVersion 3 runs
                // upgradeV5's alter and then this one, SQLite rejects the duplicate column, and
                // the catch lets the step go on.
                try {
                    sqLiteDatabase.execSQL("alter table bk_user_budget add column islastday text");
                } catch (Exception ex) {
                    //DO NOTHING
                }
            }

            @Override
            public void updateData(DBHelper dbHelper, int oldVersion, int newVersion) throws SQLException {
                GenerateDefaultUserData.upgradeV6(dbHelper, oldVersion);
            }
        };
    }

    /**
     * Step for version 7: adds the user extra and search history tables and links every user to an
     * extra record.
     */
    private DbUpgrade upgradeV7() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion) throws SQLException {
                TableUtils.createTableIfNotExists(connectionSource, UserExtra.class);
                TableUtils.createTableIfNotExists(connectionSource, SearchHistory.class);

                sqLiteDatabase.execSQL("alter table bk_user add column userExtra text");
                // Fills the new userExtra column of each existing user row with that row's own
                // cuserid.
                sqLiteDatabase.execSQL("update bk_user set userExtra = cuserid");
                // Example: oldVersion 5 skips the member order column; oldVersion 6 adds it.
                if (oldVersion >= 6) {
                    sqLiteDatabase.execSQL("alter table bk_member add column iorder text");
                }
                sqLiteDatabase.execSQL("alter table bk_user_charge add column clientadddate text");
            }

            @Override
            public void updateData(DBHelper dbHelper, int oldVersion, int newVersion) throws SQLException {
                GenerateDefaultUserData.upgradeV7(dbHelper);
            }
        };
    }

    /**
     * Step for version 8, with four separate gates on the starting version. Example: oldVersion 6
     * runs the books type and period config alters but skips the user extra alters, which need 8,
     * and the loan alter, which needs 7.
     */
    private DbUpgrade upgradeV8() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion) throws SQLException {
                sqLiteDatabase.execSQL("alter table bk_user_bill add column cbooksid text");

                if (oldVersion >= 5) {
                    // The DEFAULT clause gives every existing books type row 0 in the new column.
                    sqLiteDatabase.execSQL("alter table bk_books_type add column iparenttype text DEFAULT (0)");
                }

                if (oldVersion >= 8) {
                    sqLiteDatabase.execSQL("alter table bk_user_extra add column treeurl text");
                    sqLiteDatabase.execSQL("alter table bk_user_extra add column treegifurl text");
                    sqLiteDatabase.execSQL("alter table bk_user_extra add column treetime text");
                    sqLiteDatabase.execSQL("alter table bk_user_extra add column treedays integer default '0'");
                }

                // Any start from 2 up adds the period config end date column; only oldVersion 1
                // skips it.
                if (oldVersion >= 2) {
                    sqLiteDatabase.execSQL("alter table bk_charge_period_config add column cbilldateend text");
                }

                if (oldVersion >= 7) {
                    sqLiteDatabase.execSQL("alter table bk_loan add column interesttype integer");
                }
            }

            @Override
            public void updateData(DBHelper dbHelper, int oldVersion, int newVersion) throws SQLException {
                GenerateDefaultUserData.upgradeV8(dbHelper);
            }
        };
    }

    /**
     * Step for version 9: adds the credit repayment table and a charge type and cid column to
     * charges.
     */
    private DbUpgrade upgradeV9() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion) throws SQLException {
                TableUtils.createTableIfNotExists(connectionSource, CreditRepayment.class);
                // Existing charge rows get 0 in the new charge type column through the default
                // clause.
                sqLiteDatabase.execSQL("alter table bk_user_charge add column ichargetype integer default '0'");
                sqLiteDatabase.execSQL("alter table bk_user_charge add column cid text");
            }

            @Override
            public void updateData(DBHelper dbHelper, int oldVersion, int newVersion) throws SQLException {
                GenerateDefaultUserData.upgradeV9(dbHelper, oldVersion);
            }
        };
    }

    /**
     * Step for version 10: rebuilds the transfer cycle table and adds a detail date column to
     * charges.
     */
    private DbUpgrade upgradeV10() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion) throws SQLException {
                // Drops the table with errors ignored and recreates it from the entity class, so
                // any transfer cycle rows present before this step are discarded.
                TableUtils.dropTable(connectionSource, TransferCycle.class, true);
                TableUtils.createTableIfNotExists(connectionSource, TransferCycle.class);
                sqLiteDatabase.execSQL("alter table bk_user_charge add column cdetaildate text");

                if (oldVersion >= 8) {
                    sqLiteDatabase.execSQL("alter table bk_user_extra add column lastReplyDate String default '0'");
                }
            }

            @Override
            public void updateData(DBHelper dbHelper, int oldVersion, int newVersion) throws SQLException {
                GenerateDefaultUserData.upgradeV10(dbHelper, oldVersion);
            }
        };
    }

    /**
     * Step for version 11: structure only, and it never throws, because every error is caught
     * inside.
     */
    private DbUpgrade upgradeV11() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion) throws SQLException {
                Cursor cursor = null;
                try {
                    // Reads the CREATE statement SQLite stored for the transfer cycle table. If
                    // the table is absent, the cursor is empty and nothing changes.
                    cursor = sqLiteDatabase.rawQuery("SELECT sql FROM sqlite_master WHERE tbl_name = 'bk_transfer_cycle' AND type = 'table'", null);
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToNext();
                        String sql = cursor.getString(0);
                        cursor.close();
                        // The table is recreated from its entity only when its stored definition
                        // lacks ctransferoutaccountid; a table that already has the column is left
                        // with its rows.
                        if (!sql.contains("ctransferoutaccountid")) {
                            sqLiteDatabase.execSQL("drop table bk_transfer_cycle");
                            TableUtils.createTableIfNotExists(connectionSource, TransferCycle.class);
                        }
                    }
                } catch (Exception ex) {
                    // Failures are logged and swallowed, so this step can never roll back the
                    // upgrade transaction.
                    log.error("upgradeV11 failed!", ex);
                } finally {
                    if (cursor != null) cursor.close();
                }
            }

            @Override
            public void updateData(DBHelper dbHelper, int oldVersion, int newVersion) throws SQLException {
            }
        };
    }

    /**
     * Step for version 12: two color columns on fund accounts, followed by fund account data work.
     */
    private DbUpgrade upgradeV12() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion) throws SQLException {
                sqLiteDatabase.execSQL("alter table bk_fund_info add column cstartcolor text");
                sqLiteDatabase.execSQL("alter table bk_fund_info add column cendcolor text");
            }

            @Override
            public void updateData(DBHelper dbHelper, int oldVersion, int newVersion) throws SQLException {
                // This routine gets only the application context, not the helper, and finds its
                // own way to the data.
                GenerateDefaultUserData.upgradeV12FundAccountData(JZApp.getAppContext());
            }
        };
    }

    /**
     * Step for version 13: data only, with no schema change.
     */
    private DbUpgrade upgradeV13() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion) throws SQLException {
            }

            @Override
            public void updateData(DBHelper dbHelper, int oldVersion, int newVersion) throws SQLException {
                GenerateDefaultUserData.upgradeV13FundAccountData(JZApp.getAppContext());
            }
        };
    }

    /**
     * Step for version 14: adds the three share books tables and the bill types they use.
     */
    private DbUpgrade upgradeV14() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion) throws SQLException {
                // Plain createTable throws if a table already exists, unlike the
                // createTableIfNotExists calls in earlier steps, so these tables must be absent in
                // any file that starts at 14 or below.
                TableUtils.createTable(connectionSource, ShareBooks.class);
                TableUtils.createTable(connectionSource, ShareBooksFriendsMark.class);
                TableUtils.createTable(connectionSource, ShareBooksMember.class);

                // Example: oldVersion 7 skips the user extra share book columns, and oldVersion 8
                // adds them.
                if (oldVersion >= 8) {
                    sqLiteDatabase.execSQL("alter table bk_user_extra add column curissharebook integer default 0");
                    sqLiteDatabase.execSQL("alter table bk_user_extra add column sharebook text");
                }

            }

            @Override
            public void updateData(DBHelper dbHelper, int oldVersion, int newVersion) throws SQLException {
                // createIfNotExists inserts the bill type only when no row with id "13" (or "14"
                // on the next line) exists, so files that already have those ids keep their rows.
                getBillTypeDao().createIfNotExists(new BillType("13", "共享账本平账收入", 0, "0", "bt_sb_pingzhang_in", 2, 13, 0, null, "#9382ad"));
                getBillTypeDao().createIfNotExists(new BillType("14", "共享账本平账支出", 1, "0", "bt_sb_pingzhang_out", 2, 14, 0, null, "#2b5e7d"));
            }
        };
    }

    /**
     * Step for version 15: type columns on fund accounts and credit records, and a fund selection
     * column on user extra.
     */
    private DbUpgrade upgradeV15() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion) throws SQLException {
                sqLiteDatabase.execSQL("alter table bk_fund_info add column itype text");
                if(oldVersion >= 7){
                    sqLiteDatabase.execSQL("alter table bk_user_credit add column itype integer");
                }
                if(oldVersion >= 8){
                    // Existing user extra rows get the text 'all' in the new column through the
                    // default clause.
                    sqLiteDatabase.execSQL("alter table bk_user_extra add column selfundids text default 'all'");
                }
            }

            @Override
            public void updateData(DBHelper dbHelper, int oldVersion, int newVersion) throws SQLException {
                GenerateDefaultUserData.upgradeV15FundAccountData(JZApp.getAppContext());
                GenerateDefaultUserData.add260ExtraRemindForAllUser(JZApp.getAppContext());

            }
        };
    }

    /**
     * Step for version 16: adds the user bill type and the wish tables.
     */
    private DbUpgrade upgradeV16() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion) throws SQLException {
                // Plain createTable again, so these three tables must not exist yet when the step
                // runs.
                TableUtils.createTable(connectionSource, UserBillType.class);
                TableUtils.createTable(connectionSource, Wish.class);
                TableUtils.createTable(connectionSource, WishCharge.class);
            }

            @Override
            public void updateData(DBHelper dbHelper, int oldVersion, int newVersion) throws SQLException {
                // Files that start at 16 or below get the special bill entries here; files
                // starting at 17 or 18 get them through the on-upgrade variant called in
                // upgradeV18.
                GenerateDefaultData.addUserBillTypeSpecialBills(dbHelper);
                GenerateDefaultUserData.upgradeV16UserBill(JZApp.getAppContext());
            }
        };
    }

    /**
     * Step for version 17: data only, with one fund account routine that upgradeV18 also calls.
     */
    private DbUpgrade upgradeV17() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion) throws SQLException {

            }

            @Override
            public void updateData(DBHelper dbHelper, int oldVersion, int newVersion) throws SQLException {
                GenerateDefaultUserData.updateV17FundAccount(JZApp.getAppContext());
            }
        };
    }

    /**
     * Step for version 18: adds the fixed finance product and recycle bin tables, then runs
     * several data fixes.
     */
    private DbUpgrade upgradeV18() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion) throws SQLException {
                TableUtils.createTable(connectionSource, FixedFinanceProduct.class);
                TableUtils.createTable(connectionSource, RecycleBin.class);
            }

            @Override
            public void updateData(DBHelper dbHelper, int oldVersion, int newVersion) throws SQLException {
                // A file that starts at 18 skips upgradeV17, so it runs that step's fund account
                // routine here instead. A file starting at 17 already ran it in upgradeV17 and
                // skips this branch.
                if (oldVersion == 18) {
                    GenerateDefaultUserData.updateV17FundAccount(JZApp.getAppContext());
                }

                // Trace: oldVersion 16 takes the special bills from upgradeV16 and skips this
                // call; oldVersion 17 or 18 runs it here.
                if (oldVersion >= 17) {
                    GenerateDefaultData.addUserBillTypeSpecialBillsOnUpgrade(dbHelper);
                }

                // The remaining calls run for every file that reaches this step, that is, any
                // starting version from 1 to 18.
                LoanOwedDataUpgrade.upgradeLoanOwed(JZApp.getAppContext(), null);
                GenerateDefaultData.updateAccountType(dbHelper);
                GenerateDefaultUserData.addFixedFINProductFundAccount(JZApp.getAppContext());
            }

        };
    }

    /**
     * Step for version 19: adds the fund bill type table, user extra level columns, a wish order
     * column and an index on charge cid.
     */
    private DbUpgrade upgradeV19() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion) throws SQLException {
                TableUtils.createTable(connectionSource, FundBillType.class);
                if (oldVersion >= 8) {
                    sqLiteDatabase.execSQL("alter table bk_user_extra add column ilevel integer default 1");
                    sqLiteDatabase.execSQL("alter table bk_user_extra add column integral integer");
                    sqLiteDatabase.execSQL("alter table bk_user_extra add column igod integer");
                }
                // Only files starting at 17 or 18 already have a wish table needing this column;
                // earlier starts get the wish table from upgradeV16 in the same run.
                if (oldVersion >= 17) {
                    sqLiteDatabase.execSQL("alter table bk_wish add column iorder integer");
                }
                // "if not exists" makes the index creation a no-op when an index of that name is
                // already present.
                sqLiteDatabase.execSQL("create index if not  exists IDX_USER_CHARGE_CID on bk_user_charge (cid asc)");
            }

            @Override
            public void updateData(DBHelper dbHelper, int oldVersion, int newVersion) throws SQLException {
            }
        };

    }

    /**
     * Step for version 20: no schema change, but the data phase rebuilds the member charge table.
     */
    private DbUpgrade upgradeV20() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion) throws SQLException {

            }

            @Override
            public void updateData(DBHelper dbHelper, int oldVersion, int newVersion) throws SQLException {
                Dao<MemberCharge, Long> memberChargeDao1 = dbHelper.getMemberChargeDao();
                // Copies each row's rowid into id first, so every row carries a distinct id before
                // the rows move into the rebuilt table.
                memberChargeDao1.executeRaw("update bk_member_charge set id = rowid");
                // The temporary copy holds the rows while the original table is dropped and
                // recreated from the entity's current definition.
                memberChargeDao1.executeRaw("create table tmp_member_charge as select * from bk_member_charge");
                memberChargeDao1.executeRaw("drop table bk_member_charge");
                TableUtils.createTable(getConnectionSource(), MemberCharge.class);
                // Only the listed columns are copied back; any other column of the old table does
                // not reach the new one. Because this runs in the data phase, it comes after every
                // structure step of the run.
                memberChargeDao1.executeRaw("insert into bk_member_charge" +
                        "(id, ichargeid, cmemberid, imoney, cwritedate, iversion, operatortype) select " +
                        "id, ichargeid, cmemberid, imoney, cwritedate, iversion, operatortype from tmp_member_charge");
                memberChargeDao1.executeRaw("drop table tmp_member_charge");
            }
        };
    }

    /**
     * Step for version 21: adds the expense and user images tables, plus columns issued through
     * entity DAOs' executeRaw instead of the sqLiteDatabase argument.
     */
    private DbUpgrade upgradeV21() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion) throws SQLException {
                TableUtils.createTable(connectionSource, ExpenseCharge.class);
                TableUtils.createTable(connectionSource, ExpenseProject.class);
                TableUtils.createTable(connectionSource, UserImages.class);
                // Example: oldVersion 9 adds the user extra and credit columns but skips the
                // transfer cycle column, which needs 11, and the repayment columns, which need 10.
                if (oldVersion >= 8) {
                    getUserExtraDao().executeRaw("alter table bk_user_extra add column fundeyestate integer default 1");
                }
                if (oldVersion >= 11) {
                    getTransferCycleDao().executeRaw("alter table bk_transfer_cycle add column cpoundage double");
                }
                if (oldVersion >= 7) {
                    getCreditExtraDao().executeRaw("alter table bk_user_credit add column ibilldateinbill integer default 0 ");
                }
                if(oldVersion>=10){
                    getCreditRepaymentDao().executeRaw("alter table bk_credit_repayment add column ipoudage double ");
                    getCreditRepaymentDao().executeRaw("alter table bk_credit_repayment add column clientadddate text ");
                }
            }

            @Override
            public void updateData(DBHelper dbHelper, int oldVersion, int newVersion) throws SQLException {
                // oldVersion 17 or 18 runs this call here as well as in upgradeV18, while 19 to 21
                // run it only here.
                if (oldVersion >= 17) {
                    GenerateDefaultData.addUserBillTypeSpecialBillsOnUpgrade(dbHelper);
                }
                GenerateDefaultData.updateAccountType(dbHelper);
                GenerateDefaultUserData.addExpenseFundAccount(JZApp.getAppContext());
                GenerateDefaultUserData.addExpenseVirtualBook(JZApp.getAppContext());
                GenerateDefaultUserData.addCreditRefundClientAddDate(JZApp.getAppContext());

                // Reads a last id through DaoManager2's record DAO and hands it to
                // UserChargeUpgrade.updateUserChargeDateTimeFields together with the application
                // context.
                long currentBookId = DaoManager2.getInstance().getRecordDao().getLastId(JZApp.getAppContext(), null);
                UserChargeUpgrade.updateUserChargeDateTimeFields(JZApp.getAppContext(), currentBookId);
            }
        };
    }

    /**
     * Step for version 22: adds the image upload table and two user extra columns.
     */
    private DbUpgrade upgradeV22() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion) throws SQLException {
                // Plain createTable, so the image upload table must be absent in a file that
                // reaches this step.
                TableUtils.createTable(connectionSource, ImageUpload.class);
                if (oldVersion >= 8) {
                    getUserExtraDao().executeRaw("alter table bk_user_extra add column cfundexpend integer default 2");
                    getUserExtraDao().executeRaw("alter table bk_user_extra add column cfundshow integer");
                }
            }

            @Override
            public void updateData(DBHelper dbHelper, int oldVersion, int newVersion) throws SQLException {
                // The data phase only calls ImageSyncService.startUpgradeOldChargeImg with the
                // application context; nothing here reads the database directly.
                ImageSyncService.startUpgradeOldChargeImg(JZApp.getAppContext());
            }
        };
    }

    /**
     * Step for version 23: three user extra columns and the removal of two charge indexes.
     */
    private DbUpgrade upgradeV23() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion) throws SQLException {
                if (oldVersion >= 8) {
                    getUserExtraDao().executeRaw("alter table bk_user_extra add column formMembers BLOB");
                    getUserExtraDao().executeRaw("alter table bk_user_extra add column formBooks BLOB");
                    getUserExtraDao().executeRaw("alter table bk_user_extra add column formShowPie integer default 1");
                }
                // "if exists" makes each drop a no-op when the index is not there, so this step
                // behaves the same whatever indexes the file had.
                getUserChargeDao().executeRaw("drop index if exists bk_user_charge_cbilldate_idx ");
                getUserChargeDao().executeRaw("drop index if exists IDX_USER_CHARGE_CTYPE ");
            }

            @Override
            public void updateData(DBHelper dbHelper, int oldVersion, int newVersion) throws SQLException {

            }
        };
    }

    /**
     * Step for version 24: rebuilds the books type table when its stored definition still has the
     * cadddate column, then fixes credit repayment months.
     */
    private DbUpgrade upgradeV24() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion) throws SQLException {
                Cursor cursor = null;
                try {
                    cursor = sqLiteDatabase.rawQuery("SELECT sql FROM sqlite_master WHERE tbl_name = 'bk_books_type' AND type = 'table'", null);
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToNext();
                        String sql = cursor.getString(0);
                        // The search includes the backticks, so it only matches the name as a
                        // quoted column in the stored CREATE statement.
                        boolean needModify = sql.contains("`cadddate`");
                        if (needModify) {
                            // 重建表以移除cadddate字段
                            sqLiteDatabase.execSQL("create table tmp_books_type as select * from bk_books_type");
                            sqLiteDatabase.execSQL("drop table bk_books_type");
                            TableUtils.createTable(connectionSource, BooksType.class);
                            // Only the listed columns are copied back, so cadddate and any other
                            // unlisted column are left behind when the temporary table is dropped.
                            sqLiteDatabase.execSQL("insert into bk_books_type" +
                                    "(cbooksid, cbooksname, cbookscolor, iorder, cicon, cuserid, iparenttype, cwritedate, iversion, operatortype)" +
                                    " select cbooksid, cbooksname, cbookscolor, iorder, cicon, cuserid, iparenttype, cwritedate, iversion, operatortype" +
                                    " from tmp_books_type");
                            sqLiteDatabase.execSQL("drop table tmp_books_type");
                        }
                    }
                } catch (Exception e) {
                    // Errors are logged and swallowed, so a failed rebuild does not roll back the
                    // upgrade.
                    log.error("remove bk_books_type field 'cadddate' failed!!!!", e);
                } finally {
                    if (cursor != null) cursor.close();
                }
            }

            @Override
            public void updateData(DBHelper dbHelper, int oldVersion, int newVersion) throws SQLException {
                GenerateDefaultUserData.fixCreditRepaymentMonth(JZApp.getAppContext());
            }
        };
    }

    /**
     * Step for version 25: data only, through the application context.
     */
    private DbUpgrade upgradeV25() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion) throws SQLException {

            }

            @Override
            public void updateData(DBHelper dbHelper, int oldVersion, int newVersion) throws SQLException {
                GenerateDefaultUserData.upgradeV25FundAccountData(JZApp.getAppContext());
            }
        };
    }

    /**
     * Step for version 26: two columns added without a gate.
     */
    private DbUpgrade upgradeV26() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion) throws SQLException {
                // Both alters share one try, so if the first throws the second is not attempted;
                // either failure is swallowed. A file starting at 2 to 5 already has islastday
                // from upgradeV5, and one starting at 6 or below may have it from upgradeV6.
                try {
                    sqLiteDatabase.execSQL("alter table bk_user_charge add column ireorganizetype integer default '0'");
                    sqLiteDatabase.execSQL("alter table bk_user_budget add column islastday integer default 0");
                } catch (Exception ex) {
                }
            }

            @Override
            public void updateData(DBHelper dbHelper, int oldVersion, int newVersion) throws SQLException {

            }
        };
    }

    /**
     * Step for version 27: location columns on charges, a loan rate type column, the fixed finance
     * product extra table, and rebuilds of the credit and two share books tables.
     */
    private DbUpgrade upgradeV27() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion) throws SQLException {
                // These two alters have no gate and no catch, so a charge table that already has
                // either column aborts the upgrade.
                sqLiteDatabase.execSQL("alter table bk_user_charge add column coordinates TEXT");
                sqLiteDatabase.execSQL("alter table bk_user_charge add column clocation TEXT");
                if (oldVersion >= 7) {
                    sqLiteDatabase.execSQL("alter table bk_loan add column ratetype integer default '2'");
                }
                // Example: oldVersion 18 skips this alter and oldVersion 19 or later runs it.
                if (oldVersion >= 19) {
                    sqLiteDatabase.execSQL("alter table bk_fixed_finance_product add column csenddate TEXT");
                }
                TableUtils.createTable(connectionSource, FixedFinanceProductExtra.class);
                if (oldVersion >= 7) {
                    // Rename, recreate, copy, drop: the old table is moved aside, a new one is
                    // built from the current entity class, the listed columns are copied across,
                    // and the renamed table is dropped. Columns that are not listed are not
                    // carried over.
                    sqLiteDatabase.execSQL("alter table bk_user_credit rename to t_user_credit;");
                    TableUtils.createTable(getConnectionSource(), CreditExtra.class);
                    sqLiteDatabase.execSQL("insert into bk_user_credit( cfundid, cuserid, cremindid, iquota, cbilldate, "
                            + "crepaymentdate, ibilldatesettlement, ibilldateinbill, cwritedate, iversion, operatortype, itype) "
                            + "select cfundid, cuserid, cremindid, iquota, cbilldate, crepaymentdate, "
                            + "ibilldatesettlement, ibilldateinbill, cwritedate, iversion, operatortype, itype from t_user_credit");
                    sqLiteDatabase.execSQL("DROP table t_user_credit;");
                }

                // Same rename, recreate, copy and drop sequence, applied to the share books
                // friends mark table and then the share books member table when the file starts at
                // 15 or later.
                if (oldVersion >= 15) {
                    sqLiteDatabase.execSQL("alter table bk_share_books_friends_mark rename to t_share_books_friends_mark;");
                    TableUtils.createTable(getConnectionSource(), ShareBooksFriendsMark.class);
                    sqLiteDatabase.execSQL("insert into bk_share_books_friends_mark"
                            + "(cbooksid, cuserid, cfriendid, cmark, cwritedate, iversion, operatortype) "
                            + "select cbooksid, cuserid, cfriendid, cmark, cwritedate, iversion, operatortype "
                            + "from t_share_books_friends_mark");
                    sqLiteDatabase.execSQL("DROP table t_share_books_friends_mark;");
                }

                if (oldVersion >= 15) {
                    sqLiteDatabase.execSQL("alter table bk_share_books_member rename to t_share_books_member;");
                    TableUtils.createTable(getConnectionSource(), ShareBooksMember.class);
                    sqLiteDatabase.execSQL("insert into bk_share_books_member"
                            + "(cmemberid, cbooksid, cjoindate, cleavedate, istate, cicon, ccolor) "
                            + "select cmemberid, cbooksid, cjoindate, cleavedate, istate, cicon, ccolor "
                            + "from t_share_books_member");
                    sqLiteDatabase.execSQL("DROP table t_share_books_member;");
                }
            }

            @Override
            public void updateData(DBHelper dbHelper, int oldVersion, int newVersion) throws SQLException {
                // `||` concatenates text in SQLite. Example: a fund row of user "u1" whose cfundid
                // is "u1-9" and whose cparent is null gets cparent 22, and "u1-8" gets 17. Rows
                // that already have a parent are left unchanged.
                dbHelper.getFundAccountDao().executeRawNoArgs("update bk_fund_info set cparent = 22 "
                        + "where cfundid = cuserid || '-9' and cparent is null");
                dbHelper.getFundAccountDao().executeRawNoArgs("update bk_fund_info set cparent = 17 "
                        + "where cfundid = cuserid || '-8' and cparent is null");
                // Called for every starting version, so a file starting at 17 calls it three times
                // in one upgrade: in upgradeV18, upgradeV21 and here.
                GenerateDefaultData.addUserBillTypeSpecialBillsOnUpgrade(dbHelper);
                GenerateDefaultUserData.upgradeV27FixedFINProductData(JZApp.getAppContext());
            }
        };
    }

    /**
     * Closes the connection through the parent and then resets the DAO fields listed below, so
     * their getters build fresh DAOs if the helper is used again.
     */
    @Override
    public void close() {
        super.close();
        billTypeDao = null;
        fundAccountDao = null;
        userDao = null;
        userBillDao = null;
        userChargeDao = null;
        syncDao = null;
        chargeImageDao = null;
        autoConfigDao = null;
        budgetDao = null;
        booksTypeDao = null;
        remindDao = null;
        loanOwedDao = null;
        creditExtraDao = null;
        userExtraDao = null;
        searchHistoryDao = null;
        shareBooksDao = null;
        shareBooksFriendsMarkDao = null;
        shareBooksMemberDao = null;
        userBillTypeDao = null;
        fixedFinanceProductDao = null;
        recycleBinDao = null;
        fundBillTypeDao = null;
        imageUploadDao = null;
    }

    /**
     * Creates the DAO on first call through OrmLite's DaoManager, which also keeps its own DAO
     * cache per connection source and class, and holds it in the field until close() resets it.
     * Every getter below follows the same pattern for its entity.
     */
    public Dao<BillType, String> getBillTypeDao() throws SQLException {
        if (billTypeDao == null) {
            billTypeDao = DaoManager.createDao(getConnectionSource(), BillType.class);
        }
        return billTypeDao;
    }

    public Dao<FundAccount, String> getFundAccountDao() throws SQLException {
        if (fundAccountDao == null) {
            fundAccountDao = DaoManager.createDao(getConnectionSource(), FundAccount.class);
        }
        return fundAccountDao;
    }

    public Dao<User, String> getUserDao() throws SQLException {
        if (userDao == null) {
            userDao = DaoManager.createDao(getConnectionSource(), User.class);
        }
        return userDao;
    }

    /**
     * Still used by upgradeV3's data phase, although the field is deprecated.
     */
    public Dao<UserBill, String> getUserBillDao() throws SQLException {
        if (userBillDao == null) {
            userBillDao = DaoManager.createDao(getConnectionSource(), UserBill.class);
        }
        return userBillDao;
    }

    public Dao<UserCharge, String> getUserChargeDao() throws SQLException {
        if (userChargeDao == null) {
            userChargeDao = DaoManager.createDao(getConnectionSource(), UserCharge.class);
        }
        return userChargeDao;
    }

    public Dao<Sync, Long> getSyncDao() throws SQLException {
        if (syncDao == null) {
            syncDao = DaoManager.createDao(getConnectionSource(), Sync.class);
        }
        return syncDao;
    }

    public Dao<ChargeImage, String> getChargeImageDao() throws SQLException {
        if (chargeImageDao == null) {
            chargeImageDao = DaoManager.createDao(getConnectionSource(), ChargeImage.class);
        }
        return chargeImageDao;
    }

    public Dao<AutoConfig, String> getAutoConfigDao() throws SQLException {
        if (autoConfigDao == null) {
            autoConfigDao = DaoManager.createDao(getConnectionSource(), AutoConfig.class);
        }
        return autoConfigDao;
    }

    public Dao<Budget, String> getBudgetDao() throws SQLException {
        if (budgetDao == null) {
            budgetDao = DaoManager.createDao(getConnectionSource(), Budget.class);
        }
        return budgetDao;
    }

    /**
     * Backs the AccountRemind table, which onCreate still creates and upgradeV1 adds when missing.
     */
    @Deprecated
    public Dao<AccountRemind, String> getOldRemindDao() throws SQLException {
        if (oldRemindDao == null) {
            oldRemindDao = DaoManager.createDao(getConnectionSource(), AccountRemind.class);
        }
        return oldRemindDao;
    }

    public Dao<BooksType, String> getBooksTypeDao() throws SQLException {
        if (booksTypeDao == null) {
            booksTypeDao = DaoManager.createDao(getConnectionSource(), BooksType.class);
        }
        return booksTypeDao;
    }

    public Dao<Member, String> getMemberDao() throws SQLException {
        if (memberDao == null) {
            memberDao = DaoManager.createDao(getConnectionSource(), Member.class);
        }
        return memberDao;
    }

    /**
     * Its id type is Long. upgradeV20 also uses this DAO's executeRaw to rebuild the member charge
     * table during an upgrade.
     */
    public Dao<MemberCharge, Long> getMemberChargeDao() throws SQLException {
        if (memberChargeDao == null) {
            memberChargeDao = DaoManager.createDao(getConnectionSource(), MemberCharge.class);
        }
        return memberChargeDao;
    }

    public Dao<Remind, String> getRemindDao() throws SQLException {
        if (remindDao == null) {
            remindDao = DaoManager.createDao(getConnectionSource(), Remind.class);
        }
        return remindDao;
    }

    public Dao<CreditExtra, Long> getCreditExtraDao() throws SQLException {
        if (creditExtraDao == null) {
            creditExtraDao = DaoManager.createDao(getConnectionSource(), CreditExtra.class);
        }
        return creditExtraDao;
    }

    public Dao<LoanOwed, String> getLoanOwedDao() throws SQLException {
        if (loanOwedDao == null) {
            loanOwedDao = DaoManager.createDao(getConnectionSource(), LoanOwed.class);
        }
        return loanOwedDao;
    }

    /**
     * Upgrade steps V21 to V23 call this getter during onUpgrade to run raw ALTER statements, so
     * it must work while the migration transaction is open.
     */
    public Dao<UserExtra, String> getUserExtraDao() throws SQLException {
        if (userExtraDao == null) {
            userExtraDao = DaoManager.createDao(getConnectionSource(), UserExtra.class);
        }
        return userExtraDao;
    }

    public Dao<SearchHistory, Long> getSearchHistoryDao() throws SQLException {
        if (searchHistoryDao == null) {
            searchHistoryDao = DaoManager.createDao(getConnectionSource(), SearchHistory.class);
        }
        return searchHistoryDao;
    }

    public Dao<CreditRepayment, String> getCreditRepaymentDao() throws SQLException {
        if (creditRepaymentDao == null) {
            creditRepaymentDao = DaoManager.createDao(getConnectionSource(), CreditRepayment.class);
        }
        return creditRepaymentDao;
    }

    /**
     * upgradeV21 calls this getter during onUpgrade for a raw ALTER on the transfer cycle table.
     */
    public Dao<TransferCycle, String> getTransferCycleDao() throws SQLException {
        if (transferCycleDao == null) {
            transferCycleDao = DaoManager.createDao(getConnectionSource(), TransferCycle.class);
        }
        return transferCycleDao;
    }

    public Dao<ShareBooks, String> getShareBooksDao() throws SQLException {
        if (shareBooksDao == null) {
            shareBooksDao = DaoManager.createDao(getConnectionSource(), ShareBooks.class);
        }
        return shareBooksDao;
    }

    public Dao<ShareBooksFriendsMark, Long> getShareBooksFriendsMarkDao() throws SQLException {
        if (shareBooksFriendsMarkDao == null) {
            shareBooksFriendsMarkDao = DaoManager.createDao(getConnectionSource(), ShareBooksFriendsMark.class);
        }
        return shareBooksFriendsMarkDao;
    }

    public Dao<ShareBooksMember, Long> getShareBooksMemberDao() throws SQLException {
        if (shareBooksMemberDao == null) {
            shareBooksMemberDao = DaoManager.createDao(getConnectionSource(), ShareBooksMember.class);
        }
        return shareBooksMemberDao;
    }

    public Dao<Wish, String> getWishDao() throws SQLException {
        if (wishDao == null) {
            wishDao = DaoManager.createDao(getConnectionSource(), Wish.class);
        }
        return wishDao;
    }

    public Dao<WishCharge, String> getWishChargeDao() throws SQLException {
        if (wishChargeDao == null) {
            wishChargeDao = DaoManager.createDao(getConnectionSource(), WishCharge.class);
        }
        return wishChargeDao;
    }

    public Dao<UserBillType, Long> getUserBillTypeDao() throws SQLException {
        if (userBillTypeDao == null) {
            userBillTypeDao = DaoManager.createDao(getConnectionSource(), UserBillType.class);
        }
        return userBillTypeDao;
    }

    public Dao<FixedFinanceProduct, String> getFixedFinanceProductDao() throws SQLException {
        if (fixedFinanceProductDao == null) {
            fixedFinanceProductDao = DaoManager.createDao(getConnectionSource(), FixedFinanceProduct.class);
        }
        return fixedFinanceProductDao;
    }

    public Dao<RecycleBin, String> getRecycleBinDao() throws SQLException {
        if (recycleBinDao == null) {
            recycleBinDao = DaoManager.createDao(getConnectionSource(), RecycleBin.class);
        }
        return recycleBinDao;
    }

    public Dao<FundBillType, String> getFundBillTypeDao() throws SQLException {
        if (fundBillTypeDao == null) {
            fundBillTypeDao = DaoManager.createDao(getConnectionSource(), FundBillType.class);
        }
        return fundBillTypeDao;
    }

    public Dao<ExpenseProject, String> getExpenseProjectDao() throws SQLException {
        if (expenseProjectDao == null) {
            expenseProjectDao = DaoManager.createDao(getConnectionSource(), ExpenseProject.class);
        }
        return expenseProjectDao;
    }

    public Dao<ExpenseCharge, String> getExpenseChargeDao() throws SQLException {
        if (expenseChargeDao == null) {
            expenseChargeDao = DaoManager.createDao(getConnectionSource(), ExpenseCharge.class);
        }
        return expenseChargeDao;
    }

    public Dao<UserImages, String> getUserImagesDao() throws SQLException {
        if (userImagesDao == null) {
            userImagesDao = DaoManager.createDao(getConnectionSource(), UserImages.class);
        }
        return userImagesDao;
    }

    public Dao<ImageUpload, String> getImageUploadDao() throws SQLException {
        if (imageUploadDao == null) {
            imageUploadDao = DaoManager.createDao(getConnectionSource(), ImageUpload.class);
        }
        return imageUploadDao;
    }

    /**
     * The getter's name is shorter than its field; it backs the table that onCreate and upgradeV27
     * create for FixedFinanceProductExtra.
     */
    public Dao<FixedFinanceProductExtra, String> getFfpExtraDao() throws SQLException {
        if (fixedFINProductExtraDao == null) {
            fixedFINProductExtraDao = DaoManager.createDao(getConnectionSource(), FixedFinanceProductExtra.class);
        }
        return fixedFINProductExtraDao;
    }

    /**
     * Source-retained annotation with no members, so nothing of it remains in the compiled class.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface OPERATOR_TYPE {

    }

    /**
     * One migration step per schema version. onUpgrade calls updateStructure on every collected
     * step in ascending order, then updateData on each in the same order, all in one transaction,
     * and a SQLException from either method rolls back the whole upgrade.
     */
    interface DbUpgrade {
        /**
         * 更新数据库
         *
         * @param oldVersion 数据库老版本
         */
        void updateStructure(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion) throws SQLException;

        /**
         * 更新数据
         */
        void updateData(DBHelper dbHelper, int oldVersion, int newVersion) throws SQLException;
    }
}
