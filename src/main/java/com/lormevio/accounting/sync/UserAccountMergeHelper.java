/*
 * Merges one user's bookkeeping rows into a registered user's account inside the local SQLite
 * database. createTmpTables runs in one transaction and copies the source user's charges within a
 * date window into tmp_* tables, together with the books, bill types, members, funds, credits,
 * loans, products, projects, reminders and images those charges reach, plus wish charges selected
 * by user and start date. mergeAllTables then runs in a second transaction. It matches each temp
 * row against the target user's live rows by content, rewrites ids across the temp tables to the
 * matched id or a fresh UUID, and inserts the unmatched rows. The outcome is posted on the app
 * event bus, and the temp tables are dropped afterwards.
 */
package com.lormevio.accounting.sync;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.ForegroundTracker;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.PrefUtils;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.db.Wish;
import com.lormevio.accounting.db.WishCharge;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZFastDelete;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZFastUpdate;
import com.lormevio.accounting.db.ormlite.JZStatementExecutor;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.event.FlagParam;
import com.lormevio.accounting.event.UserUpdateParam;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MergeNoLoginUserDataActivity;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.service.DaoManager2;
import com.j256.ormlite.field.DatabaseFieldConfig;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * The merge methods below share tableCache through getTmpTable. A temp table's DAO is therefore
 * built once per helper and reused by every merge that touches that table, including the
 * cross-table id rewrites.
 */
public class UserAccountMergeHelper {

    /**
     * Kept as the application context so the helper does not hold on to a caller's activity. The
     * same context starts MergeNoLoginUserDataActivity, which is why that intent needs
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private final Context context;
    private Logger2 logger = new Logger2("UserAccountMergeHelper");

    UserAccountMergeHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Temp-table DAOs keyed by tmp table name, filled lazily by getTmpTable. dropTmpTables removes
     * the tables but not these entries, so the DAOs are reused across merge runs of the same
     * helper.
     */
    private Map<String, TmpTableQueryDao> tableCache;

    /**
     * True only when the given user has the same id as JZApp's current user, is registered, and
     * the app is in the foreground. startMergeIfNeeded checks this both before querying and again
     * when the result arrives, since any of the three can change in between.
     */
    private boolean isCurrentRegisteredUser(final User user) {
        return JZApp.getCurrentUser().getUserId().equals(user.getUserId()) && user.isUserRegistered()
                && ForegroundTracker.isForeground();
    }

    /**
     * The only entity class passed to the record DAO's sync-state queries in this class
     * (hasDataToSync and loadMaxModifyDate).
     */
    private static Class[] getUserChargeClasses() {
        return new Class[]{UserCharge.class};
    }

    /**
     * Opens the merge screen when the current user has records newer than a baseline version. The
     * baseline is the larger of the stored SP_NO_LOGIN_USER_CREATE_DATE value and the user's
     * offline sync version. For example, a stored "5000" with offline version 3000 gives 5000, and
     * an empty preference gives 3000. The preference must parse as a long, otherwise Long.valueOf
     * throws before any query is made.
     */
    void startMergeIfNeeded(final User user) {
        if (!isCurrentRegisteredUser(user)) {
            return;
        }
        long offLineVer = user.getUserExtra().getOffLineSyncVer();
        long lastSyncVer;
        String lastSyncDateStr = PrefUtils.getString(context, "SP_NO_LOGIN_USER_CREATE_DATE");
        if (!TextUtils.isEmpty(lastSyncDateStr)) {
            lastSyncVer = Math.max(Long.valueOf(lastSyncDateStr), offLineVer);
        } else {
            lastSyncVer = offLineVer;
        }
        final long version = lastSyncVer;
        // hasDataToSync is asked about the user emitted by queryCurrentUser, not about the user
        // argument. The filter lets only a true result reach the subscriber, so nothing happens
        // when there is no newer data.
        DaoManager2.getInstance().getUserDao().queryCurrentUser(context).flatMap(new Function<User, Single<Boolean>>() {
            @Override
            public Single<Boolean> apply(User currentUser) throws Exception {
                return DaoManager2.getInstance().getRecordDao().hasDataToSync(context, currentUser.getUserId(), version, getUserChargeClasses());
            }
        }).filter(new Predicate<Boolean>() {
            @Override
            public boolean test(Boolean aBoolean) throws Exception {
                return aBoolean;
            }
        }).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) throws Exception {
                // Checked again because the user may have changed, or the app may have left the
                // foreground, while the query ran.
                if (!isCurrentRegisteredUser(user)) {
                    return;
                }
                // The screen is never shown over StartActivity. BaseActivity.getTopActivity must
                // return an activity here, or getClass throws.
                String topActivityName = BaseActivity.getTopActivity().getClass().getName();
                if (topActivityName.equals(StartActivity.class.getName())) {
                    return;
                }
                Intent intent = new Intent(context, MergeNoLoginUserDataActivity.class);
                // Android requires this flag when an activity is started from a non-activity
                // context such as the application context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Merges into bindedUser the data of the user emitted by queryCurrentUser. The window starts
     * at dateBegin, or at the offline sync version when it is null, and ends at dateEnd, or is
     * open-ended when that is null; append picks cwritedate instead of cbilldate as the window
     * column. It returns false without work if bindedUser is unregistered or no longer JZApp's
     * current user. A true result only means the chain was subscribed; the outcome arrives later
     * as FlagParam(true) or FlagParam(false) on the event bus.
     */
    boolean mergeNoLoginUserData(final User bindedUser, final boolean append,
                                 @Nullable final Date dateBegin, @Nullable final Date dateEnd) {
        if (!bindedUser.isUserRegistered()) {
            logger.d("mergeNoLoginUserData to a no login user!");
            return false;
        }
        if (!bindedUser.getUserId().equals(JZApp.getCurrentUser().getUserId())) {
            logger.d("mergeNoLoginUserData user has changed!");
            return false;
        }
        final long startTime = System.currentTimeMillis();
        final User user = bindedUser;
        DaoManager2.getInstance().getUserDao().queryCurrentUser(context).flatMap(new Function<User, Single<Integer>>() {
            @Override
            public Single<Integer> apply(User currentUser) throws Exception {
                Date date;
                if (dateBegin == null) {
                    // The offline sync version is epoch milliseconds, as set by
                    // updateOffLineSyncVersion, so the window starts at the last offline sync.
                    date = new Date(user.getUserExtra().getOffLineSyncVer());
                } else {
                    date = dateBegin;
                }
                return mergeUserData(context, currentUser, user, append, date, dateEnd);
            }
        }).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Exception {
                // On success the offline sync version is advanced and FlagParam(true) is posted. A
                // UserUpdateParam follows only if at least one row was inserted into the live
                // tables, and the temp tables are dropped last.
                setToCurrentVersion(context, user);
                JZApp.getEBus().post(new FlagParam(true));
                if (integer > 0) {
                    JZApp.getEBus().post(new UserUpdateParam(JZApp.getCurrentUser()));
                }
                dropTmpTables(DBHelper.getInstance(context).getWritableDatabase());
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // The failure path drops the temp tables first and posts FlagParam(false). The
                // offline sync version is still advanced, just as on success.
                dropTmpTables(DBHelper.getInstance(context).getWritableDatabase());
                setToCurrentVersion(context, user);
                JZApp.getEBus().post(new FlagParam(false));
                logger.d("mergeNoLoginUserData failed!", throwable);
            }
        });
        // The measured cost covers only the time until subscribe returns. It includes the merge
        // itself only if the chain runs on the calling thread.
        final long cost = System.currentTimeMillis() - startTime;
        Log.e("---", "merge data cost time->" + cost + "ms");
        return true;
    }

    /**
     * Same flow and checks as the other overload, but the source user is passed in as currentUser
     * instead of being queried, and user is the target. The date fallback is resolved before
     * subscribing, and the merge chain is subscribed directly.
     */
    boolean mergeNoLoginUserData(final User currentUser, final User user, final boolean append,
                                 @Nullable final Date dateBegin, @Nullable final Date dateEnd) {
        if (!user.isUserRegistered()) {
            logger.d("mergeNoLoginUserData to a no login user!");
            return false;
        }
        if (!user.getUserId().equals(JZApp.getCurrentUser().getUserId())) {
            logger.d("mergeNoLoginUserData user has changed!");
            return false;
        }
        final long startTime = System.currentTimeMillis();
        Date date;
        if (dateBegin == null) {
            date = new Date(user.getUserExtra().getOffLineSyncVer());
        } else {
            date = dateBegin;
        }
        mergeUserData(context, currentUser, user, append, date, dateEnd).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Exception {
                setToCurrentVersion(context, user);
                JZApp.getEBus().post(new FlagParam(true));
                if (integer > 0) {
                    JZApp.getEBus().post(new UserUpdateParam(JZApp.getCurrentUser()));
                }
                dropTmpTables(DBHelper.getInstance(context).getWritableDatabase());
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                dropTmpTables(DBHelper.getInstance(context).getWritableDatabase());
                setToCurrentVersion(context, user);
                JZApp.getEBus().post(new FlagParam(false));
                logger.d("mergeNoLoginUserData failed!", throwable);
            }
        });
        final long cost = System.currentTimeMillis() - startTime;
        Log.e("---", "merge data cost time->" + cost + "ms");
        return true;
    }

    /**
     * Fire-and-forget update of the offline sync version. The only feedback is a log line when the
     * persisted row count is zero or less.
     */
    private void setToCurrentVersion(Context context, final User user) {
        updateOffLineSyncVersion(context, user).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Exception {
                if (integer <= 0) {
                    logger.d("setToCurrentVersion failed!");
                }
            }
        });
    }

    /**
     * Sets the user's offline sync version to the later of the current time and the newest modify
     * date among the user's charge records, then persists the UserExtra. For example, a current
     * time of 1000 and a max modify date of 1200 give 1200, so a record dated after now still sits
     * at or below the stored version; a max of 800 gives 1000. The Single emits the count returned
     * by insertUserExtra.
     */
    public static Single<Integer> updateOffLineSyncVersion(Context context, final User user) {
        final Context applicationContext = context.getApplicationContext();
        return DaoManager2.getInstance().getRecordDao()
                .loadMaxModifyDate(applicationContext, user.getUserId(), getUserChargeClasses())
                .map(new Function<Long, UserExtra>() {
                    @Override
                    public UserExtra apply(Long maxVer) throws Exception {
                        long ver = Math.max(System.currentTimeMillis(), maxVer);
                        UserExtra ext = user.getUserExtra();
                        ext.setOffLineSyncVer(ver);
                        User currentUser = JZApp.getCurrentUser();
                        // The argument and JZApp's current user may be different objects with the
                        // same id. Without this step, the in-memory current user would keep the
                        // old version until it is reloaded.
                        if (user.getUserId().equals(currentUser.getUserId())) {
                            //更新JZApp中的用户
                            currentUser.getUserExtra().setOffLineSyncVer(ver);
                        }
                        return ext;
                    }
                }).flatMap(new Function<UserExtra, Single<Integer>>() {
                    @Override
                    public Single<Integer> apply(UserExtra userExtra) throws Exception {
                        return DaoManager2.getInstance().getUserExtraDao()
                                .insertUserExtra(applicationContext, userExtra);
                    }
                });
    }

    /**
     * Temp table names. Each one is created by "create table ... as select" in createTmpTables,
     * which fails when the name already exists, so every name added here must also be listed in
     * dropTmpTables.
     */
    private static final String TMP_USER_CHARGE = "tmp_user_charge";
    private static final String TMP_USER_BILL_TYPE = "tmp_user_bill_type";
    private static final String TMP_FUND_INFO = "tmp_fund_info";
    private static final String TMP_AUTO_ACCOUNT = "tmp_auto_account";
    private static final String TMP_BOOKS_TYPE = "tmp_books_type";
    private static final String TMP_MEMBER = "tmp_member";
    private static final String TMP_MEMBER_CHARGE = "tmp_member_charge";
    private static final String TMP_REMIND = "tmp_remind";
    private static final String TMP_CREDIT = "tmp_credit";
    private static final String TMP_LOAN = "tmp_loan";
    private static final String TMP_CREDIT_REPAYMENT = "tmp_credit_repayment";
    private static final String TMP_FIXED_FINANCE_PRODUCT = "tmp_fixed_finance_product";
    private static final String TMP_EXPENSE_CHARGE = "tmp_expense_charge";
    private static final String TMP_EXPENSE_PROJECT = "tmp_expense_project";
    private static final String TMP_USER_IMAGES = "tmp_user_images";
    private static final String TMP_WISH = "tmp_wish";
    private static final String TMP_WISH_CHARGE = "tmp_wish_charge";

    /**
     * Drops each temp table in turn. A table that does not exist only makes its own drop fail, and
     * execSqlQuietly swallows that, so this also works on a first run with no tables.
     */
    private static void dropTmpTables(SQLiteDatabase db) {
        String[] tables = {TMP_USER_CHARGE, TMP_USER_BILL_TYPE, TMP_FUND_INFO, TMP_AUTO_ACCOUNT, TMP_BOOKS_TYPE,
                TMP_MEMBER, TMP_MEMBER_CHARGE, TMP_REMIND, TMP_CREDIT, TMP_LOAN, TMP_CREDIT_REPAYMENT,
                TMP_FIXED_FINANCE_PRODUCT, TMP_EXPENSE_CHARGE, TMP_EXPENSE_PROJECT, TMP_USER_IMAGES, TMP_WISH,
                TMP_WISH_CHARGE};
        for (String table : tables) {
            execSqlQuietly(db, "drop table " + table);
        }
    }

    /**
     * Runs one statement and ignores any exception. It is used only for the drops, where a missing
     * table is an expected case.
     */
    private static void execSqlQuietly(SQLiteDatabase db, String sql) {
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * Chains the two transactions. First the temp tables are built for the source user. Then the
     * target user's last finished sync time plus one becomes the version stamped on every inserted
     * row; for example, a last finished sync of 5000 gives version 5001. The emitted integer is
     * the number of rows inserted by mergeAllTables, and the result of createTmpTables is
     * discarded.
     */
    private Single<Integer> mergeUserData(final Context context, final User currentUser,
                                          final User user, final boolean append, final Date dateBegin,
                                          final Date dateEnd) {
        return mergeInTransaction(context, currentUser, append, dateBegin, dateEnd).flatMap(new Function<Integer, Single<Long>>() {
            @Override
            public Single<Long> apply(Integer param) throws Exception {
                return DaoManager2.getInstance().getRecordDao().loadLastFinishedSyncTime(context, user.getUserId());
            }
        }).flatMap(new Function<Long, Single<Integer>>() {
            @Override
            public Single<Integer> apply(Long maxVersion) throws Exception {
                return mergeTablesInTransaction(context, user.getUserId(), maxVersion + 1L);
            }
        });
    }

    /**
     * Runs createTmpTables inside one ORMLite transaction, so a failing step rolls back what it
     * wrote. An exception thrown inside the create callback is delivered to the subscriber as an
     * error by RxJava, which reaches the failure consumers of the callers.
     */
    private Single<Integer> mergeInTransaction(final Context context, final User user,
                                               final boolean append, final Date dateBegin,
                                               final Date dateEnd) {
        return ((Single<Integer>) null).create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> e) throws Exception {
                ConnectionSource cs = DBHelper.getInstance(context).getConnectionSource();
                int result = TransactionManager.callInTransaction(cs,
                        new Callable<Integer>() {
                            @Override
                            public Integer call() throws Exception {
                                return createTmpTables(context, user, append, dateBegin, dateEnd);
                            }
                        });
                e.onSuccess(result);
            }
        });
    }

    /**
     * Runs mergeAllTables in its own transaction, so the inserts into live tables and the rewrites
     * of temp tables commit or roll back together. The temp tables from the first transaction stay
     * in place until the callers drop them.
     */
    private Single<Integer> mergeTablesInTransaction(final Context context, final String userId, final long version) {
        return ((Single<Integer>) null).create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> e) throws Exception {
                ConnectionSource cs = DBHelper.getInstance(context).getConnectionSource();
                int result = TransactionManager.callInTransaction(cs,
                        new Callable<Integer>() {
                            @Override
                            public Integer call() throws Exception {
                                return mergeAllTables(context, userId, version);
                            }
                        });
                e.onSuccess(result);
            }
        });
    }

    /**
     * Rebuilds the temp tables from scratch. The user's charges in the window are selected first,
     * and most later tables are selects joined to an earlier query builder. Order therefore
     * matters, and apart from wish charges only rows reachable from the selected charges are
     * copied. Reminders and images reached along several paths are appended row by row into tables
     * created earlier.
     */
    private int createTmpTables(Context context, User user, boolean append,
                                Date dateBegin, @Nullable Date dateEnd) throws SQLException {
        DBHelper dbh = DBHelper.getInstance(context);
        SQLiteDatabase db = dbh.getWritableDatabase();
        // Clears leftovers from an earlier run; otherwise the create statements below would fail
        // on tables that already exist.
        dropTmpTables(db);
        Dao<UserCharge, String> ucDao = dbh.getUserChargeDao();
        QueryBuilder<UserCharge, String> qbUc = ucDao.queryBuilder();
        // append selects charges by write date, otherwise by bill date. The same choice is
        // repeated for wish charges further down.
        String dateColumn = append ? "cwritedate" : "cbilldate";
        Where<UserCharge, String> whereUc = qbUc.where();
        whereUc.eq("cuserid", user.getUserId())
                .ge(dateColumn, dateBegin)
                .ne("operatortype", 2)
                .ne("ichargetype", 6);
        // Where.and(n) combines the last n clauses. With dateEnd null this gives cuserid AND date
        // >= begin AND operatortype <> 2 AND ichargetype <> 6, so deleted charges and charges of
        // type 6 are never copied. With dateEnd set, the upper bound is the fifth clause.
        int index = 4;
        if (dateEnd != null) {
            whereUc.le(dateColumn, dateEnd);
            index = 5;
        }
        whereUc.and(index);

        // "create table ... as select" copies the selected rows and columns into a new table
        // without keys or constraints. The merges later rewrite ids in these copies freely.
        db.execSQL(String.format("create table %s as %s", TMP_USER_CHARGE, qbUc.prepareStatementString()));

        Dao<BooksType, String> btDao = dbh.getBooksTypeDao();
        QueryBuilder<BooksType, String> qbBt = btDao.queryBuilder();
        // Only books referenced by the selected charges, matched on cbooksid. distinct removes
        // repeats when several charges share a book.
        qbBt.distinct().join("cbooksid", "cbooksid", qbUc);
        db.execSQL(String.format("create table %s as %s", TMP_BOOKS_TYPE, qbBt.prepareStatementString()));

        Dao<UserBillType, Long> ubtDao = dbh.getUserBillTypeDao();
        QueryBuilder<UserBillType, Long> qbUbt = ubtDao.queryBuilder();
        // Joined on user id and books id.
        qbUbt.join("cuserid", "cuserid", qbBt, QueryBuilder.JoinType.INNER, QueryBuilder.JoinWhereOperation.AND);
        qbUbt.where().raw("bk_user_bill_type.cbooksid = bk_books_type.cbooksid");
        qbUbt.distinct();
        db.execSQL(String.format("create table %s as %s", TMP_USER_BILL_TYPE, qbUbt.prepareStatementString()));

        Dao<MemberCharge, Long> mcDao = dbh.getMemberChargeDao();
        QueryBuilder<MemberCharge, Long> qbMc = mcDao.queryBuilder();
        // Member charges joined to the selected charges through the entity's foreign field,
        // leaving out deleted ones; the members reached through them follow.
        qbMc.join(qbUc).where().ne("operatortype", 2);
        db.execSQL(String.format("create table %s as %s", TMP_MEMBER_CHARGE, qbMc.prepareStatementString()));

        Dao<Member, String> mDao = dbh.getMemberDao();
        QueryBuilder<Member, String> qbM = mDao.queryBuilder();
        qbM.distinct().join(qbMc);
        db.execSQL(String.format("create table %s as %s", TMP_MEMBER, qbM.prepareStatementString()));

        Dao<FundAccount, String> fiDao = dbh.getFundAccountDao();
        QueryBuilder<FundAccount, String> qbFi = fiDao.queryBuilder();
        // Fund accounts used by the selected charges. Their credit details, the repayments whose
        // card id equals a credit's fund id, and the reminders linked to those credits follow in
        // that order.
        qbFi.distinct().join(qbUc);
        db.execSQL(String.format("create table %s as %s", TMP_FUND_INFO, qbFi.prepareStatementString()));

        Dao<CreditExtra, Long> creditDao = dbh.getCreditExtraDao();
        QueryBuilder<CreditExtra, Long> qbCredit = creditDao.queryBuilder();
        qbCredit.distinct().join(qbFi);
        db.execSQL(String.format("create table %s as %s", TMP_CREDIT, qbCredit.prepareStatementString()));

        Dao<CreditRepayment, String> creditReDao = dbh.getCreditRepaymentDao();
        QueryBuilder<CreditRepayment, String> qbCreditRepay = creditReDao.queryBuilder();
        qbCreditRepay.distinct().join("ccardid", "cfundid", qbCredit);
        db.execSQL(String.format("create table %s as %s", TMP_CREDIT_REPAYMENT, qbCreditRepay.prepareStatementString()));

        Dao<Remind, String> remindDao = dbh.getRemindDao();
        QueryBuilder<Remind, String> qbRemind = remindDao.queryBuilder();
        qbRemind.distinct().join(qbCredit);
        db.execSQL(String.format("create table %s as %s", TMP_REMIND, qbRemind.prepareStatementString()));

        Dao<AutoConfig, String> acDao = dbh.getAutoConfigDao();
        QueryBuilder<AutoConfig, String> qbAc = acDao.queryBuilder();
        // A charge's cid holds the id of a related record, which is why these joins use it. The
        // merges show this per charge type: 1 an auto config, 2 a loan, 3 a repayment, 7 a product
        // id prefix, 8 an expense charge and 9 an expense project.
        qbAc.distinct().join("iconfigid", "cid", qbUc).where()
                .ne("operatortype", 2);
        db.execSQL(String.format("create table %s as %s", TMP_AUTO_ACCOUNT, qbAc.prepareStatementString()));

        Dao<LoanOwed, String> loanDao = dbh.getLoanOwedDao();
        QueryBuilder<LoanOwed, String> qbLoan = loanDao.queryBuilder();
        qbLoan.distinct().join("loanid", "cid", qbUc).where()
                .ne("operatortype", 2);
        db.execSQL(String.format("create table %s as %s", TMP_LOAN, qbLoan.prepareStatementString()));

        Dao<UserImages, String> imagesDao = dbh.getUserImagesDao();
        QueryBuilder<UserImages, String> qbImages = imagesDao.queryBuilder();
        // Images whose pid is one of the selected loan ids, leaving out deleted ones.
        qbImages.distinct().join("pid", "loanid", qbLoan).where()
                .ne("operatortype", 2);
        db.execSQL(String.format("create table %s as %s", TMP_USER_IMAGES, qbImages.prepareStatementString()));

        // Reminders of the selected loans are read into memory and appended to tmp_remind, which
        // already holds the credit reminders.
        List<Remind> remindList = dbh.getRemindDao().queryBuilder().distinct().join(qbLoan).query();
        int size = remindList.size();
        TmpTableQueryDao tmpDao;
        if (size > 0) {
            tmpDao = getTmpTable(Remind.class, TMP_REMIND);
            // One by one: create(Collection) inside this transaction leaves it open on the worker
            // thread (the nested ORMLite batch transaction is never ended), holding the database.
            for (Remind remind : remindList) tmpDao.create(remind);
        }

        Dao<FixedFinanceProduct, String> ffpDao = dbh.getFixedFinanceProductDao();
        QueryBuilder<FixedFinanceProduct, String> qbFFp = ffpDao.queryBuilder();
        // The product id is compared with the first 36 characters of the charge cid. That is the
        // length of a UUID string, so only charges whose cid begins with a product id match here.
        // The selected charges are those already copied to the temp charge table.
        qbFFp.distinct().where().raw(String.format("bk_fixed_finance_product.cproductid in (select substr(cid, 1, 36) from %s)", TMP_USER_CHARGE));
        db.execSQL(String.format("create table %s as %s", TMP_FIXED_FINANCE_PRODUCT, qbFFp.prepareStatementString()));

        // Reminders of the selected products are appended to tmp_remind in the same way.
        remindList = dbh.getRemindDao().queryBuilder().distinct().join(qbFFp).query();
        size = remindList.size();
        if (size > 0) {
            tmpDao = getTmpTable(Remind.class, TMP_REMIND);
            for (Remind remind : remindList) tmpDao.create(remind);
        }

        Dao<ExpenseCharge, String> expenseChargeDao = dbh.getExpenseChargeDao();
        QueryBuilder<ExpenseCharge, String> qbEc = expenseChargeDao.queryBuilder();
        // Expense charges whose ecid appears as a charge cid, then the projects they join to, each
        // leaving out deleted rows.
        qbEc.distinct().join("ecid", "cid", qbUc).where()
                .ne("operatortype", 2);
        db.execSQL(String.format("create table %s as %s", TMP_EXPENSE_CHARGE, qbEc.prepareStatementString()));

        Dao<ExpenseProject, String> epDao = dbh.getExpenseProjectDao();
        QueryBuilder<ExpenseProject, String> qbEp = epDao.queryBuilder();
        qbEp.distinct().join(qbEc).where().ne("operatortype", 2);
        db.execSQL(String.format("create table %s as %s", TMP_EXPENSE_PROJECT, qbEp.prepareStatementString()));

        // Images attached to those expense charges are appended to tmp_user_images, after the loan
        // images.
        QueryBuilder<UserImages, String> qbUi = dbh.getUserImagesDao().queryBuilder();
        qbUi.distinct().join("pid", "ecid", qbEc)
                .where().ne("operatortype", 2);
        List<UserImages> imagesList = qbUi.query();
        size = imagesList.size();
        if (size > 0) {
            tmpDao = getTmpTable(UserImages.class, TMP_USER_IMAGES);
            for (UserImages image : imagesList) tmpDao.create(image);
        }

        String dateColumnName = append ? "cwritedate" : "cbilldate";
        Dao<WishCharge, String> wishChargeDao = dbh.getWishChargeDao();
        QueryBuilder<WishCharge, String> qbWc = wishChargeDao.queryBuilder();
        // Wish charges are selected only by not being deleted, by user and by the start of the
        // window; and(3) combines those three clauses. They are not limited by dateEnd or by the
        // selected charges.
        qbWc.where().ne("operatortype", 2)
                .eq("cuserid", user.getUserId())
                .ge(dateColumnName, dateBegin)
                .and(3);
        db.execSQL(String.format("create table %s as %s", TMP_WISH_CHARGE, qbWc.prepareStatementString()));

        Dao<Wish, String> wishDao = dbh.getWishDao();
        QueryBuilder<Wish, String> qbW = wishDao.queryBuilder();
        // Wishes of the selected wish charges. The reminders those wishes point to, through
        // remindid, are appended to tmp_remind below.
        qbW.distinct().join("wishid", "wishid", qbWc);
        db.execSQL(String.format("create table %s as %s", TMP_WISH, qbW.prepareStatementString()));

        QueryBuilder<Remind, String> qbR = dbh.getRemindDao().queryBuilder();
        qbR.distinct().join("cremindid", "remindid", qbW);
        remindList = qbR.query();
        size = remindList.size();
        if (size > 0) {
            tmpDao = getTmpTable(Remind.class, TMP_REMIND);
            for (Remind remind : remindList) tmpDao.create(remind);
        }
        // Always 0 when the method completes; only the merge count is used downstream.
        return 0;
    }

    /**
     * Maps each temp reminder either to an existing reminder of the target user with the same type
     * and name or to a new UUID. The chosen id is written to tmp_remind and to the reminder
     * columns of the temp credit, loan, product, expense charge and wish tables. Only unmatched
     * reminders are inserted, under the target user and version. This runs first in
     * mergeAllTables, so those temp rows already carry their final reminder ids when their own
     * merges copy them.
     */
    private int mergeReminds(final DBHelper dbh, String userId, long version) throws SQLException {
        TmpTableQueryDao tmpDao = getTmpTable(Remind.class, TMP_REMIND);
        // An empty temp table skips all statement building. The same guard opens each merge below.
        long count = tmpDao.queryRawValue("select count(1) from tmp_remind");
        if (count == 0) {
            return 0;
        }
        int result = 0;
        Dao<Remind, String> remindDao = dbh.getRemindDao();
        JZDao jzDao = (JZDao) remindDao;
        // JZWhere.ARG marks a placeholder that bindArgs fills in the order the ARGs appear. For
        // the update builders the new column value comes first, then the where argument, as in
        // bindArgs(newValue, value) below.
        JZFastQuery<Remind, String> qdaoQuery = (JZFastQuery<Remind, String>) jzDao.fastQuery()
                .selectColumns("cremindid")
                .where().eq("cuserid", userId)
                .eq("itype", JZWhere.ARG)
                .eq("cremindname", JZWhere.ARG)
                .ne("operatortype", 2)
                .and(4)
                .build();
        JZFastUpdate<Remind, String> qdaoUpdate = (JZFastUpdate<Remind, String>)
                tmpDao.newFastUpdate().updateColumnValue("cremindid", JZWhere.ARG)
                        .where().eq("cremindid", JZWhere.ARG).build();
        JZFastUpdate<CreditExtra, String> qdaoUpdateCredit = (JZFastUpdate<CreditExtra, String>)
                getTmpTable(CreditExtra.class, TMP_CREDIT).newFastUpdate()
                        .updateColumnValue("cremindid", JZWhere.ARG)
                        .where().eq("cremindid", JZWhere.ARG)
                        .build();
        JZFastUpdate<LoanOwed, String> qdaoUpdateLoan = (JZFastUpdate<LoanOwed, String>)
                getTmpTable(LoanOwed.class, TMP_LOAN)
                        .newFastUpdate().updateColumnValue("cremindid", JZWhere.ARG)
                        .where().eq("cremindid", JZWhere.ARG)
                        .build();
        JZFastUpdate<FixedFinanceProduct, String> qdaoUpdateFFP = (JZFastUpdate<FixedFinanceProduct, String>)
                getTmpTable(FixedFinanceProduct.class, TMP_FIXED_FINANCE_PRODUCT)
                        .newFastUpdate().updateColumnValue("cremindid", JZWhere.ARG)
                        .where().eq("cremindid", JZWhere.ARG)
                        .build();
        JZFastUpdate<ExpenseCharge, String> qdaoUpdateExpense = (JZFastUpdate<ExpenseCharge, String>)
                getTmpTable(ExpenseCharge.class, TMP_EXPENSE_CHARGE)
                        .newFastUpdate().updateColumnValue("remindid", JZWhere.ARG)
                        .where().eq("remindid", JZWhere.ARG)
                        .build();
        JZFastUpdate<Wish, String> qdaoUpdateWish = (JZFastUpdate<Wish, String>)
                getTmpTable(Wish.class, TMP_WISH)
                        .newFastUpdate().updateColumnValue("remindid", JZWhere.ARG)
                        .where().eq("remindid", JZWhere.ARG)
                        .build();
        CloseableIterator<Remind> iterator = tmpDao.queryBuilder().iterator();
        while (iterator.hasNext()) {
            Remind remindTmp = iterator.next();
            // Type is bound as a string, like every fast-query argument in these merges.
            Remind remind = (Remind) qdaoQuery.bindArgs(String.valueOf(remindTmp.getType())
                    , remindTmp.getName()).queryForFirst();
            String value = remindTmp.getRemindId();
            // For example, a temp reminder r1 that matches a live reminder r9 is renamed to r9 in
            // every temp table and is not inserted. Without a match it gets a fresh UUID, is
            // renamed to it, and is inserted under that id.
            String newValue = remind == null ? UUID.randomUUID().toString()
                    : remind.getRemindId();
            qdaoUpdate.bindArgs(newValue, value).update();
            qdaoUpdateCredit.bindArgs(newValue, value).update();
            qdaoUpdateLoan.bindArgs(newValue, value).update();
            qdaoUpdateFFP.bindArgs(newValue, value).update();
            qdaoUpdateExpense.bindArgs(newValue, value).update();
            qdaoUpdateWish.bindArgs(newValue, value).update();
            if (remind == null) {
                remindTmp.setRemindId(newValue);
                remindTmp.setUserId(userId);
                remindTmp.setVersion(version);
                result += remindDao.create(remindTmp);
            }
        }
        // The iterator holds a database cursor, so it is closed before returning. Each merge below
        // does the same.
        iterator.closeQuietly();
        return result;
    }

    /**
     * Uses the same scheme as the reminders. Members are matched by name only, among the target
     * user's non-deleted members. The new id is written to tmp_member, to tmp_member_charge, and
     * inside the comma-separated cmemberids lists of the temp auto configs.
     */
    private int mergeMembers(final DBHelper dbh, String userId, long version) throws SQLException {
        TmpTableQueryDao tmpDao = getTmpTable(Member.class, TMP_MEMBER);
        long count = tmpDao.queryRawValue("select count(1) from tmp_member");
        if (count == 0) {
            return 0;
        }
        int result = 0;
        Dao<Member, String> memberDao = dbh.getMemberDao();
        JZDao qdao = (JZDao) memberDao;
        JZFastQuery<Member, String> qdaoQuery = (JZFastQuery<Member, String>) qdao.fastQuery()
                .selectColumns("cmemberid")
                .where().eq("cuserid", userId)
                .eq("cname", JZWhere.ARG)
                .ne("operatortype", 2)
                .and(3)
                .build();
        JZFastUpdate<Member, String> qdaoUpdateMember = (JZFastUpdate<Member, String>)
                getTmpTable(Member.class, TMP_MEMBER).newFastUpdate()
                        .updateColumnValue("cmemberid", JZWhere.ARG)
                        .where().eq("cmemberid", JZWhere.ARG)
                        .build();
        JZFastUpdate<MemberCharge, String> qdaoUpdateMemberCharge = (JZFastUpdate<MemberCharge, String>)
                getTmpTable(MemberCharge.class, TMP_MEMBER_CHARGE).newFastUpdate()
                        .updateColumnValue("cmemberid", JZWhere.ARG)
                        .where().eq("cmemberid", JZWhere.ARG)
                        .build();
        // The ?1 and ?2 placeholders are reused, so one binding serves both replace calls. For
        // example, cmemberids "a,b" with old a and new x becomes ",a,b,", then ",x,b,", and substr
        // from position 2 with length minus 2 trims the added commas back to "x,b". The like ?3
        // clause limits the update to rows whose list contains the old id.
        SQLiteStatement autoAccountRawUpdate = DBHelper.getDatabase(getTmpTable(AutoConfig.class, TMP_AUTO_ACCOUNT)
                .getConnectionSource())
                .compileStatement(String.format("update %s set cmemberids = substr(replace(',' || cmemberids || ',', ?1, ?2), 2, length(replace(',' || cmemberids || ',', ?1, ?2)) - 2) where ',' || cmemberids || ',' like ?3", TMP_AUTO_ACCOUNT));
        CloseableIterator<Member> iterator = tmpDao.queryBuilder().iterator();
        while (iterator.hasNext()) {
            Member memberTmp = iterator.next();
            Member member = (Member) qdaoQuery.bindArgs(memberTmp.getName()).queryForFirst();
            String value = memberTmp.getMemberId();
            String newValue = member == null ? UUID.randomUUID().toString()
                    : member.getMemberId();
            qdaoUpdateMember.bindArgs(newValue, value).update();
            qdaoUpdateMemberCharge.bindArgs(newValue, value).update();
            // Wrapping the ids in commas makes only a whole id in the list match. With old id a,
            // the list "ab,a" becomes ",ab,a," and only the trailing ",a," is replaced.
            autoAccountRawUpdate.bindAllArgsAsStrings(new String[]{"," + value + ",", "," + newValue + ",", "%," + value + ",%"});
            autoAccountRawUpdate.executeUpdateDelete();

            if (member == null) {
                memberTmp.setMemberId(newValue);
                memberTmp.setUserId(userId);
                memberTmp.setVersion(version);
                result += memberDao.create(memberTmp);
            }
        }
        iterator.closeQuietly();
        return result;
    }

    /**
     * Matches temp books to the target user's non-deleted books by name, or assigns a new UUID.
     * The books id is rewritten in the temp books, charges, auto configs and bill types. Unmatched
     * books are inserted under the target user and version.
     */
    private int mergeBooksTypes(final DBHelper dbh, String userId, long version) throws SQLException {
        TmpTableQueryDao tmpDao = getTmpTable(BooksType.class, TMP_BOOKS_TYPE);
        long count = tmpDao.queryRawValue("select count(1) from tmp_books_type");
        if (count == 0) {
            return 0;
        }
        int result = 0;
        Dao<BooksType, String> btDao = dbh.getBooksTypeDao();
        JZDao qdao = (JZDao) btDao;
        JZFastQuery<BooksType, String> qdaoQuery = (JZFastQuery<BooksType, String>) qdao.fastQuery()
                .selectColumns("cbooksid")
                .where().eq("cuserid", userId)
                .ne("operatortype", 2)
                .eq("cbooksname", JZWhere.ARG)
                .and(3)
                .build();
        JZFastUpdate<BooksType, String> qdaoUpdateBt = (JZFastUpdate<BooksType, String>)
                getTmpTable(BooksType.class, TMP_BOOKS_TYPE).newFastUpdate()
                        .updateColumnValue("cbooksid", JZWhere.ARG)
                        .where().eq("cbooksid", JZWhere.ARG)
                        .build();
        JZFastUpdate<UserCharge, String> qdaoUpdateUc = (JZFastUpdate<UserCharge, String>)
                getTmpTable(UserCharge.class, TMP_USER_CHARGE).newFastUpdate()
                        .updateColumnValue("cbooksid", JZWhere.ARG)
                        .where().eq("cbooksid", JZWhere.ARG)
                        .build();
        JZFastUpdate<AutoConfig, String> qdaoUpdateAc = (JZFastUpdate<AutoConfig, String>)
                getTmpTable(AutoConfig.class, TMP_AUTO_ACCOUNT).newFastUpdate()
                        .updateColumnValue("cbooksid", JZWhere.ARG)
                        .where().eq("cbooksid", JZWhere.ARG)
                        .build();
        JZFastUpdate<UserBillType, String> qdaoUpdateUbt = (JZFastUpdate<UserBillType, String>)
                getTmpTable(UserBillType.class, TMP_USER_BILL_TYPE).newFastUpdate()
                        .updateColumnValue("cbooksid", JZWhere.ARG)
                        .where().eq("cbooksid", JZWhere.ARG)
                        .build();
        CloseableIterator<BooksType> iterator = tmpDao.queryBuilder().iterator();
        String name;
        BooksType bt;
        String oldBooksId;
        String newBooksId;
        while (iterator.hasNext()) {
            bt = iterator.next();
            name = bt.getName();
            // A root book (parent type -1) with this specific name is looked up under the name
            // expens instead of its own name.
            if ("\u62a5\u9500\u8d26\u672c".equals(name) &&
                    bt.getParentType() == -1) {
                name = "expens";
            }
            BooksType newBt = (BooksType) qdaoQuery.bindArgs(name).queryForFirst();
            oldBooksId = bt.getBooksId();
            if (newBt == null) {
                newBooksId = UUID.randomUUID().toString();
            } else {
                newBooksId = newBt.getBooksId();
            }
            // These rewrites must finish before mergeUserBillTypes runs, because its lookup and
            // its updates bind the books id already stored on each temp bill type.
            qdaoUpdateBt.bindArgs(newBooksId, oldBooksId).update();
            qdaoUpdateUc.bindArgs(newBooksId, oldBooksId).update();
            qdaoUpdateAc.bindArgs(newBooksId, oldBooksId).update();
            qdaoUpdateUbt.bindArgs(newBooksId, oldBooksId).update();
            if (newBt == null) {
                bt.setUserId(userId);
                bt.setBooksId(newBooksId);
                bt.setVersion(version);
                result += btDao.create(bt);
            }
        }
        iterator.closeQuietly();
        return result;
    }

    /**
     * Matches temp bill types to live ones within the same books, by name or by bill id, and
     * rewrites bill ids in the temp bill types, charges, auto configs and, for expense books,
     * expense charges. Unmatched types are inserted with explicit numeric ids above the current
     * table maximum, the user's highest order, and operation type 1.
     */
    private int mergeUserBillTypes(final DBHelper dbh, String userId, long version) throws SQLException {
        TmpTableQueryDao tmpDao = getTmpTable(UserBillType.class, TMP_USER_BILL_TYPE);
        long count = tmpDao.queryRawValue("select count(1) from tmp_user_bill_type");
        if (count == 0) {
            return 0;
        }
        int result = 0;
        // The target user's highest iorder. Every bill type inserted in this run gets this same
        // order value.
        int maxOrder = (int) dbh.getUserBillTypeDao()
                .queryRawValue("select max(iorder) from bk_user_bill_type ub where cuserid = ?", userId);
        // ifnull makes an empty table yield 1, so the first inserted row gets id 2. Otherwise ids
        // continue from the table-wide maximum; for example, 41 gives 42 and then 43.
        String[] arr = (String[]) dbh.getUserBillTypeDao()
                .queryRaw("select ifnull(max(cid), 1) from bk_user_bill_type").getFirstResult();
        long maxId = Long.valueOf(arr[0]);
        Dao<UserBillType, Long> type = dbh.getUserBillTypeDao();
        JZDao qdao = (JZDao) type;
        // Matches on books id, user, type and not deleted, plus either the same name or the same
        // bill id. or(2) folds the name and bill-id clauses into one, and and(5) joins it with the
        // other four. The bind order is books id, name, bill id, type.
        JZFastQuery<UserBillType, String> qdaoQuery = (JZFastQuery<UserBillType, String>) qdao.fastQuery()
                .selectColumns("cbillid")
                .where().eq("cbooksid", JZWhere.ARG)
                .eq("cuserid", userId)
                .eq("cname", JZWhere.ARG)
                .eq("cbillid", JZWhere.ARG)
                .or(2)
                .eq("itype", JZWhere.ARG)
                .ne("operatortype", 2)
                .and(5)
                .build();

        // Bill ids are compared within one book, so these updates also require the books id to
        // match.
        JZFastUpdate<UserBillType, String> qdaoUpdateUbt = (JZFastUpdate<UserBillType, String>)
                getTmpTable(UserBillType.class, TMP_USER_BILL_TYPE).newFastUpdate()
                        .updateColumnValue("cbillid", JZWhere.ARG)
                        .where().eq("cbillid", JZWhere.ARG)
                        .eq("cbooksid", JZWhere.ARG)
                        .and(2)
                        .build();
        JZFastUpdate<UserCharge, String> qdaoUpdateUc = (JZFastUpdate<UserCharge, String>)
                getTmpTable(UserCharge.class, TMP_USER_CHARGE).newFastUpdate()
                        .updateColumnValue("ibillid", JZWhere.ARG)
                        .where().eq("ibillid", JZWhere.ARG)
                        .eq("cbooksid", JZWhere.ARG)
                        .and(2)
                        .build();
        JZFastUpdate<AutoConfig, String> qdaoUpdateAc = (JZFastUpdate<AutoConfig, String>)
                getTmpTable(AutoConfig.class, TMP_AUTO_ACCOUNT).newFastUpdate()
                        .updateColumnValue("ibillid", JZWhere.ARG)
                        .where().eq("ibillid", JZWhere.ARG)
                        .eq("cbooksid", JZWhere.ARG)
                        .and(2)
                        .build();
        JZFastUpdate<ExpenseCharge, String> qdaoUpdateEc = (JZFastUpdate<ExpenseCharge, String>)
                getTmpTable(ExpenseCharge.class, TMP_EXPENSE_CHARGE).newFastUpdate()
                        .updateColumnValue("ibillid", JZWhere.ARG)
                        .where().eq("ibillid", JZWhere.ARG)
                        .build();
        CloseableIterator<UserBillType> iterator = tmpDao.queryBuilder().iterator();
        String oldBillId;
        String newBillId;
        UserBillType ubt;
        while (iterator.hasNext()) {
            ubt = iterator.next();
            String booksId = ubt.getBooksId();
            UserBillType newUbt = (UserBillType) qdaoQuery.bindArgs(booksId,
                    ubt.getName(),
                    ubt.getBillId(),
                    String.valueOf(ubt.getType())).queryForFirst();
            // If the live books already has a type with this bill id, newBillId equals oldBillId
            // and the updates change nothing.
            oldBillId = ubt.getBillId();
            if (newUbt == null) {
                newBillId = UUID.randomUUID().toString();
            } else {
                newBillId = newUbt.getBillId();
            }
            qdaoUpdateUbt.bindArgs(newBillId, oldBillId, booksId).update();
            qdaoUpdateUc.bindArgs(newBillId, oldBillId, booksId).update();
            qdaoUpdateAc.bindArgs(newBillId, oldBillId, booksId).update();

            // expense charges are only remapped for bill types of the expense books
            if (booksId.endsWith("expense")) {
                qdaoUpdateEc.bindArgs(newBillId, oldBillId).update();
            }
            if (newUbt == null) {
                ubt._setId(++maxId);
                ubt.setBillId(newBillId);
                ubt.setUserId(userId);
                ubt.setVersion(version);
                ubt.setOrder(maxOrder);
                ubt.setOperationType(1);
                result += type.create(ubt);
            }
        }
        iterator.closeQuietly();
        return result;
    }

    /**
     * Matches temp fund accounts to the target user's non-deleted accounts with the same parent
     * and name, with an extra test for credit accounts. The resulting id is written into the fund
     * columns of the temp tables. Unmatched accounts are inserted under the target user and
     * version; for matched ones, tmp_credit rows with the source fund id are deleted.
     */
    private int mergeFundAccounts(final DBHelper dbh, String userId, long version) throws SQLException {
        TmpTableQueryDao tmpDao = getTmpTable(FundAccount.class, TMP_FUND_INFO);
        long count = tmpDao.queryRawValue("select count(1) from tmp_fund_info");
        if (count == 0) {
            return 0;
        }
        int result = 0;
        Dao<FundAccount, String> fundDao = dbh.getFundAccountDao();
        JZDao qdao = (JZDao) fundDao;
        JZFastQuery<FundAccount, String> qdaoQuery = (JZFastQuery<FundAccount, String>) qdao
                .fastQuery()
                .selectColumns("cfundid")
                .where().eq("cuserid", userId)
                .eq("cparent", JZWhere.ARG)
                .eq("cacctname", JZWhere.ARG)
                .ne("operatortype", 2)
                .and(4)
                .build();

        JZFastUpdate<FundAccount, String> qdaoUpdateFund = (JZFastUpdate<FundAccount, String>)
                getTmpTable(FundAccount.class, TMP_FUND_INFO).newFastUpdate()
                        .updateColumnValue("cfundid", JZWhere.ARG)
                        .where().eq("cfundid", JZWhere.ARG)
                        .build();
        JZFastUpdate<UserCharge, String> qdaoUpdateUc = (JZFastUpdate<UserCharge, String>)
                getTmpTable(UserCharge.class, TMP_USER_CHARGE).newFastUpdate()
                        .updateColumnValue("ifunsid", JZWhere.ARG)
                        .where().eq("ifunsid", JZWhere.ARG)
                        .build();
        JZFastUpdate<AutoConfig, String> qdaoUpdateAc = (JZFastUpdate<AutoConfig, String>)
                getTmpTable(AutoConfig.class, TMP_AUTO_ACCOUNT).newFastUpdate()
                        .updateColumnValue("ifunsid", JZWhere.ARG)
                        .where().eq("ifunsid", JZWhere.ARG)
                        .build();
        JZFastUpdate<CreditExtra, String> qdaoUpdateCredit = (JZFastUpdate<CreditExtra, String>)
                getTmpTable(CreditExtra.class, TMP_CREDIT).newFastUpdate()
                        .updateColumnValue("cfundid", JZWhere.ARG)
                        .where().eq("cfundid", JZWhere.ARG)
                        .build();
        JZFastUpdate<CreditRepayment, String> qdaoUpdateCreditRe = (JZFastUpdate<CreditRepayment, String>)
                getTmpTable(CreditRepayment.class, TMP_CREDIT_REPAYMENT).newFastUpdate()
                        .updateColumnValue("ccardid", JZWhere.ARG)
                        .where().eq("ccardid", JZWhere.ARG)
                        .build();

        TmpTableQueryDao daoTmp = getTmpTable(LoanOwed.class, TMP_LOAN);
        JZFastUpdate<LoanOwed, String> qdaoUpdateLoanTarget = (JZFastUpdate<LoanOwed, String>)
                daoTmp.newFastUpdate()
                        .updateColumnValue("ctargetfundid", JZWhere.ARG)
                        .where().eq("ctargetfundid", JZWhere.ARG)
                        .build();
        JZFastUpdate<LoanOwed, String> qdaoUpdateLoanETarget = (JZFastUpdate<LoanOwed, String>)
                daoTmp.newFastUpdate()
                        .updateColumnValue("cetarget", JZWhere.ARG)
                        .where().eq("cetarget", JZWhere.ARG)
                        .build();
        JZFastUpdate<LoanOwed, String> qdaoUpdateLoanTheFund = (JZFastUpdate<LoanOwed, String>)
                daoTmp.newFastUpdate()
                        .updateColumnValue("cthefundid", JZWhere.ARG)
                        .where().eq("cthefundid", JZWhere.ARG)
                        .build();

        daoTmp = getTmpTable(FixedFinanceProduct.class, TMP_FIXED_FINANCE_PRODUCT);
        JZFastUpdate<FixedFinanceProduct, String> qdaoUpdateFFPThisFund = (JZFastUpdate<FixedFinanceProduct, String>)
                daoTmp.newFastUpdate()
                        .updateColumnValue("cthisfundid", JZWhere.ARG)
                        .where().eq("cthisfundid", JZWhere.ARG)
                        .build();
        JZFastUpdate<FixedFinanceProduct, String> qdaoUpdateFFPETarget = (JZFastUpdate<FixedFinanceProduct, String>)
                daoTmp.newFastUpdate()
                        .updateColumnValue("cetargetfundid", JZWhere.ARG)
                        .where().eq("cetargetfundid", JZWhere.ARG)
                        .build();
        JZFastUpdate<FixedFinanceProduct, String> qdaoUpdateFFPETarget2 = (JZFastUpdate<FixedFinanceProduct, String>)
                daoTmp.newFastUpdate()
                        .updateColumnValue("cetargetfundid", JZWhere.ARG)
                        .where().eq("cetargetfundid", JZWhere.ARG)
                        .build();

        daoTmp = getTmpTable(ExpenseCharge.class, TMP_EXPENSE_CHARGE);
        JZFastUpdate<ExpenseCharge, String> qdaoUpdateEcPayFund = (JZFastUpdate<ExpenseCharge, String>)
                daoTmp.newFastUpdate()
                        .updateColumnValue("ifundid", JZWhere.ARG)
                        .where().eq("ifundid", JZWhere.ARG)
                        .build();
        JZFastUpdate<ExpenseCharge, String> qdaoUpdateEcSettleFund = (JZFastUpdate<ExpenseCharge, String>)
                daoTmp.newFastUpdate()
                        .updateColumnValue("settlefundid", JZWhere.ARG)
                        .where().eq("settlefundid", JZWhere.ARG)
                        .build();

        // Two credit lookups compare the temp card with the live one: the first reads tmp_credit,
        // and the second reads the live credit table without a user filter.
        JZFastQuery<CreditExtra, String> qdaoQueryCredit = (JZFastQuery<CreditExtra, String>)
                getTmpTable(CreditExtra.class, TMP_CREDIT)
                        .newFastQuery().where().eq("cfundid", JZWhere.ARG).build();
        JZFastQuery<CreditExtra, String> qdaoQueryCredit1 = (JZFastQuery<CreditExtra, String>)
                ((JZDao) dbh.getCreditExtraDao()).fastQuery()
                        .where()
                        .eq("cfundid", JZWhere.ARG)
                        .build();
        CloseableIterator<FundAccount> iterator = tmpDao
                .queryBuilder().iterator();
        String oldFundId;
        String newFundId;
        while (iterator.hasNext()) {
            FundAccount fund = iterator.next();
            // Temp DAOs do not refresh foreign objects, so getParent() holds only the parent id,
            // which is all this lookup needs.
            FundAccount newFund = (FundAccount) qdaoQuery.bindArgs(fund.getParent().getFundId(), fund.getAccountName()).queryForFirst();
            String parentId = fund.getParent().getFundId();
            // For a credit-type parent, a name match is accepted only when both the temp and the
            // live credit details exist and agree on quota, bill date and payment due date.
            // Otherwise newFund is cleared and the account is treated as new.
            if (newFund != null && FundAccount.isCreditTypeAccount(parentId)) {
                CreditExtra creditExtra = (CreditExtra) qdaoQueryCredit.bindArgs(fund.getFundId()).queryForFirst();
                CreditExtra craditTo = (CreditExtra) qdaoQueryCredit1.bindArgs(newFund.getFundId()).queryForFirst();
                if (creditExtra != null && craditTo != null
                        && creditExtra.getQuota() == craditTo.getQuota()
                        && creditExtra.getBillDate() == craditTo.getBillDate()
                        && creditExtra.getPaymentDueDate() == craditTo.getPaymentDueDate()) {
                    //相同的信用卡，归并
                } else {
                    //非相同的信用卡，作为新的信用卡
                    newFund = null;
                }
            }
            oldFundId = fund.getFundId();
            if (newFund == null) {
                newFundId = UUID.randomUUID().toString();
            } else {
                newFundId = newFund.getFundId();
            }
            // The same old-to-new pair is written to the fund columns of the temp charges, auto
            // configs, credits, repayments, loans (three columns), products and expense charges
            // (pay and settle funds).
            qdaoUpdateFund.bindArgs(newFundId, oldFundId).update();
            qdaoUpdateUc.bindArgs(newFundId, oldFundId).update();
            qdaoUpdateAc.bindArgs(newFundId, oldFundId).update();
            qdaoUpdateCredit.bindArgs(newFundId, oldFundId).update();
            qdaoUpdateCreditRe.bindArgs(newFundId, oldFundId).update();
            qdaoUpdateLoanTarget.bindArgs(newFundId, oldFundId).update();
            qdaoUpdateLoanETarget.bindArgs(newFundId, oldFundId).update();
            qdaoUpdateLoanTheFund.bindArgs(newFundId, oldFundId).update();
            qdaoUpdateFFPThisFund.bindArgs(newFundId, oldFundId).update();
            qdaoUpdateFFPETarget.bindArgs(newFundId, oldFundId).update();
            qdaoUpdateFFPETarget2.bindArgs(newFundId, oldFundId).update();
            qdaoUpdateEcPayFund.bindArgs(newFundId, oldFundId).update();
            qdaoUpdateEcSettleFund.bindArgs(newFundId, oldFundId).update();
            if (newFund == null) {
                fund.setFundId(newFundId);
                fund.setUserId(userId);
                fund.setVersion(version);
                result += fundDao.create(fund);
            } else {
                //添加/修改到已存在的账户，要删除为未保存的信用卡账户信息
                DeleteBuilder deleteBuilder = getTmpTable(CreditExtra.class, TMP_CREDIT).deleteBuilder();
                deleteBuilder
                        .where().eq("cfundid", fund.getFundId());
                deleteBuilder.delete();
            }
        }
        iterator.closeQuietly();
        return result;
    }

    /**
     * Copies a temp credit row only when the target user has no non-deleted credit row for the
     * same fund id. Fund ids were already rewritten by mergeFundAccounts, so a merged card keeps
     * its existing details. Inserted rows get the target user, the version and operation type 0.
     */
    private int mergeCreditExtras(final DBHelper dbh, String userId, long version) throws SQLException {
        TmpTableQueryDao tmpDao = getTmpTable(CreditExtra.class, TMP_CREDIT);
        long count = tmpDao.queryRawValue("select count(1) from tmp_credit");
        if (count == 0) {
            return 0;
        }
        int result = 0;
        Dao<CreditExtra, Long> daoTarget = dbh.getCreditExtraDao();
        JZDao jzDao = (JZDao) daoTarget;
        JZFastQuery qdaoQueryCredit = (JZFastQuery) jzDao
                .fastQuery()
                .selectColumns("_id")
                .where()
                .eq("cuserid", userId)
                .eq("cfundid", JZWhere.ARG)
                .ne("operatortype", 2)
                .and(3).build();
        CloseableIterator<CreditExtra> iterator = tmpDao
                .queryBuilder().iterator();
        while (iterator.hasNext()) {
            CreditExtra credit = iterator.next();
            CreditExtra target = (CreditExtra) qdaoQueryCredit
                    .bindArgs(credit.getFundAccount().getFundId())
                    .queryForFirst();
            if (target == null) {
                credit.setUserId(userId);
                credit.setVersion(version);
                credit.setOperationType(0);
                result += daoTarget.create(credit);
            }
        }
        iterator.closeQuietly();
        return result;
    }

    /**
     * Matches temp repayments to live ones by card id and repayment month. An unmatched repayment
     * gets a new id, carried into its type-3 charges, and is inserted. A matched one is removed
     * from the temp tables together with its type-3 charges, so those charges are never merged.
     */
    private int mergeCreditRepayments(final DBHelper dbh, String userId, long version) throws SQLException {
        TmpTableQueryDao tmpDao = getTmpTable(CreditRepayment.class, TMP_CREDIT_REPAYMENT);
        long count = tmpDao.queryRawValue("select count(1) from tmp_credit_repayment");
        if (count == 0) {
            return 0;
        }
        int result = 0;
        Dao<CreditRepayment, String> crDao = dbh.getCreditRepaymentDao();
        JZDao jzDao = (JZDao) crDao;
        JZFastQuery qdaoQueryCR = (JZFastQuery) jzDao
                .fastQuery().selectColumns("crepaymentid")
                .where()
                .eq("ccardid", JZWhere.ARG)
                .eq("crepaymentmonth", JZWhere.ARG)
                .ne("operatortype", 2)
                .and(3).build();

        // Type-3 charges hold the repayment id in cid. Only those charges are renamed or deleted
        // along with a repayment.
        JZFastUpdate qdaoUpdateUc = (JZFastUpdate)
                getTmpTable(UserCharge.class, TMP_USER_CHARGE).newFastUpdate()
                        .updateColumnValue("cid", JZWhere.ARG)
                        .where()
                        .eq("cid", JZWhere.ARG)
                        .eq("ichargetype", 3)
                        .and(2)
                        .build();
        JZFastDelete qdaoDeleteCR = (JZFastDelete)
                getTmpTable(CreditRepayment.class, TMP_CREDIT_REPAYMENT).newFastDelete()
                        .where().eq("crepaymentid", JZWhere.ARG)
                        .build();
        JZFastDelete qdaoDeleteUc = (JZFastDelete)
                getTmpTable(UserCharge.class, TMP_USER_CHARGE).newFastDelete()
                        .where().eq("cid", JZWhere.ARG)
                        .eq("ichargetype", 3)
                        .and(2)
                        .build();
        CloseableIterator<CreditRepayment> iterator = tmpDao
                .queryBuilder().iterator();
        DateFormat dateFormat = DateUtils.getMonthFormat();
        CreditRepayment cr;
        List<CreditRepayment> repaymentList = new ArrayList<CreditRepayment>();
        while (iterator.hasNext()) {
            cr = iterator.next();
            // Months are compared as strings produced by DateUtils.getMonthFormat. The card id was
            // already rewritten by mergeFundAccounts.
            String ym = dateFormat.format(cr.getRepaymentMonth());
            CreditRepayment target =
                    (CreditRepayment) qdaoQueryCR.bindArgs(cr.getCardId(),
                            ym)
                            .queryForFirst();
            if (target == null) {
                String oldId = cr.getRepaymentId();
                String newId = UUID.randomUUID().toString();
                qdaoUpdateUc.bindArgs(newId, oldId).update();
                cr.setRepaymentId(newId);
                cr.setUserId(userId);
                cr.setVersion(version);
                repaymentList.add(cr);
            } else {
                qdaoDeleteCR.bindArgs(cr.getRepaymentId()).delete();
                qdaoDeleteUc.bindArgs(cr.getRepaymentId()).delete();
            }
        }
        iterator.closeQuietly();
        // The queued repayments are inserted only after the iterator over tmp_credit_repayment is
        // closed.
        if (repaymentList.size() > 0) {
            for (CreditRepayment repayment : repaymentList) {
                result += crDao.create(repayment);
            }
        }
        return result;
    }

    /**
     * Matches temp products by name, money, start day, rate and rate type for the target user. An
     * unmatched product gets a new id, which is also swapped into the prefix of its type-7
     * charges, and it is inserted. A matched product's type-7 temp charges are deleted instead.
     * Afterwards, hidden funds used by products are shown again.
     */
    private int mergeFixedFinanceProducts(final DBHelper dbh, String userId, long version) throws SQLException {
        TmpTableQueryDao tmpDao = getTmpTable(FixedFinanceProduct.class, TMP_FIXED_FINANCE_PRODUCT);
        long count = tmpDao.queryRawValue("select count(1) from tmp_fixed_finance_product");
        if (count == 0) {
            return 0;
        }
        int result = 0;
        Dao<FixedFinanceProduct, String> ffpDao = dbh.getFixedFinanceProductDao();
        JZDao qdao = (JZDao) ffpDao;
        JZFastQuery<FixedFinanceProduct, String> qdaoQueryFFP = (JZFastQuery<FixedFinanceProduct, String>) qdao
                .fastQuery()
                .selectColumns("cproductid")
                .where()
                .eq("cuserid", userId)
                .eq("cproductname", JZWhere.ARG)
                .eq("imoney", JZWhere.ARG)
                .eq("cstartdate", JZWhere.ARG)
                .eq("irate", JZWhere.ARG)
                .eq("iratetype", JZWhere.ARG)
                .ne("operatortype", 2)
                .and(7)
                .build();
        JZFastUpdate<FixedFinanceProduct, String> qdaoUpdateFFP = (JZFastUpdate<FixedFinanceProduct, String>)
                getTmpTable(FixedFinanceProduct.class, TMP_FIXED_FINANCE_PRODUCT).newFastUpdate()
                        .updateColumnValue("cproductid", JZWhere.ARG)
                        .where().eq("cproductid", JZWhere.ARG)
                        .build();
        // A single update replaces the product id inside both cid and ichargeid of type-7 charges
        // whose cid starts with it. The bind order is old and new for cid, old and new for
        // ichargeid, then the like pattern old%. For example, product P renamed to N turns a cid
        // of P plus a suffix into N with the same suffix.
        JZFastUpdate qdaoUpdateUc = getTmpTable(UserCharge.class, TMP_USER_CHARGE).newFastUpdate();
        String replaceSql = String.format("replace(%s, ?, ?)", "cid");
        qdaoUpdateUc.updateColumnExpression("cid", replaceSql, 2);
        replaceSql = String.format("replace(%s, ?, ?)", "ichargeid");
        qdaoUpdateUc.updateColumnExpression("ichargeid", replaceSql, 2)
                .where()
                .like("cid", JZWhere.ARG)
                .eq("ichargetype", 7)
                .and(2);

        JZFastDelete qdaoDeleteUc = (JZFastDelete)
                getTmpTable(UserCharge.class, TMP_USER_CHARGE).newFastDelete()
                        .where()
                        .like("cid", JZWhere.ARG)
                        .eq("ichargetype", 7)
                        .and(2)
                        .build();
        CloseableIterator<FixedFinanceProduct> iterator = tmpDao
                .queryBuilder().iterator();
        DateFormat dateFormat = DateUtils.getDayFormat();
        FixedFinanceProduct ffp;
        while (iterator.hasNext()) {
            ffp = iterator.next();
            FixedFinanceProduct target = (FixedFinanceProduct) qdaoQueryFFP.bindArgs(ffp.getName(),
                    String.valueOf(ffp.getMoney()),
                    dateFormat.format(ffp.getStartDate()),
                    String.valueOf(ffp.getRate()),
                    String.valueOf(ffp.getRateType()))
                    .queryForFirst();
            String oldId = ffp.getProductId();
            String newId;
            if (target == null) {
                newId = UUID.randomUUID().toString();
            } else {
                newId = target.getProductId();
            }
            qdaoUpdateFFP.bindArgs(newId, oldId).update();
            if (target == null) {
                qdaoUpdateUc.bindArgs(oldId, newId, oldId, newId, oldId + "%").update();
                ffp.setProductId(newId);
                ffp.setUserId(userId);
                ffp.setVersion(version);
                result += ffpDao.create(ffp);
            } else {
                // The type-7 charges of a matched product are dropped from the temp table, so
                // mergeUserCharges never sees them.
                qdaoDeleteUc.bindArgs(oldId + "%").delete();
            }
        }
        iterator.closeQuietly();

        // Any hidden fund account that is the own fund of a non-deleted product is shown again,
        // stamped with the current time, this version and operatortype 1. The query covers every
        // product in the table, not only the target user's.
        String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date());
        String sql = "UPDATE bk_fund_info SET idisplay = 1, cwritedate=?, iversion=?, operatortype=?"
                + " WHERE cfundid IN"
                + " (SELECT ffp.cthisfundid"
                + " FROM bk_fixed_finance_product ffp"
                + " INNER JOIN bk_fund_info fi ON ffp.cthisfundid = fi.cfundid"
                + " WHERE ffp.operatortype != 2 AND fi.idisplay = 0);";
        dbh.getFundAccountDao().executeRaw(sql, dateTime, String.valueOf(version),
                "1");
        return result;
    }

    /**
     * Matches temp projects by name for the target user. The project id is rewritten in
     * tmp_expense_project, in the cid of type-9 charges, and in the projectid of temp expense
     * charges, which mergeExpenseCharges reads next. countOf stands in for the raw count query;
     * either one only decides whether the table is empty.
     */
    private int mergeExpenseProjects(final DBHelper dbh, String userId, long version) throws SQLException {
        TmpTableQueryDao tmpDao = getTmpTable(ExpenseProject.class, TMP_EXPENSE_PROJECT);
        long count = tmpDao.countOf();
        if (count == 0) {
            return 0;
        }
        int result = 0;
        Dao<ExpenseProject, String> epDao = dbh.getExpenseProjectDao();
        JZDao jzDao = (JZDao) epDao;
        JZFastQuery<ExpenseProject, String> qdaoQueryEP = (JZFastQuery<ExpenseProject, String>) jzDao
                .fastQuery().selectColumns("epid")
                .where()
                .eq("cuserid", userId)
                .eq("projectname", JZWhere.ARG)
                .ne("operatortype", 2)
                .and(3)
                .build();
        JZFastUpdate<ExpenseProject, String> qdaoUpdateEP =
                (JZFastUpdate<ExpenseProject, String>) getTmpTable(ExpenseProject.class, TMP_EXPENSE_PROJECT)
                        .newFastUpdate()
                        .updateColumnValue("epid", JZWhere.ARG)
                        .where().eq("epid", JZWhere.ARG)
                        .build();
        JZFastUpdate<UserCharge, String> qdaoUpdateUc =
                (JZFastUpdate<UserCharge, String>) getTmpTable(UserCharge.class, TMP_USER_CHARGE)
                        .newFastUpdate().updateColumnValue("cid", JZWhere.ARG)
                        .where().eq("cid", JZWhere.ARG)
                        .eq("ichargetype", 9)
                        .and(2)
                        .build();

        JZFastUpdate<ExpenseCharge, String> qdaoUpdateEc =
                (JZFastUpdate<ExpenseCharge, String>) getTmpTable(ExpenseCharge.class, TMP_EXPENSE_CHARGE)
                        .newFastUpdate().updateColumnValue("projectid", JZWhere.ARG)
                        .where().eq("projectid", JZWhere.ARG)
                        .build();
        CloseableIterator<ExpenseProject> iterator = tmpDao
                .queryBuilder().iterator();
        ExpenseProject ep;
        while (iterator.hasNext()) {
            ep = iterator.next();
            String pName = ep.getpName();
            ExpenseProject target = (ExpenseProject) qdaoQueryEP.bindArgs(pName).queryForFirst();
            String oldId = ep.getPid();
            String newId;
            if (target == null) {
                newId = UUID.randomUUID().toString();
            } else {
                newId = target.getPid();
            }
            qdaoUpdateEP.bindArgs(newId, oldId).update();
            qdaoUpdateUc.bindArgs(newId, oldId).update();
            qdaoUpdateEc.bindArgs(newId, oldId).update();
            if (target == null) {
                ep.setPid(newId);
                ep.setUserId(userId);
                ep.setVersion(version);
                result += epDao.create(ep);
            }
        }
        iterator.closeQuietly();
        return result;
    }

    /**
     * A JZDao bound to a temp table name instead of the entity's own table, so the entity classes
     * read and write the tmp_* copies. The fast query, update and delete builders used by the
     * merges are created here, and each checks first that the DAO is initialized.
     */
    public static class TmpTableQueryDao<T, ID> extends JZDao<T, ID> {
        TmpTableQueryDao(ConnectionSource connectionSource, Class<T> dataClass, String tableName) throws SQLException {
            super(connectionSource, tmpTableConfig(connectionSource, dataClass, tableName));
        }

        /**
         * The entity's columns on the temp table; foreign fields are never auto-refreshed here, so
         * rows read from a temp table keep only the foreign ids.
         */
        private static <T> DatabaseTableConfig<T> tmpTableConfig(ConnectionSource connectionSource, Class<T> dataClass, String tableName) throws SQLException {
            List<DatabaseFieldConfig> fields = new ArrayList<>();
            // Walks the class and its superclasses so that inherited columns are included.
            // fromField returns null for fields that are not database fields, and those are
            // skipped.
            for (Class<?> c = dataClass; c != null; c = c.getSuperclass()) {
                for (java.lang.reflect.Field field : c.getDeclaredFields()) {
                    DatabaseFieldConfig fieldConfig = DatabaseFieldConfig.fromField(connectionSource.getDatabaseType(), tableName, field);
                    if (fieldConfig != null) {
                        fieldConfig.setForeignAutoRefresh(false);
                        fields.add(fieldConfig);
                    }
                }
            }
            return new DatabaseTableConfig<>(dataClass, tableName, fields);
        }

        @Override
        public void initialize() throws SQLException {
            super.initialize();
            // Replaces the statement executor set up by the base class with a JZStatementExecutor
            // for this temp table.
            this.statementExecutor = new JZStatementExecutor(this.databaseType, this.tableInfo, this);
        }

        public JZFastQuery<T, ID> newFastQuery() {
            checkForInitialized();
            return new JZFastQuery<T, ID>(databaseType, tableInfo, this);
        }

        public JZFastUpdate<T, ID> newFastUpdate() {
            checkForInitialized();
            return new JZFastUpdate<T, ID>(databaseType, tableInfo, this);
        }

        public JZFastDelete<T, ID> newFastDelete() {
            checkForInitialized();
            return new JZFastDelete<T, ID>(databaseType, tableInfo, this);
        }
    }

    /**
     * Returns the cached DAO for tableName if there is one, otherwise builds one on the shared
     * connection source and caches it. With a null cache, a new DAO is built on every call. The
     * cache is keyed by name only, so a name must always be used with the same entity class; the
     * result is an unchecked cast to D.
     */
    public static <D extends TmpTableQueryDao<T, ?>, T> D getOrCreateTmpTable(Context context,
                                                                              Map<String, TmpTableQueryDao> cache, Class<T> dataClass, String tableName) throws SQLException {
        TmpTableQueryDao dao = null;
        if (cache != null) {
            dao = cache.get(tableName);
            if (dao != null) {
                return (D) dao;
            }
        }
        ConnectionSource cs = DBHelper.getInstance(context).getConnectionSource();
        dao = new TmpTableQueryDao<>(cs, dataClass, tableName);
        if (cache != null) {
            cache.put(tableName, dao);
        }
        return (D) dao;
    }

    /**
     * Runs after every other merge that rewrites ids inside tmp_user_charge, so the books, bill,
     * fund and source-record ids already match the target account. Each temp charge is matched to
     * a live charge of the target user by one of three rules. The part of its id before the last
     * underscore is then treated as a shared prefix, and charges with the same prefix are given
     * the same new prefix. Only unmatched charges whose id changed are inserted.
     */
    private int mergeUserCharges(final DBHelper dbh, String userId, long version) throws SQLException {
        TmpTableQueryDao tmpDao = getTmpTable(UserCharge.class, TMP_USER_CHARGE);
        long count = tmpDao.queryRawValue("select count(1) from tmp_user_charge");
        if (count == 0) {
            return 0;
        }
        int result = 0;
        Dao<UserCharge, String> ucDao = dbh.getUserChargeDao();
        JZDao jzDao = (JZDao) ucDao;
        JZFastQuery<UserCharge, String> qdaoQueryUc1 = (JZFastQuery<UserCharge, String>) jzDao
                .fastQuery().selectColumns("ichargeid")
                .where()
                .eq("cbilldate", JZWhere.ARG)
                .eq("ichargetype", 1)
                .eq("cid", JZWhere.ARG)
                .eq("cuserid", userId)
                .ne("operatortype", 2)
                .and(5)
                .build();
        JZFastQuery<UserCharge, String> qdaoQueryUc2 = (JZFastQuery<UserCharge, String>) jzDao
                .fastQuery().selectColumns("ichargeid")
                .where()
                .eq("cuserid", userId)
                .eq("ichargetype", 0)
                .eq("cbilldate", JZWhere.ARG)
                .eq("imoney", JZWhere.ARG)
                .eq("ifunsid", JZWhere.ARG)
                .eq("ibillid", JZWhere.ARG)
                .eq("cbooksid", JZWhere.ARG)
                .and(7)
                .build();
        // Used for the fallback lookup. Only ichargeid is selected, so a matched target carries
        // just its charge id.
        QueryBuilder qbUc3 = jzDao.queryBuilder().selectColumns("ichargeid");

        JZFastUpdate<UserCharge, String> qdaoUpdateUc = (JZFastUpdate<UserCharge, String>)
                getTmpTable(UserCharge.class, TMP_USER_CHARGE).newFastUpdate()
                        .updateColumnValue("ichargeid", JZWhere.ARG)
                        .where().eq("ichargeid", JZWhere.ARG)
                        .build();
        TmpTableQueryDao daoTmp = getTmpTable(MemberCharge.class, TMP_MEMBER_CHARGE);
        JZFastUpdate<MemberCharge, String> qdaoUpdateMC = (JZFastUpdate<MemberCharge, String>)
                daoTmp.newFastUpdate()
                        .updateColumnValue("ichargeid", JZWhere.ARG)
                        .where().eq("ichargeid", JZWhere.ARG)
                        .build();
        JZFastDelete<MemberCharge, String> qdaoDeleteMC = (JZFastDelete<MemberCharge, String>)
                daoTmp.newFastDelete()
                        .where()
                        .eq("ichargeid", JZWhere.ARG)
                        .build();

        // Adding 0 makes SQLite compare bill ids as numbers, so 9 sorts before 10.
        CloseableIterator<UserCharge> iterator = tmpDao
                .queryBuilder()
                .orderByRaw("ibillid + 0 asc")
                .iterator();
        UserCharge uc;
        UserCharge target;
        DateFormat dateFormat = DateUtils.getDayFormat();
        String billDate;
        int billType;
        //用来存储原来的chargeid prefix及对应的新id prefix
        Map<String, String> cidMap = new HashMap<String, String>();
        //用来存储需要删除(批量)的被替换过的原firstChargeid prefix
        Set<String> cidSet = new HashSet<String>();
        while (iterator.hasNext()) {
            uc = iterator.next();
            billDate = dateFormat.format(uc.getDate());
            billType = uc.getType();
            // Type 0 charges match on bill day, money, fund, bill and books. Type 1 charges with a
            // cid match on bill day and cid, the config id rewritten by mergeAutoConfigs. Every
            // other charge uses the query built below.
            if (billType == 0) {
                target = (UserCharge) qdaoQueryUc2.bindArgs(billDate
                        , String.valueOf(uc.getMoney())
                        , uc.getFundAccount().getFundId()
                        , uc.getBillId()
                        , uc.getBooksId()).queryForFirst();
            } else if (uc.getType() == 1 && !TextUtils.isEmpty(uc.getTypeId())) {
                target = (UserCharge) qdaoQueryUc1.bindArgs(billDate,
                        uc.getTypeId()).queryForFirst();
            } else {
                // QueryBuilder.where() starts a new Where on each call, so clauses from an earlier
                // row do not carry over. Four clauses are always present and nA counts the
                // optional ones: a charge with fund, bill id and cid but books id "0" gives
                // and(7).
                Where where = qbUc3.where();
                where
                        .eq("cuserid", userId)
                        .eq("cbilldate", uc.getDate())
                        .eq("imoney", uc.getMoney())
                        .eq("ichargetype", uc.getType());
                //添加其他约束条件
                int nA = 4;
                if (uc.getFundAccount() != null) {
                    where.eq("ifunsid", uc.getFundAccount());
                    nA++;
                }

                if (uc.getBillId() != null) {
                    where.eq("ibillid", uc.getBillId());
                    nA++;
                }
                if (uc.getTypeId() != null) {
                    where.eq("cid", uc.getTypeId());
                    nA++;
                }
                if (!TextUtils.isEmpty(uc.getBooksId())
                        && !"0".equals(uc.getBooksId())) {
                    where.eq("cbooksid", uc.getBooksId());
                    nA++;
                }
                where.and(nA);
                target = (UserCharge) qbUc3.queryForFirst();
            }
            String oldId = uc.getChargeId();
            String newId;
            String oldShortId = null;
            String shortId;
            String tempShortId = null;
            // Because a bill-19 charge keeps its id, oldId equals newId. Such a row never takes
            // the insert branch below and goes to the deletion branch instead.
            if ("19".equals(uc.getBillId())) {
                // charges of bill 19 keep their original id
                newId = oldId;
            } else {
                // For example, oldId A_2 gives shortId A and suffix _2. With no match and no
                // earlier mapping, A maps to a new UUID U and the charge becomes U_2; a later A_3
                // then becomes U_3 through cidMap. An id without an underscore uses itself as
                // shortId and is replaced whole.
                int dashIndex = oldId.lastIndexOf('_');
                shortId = (dashIndex != -1) ? oldId.substring(0, dashIndex) : oldId;
                oldShortId = (dashIndex != -1) ? shortId : null;
                //若已包含被替换的，则直接忽略
                if (oldShortId != null && cidSet.contains(shortId)) {
                    // A prefix in cidSet belonged to a charge that matched or kept its id. Later
                    // rows with that prefix are neither renamed nor inserted.
                    continue;
                }
                if (cidMap.containsKey(shortId)) {
                    tempShortId = cidMap.get(shortId);
                    newId = (dashIndex != -1) ? tempShortId + oldId.substring(dashIndex) : tempShortId;
                } else {
                    if (target == null) {
                        tempShortId = UUID.randomUUID().toString();
                        cidMap.put(shortId, tempShortId);
                    } else {
                        // A matched charge lends its own prefix to the new id. This row then goes
                        // into cidSet, so later rows sharing its original prefix are skipped.
                        int targetDashIndex = target.getChargeId().lastIndexOf('_');
                        tempShortId = (targetDashIndex != -1) ? target.getChargeId().substring(0, targetDashIndex) : target.getChargeId();
                    }
                    newId = (dashIndex != -1) ? tempShortId + oldId.substring(dashIndex) : tempShortId;
                }
            }
            // The temp charge and its temp member charges are renamed only when the id actually
            // changed.
            if (!TextUtils.equals(oldId, newId)) {
                qdaoUpdateUc.bindArgs(newId, oldId).update();
                qdaoUpdateMC.bindArgs(newId, oldId).update();
            }
            // Only an unmatched charge with a new id is inserted. Otherwise, temp member charges
            // still keyed by oldId are deleted, and the prefix of an underscored id is recorded in
            // cidSet.
            if (target == null && !TextUtils.equals(oldId, newId)) {
                uc.setUserId(userId);
                uc.setVersion(version);
                uc.setChargeId(newId);
                result += ucDao.create(uc);
            } else {
                qdaoDeleteMC.bindArgs(oldId).delete();
                if (oldShortId != null) {
                    cidSet.add(oldShortId);
                }
            }
        }
        iterator.closeQuietly();
        return result;
    }

    /**
     * Copies every remaining temp member charge without matching, stamping only the version.
     * Member and charge ids were already rewritten by mergeMembers and mergeUserCharges, which run
     * before it.
     */
    private int mergeMemberCharges(final DBHelper dbh, String userId, long version) throws SQLException {
        TmpTableQueryDao tmpDao = getTmpTable(MemberCharge.class, TMP_MEMBER_CHARGE);
        long count = tmpDao.queryRawValue("select count(1) from tmp_member_charge");
        if (count == 0) {
            return 0;
        }
        int result = 0;
        Dao<MemberCharge, Long> mcDao = dbh.getMemberChargeDao();
        CloseableIterator<MemberCharge> iterator = tmpDao
                .queryBuilder().iterator();
        MemberCharge mc;
        while (iterator.hasNext()) {
            mc = iterator.next();
            mc.setVersion(version);
            result += mcDao.create(mc);
        }
        iterator.closeQuietly();
        return result;
    }

    /**
     * Matches temp expense charges by bill id, money, pay fund and pay day for the target user.
     * The ecid is rewritten in the temp expense charges, in the cid of type-8 charges, and in the
     * pid of temp images, which mergeUserImages reads later. Unmatched charges are inserted with a
     * new UUID.
     */
    private int mergeExpenseCharges(final DBHelper dbh, String userId, long version) throws SQLException {
        TmpTableQueryDao tmpDao = getTmpTable(ExpenseCharge.class, TMP_EXPENSE_CHARGE);
        long count = tmpDao.countOf();
        if (count == 0) {
            return 0;
        }
        int result = 0;
        Dao<ExpenseCharge, String> ecDao = dbh.getExpenseChargeDao();
        JZDao jzDao = (JZDao) ecDao;
        JZFastQuery<ExpenseCharge, String> qdaoQueryEc = (JZFastQuery<ExpenseCharge, String>) jzDao
                .fastQuery().selectColumns("ecid")
                .where()
                .eq("cuserid", userId)
                .eq("ibillid", JZWhere.ARG)
                .eq("imoney", JZWhere.ARG)
                .eq("ifundid", JZWhere.ARG)
                .eq("paydate", JZWhere.ARG)
                .ne("operatortype", 2)
                .and(6).build();
        JZFastUpdate<ExpenseCharge, String> qdaoUpdateEc = (JZFastUpdate<ExpenseCharge, String>)
                getTmpTable(ExpenseCharge.class, TMP_EXPENSE_CHARGE).newFastUpdate()
                        .updateColumnValue("ecid", JZWhere.ARG)
                        .where().eq("ecid", JZWhere.ARG)
                        .build();
        JZFastUpdate<UserCharge, String> qdaoUpdateUc = (JZFastUpdate<UserCharge, String>)
                getTmpTable(UserCharge.class, TMP_USER_CHARGE).newFastUpdate()
                        .updateColumnValue("cid", JZWhere.ARG)
                        .where().eq("cid", JZWhere.ARG)
                        .eq("ichargetype", 8)
                        .and(2)
                        .build();
        JZFastUpdate<UserImages, String> qdaoUpdateUi = (JZFastUpdate<UserImages, String>)
                getTmpTable(UserImages.class, TMP_USER_IMAGES).newFastUpdate()
                        .updateColumnValue("pid", JZWhere.ARG)
                        .where().eq("pid", JZWhere.ARG)
                        .build();
        CloseableIterator<ExpenseCharge> iterator = tmpDao
                .queryBuilder().iterator();
        ExpenseCharge ec;
        DateFormat dateFormat = DateUtils.getDayFormat();
        while (iterator.hasNext()) {
            ec = iterator.next();
            ExpenseCharge target = (ExpenseCharge) qdaoQueryEc
                    .bindArgs(ec.getBillId(),
                            String.valueOf(ec.getMoney()),
                            ec.getPayFund().getFundId(),
                            dateFormat.format(ec.getPayDate()))
                    .queryForFirst();
            String oldId = ec.getId();
            String newId;
            if (target == null) {
                newId = UUID.randomUUID().toString();
            } else {
                newId = target.getId();
            }
            qdaoUpdateEc.bindArgs(newId, oldId).update();
            qdaoUpdateUc.bindArgs(newId, oldId).update();
            qdaoUpdateUi.bindArgs(newId, oldId).update();
            if (target == null) {
                ec.setId(newId);
                ec.setUserId(userId);
                ec.setVersion(version);
                result += ecDao.create(ec);
            }
        }
        iterator.closeQuietly();

        //触发更新账户状态
        String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date());
        // For example, for user u1 the fund u1-9 is shown again and undeleted once the user has
        // any non-deleted expense charge. Nothing changes if that fund is already visible and not
        // deleted.
        String sql = "update bk_fund_info set idisplay = 1, cwritedate=?, iversion=?, operatortype=?"
                + " where cfundid = ? and (idisplay = 0 or operatortype = 2)"
                + " and (select count(1) from bk_expense_charge where operatortype != 2 and cuserid = ?) > 0";
        dbh.getFundAccountDao().executeRaw(sql, dateTime, String.valueOf(version),
                "1",
                userId + "-9",
                userId);
        return result;
    }

    /**
     * Matches temp loans by type, lender or borrower, borrow day, interest flag, target fund and
     * end flag. The loan id is rewritten in tmp_loan, in the cid of type-2 charges, and in the pid
     * of type-2 temp images. Unmatched loans are inserted with a new UUID.
     */
    private int mergeLoans(final DBHelper dbh, String userId, long version) throws SQLException {
        TmpTableQueryDao tmpDao = getTmpTable(LoanOwed.class, TMP_LOAN);
        long count = tmpDao.queryRawValue("select count(1) from tmp_loan");
        if (count == 0) {
            return 0;
        }
        int result = 0;
        Dao<LoanOwed, String> loanDao = dbh.getLoanOwedDao();
        JZDao jzDao = (JZDao) loanDao;
        JZFastQuery<LoanOwed, String> qdaoQueryLoanOwed = (JZFastQuery<LoanOwed, String>) jzDao
                .fastQuery().selectColumns("loanid")
                .where()
                .eq("cuserid", userId)
                .eq("itype", JZWhere.ARG)
                .eq("lender", JZWhere.ARG)
                .eq("cborrowdate", JZWhere.ARG)
                .eq("interest", JZWhere.ARG)
                .eq("ctargetfundid", JZWhere.ARG)
                .eq("iend", JZWhere.ARG)
                .ne("operatortype", 2)
                .and(8).build();

        JZFastUpdate<LoanOwed, String> qdaoUpdateLoan = (JZFastUpdate<LoanOwed, String>)
                getTmpTable(LoanOwed.class, TMP_LOAN).newFastUpdate()
                        .updateColumnValue("loanid", JZWhere.ARG)
                        .where()
                        .eq("loanid", JZWhere.ARG)
                        .build();
        JZFastUpdate<UserCharge, String> qdaoUpdateUc =
                (JZFastUpdate<UserCharge, String>) getTmpTable(UserCharge.class, TMP_USER_CHARGE)
                        .newFastUpdate().updateColumnValue("cid", JZWhere.ARG)
                        .where().eq("cid", JZWhere.ARG)
                        .eq("ichargetype", 2)
                        .and(2).build();
        JZFastUpdate<UserImages, String> qdaoUpdateUi =
                (JZFastUpdate<UserImages, String>) getTmpTable(UserImages.class, TMP_USER_IMAGES)
                        .newFastUpdate().updateColumnValue("pid", JZWhere.ARG)
                        .where().eq("pid", JZWhere.ARG)
                        .eq("imgtype", 2)
                        .and(2).build();
        CloseableIterator<LoanOwed> iterator = tmpDao
                .queryBuilder().iterator();
        LoanOwed loanOwed;
        while (iterator.hasNext()) {
            loanOwed = iterator.next();
            LoanOwed target = (LoanOwed) qdaoQueryLoanOwed.bindArgs(String.valueOf(loanOwed.getType()),
                    loanOwed.getLenderOrBorrower(),
                    DateUtils.getDayFormat().format(loanOwed.getLoanOwedDate()),
                    String.valueOf(loanOwed.getIsInterest()),
                    loanOwed.getTargetFund().getFundId(),
                    String.valueOf(loanOwed.getIsEnd()))
                    .queryForFirst();
            String oldId = loanOwed.getLoanId();
            String newId;
            if (target == null) {
                newId = UUID.randomUUID().toString();
            } else {
                newId = target.getLoanId();
            }
            qdaoUpdateLoan.bindArgs(newId, oldId).update();
            qdaoUpdateUc.bindArgs(newId, oldId).update();
            qdaoUpdateUi.bindArgs(newId, oldId).update();
            if (target == null) {
                loanOwed.setLoanId(newId);
                loanOwed.setUserId(userId);
                loanOwed.setVersion(version);
                result += loanDao.create(loanOwed);
            }
        }
        iterator.closeQuietly();

        //触发更新账户状态
        String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date());
        // Hidden funds used as cthefundid by unfinished (iend 0), non-deleted loans are shown
        // again with the current time, this version and operatortype 1. As with products, this
        // covers every loan in the table.
        String sql = "UPDATE bk_fund_info SET idisplay = 1, cwritedate=?, iversion=?, operatortype=?"
                + " WHERE cfundid IN"
                + " (SELECT lo.cthefundid"
                + " FROM bk_loan lo"
                + " INNER JOIN bk_fund_info fi ON lo.cthefundid = fi.cfundid"
                + " WHERE lo.iend = 0 AND lo.operatortype != 2 AND fi.idisplay = 0);";
        dbh.getFundAccountDao().executeRaw(sql, dateTime, String.valueOf(version),
                "1");
        return result;
    }

    /**
     * Matches temp auto configs by books, bill id, money and type, with the config's cycle bound
     * to itype. The config id is rewritten in tmp_auto_account and in the cid of type-1 charges,
     * which mergeUserCharges then uses in its type-1 lookup.
     */
    private int mergeAutoConfigs(final DBHelper dbh, String userId, long version) throws SQLException {
        TmpTableQueryDao tmpDao = getTmpTable(AutoConfig.class, TMP_AUTO_ACCOUNT);
        long count = tmpDao.queryRawValue("select count(1) from tmp_auto_account");
        if (count == 0) {
            return 0;
        }
        int result = 0;
        Dao<AutoConfig, String> acDao = dbh.getAutoConfigDao();
        JZDao jzDao = (JZDao) acDao;
        JZFastQuery<AutoConfig, String> qdaoQueryAc = (JZFastQuery<AutoConfig, String>) jzDao
                .fastQuery().selectColumns("iconfigid")
                .where()
                .eq("cuserid", userId)
                .eq("cbooksid", JZWhere.ARG)
                .eq("ibillid", JZWhere.ARG)
                .eq("imoney", JZWhere.ARG)
                .eq("itype", JZWhere.ARG)
                .ne("operatortype", 2)
                .and(6).build();
        JZFastUpdate<AutoConfig, String> qdaoUpdateAc =
                (JZFastUpdate<AutoConfig, String>) getTmpTable(AutoConfig.class, TMP_AUTO_ACCOUNT)
                        .newFastUpdate().updateColumnValue("iconfigid", JZWhere.ARG)
                        .where().eq("iconfigid", JZWhere.ARG)
                        .build();
        JZFastUpdate<UserCharge, String> qdaoUpdateUc =
                (JZFastUpdate<UserCharge, String>) getTmpTable(UserCharge.class, TMP_USER_CHARGE)
                        .newFastUpdate().updateColumnValue("cid", JZWhere.ARG)
                        .where().eq("cid", JZWhere.ARG)
                        .eq("ichargetype", 1)
                        .and(2).build();
        CloseableIterator<AutoConfig> iterator = tmpDao
                .queryBuilder().iterator();
        AutoConfig ac;
        while (iterator.hasNext()) {
            ac = iterator.next();
            AutoConfig target = (AutoConfig) qdaoQueryAc.bindArgs(ac.getBooksId()
                    , ac.getbillId()
                    , String.valueOf(ac.getMoney())
                    , String.valueOf(ac.getCycle()))
                    .queryForFirst();
            String oldId = ac.getConfigId();
            String newId;
            if (target == null) {
                newId = UUID.randomUUID().toString();
            } else {
                newId = target.getConfigId();
            }
            qdaoUpdateAc.bindArgs(newId, oldId).update();
            qdaoUpdateUc.bindArgs(newId, oldId).update();
            if (target == null) {
                ac.setConfigId(newId);
                ac.setVersion(version);
                ac.setUserId(userId);
                // A new config dated now or earlier is moved to the start of tomorrow: the current
                // day after DateUtils.clearTime, plus one day. A future date is kept as it is.
                if (ac.getDate().getTime() <= (new Date()).getTime()) {
                    Calendar calendar = Calendar.getInstance();
                    DateUtils.clearTime(calendar);
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                    ac.setDate(calendar.getTime());
                }
                result += acDao.create(ac);
            }
        }
        iterator.closeQuietly();
        return result;
    }

    /**
     * Matches temp images by url, type and parent id for the target user; the parent ids were
     * already rewritten by mergeLoans and mergeExpenseCharges. Matched images are skipped, and
     * unmatched ones are inserted under a new id.
     */
    private int mergeUserImages(final DBHelper dbh, String userId, long version) throws SQLException {
        TmpTableQueryDao tmpDao = getTmpTable(UserImages.class, TMP_USER_IMAGES);
        long count = tmpDao.countOf();
        if (count == 0) {
            return 0;
        }
        int result = 0;
        Dao<UserImages, String> uiDao = dbh.getUserImagesDao();
        JZDao jzDao = (JZDao) uiDao;
        JZFastQuery<UserImages, String> qdaoQueryUi = (JZFastQuery<UserImages, String>) jzDao
                .fastQuery().selectColumns("imageid")
                .where()
                .eq("cuserid", userId)
                .eq("imgurl", JZWhere.ARG)
                .eq("imgtype", JZWhere.ARG)
                .eq("pid", JZWhere.ARG)
                .ne("operatortype", 2)
                .and(5).build();
        CloseableIterator<UserImages> iterator = tmpDao
                .queryBuilder().iterator();
        UserImages ui;
        while (iterator.hasNext()) {
            ui = iterator.next();
            UserImages target = (UserImages) qdaoQueryUi.bindArgs(ui.getImageUrl(),
                    String.valueOf(ui.getImageType()),
                    ui.getPid())
                    .queryForFirst();
            if (target == null) {
                // new id keeps the suffix of the old id
                String oldImageId = ui.getImageId();
                // The part from the last underscore is kept, so abc_1 becomes a UUID followed by
                // _1. An id with no underscore, or one that starts with it (index 0), gets a bare
                // UUID.
                int dashIndex = oldImageId.lastIndexOf("_");
                ui.setImageId(UUID.randomUUID().toString()
                        + (dashIndex > 0 ? oldImageId.substring(dashIndex) : ""));
                ui.setVersion(version);
                ui.setUserId(userId);
                result += uiDao.create(ui);
            }
        }
        iterator.closeQuietly();
        return result;
    }

    /**
     * Matches wishes on name, start day, money and user, without an operatortype clause. Only
     * tmp_wish_charge receives the new wish id; an unmatched wish is inserted under its new id
     * after its wish charges are renamed.
     */
    private int mergeWishes(final DBHelper dbh, String userId, long version) throws SQLException {
        TmpTableQueryDao tmpDao = getTmpTable(Wish.class, TMP_WISH);
        long count = tmpDao.countOf();
        if (count == 0) {
            return 0;
        }
        int result = 0;
        Dao<Wish, String> wishDao = dbh.getWishDao();
        JZDao jzDao = (JZDao) wishDao;
        JZFastQuery<Wish, String> qdaoQueryWish = (JZFastQuery<Wish, String>) jzDao
                .fastQuery().selectColumns("wishid")
                .where()
                .eq("wishname", JZWhere.ARG)
                .eq("startdate", JZWhere.ARG)
                .eq("cuserid", userId)
                .eq("wishmoney", JZWhere.ARG)
                .and(4).build();
        JZFastUpdate<WishCharge, String> qdaoUpdateWc =
                (JZFastUpdate<WishCharge, String>) getTmpTable(WishCharge.class, TMP_WISH_CHARGE)
                        .newFastUpdate().updateColumnValue("wishid", JZWhere.ARG)
                        .where().eq("wishid", JZWhere.ARG)
                        .build();
        CloseableIterator<Wish> iterator = tmpDao.queryBuilder().iterator();
        Wish wish;
        DateFormat dateFormat = DateUtils.getDayFormat();
        while (iterator.hasNext()) {
            wish = iterator.next();
            Wish target = (Wish) qdaoQueryWish.bindArgs(wish.getWishName(),
                    dateFormat.format(wish.getStartDate()),
                    String.valueOf(wish.getWishMoney()))
                    .queryForFirst();
            String oldId = wish.getWishId();
            String newId;
            if (target == null) {
                newId = UUID.randomUUID().toString();
            } else {
                newId = target.getWishId();
            }
            qdaoUpdateWc.bindArgs(newId, oldId).update();
            if (target == null) {
                wish.setWishId(newId);
                wish.setUserId(userId);
                wish.setVersion(version);
                result += wishDao.create(wish);
            }
        }
        iterator.closeQuietly();
        return result;
    }

    /**
     * Matches wish charges on bill day, wish id (already rewritten by mergeWishes), memo, money,
     * type and user. Matched charges are skipped, and unmatched ones are inserted with a new UUID
     * under the target user and version.
     */
    private int mergeWishCharges(final DBHelper dbh, String userId, long version) throws SQLException {
        TmpTableQueryDao tmpDao = getTmpTable(WishCharge.class, TMP_WISH_CHARGE);
        long count = tmpDao.countOf();
        if (count == 0) {
            return 0;
        }
        int result = 0;
        Dao<WishCharge, String> wcDao = dbh.getWishChargeDao();
        JZDao jzDao = (JZDao) wcDao;
        JZFastQuery<WishCharge, String> qdaoQueryWc = (JZFastQuery<WishCharge, String>) jzDao
                .fastQuery().selectColumns("chargeid")
                .where()
                .eq("cbilldate", JZWhere.ARG)
                .eq("wishid", JZWhere.ARG)
                .eq("memo", JZWhere.ARG)
                .eq("money", JZWhere.ARG)
                .eq("itype", JZWhere.ARG)
                .eq("cuserid", userId)
                .and(6).build();
        CloseableIterator<WishCharge> iterator = tmpDao.queryBuilder().iterator();
        WishCharge wc;
        DateFormat dateFormat = DateUtils.getDayFormat();
        while (iterator.hasNext()) {
            wc = iterator.next();
            WishCharge target = (WishCharge) qdaoQueryWc.bindArgs(dateFormat.format(wc.getBillDate()),
                    wc.getWish().getWishId(),
                    wc.getMemo(),
                    String.valueOf(wc.getMoney()),
                    String.valueOf(wc.getType()))
                    .queryForFirst();
            String newId;
            if (target == null) {
                newId = UUID.randomUUID().toString();
            } else {
                newId = target.getChargeId();
            }
            if (target == null) {
                wc.setChargeId(newId);
                wc.setUserId(userId);
                wc.setVersion(version);
                result += wcDao.create(wc);
            }
        }
        iterator.closeQuietly();
        return result;
    }

    /**
     * The order carries the dependencies. Reminders come first, because they rewrite reminder ids
     * in the credit, loan, product, expense and wish temp rows. Members come before member
     * charges, and books before bill types. Funds precede credits, repayments, loans, products and
     * expense charges. The source-record merges precede user charges, user charges precede member
     * charges, loans and expense charges precede images, and wishes precede wish charges. The sum
     * counts inserted rows only.
     */
    private int mergeAllTables(Context context, String userId, long version) throws SQLException {
        int result = 0;
        DBHelper dbh = DBHelper.getInstance(context);
        result += mergeReminds(dbh, userId, version);
        result += mergeMembers(dbh, userId, version);
        result += mergeBooksTypes(dbh, userId, version);
        result += mergeUserBillTypes(dbh, userId, version);
        result += mergeFundAccounts(dbh, userId, version);
        result += mergeCreditExtras(dbh, userId, version);
        result += mergeCreditRepayments(dbh, userId, version);
        result += mergeFixedFinanceProducts(dbh, userId, version);
        result += mergeExpenseProjects(dbh, userId, version);
        result += mergeExpenseCharges(dbh, userId, version);
        result += mergeLoans(dbh, userId, version);
        result += mergeAutoConfigs(dbh, userId, version);
        result += mergeUserCharges(dbh, userId, version);
        result += mergeMemberCharges(dbh, userId, version);
        result += mergeUserImages(dbh, userId, version);
        result += mergeWishes(dbh, userId, version);
        result += mergeWishCharges(dbh, userId, version);
        return result;
    }

    /**
     * Creates the cache on first use, then delegates to getOrCreateTmpTable, so all merges of this
     * helper share one DAO per temp table name.
     */
    private <D extends TmpTableQueryDao<T, ?>, T> D getTmpTable(Class<T> clazz, String tableName) throws SQLException {
        if (tableCache == null) {
            tableCache = new HashMap<>();
        }
        return (D) getOrCreateTmpTable(context, tableCache, clazz, tableName);
    }
}
