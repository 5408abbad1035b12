/*
 * Edits a single account reminder: its on/off switch, a time of day and a set of weekdays. On
 * start it secures the calendar read and write permissions, asking again or closing the screen on
 * refusal, and only then loads the reminder asynchronously. The loaded AccountRemind is the shared
 * state: the switch listener, the time dialog callback and the cycle dialog callback write into it
 * and set the changed flag. A back press saves it only when that flag is set, giving it a random
 * id on its first save.
 */
package com.lormevio.accounting.jz;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Switch;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.AccountRemind;
import com.lormevio.accounting.dialog.CyclePickerDialog;
import com.lormevio.accounting.dialog.TimePickerDialog;
import com.lormevio.accounting.service.DataServiceFactory;
import com.lormevio.accounting.ui.ViewUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public class AccountRemindActivity extends BaseActivity implements View.OnClickListener, CyclePickerDialog.CycleSelectListener, TimePickerDialog.TimeSetListener {

    private View rootView;
    /**
     * Null until the asynchronous load finishes; the switch listener guards against null, but
     * onTimeSet, onCycleSet and saveRemind use it directly.
     */
    AccountRemind remind;
    /**
     * Set by any edit to the switch, time or cycle and read only in onBackPressed to decide
     * whether to save.
     */
    boolean changed = false;
    private static final int REQUEST_CALENDAR_PERMISSION = 1;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_clock_setup);
        initViews();
        // refreshViews calls setTime and setSelectedDays on both dialogs, so they must be built
        // before the reminder can be shown.
        timePickerDialog = new TimePickerDialog(this, this);
        cyclePickerDialog = new CyclePickerDialog(this, this);

        final int targetSdk = 22;
        int sdk = Build.VERSION.SDK_INT;
        // Because && binds tighter than ||, the READ_CALENDAR check applies only above SDK 22
        // while the WRITE_CALENDAR check applies on every version.
        if (sdk > targetSdk && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            // no permission
            requestCalendarPermission();
        } else {
            loadRemind();
        }
    }

    private void requestCalendarPermission() {
        // When either permission asks for a rationale, a dialog is shown first, and choosing to
        // continue requests the permissions again.
        boolean showExplain = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_CALENDAR) ||
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CALENDAR);
        // With no rationale needed the system dialog is shown directly; the custom dialog's cancel
        // button closes the screen instead of requesting.
        if (!showExplain) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR}, REQUEST_CALENDAR_PERMISSION);
        } else {
            new AlertDialog.Builder(this).setMessage("提醒仅会在您的系统日历应用里面创建一个提醒日程\n拒绝日历权限将会使记账提醒功能不可用~").setPositiveButton("继续", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(AccountRemindActivity.this, new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR}, REQUEST_CALENDAR_PERMISSION);
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CALENDAR_PERMISSION) {
            boolean granted = true;
            // A single denied result makes the whole request count as refused; an empty result
            // array leaves granted true and goes on to load.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            if (granted) {
                loadRemind();
            } else {
                // A refusal that may still be asked again goes back to requesting, which brings up
                // the rationale dialog; otherwise the screen closes. Returning skips the superclass
                // handler for this request code.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_CALENDAR) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CALENDAR)) {
                    requestCalendarPermission();
                } else {
                    finish();
                }
                return;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void initViews() {
        rootView = findViewById(R.id.rootView);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        findViewById(R.id.alarm_cycle_setup).setOnClickListener(this);
        ViewUtils.findView(rootView, R.id.alarm_time).setOnClickListener(this);
        ((Switch) ViewUtils.findView(rootView, R.id.alarm_switch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Toggles made before the reminder has loaded change nothing and are not recorded.
                if (remind != null) {
                    boolean oldOn = remind.getSwitchStatus() == 1;
                    // Comparing with the stored status keeps refreshViews, which sets the switch
                    // to that same value, from marking the reminder as changed.
                    if (isChecked != oldOn) {
                        // 说明用户点击了switch
                        remind.setSwitchStatus(isChecked ? 1 : 0);
                        changed = true;
                    }
                }
            }
        });
    }

    /**
     * Requires remind to be loaded; pushes its switch state, time and weekday cycle into the views
     * and into both dialogs.
     */
    final void refreshViews() {
        Switch alarmSwitch = (Switch) ViewUtils.findView(rootView, R.id.alarm_switch);
        alarmSwitch.setChecked(remind.getSwitchStatus() == 1, false);

        String time = remind.getTime();
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.CHINA);
        // A null or unparsable time leaves the calendar at the current moment, and that time is
        // then written back, so a reminder without a time takes the present time; a parsed value
        // such as 7:30 is normalised to 07:30.
        if (time != null) {
            try {
                Date date = format.parse(time);
                calendar.setTime(date);
            } catch (ParseException e) {
            }
        }
        remind.setTime(format.format(calendar.getTime()));
        showTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        timePickerDialog.setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);

        // Bit i of dayCycle marks weekday index i, with 0 as Monday through 6 as Sunday; for
        // example 96 (binary 1100000) yields days 5 and 6. The same days go into a set for the
        // label and a list for the dialog.
        int dayCycle = remind.getDayCycle();
        Set<Integer> daySet = new HashSet<>(7);
        List<Integer> daySet2 = new ArrayList<>(7);
        for (int i = 0; i < 7; i++) {
            if ((dayCycle >> i & 1) == 1) {
                daySet.add(i);
                daySet2.add(i);
            }
        }
        showCycle(daySet);
        cyclePickerDialog.setSelectedDays(daySet2);
    }

    /**
     * Converts 24-hour values into a 上午/下午 prefix plus a zero-padded 12-hour clock, so 13:05 shows
     * as 下午 01:05 and 12:00 as 下午 00:00.
     */
    private void showTime(int hour, int minute) {
        TextView timeText = (TextView) ViewUtils.findView(rootView, R.id.alarm_time);
        StringBuilder builder = new StringBuilder();
        if (hour >= 12) {
            builder.append("下午 ");
            hour -= 12;
        } else {
            builder.append("上午 ");
        }
        if (hour < 10) builder.append("0");
        builder.append(hour);
        builder.append(":");
        if (minute < 10) builder.append("0");
        builder.append(minute);
        timeText.setText(builder);
    }

    private void showCycle(Set<Integer> selectedDays) {
        TextView cycleView = (TextView) ViewUtils.findView(rootView, R.id.alarm_cycle);
        // The TreeSet sorts the days, so the label lists them in week order regardless of the
        // input order.
        TreeSet<Integer> daySet = new TreeSet<>(selectedDays);
        int size = daySet.size();
        if (size == 7) {
            cycleView.setText("每天");
        } else if (isWorkdays(daySet)) {
            cycleView.setText("工作日");
        } else if (isWeekend(daySet)) {
            cycleView.setText("周末");
        } else {
            // Indices must be 0 to 6 to index the names; an empty set produces an empty label.
            StringBuilder builder = new StringBuilder();
            String[] days = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};
            for (Integer day : daySet) {
                builder.append(days[day]).append(",");
            }
            if (builder.length() > 0 && builder.charAt(builder.length() - 1) == ',') {
                builder.deleteCharAt(builder.length() - 1);
            }
            cycleView.setText(builder);
        }
    }

    private boolean isWorkdays(Set<Integer> daySet) {
        // Workdays are indices 0 to 4, Monday to Friday, and the size check rules out any weekend
        // day being present as well.
        return daySet.size() == 5 && daySet.contains(1) && daySet.contains(2) && daySet.contains(3) && daySet.contains(4) && daySet.contains(0);
    }

    private boolean isWeekend(Set<Integer> daySet) {
        return daySet.size() == 2 && daySet.contains(5) && daySet.contains(6);
    }

    private TimePickerDialog timePickerDialog;
    private CyclePickerDialog cyclePickerDialog;

    @Override
    protected void onDestroy() {
        // Dialogs still showing are dismissed before the activity goes away, so their windows are
        // not left attached to a destroyed activity.
        if (timePickerDialog != null && timePickerDialog.isShowing()) {
            timePickerDialog.dismiss();
        }
        if (cyclePickerDialog != null && cyclePickerDialog.isShowing()) {
            cyclePickerDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.alarm_time:
                timePickerDialog.show();
                break;
            case R.id.alarm_cycle_setup:
                cyclePickerDialog.show();
                break;
        }
    }

    /**
     * Stores the time zero-padded as HH:mm, the same pattern refreshViews parses; hour 9 and
     * minute 5 become 09:05.
     */
    @Override
    public void onTimeSet(int hour, int minute) {
        showTime(hour, minute);
        StringBuilder builder = new StringBuilder();
        builder.append(hour < 10 ? "0" + hour : hour).append(":");
        builder.append(minute < 10 ? "0" + minute : minute);
        remind.setTime(builder.toString());
        changed = true;
    }

    /**
     * Folds the chosen days into the bit mask refreshViews reads; days 0 and 2 give 1 | 4 = 5, and
     * an empty selection gives 0.
     */
    @Override
    public void onCycleSet(Set<Integer> selectedDays) {
        showCycle(selectedDays);
        int cycle = 0;
        for (Integer selectedDay : selectedDays) {
            cycle |= 1 << selectedDay;
        }
        remind.setDayCycle(cycle);
        changed = true;
    }

    /**
     * Shows the loading state and hands the result to LoadRemindSubscriber; the subscription is
     * registered through addSubscription with the base activity.
     */
    private void loadRemind() {
        showLoading();
        addSubscription(DataServiceFactory.getInstance().getAccountRemindService().loadAccountRemind(this, JZApp.getCurrentUser()).d(c.i.h.d())
                .a(c.a.b.a_2.a()).b(new LoadRemindSubscriber(this)));
    }

    /**
     * Saving happens only on this path, and before the superclass finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (changed) {
            saveRemind();
        }
        super.onBackPressed();
    }

    /**
     * The service and subscriber get the application context, and this call is not passed to
     * addSubscription, unlike the load.
     */
    final void saveRemind() {
        if (remind.getRemindId() == null) {
            remind.setRemindId(UUID.randomUUID().toString());
        }
        AccountRemind ms = remind;
        Context context = getApplicationContext();
        DataServiceFactory.getInstance().getAccountRemindService().saveAccountRemind(context, ms).d(c.i.h.d())
                .a(c.a.b.a_2.a()).b(new SaveRemindSubscriber(this, context, ms));
    }

}
