/*
 * Lets the user create or edit a reminder with a name, memo, repeat cycle, time of day and next
 * date, and then either saves it or hands it back to the caller. The reminder's start date holds
 * both the date and the time. onTimeSet replaces only the hour and minute, onDateSet replaces only
 * the day, and onDateSet then runs refreshRemindDate, which may move the date to fit the cycle by
 * calling onDateSet again. bindRemindData fills the screen once at startup, with the initializing
 * flag turned on. Saving and deleting go through the remind service, then reschedule alarms and
 * post a RemindChangedEvent.
 */
package com.lormevio.accounting.jz;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.aa;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.a.ViewFinder;
import com.lormevio.accounting.b.DataManager;
import com.lormevio.accounting.c.RemindChangedEvent;
import com.lormevio.accounting.d.ConfirmDialog2;
import com.lormevio.accounting.d.CycleDialog;
import com.lormevio.accounting.d.DatePickerDialog;
import com.lormevio.accounting.d.TimePickerDialog;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.g.CalendarUtils;

import e.n;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * 添加提醒/编辑提醒
 */
public class AddRemindActivity extends BaseActivity
        implements View.OnClickListener, TimePickerDialog.OnTimeSetListener, CycleDialog.CycleListener,
        DatePickerDialog.DateSetListener {

    /**
     * Intent extra keys. LOAN_DATE is a fourth extra that is only used as a literal string.
     */
    public static final String REMIND_PARAM = "PARAM_REMIND";
    public static final String SAVE_REMIND_PARAM = "PARAM_SAVE_REMIND";
    public static final String TITLE_PARAM = "PARAM_TITLE";

    private View rootView;
    /**
     * The one reminder this screen edits. Every picker callback writes straight into it, so its
     * start date always reflects what the screen shows.
     */
    private Remind remind;
    /**
     * True only when a reminder was passed in. It decides the title, whether the delete button is
     * shown, and the event code sent after a save (1 for edited, 0 for new).
     */
    private boolean editing = false;
    /**
     * True persists the reminder through the service. False returns it to the caller with
     * setResult instead.
     */
    private boolean saveRemind;//add a remind or a function of select remind for something else

    private TimePickerDialog timePickerDialog;
    private CycleDialog cycleDialog;
    private DatePickerDialog datePickerDialog;
    private Dialog monthDayDialog;

    /**
     * Parallel to CYCLE_LABELS: index i in the dialog stands for cycle value CYCLE_VALUES[i]. For
     * example, label index 4 ("每周") maps to value 3. The values 1, 2, 4, 5 and 6 are the ones
     * refreshRemindDate checks.
     */
    final int[] CYCLE_VALUES = {0, 7, 1, 2, 3, 4, 5, 6};
    final String[] CYCLE_LABELS = {"每天", "仅一次", "每个工作日", "每个周末", "每周", "每月", "每月最后一天", "每年"};

    /**
     * Suppresses the month-day warning dialog while bindRemindData replays the stored date through
     * onDateSet.
     */
    private boolean initializing = false;

    /**
     * Defaults to persisting the reminder, with no custom title and a loan date of -1.
     */
    public static Intent createIntent(Context context, @aa Remind remind) {
        return createIntent(context, remind, true, null, -1L);
    }

    public static Intent createIntent(Context context, @aa Remind remind, boolean save) {
        return createIntent(context, remind, save, null, -1L);
    }

    public static Intent createIntent(Context context, @aa Remind remind, boolean save, String title, long date) {
        Intent intent = new Intent(context, AddRemindActivity.class);
        intent.putExtra(REMIND_PARAM, remind);
        intent.putExtra(SAVE_REMIND_PARAM, save);
        intent.putExtra("LOAN_DATE", date);
        intent.putExtra(TITLE_PARAM, title);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_clock_setup);

        // A null extra means "add". A new reminder gets a random UUID as its id.
        Remind remind = getIntent().getParcelableExtra(REMIND_PARAM);
        saveRemind = getIntent().getBooleanExtra(SAVE_REMIND_PARAM, true);
        editing = remind != null;
        if (remind != null)
            this.remind = remind;
        else {
            this.remind = new Remind(UUID.randomUUID().toString());
            editing = false;
        }
        // initViews must run first because it sets rootView, and every lookup in bindRemindData
        // uses it.
        initViews();
        bindRemindData();
    }

    private void initViews() {
        rootView = findViewById(R.id.rootView);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        String title = getIntent().getStringExtra(TITLE_PARAM);
        if (TextUtils.isEmpty(title))
            title = editing ? "编辑提醒" : "添加提醒";
        setTitle(title);
        ViewFinder.find(rootView, R.id.remind_ok).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.remind_cycle_group).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.remind_time_group).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.remind_next_time_group).setOnClickListener(this);
        View delView = ViewFinder.find(rootView, R.id.remind_delete);
        delView.setVisibility(editing ? View.VISIBLE : View.GONE);
        delView.setOnClickListener(this);
    }

    private void bindRemindData() {
        EditText etText = (EditText) ViewFinder.find(rootView, R.id.remind_name);
        etText.requestFocus();
        String name = remind.getName();
        if (!TextUtils.isEmpty(name)) {
            etText.setText(name);
            etText.setSelection(etText.length());
        }
        etText = (EditText) ViewFinder.find(rootView, R.id.remind_memo);
        etText.setText(remind.getMemo());
        etText.setSelection(etText.length());
        //设置标志，表示禁止弹出月中日期选择警告对话框
        initializing = editing;//编辑状态，表示已经有提醒日期，所以禁止弹警告
        int cycle = remind.getCycle();
        // Falls back to index 1 ("仅一次", value 7) when the stored cycle is not in CYCLE_VALUES. A
        // new reminder's default cycle (whatever Remind gives) is matched the same way.
        int cycleIdx = 1;
        for (int i = 0; i < CYCLE_VALUES.length; i++)
            if (CYCLE_VALUES[i] == cycle) {
                cycleIdx = i;
                break;
            }
        // The date and cycle checks of refreshRemindDate are not run here, so a stored start date
        // keeps its recurrence anchor. They run later, from onDateSet.
        remind.setCycle(cycle);
        ((TextView) ViewFinder.find(rootView, R.id.remind_cycle)).setText(CYCLE_LABELS[cycleIdx]);
        // Every later step reads the start date, so a new reminder gets the current date and time
        // first.
        if (remind.getStartDate() == null) {
            remind.setStartDate(new Date());
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(remind.getStartDate());
        // Replays the stored time so that the time label is filled in and the seconds are zeroed.
        onTimeSet(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        // Reminder dates are compared on yyyy-MM-dd strings, so any time on the same calendar day
        // counts as "reminded today".
        boolean remindToday = false;
        Date lastDate = remind.getLastRemindDate();
        Date now = new Date();
        if (lastDate != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            if (dateFormat.format(lastDate).equals(dateFormat.format(now))) {
                remindToday = true;
            }
        }
        // Yesterday's date, used as the search base when the reminder has not fired today.
        // Otherwise the base is now.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -1);

        Date nextDate = com.lormevio.accounting.sync.AccountRemindService.getNextRemindDate(remind,
                remindToday ? now : c.getTime());

        // A null result from getNextRemindDate falls back to the stored start date.
        calendar.setTime(nextDate != null ? nextDate : remind.getStartDate());
        onDateSet(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        initializing = false;
    }

    @Override
    public void onCycleSelected(int cycle, String text) {
        // Saves the chosen cycle, then checks the current date against the new cycle at once. For
        // example, switching to "每个周末" while a weekday is selected moves the date forward.
        remind.setCycle(cycle);
        ((TextView) ViewFinder.find(rootView, R.id.remind_cycle)).setText(text);
        refreshRemindDate();
    }

    @Override
    public void onTimeSet(int hours, int minutes) {
        //修改提醒时间，也要保存提醒日期，变相地只更新时间，而不改日期
        Calendar calendar = Calendar.getInstance();
        // Keeps the year, month and day of the start date and only swaps the time. For example, 9
        // and 5 give the label "09:05".
        calendar.setTime(remind.getStartDate());
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, 0);//清零
        remind.setStartDate(calendar.getTime());
        ((TextView) ViewFinder.find(rootView, R.id.remind_time)).setText(String.format(Locale.CHINA, "%02d:%02d", hours, minutes));
    }

    @Override
    public void onDateSet(int year, int month, int day) {
        //只修改日期，保留时间
        Calendar calendar = Calendar.getInstance();
        // month is zero-based, as Calendar expects. The hour and minute already in the start date
        // are kept.
        calendar.setTime(remind.getStartDate());
        calendar.set(year, month, day);
        remind.setStartDate(calendar.getTime());

        // Locale.CHINA makes E print the Chinese weekday name after the date.
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd E", Locale.CHINA);
        ((TextView) ViewFinder.find(rootView, R.id.remind_next_time)).setText(format.format(calendar.getTime()));
        // May call onDateSet again with a corrected date. That nested call re-runs this check on a
        // date that now passes it, which ends the cycle.
        refreshRemindDate();
    }

    private void refreshRemindDate() {
        //根据选定的周期调整提醒日期
        if (remind.getStartDate() == null) return;
        // Both sides are cut to midnight with clearTime, so only the calendar day is compared and
        // an earlier time today still passes.
        Calendar current = Calendar.getInstance();
        CalendarUtils.clearTime(current);
        long currentTime = current.getTimeInMillis();
        current.setTime(remind.getStartDate());
        CalendarUtils.clearTime(current);
        if (current.getTimeInMillis() < currentTime) {
            showToast("提醒日期小于当前日期");
            // Resets to today, keeping the chosen time, and returns. The nested onDateSet then
            // does the cycle checks on today's date.
            current = Calendar.getInstance();
            onDateSet(current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH));
            return;
        }
        if (!saveRemind) {
            // With the default extra of -1, the loan date is just before the epoch, so every date
            // passes. When the check fails, only a toast is shown, the date is kept, and the cycle
            // checks are skipped.
            Date date = new Date(getIntent().getLongExtra("LOAN_DATE", -1));
            if (current.getTimeInMillis() < date.getTime()) {
                showToast("提醒日期小于借款日期");
                return;
            }
        }
        switch (remind.getCycle()) {
            case 1://每个工作日，检查提醒日期是否为双休日
                int week = com.lormevio.accounting.sync.AccountRemindService.getDayOfWeekIndex(current);//返回值>=5 表示双休日
                if (week >= 5) {//日期为双休日
                    showToast("提醒周期和下次提醒时间不符,已更新时间");
                    // Moves forward by 7 - week days, so index 5 moves 2 days and index 6 moves 1
                    // day.
                    current.add(Calendar.DATE, 7 - week);
                    onDateSet(current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH));
                }
                break;
            case 2://每个周末
                week = com.lormevio.accounting.sync.AccountRemindService.getDayOfWeekIndex(current);
                if (week < 5) {//日期不是双休日
                    showToast("提醒周期和下次提醒时间不符,已更新时间");
                    // Moves forward by 5 - week days to reach index 5. For example, index 2 moves
                    // 3 days.
                    current.add(Calendar.DATE, 5 - week);
                    onDateSet(current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH));
                }
                break;
            case 4://每月/每年在同一天，检查日期是否大于28(月日)
            case 6:
                // Despite its name, this variable holds the day of the month. Days 29 to 31 do not
                // exist in every month, so the user is asked how such months should be handled.
                int month = current.get(Calendar.DATE);
                if (month > 28) {//弹出警告
                    showMonthDayWarning(month);
                }
                break;
            case 5://月尾，检查是否是月尾
                // For example, the 12th of a 30-day month is moved to the 30th.
                int maxMonth = current.getActualMaximum(Calendar.DATE);
                if (current.get(Calendar.DATE) != maxMonth) {
                    showToast("提醒周期和下次提醒时间不符,已更新时间");
                    current.set(Calendar.DATE, maxMonth);
                    onDateSet(current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH));
                }
                break;
            default:
                break;
        }
    }

    private void showMonthDayWarning(int month) {
        // Skipped while loading an existing reminder, whose choice was already made.
        if (initializing) return;
        // The day is passed twice because the format string takes it twice.
        String msg = String.format(getString(R.string.remind_month_day_warning), month, month);
        // The dialog is built once and reused. Its buttons record the choice in useEnd: 0 for
        // auto_pass, 1 for use_last_day.
        if (monthDayDialog == null) {
            monthDayDialog = new ConfirmDialog2(this).setMessage(msg)
                    .setPositiveButton(R.string.auto_pass, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            remind.setUseEnd(0);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.use_last_day, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            remind.setUseEnd(1);
                            dialog.dismiss();
                        }
                    });
            monthDayDialog.show();
        } else monthDayDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.remind_delete://删除记录，先询问，再删除
                confirmDelete();
                break;
            case R.id.remind_cycle_group://鸣铃周期
                // Each picker dialog is created the first time it is needed and then reused.
                // Before each show it is loaded with the reminder's current value.
                if (cycleDialog == null) {
                    cycleDialog = new CycleDialog(this, this, CYCLE_VALUES, CYCLE_LABELS);
                    cycleDialog.setTitle("提醒周期");
                }
                cycleDialog.setSelectedCycle(remind.getCycle());
                cycleDialog.show();
                break;
            case R.id.remind_time_group://闹钟时间
                if (timePickerDialog == null) {
                    timePickerDialog = new TimePickerDialog(this, this);
                    timePickerDialog.setTitle("提醒闹钟");
                }
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(remind.getStartDate());
                timePickerDialog.setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
                timePickerDialog.show();
                break;
            case R.id.remind_next_time_group://显示下一次的提醒日期
                if (datePickerDialog == null) {
                    datePickerDialog = new DatePickerDialog(this, this);
                    datePickerDialog.setTitle("选择日期");
                }
                Calendar cal = Calendar.getInstance();
                cal.setTime(remind.getStartDate());
                datePickerDialog.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                        cal.get(Calendar.DATE), false);
                datePickerDialog.show();
                break;
            case R.id.remind_ok://保存修改
                saveRemind();
                break;
        }
    }

    //保存修改
    private void saveRemind() {
        EditText etText = (EditText) ViewFinder.find(rootView, R.id.remind_name);
        EditText etMemo = (EditText) ViewFinder.find(rootView, R.id.remind_memo);
        // An empty name shows a prompt and leaves the reminder and screen unchanged.
        if (TextUtils.isEmpty(etText.getText())) {
            showToast("请输入提醒名称");
        } else {
            remind.setName(etText.getText().toString());
            remind.setMemo(etMemo.getText().toString());
            // The current user is set only when the reminder has none, so an edited reminder keeps
            // its owner.
            if (remind.getUser() == null)
                remind.setUser(JZApp.getCurrentUser());
            // State 1 is written on every save, for both new and edited reminders.
            remind.setState(1);
            if (saveRemind) {
                addSubscription(DataManager.getInstance().getRemindService().saveRemind(this, remind).a(JZApp.workerThreadChange()).b(
                        new n() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                logger.d("save remind failed!", e);
                                showToast("保存失败！");
                            }

                            @Override
                            public void onNext(Object ret) {
                                // The result is cast to Integer, and a positive count means the
                                // save succeeded. Alarms are rescheduled before finishing so they
                                // match the stored reminders.
                                if ((Integer) ret > 0) {
                                    com.lormevio.accounting.sync.AccountRemindService.scheduleReminds(getContext());
                                    finish();
                                    JZApp.doDelaySync();
                                    JZApp.getEBus().post(new RemindChangedEvent(remind, editing ? 1 : 0));
                                } else
                                    showToast("保存失败...");
                            }
                        }));
            } else {//选择提醒，返回提醒
                // Only the REMIND_PARAM extra matters to the caller. The reminder goes back
                // through onActivityResult and is not stored here.
                Intent intent = new Intent(AddRemindActivity.this, AddLoanOwedActivity.class);
                intent.putExtra(REMIND_PARAM, remind);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    private void confirmDelete() {
        // Does nothing for a new reminder. Its delete button is hidden anyway.
        if (editing)
            new ConfirmDialog2(this).setMessage("确定要删除该提醒？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteRemind();
                            dialog.dismiss();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
    }

    private void deleteRemind() {
        // Needs a user because the delete call takes the user as well as the reminder.
        if (remind.getUser() == null)
            remind.setUser(JZApp.getCurrentUser());
        addSubscription(DataManager.getInstance().getRemindService().deleteRemind(this, remind.getUser(), remind).a(
                JZApp.workerThreadChange()).b(new n() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                logger.d("deleteRemind failed!", e);
                showToast("删除失败！");
            }

            @Override
            public void onNext(Object ret) {
                //删除提醒 ret>0
                if ((Integer) ret > 0) {
                    com.lormevio.accounting.sync.AccountRemindService.scheduleReminds(getContext());
                    showToast("已删除");
                    finish();
                    JZApp.doDelaySync();
                    JZApp.getEBus().post(new RemindChangedEvent(remind, 2));
                }
            }
        }));
    }
}
