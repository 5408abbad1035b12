package com.lormevio.accounting.tinker;

import com.tencent.tinker.lib.util.TinkerLog;

/**
 * Logs an uncaught exception for Tinker's log, then hands it to the handler that was installed
 * before (the platform's, which ends the process).
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "Tinker.CrashHandler";
    /**
     * Captured when this handler is built: a handler installed between building and installing
     * this one is skipped.
     */
    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        TinkerLog.e(TAG, "uncaught exception in thread %s: %s", thread.getName(), ex);
        // With no earlier handler, the exception is only logged and nothing here ends the process.
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }
}
