/*
 * Application-wide lifecycle callbacks that keep a count of started activities, which other code
 * reads through isAppInBackground. Both fields are static, so the count and the pending-restart
 * flag are shared by every registration and last for the whole process. Once markWaitingRestart
 * has been called, the next stop that takes the count to zero triggers AppRestarter.
 */
package com.lormevio.accounting.tinker;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.tencent.tinker.lib.util.TinkerLog;

/**
 * Counts the app's started activities. When a patch waits for a restart (markWaitingRestart), the
 * restart happens as soon as the last activity is stopped, i.e. the app went to the background.
 */
public class ActivityLifecycleHandler implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "Tinker.ActivityLifecycleHandler";
    /**
     * Goes up on every start and down on every stop, so zero means no activity is visible.
     */
    private static int startedCount;
    private static boolean waitingRestart;

    static void markWaitingRestart() {
        waitingRestart = true;
    }

    static boolean isAppInBackground() {
        return startedCount == 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
        // The isChangingConfigurations test skips the stop caused by a rotation, where the
        // activity is recreated at once and the count returns to one.
        if (startedCount == 0 && waitingRestart && !activity.isChangingConfigurations()) {
            TinkerLog.i(TAG, "app is in background, restart for the new patch");
            AppRestarter.restart(activity.getApplicationContext());
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
