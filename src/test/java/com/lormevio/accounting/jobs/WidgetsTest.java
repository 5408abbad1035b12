/*
 * Tests the three home-screen widget providers with two Robolectric shadows that make widgets
 * behave more like on a device. HostPendingIntents gives each PendingIntent its own copy of the
 * intent, and HostWidgets merges partial updates into the views last shown. The balance test reads
 * the day and month figures from the 4x3 widget, saves a 15 expense and checks that both figures
 * moved by that amount. It then checks each widget's add-record shortcut, walking AppHost.next
 * until an AddRecordActivity appears. money parses the figures out of the widget text.
 */
package com.lormevio.accounting.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.widget.QuickLaunch1Provider;
import com.lormevio.accounting.widget.QuickLaunch2Provider;
import com.lormevio.accounting.widget.QuickLaunchProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPendingIntent;

import java.time.Duration;
import java.util.Date;

/** The home-screen widgets. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {WidgetsTest.HostWidgets.class, WidgetsTest.HostPendingIntents.class})
public class WidgetsTest {

    /** The app's current user is static and outlives a test in the same sandbox: the next test starts afresh. */
    @org.junit.After
    public void forgetUser() {
        com.lormevio.accounting.jz.JZApp.setCurrentUser(null);
    }

    /** A device's PendingIntent keeps a copy of the intent; Robolectric's keeps the caller's object, which the providers reuse. */
    @Implements(PendingIntent.class)
    public static class HostPendingIntents extends ShadowPendingIntent {
        @Implementation
        protected static PendingIntent getActivity(Context context, int requestCode, Intent intent, int flags) {
            // Copying here means a later change to the caller's intent can't alter intents that
            // are already wrapped.
            return ShadowPendingIntent.getActivity(context, requestCode, new Intent(intent), flags);
        }
    }

    /** Robolectric's widget host does nothing on the partial update the app calls: keep each widget's views to merge it into. */
    @Implements(AppWidgetManager.class)
    public static class HostWidgets extends ShadowAppWidgetManager {
        /**
         * The last full views for each widget id; partial updates merge into these.
         */
        private final java.util.Map<Integer, RemoteViews> shown = new java.util.HashMap<>();

        @Implementation
        @Override
        protected void updateAppWidget(int appWidgetId, RemoteViews views) {
            // Stored before being passed on, so a later partial update has a base to merge into.
            shown.put(appWidgetId, views);
            super.updateAppWidget(appWidgetId, views);
        }

        /** As a device's widget service does, merge the partial update into the widget's views and show those. */
        @Implementation
        protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
            for (int id : appWidgetIds) {
                // mergeRemoteViews changes the stored object in place, so the map keeps holding
                // the merged views.
                RemoteViews merged = shown.get(id);
                // A widget with no full update yet shows the partial views alone.
                if (merged == null) merged = views;
                else merged.mergeRemoteViews(views);
                // Goes through this class's updateAppWidget, which stores the merged views again
                // and hands them to Robolectric's host to render.
                updateAppWidget(id, merged);
            }
        }
    }

    static double money(String text) {
        // Parses the amount after the full-width colon and drops thousands separators:
        // 今日支出：1,234.50 gives 1234.5. Without a colon, indexOf returns -1 and the whole text is
        // parsed.
        return Double.parseDouble(text.substring(text.indexOf('：') + 1).replace(",", ""));
    }

    @Test
    public void balanceWidgetUpdatesWhenARecordIsSaved_shortcutsOpenAddRecord() throws Exception {
        MainActivity main = AppHost.startMain();
        // a logged-in user: the app syncs a saved record, and the sync's UserUpdateParam sends UPDATE_MONEY_ACTION
        AccountsTest.register(AppHost.server(), AccountsTest.newPhone(), "abc123");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(AppHost.app()));
        // The 4x3 balance widget; settle lets the provider's first update run.
        int id = widgets.createWidget(QuickLaunchProvider.class, R.layout.view_quick_start_launcher);
        AppHost.settle();
        View widget = widgets.getViewFor(id);
        String day = ((TextView) widget.findViewById(R.id.tv_day)).getText().toString();
        String month = ((TextView) widget.findViewById(R.id.tv_month)).getText().toString();
        // Before any record, the labels read 今日支出 (today's expense) and 本月结余 (this month's
        // balance).
        assertTrue(day, day.startsWith("今日支出："));
        assertTrue(month, month.startsWith("本月结余："));

        RecordsTest.addRecord(main, false, 0, new Date(), "午饭", "1", "5");
        // Advances the main looper ten seconds so that work posted with a delay, such as the sync
        // named here, runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // JZApp.doDelaySync
        AppHost.settle();
        widget = widgets.getViewFor(id);
        String dayAfter = ((TextView) widget.findViewById(R.id.tv_day)).getText().toString();
        String monthAfter = ((TextView) widget.findViewById(R.id.tv_month)).getText().toString();
        // Both figures must move by -15; for example, a month balance of 100 must read 85
        // afterwards.
        assertEquals(dayAfter, -15, money(dayAfter) - money(day), 0.001);
        assertEquals(monthAfter, -15, money(monthAfter) - money(month), 0.001);

        // rebuilt from its views after that update (as on rotation), the 4x3 widget's add-record shortcut still works
        widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
        widgets.getViewFor(id).findViewById(R.id.ll_account).performClick();
        Activity opened = AppHost.next();
        while (opened != null && !(opened instanceof AddRecordActivity)) opened = AppHost.next();
        assertTrue(opened instanceof AddRecordActivity);

        // the 4x1 widget's add-record shortcut opens the app at adding a record
        int id1 = widgets.createWidget(QuickLaunch1Provider.class, R.layout.view_quick1_start_launcher);
        widgets.getViewFor(id1).findViewById(R.id.ll_account).performClick();
        opened = AppHost.next();
        while (opened != null && !(opened instanceof AddRecordActivity)) opened = AppHost.next();
        assertTrue(opened instanceof AddRecordActivity);

        // the 1x1 widget's icon does the same
        int id2 = widgets.createWidget(QuickLaunch2Provider.class, R.layout.view_quick2_start_launcher);
        widgets.getViewFor(id2).findViewById(R.id.quick_start_icon).performClick();
        opened = AppHost.next();
        while (opened != null && !(opened instanceof AddRecordActivity)) opened = AppHost.next();
        assertTrue(opened instanceof AddRecordActivity);
    }
}
