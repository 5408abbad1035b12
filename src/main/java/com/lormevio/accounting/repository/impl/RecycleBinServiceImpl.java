/*
 * Manages the recycle bin for deleted charges, fund accounts and books. It builds bin rows from
 * soft-deleted records (operatortype 2), lists them with detail counts, restores an item by
 * reviving every row that shares its deletion write date, marks items as permanently deleted, and
 * exports or merges bin rows by version for syncing. All methods work on the DBHelper singleton.
 * Each write here stamps version RecordDao.getLastId + 1. Restore, delete, import and date fixing
 * hold the helper's write lock. Restore and import also run inside a single database transaction.
 */
package com.lormevio.accounting.repository.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.BillRecord;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.FundBillType;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.RecycleBin;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.db.Wish;
import com.lormevio.accounting.db.WishCharge;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.service.RecordDao;
import com.lormevio.accounting.service.RecycleBinDao;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Logger2;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Type codes on a bin row are 0 for a charge, 1 for a fund account and 2 for a books entry.
 * Operation type starts at 0 while the item sits in the bin, becomes 1 on restore and 2 on
 * permanent delete.
 */
public class RecycleBinServiceImpl implements RecycleBinDao {

    /**
     * Supplies the latest version number for a user, and every row written here gets that number
     * plus one.
     */
    private RecordDao versionGenerator;

    public RecycleBinServiceImpl(RecordDao recordDao) {
        versionGenerator = recordDao;
    }

    private Logger2 logger = new Logger2();

    /**
     * Builds a user's bin from existing soft-deleted books, accounts and charges. Returns true
     * only if rows were created. Returns false if the user already has bin rows or if any step
     * throws.
     */
    @Override
    @Deprecated
    public boolean buildRecycleBin(Context context, String userId) {
        DBHelper helper = DBHelper.getInstance(context);
        try {
            // Any existing bin row for the user means the bin was already built, so nothing is
            // changed.
            if (helper.getRecycleBinDao().queryBuilder().where().eq("cuserid", userId).countOf() > 0) {
                return false;
            }
            // Dependent rows are aligned before the bin rows are read, so a later restore can
            // match them by write date.
            long maxId = versionGenerator.getLastId(context, userId);
            fixOldDates(context, userId, maxId);
            List<RecycleBin> list = new ArrayList<>();
            QueryBuilder<BooksType, String> booksQb = helper.getBooksTypeDao().queryBuilder();
            // and(2) joins the two preceding eq clauses into one condition.
            booksQb.where().eq("cuserid", userId).eq("operatortype", 2).and(2);
            for (BooksType bt : booksQb.query()) {
                list.add(toRecycleBin(bt));
            }

            QueryBuilder<FundAccount, String> faqb = helper.getFundAccountDao().queryBuilder();
            faqb.where().eq("cuserid", userId).eq("operatortype", 2).and(2);
            for (FundAccount account : faqb.query()) {
                list.add(toRecycleBin(account));
            }

            // The SQL text is a string resource that takes the user id as its only argument, and
            // the first column of each result row is a charge id.
            String sql = context.getString(R.string.recycleBinJustChargeDeleteIds);
            List<String[]> chargeIds = helper.getUserChargeDao().queryRaw(sql, userId).getResults();

            Dao<UserCharge, String> userChargeDao = helper.getUserChargeDao();
            for (String[] id : chargeIds) {
                // Each id is loaded as a full UserCharge so its user, update time and version can
                // be copied into the bin row.
                list.add(toRecycleBin(userChargeDao.queryForId(id[0])));
            }
            // Sorts ascending by update time, so an item updated at 10:00 is inserted before one
            // updated at 10:05.
            Collections.sort(list, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    RecycleBin r1 = (RecycleBin) o1;
                    RecycleBin r2 = (RecycleBin) o2;
                    return compareByUpdateTime(r1, r2); //默认排序
                }

                public int compareByUpdateTime(RecycleBin r1, RecycleBin r2) {
                    return Long.valueOf(r1.getUpdateTime().getTime()).compareTo(r2.getUpdateTime().getTime());
                }

            });
            // Inserts the whole sorted list in one call.
            helper.getRecycleBinDao().create(list);

            return true;
        } catch (Exception e) {
            logger.d("generateDefaultDataForUser failed!", e);
        }
        return false;
    }

    /**
     * Rewrites cwritedate and iversion on rows that depend on deleted accounts and books. Each
     * resource query returns rows of the form id, write date and, for some queries, a remind id.
     * Every matched dependent row gets that write date and version currentVersion + 1. Returns the
     * total number of rows changed, or 0 after a failure.
     */
    private int fixOldDates(Context context, String userId, long currentVersion) {
        DBHelper helper = DBHelper.getInstance(context);
        helper.getWriteLock().lock();
        try {
            int count = 0;
            Dao<UserCharge, String> userChargeDao = helper.getUserChargeDao();
            // For example, currentVersion 41 gives "42", passed as a string argument to every
            // update below.
            String maxId = String.valueOf(currentVersion + 1);
            String sql1 = context.getString(R.string.recycleBinDateTimeFixer_FA_UserCharge);
            for (String[] d : helper.getFundAccountDao().queryRaw(sql1, userId).getResults()) {
                // updateRaw runs arbitrary SQL, so the charge DAO only serves as the carrier for
                // statements on several tables.
                count += userChargeDao.updateRaw("update bk_user_charge set cwritedate = ?, iversion=?  where ichargeid = ? ", d[1], maxId, d[0]);
            }
            String sql2 = context.getString(R.string.recycleBinDateTimeFixer_FA_CreditExtra);
            List<String[]> creditExtras = helper.getCreditExtraDao().queryRaw(sql2, userId).getResults();
            String sql3 = context.getString(R.string.recycleBinDateTimeFixer_FA_Remind);
            for (String[] d : creditExtras) {
                count += userChargeDao.updateRaw("update bk_user_charge set cwritedate = ?, iversion=?  where ccardid = ? ", d[1], maxId, d[0]);
                // The third column is optional. sql3 takes five arguments: date, version, remind
                // id, then the account id twice.
                if (!TextUtils.isEmpty(d[2])) {
                    count += helper.getRemindDao().updateRaw(sql3, d[1], maxId, d[2], d[0], d[0]);
                }
            }

            String sql4 = context.getString(R.string.recycleBinDateTimeFixer_FA_LoanOwed);
            for (String[] d : helper.getFundAccountDao().queryRaw(sql4, userId).getResults()) {
                // Loan rows use the same date and version stamping as the charges above.
                count += userChargeDao.updateRaw("update bk_loan set cwritedate = ?, iversion=?  where loanid = ? ", d[1], maxId, d[0]);
                if (!TextUtils.isEmpty(d[2])) {
                    count += helper.getRemindDao().updateRaw(sql3, d[1], maxId, d[2], d[0], d[0]);
                }
            }
            String sql5 = context.getString(R.string.recycleBinDateTimeFixer_FA_AutoConfig);
            for (String[] d : helper.getFundAccountDao().queryRaw(sql5, userId).getResults()) {
                count += userChargeDao.updateRaw("update bk_charge_period_config set cwritedate = ?, iversion=?  where iconfig = ? ", d[1], maxId, d[0]);
            }

            String sql6 = context.getString(R.string.recycleBinDateTimeFixer_FA_TransferCycle);
            for (String[] d : helper.getFundAccountDao().queryRaw(sql6, userId).getResults()) {
                count += userChargeDao.updateRaw("update bk_transfer_cycle set cwritedate = ?, iversion=?  where icycleid = ? ", d[1], maxId, d[0]);
            }

            String sql7 = context.getString(R.string.recycleBinDateTimeFixer_BK_UserCharge);
            for (String[] d : helper.getFundAccountDao().queryRaw(sql7, userId).getResults()) {
                count += userChargeDao.updateRaw("update bk_user_charge set cwritedate = ?, iversion=?  where ichargeid = ? ", d[1], maxId, d[0]);
            }

            String sql8 = context.getString(R.string.recycleBinDateTimeFixer_BK_AutoConfig);
            for (String[] d : helper.getFundAccountDao().queryRaw(sql8, userId).getResults()) {
                count += userChargeDao.updateRaw("update bk_charge_period_config set cwritedate = ?, iversion=?  where iconfig = ? ", d[1], maxId, d[0]);
            }
            // Logs only when at least one row changed.
            if (count > 0) {
                logger.d("fixRecycleBinOldTime count=%d", count);
            }
            return count;
        } catch (Exception e) {
            logger.d("fixRecycleBinOldTime failed!", e);
        } finally {
            // Releasing the lock in finally covers both the normal return and the failure path.
            helper.getWriteLock().unlock();
        }
        return 0;
    }

    /**
     * Both the add date and the update time come from the charge's update time, and the add date
     * is later used as the key for restore.
     */
    private static RecycleBin toRecycleBin(UserCharge userCharge) {
        RecycleBin bin = new RecycleBin(userCharge.getUserId(), 0, userCharge.getChargeId());
        bin.setAddDate(userCharge.getUpdateTime());
        bin.setUpdateTime(userCharge.getUpdateTime());
        bin.setOperationType(0);
        bin.setVersion(userCharge.getVersion());
        return bin;
    }

    /**
     * Builds the same kind of bin row as for charges, but with type 1 and the fund id as cid.
     */
    private static RecycleBin toRecycleBin(FundAccount account) {
        RecycleBin bin = new RecycleBin(account.getUserId(), 1, account.getFundId());
        bin.setAddDate(account.getUpdateTime());
        bin.setUpdateTime(account.getUpdateTime());
        bin.setOperationType(0);
        bin.setVersion(account.getVersion());
        return bin;
    }

    /**
     * Builds the same kind of bin row, with type 2 and the books id as cid.
     */
    private static RecycleBin toRecycleBin(BooksType booksType) {
        RecycleBin bin = new RecycleBin(booksType.getUserId(), 2, booksType.getBooksId());
        bin.setAddDate(booksType.getUpdateTime());
        bin.setUpdateTime(booksType.getUpdateTime());
        bin.setOperationType(0);
        bin.setVersion(booksType.getVersion());
        return bin;
    }

    /**
     * Charges whose bill id is shorter than four characters get no bin row and return 0; for
     * example, a bill id of "12" gives 0. Otherwise the row is created or updated by its id, and
     * the changed line count is returned.
     */
    static int saveChargeBin(DBHelper helper, UserCharge userCharge) throws SQLException {
        if (userCharge.getBillId().length() < 4) {
            return 0;
        }
        return helper.getRecycleBinDao().createOrUpdate(toRecycleBin(userCharge)).getNumLinesChanged();
    }

    /**
     * Creates or replaces the account's bin row. SQL errors go to the caller.
     */
    static int saveAccountBin(DBHelper helper, FundAccount account) throws SQLException {
        return helper.getRecycleBinDao().createOrUpdate(toRecycleBin(account)).getNumLinesChanged();
    }

    /**
     * Creates or replaces the books' bin row. SQL errors go to the caller.
     */
    static int saveBooksBin(DBHelper helper, BooksType booksType) throws SQLException {
        return helper.getRecycleBinDao().createOrUpdate(toRecycleBin(booksType)).getNumLinesChanged();
    }

    /**
     * This deletes every bin row of the user and returns how many were deleted.
     */
    @Override
    public int clearRecycleBin(Context context, String userId) throws SQLException {
        DeleteBuilder<RecycleBin, String> deleteBuilder = DBHelper.getInstance(context).getRecycleBinDao().deleteBuilder();
        // This removes the rows outright, whereas deleteRecycleBinRecords only sets operation type
        // 2 and keeps them.
        deleteBuilder.where().eq("cuserid", userId);
        return deleteBuilder.delete();
    }

    @Override
    public List<RecycleBin.Raw> loadRawRecycleBin(Context context, String userId, long fromVersion) throws SQLException {
        // Returns only the user's rows newer than fromVersion. For example, fromVersion 10 returns
        // rows at version 11 and above.
        return DBHelper.getInstance(context).getRawDao(RecycleBin.Raw.class)
                .queryBuilder().where().eq("cuserid", userId).gt("iversion", fromVersion).and(2).query();
    }

    /**
     * Merges incoming bin rows into the local table. Local rows changed after fromVersion are
     * first moved past toVersion. Each incoming row is then inserted, or replaces its local match
     * only when the local write date is strictly earlier. Returns false if the transaction throws.
     */
    @Override
    public boolean importRecycleBin(final Context context, final Iterator<RecycleBin.Raw> iterator, final long fromVersion, final long toVersion) {
        // The application context is used so the helper does not hold on to a short-lived context.
        DBHelper helper = DBHelper.getInstance(context.getApplicationContext());

        // Captures the iterator, the two versions and the helper, so the whole merge can run as
        // one transactional callable.
        final class MergeRecords implements Callable<Boolean> {

            @Override
            public Boolean call() throws Exception {
                JZDao<RecycleBin.Raw, String> dao = helper.getRawDao(RecycleBin.Raw.class);
                UpdateBuilder<RecycleBin.Raw, String> builder = dao.updateBuilder();
                // For example, fromVersion 10 and toVersion 15 move every local row above version
                // 10, across all users, to version 16.
                builder.updateColumnValue("iversion", toVersion + 1);
                builder.where().gt("iversion", fromVersion);
                builder.update();

                // Built once and rebound for each incoming row. It selects only rid and
                // cwritedate, matched on cid and type together.
                JZFastQuery<RecycleBin.Raw, ?> query = dao.fastQuery()
                        .selectColumns("rid")
                        .selectColumns("cwritedate")
                        .where()
                        .eq("cid", JZWhere.ARG)
                        .eq("itype", JZWhere.ARG)
                        .and(2).build();
                while (iterator.hasNext()) {
                    RecycleBin.Raw raw = iterator.next();
                    // The type is bound as a string because the fast query takes string arguments.
                    RecycleBin.Raw local = query.bindArgs(raw.cid, String.valueOf(raw.type)).queryForFirst();
                    if (local == null) {
                        dao.create(raw);
                    } else {
                        // Strict comparison, so on equal write dates the local row is kept.
                        if (local.updateTime.compareTo(raw.updateTime) < 0) {
                            dao.update(raw);
                        }
                    }
                }
                return true;
            }
        }

        // The lock is taken before the transaction opens and is released in finally on every path.
        helper.getWriteLock().lock();
        try {
            return TransactionManager.callInTransaction(helper.getConnectionSource(), new MergeRecords());
        } catch (SQLException e) {
            logger.d("mergeBudgets failed", e);
            return false;
        } finally {
            helper.getWriteLock().unlock();
        }

    }

    @Override
    public Single<Integer> restoreRecycleBinItem(Context context, String rid) {
        Context applicationContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(final SingleEmitter<Integer> emitter) {
                DBHelper helper = DBHelper.getInstance(applicationContext);
                helper.getWriteLock().lock();
                try {
                    final RecycleBin bin = DBHelper.getInstance(applicationContext).getRecycleBinDao().queryForId(rid);
                    if (bin == null || bin.getType() > 2) {
                        emitter.onSuccess(0);
                        return;
                    }
                    // The table updates and the bin update succeed or roll back together, and any
                    // exception goes to onError.
                    emitter.onSuccess(TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            return restoreAndUpdate();
                        }

                        public Integer restoreAndUpdate() throws Exception {

                            int result = 0;
                            // The version is read inside the transaction and under the lock, so
                            // concurrent writers cannot interleave.
                            long version = versionGenerator.getLastId(applicationContext, bin.getUserId());
                            Date updateTime = new Date();
                            // The same timestamp goes to the revived rows and to the bin row, so
                            // their write dates match.
                            result += updateTablesForRestore(helper, bin, updateTime, version);
                            bin.setOperationType(1);
                            bin.setVersion(version + 1);
                            bin.setUpdateTime(updateTime);
                            result += helper.getRecycleBinDao().update(bin);
                            return result;
                        }
                    }));
                } catch (Exception e) {
                    emitter.onError(e);
                } finally {
                    // This also runs on the early-return path above, where the lock is already
                    // held.
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * Tables scanned during a restore. A soft-deletable table missing from this list keeps its
     * deleted rows after the item is restored.
     */
    private Class<?>[] restorableTables() {
        return new Class[]{
                AutoConfig.class,
                BooksType.class,
                Budget.class,
                CreditExtra.class,
                CreditRepayment.class,
                ExpenseCharge.class,
                ExpenseProject.class,
                FixedFinanceProduct.class,
                FundAccount.class,
                FundBillType.class,
                LoanOwed.class,
                Member.class,
                MemberCharge.class,
                Remind.class,
                TransferCycle.class,
                UserBillType.class,
                UserCharge.class,
                UserImages.class,
                Wish.class,
                WishCharge.class,
        };
    }

    /**
     * Revives every row, across the listed tables, that is soft-deleted (operatortype 2), belongs
     * to the user and carries the bin's add date as cwritedate. Those rows get operatortype 1,
     * version + 1 and the new time. This works because rows deleted along with an item share its
     * write date. Returns the summed update counts.
     */
    private int updateTablesForRestore(DBHelper helper, RecycleBin bin, Date updateTime, long version) throws Exception {
        // Both times must use the stored millisecond format, since rows are matched by exact
        // string equality on cwritedate.
        String oldTime = DateUtils.getDateTimeMillisFormat().format(bin.getAddDate());
        String newTime = DateUtils.getDateTimeMillisFormat().format(updateTime);
        int result = 0;
        for (Class<?> aClass : restorableTables()) {
            DatabaseTable databaseTable = aClass.getAnnotation(DatabaseTable.class);
            // A class without the annotation has no table name, so it is logged and skipped.
            if (databaseTable == null) {
                Log.e("---", String.format("Restorable table %s does not have DatabaseTable " +
                        "annotation!!! Ignore restore", aClass.getName()));
            } else {
                try {
                    //对于账户，一旦恢复，将idisplay设置成1。
                    String updateStmt = "bk_fund_info".equals(databaseTable.tableName()) ?
                            "update " + databaseTable.tableName() + " set " +
                                    "operatortype = ?, iversion = ?, cwritedate= ?, " +
                                    "idisplay = 1 where (operatortype = 2 or idisplay = 0) " +
                                    "and cwritedate = ? and cuserid = ?" :
                            "update " + databaseTable.tableName() + " set " +
                                    "operatortype = ?, iversion = ?, cwritedate= ? " +
                                    "where operatortype = 2 and cwritedate = ? " +
                                    "and cuserid = ?";
                    // The charge DAO only carries the raw statement, which can name any table.
                    // Version + 1 matches the version the caller sets on the bin row.
                    result += helper.getUserChargeDao().updateRaw(updateStmt, String.valueOf(1),
                            String.valueOf(version + 1), newTime, oldTime, bin.getUserId());
                } catch (Exception e) {
                    String updateStmt = "update " + databaseTable.tableName()
                            + " set operatortype = ?, iversion = ?, cwritedate= ?" +
                            " where operatortype = 2 and cwritedate = ?";
                    result += helper.getUserChargeDao().updateRaw(updateStmt,
                            String.valueOf(1), String.valueOf(version + 1), newTime, oldTime);
                }
            }
        }

        return result;
    }

    @Override
    public Single<List<BillRecord>> listRecycleBinItems(Context context, String userId) {
        Context application = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<BillRecord>>() {
            @Override
            public void subscribe(SingleEmitter<List<BillRecord>> emitter) {
                DBHelper helper = DBHelper.getInstance(application);
                try {
                    QueryBuilder<RecycleBin, String> qb = helper.getRecycleBinDao().queryBuilder();
                    qb.where().eq("operatortype", 0).eq("cuserid", userId).and(2);
                    // Descending order on clientadddate puts the most recent deletions first.
                    qb.orderBy("clientadddate", false);
                    List<RecycleBin> filerBills = qb.query();
                    List<BillRecord> result = new ArrayList<>(filerBills.size());

                    // Collects books ids where the user's membership state is non-zero, and
                    // charges in those books are left out of the list.
                    List<String[]> readOnlyBooks = helper.getShareBooksDao().queryRaw(
                            "select cbooksid from bk_share_books_member " +
                                    "where istate != 0 and cmemberid = ?", userId).getResults();
                    Set<String> readOnlyBooksSet = new HashSet<>(readOnlyBooks.size());
                    for (String[] item : readOnlyBooks) {
                        readOnlyBooksSet.add(item[0]);
                    }
                    // A new formatter per subscription keeps this non-thread-safe SimpleDateFormat
                    // confined to one call.
                    SimpleDateFormat yyyyMMddFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    for (RecycleBin bin : filerBills) {
                        try {
                            if (bin.getType() == 0) {
                                UserCharge charge = helper.getUserChargeDao().queryForId(bin.getCid());
                                if (charge == null || readOnlyBooksSet.contains(charge.getBooksId())) {
                                    continue;
                                }
                            }
                            BillRecord bill = buildDetail(application, bin);
                            // Name用来存储要显示的日期。
                            bill.setName(yyyyMMddFormatter.format(bill.getRecycleBin().getAddDate()));
                            result.add(bill);
                        } catch (Exception e) {
                            logger.d("read recycleBin detail data failed!->rb=" + bin);
                        }
                    }
                    emitter.onSuccess(result);
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }


    /**
     * Fills a BillRecord for a bin row according to its type. Several fields hold counts of
     * related deleted rows rather than what their names suggest. For a charge it sets the charge,
     * the books name as note and member names as source id. For an account or books entry it
     * counts rows deleted with it, matched by the bin's add date. Other types get only the bare
     * record.
     */
    private BillRecord buildDetail(Context context, RecycleBin recycleBin) throws SQLException {

        BillRecord record = new BillRecord(recycleBin);
        DBHelper helper = DBHelper.getInstance(context);
        switch (recycleBin.getType()) {
            case 0:
                UserCharge charge = helper.getUserChargeDao().queryForId(recycleBin.getCid());
                charge.setUserBillType(BillTypeServiceImpl.findBillTypeForCharge(context, recycleBin.getCid()));
                record.setCharge(charge);
                // A local books entry gives member names and reimbursable false. Otherwise the
                // books id is looked up as shared books, giving that name and reimbursable true.
                if (!TextUtils.isEmpty(charge.getBooksId())) {
                    BooksType booksType = helper.getBooksTypeDao().queryForId(charge.getBooksId());
                    if (booksType != null) {
                        record.setNote(booksType.getName());
                        record.setReimbursable(false);
                        StringBuilder ids = new StringBuilder();
                        // Names of members linked to this charge, joined by commas below.
                        List<String[]> members = helper.getMemberChargeDao().queryRaw("select bm.cname from bk_member_charge mc inner join bk_member bm on mc.cmemberid = bm.cmemberid where mc.ichargeid = ? ", charge.getChargeId()).getResults();
                        for (String[] m : members) {
                            ids.append(m[0]).append(",");
                        }
                        // Drops the trailing comma, so "A,B," becomes "A,B".
                        if (ids.length() > 0) {
                            ids.deleteCharAt(ids.length() - 1);
                        }
                        record.setSourceId(ids.toString());
                    } else {
                        ShareBooks shareBooks = helper.getShareBooksDao().queryForId(charge.getBooksId());
                        record.setNote(shareBooks.getName());
                        record.setReimbursable(true);
                    }
                }
                // When there are no member names, or the books id is empty, a fixed fallback
                // string is used.
                if (TextUtils.isEmpty(record.getSourceId())) {
                    record.setSourceId("\u6211");
                }
                break;
            case 1:
                FundAccount fundAccount = helper.getFundAccountDao().queryForId(recycleBin.getCid());
                record.setFundAccount(fundAccount);
                // For credit-type parents, syncTime gets the count of the user's deleted reminders
                // that are linked through cremindid to this account's deleted credit extras.
                if (FundAccount.isCreditTypeAccount(fundAccount.getParent().getFundId())) {
                    QueryBuilder<CreditExtra, Long> extraBuilder = helper.getCreditExtraDao().queryBuilder();
                    extraBuilder.where().eq("cfundid", fundAccount.getFundId()).eq("operatortype", 2).and(2);
                    QueryBuilder<Remind, String> remindBuilder = helper.getRemindDao().queryBuilder();
                    remindBuilder.where().eq("cuserid", fundAccount.getUserId()).eq("operatortype", 2).and(2);
                    remindBuilder.join("cremindid", "cremindid", extraBuilder);
                    record.setSyncTime(remindBuilder.countOf());
                } else if ("10".equals(fundAccount.getParent().getFundId()) || "11".equals(fundAccount.getParent().getFundId())) {
                    QueryBuilder<LoanOwed, String> loanOwedQueryBuilder = helper.getLoanOwedDao().queryBuilder();
                    loanOwedQueryBuilder.where().eq("cuserid", fundAccount.getUserId()).eq("operatortype", 2)
                            .eq("cwritedate", recycleBin.getAddDate()).eq("cetarget", fundAccount.getFundId()).eq("ctargetfundid", fundAccount.getFundId())
                            .eq("cthefundid", fundAccount.getFundId()).or(3).and(4);
                    // lastModified holds the count of deleted loans tied to this account at its
                    // deletion time.
                    record.setLastModified(loanOwedQueryBuilder.countOf());

                    QueryBuilder<Remind, String> remindBuilder = helper.getRemindDao().queryBuilder();
                    remindBuilder.where().eq("operatortype", 2).eq("cuserid", fundAccount.getUserId()).and(2);
                    // The join keeps only reminders that are referenced by the loans matched
                    // above.
                    remindBuilder.join("cremindid", "cremindid", loanOwedQueryBuilder);
                    record.setSyncTime(remindBuilder.countOf());
                }
                // createTime holds the count of charges deleted together with this account,
                // matched on the same write date.
                record.setCreateTime(helper.getUserChargeDao().queryBuilder().where().eq("cuserid", fundAccount.getUserId()).eq("operatortype", 2).eq("cwritedate", recycleBin.getAddDate()).eq("ifunsid", fundAccount.getFundId()).and(4).countOf());
                record.setDeleteTime(helper.getAutoConfigDao().queryBuilder().where().eq("cuserid", fundAccount.getUserId()).eq("operatortype", 2).eq("cwritedate", recycleBin.getAddDate()).eq("ifunsid", fundAccount.getFundId()).and(4).countOf());//周期配置
                // or(2) groups the transfer-out and transfer-in matches. and(4) joins cuserid,
                // that group, operatortype and cwritedate.
                record.setUpdateTime(helper.getTransferCycleDao().queryBuilder().where().eq("cuserid", fundAccount.getUserId()).eq("ctransferoutaccountid", fundAccount.getFundId()).eq("ctransferinaccountid", fundAccount.getFundId()).or(2).eq("operatortype", 2).eq("cwritedate", recycleBin.getAddDate()).and(4).countOf());//周期转账
                break;
            case 2:
                BooksType booksType = helper.getBooksTypeDao().queryForId(recycleBin.getCid());
                record.setBooksType(booksType);
                // For books, createTime counts deleted charges in them and deleteTime counts
                // deleted auto configs, both matched by the bin's add date.
                record.setCreateTime(helper.getUserChargeDao().queryBuilder().where().eq("cuserid", booksType.getUserId()).eq("operatortype", 2).eq("cwritedate", recycleBin.getAddDate()).eq("cbooksid", booksType.getBooksId()).and(4).countOf());
                record.setDeleteTime(helper.getAutoConfigDao().queryBuilder().where().eq("cuserid", booksType.getUserId()).eq("operatortype", 2).eq("cwritedate", recycleBin.getAddDate()).eq("cbooksid", booksType.getBooksId()).and(4).countOf());//周期配置
                // serverId holds the count of this books entry's budgets that are not deleted.
                record.setServerId(helper.getBudgetDao().queryBuilder().where().eq("cbooksid", booksType.getBooksId()).eq("cuserid", booksType.getUserId()).ne("operatortype", 2).and(3).countOf());//预算
                break;
        }
        return record;
    }


    @Override
    public Single<Integer> deleteRecycleBinRecords(Context context, String userId, String... inbillIds) {
        Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) {
                DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                try {
                    // Every item marked in one call shares this version + 1 and one timestamp.
                    long curVersion = versionGenerator.getLastId(appContext, userId);
                    Dao<RecycleBin, String> dao = DBHelper.getInstance(appContext).getRecycleBinDao();
                    Date updateTime = new Date();
                    int count = 0;
                    for (String id : inbillIds) {
                        RecycleBin bin = dao.queryForId(id);
                        if (bin != null && bin.getOperationType() == 0) {
                            bin.setOperationType(2);
                            bin.setUpdateTime(updateTime);
                            bin.setVersion(curVersion + 1);
                            // Each row is updated separately, with no transaction, so rows already
                            // updated stay changed if a later one throws.
                            count += dao.update(bin);
                        }
                    }
                    emitter.onSuccess(count);
                } catch (Exception e) {
                    emitter.onError(e);
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

}
