/*
 * Creates the automatic transfer records that recurring transfer cycles have missed up to today.
 * addAutoTransfers walks each user's cycles with state 1, looks up the latest charge linked to
 * each cycle and calls addMissedOccurrences. That method either schedules the first occurrence or
 * steps from the latest charge's date by the cycle type until today, skipping dates past the
 * cycle's end. Each occurrence goes through createTransferRecords, which inserts an out charge, an
 * in charge and, when a fee is set, a fee charge sharing one type id of the form cycleId-n. Date
 * checks ignore time of day by clearing it with DateUtils.clearTime.
 */
package com.lormevio.accounting.sync;

import android.content.Context;
import android.support.annotation.Nullable;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import com.lormevio.accounting.service.TransferCycleDao;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.jz.JZApp;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 转账周期同步，新增自动转账记录
 */
public class TransferCycleSync {

    /**
     * 检查转账周期类型是自动转账的账户，对于已经过期或未添加的转账记录全部添加
     */
    public static int addAutoTransfers(Context context, User target) {
        // ctx and cycleDao are final so the anonymous classes below can use them.
        final Context ctx = context;
        final TransferCycleDao cycleDao = DaoManager2.getInstance()
                .getTransferCycleDao();

        // Filled only by onComplete, so an error or an unfinished chain leaves 0.
        final AtomicInteger count = new AtomicInteger(0);

        Flowable<User> userFlowable;
        // A null target means every user from queryAllUsers; otherwise just that user.
        if (target == null) {
            userFlowable = DaoManager2.getInstance()
                    .getUserDao()
                    .queryAllUsers(ctx)
                    .toFlowable()
                    .flatMap(new Function<List<User>, Flowable<User>>() {
                        @Override
                        public Flowable<User> apply(List<User> users) throws Exception {
                            return Flowable.fromIterable(users);
                        }
                    });
        } else
            userFlowable = Flowable.just(target);

        userFlowable.flatMap(new Function<User, Flowable<List<TransferCycle>>>() {
            @Override
            public Flowable<List<TransferCycle>> apply(User user) {
                return cycleDao.loadCyclesByUser(ctx, user.getUserId()).toFlowable();
            }
        }).flatMap(new Function<List<TransferCycle>, Flowable<TransferCycle>>() {
            @Override
            public Flowable<TransferCycle> apply(List<TransferCycle> transferCycles) {
                return Flowable.fromIterable(transferCycles);
            }
        }).filter(new Predicate<TransferCycle>() {
            @Override
            public boolean test(TransferCycle cycle) throws Exception {
                // Only cycles with state 1 are processed; others produce no records.
                return cycle.getState() == 1;
            }
        }).flatMap(new Function<TransferCycle, Flowable<Integer>>() {
            @Override
            public Flowable<Integer> apply(final TransferCycle cycle) {
                return Single.create(new SingleOnSubscribe<Integer>() {
                    @Override
                    public void subscribe(SingleEmitter<Integer> e) throws Exception {
                        // blockingGet waits inside the Single for the cycle's linked charge, so
                        // each cycle is handled on the subscribing thread before its count is
                        // emitted.
                        Optional<UserCharge> optional = cycleDao.loadChargeForCycle(ctx, cycle).blockingGet();
                        int total;
                        // Three cases: a linked charge and an end date, a linked charge without an
                        // end date, or no linked charge yet, which makes addMissedOccurrences
                        // schedule the first occurrence.
                        if (optional.isPresent()) {//需要用本次自动转账所关联的支出类型的收支记录的时间，来判断转账记录是否需要更新
                            UserCharge charge = optional.get();
                            Date endDate = cycle.getEndDate();
                            if (endDate != null) {
                                // isOnOrBefore(endDate, chargeDate) is true when the end day is on
                                // or before the charge's day; missed occurrences are added only
                                // when the charge's day is earlier than the end day.
                                if (!isOnOrBefore(endDate, charge.getDate())) {//最近的转账记录早于截止日，补充遗漏的转账记录
                                    total = addMissedOccurrences(ctx, cycle, charge);
                                } else {
                                    total = 0;
                                }
                            } else {
                                //无截止日，检查是否遗漏添加转账记录
                                total = addMissedOccurrences(ctx, cycle, charge);
                            }
                        } else {//没查到本次转账周期所对应的收支记录，说明该转账周期还未插入转账记录
                            total = addMissedOccurrences(ctx, cycle, null);
                        }
                        // Each cycle emits one count, 0 when nothing was added, unless an
                        // exception was thrown above.
                        e.onSuccess(total);
                    }
                }).toFlowable();
            }
        }).subscribe(new Subscriber<Integer>() {
            // Accumulates the counts from all cycles.
            int total = 0;

            @Override
            public void onSubscribe(Subscription s) {
                // Unbounded request, so no backpressure is applied.
                s.request(Long.MAX_VALUE);
            }

            @Override
            public void onNext(Integer integer) {
                total += integer;
            }

            @Override
            public void onError(Throwable throwable) {
                // Failure is only logged; count is not set, so the method returns 0.
                new Logger2().error("自动添加转账记录失败", throwable);
            }

            @Override
            public void onComplete() {
                // Only a non-zero total is logged, but the count is set either way.
                if (total > 0)
                    new Logger2().info(String.format("自动添加转账记录成功，共添加%s条", total));
                count.set(total);
            }
        });

        // Returns what onComplete set by the time subscribe returns, otherwise 0.
        return count.get();
    }

    /**
     * 判断nowDate是否在endDate当天或之前，忽略时分秒
     *
     * @return 如果nowDate不晚于endDate（同一天也返回true），返回true，否则false
     */
    public static boolean isOnOrBefore(Date nowDate, Date endDate) {
        // Both dates are cut to midnight, so times on the same day compare equal. Example: 23:00
        // against 01:00 of the same day gives true.
        Calendar nowCal = Calendar.getInstance();
        nowCal.setTime(nowDate);
        DateUtils.clearTime(nowCal);
        Calendar endCal = Calendar.getInstance();
        endCal.setTime(endDate);
        DateUtils.clearTime(endCal);
        return !nowCal.getTime().after(endCal.getTime());
    }

    /**
     * 是否是工作日（周一至周五），不包括节假日判断
     *
     * @return 如果时工作日，返回true， 否则false
     */
    private static boolean isWeekday(Date time) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(time);
        int day = cal.get(Calendar.DAY_OF_WEEK);
        // Relies on Calendar numbering SUNDAY as 1 through SATURDAY as 7, where Monday to Friday
        // form one contiguous range.
        return day >= Calendar.MONDAY && day <= Calendar.FRIDAY;
    }

    /**
     * 是否是周休（周六至周日），不包括节假日判断
     *
     * @return 如果时周休，返回true， 否则false
     */
    private static boolean isWeekend(Date time) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(time);
        int day = cal.get(Calendar.DAY_OF_WEEK);
        // Saturday and Sunday sit at opposite ends of Calendar's numbering, so two equality checks
        // are used instead of a range.
        return (day == Calendar.SATURDAY) || (day == Calendar.SUNDAY);
    }

    /**
     * 是否是月末，即一般情况下本月最后一天
     *
     * @param time 起始时间
     * @return 如果时月末返回true，否则返回false
     */
    private static boolean isLastDayOfMonth(Date time) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(time);
        int day = cal.get(Calendar.DATE);
        // getActualMaximum follows the month and the leap year: Feb 28 is the last day in a common
        // year but not in a leap year.
        int lastDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        return day == lastDay;
    }

    /**
     * 根据转账周期和起始时间安排第一笔转账记录，只有当转账周期的起始时间是已过日期或与当前时间相同才需要调用本方法
     *
     * @param context Context
     * @param cycle   转账周期，不能为null
     */
    private static void scheduleFirstOccurrence(Context context, TransferCycle cycle) {
        Calendar occurTime = Calendar.getInstance();
        // Start date and today are both cut to midnight so a start date of today counts as
        // reached.
        occurTime.setTime(cycle.getStartDate());
        DateUtils.clearTime(occurTime);
        Calendar curTime = Calendar.getInstance();
        DateUtils.clearTime(curTime);
        switch (cycle.getCycleType()) {//周期类型(0日,1工作日,2周休,3每周,4每月,5每月最后一天,6每年)
            case 0://每日
            case 3://每周
            case 4://每月
            case 6://每年
                // For fixed-date cycles the first occurrence is the start date itself, created
                // only if it is not after today.
                if (!curTime.getTime().before(occurTime.getTime())) {
                    createTransferRecords(context, cycle, occurTime.getTime(), 1);
                }
                break;
            case 1://每工作日
                // Walks day by day from the start date up to today and creates the record on the
                // first weekday found. Example: start Saturday, today Monday: Saturday and Sunday
                // are skipped and the record is dated Monday; if today is Sunday, nothing is
                // created.
                while (!curTime.getTime().before(occurTime.getTime())) {//起始日在当前日或之前
                    if (isWeekday(occurTime.getTime())) {
                        createTransferRecords(context, cycle, occurTime.getTime(), 1);
                        break;
                    }
                    occurTime.add(Calendar.DATE, 1);
                }
                break;
            // Same walk as the workday case, stopping at the first Saturday or Sunday.
            case 2://每周休
                while (!curTime.getTime().before(occurTime.getTime())) {//起始日在当前日或之前
                    if (isWeekend(occurTime.getTime())) {
                        createTransferRecords(context, cycle, occurTime.getTime(), 1);
                        break;
                    }
                    occurTime.add(Calendar.DATE, 1);
                }
                break;
            case 5://每月最后一天
                // Same walk, stopping at the first last day of a month; a start early in a month
                // creates nothing until that month's end has been reached.
                while (!curTime.getTime().before(occurTime.getTime())) {//起始日在当前日或之前
                    if (isLastDayOfMonth(occurTime.getTime())) {
                        createTransferRecords(context, cycle, occurTime.getTime(), 1);
                        break;
                    }
                    occurTime.add(Calendar.DATE, 1);
                }
                break;
        }
    }

    /**
     * 当前时间比末尾转账记录日期迟，需要看是否有遗漏的转账记录
     * 转账周期如果有设置限制结束时间，且最末尾转账记录日期在周期限制结束时间后，则不需要添加转账记录
     *
     * @param context Context
     * @param cycle   不能为null
     */
    private static int addMissedOccurrences(Context context, TransferCycle cycle, UserCharge lastUserCharge) {
        if (lastUserCharge == null) {//兼容第一次自动添加该周期的转账记录的情况
            try {
                // The first occurrence is created and then read back so the stepping below
                // continues from it.
                scheduleFirstOccurrence(context, cycle);

                DBHelper dbHelper = DBHelper.getInstance(context);
                QueryBuilder<UserCharge, String> builder = dbHelper.getUserChargeDao().queryBuilder();

                // and(3) joins the three preceding clauses with AND: the current app user's id,
                // charge type 5 and a cid starting with the cycle id.
                Where<UserCharge, String> where = builder.where();
                where.eq("cuserid", JZApp.getCurrentUser().getUserId())
                        .eq("ichargetype", 5)
                        .like("cid", cycle.getCycleId() + "%").and(3);

                lastUserCharge = builder.queryForFirst();

            } catch (Exception e) {
                // A failed schedule or query is logged and leaves lastUserCharge null, so the
                // method returns 0.
                new Logger2().error("getFirstTransferCharge failed->", e);
            }
        }

        // Still null when no charge was found, for example when the start date lies after today;
        // nothing is added.
        if (lastUserCharge == null)
            return 0;

        int total = 0;
        //周期记录插入的最后时间
        Date lastRecordTime = lastUserCharge.getDate();
        //起始时间，取转账记录最末时间和开始时间两者间的较迟者
        Date occurTime = (lastRecordTime.before(cycle.getStartDate()) ?
                cycle.getStartDate() : lastRecordTime);
        String cid = lastUserCharge.getTypeId();
        // The occurrence counter continues from the number after the last hyphen of the latest
        // charge's type id. Example: type id "c-1-7" gives 7, so the next record gets 8; a
        // non-numeric suffix throws NumberFormatException.
        int occurrence = Integer.valueOf(cid.substring(cid.lastIndexOf("-") + 1, cid.length()));
        Calendar curTime = Calendar.getInstance();
        //忽略时分秒，只有当系统时间的当天过了，才执行判断逻辑
        DateUtils.clearTime(curTime);
        // Stepping starts from the later of the latest charge date and the cycle start, cut to
        // midnight; each loop runs while today is after that day, so the last occurrence created
        // can fall on today itself.
        Calendar loopTime = Calendar.getInstance();
        loopTime.setTime(occurTime);
        DateUtils.clearTime(loopTime);
        switch (cycle.getCycleType()) {//周期类型(0日,1工作日,2周休,3每周,4每月,5每月最后一天,6每年)
            case 0://每日
                // Daily: every day after the starting day up to today gets one occurrence.
                // Example: last charge Monday, today Thursday gives Tuesday, Wednesday and
                // Thursday, total 6.
                while (curTime.getTime().after(loopTime.getTime())) {
                    loopTime.add(Calendar.DATE, 1);
                    // Days past the end date are skipped without records, but the loop keeps
                    // advancing until today.
                    if (isBeyondEnd(cycle.getEndDate(), loopTime.getTime())) {
                        continue;
                    }
                    occurrence++;
                    createTransferRecords(context, cycle, loopTime.getTime(), occurrence);
                    // Each occurrence adds 2 to the total, whether or not a fee charge was also
                    // inserted.
                    total += 2;
                }
                break;
            case 1://每工作日
                // Workday: advances a day at a time and only Monday to Friday creates records.
                while (curTime.getTime().after(loopTime.getTime())) {//当前时间比起始时间迟
                    loopTime.add(Calendar.DATE, 1);
                    if (isWeekday(loopTime.getTime())) {
                        if (isBeyondEnd(cycle.getEndDate(), loopTime.getTime())) {
                            continue;
                        }
                        occurrence++;
                        createTransferRecords(context, cycle, loopTime.getTime(), occurrence);
                        total += 2;
                    }
                }
                break;
            case 2://每周休
                // Weekend: advances a day at a time and only Saturdays and Sundays create records.
                while (curTime.getTime().after(loopTime.getTime())) {//当前时间比起始时间迟
                    loopTime.add(Calendar.DATE, 1);
                    if (isWeekend(loopTime.getTime())) {
                        if (isBeyondEnd(cycle.getEndDate(), loopTime.getTime())) {
                            continue;
                        }
                        occurrence++;
                        createTransferRecords(context, cycle, loopTime.getTime(), occurrence);
                        total += 2;
                    }
                }
                break;
            case 3://每周
                while (curTime.getTime().after(loopTime.getTime())) {//当前时间比起始时间迟
                    // Weekly: steps a week; a step landing after today ends the loop without a
                    // record. Example: last charge Monday, today the following Sunday: the next
                    // Monday is after today, so nothing is added.
                    loopTime.add(Calendar.WEEK_OF_YEAR, 1);
                    if (!curTime.getTime().before(loopTime.getTime())) {//当前日在起始日或之后
                        if (isBeyondEnd(cycle.getEndDate(), loopTime.getTime())) {
                            continue;
                        }
                        occurrence++;
                        createTransferRecords(context, cycle, loopTime.getTime(), occurrence);
                        total += 2;
                    }
                }
                break;
            case 4://每月
                // The scheduled day of month is taken from the cycle's start date. On a 31st,
                // adding a month to Jan 31 gives Feb 28; the day is then capped at the month's
                // last day, so the short month keeps its occurrence.
                Calendar startCal = Calendar.getInstance();
                startCal.setTime(cycle.getStartDate());
                int curDay = startCal.get(Calendar.DATE);//原本预定的几日
                while (curTime.getTime().after(loopTime.getTime())) {//当前时间比起始时间迟
                    loopTime.add(Calendar.MONTH, 1);
                    // Restores the scheduled day after a clamp: continuing from Feb 28 with a
                    // start on the 31st, adding a month gives Mar 28, which differs from 31 and is
                    // reset to Mar 31.
                    if (loopTime.get(Calendar.DATE) != curDay) {
                        //本月日期与预定日不同时，按预定日重新设置日期
                        loopTime.set(loopTime.get(Calendar.YEAR), loopTime.get(Calendar.MONTH), Math.min(curDay, loopTime.getActualMaximum(Calendar.DAY_OF_MONTH)));
                        if (loopTime.get(Calendar.DATE) != curDay) {
                            loopTime.set(loopTime.get(Calendar.YEAR), loopTime.get(Calendar.MONTH), Math.min(curDay, loopTime.getActualMaximum(Calendar.DAY_OF_MONTH)));
                        }
                    }
                    // A monthly step past today creates nothing and ends the loop, since today is
                    // no longer after loopTime.
                    if (!curTime.getTime().before(loopTime.getTime())) {//当前日在起始日或之后
                        if (isBeyondEnd(cycle.getEndDate(), loopTime.getTime())) {
                            continue;
                        }
                        occurrence++;
                        createTransferRecords(context, cycle, loopTime.getTime(), occurrence);
                        total += 2;
                    }
                }
                break;
            case 5://每月最后一天
                while (curTime.getTime().after(loopTime.getTime())) {//当前时间比起始时间迟
                    loopTime.add(Calendar.MONTH, 1);
                    // Month-end: after adding a month the date is pushed to that month's last day.
                    // Example: Feb 28 plus a month is Mar 28, moved to Mar 31; Mar 31 plus a month
                    // is Apr 30, already the last day.
                    if (!isLastDayOfMonth(loopTime.getTime())) {//下月起始日不是月末，在下月月末
                        curDay = loopTime.getActualMaximum(Calendar.DAY_OF_MONTH);
                        loopTime.set(loopTime.get(Calendar.YEAR), loopTime.get(Calendar.MONTH), curDay);
                    }
                    if (!curTime.getTime().before(loopTime.getTime())) {//当前日在起始日或之后
                        if (isBeyondEnd(cycle.getEndDate(), loopTime.getTime())) {
                            continue;
                        }
                        occurrence++;
                        createTransferRecords(context, cycle, loopTime.getTime(), occurrence);
                        total += 2;
                    }
                }
                break;
            case 6://每年
                while (curTime.getTime().after(loopTime.getTime())) {//当前时间比起始时间迟
                    // Yearly: Calendar clamps Feb 29 to Feb 28 in a common year, and later steps
                    // stay on the 28th.
                    loopTime.add(Calendar.YEAR, 1);
                    if (!curTime.getTime().before(loopTime.getTime())) {//当前日在起始日或之后
                        if (isBeyondEnd(cycle.getEndDate(), loopTime.getTime())) {
                            continue;
                        }
                        occurrence++;
                        createTransferRecords(context, cycle, loopTime.getTime(), occurrence);
                        total += 2;
                    }
                }
                break;
        }
        // Counts only occurrences created in the stepping loops, 2 for each.
        return total;
    }

    /**
     * 判断当前日是否在结束日之后（即超过结束日）
     *
     * @param endDate 结束日
     * @param curDate 当前日
     */
    private static boolean isBeyondEnd(@Nullable Date endDate, Date curDate) {
        // A null end date means the cycle never ends, so no date is beyond it.
        if (endDate != null) {
            Calendar endCal = Calendar.getInstance();
            endCal.setTime(endDate);
            DateUtils.clearTime(endCal);
            Calendar curCal = Calendar.getInstance();
            curCal.setTime(curDate);
            DateUtils.clearTime(curCal);
            // Both dates at midnight: a date on the end day itself is not beyond it.
            return endCal.getTime().before(curCal.getTime());
        }
        return false;
    }

    /**
     * 安排转出和转入记录，当转账周期设置有手续费时，还需要设置手续费
     *
     * @param context Context
     * @param cycle   转账周期，不能为NULL
     * @param date    转账日期
     * @param occurs  本次转账所需占用的fid (同一转账周期的同一次转账的fid相同)
     */
    private static void createTransferRecords(Context context, TransferCycle cycle, Date date, int occurs) {
        // One UUID is shared by the out, in and fee charges, told apart by the _4, _3 and _29
        // suffixes that match their bill ids.
        String uuid = UUID.randomUUID().toString();
        UserCharge outCharge = new UserCharge(uuid + "_4");//转出记录
        UserCharge inCharge = new UserCharge(uuid + "_3");//转入记录
        // A poundage of zero or less means no fee charge; null is then passed to
        // insertChargeTriple.
        UserCharge chargeExp = cycle.getPoundage() <= 0 ? null : new UserCharge(uuid + "_29");//手续费支出记录（目前固定为转账）

        // The type id cycleId-occurs links all three charges to the cycle and occurrence;
        // addMissedOccurrences parses the number after the last hyphen to continue counting.
        String typeId = cycle.getCycleId() + "-" + occurs;
        outCharge.setFundAccount(cycle.getOutAccount());//转出账户
        outCharge.setMoney(cycle.getMoney());
        outCharge.setUserId(cycle.getUserId());  //userid
        outCharge.setType(5);//转账
        outCharge.setTypeId(typeId);
        outCharge.setMemo(cycle.getMemo());
        outCharge.setDate(date);
        outCharge.setBillId("4");

        inCharge.setFundAccount(cycle.getInAccount());//转入账户
        inCharge.setMoney(cycle.getMoney());
        inCharge.setUserId(cycle.getUserId());  //userid
        inCharge.setType(5);//转账
        inCharge.setTypeId(typeId);
        inCharge.setMemo(cycle.getMemo());
        inCharge.setDate(date);
        inCharge.setBillId("3");//单条收入记录

        if (chargeExp != null) {
            // The fee is booked on the out account with the poundage as its amount.
            chargeExp.setFundAccount(cycle.getOutAccount());//默认转出账户为手续费支出账户
            chargeExp.setMoney(cycle.getPoundage());//手续费
            chargeExp.setUserId(cycle.getUserId());  //userid
            chargeExp.setType(5);//转账
            chargeExp.setTypeId(typeId);
            chargeExp.setMemo(cycle.getMemo());
            chargeExp.setDate(date);
            chargeExp.setBillId("29");//转账手续费
        }
        // subscribe() is called so the insert runs before this method returns, and the next occurrence can
        // find this one.
        DaoManager2.getInstance().getTransferCycleDao().insertChargeTriple(context, outCharge, inCharge, chargeExp).subscribe();//插入转账记录
    }
}
