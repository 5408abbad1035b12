/*
 * Stores expense projects in the local ORMLite database and wraps most reads and writes in RxJava
 * Singles. Each Rx write first gets the user's latest sync version from recordDao and then stamps
 * the touched rows with version + 1, the current write date and an operator type. The code uses 0
 * for new rows, 1 for edited rows and 2 on every delete path, so deletes are soft and the filtered
 * reads skip rows whose operatortype is 2. Writes that take the helper's shared write lock hold it
 * until they finish, and the two multi-table deletes also run inside one transaction. The Raw
 * methods serve sync: one loads rows newer than a version and the other merges incoming rows by
 * write date.
 */
package com.lormevio.accounting.repository.impl;

import android.content.Context;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.expense.EProjectItemData;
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
import com.lormevio.accounting.service.ExpenseProjectDao;
import com.lormevio.accounting.service.RecordDao;
import com.lormevio.accounting.util.Optional;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public class ExpenseProjectStore implements ExpenseProjectDao {
    /**
     * Source of the user's latest version number; each Rx write maps over it, so every row it
     * touches gets that value plus one.
     */
    private RecordDao recordDao;

    public ExpenseProjectStore(RecordDao recordDao) {
        this.recordDao = recordDao;
    }

    /**
     * Emits -1 without writing when the same user already has a live project of that name
     * (operatortype not 2, iend not 1); otherwise it emits the row count from ORMLite create,
     * which is 1 for one inserted row.
     */
    @Override
    public Single<Integer> insertExpenseProject(Context applicationContext, final ExpenseProject expenseProject) {
        // Uses the application context, so the deferred work does not keep a shorter-lived context
        // alive.
        final Context appContext = applicationContext.getApplicationContext();

        return recordDao.getLastVersion(appContext, expenseProject.getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long version) throws Exception {
                        DBHelper helper = DBHelper.getInstance(appContext);
                        QueryBuilder<ExpenseProject, String> queryBuilder = helper.getExpenseProjectDao().queryBuilder();
                        // and(4) combines the four clauses above into one AND, so the count has to
                        // change whenever a clause is added or removed.
                        queryBuilder.where().eq("projectname", expenseProject.getpName())
                                .eq("cuserid", expenseProject.getUserId())
                                .notIn("operatortype", 2)
                                .ne("iend", 1)
                                .and(4);
                        ExpenseProject dbItem = queryBuilder.queryForFirst();

                        // 存在相同的项目名称
                        if (dbItem != null) {
                            return -1;
                        }

                        // Only the write itself holds the shared lock, and finally releases it
                        // even when create throws.
                        helper.getWriteLock().lock();
                        try {
                            Date date = new Date();
                            expenseProject.setWriteDate(date);

                            // 新条目则flag为0
                            expenseProject.setOpetatorType(0);
                            // Example: if the latest version is 41, the new project is saved with
                            // version 42, which is above the version a later
                            // loadRawExpenseProjects call would be given.
                            expenseProject.setVersion(version + 1);

                            return helper.getExpenseProjectDao().create(expenseProject);

                        } finally {
                            helper.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Emits -1 when another live project of the user has the same name, -2 when the new project
     * date falls after its earliest live charge, and otherwise the number of rows updated.
     */
    @Override
    public Single<Integer> updateExpenseProject(Context applicationContext, final ExpenseProject expenseProject) {
        final Context appContext = applicationContext.getApplicationContext();

        return recordDao.getLastVersion(appContext, expenseProject.getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long version) throws Exception {
                        DBHelper helper = DBHelper.getInstance(appContext);

                        QueryBuilder<ExpenseProject, String> projectQueryBuilder = helper.getExpenseProjectDao().queryBuilder();
                        // ne on epid leaves the project's own row out of the check, so keeping the
                        // same name while editing does not count as a clash.
                        projectQueryBuilder.where().eq("projectname", expenseProject.getpName())
                                .ne("operatortype", 2)
                                .ne("iend", 1)
                                .ne("epid", expenseProject.getPid())
                                .eq("cuserid", expenseProject.getUserId())
                                .and(5);
                        ExpenseProject dbItem = projectQueryBuilder.queryForFirst();

                        // 存在相同的项目名称
                        if (dbItem != null) {
                            return -1;
                        }

                        // 首先找到其中报销时间最早的记录
                        QueryBuilder<ExpenseCharge, String> queryBuilder = helper.getExpenseChargeDao().queryBuilder();
                        // The ascending order plus queryForFirst fetches only the earliest paydate
                        // among the project's live charges; only that column is selected.
                        queryBuilder.selectColumns("paydate")
                                .orderBy("paydate", true)
                                .distinct()
                                .where()
                                .eq("projectid", expenseProject)
                                .ne("operatortype", 2)
                                .and(2);

                        ExpenseCharge expenseCharge = queryBuilder.queryForFirst();

                        // 项目日期晚于最早的报销时间
                        if (expenseCharge != null && expenseProject.getpDate().after(expenseCharge.getPayDate())) {
                            // Example: if the earliest charge was paid on the 5th and the project
                            // date moves to the 10th, the result is -2. A project date on the 5th
                            // itself passes, because after is strict. A project with no live
                            // charges skips this check.
                            return -2;
                        }

                        helper.getWriteLock().lock();
                        try {
                            Date date = new Date();
                            expenseProject.setWriteDate(date);

                            // 修改条目则flag为1
                            expenseProject.setOpetatorType(1);
                            // Operator type 1 marks an edit, so sync treats this as a change to an
                            // existing row and not as a new one.
                            expenseProject.setVersion(version + 1);

                            return helper.getExpenseProjectDao().update(expenseProject);

                        } finally {
                            helper.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Lists the user's live projects with iend not 1, newest epdate first, and emits an empty list
     * when none match.
     */
    @Override
    public Single<List<ExpenseProject>> queryExpenseProjects(Context applicationContext, final String userId) {
        final Context appContext = applicationContext.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<ExpenseProject>>() {
            @Override
            public void subscribe(SingleEmitter<List<ExpenseProject>> emitter) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                QueryBuilder<ExpenseProject, String> projectQueryBuilder = helper.getExpenseProjectDao().queryBuilder();
                projectQueryBuilder.orderBy("epdate", false).where().eq("cuserid", userId)
                        .ne("operatortype", 2)
                        .ne("iend", 1)
                        .and(3);
                emitter.onSuccess(projectQueryBuilder.query());
            }
        });
    }

    @Override
    public Single<Optional<ExpenseProject>> queryExpenseProjectById(Context applicationContext, final String pId) {
        final Context appContext = applicationContext.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<ExpenseProject>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<ExpenseProject>> emitter) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                // Looks the project up by primary key without filtering on operator type, so a
                // soft-deleted project is still returned; a missing id becomes an empty Optional.
                emitter.onSuccess(Optional.ofNullable(helper.getExpenseProjectDao().queryForId(pId)));
            }
        });
    }

    /**
     * Builds one list view of projects: isEnd true keeps projects whose items are all finished,
     * and false keeps projects with some items still open. A summary row goes in front of the
     * list.
     */
    @Override
    public Single<List<ExpenseItem>> queryExpenseProjectItems(Context applicationContext, final String userId, final boolean isEnd) {
        final Context appContext = applicationContext.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<ExpenseItem>>() {
            @Override
            public void subscribe(SingleEmitter<List<ExpenseItem>> emitter) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                Dao<ExpenseProject, String> dao = helper.getExpenseProjectDao();
                List<ExpenseItem> data = new ArrayList<>();
                // The SQL text comes from a string resource. Its _END_ placeholder becomes 1 or 0,
                // and it binds userId to two parameters.
                String sql = appContext.getString(R.string.getUserExpenseProjectData);
                if (isEnd) {
                    sql = sql.replace("_END_", "1");
                } else {
                    sql = sql.replace("_END_", "0");
                }

                // The DataType array sets how each of the seven result columns is converted, so it
                // must stay in the same order as the casts passed to the EProjectItemData
                // constructor.
                GenericRawResults<Object[]> results = dao.queryRaw(sql, new DataType[]{DataType.STRING, DataType.STRING, DataType.DOUBLE, DataType.INTEGER, DataType.INTEGER, DataType.DOUBLE, DataType.STRING}, userId
                        , userId);
                for (Object[] objects : results.getResults()) {
                    EProjectItemData ed = new EProjectItemData((String) objects[0], (String) objects[1], (Double) objects[2], (Integer) objects[3], (Integer) objects[4],
                            (Double) objects[5], (String) objects[6], isEnd);
                    // && binds tighter than ||. A row is kept when isEnd holds and every item is
                    // finished, or when isEnd is false and some items remain. Example: total 3 and
                    // finished 3 shows only with isEnd; total 3 and finished 2 shows only without
                    // it.
                    if (isEnd && ed.totalCount == ed.finishedCount || !isEnd && ed.totalCount > ed.finishedCount) {
                        data.add(ed);
                    }
                }

                // The summary is added only when something matched, so an empty result stays an
                // empty list.
                if (data.size() > 0) {
                    // c sums the total money and d the finished money of the kept projects.
                    // Example: projects of 100/40 and 50/50 give c 150 and d 90.
                    double c = 0, d = 0;
                    for (ExpenseItem item : data) {
                        EProjectItemData ed = (EProjectItemData) item;
                        c += ed.totalMoney;
                        d += ed.finishedMoney;
                    }
                    // The summary is inserted at index 0, so callers find the totals first and the
                    // projects after it.
                    data.add(0, new ExpenseFlowSummary(c, d, "项目", isEnd));
                }
                emitter.onSuccess(data);
            }
        });
    }

    /**
     * Soft-deletes a project and cascades in one transaction. It marks each live charge under the
     * project, the reminder attached to each charge, the flow records keyed by each charge's id
     * and the flow records keyed by the project id, all with the same date and version. It emits
     * the sum of rows changed across all of these tables.
     */
    @Override
    public Single<Integer> deleteExpenseProject(Context applicationContext, final ExpenseProject expenseProject) {
        final Context appContext = applicationContext.getApplicationContext();
        return recordDao.getLastVersion(appContext, expenseProject.getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long version) throws Exception {
                        DBHelper helper = DBHelper.getInstance(appContext);
                        // The lock covers the whole transaction. An exception at any step rolls
                        // back every earlier step, and finally still releases the lock.
                        helper.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Dao<ExpenseCharge, String> expenseChargeDao = helper.getExpenseChargeDao();
                                    Dao<ExpenseProject, String> expenseProjectDao = helper.getExpenseProjectDao();
                                    Dao<Remind, String> remindDao = helper.getRemindDao();
                                    Dao<UserCharge, String> userChargeDao = helper.getUserChargeDao();

                                    // Counts rows touched in every table, so the result is larger
                                    // than the number of charges whenever reminders or flow
                                    // records are also marked.
                                    int count = 0;
                                    Date date = new Date();
                                    UpdateBuilder<UserCharge, String> updateBuilder =
                                            userChargeDao.updateBuilder();
                                    updateBuilder.updateColumnValue("operatortype", 2)
                                            .updateColumnValue("cwritedate", date)
                                            .updateColumnValue("iversion", version + 1)
                                            .where()
                                            .eq("cid", expenseProject.getPid())
                                            .ne("operatortype", 2)
                                            .and(2);

                                    QueryBuilder<ExpenseCharge, String> queryBuilder = expenseChargeDao.queryBuilder();
                                    queryBuilder.where()
                                            .eq("projectid", expenseProject)
                                            .ne("operatortype", 2)
                                            .and(2);
                                    // Charges are updated one by one, because each one's reminder
                                    // can only be reached through the loaded entity.
                                    Iterator<ExpenseCharge> iterator = queryBuilder.query().iterator();
                                    while (iterator.hasNext()) {
                                        ExpenseCharge expenseCharge = iterator.next();

                                        expenseCharge.setOperatorType(2);
                                        expenseCharge.setVersion(version + 1);
                                        expenseCharge.setWriteDate(date);

                                        count += expenseChargeDao.update(expenseCharge);
                                        // A charge with no reminder skips this step.
                                        Remind remind = expenseCharge.getRemind();
                                        if (remind != null) {
                                            remind.setUpdateTime(date);
                                            remind.setOperationType(2);
                                            remind.setVersion(version + 1);
                                            count += remindDao.update(remind);
                                        }

                                        // 更新当中费用信息
                                        updateBuilder.updateColumnValue("operatortype", 2)
                                        .updateColumnValue("cwritedate", date)
                                        .updateColumnValue("iversion", version + 1)
                                        .where()
                                        .eq("cid", expenseCharge.getId())
                                        .ne("operatortype", 2)
                                        .and(2);
                                        // Marks the live flow records whose cid is this charge's
                                        // id.
                                        count += updateBuilder.update();
                                    }

                                    // 更新流水信息
                                    updateBuilder.updateColumnValue("operatortype", 2)
                                            .updateColumnValue("cwritedate", date)
                                            .updateColumnValue("iversion", version + 1)
                                            .where()
                                            .eq("cid", expenseProject.getPid())
                                            .ne("operatortype", 2)
                                            .and(2);
                                    // After the loop, marks the flow records whose cid is the
                                    // project's own id.
                                    count += updateBuilder.update();


                                    // The project row is changed last, after everything that
                                    // belongs to it.
                                    expenseProject.setWriteDate(date);
                                    expenseProject.setOpetatorType(2);
                                    expenseProject.setVersion(version + 1);
                                    count += expenseProjectDao.update(expenseProject);
                                    return count;
                                }
                            });
                        } finally {
                            helper.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Soft-deletes the project only when it has no live charges left. Emits true when the update
     * changed a row, and false when charges remain or no row was updated.
     */
    @Override
    public Single<Boolean> deleteExpenseProjectIfEmpty(Context applicationContext, final ExpenseProject expenseProject) {
        final Context appContext = applicationContext.getApplicationContext();
        return recordDao.getLastVersion(appContext, expenseProject.getUserId())
                .map(new Function<Long, Boolean>() {
                    @Override
                    public Boolean apply(Long t) throws Exception {
                        DBHelper helper = DBHelper.getInstance(appContext);
                        QueryBuilder<ExpenseCharge, String> queryBuilder = helper.getExpenseChargeDao().queryBuilder();
                        queryBuilder.where().eq("projectid", expenseProject.getPid())
                                .ne("operatortype", 2)
                                .and(2);
                        // countOf runs a COUNT query, so a single remaining live charge is enough
                        // to leave the project in place.
                        if (queryBuilder.countOf() == 0) {
                            Dao<ExpenseProject, String> expenseProjectDao = helper.getExpenseProjectDao();
                            Date date = new Date();
                            expenseProject.setVersion(t + 1);
                            expenseProject.setOpetatorType(2);
                            expenseProject.setWriteDate(date);
                            int count = expenseProjectDao.update(expenseProject);
                            if (count > 0) {
                                return true;
                            }
                        }

                        return false;
                    }
                });
    }

    /**
     * Turns off the expense feature for a user in one transaction. It soft-deletes the user's live
     * flow records with charge type 8 or 9, all live expense charges and projects, live reminders
     * with itype 7 and live images with imgtype 1. It then hides the user's expense fund account
     * and adds that account to the recycle bin, and emits the total number of rows changed.
     */
    @Override
    public Single<Integer> closeExpenseFeature(Context applicationContext, String userId) {
        final Context appContext = applicationContext.getApplicationContext();
        return recordDao.getLastVersion(appContext, userId)
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long version) throws Exception {
                        DBHelper helper = DBHelper.getInstance(appContext);
                        helper.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Dao<UserCharge, String> userChargeDao = helper.getUserChargeDao();
                                    Dao<ExpenseCharge, String> expenseChargeDao = helper.getExpenseChargeDao();
                                    Dao<FundAccount, String> fundAccountDao = helper.getFundAccountDao();
                                    Date date = new Date();
                                    int count = 0;
                                    // 更新类型为8、9的流水条目
                                    UpdateBuilder<UserCharge, String> updateBuilder = userChargeDao.updateBuilder();
                                    updateBuilder.updateColumnValue("operatortype", 2)
                                            .updateColumnValue("cwritedate", date)
                                            .updateColumnValue("iversion", version + 1)
                                            .where()
                                            .eq("cuserid", userId)
                                            .in("ichargetype", 8, 9)
                                            .ne("operatortype", 2)
                                            .and(3);
                                    // Each step adds its own changed-row count to count, and all
                                    // steps share one date and one version.
                                    count += updateBuilder.update();

                                    // 更新报销条目
                                    UpdateBuilder<ExpenseCharge, String> expenseChargeUpdateBuilder = expenseChargeDao.updateBuilder();
                                    expenseChargeUpdateBuilder.updateColumnValue("operatortype", 2)
                                            .updateColumnValue("cwritedate", date)
                                            .updateColumnValue("iversion", version + 1)
                                            .where()
                                            .ne("operatortype", 2)
                                            .eq("cuserid", userId)
                                            .and(2);

                                    count += expenseChargeUpdateBuilder.update();

                                    // 更新报销项目
                                    UpdateBuilder<ExpenseProject, String> projectUpdateBuilder = helper.getExpenseProjectDao().updateBuilder();
                                    projectUpdateBuilder.updateColumnValue("operatortype", 2)
                                            .updateColumnValue("cwritedate", date)
                                            .updateColumnValue("iversion", version + 1)
                                            .where()
                                            .ne("operatortype", 2)
                                            .eq("cuserid", userId)
                                            .and(2);
                                    count += projectUpdateBuilder.update();

                                    // 更新提醒
                                    UpdateBuilder<Remind, String> remindUpdateBuilder = helper.getRemindDao().updateBuilder();
                                    remindUpdateBuilder.updateColumnValue("cwritedate", date)
                                            .updateColumnValue("iversion", version + 1)
                                            .updateColumnValue("operatortype", 2)
                                            .where()
                                            .ne("operatortype", 2)
                                            .eq("itype", 7)
                                            .eq("cuserid", userId)
                                            .and(3);
                                    count += remindUpdateBuilder.update();

                                    // 更新图片信息
                                    UpdateBuilder<UserImages, String> imageUpdateBuilder = helper.getUserImagesDao().updateBuilder();
                                    imageUpdateBuilder.updateColumnValue("operatortype", 2)
                                            .updateColumnValue("cwritedate", date)
                                            .updateColumnValue("iversion", version + 1)
                                            .where()
                                            .ne("operatortype", 2)
                                            .eq("imgtype", 1)
                                            .eq("cuserid", userId)
                                            .and(3);
                                    count += imageUpdateBuilder.update();


                                    // 隐藏账户
                                    FundAccount expenseAccount = fundAccountDao.queryForId(userId + "-9");
                                    // The account read just above has the id made from the user id
                                    // plus -9, so user u1 gives u1-9.
                                    expenseAccount.setUpdateTime(date);
                                    expenseAccount.setVersion(version + 1);
                                    // Operation type 1 marks the account as edited rather than
                                    // deleted, and isDisplay 0 hides it.
                                    expenseAccount.setOperationType(1);
                                    expenseAccount.setIsDisplay(0);
                                    // After this update the account also goes to the recycle bin,
                                    // and the row count from that call joins the total.
                                    count += fundAccountDao.update(expenseAccount);

                                    // 回收站
                                    count += RecycleBinServiceImpl.saveAccountBin(helper, expenseAccount);

                                    return count;
                                }
                            });
                        } finally {
                            helper.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Hard-deletes every project row of the user, including soft-deleted rows, with no lock and no
     * version stamp, and returns the number of rows removed.
     */
    @Override
    public int deleteAllExpenseProjects(Context applicationContext, String userId) throws SQLException{
        DBHelper helper = DBHelper.getInstance(applicationContext);
        DeleteBuilder<ExpenseProject, String> builder = helper.getExpenseProjectDao().deleteBuilder();
        builder.where().eq("cuserid", userId);
        return builder.delete();
    }

    @Override
    public List<ExpenseProject.Raw> loadRawExpenseProjects(Context applicationContext, String userId, long version) throws SQLException {
        DBHelper helper = DBHelper.getInstance(applicationContext);
        QueryBuilder<ExpenseProject.Raw, String> builder = helper.<ExpenseProject.Raw, String>getRawDao(ExpenseProject.Raw.class).queryBuilder();
        // Returns the user's rows whose version is above the given one, deleted rows included, so
        // a sync sees only what changed since that version.
        builder.where().eq("cuserid", userId).gt("iversion", version).and(2);
        return builder.query();
    }

    @Override
    public boolean restoreRawExpenseProjects(Context applicationContext, Iterator<ExpenseProject.Raw> iterator, long version, long max) {
        DBHelper helper = DBHelper.getInstance(applicationContext);
        helper.getWriteLock().lock();
        try {
            JZDao<ExpenseProject.Raw, String> dao = helper.getRawDao(ExpenseProject.Raw.class);
            UpdateBuilder<ExpenseProject.Raw, String> updateBuilder = dao.updateBuilder();
            updateBuilder.updateColumnValue("iversion", max + 1);
            // This where clause has no user filter, so the version bump applies to every row in
            // the table.
            updateBuilder.where().gt("iversion",version);
            updateBuilder.update();

            // The prepared query selects only epid and cwritedate, which is enough for the
            // existence check and the date comparison; the loop reuses it by binding each id.
            JZFastQuery<ExpenseProject.Raw, String> fastQuery =
                    dao.fastQuery().selectColumns("epid").selectColumns("cwritedate").where().eq("epid", JZWhere.ARG).build();
            ExpenseProject.Raw cloud, local;

            while (iterator.hasNext()) {
                cloud = iterator.next();
                local = fastQuery.bindArgs(cloud.pid).queryForFirst();
                if (local == null) {
                    dao.create(cloud);
                } else if (local.writeDate.compareTo(cloud.writeDate) < 0) {
                    dao.update(cloud);
                }
            }

        } catch (SQLException e) {
            // SQL failures are rethrown unchecked, so the method returns true or throws and never
            // returns false; finally still releases the lock.
            throw new RuntimeException(e);
        } finally {
            helper.getWriteLock().unlock();
        }

        return true;
    }
}
