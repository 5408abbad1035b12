/*
 * Stores credit card repayments, and the user charge rows derived from them, in the app's ORMLite
 * database, and exposes most operations as RxJava Singles. The write methods first ask the
 * RecordDao for the user's last version. Then, inside map, they take the DBHelper write lock, run
 * their inserts and updates in one transaction stamped with that version plus one, and release the
 * lock in finally. Most reads build ORMLite queries that skip rows whose operatortype is 2, the
 * soft-deleted state, and report SQL errors through the emitter. loadRawRepayments and
 * restoreRawRepayments exchange raw rows by version for merging, and the merge ends by
 * soft-deleting duplicate instalment plans.
 */
package com.lormevio.accounting.repository.impl;

import android.content.Context;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.GenerateDefaultUserData;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.service.CreditRepaymentDao;
import com.lormevio.accounting.service.RecordDao;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.jz.JZApp;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Implements CreditRepaymentDao. Its only fields are the version source and a logger; database
 * access goes through the DBHelper singleton for the given context.
 */
public class CreditRepaymentRepository implements CreditRepaymentDao {

    /**
     * Supplies the user's last version; each write stamps its rows with that value plus one, so a
     * last version of 41 gives every row written in that call version 42.
     */
    private RecordDao versionSource;

    private Logger2 logger = new Logger2();

    public CreditRepaymentRepository(RecordDao versionSource) {
        this.versionSource = versionSource;
    }

    /**
     * Creates an instalment plan with one repayment charge per period, plus one fee charge per
     * period when poundage is non-zero, all in one transaction. The Single emits the number of
     * rows created: with 3 periods and a fee, that is 3 + 3 charges plus the plan itself, 7. A
     * SQLException is rethrown unchecked, so map turns it into onError and the rolled-back
     * transaction leaves no partial plan.
     */
    @Override
    public Single<Integer> insertCreditRepayment(final Context context, final CreditRepayment creditRepayment) {
        final Context appContext = context.getApplicationContext();
        return versionSource.getLastVersion(appContext, creditRepayment.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(final Long version) {
                final DBHelper dbHelper = DBHelper.getInstance(appContext);
                // The lock is taken before the transaction and released in finally, so it is freed
                // whether the transaction commits or throws.
                dbHelper.getWriteLock().lock();
                try {
                    return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            final long nextVersion = version + 1;
                            final Date date = new Date();
                            final Dao<CreditRepayment, String> creditRepaymentsDao = dbHelper.getCreditRepaymentDao();
                            int result = 0;

                            // Operator type 0 marks a newly added row; modifyRepaymentCharges and
                            // updateRepaymentFlag use 1 and 2.
                            creditRepayment.setOperatorType(0);
                            creditRepayment.setWriteDate(date);
                            creditRepayment.setVersion(nextVersion);
                            creditRepayment.setAddDate(date);

                            Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();

                            int periods = creditRepayment.getInstalmentCount();//分期总期数
                            // The total is rounded half up to cents before splitting, so the
                            // per-period arithmetic starts from a two-decimal amount.
                            double totalRepayMoney = AppUtils.roundHalfUpTo2(creditRepayment.getRepaymentMoney());
                            double repayMoneyPerMonth = AppUtils.roundDownTo2(totalRepayMoney / periods);//每期向下取整后的还款金额
                            // The first period absorbs the rounding remainder. For 100.00 over 3
                            // periods, each period rounds down to 33.33, 100.00 - 99.99 leaves
                            // 0.01, and the first charge becomes 33.34, so the charges add back up
                            // to the total.
                            double firstMonthRepayMoney = AppUtils.roundHalfUpTo2(AppUtils.roundHalfUpTo2(totalRepayMoney - repayMoneyPerMonth * (periods)) + repayMoneyPerMonth);//第一期还款金额(总还款金额-其他月总共还款金额再四舍五入)
                            // One Calendar starts at the apply date and is advanced a month per
                            // loop. Calendar clamps the day, so an apply date on the 31st moves to
                            // the 30th in a 30-day month, and later periods stay on the 30th
                            // because each step starts from the clamped date.
                            Calendar repayDateCalendarMonth = Calendar.getInstance();
                            repayDateCalendarMonth.setTime(creditRepayment.getApplyDate());
                            // Formatted once, so every generated charge carries the same detail
                            // time.
                            String detailTime = DateUtils.getTimeFormat().format(date);
                            // Charges are attached to the card's fund account by id only; this
                            // FundAccount is built from the card id, not loaded.
                            FundAccount fundAccount = new FundAccount(creditRepayment.getCardId());
                            for (int i = 0; i < periods; i++) {
                                String chargeId = UUID.randomUUID().toString();
                                UserCharge userCharge = new UserCharge(chargeId);
                                userCharge.setUserId(creditRepayment.getUserId());
                                userCharge.setFundAccount(fundAccount);
                                // Bill id 11 marks an instalment repayment charge; sumRepayments
                                // adds up exactly these rows, so changing this id changes that
                                // total.
                                userCharge.setBillId("11");
                                userCharge.setMoney(i == 0 ? firstMonthRepayMoney : repayMoneyPerMonth);//账目金额
                                userCharge.setDate(repayDateCalendarMonth.getTime());
                                userCharge.setUpdateTime(date);
                                userCharge.setClientAddDate(date);//客户端添加时间
                                userCharge.setOperationType(0);
                                userCharge.setVersion(nextVersion);
                                userCharge.setType(3);//还款
                                // The charge links back to its plan through the repayment id,
                                // which the queries below match in the cid column together with
                                // charge type 3.
                                userCharge.setTypeId(creditRepayment.getRepaymentId());
                                userCharge.setDetailTime(detailTime);//详细时间
                                userChargeDao.create(userCharge);
                                result++;
                                // A positive poundage is a fixed fee per period, while a negative
                                // one means the fee is the repayment money times the poundage
                                // rate, rounded half up to two places. For example, 1000 at rate
                                // 0.006 gives a fee of 6.00 in every period.
                                if (creditRepayment.getPoundage() != 0) {
                                    chargeId = UUID.randomUUID().toString();
                                    UserCharge poundageCharge = new UserCharge(chargeId);
                                    poundageCharge.setUserId(creditRepayment.getUserId());
                                    poundageCharge.setFundAccount(fundAccount);
                                    poundageCharge.setBillId("12");//手续费账目
                                    double money;
                                    if (creditRepayment.getPoundage() > 0) {
                                        money = creditRepayment.getPoundage();
                                    } else {
                                        money = AppUtils.roundHalfUp(2, creditRepayment.getRepaymentMoney() * creditRepayment.getPoundageRate());
                                    }
                                    poundageCharge.setMoney(money);//账目金额
                                    poundageCharge.setDate(repayDateCalendarMonth.getTime());
                                    poundageCharge.setUpdateTime(date);
                                    poundageCharge.setClientAddDate(date);//客户端添加时间
                                    poundageCharge.setOperationType(0);
                                    poundageCharge.setVersion(nextVersion);
                                    poundageCharge.setType(3);//还款
                                    poundageCharge.setTypeId(creditRepayment.getRepaymentId());
                                    poundageCharge.setDetailTime(detailTime);//详细时间
                                    userChargeDao.create(poundageCharge);
                                    result++;

                                }
                                // The month advances only after both charges are created, so a
                                // period's fee shares its repayment date.
                                repayDateCalendarMonth.add(Calendar.MONTH, 1);
                            }
                            // 创建分期
                            result += creditRepaymentsDao.create(creditRepayment);
                            // Counts each charge created one by one, plus the count ORMLite
                            // returned for the plan row.
                            return result;
                        }
                    });
                } catch (SQLException e) {
                    // Logged and rethrown unchecked because this apply override declares no
                    // checked exceptions; RxJava then delivers the exception as onError.
                    logger.d("addOrModifyCreditRepayment failed->", e);
                    throw new RuntimeException(e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * Looks up a charge by id, then the plan its type id points to, and emits an empty Optional
     * when no repayment has that id. The charge must exist, because its type id is read without a
     * check.
     */
    @Override
    public Single<Optional<CreditRepayment>> queryRepaymentById(final Context context, final String chargeId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<CreditRepayment>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<CreditRepayment>> emitter) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    UserCharge userCharge = dbHelper.getUserChargeDao().queryForId(chargeId);
                    CreditRepayment repayment = dbHelper.getCreditRepaymentDao().queryForId(userCharge.getTypeId());
                    emitter.onSuccess(Optional.ofNullable(repayment));
                } catch (SQLException e) {
                    logger.d("getCreditRepaymentByChargeId failed->", e);
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Records a one-off repayment as a transfer: the repayment row, an outgoing charge (bill 4) on
     * fundsOut and an incoming charge (bill 3) on fundIn, both for the full repayment money and
     * dated repaymentDate. Unlike insertCreditRepayment, a SQLException is only logged, and the
     * Single emits 0 instead of an error.
     */
    @Override
    public Single<Integer> insertRepaymentTransfer(Context context, final CreditRepayment creditRepayment,
                             final FundAccount fundsOut, final FundAccount fundIn, final Date repaymentDate) {
        final Context appContext = context.getApplicationContext();
        final String userId = creditRepayment.getUserId();
        return versionSource.getLastVersion(appContext, userId).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(final Long version) {
                final DBHelper dbHelper = DBHelper.getInstance(appContext);
                dbHelper.getWriteLock().lock();
                try {
                    return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            final long nextVersion = version + 1;
                            int result = 0;
                            final Date date = new Date();

                            final Dao<CreditRepayment, String> creditRepaymentsDao = dbHelper.getCreditRepaymentDao();
                            creditRepayment.setWriteDate(date);
                            creditRepayment.setVersion(nextVersion);
                            creditRepayment.setOperatorType(0);
                            creditRepayment.setAddDate(date);
                            result += creditRepaymentsDao.create(creditRepayment);

                            Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();

                            // Both charge ids share one random prefix, so the two ids differ only
                            // by a suffix that matches each charge's bill id.
                            String chargePrefix = UUID.randomUUID().toString();
                            UserCharge outCharge = new UserCharge(chargePrefix + "_4");//转出账目
                            UserCharge inCharge = new UserCharge(chargePrefix + "_3");//转入账目

                            outCharge.setUserId(userId);
                            outCharge.setFundAccount(fundsOut);//转出资金账户
                            outCharge.setBillId("4");
                            outCharge.setMoney(creditRepayment.getRepaymentMoney());//账目金额
                            outCharge.setMemo(creditRepayment.getMemo());
                            outCharge.setDate(repaymentDate);//账目日期
                            outCharge.setUpdateTime(date);
                            outCharge.setClientAddDate(date);//客户端添加时间
                            outCharge.setOperationType(0);
                            outCharge.setVersion(nextVersion);
                            outCharge.setType(3);//信用卡还款类型
                            outCharge.setTypeId(creditRepayment.getRepaymentId());
                            outCharge.setDetailTime(DateUtils.getTimeFormat().format(date));//详细时间
                            result += userChargeDao.create(outCharge);

                            inCharge.setUserId(userId);
                            inCharge.setFundAccount(fundIn);//转入资金账户
                            inCharge.setBillId("3");
                            inCharge.setMoney(creditRepayment.getRepaymentMoney());//账目金额
                            inCharge.setMemo(creditRepayment.getMemo());
                            inCharge.setDate(repaymentDate);
                            inCharge.setUpdateTime(date);
                            inCharge.setClientAddDate(date);//客户端添加时间
                            inCharge.setOperationType(0);
                            inCharge.setVersion(nextVersion);
                            inCharge.setType(3);//信用卡还款类型
                            inCharge.setTypeId(creditRepayment.getRepaymentId());
                            // Copying the outgoing charge's detail time keeps both halves
                            // identical, even if the clock moved on between the two charges.
                            inCharge.setDetailTime(outCharge.getDetailTime());//详细时间
                            result += userChargeDao.create(inCharge);
                            // Sums the create counts, which gives 3 when the repayment and both
                            // charges were inserted.
                            return result;
                        }
                    });
                } catch (SQLException e) {
                    logger.d("generateCreditRepayCharge failed", e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
                // Reached only after a caught SQLException, since the try block returns otherwise.
                return 0;
            }
        });
    }

    /**
     * Marks a transfer repayment and its two charges as modified or deleted under one new version,
     * in a single transaction. The three objects must already carry their ids, since ORMLite
     * update matches rows by id. The Single emits the sum of the three update counts, or 0 after a
     * logged SQLException.
     */
    @Override
    public Single<Integer> modifyRepaymentCharges(Context context, final CreditRepayment creditRepayment,
                            final UserCharge payOutCharge, final UserCharge repayInCharge, final boolean isModify) {
        final Context appContext = context.getApplicationContext();
        return versionSource.getLastVersion(appContext, creditRepayment.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(final Long version) {
                final DBHelper dbHelper = DBHelper.getInstance(appContext);
                dbHelper.getWriteLock().lock();
                try {
                    return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            Dao<UserCharge, String> userChargeDao = DBHelper.getInstance(appContext).getUserChargeDao();
                            Dao<CreditRepayment, String> creditDao = DBHelper.getInstance(appContext).getCreditRepaymentDao();
                            final long nextVersion = version + 1;
                            final Date date = new Date();

                            int result = 0;
                            // Operation type 1 is used for a modification and 2 for a deletion.
                            // The same value is stamped on the repayment and both charges, so they
                            // stay in step.
                            if (isModify) {
                                creditRepayment.setOperatorType(1);
                                payOutCharge.setOperationType(1);
                                repayInCharge.setOperationType(1);
                            } else {
                                creditRepayment.setOperatorType(2);
                                payOutCharge.setOperationType(2);
                                repayInCharge.setOperationType(2);
                            }
                            creditRepayment.setWriteDate(date);
                            creditRepayment.setVersion(nextVersion);
                            payOutCharge.setUpdateTime(date);
                            payOutCharge.setVersion(nextVersion);
                            repayInCharge.setUpdateTime(date);
                            repayInCharge.setVersion(nextVersion);
                            // Each update returns the rows it changed, so 3 means all three were
                            // found; a missing row adds 0 rather than failing.
                            result = userChargeDao.update(payOutCharge) + userChargeDao.update(repayInCharge) + creditDao.update(creditRepayment);
                            return result;
                        }
                    });
                } catch (SQLException e) {
                    logger.d("modifyCreditRepayCharge failed", e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
                return 0;
            }
        });
    }

    /**
     * First soft-deletes every live type-3 charge linked to the repayment. If
     * isNewCreditRepayRecord is true, it then regenerates the per-period charges and marks the
     * plan modified; if false, the plan itself is marked deleted. A SQLException becomes a
     * RuntimeException, which RxJava delivers as onError after the transaction rolls back.
     */
    @Override
    public Single<Integer> updateRepaymentFlag(Context context, final CreditRepayment creditRepayment,
                             final boolean isNewCreditRepayRecord) {
        final Context appContext = context.getApplicationContext();
        final String userId = creditRepayment.getUserId();
        return versionSource.getLastVersion(appContext, userId).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(final Long version) {
                final DBHelper dbHelper = DBHelper.getInstance(appContext);
                dbHelper.getWriteLock().lock();
                try {
                    return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            int result = 0;
                            Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();

                            final long nextVersion = version + 1;
                            final Date date = new Date();
                            //先删除信用卡还款的账目
                            UpdateBuilder<UserCharge, String> chargeBuilder = userChargeDao.updateBuilder();
                            // This is a soft delete: rows are kept but stamped with operatortype
                            // 2, the new write date and the new version, so readers that filter on
                            // operatortype skip them.
                            chargeBuilder.updateColumnValue("cwritedate", date)
                                    .updateColumnValue("operatortype", 2)
                                    .updateColumnValue("iversion", nextVersion);
                            Where<UserCharge, String> chargeWhere = chargeBuilder.where();
                            // and(3) joins the three preceding clauses with AND; in this and every
                            // and(n) below, the count must match the number of chained clauses, so
                            // adding a condition means raising it.
                            chargeWhere.eq("ichargetype", 3).
                                    eq("cid", creditRepayment.getRepaymentId())
                                    .ne("operatortype", 2).and(3);
                            // Adds the number of charges soft-deleted to the result.
                            result += chargeBuilder.update();

                            final Dao<CreditRepayment, String> creditRepaymentsDao = dbHelper.getCreditRepaymentDao();
                            creditRepayment.setWriteDate(date);
                            creditRepayment.setVersion(nextVersion);
                            // Operator type 1 keeps the plan as modified when its charges are
                            // regenerated; 2 soft-deletes it together with the charges removed
                            // above.
                            creditRepayment.setOperatorType(isNewCreditRepayRecord ? 1 : 2);

                            if (isNewCreditRepayRecord) {//如果是第一次从是还款设置，则进行账目新增
                                int periods = creditRepayment.getInstalmentCount();//分期总期数
                                // Every period gets the same amount here, formatted by
                                // AppUtils.formatMoney and parsed back; unlike
                                // insertCreditRepayment, no rounding remainder is moved onto the
                                // first period.
                                double repayMoneyPerMonth = Double.valueOf(AppUtils.formatMoney(creditRepayment.getRepaymentMoney() / periods));//每期还款金额

                                Calendar repayDateCalendarMonth = Calendar.getInstance();
                                repayDateCalendarMonth.setTime(creditRepayment.getApplyDate());
                                String detailTime = DateUtils.getTimeFormat().format(date);
                                FundAccount fundAccount = new FundAccount(creditRepayment.getCardId());

                                for (int i = 0; i < periods; i++) {
                                    String userChargeId = UUID.randomUUID().toString();
                                    final UserCharge userCharge = new UserCharge(userChargeId);
                                    userCharge.setUserId(creditRepayment.getUserId());
                                    userCharge.setMoney(repayMoneyPerMonth);//账目金额
                                    userCharge.setFundAccount(fundAccount);//所属资金账户
                                    userCharge.setDate(repayDateCalendarMonth.getTime());//账目日期
                                    userCharge.setUpdateTime(date);
                                    userCharge.setClientAddDate(date);//客户端添加时间
                                    userCharge.setType(3);//还款
                                    userCharge.setTypeId(creditRepayment.getRepaymentId());
                                    userCharge.setBillId("11");
                                    userCharge.setOperationType(0);
                                    userCharge.setVersion(nextVersion);
                                    userCharge.setDetailTime(detailTime);//详细时间
                                    userChargeDao.create(userCharge);
                                    result++;

                                    // Fees follow the same rule as in insertCreditRepayment: a
                                    // positive poundage is used as is, and a negative one switches
                                    // to repayment money times poundage rate, here formatted
                                    // through formatMoney.
                                    if (creditRepayment.getPoundage() != 0) {
                                        String chargeId = UUID.randomUUID().toString();
                                        UserCharge poundageCharge = new UserCharge(chargeId);
                                        poundageCharge.setUserId(creditRepayment.getUserId());
                                        poundageCharge.setFundAccount(fundAccount);//所属资金账户
                                        poundageCharge.setBillId("12");//手续费账目
                                        double money;
                                        if (creditRepayment.getPoundage() > 0) {
                                            money = creditRepayment.getPoundage();
                                        } else {
                                            money = Double.valueOf(AppUtils.formatMoney(creditRepayment.getRepaymentMoney() * creditRepayment.getPoundageRate()));
                                        }
                                        poundageCharge.setMoney(money);//账目金额
                                        poundageCharge.setDate(repayDateCalendarMonth.getTime());
                                        poundageCharge.setUpdateTime(date);
                                        poundageCharge.setClientAddDate(date);//客户端添加时间
                                        poundageCharge.setOperationType(0);
                                        poundageCharge.setVersion(nextVersion);
                                        poundageCharge.setType(3);//还款
                                        poundageCharge.setTypeId(creditRepayment.getRepaymentId());
                                        poundageCharge.setDetailTime(detailTime);//详细时间
                                        userChargeDao.create(poundageCharge);
                                        result++;

                                    }

                                    repayDateCalendarMonth.add(Calendar.MONTH, 1);
                                }
                            }
                            // The plan row is updated last, with its new operator type, write date
                            // and version.
                            result += creditRepaymentsDao.update(creditRepayment);
                            return result;
                        }
                    });
                } catch (SQLException e) {
                    logger.d("modifyCreditRepayment failed->", e);
                    throw new RuntimeException(e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * Lists the user's live instalment plans on a card, meaning those with a positive instalment
     * count, newest repayment month first, since orderBy gets ascending = false.
     */
    @Override
    public Single<List<CreditRepayment>> queryRepaymentsByUser(final Context context, final String userId,
                                                               final String cardId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<CreditRepayment>>() {
            @Override
            public void subscribe(SingleEmitter<List<CreditRepayment>> emitter) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    final Dao<CreditRepayment, String> creditDao = dbHelper.getCreditRepaymentDao();
                    QueryBuilder<CreditRepayment, String> queryBuilder = creditDao.queryBuilder();
                    Where<CreditRepayment, String> where = queryBuilder.where();
                    where.eq("cuserid", userId).
                            eq("ccardid", cardId)
                            .gt("iinstalmentcount", 0).ne("operatortype", 2)
                            .and(4);
                    queryBuilder.orderBy("crepaymentmonth", false);
                    List<CreditRepayment> repayments = queryBuilder.query();
                    emitter.onSuccess(repayments);
                } catch (SQLException e) {
                    logger.d("getCreditRepaymentDataInAccount failed->", e);
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Lists one-off repayments (instalment count 0) on a card for an exact repayment month. The
     * inner join against the user's live bill-4 charges, matched by crepaymentid = cid, keeps only
     * repayments that still have an outgoing transfer charge. Rows come out by apply date, then
     * client add date, oldest first.
     */
    @Override
    public Single<List<CreditRepayment>> queryRepaymentsByDate(final Context context, final String userId,
                                          final String cardId, final Date repaymentMonth) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<CreditRepayment>>() {
            @Override
            public void subscribe(SingleEmitter<List<CreditRepayment>> emitter) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    final Dao<CreditRepayment, String> creditDao = dbHelper.getCreditRepaymentDao();
                    QueryBuilder<CreditRepayment, String> queryBuilder = creditDao.queryBuilder();
                    Where<CreditRepayment, String> where = queryBuilder.where();
                    where.eq("cuserid", userId).
                            eq("ccardid", cardId)
                            .eq("iinstalmentcount", 0)
                            .eq("crepaymentmonth", repaymentMonth)
                            .ne("operatortype", 2)
                            .and(5);
                    QueryBuilder<UserCharge, String> chargeQueryBuilder = dbHelper.getUserChargeDao().queryBuilder();

                    Where<UserCharge, String> chargeWhere = chargeQueryBuilder.where();
                    chargeWhere.eq("cuserid", userId)
                            .ne("operatortype", 2).eq("ibillid", "4")
                            .and(3);

                    queryBuilder.join("crepaymentid", "cid",
                            chargeQueryBuilder);

                    queryBuilder.orderBy("capplydate", true).orderBy("clientadddate", true);
                    List<CreditRepayment> repayments = queryBuilder.query();
                    emitter.onSuccess(repayments);
                } catch (SQLException e) {
                    logger.d("getCreditRepaymentDataInAccount failed->", e);
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Returns the first live instalment plan on the card for the exact repayment month, or an
     * empty Optional when none matches. Unlike queryRepaymentsByDate, it requires a positive
     * instalment count and sets no ordering.
     */
    @Override
    public Single<Optional<CreditRepayment>> queryRepaymentByDate(final Context context, final String userId,
                                              final String cardId, final Date repaymentMonth) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<CreditRepayment>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<CreditRepayment>> emitter) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    final Dao<CreditRepayment, String> creditDao = dbHelper.getCreditRepaymentDao();
                    QueryBuilder<CreditRepayment, String> queryBuilder = creditDao.queryBuilder();
                    Where<CreditRepayment, String> where = queryBuilder.where();
                    where.eq("cuserid", userId).eq("ccardid", cardId)
                            .gt("iinstalmentcount", 0)
                            .eq("crepaymentmonth", repaymentMonth)
                            .ne("operatortype", 2)
                            .and(5);
                    CreditRepayment result = queryBuilder.queryForFirst();
                    emitter.onSuccess(Optional.ofNullable(result));
                } catch (SQLException e) {
                    logger.d("getCreditRepaymentDataInAccount failed->", e);
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Finds the first live repayment charge (charge type 3) of the given repayment on the given
     * card, matched through cid and the fund account column ifunsid.
     */
    @Override
    public Single<Optional<UserCharge>> queryRepaymentCharges(Context context, final String cardId, final String repaymentId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<UserCharge>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<UserCharge>> emitter) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    QueryBuilder<UserCharge, String> queryBuilder = dbHelper.getUserChargeDao().queryBuilder();
                    Where<UserCharge, String> where = queryBuilder.where();
                    where.eq("ichargetype", 3).eq("cid", repaymentId)
                            .eq("ifunsid", cardId).ne("operatortype", 2)
                            .and(4);
                    // queryForFirst yields null when nothing matches, which Optional.ofNullable
                    // turns into an empty Optional.
                    emitter.onSuccess(Optional.ofNullable(where.queryForFirst()));
                } catch (SQLException e) {
                    logger.d("getCreditRefundChargeByChargeId failed->", e);
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Reports whether the card has at least one live instalment plan. The query returns every live
     * repayment on the card, and the instalment check runs in memory, stopping at the first
     * positive count; no rows gives false.
     */
    @Override
    public Single<Boolean> hasRepayment(Context context, final String cardId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(SingleEmitter<Boolean> emitter) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    final Dao<CreditRepayment, String> creditDao = dbHelper.getCreditRepaymentDao();
                    QueryBuilder<CreditRepayment, String> repaymentQueryBuilder = creditDao.queryBuilder();
                    Where<CreditRepayment, String> where = repaymentQueryBuilder.where();
                    where.eq("ccardid", cardId)
                            .and().ne("operatortype", 2);
                    List<CreditRepayment> creditRepayments = where.query();
                    boolean hasRepayment = false;
                    if (creditRepayments.size() > 0) {
                        for (CreditRepayment creditRepayment :
                                creditRepayments) {
                            if (creditRepayment.getInstalmentCount() > 0) {
                                hasRepayment = true;
                                break;
                            }
                        }
                    }
                    emitter.onSuccess(hasRepayment);
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Finds the live instalment plan on the card for the month that contains repaymentDate. The
     * date is formatted to yyyy-MM and parsed back, which yields midnight on the first of that
     * month, so a date on the 17th becomes the 1st at 00:00. The stored crepaymentmonth must hold
     * that same first-of-month value to match.
     */
    @Override
    public Single<Optional<CreditRepayment>> queryRepaymentLatest(final Context context, final String userId,
                                              final String cardId, final Date repaymentDate) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<CreditRepayment>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<CreditRepayment>> emitter) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM", Locale.CHINA);
                    String repayMonth = sdf.format(repaymentDate);

                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    final Dao<CreditRepayment, String> creditDao = dbHelper.getCreditRepaymentDao();
                    QueryBuilder<CreditRepayment, String> queryBuilder = creditDao.queryBuilder();
                    Where<CreditRepayment, String> where = queryBuilder.where();
                    where.eq("cuserid", userId)
                            .eq("ccardid", cardId)
                            .gt("iinstalmentcount", 0)
                            .eq("crepaymentmonth", sdf.parse(repayMonth))
                            .ne("operatortype", 2)
                            .and(5);
                    CreditRepayment latestRepayment = where.queryForFirst();
                    emitter.onSuccess(Optional.ofNullable(latestRepayment));
                } catch (Exception e) {
                    logger.d("getCreditRepayByRepayMonth failed->", e);
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Returns the user's raw repayment rows stamped with a version above the given one. It runs
     * synchronously and lets SQLException propagate to the caller.
     */
    @Override
    public List<CreditRepayment.Raw> loadRawRepayments(Context context, final String userId, final long version) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);
        return dbHelper.getRawDao(CreditRepayment.Raw.class).queryBuilder()
                .where().eq("cuserid", userId).gt("iversion", version).and(2).query();
    }

    /**
     * Merges incoming raw repayment rows under the write lock in one transaction. It returns true
     * on success, or false after a logged SQLException, in which case the transaction rolls back.
     * After the merge, duplicates are soft-deleted and the month and apply-date fixes run, all
     * before the commit.
     */
    @Override
    public boolean restoreRawRepayments(Context context, final Iterator<CreditRepayment.Raw> rawIterator,
                                        final long sinceVersion, final long version) {
        final Context appContext = context.getApplicationContext();
        final DBHelper dbHelper = DBHelper.getInstance(appContext);
        dbHelper.getWriteLock().lock();
        try {
            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {
                                                            @Override
                                                            public Boolean call() throws Exception {
                                                                JZDao<CreditRepayment.Raw, String> rawDao = dbHelper.getRawDao(CreditRepayment.Raw.class);
                                                                UpdateBuilder<CreditRepayment.Raw, String> builder = rawDao.updateBuilder();
                                                                // Restamping happens before the merge, so rows
                                                                // written by the loop below keep the versions they
                                                                // arrived with, and only pre-existing local rows
                                                                // above sinceVersion get version + 1.
                                                                builder.updateColumnValue("iversion", version + 1);
                                                                builder.where().gt("iversion", sinceVersion);
                                                                builder.update();

                                                                // Built once and rebound for each row. It reads only
                                                                // the id and write date, which is all the
                                                                // insert-or-update decision needs.
                                                                JZFastQuery<CreditRepayment.Raw, String> fastQuery = rawDao.fastQuery().selectColumns("crepaymentid")
                                                                        .selectColumns("cwritedate").where().eq("crepaymentid", JZWhere.ARG).build();
                                                                // The iterator is consumed once in order. An id that
                                                                // appears twice in the input is resolved by the same
                                                                // rule, with the second copy compared against the
                                                                // first one already written.
                                                                while (rawIterator.hasNext()) {
                                                                    CreditRepayment.Raw raw = rawIterator.next();
                                                                    CreditRepayment.Raw existRaw = fastQuery.bindArgs(raw.repaymentId).queryForFirst();
                                                                    if (null == existRaw) {//insert
                                                                        rawDao.create(raw);
                                                                    } else if (existRaw.writeDate.compareTo(raw.writeDate) < 0) {//update
                                                                        rawDao.update(raw);
                                                                    }
                                                                }

                                                                // Runs inside the same transaction, but it catches
                                                                // its own SQLException, so a failure there is only
                                                                // printed and the merge still commits.
                                                                removeDuplicateRepayments(appContext, dbHelper, version);

                                                                GenerateDefaultUserData.fixCreditRepaymentMonth(appContext);
                                                                GenerateDefaultUserData.fixCreditRepaymentApplyDate(appContext);
                                                                return true;
                                                            }
                                                        }
            );
        } catch (SQLException e) {
            logger.d("mergeCreditRepayment failed", e);
            return false;
        } finally {
            dbHelper.getWriteLock().unlock();
        }
    }

    /**
     * Soft-deletes the current user's live instalment plans that share a card and repayment month
     * with another plan, keeping the later-written one of each pair. It then runs a raw statement
     * on the charge table with the same timestamp and version.
     */
    private void removeDuplicateRepayments(Context context, DBHelper dbHelper, long version) {
        try {
            Dao<CreditRepayment, String> repayDao = dbHelper.getCreditRepaymentDao();
            QueryBuilder<CreditRepayment, String> queryBuilder = repayDao.queryBuilder();
            Where<CreditRepayment, String> where = queryBuilder.where();
            where.eq("cuserid", JZApp.getCurrentUserId()).ne("iinstalmentcount", 0)
                    .ne("operatortype", 2).and(3);
            queryBuilder.orderBy("crepaymentmonth", true);
            List<CreditRepayment> creditRepaymentList = queryBuilder.query();
            Date now = new Date();
            long newVersion = version + 1;
            // Each pair i < j is compared once, so the work grows with the square of the number of
            // live plans.
            for (int i = 0; i < creditRepaymentList.size() - 1; i++) {
                CreditRepayment mainRepayment = creditRepaymentList.get(i);
                for (int j = i + 1; j < creditRepaymentList.size(); j++) {
                    CreditRepayment nextRepayment = creditRepaymentList.get(j);
                    // Plans with the same id are the same row, so a duplicate needs a different id
                    // with the same card and month.
                    if (!mainRepayment.getRepaymentId().equals(nextRepayment.getRepaymentId())
                            && mainRepayment.getCardId().equals(nextRepayment.getCardId())
                            && mainRepayment.getRepaymentMonth().equals(nextRepayment.getRepaymentMonth())) {
                        // 删除较早写入的重复记录
                        if (mainRepayment.getWriteDate().before(nextRepayment.getWriteDate())) {
                            // The earlier-written plan is the one deleted. If mainRepayment was
                            // written at 10:00 and nextRepayment at 11:00, mainRepayment is
                            // marked; with equal write dates, nextRepayment is marked.
                            nextRepayment = mainRepayment;
                        }
                        nextRepayment.setOperatorType(2);
                        nextRepayment.setWriteDate(now);
                        nextRepayment.setVersion(newVersion);
                        repayDao.update(nextRepayment);
                    }
                }
            }
            //删除repayment对应的账目
            String memo = context.getResources().getString(R.string.deleteRepeatInstallmentCharge);
            // Formatted to millisecond precision, so the text written to the charge rows carries
            // the same instant as the plans' write date.
            String nowStr = DateUtils.formatDateWithPattern(now, "yyyy-MM-dd HH:mm:ss.SSS");
            String versionStr = String.valueOf(newVersion);
            // The string resource is passed as the raw SQL update statement, with the timestamp,
            // the new version and the current user id as its three arguments, in that order.
            dbHelper.getUserChargeDao().updateRaw(memo, nowStr, versionStr, JZApp.getCurrentUserId());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hard-deletes every repayment row of the user, leaving charges and versions untouched.
     * Returns the deleted count, or -1 after a SQLException.
     */
    @Override
    public int deleteAllRepayments(Context context, String userId) {
        try {
            DeleteBuilder<CreditRepayment, String> builder = DBHelper.getInstance(context).getCreditRepaymentDao().deleteBuilder();
            builder.where().eq("cuserid", userId);
            return builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Pairs a repayment charge with its partner: another live type-3 charge of the same user and
     * repayment (cid equal to the charge's type id) whose charge id differs, such as the other
     * half of a transfer. When both are found, the list holds the given charge first and the
     * partner second.
     */
    @Override
    public Single<List<UserCharge>> queryRepaymentChargeList(final Context context, final String userId, final String chargeId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<UserCharge>>() {
            @Override
            public void subscribe(SingleEmitter<List<UserCharge>> emitter) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    // 根据账目id获取账目
                    Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
                    UserCharge charge = userChargeDao.queryForId(chargeId);
                    UserCharge anotherCharge = null;
                    // 如果账目不为空，根据账目获取另一个账目
                    if (charge != null) {
                        QueryBuilder<UserCharge, String> queryBuilder = userChargeDao.queryBuilder();
                        Where<UserCharge, String> where = queryBuilder.where();
                        where.eq("cuserid", userId).eq("ichargetype", 3)
                                .eq("cid", charge.getTypeId()).ne("ichargeid", charge.getChargeId())
                                .ne("operatortype", 2).and(5);
                        // 查询第一条记录
                        anotherCharge = where.queryForFirst();
                    }
                    List<UserCharge> result = new ArrayList<>(2);
                    if (charge != null && anotherCharge != null) {
                        // 将查询到的账目放入集合
                        result.add(charge);
                        result.add(anotherCharge);
                        emitter.onSuccess(result);
                    } else {
                        emitter.onSuccess(null);
                    }
                } catch (Exception e) {
                    logger.d("getCreditRepayTransferCharge failed->", e);
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Returns the latest apply date among the user's other live one-off repayments (instalment
     * count 0) on the card in the same month, excluding repaymentId. The month is normalized by
     * formatting to yyyy-MM and parsing back. There is no try block, because Single.create passes
     * an exception thrown in subscribe to onError.
     */
    @Override
    public Single<Optional<Date>> queryRepaymentDates(final Context context, final String userId, final Date repaymentMonth,
                                            final String cardId, final String repaymentId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<Date>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<Date>> emitter) throws Exception {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                final Dao<CreditRepayment, String> creditDao = dbHelper.getCreditRepaymentDao();
                QueryBuilder<CreditRepayment, String> queryBuilder = creditDao.queryBuilder();
                Where<CreditRepayment, String> where = queryBuilder.where();
                final String monthStr = DateUtils.formatDateWithPattern(repaymentMonth, "yyyy-MM");
                where.eq("cuserid", userId).eq("ccardid", cardId)
                        .eq("iinstalmentcount", 0)
                        .eq("crepaymentmonth", DateUtils.parseDateWithPattern(monthStr, "yyyy-MM"))
                        .ne("crepaymentid", repaymentId)
                        .ne("operatortype", 2)
                        .and(6);
                // selectRaw replaces the selected columns, so the raw row holds the single max
                // value rather than whole repayment rows.
                queryBuilder.selectRaw("max(capplydate)");
                String[] dateArray = queryBuilder.queryRawFirst();
                if (dateArray.length != 0) {
                    emitter.onSuccess(Optional.ofNullable(DateUtils.parseDate(dateArray[0])));
                }
            }
        });
    }

    /**
     * Totals the user's live instalment charges (charge type 3, bill 11) on the card, dated up to
     * and including today: SQLite's date('now', 'localtime', '+1 day') is tomorrow's local date,
     * and cbilldate must be strictly before it. Fee charges (bill 12) and transfer charges are not
     * counted.
     */
    @Override
    public Single<Double> sumRepayments(Context context, final String userId, final String cardId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Double>() {
            @Override
            public void subscribe(SingleEmitter<Double> emitter) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    Dao<UserCharge, String> dao = dbHelper.getUserChargeDao();
                    GenericRawResults<Object[]> results = dao.queryRaw("select sum(uc.imoney) from bk_user_charge"
                                    + " uc where cuserid = ? and uc.ifunsid = ? and uc.ichargetype = 3 and " +
                                    "uc.ibillid = 11 and uc.cbilldate < date('now', 'localtime', '+1 day') and uc.operatortype != 2"
                            , new DataType[]{DataType.DOUBLE}, userId, cardId);

                    List<Object[]> list = results.getResults();
                    // SQL sum over no rows returns null, which is read as zero.
                    Object sum = list.get(0)[0];
                    double amountCharge = sum == null ? 0 : (Double) sum;
                    emitter.onSuccess(amountCharge);
                } catch (SQLException e) {
                    logger.d("getCreditRepayChargeInAccount failed->", e);
                    emitter.onError(e);
                }
            }
        });
    }
}
