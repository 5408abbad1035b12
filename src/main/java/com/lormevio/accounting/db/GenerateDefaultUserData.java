/*
 * Creates the default rows a new user starts with (fund accounts, books, family members, reminders
 * and per-book bill types) and runs a chain of one-off data migrations on the local ORMLite
 * database. Every method is static and reaches tables through DBHelper DAOs, raw SQL, or RxJava
 * sources from DaoManager2 that supply the last sync version. Writes are stamped with a version
 * (usually that last value plus one), an update time and an operatortype; most queries here skip
 * rows whose operatortype is 2. Some steps depend on earlier ones: upgradeV8 sets each book's
 * parent type before generating user bills from it, and addDefaultData creates the books before
 * addDefaultUserBillData looks up the user's books.
 */
package com.lormevio.accounting.db;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.AppConfig2;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.dbDataCompat.TransferChargeFixer;
import com.lormevio.accounting.db.dbDataCompat.UserChargeUpgrade;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.data.SyncBookData;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.PrefUtils;
import com.lormevio.accounting.util.Patterns;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * All members are static and the class keeps no fields, so each call depends only on its
 * arguments, the database and app-wide singletons such as JZApp, PrefUtils and DaoManager2.
 */
public class GenerateDefaultUserData {


    /**
     * Returns the number of rows created for userId. The whole seed runs in one ORMLite
     * transaction on DBHelper's connection source, so an exception from any helper rolls every
     * insert back and propagates to the caller.
     */
    public static int addDefaultData(final Context context, final String userId) throws Exception {
        final DBHelper dbHelper = DBHelper.getInstance(context.getApplicationContext());

        return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>()
        {
            @Override
            public Integer call() throws Exception
            {
                // A holder the map function can write into; call() reads it only after blockingGet
                // has returned, so it holds the completed sum.
                final AtomicInteger res = new AtomicInteger();
                DaoManager2.getInstance().getRecordDao().getLastVersion(context, userId)
                        .map(new Function<Long, Integer>()
                        {
                            @Override
                            public Integer apply(Long aLong) {

                                try {
                                    // Every seeded row shares this version: a last version of 41
                                    // stamps all defaults with 42.
                                    long version = aLong + 1;
                                    // Java evaluates the additions left to right, so the books
                                    // made by addDefaultBooksType already exist when
                                    // addDefaultUserBillData queries the user's books. For a fresh
                                    // user the first four terms normally give 9 + 2 + 3 + 3,
                                    // followed by the bill-type copies.
                                    int addCnt = addDefaultFundAccountData(dbHelper, userId, version)
                                            + addDefaultBooksType(dbHelper, userId, version)
                                            + addDefaultMember(dbHelper, userId, version)
                                            + addDefaultRemind(dbHelper, userId, version)
                                            + addDefaultUserBillData(dbHelper, userId, version);
                                    res.getAndAdd(addCnt);
                                    return addCnt;
                                } catch (Exception e) {
                                    // Checked exceptions cannot leave Function.apply, so they are
                                    // wrapped; blockingGet rethrows the failure, and when it
                                    // leaves call() callInTransaction rolls the seed back.
                                    throw new RuntimeException(e);
                                }
                            }
                        }).blockingGet();
                return res.get();
            }
        });
    }

    /**
     * Creates the main reminder with id userId + "-0", then the two extras, and returns 1 plus the
     * fixed 2 reported by add260ExtraRemind. The main row uses plain create, while the extras use
     * createIfNotExists.
     */
    private static Integer addDefaultRemind(DBHelper dbHelper, String userId, long version) throws SQLException {
        int addCount = 0;
        Remind remind = new Remind(userId + '-' + 0);
        remind.setCycle(0);
        remind.setState(0);
        remind.setType(1);
        remind.setName("精打细算，有吃有穿，小主来记账啦～");
        // Only hour, minute and second are set, so the start is today's date at 20:00:00 with the
        // current milliseconds kept.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 20);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        remind.setStartDate(calendar.getTime());
        remind.setOperationType(0);
        remind.setUpdateTime(new Date());
        remind.setUserId(userId);
        remind.setVersion(version);
        addCount += dbHelper.getRemindDao().create(remind);
        addCount += add260ExtraRemind(dbHelper, userId, version);
        return addCount;
    }

    /**
     * Adds reminders userId-1 and userId-2 with createIfNotExists, so a user who already has them
     * gets no new rows. The result is 2 in every case, including when both rows already existed.
     */
    private static int add260ExtraRemind(DBHelper dbHelper, String userId, long version) throws SQLException {
        int addCount = 0;
        Remind remind = new Remind(userId + '-' + 1);
        remind.setCycle(0);
        remind.setState(0);
        remind.setType(1);
        remind.setName("来记账咯，money money go my home");
        // Same 20:00:00 start as the main reminder; this calendar is reused for the second extra,
        // so both get the same Date value.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 20);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        remind.setStartDate(calendar.getTime());
        remind.setOperationType(0);
        remind.setUpdateTime(new Date());
        remind.setUserId(userId);
        remind.setVersion(version);
        dbHelper.getRemindDao().createIfNotExists(remind);

        Remind remind2 = new Remind(userId + '-' + 2);
        remind2.setCycle(0);
        remind2.setState(0);
        remind2.setType(1);
        remind2.setName("记的是账，理的是生活，继续坚持");
        remind2.setStartDate(calendar.getTime());
        remind2.setOperationType(0);
        remind2.setUpdateTime(new Date());
        remind2.setUserId(userId);
        remind2.setVersion(version);
        dbHelper.getRemindDao().createIfNotExists(remind2);

        return 2;
    }

    /**
     * Gives the two extra reminders to every user who lacks a reminder whose id is the user id
     * plus "-1", and returns the sum reported. Any exception is swallowed (logged only in debug
     * builds) and the result becomes 0, even when earlier users were already processed.
     */
    public static int add260ExtraRemindForAllUser(Context context) {
        try {
            DBHelper dbHelper = DBHelper.getInstance(context);
            // The subquery lists users who already own reminder "<cuserid>-1"; select * is used,
            // and the loop takes the first column of each row as the user id.
            List<String[]> result = dbHelper.getUserDao().queryRaw(
                    "select * from bk_user where cuserid not in " +
                            "(select distinct cuserid from bk_user_remind where cremindid = cuserid || '-1')").getResults();
            int cnt = 0;
            for (String[] user : result) {
                // Unlike addDefaultData, this passes getLastId unchanged, without adding one, as
                // the reminders' version.
                long lastV = DaoManager2.getInstance().getRecordDao().getLastId(context, user[0]);

                cnt += add260ExtraRemind(dbHelper, user[0], lastV);
            }
            return cnt;
        } catch (Exception ex) {
            if (AppConfig2.DEBUG) {
                Log.e("---", "add260ExtraRemindForAllUser failed!", ex);
            }
            return 0;
        }
    }

    /**
     * Creates two books: one whose id equals the user id, with a name, gradient colours and icon
     * bk_moren, and one with id userId + "_expense", the same id addExpenseVirtualBook checks
     * before inserting. Returns 2 for a new user.
     */
    public static Integer addDefaultBooksType(DBHelper dbHelper, String userId, long version) throws SQLException {
        int addCount = 0;
        Date now = new Date();
        Dao<BooksType, String> booksTypeDao = dbHelper.getBooksTypeDao();
        addCount += booksTypeDao.create(new BooksType(userId, "日常账本", "#fc6eac,#fb92bd", 0, userId, now, version, 0, "bk_moren", 0));
        addCount += booksTypeDao.create(new BooksType(userId + "_expense",
                "expens", "", 0, userId, now, version, 0, "", -1));
        return addCount;
    }

    /**
     * Creates nine fund accounts under fixed parent fund ids. The id suffixes run 1 to 9 but not
     * in creation order; for example, suffix 4 goes under parent 14 and suffix 7 under parent 13.
     * Returns the total created, normally 9.
     */
    public static Integer addDefaultFundAccountData(DBHelper dbHelper, String userId, long version) throws SQLException {
        int addCount = 0;
        FundAccount fundAccount;
        Date now = new Date();
        Dao<FundAccount, String> fundAccountDao = dbHelper.getFundAccountDao();
        fundAccount = generateFundAccountMoney(userId + '-' + 1, userId, "1", "现金",
                "#fc7a60", "ft_cash", now, version, "", 0, 1, "#fc6eac", "#fb94be");
        addCount += fundAccountDao.create(fundAccount);
        // The running addCount doubles as the display order. After the first create returns 1,
        // this account gets order 1, the next gets 2, and so on up to 8. If a create reported 0,
        // the following orders would repeat.
        fundAccount = generateFundAccountMoney(userId + '-' + 2, userId, "2", "储蓄卡",
                "#b1c23e", "ft_chuxuka", now, version, "", addCount, 1, "#f96566", "#ff8989");
        addCount += fundAccountDao.create(fundAccount);
        fundAccount = generateFundAccountMoney(userId + '-' + 3, userId, "3", "信用卡",
                "#5a98de", "ft_creditcard", now, version, "", addCount, 1, "#7c91f8", "#9fb0fc");
        addCount += fundAccountDao.create(fundAccount);
        fundAccount = generateFundAccountMoney(userId + '-' + 4, userId, "14", "支付宝",
                "#fab059", "ft_zhifubao", now, version, "", addCount, 1, "#7fb4f1", "#8ddcf0");
        addCount += fundAccountDao.create(fundAccount);
        fundAccount = generateFundAccountMoney(userId + '-' + 7, userId, "13", "微信钱包",
                "#ef6161", "ft_weixin", now, version, "", addCount, 1, "#39d4da", "#7fe8e0");
        addCount += fundAccountDao.create(fundAccount);
        fundAccount = generateFundAccountMoney(userId + '-' + 8, userId, "17", "固定收益理财",
                "#4ea2ff", "ft_gushou", now, version, "", addCount, 1, "#4ea2ff", "#84befd");
        addCount += fundAccountDao.create(fundAccount);
        fundAccount = generateFundAccountMoney(userId + '-' + 9, userId, "22", "报销",
                "#4ea2ff", "ft_baoxiao", now, version, "", addCount, 1, "#81b9f0", "#8ddbef");
        addCount += fundAccountDao.create(fundAccount);

        // Suffixes 5 and 6 under parents 10 and 11 come last, so they take orders 7 and 8.
        // addV6UserFundAccount creates the same two ids, and updateV8LoanOwedAccountColor resets
        // children of 10 and 11 to these same colours.
        fundAccount = generateFundAccountMoney(userId + '-' + 5, userId, "10", "借出款",
                "#a883d8", "ft_jiechukuan", now, version, "", addCount, 1, "#55d696", "#9be2a1");
        addCount += fundAccountDao.create(fundAccount);
        fundAccount = generateFundAccountMoney(userId + '-' + 6, userId, "11", "欠款",
                "#ef6161", "ft_qiankuan", now, version, "", addCount, 1, "#f9b656", "#f7cf70");
        addCount += fundAccountDao.create(fundAccount);

        return addCount;
    }

    /**
     * Creates three members with ids userId-0 to userId-2, each with its own colour; returns 3 on
     * a fresh database.
     */
    public static Integer addDefaultMember(DBHelper dbHelper, String userId, long version) throws SQLException {
        int addCount = 0;
        Date now = new Date();
        Dao<Member, String> memberDao = dbHelper.getMemberDao();
        addCount += memberDao.create(new Member(userId + '-' + 0, "我", userId, "#fc7a60", now, version, 0));
        addCount += memberDao.create(new Member(userId + '-' + 1, "爱人", userId, "#b1c23e", now, version, 0));
        addCount += memberDao.create(new Member(userId + '-' + 2, "小宝宝", userId, "#25b4dd", now, version, 0));

        return addCount;
    }

    /**
     * Builds a child account for userId without saving it. The parent is a bare FundAccount
     * holding only fundId, so it acts as a reference by id rather than a loaded row. isDisplay is
     * passed to the constructor and set once more afterwards.
     */
    public static FundAccount generateFundAccountMoney(String id, String userId, String fundId, String name, String color, String ico, Date now, long version, String accountMemo, int order, int isDisplay) {
        FundAccount fundAccount = new FundAccount();
        fundAccount.setFundId(fundId);
        FundAccount account = new FundAccount(id, name, null, ico, fundAccount, userId, color, isDisplay);
        account.setOperationType(0);
        account.setVersion(version);
        account.setAccountMemo(accountMemo);
        account.setUpdateTime(now);
        account.setOrder(order);
        account.setIsDisplay(isDisplay);
        return account;
    }

    /**
     * Same as the shorter overload, but it also passes gradient start and end colours to the
     * constructor. The default-account path and the late-added single accounts use this overload.
     */
    public static FundAccount generateFundAccountMoney(String id, String userId, String fundId, String name, String color,
                                                       String ico, Date now, long version, String accountMemo,
                                                       int order, int isDisplay, String startColor, String endColor) {
        FundAccount fundAccount = new FundAccount();
        fundAccount.setFundId(fundId);
        FundAccount account = new FundAccount(id, name, null, ico, fundAccount,
                userId, color, isDisplay, startColor, endColor);
        account.setOperationType(0);
        account.setVersion(version);
        account.setAccountMemo(accountMemo);
        account.setUpdateTime(now);
        account.setOrder(order);
        account.setIsDisplay(isDisplay);
        return account;
    }

    /**
     * Gives each of the user's books a copy of the template bill types for that book's parent
     * type. The book list comes from the userAccountBookIds string resource, bound with userId
     * twice, and each result row is read as [book id, parent type]. Books whose parent type has no
     * template list are only logged. Returns the rows created.
     */
    public static Integer addDefaultUserBillData(DBHelper dbHelper, String userId, long version) throws SQLException {
        int addCount = 0;
        Context context = JZApp.getAppContext();
        Date now = new Date();

        Map<Integer, List<UserBillType>> typeListMap = DaoManager2.getInstance().getUserBillTypeDao().loadBillTypesByParent(context);
        Dao<UserBillType, Long> userBillTypeDao = dbHelper.getUserBillTypeDao();
        String sql = context.getString(R.string.userAccountBookIds);
        for (String[] idType : dbHelper.getBooksTypeDao().queryRaw(sql, userId, userId).getResults()) {
            String booksId = idType[0];
            // Integer.valueOf throws NumberFormatException when the second column is not numeric;
            // under addDefaultData that propagates and rolls the seed back.
            int parentT = Integer.valueOf(idType[1]);
            List<UserBillType> billTypeList = typeListMap.get(parentT);
            if (billTypeList != null) {
                for (UserBillType billType : billTypeList) {
                    // Fields are set on the object returned by copyFrom, not on the template held
                    // in typeListMap; addBookUserBill instead sets them on the loaded list
                    // elements themselves.
                    UserBillType userBillType = UserBillType.copyFrom(billType);
                    userBillType.setBooksId(booksId);
                    userBillType.setUserId(userId);
                    userBillType.setVersion(version);
                    userBillType.setOperationType(1);
                    userBillType.setUpdateTime(now);
                    addCount += userBillTypeDao.create(userBillType);
                }
            } else {
                Log.e("---", "mergeOldUserBillToNew parentType not found!" + parentT);
            }

        }

        return addCount;
    }

    /**
     * Runs the checkShareBookUserBillCount resource query for userId. For each share-book id it
     * returns, it loads the ShareBooks row and seeds that book's bill types through
     * addBookUserBill. Any exception, including one from a row that cannot be loaded, ends the
     * loop and is only logged, so later share books are skipped.
     */
    public static void checkAndGenerateShareBookUserBill(Context context, String userId, long newVersion) {
        try {
            String sql = context.getString(R.string.checkShareBookUserBillCount);
            GenericRawResults<String[]> shareBkResult = DBHelper.getInstance(context)
                    .getShareBooksDao().queryRaw(sql, userId);
            List<String[]> shareBkList = shareBkResult.getResults();
            if (shareBkList.size() > 0) {
                for (String[] strings : shareBkList) {
                    String id = strings[0];
                    ShareBooks sb = DBHelper.getInstance(context).getShareBooksDao()
                            .queryForId(id);
                    addBookUserBill(context, userId, sb.getBooksId(), sb.getParentType(), newVersion);
                }
            }
        } catch (Exception e) {
            new Logger2().error("checkAndGenerateShareBookUserBill failed!", e);
        }
    }

    /**
     * Seeds the template bill types of parent type parentT into booksId for userId and returns how
     * many rows were created. It returns 0 without writing once the user has any bill-type row in
     * that book whose cbillid is shorter than 10 characters, so a repeat call does nothing.
     */
    public static int addBookUserBill(Context context, String userId, String booksId, int parentT, long newVersion) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);
        Dao<UserBillType, Long> billDao = dbHelper.getUserBillTypeDao();
        QueryBuilder<UserBillType, Long> builder = billDao.queryBuilder();
        // and(3) joins the three preceding conditions (book, user and the raw length test) into
        // one clause.
        builder.where().eq("cbooksid", booksId)
                .eq("cuserid", userId)
                .raw("length(cbillid) < 10")
                .and(3);

        if (builder.countOf() > 0) {
            return 0;
        }

        Dao<UserBillType, Long> userBillTypeDao = dbHelper.getUserBillTypeDao();
        // parentT must have an entry in the map. A missing entry gives null, and the loop below
        // then throws NullPointerException, which checkAndGenerateShareBookUserBill catches and
        // logs.
        List<UserBillType> billTypeList = DaoManager2.getInstance().getUserBillTypeDao().loadBillTypesByParent(context).get(parentT);
        Date now = new Date();
        for (UserBillType billType : billTypeList) {
            billType.setUserId(userId);
            billType.setUpdateTime(now);
            billType.setOperationType(1);
            billType.setVersion(newVersion);
            billType.setBooksId(booksId);
        }
        // One by one: create(Collection) opens a nested ORMLite transaction, which the Android
        // connection never ends (releaseSavePoint does nothing), leaving the database held.
        int added = 0;
        for (UserBillType billType : billTypeList) added += userBillTypeDao.create(billType);
        return added;
    }

    /**
     * Finds users who have user-bill rows but none with cbillid 2018, gives each the V3 bill set
     * and returns the total; an empty result returns 0. One BillType instance and one timestamp
     * are shared by every user in the run.
     */
    static int upgradeV3(Dao<UserBill, String> userBillDao) throws SQLException {
        String sql = "select distinct ub.cuserid from bk_user_bill ub where ub.cuserid not in ( select distinct cuserid from bk_user_bill where cbillid = '2018')";
        GenericRawResults<String[]> result = userBillDao.queryRaw(sql);

        List<String[]> userIdList = result.getResults();
        if (userIdList != null && userIdList.size() != 0) {
            Date now = new Date();
            int addCount = 0;
            for (String[] strings : userIdList) {
                addCount += addV3UserBillMsg(userBillDao, strings[0], now, new BillType());
            }
            return addCount;
        } else {
            return 0;
        }
    }

    /**
     * Adds the V3 set of user bills for one user, or returns 0 when a row with cbillid 2018
     * already exists. A null date or billType is replaced with a fresh one. The count is 2 + 6 + 9
     * + 15 = 32: ids 2018 and 2020, then 2021–2026, 1034–1042 and 1043–1057.
     */
    private static int addV3UserBillMsg(Dao<UserBill, String> userBillDao, String userId, @Nullable Date date, @Nullable BillType billType) throws SQLException {
        if (billType == null) {
            billType = new BillType();
        }
        if (date == null) {
            date = new Date();
        }

        if (userBillDao.queryBuilder().where().eq("cbillid", "2018").eq("cuserid", userId).and(2).queryForFirst() != null) {
            return 0;
        }

        int addCount = 2;
        // setId's result is passed directly as the bill type. The fourth argument is 1 for 2018,
        // 2020 and 1034–1042, and 0 for 2021–2026 and 1043–1057. The last argument repeats the id,
        // except that 2020 gets 2019.
        UserBill userBill = new UserBill(billType.setId("2018"), userId, userId, 1, date, 1, 0, 2018);
        userBillDao.create(userBill);
        userBill = new UserBill(billType.setId("2020"), userId, userId, 1, date, 1, 0, 2019);
        userBillDao.create(userBill);

        for (int i = 2021; i <= 2026; i++) {
            userBill = new UserBill(billType.setId(String.valueOf(i)), userId, userId, 0, date, 1, 0, i);
            userBillDao.create(userBill);
            addCount++;
        }
        for (int i = 1034; i <= 1042; i++) {
            userBill = new UserBill(billType.setId(String.valueOf(i)), userId, userId, 1, date, 1, 0, i);
            userBillDao.create(userBill);
            addCount++;
        }
        for (int i = 1043; i <= 1057; i++) {
            userBill = new UserBill(billType.setId(String.valueOf(i)), userId, userId, 0, date, 1, 0, i);
            userBillDao.create(userBill);
            addCount++;
        }
        // For all of this user's rows whose cbillid exists in bk_bill_type and whose istate is not
        // 0, not only the ones just created, this copies iorder from the bill type. It sets
        // cwritedate to local now with fractional seconds, iversion to (latest bk_sync time in
        // epoch seconds + 1) × 1000 (for example, 5000 s gives 5,001,000), and operatortype to 1.
        // With an empty bk_sync the version expression is NULL.
        userBillDao.updateRaw("update bk_user_bill set iorder = " +
                "(select bt.iorder from bk_bill_type bt where bt.id = bk_user_bill.cbillid and bk_user_bill.istate != 0 and bk_user_bill.cuserid = ?) ," +
                " cwritedate = (select strftime('%Y-%m-%d %H:%M:%f','now','localtime')), iversion = (select (strftime('%s', max(time)) + 1)* 1000 from bk_sync), operatortype=1 " +
                "where exists (select * from bk_bill_type bt where bt.id = bk_user_bill.cbillid and bk_user_bill.istate != 0 and bk_user_bill.cuserid = ?) ", userId, userId);
        return addCount;
    }

    /**
     * Runs the V3 addition for a single user with a fresh date and BillType; any exception is
     * logged and reported as 0.
     */
    public static int checkUpdateV3(Context context, String userId) {
        try {
            DBHelper dbHelper = DBHelper.getInstance(context);
            Dao<UserBill, String> userBillDao = dbHelper.getUserBillDao();
            return addV3UserBillMsg(userBillDao, userId, new Date(), new BillType());
        } catch (Exception ex) {
            new Logger2().error("checkUpdateV3 user failed!", ex);
        }

        return 0;
    }

    /**
     * Fills missing book ids with the owner's user id, on charges (null, empty or '0') and on
     * budgets (null or empty). Then, for each non-deleted user, it creates the default books and
     * generates user bills for books lacking them, both at the user's last version + 1. Only the
     * two bulk updates count toward the return value.
     */
    static int upgradeV4(DBHelper dbHelper) {
        try {
            int addCount = 0;
            addCount += dbHelper.getUserChargeDao().updateRaw(
                    "update bk_user_charge set cbooksid = bk_user_charge.cuserid  where bk_user_charge.cbooksid is null or bk_user_charge.cbooksid = '' or bk_user_charge.cbooksid = '0' ");
            addCount += dbHelper.getBudgetDao().updateRaw("update bk_user_budget set cbooksid = cuserid where cbooksid is null or cbooksid = ''");
            // The anonymous consumers capture this final copy.
            final DBHelper finalDbHelper = dbHelper;
            getAllUserIds(dbHelper).subscribe(new Consumer<User>() {
                @Override
                public void accept(User user) {
                    final String userId = user.getUserId();
                    DaoManager2.getInstance().getRecordDao().getLastVersion(JZApp.getAppContext(), userId).subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) {
                            try {
                                addDefaultBooksType(finalDbHelper, userId, aLong + 1);
                                // checkUpgradeV8UserBill selects the user's books that have no
                                // user bill at all, so the books just created here get their bills
                                // in this same step.
                                checkUpgradeV8UserBill(finalDbHelper, userId, aLong + 1);
                            } catch (SQLException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    });
                }
            });

            return addCount;
        } catch (Exception ex) {
            new Logger2().error("upgradeV4 failed!", ex);
        }
        return 0;
    }

    /**
     * Adds the three default members for every non-deleted user at their last version + 1. It then
     * starts queryUserById for that user on JZApp's worker scheduler without using the result.
     * Exceptions thrown while setting up the stream are logged.
     */
    static void upgradeV5(DBHelper dbHelper) {
        try {
            final DBHelper finalDbHelper = dbHelper;
            getAllUserIds(dbHelper).subscribe(new Consumer<User>() {
                @Override
                public void accept(User user) {
                    final String userId = user.getUserId();
                    DaoManager2.getInstance().getRecordDao().getLastVersion(JZApp.getAppContext(), userId).subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) {
                            try {
                                addDefaultMember(finalDbHelper, userId, aLong + 1);
                            } catch (SQLException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    });

                    DaoManager2.getInstance().getUserDao().queryUserById(JZApp.getAppContext(), userId)
                            .subscribeOn(JZApp.workerScheduler())
                            .subscribe();
                }
            });
        } catch (Exception ex) {
            new Logger2().error("upgradeV5 failed!", ex);
        }
    }

    /**
     * Inserts parent accounts 10, 11 and 12, adds bill types 5 and 6 when oldVersion is above 3,
     * and gives books with a null cicon the icon bk_moren. It then runs addV6UserFundAccount for
     * every non-deleted user at their last version + 1. An SQLException in the synchronous part
     * jumps to the catch and skips the steps after it.
     */
    static void upgradeV6(DBHelper dbHelper, int oldVersion) {
        try {
            Date date = new Date();
            final DBHelper finalDbHelper = dbHelper;

            Dao<FundAccount, String> fundAccountDao = dbHelper.getFundAccountDao();
            fundAccountDao.create(new FundAccount("10", "借出款", "应收钱款",
                    "ft_yingshouqian", null, null, "#f1658c"));
            fundAccountDao.create(new FundAccount("11", "欠款", null,
                    "ft_qiankuan", null, null, "#5a98de"));
            fundAccountDao.create(new FundAccount("12", "社保", "医保",
                    "bt_shebao", null, null, "#aecc50"));

            if (oldVersion > 3) {
                Dao<BillType, String> billTypeDao = dbHelper.getBillTypeDao();
                billTypeDao.create(new BillType("5", "借贷利息收入", 0, "0", "bt_interest", 2, 0, 0, null, "#993f84"));
                billTypeDao.create(new BillType("6", "借贷利息支出", 1, "0", "bt_interest", 2, 0, 0, null, "#4a8984"));
            }

            UpdateBuilder<BooksType, String> booksTypeStringUpdateBuilder = dbHelper.getBooksTypeDao().updateBuilder();
            booksTypeStringUpdateBuilder.updateColumnValue("cicon", "bk_moren");
            booksTypeStringUpdateBuilder.where().isNull("cicon");
            booksTypeStringUpdateBuilder.update();

            getAllUserIds(dbHelper).subscribe(new Consumer<User>() {
                @Override
                public void accept(User user) {
                    final String userId = user.getUserId();
                    DaoManager2.getInstance().getRecordDao().getLastVersion(JZApp.getAppContext(), userId).subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) {
                            addV6UserFundAccount(aLong + 1, userId, finalDbHelper);
                        }
                    });
                }
            });
        } catch (Exception ex) {
            new Logger2().error("updateV6 failed！", ex);
        }
    }

    /**
     * A cold Observable of non-deleted users: the query runs anew on every subscribe, emits each
     * user and completes, or signals onError with the SQLException. Only the cuserid, booksType
     * and cfpwd columns are selected, so callers should rely only on fields mapped to those
     * columns.
     */
    private static Observable<User> getAllUserIds(final DBHelper dbHelper) {
        return Observable.create(new ObservableOnSubscribe<User>() {
            @Override
            public void subscribe(ObservableEmitter<User> emitter) {
                try {
                    Dao<User, String> userDao = dbHelper.getUserDao();
                    QueryBuilder<User, String> queryBuilder = userDao.queryBuilder();
                    queryBuilder.where().ne("operatortype", 2);
                    queryBuilder.selectColumns("cuserid").selectColumns("booksType").selectColumns("cfpwd");
                    List<User> userList = queryBuilder.query();
                    for (User user : userList) {
                        emitter.onNext(user);
                    }
                    emitter.onComplete();
                } catch (SQLException e) {
                    emitter.onError(e);
                }

            }
        });
    }

    /**
     * Makes accounts visible, creates the user's two loan accounts if they are missing, and adds
     * the default reminders. SQLException is rethrown unchecked, so it surfaces in the subscribing
     * stream rather than being logged here.
     */
    private static void addV6UserFundAccount(long version, String userId, DBHelper dbHelper) {
        Date date = new Date();
        try {
            Dao<FundAccount, String> accountDao = dbHelper.getFundAccountDao();

            UpdateBuilder<FundAccount, String> updateBuilder = accountDao.updateBuilder();
            updateBuilder.updateColumnValue("idisplay", 1);
            // This update has no user filter, so it sets idisplay = 1 on every account in the
            // table whose cparent is neither 10 nor 11. A NULL cparent fails both != tests in SQL,
            // so parent rows are not touched.
            updateBuilder.where().ne("cparent", "10").ne("cparent", "11").and(2);
            updateBuilder.update();

            // Only suffix 5 is checked. If it is missing, suffix 5 is created with order 100 and
            // suffix 6 with createIfNotExists and order 101, so an existing suffix 6 is kept.
            if (dbHelper.getFundAccountDao().queryForId(userId + '-' + 5) == null) {
                FundAccount fundAccount = generateFundAccountMoney(userId + '-' + 5, userId, "10", "借出款",
                        "#a883d8", "ft_jiechukuan", date, version, "", 100, 1);
                accountDao.create(fundAccount);
                fundAccount = generateFundAccountMoney(userId + '-' + 6, userId, "11", "欠款",
                        "#ef6161", "ft_qiankuan", date, version, "", 101, 1);
                accountDao.createIfNotExists(fundAccount);
            }

            // The reminders are versioned with the current time in milliseconds, not with the
            // version argument.
            addDefaultRemind(dbHelper, userId, date.getTime());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * For every non-deleted user, this builds a UserExtra from the User, moves the locally kept
     * fields into it, and stores it with createOrUpdate. It attaches the extra to the in-memory
     * current user when the ids match. It then sets client dates on charges and resets budget bill
     * types. An exception in the consumer is rethrown unchecked.
     */
    static void upgradeV7(final DBHelper dbHelper) {
        getAllUserIds(dbHelper).subscribe(new Consumer<User>() {
            @Override
            public void accept(User user) {
                UserExtra userExtra = new UserExtra(user);
                moveUserUnSyncField(user, userExtra);

                //重新设置当前用户
                User userInMem = JZApp.getCurrentUserNoGenerate();
                // Keeps the cached current-user object in step with the row written below, since
                // that object is not reloaded here.
                if (userInMem != null && userInMem.getUserId().equals(user.getUserId())) {
                    userInMem.setUserExtra(userExtra);
                }

                try {
                    dbHelper.getUserExtraDao().createOrUpdate(userExtra);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });

        UserChargeUpgrade.setupUserChargeClientDate(dbHelper);
        updateOldBudgetBillType(dbHelper);
    }

    /**
     * Order matters: book parent types are set first because upgradeV8UserBill selects only books
     * whose iparenttype is not 0. Next, bill types with a null, empty or 'root' cparent are
     * deleted, every ibookstype is reset to 0, and GenerateDefaultData re-adds the defaults before
     * user bills are generated. The loan fixes use getLastId with a null user, plus 1. Unlike most
     * upgrades here, a failure is logged and rethrown.
     */
    static void upgradeV8(DBHelper dbHelper) {
        try {
            int update = 0;

            updateBooksParentTypeV8(dbHelper, null); // 更新各用户各账本的大类型
            update += dbHelper.getBillTypeDao().executeRaw("delete from bk_bill_type where cparent is null or cparent = 'root' or cparent = ''");
            update += dbHelper.getBillTypeDao().executeRaw("update bk_bill_type set ibookstype = 0");

            update += GenerateDefaultData.addBillTypeData(dbHelper.getBillTypeDao());
            update += upgradeV8UserBill(dbHelper, null, null); // 增加用户流水
            final long lastVersion = DaoManager2.getInstance().getRecordDao().getLastId(JZApp.getAppContext(), null);
            updateV8LoanOwedCharge(dbHelper, lastVersion + 1);
            updateV8LoanOwedAccountColor(dbHelper, null, lastVersion + 1);
            updateV8LoanOwedChargeItem(dbHelper, null, lastVersion + 1);

            new Logger2().info("数据升级->upgradeV8 总更新行数：%d", update);
        } catch (Exception ex) {
            new Logger2().error("数据升级出错!", ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Adds bill types 11 and 12 if they are missing when oldVersion is above 3; an SQLException
     * there only prints a trace. It then retypes charges tied to auto configs or loans. Finally,
     * for every user from queryAllUsers, it repairs transfer charges at that user's last version +
     * 1. blockingGet makes each user's version lookup finish before that user's fix runs.
     */
    static void upgradeV9(DBHelper dbHelper, int oldVersion) {
        if (oldVersion > 3) {
            try {
                Dao<BillType, String> billTypeDao = dbHelper.getBillTypeDao();
                billTypeDao.createIfNotExists(new BillType("11", "分期还款本金", 1, "0",
                        "ft_cash", 2, 0, 0, null, "#FC7A60"));
                billTypeDao.createIfNotExists(new BillType("12", "分期还款费率", 1, "0",
                        "bt_shouxufei", 2, 0, 0, null, "#CCB530"));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        updateV9AutoConfigOrLoanCharge(dbHelper);
        DaoManager2.getInstance().getUserDao().queryAllUsers(JZApp.getAppContext()).toFlowable()
                .flatMap(new Function<List<User>, Flowable<User>>() {
                    @Override
                    public Flowable<User> apply(List<User> users) {
                        return Flowable.fromIterable(users);
                    }
                }).subscribe(new Consumer<User>() {
                    @Override
                    public void accept(User user) {
                        long lastVersion = DaoManager2.getInstance().getRecordDao()
                                .getLastVersion(JZApp.getAppContext(), user.getUserId()).blockingGet();
                        TransferChargeFixer.fixTransferCharge(JZApp.getAppContext(), user.getUserId(), lastVersion + 1L);
                    }
                });
    }

    static void upgradeV10(DBHelper dbHelper, int oldVersion) {
        UserChargeUpgrade.setupUserChargeDetailTime(dbHelper);
    }

    /**
     * When the last version arrives, this updates the parent account with fund id 7, creates
     * parents 13 and 14 if missing, and gives the current user's child accounts that lack gradient
     * colours a colour pair. These rows are stamped with the last version itself, not last + 1. An
     * SQLException is logged.
     */
    public static void upgradeV12FundAccountData(final Context context) {
        DaoManager2.getInstance().getRecordDao().getLastVersion(JZApp.getAppContext(), null).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long lastVersion) throws Exception {
                try {
                    Dao<FundAccount, String> fundAccountDao = DBHelper.getInstance(context).getFundAccountDao();
                    Date now = new Date();
                    // where().eq().and().isNull() selects fund id 7 among rows with no cparent,
                    // that is, the parent account itself.
                    FundAccount netRechargeAccount = fundAccountDao.queryBuilder().where().eq("cfundid", "7").and()
                            .isNull("cparent").queryForFirst();
                    if (netRechargeAccount != null) {
                        netRechargeAccount.setIcon("ft_wangluochongzhi");
                        netRechargeAccount.setAccountMemo("9188彩票、摩拜");
                        netRechargeAccount.setUpdateTime(now);
                        netRechargeAccount.setVersion(lastVersion);
                        fundAccountDao.update(netRechargeAccount);
                    }
                    fundAccountDao.createIfNotExists(new FundAccount("13", "支付宝", null, "ft_zhifubao",
                            null, null, "#2793cb"));
                    fundAccountDao.createIfNotExists(new FundAccount("14", "微信钱包", null,
                            "ft_weixin", null, null, "#2793cb"));
                    // JZApp.getCurrentUser is read inside the callback, so a current user must be
                    // set by the time the version arrives.
                    String userId = JZApp.getCurrentUser().getUserId();
                    // and(5) combines all five conditions: has a parent, not deleted, belongs to
                    // the current user, and both gradient colours null.
                    List<FundAccount> accounts = fundAccountDao.queryBuilder().where().isNotNull("cparent").ne("operatortype", 2)
                            .eq("cuserid", userId).isNull("cstartcolor").isNull("cendcolor").and(5).query();
                    // There are eight colour pairs, and account i receives pair i % 8. The ninth
                    // account (i = 8) starts over with the first pair, and the tenth (i = 9) gets
                    // the second.
                    String[][] colors = {{"#fc6eac", "#fb92bd"}, {"#f96566", "#ff8989"}, {"#7c91f8", "#9fb0fc"},
                            {"#7fb4f1", "#8ddcf0"}, {"#39d4da", "#7fe8e0"}, {"#55d696", "#9be2a1"},
                            {"#f9b656", "#f7cf70"}, {"#fc8258", "#feb473"}};
                    if (accounts != null && accounts.size() > 0) {
                        for (int i = 0; i < accounts.size(); i++) {
                            FundAccount account = accounts.get(i);
                            account.setStartColor(colors[i % 8][0]);
                            account.setEndColor(colors[i % 8][1]);
                            account.setUpdateTime(now);
                            account.setVersion(lastVersion);
                            fundAccountDao.update(account);
                        }
                    }
                    FundAccount alipayAccount = fundAccountDao.queryBuilder().where().eq("cuserid", userId)
                            .eq("cparent", "7").eq("cacctname", "支付宝").ne("operatortype", 2).and(4)
                            .queryForFirst();
                    if (alipayAccount != null) {
                        alipayAccount.setParent(fundAccountDao.queryBuilder().where().eq("cfundid", "13").and()
                                .isNotNull("cparent").queryForFirst());
                    }
                } catch (SQLException e) {
                    new Logger2().error("upgradeV12FundAccountData failed->" + e);
                }
            }
        });
    }

    /**
     * Adds parent account 15 only when that id is absent; failures are logged.
     */
    public static void upgradeV13FundAccountData(Context context) {
        try {
            DBHelper.getInstance(context).getFundAccountDao()
                    .createIfNotExists(new FundAccount("15", "其他资产", null, "ft_qita", null, null,
                            "#57A9EE"));
        } catch (SQLException e) {
            new Logger2().error("createParentFundAccount failed->" + e);
        }
    }

    /**
     * Creates parent 16 if absent. For parent accounts whose itype is still null, it sets the type
     * and a fixed display order. It gives credit extras with a null itype the type 0 at last
     * version + 1. The parent-account updates keep their existing version and update time.
     */
    public static void upgradeV15FundAccountData(final Context context) {
        DaoManager2.getInstance().getRecordDao().getLastVersion(JZApp.getAppContext(), null).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long lastVersion) throws Exception {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(context);
                    Dao<FundAccount, String> fundAccountDao = dbHelper.getFundAccountDao();
                    fundAccountDao.createIfNotExists(new FundAccount("16", "蚂蚁花呗", null,
                            "ft_mayihuabei", null, null, "#69B3F0", "1", "14"));
                    List<FundAccount> parentAccounts = fundAccountDao.queryBuilder().where().isNull("cparent").and()
                            .isNull("itype").query();
                    if (parentAccounts != null && parentAccounts.size() > 0) {
                        for (FundAccount account : parentAccounts) {
                            String fundId = account.getFundId();
                            // Fund ids 3, 11 and 16 get type "1"; every other parent gets type
                            // "0".
                            if (!fundId.equals("3") && !fundId.equals("11") && !fundId.equals("16")) {
                                account.setType("0");
                            } else {
                                account.setType("1");
                            }
                            // Maps each known parent id to its position: for example, 13 becomes
                            // 3, 14 becomes 4 and 3 becomes 13. Ids without a case, such as 9,
                            // keep their current order.
                            switch (fundId) {
                                case "1":
                                    account.setOrder(1);
                                    break;
                                case "2":
                                    account.setOrder(2);
                                    break;
                                case "3":
                                    account.setOrder(13);
                                    break;
                                case "4":
                                    account.setOrder(5);
                                    break;
                                case "5":
                                    account.setOrder(6);
                                    break;
                                case "6":
                                    account.setOrder(7);
                                    break;
                                case "7":
                                    account.setOrder(8);
                                    break;
                                case "8":
                                    account.setOrder(9);
                                    break;
                                case "10":
                                    account.setOrder(11);
                                    break;
                                case "11":
                                    account.setOrder(15);
                                    break;
                                case "12":
                                    account.setOrder(10);
                                    break;
                                case "13":
                                    account.setOrder(3);
                                    break;
                                case "14":
                                    account.setOrder(4);
                                    break;
                                case "15":
                                    account.setOrder(12);
                                    break;
                                case "16":
                                    account.setOrder(14);
                                    break;
                                default:
                                    break;
                            }
                            fundAccountDao.update(account);
                        }
                    }
                    Dao<CreditExtra, Long> creditDao = dbHelper.getCreditExtraDao();
                    List<CreditExtra> credits = creditDao.queryBuilder().where().isNull("itype").query();
                    if (credits != null && credits.size() > 0) {
                        // Only the credit extras take last version + 1.
                        long version = lastVersion + 1L;
                        Date now = new Date();
                        for (CreditExtra extra : credits) {
                            extra.setType(0);
                            extra.setOperationType(1);
                            extra.setUpdateTime(now);
                            extra.setVersion(version);
                            creditDao.update(extra);
                        }
                    }
                } catch (SQLException e) {
                    new Logger2().error("upgradeV15FundAccountData failed->", e);
                }
            }
        });
    }

    /**
     * 更新账本的大类型
     *
     * @param dbHelper dbHelper
     * @param userId   null 更新所有，否则更新单个用户
     * @return 变更行数
     */
    public static int updateBooksParentTypeV8(DBHelper dbHelper, @Nullable String userId) throws SQLException {
        String updateSql;
        Dao<BooksType, String> booksTypeDao = dbHelper.getBooksTypeDao();
        int update = 0;
        // Books whose id is the user id followed by one separator character and a suffix get that
        // suffix as their parent type. For user u7 and book u7-3, substr('u7-3', 4, 4 - 2 - 1)
        // gives '3'. Any other id, including one equal to the user id, gives '0'. Only named books
        // still at parent type 0 are touched. An empty userId takes the all-users branch here.
        if (!TextUtils.isEmpty(userId)) {
            updateSql = "update bk_books_type set iparenttype = case when length(cbooksid) != length(cuserid) and cbooksid like cuserid || '%'" +
                    " then substr(cbooksid, length(cuserid) + 2, length(cbooksid) - length(cuserid) - 1) else '0'" +
                    " end where cbooksname is not null and cbooksname != '' and iparenttype = 0 and cuserid = ?";
            // Spaces are stripped from the id for this statement only; the name-based statements
            // below bind userId unchanged.
            update += booksTypeDao.executeRaw(updateSql, userId.replace(" ", ""));
        } else {
            updateSql = "update bk_books_type set iparenttype = case when length(cbooksid) != length(cuserid) and cbooksid like cuserid || '%'" +
                    " then substr(cbooksid, length(cuserid) + 2, length(cbooksid) - length(cuserid) - 1) else '0'" +
                    " end where cbooksname is not null and cbooksname != '' and iparenttype = 0";
            update += booksTypeDao.executeRaw(updateSql);
        }

        // This branch tests for null, not emptiness, so an empty userId runs the name-based
        // updates filtered to cuserid = ''. The four fixed book names map to parent types 1–4, but
        // only for books still at 0 after the id-based step.
        if (userId != null) {
            // __EXTRA is a placeholder, replaced with the user filter or with nothing before the
            // SQL runs.
            final String cdSpecialBooks = "update bk_books_type set iparenttype = ? where cbooksname = ? and iparenttype = 0 __EXTRA ";
            String sql = cdSpecialBooks.replace("__EXTRA", " and cuserid = ?");
            update += booksTypeDao.executeRaw(sql, "1", "生意账本", userId);
            update += booksTypeDao.executeRaw(sql, "2", "结婚账本", userId);
            update += booksTypeDao.executeRaw(sql, "3", "装修账本", userId);
            update += booksTypeDao.executeRaw(sql, "4", "旅行账本", userId);
        } else {
            final String cdSpecialBooks = "update bk_books_type set iparenttype = ? where cbooksname = ? and iparenttype = 0 __EXTRA ";
            String sql = cdSpecialBooks.replace("__EXTRA", "");
            update += booksTypeDao.executeRaw(sql, "1", "生意账本");
            update += booksTypeDao.executeRaw(sql, "2", "结婚账本");
            update += booksTypeDao.executeRaw(sql, "3", "装修账本");
            update += booksTypeDao.executeRaw(sql, "4", "旅行账本");
        }
        return update;
    }

    /**
     * 更新用户的流水
     *
     * @param dbHelper dbHelper
     * @param userId   null 更新所有，否则更新单个用户
     * @return 变更行数
     */
    public static int upgradeV8UserBill(DBHelper dbHelper, @Nullable String userId, SimpleArrayMap<String, List<String>> tempUserBillBooks) throws SQLException {
        Date now = new Date();
        // newVersion and versionStr carry the same millisecond value; the raw SQL binds the
        // string, and the temporary UserBill objects take the long.
        long newVersion = now.getTime();
        String timeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(now);
        String versionStr = String.valueOf(now.getTime());
        int update = 0;
        Dao<UserBill, String> userBillDao = dbHelper.getUserBillDao();
        // The batching below truncates the builder back to this prefix's length, so the builder
        // must start with exactly this text.
        final String cuserbilldef = "insert or replace into bk_user_bill(id, cbillid, cuserid, istate, cwritedate, iversion, operatortype, iorder, cbooksid) ";

        // 更新老用户流水的booksId
        String updateBooksId;
        // Normalises old rows tied to the user's default book: cbooksid becomes cuserid and id
        // becomes cbillid/cuserid, so bill 1001 of user u7 gets id 1001/u7. It covers only
        // userId's rows when a user is given, otherwise every user's.
        if (userId != null) {
            updateBooksId = "update bk_user_bill set cbooksid = cuserid, cwritedate=?, iversion=?, operatortype=1, id= cbillid || '/' || cuserid" +
                    " where (cbooksid == cuserid or cbooksid is null or cbooksid = '') USER_EXTRA ";
            String updateSql = updateBooksId.replace("USER_EXTRA", " and cuserid = ?");
            update += userBillDao.executeRaw(updateSql, timeStr, versionStr, userId);
        } else {
            updateBooksId = "update bk_user_bill set cbooksid = cuserid, cwritedate=?, iversion=?, operatortype=1, id= cbillid || '/' || cuserid" +
                    " where (cbooksid == cuserid or cbooksid is null or cbooksid = '') USER_EXTRA ";
            String updateSql = updateBooksId.replace("USER_EXTRA", "");
            update += userBillDao.executeRaw(updateSql, timeStr, versionStr);
        }

        // 生成用户流水
        QueryBuilder<BillType, String> command = dbHelper.getBillTypeDao().queryBuilder();
        // These bill types act as templates; each one's booksType, a comma list, is compared below
        // against a book's parent type.
        command.where().isNull("cparent").or()
                .eq("cparent", "").eq("icustom", "0").ne("istate", 2).and(3);
        List<BillType> oldBillTypeList = command.query();

        // Books still at parent type 0 are left out, which is why upgradeV8 runs
        // updateBooksParentTypeV8 first.
        List<BooksType> booksTypeList;
        if (userId == null) {
            booksTypeList = dbHelper.getBooksTypeDao().queryBuilder().where()
                    .ne("iparenttype", 0).query();
        } else {
            booksTypeList = dbHelper.getBooksTypeDao().queryBuilder().where()
                    .ne("iparenttype", 0).eq("cuserid", userId).and(2).query();
        }

        {
            StringBuilder userBillBuilder = new StringBuilder(cuserbilldef);
            List<String> args = new ArrayList<>();
            int addCnt = 0;
            // For each book and template, a match between the book's parent type and any entry in
            // the template's list adds one select row. An empty list counts as "0", which cannot
            // match these non-zero books. For example, list "1,3" and a book of parent type 3 give
            // id "<bill id>/<book id>".
            for (BooksType bt : booksTypeList) {
                String bookTypeStr = String.valueOf(bt.getParentType());
                for (BillType bl : oldBillTypeList) {
                    String typeStr = TextUtils.isEmpty(bl.getBooksType()) ? "0" : bl.getBooksType();
                    String[] types = typeStr.split(",");

                    for (String type : types) {
                        if (bookTypeStr.equals(type)) {
                            if (addCnt != 0) {
                                userBillBuilder.append(" union all ");
                            }
                            // Each row has seven placeholders, bound in the order the args are
                            // added below; istate and operatortype are the literal '1'.
                            userBillBuilder.append(" select ?, ?, ?, '1', ?, ?, '1', ?, ? ");
                            args.add(bl.getId() + '/' + bt.getBooksId());
                            args.add(bl.getId());
                            args.add(bt.getUserId());
                            args.add(timeStr);
                            args.add(versionStr);
                            args.add(String.valueOf(bl.getOrder()));
                            args.add(bt.getBooksId());
                            addCnt++;

                            // A batch is flushed once it holds 21 rows, which is 147 bound values,
                            // well under SQLite's default limit of 999 host parameters.
                            if (addCnt > 20) {
                                update += userBillDao.executeRaw(userBillBuilder.toString(), args.toArray(new String[args.size()]));
                                args.clear();
                                // Drops everything after the column list, so the next batch starts
                                // from the bare insert prefix.
                                userBillBuilder.delete(cuserbilldef.length(), userBillBuilder.length());
                                addCnt = 0;
                            }
                        }
                    }
                }
            }

            // Writes the last partial batch; when nothing matched, no statement runs.
            if (addCnt > 0) {
                update += userBillDao.executeRaw(userBillBuilder.toString(), args.toArray(new String[args.size()]));
            }
        }

        // From live charges, this adds a visible user bill with order 0 for each bill id used in a
        // book whose id starts with the user id but is not equal to it; bill 1033 is excluded. It
        // runs only in the all-users case.
        final String insertBooksIdUserBill = "insert or replace into bk_user_bill(id, cbillid, cuserid, istate, cwritedate, iversion, operatortype, iorder, cbooksid)" +
                " select distinct uc.ibillid || '/' || uc.cbooksid, uc.ibillid, uc.cuserid, '1',  ?, ?, 1, 0, uc.cbooksid" +
                " from bk_user_charge uc where uc.operatortype != 2 and uc.cuserid != uc.cbooksid and uc.cbooksid like uc.cuserid || '%' " +
                "and uc.ibillid != '1033' ";

        {
            if (userId == null) {
                update += userBillDao.executeRaw(insertBooksIdUserBill, timeStr, versionStr);
            }
        }

        // 复制多账本下的流水
        final String copyUserBillMoreBook = "insert or replace into bk_user_bill(id, cbillid, cuserid, istate, cwritedate, iversion, operatortype, iorder, cbooksid)" +
                " select ub.cbillid || '/' || bt.cbooksid, ub.cbillid, ub.cuserid, ub.istate,  ?, ?, 1, ub.iorder, bt.cbooksid" +
                " from bk_user_bill ub inner join (select bk.cuserid, bk.cbooksid from bk_books_type bk " +
                "       where bk.operatortype != 2 and bk.cbooksname is not null " +
                "       and bk.cbooksname != '' and bk.cbooksid not like bk.cuserid || '%' " +
                "    ) bt on ub.cuserid = bt.cuserid where ub.cbooksid = ub.cuserid and length(ub.cbillid) < 10 USER_EXTRA" +
                " order by cbillid";
        {
            // Copies every short bill id (under 10 characters) from a user's default book into
            // each live named book of that user whose id does not start with the user id, keeping
            // istate and iorder.
            if (userId != null) {
                final String sql = copyUserBillMoreBook.replace("USER_EXTRA", " and ub.cuserid = ?");
                update += userBillDao.executeRaw(sql, timeStr, versionStr, userId);
            } else {
                String sql = copyUserBillMoreBook.replace("USER_EXTRA", "");
                update += userBillDao.executeRaw(sql, timeStr, versionStr);
            }
        }

        {
            // For charges with bill ids longer than 10 characters in books not prefixed by the
            // user id, this adds user bills carrying the bill type's istate and iorder. It runs
            // only in the all-users case.
            if (userId == null) {
                final String updateLoanIco = "insert or replace into bk_user_bill(id, cbillid, cuserid, istate, cwritedate, iversion, operatortype, iorder, cbooksid)" +
                        " select distinct  uc.ibillid || '/' || uc.cbooksid, uc.ibillid, uc.cuserid, bt.istate, ?, ?, 1, bt.iorder, uc.cbooksid" +
                        " from bk_user_charge uc inner join bk_bill_type bt on uc.ibillid = bt.id where uc.operatortype != 2" +
                        " and length(ibillid) > 10 and uc.cbooksid not like uc.cuserid || '%' ";
                update += userBillDao.executeRaw(updateLoanIco, timeStr, versionStr);
            }
        }
        // 添加升级时设置的临时个人流水的账本
        if (userId != null && tempUserBillBooks != null && tempUserBillBooks.size() > 0) {
            // The temporary entries map a book id to its bill ids. Short ids in books that do not
            // start with userId go to badUserBills and are written with createOrUpdate, replacing
            // any existing row; the rest are created plainly.
            List<UserBill> normalUserBills = new ArrayList<>();
            List<UserBill> badUserBills = new ArrayList<>();

            for (int i = 0, size = tempUserBillBooks.size(); i < size; i++) {
                List<String> argBillIds = tempUserBillBooks.valueAt(i);
                String bookId = tempUserBillBooks.keyAt(i);
                boolean isBooksNotUser = !bookId.startsWith(userId);
                for (String billId : argBillIds) {
                    if (isBooksNotUser && billId.length() < 10) {
                        // 账本不是自己的账本，同时用户流水不是自配置的
                        badUserBills.add(new UserBill(new BillType(billId), userId, bookId, 1, now, newVersion, 1, 0));
                    } else {
                        normalUserBills.add(new UserBill(new BillType(billId), userId, bookId, 1, now, newVersion, 1, 0));
                    }
                }
            }
            // one by one, as in addBookUserBill: this runs inside the login transaction
            for (UserBill bill : normalUserBills) update += userBillDao.create(bill);
            // createOrUpdate returns a status object, and its changed-line count is added to the
            // total.
            for (UserBill bad : badUserBills) {
                update += userBillDao.createOrUpdate(bad).getNumLinesChanged();
            }
        }
        return update;
    }

    /**
     * Generates user bills only for the user's live books that have none at all, found by a left
     * join with no matching bk_user_bill row; with none found it returns 0 without writing. Books
     * with a non-zero parent type get the matching templates, and parent type 0 copies the user's
     * default-book short bills. Every book also gets rows for the long bill ids charged in it. All
     * writes share one transaction.
     */
    public static int checkUpgradeV8UserBill(final DBHelper dbHelper, final String userId, final long version) throws SQLException {
        GenericRawResults<String[]> usingBooksId = dbHelper.getBooksTypeDao().queryRaw("select bt.cbooksid, bt.iparenttype from bk_books_type bt" +
                " left join bk_user_bill ub on bt.cbooksid = ub.cbooksid where bt.cuserid = ? and ub.id is null and bt.operatortype != 2 ", userId);
        final List<String[]> books = usingBooksId.getResults();
        if (books.size() == 0) {
            return 0;
        }
        Date now = new Date();
        final String timeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(now);
        QueryBuilder<BillType, String> billTypeQuery = dbHelper.getBillTypeDao().queryBuilder();
        billTypeQuery.where().isNull("cparent").or()
                .eq("cparent", "").eq("icustom", "0").ne("istate", 2).and(3);

        final List<BillType> billTypes = billTypeQuery.query();
        return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                StringBuilder userBillBuilder = new StringBuilder("insert or replace into bk_user_bill(id, cbillid, cuserid, istate, cwritedate, iversion, operatortype, iorder, cbooksid) ");
                List<String> userBillArgs = new ArrayList<>();
                String versionStr = String.valueOf(version);
                int addCnt = 0, updateCnt = 0;
                for (String[] book : books) {
                    String bookId = book[0];
                    String parentType = book[1];
                    // iparenttype arrives as text from the raw query, so the test compares it with
                    // the string "0".
                    if (!"0".equals(parentType)) {
                        for (BillType bl : billTypes) {
                            String typeStr = TextUtils.isEmpty(bl.getBooksType()) ? "0" : bl.getBooksType();
                            String[] types = typeStr.split(",");

                            for (String type : types) {
                                if (parentType.equals(type)) {
                                    if (addCnt != 0) {
                                        userBillBuilder.append(" union all ");
                                    }
                                    userBillBuilder.append(" select ?, ?, ?, '1', ?, ?, '1', ?, ? ");
                                    userBillArgs.add(bl.getId() + '/' + bookId);
                                    userBillArgs.add(bl.getId());
                                    userBillArgs.add(userId);
                                    userBillArgs.add(timeStr);
                                    userBillArgs.add(versionStr);
                                    userBillArgs.add(String.valueOf(bl.getOrder()));
                                    userBillArgs.add(bookId);
                                    addCnt++;

                                    // Uses the same 21-row batching as upgradeV8UserBill; one
                                    // template batch can span several books and is flushed after
                                    // the loop.
                                    if (addCnt > 20) {
                                        updateCnt += dbHelper.getUserBillDao().executeRaw(userBillBuilder.toString(), userBillArgs.toArray(new String[userBillArgs.size()]));
                                        userBillArgs.clear();
                                        // The prefix length comes from a repeat of the builder's
                                        // initial literal, so the two strings must stay identical.
                                        userBillBuilder.delete("insert or replace into bk_user_bill(id, cbillid, cuserid, istate, cwritedate, iversion, operatortype, iorder, cbooksid) ".length(), userBillBuilder.length());
                                        addCnt = 0;
                                    }
                                }
                            }
                        }
                    } else {
                        final String copyUserBillMoreBook = "insert or replace into bk_user_bill(id, cbillid, cuserid, istate, cwritedate, iversion, operatortype, iorder, cbooksid)" +
                                " select ub.cbillid || '/' || ?, ub.cbillid, ub.cuserid, ub.istate,  ?, ?, ub.operatortype, ub.iorder, ?" +
                                " from bk_user_bill ub where ub.cbooksid = ub.cuserid and ub.cuserid = ? and length(ub.cbillid) < 10" +
                                " order by cbillid;";
                        // The arguments bind in placeholder order: id suffix, write time, version,
                        // book id, then the user filter. Unlike the all-users copy, operatortype
                        // is copied from the source row.
                        updateCnt += dbHelper.getUserBillDao().executeRaw(copyUserBillMoreBook, bookId, timeStr, versionStr, bookId, userId);
                    }
                    final String updateLoanIco = "insert or replace into bk_user_bill(id, cbillid, cuserid, istate, cwritedate, iversion, operatortype, iorder, cbooksid)" +
                            " select distinct  uc.ibillid || '/' || uc.cbooksid, uc.ibillid, uc.cuserid, bt.istate, ?, ?, 1, bt.iorder, uc.cbooksid" +
                            " from bk_user_charge uc inner join bk_bill_type bt on uc.ibillid = bt.id where uc.operatortype != 2" +
                            " and length(ibillid) > 10 and uc.cbooksid = ? ";
                    // Runs for every book, whatever its parent type.
                    updateCnt += dbHelper.getUserBillDao().executeRaw(updateLoanIco, timeStr, versionStr, bookId);
                }

                if (addCnt > 0) {
                    updateCnt += dbHelper.getUserBillDao().executeRaw(userBillBuilder.toString(), userBillArgs.toArray(new String[userBillArgs.size()]));
                }
                return updateCnt;
            }
        });
    }

    /**
     * Converts loan-linked charges (bill 3 or 4 with a non-empty loanid) to the type/typeId
     * scheme. Each gets type 2, a typeId taken from the former loanid, a cleared loanid and
     * version lastVersion. Before that, the charge date is moved to the loan date where the rules
     * below apply. An SQLException ends the loop and is logged only in debug builds.
     */
    public static void updateV8LoanOwedCharge(DBHelper dbHelper, long lastVersion) {
        try {
            Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
            Dao<LoanOwed, String> loanOwedDao = dbHelper.getLoanOwedDao();

            QueryBuilder<UserCharge, String> userChargeQueryBuilder = userChargeDao.queryBuilder();
            userChargeQueryBuilder.where().in("ibillid", "3", "4").isNotNull("loanid")
                    .ne("loanid", "").and(3);
            List<UserCharge> userChargeList = userChargeQueryBuilder.query();
            for (UserCharge userCharge : userChargeList) {
                // queryForId may return null when the loan row is missing; such a charge is
                // skipped.
                LoanOwed loanOwed = loanOwedDao.queryForId(userCharge.getLoanId());
                if (loanOwed == null) continue;
                // Ongoing loans (isEnd 0) always set the date. For an ended type 0 loan, a bill 3
                // charge must be on thisFund and a bill 4 charge on targetFund; other types swap
                // the funds. For example, an ended type 0 loan with thisFund 2 gives a bill 3
                // charge from fund 2 the loan date, while one from fund 5 keeps its own date.
                if (loanOwed.getType() == 0) {
                    if (loanOwed.getIsEnd() == 0) {
                        userCharge.setDate(loanOwed.getLoanOwedDate());
                    } else {
                        String billId = userCharge.getBillId();
                        String userFundId = userCharge.getFundAccount().getFundId();
                        if ((billId.equals("3") && userFundId.equals(loanOwed.getThisFund().getFundId()))
                                || (billId.equals("4") && userFundId.equals(loanOwed.getTargetFund().getFundId()))) {
                            userCharge.setDate(loanOwed.getLoanOwedDate());
                        }
                    }
                } else {
                    if (loanOwed.getIsEnd() == 0) {
                        userCharge.setDate(loanOwed.getLoanOwedDate());
                    } else {
                        String billId = userCharge.getBillId();
                        String userFundId = userCharge.getFundAccount().getFundId();
                        if ((billId.equals("3") && userFundId.equals(loanOwed.getTargetFund().getFundId()))
                                || (billId.equals("4") && userFundId.equals(loanOwed.getThisFund().getFundId()))) {
                            userCharge.setDate(loanOwed.getLoanOwedDate());
                        }
                    }
                }
                // The conversion runs for every charge with a loaded loan, even when no date rule
                // matched.
                userCharge.setType(2);
                userCharge.setTypeId(userCharge.getLoanId());
                userCharge.setLoanId(null);
                userCharge.setVersion(lastVersion);
                userChargeDao.update(userCharge);
            }
        } catch (SQLException ex) {
            if (AppConfig2.DEBUG) {
                Log.e("---", "updateV8LoanOwedCharge failed!", ex);
            }
        }
    }

    // 更新借入借出帐户的颜色为系统定义的颜色
    public static void updateV8LoanOwedAccountColor(DBHelper dbHelper, String userId, long lastVersion) {
        try {

            // Finds child accounts of parent 10 not coloured #a883d8 and of parent 11 not coloured
            // #ef6161, optionally for one user. It sets the expected colour and stamps
            // lastVersion, operatortype 1 and the current time.
            Dao<FundAccount, String> fundAccountDao = dbHelper.getFundAccountDao();
            QueryBuilder<FundAccount, String> fundBuilder = fundAccountDao.queryBuilder();
            // The where tree is (cparent 10 and wrong colour) or (cparent 11 and wrong colour);
            // with a user id, and(2) then wraps that group together with cuserid = userId.
            Where<FundAccount, String> where = fundBuilder.where();
            where.eq("cparent", "10").ne("ccolor", "#a883d8").and(2)
                    .eq("cparent", "11").ne("ccolor", "#ef6161").and(2).or(2);
            if (!TextUtils.isEmpty(userId)) {
                where.eq("cuserid", userId).and(2);
            }
            List<FundAccount> fundAccountList = fundBuilder.query();
            Date date = new Date();
            for (FundAccount fundAccount : fundAccountList) {
                // Each result was matched through cparent, so its parent's fund id is 10 or 11 and
                // exactly one branch sets the colour.
                if (fundAccount.getParent().getFundId().equals("10")) {
                    fundAccount.setColor("#a883d8");
                }
                if (fundAccount.getParent().getFundId().equals("11")) {
                    fundAccount.setColor("#ef6161");
                }
                fundAccount.setVersion(lastVersion);
                fundAccount.setOperationType(1);
                fundAccount.setUpdateTime(date);
                fundAccountDao.update(fundAccount);
            }

        } catch (SQLException ex) {
            if (AppConfig2.DEBUG) {
                Log.e("---", "updateV8LoanOwedAccountColor failed!", ex);
            }
        }
    }

    /**
     * Runs one of two raw updates from string resources: with a user id it binds the version and
     * the user id twice, otherwise only the version. Errors are always logged, without the debug
     * check used by the two methods above.
     */
    public static void updateV8LoanOwedChargeItem(DBHelper dbHelper, String userId, long lastVersion) {
        try {
            Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
            if (!TextUtils.isEmpty(userId)) {
                userChargeDao.updateRaw(JZApp.getAppContext().getString(R.string.updateV8LoanOwedChargeItemWithUser), String.valueOf(lastVersion), userId, userId);
            } else {
                userChargeDao.updateRaw(JZApp.getAppContext().getString(R.string.updateV8LoanOwedChargeItem), String.valueOf(lastVersion));
            }
        } catch (SQLException ex) {
            Log.e("---", "updateV8LoanOwedChargeItem failed!", ex);
        }
    }

    /**
     * v9更新自配置收支与借入借出流水的类型
     */
    private static void updateV9AutoConfigOrLoanCharge(final DBHelper dbHelper) {
        // Using the overall last version, this retypes every charge that has an auto config id or
        // a loan id: type 1 with the config id, or type 2 with the loan id. A charge with both
        // ends up as type 2, because the loan branch runs second. Rows get the last version
        // itself, not + 1.
        DaoManager2.getInstance().getRecordDao().getLastVersion(JZApp.getAppContext(), null)
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) {
                        try {
                            Dao<UserCharge, String> dao = dbHelper.getUserChargeDao();
                            // or() joins the two not-null tests, so a row whose ids are empty
                            // strings still matches; it is stamped but not retyped.
                            List<UserCharge> result = dao.queryBuilder().where().isNotNull("iconfigid").or().isNotNull("loanid").query();
                            if (result != null) {
                                for (UserCharge userCharge : result) {
                                    if (!TextUtils.isEmpty(userCharge.getAutoConfigId())) {
                                        userCharge.setType(1);
                                        userCharge.setTypeId(userCharge.getAutoConfigId());
                                    }
                                    if (!TextUtils.isEmpty(userCharge.getLoanId())) {
                                        userCharge.setType(2);
                                        userCharge.setTypeId(userCharge.getLoanId());
                                    }
                                    userCharge.setVersion(aLong);
                                    userCharge.setOperationType(1);
                                    dao.update(userCharge);
                                }
                            }

                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Copies the user's old books type into the extra, then reads the pref stored under "userId"
     * and the pref stored under that value. An email-shaped value is kept as the last email. The
     * password candidate comes either from the user's fund password or from that pref value.
     */
    private static void moveUserUnSyncField(User user, UserExtra userExtra) {

        userExtra.setCurBooksType(user.getOldBooksType());
        String userId = PrefUtils.getString(JZApp.getAppContext(), "userId");
        Context appContext = JZApp.getAppContext();
        //记录上次登录的邮箱
        String email = PrefUtils.getString(appContext, userId);
        boolean isEmail = (email != null && Patterns.EMAIL.matcher(email).matches());
        boolean isLast = (!TextUtils.isEmpty(userId) && userId.equals(userId));
        String fPwd;
        if (isEmail) {
            userExtra.setLastEmail(email);
            fPwd = user.getFundPwd();
        } else if (isLast) {
            fPwd = email;
        } else {
            fPwd = user.getFundPwd();
        }

        // Any candidate longer than one character clears the gesture password and turns the
        // fingerprint flag off in the extra.
        if (fPwd != null && fPwd.length() > 1) {
            userExtra.setGesturePwd(null);
            userExtra.setHasFingerPwd(JZApp.getAppContext(), false);
        }

        // Once read, a non-empty pref value is overwritten with an empty string.
        if (!TextUtils.isEmpty(email)) {
            PrefUtils.putString(appContext, userId, "");
        }
    }

    /**
     * Sets cbilltype to "all" on every budget row, since the builder has no where clause. Returns
     * the rows changed, or 0 after a logged failure.
     */
    private static int updateOldBudgetBillType(DBHelper dbHelper) {
        int res = 0;
        try {
            UpdateBuilder<Budget, String> updateBuilder = dbHelper.getBudgetDao().updateBuilder();
            updateBuilder.updateColumnValue("cbilltype", "all");
            res = updateBuilder.update();
        } catch (SQLException e) {
            new Logger2().error("updateOldBudgetBillType failed!", e);
        }

        return res;
    }

    /**
     * Sets operatortype 2 and the given version on active period configs (istate 1) whose book has
     * operatortype 2. The count is logged only when it is non-zero.
     */
    public static void fixOldBkAaDelete(Context context, long lastVersion) {
        try {
            DBHelper dbHelper = DBHelper.getInstance(context);

            final String deleteCPCSql = "update bk_charge_period_config set operatortype = 2, iversion = ? where iconfigid in " +
                    "(select cp.iconfigid from bk_charge_period_config cp, bk_books_type bt where cp.cbooksid = bt.cbooksid " +
                    "and bt.operatortype = 2 and cp.operatortype != 2 and cp.istate = 1)";

            int res = dbHelper.getAutoConfigDao().updateRaw(deleteCPCSql, String.valueOf(lastVersion));

            if (res > 0) {
                new Logger2().error("修复%d条删除账本未删除相应的周期记账的周期记账配置", res);
            }
        } catch (SQLException e) {
            new Logger2().error("fixOldBkAaDelete failed!", e);
        }
    }

    /**
     * Sets operatortype 2 and lastVersion on type-2 charges whose cid appears as the loanid of a
     * loan with operatortype 2; failures are logged.
     */
    public static void fixLownChargeDelete(Context context, long lastVersion) {
        try {
            DBHelper dbHelper = DBHelper.getInstance(context);

            final String deleteChargeSql = "update bk_user_charge set operatortype = 2, iversion = ? where ichargetype = 2 " +
                    "and operatortype != 2 and cid in (" +
                    "    select loanid from bk_loan where operatortype = 2" +
                    ")";
            int res = dbHelper.getUserChargeDao().updateRaw(deleteChargeSql, String.valueOf(lastVersion));
            if (res > 0) {
                new Logger2().error("修复%d条删除借贷未删除对应的流水的流水条数", res);
            }
        } catch (SQLException e) {
            new Logger2().error("fixLownChargeDelete failed!", e);
        }
    }

    /**
     * Runs mergeOldUserBillToNew without sync items for every row of bk_user, whatever its
     * operatortype; users already merged contribute 0.
     */
    static int upgradeV16UserBill(Context context) throws SQLException {
        DBHelper instance = DBHelper.getInstance(context);
        GenericRawResults<String[]> rows = instance.getUserDao().queryRaw("select cuserid from bk_user");
        int updated = 0;
        for (String[] row : rows.getResults()) {
            String userId = row[0];
            updated += mergeOldUserBillToNew(context, userId, null);
        }

        return updated;
    }

    /**
     * 将V17升级版本中旧的微信钱包和支付宝的id颠倒
     */
    public static void updateV17FundAccount(final Context context) {
        DaoManager2.getInstance().getRecordDao().getLastVersion(context, null).subscribe(new Consumer<Long>() {
            @Override
            public void accept(final Long aLong) {
                try {
                    final DBHelper dbHelper = DBHelper.getInstance(context);

                    TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Object>() {
                        @Override
                        public Object call() throws Exception {
                            // Both child updates below carry last version + 1 and the current
                            // time; the parent id changes made by updateId carry no new version.
                            long version = aLong + 1;
                            Date now = new Date();
                            Dao<FundAccount, String> fundAccountDao = dbHelper.getFundAccountDao();
                            FundAccount wechat = fundAccountDao.queryBuilder().where().eq("cfundid", "14")
                                    .eq("cicoin", "ft_weixin").and(2).queryForFirst();
                            FundAccount zhifubao = fundAccountDao.queryBuilder().where().eq("cfundid", "13")
                                    .eq("cicoin", "ft_zhifubao").and(2).queryForFirst();
                            // Swaps the ids of the two parents found above through a temporary id
                            // "-14". The one found under 14 moves to -14, the one found under 13
                            // moves to 14, and then the first one takes 13, so no step reuses an
                            // id still in use. Nothing is swapped unless both are found with their
                            // expected icons.
                            if (zhifubao != null && wechat != null) {
                                fundAccountDao.updateId(wechat, "-14");
                                fundAccountDao.updateId(zhifubao, "14");
                                fundAccountDao.updateId(wechat, "13");
                            }

                            //将14 的子帐户设置为13
                            UpdateBuilder<FundAccount, String> updateBuilder = fundAccountDao.updateBuilder();
                            updateBuilder.updateColumnValue("cparent", "13")
                                    .updateColumnValue("iversion", version)
                                    .updateColumnValue("cwritedate", now)
                                    .where().eq("cparent", "14")
                                    .eq("cicoin", "ft_weixin")
                                    .ne("operatortype", 2).and(3);
                            updateBuilder.update();

                            //将13 的子帐户设置为14
                            updateBuilder = fundAccountDao.updateBuilder();
                            // Children are also matched by their own icon, so the children moved
                            // to 13 by the first update, which carry the other icon, are not
                            // picked up again here.
                            updateBuilder.updateColumnValue("cparent", "14")
                                    .updateColumnValue("iversion", version)
                                    .updateColumnValue("cwritedate", now)
                                    .where().eq("cparent", "13")
                                    .eq("cicoin", "ft_zhifubao")
                                    .ne("operatortype", 2).and(3);
                            updateBuilder.update();

                            return null;
                        }
                    });

                } catch (SQLException e) {
                    new Logger2().error("updateV17FundAccount failed!", e);
                }
            }
        });
    }

    /**
     * Builds a user's new-style bill types from older data, once per user: if any bill-type row
     * exists for userId, it returns 0. Candidates come from user bills used by charges, by active
     * auto configs, by budgets and by the optional sync items, followed by the template defaults
     * for each book. All are stamped with last id + 1 and created one by one, and the count is
     * returned.
     */
    public static int mergeOldUserBillToNew(Context context, String userId, List<SyncBookData.BookBillItem> bookBillItems) throws SQLException {
        DBHelper instance = DBHelper.getInstance(context);
        boolean hasMerged = instance.getUserBillTypeDao().queryBuilder().where().eq("cuserid", userId).countOf() > 0;
        if (hasMerged) return 0;

        long version = DaoManager2.getInstance().getRecordDao().getLastId(context, userId);
        Date now = new Date();

        // LinkedHashSet keeps insertion order and drops entries that UserBillType's equals treats
        // as duplicates, so the first source to add an entry wins.
        Set<UserBillType> newUserBillTypeList = new LinkedHashSet<>();

        QueryBuilder<UserCharge, String> userChargeBuilder = instance.getUserChargeDao().queryBuilder();
        // The condition tree is cuserid = userId and (ichargeid is not null, or a bill id longer
        // than 10 characters).
        userChargeBuilder.where().eq("cuserid", userId)
                .isNotNull("ichargeid")
                .raw("length(bk_user_charge.ibillid) > 10").or(2).and(2);

        QueryBuilder<UserBill, String> userBillBuilder = instance.getUserBillDao().queryBuilder();

        List<Pair<String, String>> columnMaps = new ArrayList<>(3);
        columnMaps.add(new Pair("cuserid", "cuserid"));
        columnMaps.add(new Pair("cbooksid", "cbooksid"));
        columnMaps.add(new Pair("cbillid", "ibillid"));
        // The join matches cbillid to ibillid; the raw where below adds the cuserid and cbooksid
        // equality between the two tables.
        userBillBuilder.distinct().join(columnMaps.get(2).first, columnMaps.get(2).second, userChargeBuilder,
                QueryBuilder.JoinType.LEFT, QueryBuilder.JoinWhereOperation.AND);
        userBillBuilder.where().raw("bk_user_bill.cuserid = bk_user_charge.cuserid and bk_user_bill.cbooksid = bk_user_charge.cbooksid");
        int addCnt = 0;
        for (UserBill userBill : userBillBuilder.query()) {
            UserBillType userBillType = UserBillType.fromOldUserBill(userBill);
            // addCnt tracks the highest order seen across all sources, so the defaults appended at
            // the end continue after it.
            addCnt = userBill.getOrder() > addCnt ? userBill.getOrder() : addCnt;
            userBillType.setVersion(version + 1);
            // The new row gets operatortype 2 when the old istate was 0 or the old operatortype
            // was 2, otherwise 1. For example, istate 1 with operatortype 2 gives 2.
            userBillType.setOperationType(userBill.getState() == 0 || userBill.getOperationType() == 2 ? 2 : 1);
            userBillType.setUpdateTime(now);
            newUserBillTypeList.add(userBillType);
        }

        // 复制自配置流水
        QueryBuilder<AutoConfig, String> autoConfigBuild = instance.getAutoConfigDao().queryBuilder();
        autoConfigBuild.where().eq("cuserid", userId).ne("operatortype", 2).and(2);

        QueryBuilder<UserBill, String> acUserbillBuild = instance.getUserBillDao().queryBuilder();
        List<Pair<String, String>> autoConfigMap = new ArrayList<>(3);
        autoConfigMap.add(new Pair("cuserid", "cuserid"));
        autoConfigMap.add(new Pair("cbooksid", "cbooksid"));
        autoConfigMap.add(new Pair("cbillid", "ibillid"));
        acUserbillBuild.distinct().join(autoConfigMap.get(2).first, autoConfigMap.get(2).second, autoConfigBuild,
                QueryBuilder.JoinType.INNER, QueryBuilder.JoinWhereOperation.AND);
        acUserbillBuild.where().raw("bk_user_bill.cuserid = bk_charge_period_config.cuserid and bk_user_bill.cbooksid = bk_charge_period_config.cbooksid");
        for (UserBill userBill : acUserbillBuild.query()) {
            UserBillType userBillType = UserBillType.fromOldUserBill(userBill);
            addCnt = userBill.getOrder() > addCnt ? userBill.getOrder() : addCnt;
            userBillType.setVersion(version + 1);
            userBillType.setOperationType(userBill.getState() == 0 || userBill.getOperationType() == 2 ? 2 : 1);
            userBillType.setUpdateTime(now);
            newUserBillTypeList.add(userBillType);
        }

        // 复制预算流水
        QueryBuilder<Budget, String> budgetBuilder = instance.getBudgetDao().queryBuilder();
        // Only live budgets of this user that list explicit bill types, not "all".
        budgetBuilder.where().ne("cbilltype", "all").ne("operatortype", 2).eq("cuserid", userId).and(3);
        List<Budget> budgets = budgetBuilder.query();

        QueryBuilder<UserBill, String> ubBudgetBuilder = instance.getUserBillDao().queryBuilder();
        for (Budget budget : budgets) {
            // Each budget's comma list is checked id by id; empty entries, such as the one in
            // "1001,,1002", are skipped.
            String[] billTypeIds = budget.getBillType().split(",");
            String booksId = budget.getBooksType().getBooksId();
            StringBuilder newBillType = new StringBuilder();
            for (String billTypeId : billTypeIds) {
                if (TextUtils.isEmpty(billTypeId)) continue;

                // Calling where() again replaces the previous conditions, so one builder serves
                // every lookup.
                ubBudgetBuilder.where().eq("cuserid", userId).eq("cbooksid", booksId).eq("cbillid", billTypeId).and(3);
                UserBill budgetUserBill = ubBudgetBuilder.queryForFirst();
                if (budgetUserBill != null) {
                    addCnt = budgetUserBill.getOrder() > addCnt ? budgetUserBill.getOrder() : addCnt;
                    if (newBillType.length() > 0) {
                        newBillType.append(",");
                    }
                    newBillType.append(budgetUserBill.getBillType().getId());

                    UserBillType userBillType = UserBillType.fromOldUserBill(budgetUserBill);
                    userBillType.setVersion(version + 1);
                    userBillType.setOperationType(budgetUserBill.getState() == 0 || budgetUserBill.getOperationType() == 2 ? 2 : 1);
                    userBillType.setUpdateTime(now);
                    newUserBillTypeList.add(userBillType);
                }
            }

            // The budget is rewritten to keep only the ids that have a user bill: "1001,1002" with
            // only 1001 found becomes "1001", and with none found it becomes empty.
            if (!TextUtils.equals(newBillType.toString(), budget.getBillType())) {
                budget.setBillType(newBillType.toString());
                budget.setVersion(version + 1);
                budget.setOperationType(1);
                budget.setUpdateTime(now);
                instance.getBudgetDao().update(budget);
            }
        }

        if (bookBillItems != null && bookBillItems.size() > 0) {
            QueryBuilder<UserBill, String> bbBuilder = instance.getUserBillDao().queryBuilder();
            for (SyncBookData.BookBillItem item : bookBillItems) {
                // An item without a book id is looked up in the user's default book, whose id is
                // the user id.
                bbBuilder.where().eq("cuserid", userId).eq("cbooksid", TextUtils.isEmpty(item.getBookId()) ? userId : item.getBookId())
                        .eq("cbillid", item.getBillId()).and(3);
                UserBill userBill = bbBuilder.queryForFirst();
                if (userBill != null) {
                    addCnt = userBill.getOrder() > addCnt ? userBill.getOrder() : addCnt;
                    // A row found without a bill type gets one built from the item's bill id
                    // before conversion.
                    if (userBill.getBillType() == null) {
                        userBill.setBillType(new BillType(item.getBillId()));
                    }
                    UserBillType userBillType = UserBillType.fromOldUserBill(userBill);
                    userBillType.setVersion(version + 1);
                    userBillType.setOperationType(userBill.getState() == 0 || userBill.getOperationType() == 2 ? 2 : 1);
                    userBillType.setUpdateTime(now);
                    newUserBillTypeList.add(userBillType);
                }
            }
        }


        // 添加缺省流水
        Map<Integer, List<UserBillType>> typeListMap = DaoManager2.getInstance().getUserBillTypeDao().loadBillTypesByParent(context);

        String sql = context.getString(R.string.userAccountBookIds);
        // Same book query as addDefaultUserBillData. Each template gets the next order after the
        // highest so far, so a maximum of 12 makes the defaults 13, 14 and onward.
        for (String[] idType : instance.getBooksTypeDao().queryRaw(sql, userId, userId).getResults()) {
            String booksId = idType[0];
            int parentT = Integer.valueOf(idType[1]);
            List<UserBillType> billTypeList = typeListMap.get(parentT);
            if (billTypeList != null) {
                for (UserBillType billType : billTypeList) {
                    UserBillType userBillType = UserBillType.copyFrom(billType);
                    ++addCnt;
                    userBillType.setOrder(addCnt);
                    userBillType.setBooksId(booksId);
                    userBillType.setUserId(userId);
                    userBillType.setVersion(version + 1);
                    userBillType.setOperationType(1);
                    userBillType.setUpdateTime(now);
                    newUserBillTypeList.add(userBillType);
                }
            } else {
                Log.e("---", "mergeOldUserBillToNew parentType not found!" + parentT);
            }
        }

        // one by one, as in addBookUserBill: this runs inside the login transaction
        int added = 0;
        for (UserBillType billType : newUserBillTypeList) added += instance.getUserBillTypeDao().create(billType);
        return added;
    }

    /**
     * For the current user, this creates the fund account with suffix -8 under parent 17 if it is
     * absent, at last version + 1. Its order is Integer.MAX_VALUE, the largest possible value. The
     * current user is read inside the callback.
     */
    public static void addFixedFINProductFundAccount(final Context context) {
        DaoManager2.getInstance().getRecordDao().getLastVersion(context, null)
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        User currentUser = JZApp.getCurrentUser();
                        String userId = currentUser.getUserId();
                        DBHelper dbHelper = DBHelper.getInstance(context);
                        Dao<FundAccount, String> accountDao = dbHelper.getFundAccountDao();
                        FundAccount fundAccount = accountDao.queryForId(userId + "-8");
                        if (fundAccount == null) {
                            Date now = new Date();
                            fundAccount = generateFundAccountMoney(userId + "-8", userId, "17", "固定收益理财",
                                    "#4ea2ff", "ft_gushou", now, aLong + 1, "", Integer.MAX_VALUE, 1,
                                    "#4ea2ff", "#84befd");
                            accountDao.createOrUpdate(fundAccount);
                        }
                    }
                });
    }

    /**
     * Works like the previous method for suffix -9 under parent 22, with order Integer.MAX_VALUE -
     * 10.
     */
    public static void addExpenseFundAccount(Context context) {
        final Context appCon = context.getApplicationContext();

        DaoManager2.getInstance().getRecordDao().getLastVersion(appCon, null)
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        User currentUser = JZApp.getCurrentUser();
                        String userId = currentUser.getUserId();
                        DBHelper dbHelper = DBHelper.getInstance(appCon);
                        Dao<FundAccount, String> accountDao = dbHelper.getFundAccountDao();
                        FundAccount fundAccount = accountDao.queryForId(userId + "-" + 9);
                        if (fundAccount == null) {
                            Date now = new Date();
                            fundAccount = generateFundAccountMoney(userId + "-" + 9, userId, "22",
                                    "报销", "#4ea2ff", "ft_baoxiao", now, aLong + 1L, "",
                                    Integer.MAX_VALUE - 10, 1, "#81b9f0", "#8ddbef");

                            accountDao.createOrUpdate(fundAccount);
                        }
                    }
                });
    }

    /**
     * Adds the current user's "_expense" book through the DaoManager2 books DAO when it is
     * missing, at last version + 1; otherwise the chain emits 0. It is subscribed without
     * handlers, so the result is not used.
     */
    public static void addExpenseVirtualBook(Context context) {
        final Context appCon = context.getApplicationContext();

        final DaoManager2 service = DaoManager2.getInstance();
        service.getRecordDao().getLastVersion(appCon, null)
                .flatMap(new Function<Long, SingleSource<?>>() {
                    @Override
                    public SingleSource<?> apply(Long aLong) throws Exception {
                        DBHelper dbHelper = DBHelper.getInstance(appCon);
                        Dao<BooksType, String> dao = dbHelper.getBooksTypeDao();
                        User currentUser = JZApp.getCurrentUser();
                        String userId = currentUser.getUserId();
                        BooksType booksType = dao.queryForId(userId + "_expense");
                        if (booksType == null) {
                            BooksType newBook = new BooksType(userId + "_expense", "expens",
                                    "", 0, userId, new Date(), aLong + 1L, 0,
                                    "", -1);
                            return service.getBooksTypeDao().insertBooksType(appCon, newBook);
                        } else {
                            return Single.just(0);
                        }
                    }
                }).subscribe();
    }

    /**
     * Copies cwritedate into a null clientadddate for live credit repayments, then sets a new
     * write time, last id + 1 and operatortype 1. The count query lets it return early, without
     * computing a version, when there is nothing to fill.
     */
    public static void addCreditRefundClientAddDate(Context context) {
        final Context appContext = context.getApplicationContext();
        try {
            DBHelper dbHelper = DBHelper.getInstance(appContext);
            Dao<CreditRepayment, String> dao = dbHelper.getCreditRepaymentDao();
            final long count = dao.queryRawValue("select count(1) from bk_credit_repayment cr where clientadddate is null and operatortype != 2");
            if (count == 0) return;
            final long newVersion = DaoManager2.getInstance().getRecordDao().getLastId(appContext, null) + 1;
            String newDate = DateUtils.getDateTimeMillisFormat().format(new Date());
            int updateCount = dao.updateRaw("update bk_credit_repayment set clientadddate = cwritedate , iversion = ?, " +
                    "cwritedate = ?, operatortype = 1  where clientadddate is null and operatortype != 2", String.valueOf(newVersion), newDate);
            if (updateCount > 0) {
                new Logger2().info("addCreditRefundClientAddDate success,update count: " + updateCount);
            }
        } catch (Exception e) {
            new Logger2().error("addCreditRefundClientAddDate failed!", e);
        }
    }

    /**
     * Covers live credit repayments with at least one instalment whose card is a child of account
     * 16, moving the repayment month as the existing comment describes. For example, an apply date
     * on the 15th of one month with a repayment month two months later in the same year becomes
     * the 1st of the apply month, keeping its time of day. Rows use the last id, not + 1.
     */
    public static void fixCreditRepaymentMonth(Context context) {
        try {
            DBHelper dbHelper = DBHelper.getInstance(context);
            Dao<CreditRepayment, String> creditDao = dbHelper.getCreditRepaymentDao();
            QueryBuilder<CreditRepayment, String> creditBuilder = creditDao.queryBuilder();
            QueryBuilder<FundAccount, String> fundBuilder = dbHelper.getFundAccountDao().queryBuilder();
            Calendar calendar = Calendar.getInstance();
            Date now = calendar.getTime();
            long newVersion = DaoManager2.getInstance().getRecordDao().getLastId(context, null);
            creditBuilder.where().ne("operatortype", 2).gt("iinstalmentcount", 0).and(2);
            fundBuilder.where().eq("cparent", "16");
            // Joins ccardid to cfundid, so only repayments whose card matches fundBuilder's
            // cparent 16 filter are returned.
            creditBuilder.join("ccardid", "cfundid", fundBuilder);
            List<CreditRepayment> results = creditBuilder.query();
            for (CreditRepayment creditRepayment : results) {
                Date applyDate = creditRepayment.getApplyDate();
                Date repaymentMonth = creditRepayment.getRepaymentMonth();
                // 同一年内还款月与申请月不一致时，将还款月改为申请日期所在月的1号
                if (applyDate.getYear() != repaymentMonth.getYear() || applyDate.getMonth() == repaymentMonth.getMonth()) continue;
                calendar.setTime(applyDate);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                creditRepayment.setRepaymentMonth(calendar.getTime());
                creditRepayment.setWriteDate(now);
                creditRepayment.setVersion(newVersion);
                creditRepayment.setOperatorType(1);
                creditDao.update(creditRepayment);
            }
        } catch (SQLException e) {
            new Logger2().error("fixCreditRepaymentMonth failed!", e);
        }
    }

    /**
     * 为没有申请日期的还款记录补上对应流水的日期
     */
    public static void fixCreditRepaymentApplyDate(Context context) {
        // For each live repayment that lacks an apply date, this finds the user's charge whose cid
        // equals the repayment id and copies its date. Repayments without such a charge stay
        // unchanged. The version is the last id itself.
        try {
            DBHelper dbHelper = DBHelper.getInstance(context);
            Dao<CreditRepayment, String> creditDao = dbHelper.getCreditRepaymentDao();
            QueryBuilder<CreditRepayment, String> creditBuilder = creditDao.queryBuilder();
            QueryBuilder<UserCharge, String> chargeBuilder = DBHelper.getInstance(context).getUserChargeDao().queryBuilder();
            Date now = Calendar.getInstance().getTime();
            long newVersion = DaoManager2.getInstance().getRecordDao().getLastId(context, null);
            List<CreditRepayment> results = creditBuilder.where().ne("operatortype", 2).query();
            for (CreditRepayment temp : results) {
                if (temp.getApplyDate() != null) continue;

                // where() resets the builder's conditions on each pass, so the builder is reused
                // for every repayment.
                UserCharge repaymentCharge = chargeBuilder.where().eq("cuserid", temp.getUserId())
                        .eq("cid", temp.getRepaymentId()).and(2).queryForFirst();
                if (repaymentCharge != null) {
                    temp.setApplyDate(repaymentCharge.getDate());
                    temp.setOperatorType(1);
                    temp.setWriteDate(now);
                    temp.setVersion(newVersion);
                    creditDao.update(temp);
                }
            }
        } catch (SQLException e) {
            new Logger2().error("fixCreditRepaymentMonthAndApplyDate failed!", e);
        }
    }

    /**
     * 添加“消费贷”(“24”)与“京东白条”(“23”)帐户，
     * “23”与“16”账户的父账户为“24”
     */
    public static void upgradeV25FundAccountData(Context context) {
        // Parent 24 is created before 23 because 23 is built with it as its parent; both use
        // createIfNotExists. Account 16 is moved under 24 only while it has no parent, stamped
        // with last id + 1.
        try {
            DBHelper dbHelper = DBHelper.getInstance(context);
            Dao<FundAccount, String> fundDao = dbHelper.getFundAccountDao();
            FundAccount parent = new FundAccount("24", "消费贷", null, "ft_xiaofeidai",
                    null, null, "#69B3F0", "1", "19");
            fundDao.createIfNotExists(parent);
            FundAccount fundAccount = new FundAccount("23", "京东白条", null, "ft_baitiao",
                    parent, null, "#69B3F0", "1", "22");
            fundDao.createIfNotExists(fundAccount);

            FundAccount mayi = fundDao.queryForId("16");
            if (mayi.getParent() == null) {
                UpdateBuilder<FundAccount, String> pFundBuilder = fundDao.updateBuilder();
                long newVersion = DaoManager2.getInstance().getRecordDao().getLastId(context, null);
                pFundBuilder.updateColumnValue("cparent", parent)
                        .updateColumnValue("cwritedate", new Date())
                        .updateColumnValue("iversion", newVersion + 1)
                        .updateColumnValue("operatortype", 1)
                        .where().idEq("16");
                pFundBuilder.update();
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 为已有的理财产品设置默认起息日期为开始日期。
     */
    public static void upgradeV27FixedFINProductData(Context context) {
        // Applies to every live product without a send date, across all users, while the version
        // comes from the current user's last id + 1.
        try {
            DBHelper dbHelper = DBHelper.getInstance(context);
            Dao<FixedFinanceProduct, String> productDao = dbHelper.getFixedFinanceProductDao();
            List<FixedFinanceProduct> list = productDao.queryBuilder().where()
                    .isNull("csenddate").ne("operatortype", 2).and(2).query();
            Date now = new Date();
            String userId = JZApp.getCurrentUserId();
            long newVersion = DaoManager2.getInstance().getRecordDao().getLastId(context, userId);
            for (FixedFinanceProduct product : list) {
                product.setSendDate(product.getStartDate());
                product.setOperatorType(1);
                product.setUpdateTime(now);
                product.setVersion(newVersion + 1);
                productDao.update(product);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
