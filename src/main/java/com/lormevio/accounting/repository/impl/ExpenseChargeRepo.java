/*
 * Stores and queries expense charges in the local ORMLite database, and keeps ledger rows in
 * bk_user_charge, reminders, images, a per-user "-9" fund account and expense projects consistent
 * with them. Each reactive write method first asks the RecordDao for the user's last version. It
 * then takes the DBHelper write lock and runs one transaction that stamps the rows it touches with
 * a higher version and one shared write date, and emits the number of rows changed. Removal on
 * those paths is a soft delete with operatortype 2, which the filtering queries here exclude. The
 * read methods run their queries only when the returned Single is subscribed, and the raw load and
 * restore methods work synchronously on ExpenseCharge.Raw rows by version.
 */
package com.lormevio.accounting.repository.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.expense.DateItem;
import com.lormevio.accounting.data.expense.EChargeItemData;
import com.lormevio.accounting.data.expense.ExpenseFlowSummary;
import com.lormevio.accounting.data.expense.ExpenseItem;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.exception.NoDataException;
import com.lormevio.accounting.service.ExpenseChargeDao;
import com.lormevio.accounting.service.RecordDao;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Optional;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Implements ExpenseChargeDao over the DAOs that DBHelper hands out. Its only field is the version
 * source, and every database handle is fetched per call.
 */
public class ExpenseChargeRepo implements ExpenseChargeDao {

    /**
     * Supplies the user's last version for each write. Writes stamp rows with a value above it,
     * and loadRawExpenseCharges later selects rows by that same iversion column.
     */
    private RecordDao chargeVersionSource;

    public ExpenseChargeRepo(RecordDao chargeVersionSource) {
        this.chargeVersionSource = chargeVersionSource;
    }

    /**
     * Creates a charge together with its reminder, images and two ledger rows in one transaction.
     * The emitted Integer sums the rows created or updated. That sum includes the fund-account
     * restore, which adds 0 when the "-9" account is already shown and not deleted. Any exception
     * rolls the transaction back and reaches the subscriber as an error instead of a count.
     */
    @Override
    public Single<Integer> insertExpenseChargeWithImages(final Context context, final ExpenseCharge expenseCharge, final List<UserImages> images) {

        // The deferred work holds the application context rather than the caller's context.
        final Context appContext = context.getApplicationContext();
        return chargeVersionSource.getLastVersion(appContext, expenseCharge.getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(final Long version) throws Exception {
                        final DBHelper instance = DBHelper.getInstance(appContext);
                        // The lock is taken before the transaction begins and released in the
                        // finally block. A failing transaction therefore cannot leave it held and
                        // block later writers that share this DBHelper.
                        instance.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(instance.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Dao<ExpenseCharge, String> expenseChargeDao = instance.getExpenseChargeDao();
                                    Dao<Remind, String> remindDao = instance.getRemindDao();
                                    Dao<UserCharge, String> userChargeDao = instance.getUserChargeDao();
                                    Dao<FundAccount, String> fundAccountDao = instance.getFundAccountDao();
                                    Dao<UserImages, String> userImagesDao = instance.getUserImagesDao();

                                    int result = 0;
                                    Date date = new Date();

                                    //恢复用户的 -9 资金账户（显示并取消删除状态）
                                    UpdateBuilder<FundAccount, String> updateBuilder = fundAccountDao.updateBuilder();
                                    updateBuilder.updateColumnValue("idisplay", 1)
                                            .updateColumnValue("operatortype", 1)
                                            .updateColumnValue("cwritedate", date)
                                            .updateColumnValue("iversion", version + 1);
                                    // The where reads cfundid = userId + "-9" AND (idisplay != 1
                                    // OR operatortype = 2). or(2) joins the last two clauses, and
                                    // and(2) joins that group with the id test. For example, an
                                    // account with idisplay 0 and operatortype 0 passes the OR and
                                    // is reset to shown, while one with idisplay 1 and
                                    // operatortype 0 matches nothing.
                                    updateBuilder.where()
                                            .eq("cfundid", expenseCharge.getUserId() + "-9")
                                            .ne("idisplay", 1)
                                            .eq("operatortype", 2).or(2)
                                            .and(2);
                                    // The account is restored before the ledger rows because the
                                    // "23" row below is booked to this same account.
                                    result += updateBuilder.update();

                                    // The charge gets version + 1, the same number that every
                                    // other row written in this transaction receives.
                                    expenseCharge.setVersion(version + 1);
                                    expenseCharge.setWriteDate(date);
                                    expenseCharge.setAddDate(date.getTime());
                                    // Until settlement the settle date mirrors the pay date. The
                                    // project view groups charges by settle date, and
                                    // cancelChargeSettle copies the pay date back in the same way.
                                    expenseCharge.setSettleDate(expenseCharge.getPayDate());
                                    // Operator type 0 marks a created row. modifyExpenseCharge
                                    // uses 1, and deleteExpenseCharge uses 2, the value the
                                    // queries filter out.
                                    expenseCharge.setOperatorType(0);
                                    result += expenseChargeDao.create(expenseCharge);

                                    Remind remind = expenseCharge.getRemind();
                                    if (remind != null) {
                                        remind.setVersion(version + 1);
                                        remind.setUpdateTime(date);
                                        remind.setType(7);
                                        remind.setOperationType(0);
                                        result += remindDao.create(remind);
                                    }

                                    // Each image becomes a new row stamped with this call's
                                    // version and date. A null or empty list writes none.
                                    if (images != null && images.size() > 0) {
                                        for (UserImages bill : images) {
                                            bill.setOpetatorType(0);
                                            bill.setVersion(version + 1);
                                            bill.setWriteDate(date);
                                            result += userImagesDao.create(bill);
                                        }
                                    }

                                    //新建账单
                                    String id = UUID.randomUUID().toString();

                                    // Both ledger rows share one UUID and differ only in the
                                    // suffix, "_24" or "_23", which matches their bill ids. The
                                    // "24" row is booked on the pay fund and carries the memo.
                                    // When images exist it also carries the "expense" image marker
                                    // that modifyExpenseCharge later keeps in step.
                                    UserCharge userCharge = new UserCharge(id + "_24");
                                    if (images != null && images.size() > 0) {
                                        userCharge.setImgUrl("expense");
                                    }
                                    userCharge.setBillId("24");
                                    userCharge.setFundAccount(expenseCharge.getPayFund());
                                    userCharge.setMoney(expenseCharge.getMoney());
                                    userCharge.setDate(expenseCharge.getPayDate());
                                    userCharge.setMemo(expenseCharge.getMemo());
                                    fillUserCharge(userCharge, expenseCharge, version + 1, date, 0);
                                    result += userChargeDao.create(userCharge);

                                    // The "23" row carries the same money and date but is booked
                                    // on the user's "-9" account. It is built from a FundAccount
                                    // holding only the id, and ORMLite stores just that id in the
                                    // foreign column.
                                    userCharge = new UserCharge(id + "_23");
                                    userCharge.setBillId("23");
                                    userCharge.setFundAccount(new FundAccount(expenseCharge.getUserId() + "-9"));
                                    userCharge.setMoney(expenseCharge.getMoney());
                                    userCharge.setDate(expenseCharge.getPayDate());
                                    fillUserCharge(userCharge, expenseCharge, version + 1, date, 0);
                                    result += userChargeDao.create(userCharge);

                                    return result;
                                }
                            });
                        } finally {
                            instance.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Rewrites an existing charge and its dependent rows in one transaction using operator type 1.
     * The charge and reminder get the new version, the image set is replaced, and both of the
     * charge's pay rows are updated in place rather than recreated. The project the charge left
     * may be marked ended. originProjectId is the project id from before the edit; a null or empty
     * value skips the project check.
     */
    @Override
    public Single<Integer> modifyExpenseCharge(final Context context, final ExpenseCharge expenseCharge,
                                                                final List<UserImages> images, final String originProjectId) {
        final Context appContext = context.getApplicationContext();
        return chargeVersionSource.getLastVersion(appContext, expenseCharge.getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(final Long version) throws Exception {
                        final DBHelper instance = DBHelper.getInstance(appContext);
                        instance.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(instance.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Dao<ExpenseCharge, String> expenseChargeDao = instance.getExpenseChargeDao();
                                    Dao<Remind, String> remindDao = instance.getRemindDao();
                                    Dao<UserCharge, String> userChargeDao = instance.getUserChargeDao();
                                    Dao<UserImages, String> userImagesDao = instance.getUserImagesDao();

                                    int result = 0;
                                    Date date = new Date();

                                    expenseCharge.setVersion(version + 1);
                                    expenseCharge.setWriteDate(date);
                                    expenseCharge.setOperatorType(1);
                                    expenseCharge.setSettleDate(expenseCharge.getPayDate());
                                    // The update matches by primary key, so the charge must
                                    // already exist. A missing row adds 0 to the result instead of
                                    // throwing.
                                    result += expenseChargeDao.update(expenseCharge);

                                    Remind remind = expenseCharge.getRemind();
                                    if (remind != null) {
                                        remind.setVersion(version + 1);
                                        remind.setUpdateTime(date);
                                        remind.setOperationType(1);
                                        // createOrUpdate inserts a reminder that was added during
                                        // editing and updates one that already exists.
                                        result += remindDao.createOrUpdate(remind).getNumLinesChanged();
                                    }

                                    boolean hasImg = false;
                                    if (images != null && images.size() > 0) {
                                        hasImg = true;
                                    }
                                    // Images still attached are written first, each with
                                    // cwritedate set to this call's date, because the sweep below
                                    // depends on that date.
                                    if (hasImg) {
                                        for (UserImages bill : images) {
                                            bill.setVersion(version + 1);
                                            bill.setWriteDate(date);
                                            bill.setOpetatorType(1);
                                            result += userImagesDao.createOrUpdate(bill).getNumLinesChanged();
                                        }
                                    }

                                    //删除已有图片
                                    UpdateBuilder<UserImages, String> updateImageBuilder = userImagesDao.updateBuilder();
                                    // The sweep marks as removed every image of type 1 tied to
                                    // this charge whose write date is earlier than this call's
                                    // date. Images saved just above carry exactly that date and
                                    // survive, while images dropped from the list keep an older
                                    // date and are removed. Running the sweep before the save loop
                                    // would remove the kept images too.
                                    updateImageBuilder.updateColumnValue("cwritedate", date).updateColumnValue("iversion", version + 1)
                                            .updateColumnValue("operatortype", 2);
                                    updateImageBuilder.where()
                                            .eq("imgtype", 1)
                                            .eq("pid", expenseCharge.getId())
                                            .lt("cwritedate", date)
                                            .and(3);
                                    updateImageBuilder.update();

                                    //更新资金消费账户,更新流水
                                    UpdateBuilder<UserCharge, String> userChargeUpdateBuilder = userChargeDao.updateBuilder();
                                    // The "24" row receives the new date, pay fund, memo and
                                    // money. Its image marker is "expense" when images remain and
                                    // null otherwise.
                                    userChargeUpdateBuilder.updateColumnValue("cbilldate", expenseCharge.getPayDate())
                                            .updateColumnValue("ifunsid", expenseCharge.getPayFund())
                                            .updateColumnValue("cmemo", expenseCharge.getMemo())
                                            .updateColumnValue("imoney", expenseCharge.getMoney())
                                            .updateColumnValue("iversion", version + 1)
                                            .updateColumnValue("cimgurl", hasImg ? "expense" : null)
                                            .updateColumnValue("cwritedate", date)
                                            .updateColumnValue("operatortype", 1);
                                    // The row must match bill id "24", cid equal to the charge id,
                                    // charge type 8 and operatortype not 2; and(4) joins all four
                                    // clauses. A row already soft-deleted is therefore not revived
                                    // by the edit.
                                    userChargeUpdateBuilder.where()
                                            .eq("ibillid", "24")
                                            .eq("cid", expenseCharge.getId())
                                            .eq("ichargetype", 8)
                                            .ne("operatortype", 2)
                                            .and(4);
                                    result += userChargeUpdateBuilder.update();

                                    // reset clears the first statement's columns and where.
                                    // Without it the "23" update would inherit the pay fund and
                                    // memo, and the "23" row keeps its "-9" account.
                                    userChargeUpdateBuilder.reset();
                                    userChargeUpdateBuilder.updateColumnValue("cbilldate", expenseCharge.getPayDate())
                                            .updateColumnValue("imoney", expenseCharge.getMoney())
                                            .updateColumnValue("iversion", version + 1)
                                            .updateColumnValue("cimgurl", hasImg ? "expense" : null)
                                            .updateColumnValue("cwritedate", date)
                                            .updateColumnValue("operatortype", 1);
                                    userChargeUpdateBuilder.where()
                                            .eq("ibillid", "23")
                                            .eq("cid", expenseCharge.getId())
                                            .eq("ichargetype", 8)
                                            .ne("operatortype", 2)
                                            .and(4);
                                    result += userChargeUpdateBuilder.update();

                                    //更新 老得flag
                                    if (!TextUtils.isEmpty(originProjectId)) {

                                        // A charge without a project counts as project id "", so
                                        // moving a charge out of a project also triggers the
                                        // check. For example, if the charge moves from project A
                                        // to B and A still has live charges that all have iend 1,
                                        // A is marked ended. If A has no live charge left at all,
                                        // A stays as it is.
                                        String currentProjectId = expenseCharge.getProject() == null ? "" : expenseCharge.getProject().getPid();
                                        if (!originProjectId.equals(currentProjectId)) {
                                            Dao<ExpenseProject, String> projectDao = instance.getExpenseProjectDao();
                                            UpdateBuilder<ExpenseProject, String> projectStateUpdate = projectDao.updateBuilder();

                                            //查询旧的是否存在非删除的消费项目
                                            QueryBuilder<ExpenseCharge, String> charges = expenseChargeDao.queryBuilder();
                                            // Both counts ignore charges marked with operatortype
                                            // 2.
                                            charges.selectColumns("ecid").where()
                                                    .eq("projectid", originProjectId)
                                                    .ne("operatortype", 2)
                                                    .and(2);
                                            if (charges.countOf() > 0) {
                                                // reset drops the first where so the second count
                                                // uses a fresh where with the iend != 1 test,
                                                // instead of stacking clauses on the old one.
                                                charges.reset();
                                                charges.selectColumns("ecid").where()
                                                        .eq("projectid", originProjectId)
                                                        .ne("operatortype", 2)
                                                        .ne("iend", 1)
                                                        .and(3);
                                                if (charges.countOf() == 0) {
                                                    // Only iend, version and write date change on the
                                                    // old project. Its operator type is left untouched.
                                                    projectStateUpdate.updateColumnValue("iend", 1)
                                                            .updateColumnValue("iversion", version + 1)
                                                            .updateColumnValue("cwritedate", date)
                                                            .where().eq("epid", originProjectId);
                                                    result += projectStateUpdate.update();
                                                }
                                            }
                                        }
                                    }
                                    return result;
                                }
                            });
                        } finally {
                            instance.getWriteLock().unlock();
                        }
                    }
                });
    }


    /**
     * Lists the user's live expense charges that have no project, keeping those whose iend equals
     * the isfinished flag. The list is flat: an optional summary sits at index 0, then each pay
     * date, newest first, gives a DateItem header followed by that day's items. An empty list is
     * emitted when nothing matches.
     */
    @Override
    public Single<List<ExpenseItem>> queryExpenseCharges(final Context context, final String userId, final boolean isfinished) {


        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<ExpenseItem>>() {
            @Override
            public void subscribe(SingleEmitter<List<ExpenseItem>> emitter) throws Exception {

                DBHelper instance = DBHelper.getInstance(appContext);
                Dao<ExpenseCharge, String> expenseChargeDao = instance.getExpenseChargeDao();
                List<ExpenseItem> result = new ArrayList<>();
                // _END_ is replaced only by "1" or "0" derived from the boolean, while userId is
                // bound as a parameter. Dates are read as strings, so the grouping and descending
                // order follow their stored text.
                GenericRawResults<Object[]> queryRaw = expenseChargeDao
                        .queryRaw("select paydate from bk_expense_charge where cuserid = ? and  projectid is null and operatortype != 2 and iend = _END_ group by paydate  order by paydate desc"
                                .replace("_END_", isfinished ? "1" : "0"), new DataType[]{DataType.STRING}, userId);
                List<String> dates = new ArrayList<>();
                List<Object[]> results = queryRaw.getResults();
                if (results != null && results.size() > 0) {
                    for (Object[] row : results) {
                        dates.add((String) row[0]);
                    }
                }

                if (dates.size() > 0) {
                    String getNoProjectChargeSql = appContext.getString(R.string.getDayNoprojectCharge);
                    RawRowMapper<EChargeItemData> rowMapper = EChargeItemData.getRowMapper(appContext);
                    String endFlag = isfinished ? "1" : "0";
                    for (String date : dates) {
                        // Arguments bind in order to the resource query: the book id, built the
                        // same way fillUserCharge builds it, then the end flag, the user id and
                        // one pay date. One query runs per date.
                        GenericRawResults<EChargeItemData> dayCharges = expenseChargeDao.queryRaw(getNoProjectChargeSql, rowMapper, userId + "_expense", endFlag, userId, date);
                        List<EChargeItemData> dayData = dayCharges.getResults();

                        // The header total adds money and extra money for every item of the day.
                        // For example, items of 30 + 5 and 20 + 0 give a DateItem of 55.
                        double expenseMoney = 0.0;
                        for (EChargeItemData d : dayData) {
                            expenseMoney += d.getMoney();
                            expenseMoney += d.getExtraMoney();
                        }

                        result.add(new DateItem(date, expenseMoney));
                        result.addAll(dayData);
                    }
                }

                //query nomal charge
                if (result.size() > 0) {
                    // The summary is queried only when at least one day was found, so an empty
                    // result stays empty. It is inserted at index 0, ahead of the first DateItem,
                    // and its two doubles come from the resource query in column order.
                    String nomalSumSql = appContext.getString(R.string.sumExpenseNoProjectCharge);
                    GenericRawResults<Object[]> nomalSum = expenseChargeDao
                            .queryRaw(nomalSumSql.replace("_END_", isfinished ? "1" : "0"),
                                    new DataType[]{DataType.DOUBLE, DataType.DOUBLE}, userId);
                    Object[] objects = nomalSum.getFirstResult();
                    if (objects != null && objects.length > 0) {
                        result.add(0, new ExpenseFlowSummary((Double) objects[0], (Double) objects[1], "流水", isfinished));
                    }
                }

                emitter.onSuccess(result);
            }
        });
    }

    /**
     * Loads one charge by primary key. No operator-type filter applies here, so a soft-deleted
     * charge is returned as well.
     */
    @Override
    public Single<ExpenseCharge> queryExpenseChargeById(final Context context, final String id) {

        final Context appContext = context.getApplicationContext();

        return Single.create(new SingleOnSubscribe<ExpenseCharge>() {
            @Override
            public void subscribe(SingleEmitter<ExpenseCharge> emitter) throws Exception {
                DBHelper instance = DBHelper.getInstance(appContext);
                Dao<ExpenseCharge, String> expenseChargeDao = instance.getExpenseChargeDao();
                ExpenseCharge expenseCharge = expenseChargeDao.queryForId(id);
                emitter.onSuccess(expenseCharge);
            }
        });
    }

    /**
     * Reads one charge as an EChargeItemData through a resource query bound to the charge id and
     * then the user id. Only the first row is used, and a row whose id is null is emitted as an
     * empty Optional.
     */
    @Override
    public Single<Optional<EChargeItemData>> queryExpenseItems(final Context context, final String userId, final String eChargeId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<EChargeItemData>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<EChargeItemData>> emitter) throws Exception {
                DBHelper instance = DBHelper.getInstance(appContext);
                Dao<ExpenseCharge, String> eChargeDao = instance.getExpenseChargeDao();
                String sql = appContext.getResources().getString(R.string.getEchargeDataById);
                GenericRawResults<EChargeItemData> itemResult = eChargeDao.queryRaw(sql, EChargeItemData.getRowMapper(appContext), eChargeId, userId);
                EChargeItemData data = itemResult.getFirstResult();
                if (data.getId() == null) {
                    emitter.onSuccess(Optional.empty());
                } else {
                    emitter.onSuccess(Optional.ofNullable(data));
                }
            }
        });
    }


    /**
     * Resolves a display name and an amount for a bill. With an empty billId, only the name is
     * looked up in bk_user_bill_type by billIdName and userId and is paired with 0.0. Otherwise
     * the resource query, bound to ichargeId, billId, billIdName and userId in that order, returns
     * the name and the extra money.
     */
    @Override
    public Single<Pair<String, Double>> queryExpenseSummary(final Context context, final String ichargeId, final String billId, final String billIdName,
                                                            final String userId) {

        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Pair<String, Double>>() {
            @Override
            public void subscribe(SingleEmitter<Pair<String, Double>> emitter) throws Exception {
                DBHelper instance = DBHelper.getInstance(appContext);
                Dao<UserCharge, String> chargeDao = instance.getUserChargeDao();
                if (TextUtils.isEmpty(billId)) {
                    String queryName = "select distinct cname from bk_user_bill_type where cbillid = ? and cbooksid = ?;";
                    GenericRawResults<Object[]> nameItems = chargeDao.queryRaw(queryName, new DataType[]{DataType.STRING}, billIdName, userId);

                    Object[] names = nameItems.getFirstResult();
                    if (names != null && names.length > 0) {
                        emitter.onSuccess(new Pair<String, Double>((String) names[0], 0.0));
                    }
                } else {

                    String queryExtraMoney = appContext.getString(R.string.getEchargeExtraMoney);
                    GenericRawResults<Object[]> itemResults =
                            chargeDao.queryRaw(queryExtraMoney, new DataType[]{DataType.STRING, DataType.DOUBLE}, ichargeId, billId, billIdName, userId);
                    Object[] nameAndMoney = itemResults.getFirstResult();
                    if (nameAndMoney != null && nameAndMoney.length > 0) {
                        emitter.onSuccess(new Pair<String, Double>((String) nameAndMoney[0], (Double) nameAndMoney[1]));
                    }
                }
            }
        });
    }

    /**
     * Here id is matched against projectid. The list holds that project's live, still-open charges
     * (iend 0), ordered by pay date newest first and, within a day, by cclientdate newest first.
     */
    @Override
    public Single<List<ExpenseCharge>> queryExpenseChargesByUser(final Context context, final String id) {

        final Context appContext = context.getApplicationContext();

        return Single.create(new SingleOnSubscribe<List<ExpenseCharge>>() {
            @Override
            public void subscribe(SingleEmitter<List<ExpenseCharge>> emitter) throws Exception {
                DBHelper instance = DBHelper.getInstance(appContext);
                Dao<ExpenseCharge, String> chargeDao = instance.getExpenseChargeDao();
                QueryBuilder<ExpenseCharge, String> queryBuilder = chargeDao.queryBuilder();
                queryBuilder.orderBy("paydate", false).orderBy("cclientdate", false);
                queryBuilder.where().eq("projectid", id).ne("operatortype", 2).eq("iend", 0).and(3);

                emitter.onSuccess(queryBuilder.query());
            }
        });
    }

    /**
     * Lists every live charge of project id, grouped by settle date newest first. Each date gives
     * a DateItem holding income and spending, followed by its items. No iend filter is applied, so
     * settled and open charges both appear. With hasDetail, the project's own ledger row is
     * inserted at index 1, right after the first DateItem.
     */
    @Override
    public Single<List<ExpenseItem>> queryExpenseChargesWithProject(final Context context, final String id, final boolean hasDetail, final String userId) {

        final Context appContext = context.getApplicationContext();

        return Single.create(new SingleOnSubscribe<List<ExpenseItem>>() {
            @Override
            public void subscribe(SingleEmitter<List<ExpenseItem>> emitter) throws Exception {
                DBHelper instance = DBHelper.getInstance(appContext);
                Dao<ExpenseCharge, String> expenseChargeDao = instance.getExpenseChargeDao();
                Dao<UserCharge, String> chargeDao = instance.getUserChargeDao();
                List<ExpenseItem> result = new ArrayList<>();
                // Grouping uses the settle date, which equals the pay date until a charge is
                // settled.
                String queryDates = "select settledate  from bk_expense_charge where projectid = ? and operatortype != 2 group by settledate order by settledate desc;";
                GenericRawResults<Object[]> queryRaw = expenseChargeDao.queryRaw(queryDates, new DataType[]{DataType.STRING}, id);
                List<String> dates = new ArrayList<>();
                List<Object[]> datelists = queryRaw.getResults();
                if (datelists != null && datelists.size() > 0) {
                    for (Object[] row : datelists) {
                        dates.add((String) row[0]);
                    }
                }

                String getEchargeSql = appContext.getString(R.string.getProjectChargeMsg);
                RawRowMapper<EChargeItemData> rowMapper = EChargeItemData.getRowMapper(appContext);
                for (String date : dates) {
                    // The resource query binds the user id, one settle date and the project id, in
                    // that order.
                    GenericRawResults<EChargeItemData> dayCharges = expenseChargeDao.queryRaw(getEchargeSql, rowMapper, userId, date, id);

                    List<EChargeItemData> dayDatas = dayCharges.getResults();
                    double inMoney = 0.0;       //收入
                    double outMoney = 0.0;       //支出
                    for (EChargeItemData d : dayDatas) {
                        // Type 1 counts as income and any other type as spending. For example,
                        // items of type 1 for 40 and type 0 for 15 give DateItem(date, 40, 15).
                        if (d.getType() == 1) {
                            inMoney += d.getMoney();
                        } else {
                            outMoney += d.getMoney();
                        }
                    }
                    result.add(new DateItem(date, inMoney, outMoney));
                    result.addAll(dayDatas);
                }

                if (hasDetail) {
                    //query project bill
                    String queryBill = "select distinct ub.cname, uc.ichargeid, uc.cbilldate, ub.ccolor, ub.cicoin, uc.cid, (case ibillid when '25' then imoney else -imoney end) imoney from bk_user_charge uc "
                            + "inner join bk_user_bill_type ub on ub.cbillid = uc.ibillid " +
                            "where uc.cid = ? and uc.operatortype != 2;";

                    // The case expression keeps bill "25" positive and negates every other bill,
                    // so a "26" row of 12.5 reads as -12.5. Rows are joined to their bill type by
                    // cbillid and matched on the project id in cid. Only the first row is used.
                    GenericRawResults<ChargeItemData> chargeData = chargeDao.queryRaw(queryBill, ChargeItemData.getRowMapper(appContext), id);
                    ChargeItemData data = chargeData.getFirstResult();
                    // Inserting at index 1 needs at least one element. When the project has no
                    // dates, the detail row is dropped.
                    if (data != null && result.size() > 0) {
                        result.add(1, data);
                    }
                }

                emitter.onSuccess(result);
            }
        });
    }


    /**
     * Settles one charge. settleCharge ends the charge and books its two settlement rows, an
     * optional adjustment row records the difference, and the project is ended once no other open
     * live charge remains in it. The version is passed on as read, and settleCharge adds one.
     */
    @Override
    public Single<Integer> settleExpenseCharge(final Context context, final ExpenseCharge expenseCharge, final double adjustMmount) {


        final Context appContext = context.getApplicationContext();
        return chargeVersionSource.getLastVersion(appContext, expenseCharge.getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(final Long version) throws Exception {
                        final DBHelper instance = DBHelper.getInstance(appContext);
                        instance.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(instance.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Dao<ExpenseCharge, String> expenseChargeDao = instance.getExpenseChargeDao();
                                    Dao<UserCharge, String> userChargeDao = instance.getUserChargeDao();
                                    Dao<Remind, String> remindDao = instance.getRemindDao();
                                    Dao<FundAccount, String> fundAccountDao = instance.getFundAccountDao();
                                    Date date = new Date();
                                    int result = 0;

                                    result += settleCharge(expenseChargeDao, userChargeDao, remindDao, fundAccountDao, date, expenseCharge, version);

                                    //调整费用消费记录
                                    if (adjustMmount != 0) {
                                        // A positive adjustment becomes bill "25", a negative one
                                        // bill "26", and the stored money is the absolute value.
                                        // For example, -12.5 gives bill "26" with money 12.5,
                                        // while 0 writes no row.
                                        String billId;
                                        if (adjustMmount > 0) {
                                            billId = "25";
                                        } else {
                                            billId = "26";
                                        }

                                        UserCharge adjustCharge = new UserCharge(UUID.randomUUID().toString() + "_" + billId);
                                        adjustCharge.setBillId(billId);
                                        adjustCharge.setMoney(Math.abs(adjustMmount));
                                        // fillUserCharge gives this row the charge id and type 8.
                                        // That is how cancelChargeSettle finds it through its
                                        // 25/26 branch.
                                        adjustCharge.setFundAccount(expenseCharge.getSettleFund());
                                        adjustCharge.setDate(expenseCharge.getSettleDate());
                                        fillUserCharge(adjustCharge, expenseCharge, version + 1, date, 0);
                                        result += userChargeDao.create(adjustCharge);
                                    }

                                    //查看是否需要结束消费项目
                                    ExpenseProject project = expenseCharge.getProject();
                                    // Without a project, no ending check is made.
                                    if (project != null) {
                                        Dao<ExpenseProject, String> projectDao = instance.getExpenseProjectDao();
                                        // The query matches charges in the same project that are
                                        // not deleted, not this charge, and have iend 0; and(4)
                                        // joins the four clauses. This charge was just set to iend
                                        // 1, and excluding its id keeps the check independent of
                                        // that update.
                                        QueryBuilder<ExpenseCharge, String> ecBuilder = expenseChargeDao.queryBuilder();
                                        ecBuilder.where().eq("projectid", project).ne("operatortype", 2)
                                                .ne("ecid", expenseCharge.getId()).eq("iend", 0).and(4);
                                        // queryForFirst returns null when no row matches, which
                                        // marks this charge as the last open one in its project.
                                        ExpenseCharge rest = ecBuilder.queryForFirst();
                                        if (rest == null) {
                                            project.setWriteDate(date);
                                            project.setVersion(version + 1);
                                            project.setIend(1);
                                            result += projectDao.update(project);
                                        }
                                    }
                                    return result;
                                }
                            });
                        } finally {
                            instance.getWriteLock().unlock();
                        }
                    }
                });
    }


    /**
     * Settles a batch of charges from one project and then ends that project. The list must not be
     * empty: the version lookup, the adjustment row and the project all come from its first
     * element, and that element must have a project. get(0) on an empty list throws at once,
     * before any Single exists.
     */
    @Override
    public Single<Integer> updateExpenseCharges(final Context context, final List<ExpenseCharge> expenseCharges, final double adjustMoney) {


        final Context appContext = context.getApplicationContext();

        return chargeVersionSource.getLastVersion(appContext, expenseCharges.get(0).getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(final Long version) throws Exception {

                        final DBHelper instance = DBHelper.getInstance(appContext);
                        instance.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(instance.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {

                                    Dao<ExpenseCharge, String> expenseChargeDao = instance.getExpenseChargeDao();
                                    Dao<UserCharge, String> userChargeDao = instance.getUserChargeDao();
                                    Dao<Remind, String> remindDao = instance.getRemindDao();
                                    Dao<FundAccount, String> fundAccountDao = instance.getFundAccountDao();
                                    Dao<ExpenseProject, String> projectDao = instance.getExpenseProjectDao();

                                    Date date = new Date();
                                    int result = 0;

                                    // Each charge gets its own pair of settlement rows, each pair
                                    // under a fresh UUID created inside settleCharge.
                                    for (ExpenseCharge expenseCharge : expenseCharges) {
                                        result += settleCharge(expenseChargeDao, userChargeDao, remindDao, fundAccountDao, date, expenseCharge, version + 1);
                                    }

                                    //调整费用
                                    if (adjustMoney != 0) {
                                        String billId;
                                        if (adjustMoney > 0) {
                                            billId = "25";
                                        } else {
                                            billId = "26";
                                        }

                                        UserCharge adjustCharge = new UserCharge(UUID.randomUUID().toString() + "_" + billId);
                                        adjustCharge.setBillId(billId);
                                        adjustCharge.setMoney(Math.abs(adjustMoney));
                                        // The adjustment uses the first charge's settle fund, date
                                        // and ids. It is tagged type 9 with the project id, which
                                        // is the form reopenSettledProject removes.
                                        ExpenseCharge firstCharge = expenseCharges.get(0);
                                        adjustCharge.setFundAccount(firstCharge.getSettleFund());
                                        adjustCharge.setDate(firstCharge.getSettleDate());
                                        fillUserCharge(adjustCharge, firstCharge, version + 1, date, 0);
                                        adjustCharge.setType(9);
                                        adjustCharge.setTypeId(firstCharge.getProject().getPid());
                                        result += userChargeDao.create(adjustCharge);
                                    }

                                    //更新消费项目
                                    ExpenseProject project = expenseCharges.get(0).getProject();
                                    // The project is ended here without checking, unlike
                                    // settleExpenseCharge, which first looks for other open
                                    // charges.
                                    project.setIend(1);
                                    project.setVersion(version + 1);
                                    project.setWriteDate(date);
                                    result += projectDao.update(project);
                                    return result;
                                }
                            });
                        } finally {
                            instance.getWriteLock().unlock();
                        }
                    }
                });

    }

    /**
     * Marks the charge, its reminder and all its live user-charge rows as operator type 2, then
     * updates the project's state.
     */
    @Override
    public Single<Integer> deleteExpenseCharge(final Context context, final ExpenseCharge expenseCharge) {


        final Context appContext = context.getApplicationContext();
        return chargeVersionSource.getLastVersion(appContext, expenseCharge.getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(final Long version) throws Exception {

                        final DBHelper instance = DBHelper.getInstance(appContext);
                        instance.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(instance.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Dao<ExpenseCharge, String> expenseChargeDao = instance.getExpenseChargeDao();
                                    Dao<Remind, String> remindDao = instance.getRemindDao();
                                    Dao<UserCharge, String> userChargeDao = instance.getUserChargeDao();

                                    Date date = new Date();
                                    int result = 0;

                                    // The charge stays in the table with operator type 2 and a new
                                    // version, so the deletion is carried as a versioned change.
                                    expenseCharge.setOperatorType(2);
                                    expenseCharge.setVersion(version + 1);
                                    expenseCharge.setWriteDate(date);
                                    result += expenseChargeDao.update(expenseCharge);

                                    Remind remind = expenseCharge.getRemind();
                                    if (remind != null) {
                                        remind.setUpdateTime(date);
                                        remind.setOperationType(2);
                                        remind.setVersion(version + 1);
                                        result += remindDao.update(remind);
                                    }

                                    //删除关联流水
                                    UpdateBuilder<UserCharge, String> updateBuilder = userChargeDao.updateBuilder();
                                    updateBuilder.updateColumnValue("operatortype", 2)
                                            .updateColumnValue("cwritedate", date)
                                            .updateColumnValue("iversion", version + 1);
                                    // The update matches every not-yet-deleted row whose cid is
                                    // the charge id, whatever its bill id. The pay rows, the
                                    // settlement rows and any 25/26 adjustment rows are therefore
                                    // removed together.
                                    updateBuilder.where().eq("cid", expenseCharge.getId()).ne("operatortype", 2)
                                            .and(2);
                                    result += updateBuilder.update();


                                    //查看项目状态
                                    ExpenseProject project = expenseCharge.getProject();
                                    if (project != null) {

                                        QueryBuilder<ExpenseCharge, String> queryBuilder = expenseChargeDao.queryBuilder();

                                        // The project's state decides the follow-up. For an ended
                                        // project, once no live charge is left, its project-level
                                        // ledger rows (cid equal to the project id) are deleted
                                        // too, such as the type 9 adjustment from
                                        // updateExpenseCharges. For an open project, if live
                                        // charges remain and all have iend 1, the project is
                                        // ended.
                                        if (project.getIend() == 1) {
                                            queryBuilder.selectColumns("ecid").where().eq("projectid", project).ne("operatortype", 2).and(2);
                                            long countOf = queryBuilder.countOf();
                                            if (countOf == 0) {
                                                // reset is needed because the builder still carries
                                                // the charge-id where and columns from the delete
                                                // above.
                                                updateBuilder.reset();
                                                updateBuilder.updateColumnValue("operatortype", 2)
                                                        .updateColumnValue("cwritedate", date)
                                                        .updateColumnValue("iversion", version + 1);
                                                updateBuilder.where().eq("cid", project.getPid()).ne("operatortype", 2)
                                                        .and(2);
                                                result += updateBuilder.update();
                                            }
                                        } else {
                                            Dao<ExpenseProject, String> projectDao = instance.getExpenseProjectDao();
                                            queryBuilder.selectColumns("ecid").where().eq("projectid", project).ne("operatortype", 2).and(2);
                                            if (queryBuilder.countOf() > 0) {
                                                // reset replaces the first where so the second count
                                                // runs with the added iend != 1 test.
                                                queryBuilder.reset();
                                                queryBuilder.selectColumns("ecid").where().eq("projectid", project).ne("operatortype", 2).ne("iend", 1).and(3);
                                                if (queryBuilder.countOf() == 0) {
                                                    //auto end project
                                                    project.setIend(1);
                                                    project.setVersion(version + 1);
                                                    project.setWriteDate(date);
                                                    result += projectDao.update(project);
                                                }
                                            }
                                        }
                                    }
                                    return result;
                                }
                            });
                        } finally {
                            instance.getWriteLock().unlock();
                        }


                    }
                });


    }

    /**
     * Finds the live charge linked to a reminder. When there is none, the NoDataException thrown
     * inside subscribe reaches the subscriber through onError instead of a value.
     */
    @Override
    public Single<ExpenseCharge> queryExpenseChargeByRemind(final Context context, final Remind remind) {

        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<ExpenseCharge>() {
            @Override
            public void subscribe(SingleEmitter<ExpenseCharge> emitter) throws Exception {

                DBHelper instance = DBHelper.getInstance(appContext);
                Dao<ExpenseCharge, String> expenseChargeDao = instance.getExpenseChargeDao();
                QueryBuilder<ExpenseCharge, String> where = expenseChargeDao.queryBuilder();
                where.where().eq("remindid", remind).ne("operatortype", 2).and(2);
                ExpenseCharge expenseCharge = where.queryForFirst();
                if (expenseCharge == null) {
                    throw new NoDataException("find the remind expensecharge null");
                }
                emitter.onSuccess(expenseCharge);

            }
        });
    }


    /**
     * Hard-deletes every charge row of the user, with no version stamp and no soft delete, and
     * returns the number of rows removed. It runs synchronously on the calling thread.
     */
    @Override
    public int deleteAllExpenseCharges(Context context, String userId) throws SQLException {
        DBHelper instance = DBHelper.getInstance(context);
        final Dao<ExpenseCharge, String> expenseChargeDao = instance.getExpenseChargeDao();
        DeleteBuilder<ExpenseCharge, String> deleteBuilder = expenseChargeDao.deleteBuilder();
        deleteBuilder.where().eq("cuserid", userId);
        return deleteBuilder.delete();
    }

    /**
     * Returns the user's raw charge rows whose iversion is strictly greater than version. Passing
     * the last version already seen yields only rows written after it.
     */
    @Override
    public List<ExpenseCharge.Raw> loadRawExpenseCharges(Context context, String userId, long version) throws SQLException {
        JZDao<ExpenseCharge.Raw, String> rawDao = DBHelper.getInstance(context).getRawDao(ExpenseCharge.Raw.class);
        return rawDao.queryBuilder()
                .where().eq("cuserid", userId)
                .gt("iversion", version)
                .and(2)
                .query();
    }

    /**
     * Merges incoming raw charges under the write lock but outside a transaction. First, every row
     * above clientVersion is moved to newVersion + 1. Then each incoming row is inserted when its
     * ecid is new, or replaces the stored row when the stored write date is older. Rows with an
     * equal or older write date are skipped. An SQLException is rethrown unchecked, and otherwise
     * the method returns true.
     */
    @Override
    public boolean restoreRawExpenseCharges(Context context, Iterator<ExpenseCharge.Raw> iterator, long clientVersion, long newVersion) {

        final DBHelper dbHelper = DBHelper.getInstance(context);
        dbHelper.getWriteLock().lock();
        try {
            JZDao<ExpenseCharge.Raw, String> rawDao = dbHelper.getRawDao(ExpenseCharge.Raw.class);
            UpdateBuilder<ExpenseCharge.Raw, String> updateBuilder = rawDao.updateBuilder();
            updateBuilder.updateColumnValue("iversion", newVersion + 1);
            updateBuilder.where().gt("iversion", clientVersion);
            updateBuilder.update();

            // The lookup is built once with a placeholder argument and rebound for each row. It
            // selects only ecid and cwritedate, which is all the comparison uses.
            JZFastQuery<ExpenseCharge.Raw, ?> rawCharge = (JZFastQuery<ExpenseCharge.Raw, ?>) rawDao.fastQuery().selectColumns("ecid").selectColumns("cwritedate")
                    .where().eq("ecid", JZWhere.ARG).build();

            while (iterator.hasNext()) {
                ExpenseCharge.Raw expenseCharge = iterator.next();
                ExpenseCharge.Raw raw = rawCharge.bindArgs(expenseCharge.chargeId).queryForFirst();
                if (raw == null) {

                    rawDao.create(expenseCharge);

                } else if (raw.writeDate.compareTo(expenseCharge.writeDate) < 0) {
                    // compareTo below 0 means the stored copy is older. For example, stored 10:00
                    // and incoming 10:05 replaces the row, while two rows at 10:05 keep the stored
                    // one.
                    rawDao.update(expenseCharge);
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            dbHelper.getWriteLock().unlock();
        }
        return true;
    }

    /**
     * Reverses the settlement of one charge. Its settlement and 25/26 rows are marked deleted, and
     * the charge is reopened with its settle date back at the pay date. An ended project is also
     * reopened, with its type 9 adjustment rows removed.
     */
    @Override
    public Single<Integer> cancelExpenseSettle(Context context, final ExpenseCharge expenseCharge) {
        final Context appContext = context.getApplicationContext();
        final String userId = expenseCharge.getUserId();
        return chargeVersionSource.getLastVersion(appContext, userId)
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(final Long version) throws Exception {
                        final DBHelper instance = DBHelper.getInstance(appContext);
                        instance.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(instance.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    int result = 0;
                                    ExpenseProject project = expenseCharge.getProject();

                                    UpdateBuilder<UserCharge, String> updateBuilder = instance.getUserChargeDao().updateBuilder();
                                    Dao<ExpenseCharge, String> ecDao = instance.getExpenseChargeDao();
                                    Dao<ExpenseProject, String> projectDao = instance.getExpenseProjectDao();
                                    Date date = new Date();
                                    // The version is passed on as read, and cancelChargeSettle
                                    // adds one.
                                    result += cancelChargeSettle(updateBuilder, ecDao, date, version, expenseCharge, userId);

                                    //project has ended
                                    if (project != null && project.getIend() == 1) {
                                        // Only a project with iend 1 is reopened; an open project
                                        // is left untouched.
                                        result += reopenSettledProject(project, updateBuilder, projectDao, date, version);
                                    }
                                    return result;
                                }
                            });
                        } finally {
                            instance.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Marks deleted the ledger rows that settlement created for this charge, reopens the charge,
     * and returns the rows changed by both steps. It writes through the caller's builder and
     * transaction.
     */
    private int cancelChargeSettle(UpdateBuilder<UserCharge, String> updateBuilder, Dao<ExpenseCharge, String> ecDao,
                                  Date date, Long version, ExpenseCharge expenseCharge, String userId) throws SQLException {
        int result;
        updateBuilder.updateColumnValue("iversion", version + 1)
                .updateColumnValue("operatortype", 2)
                .updateColumnValue("cwritedate", date);
        // The where is cid = charge id AND ichargetype = 8 AND one of three branches. The first
        // branch is ifunsid = settle fund with bill "23", and the second is ifunsid = userId +
        // "-9" with bill "24"; each and(2) joins one pair. The third branch is bill "25" or "26".
        // or(3) joins the two pairs and the in clause, and the final and(3) adds the cid and type
        // tests.
        updateBuilder.where().eq("cid", expenseCharge.getId())
                .eq("ichargetype", 8).eq("ifunsid", expenseCharge.getSettleFund()).eq("ibillid", "23")
                .and(2).eq("ifunsid", userId + "-9").eq("ibillid", "24").and(2)
                .in("ibillid", "25", "26").or(3)
                .and(3);
        result = updateBuilder.update();

        //修改消费支出状态
        expenseCharge.setWriteDate(date);
        expenseCharge.setSettleDate(expenseCharge.getPayDate());
        expenseCharge.setVersion(version + 1);
        expenseCharge.setOperatorType(1);
        // iEnd 0 returns the charge to the open set that queryExpenseChargesByUser lists and that
        // the project-ending checks count.
        expenseCharge.setiEnd(0);
        result += ecDao.update(expenseCharge);
        return result;
    }

    /**
     * Reopens an ended project and marks deleted its type 9 ledger rows, the project-level
     * adjustments that updateExpenseCharges creates. The returned count covers both steps.
     */
    private int reopenSettledProject(ExpenseProject project, UpdateBuilder<UserCharge, String> updateBuilder,
                                   Dao<ExpenseProject, String> projectDao, Date date, Long version) throws SQLException {
        int result;
        project.setIend(0);
        project.setWriteDate(date);
        project.setVersion(version + 1);
        result = projectDao.update(project);

        //删除项目的调整流水
        updateBuilder.reset();
        // The builder is reset first because the caller has already used it in cancelChargeSettle,
        // and its old columns and where would otherwise carry over.
        updateBuilder.updateColumnValue("iversion", version + 1)
                .updateColumnValue("operatortype", 2)
                .updateColumnValue("cwritedate", date);
        updateBuilder.where().eq("cid", project.getPid())
                .eq("ichargetype", 9)
                .and(2);
        result += updateBuilder.update();
        return result;
    }

    /**
     * Reverses the settlement of a whole project. Every live charge in it is passed through
     * cancelChargeSettle, then the project is reopened. Unlike cancelExpenseSettle, the project is
     * reopened whatever its current iend is.
     */
    @Override
    public Single<Integer> cancelProjectSettle(Context context, final ExpenseProject project) {

        final Context appContext = context.getApplicationContext();
        final String userId = project.getUserId();
        return chargeVersionSource.getLastVersion(appContext, userId)
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(final Long version) throws Exception {
                        final DBHelper instance = DBHelper.getInstance(appContext);
                        instance.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(instance.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {

                                    int result = 0;
                                    QueryBuilder<ExpenseCharge, String> expenseCharges = instance.getExpenseChargeDao().queryBuilder();
                                    UpdateBuilder<UserCharge, String> updateBuilder = instance.getUserChargeDao().updateBuilder();
                                    Dao<ExpenseCharge, String> ecDao = instance.getExpenseChargeDao();
                                    Dao<ExpenseProject, String> projectDao = instance.getExpenseProjectDao();
                                    Date date = new Date();
                                    // The charge query does not filter on iend, so open charges
                                    // are also run through cancelChargeSettle.
                                    expenseCharges.where().eq("projectid", project).ne("operatortype", 2).and(2);

                                    //撤销每笔消费的结算流水
                                    List<ExpenseCharge> enCharges = expenseCharges.query();
                                    for (ExpenseCharge ec : enCharges) {
                                        result += cancelChargeSettle(updateBuilder, ecDao, date, version + 1, ec, userId);
                                    }

                                    //恢复消费项目状态
                                    result += reopenSettledProject(project, updateBuilder, projectDao, date, version + 1);

                                    return result;
                                }
                            });
                        } finally {
                            instance.getWriteLock().unlock();
                        }
                    }
                });

    }


    /**
     * Used by both single and batch settlement inside the caller's transaction. It ends the
     * charge, soft-deletes its reminder, and books two rows on the settle date under one new UUID:
     * "24" on the user's "-9" account and "23" on the settle fund. At creation, the "-9" account
     * instead sits on the "23" row. Every write is stamped with version + 1.
     */
    private int settleCharge(Dao<ExpenseCharge, String> expenseChargeDao, Dao<UserCharge, String> userChargeDao,
                             Dao<Remind, String> remindDao, Dao<FundAccount, String> fundAccountDao,
                             Date date, ExpenseCharge expenseCharge, Long version) throws SQLException {

        int result = 0;
        expenseCharge.setiEnd(1);
        expenseCharge.setWriteDate(date);
        expenseCharge.setVersion(version + 1);
        expenseCharge.setOperatorType(1);
        result += expenseChargeDao.update(expenseCharge);
        //删除提醒
        Remind remind = expenseCharge.getRemind();
        // The reminder is removed with operation type 2, so it is excluded like the other
        // soft-deleted rows.
        if (remind != null) {
            remind.setOperationType(2);
            remind.setState(0);
            remind.setVersion(version + 1);
            remind.setUpdateTime(date);
            result += remindDao.update(remind);
        }

        //更新资金消费账户
        String id = UUID.randomUUID().toString();
        UserCharge userCharge = new UserCharge(id + "_24");
        userCharge.setBillId("24");
        // This time the "-9" account is loaded by id rather than built from a bare id.
        FundAccount fundAccount = fundAccountDao.queryForId(expenseCharge.getUserId() + "-9");
        userCharge.setFundAccount(fundAccount);
        userCharge.setMoney(expenseCharge.getMoney());
        userCharge.setDate(expenseCharge.getSettleDate());
        fillUserCharge(userCharge, expenseCharge, version + 1, date, 0);
        result += userChargeDao.create(userCharge);

        userCharge = new UserCharge(id + "_23");
        userCharge.setBillId("23");
        fundAccount = expenseCharge.getSettleFund();
        userCharge.setFundAccount(fundAccount);
        userCharge.setMoney(expenseCharge.getMoney());
        userCharge.setDate(expenseCharge.getSettleDate());
        fillUserCharge(userCharge, expenseCharge, version + 1, date, 0);
        result += userChargeDao.create(userCharge);

        return result;
    }

    /**
     * Fills the fields shared by pay, settlement and adjustment rows. These are the update and
     * client-add times and the detail time from one date, the user, the given version and operator
     * type, the book id userId + "_expense", type 8 and the charge id as type id. The type and
     * type id are what the ichargetype 8 and cid filters elsewhere match on. Callers set the bill
     * id, fund, money and date themselves.
     */
    private void fillUserCharge(UserCharge userCharge, ExpenseCharge expenseCharge, long version, Date date, int operateType) {

        userCharge.setUpdateTime(date);
        userCharge.setClientAddDate(date);
        userCharge.setUserId(expenseCharge.getUserId());
        userCharge.setVersion(version);
        userCharge.setBooksId(expenseCharge.getUserId() + "_expense");
        userCharge.setOperationType(operateType);
        userCharge.setType(8);
        userCharge.setTypeId(expenseCharge.getId());
        userCharge.setDetailTime(DateUtils.getTimeFormat().format(date));
    }


}
