/*
 * Sets up Tinker hot patching once per process: the first install call stores the ApplicationLike,
 * hooks activity lifecycle and uncaught-exception handling, and enables patch retry. It then
 * builds and installs Tinker with TinkerResultService receiving patch results.
 */
package com.lormevio.accounting.tinker;

import com.tencent.tinker.lib.patch.UpgradePatch;
import com.tencent.tinker.lib.tinker.Tinker;
import com.tencent.tinker.lib.util.TinkerLog;
import com.tencent.tinker.lib.util.UpgradePatchRetry;
import com.tencent.tinker.entry.ApplicationLike;

public class TinkerManager {

    private static final String TAG = "Tinker.TinkerManager";
    private static ApplicationLike applicationLike = null;

    static ApplicationLike getApplicationLike() {
        return applicationLike;
    }

    public static void install(ApplicationLike appLike) {
        // A non-null field marks an earlier install, so a second call returns before
        // re-registering callbacks or replacing the crash handler.
        if (applicationLike != null) {
            TinkerLog.w(TAG, "install tinker, but has installed, ignore");
            return;
        }
        applicationLike = appLike;
        applicationLike.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleHandler());
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        UpgradePatchRetry.getInstance(applicationLike.getApplication()).setRetryEnable(true);
        Tinker tinker = new Tinker.Builder(applicationLike.getApplication()).build();
        // Registers the built instance as the process-wide Tinker before install uses it.
        Tinker.create(tinker);
        tinker.install(applicationLike.getTinkerResultIntent(), TinkerResultService.class, new UpgradePatch());
    }
}
