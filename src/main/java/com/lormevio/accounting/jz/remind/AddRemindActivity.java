/*
 * Lets the user create, edit or delete one Remind, held in the remind field that every handler
 * changes in place. onCreate reads the extras built by createIntent, initViews wires the clickable
 * rows, and bindRemind fills the form and works out the next reminder date. Picker dialogs call
 * back into onItemSelected, onTimeSet and onDateSelected, and the cycle and date callbacks run
 * checkRemindTime, which may move the date by calling onDateSelected again. Saving either writes
 * the remind through the DAO and posts a RemindParam on the event bus, or, when the caller asked
 * for no save, hands the remind back as an Activity result.
 */
package com.lormevio.accounting.jz.remind;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dialog.AlarmClockDialog;
import com.lormevio.accounting.dialog.AutoCycleDialog;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.dialog.TwoButtonDialog;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.event.RemindParam;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.fixedFINProdcut.FixedFINProductAddActivity;
import com.lormevio.accounting.jz.fundAccount.AddCreditAccountActivity;
import com.lormevio.accounting.jz.loanOwed.AddLoanOwedActivity;
import com.lormevio.accounting.jz.wish.AddWishActivity;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.sync.AccountRemindService;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import static com.lormevio.accounting.adapter.ViewCache.findCachedView;

public class AddRemindActivity extends BaseActivity
        implements View.OnClickListener, AlarmClockDialog.OnTimeSetListener, AutoCycleDialog.OnItemSelectedListener,
        DatePickerDialog.DateSetListener
{
    /**
     * Extra keys read back in onCreate, initViews, checkRemindTime and returnResult; EXTRA_REMIND
     * also names the remind extra of the result Intent.
     */
    public static final String EXTRA_REMIND = "PARAM_REMIND";
    public static final String EXTRA_SAVE_REMIND = "PARAM_SAVE_REMIND";
    public static final String EXTRA_TITLE = "PARAM_TITLE";
    public static final String EXTRA_LIMIT_TIME = "PARAM_LIMIT_TIME";
    public static final String EXTRA_FROM_ACTIVITY = "PARAM_FROM_ACTIVITY";

    /**
     * True only when an existing Remind arrived in the Intent; it picks the default title, shows
     * the delete row, lets confirmDelete proceed, and sets the RemindParam code sent after a save
     * (1 edited, 0 new).
     */
    private boolean isEditing = false;

    /**
     * The reminder being edited; its start date carries both the chosen day and the time of day,
     * and each callback rewrites it in place before saving.
     */
    private Remind remind;
    private View rootView;
    /**
     * Picker dialogs are built on first click in onClick and reused, each reloaded from the remind
     * before it is shown.
     */
    private AutoCycleDialog cycleDialog;
    private AlarmClockDialog timeDialog;
    private DatePickerDialog dateDialog;

    /**
     * Month-day warning dialog, built on the first call to showMonthDayWarning and shown again on
     * later calls.
     */
    private Dialog confirmDialog;

    /**
     * Parallel to cycleNames: entry i of one goes with entry i of the other, so value 7 shows as
     * 仅一次 and value 5 as 每月最后一天; checkRemindTime switches on these values.
     */
    final int[] cycleValues = new int[]{0, 7, 1, 2, 3, 4, 5, 6};
    final String[] cycleNames = new String[]{"每天", "仅一次", "每个工作日", "每个周末", "每周", "每月",
            "每月最后一天", "每年"};

    /**
     * When false, nothing is written to the database: saving returns the remind as a result, and
     * checkRemindTime also enforces the EXTRA_LIMIT_TIME lower bound.
     */
    private boolean shouldSaveRemind;

    /**
     * Intent for a remind that is saved to the database, with no custom title, no date limit (-1)
     * and no caller class.
     */
    public static Intent createIntent(Context context, @Nullable Remind remind)
    {
        return createIntent(context, remind, true, null, -1, null);
    }

    /**
     * Same as the two-argument form, but the caller chooses whether the remind is saved or
     * returned.
     */
    public static Intent createIntent(Context context, @Nullable Remind remind, boolean saveRemind)
    {
        return createIntent(context, remind, saveRemind, null, -1, null);
    }

    /**
     * 创建提醒Intent
     *
     * @param remind       提醒信息
     * @param saveRemind   是否需要保存提醒到数据库, 为false时以RESULT_OK和EXTRA_REMIND返回到发起的Activity
     * @param title        提醒标题
     * @param limitTime    提醒日期的下限，如借款日期
     * @param fromActivity 发起Intent的Activity类名
     */
    public static Intent createIntent(Context context, @Nullable Remind remind, boolean saveRemind, String title, long limitTime, String fromActivity)
    {
        // Every extra is set even when null; onCreate reads a missing remind as a new one, and
        // initViews uses the default title for an empty one.
        Intent intent = new Intent(context, AddRemindActivity.class);
        intent.putExtra(EXTRA_REMIND, remind);
        intent.putExtra(EXTRA_SAVE_REMIND, saveRemind);
        intent.putExtra(EXTRA_LIMIT_TIME, limitTime);

        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_FROM_ACTIVITY, fromActivity);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_clock_setup);

        Remind remind = getIntent().getParcelableExtra(EXTRA_REMIND);
        // Defaults to true, so an Intent built without createIntent saves to the database.
        shouldSaveRemind = getIntent().getBooleanExtra(EXTRA_SAVE_REMIND, true);

        isEditing = remind != null;

        if (remind != null)
        {
            this.remind = remind;
        } else
        {
            // A new remind gets a random UUID string as its identifier; bindRemind later gives it
            // the current time as its start date.
            this.remind = new Remind(UUID.randomUUID().toString());
            isEditing = false;
        }

        // initViews must run first because bindRemind and every callback look up views under
        // rootView, which initViews assigns.
        initViews();
        bindRemind();
    }

    private void initViews()
    {
        rootView = findViewById(R.id.rootView);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // With a tinted status bar the toolbar gets top padding equal to the status bar height, so
        // its content sits below the bar.
        if (isStatusBarTintEnabled())
        {
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }
        String title = getIntent().getStringExtra(EXTRA_TITLE);

        if (TextUtils.isEmpty(title))
        {
            title = isEditing ? "编辑提醒" : "添加提醒";
        }

        setTitle(title);

        findCachedView(rootView, R.id.remind_ok).setOnClickListener(this);
        findCachedView(rootView, R.id.remind_cycle_group).setOnClickListener(this);
        findCachedView(rootView, R.id.remind_time_group).setOnClickListener(this);
        findCachedView(rootView, R.id.remind_next_time_group).setOnClickListener(this);
        findCachedView(rootView, R.id.remind_delete).setOnClickListener(this);
        // The delete row is shown only for an existing remind, matching the isEditing guard in
        // confirmDelete.
        findCachedView(rootView, R.id.remind_delete).setVisibility(isEditing ? View.VISIBLE : View.GONE);
    }


    /**
     * Copies the remind into the form and sets the time before the date: onTimeSet fixes hour and
     * minute on the start date, and the later onDateSelected replaces only year, month and day, so
     * both parts survive.
     */
    private void bindRemind()
    {
        EditText etxName = (EditText) findCachedView(rootView, R.id.remind_name);
        etxName.requestFocus();
        String name = remind.getName();

        if (!TextUtils.isEmpty(name))
        {
            etxName.setText(name);
            etxName.setSelection(etxName.length());
        }

        EditText tvMemo = (EditText) findCachedView(rootView, R.id.remind_memo);
        tvMemo.setText(remind.getMemo());
        tvMemo.setSelection(tvMemo.length());

        // Suppresses the month-day warning while an existing remind is loaded; for a new remind
        // the warning can still appear here.
        initializing = isEditing;
        int cycle = remind.getCycle();
        // Falls back to index 1 (仅一次) for the label when the stored cycle is not in cycleValues;
        // the stored value itself is kept.
        int index = 1;

        for (int i = 0; i < cycleValues.length; i++)
        {
            if (cycleValues[i] == cycle)
            {
                index = i;
                break;
            }
        }

        // The date and cycle checks of checkRemindTime are not run here, so a stored start date
        // keeps its recurrence anchor. They run later, from onDateSelected.
        remind.setCycle(cycle);
        ((TextView) findCachedView(rootView, R.id.remind_cycle)).setText(cycleNames[index]);

        // A new remind starts from the current moment; onTimeSet then clears its seconds and the
        // date may be moved below.
        if (remind.getStartDate() == null)
        {
            remind.setStartDate(new Date());
        }

        Calendar calendar = Calendar.getInstance();

        calendar.setTime(remind.getStartDate());
        // Re-applies the stored hour and minute, which sets seconds to zero and fills the time
        // label.
        onTimeSet(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));

        //计算提醒开始时间
        Date lastRemindTime = remind.getLastRemindDate();
        Date now = new Date();

        // Days are compared as strings from DateUtils.formatDate; a null last remind date counts
        // as not today.
        boolean isSameDay = lastRemindTime != null && DateUtils.formatDate(lastRemindTime).equals(DateUtils.formatDate(now));

        //若上一次提醒时间不是当天，则以昨天计算提醒日期
        if (!isSameDay)
        {
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DATE, -1);
            now = yesterday.getTime();
        }

        // When the service returns null, the start date itself is shown as the next date.
        Date nextTime = AccountRemindService.computeNextRemindTime(remind, now);

        calendar.setTime(nextTime == null ? remind.getStartDate() : nextTime);

        // Only the day of nextTime is taken; onDateSelected keeps the start date's time of day and
        // then runs checkRemindTime, which may still shift the date.
        onDateSelected(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        // Cleared so that later changes made by the user can show the month-day warning.
        initializing = false;
    }

    @Override
    public void onItemSelected(int value, String title)
    {
        // Re-checks the current date against the new cycle; for example, choosing 每月最后一天 while the
        // date is the 10th moves it to the month's last day.
        remind.setCycle(value);
        ((TextView) findCachedView(rootView, R.id.remind_cycle)).setText(title);

        checkRemindTime();
    }

    /**
     * Keeps the date part of the start date, replaces hour and minute and zeroes the seconds; hour
     * 8 and minute 5 show as 08:05.
     */
    @Override
    public void onTimeSet(int hourOfDay, int minute)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(remind.getStartDate());
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);

        calendar.set(Calendar.SECOND, 0);
        remind.setStartDate(calendar.getTime());

        TextView view = (TextView) findCachedView(rootView, R.id.remind_time);
        view.setText(String.format(Locale.CHINA, "%02d:%02d", hourOfDay, minute));
    }

    /**
     * Takes a 0-based month as Calendar does. Only year, month and day change, so the hour and
     * minute from onTimeSet stay; the label shows the date with its weekday, then checkRemindTime
     * validates it.
     */
    @Override
    public void onDateSelected(int year, int month, int day)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(remind.getStartDate());

        cal.set(year, month, day);
        remind.setStartDate(cal.getTime());

        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd E", Locale.CHINA);

        ((TextView) findCachedView(rootView, R.id.remind_next_time)).setText(format.format(cal.getTime()));

        checkRemindTime();
    }

    // 检查提醒日期是否合法及是否与提醒周期相符，不符时提示用户并更新日期
    private void checkRemindTime()
    {
        // Each correction below goes through onDateSelected, which calls this method again on the
        // new date; a null start date skips all checks.
        if (remind.getStartDate() == null)
        {
            return;
        }

        // Both sides are truncated to the start of the day, so an earlier time today still counts
        // as today and is accepted.
        Calendar calendar = Calendar.getInstance();
        DateUtils.truncateToDay(calendar);
        long now = calendar.getTimeInMillis();

        calendar.setTime(remind.getStartDate());
        DateUtils.truncateToDay(calendar);

        if (calendar.getTimeInMillis() < now)
        {
            // A past day is replaced by today, keeping the chosen time of day.
            showToast("提醒日期小于当前日期");

            calendar = Calendar.getInstance();
            onDateSelected(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

            return;
        }

        // The lower bound applies only when the remind is returned to a caller. The default of -1
        // lies before every later date, so all pass; a date before the limit shows a message and
        // returns without changing the date or running the cycle checks.
        if (!shouldSaveRemind)
        {
            Intent intent = getIntent();
            Date limitTime = new Date(intent.getLongExtra(AddRemindActivity.EXTRA_LIMIT_TIME, -1));

            //若提醒时间小于最大期限,如: 还款日,到期日等
            if (calendar.getTimeInMillis() < limitTime.getTime())
            {
                showToast("提醒日期小于借款日期");
                return;
            }
        }

        switch (remind.getCycle())
        {
            // Cycle 1 (每个工作日): an index of 5 or 6 moves forward 7 - index days, so index 6 moves 1
            // day and index 5 moves 2 days, landing 7 days after that week's index 0 day.
            case 1:
            {
                //周一到周五
                int day = AccountRemindService.toMondayIndex(calendar);

                if (day >= 5)
                {
                    showToast("提醒周期和下次提醒时间不符,已更新时间");
                    calendar.add(Calendar.DATE, 7 - day);
                    onDateSelected(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                }
            }

            break;
            // Cycle 2 (每个周末): an index below 5 moves forward 5 - index days, so index 2 moves 3
            // days, landing on that week's index 5 day.
            case 2:
            {
                //周六周日
                int day = AccountRemindService.toMondayIndex(calendar);

                if (day < 5)
                {
                    showToast("提醒周期和下次提醒时间不符,已更新时间");
                    calendar.add(Calendar.DATE, 5 - day);
                    onDateSelected(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                }
            }

            break;
            // Cycle 5 (每月最后一天): any other day jumps to the month's actual last day, such as 28 or
            // 29 in February and 30 or 31 elsewhere.
            case 5:
            {
                //每月最后
                int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

                if (calendar.get(Calendar.DAY_OF_MONTH) != lastDay)
                {
                    showToast("提醒周期和下次提醒时间不符,已更新时间");
                    calendar.set(Calendar.DAY_OF_MONTH, lastDay);
                    onDateSelected(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                }
            }

            break;

            // Cycles 6 (每年) and 4 (每月): days 29 to 31 do not exist in every month, so the user is
            // asked how to treat them and the answer is stored through setUseEnd.
            case 6:
            case 4:
            {
                int day = calendar.get(Calendar.DAY_OF_MONTH);

                if (day > 28)
                {
                    showMonthDayWarning(day);
                }
            }

            break;
        }
    }

    /**
     * Set only by bindRemind while an existing remind is loaded; showMonthDayWarning returns at
     * once while it is true.
     */
    private boolean initializing = false;

    private void showMonthDayWarning(int day)
    {
        if (initializing)
        {
            return;
        }

        // The warning text receives the chosen day twice, for example 30 and 30.
        String format = String.format(getString(R.string.remind_month_day_warning), day, day);

        if (confirmDialog == null)
        {
            confirmDialog = new TwoButtonDialog(this)
                    .setMessage(format)
                    .setPositiveButton(R.string.auto_pass, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The auto_pass button stores 0 in useEnd; the use_last_day button
                            // stores 1.
                            remind.setUseEnd(0);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.use_last_day, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            remind.setUseEnd(1);
                            dialog.dismiss();
                        }
                    });

            confirmDialog.show();
        } else
        {
            confirmDialog.show();
        }
    }


    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.remind_ok:
                saveRemind();
                break;

            case R.id.remind_next_time_group:
                if (dateDialog == null)
                {
                    dateDialog = new DatePickerDialog(this, this);
                    dateDialog.setTitle("选择日期");
                }

                // Each picker is seeded from the current remind before showing, so a reopened
                // dialog shows the latest value rather than its last selection.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(remind.getStartDate());
                dateDialog.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH), false);
                dateDialog.show();
                break;

            case R.id.remind_time_group:
                if (timeDialog == null)
                {
                    timeDialog = new AlarmClockDialog(this, this);
                    timeDialog.setTitle("提醒闹钟");
                }

                calendar = Calendar.getInstance();
                calendar.setTime(remind.getStartDate());
                timeDialog.setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
                timeDialog.show();
                break;
            case R.id.remind_cycle_group:
                if (cycleDialog == null)
                {
                    cycleDialog = new AutoCycleDialog(this, this, cycleValues, cycleNames);
                    cycleDialog.setTitle("提醒周期");
                }

                // The dialog was built from the same value and name arrays, so its choices match
                // the lookup in bindRemind.
                cycleDialog.setSelectedValue(remind.getCycle());
                cycleDialog.show();
                break;
            case R.id.remind_delete:
                confirmDelete();
                break;
            default:
                break;
        }
    }

    /**
     * Validates the name, fills the remaining fields, then either inserts through the DAO or
     * returns the remind; date, time and cycle were already set by the callbacks.
     */
    private void saveRemind()
    {
        EditText etxName = (EditText) findCachedView(rootView, R.id.remind_name);
        EditText etxMemo = (EditText) findCachedView(rootView, R.id.remind_memo);

        // An empty name stops the save with a message; the memo may be empty.
        if (TextUtils.isEmpty(etxName.getText()))
        {
            showToast("请输入提醒名称");
            return;
        }

        remind.setName(etxName.getText().toString());
        remind.setMemo(etxMemo.getText().toString());

        // A remind without an owner is assigned to the current user; an existing owner is kept.
        if (remind.getUserId() == null)
        {
            remind.setUserId(JZApp.getCurrentUser().getUserId());
        }

        remind.setState(1);

        if (shouldSaveRemind)
        {
            // The DAO call is passed through JZApp.workerSThreadChange and its Integer result is
            // handled in the subscriber, where a value above 0 counts as saved.
            addSubscription(DaoManager2.getInstance().getRemindDao().insertRemind(this, remind)
                    .compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer<Object>()
                    {
                        @Override
                        public void accept(Object o) throws Exception
                        {
                            onSaveResult((Integer) o);
                        }

                        public void onSaveResult(Integer integer) throws Exception
                        {
                            // On success the remind checker is restarted, the screen closes, a
                            // delayed sync is scheduled and a RemindParam (1 edited, 0 new) tells
                            // listeners such as the remind list to reload; finish only schedules
                            // the close, so the later calls still run.
                            if (integer > 0)
                            {
                                AccountRemindService.startCheckRemind(asContext());
                                finish();
                                JZApp.doDelaySync();

                                JZApp.getEBus().post(new RemindParam(remind, isEditing ? 1 : 0));
                            } else
                            {
                                showToast("保存失败...");
                            }
                        }
                    }, new Consumer<Object>()
                    {
                        @Override
                        public void accept(Object o) throws Exception
                        {
                            onSaveError((Throwable) o);
                        }

                        public void onSaveError(Throwable throwable) throws Exception
                        {
                            logger.d("save remind failed!", throwable);
                            showToast("保存失败！");
                        }
                    }));
        } else
        {
            // Nothing is written; the caller receives the remind through returnResult.
            returnResult(remind);
        }
    }

    private void confirmDelete()
    {
        // A new remind cannot be deleted; its delete row is hidden anyway.
        if (!isEditing)
        {
            return;
        }

        new TwoButtonDialog(this)
                .setMessage("确定要删除该提醒？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        deleteRemind();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void deleteRemind()
    {
        // The DAO delete is keyed by user id, so a missing owner is filled from the current user
        // first.
        if (remind.getUserId() == null)
        {
            remind.setUserId(JZApp.getCurrentUser().getUserId());
        }

        addSubscription(DaoManager2.getInstance().getRemindDao().deleteRemind(this, remind.getUserId(), remind)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Object>()
                {
                    @Override
                    public void accept(Object o) throws Exception
                    {
                        onDeleteResult((Integer) o);
                    }

                    public void onDeleteResult(Integer integer) throws Exception
                    {
                        // Runs for any returned value: listeners get a RemindParam with code 2,
                        // and a caller that asked for no save receives a null remind in the
                        // result.
                        AccountRemindService.startCheckRemind(asContext());
                        showToast("已删除");
                        JZApp.doDelaySync();

                        JZApp.getEBus().post(new RemindParam(remind, 2));

                        if (shouldSaveRemind)
                        {
                            finish();
                        } else
                        {
                            returnResult(null);
                        }
                    }
                }, new Consumer<Object>()
                {
                    @Override
                    public void accept(Object o) throws Exception
                    {
                        onDeleteError((Throwable) o);
                    }

                    public void onDeleteError(Throwable throwable) throws Exception
                    {
                        logger.d("deleteRemind failed!", throwable);
                        showToast("删除失败！");
                    }
                }));
    }

    //根据发起的界面设置返回的目标
    private void returnResult(Remind remind)
    {
        Intent intent = new Intent();

        // The key literal equals EXTRA_FROM_ACTIVITY. The result Intent gets the caller's class
        // only when it is one of four known screens; for any other or null name it has no
        // component, and setResult delivers it to the caller either way.
        String fromClassName = getIntent().getStringExtra("PARAM_FROM_ACTIVITY");

        if (AddLoanOwedActivity.class.getName().equals(fromClassName))
        {
            intent.setClass(this, AddLoanOwedActivity.class);
        } else if (AddCreditAccountActivity.class.getName().equals(fromClassName))
        {
            intent.setClass(this, AddCreditAccountActivity.class);
        } else if (AddWishActivity.class.getName().equals(fromClassName))
        {
            intent.setClass(this, AddWishActivity.class);
        } else if (FixedFINProductAddActivity.class.getName().equals(fromClassName))
        {
            intent.setClass(this, FixedFINProductAddActivity.class);
        }

        // remind is null after a delete; RESULT_OK is sent in both cases.
        intent.putExtra(EXTRA_REMIND, remind);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
