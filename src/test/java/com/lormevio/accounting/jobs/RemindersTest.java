/*
 * Drives reminders from the Mine tab's menu: adding one with a name, cycle and time, the
 * AlarmManager alarm it schedules, the notification RemindAlarmReceiver posts, switching the
 * reminder off and deleting it. mineMenu opens a menu row by its title and returns the activity
 * that row started. pickCycleAndTime fills the add screen's cycle and time dialogs and returns the
 * time it picked, so the matching alarm can be found. alarmOf finds a reminder's alarm by the
 * fragment of the data URI in its intent. The receiver is always called directly with the alarm's
 * saved intent, standing in for the alarm going off.
 */
package com.lormevio.accounting.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.MineMenuAdapter;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.jz.remind.AddRemindActivity;
import com.lormevio.accounting.jz.remind.RemindListActivity;
import com.lormevio.accounting.sync.RemindAlarmReceiver;
import com.lormevio.accounting.ui.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

/** Reminders from the Mine tab's menu, their alarm and notification. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RemindersTest {

    /** The app's current user is static and outlives a test in the same sandbox: the next test starts afresh. */
    @org.junit.After
    public void forgetUser() {
        com.lormevio.accounting.jz.JZApp.setCurrentUser(null);
    }

    /** Clicks the row of the Mine tab's menu with this title and opens the screen it starts. */
    static Activity mineMenu(Activity main, String title) throws Exception {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3);
        // The pager is settled on page 3 before mine_menu_list is looked up, so the list and its
        // adapter exist.
        AppHost.settle();
        ListView list = main.findViewById(R.id.mine_menu_list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh by getView and matched by its mine_menu_name text; the first
            // match is clicked, and the activity it started is returned.
            View row = adapter.getView(i, null, list);
            if (title.equals(((TextView) row.findViewById(R.id.mine_menu_name)).getText().toString())) {
                row.performClick();
                AppHost.settle();
                return AppHost.next();
            }
        }
        // A missing title fails the test here instead of returning null to the caller.
        throw new AssertionError("no menu row " + title);
    }

    @Test
    public void addRemindSetsAlarmWhoseNotificationOpensTheApp_thenSwitchOffAndDelete() throws Exception {
        Activity list = mineMenu(AppHost.startMain(), MineMenuAdapter.TITLE_REMIND);
        assertTrue(list instanceof RemindListActivity);
        ListView remindList = list.findViewById(R.id.remind_list);
        // Reminders may already exist at start, so later counts are compared to this number rather
        // than to a fixed one.
        int before = remindList.getAdapter().getCount();
        System.out.println("[test] reminders at start: " + before);

        list.findViewById(R.id.remind_add).performClick();
        Activity add = AppHost.next();
        assertTrue(add instanceof AddRemindActivity);
        // no name: refused with the app's message
        add.findViewById(R.id.remind_ok).performClick();
        assertEquals("请输入提醒名称", ShadowToast.getTextOfLatestToast());

        ((EditText) add.findViewById(R.id.remind_name)).setText("记账");
        // Row 0 of the cycle dialog must read 每天; the returned Calendar holds the time the alarm
        // should fire.
        Calendar at = pickCycleAndTime(add, 0, "每天");
        add.findViewById(R.id.remind_ok).performClick();
        AppHost.settle();
        // A saved reminder finishes the add screen; the refused attempt above left it open.
        assertTrue(add.isFinishing());

        assertEquals(before + 1, remindList.getAdapter().getCount());
        // The new reminder's position is found by its name rather than assumed to be first or
        // last.
        int pos = 0;
        while (!"记账".equals(((Remind) remindList.getAdapter().getItem(pos)).getName())) pos++;

        // the alarm is set for the chosen time and fires RemindAlarmReceiver
        ShadowAlarmManager alarms = shadowOf((AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // The total is kept so the switch below can be shown to remove exactly one alarm.
        int alarmsOn = scheduled.size();
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        for (ShadowAlarmManager.ScheduledAlarm a : scheduled)
            if (a.getTriggerAtMs() / 60000 == at.getTimeInMillis() / 60000) alarm = a;
        assertNotNull(alarm);
        // The alarm's PendingIntent is read back through its shadow to get the intent it would
        // deliver.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(RemindAlarmReceiver.class.getName(), fired.getComponent().getClassName());
        // Calling the receiver with the saved intent does what the alarm firing would, so the
        // notification can be checked.
        new RemindAlarmReceiver().onReceive(AppHost.app(), fired);
        AppHost.settle();

        NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        // Exactly one notification: its text is the reminder's name, and tapping it opens
        // StartActivity.
        assertEquals(1, posted.size());
        assertEquals("记账", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(), open.getComponent().getClassName());

        // switch it off: the alarm goes
        View row = remindList.getAdapter().getView(pos, null, remindList);
        ((android.widget.CompoundButton) row.findViewById(R.id.remind_switch)).setChecked(false);
        // Unchecking the switch on a freshly built row cancels the alarm; settling lets that run
        // before the alarms are counted again.
        AppHost.settle();
        assertEquals(alarmsOn - 1, alarms.getScheduledAlarms().size());

        // edit, then delete
        remindList.performItemClick(row, pos, 0);
        // A click on the row opens the reminder for editing, and only then is the delete button
        // visible.
        Activity edit = AppHost.next();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.remind_delete).getVisibility());
        edit.findViewById(R.id.remind_delete).performClick();
        // Delete asks for confirmation first; the dialog's positive button confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        AppHost.settle();
        assertEquals("已删除", ShadowToast.getTextOfLatestToast());
        // After deletion the list is back to the count it had at start.
        assertEquals(before, remindList.getAdapter().getCount());
    }

    /** A yearly reminder that went off on its day is set again for next year, not for today once more. */
    @Test
    public void yearlyReminderThatWentOffIsSetForNextYear() throws Exception {
        Activity list = mineMenu(AppHost.startMain(), MineMenuAdapter.TITLE_REMIND);
        list.findViewById(R.id.remind_add).performClick();
        Activity add = AppHost.next();
        ((EditText) add.findViewById(R.id.remind_name)).setText("年费");
        // Row 7 of the cycle dialog must read 每年, with the time five minutes ahead as in the daily
        // test.
        pickCycleAndTime(add, 7, "每年");
        add.findViewById(R.id.remind_ok).performClick();
        AppHost.settle();

        ListView remindList = list.findViewById(R.id.remind_list);
        int pos = 0;
        while (!"年费".equals(((Remind) remindList.getAdapter().getItem(pos)).getName())) pos++;
        // The reminder's id ties it to its alarm: alarmOf compares it with the fragment of each
        // alarm intent's data URI.
        String id = ((Remind) remindList.getAdapter().getItem(pos)).getRemindId();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE));
        // Firing the alarm once, as on its day, makes the receiver schedule the following
        // occurrence.
        new RemindAlarmReceiver().onReceive(AppHost.app(), shadowOf(alarmOf(alarms, id).operation).getSavedIntent());
        AppHost.settle();

        Calendar nextYear = Calendar.getInstance();
        nextYear.add(Calendar.MONTH, 11);
        // The alarm is looked up again after the receiver ran, so this is the trigger time it set.
        long next = alarmOf(alarms, id).getTriggerAtMs();
        // The new trigger must fall more than eleven months from now. A reminder set again for
        // today would be only minutes away; for example, one picked at now plus 5 minutes must now
        // fire after now plus 11 months.
        assertTrue("next alarm " + new java.util.Date(next), next > nextYear.getTimeInMillis());
    }

    /** On the add screen, picks the cycle at that row of its dialog and a time five minutes from now, kept within today. */
    private static Calendar pickCycleAndTime(Activity add, int row, String cycleName) {
        // Tapping the group opens the cycle dialog; its RecyclerView has no child views until it
        // is measured and laid out.
        add.findViewById(R.id.remind_cycle_group).performClick();
        android.support.v7.widget.RecyclerView items = ShadowDialog.getLatestDialog().findViewById(R.id.items);
        items.measure(0, 0);
        // Laying it out in a fixed 1000 by 2000 area creates the rows, so getChildAt(row) returns
        // one.
        items.layout(0, 0, 1000, 2000);
        items.getChildAt(row).performClick();
        // The chosen row is checked by the text it puts into remind_cycle.
        assertEquals(cycleName, ((TextView) add.findViewById(R.id.remind_cycle)).getText().toString());
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 5);
        // Five minutes ahead can pass midnight; stepping back six minutes then lands one minute
        // before now, still today. For example, 23:57 becomes 00:02 tomorrow and then 23:56 today.
        if (at.get(Calendar.DATE) != Calendar.getInstance().get(Calendar.DATE)) at.add(Calendar.MINUTE, -6); // today's
        add.findViewById(R.id.remind_time_group).performClick();
        // The hour wheel is set to the hour of the day and the minute wheel to the minute; seconds
        // are not set, which is why the alarms are matched by minute.
        Dialog clock = ShadowDialog.getLatestDialog();
        ((WheelView) clock.findViewById(R.id.dayHour)).setCurrentPos(at.get(Calendar.HOUR_OF_DAY));
        ((WheelView) clock.findViewById(R.id.dayMinute)).setCurrentPos(at.get(Calendar.MINUTE));
        clock.findViewById(R.id.ok).performClick();
        return at;
    }

    /**
     * Returns the first scheduled alarm whose intent carries this reminder id as its URI fragment;
     * if none does, the test fails.
     */
    private static ShadowAlarmManager.ScheduledAlarm alarmOf(ShadowAlarmManager alarms, String remindId) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
            if (remindId.equals(shadowOf(a.operation).getSavedIntent().getData().getFragment())) return a;
        throw new AssertionError("no alarm for " + remindId);
    }

    /** A reminder switched on or off keeps that position when its row is drawn again. */
    @Test
    public void switchedReminderShowsItsNewStateWhenItsRowIsDrawnAgain() throws Exception {
        Activity list = mineMenu(AppHost.startMain(), MineMenuAdapter.TITLE_REMIND);
        ListView remindList = list.findViewById(R.id.remind_list);
        // Row 0 is whichever reminder comes first; the test needs only that one exists, and it
        // flips that row's switch to the opposite of what it shows.
        View row = remindList.getAdapter().getView(0, null, remindList);
        android.widget.CompoundButton onOff = row.findViewById(R.id.remind_switch);
        boolean turnedTo = !onOff.isChecked();
        onOff.setChecked(turnedTo);
        AppHost.settle();
        // Passing null as convertView builds a new view, so its switch can only take the flipped
        // state from the data behind the row, not from the view that was clicked.
        View again = remindList.getAdapter().getView(0, null, remindList);
        assertEquals(turnedTo, ((android.widget.CompoundButton) again.findViewById(R.id.remind_switch)).isChecked());
    }
}
