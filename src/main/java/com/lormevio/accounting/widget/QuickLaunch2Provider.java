/*
 * Sets up a single-icon widget: a tap opens StartActivity with PARAM_NO_LOCK true and a jump URI
 * naming AddRecordActivity. Each widget id gets its own RemoteViews and PendingIntent.
 */
package com.lormevio.accounting.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;

import java.util.HashMap;
import java.util.Map;

public class QuickLaunch2Provider extends AppWidgetProvider {
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Recorded when the first instance of this widget is placed.
        EventTracker.trackEvent(context,"widget1*1","小插件1*1");
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.view_quick2_start_launcher);
            Map<String, String> jumpParams = new HashMap<>();

            Intent intent = new Intent(context, StartActivity.class);
            intent.putExtra("PARAM_NO_LOCK", true);
            jumpParams.put("PARAM_WIDGET", "PARAM_WIDGET");
            intent.setData(AppUtils.buildJumpUri(AddRecordActivity.class, jumpParams));
            // The offset 100 keeps this code away from the +0..+4 and +10..+13 offsets the other
            // two providers use for the same widget id. FLAG_CANCEL_CURRENT cancels any matching
            // earlier PendingIntent before creating the new one.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId + 100, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            views.setOnClickPendingIntent(R.id.quick_start_icon, pendingIntent);

            // Replaces the whole layout for this id on every update.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }
}
