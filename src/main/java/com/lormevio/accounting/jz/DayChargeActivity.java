/*
 * Shows one month as a calendar, with dots on days that have records, and lists the picked day's
 * records below it, with a way to share a poster image of that list. CalendarPicker drives
 * loading: onMonthChanged updates the month label and fetches the days that have records, and
 * onDateSelected fetches that day's items and totals. Both queries run as Rx subscriptions
 * registered with addSubscription and come back through JZApp.workerSThreadChange before touching
 * views. Events from the app bus reload the picked day and its month when a record on that day
 * changes or the current user's data is refreshed.
 */
package com.lormevio.accounting.jz;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.FeatureSwitch;
import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.DayListAdapter;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.ReportQueryDao;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.dialog.ShareDialog;
import com.lormevio.accounting.event.UserChargeParam;
import com.lormevio.accounting.event.UserUpdateParam;
import com.lormevio.accounting.ui.CalendarPicker;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.util.ShareImageUtil;
import com.lormevio.accounting.util.StatusBarUtil;
import com.lormevio.accounting.util.ToastCompat;
import com.belnorex.yysharelib.ShareHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 日历
 */

public class DayChargeActivity extends BaseActivity implements View.OnClickListener, CalendarPicker.CalendarListener
{
    /**
     * Root of the layout; every ViewCache lookup in this class searches under it, so it must be
     * set in initViews before any calendar or empty-state lookup.
     */
    private View rootView;
    /**
     * Holds the picked day's items, its date and the two totals; buildShareImage reads all of them
     * back when building the poster.
     */
    private DayListAdapter adapter;
    private RecyclerView dayChargeList;
    /**
     * Time in milliseconds of the last accepted share tap, used by shareScreenshot to drop repeats
     * within 2000 ms; the initial 0 lets the first tap through.
     */
    private long lastShareTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_day_charge);

        // Views and the calendar listener are set up before the picked date is set below, so any
        // callback raised by setUserPickedDate already reaches this activity.
        initViews();

        CalendarPicker calendarPicker = ViewCache.findCachedView(rootView, R.id.calendar);
        // Starts the calendar on the current date.
        calendarPicker.setUserPickedDate(new Date(), true);

        // Listens to the app event bus and routes the two event types it handles; objects of any
        // other type are ignored.
        addSubscription(JZApp.getEBus().toObservable()
                .subscribe(new Consumer<Object>()
                {
                    @Override
                    public void accept(Object data)
                    {
                        if (data instanceof UserChargeParam)
                            onChargeEvent((UserChargeParam) data);
                        else if (data instanceof UserUpdateParam)
                            onDataRefreshEvent((UserUpdateParam) data);
                    }
                }));
    }

    private void initViews()
    {
        rootView = findViewById(R.id.rootView);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Clears the default title; the month is shown in the month_now text view instead.
        setTitle(null);

        CalendarPicker calendarPicker = ViewCache.findCachedView(rootView, R.id.calendar);
        calendarPicker.setCalendarListener(this);
        // Only days of the shown month are drawn, and setShowMonthDayAccountDots turns on the
        // markers that setMonthAccounts fills.
        calendarPicker.setShowNextMonthDays(false);
        calendarPicker.setShowPrevMonthDays(false);
        calendarPicker.setShowMonthDayAccountDots(true);
        findViewById(R.id.month_before).setOnClickListener(this);
        findViewById(R.id.month_after).setOnClickListener(this);
        findViewById(R.id.add_account).setOnClickListener(this);
        findViewById(R.id.take_account).setOnClickListener(this);
        findViewById(R.id.ll_share).setOnClickListener(this);

        dayChargeList = (RecyclerView) findViewById(R.id.day_charge_list);
        dayChargeList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new DayListAdapter(this);
        dayChargeList.setAdapter(adapter);

        if (isStatusBarTintEnabled())
        {
            // Posted so it runs after the first layout pass, when toolbar.getHeight() has been
            // measured; read any earlier, the height would still be 0.
            dayChargeList.post(new Runnable()
            {
                @Override
                public void run()
                {
                    final View calEntry = findViewById(R.id.calendar_container);
                    final int statusBarHeight = StatusBarUtil.getStatusBarHeight(asContext());
                    // Height is read before the status bar padding is added, so the offset is
                    // toolbar plus status bar, e.g. 56 + 24 = 80 px, and the calendar and divider
                    // are pushed below both.
                    final int topPadding = toolbar.getHeight() + statusBarHeight;
                    toolbar.setPadding(0, statusBarHeight, 0, 0);
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) calEntry.getLayoutParams();
                    layoutParams.topMargin = topPadding;
                    calEntry.setLayoutParams(layoutParams);

                    View divider = findViewById(R.id.toolbar_divider);
                    ViewGroup.MarginLayoutParams dividerLayoutParams = (ViewGroup.MarginLayoutParams) divider.getLayoutParams();
                    dividerLayoutParams.topMargin = topPadding;
                    divider.setLayoutParams(dividerLayoutParams);
                }
            });
        }
    }

    @Override
    public void onClick(View v)
    {
        CalendarPicker calendarPicker = ViewCache.findCachedView(rootView, R.id.calendar);
        switch (v.getId())
        {
            // Both buttons open the record editor preset to the picked day's time in milliseconds.
            case R.id.take_account:
            case R.id.add_account:
                startActivity(AddRecordActivity.intentForDate(this, calendarPicker.getUserPickedDate().getTimeInMillis()));
                break;
            case R.id.month_before:
                // Only moves the calendar; data for the new month is loaded when the picker calls
                // onMonthChanged.
                calendarPicker.previousMonth();
                break;
            case R.id.month_after:
                calendarPicker.nextMonth();
                break;
            case R.id.ll_share:
                //分享截图
                shareScreenshot();
                break;
        }
    }

    // 分享截图
    private void shareScreenshot()
    {
        // 防止快速点击造成的重复生成截图和分享
        if (System.currentTimeMillis() - lastShareTime <= 2000)
            return;

        // Example: a tap at 10000 ms is accepted and stored; one at 11500 ms gives 1500 <= 2000
        // and is dropped; one at 12001 ms gives 2001 and goes through.
        lastShareTime = System.currentTimeMillis();

        // The image is built and saved on the calling thread before the dialog receives its path.
        String jpgPath = buildShareImage();
        EventTracker.track(this, "calendar_share", "日历-分享");
        ShareDialog shareDialog = new ShareDialog(this, jpgPath);
        shareDialog.showFromActivity(this);
    }

    /**
     * Renders the visible day list, the day and three total strings into a poster bitmap, saves it
     * as a JPEG and returns the path given back by ShareImageUtil.saveBitmap.
     */
    private String buildShareImage()
    {
        Calendar day = Calendar.getInstance();
        day.setTime(adapter.getDate());

        List<String> items = new ArrayList<>();
        // 总收入
        String incomeText;
        // Large amounts are shortened to a whole count of units; the cast binds to the amount
        // before the division, so 123,456,789 gives "> 1亿  " and 25,000,000 gives "> 2千万  ", while
        // smaller values use the separator format.
        if (adapter.getIncome() >= 100000000)
            incomeText = "> " + (int) adapter.getIncome() / 100000000 + "亿  ";
        else if (adapter.getIncome() >= 10000000)
            incomeText = "> " + (int) adapter.getIncome() / 10000000 + "千万  ";
        else
            incomeText = AppUtils.formatMoneyWithSeparator(adapter.getIncome());

        items.add(incomeText);

        //总支出
        String expenseText;
        if (adapter.getExpense() >= 100000000)
            expenseText = "> " + (int) adapter.getExpense() / 100000000 + "亿  ";
        else if (adapter.getExpense() >= 10000000)
            expenseText = "> " + (int) adapter.getExpense() / 10000000 + "千万  ";
        else
            expenseText = AppUtils.formatMoneyWithSeparator(adapter.getExpense());
        items.add(expenseText);

        // 结余
        String balanceText;
        // Balance is income minus expense; a negative balance is below both thresholds and falls
        // through to the separator format.
        double balance = adapter.getIncome() - adapter.getExpense();
        if (balance >= 100000000)
            balanceText = "> " + (int) balance / 100000000 + "亿  ";
        else if (balance >= 10000000)
            balanceText = "> " + (int) balance / 10000000 + "千万  ";
        else
            balanceText = AppUtils.formatMoneyWithSeparator(balance);
        items.add(balanceText);

        // Bitmap of the list as currently laid out, so the poster shows what the RecyclerView
        // holds at share time.
        Bitmap screenshot = ShareImageUtil.captureRecyclerView(dayChargeList, 1);

        // The poster combines the list bitmap, the adapter's date, the three strings in the order
        // income, expense, balance, and the adapter's item count less one.
        Bitmap dayCharge = ShareImageUtil.buildCalendarPoster(this, screenshot, day, items, adapter.getItemCount() - 1);

        return ShareImageUtil.saveBitmap(this, "camera/dayaccount.jpg", dayCharge);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Share results coming back from another app go to ShareHelper first; which is 0 for
        // success, 1 for cancel and 2 for error, each shown as a toast, and any other value is
        // only logged.
        ShareHelper.handleActivityResult(requestCode, resultCode, data, new ShareHelper.ShareCallback()
        {
            @Override
            public void onShareResult(int type, int which)
            {
                if (which == 0)
                {    //分享成功
                    ToastCompat.makeText(asContext(), "分享成功", Toast.LENGTH_SHORT).show();
                }
                else if (which == 2)
                {//分享错误
                    ToastCompat.makeText(asContext(), "分享出错", Toast.LENGTH_SHORT).show();
                }
                else if (which == 1)
                {//分享取消
                    ToastCompat.makeText(asContext(), "分享取消", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Log.e("share", "???????");
                }
            }
        });
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called by the calendar when the shown month changes; month is 1-based, so %02d turns 3 into
     * "03".
     */
    @Override
    public void onMonthChanged(int year, int month)
    {
        ((TextView) ViewCache.findCachedView(rootView, R.id.month_now))
                .setText(String.format(Locale.getDefault(), "%d年%02d月", year, month));

        loadMonthAccounts(year, month);
    }

    /**
     * Loads the record dates of one month (month 1-based) for the current user and book, and hands
     * the calendar a SparseBooleanArray keyed by day of month, or null when there are none.
     */
    private void loadMonthAccounts(final int year, final int month)
    {
        User user = JZApp.getCurrentUser();
        addSubscription(DaoManager2.getInstance().getReportQueryDao()
                .loadNamesByPeriod(this, user.getUserId(), year, month, user.getBooksType().getBooksId())
                .map(new Function<List<String>, Optional<SparseBooleanArray>>()
                {
                    @Override
                    public Optional<SparseBooleanArray> apply(List<String> dates)
                    {
                        // An empty list gives Optional.empty, so orNull later passes null to the
                        // calendar.
                        if (dates.size() == 0)
                            return Optional.empty();

                        // Strings are parsed as yyyy-MM-dd; a string for the 7th becomes key 7 set
                        // to true, and a repeat of the same day just sets the same key again.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                        SparseBooleanArray chargeDays = new SparseBooleanArray(dates.size());
                        try
                        {
                            Calendar cal = Calendar.getInstance();
                            for (String dateStr : dates)
                            {
                                cal.setTime(dateFormat.parse(dateStr));
                                chargeDays.put(cal.get(Calendar.DAY_OF_MONTH), true);
                            }

                            return Optional.of(chargeDays);
                        }
                        catch (ParseException e)
                        {
                            // One string that fails to parse turns the whole month into empty
                            // rather than a partial map.
                            new Logger2().log("parse charge date failed!");
                        }

                        return Optional.empty();
                    }
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Optional<SparseBooleanArray>>()
                {
                    @Override
                    public void accept(Optional<SparseBooleanArray> op)
                    {
                        CalendarPicker calendarPicker = ViewCache.findCachedView(rootView, R.id.calendar);
                        // year and month are the captured arguments, so the result is tied to the
                        // month that was requested even if the calendar has moved on since.
                        calendarPicker.setMonthAccounts(year, month, op.orNull());
                    }
                }, new Consumer<Throwable>()
                {
                    @Override
                    public void accept(Throwable throwable)
                    {
                        new Logger2().log("load month accounts failed!");
                    }
                }));
    }

    /**
     * month arrives 1-based while Calendar months are 0-based, hence month - 1; the time of day
     * stays that of now.
     */
    @Override
    public void onDateSelected(int year, int month, int day)
    {
        Calendar cal = Calendar.getInstance();
        cal.set(year, month - 1, day);
        loadDay(cal.getTime());
    }

    /**
     * Reloads only when the changed record falls on the picked day; then both the day list and the
     * dots for that day's month are refreshed.
     */
    private void onChargeEvent(UserChargeParam param)
    {
        CalendarPicker calendarPicker = ViewCache.findCachedView(rootView, R.id.calendar);

        if (param.charge != null && isSameDay(calendarPicker.getUserPickedDate().getTime(), param.charge.getDate()))
        {
            Date day = calendarPicker.getUserPickedDate().getTime();
            Calendar cal = Calendar.getInstance();
            cal.setTime(day);

            loadDay(day);
            // Calendar.MONTH is 0-based, so + 1 gives the 1-based month that loadMonthAccounts
            // expects.
            loadMonthAccounts(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1);
        }
    }

    /**
     * Compares year, month and day in the default time zone, ignoring time of day.
     */
    private boolean isSameDay(Date day1, Date day2)
    {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(day1);
        cal2.setTime(day2);

        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
                cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Runs the item query and the amounts query for one day and zips them, so the UI is updated
     * only once both have emitted.
     */
    private void loadDay(final Date date)
    {
        ReportQueryDao queryDao = DaoManager2.getInstance().getReportQueryDao();
        User user = JZApp.getCurrentUser();
        addSubscription(queryDao.loadChargeItemsByDateAndKey(getApplicationContext(), user.getUserId(), date, user.getBooksType().getBooksId())
                .zipWith(queryDao.loadAmountsByDateAndKey(getApplicationContext(), user.getUserId(), date, user.getBooksType().getBooksId()),
                        new BiFunction<List<ChargeItemData>, double[], ChargeResult>()
                        {
                            @Override
                            public ChargeResult apply(List<ChargeItemData> items, double[] amounts)
                            {
                                return new ChargeResult(items, amounts);
                            }
                        })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<ChargeResult>()
                {
                    @Override
                    public void accept(ChargeResult result)
                    {
                        // With no items the list is hidden and the empty view shown; the adapter
                        // keeps its earlier data.
                        if (result.charges == null || result.charges.size() == 0)
                            showEmptyState(true);
                        else
                        {
                            showEmptyState(false);
                            // The first two entries of the amounts array are passed along with the
                            // items and date, so the array must hold at least two values.
                            adapter.updateData(result.charges, date, result.amounts[0], result.amounts[1]);
                        }
                    }
                }, new Consumer<Throwable>()
                {
                    @Override
                    public void accept(Throwable throwable)
                    {
                        // A failure in either query shows one toast, and the screen keeps what it
                        // had.
                        onLoadError(throwable);
                    }

                    private void onLoadError(Throwable throwable)
                    {
                        showToast("读取失败！");
                    }
                }));
    }

    /**
     * Ignored unless the update concerns the current user; otherwise the picked day and its month
     * are reloaded the same way as in onChargeEvent.
     */
    private void onDataRefreshEvent(UserUpdateParam param)
    {
        if (!param.currentUser)
            return;

        CalendarPicker calendarPicker = ViewCache.findCachedView(rootView, R.id.calendar);
        Date day = calendarPicker.getUserPickedDate().getTime();
        Calendar cal = Calendar.getInstance();
        cal.setTime(day);

        loadDay(day);
        loadMonthAccounts(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1);
    }

    /**
     * 读取结果
     */
    private static class ChargeResult
    {
        /**
         * Pairs the two zipped query results so that one consumer receives both.
         */
        final List<ChargeItemData> charges;
        final double[] amounts;

        public ChargeResult(List<ChargeItemData> charges, double[] amounts)
        {
            this.charges = charges;
            this.amounts = amounts;
        }
    }

    /**
     * Switches between the empty view and the list; the share button is hidden when empty and
     * otherwise follows FeatureSwitch.shareEnabled.
     */
    private void showEmptyState(boolean empty)
    {
        if (empty)
        {
            ViewCache.findCachedView(rootView, R.id.day_empty_container).setVisibility(View.VISIBLE);
            ViewCache.findCachedView(rootView, R.id.ll_share).setVisibility(View.GONE);
            ViewCache.findCachedView(rootView, R.id.day_charge_list).setVisibility(View.GONE);
        }
        else
        {
            ViewCache.findCachedView(rootView, R.id.day_empty_container).setVisibility(View.GONE);
            ViewCache.findCachedView(rootView, R.id.day_charge_list).setVisibility(View.VISIBLE);
            ViewCache.findCachedView(rootView, R.id.ll_share).setVisibility(
                    FeatureSwitch.shareEnabled ? View.VISIBLE : View.GONE);
        }
    }

}
