/*
 * Methods annotated @JavascriptInterface, for web pages in the app to call. They report app and
 * user details, start native screens, and query report statistics. The Activity passed in serves
 * screen-specific callbacks such as sharing and the loading dialog, and preference reads.
 * Navigation uses the application context with FLAG_ACTIVITY_NEW_TASK instead. Failures are logged
 * and reported to JavaScript as sentinel values such as -1 or -3 rather than thrown.
 */
package com.lormevio.accounting.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.lormevio.accounting.event.RefreshEvent;
import com.lormevio.accounting.jz.EndSummaryActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.WebActivity;
import com.lormevio.accounting.service.DaoManager2;

import java.util.Date;

public class JsBridge {

    /**
     * Its concrete type alone decides which callbacks take effect, and activities of any other
     * type make those calls no-ops.
     */
    private Activity activity;

    public JsBridge(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public String jzSource() {
        return AppUtils.getSourceString(JZApp.getAppContext());
    }

    @JavascriptInterface
    public String jzUserId() {
        return JZApp.getCurrentUser().getUserId();
    }

    @JavascriptInterface
    public String jzChannel() {
        return AppUtils.getSourceInfo(JZApp.getAppContext()).getChannel();
    }

    @JavascriptInterface
    public String jzAppVersion() {
        return "3.6.1";
    }

    @JavascriptInterface
    public String jzFlavor() {
        return "jzrj";
    }

    @JavascriptInterface
    public void goToActivity(String activityName) {
        // Only names starting with jz are accepted. The name is appended to the app's base
        // package, so jz.WebActivity resolves to the WebActivity class imported above. An unknown
        // class makes startActivity throw, and the catch logs it.
        if (!activityName.startsWith("jz")) {
            new Logger2().warn("activity name is wrong");
            return;
        }
        try {
            Context context = JZApp.getAppContext();
            String name = "com.lormevio.accounting.".concat(activityName);
            Intent intent = new Intent();
            // NEW_TASK is needed because the screen is started from the application context, not
            // from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClassName(context, name);
            context.startActivity(intent);
        } catch (Exception ex) {
            new Logger2().warn("js jump native: activity not found!->" + activityName);
        }
    }

    @JavascriptInterface
    public void goToActivity2(String jumpUrl) {
        try {
            Context context = JZApp.getAppContext();
            // Any failure, from a malformed URL to an intent that cannot be resolved, ends in the
            // warning below.
            Intent intent = AppUtils.parseJumpIntent(context, Uri.parse(jumpUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ex) {
            new Logger2().warn("js jump native: activity not found!->" + jumpUrl);
        }
    }

    @JavascriptInterface
    public void doShare() {
        // Only WebActivity and EndSummaryActivity can capture the screen, and any other activity
        // ignores the call.
        if (activity instanceof WebActivity) {
            ((WebActivity) activity).captureScreen();
        } else if (activity instanceof EndSummaryActivity) {
            ((EndSummaryActivity) activity).captureScreen();
        }
    }

    @JavascriptInterface
    public void showLoadingDialog() {
        if (activity instanceof EndSummaryActivity) {
            ((EndSummaryActivity) activity).showLoadingDialog();
        }
    }

    @JavascriptInterface
    public int getAccountDays() {
        // The start date is stored per user, under a key built from the user id, and -1 marks it
        // as absent.
        long startTime = PrefUtils.getLong(activity, "SP_START_DATE" + JZApp.getCurrentUser().getUserId(), -1);
        if (startTime == -1) {
            return -1;
        }
        long diffTime = new Date().getTime() - startTime;
        // Counts whole elapsed days, rounded down, so 36 hours gives 1. A start time at or after
        // now also gives -1.
        return diffTime > 0 ? (int) (diffTime / 86400000L) : -1;
    }

    @JavascriptInterface
    public void getAccountHelpData(String data) {
        // Hands the page's string to WebActivity. Despite the method name, nothing is returned to
        // the page.
        if (activity instanceof WebActivity) {
            ((WebActivity) activity).shareParsedContent(data);
        }
    }

    @JavascriptInterface
    public int getDateRangeHasAnalyseData(String start, String end) {
        try {
            // Blocks until the DAO returns the count for the given start and end strings. -3 tells
            // the page the query failed.
            return DaoManager2.getInstance().getReportQueryDao()
                    .getDateRangeAnalyseChargeCount(JZApp.getAppContext(), JZApp.getCurrentUserId(), start, end).blockingGet();
        } catch (Exception e) {
            new Logger2().warn("JSInterface getDateRangeAnalyseChargeCount failed!", e);
            return -3;
        }
    }

    @JavascriptInterface
    public float getDateRangeAnalysedPercent(String start, String end) {
        try {
            // Blocks in the same way and uses the same failure sentinel, returned here as -3.0f.
            return DaoManager2.getInstance().getReportQueryDao()
                    .getDateRangeAnalysedPercent(JZApp.getAppContext(), JZApp.getCurrentUserId(), start, end).blockingGet();
        } catch (Exception e) {
            new Logger2().warn("JSInterface getDateRangeAnalysedPercent failed!", e);
            return -3;
        }
    }

    @JavascriptInterface
    public boolean isUserRegistered() {
        return JZApp.getCurrentUser().isUserRegistered();
    }

    @JavascriptInterface
    public void loadNewActivity() {
        // Only posts a RefreshEvent on the app's event bus, and the subscribers decide what is
        // refreshed.
        JZApp.getEBus().post(new RefreshEvent());
    }
}
