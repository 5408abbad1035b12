/*
 * Keeps budget records current in two passes that walk users, their books types and each type's
 * budgets. generateRecurringBudgets takes every active budget whose end date has passed, builds
 * one copy per missed weekly, monthly or yearly period up to today, and hands each copy with its
 * period date to the budget DAO, summing the returned row counts. mergeBudgets loads, per books
 * type, the budgets returned for the current time and passes each list to mergeOverlappingBudgets.
 * That method marks older overlapping budgets with operation type 2, then raises an all-bill-type
 * budget to the sum of its same-period category budgets through sumOverlappingBudgets. Both
 * pipelines log failures instead of throwing.
 */
package com.lormevio.accounting.sync;

import android.content.Context;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Logger2;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 预算同步任务
 */
public class BudgetSync {

    /**
     * Carries a freshly copied budget together with the period end date computed for it, from the
     * period generator to the updateBudgetForDate step.
     */
    static class BudgetPeriod {

        public BudgetPeriod(Budget budget, Date date) {
            this.budget = budget;
            this.date = date;
        }

        Budget budget;

        Date date;
    }

    /**
     * 生成周期预算数据，如果当前时间超出截止日期，则程序会检查当前时间至截止日之间是否需要生成预算记录
     *
     * @param context Context, 不能为NULL
     * @param target  指定要生成续用预算的用户，如果为NULL，则对所有用户进行预算检查
     * @return 变更记录的行数
     */
    public static int generateRecurringBudgets(final Context context, final User target) {
        // Holds the result written by onComplete; an AtomicInteger is used because the anonymous
        // subscriber needs a final reference it can still change. If the stream errors, it stays
        // 0.
        final AtomicInteger rowCount = new AtomicInteger(0);

        Flowable<User> userFlowable;
        // A null target expands into every user returned by queryAllUsers; otherwise only that
        // user is checked.
        if (target == null) {
            userFlowable = DaoManager2.getInstance()
                    .getUserDao()
                    .queryAllUsers(context)
                    .toFlowable()
                    .flatMap(new Function<List<User>, Flowable<User>>() {
                        @Override
                        public Flowable<User> apply(List<User> users) throws Exception {
                            return Flowable.fromIterable(users);
                        }
                    });
        } else
            userFlowable = Flowable.just(target);

        // Fans out from users to books types to budgets; flatMap merges the inner streams, so
        // budgets of different users may arrive interleaved.
        userFlowable
                .flatMap(new Function<User, Flowable<List<BooksType>>>() {
                    @Override
                    public Flowable<List<BooksType>> apply(User user) {
                        return DaoManager2.getInstance()
                                .getBooksTypeDao()
                                .queryBooksTypesForUser(context, user.getUserId())
                                .toFlowable();
                    }
                }).flatMap(new Function<List<BooksType>, Flowable<BooksType>>() {
            @Override
            public Flowable<BooksType> apply(List<BooksType> booksTypes) {
                return Flowable.fromIterable(booksTypes);
            }
        }).flatMap(new Function<BooksType, Flowable<List<Budget>>>() {
            @Override
            public Flowable<List<Budget>> apply(BooksType booksType) {
                return DaoManager2.getInstance()
                        .getBudgetDao()
                        .queryBudgetsByType(context, booksType.getUserId(), booksType)
                        .toFlowable();
            }
        }).flatMap(new Function<List<Budget>, Flowable<Budget>>() {
            @Override
            public Flowable<Budget> apply(List<Budget> budgets) {
                return Flowable.fromIterable(budgets);
            }
        }).filter(new Predicate<Budget>() {
            @Override
            public boolean test(Budget budget) throws Exception {
                // Keeps budgets with state 1 and skips those with operation type 2, the mark
                // mergeOverlappingBudgets sets on budgets it merges away.
                return budget.getState() == 1 && budget.getOperationType() != 2;
            }
        }).flatMap(new Function<Budget, Flowable<BudgetPeriod>>() {
            @Override
            public Flowable<BudgetPeriod> apply(final Budget budget) {
                // Each budget gets its own emitter; BUFFER holds every generated period until
                // downstream asks for it, and the subscriber below asks without limit.
                return Flowable.create(new FlowableOnSubscribe<BudgetPeriod>() {
                    @Override
                    public void subscribe(FlowableEmitter<BudgetPeriod> e) throws Exception {
                        int type = budget.getType();
                        // Today and the end date are both cut to midnight so the comparison works
                        // on whole days: a budget ending today produces nothing.
                        Calendar calendar = Calendar.getInstance();
                        DateUtils.clearTime(calendar);
                        Date curtime = calendar.getTime();

                        calendar.setTime(budget.getEndDate());
                        DateUtils.clearTime(calendar);
                        Date periodTime = calendar.getTime();

                        boolean islastday = budget.getIsLastDay() == 1;

                        // Periods are only generated when the end date is strictly before today;
                        // otherwise the stream completes empty.
                        if (periodTime.getTime() < curtime.getTime()) {
                            if (type == 0)//按周
                            {
                                // Steps the end date forward a week at a time and emits each step,
                                // including the first one that reaches or passes today. Example:
                                // end day the 1st, today the 20th of the same month gives periods
                                // ending on the 8th, 15th and 22nd.
                                while (periodTime.getTime() < curtime.getTime()) {
                                    calendar.setTime(periodTime);
                                    calendar.add(Calendar.DATE, 7);
                                    periodTime = calendar.getTime();
                                    // Each emitted period gets a new budget with a random UUID id,
                                    // filled from the source budget's main data.
                                    Budget nbudget = new Budget(UUID.randomUUID().toString());
                                    nbudget.copyMainDataFrom(budget);
                                    e.onNext(new BudgetPeriod(nbudget, periodTime));
                                }
                            } else if (type == 1)//按月
                            {
                                while (periodTime.getTime() < curtime.getTime())//周期截止日早于当前日
                                {
                                    calendar.setTime(periodTime);
                                    calendar.add(Calendar.MONTH, 1);
                                    // With the last-day flag the date is pinned to the month's
                                    // actual last day after each step. Example: Jan 31 plus a
                                    // month is clamped by Calendar to Feb 28; the next step gives
                                    // Mar 31 with the flag, Mar 28 without it.
                                    if (islastday) {
                                        calendar.set(Calendar.DATE,
                                                calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                                    }
                                    periodTime = calendar.getTime();
                                    Budget nbudget = new Budget(UUID.randomUUID().toString());
                                    nbudget.copyMainDataFrom(budget);
                                    e.onNext(new BudgetPeriod(nbudget, periodTime));
                                }
                            } else//按年
                            {
                                while (periodTime.getTime() < curtime.getTime())//周期截止日早于当前日
                                {
                                    calendar.setTime(periodTime);
                                    // February with the last-day flag is handled apart so the date
                                    // follows that year's February end: from Feb 29, adding a year
                                    // gives Feb 28, and in the next leap year the day is reset to
                                    // Feb 29. Other months just add a year.
                                    if (calendar.get(Calendar.MONTH) == 1 && islastday)//二月最后一天（闰年）
                                    {
                                        calendar.add(Calendar.YEAR, 1);
                                        calendar.set(Calendar.MONTH, 1);
                                        calendar.set(Calendar.DATE,
                                                calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                                    } else {
                                        calendar.add(Calendar.YEAR, 1);
                                    }
                                    periodTime = calendar.getTime();
                                    Budget nbudget = new Budget(UUID.randomUUID().toString());
                                    nbudget.copyMainDataFrom(budget);
                                    e.onNext(new BudgetPeriod(nbudget, periodTime));
                                }
                            }
                        }
                        // Completes in every case, so the outer flatMap can finish even for
                        // budgets that needed no new period.
                        e.onComplete();
                    }
                }, BackpressureStrategy.BUFFER);
            }
        }).flatMap(new Function<BudgetPeriod, Flowable<Integer>>() {
            @Override
            public Flowable<Integer> apply(BudgetPeriod budgetPeriod) {
                // Persists one generated period; the emitted integer is the row count added to the
                // subscriber's total.
                return DaoManager2.getInstance()
                        .getBudgetDao()
                        .updateBudgetForDate(context, budgetPeriod.budget, budgetPeriod.date, true)
                        .toFlowable();
            }
        }).subscribe(new Subscriber<Integer>() {
            int total = 0;

            @Override
            public void onSubscribe(Subscription s) {
                // Requests everything at once, so no backpressure limits the pipeline.
                s.request(Long.MAX_VALUE);
            }

            @Override
            public void onNext(Integer integer) {
                total += integer;
            }

            @Override
            public void onError(Throwable throwable) {
                // Errors are only logged; rowCount is not set, so the method returns 0.
                new Logger2().error("检查续用预算出错！", throwable);
            }

            @Override
            public void onComplete() {
                // The running total is published only on completion, after all budgets have been
                // processed.
                rowCount.set(total);
                new Logger2().info("检查续用预算完毕！更新行数：%d", total);
            }
        });
        // Returns the value onComplete has set by the time subscribe returns; if the chain has not
        // completed by then, the caller sees 0.
        return rowCount.get();
    }

    /**
     * 合并重叠预算
     */
    public void mergeBudgets(final Context context, final User target) {
        // One timestamp is taken up front and reused for every books type query, so all lists are
        // selected against the same moment.
        final Date curTime = new Date();

        Flowable<User> userFlowable;
        if (target == null) {
            userFlowable = DaoManager2.getInstance()
                    .getUserDao()
                    .queryAllUsers(context)
                    .toFlowable()
                    .flatMap(new Function<List<User>, Flowable<User>>() {
                        @Override
                        public Flowable<User> apply(List<User> users) throws Exception {
                            return Flowable.fromIterable(users);
                        }
                    });
        } else
            userFlowable = Flowable.fromArray(new User[]{target});

        userFlowable
                .flatMap(new Function<User, Flowable<List<BooksType>>>() {
                    @Override
                    public Flowable<List<BooksType>> apply(User user) {
                        return DaoManager2.getInstance()
                                .getBooksTypeDao()
                                .queryBooksTypesForUser(context, user.getUserId())
                                .toFlowable();
                    }
                }).flatMap(new Function<List<BooksType>, Flowable<BooksType>>() {
            @Override
            public Flowable<BooksType> apply(List<BooksType> booksTypes) {
                return Flowable.fromIterable(booksTypes);
            }
        }).flatMap(new Function<BooksType, Flowable<List<Budget>>>() {
            @Override
            public Flowable<List<Budget>> apply(BooksType booksType) {
                // Only budgets returned for curTime take part in merging.
                return DaoManager2.getInstance()
                        .getBudgetDao()
                        .queryBudgetsByTypeAndDate(context, booksType.getUserId(), booksType, curTime)
                        .toFlowable();
            }
        }).subscribe(new Consumer<List<Budget>>() {

            @Override
            public void accept(List<Budget> budgets) throws Exception {
                // Each list belongs to one books type, so overlaps are only looked for among
                // budgets of the same books type.
                mergeOverlappingBudgets(context, budgets);
            }

        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // A query failure ends the whole stream and is only logged; lists already handled
                // keep their changes.
                new Logger2().error("checkAndMergeBudget failed ->", throwable);
            }
        });
    }

    /**
     * 合并时间重叠的周、月、年预算
     *
     * @param list 预算集合，集合中包括按收支或负债分类的预算、按时间的周、月、年预算
     */
    private void mergeOverlappingBudgets(Context context, List<Budget> list) {
        // An empty list returns before the DAO is opened.
        if (list.size() == 0)
            return;

        try {
            Dao<Budget, String> budgetDao = DBHelper.getInstance(context).getBudgetDao();

            //按收支或负债合并重叠预算
            Set<Budget> merge1 = new HashSet<>();//按时间合
            Set<Budget> merge2 = new HashSet<>();//按收支或负债合
            // Visits every ordered pair of budgets with different ids, so each pair is checked
            // twice with roles swapped; the HashSets drop the repeated additions.
            for (int i = 0; i < list.size(); i++) {
                Budget budget1 = list.get(i);
                String budgetId = budget1.getBudgetId();
                for (int j = 0; j < list.size(); j++) {
                    Budget budget2 = list.get(j);
                    if (budgetId.equals(budget2.getBudgetId()))
                        continue;

                    // All-bill-type budgets are only compared with each other, and category
                    // budgets only with category budgets of the same bill type; mixed pairs are
                    // ignored.
                    if (isAllBillType(budget1) && isAllBillType(budget2)) {
                        if (overlaps(budget1, budget2)) {
                            // The budget with the earlier update time is queued for merging; on
                            // equal times budget2 is queued, and because the pair is seen again
                            // with roles swapped, both end up in the set.
                            if (budget1.getUpdateTime().before(budget2.getUpdateTime()))
                                merge1.add(budget1);
                            else
                                merge1.add(budget2);
                        }
                    } else if (!isAllBillType(budget1) && !isAllBillType(budget2)) {
                        if (overlaps(budget1, budget2) && budget1.getBillType().equals(budget2.getBillType())) {
                            if (budget1.getUpdateTime().before(budget2.getUpdateTime()))
                                merge2.add(budget1);
                            else
                                merge2.add(budget2);
                        }
                    }
                }
            }

            //删除合并重叠的预算
            Date curTime = new Date();
            if (merge1.size() > 0) {
                for (Budget toMerge : merge1) {
                    // Queued budgets are marked with operation type 2 and stamped with one shared
                    // time as version and update time before being written.
                    toMerge.setOperationType(2);
                    toMerge.setVersion(curTime.getTime());
                    toMerge.setUpdateTime(curTime);
                    budgetDao.update(toMerge);
                    // Removing the budget from the list keeps it out of the totals computed by
                    // sumOverlappingBudgets below.
                    list.remove(toMerge);
                    break;
                }
            }

            if (merge2.size() > 0) {
                for (Budget toMerge : merge2) {
                    toMerge.setOperationType(2);
                    toMerge.setVersion(curTime.getTime());
                    toMerge.setUpdateTime(curTime);
                    budgetDao.update(toMerge);
                    list.remove(toMerge);
                    break;
                }
            }
            //如果全部收支预算金额小于其分配的分类预算之和，则需要纠正全部收支预算金额
            Budget weekBudget = null, monthBudget = null, yearBudget = null;
            // Picks the all-bill-type budget for each period type; if the list holds several of
            // one type, the last one wins.
            for (Budget budget : list) {
                if (isAllBillType(budget)) {
                    if (budget.getType() == 0)
                        weekBudget = budget;
                    else if (budget.getType() == 1)
                        monthBudget = budget;
                    else if (budget.getType() == 2)
                        yearBudget = budget;
                }
            }
            // Each found total budget is checked against the category budgets left in the list,
            // using the same curTime as the merge step.
            if (weekBudget != null)
                sumOverlappingBudgets(weekBudget, list, budgetDao, curTime.getTime());
            if (monthBudget != null)
                sumOverlappingBudgets(monthBudget, list, budgetDao, curTime.getTime());
            if (yearBudget != null)
                sumOverlappingBudgets(yearBudget, list, budgetDao, curTime.getTime());

        } catch (SQLException e) {
            // A SQLException stops the remaining merge and sum steps; updates already written
            // stay.
            e.printStackTrace();
        }
    }

    /**
     * 计算分类预算金额之和，大于全部预算金额时，修改全部预算金额
     *
     * @param list 被计算金额之和的预算周期集合，包括全部收支和按收支或负债分类的周、月、年预算
     */
    private void sumOverlappingBudgets(Budget budget, List<Budget> list, Dao<Budget, String> budgetDao, long version) {
        try {
            Date startTime = budget.getStartDate();
            Date endTime = budget.getEndDate();

            int type = budget.getType();
            // moneyAll is the total budget's current amount, compared against the summed
            // categories below.
            double moneyAll = budget.getBudgetMoney();

            double moneySum = 0;
            //计算各出支预算金额之和
            for (Budget nBudget : list) {
                // Only category budgets with the same period type and exactly the same start and
                // end dates count toward the sum.
                if (nBudget.getType() == type && !isAllBillType(nBudget) &&
                        nBudget.getStartDate().equals(startTime) && nBudget.getEndDate().equals(endTime)) {
                    moneySum += nBudget.getBudgetMoney();
                }
            }

            // The total is only raised, never lowered. Example: total 1000, categories 600 and 500
            // give a sum of 1100 > 1000, so the total becomes 1100; a sum of exactly 1000 leaves
            // it as is.
            if (moneySum > moneyAll) {
                budget.setBudgetMoney(moneySum);
                budget.setOperationType(1);
                // version + 1 puts this update one above the time stamped on budgets merged in the
                // same pass.
                budget.setVersion(version + 1);
                budget.setUpdateTime(new Date());
                budgetDao.update(budget);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断两个预算周期是否重叠
     *
     * @return true，重叠；false，没有重叠
     */
    private boolean overlaps(Budget budget1, Budget budget2) {
        if (budget1.getType() == budget2.getType()) {//类型相同才有可能重合
            // Orders the pair by start date so budget1 starts first; the swap only affects the
            // local variables.
            if (budget1.getStartDate().getTime() > budget2.getStartDate().getTime()) {
                Budget temp = budget1;
                budget1 = budget2;
                budget2 = temp;
            }
            Date start1 = budget1.getStartDate();
            Date end1 = budget1.getEndDate();

            Date start2 = budget2.getStartDate();
            Date end2 = budget2.getEndDate();

            // With budget1 starting first, the periods overlap when budget2 starts no later than
            // budget1 ends, shared endpoints included. Example: days 1–7 and 7–13 overlap, days
            // 1–7 and 8–14 do not.
            if (start2.getTime() >= start1.getTime() && start2.getTime() <= end1.getTime())
                return true;

            if (end1.getTime() >= start2.getTime() && end1.getTime() <= end2.getTime())
                return true;
        }

        // Budgets of different period types never overlap, whatever their dates.
        return false;
    }

    /**
     * 是否是全部收支预算
     *
     * @return true 是，false 否
     */
    private boolean isAllBillType(Budget budget) {
        // Compares against the literal "all"; a null bill type throws NullPointerException here.
        return budget.getBillType().equals("all");
    }
}
