package com.lormevio.accounting.tinker;

import android.content.Context;

import com.tencent.tinker.lib.util.TinkerLog;
import com.tencent.tinker.loader.shareutil.ShareTinkerInternals;

/**
 * Ends the app's processes so that the next start loads the newly installed patch. Only done while
 * no screen of the app is visible.
 */
public class AppRestarter {
    private static final String TAG = "Tinker.AppRestarter";

    static boolean canRestartNow() {
        return ActivityLifecycleHandler.isAppInBackground();
    }

    /**
     * Other processes go first; killing our own process ends this code, so it must be the last
     * step.
     */
    static void restart(Context context) {
        TinkerLog.i(TAG, "restart app to load the new patch");
        ShareTinkerInternals.killAllOtherProcess(context);
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
