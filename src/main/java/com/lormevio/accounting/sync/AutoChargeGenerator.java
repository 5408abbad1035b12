/*
 * Finds recurring charge configurations that are due and saves one charge per due day for one
 * user, or for every user when no id is given. User ids are sent through two pipelines: the first
 * clears duplicate configuration charges, and the second loads each user's active configurations.
 * For each configuration, the second pipeline computes the pending dates from the last saved
 * charge with getPendingDates and isDueOn, and resolves the members who share the cost. It then
 * inserts the charges through createCharge. Once every charge is written, the collected
 * configurations are passed to closeExpiredConfigs. That method marks as closed those whose end
 * day has passed.
 */
package com.lormevio.accounting.sync;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.BackpressureStrategy;

import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.MemberDao;
import com.lormevio.accounting.service.UserChargeDao;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Optional;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 描述：检查是否存在需要生成的周期流水并生成
 */

public class AutoChargeGenerator {

    private Logger2 logger = new Logger2();

    /**
     * Instance state shared across calls: filled while configurations stream in, then copied and
     * cleared in onComplete before closeExpiredConfigs runs, so each call starts from an empty
     * list.
     */
    private List<AutoConfig> autoConfigs = new ArrayList<>();

    /**
     * 检查并生成需要生成的周期性流水。
     *
     * @param context 上下文
     * @param userId  用户编号, 如果该参数为空，则检查所有用户
     * @return 生成流水所更新的行数
     */
    public int generateCharges(Context context, @Nullable final String userId) {
        // The application context is passed on rather than the caller's context, because the
        // pipelines below keep a reference to it.
        return this.generateForUser(userId, context.getApplicationContext());
    }

    private int generateForUser(final String userId, final Context context) {
        // Captured once, so every user's configuration query uses the same instant.
        final Date now = new Date();
        final UserChargeDao chargeDao = DaoManager2.getInstance().getUserChargeDao();

        Flowable<String> userIds;
        // Both null and the empty string fall into this branch and select all users.
        if (TextUtils.isEmpty(userId)) {
            userIds = DaoManager2.getInstance().getUserDao().queryAllUsers(context)
                    .toFlowable()
                    .flatMap(new Function<List<User>, Flowable<? extends User>>() {
                        @Override
                        public Flowable<? extends User> apply(List<User> users) throws Exception {
                            return Flowable.fromIterable(users);
                        }
                    })
                    .map(new Function<User, String>() {
                        @Override
                        public String apply(User user) throws Exception {
                            return user.getUserId();
                        }
                    });
        } else {
            userIds = Flowable.just(userId);
        }

        // First of two subscriptions to userIds: it runs the duplicate removal for each user, and
        // only counts above zero are logged.
        userIds.flatMap(new Function<String, Flowable<? extends Integer>>() {
            @Override
            public Flowable<? extends Integer> apply(String userId) throws Exception {
                return DaoManager2.getInstance().getAutoConfigDao().removeDaySameConfigCharges(context, userId).toFlowable();
            }
        }).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer count) throws Exception {
                if (count > 0) {
                    logger.d("删除重复的周期记账流水条数：%d", count);
                }
            }
        });

        // An atomic holder lets the anonymous subscriber write the total, since a plain local int
        // could not be assigned from inside it; the method returns whatever onComplete has set by
        // the time subscribe returns.
        final AtomicInteger result = new AtomicInteger(0);

        // Alias used by the later stages to build charges and close configurations.
        final Context appContext = context;

        userIds.flatMap(new Function<String, Flowable<List<AutoConfig>>>() {
            @Override
            public Flowable<List<AutoConfig>> apply(String userId) {
                //查找所有在当前时间之前生效的记录, 注意有些设置了结束时间的
                return DaoManager2.getInstance().getAutoConfigDao().queryAutoConfigsByDate(context, userId, now).toFlowable();
            }
        }).flatMap(new Function<List<AutoConfig>, Flowable<AutoConfig>>() {
            @Override
            public Flowable<AutoConfig> apply(final List<AutoConfig> config) {
                // autoConfigs keeps every config of all users, including ones skipped by the
                // filter below. closeExpiredConfigs scans this list once all charges are made.
                autoConfigs.addAll(config);
                // Configurations with operation type 2 are dropped, and so are those with state 0,
                // the value closeExpiredConfigs writes when an end day has passed.
                return Flowable.create(new FlowableOnSubscribe<AutoConfig>() {
                    @Override
                    public void subscribe(FlowableEmitter<AutoConfig> emitter) throws Exception {
                        for (AutoConfig autoConfig : config) {
                            if (autoConfig.getOperationType() != 2 && autoConfig.getState() != 0) {
                                emitter.onNext(autoConfig);
                            }
                        }
                        emitter.onComplete();
                    }
                }, BackpressureStrategy.BUFFER);
            }
        }).flatMap(new Function<AutoConfig, Flowable<ConfigSchedule>>() {
            // For each remaining configuration, the last charge string is looked up by
            // configuration id and turned into a ConfigSchedule that carries both the due dates
            // and the sharing members.
            @Override
            public Flowable<ConfigSchedule> apply(final AutoConfig config) {
                //查找最后的流水时间
                return chargeDao.queryChargeNames(context, config.getConfigId())
                        .map(new Function<Optional<String>, ConfigSchedule>() {
                            @Override
                            public ConfigSchedule apply(Optional<String> lastSubDate) {
                                //获取需要生成的流水日期
                                List<Date> dates = getPendingDates(config, lastSubDate.orNull());
                                return new ConfigSchedule(config, dates, resolveMembers(context, config));
                            }
                        })
                        .toFlowable();
            }
        })
                .filter(new Predicate<ConfigSchedule>() {
                    @Override
                    public boolean test(ConfigSchedule cs) throws Exception {
                        // getPendingDates returns null when the start is already past the last day
                        // or the date fails to parse, and an empty list when no day in range is
                        // due; both cases are dropped here.
                        return cs.dates != null && cs.dates.size() > 0;
                    }
                })
                .flatMap(new Function<ConfigSchedule, Flowable<PendingCharge>>() {
                    @Override
                    public Flowable<PendingCharge> apply(final ConfigSchedule schedule) {
                        // Fans a schedule out into one PendingCharge per date, and every item
                        // shares the same members list.
                        return Flowable.create(new FlowableOnSubscribe<PendingCharge>() {
                            @Override
                            public void subscribe(FlowableEmitter<PendingCharge> emitter) throws Exception {
                                AutoConfig config = schedule.config;
                                List<Date> pendingDates = schedule.dates;
                                List<Member> members = schedule.members;
                                for (Date pendingDate : pendingDates) {
                                    emitter.onNext(new PendingCharge(config, pendingDate, members));
                                }
                                emitter.onComplete();
                            }
                        }, BackpressureStrategy.BUFFER);
                    }
                })
                .flatMap(new Function<PendingCharge, Flowable<Integer>>() {
                    @Override
                    public Flowable<Integer> apply(PendingCharge pendingCharge) throws Exception {
                        // Each insert returns the number of rows it changed, and those numbers are
                        // summed in the subscriber below.
                        return createCharge(pendingCharge.config,
                                pendingCharge.date,
                                appContext,
                                pendingCharge.members)
                                .toFlowable();
                    }
                })
                .subscribe(new org.reactivestreams.Subscriber<Integer>() {
                    // count is the number of charges inserted; total is the sum of the row counts
                    // they reported.
                    int count = 0;
                    int total = 0;

                    @Override
                    public void onSubscribe(org.reactivestreams.Subscription s) {
                        // Unbounded demand, so every buffered charge flows through without waiting
                        // for further requests.
                        s.request(Long.MAX_VALUE);
                    }

                    @Override
                    public void onNext(Integer aInt) {
                        count++;
                        total += aInt;
                    }

                    @Override
                    public void onError(Throwable t) {
                        // On error, onComplete does not run, so result stays 0 and no
                        // configurations are closed in this call.
                        logger.d("生成自动记账流水失败！", t);
                    }

                    @Override
                    public void onComplete() {
                        // Configurations are closed only after generation, so a configuration past
                        // its end day first gets its remaining dates up to that end day, and only
                        // then is switched to state 0.
                        if (total > 0) {
                            logger.i("检查并生成自动记账流水完毕！添加流水数量：%d, 更新行数：%d", count, total);
                        }
                        //在所有流水生成完毕后关闭过期的记录
                        List<AutoConfig> toClose = new ArrayList<>(autoConfigs);
                        autoConfigs.clear();
                        closeExpiredConfigs(toClose, appContext);
                        result.set(total);
                    }
                });

        return result.get();
    }

    private void closeExpiredConfigs(List<AutoConfig> configs, Context context) {
        Flowable.create(new FlowableOnSubscribe<AutoConfig>() {
            @Override
            public void subscribe(FlowableEmitter<AutoConfig> emitter) throws Exception {
                // Only configurations with an end date are candidates for closing.
                for (AutoConfig config : configs) {
                    if (config.getEndDate() != null) {
                        emitter.onNext(config);
                    }
                }
                emitter.onComplete();
            }
        }, BackpressureStrategy.BUFFER)
                .filter(new Predicate<AutoConfig>() {
                    @Override
                    public boolean test(AutoConfig config) throws Exception {
                        Calendar today = Calendar.getInstance();
                        DateUtils.truncateToDay(today);
                        Calendar endDay = Calendar.getInstance();
                        endDay.setTime(config.getEndDate());
                        DateUtils.truncateToDay(endDay);

                        // The comparison is strict, so on the end day itself the configuration
                        // stays open; it is closed from the following day on.
                        return today.getTimeInMillis() > endDay.getTimeInMillis();
                    }
                })
                .flatMap(new Function<AutoConfig, Flowable<Integer>>() {
                    @Override
                    public Flowable<Integer> apply(AutoConfig config) {
                        // The state change is made on the shared object before it is persisted, so
                        // the in-memory configuration reflects the closed state even if the update
                        // fails.
                        config.setState(0);
                        return DaoManager2.getInstance().getAutoConfigDao().updateAutoConfig(context, config).toFlowable();
                    }
                })
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer aInt) {
                        if (aInt > 0) {
                            logger.i("更新周期记账为关闭状态成功");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("更新周期记账为关闭状态失败", throwable);
                    }
                });
    }

    private List<Member> resolveMembers(final Context context, final AutoConfig autoConfig) {
        final List<Member> members = new ArrayList<>();
        // A null id list means the charge belongs only to the owner, whose member id is the user
        // id followed by "-0".
        String memberIds = autoConfig.getMemberIds();
        if (memberIds == null) {
            Member selfMember = new Member(autoConfig.getUserId() + "-0");
            members.add(selfMember);
        } else {
            // Ids are comma separated, and empty pieces such as those from ",," or a trailing
            // comma are skipped.
            String[] ids = memberIds.split(",");
            MemberDao memberDao = DaoManager2.getInstance().getMemberDao();
            for (String id : ids) {
                if (!TextUtils.isEmpty(id)) {
                    memberDao.findMember(context, id)
                            .subscribe(new Consumer<Optional<Member>>() {
                                @Override
                                public void accept(Optional<Member> member) {
                                    Member m = member.orNull();
                                    // Only members that are found and have state 1 are added;
                                    // unknown ids are ignored.
                                    if (m != null && m.getState() == 1) {
                                        members.add(m);
                                    }
                                }
                            });
                }
            }

            // If no listed member qualifies, the charge falls back to the owner member, so callers
            // always receive at least one member.
            if (members.size() == 0) {
                members.add(new Member(autoConfig.getUserId() + "-0"));
            }
        }

        return members;
    }

    /**
     * 获取应该生成流水的日期列表。
     *
     * @param config      周期记账设置
     * @param lastSubDate 最后一次的流水日期
     * @return 从最后一次流水之后到今天（或结束日期）之间符合周期规则的日期列表，没有可生成的日期或日期解析失败时返回null
     */
    public static List<Date> getPendingDates(AutoConfig config, String lastSubDate) {
        Date start;
        // With no earlier charge, generation starts from the configuration's own start date.
        if (TextUtils.isEmpty(lastSubDate)) {
            start = config.getDate();
        } else {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            Date lastDate;
            try {
                // The stored last date is read as yyyy-MM-dd; a string in any other form makes the
                // whole configuration yield null.
                lastDate = format.parse(lastSubDate);
            } catch (ParseException e) {
                return null;
            }

            // A last charge dated before the configuration start is ignored, and the start date is
            // used instead; otherwise generation resumes the day after the last charge.
            if (lastDate.getTime() < config.getDate().getTime()) {
                start = config.getDate();
            } else {
                Calendar c = Calendar.getInstance();
                c.setTime(lastDate);
                c.add(Calendar.DATE, 1);
                start = c.getTime();
            }
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);
        DateUtils.truncateToDay(calendar);

        // The range runs from start through today inclusive, with both ends truncated to midnight
        // so the time of day does not affect the comparison.
        Calendar today = DateUtils.truncateToDay(Calendar.getInstance());

        Date endDate = config.getEndDate();
        Calendar lastDay = today;
        // An end date at or before today shortens the range to that end date.
        if (endDate != null) {
            Calendar endDay = Calendar.getInstance();
            DateUtils.truncateToDay(endDay);
            endDay.setTime(endDate);
            if (endDay.getTimeInMillis() <= lastDay.getTimeInMillis()) {
                lastDay = endDay;
            }
        }

        if (calendar.getTimeInMillis() > lastDay.getTimeInMillis()) {
            return null;
        }

        List<Date> dates = new ArrayList<>();
        // Every day in the range is tested. For example, with a daily cycle and a last charge
        // three days ago, start is two days ago, and two days ago, yesterday and today are
        // returned, giving three dates.
        while (calendar.getTimeInMillis() <= lastDay.getTimeInMillis()) {
            if (isDueOn(config, calendar.getTime())) {
                dates.add(calendar.getTime());
            }
            calendar.add(Calendar.DATE, 1);
        }

        return dates;
    }

    /**
     * 判断记账是否在指定日期生效
     *
     * @return 如果需要在date生成一条流水，则返回true
     */
    public static boolean isDueOn(@NonNull AutoConfig config, @NonNull Date date) {
        // Cycle codes are 0 daily, 1 weekdays, 2 weekends, 3 weekly, 4 monthly on the same day, 5
        // last day of the month and 6 yearly; any other value is never due.
        int cycleType = config.getCycle();

        Calendar today = Calendar.getInstance();
        today.setTime(date);
        DateUtils.truncateToDay(today);

        // The weekly, monthly and yearly cases match against fields of the configuration's start
        // date.
        Calendar cStart = Calendar.getInstance();
        cStart.setTime(config.getDate());
        DateUtils.truncateToDay(cStart);

        switch (cycleType) {
            case 0://每天
                return true;
            case 1://工作日
                /**
                 * {@link Calendar#SUNDAY}
                 * {@link Calendar#MONDAY}
                 * {@link Calendar#TUESDAY}
                 * {@link Calendar#WEDNESDAY}
                 * {@link Calendar#THURSDAY}
                 * {@link Calendar#FRIDAY}
                 * {@link Calendar#SATURDAY}
                 */
                //大于等于星期一并且小于等于星期五
                int dayOfWeek = today.get(Calendar.DAY_OF_WEEK);
                return dayOfWeek >= Calendar.MONDAY && dayOfWeek <= Calendar.FRIDAY;
            case 2://周末
                dayOfWeek = today.get(Calendar.DAY_OF_WEEK);
                return dayOfWeek == Calendar.SUNDAY || dayOfWeek == Calendar.SATURDAY;
            case 3://每周

                // Due when the weekday equals the start date's weekday, so a configuration that
                // started on a Wednesday fires every Wednesday.
                dayOfWeek = cStart.get(Calendar.DAY_OF_WEEK);
                return dayOfWeek == today.get(Calendar.DAY_OF_WEEK);
            case 4://每月同一天

                // Only the day number is compared, so a start on day 31 matches only in months
                // that have 31 days.
                return today.get(Calendar.DAY_OF_MONTH) == cStart.get(Calendar.DAY_OF_MONTH);
            case 5:
                //每月的最后一天
                long lastDay = today.getTimeInMillis();

                // Moves to the first of the month, adds a month, then steps back one day to reach
                // the month's last day. For a day 30 in a 30-day month, this goes to day 1, then
                // day 1 of the next month, then back to day 30, which equals the saved value, so
                // the day is due.
                today.set(Calendar.DAY_OF_MONTH, 1);
                today.add(Calendar.MONTH, 1);
                today.add(Calendar.DATE, -1);
                return lastDay == today.getTimeInMillis();
            case 6://每年
                // Month and day must both match, so a start on 29 February fires only in leap
                // years.
                return today.get(Calendar.MONTH) == cStart.get(Calendar.MONTH)
                        && today.get(Calendar.DAY_OF_MONTH) == cStart.get(Calendar.DAY_OF_MONTH);
        }

        return false;
    }

    private Single<Integer> createCharge(AutoConfig config, Date date, Context context, List<Member> members) {
        // The id is built from the configuration id and the date as yyyyMMdd, so the same
        // configuration and day always give the same charge id.
        String time = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(date);
        //自动记账的流水编号为: 配置id_日期
        UserCharge charge = new UserCharge(config.getConfigId() + "_" + time);
        // The configuration fills the new charge first, and the type, type id and date set
        // afterwards override anything it wrote to those fields.
        config.updateUserCharge(charge);
        charge.setType(1);
        charge.setTypeId(config.getConfigId());
        charge.setDate(date);
        if (members != null && members.size() > 0) {
            // The amount is split evenly as a double. For example, 100 over three members gives
            // 33.333… each, with no rounding applied.
            double money = charge.getMoney() / members.size();
            List<MemberCharge> memberCharges = new ArrayList<>(members.size());
            for (Member member : members) {
                memberCharges.add(new MemberCharge(charge, member, money));
            }
            charge.setMemberCharges(memberCharges);
        }

        // A charge that carries an image url also records a reference to that image.
        if (!TextUtils.isEmpty(charge.getImgUrl())) {
            DaoManager2.getInstance().getImageUploadDao().addImageRef(context, charge.getImgUrl());
        }

        //保存自动记账流水
        return DaoManager2.getInstance().getUserChargeDao().insertChargeWithFlag(context, charge, false);
    }

    /**
     * Holds one configuration together with its due dates and the members who share its charges,
     * between the date lookup and the fan-out into single charges.
     */
    private static class ConfigSchedule {
        final AutoConfig config;
        final List<Date> dates;
        final List<Member> members;

        public ConfigSchedule(AutoConfig config, List<Date> dates, List<Member> members) {
            this.config = config;
            this.dates = dates;
            this.members = members;
        }
    }

    /**
     * Holds one charge to create: a configuration, a single due date, and the members list shared
     * by every date of that configuration.
     */
    private static class PendingCharge {
        final AutoConfig config;
        final Date date;
        final List<Member> members;

        public PendingCharge(AutoConfig config, Date date, List<Member> members) {
            this.config = config;
            this.date = date;
            this.members = members;
        }
    }
}
