/*
 * Stores and reads budgets through ORMLite DAOs taken from the DBHelper singleton. The four Single
 * write methods first ask the RecordDao given to the constructor for the user's last version;
 * then, in a map step, they take the DBHelper write lock, stamp the budget, write it and release
 * the lock in a finally block. Removal is a soft delete that sets operation type 2, and the Single
 * queries built with a QueryBuilder leave those rows out with ne on operatortype. For sync,
 * loadRawBudgets hands out raw rows newer than a version, and restoreRawBudgets writes incoming
 * raw rows back in one transaction before BudgetSync merges them.
 */
package com.lormevio.accounting.repository.impl;

import android.content.Context;
import android.support.annotation.NonNull;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.service.BudgetDao;
import com.lormevio.accounting.service.RecordDao;
import com.lormevio.accounting.sync.BudgetSync;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.Optional;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public class BudgetStore implements BudgetDao {

    private Logger2 logger = new Logger2();

    /**
     * Supplies the user's last version; insertBudget, updateBudgetForDate, deleteBudget and
     * updateBudget each store that value plus one on the budget they write.
     */
    private RecordDao userVersionSource;

    public BudgetStore(RecordDao userVersionSource) {
        this.userVersionSource = userVersionSource;
    }

    /**
     * Resolves to the number of rows createOrUpdate changed. A SQLException is only logged, so the
     * Single still succeeds with 0. The add and update times are set to the same instant, and the
     * operation type is left as the caller set it, whereas updateBudgetForDate resets it to 0.
     */
    @Override
    public Single<Integer> insertBudget(Context context, @NonNull final Budget budget) {
        // The application context is captured so the deferred work does not keep the caller's
        // context alive.
        final Context appContext = context.getApplicationContext();
        return userVersionSource
                .getLastVersion(appContext, budget.getUserId())
                .map(new Function<Long, Integer>() {
                    // apply runs once getLastVersion emits, on the thread it emits on, so the lock
                    // is taken there and not at call time.
                    @Override
                    public Integer apply(Long nwVersion) {
                        DBHelper dbHelper = DBHelper.getInstance(appContext);
                        // The DBHelper write lock serializes this write with the other methods
                        // here that take it; the unlock sits in finally, so a failed write still
                        // releases the lock.
                        dbHelper.getWriteLock().lock();
                        int affectRows = 0;
                        try {
                            Date now = Calendar.getInstance().getTime();
                            budget.setUpdateTime(now);
                            budget.setAddTime(now);
                            budget.setVersion(nwVersion + 1);
                            // createOrUpdate inserts when no row has this budget's id and updates
                            // otherwise, so inserting a budget with an id that is already stored
                            // overwrites that row.
                            Dao.CreateOrUpdateStatus status = dbHelper.getBudgetDao().createOrUpdate(budget);
                            affectRows = status.getNumLinesChanged();
                        } catch (SQLException e) {
                            logger.d("addOrModifyChargeRecord failed", e);
                        } finally {
                            dbHelper.getWriteLock().unlock();
                        }
                        return affectRows;
                    }
                });

    }

    @Override
    public Single<Optional<Budget>> queryBudgetById(Context context, @NonNull final String budgetId) {
        final Context appContext = context.getApplicationContext();
        return Single
                .create(new SingleOnSubscribe<Optional<Budget>>() {
                    @Override
                    public void subscribe(SingleEmitter<Optional<Budget>> e) {
                        try {
                            QueryBuilder<Budget, String> builder = DBHelper.getInstance(appContext).getBudgetDao().queryBuilder();
                            builder.where()
                                    .eq("ibid", budgetId)
                                    .and()
                                    .ne("operatortype", 2);
                            e.onSuccess(Optional.ofNullable(builder.queryForFirst()));
                        } catch (SQLException e1) {
                            logger.d("getBudgetById failed->", e1);
                            e.onError(e1);
                        }
                    }
                });
    }

    @Override
    public Single<Integer> updateBudgetForDate(Context context, final Budget budget, @NonNull final Date selectedDate, final boolean checkExists) {
        final Context appContext = context.getApplicationContext();
        return userVersionSource.getLastVersion(appContext, budget.getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long nwVersion) {
                        DBHelper dbHelper = DBHelper.getInstance(appContext);
                        dbHelper.getWriteLock().lock();
                        int affectRows = 0;
                        try {
                            Date startDate, endDate;

                            // The calendar keeps selectedDate's time of day, so both bounds carry
                            // it; only the day fields are moved.
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(selectedDate);
                            endDate = calendar.getTime();
                            // Type 0 spans seven days ending on selectedDate: day 20 gives a start
                            // on day 14 and an end on day 20. Day 3 reaches back into the previous
                            // month.
                            if (budget.getType() == 0) {// 按周
                                calendar.add(Calendar.DATE, -6);
                                startDate = calendar.getTime();
                            } else if (budget.getType() == 1) {
                                if (budget.getIsLastDay() == 1) {
                                    calendar.set(Calendar.DATE, 1);
                                } else {
                                    calendar.add(Calendar.MONTH, -1);
                                    calendar.add(Calendar.DATE, 1);
                                }
                                startDate = calendar.getTime();
                            } else {// 按年
                                calendar.add(Calendar.YEAR, -1);
                                calendar.add(Calendar.DAY_OF_YEAR, 1);
                                startDate = calendar.getTime();
                            }

                            // When checkExists is set, a row equal on type, both bounds, user,
                            // books id and operatortype 2 ends the method with 0 before the budget
                            // is touched. That early return still passes through finally, which
                            // releases the lock.
                            if (checkExists) {// 是否需要检查重复

                                QueryBuilder<Budget, String> queryBuilder = dbHelper.getBudgetDao().queryBuilder();
                                // and(6) joins the six preceding clauses with AND, so adding or
                                // removing a clause needs this count changed with it.
                                queryBuilder.where()
                                        .eq("itype", budget.getType())
                                        .eq("csdate", startDate)
                                        .eq("cedate", endDate)
                                        .eq("cuserid", budget.getUserId())
                                        .eq("cbooksid", budget.getBooksType().getBooksId())
                                        .eq("operatortype", 2)
                                        .and(6);

                                Budget tmp = queryBuilder.queryForFirst();
                                // 找到该月，无须添加固定预算
                                if (tmp != null) {
                                    return 0;
                                }

                            }
                            Date now = new Date();

                            // The budget is written as a fresh add with hasRemind 0, operation
                            // type 0 and both times set to now. Its own id is kept, and
                            // createOrUpdate matches on it.
                            budget.setStartdate(startDate);
                            budget.setEndDate(endDate);
                            budget.setHasRemind(0);
                            budget.setOperationType(0);
                            budget.setUpdateTime(now);
                            budget.setAddTime(now);
                            // The stored version is one higher than the value returned by
                            // getLastVersion for this user. The same rule holds in every write
                            // method here.
                            budget.setVersion(nwVersion + 1);

                            // Because createOrUpdate matches on id, a budget that already has a
                            // stored id replaces that row with the new period instead of adding
                            // one.
                            Dao.CreateOrUpdateStatus status = dbHelper.getBudgetDao().createOrUpdate(budget);
                            affectRows = status.getNumLinesChanged();
                        } catch (SQLException e) {
                            logger.d("addFixedDateBudget failed ->", e);
                        } finally {
                            dbHelper.getWriteLock().unlock();
                        }
                        return affectRows;
                    }
                });


    }

    @Override
    public Single<Integer> deleteBudget(Context context, final Budget budget) {
        final Context appContext = context.getApplicationContext();
        return userVersionSource.getLastVersion(appContext, budget.getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long version) {
                        DBHelper dbHelper = DBHelper.getInstance(appContext);
                        dbHelper.getWriteLock().lock();
                        try {
                            Dao<Budget, String> dao = dbHelper.getBudgetDao();
                            budget.setOperationType(2);
                            budget.setVersion(version + 1);
                            budget.setUpdateTime(new Date());
                            // update matches by id, so a budget that was never stored changes no
                            // row and resolves to 0.
                            return dao.update(budget);
                        } catch (SQLException e) {
                            logger.d("delete budget failed->" + budget, e);
                            throw new RuntimeException(e);
                        } finally {
                            dbHelper.getWriteLock().unlock();
                        }
                    }
                });
    }

    @Override
    public List<Budget.Raw> loadRawBudgets(Context context, String userId, long version) throws SQLException {
        Dao<Budget.Raw, ?> rawDao = DBHelper.getInstance(context).getRawDao(Budget.Raw.class);
        QueryBuilder<Budget.Raw, ?> query = rawDao.queryBuilder();
        query.where()
                .eq("cuserid", userId)
                .and()
                .gt("iversion", version);
        return query.query();
    }

    @Override
    public boolean restoreRawBudgets(final Context context, Iterator<Budget.Raw> iterator, final long oldVersion, final long newVersion, final User user) {
        final Iterator<Budget.Raw> rawIterator = iterator;
        final Context appContext = context.getApplicationContext();
        final DBHelper dbHelper = DBHelper.getInstance(appContext);
        dbHelper.getWriteLock().lock();
        try {
            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    JZDao<Budget.Raw, ?> rawDao = dbHelper.getRawDao(Budget.Raw.class);
                    UpdateBuilder update = rawDao.updateBuilder();
                    // This user's local rows changed after oldVersion are moved to newVersion + 1.
                    // This runs before the incoming rows are written, so those rows keep their own
                    // version.
                    update.updateColumnValue("iversion", newVersion + 1);
                    // gt(oldVersion) picks this user's rows with a version above oldVersion: with
                    // oldVersion 5 and newVersion 9, local rows at version 6 and up all become 10.
                    update.where().eq("cuserid", user.getUserId()).and().gt("iversion", oldVersion);
                    update.update();


                    // The query is built once with a placeholder for ibid and re-bound for each
                    // incoming row; it reads only the ibid and cwritedate columns.
                    JZFastQuery<Budget.Raw, ?> fastQuery = rawDao.fastQuery()
                            .selectColumns("ibid")
                            .selectColumns("cwritedate")
                            .where().eq("ibid", JZWhere.ARG)
                            .build();

                    while (rawIterator.hasNext()) {
                        Budget.Raw rawBudget = rawIterator.next();
                        Budget.Raw rawBudgetInDB = fastQuery
                                .bindArgs(rawBudget.budgetId)
                                .queryForFirst();

                        // A row missing locally is created. A stored row is replaced only when its
                        // updateTime is earlier than the incoming one, so a local row that is
                        // equal or newer stays as it is.
                        if (rawBudgetInDB == null) {
                            rawDao.create(rawBudget);
                        } else if (rawBudgetInDB.updateTime.compareTo(rawBudget.updateTime) < 0) {
                            rawDao.update(rawBudget);
                        }
                    }
                    // This runs inside the transaction, so if mergeBudgets throws, the version
                    // bump and the row writes above are rolled back with it.
                    new BudgetSync().mergeBudgets(appContext, user);

                    return true;
                }
            });
        } catch (SQLException e) {
            logger.d("mergeBudgets failed", e);
        } finally {
            dbHelper.getWriteLock().unlock();
        }
        // Reached only after a SQLException has been caught and logged; a successful run returns
        // from inside the try.
        return false;
    }

    @Override
    public int deleteAllBudgets(Context context, String userId) throws SQLException {
        Dao<Budget, String> budgetDao = DBHelper.getInstance(context).getBudgetDao();
        DeleteBuilder<Budget, String> deleteBuilder = budgetDao.deleteBuilder();
        deleteBuilder.where().eq("cuserid", userId);
        return deleteBuilder.delete();
    }

    @Override
    public Single<List<Budget>> queryBudgetsByType(Context context, @NonNull final String userId, final BooksType booksType) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<Budget>>() {
            @Override
            public void subscribe(SingleEmitter<List<Budget>> e) {
                String sql = appContext.getString(R.string.getUserLatestBudgets);
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {

                    // One DataType per result column, by position. queryRaw converts each column
                    // to that type, which the casts below rely on; columns 0 and 1 come back as
                    // text and are parsed as dates.
                    DataType[] dataTypes = new DataType[]{DataType.STRING,
                            DataType.STRING,
                            DataType.DOUBLE,
                            DataType.INTEGER,
                            DataType.DOUBLE,
                            DataType.INTEGER,
                            DataType.STRING,
                            DataType.STRING,
                            DataType.STRING,
                            DataType.INTEGER,
                            DataType.INTEGER
                    };
                    // The current time goes to the SQL as text in this layout, with milliseconds,
                    // so any comparison in the statement is made against that string.
                    SimpleDateFormat nowDateForamt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);

                    GenericRawResults<Object[]> rawResults = dbHelper.getBudgetDao().queryRaw(sql,
                            dataTypes,
                            userId, booksType.getBooksId(),
                            nowDateForamt.format(new Date()), userId, booksType.getBooksId());

                    List<Object[]> results = rawResults.getResults();
                    List<Budget> budgets = new ArrayList<>(results.size());
                    // Start and end are parsed as dates only. A value in another layout makes
                    // parse throw ParseException, and a column of another type throws
                    // ClassCastException; the broad catch sends either one to onError.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    for (Object[] result : results) {
                        Budget budget = new Budget();
                        budget.setStartdate(dateFormat.parse((String) result[0]));
                        budget.setEndDate(dateFormat.parse((String) result[1]));
                        budget.setBudgetMoney((Double) result[2]);
                        budget.setState((Integer) result[3]);
                        budget.setRemindMoney((Double) result[4]);
                        budget.setType((Integer) result[5]);
                        budget.setBillType((String) result[6]);
                        budget.setUserId((String) result[7]);
                        // Column 8 is skipped and the books type comes from the argument, not the
                        // row. No id or version is set on these budgets.
                        budget.setBooksType(booksType);
                        budget.setIsLastDay((Integer) result[9]);
                        budget.setOperationType((Integer) result[10]);
                        budgets.add(budget);
                    }
                    e.onSuccess(budgets);
                } catch (Exception e1) {
                    e.onError(e1);
                }
            }
        });
    }

    @Override
    public Single<List<Budget>> queryBudgetsByDateAndPeriod(Context context, final String userId, final String booksId, final Date date, final int period) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<Budget>>() {
            @Override
            public void subscribe(SingleEmitter<List<Budget>> e) {
                try {
                    QueryBuilder<Budget, String> builder = DBHelper.getInstance(appContext).getBudgetDao().queryBuilder();
                    builder.where()
                            .eq("cuserid", userId)
                            .eq("cbooksid", booksId)
                            .eq("itype", period)
                            .le("csdate", date)
                            .ge("cedate", date)
                            .ne("operatortype", 2)
                            .and(6);
                    e.onSuccess(builder.query());
                } catch (SQLException e1) {
                    logger.d("getBudgetBetweenDate failed->", e1);
                    e.onError(e1);
                }
            }
        });
    }

    @Override
    public Single<List<Budget>> queryBudgetsByTypeAndDate(Context context, final String userId, final BooksType booksType, final Date date) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<Budget>>() {
            @Override
            public void subscribe(SingleEmitter<List<Budget>> e) {
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    DateUtils.truncateToDay(calendar);
                    Date time = calendar.getTime();
                    QueryBuilder<Budget, String> builder = DBHelper.getInstance(appContext).getBudgetDao().queryBuilder();
                    builder.where()
                            .eq("cuserid", userId)
                            .eq("cbooksid", booksType.getBooksId())
                            .le("csdate", time)
                            .ge("cedate", time)
                            .ne("operatortype", 2)
                            .and(5);
                    // Sorted by itype ascending, then by imoney descending within each type.
                    builder.orderBy("itype", true)
                            .orderBy("imoney", false);
                    e.onSuccess(builder.query());
                } catch (SQLException e1) {
                    logger.d("getBudgetWithDate failed->", e1);
                    e.onError(e1);
                }
            }
        });
    }

    @Override
    public Single<Integer> updateBudget(Context context, final Budget budget) {
        final Context appContext = context.getApplicationContext();
        return userVersionSource.getLastVersion(appContext, budget.getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long version) throws Exception {
                        DBHelper dbHelper = DBHelper.getInstance(appContext);
                        dbHelper.getWriteLock().lock();
                        try {
                            budget.setVersion(version + 1);
                            // An edit is stored with operation type 1 and a higher version, so
                            // sync sends it as a change.
                            budget.setOperationType(1);
                            budget.setUpdateTime(new Date());
                            return dbHelper.getBudgetDao().update(budget);
                        } catch (SQLException e) {
                            logger.d("update budget failed ->", e);
                            throw new RuntimeException(e);
                        } finally {
                            dbHelper.getWriteLock().unlock();
                        }
                    }
                });

    }

    @Override
    public Single<List<Budget>> queryBudgetsForPeriod(Context context, final String userId, final String booksId, final Date date, final int periodType) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<Budget>>() {
            @Override
            public void subscribe(SingleEmitter<List<Budget>> emitter) {
                try {
                    QueryBuilder<Budget, String> builder = DBHelper.getInstance(appContext).getBudgetDao().queryBuilder();
                    Calendar calendar = Calendar.getInstance();
                    DateUtils.truncateToDay(calendar);
                    calendar.setTime(date);
                    builder.where()
                            .eq("cuserid", userId)
                            .eq("cbooksid", booksId)
                            .eq("itype", periodType)
                            .eq("cbilltype", "all")
                            .le("csdate", calendar.getTime())
                            .ne("operatortype", 2)
                            .and(6);
                    builder.orderBy("cedate", false);
                    builder.offset(1L);
                    builder.limit(30L);
                    emitter.onSuccess(builder.query());
                } catch (SQLException e) {
                    logger.d("getLatestTotalBudget failed ->", e);
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Override
    public Single<List<Budget>> queryBudgetsDetailed(Context context, final String userId, final String booksId, final int periodType, final Date date, final String billType) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<Budget>>() {
            @Override
            public void subscribe(SingleEmitter<List<Budget>> e) {
                try {
                    QueryBuilder<Budget, String> builder = DBHelper.getInstance(appContext).getBudgetDao().queryBuilder();
                    Calendar calendar = Calendar.getInstance();
                    DateUtils.truncateToDay(calendar);
                    calendar.setTime(date);
                    builder.where()
                            .eq("cuserid", userId)
                            .eq("cbooksid", booksId)
                            .eq("itype", periodType)
                            .eq("cbilltype", billType)
                            .le("csdate", calendar.getTime())
                            .ne("operatortype", 2)
                            .and(6);
                    builder.orderBy("cedate", false);
                    builder.offset(1L);
                    builder.limit(30L);
                    e.onSuccess(builder.query());
                } catch (SQLException e1) {
                    logger.d("getLatestTotalBudget failed ->", e1);
                    throw new RuntimeException(e1);
                }
            }
        });
    }

    @Override
    public Single<List<Budget>> queryBudgetsByDate(Context context, final String userId, final String booksId, final Date date) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<Budget>>() {
            @Override
            public void subscribe(SingleEmitter<List<Budget>> e) {
                try {
                    Calendar calendar = Calendar.getInstance();
                    DateUtils.truncateToDay(calendar);
                    calendar.setTime(date);
                    Date time = calendar.getTime();
                    QueryBuilder<Budget, String> builder = DBHelper.getInstance(appContext).getBudgetDao().queryBuilder();
                    builder.where()
                            .eq("cuserid", userId)
                            .eq("cbooksid", booksId)
                            .le("csdate", time)
                            .ge("cedate", time)
                            .eq("cbilltype", "all")
                            .ne("operatortype", 2)
                            .and(6);
                    builder.orderBy("itype", true);
                    e.onSuccess(builder.query());
                } catch (SQLException e1) {
                    logger.d("getTotalBudgetWithDate failed->", e1);
                    e.onError(e1);
                }
            }
        });
    }
}
