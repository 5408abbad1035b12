/*
 * Lets the user pick a start day and an end day on a DateSegmentPicker and returns both to the
 * caller as epoch milliseconds. The min time from the intent bounds the picker by year and month,
 * and a start greater than zero puts the picker straight into end picking. loadChargeMonths walks
 * every month from the current one back to the min month, queries the days that hold records, and
 * marks those days on the picker. onRangeChanged drives updateDateLabels: the first pick animates
 * the start label and switches to end picking, and the second animates the end label, sets
 * RESULT_OK when that animation ends, and finishes.
 */
package com.lormevio.accounting.jz.setup;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.TextView;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.data.FormMember;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.ReportQueryDao;
import com.lormevio.accounting.ui.DateSegmentPicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DataExportSegmentPickActivity extends BaseActivity implements DateSegmentPicker.OnDateSegmentPickedListener {

    /**
     * Intent keys; title, books and members are only filled by the longest createIntent overload
     * and are null otherwise.
     */
    private static final String EXTRA_PARAM_MIN_DATE = "PARAM_MIN_DATE";
    private static final String EXTRA_PARAM_START_DATE = "PARAM_START_DATE";
    private static final String EXTRA_PARAM_TITLE = "PARAM_TITLE";
    private static final String EXTRA_PARAM_BOOKS = "PARAM_BOOKS";
    private static final String EXTRA_PARAM_MEMBERS = "PARAM_MEMBERS";

    /**
     * Result keys read back by the caller, each holding epoch milliseconds.
     */
    public static final String EXTRA_RESULT_START_DATE = "RESULT_START_DATE";
    public static final String EXTRA_RESULT_END_DATE = "RESULT_END_DATE";

    private DateSegmentPicker dateSegmentPicker;
    private View rootView;
    private Logger2 logger = new Logger2();
    /**
     * Label format with unpadded month and day, used for both the start and the end label.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年M月d日", Locale.CHINA);

    /**
     * min is the earliest selectable time; a start of -1, or any value not above zero, opens the
     * picker on start picking.
     */
    public static Intent createIntent(Context context, long min, long start) {
        return createIntent(context, min, start, null);
    }

    public static Intent createIntent(Context context, long min, long start, String title) {
        return createIntent(context, min, start, title, null, null);
    }

    public static Intent createIntent(Context context, long min, long start, String title, ArrayList<AccountBook> books, ArrayList<FormMember> members) {
        Intent intent = new Intent(context, DataExportSegmentPickActivity.class);
        intent.putExtra(EXTRA_PARAM_START_DATE, start);
        intent.putExtra(EXTRA_PARAM_MIN_DATE, min);
        intent.putExtra(EXTRA_PARAM_TITLE, title);
        intent.putExtra(EXTRA_PARAM_BOOKS, books);
        intent.putExtra(EXTRA_PARAM_MEMBERS, members);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_export_segment);
        rootView = findViewById(R.id.rootView);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        String title = getIntent().getStringExtra(EXTRA_PARAM_TITLE);
        if (!TextUtils.isEmpty(title)) setTitle(title);
        // Without a min extra the lower bound is the current time.
        long min = getIntent().getLongExtra(EXTRA_PARAM_MIN_DATE, System.currentTimeMillis());
        final long startMillis = getIntent().getLongExtra(EXTRA_PARAM_START_DATE, -1);

        dateSegmentPicker = (DateSegmentPicker) findViewById(R.id.date_segment_picker);
        dateSegmentPicker.setDateSegmentPickedListener(this);
        dateSegmentPicker.setPickingStart(true);
        Calendar minDate = Calendar.getInstance();
        minDate.setTimeInMillis(min);
        // Only the year and month of the min time are passed to the picker.
        dateSegmentPicker.setMinDate(minDate.get(Calendar.YEAR), minDate.get(Calendar.MONTH));
        Calendar calendar = Calendar.getInstance();
        // A start above zero means the start is already chosen, so the picker shows it and waits
        // for the end.
        if (startMillis > 0) {
            calendar.setTimeInMillis(startMillis);
            dateSegmentPicker.setDateStart(calendar);
            dateSegmentPicker.setPickingStart(false);
            dateSegmentPicker.setScrollY(0);
            // The label update is posted instead of being run inside onCreate, where the label and
            // the indicator have no size yet; their height and width set the animation distances.
            dateSegmentPicker.post(new Runnable() {
                @Override
                public void run() {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(startMillis);
                    updateDateLabels(true, calendar, null);
                }
            });
        } else {
            dateSegmentPicker.setPickingStart(true);
            dateSegmentPicker.setScrollY(0);
        }
        // minDate still holds the min time, so record days are loaded from that month up to the
        // current one.
        loadChargeMonths(minDate.getTime());
    }

    /**
     * Record days of one month, with accountDays keyed by day of month and true for each day that
     * has records.
     */
    static class MonthAccounts {
        public MonthAccounts(int year, int month, SparseBooleanArray accountDays) {
            this.year = year;
            this.month = month;
            this.accountDays = accountDays;
        }

        final int year;

        /**
         * 从0开始
         */
        final int month;
        final SparseBooleanArray accountDays;
    }

    /**
     * A min time in the future loads nothing. The books and members lists come from the intent and
     * pick which report query runs.
     */
    private void loadChargeMonths(final Date date) {
        if (date.getTime() > System.currentTimeMillis()) {
            return;
        }
        final ReportQueryDao reportDao = DaoManager2.getInstance().getReportQueryDao();
        final Context context = getApplicationContext();
        final User user = JZApp.getCurrentUser();
        final ArrayList<FormMember> members = getIntent().getParcelableArrayListExtra(EXTRA_PARAM_MEMBERS);
        final ArrayList<com.lormevio.accounting.db.AccountBook> books = getIntent().getParcelableArrayListExtra(EXTRA_PARAM_BOOKS);
        addSubscription(Flowable.create(new io.reactivex.FlowableOnSubscribe<int[]>() {
            @Override
            public void subscribe(FlowableEmitter<int[]> emitter) throws Exception {
                Calendar now = Calendar.getInstance();
                Calendar start = Calendar.getInstance();
                start.setTime(date);
                int year = now.get(Calendar.YEAR);
                int month = now.get(Calendar.MONTH);
                int startYear = start.get(Calendar.YEAR);
                int startMonth = start.get(Calendar.MONTH);
                // Counts down from the current month to the start month inclusive, wrapping month
                // 0 to month 11 of the previous year. Example: now in month 2 of year Y and start
                // in month 10 of Y-1 emits (Y,2), (Y,1), (Y,0), (Y-1,11) and (Y-1,10).
                while (startYear < year || (startYear == year && startMonth <= month)) {
                    emitter.onNext(new int[]{year, month});
                    month--;
                    if (month < 0) {
                        year--;
                        month = 11;
                    }
                }
                emitter.onComplete();
            }
        }, io.reactivex.BackpressureStrategy.BUFFER).flatMap(new io.reactivex.functions.Function<int[], Flowable<List<String>>>() {
            @Override
            public Flowable<List<String>> apply(final int[] yearMonth) {
                // The month is sent as 1 to 12. The books and members query runs when either list
                // was passed; otherwise the query is limited to the current user's books id.
                if (members != null || books != null) {
                    return reportDao.loadNamesByBooksAndMembers(context, user.getUserId(), yearMonth[0], yearMonth[1] + 1, books, members).toFlowable();
                } else {
                    return reportDao.loadNamesByPeriod(context, user.getUserId(), yearMonth[0], yearMonth[1] + 1, user.getBooksType().getBooksId()).toFlowable();
                }
            }
        }).map(new io.reactivex.functions.Function<List<String>, Optional<MonthAccounts>>() {
            @Override
            public Optional<MonthAccounts> apply(List<String> s) {
                // A month with no records yields an empty Optional, which the subscriber skips.
                if (s.size() == 0) {
                    return Optional.empty();
                }
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                SparseBooleanArray accountDays = new SparseBooleanArray(s.size());
                try {
                    Calendar calendar = Calendar.getInstance();
                    int year = 0;
                    int month = 0;
                    for (String day : s) {
                        calendar.setTime(format.parse(day));
                        accountDays.put(calendar.get(Calendar.DAY_OF_MONTH), true);
                        // All strings come from a single month's query; the year and month are
                        // taken from the first parsed day.
                        if (year == 0) {
                            year = calendar.get(Calendar.YEAR);
                            month = calendar.get(Calendar.MONTH);
                        }

                    }
                    return Optional.of(new MonthAccounts(year, month, accountDays));
                } catch (ParseException e) {
                    new Logger2().error("parse charge date failed!");
                    return Optional.empty();
                }
            }
        }).compose(JZApp.workerFThreadChange()).subscribe(new Consumer<Optional<MonthAccounts>>() {
            @Override
            public void accept(Optional<MonthAccounts> calendarOptional) throws Exception {
                // flatMap may deliver months in any order, and each result carries its own year
                // and month, so each month is set on the picker as it arrives.
                if (calendarOptional.isPresent() && calendarOptional.get().year != 0) {
                    MonthAccounts accounts = calendarOptional.get();
                    dateSegmentPicker.setMonthAccounts(accounts.year, accounts.month, accounts.accountDays);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                logger.error("load month accounts failed!", throwable);
            }
        }));
    }

    @Override
    public void onRangeChanged(final Calendar startDate, final Calendar endDate) {
        // Both ends null is ignored with a warning.
        if (startDate == null && endDate == null) {
            logger.warn("onDateSegmentPicked but null date！");
            return;
        }

        // The first pick fills the start label and switches the picker to end picking; the next
        // pick fills the end label, and updateDateLabels then closes the screen.
        if (dateSegmentPicker.isPickingStart()) {
            updateDateLabels(true, startDate, endDate);
            dateSegmentPicker.setPickingStart(false);
        } else {
            updateDateLabels(false, startDate, endDate);
        }
    }

    /**
     * The flag picks which pair of views is updated. The matching calendar must be non-null, and
     * for the end both must be, since both go into the result.
     */
    private void updateDateLabels(boolean start, final Calendar startDate, final Calendar endDate) {
        TextView dateDesc, dateLabel;
        if (start) {
            dateDesc = (TextView) ViewCache.findCachedView(rootView, R.id.start_desc);
            dateLabel = (TextView) ViewCache.findCachedView(rootView, R.id.start_date);
            dateLabel.setText(dateFormat.format(startDate.getTime()));
        } else {
            dateDesc = (TextView) ViewCache.findCachedView(rootView, R.id.end_desc);
            dateLabel = (TextView) ViewCache.findCachedView(rootView, R.id.end_date);
            dateLabel.setText(dateFormat.format(endDate.getTime()));
        }
        View indicator = findViewById(R.id.date_indicator);
        List<Animator> animators = new ArrayList<>(4);
        // The description shrinks from 18 to 12 and rises by the label's height divided by 1.8, so
        // a 90 px label lifts it 50 px, while the label fades in. Only the start pick slides the
        // indicator by its own width.
        animators.add(ObjectAnimator.ofFloat(dateDesc, "textSize", 18, 12));
        animators.add(ObjectAnimator
                .ofFloat(dateDesc, "translationY", 0, -dateLabel.getHeight() / 1.8f));
        animators.add(ObjectAnimator.ofFloat(dateLabel, "alpha", 0, 1));
        if (start)
            animators.add(ObjectAnimator.ofFloat(indicator, "translationX", 0, indicator.getWidth()));
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        animatorSet.setDuration(300);
        animatorSet.start();
        // The listener is attached after start(), but onAnimationEnd still fires, so the result is
        // only delivered once the 300 ms animation has finished.
        if (!start) {
            //选完了
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    Intent result = new Intent();
                    result.putExtra(EXTRA_RESULT_START_DATE, startDate.getTimeInMillis());
                    result.putExtra(EXTRA_RESULT_END_DATE, endDate.getTimeInMillis());
                    setResult(RESULT_OK, result);
                    finish();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }
}
