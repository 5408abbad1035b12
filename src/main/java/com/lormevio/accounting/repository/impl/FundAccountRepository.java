/*
 * Stores and queries fund accounts, and carries account changes into related bookkeeping rows,
 * through ORMLite DAOs taken from the DBHelper singleton. Reads are wrapped in RxJava Singles
 * whose query runs only when subscribed. Most writes first get the user's latest version from the
 * injected RecordDao. Then, under the DBHelper write lock and usually inside one transaction, they
 * stamp each touched row with that version plus one, the current write date and an operatortype,
 * where 2 marks a removal, so removed rows stay in the table and most queries here skip them.
 * deleteFundAccount hands the cascade to deleteFundAccountRelations, transferBetween moves one
 * account's charges and their linked records to another account, and importAccounts merges
 * incoming raw rows by write date.
 */
package com.lormevio.accounting.repository.impl;

import android.content.Context;
import android.text.TextUtils;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.FundBillType;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.FundAccountDao;
import com.lormevio.accounting.service.RecordDao;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.Optional;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;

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

public class FundAccountRepository implements FundAccountDao {

    /**
     * Used only to record SQL failures before a method returns its fallback value or rethrows.
     */
    private Logger2 logger = new Logger2();

    /**
     * Supplies the user's latest version (getLastVersion) or last finished sync time; writes stamp
     * rows with that value plus one.
     */
    private RecordDao versionSource;

    /**
     * The version source is required: every write path except importAccounts, deleteAllAccounts
     * and the private lookups goes through it.
     */
    public FundAccountRepository(RecordDao versionSource) {
        this.versionSource = versionSource;
    }

    /**
     * Emits the top-level accounts, meaning rows whose cparent is null. A type of "0" or "1" also
     * filters on itype, and any other non-null value returns every top-level row. The type must
     * not be null, because equals is called on it. Rows are not filtered on operatortype, so
     * removed parents are included.
     */
    @Override
    public Single<List<FundAccount>> listAccounts(Context context, final String type) {
        // Only the application context is kept, so the deferred query holds no reference to the
        // caller's context.
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<FundAccount>>() {

            @Override
            public void subscribe(SingleEmitter<List<FundAccount>> emitter) {
                // The database work happens here, on whatever thread subscribes, not when
                // listAccounts is called.
                DBHelper db = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<FundAccount, String> builder = db.getFundAccountDao().queryBuilder();
                    // "0" or "1" adds itype to the filter; for example "2" or "" falls to the else
                    // branch and drops the itype filter entirely.
                    if (type.equals("0") || type.equals("1")) {
                        builder.where().isNull("cparent").and().eq("itype", type);
                    } else {
                        builder.where().isNull("cparent");
                    }
                    List<FundAccount> accounts = builder.query();
                    // Sorting is skipped for an empty list, but the list is still emitted; null is
                    // passed through untouched.
                    if (accounts != null && accounts.size() > 0) {
                        Collections.sort(accounts, new Comparator<FundAccount>() {
                            @Override
                            public int compare(FundAccount o1, FundAccount o2) {
                                return compareOrder(o1, o2);
                            }

                            // Ascending by order, computed by subtraction: orders 3 and 1 give 2,
                            // so the account with order 1 sorts first.
                            public int compareOrder(FundAccount o1, FundAccount o2) {
                                return o1.getOrder() - o2.getOrder();
                            }
                        });
                    }
                    // A SQLException is logged and passed to the subscriber as an error; the
                    // emitter is never left without a signal on that path.
                    emitter.onSuccess(accounts);
                } catch (SQLException e) {
                    logger.d("getParentFundAccounts failed", e);
                    emitter.onError(e);
                }
            }

        });
    }

    /**
     * Emits the child accounts of one parent whose cuserid is null, meaning rows not owned by any
     * user, ordered by iorder ascending. Removed rows are not excluded.
     */
    @Override
    public Single<List<FundAccount>> listAccountsByType(Context context, final String parentId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<FundAccount>>() {

            @Override
            public void subscribe(SingleEmitter<List<FundAccount>> emitter) {
                DBHelper db = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<FundAccount, String> builder = db.getFundAccountDao().queryBuilder();
                    // ORMLite's where clauses are postfix: and(2) joins the two clauses built just
                    // before it, giving "cuserid is null and cparent = parentId".
                    builder.orderBy("iorder", true)
                            .where().isNull("cuserid").eq("cparent", parentId).and(2);
                    emitter.onSuccess(builder.query());
                } catch (SQLException e) {
                    // Thrown inside Single.create's subscribe, the wrapped exception reaches the
                    // subscriber as an error, not the calling thread.
                    throw new RuntimeException(e);
                }
            }

        });
    }

    /**
     * Emits the user's child accounts (cparent not null), leaving out the parents 10, 11, 17 and
     * 22 and any row with operatortype 2. Rows are ordered by numeric iorder and then by newest
     * write date.
     */
    @Override
    public Single<List<FundAccount>> listVisibleAccounts(Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<FundAccount>>() {

            @Override
            public void subscribe(SingleEmitter<List<FundAccount>> emitter) {
                DBHelper db = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<FundAccount, String> builder = db.getFundAccountDao().queryBuilder();
                    // and(7) combines all seven preceding clauses into one conjunction; adding or
                    // removing a clause means changing that count to match.
                    builder.where().isNotNull("cparent")
                            .eq("cuserid", userId).ne("cparent", 10)
                            .ne("cparent", 11)
                            .ne("cparent", 17)
                            .ne("cparent", 22)
                            .ne("operatortype", 2)
                            .and(7);
                    // "iorder + 0" makes SQLite compare the order numerically even when it is
                    // stored as text, so 10 sorts after 9 and not between 1 and 2. Rows with equal
                    // order fall back to the newest cwritedate first.
                    builder.orderByRaw(" iorder + 0 asc ")
                            .orderBy("cwritedate", false);
                    emitter.onSuccess(builder.query());
                } catch (SQLException e) {
                    logger.d("getUserFundAccounts failed", e);
                    emitter.onError(e);
                }
            }

        });
    }

    /**
     * Emits the user's live child accounts whose idisplay is 1, with the same
     * numeric-order-then-newest sorting as listVisibleAccounts.
     */
    @Override
    public Single<List<FundAccount>> listArchivedAccounts(Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<FundAccount>>() {

            @Override
            public void subscribe(SingleEmitter<List<FundAccount>> emitter) {
                DBHelper db = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<FundAccount, String> builder = db.getFundAccountDao().queryBuilder();
                    // Four clauses joined by and(4): has a parent, idisplay = 1, belongs to the
                    // user, not removed.
                    builder.where().isNotNull("cparent")
                            .eq("idisplay", 1)
                            .eq("cuserid", userId)
                            .ne("operatortype", 2)
                            .and(4);
                    builder.orderByRaw(" iorder + 0 asc ")
                            .orderBy("cwritedate", false);
                    emitter.onSuccess(builder.query());
                } catch (SQLException e) {
                    logger.d("getUserFundAccounts failed", e);
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Removes an account and everything tied to it as one transaction. It marks the account row
     * with operatortype 2, runs the relation cascade, marks its charges through a raw SQL
     * statement and stores a recycle-bin entry. It emits the summed row counts, or 0 when the
     * account row no longer exists or any SQL step fails, in which case the transaction rolls
     * back.
     */
    @Override
    public Single<Integer> deleteFundAccount(final Context context, final FundAccount fundAccount) {
        final Context appContext = context.getApplicationContext();
        // The version is read per user; every row touched below is stamped with that version plus
        // one, so one deletion shares a single version.
        return versionSource.getLastVersion(appContext, fundAccount.getUserId())
                .map(new Function<Long, Integer>() {

                    @Override
                    public Integer apply(final Long version) {
                        final DBHelper db = DBHelper.getInstance(appContext);
                        // The write lock is taken before the transaction opens and released in
                        // finally, so it is held even on a SQL failure and never leaks.
                        db.getWriteLock().lock();
                        try {
                            // callInTransaction commits only if the callable returns normally; any
                            // exception rolls back every update made below.
                            return TransactionManager.callInTransaction(db.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    int count = 0;
                                    FundAccount account = db.getFundAccountDao().queryForId(fundAccount.getFundId());
                                    // The account is reloaded by id, so the row's current state is
                                    // what gets changed, not the caller's copy; a missing row ends
                                    // the transaction with nothing written.
                                    if (account == null) {
                                        return 0;
                                    }
                                    Date date = new Date();
                                    account.setOperationType(2);
                                    account.setVersion(version + 1);
                                    // deleteFundAccountRelations reads this update time as the
                                    // write date for every row it marks, so it must be set before
                                    // that call.
                                    account.setUpdateTime(date);

                                    count += db.getFundAccountDao().update(account);
                                    //删除账户相关联账单、信用卡还款、负债
                                    count += deleteFundAccountRelations(db, version + 1, account);
                                    // The write date is passed to the raw SQL as text in the same
                                    // yyyy-MM-dd HH:mm:ss.SSS form that importAccounts compares as
                                    // text.
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
                                    String today = sdf.format(date);
                                    // The statement text lives in a string resource; its four
                                    // arguments are bound in order as version plus one, formatted
                                    // write date, fund id and user id.
                                    String deleteSql = appContext.getString(R.string.deleteFundAccountCharges);
                                    count += db.getUserChargeDao().updateRaw(deleteSql, String.valueOf(version + 1), today,
                                            fundAccount.getFundId(), fundAccount.getUserId());

                                    // The recycle-bin entry is written last, with the
                                    // already-updated account, and its row count is part of the
                                    // emitted total.
                                    count += RecycleBinServiceImpl.saveAccountBin(db, account);

                                    return count;
                                }
                            });
                        } catch (SQLException e) {
                            // The catch is outside the transaction, so by the time 0 is returned
                            // every change in this call has already been rolled back.
                            logger.d("saveFundAccountMoney failed", e);
                            return 0;
                        } finally {
                            db.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Marks as removed (operatortype 2, given version, the account's update time) each record
     * linked to the account's charges. These are loans and finance products together with their
     * reminds, periodic configs, transfer cycles, expense charges, credit repayments, the charges
     * themselves and the account's fund bill types. It does not open a transaction or take the
     * lock, so callers must already hold both. It returns the number of rows updated.
     */
    public static int deleteFundAccountRelations(DBHelper db, long version, FundAccount account) throws SQLException {
        // Taken from the account instead of the clock, so every row marked here shares the
        // caller's write date.
        Date date = account.getUpdateTime();
        new Logger2("deleteFundAccountExtraData");
        int count = 0;
        // Finds each distinct pair of charge type and 36-character cid prefix among the user's
        // live charges that share a 36-character ichargeid prefix with any live charge on this
        // fund. Type 0 and null cid are excluded, so every pair points at a linked record. Because
        // only the prefix is kept, several charges whose cids differ only after 36 characters
        // collapse into one pair.
        List<String[]> relations = db.getUserChargeDao().queryRaw("select distinct ichargetype as type, substr(cid, 1, 36) as cid from bk_user_charge " +
                        "where substr(ichargeid, 1, 36) in (select distinct substr(ichargeid, 1, 36) from bk_user_charge where ifunsid = ? and operatortype != 2) " +
                        "and ichargetype is not null and ichargetype != 0 and cid is not null and operatortype != 2 and cuserid=?",
                account.getFundId(), account.getUserId()).getResults();
        for (String[] relation : relations) {
            // ichargetype is known to be non-null from the query, but it is still text in the raw
            // result and is parsed as an integer.
            int type = Integer.valueOf(relation[0]);
            String typeId = relation[1];
            // Types 2, 7, 1, 5, 8 and 3 each map to one linked table looked up by the prefix id;
            // any other type is skipped. Each lookup ignores already removed rows and takes only
            // the first match.
            if (type == 2) {
                LoanOwed loanOwed = db.getLoanOwedDao().queryBuilder()
                        .where().eq("loanid", typeId)
                        .ne("operatortype", 2)
                        .and(2)
                        .queryForFirst();
                // A missing or already removed loan is skipped silently, and so is its remind.
                if (loanOwed != null) {
                    loanOwed.setWriteDate(date);
                    loanOwed.setOperationType(2);
                    loanOwed.setVersion(version);
                    count += db.getLoanOwedDao().update(loanOwed);
                    Remind remind = loanOwed.getRemind();
                    // The remind is updated only when it is not already removed, which keeps its
                    // earlier version and write date intact.
                    if (remind != null && remind.getOperationType() != 2) {
                        remind.setUpdateTime(date);
                        remind.setOperationType(2);
                        remind.setVersion(version);
                        count += db.getRemindDao().update(remind);
                    }
                }
            } else if (type == 7) {
                // Fixed finance products follow the same pattern as loans: the product is marked,
                // then its remind if still live.
                FixedFinanceProduct product = db.getFixedFinanceProductDao().queryBuilder()
                        .where().eq("cproductid", typeId)
                        .ne("operatortype", 2)
                        .and(2)
                        .queryForFirst();
                if (product != null) {
                    product.setUpdateTime(date);
                    product.setVersion(version);
                    product.setOperatorType(2);
                    count += db.getFixedFinanceProductDao().update(product);
                    Remind remind = product.getRemind();
                    if (remind != null && remind.getOperationType() != 2) {
                        remind.setOperationType(2);
                        remind.setVersion(version);
                        remind.setUpdateTime(date);
                        count += db.getRemindDao().update(remind);
                    }
                }
            } else if (type == 1) {
                // Periodic configs have no remind, so only the config row is marked.
                AutoConfig cfg = db.getAutoConfigDao().queryBuilder()
                        .where().eq("iconfigid", typeId)
                        .ne("operatortype", 2)
                        .and(2)
                        .queryForFirst();
                if (cfg != null) {
                    cfg.setUpdateTime(date);
                    cfg.setVersion(version);
                    cfg.setOperationType(2);
                    count += db.getAutoConfigDao().update(cfg);
                }
            } else if (type == 5) {
                // Transfer cycles are matched by icycleid and marked like configs.
                TransferCycle cycle = db.getTransferCycleDao().queryBuilder()
                        .where().eq("icycleid", typeId)
                        .ne("operatortype", 2)
                        .and(2)
                        .queryForFirst();
                if (cycle != null) {
                    cycle.setUpdateTime(date);
                    cycle.setVersion(version);
                    cycle.setOperationType(2);
                    count += db.getTransferCycleDao().update(cycle);
                }
            } else if (type == 8) {
                // Expense charges carry their write date in writeDate, not updateTime, but receive
                // the same date value.
                ExpenseCharge expenseCharge = db.getExpenseChargeDao().queryBuilder()
                        .where().eq("ecid", typeId)
                        .ne("operatortype", 2)
                        .and(2)
                        .queryForFirst();
                if (expenseCharge != null) {
                    expenseCharge.setWriteDate(date);
                    expenseCharge.setVersion(version);
                    expenseCharge.setOperatorType(2);
                    count += db.getExpenseChargeDao().update(expenseCharge);
                }
            } else if (type == 3) {
                // Credit repayment records are matched by crepaymentid; the charges that point at
                // them are marked by the bulk update below.
                CreditRepayment repayment = db.getCreditRepaymentDao().queryBuilder()
                        .where().eq("crepaymentid", typeId)
                        .ne("operatortype", 2)
                        .and(2)
                        .queryForFirst();
                if (repayment != null) {
                    repayment.setWriteDate(date);
                    repayment.setVersion(version);
                    repayment.setOperatorType(2);
                    count += db.getCreditRepaymentDao().update(repayment);
                }
            }
        }

        // Collects the share books in which the user is still a member (istate not 0); charges in
        // these books are kept out of the bulk removal.
        List<String[]> shareBooksIds = db.getShareBooksDao().queryRaw("select cbooksid from bk_share_books_member where istate != 0 and cmemberid = ?",
                account.getUserId()).getResults();
        // Sized from the result count to avoid rehashing; duplicates from the query simply
        // collapse in the set.
        Set<String> validShareBooksIds = new HashSet<>(shareBooksIds.size());
        for (String[] idRaw : shareBooksIds) {
            validShareBooksIds.add(idRaw[0]);
        }
        // Bulk update of charges, so rows are changed in SQL without loading entities, and their
        // counts add to the total.
        UpdateBuilder<UserCharge, String> updateBuilder0 = db.getUserChargeDao().updateBuilder();
        updateBuilder0.updateColumnValue("operatortype", 2);
        updateBuilder0.updateColumnValue("iversion", version);
        updateBuilder0.updateColumnValue("cwritedate", date);
        // The postfix chain reads as (cid prefix in the cid prefixes of the fund's live charges OR
        // (ichargetype = 0 AND ifunsid = fund)) AND cuserid = user AND operatortype != 2 AND
        // cbooksid not in the active share books. For example, a plain type-0 charge on this fund
        // in an active shared book survives, while the same charge in a personal book is marked.
        updateBuilder0.where().raw("substr(cid, 1, 36) in (select distinct substr(cid, 1, 36) from bk_user_charge where ifunsid = ? and operatortype != 2)",
                        new SelectArg(SqlType.STRING, account.getFundId()))
                .eq("ichargetype", 0)
                .eq("ifunsid", account.getFundId())
                .and(2)
                .or(2)
                .eq("cuserid", account.getUserId())
                .ne("operatortype", 2)
                .notIn("cbooksid", validShareBooksIds)
                .and(4);
        count += updateBuilder0.update();

        // Fund bill types belonging to this fund and user are marked the same way.
        UpdateBuilder<FundBillType, String> updateBuilder2 = db.getFundBillTypeDao().updateBuilder();
        updateBuilder2.updateColumnValue("operatortype", 2);
        updateBuilder2.updateColumnValue("iversion", version);
        updateBuilder2.updateColumnValue("cwritedate", date);
        // and(3) joins fund id, user id and the not-removed check.
        updateBuilder2.where().eq("cfundid", account.getFundId())
                .eq("cuserid", account.getUserId())
                .ne("operatortype", 2)
                .and(3);
        count += updateBuilder2.update();
        // The total mixes entity updates and bulk update counts, so it counts rows, not distinct
        // records.
        return count;
    }

    /**
     * Emits the user's child account with the given fund id wrapped in an Optional, empty when
     * none matches. Removed rows are not excluded. A SQLException thrown here is delivered to the
     * subscriber as an error, because subscribe declares Exception.
     */
    @Override
    public Single<Optional<FundAccount>> findAccount(Context context, final String userId, final String fundId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<FundAccount>>() {

            @Override
            public void subscribe(SingleEmitter<Optional<FundAccount>> emitter) throws Exception {
                DBHelper db = DBHelper.getInstance(appContext);
                QueryBuilder<FundAccount, String> queryBuilder = db.getFundAccountDao().queryBuilder();
                // Three clauses joined by and(3): the fund id, a non-null parent (so top-level
                // rows never match) and the owning user.
                queryBuilder.where().eq("cfundid", fundId)
                        .isNotNull("cparent")
                        .eq("cuserid", userId)
                        .and(3);
                // The fund id is the key column, so at most one row is expected.
                FundAccount account = queryBuilder.queryForFirst();
                emitter.onSuccess(Optional.ofNullable(account));
            }

        });
    }

    /**
     * Synchronously returns the user's raw account rows with iversion above since. A since of -1
     * is widened to -100, so a value of -1 returns every row whose version is above -100; for
     * example since = 5 returns versions 6 and up.
     */
    @Override
    public List<FundAccount.Raw> loadRawAccounts(Context context, String userId, long since) throws SQLException {
        DBHelper db = DBHelper.getInstance(context);
        JZDao dao = db.getRawDao(FundAccount.Raw.class);
        QueryBuilder<FundAccount.Raw, String> builder = dao.queryBuilder();
        // gt is strict, so a row stamped exactly at since is not returned again.
        builder.where().eq("cuserid", userId)
                .gt("iversion", since == -1 ? -100 : since)
                .and(2);
        return builder.query();
    }

    /**
     * Merges incoming raw accounts under the write lock in one transaction. Local rows newer than
     * sinceVersion are renumbered to version plus one first. Then each incoming row is inserted
     * when its fund id is unknown, or replaces the local row only when the local write date is
     * older. It returns true on commit and false after a SQLException and rollback.
     */
    @Override
    public boolean importAccounts(Context context, final Iterator<FundAccount.Raw> rawAccounts,
                                  final long sinceVersion, final long version) {
        final DBHelper db = DBHelper.getInstance(context.getApplicationContext());
        // Locked across the whole merge so no other write through this lock can land between the
        // renumbering and the inserts.
        db.getWriteLock().lock();
        try {
            return TransactionManager.callInTransaction(db.getConnectionSource(), new Callable<Boolean>() {

                @Override
                public Boolean call() throws Exception {
                    // A raw DAO is used, so rows go in as they arrive without the entity mapping
                    // used by the other methods.
                    JZDao<FundAccount.Raw, String> accountDao = db.getRawDao(FundAccount.Raw.class);
                    UpdateBuilder<FundAccount.Raw, String> updateBuilder = accountDao.updateBuilder();
                    // This runs before any incoming row is written, so only rows already in the
                    // table are renumbered; incoming rows keep the iversion they carry. No user
                    // filter is applied, so every user's rows newer than sinceVersion are
                    // affected.
                    updateBuilder.updateColumnValue("iversion", version + 1);
                    updateBuilder.where().gt("iversion", sinceVersion);
                    updateBuilder.update();
                    // The lookup is prepared once, selecting only cwritedate, and rebound for each
                    // incoming row with bindArgs.
                    JZFastQuery fundQuery = accountDao.fastQuery().selectColumns("cwritedate")
                            .where().eq("cfundid", JZWhere.ARG)
                            .build();
                    // The iterator is consumed exactly once; on rollback it is not rewound, so
                    // retrying needs a fresh iterator.
                    while (rawAccounts.hasNext()) {
                        FundAccount.Raw fund = rawAccounts.next();
                        FundAccount.Raw queryResult = (FundAccount.Raw) fundQuery.bindArgs(fund.fundId).queryForFirst();
                        // An unknown fund id is inserted as is, including its version and
                        // operatortype.
                        if (queryResult == null) {
                            accountDao.create(fund);
                            continue;
                        }

                        // The write dates are yyyy-MM-dd HH:mm:ss.SSS text, so text order is time
                        // order. On equal times the local row wins; a null remote or local time
                        // throws NullPointerException and rolls back the merge.
                        if (queryResult.updateTime.compareTo(fund.updateTime) < 0) {
                            accountDao.update(fund);
                        }
                    }
                    // Reaching here means every incoming row was handled; the commit follows when
                    // the callable returns.
                    return true;
                }
            });
        } catch (SQLException e) {
            // On failure the whole merge, including the renumbering, is rolled back, and false
            // tells the caller nothing was stored.
            logger.d("mergeFundAccount failed", e);
            return false;
        } finally {
            db.getWriteLock().unlock();
        }
    }

    /**
     * Deletes (hard delete) every account row of the user and returns how many were removed.
     */
    @Override
    public int deleteAllAccounts(Context context, String userId) throws SQLException {
        DBHelper db = DBHelper.getInstance(context);
        DeleteBuilder<FundAccount, String> deleteBuilder = db.getFundAccountDao().deleteBuilder();
        // Only cuserid is matched, so top-level, child and already removed rows all go; no lock is
        // taken and no version is stamped, so nothing records the removal for sync.
        deleteBuilder.where().eq("cuserid", userId);
        return deleteBuilder.delete();
    }

    /**
     * Emits true when another live account of the same user already has this account's name. The
     * account's own row is excluded by fund id, so renaming an account to its current name gives
     * false. A SQLException is only logged, and then the Single never emits.
     */
    @Override
    public Single<Boolean> isAccountUsed(Context context, final FundAccount fundAccount) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Boolean>() {

            @Override
            public void subscribe(SingleEmitter<Boolean> emitter) {
                DBHelper db = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<FundAccount, String> queryBuilder = db.getFundAccountDao().queryBuilder();
                    // and(4) joins: different fund id, same name, same user, not removed.
                    queryBuilder.where().ne("cfundid", fundAccount.getFundId())
                            .eq("cacctname", fundAccount.getAccountName())
                            .eq("cuserid", fundAccount.getUserId())
                            .ne("operatortype", 2)
                            .and(4);
                    FundAccount account = queryBuilder.queryForFirst();
                    // Only existence matters; the first match is used for nothing else.
                    emitter.onSuccess(account != null);
                } catch (SQLException e) {
                    // No emitter call follows on this path, so a subscriber waits with no result
                    // or error.
                    logger.d("checkFundAccountNameExists failed", e);
                }
            }
        });
    }

    /**
     * Saves new display orders for a batch of accounts in one transaction. Only the order is
     * copied from each input; everything else comes from the stored row, which is then stamped
     * with operatortype 1, version plus one and the current time.
     */
    @Override
    public Single<Integer> saveAccounts(Context context, final List<FundAccount> accounts) {
        final Context appContext = context.getApplicationContext();
        // A null or empty list emits 0 right away, without reading a version or touching the
        // database.
        if (accounts == null || accounts.size() == 0) {
            return Single.just(0);
        }
        // The version comes from the first account's user, so the batch is assumed to belong to
        // one user.
        return versionSource.getLastVersion(appContext, accounts.get(0).getUserId())
                .map(new Function<Long, Integer>() {

                    @Override
                    public Integer apply(final Long version) {
                        final DBHelper db = DBHelper.getInstance(appContext);
                        db.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(db.getConnectionSource(), new Callable<Integer>() {

                                @Override
                                public Integer call() throws Exception {
                                    Date date = new Date();
                                    Dao<FundAccount, String> accountDao = db.getFundAccountDao();
                                    for (FundAccount acc : accounts) {
                                        // Accounts no longer in the table are skipped, not
                                        // created.
                                        FundAccount account = accountDao.queryForId(acc.getFundId());
                                        if (account == null) {
                                            continue;
                                        }

                                        account.setUpdateTime(date);
                                        account.setOperationType(1);
                                        account.setVersion(version + 1);
                                        // The caller's order is the only field taken from the
                                        // input objects.
                                        account.setOrder(acc.getOrder());
                                        accountDao.update(account);
                                    }
                                    // The result is the input size, not the number of rows
                                    // updated: three accounts with one missing still give 3.
                                    return accounts.size();
                                }
                            });
                        } catch (SQLException e) {
                            // Thrown inside map, the wrapped exception reaches the subscriber as
                            // an error, after the finally block releases the lock.
                            throw new RuntimeException(e);
                        } finally {
                            db.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Looks up the user's first live account under the given parent id. SQL errors are only
     * logged and nothing is emitted.
     */
    @Override
    public Single<Optional<FundAccount>> findAccountByParentId(Context context, final String userId, final String parentId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<FundAccount>>() {

            @Override
            public void subscribe(SingleEmitter<Optional<FundAccount>> emitter) {
                DBHelper db = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<FundAccount, String> queryBuilder = db.getFundAccountDao().queryBuilder();
                    // Several accounts may share a parent; queryForFirst returns one of them with
                    // no ordering, so which one is not fixed.
                    FundAccount account = queryBuilder.where().eq("cparent", parentId)
                            .eq("cuserid", userId)
                            .ne("operatortype", 2)
                            .and(3)
                            .queryForFirst();
                    emitter.onSuccess(Optional.ofNullable(account));
                } catch (SQLException e) {
                    logger.d("getFundAccountByParentId failed ->", e);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Hides a loan-type account, and when deleteLoans is true also marks as removed its live
     * loans, their reminds and their type-2 charges. The account itself gets isDisplay 0 and
     * operatortype 1, so it is hidden and updated rather than marked removed. A recycle-bin entry
     * is saved. The result counts loans, reminds, charges and the account update; a SQL failure
     * rolls back and yields 0.
     */
    @Override
    public Single<Integer> deleteLoanOwedAccount(Context context, final String userId, final FundAccount account,
                                         final boolean deleteLoans) {
        final Context appContext = context.getApplicationContext();
        return versionSource.getLastVersion(appContext, userId)
                .map(new Function<Long, Integer>() {

                    @Override
                    public Integer apply(final Long version) {
                        final DBHelper db = DBHelper.getInstance(appContext);
                        db.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(db.getConnectionSource(), new Callable<Integer>() {

                                @Override
                                public Integer call() throws Exception {
                                    int count0 = 0;
                                    int count1 = 0;
                                    int count2 = 0;
                                    Date date = new Date();
                                    // A single next version is used for every row in this call.
                                    long nextVersion = version + 1;
                                    Dao fundAccountDao = db.getFundAccountDao();
                                    Dao<LoanOwed, String> loanOwedDao = db.getLoanOwedDao();
                                    Dao<UserCharge, String> userChargeDao = db.getUserChargeDao();
                                    Dao<Remind, String> remindDao = db.getRemindDao();

                                    // Without deleteLoans, only the account is hidden and binned,
                                    // and all linked loans stay live.
                                    if (deleteLoans) {
                                        // Loans are matched by cthefundid, the account they were
                                        // booked against, and must be live and owned by the user.
                                        List<LoanOwed> loanQueryResult = loanOwedDao.queryBuilder()
                                                .where().eq("cthefundid", account.getFundId())
                                                .eq("cuserid", userId)
                                                .ne("operatortype", 2)
                                                .and(3).query();
                                        // Reminds are taken whatever their own operatortype, so an
                                        // already removed remind is stamped again with the new
                                        // version.
                                        List<Remind> reminds = new ArrayList<>();
                                        for (LoanOwed loanOwed : loanQueryResult) {
                                            Remind remind = loanOwed.getRemind();
                                            if (remind != null) {
                                                reminds.add(remind);
                                            }
                                        }


                                        List<UserCharge> userCharges = new ArrayList<>();
                                        for (LoanOwed loanOwed : loanQueryResult) {
                                            // Charges are matched on cid equal to the full loan id
                                            // and type 2, not on a 36-character prefix as in
                                            // deleteFundAccountRelations.
                                            List<UserCharge> charges = userChargeDao.queryBuilder()
                                                    .where().eq("cuserid", userId)
                                                    .eq("ichargetype", 2)
                                                    .eq("cid", loanOwed.getLoanId())
                                                    .ne("operatortype", 2)
                                                    .and(4)
                                                    .query();
                                            if (charges.size() > 0) {
                                                userCharges.addAll(charges);
                                            }
                                        }

                                        // All lookups finish before any update, so each query sees
                                        // the data as it was when the call began.
                                        if (loanQueryResult.size() > 0) {
                                            for (LoanOwed loanOwed : loanQueryResult) {
                                                loanOwed.setOperationType(2);
                                                loanOwed.setVersion(nextVersion);
                                                loanOwed.setWriteDate(date);
                                                loanOwedDao.update(loanOwed);
                                                count0++;
                                            }
                                        }

                                        if (reminds.size() > 0) {
                                            for (Remind remind : reminds) {
                                                remind.setOperationType(2);
                                                remind.setVersion(nextVersion);
                                                remind.setUpdateTime(date);
                                                remindDao.update(remind);
                                                count1++;
                                            }
                                        }

                                        if (userCharges.size() > 0) {
                                            for (UserCharge userCharge : userCharges) {
                                                userCharge.setUpdateTime(date);
                                                userCharge.setOperationType(2);
                                                userCharge.setVersion(nextVersion);
                                                userChargeDao.update(userCharge);
                                                count2++;
                                            }
                                        }
                                    }
                                    // These fields are set before saveAccountBin so the bin entry
                                    // and the account row describe the same hidden state.
                                    account.setIsDisplay(0);
                                    account.setOperationType(1);
                                    account.setVersion(nextVersion);
                                    account.setUpdateTime(date);
                                    // Unlike deleteFixedFinanceAccount, the bin row count is not added to the
                                    // total.
                                    RecycleBinServiceImpl.saveAccountBin(db, account);
                                    // Each counter grows by one per entity updated, not by the
                                    // DAO's returned count, and the account's own update adds its
                                    // row count.
                                    return count0 + count1 + count2 + fundAccountDao.update(account);
                                }
                            });
                        } catch (SQLException e) {
                            // The transaction has rolled back by now, so 0 means nothing changed.
                            logger.d("deleteLoanOwedAccount failed->", e);
                            return 0;
                        } finally {
                            db.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Marks as removed the live fixed finance products booked on this account (cthisfundid), their
     * reminds and their type-7 charges, then hides and bins the account. It returns the sum of
     * updated rows plus the account update and bin rows. A SQL failure returns 0 after rollback,
     * with nothing logged.
     */
    @Override
    public Single<Integer> deleteFixedFinanceAccount(Context context, final String userId, final FundAccount account) {
        final Context appContext = context.getApplicationContext();
        return versionSource.getLastVersion(appContext, userId)
                .map(new Function<Long, Integer>() {

                    @Override
                    public Integer apply(final Long version) {
                        final DBHelper db = DBHelper.getInstance(appContext);
                        db.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(db.getConnectionSource(), new Callable<Integer>() {

                                @Override
                                public Integer call() throws Exception {
                                    int count0 = 0;
                                    Date date = new Date();
                                    long nextVersion = version + 1;
                                    Dao fundAccountDao = db.getFundAccountDao();
                                    Dao<FixedFinanceProduct, String> fixedFinanceProductDao = db.getFixedFinanceProductDao();
                                    Dao<UserCharge, String> userChargeDao = db.getUserChargeDao();
                                    Dao<Remind, String> remindDao = db.getRemindDao();
                                    UpdateBuilder<UserCharge, String> updateBuilder = userChargeDao.updateBuilder();
                                    // The products are queried once and the same list drives both
                                    // loops below.
                                    List<FixedFinanceProduct> products = fixedFinanceProductDao.queryBuilder()
                                            .where().eq("cthisfundid", account.getFundId())
                                            .eq("cuserid", userId)
                                            .ne("operatortype", 2)
                                            .and(3).query();

                                    // Products are marked first; their charges are updated in a
                                    // second pass.
                                    for (FixedFinanceProduct product : products) {
                                        product.setOperatorType(2);
                                        product.setVersion(nextVersion);
                                        product.setUpdateTime(date);
                                        count0 += fixedFinanceProductDao.update(product);
                                        Remind remind = product.getRemind();
                                        // The remind is updated even if it was already removed,
                                        // and adds one to the count instead of the DAO's result.
                                        if (remind != null) {
                                            remind.setOperationType(2);
                                            remind.setVersion(nextVersion);
                                            remind.setUpdateTime(date);
                                            remindDao.update(remind);
                                            count0++;
                                        }
                                    }

                                    // One charge update per product, reusing the same builder;
                                    // each where() call replaces the previous product's condition.
                                    for (FixedFinanceProduct product : products) {
                                        // cid is matched as a prefix, so product "P1" reaches
                                        // charges with cid "P1" and "P1_2" alike.
                                        updateBuilder.updateColumnValue("iversion", nextVersion)
                                                .updateColumnValue("cwritedate", date)
                                                .updateColumnValue("operatortype", 2)
                                                .where().eq("cuserid", userId)
                                                .eq("ichargetype", 7)
                                                .like("cid", product.getProductId().concat("%"))
                                                .ne("operatortype", 2)
                                                .and(4);
                                        count0 += updateBuilder.update();
                                    }

                                    // The account is hidden (isDisplay 0) with operatortype 1, the
                                    // same way as in deleteLoanOwedAccount.
                                    account.setIsDisplay(0);
                                    account.setOperationType(1);
                                    account.setVersion(nextVersion);
                                    account.setUpdateTime(date);

                                    // Here the bin row count is part of the result, unlike in
                                    // deleteLoanOwedAccount.
                                    return count0 + fundAccountDao.update(account) + RecycleBinServiceImpl.saveAccountBin(db, account);
                                }
                            });
                        } catch (SQLException e) {
                            // Failures are swallowed without logging; the caller only sees a count
                            // of 0.
                            return 0;
                        } finally {
                            db.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Inserts or updates one account as given, under the write lock but with no transaction. It
     * stamps version plus one and the current time onto the caller's object, and emits the number
     * of rows createOrUpdate changed.
     */
    @Override
    public Single<Integer> saveAccount(Context context, final FundAccount fundAccount, final boolean fromRecycle) {
        final Context appContext = context.getApplicationContext();
        return versionSource.getLastVersion(appContext, fundAccount.getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long version) {
                        DBHelper db = DBHelper.getInstance(appContext);
                        db.getWriteLock().lock();
                        try {
                            // These setters change the caller's object, so after the call it
                            // carries the stored version and time.
                            fundAccount.setVersion(version + 1);
                            fundAccount.setUpdateTime(new Date());
                            // operatortype 1 for an account restored from the recycle bin, 0
                            // otherwise.
                            fundAccount.setOperationType(fromRecycle ? 1 : 0);
                            // createOrUpdate chooses between insert and update by the id already
                            // in the table.
                            Dao.CreateOrUpdateStatus status = db.getFundAccountDao().createOrUpdate(fundAccount);
                            return status.getNumLinesChanged();
                        } catch (SQLException e) {
                            throw new RuntimeException(e);
                        } finally {
                            db.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Emits true when the raw query from the checkFundAccountHasData resource returns at least one
     * row for this user and account name, and passes a SQLException to the subscriber as an error.
     */
    @Override
    public Single<Boolean> existsAccountName(Context context, final String userId, final String accountName) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Boolean>() {

            @Override
            public void subscribe(SingleEmitter<Boolean> emitter) {
                DBHelper db = DBHelper.getInstance(appContext);
                try {
                    Dao<FundAccount, String> fundAccountDao = db.getFundAccountDao();
                    // The statement text lives in resources; its placeholders must match the
                    // argument list below.
                    String checkSql = appContext.getString(R.string.checkFundAccountHasData);
                    // Seven arguments in a fixed order: user and name three times, then the name
                    // once more; changing the SQL means changing this order too.
                    GenericRawResults<String[]> accountRaw = fundAccountDao.queryRaw(checkSql, userId, accountName,
                            userId, accountName, userId, accountName, accountName);
                    emitter.onSuccess(accountRaw.getResults().size() > 0);
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }

        });
    }

    /**
     * Moves every charge of one account to another in one transaction, along with the linked
     * record each charge points at. The linked records are transfer pairs and cycles, loan
     * siblings and loans, periodic configs, expense charges and fixed finance products. When
     * exchangeCredit is true, the source account is also removed. Charges already marked 2 keep
     * that mark, and others get 1. Type-3 charges are left on the source account. It emits the
     * number of rows updated.
     */
    @Override
    public Single<Integer> transferBetween(Context context, final String userId, final FundAccount fromAccount,
                                       final FundAccount toAccount, final boolean exchangeCredit) {
        final Context appContext = context.getApplicationContext();
        return versionSource.getLastVersion(appContext, userId)
                .map(new Function<Long, Integer>() {

                    @Override
                    public Integer apply(final Long version) {
                        final DBHelper db = DBHelper.getInstance(appContext);
                        db.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(db.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Date date = new Date();
                                    // All rows touched share this next version; most use date as
                                    // write date, while transfer and loan groups use date plus a
                                    // per-group offset.
                                    long nextVersion = version + 1;
                                    int count = 0;
                                    // Counts transfer and loan groups, so each group gets its own
                                    // write time 1 ms later than the last.
                                    int loop = 0;
                                    Dao<UserCharge, String> userChargeDao = db.getUserChargeDao();
                                    Dao<LoanOwed, String> loanOwedDao = db.getLoanOwedDao();
                                    Dao<ExpenseCharge, String> expenseChargeDao = db.getExpenseChargeDao();
                                    // The source account's charges are read in ibillid order,
                                    // including removed ones, since no operatortype filter is
                                    // applied.
                                    QueryBuilder<UserCharge, String> queryBuilder = userChargeDao.queryBuilder().orderBy("ibillid", true);
                                    queryBuilder.where().eq("ifunsid", fromAccount.getFundId())
                                            .eq("cuserid", userId)
                                            .and(2);
                                    List<UserCharge> userCharges = queryBuilder.query();
                                    for (UserCharge userCharge : userCharges) {
                                        // && binds tighter than ||, so type 2 is always checked,
                                        // while types 5, 4 and 8 are checked only with a non-empty
                                        // typeId. The check asks whether this charge's stored
                                        // write date is already later than date, which means an
                                        // earlier charge in this loop touched it as part of its
                                        // group.
                                        if (userCharge.getType() == 2 ||
                                                (userCharge.getType() == 5 ||
                                                        userCharge.getType() == 4 ||
                                                        userCharge.getType() == 8) &&
                                                        !TextUtils.isEmpty(userCharge.getTypeId())) {
                                            if (userChargeDao.queryBuilder()
                                                    .selectColumns("ichargeid")
                                                    .where().eq("ichargeid", userCharge.getChargeId())
                                                    .gt("cwritedate", date)
                                                    .and(2).countOf() > 0) {
                                                //此账单在转移账单过程中已经更新，跳过
                                                continue;
                                            }
                                        }

                                        // A transfer charge is handled together with its other
                                        // side, the charges sharing its cid.
                                        if (userCharge.getType() == 5 && !TextUtils.isEmpty(userCharge.getTypeId())) {
                                            //转移账单
                                            List<UserCharge> tempList = userChargeDao
                                                    .queryBuilder().orderBy("ibillid", true)
                                                    .where().ne("ichargeid", userCharge.getChargeId())
                                                    .eq("cid", userCharge.getTypeId()).and(2).query();
                                            // With no other side found, the charge is only logged
                                            // and stays on the source account.
                                            if (tempList.size() == 0) {
                                                logger.d("can't find pair charge for transferCharge->" + userCharge);
                                            } else {
                                                // The group write time is date plus loop ms, so with
                                                // date T the first group gets T+1 and the second
                                                // T+2. This keeps each group later than T, which is
                                                // what the check above uses to skip other sides met
                                                // later in the list.
                                                Date tempDate = new Date(date.getTime() + (++loop));
                                                userCharge.setVersion(nextVersion);
                                                userCharge.setUpdateTime(tempDate);
                                                // Only the first other side is checked: if it
                                                // already sits on the target account, the transfer
                                                // would now run from the target to itself.
                                                boolean isExchange = tempList.get(0).getFundAccount()
                                                        .getFundId().equals(toAccount.getFundId());
                                                // Such a self-transfer is marked removed on both
                                                // sides, and an already removed charge keeps that
                                                // mark.
                                                boolean deleted = isExchange || userCharge.getOperationType() == 2;
                                                userCharge.setOperationType(deleted ? 2 : 1);
                                                userCharge.setFundAccount(toAccount);
                                                count += userChargeDao.update(userCharge);

                                                // Every other-side charge gets the same group time,
                                                // version and operatortype as this charge.
                                                for (UserCharge charge : tempList) {
                                                    charge.setVersion(nextVersion);
                                                    charge.setUpdateTime(tempDate);
                                                    charge.setOperationType(deleted ? 2 : 1);
                                                    // An other side is moved only when it is also on the
                                                    // source account and no self-transfer arose;
                                                    // otherwise it keeps its account.
                                                    if (!isExchange && charge.getFundAccount()
                                                            .getFundId().equals(fromAccount.getFundId())) {
                                                        charge.setFundAccount(toAccount);
                                                    }
                                                    count += userChargeDao.update(charge);
                                                }

                                                // The transfer cycle shares its id with the charge's
                                                // typeId.
                                                TransferCycle transferCycle = db.getTransferCycleDao().queryForId(userCharge.getTypeId());
                                                // A cycle already written at or after date, for
                                                // example by an earlier charge of the same cycle in
                                                // this call, is left alone.
                                                if (transferCycle != null && transferCycle.getUpdateTime().getTime() < date.getTime()) {
                                                    // The in side is replaced when it is the source
                                                    // account; otherwise the out side is, without
                                                    // checking that it matched.
                                                    if (transferCycle.getInAccount().getFundId().equals(fromAccount.getFundId())) {
                                                        transferCycle.setInAccount(toAccount);
                                                    } else {
                                                        transferCycle.setOutAccount(toAccount);
                                                    }
                                                    transferCycle.setUpdateTime(date);
                                                    transferCycle.setOperationType(transferCycle.getOperationType() == 2 ?
                                                            2 : 1);
                                                    transferCycle.setVersion(nextVersion);
                                                    count += db.getTransferCycleDao().update(transferCycle);
                                                }
                                            }
                                        } else if (userCharge.getType() == 2) {
                                            //贷款账单
                                            int index = userCharge.getChargeId().lastIndexOf('_');
                                            // A loan charge id with no '_' is skipped only when it
                                            // is already removed.
                                            if (index == -1 && userCharge.getOperationType() == 2) {
                                                continue;
                                            }
                                            // The group prefix is everything before the last '_':
                                            // "L1_2" gives "L1", which then finds "L1_1" and
                                            // "L1_3".
                                            String prefix = userCharge.getChargeId().substring(0, index);
                                            // Siblings are matched by prefix plus "_" and may
                                            // belong to any account, so each one is moved only if
                                            // it is on the source account.
                                            List<UserCharge> chargeList = db.getUserChargeDao().queryBuilder()
                                                    .where().like("ichargeid", prefix.concat("_%"))
                                                    .ne("ichargeid", userCharge.getChargeId())
                                                    .and(2).query();
                                            // The loan group gets its own 1 ms step for the same
                                            // reason as transfer groups.
                                            Date tempDate = new Date(date.getTime() + (++loop));
                                            userCharge.setVersion(nextVersion);
                                            userCharge.setUpdateTime(tempDate);
                                            userCharge.setOperationType(userCharge.getOperationType() == 2 ?
                                                    2 : 1);
                                            userCharge.setFundAccount(toAccount);
                                            count += userChargeDao.update(userCharge);

                                            // Siblings keep their removed mark, get the group time
                                            // and version, and move only when they were on the
                                            // source account.
                                            for (UserCharge charge : chargeList) {
                                                if (charge.getFundAccount().getFundId().equals(fromAccount.getFundId())) {
                                                    charge.setFundAccount(toAccount);
                                                }
                                                charge.setOperationType(charge.getOperationType() == 2 ?
                                                        2 : 1);
                                                charge.setUpdateTime(tempDate);
                                                charge.setVersion(nextVersion);
                                                count += userChargeDao.update(charge);
                                            }

                                            // The loan is found by the charge's typeId.
                                            LoanOwed loanOwed = loanOwedDao.queryForId(userCharge.getTypeId());
                                            if (loanOwed == null) {
                                                logger.d("loanOwed charge but loanOwed not found!->" + userCharge);
                                            } else if (loanOwed.getWriteDate().getTime() != date.getTime()) {
                                                // A loan whose write date equals date exactly was
                                                // already updated by another charge in this call and
                                                // is skipped. Otherwise each of its two fund
                                                // references that equals the source account is
                                                // switched to the target.
                                                boolean found = false;
                                                if (loanOwed.getTargetFund().getFundId().equals(fromAccount.getFundId())) {
                                                    loanOwed.setTargetFund(toAccount);
                                                    if (loanOwed.getETargetFund().getFundId().equals(fromAccount.getFundId())) {
                                                        loanOwed.setETargetFund(toAccount);
                                                    }
                                                    found = true;
                                                } else if (loanOwed.getETargetFund().getFundId().equals(fromAccount.getFundId())) {
                                                    loanOwed.setETargetFund(toAccount);
                                                    if (loanOwed.getTargetFund().getFundId().equals(fromAccount.getFundId())) {
                                                        loanOwed.setTargetFund(toAccount);
                                                    }
                                                    found = true;
                                                }

                                                // A loan that referred to neither side of the source
                                                // account is left unwritten.
                                                if (found) {
                                                    loanOwed.setWriteDate(date);
                                                    loanOwed.setOperationType(loanOwed.getOperationType() == 2 ?
                                                            2 : 1);
                                                    loanOwed.setVersion(nextVersion);
                                                    count += loanOwedDao.update(loanOwed);
                                                }
                                            }
                                        } else if (userCharge.getType() == 1) {
                                            //周期性记账
                                            userCharge.setVersion(nextVersion);
                                            userCharge.setUpdateTime(date);
                                            userCharge.setFundAccount(toAccount);
                                            userCharge.setOperationType(userCharge.getOperationType() == 2 ?
                                                    2 : 1);
                                            count += userChargeDao.update(userCharge);
                                            // The periodic config is the record this type-1 charge
                                            // was generated from.
                                            AutoConfig config = db.getAutoConfigDao().queryForId(userCharge.getTypeId());
                                            // The config is updated only if it is older than this
                                            // call; its fund is replaced only when it matches the
                                            // source account, but it is stamped either way.
                                            if (config != null && config.getUpdateTime().getTime() < date.getTime()) {
                                                if (TextUtils.equals(config.getFundAccount().getFundId(), fromAccount.getFundId())) {
                                                    config.setFundAccount(toAccount);
                                                }
                                                config.setUpdateTime(date);
                                                config.setOperationType(config.getOperationType() == 2 ?
                                                        2 : 1);
                                                config.setVersion(nextVersion);
                                                count += db.getAutoConfigDao().update(config);
                                            }
                                        } else if (userCharge.getType() == 8 && !TextUtils.isEmpty(userCharge.getTypeId())) {
                                            //财务处理
                                            userCharge.setVersion(nextVersion);
                                            userCharge.setUpdateTime(date);
                                            userCharge.setOperationType(userCharge.getOperationType() == 2 ?
                                                    2 : 1);
                                            userCharge.setFundAccount(toAccount);
                                            count += userChargeDao.update(userCharge);

                                            // The expense charge is found by typeId; its
                                            // operatortype follows the charge's, so a removed
                                            // charge leaves it removed.
                                            ExpenseCharge expenseCharge = expenseChargeDao.queryForId(userCharge.getTypeId());
                                            if (expenseCharge != null) {
                                                // Bill id "23" replaces the settle fund and "24" the
                                                // pay fund.
                                                if ("23".equals(userCharge.getBillId())) {
                                                    expenseCharge.setSettleFund(toAccount);
                                                } else if ("24".equals(userCharge.getBillId())) {
                                                    expenseCharge.setPayFund(toAccount);
                                                } else {
                                                    // Any other bill id leaves the expense charge
                                                    // untouched; the charge itself was already moved
                                                    // above.
                                                    continue;
                                                }
                                                expenseCharge.setVersion(nextVersion);
                                                expenseCharge.setWriteDate(date);
                                                expenseCharge.setOperatorType(userCharge.getOperationType() == 2 ?
                                                        2 : 1);
                                                count += expenseChargeDao.update(expenseCharge);
                                            }
                                        } else if (userCharge.getType() == 7) {
                                            //固定的理财
                                            userCharge.setVersion(nextVersion);
                                            userCharge.setUpdateTime(date);
                                            userCharge.setOperationType(userCharge.getOperationType() == 2 ?
                                                    2 : 1);
                                            userCharge.setFundAccount(toAccount);
                                            count += userChargeDao.update(userCharge);

                                            // The product id is the part of typeId before the
                                            // first '_', or the whole typeId when there is no '_'
                                            // or it comes first.
                                            int split = userCharge.getTypeId().indexOf('_');
                                            String productId = split > 0 ? userCharge.getTypeId().substring(0, split) : userCharge.getTypeId();
                                            // The postfix chain reads as cproductid = id AND
                                            // (ctargetfundid = source OR cetargetfundid = source).
                                            FixedFinanceProduct product = db.getFixedFinanceProductDao()
                                                    .queryBuilder().where().eq("cproductid", productId)
                                                    .eq("ctargetfundid", fromAccount.getFundId())
                                                    .eq("cetargetfundid", fromAccount.getFundId())
                                                    .or(2)
                                                    .and(2)
                                                    .queryForFirst();
                                            if (product != null) {
                                                // Only one side is replaced: the target fund when it
                                                // matches, otherwise the other target, even if both
                                                // pointed at the source.
                                                if (TextUtils.equals(product.getTargetFund().getFundId(), fromAccount.getFundId())) {
                                                    product.setTargetFund(toAccount);
                                                } else {
                                                    product.setETargetFund(toAccount);
                                                }
                                                product.setVersion(nextVersion);
                                                product.setUpdateTime(date);
                                                product.setOperatorType(product.getOperatorType() == 2 ?
                                                        2 : 1);
                                                count += db.getFixedFinanceProductDao().update(product);
                                            }
                                        } else if (userCharge.getType() == 3) {
                                            //信用卡还款的记账，不处理
                                        } else {
                                            // Every remaining type, including 0 and 4, just moves
                                            // to the target account.
                                            userCharge.setVersion(nextVersion);
                                            userCharge.setUpdateTime(date);
                                            userCharge.setOperationType(userCharge.getOperationType() == 2 ?
                                                    2 : 1);
                                            userCharge.setFundAccount(toAccount);
                                            count += userChargeDao.update(userCharge);
                                        }
                                    }
                                    // The source account is removed only after every charge has
                                    // moved, inside the same transaction.
                                    if (exchangeCredit) {
                                        // The source account's parent decides the path, so
                                        // fromAccount must carry a loaded parent. Credit-type
                                        // accounts go through the credit extra DAO, and the call
                                        // blocks until it finishes.
                                        if (FundAccount.isCreditTypeAccount(fromAccount.getParent().getFundId())) {
                                            CreditExtra extra = db.getCreditExtraDao().queryBuilder()
                                                    .where().eq("cfundid", fromAccount.getFundId())
                                                    .queryForFirst();
                                            if (extra != null) {
                                                Integer result = DaoManager2.getInstance().getCreditExtraDao()
                                                        .deleteCreditAccount(appContext, extra).blockingGet();
                                                count += result;
                                            }
                                        } else {
                                            // deleteFundAccount takes its own version and the write
                                            // lock again from inside this transaction; this relies
                                            // on that lock being reentrant on the same thread.
                                            Integer result = deleteFundAccount(appContext, fromAccount).blockingGet();
                                            count += result;
                                        }
                                    }
                                    return count;
                                }
                            });
                        } catch (SQLException e) {
                            logger.d("mergeFundAccount failed ->", e);
                            throw new RuntimeException(e);
                        } finally {
                            db.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Returns another live charge of the same user with equal money, bill date, charge type and
     * cid, or null when none exists or the query fails.
     */
    private UserCharge findDuplicateCharge(Dao<UserCharge, String> userChargeDao, UserCharge userCharge) {
        try {
            return userChargeDao.queryBuilder().where()
                    .ne("ichargeid", userCharge.getChargeId())
                    .eq("cuserid", userCharge.getUserId())
                    .eq("imoney", userCharge.getMoney())
                    .eq("cbilldate", userCharge.getDate())
                    .eq("ichargetype", userCharge.getType())
                    .eq("cid", userCharge.getTypeId())
                    .ne("operatortype", 2)
                    .and(7).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns another live charge of the same user with equal money, bill date and write date
     * whose bill id is neither "5" nor "6", or null on no match or failure.
     */
    private UserCharge findDuplicateChargeByWriteDate(Dao<UserCharge, String> userChargeDao, UserCharge userCharge) {
        try {
            return userChargeDao.queryBuilder().where()
                    .ne("ichargeid", userCharge.getChargeId())
                    .eq("cuserid", userCharge.getUserId())
                    .eq("imoney", userCharge.getMoney())
                    .eq("cbilldate", userCharge.getDate())
                    .eq("cwritedate", userCharge.getUpdateTime())
                    .notIn("ibillid", "5", "6")
                    .ne("operatortype", 2)
                    .and(7).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns a live charge of the same user with the same write date and a bill id of "5" or "6",
     * or null on no match or failure.
     */
    private UserCharge findUserChargeByWriteDate(Dao<UserCharge, String> userChargeDao, UserCharge userCharge) {
        try {
            return userChargeDao.queryBuilder().where()
                    .eq("cuserid", userCharge.getUserId())
                    .eq("cwritedate", userCharge.getUpdateTime())
                    .in("ibillid", "5", "6")
                    .ne("operatortype", 2)
                    .and(4).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reassigns the given charges to targetFundId, stamping them with the last finished sync time
     * plus one, the current time and operatortype 1. It runs with no lock or transaction, and
     * emits the total rows updated.
     */
    @Override
    public Single<Integer> updateAccountNames(final Context context, final String userId,
                                          final String targetFundId, final Set<String> chargeIds) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {

            @Override
            public void subscribe(SingleEmitter<Integer> emitter) throws Exception {
                // Unlike the other writes, the version base here is the last finished sync time,
                // not getLastVersion.
                long maxVersion = versionSource.getLastFinishedSyncTime(appContext, userId);
                // Ids are sent in batches of at most 10 per IN clause.
                final int step = 10;
                int sumCount = 0;
                DBHelper db = DBHelper.getInstance(appContext);
                // The column values are set once; only the where clause changes between batches.
                UpdateBuilder<UserCharge, String> updateBuilder = db.getUserChargeDao().updateBuilder();
                updateBuilder.updateColumnValue("iversion", maxVersion + 1);
                Date date = new Date();
                updateBuilder.updateColumnValue("cwritedate", date);
                updateBuilder.updateColumnValue("operatortype", 1);
                updateBuilder.updateColumnValue("ifunsid", targetFundId);
                List<String> temp = new ArrayList<>(step);
                // For 23 ids this runs updates of 10 and 10, and the 3 left over go to the final
                // update below.
                for (String chargeId : chargeIds) {
                    temp.add(chargeId);
                    if (temp.size() >= step) {
                        // Each where() call starts a new clause, so a batch never carries ids from
                        // the one before.
                        updateBuilder.where().in("ichargeid", temp);
                        sumCount += updateBuilder.update();
                        temp.clear();
                    }
                }
                // Sends the last partial batch; an empty set skips both updates and emits 0.
                if (temp.size() > 0) {
                    updateBuilder.where().in("ichargeid", temp);
                    sumCount += updateBuilder.update();
                }
                // Ids not in the table add nothing, so the sum can be smaller than the set.
                emitter.onSuccess(sumCount);
            }

        });
    }
}
