/*
 * Persists loans and the charge rows that record their money movements, through ORMLite DAOs
 * obtained from DBHelper.getInstance, and returns most results as RxJava Singles. Each write
 * method first asks versionSource for the user's last version. Inside map it then takes the
 * helper's write lock and runs one transaction that stamps every touched row with that version
 * plus one and a single write date. Rows move from operation type 0 on create to 1 on update and 2
 * on removal, and queries such as listLoanCharges and listLoansByAccount exclude 2. Charges
 * written by one call share a UUID prefix in their ids and one update time, and later edits find
 * partners by matching cwritedate against that time. Sync code reads rows above a version with
 * loadRawLoans and merges incoming rows with importLoans.
 */
package com.lormevio.accounting.repository.impl;

import android.content.Context;
import android.text.TextUtils;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.LoanItem;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.service.LoanOwedDao;
import com.lormevio.accounting.service.RecordDao;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.Optional;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Implements LoanOwedDao with no database state of its own; each call looks up the helper again,
 * so the instance only carries the logger and the version source.
 */
public class LoanOwedRepositoryImpl implements LoanOwedDao {

    /**
     * Receives the caught SQLExceptions of most methods before they either return a fallback value
     * or rethrow.
     */
    private Logger2 logger = new Logger2();
    /**
     * Supplies the last version for a user. Each write path maps over its Single, so the write
     * runs only after that lookup emits, and a failed lookup never reaches the transaction.
     */
    private RecordDao versionSource;

    public LoanOwedRepositoryImpl(RecordDao versionSource) {
        this.versionSource = versionSource;
    }

    /**
     * Writes a new loan with its two opening charges, its images and, if present, its remind, all
     * in one transaction under the write lock. All rows carry the version after the one
     * getLastVersion returns.
     */
    @Override
    public Single<Integer> addLoan(final Context context, final LoanOwed loanOwed, final List<UserImages> userImages) {
        // The application context is kept because the returned Single does its work only when
        // subscribed, possibly after the caller's own context has gone.
        final Context appContext = context.getApplicationContext();
        // Every write path first obtains a version from getLastVersion. Rows are then stamped with
        // version + 1 and share one Date.
        return versionSource.getLastVersion(appContext, loanOwed.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) throws Exception {
                // The lock is taken before the transaction and released in finally, so writes that
                // use this helper's write lock run one at a time even while the Callable is inside
                // the transaction.
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                final long curVersion = version;
                dbHelper.getWriteLock().lock();
                try {
                    // If the Callable throws, ORMLite rolls the transaction back and rethrows; a
                    // SQLException lands in the catch below, which means none of the loan,
                    // charges, remind or images stay written.
                    return TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                            new Callable<Integer>() {

                                @Override
                                public Integer call() throws Exception {
                                    // flag sums the row counts that the creates return: 3 without
                                    // a remind and 4 with one when each insert writes one row.
                                    // Image inserts are not counted.
                                    int flag = 0;
                                    // One Date and one version serve every row in this write, so
                                    // all of them can later be matched as one change.
                                    Date writeDate = new Date();
                                    long nextVersion = curVersion + 1;
                                    loanOwed.setWriteDate(writeDate);
                                    loanOwed.setVersion(nextVersion);
                                    Dao<LoanOwed, String> loanOwedDao = dbHelper.getLoanOwedDao();
                                    Dao<Remind, String> remindDao = dbHelper.getRemindDao();
                                    Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
                                    Dao<UserImages, String> userImagesDao = dbHelper.getUserImagesDao();
                                    //借贷识别号
                                    String chargeId = UUID.randomUUID().toString();
                                    UserCharge uc1;
                                    UserCharge uc2;
                                    // Images are inserted first but inside the same transaction,
                                    // so a later failure drops them as well; null and empty lists
                                    // skip the loop alike.
                                    if (userImages != null && userImages.size() > 0) {
                                        for (UserImages ui : userImages) {
                                            ui.setOpetatorType(0);
                                            ui.setVersion(curVersion + 1);
                                            ui.setWriteDate(writeDate);
                                            userImagesDao.create(ui);
                                        }
                                    }
                                    // Type 0, a lend by the existing comments, puts bill 4 on the
                                    // target fund and bill 3 on this fund; any other type swaps
                                    // the bills while keeping the fund roles. The bill is also the
                                    // id suffix, e.g. the UUID followed by _4.
                                    if (loanOwed.getType() == 0) {
                                        //借出
                                        uc1 = new UserCharge(chargeId + "_4");
                                        uc1.setBillId("4");
                                        uc1.setFundAccount(loanOwed.getTargetFund());

                                        uc2 = new UserCharge(chargeId + "_3");
                                        uc2.setBillId("3");
                                        uc2.setFundAccount(loanOwed.getThisFund());
                                    } else {
                                        //借入
                                        uc1 = new UserCharge(chargeId + "_3");
                                        uc1.setBillId("3");
                                        uc1.setFundAccount(loanOwed.getTargetFund());

                                        uc2 = new UserCharge(chargeId + "_4");
                                        uc2.setBillId("4");
                                        uc2.setFundAccount(loanOwed.getThisFund());
                                    }
                                    // Both charges carry the full loan amount and the loan's own
                                    // date, while their update and client-add times are the write
                                    // time shared with the loan row.
                                    uc1.setDate(loanOwed.getLoanOwedDate());
                                    uc1.setUpdateTime(writeDate);
                                    uc1.setClientAddDate(writeDate);
                                    // The time string is formatted once here and the second charge
                                    // copies it, so the pair always shows the same detail time.
                                    uc1.setDetailTime(DateUtils.getTimeFormat().format(writeDate));
                                    uc1.setMoney(loanOwed.getLoanOwedMoney());
                                    uc1.setMemo(loanOwed.getMemo());
                                    uc1.setOperationType(0);
                                    uc1.setUserId(loanOwed.getUserId());
                                    uc1.setVersion(nextVersion);
                                    // Type 2 together with the loan id ties the charge to its
                                    // loan; the other methods select a loan's charges by
                                    // ichargetype 2 and cid equal to the loan id.
                                    uc1.setType(2);
                                    uc1.setTypeId(loanOwed.getLoanId());

                                    uc2.setDate(loanOwed.getLoanOwedDate());
                                    uc2.setUpdateTime(writeDate);
                                    uc2.setClientAddDate(writeDate);
                                    uc2.setDetailTime(uc1.getDetailTime());
                                    uc2.setMoney(loanOwed.getLoanOwedMoney());
                                    uc2.setMemo(loanOwed.getMemo());
                                    uc2.setOperationType(0);
                                    uc2.setUserId(loanOwed.getUserId());
                                    uc2.setVersion(nextVersion);
                                    uc2.setType(2);
                                    uc2.setTypeId(loanOwed.getLoanId());

                                    // The image url is a fixed marker rather than a path, set only
                                    // when images came with the loan; modifyLoan sets or clears
                                    // the same marker.
                                    if (userImages != null && userImages.size() > 0) {
                                        uc1.setImgUrl("loanowed");
                                        uc2.setImgUrl("loanowed");
                                    }
                                    // The remind shares the loan's version and write time, and its
                                    // last-remind date is reset to null before the insert.
                                    Remind remind = loanOwed.getRemind();
                                    if (remind != null) {
                                        remind.setUpdateTime(writeDate);
                                        remind.setOperationType(0);
                                        remind.setLastRemindDate(null);
                                        remind.setVersion(nextVersion);
                                    }
                                    // Both branches insert the loan first, then the two charges;
                                    // the remind is created last only when the loan has one.
                                    if (loanOwed.getRemind() != null) {
                                        flag += loanOwedDao.create(loanOwed);
                                        flag += userChargeDao.create(uc1);
                                        flag += userChargeDao.create(uc2);
                                        flag += remindDao.create(remind);
                                    } else {
                                        flag += loanOwedDao.create(loanOwed);
                                        flag += userChargeDao.create(uc1);
                                        flag += userChargeDao.create(uc2);
                                    }
                                    return flag;
                                }
                            });
                } catch (SQLException e) {
                    // The failure is logged and swallowed; the lock is still released in finally
                    // and the method falls through to return 0, so the Single emits 0 instead of
                    // an error.
                    logger.d("addLoanOwed failed", e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
                return 0;
            }
        });
    }

    /**
     * Loads one page of loans whose cuserid is bookId, cthefundid is userId and iend is isEnd,
     * then joins in three per-loan figures from raw queries that run over the whole book, not just
     * the page. type picks which bills the figures come from.
     */
    @Override
    public Single<List<LoanItem>> queryLoanSummaries(final Context context, final String bookId,
            final String userId, final int isEnd, final int type, final int limit, final int offset) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<LoanItem>>() {

            @Override
            public void subscribe(SingleEmitter<List<LoanItem>> emitter) throws Exception {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    QueryBuilder<LoanOwed, String> queryBuilder =
                            dbHelper.getLoanOwedDao().queryBuilder();
                    final Dao<UserImages, String> userImagesDao = dbHelper.getUserImagesDao();
                    final Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
                    // and(4) joins the four clauses pushed before it; the number must equal the
                    // count of clauses, or ORMLite cannot build the statement.
                    queryBuilder.where().eq("cuserid", bookId).eq("cthefundid", userId)
                            .eq("iend", isEnd).ne("operatortype", 2).and(4);
                    // Newest loan date first; loans on the same date show the larger amount first.
                    queryBuilder.orderBy("cborrowdate", false).orderBy("jmoney", false);
                    // limit is the page size and offset the rows skipped, e.g. limit 20 with
                    // offset 40 returns the third page of 20.
                    queryBuilder.limit((long) limit);
                    queryBuilder.offset((long) offset);
                    List<LoanOwed> loanOweds = queryBuilder.query();
                    String getLoanOwedImgCount =
                            appContext.getResources().getString(R.string.getLoanOwedImgCount);
                    String getLoanOwedInterestBadDebts = appContext.getResources()
                            .getString(R.string.getLoanOwedInterestBadDebts);
                    // type 0 selects bills 5 and 31 below, any other value bills 6 and 30.
                    boolean isBorrow = type == 0;
                    // Each result row is read as count in column 0 and loan id in column 1. A
                    // non-numeric count throws NumberFormatException, which Single.create passes
                    // to onError because subscribe may throw.
                    GenericRawResults<String[]> loadImgCount = userImagesDao
                            .queryRaw(getLoanOwedImgCount, bookId);
                    // loanIdAndTotalDate maps each loan id to that count and feeds setPeriod; a
                    // loan id seen twice keeps its last row.
                    Map<String, Integer> loanIdAndTotalDate = new HashMap<>();
                    List<String[]> results = loadImgCount.getResults();
                    for (String[] r : results) {
                        //保存Lid->count
                        loanIdAndTotalDate.put(r[1], Integer.valueOf(r[0]));
                    }
                    //获取利息
                    String selectBillId = isBorrow ? "5" : "6";
                    // The same raw query runs with the bill chosen above; column 0 is parsed as a
                    // double and column 1 is the loan id, and the sums feed setPrincipal.
                    GenericRawResults resultsArray =
                            userChargeDao.queryRaw(getLoanOwedInterestBadDebts, bookId, selectBillId);
                    results = resultsArray.getResults();
                    Map<String, Double> loanIdAndLoanMoneyInterestMap = new HashMap<>();
                    for (String[] r : results) {
                        //利息
                        loanIdAndLoanMoneyInterestMap.put(r[1], Double.valueOf(r[0]));
                    }
                    //获取收益/坏账支出利息
                    selectBillId = isBorrow ? "31" : "30";
                    // A second run of that query, now for bill 31 or 30, fills the map that feeds
                    // setInterest.
                    resultsArray =
                            userChargeDao.queryRaw(getLoanOwedInterestBadDebts, bookId, selectBillId);
                    results = resultsArray.getResults();
                    Map<String, Double> loanIdAndBadDebtsInterestMap = new HashMap<>();
                    for (String[] r : results) {
                        //收益/坏账利息
                        loanIdAndBadDebtsInterestMap.put(r[1], Double.valueOf(r[0]));
                    }
                    // A loan with no row in a map keeps whatever the LoanItem constructor set for
                    // that field.
                    List<LoanItem> items = new ArrayList<>(loanOweds.size());
                    LoanItem item;
                    for (LoanOwed lo : loanOweds) {
                        item = new LoanItem(lo);
                        String key = lo.getLoanId();
                        if (loanIdAndTotalDate.get(key) != null) {
                            item.setPeriod(loanIdAndTotalDate.get(key));
                        }
                        if (loanIdAndLoanMoneyInterestMap.get(key) != null) {
                            item.setPrincipal(loanIdAndLoanMoneyInterestMap.get(key));
                        }
                        if (loanIdAndBadDebtsInterestMap.get(key) != null) {
                            item.setInterest(loanIdAndBadDebtsInterestMap.get(key));
                        }
                        items.add(item);
                    }
                    // An empty page emits an empty list, not an error.
                    emitter.onSuccess(items);
                } catch (SQLException e) {
                    logger.d("getLoanOwed failed->", e);
                    emitter.onError(e);
                }

            }
        });
    }

    /**
     * Runs one raw query and folds its labelled rows into six totals. There is no try here: a
     * SQLException thrown in subscribe is routed by Single.create to onError.
     */
    @Override
    public Single<Double[]> sumLoanAmounts(final Context context, final String bookId,
            final String iType, final String isEnd, final String userId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Double[]>() {
            @Override
            public void subscribe(SingleEmitter<Double[]> emitter)
                    throws Exception {
                String getLoanOwedTotalMoneyInterest = appContext.getString(R.string.getLoanOwedTotalMoneyInterest);
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                Dao<LoanOwed, String> loanOwedDao = dbHelper.getLoanOwedDao();
                GenericRawResults<String[]> rawResults = loanOwedDao.queryRaw(getLoanOwedTotalMoneyInterest,
                        bookId, iType, bookId, isEnd, bookId, iType, bookId, userId, bookId, iType);
                List<String[]> results = rawResults.getResults();
                // Layout: indexes 0 and 1 for totalMoney, 2 and 3 for totalInterest, 4 and 5 for
                // totalBadDebts, the even one when column 1 is "0" and the odd one otherwise.
                // Example: a row of 250.5, 1, totalInterest sets index 3 to 250.5.
                Double[] amounts = {0D, 0D, 0D, 0D, 0D, 0D};
                // Rows with any other label are ignored, and a later row with the same label and
                // side overwrites the earlier one; totals with no row stay 0.
                for (String[] str : results) {
                    if (TextUtils.equals(str[2], "totalMoney")) {
                        if (TextUtils.equals(str[1], "0")) {
                            amounts[0] = Double.valueOf(str[0]);
                        } else {
                            amounts[1] = Double.valueOf(str[0]);
                        }
                    } else if (TextUtils.equals(str[2], "totalInterest")) {
                        if (TextUtils.equals(str[1], "0")) {
                            amounts[2] = Double.valueOf(str[0]);
                        } else {
                            amounts[3] = Double.valueOf(str[0]);
                        }
                    } else if (TextUtils.equals(str[2], "totalBadDebts")) {
                        if (TextUtils.equals(str[1], "0")) {
                            amounts[4] = Double.valueOf(str[0]);
                        } else {
                            amounts[5] = Double.valueOf(str[0]);
                        }
                    }
                }
                emitter.onSuccess(amounts);
            }
        });
    }


    /**
     * Looks a loan up by id with no operation-type filter, so a soft-deleted loan is still
     * returned; an unknown id gives an empty Optional.
     */
    @Override
    public Single<Optional<LoanOwed>> findLoan(final Context context, final String loanId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<LoanOwed>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<LoanOwed>> emitter) throws Exception {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    QueryBuilder<LoanOwed, String> queryBuilder =
                            dbHelper.getLoanOwedDao().queryBuilder();
                    queryBuilder.where().eq("loanid", loanId);
                    emitter.onSuccess(Optional.ofNullable(queryBuilder.queryForFirst()));
                } catch (SQLException e) {
                    logger.d("getBudgetById failed->", e);
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Saves edits to an existing loan: upserts the given images, marks older images deleted, adds
     * a charge pair when principal is nonzero, rewrites the loan's bill 3 and 4 charges, then
     * updates the loan and upserts its remind. principal is a signed change, not the new amount.
     */
    @Override
    public Single<Integer> modifyLoan(final Context context, final LoanOwed loanOwed, final double principal,
                                        final List<UserImages> tempImages) {

        final Context appContext = context.getApplicationContext();
        return versionSource.getLastVersion(appContext, loanOwed.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) throws Exception {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                final long curVersion = version;
                dbHelper.getWriteLock().lock();
                try {
                    return TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                            new Callable<Integer>() {

                                @Override
                                public Integer call() throws Exception {
                                    int flag = 0;
                                    Date writeDate = new Date();
                                    long nextVersion = curVersion + 1;
                                    Dao<LoanOwed, String> loanOwedDao = dbHelper.getLoanOwedDao();
                                    Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
                                    Dao<Remind, String> remindDao = dbHelper.getRemindDao();
                                    Dao<UserImages, String> userImagesDao =
                                            dbHelper.getUserImagesDao();
                                    String chargeId = UUID.randomUUID().toString();
                                    // integrity is true only for a non-null, non-empty list; it
                                    // decides both the image upserts and the image marker on the
                                    // charges.
                                    boolean integrity = tempImages != null && tempImages.size() > 0 ? true : false;
                                    //根据集合判断是否处理过附件
                                    if (integrity) {
                                        for (UserImages ui : tempImages) {
                                            ui.setOpetatorType(1);
                                            ui.setVersion(nextVersion);
                                            ui.setWriteDate(writeDate);
                                            // createOrUpdate inserts new images and overwrites
                                            // existing ones by id; the lines it changed are added
                                            // to flag.
                                            flag += userImagesDao.createOrUpdate(ui).getNumLinesChanged();
                                        }
                                    }

                                    // Every image of this loan with imgtype 2 written before
                                    // writeDate gets operation type 2. Images just upserted carry
                                    // writeDate exactly, so the strict lt keeps them; with no
                                    // tempImages, every existing image of the loan is marked.
                                    UpdateBuilder<UserImages, String> ub = userImagesDao.updateBuilder();
                                    ub.updateColumnValue("cwritedate", writeDate)
                                            .updateColumnValue("iversion", nextVersion)
                                            .updateColumnValue("operatortype", 2);
                                    ub.where().eq("imgtype", 2)
                                            .eq("pid", loanOwed.getLoanId())
                                            .lt("cwritedate", writeDate)
                                            .and(3);
                                    ub.update();

                                    //套算债务金额发生变化
                                    if (principal != 0) {
                                        UserCharge uc1;
                                        UserCharge uc2;
                                        // The sign of principal chooses which of bills 9 and 10
                                        // goes on the target fund. Example: a lend with principal
                                        // -200 gives bill 9 on the target fund and bill 10 on this
                                        // fund, both with money 200.
                                        if (loanOwed.getType() == 0) {
                                            //借出
                                            if (principal > 0) {
                                                //增加借款
                                                uc1 = new UserCharge(chargeId + "_10");
                                                uc1.setBillId("10");
                                                uc2 = new UserCharge(chargeId + "_9");
                                                uc2.setBillId("9");
                                            } else {
                                                //减少借款
                                                uc1 = new UserCharge(chargeId + "_9");
                                                uc1.setBillId("9");
                                                uc2 = new UserCharge(chargeId + "_10");
                                                uc2.setBillId("10");
                                            }

                                        } else {
                                            //借入
                                            if (principal > 0) {
                                                //增加借入
                                                uc1 = new UserCharge(chargeId + "_9");
                                                uc1.setBillId("9");
                                                uc2 = new UserCharge(chargeId + "_10");
                                                uc2.setBillId("10");
                                            } else {
                                                //减少借入
                                                uc1 = new UserCharge(chargeId + "_10");
                                                uc1.setBillId("10");
                                                uc2 = new UserCharge(chargeId + "_9");
                                                uc2.setBillId("9");
                                            }

                                        }
                                        // The pair is dated with the loan's own date, not the
                                        // write time, and each charge carries the absolute value
                                        // of the change.
                                        uc1.setDate(loanOwed.getLoanOwedDate());
                                        uc1.setUpdateTime(writeDate);
                                        uc1.setClientAddDate(writeDate);
                                        uc1.setDetailTime(DateUtils.getTimeFormat().format(writeDate));
                                        uc1.setFundAccount(loanOwed.getTargetFund());
                                        uc1.setMoney(Math.abs(principal));
                                        uc1.setMemo(loanOwed.getMemo());
                                        uc1.setOperationType(0);
                                        uc1.setUserId(loanOwed.getUserId());
                                        uc1.setVersion(nextVersion);
                                        uc1.setType(2);
                                        uc1.setTypeId(loanOwed.getLoanId());

                                        // Each create adds exactly one to flag, whatever row count
                                        // it returns.
                                        userChargeDao.create(uc1);
                                        flag++;
                                        uc2.setDate(loanOwed.getLoanOwedDate());
                                        uc2.setUpdateTime(writeDate);
                                        uc2.setClientAddDate(writeDate);
                                        uc2.setDetailTime(uc1.getDetailTime());
                                        uc2.setFundAccount(loanOwed.getThisFund());
                                        uc2.setMoney(Math.abs(principal));
                                        uc2.setMemo(loanOwed.getMemo());
                                        uc2.setOperationType(0);
                                        uc2.setUserId(loanOwed.getUserId());
                                        uc2.setVersion(nextVersion);
                                        uc2.setType(2);
                                        uc2.setTypeId(loanOwed.getLoanId());

                                        userChargeDao.create(uc2);
                                        flag++;
                                    }


                                    //修改借贷类型流水
                                    UserCharge update1 = null;
                                    UserCharge update2 = null;
                                    QueryBuilder<UserCharge, String> userChargeQueryBuilder = userChargeDao.queryBuilder();
                                    // Selects this user's live bill 3 and 4 charges of the loan.
                                    // Each match overwrites update1 or update2, so when several
                                    // rows share a bill only the last one returned is updated.
                                    userChargeQueryBuilder.where()
                                            .eq("cuserid", loanOwed.getUserId())
                                            .eq("ichargetype", 2)
                                            .eq("cid", loanOwed.getLoanId())
                                            .in("ibillid", "3", "4")
                                            .ne("operatortype", 2).and(5);
                                    List<UserCharge> userCharges = userChargeQueryBuilder.query();
                                    for (UserCharge uc : userCharges) {
                                        String billId = uc.getBillId();
                                        // A lend maps bill 4 and a borrow bill 3 to the
                                        // target-fund charge. The other bill goes to the this-fund
                                        // charge, mirroring the pair addLoan writes.
                                        if (loanOwed.getType() == 0) {
                                            if (billId.equals("4")) {
                                                update1 = uc;
                                            } else {
                                                update2 = uc;
                                            }
                                        } else {
                                            if (billId.equals("3")) {
                                                update1 = uc;
                                            } else {
                                                update2 = uc;
                                            }
                                        }
                                    }
                                    // A missing charge is skipped with nothing reported; each
                                    // update adds one to flag. The image marker follows integrity,
                                    // so an edit without images clears it.
                                    if (update1 != null) {
                                        update1.setFundAccount(loanOwed.getTargetFund());
                                        update1.setDate(loanOwed.getLoanOwedDate());
                                        update1.setUpdateTime(writeDate);
                                        update1.setImgUrl(integrity ? "loanowed" : null);
                                        update1.setMemo(loanOwed.getMemo());
                                        update1.setOperationType(1);
                                        update1.setVersion(nextVersion);
                                        userChargeDao.update(update1);
                                        flag++;
                                    }
                                    if (update2 != null) {
                                        update2.setFundAccount(loanOwed.getThisFund());
                                        update2.setDate(loanOwed.getLoanOwedDate());
                                        update2.setUpdateTime(writeDate);
                                        update2.setImgUrl(integrity ? "loanowed" : null);
                                        update2.setMemo(loanOwed.getMemo());
                                        update2.setOperationType(1);
                                        update2.setVersion(nextVersion);
                                        userChargeDao.update(update2);
                                        flag++;
                                    }

                                    // The loan row is updated after its charges, with operation
                                    // type 1 and the same version.
                                    loanOwed.setVersion(nextVersion);
                                    loanOwed.setOperationType(1);
                                    loanOwed.setWriteDate(writeDate);
                                    flag += loanOwedDao.update(loanOwed);
                                    // createOrUpdate lets an edit add a remind that did not exist
                                    // before; the remind gets operation type 1 even when it is
                                    // inserted here.
                                    Remind remind = loanOwed.getRemind();
                                    if (remind != null) {
                                        remind.setUpdateTime(writeDate);
                                        remind.setOperationType(1);
                                        remind.setLastRemindDate(null);
                                        remind.setVersion(nextVersion);


                                        remindDao.createOrUpdate(remind);
                                    }

                                    return flag;
                                }

                            });
                } catch (SQLException e) {
                    logger.d("updateLoanOwedAddRemind failed ->", e);
                    // Unlike addLoan, a failure here is rethrown, so the returned single
                    // ends in an error instead of emitting 0.
                    throw new RuntimeException(e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * Closes a loan: marks it ended, writes a pair of bill 3 and 4 charges of loanMoney dated at
     * the loan's end date, and adds one interest charge when interest is nonzero, all under one
     * new version.
     */
    @Override
    public Single<Integer> endLoan(final Context context, final LoanOwed loanOwed,
            final double loanMoney, final double interest) {
        final Context appContext = context.getApplicationContext();
        return versionSource.getLastVersion(appContext, loanOwed.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) throws Exception {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                final long curVersion = version;
                try {
                    dbHelper.getWriteLock().lock();
                    return TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                            new Callable<Integer>() {

                                @Override
                                public Integer call() throws Exception {

                                    Date writeDate = new Date();
                                    // count sums every row written below; it is 3 to 5 when each
                                    // write touches one row: loan, optional remind, two charges,
                                    // optional interest.
                                    int count = 0;
                                    long nextVersion = curVersion + 1;
                                    Dao<LoanOwed, String> loanOwedDao = dbHelper.getLoanOwedDao();
                                    Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
                                    Dao<Remind, String> remindDao = dbHelper.getRemindDao();

                                    // Marks the loan ended. reopenLoan is the method that puts
                                    // this back to 0.
                                    loanOwed.setIsEnd(1);
                                    loanOwed.setVersion(nextVersion);
                                    loanOwed.setOperationType(1);
                                    loanOwed.setWriteDate(writeDate);
                                    count += loanOwedDao.update(loanOwed);
                                    Remind remind = loanOwed.getRemind();
                                    if (remind != null) {
                                        // The remind gets state 0 here, where reopenLoan sets
                                        // state 1.
                                        remind.setState(0);
                                        remind.setVersion(nextVersion);
                                        remind.setOperationType(1);
                                        remind.setUpdateTime(writeDate);
                                        count += remindDao.update(remind);
                                    }
                                    // Every charge of this call shares this UUID, whose string
                                    // form is 36 characters; reopenLoan groups the charges of one
                                    // ending by that prefix.
                                    String chargeId = UUID.randomUUID().toString();
                                    // For a lend, uc3 is bill 3 on the ETarget fund and uc4 bill 4
                                    // on this fund, the opposite bills from the ones addLoan puts
                                    // on the target and this funds; a borrow swaps the bills.
                                    UserCharge uc3;
                                    UserCharge uc4;

                                    //生成相反的债务流水
                                    if (loanOwed.getType() == 0) {
                                        //借出&收款
                                        uc3 = new UserCharge(chargeId + "_3");
                                        uc3.setBillId("3");
                                        uc3.setFundAccount(loanOwed.getETargetFund());
                                        uc4 = new UserCharge(chargeId + "_4");
                                        uc4.setBillId("4");
                                        uc4.setFundAccount(loanOwed.getThisFund());

                                    } else {
                                        //借入&还款
                                        uc3 = new UserCharge(chargeId + "_4");
                                        uc3.setBillId("4");
                                        uc3.setFundAccount(loanOwed.getETargetFund());
                                        uc4 = new UserCharge(chargeId + "_3");
                                        uc4.setBillId("3");
                                        uc4.setFundAccount(loanOwed.getThisFund());

                                    }
                                    // Both charges are dated at the loan's end date and carry
                                    // loanMoney exactly as passed.
                                    uc3.setDate(loanOwed.getEndDate());
                                    uc3.setUpdateTime(writeDate);
                                    uc3.setClientAddDate(writeDate);
                                    uc3.setDetailTime(DateUtils.getTimeFormat().format(writeDate));
                                    uc3.setMoney(loanMoney);
                                    uc3.setMemo(loanOwed.getMemo());
                                    uc3.setOperationType(0);
                                    uc3.setUserId(loanOwed.getUserId());
                                    uc3.setVersion(nextVersion);
                                    uc3.setType(2);
                                    uc3.setTypeId(loanOwed.getLoanId());

                                    count += userChargeDao.create(uc3);
                                    uc4.setDate(loanOwed.getEndDate());
                                    uc4.setUpdateTime(writeDate);
                                    uc4.setClientAddDate(writeDate);
                                    uc4.setDetailTime(uc3.getDetailTime());
                                    uc4.setMoney(loanMoney);
                                    uc4.setMemo(loanOwed.getMemo());
                                    uc4.setOperationType(0);
                                    uc4.setUserId(loanOwed.getUserId());
                                    uc4.setVersion(nextVersion);
                                    uc4.setType(2);
                                    uc4.setTypeId(loanOwed.getLoanId());

                                    count += userChargeDao.create(uc4);
                                    //利息不为0
                                    if (interest != 0) {
                                        UserCharge uc;
                                        // The sign of interest chooses the bill: a lend gives 5
                                        // when positive and 31 when negative, a borrow 6 or 30.
                                        // The charge goes to the ETarget fund, and its money is
                                        // the absolute value after AppUtils.roundHalfUp with 2, so
                                        // -30 is stored as 30.
                                        if (loanOwed.getType() == 0) {
                                            if (interest > 0) {
                                                uc = new UserCharge(chargeId + "_5");
                                                uc.setBillId("5");
                                            } else {
                                                uc = new UserCharge(chargeId + "_31");
                                                uc.setBillId("31");
                                            }

                                        } else {
                                            if (interest > 0) {
                                                uc = new UserCharge(chargeId + "_6");
                                                uc.setBillId("6");
                                            } else {
                                                uc = new UserCharge(chargeId + "_30");
                                                uc.setBillId("30");
                                            }

                                        }
                                        uc.setFundAccount(loanOwed.getETargetFund());
                                        uc.setDate(loanOwed.getEndDate());
                                        uc.setUpdateTime(writeDate);
                                        uc.setClientAddDate(writeDate);
                                        uc.setDetailTime(uc3.getDetailTime());
                                        uc.setMoney(Math.abs(AppUtils.roundHalfUp(2, interest)));
                                        uc.setMemo(loanOwed.getMemo());
                                        uc.setOperationType(0);
                                        uc.setUserId(loanOwed.getUserId());
                                        uc.setVersion(nextVersion);
                                        uc.setType(2);
                                        uc.setTypeId(loanOwed.getLoanId());

                                        count += userChargeDao.create(uc);
                                    }

                                    return count;
                                }
                            });
                } catch (SQLException e) {
                    // Failures are rethrown as RuntimeException after logging, so the Single ends
                    // in an error rather than emitting 0.
                    logger.d("endLoanOwed failed ->" + loanOwed.getUserId(), e);
                    throw new RuntimeException(e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
            }
        });

    }

    /**
     * Marks a loan, its remind and every live charge linked to the loan with operation type 2
     * under one new version; images are not touched. Returns the number of updated rows.
     */
    @Override
    public Single<Integer> deleteLoanRecord(final Context context, final LoanOwed loanOwed) {
        final Context appContext = context.getApplicationContext();
        return versionSource.getLastVersion(appContext, loanOwed.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) throws Exception {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                final long curVersion = version;
                dbHelper.getWriteLock().lock();
                try {
                    return TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                            new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Date writeDate = new Date();
                                    int count = 0;
                                    long nextVersion = curVersion + 1;
                                    Dao<LoanOwed, String> loanOwedDao = dbHelper.getLoanOwedDao();
                                    Dao<Remind, String> remindDao = dbHelper.getRemindDao();
                                    Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
                                    loanOwed.setOperationType(2);
                                    loanOwed.setVersion(nextVersion);
                                    loanOwed.setWriteDate(writeDate);
                                    count += loanOwedDao.update(loanOwed);
                                    Remind remind = loanOwed.getRemind();
                                    if (remind != null) {
                                        remind.setOperationType(2);
                                        remind.setVersion(nextVersion);
                                        remind.setUpdateTime(writeDate);
                                        count += remindDao.update(remind);
                                    }
                                    // There is no cuserid clause here, unlike listLoanCharges, so
                                    // the charges are matched on charge type and loan id alone.
                                    Where<UserCharge, String> lsdCbuilderWhere =
                                            userChargeDao.queryBuilder().where()
                                                    .eq("ichargetype", 2).eq("cid", loanOwed.getLoanId())
                                                    .ne("operatortype", 2).and(3);
                                    List<UserCharge> list = lsdCbuilderWhere.query();
                                    for (UserCharge userCharge : list) {
                                        userCharge.setUpdateTime(writeDate);
                                        userCharge.setOperationType(2);
                                        userCharge.setVersion(nextVersion);

                                        userChargeDao.update(userCharge);
                                        // Each charge adds one to count whatever update returns.
                                        count++;
                                    }
                                    return count;
                                }
                            });
                } catch (SQLException e) {
                    logger.d("deleteLoanOwed failed ->", e);
                    throw new RuntimeException(e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * Lists a user's live loans whose cthefundid is the account's fund id; no match emits an empty
     * list.
     */
    @Override
    public Single<List<LoanOwed>> listLoansByAccount(final Context context, final String userId,
                                                 final FundAccount fundAccount) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<LoanOwed>>() {
            @Override
            public void subscribe(SingleEmitter<List<LoanOwed>> emitter) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    Dao<LoanOwed, String> loanOwedDao = dbHelper.getLoanOwedDao();
                    QueryBuilder<LoanOwed, String> queryBuilder = loanOwedDao.queryBuilder();
                    queryBuilder.where().eq("cthefundid", fundAccount.getFundId()).eq("cuserid", userId)
                            .ne("operatortype", 2).and(3);
                    List<LoanOwed> loanOweds = queryBuilder.query();
                    emitter.onSuccess(loanOweds);
                } catch (SQLException e) {
                    logger.d("getLoanOwedInAccount failed", e);
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Emits the first live loan of the user whose cremindid is remindId, or an empty Optional.
     * Failures go to onError without logging.
     */
    @Override
    public Single<Optional<LoanOwed>> findLoanByKey(final Context context, final String userId,
                                                final String remindId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<LoanOwed>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<LoanOwed>> emitter) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<LoanOwed, String> queryBuilder =
                            dbHelper.getLoanOwedDao().queryBuilder();
                    queryBuilder.where().eq("cremindid", remindId).eq("cuserid", userId)
                            .ne("operatortype", 2).and(3);
                    emitter.onSuccess(Optional.ofNullable(queryBuilder.queryForFirst()));
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Runs synchronously and throws instead of returning a Single. Returns every row of the user
     * with iversion strictly above version, soft-deleted rows included, since there is no
     * operation-type clause; version 5 returns rows at 6 and above.
     */
    @Override
    public List<LoanOwed.Raw> loadRawLoans(Context context, String userId, long version)
            throws SQLException {
        JZDao<LoanOwed.Raw, String> rawDao = DBHelper.getInstance(context)
                .getRawDao(LoanOwed.Raw.class);
        QueryBuilder<LoanOwed.Raw, String> builder = rawDao.queryBuilder();
        builder.where().eq("cuserid", userId).and().gt("iversion", version);
        return builder.query();
    }

    /**
     * Merges incoming rows in one locked transaction and returns true on commit or false after a
     * SQLException, which rolls everything back. Local rows are renumbered first, then each remote
     * row is inserted or used to overwrite a local one.
     */
    @Override
    public boolean importLoans(final Context context, final Iterator<LoanOwed.Raw> loanIter,
            final long oldVersion, final long newVersion) {
        final Context appContext = context.getApplicationContext();
        final DBHelper dbHelper = DBHelper.getInstance(appContext);
        dbHelper.getWriteLock().lock();
        try {
            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                    new Callable<Boolean>() {
                        @Override
                        public Boolean call() throws Exception {
                            JZDao<LoanOwed.Raw, String> rawOwedJZDao = dbHelper
                                    .getRawDao(LoanOwed.Raw.class);
                            UpdateBuilder<LoanOwed.Raw, String> update = rawOwedJZDao.updateBuilder();
                            // Every local row above oldVersion moves to newVersion + 1. Example:
                            // with oldVersion 10 and newVersion 20, local rows at 11 and 14 both
                            // become 21.
                            update.updateColumnValue("iversion", newVersion + 1);
                            update.where().gt("iversion", oldVersion);
                            update.update();
                            // The lookup is built once with a placeholder and rebound for each
                            // remote row; it selects only loanid and cwritedate, so local serves
                            // just the date comparison.
                            JZFastQuery<LoanOwed.Raw, String> find = rawOwedJZDao.fastQuery()
                                    .selectColumns("loanid").selectColumns("cwritedate").where()
                                    .eq("loanid", JZWhere.ARG).build();
                            LoanOwed.Raw remote, local;
                            while (loanIter.hasNext()) {
                                remote = loanIter.next();
                                local = find.bindArgs(remote.loanId).queryForFirst();
                                // An unknown loan id is inserted. A known one is overwritten only
                                // when the local write date is strictly earlier, so ties and newer
                                // local rows stay as they are.
                                if (local == null) {
                                    rawOwedJZDao.create(remote);
                                } else if (local.writeDate.compareTo(remote.writeDate) < 0) {
                                    rawOwedJZDao.update(remote);
                                }
                            }
                            return true;
                        }
                    });
        } catch (SQLException e) {
            logger.d("mergeLoanOweds failed", e);
            return false;
        } finally {
            dbHelper.getWriteLock().unlock();
        }
    }

    /**
     * Deletes every loan row of the user whatever its operation type, with no lock or transaction,
     * and leaves charges, reminds and images in place. Returns the deleted count, or -1 after
     * printing the stack trace on SQLException.
     */
    @Override
    public int deleteAllLoans(Context context, String userId) {
        try {
            DBHelper dbHelper = DBHelper.getInstance(context);
            Dao<LoanOwed, String> loanOwedDao = dbHelper.getLoanOwedDao();
            DeleteBuilder<LoanOwed, String> loanOwedDeleteBuilder = loanOwedDao.deleteBuilder();
            loanOwedDeleteBuilder.where().eq("cuserid", userId);
            return loanOwedDeleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Lists a loan's live charges, newest bill date first and then newest cwritedate, keeping
     * every charge on the loan's this-fund but, on any other fund, only bills 5, 6, 30 and 31.
     */
    @Override
    public Single<List<UserCharge>> listLoanCharges(final Context context, final LoanOwed loan) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<UserCharge>>() {
            @Override
            public void subscribe(SingleEmitter<List<UserCharge>> emitter) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
                    QueryBuilder<UserCharge, String> queryBuilder = userChargeDao.queryBuilder();
                    queryBuilder.where().eq("cuserid", loan.getUserId()).eq("ichargetype", 2)
                            .eq("cid", loan.getLoanId()).ne("operatortype", 2).and(4);
                    queryBuilder.orderBy("cbilldate", false).orderBy("cwritedate", false);
                    List<UserCharge> ucList = queryBuilder.query();
                    List<UserCharge> ucs = new ArrayList<>();
                    for (UserCharge uc : ucList) {
                        String billId = uc.getBillId();
                        String thisFundId = loan.getThisFund().getFundId();
                        String fundId = uc.getFundAccount().getFundId();
                        // Example: a bill 4 charge on the target fund is dropped, while a bill 5
                        // interest charge on the ETarget fund is kept.
                        if (fundId.equals(thisFundId)) {
                            ucs.add(uc);
                        } else {
                            if (billId.equals("5") || billId.equals("6") || billId.equals(
                                    "30") || billId.equals("31")) {
                                ucs.add(uc);
                            }
                        }

                    }
                    emitter.onSuccess(ucs);
                } catch (SQLException e) {
                    logger.d("getChangeUcList failed->", e);
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Records a settlement against a loan: lowers the loan's money by principal, writes a bill 7
     * and 8 pair dated at date with memo, and adds an interest charge when interest is nonzero.
     * Example: a loan of 1000 settled with principal 300 is saved as 700.
     */
    @Override
    public Single<Integer> settleLoanRecord(final Context context, final LoanOwed loanOwed,
                                        final FundAccount fundAccount, final Date date,
                                        final double principal, final double interest,
                                        final String memo) {
        final Context appContext = context.getApplicationContext();
        return versionSource.getLastVersion(appContext, loanOwed.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) throws Exception {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                final long curVersion = version;
                dbHelper.getWriteLock().lock();
                try {
                    return TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                            new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Date writeDate = new Date();
                                    int flag = 0;
                                    long nextVersion = curVersion + 1;
                                    Dao<LoanOwed, String> loanOwedDao = dbHelper.getLoanOwedDao();
                                    Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
                                    // The new amount is set in memory first, but the loan row is
                                    // written only after its charges.
                                    loanOwed.setLoanOwedMoney(
                                            loanOwed.getLoanOwedMoney() - principal);
                                    loanOwed.setOperationType(1);
                                    loanOwed.setWriteDate(writeDate);
                                    loanOwed.setVersion(nextVersion);
                                    String chargeId = UUID.randomUUID().toString();
                                    UserCharge uc1;
                                    UserCharge uc2;
                                    // A lend puts bill 7 on fundAccount and bill 8 on this fund, a
                                    // borrow the reverse; addAdditionalLoan uses the opposite
                                    // assignment, which lets the edit and delete paths tell the
                                    // two apart by bill and fund.
                                    if (loanOwed.getType() == 0) {
                                        //借出&收款
                                        uc1 = new UserCharge(chargeId + "_7");
                                        uc1.setBillId("7");
                                        uc1.setFundAccount(fundAccount);
                                        uc2 = new UserCharge(chargeId + "_8");
                                        uc2.setBillId("8");
                                        uc2.setFundAccount(loanOwed.getThisFund());
                                    } else {
                                        //借入&还款
                                        uc1 = new UserCharge(chargeId + "_8");
                                        uc1.setBillId("8");
                                        uc1.setFundAccount(fundAccount);
                                        uc2 = new UserCharge(chargeId + "_7");
                                        uc2.setBillId("7");
                                        uc2.setFundAccount(loanOwed.getThisFund());
                                    }
                                    uc1.setDate(date);
                                    uc1.setUpdateTime(writeDate);
                                    uc1.setClientAddDate(writeDate);
                                    uc1.setDetailTime(DateUtils.getTimeFormat().format(writeDate));
                                    uc1.setMoney(principal);
                                    uc1.setMemo(memo);
                                    uc1.setOperationType(0);
                                    uc1.setUserId(loanOwed.getUserId());
                                    uc1.setVersion(nextVersion);
                                    uc1.setType(2);
                                    uc1.setTypeId(loanOwed.getLoanId());
                                    uc2.setDate(date);
                                    uc2.setUpdateTime(writeDate);
                                    uc2.setClientAddDate(writeDate);
                                    uc2.setDetailTime(uc1.getDetailTime());
                                    uc2.setMoney(principal);
                                    uc2.setMemo(memo);
                                    uc2.setOperationType(0);
                                    uc2.setUserId(loanOwed.getUserId());
                                    uc2.setVersion(nextVersion);
                                    uc2.setType(2);
                                    uc2.setTypeId(loanOwed.getLoanId());

                                    flag += userChargeDao.create(uc1);
                                    flag += userChargeDao.create(uc2);
                                    //利息流水
                                    if (interest != 0) {
                                        UserCharge uc3;
                                        if (loanOwed.getType() == 0) {
                                            uc3 = new UserCharge(chargeId + "_5");
                                            uc3.setBillId("5");
                                        } else {
                                            uc3 = new UserCharge(chargeId + "_6");
                                            uc3.setBillId("6");
                                        }
                                        uc3.setFundAccount(fundAccount);
                                        uc3.setDate(date);
                                        uc3.setUpdateTime(writeDate);
                                        uc3.setClientAddDate(writeDate);
                                        uc3.setDetailTime(uc1.getDetailTime());
                                        uc3.setMoney(interest);
                                        uc3.setMemo(memo);
                                        uc3.setOperationType(0);
                                        uc3.setUserId(loanOwed.getUserId());
                                        uc3.setVersion(nextVersion);
                                        uc3.setType(2);
                                        uc3.setTypeId(loanOwed.getLoanId());

                                        userChargeDao.create(uc3);
                                        flag++;

                                    }
                                    // flag is 3 without interest and 4 with it when each write
                                    // touches one row.
                                    flag += loanOwedDao.update(loanOwed);
                                    return flag;
                                }
                            });
                } catch (SQLException e) {
                    // Failures are logged and swallowed, and the Single emits 0.
                    logger.d("generateChangeCharge failed", e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
                return 0;
            }
        });
    }

    /**
     * Edits one settlement or additional-loan charge: recomputes the loan's money by taking out
     * the old amount and applying money, finds the charges written with it, and rewrites amounts,
     * memo, date and funds on all of them.
     */
    @Override
    public Single<Integer> updateLoanChange(final Context context, final UserCharge loanCharge,
                                        final FundAccount targetFund, final Date writeDate,
                                        final double money,
                                        final double interest, final String memo) {
        final Context appContext = context.getApplicationContext();
        return versionSource.getLastVersion(appContext, loanCharge.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) throws Exception {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                final long curVersion = version;
                dbHelper.getWriteLock().lock();
                try {
                    return TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                            new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    // writeDate here is the caller's new charge date, while
                                    // writeDate1 is the real write time used for update times and
                                    // detail times.
                                    Date writeDate1 = new Date();
                                    int flag = 0;
                                    long nextVersion = curVersion + 1;
                                    Dao<LoanOwed, String> loanOwedDao = dbHelper.getLoanOwedDao();
                                    Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
                                    //修改Loan余额
                                    boolean isThisFund = false;
                                    LoanOwed loan =
                                            loanOwedDao.queryForId(loanCharge.getTypeId());
                                    String billId = loanCharge.getBillId();
                                    String thisFundId = loan.getThisFund().getFundId();
                                    String changeFund = loanCharge.getFundAccount().getFundId();
                                    double changeMoney;
                                    // The charge on this fund and the charge elsewhere undo in
                                    // opposite directions. Example: a lend settled from 1000 to
                                    // 700 by a 300 bill 8 on this fund, edited to 250, gives 700 +
                                    // 300 - 250 = 750.
                                    if (changeFund.equals(thisFundId)) {
                                        isThisFund = true;
                                        if (loan.getType() == 0) {
                                            if (billId.equals("7")) {
                                                //借出&还款
                                                changeMoney = loan.getLoanOwedMoney() - loanCharge.getMoney() + money;
                                            } else {
                                                //借出&收款
                                                changeMoney = loan.getLoanOwedMoney() + loanCharge.getMoney() - money;
                                            }
                                        } else {
                                            if (billId.equals("8")) {
                                                //借入&还款
                                                changeMoney = loan.getLoanOwedMoney() - loanCharge.getMoney() + money;
                                            } else {
                                                //借入&收款
                                                changeMoney = loan.getLoanOwedMoney() + loanCharge.getMoney() - money;
                                            }
                                        }
                                    } else {
                                        if (loan.getType() == 0) {
                                            if (billId.equals("7")) {
                                                //借出&收款
                                                changeMoney = loan.getLoanOwedMoney() + loanCharge.getMoney() - money;
                                            } else {
                                                //借出&还款
                                                changeMoney = loan.getLoanOwedMoney() - loanCharge.getMoney() + money;
                                            }
                                        } else {
                                            if (billId.equals("8")) {
                                                //借入&收款
                                                changeMoney = loan.getLoanOwedMoney() + loanCharge.getMoney() - money;
                                            } else {
                                                //借入&还款
                                                changeMoney = loan.getLoanOwedMoney() - loanCharge.getMoney() + money;
                                            }
                                        }
                                    }
                                    loan.setLoanOwedMoney(changeMoney);
                                    loan.setOperationType(1);
                                    loan.setWriteDate(writeDate1);
                                    loan.setVersion(nextVersion);
                                    // count adds 1 to the total when an interest partner was
                                    // updated and 0 otherwise, rather than that update's returned
                                    // row count.
                                    int count = 1;
                                    QueryBuilder<UserCharge, String> userChargeQueryBuilder = userChargeDao.queryBuilder();
                                    // Partners are the other live charges of the loan whose
                                    // cwritedate equals this charge's update time, which is how
                                    // rows written in one call are matched; the charge itself is
                                    // excluded by id.
                                    userChargeQueryBuilder.where()
                                            .eq("ichargetype", 2)
                                            .eq("cid", loan.getLoanId())
                                            .eq("cwritedate", loanCharge.getUpdateTime())
                                            .ne("ichargeid", loanCharge.getChargeId()).ne("operatortype", 2).and(5);
                                    List<UserCharge> userCharges = userChargeQueryBuilder.query();
                                    UserCharge interestCharge = null;
                                    UserCharge principalCharge = null;
                                    // With exactly one match it is the principal partner;
                                    // otherwise only the first two rows are used, split by whether
                                    // the first has bill 5 or 6.
                                    if (userCharges.size() == 1) {
                                        principalCharge = userCharges.get(0);
                                    } else {
                                        //说明还有利息流水
                                        String billId1 = userCharges.get(0).getBillId();
                                        if (billId1.equals("5") || billId1.equals("6")) {
                                            interestCharge = userCharges.get(0);
                                            principalCharge = userCharges.get(1);
                                        } else {
                                            principalCharge = userCharges.get(0);
                                            interestCharge = userCharges.get(1);
                                        }
                                    }
                                    // The edited charge and its principal partner get the same
                                    // money, memo and charge date, so the pair stays balanced.
                                    loanCharge.setMoney(money);
                                    loanCharge.setMemo(memo);
                                    loanCharge.setDate(writeDate);
                                    loanCharge.setOperationType(1);
                                    loanCharge.setUpdateTime(writeDate1);
                                    loanCharge.setDetailTime(DateUtils.getTimeFormat().format(writeDate1));
                                    loanCharge.setVersion(nextVersion);
                                    principalCharge.setMoney(money);
                                    principalCharge.setMemo(memo);
                                    principalCharge.setDate(writeDate);
                                    principalCharge.setOperationType(1);
                                    principalCharge.setUpdateTime(writeDate1);
                                    principalCharge.setDetailTime(DateUtils.getTimeFormat().format(writeDate1));
                                    principalCharge.setVersion(nextVersion);
                                    if (interestCharge != null) {
                                        // An interest of 0 marks the existing interest charge
                                        // deleted; a nonzero one rewrites it on targetFund. No
                                        // interest charge is created when none existed.
                                        if (interest == 0) {
                                            interestCharge.setOperationType(2);
                                            interestCharge.setUpdateTime(writeDate1);
                                            interestCharge.setVersion(nextVersion);
                                        } else {
                                            interestCharge.setMoney(interest);
                                            interestCharge.setMemo(memo);
                                            interestCharge.setDate(writeDate);
                                            interestCharge.setFundAccount(targetFund);
                                            interestCharge.setOperationType(1);
                                            interestCharge.setUpdateTime(writeDate1);
                                            interestCharge.setDetailTime(
                                                    DateUtils.getTimeFormat().format(writeDate1));
                                            interestCharge.setVersion(nextVersion);
                                        }
                                        userChargeDao.update(interestCharge);
                                    } else {
                                        count = 0;
                                    }
                                    // If the edited charge sits on this fund, its partner moves to
                                    // targetFund; otherwise the edited charge moves and the
                                    // partner is pinned to the loan's this-fund.
                                    if (isThisFund) {
                                        principalCharge.setFundAccount(targetFund);
                                        if (interestCharge != null) {
                                            interestCharge.setFundAccount(targetFund);
                                        }
                                    } else {
                                        loanCharge.setFundAccount(targetFund);
                                        if (interestCharge != null) {
                                            interestCharge.setFundAccount(targetFund);
                                        }
                                        //本方资金账户不可修改的
                                        principalCharge.setFundAccount(loan.getThisFund());
                                    }


                                    // flag sums the loan, charge and partner updates plus count,
                                    // so it is 3 or 4 when each update touches one row.
                                    flag = loanOwedDao.update(loan) + userChargeDao.update(
                                            loanCharge) + userChargeDao.update(principalCharge) + count;
                                    return flag;
                                }
                            });
                } catch (SQLException e) {
                    // Failures are logged and swallowed, and the Single emits 0.
                    logger.d("updateChangeLoanOwed failed", e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
                return 0;
            }
        });
    }

    /**
     * Removes one settlement or additional-loan charge: reverses its effect on the loan's money,
     * then marks it and every charge written with it as deleted.
     */
    @Override
    public Single<Integer> deleteLoanChange(final Context context, final UserCharge changeCharge) {
        final Context appContext = context.getApplicationContext();
        return versionSource.getLastVersion(appContext, changeCharge.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) throws Exception {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                final long curVersion = version;
                dbHelper.getWriteLock().lock();
                try {
                    return TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                            new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Date writeDate = new Date();
                                    int flag = 0;
                                    long nextVersion = curVersion + 1;
                                    Dao<LoanOwed, String> loanOwedDao = dbHelper.getLoanOwedDao();
                                    Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
                                    //删除流水，修改债务金额
                                    LoanOwed loan =
                                            loanOwedDao.queryForId(changeCharge.getTypeId());
                                    double changeMoney;
                                    String fundId = loan.getThisFund().getFundId();
                                    String chargeFundId = changeCharge.getFundAccount().getFundId();
                                    // Money is subtracted for the kind addAdditionalLoan writes
                                    // (lend: bill 7 on this fund or bill 8 elsewhere; borrow: bill
                                    // 8 on this fund or bill 7 elsewhere) and added back
                                    // otherwise. Example: a lend at 1300 losing a 300 bill 7 on
                                    // this fund returns to 1000.
                                    if (loan.getType() == 0) {
                                        //借出
                                        if (chargeFundId.equals(fundId)) {
                                            //本方,减少债务
                                            if (changeCharge.getBillId().equals("7")) {
                                                changeMoney = loan.getLoanOwedMoney() - changeCharge.getMoney();
                                            } else {
                                                changeMoney = loan.getLoanOwedMoney() + changeCharge.getMoney();
                                            }
                                        } else {
                                            //非本方增加债务
                                            if (changeCharge.getBillId().equals("8")) {
                                                changeMoney = loan.getLoanOwedMoney() - changeCharge.getMoney();
                                            } else {
                                                changeMoney = loan.getLoanOwedMoney() + changeCharge.getMoney();
                                            }
                                        }
                                    } else {
                                        if (chargeFundId.equals(fundId)) {
                                            //本方,减少债务
                                            if (changeCharge.getBillId().equals("8")) {
                                                changeMoney = loan.getLoanOwedMoney() - changeCharge.getMoney();
                                            } else {
                                                changeMoney = loan.getLoanOwedMoney() + changeCharge.getMoney();
                                            }
                                        } else {
                                            //非本方减少债务
                                            if (changeCharge.getBillId().equals("7")) {
                                                changeMoney = loan.getLoanOwedMoney() - changeCharge.getMoney();
                                            } else {
                                                changeMoney = loan.getLoanOwedMoney() + changeCharge.getMoney();
                                            }
                                        }
                                    }
                                    loan.setLoanOwedMoney(changeMoney);
                                    loan.setOperationType(1);
                                    loan.setWriteDate(writeDate);
                                    loan.setVersion(nextVersion);
                                    QueryBuilder<UserCharge, String> cbuilder =
                                            userChargeDao.queryBuilder();
                                    // Partners are matched by the same shared cwritedate rule as
                                    // in updateLoanChange. Every matched row is soft-deleted
                                    // together with the charge itself.
                                    Where<UserCharge, String> cbuilderWhere = cbuilder.where()
                                            .eq("ichargetype", 2)
                                            .eq("cid", loan.getLoanId())
                                            .eq("cwritedate", changeCharge.getUpdateTime())
                                            .ne("ichargeid", changeCharge.getChargeId())
                                            .ne("operatortype", 2).and(5);
                                    List<UserCharge> list = cbuilderWhere.query();

                                    // flag counts each partner, the charge itself and the loan,
                                    // all under one version and write time.
                                    changeCharge.setOperationType(2);
                                    changeCharge.setUpdateTime(writeDate);
                                    changeCharge.setVersion(nextVersion);
                                    for (UserCharge temp : list) {
                                        temp.setOperationType(2);
                                        temp.setUpdateTime(writeDate);
                                        temp.setVersion(nextVersion);
                                        userChargeDao.update(temp);
                                        flag++;
                                    }
                                    flag += userChargeDao.update(changeCharge);
                                    flag += loanOwedDao.update(loan);
                                    return flag;
                                }
                            });
                } catch (SQLException e) {
                    logger.d("deleteChangeLoanOwed failed", e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
                return 0;
            }
        });
    }

    /**
     * Raises a loan by money and records a bill 7 and 8 pair on targetFund and this fund. The
     * charges are dated with the caller's writeDate, while update times use the real write time
     * writeDate1.
     */
    @Override
    public Single<Integer> addAdditionalLoan(final Context context,
                                         final LoanOwed loanOwed, final FundAccount targetFund, final Date writeDate,
                                         final double money, final String memo) {
        final Context appContext = context.getApplicationContext();
        return versionSource.getLastVersion(appContext, loanOwed.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) throws Exception {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                final long curVersion = version;
                dbHelper.getWriteLock().lock();
                try {
                    return TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                            new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Date writeDate1 = new Date();
                                    int flag = 0;
                                    long nextVersion = curVersion + 1;
                                    // Example: a loan of 1000 with money 500 is saved as 1500; the
                                    // row itself is written after both charges.
                                    loanOwed.setLoanOwedMoney(loanOwed.getLoanOwedMoney() + money);
                                    loanOwed.setOperationType(1);
                                    loanOwed.setWriteDate(writeDate1);
                                    loanOwed.setVersion(nextVersion);
                                    String chargeId = UUID.randomUUID().toString();
                                    UserCharge uc1;
                                    UserCharge uc2;
                                    // A lend puts bill 8 on targetFund and bill 7 on this fund,
                                    // and a borrow the reverse, the opposite of settleLoanRecord.
                                    if (loanOwed.getType() == 0) {
                                        //借出
                                        uc1 = new UserCharge(chargeId + "_8");
                                        uc1.setBillId("8");
                                        uc1.setFundAccount(targetFund);
                                        uc2 = new UserCharge(chargeId + "_7");
                                        uc2.setBillId("7");
                                        uc2.setFundAccount(loanOwed.getThisFund());
                                    } else {
                                        //借入
                                        uc1 = new UserCharge(chargeId + "_7");
                                        uc1.setBillId("7");
                                        uc1.setFundAccount(targetFund);
                                        uc2 = new UserCharge(chargeId + "_8");
                                        uc2.setBillId("8");
                                        uc2.setFundAccount(loanOwed.getThisFund());
                                    }
                                    uc1.setDate(writeDate);
                                    uc1.setUpdateTime(writeDate1);
                                    uc1.setClientAddDate(writeDate1);
                                    uc1.setDetailTime(DateUtils.getTimeFormat().format(writeDate1));
                                    uc1.setMoney(money);
                                    uc1.setMemo(memo);
                                    uc1.setOperationType(0);
                                    uc1.setUserId(loanOwed.getUserId());
                                    uc1.setVersion(nextVersion);
                                    uc1.setType(2);
                                    uc1.setTypeId(loanOwed.getLoanId());

                                    uc2.setDate(writeDate);
                                    uc2.setUpdateTime(writeDate1);
                                    uc2.setClientAddDate(writeDate1);
                                    uc2.setDetailTime(uc1.getDetailTime());
                                    uc2.setMoney(money);
                                    uc2.setMemo(memo);
                                    uc2.setOperationType(0);
                                    uc2.setUserId(loanOwed.getUserId());
                                    uc2.setVersion(nextVersion);
                                    uc2.setType(2);
                                    uc2.setTypeId(loanOwed.getLoanId());
                                    // The charges are created before the loan is updated; flag is
                                    // 3 when each write touches one row.
                                    Dao<LoanOwed, String> loanOwedDao = dbHelper.getLoanOwedDao();
                                    Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
                                    flag += userChargeDao.create(uc1);
                                    flag += userChargeDao.create(uc2);
                                    flag += loanOwedDao.update(loanOwed);
                                    return flag;
                                }
                            });

                } catch (SQLException e) {
                    // Failures are logged and swallowed, and the Single emits 0.
                    logger.d("generateAdditionalLoanOwed failed", e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
                return 0;
            }
        });
    }

    /**
     * Undoes a principal change that modifyLoan recorded: marks the given bill 9 or 10 charge and
     * its partner as deleted, then reverses the amount on the loan.
     */
    @Override
    public Single<Integer> deletePrincipalChange(final Context context,
                                        final UserCharge originChange, final LoanOwed loanOwed) {
        final Context appContext = context.getApplicationContext();
        return versionSource.getLastVersion(appContext, loanOwed.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) throws Exception {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                final long curVersion = version;
                dbHelper.getWriteLock().lock();
                try {
                    return TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                            new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Date writeDate = new Date();
                                    int flag = 0;
                                    long nextVersion = curVersion + 1;
                                    Dao<LoanOwed, String> loanOwedDao = dbHelper.getLoanOwedDao();
                                    Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
                                    QueryBuilder<UserCharge, String> ucBuilder =
                                            userChargeDao.queryBuilder();
                                    // The partner is the user's other live charge of the loan
                                    // whose cwritedate equals this charge's update time; only the
                                    // first match is taken.
                                    ucBuilder.where()
                                            .eq("cuserid", originChange.getUserId())
                                            .eq("cwritedate", originChange.getUpdateTime())
                                            .eq("ichargetype", 2).eq("cid", loanOwed.getLoanId())
                                            .ne("ichargeid", originChange.getChargeId())
                                            .ne("operatortype", 2).and(6);
                                    UserCharge base = ucBuilder.queryForFirst();
                                    originChange.setOperationType(2);
                                    originChange.setUpdateTime(writeDate);
                                    originChange.setVersion(nextVersion);

                                    userChargeDao.update(originChange);
                                    flag++;
                                    base.setOperationType(2);
                                    base.setUpdateTime(writeDate);
                                    base.setVersion(nextVersion);

                                    userChargeDao.update(base);
                                    flag++;
                                    String billId = originChange.getBillId();
                                    double changeMoney = 0;
                                    String thisFundId = loanOwed.getThisFund().getFundId();
                                    String ucFundId = originChange.getFundAccount().getFundId();
                                    // Bills 9 and 10 are the pair modifyLoan writes when the
                                    // principal changes. Example: a lend with money 1000 and a
                                    // bill 9 charge of 100 on this fund gives 900.
                                    if (loanOwed.getType() == 0) {
                                        if (ucFundId.equals(thisFundId)) {
                                            if (billId.equals("9")) {
                                                //本方,增加借款
                                                changeMoney = loanOwed.getLoanOwedMoney() - originChange.getMoney();
                                            } else {
                                                changeMoney = loanOwed.getLoanOwedMoney() + originChange.getMoney();
                                            }
                                        } else {
                                            if (billId.equals("9")) {
                                                //非本方减少借款
                                                changeMoney = loanOwed.getLoanOwedMoney() + originChange.getMoney();
                                            } else {
                                                changeMoney = loanOwed.getLoanOwedMoney() - originChange.getMoney();
                                            }
                                        }
                                    } else {
                                        // A borrow mirrors the lend rules. Example: a borrow of
                                        // 1000 raised by 100 carries bill 9 on the target fund,
                                        // and deleting that charge gives 1000 - 100 = 900.
                                        if (ucFundId.equals(thisFundId)) {
                                            //本方减少借款
                                            if (billId.equals("9")) {
                                                changeMoney = loanOwed.getLoanOwedMoney() + originChange.getMoney();
                                            } else {
                                                changeMoney = loanOwed.getLoanOwedMoney() - originChange.getMoney();
                                            }
                                        } else {
                                            //非本方增加借款
                                            if (billId.equals("9")) {
                                                changeMoney = loanOwed.getLoanOwedMoney() - originChange.getMoney();
                                            } else {
                                                changeMoney = loanOwed.getLoanOwedMoney() + originChange.getMoney();
                                            }
                                        }
                                    }

                                    // flag counts the two charges and the loan, so it is 3 when
                                    // each update touches one row.
                                    loanOwed.setLoanOwedMoney(changeMoney);
                                    loanOwed.setOperationType(1);
                                    loanOwed.setWriteDate(writeDate);
                                    loanOwed.setVersion(nextVersion);
                                    flag += loanOwedDao.update(loanOwed);
                                    return flag;
                                }
                            });
                } catch (SQLException e) {
                    logger.d("deleteChangeCharge failed", e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
                return 0;
            }
        });
    }

    /**
     * Emits the newest live bill 7 or 8 charge on the loan's this-fund, by bill date and then
     * cwritedate, or an empty Optional when none exists.
     */
    @Override
    public Single<Optional<UserCharge>> findLoanCharge(final Context context, final LoanOwed loanOwed) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<UserCharge>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<UserCharge>> emitter) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
                    QueryBuilder<UserCharge, String> userChargeQueryBuilder =
                            userChargeDao.queryBuilder();
                    userChargeQueryBuilder.where().eq("cuserid", loanOwed.getUserId())
                            .eq("ichargetype", 2).eq("cid", loanOwed.getLoanId())
                            .eq("ifunsid", loanOwed.getThisFund().getFundId())
                            .in("ibillid", "7", "8").ne("operatortype", 2).and(6);
                    userChargeQueryBuilder.orderBy("cbilldate", false)
                            .orderBy("cwritedate", false);
                    List<UserCharge> list = userChargeQueryBuilder.query();
                    if (list.size() > 0) {
                        emitter.onSuccess(Optional.ofNullable(list.get(0)));
                    } else {
                        emitter.onSuccess(Optional.empty());
                    }
                } catch (SQLException e) {
                    logger.d("getLatestLOCharge failed->", e);
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Reopens an ended loan: sets the remind's state to 1, sets isEnd to 0, lowers the money by
     * the loan's this-fund bill 8 (lend) or bill 7 (borrow) charges, and marks deleted the charges
     * of one endLoan call.
     */
    @Override
    public Single<Integer> reopenLoan(final Context context, final LoanOwed loanOwed) {
        final Context appContext = context.getApplicationContext();
        return versionSource.getLastVersion(appContext, loanOwed.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) throws Exception {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                final long curVersion = version;
                dbHelper.getWriteLock().lock();
                try {
                    return TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                            new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Date writeDate = new Date();
                                    int flag = 0;
                                    long nextVersion = curVersion + 1;
                                    Dao<LoanOwed, String> loanOwedDao = dbHelper.getLoanOwedDao();
                                    Dao<Remind, String> remindDao = dbHelper.getRemindDao();
                                    Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
                                    Remind remind = loanOwed.getRemind();
                                    if (remind != null) {
                                        // The remind gets state 1 here, where endLoan
                                        // sets state 0.
                                        remind.setState(1);
                                        remind.setVersion(nextVersion);
                                        remind.setOperationType(1);
                                        remind.setUpdateTime(writeDate);
                                        flag += remindDao.update(remind);
                                    }
                                    //修改loanOwed表
                                    QueryBuilder<UserCharge, String> userChargeQueryBuilder =
                                            userChargeDao.queryBuilder();
                                    // Every live charge of the loan is loaded once and serves both
                                    // the money sum and the selection below.
                                    userChargeQueryBuilder.where().eq("cuserid", loanOwed.getUserId())
                                            .eq("ichargetype", 2).eq("cid", loanOwed.getLoanId())
                                            .ne("operatortype", 2).and(4);
                                    List<UserCharge> chargeList = userChargeQueryBuilder.query();
                                    double changeMoney = 0;
                                    // Example: a lend at 1000 with this-fund bill 8 charges of 200
                                    // and 100 ends up at 700.
                                    for (UserCharge uc : chargeList) {
                                        String billId = uc.getBillId();
                                        String fundId = loanOwed.getThisFund().getFundId();
                                        String ucFundId = uc.getFundAccount().getFundId();
                                        if (ucFundId.equals(fundId)) {
                                            if (loanOwed.getType() == 0) {
                                                if (billId.equals("8")) {
                                                    changeMoney += uc.getMoney();
                                                }
                                            } else {
                                                if (billId.equals("7")) {
                                                    changeMoney += uc.getMoney();
                                                }
                                            }
                                        }
                                    }
                                    loanOwed.setVersion(nextVersion);
                                    loanOwed.setWriteDate(writeDate);
                                    loanOwed.setOperationType(1);
                                    // isEnd goes back to 0, the opposite of the 1 that
                                    // endLoan sets.
                                    loanOwed.setIsEnd(0);
                                    changeMoney = loanOwed.getLoanOwedMoney() - changeMoney;
                                    loanOwed.setLoanOwedMoney(changeMoney);
                                    flag += loanOwedDao.update(loanOwed);
                                    List<UserCharge> list = new LinkedList<>();
                                    // loanId holds the shared id prefix of the matched pair. If no
                                    // pair matches it stays empty, and the filter below then
                                    // removes every candidate, so no charge is deleted.
                                    String loanId = "";
                                    String eFundId = loanOwed.getETargetFund().getFundId();
                                    String thisFundId = loanOwed.getThisFund().getFundId();
                                    if (loanOwed.getType() == 0) {
                                        //借出
                                        for (UserCharge uc : chargeList) {
                                            String ucFundId = uc.getFundAccount().getFundId();
                                            String billId = uc.getBillId();
                                            // For a lend (type 0), this matches bill 4 on this
                                            // fund and bill 3 on the ETarget fund. That is the
                                            // pair endLoan writes for a lend, not the
                                            // pair addLoan writes (bill 4 on the target
                                            // fund, bill 3 on this fund).
                                            if ((billId.equals("4") && thisFundId.equals(ucFundId)) || (billId.equals("3") && eFundId.equals(ucFundId))) {
                                                list.add(uc);
                                                // The first 36 characters are the UUID that one
                                                // endLoan call gives all its charges; when several
                                                // pairs match, the last one read decides which call
                                                // is undone.
                                                loanId = uc.getChargeId().substring(0, 36);
                                            } else if (billId.equals("31") && eFundId.equals(ucFundId)) {
                                                list.add(uc);
                                            } else if (billId.equals("5") && eFundId.equals(ucFundId)) {
                                                list.add(uc);
                                            }
                                        }
                                    } else {
                                        //借入
                                        for (UserCharge uc : chargeList) {
                                            String ucFundId = uc.getFundAccount().getFundId();
                                            String billId = uc.getBillId();
                                            // For a borrow, the roles are mirrored: bill 3 on this
                                            // fund and bill 4 on the ETarget fund, as
                                            // endLoan writes them for type 1.
                                            if ((billId.equals("3") && thisFundId.equals(ucFundId)) || (billId.equals("4") && eFundId.equals(ucFundId))) {
                                                list.add(uc);
                                                loanId = uc.getChargeId().substring(0, 36);
                                            } else if (billId.equals("30") && eFundId.equals(ucFundId)) {
                                                list.add(uc);
                                            } else if (billId.equals("6") && eFundId.equals(ucFundId)) {
                                                list.add(uc);
                                            }
                                        }
                                    }
                                    // Only candidates with that prefix survive, so interest
                                    // charges from other calls, such as a settlement on the same
                                    // fund, are kept.
                                    Iterator<UserCharge> iterator = list.iterator();
                                    while (iterator.hasNext()) {
                                        UserCharge uc = iterator.next();
                                        if (!uc.getChargeId().substring(0, 36).equals(loanId)) {
                                            iterator.remove();
                                        }
                                    }
                                    // Each surviving charge is marked deleted with a fresh detail
                                    // time, and each update adds to flag along with the remind and
                                    // loan updates.
                                    for (UserCharge uc1 : list) {
                                        uc1.setOperationType(2);
                                        uc1.setVersion(nextVersion);
                                        uc1.setUpdateTime(writeDate);
                                        uc1.setDetailTime(DateUtils.getTimeFormat().format(writeDate));
                                        flag += userChargeDao.update(uc1);
                                    }
                                    return flag;
                                }
                            });
                } catch (SQLException e) {
                    // Failures are logged and swallowed, and the Single emits 0.
                    logger.d("restoreLoanOwed failed", e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
                return 0;
            }
        });
    }
}
