/*
 * Counts started activities across the app to tell whether any is visible and how long the app has
 * been in the background. register installs one shared instance as a lifecycle callback, and the
 * static queries read its counters, so register must run before either query is used.
 */
package com.lormevio.accounting.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

    private static ForegroundTracker instance;

    private int startedCount = 0;
    /**
     * Wall-clock time at which the started count last fell to zero; it is reset to 0 whenever any
     * activity starts.
     */
    private long lastStopTime;

    private ForegroundTracker() {
    }

    public static void register(Application app) {
        if (instance == null) {
            instance = new ForegroundTracker();
            app.registerActivityLifecycleCallbacks(instance);
        }
    }
    public static boolean isForeground() {
        return instance.startedCount > 0;
    }

    public static long getBackgroundDuration() {
        // Returns 0 both while an activity is started and before the first stop, since both leave
        // lastStopTime at 0.
        if (instance.lastStopTime <= 0) {
            return 0;
        }
        return System.currentTimeMillis() - instance.lastStopTime;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        ++startedCount;
        lastStopTime = 0;
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        --startedCount;
        if (startedCount <= 0) {
            lastStopTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

}
