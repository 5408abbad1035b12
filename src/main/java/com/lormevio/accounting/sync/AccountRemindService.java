/*
 * Schedules reminder alarms and shows reminder notifications from a background IntentService. A
 * check request loads the current user's reminders. It works out each one's next firing time from
 * its start date and cycle, then sets a one-shot wake-up alarm aimed at RemindAlarmReceiver. A
 * show request loads one reminder and posts a notification whose tap opens StartActivity with a
 * type-specific jump URI. It then stores today as the last remind date and reschedules every
 * reminder. A nested helper mirrors reminders into a local system calendar through
 * CalendarContract, replacing that calendar's events on each sync.
 */
package com.lormevio.accounting.sync;

import android.accounts.Account;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import io.reactivex.Flowable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.AppConfig2;
import com.lormevio.accounting.R;
import com.lormevio.accounting.data.WishData;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.Wish;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.jz.expense.ExpenseChargeDetailActivity;
import com.lormevio.accounting.jz.fixedFINProdcut.FixedFINProductDetailActivity;
import com.lormevio.accounting.jz.fundAccount.CreditAccountDetailActivity;
import com.lormevio.accounting.jz.loanOwed.LoanOwedDetailActivity;
import com.lormevio.accounting.jz.wish.WishDetailActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/**
 * IntentService runs each queued intent one at a time on a single worker thread, so a check and a
 * show request never overlap inside this service.
 */
public class AccountRemindService extends IntentService {

    /**
     * Action values matched in onHandleIntent; any other action is only logged.
     */
    private static final String ACTION_CHECK_REMIND = "ACTION_CHECK_REMIND";
    private static final String ACTION_SHOW_REMIND = "ACTION_SHOW_REMIND";
    /**
     * Extra key that carries the reminder id for a show request.
     */
    private static final String EXTRA_SHOW_REMIND_ID = "PARAM_SHOW_REMIND_ID";
    /**
     * Used only by onHandleIntent; the static methods create their own loggers or use Log
     * directly.
     */
    private Logger2 logger = new Logger2();

    /**
     * Queues a full rescheduling pass over the current user's reminders.
     */
    public static void startCheckRemind(Context context) {
        Intent intent = new Intent(context, AccountRemindService.class);
        intent.setAction(ACTION_CHECK_REMIND);
        context.startService(intent);
    }

    /**
     * A null or empty id is dropped here, so no service start happens and showRemind is never
     * reached through this path with such an id.
     */
    public static void startShowRemind(Context context, String remindId) {
        if (TextUtils.isEmpty(remindId))
            return;
        Intent intent = new Intent(context, AccountRemindService.class);
        intent.setAction(ACTION_SHOW_REMIND);
        intent.putExtra(EXTRA_SHOW_REMIND_ID, remindId);
        context.startService(intent);
    }

    /**
     * The name passed to the superclass labels the IntentService worker thread.
     */
    public AccountRemindService() {
        super("AccountRemindService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Anything thrown directly out of the dispatch is logged here instead of leaving
        // onHandleIntent, so later queued intents are still processed.
        try {
            String action = intent.getAction();
            if (ACTION_CHECK_REMIND.equals(action)) {
                scheduleAllReminds(this);
            } else if (ACTION_SHOW_REMIND.equals(action)) {
                showRemind(this, intent.getStringExtra(EXTRA_SHOW_REMIND_ID));
            } else {
                logger.error("AccountRemindService onHandleIntent unknown action -> %s", action);
            }
        } catch (Throwable e) {
            logger.error("AccountRemindService unCatch exception!", e);
        }
    }

    /**
     * Posts a notification for one stored reminder. When notifications are disabled for the app,
     * it returns before the lookup. Nothing is shown, the last remind date is not updated, and no
     * rescheduling is started from here. An id with no matching reminder also ends quietly.
     */
    static void showRemind(final Context context, String remindId) {
        //判断是否通知
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            Log.e("---", "通知被禁止，无法提醒！");
            return;
        }

        DaoManager2.getInstance().getRemindDao()
                .findRemind(context, remindId)
                .subscribe(new Consumer<Optional<Remind>>() {
                    @Override
                    public void accept(Optional<Remind> result) throws Exception {
                        if (!result.isPresent())
                            return;
                        Remind remind = result.get();
                        // Types 0 through 7 all take the same notification path; only the jump
                        // target built in buildRemindUri differs by type. Other types are logged
                        // in debug builds and otherwise ignored.
                        switch (remind.getType()) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                notifyRemind(context, remind);
                                break;
                            default:
                                if (AppConfig2.DEBUG)
                                    Log.e("---", "unknown type remind->" + remind);
                                break;
                        }
                    }
                });
    }

    /**
     * Sums amounts for a credit card's fund account between this month's bill day and the payment
     * due day. Both ends keep the current time of day. The result is whatever the query callback
     * stored before the method returns, and 0.0 if it stored nothing.
     */
    private double computeBillAmount(CreditExtra extra) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, extra.getBillDate());
        Date startTime = calendar.getTime();

        // A due day earlier than the bill day means payment falls in the following month. Example:
        // bill day 20, due day 5 gives a window from the 20th of this month to the 5th of next
        // month.
        if (extra.getPaymentDueDate() < extra.getBillDate())
            calendar.add(Calendar.MONTH, 1);
        // The due day is clamped to the month's length, so a due day of 31 in a 30-day month ends
        // on the 30th.
        calendar.set(Calendar.DAY_OF_MONTH, Math.min(calendar.getActualMaximum(Calendar.DAY_OF_MONTH), extra.getPaymentDueDate()));
        Date endTime = calendar.getTime();

        final AtomicReference<Double> balance = new AtomicReference<>(0.0);
        DaoManager2.getInstance().getReportQueryDao()
                .loadAmountsInRange(getApplicationContext(), extra.getFundAccount().getFundId(), startTime, endTime)
                .subscribe(new Consumer<double[]>() {
                    @Override
                    public void accept(double[] doubles) throws Exception {
                        balance.set(doubles[0]);
                    }
                });
        return balance.get();
    }

    /**
     * Builds and posts the notification for a reminder, then records the notify time, which
     * triggers rescheduling of all reminders.
     */
    private static void notifyRemind(final Context context, Remind remind) {
        Intent intent = new Intent(context, StartActivity.class);
        final Uri remindUri = buildRemindUri(context, remind);
        if (remindUri != null) {
            intent.setData(remindUri);
        }

        // Request code 333 is shared by all reminders. Whether an earlier PendingIntent gets
        // cancelled depends on Intent.filterEquals, which compares the data URI. Reminders with
        // different jump URIs keep separate PendingIntents, while those with the same URI, or
        // none, replace each other.
        PendingIntent pending = PendingIntent.getActivity(context, 333, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        String title = context.getResources().getString(R.string.app_name) + "提醒";
        // The body is the reminder name, with the memo appended in full-width parentheses when one
        // exists. Example: name "Rent" and memo "May" give "Rent（May）".
        StringBuilder content = new StringBuilder(remind.getName());
        if (!TextUtils.isEmpty(remind.getMemo())) {
            content.append("（");
            content.append(remind.getMemo());
            content.append("）");
        }
        Notification note = AppUtils.buildNotification(context, pending, title, content.toString());

        // The notification id is derived from the reminder id, so notifying the same reminder
        // again replaces its earlier notification instead of stacking a second one.
        NotificationManagerCompat.from(context).notify(remind.getRemindId().hashCode(), note);

        // The last remind date must be written before rescheduling runs. scheduleNextRemind then
        // sees today's date and computes from now, so the reminder that just fired is not
        // scheduled again for the same moment.
        DaoManager2.getInstance().getRemindDao()
                .updateLastRemindDate(JZApp.getAppContext(), remind.getRemindId(), new Date())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        //调度下一个提醒
                        scheduleAllReminds(context);
                    }
                });
    }

    /**
     * Loads the current user's reminders and flattens the list into one emission per reminder.
     * Each reminder is passed to scheduleNextRemind. A failure anywhere in the chain reaches the
     * error consumer and is only logged.
     */
    private static void scheduleAllReminds(final Context context) {
        //取当前用户的提醒
        DaoManager2.getInstance().getRemindDao()
                .listReminds(context, JZApp.getCurrentUser().getUserId())
                .toFlowable()
                .flatMap(new Function<List<Remind>, Flowable<Remind>>() {
                    @Override
                    public Flowable<Remind> apply(List<Remind> reminds) throws Exception {
                        return Flowable.fromIterable(reminds);
                    }
                })
                .subscribe(new Consumer<Remind>() {
                    @Override
                    public void accept(Remind remind) throws Exception {
                        //对每个提醒查找下次提醒，并调度
                        scheduleNextRemind(context, remind);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.e("---", "设置记账提醒失败！", throwable);
                    }
                });
    }

    /**
     * Chooses the base time for computeNextRemindTime and arms the alarm. The two days are
     * compared as yyyy-MM-dd strings in the default time zone.
     */
    private static void scheduleNextRemind(Context context, Remind remind) {
        Date lastRemindTime = remind.getLastRemindDate();
        if (lastRemindTime != null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String lastRemindDay = format.format(lastRemindTime);
            Date now = new Date();
            String nowDay = format.format(now);
            // Already reminded today, so the next time is counted from now, which moves a daily
            // reminder on to tomorrow.
            if (lastRemindDay.equals(nowDay)) {
                Date nextRemind = computeNextRemindTime(remind, now);
                setAlarm(context, remind, nextRemind);
                return;
            }
        }

        //以昨天为基准计算提醒时间
        Calendar yesterday = Calendar.getInstance();
        // With no reminder yet today, yesterday is the base, so an occurrence later today still
        // qualifies. Example: a daily 09:00 reminder checked at 08:00 yields today at 09:00.
        // Checked at 09:05, it also yields today at 09:00, which setAlarm fires at once because it
        // is within ten minutes.
        yesterday.add(Calendar.DAY_OF_MONTH, -1);

        Date nextRemind = computeNextRemindTime(remind, yesterday.getTime());
        setAlarm(context, remind, nextRemind);
    }

    /**
     * Returns the next occurrence after the day of startDate, at the reminder's own time of day.
     * It returns null for a disabled reminder (state 0), for operation type 2, for an unknown
     * cycle, and for a one-time reminder whose start has passed.
     */
    @Nullable
    public static Date computeNextRemindTime(Remind remind, Date startDate) {
        if (remind.getState() == 0 || remind.getOperationType() == 2)
            return null;

        Calendar originCalendar = Calendar.getInstance();
        originCalendar.setTime(remind.getStartDate());
        Calendar targetCalendar = Calendar.getInstance();
        targetCalendar.setTime(startDate);
        // Only the date comes from startDate; hour, minute, second and millisecond are copied from
        // the reminder's start, so every result keeps the start's time of day.
        targetCalendar.set(Calendar.HOUR_OF_DAY, originCalendar.get(Calendar.HOUR_OF_DAY));
        targetCalendar.set(Calendar.MINUTE, originCalendar.get(Calendar.MINUTE));
        targetCalendar.set(Calendar.SECOND, originCalendar.get(Calendar.SECOND));
        targetCalendar.set(Calendar.MILLISECOND, originCalendar.get(Calendar.MILLISECOND));
        long targetTime = targetCalendar.getTimeInMillis();
        // While the reminder's first occurrence is still ahead of the adjusted base, that first
        // occurrence is the answer whatever the cycle.
        if (targetTime < originCalendar.getTimeInMillis()) {
            return originCalendar.getTime();
        }

        switch (remind.getCycle()) {
            case 0: //每日
                targetCalendar.add(Calendar.DAY_OF_MONTH, 1);
                return targetCalendar.getTime();
            case 1: //每周工作日
            {
                // Workdays: Monday to Thursday step one day. Friday (index 4) adds 3, Saturday
                // adds 2 and Sunday adds 1, all landing on Monday.
                int weekdayIdx = toMondayIndex(targetCalendar);
                if (weekdayIdx < 4) { //周一到周四
                    targetCalendar.add(Calendar.DAY_OF_MONTH, 1);
                } else {
                    targetCalendar.add(Calendar.DAY_OF_MONTH, 7 - weekdayIdx);
                }
            }
            return targetCalendar.getTime();
            case 2: //每周周末
            {
                // Weekends: Monday to Friday step forward to Saturday, for example Wednesday (2)
                // adds 3. Saturday steps to Sunday, and Sunday adds 6 to reach the next Saturday.
                int weekdayIdx = toMondayIndex(targetCalendar);
                if (weekdayIdx < 5) {
                    targetCalendar.add(Calendar.DAY_OF_MONTH, 5 - weekdayIdx);
                } else if (weekdayIdx == 5) {
                    targetCalendar.add(Calendar.DAY_OF_MONTH, 1);
                } else {
                    targetCalendar.add(Calendar.DAY_OF_MONTH, 6);
                }
            }
            return targetCalendar.getTime();
            case 3: //每周
            {
                // Weekly: moves to the next day with the start's weekday, and a full week ahead
                // when the base already falls on that weekday. Example: start on Tuesday (1) and
                // base Thursday (3) gives 1 - 3 + 7 = 5 days, the next Tuesday.
                int weekdayIdx = toMondayIndex(targetCalendar);
                int originIdx = toMondayIndex(originCalendar);
                if (weekdayIdx < originIdx) {
                    targetCalendar.add(Calendar.DAY_OF_MONTH, originIdx - weekdayIdx);
                } else {
                    targetCalendar.add(Calendar.DAY_OF_MONTH, originIdx - weekdayIdx + 7);
                }
            }
            return targetCalendar.getTime();
            case 4: //每月
            {
                int originDayOfMonth = originCalendar.get(Calendar.DAY_OF_MONTH);
                // Monthly: when the base day has reached the start's day of month, the occurrence
                // moves to next month; otherwise it stays in this month. Example: start day 15 and
                // base January 10 gives January 15.
                if (targetCalendar.get(Calendar.DAY_OF_MONTH) >= originDayOfMonth)
                    targetCalendar.add(Calendar.MONTH, 1);
                targetCalendar.set(Calendar.DAY_OF_MONTH, Math.min(targetCalendar.getActualMaximum(Calendar.DAY_OF_MONTH), originDayOfMonth));
                // A month too short for the start day is clamped. Unless useEnd is 1, the date
                // then moves on one more month and gets the original day. Example: start day 31
                // and base January 31 become February 28, then March 31. With useEnd 1 the result
                // stays February 28.
                if (targetCalendar.get(Calendar.DAY_OF_MONTH) != originDayOfMonth &&
                        remind.getUseEnd() != 1) {
                    targetCalendar.add(Calendar.MONTH, 1);
                    targetCalendar.set(Calendar.DAY_OF_MONTH, originDayOfMonth);
                }
            }
            return targetCalendar.getTime();
            case 5:
            {
                //月底
                int maxDayOfMonth = targetCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                // Month end: on the last day already, the result is the last day of next month;
                // otherwise it is this month's last day. Example: February 10, 2023 gives February
                // 28; February 28, 2023 gives March 31.
                if (targetCalendar.get(Calendar.DAY_OF_MONTH) == maxDayOfMonth) {
                    targetCalendar.add(Calendar.MONTH, 1);
                    targetCalendar.set(Calendar.DAY_OF_MONTH, targetCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                } else {
                    targetCalendar.set(Calendar.DAY_OF_MONTH, maxDayOfMonth);
                }
            }
            return targetCalendar.getTime();
            case 6:
            {
                int originMonth = originCalendar.get(Calendar.MONTH);
                int originDayOfMonth = originCalendar.get(Calendar.DAY_OF_MONTH);
                // For a yearly cycle, if this year's anniversary day has already been reached, next
                // year's date is used.
                if (targetCalendar.get(Calendar.MONTH) > originMonth
                        || (targetCalendar.get(Calendar.MONTH) == originMonth
                        && targetCalendar.get(Calendar.DAY_OF_MONTH) >= Math.min(targetCalendar.getActualMaximum(Calendar.DAY_OF_MONTH), originDayOfMonth)))
                    originCalendar.set(Calendar.YEAR, targetCalendar.get(Calendar.YEAR) + 1);
                else
                    originCalendar.set(Calendar.YEAR, targetCalendar.get(Calendar.YEAR));
                //让日历重新计算各字段
                originCalendar.getTimeInMillis();
                // The forced recompute above can roll a February 29 start into March 1 of a
                // non-leap year. Resetting the month and clamping the day brings it back to
                // February 28.
                originCalendar.set(Calendar.MONTH, originMonth);
                originCalendar.set(Calendar.DAY_OF_MONTH, Math.min(originCalendar.getActualMaximum(Calendar.DAY_OF_MONTH), originDayOfMonth));
                // Unless useEnd is 1, a clamped anniversary is pushed forward a year at a time
                // until the month has the original day. Example: a February 29, 2020 start with
                // base March 1, 2021 moves from 2022 through 2023 to February 29, 2024.
                if (originCalendar.get(Calendar.DAY_OF_MONTH) != originDayOfMonth && remind.getUseEnd() != 1) {
                    while (true) {
                        originCalendar.add(Calendar.YEAR, 1);
                        originCalendar.set(Calendar.MONTH, originMonth);
                        originCalendar.set(Calendar.DAY_OF_MONTH, Math.min(originCalendar.getActualMaximum(Calendar.DAY_OF_MONTH), originDayOfMonth));
                        int day = originCalendar.get(Calendar.DAY_OF_MONTH);
                        if (day < originDayOfMonth)
                            continue;
                        break;
                    }
                }
            }
            // The yearly result is built on originCalendar, so it keeps the start's time of day.
            return originCalendar.getTime();
            case 7:
            {
                // One-time reminders return their start while it lies ahead. The check after
                // normalisation already returns it in that case, so once the start has passed this
                // cycle yields null.
                if (targetCalendar.getTimeInMillis() < originCalendar.getTimeInMillis()) {
                    return originCalendar.getTime();
                }
            }
            return null;
            default:
                return null;
        }
    }

    /**
     * DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7; adding 5 modulo 7 maps Monday 2 to 0,
     * Saturday 7 to 5 and Sunday 1 to 6.
     */
    public static int toMondayIndex(Calendar calendar) {
        return (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    /**
     * Replaces the alarm for one reminder. The broadcast intent carries the reminder id in its
     * data URI. Since Intent.filterEquals compares data, each reminder has its own PendingIntent
     * despite the fixed request code, and cancel clears only that reminder's earlier alarm.
     */
    private static void setAlarm(Context context, Remind remind, Date nextRemind) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Uri uri = Uri.fromParts("jz", "com.jz.rj", remind.getRemindId());
        PendingIntent intent = PendingIntent.getBroadcast(context, 123321, new Intent("com.jz.rj.RemindAlarm", uri, context, RemindAlarmReceiver.class), PendingIntent.FLAG_ONE_SHOT);
        // The cancel runs before the null and past checks, so a disabled or finished reminder ends
        // up with no pending alarm.
        alarmManager.cancel(intent);

        Date now = new Date();
        // Times more than ten minutes in the past are dropped. Example: at 09:05 a 09:00 time is
        // kept, while 08:50 is fifteen minutes old and skipped.
        if (nextRemind == null || nextRemind.getTime() < now.getTime() - (long)(10 * 60 * 1000)) { //提醒时间为空或者超过过去10分钟
            return;
        }

        // A kept time that is already past is raised to now, so a reminder up to ten minutes late
        // fires immediately, with RTC_WAKEUP waking the device.
        alarmManager.set(AlarmManager.RTC_WAKEUP, nextRemind.getTime() < now.getTime() ? now.getTime() : nextRemind.getTime(), intent);
        Logger2 logger2 = new Logger2("AccountRemindService");
        logger2.info("添加提醒：time=%s, type=%d, name=%s, memo=%s, id=%s",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(nextRemind)
                , remind.getType()
                , remind.getName()
                , remind.getMemo()
                , remind.getRemindId());
    }

    /**
     * Maps the reminder type to a jump URI for a detail screen. Types 2 to 7 fill params inside
     * DAO callbacks and build the URI only if some value was put by the time the size check runs.
     * Otherwise they break out to null, as do type 0 and unknown types, so StartActivity opens
     * with no data.
     */
    private static Uri buildRemindUri(Context context, Remind remind) {
        final HashMap<String, String> params = new HashMap<>();
        switch (remind.getType()) {
            case 1:
                // The add-record screen needs no parameters.
                return AppUtils.buildJumpUri(AddRecordActivity.class, null);
            case 2: {
                DaoManager2.getInstance().getCreditExtraDao()
                        .queryCreditExtrasByRemind(context, remind)
                        .subscribe(new Consumer<Optional<CreditExtra>>() {
                            @Override
                            public void accept(Optional<CreditExtra> result) throws Exception {
                                if (!result.isPresent())
                                    return;
                                // Passes the id of the fund account linked to the credit card that
                                // this reminder belongs to.
                                params.put("PARAM_ACCOUNT_ID", result.get().getFundAccount().getFundId());
                            }
                        });
                if (params.size() > 0)
                    return AppUtils.buildJumpUri(CreditAccountDetailActivity.class, params);
            }
            break;
            case 3:
            case 4: { //借贷
                // The loan is looked up under the current user with the reminder id as its key.
                // Both its id and its type, as a string, go to the detail screen.
                DaoManager2.getInstance().getLoanOwedDao()
                        .findLoanByKey(context, JZApp.getCurrentUser().getUserId(), remind.getRemindId())
                        .subscribe(new Consumer<Optional<LoanOwed>>() {
                            @Override
                            public void accept(Optional<LoanOwed> result) throws Exception {
                                if (!result.isPresent())
                                    return;
                                LoanOwed loanOwed = result.get();
                                params.put("PARAM_LOAN_OWED_ID", loanOwed.getLoanId());
                                params.put("PARAM_LOAN_OWED_TYPE", String.valueOf(loanOwed.getType()));
                            }
                        });
                if (params.size() > 0)
                    return AppUtils.buildJumpUri(LoanOwedDetailActivity.class, params);
            }
            break;
            case 5: { //心愿清单
                DaoManager2.getInstance().getWishDao()
                        .queryWishData(context, remind.getRemindId())
                        .subscribe(new Consumer<Optional<WishData>>() {
                            @Override
                            public void accept(Optional<WishData> result) throws Exception {
                                if (!result.isPresent())
                                    return;
                                WishData wishData = result.get();
                                Wish wish = wishData.getWish();
                                // The full flag compares saved money with the wish's target.
                                // Example: 500 saved against a 400 target passes "true".
                                double saveMoney = wishData.getSaveMoney();
                                params.put("PARAM_WISH_ID", wish.getWishId());
                                params.put("PARAM_EXIST_MONEY", String.valueOf(saveMoney));
                                params.put("PARAM_ACCESS_FIRST_TIME", String.valueOf(false));
                                params.put("PARAM_SAVE_MONEY_FULL", String.valueOf(saveMoney >= wish.getWishMoney()));
                            }
                        });
                if (params.size() > 0)
                    return AppUtils.buildJumpUri(WishDetailActivity.class, params);
            }
            break;
            case 6: { //理财产品
                DaoManager2.getInstance().getFixedFinanceProductDao()
                        .getProductById(context, remind.getRemindId())
                        .subscribe(new Consumer<Optional<FixedFinanceProduct>>() {
                            @Override
                            public void accept(Optional<FixedFinanceProduct> result) throws Exception {
                                FixedFinanceProduct product = null;
                                if (result.isPresent())
                                    product = result.get();
                                if (product != null)
                                    params.put("PARAM_FIN_PRODUCT_ID", product.getProductId());
                            }
                        });
                if (params.size() > 0)
                    return AppUtils.buildJumpUri(FixedFINProductDetailActivity.class, params);
            }
            break;
            case 7: {
                DaoManager2.getInstance().getExpenseChargeDao()
                        .queryExpenseChargeByRemind(context, remind)
                        .subscribe(new Consumer<ExpenseCharge>() {
                            @Override
                            public void accept(ExpenseCharge charge) throws Exception {
                                // The callback receives the charge itself rather than an Optional.
                                params.put("PARAM_CHARGE_ID", charge.getId());
                            }
                        });
                if (params.size() > 0)
                    return AppUtils.buildJumpUri(ExpenseChargeDetailActivity.class, params);
            }
            break;
        }
        return null;
    }

    /**
     * Mirrors reminders as events in a system calendar tied to the user's Android account, using
     * blocking DAO calls and ContentResolver operations.
     */
    private static class CalendarSync {
        /**
         * Both projections read a single id column, which is taken with getLong(0).
         */
        public static final String[] CALENDAR_ID_PROJECTION = new String[]{
                CalendarContract.Calendars._ID
        };
        public static final String[] EVENT_ID_PROJECTION = new String[] {
                CalendarContract.Events._ID
        };

        /**
         * Syncs all reminders of a user. Each reminder is synced inside its own try, so one
         * failure is logged and the remaining reminders are still processed.
         */
        private void syncAccountReminds(Context context, String userId) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
                    && ContextCompat.checkSelfPermission(context, "android.permission.READ_CALENDAR") != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, "android.permission.WRITE_CALENDAR") != PackageManager.PERMISSION_GRANTED) {
                new Logger2().error("无读写日历权限！");
                return;
            }

            List<Remind> reminds = DaoManager2.getInstance()
                    .getRemindDao()
                    .listReminds(context, userId)
                    .blockingGet();
            for (Remind remind : reminds) {
                try {
                    syncRemindToCalendar(context, remind);
                } catch (Throwable throwable) {
                    new Logger2("PowerRemind").error("checkAccountSetting failed", throwable);
                }
            }
        }

        @RequiresPermission("android.permission.READ_CALENDAR")
        private void syncRemindToCalendar(Context context, Remind remind) throws Throwable {
            User curUser = DaoManager2.getInstance().getUserDao().queryUserById(context, remind.getUserId()).blockingGet();
            android.accounts.Account account = UserAccountHelper.getAccount(context, curUser);

            ContentResolver cr = context.getContentResolver();

            String selection = "((account_name = ?) AND (account_type = ?))";
            String[] selArgs = new String[]{account.name, account.type};

            Cursor query = cr.query(CalendarContract.Calendars.CONTENT_URI, CALENDAR_ID_PROJECTION, selection, selArgs, null);
            long calendarId = -1;
            if (query != null) {
                if (query.moveToNext()) {
                    calendarId = query.getLong(0);
                }
                query.close();
            }
            // A calendar is only created for the current user's own reminder when that reminder is
            // enabled; otherwise the method returns with nothing written.
            if (calendarId == -1) {
                if (!remind.getUserId().equals(JZApp.getCurrentUser().getUserId())) {
                    return; //不需要为别人的账号添加本地日历
                }
                if (remind.getState() == 0) {
                    return; //还未启用提醒，不需要为其创建本地日历
                }
                calendarId = createLocalCalendar(context, account);
            }

            updateCalendarEvents(context, calendarId, remind);
        }

        private void updateCalendarEvents(Context context, long calendarId, Remind remind) {
            ContentResolver cr = context.getContentResolver();
            // Every event in the calendar is deleted first, so each sync replaces its contents. A
            // disabled reminder leaves the calendar empty.
            cr.delete(CalendarContract.Events.CONTENT_URI, "calendar_id=? ", new String[]{String.valueOf(calendarId)});
            if (remind.getState() == 0) {
                return;
            }
            //计算提醒时间
            Calendar startDate = Calendar.getInstance();
            startDate.setTime(remind.getStartDate());
            // Seconds are zeroed so the event starts on the minute; milliseconds are kept.
            startDate.set(Calendar.SECOND, 0);

            int cycle = remind.getCycle();
            // Cycle 7 becomes one non-repeating event. For other values, each of the low seven
            // bits of cycle is read as a weekday, bit 0 being Monday. Example: cycle 31
            // (0b0011111) repeats Monday through Friday.
            if (cycle == 7) {
                insertEvent(context, calendarId, null, startDate);
            } else {
                List<Integer> repeatList = new ArrayList<>();
                for (int i = 0; i < 7; i++) {
                    if ((cycle >> i & 0b00000001) == 1) {
                        repeatList.add(i);
                    }
                }
                insertEvent(context, calendarId, repeatList, startDate);
            }
        }

        /**
         * Inserts one event with a fixed title, a description built from the app name, a fixed
         * time zone and a one-hour duration. The custom app fields are only written on API 16 and
         * above.
         */
        private long insertEvent(Context context, long calendarId, List<Integer> repeatList, Calendar dtstart) {
            ContentValues values = new ContentValues();
            ContentResolver cr = context.getContentResolver();
            values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            values.put(CalendarContract.Events.TITLE, "精打细算，有吃有穿，小主快来记账啦～");
            values.put(CalendarContract.Events.DESCRIPTION, context.getResources().getString(R.string.app_name) + "-记账提醒");
            values.put(CalendarContract.Events.EVENT_TIMEZONE, "Asia/Shanghai");
            values.put(CalendarContract.Events.DTSTART, dtstart.getTimeInMillis());
            values.put(CalendarContract.Events.DURATION, "P3600S");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                values.put(CalendarContract.Events.CUSTOM_APP_PACKAGE, context.getPackageName());
                values.put(CalendarContract.Events.CUSTOM_APP_URI, "appscheme://calendar/addRecord");
            }
            if (repeatList != null) {
                String[] weekStrings = new String[]{"MO", "TU", "WE", "TH", "FR", "SA", "SU"};
                StringBuilder rrule = new StringBuilder("FREQ=WEEKLY;WKST=MO;BYDAY=");
                // repeatList holds indexes 0 to 6 from the bit loop, each mapped to its two-letter
                // day code.
                for (Integer dayOfWeek : repeatList) {
                    rrule.append(weekStrings[dayOfWeek]);
                    rrule.append(',');
                }
                // Removes the comma after the last day; with an empty list the last character is
                // '=' and nothing is removed.
                if (rrule.charAt(rrule.length() - 1) == ',') {
                    rrule.deleteCharAt(rrule.length() - 1);
                }
                values.put(CalendarContract.Events.RRULE, rrule.toString());
            }

            Uri insert = cr.insert(CalendarContract.Events.CONTENT_URI, values);
            long eventId = insert != null ? ContentUris.parseId(insert) : -1;
            // A reminder row is only added when the event insert returned a URI. It alerts (method
            // 1) five minutes before the event start.
            if (eventId != -1) { //创建了事件，就要插入提醒
                ContentValues reminderValues = new ContentValues();
                reminderValues.put(CalendarContract.Reminders.MINUTES, 5);
                reminderValues.put(CalendarContract.Reminders.EVENT_ID, eventId);
                reminderValues.put(CalendarContract.Reminders.METHOD, 1);
                cr.insert(CalendarContract.Reminders.CONTENT_URI, reminderValues);
            }
            return -1;
        }

        /**
         * Creates a visible calendar named after the app, inserted as a sync adapter. The provider
         * requires the caller-is-sync-adapter flag plus account name and type query parameters for
         * such writes. The new row's id is parsed from the returned URI.
         */
        private long createLocalCalendar(Context context, android.accounts.Account account) {
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Calendars.ACCOUNT_NAME, account.name);
            values.put(CalendarContract.Calendars.ACCOUNT_TYPE, account.type);
            values.put(CalendarContract.Calendars.VISIBLE, 1);
            values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, context.getResources().getString(R.string.app_name));
            values.put(CalendarContract.Calendars.CALENDAR_COLOR, ContextCompat.getColor(context, R.color.skin_color_text_blue));

            Uri creatUri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                    .appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, account.name)
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, account.type)
                    .build();
            return ContentUris.parseId(context.getContentResolver().insert(creatUri, values));
        }
    }
}
