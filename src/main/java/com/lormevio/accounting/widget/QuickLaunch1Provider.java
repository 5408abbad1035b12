/*
 * Fills a four-button home-screen widget in which every button opens StartActivity. Three of them
 * add a jump URI built by AppUtils.buildJumpUri that names a target screen and its parameters. One
 * Intent and one map are reused for all four buttons. Each PendingIntent is therefore created
 * right after its extras and data are set, before the next button changes them. Adding the first
 * instance records an analytics event.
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
import com.lormevio.accounting.jz.tree.AccountTreeActivity;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;

import java.util.HashMap;
import java.util.Map;

public class QuickLaunch1Provider extends AppWidgetProvider {
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Called when the first instance of this widget is placed; the event tag names this widget
        // size.
        EventTracker.trackEvent(context,"widget4*1","小插件4*1");
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.view_quick1_start_launcher);
            // Cleared before each later button so keys from the previous target do not carry over.
            Map<String, String> jumpParams = new HashMap<>();

            Intent intent = new Intent(context, StartActivity.class);
            // The first button carries no data URI and sets PARAM_NO_LOCK to false.
            intent.putExtra("PARAM_NO_LOCK", false);

            // Request codes appWidgetId+10 to appWidgetId+13 keep this widget's PendingIntents apart from each other;
            // widgets whose ids differ by less than 4 can still share a code and replace each
            // other's intents.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId + 10, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            views.setOnClickPendingIntent(R.id.ll_name, pendingIntent);

            jumpParams.clear();
            // The next two buttons differ only in the PARAM_IN_OUT value, "1" here and "0" below,
            // and in their request codes.
            intent.putExtra("PARAM_NO_LOCK", true);
            jumpParams.put("PARAM_WIDGET", "PARAM_WIDGET");
            jumpParams.put("PARAM_IN_OUT", "1");
            intent.setData(AppUtils.buildJumpUri(AddRecordActivity.class, jumpParams));
            pendingIntent = PendingIntent.getActivity(context, appWidgetId + 11, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            views.setOnClickPendingIntent(R.id.ll_account, pendingIntent);

            jumpParams.clear();
            intent.putExtra("PARAM_NO_LOCK", true);
            jumpParams.put("PARAM_WIDGET", "PARAM_WIDGET");
            jumpParams.put("PARAM_IN_OUT", "0");
            intent.setData(AppUtils.buildJumpUri(AddRecordActivity.class, jumpParams));
            pendingIntent = PendingIntent.getActivity(context, appWidgetId + 12, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            views.setOnClickPendingIntent(R.id.ll_in, pendingIntent);

            // No PARAM_IN_OUT here, since the map was cleared; this button targets
            // AccountTreeActivity.
            jumpParams.clear();
            intent.putExtra("PARAM_NO_LOCK", true);
            jumpParams.put("PARAM_WIDGET", "PARAM_WIDGET");
            intent.setData(AppUtils.buildJumpUri(AccountTreeActivity.class, jumpParams));
            pendingIntent = PendingIntent.getActivity(context, appWidgetId + 13, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            views.setOnClickPendingIntent(R.id.ll_sign, pendingIntent);

            // The complete RemoteViews, texts and all four click targets, replaces whatever this
            // widget id showed before.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the default dispatch, which routes widget broadcasts to onEnabled and onUpdate.
        super.onReceive(context, intent);
    }
}
