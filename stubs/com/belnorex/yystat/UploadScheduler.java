// Stand-in for the yystat telemetry SDK's UploadScheduler (com.belnorex.yystat.UploadScheduler):
// the timers YYStatService arms to check its log size and to send its logs.
package com.belnorex.yystat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UploadScheduler {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public int requestCount;
    private final Context context;

    public final Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            flush(false);
        }
    };

    public final Runnable uploadRunnable = new Runnable() {
        @Override
        public void run() {
            flush(true);
        }
    };

    public UploadScheduler(Context context) {
        this.context = context.getApplicationContext();
    }

    public void flush(boolean forceSend) {
        requestCount = 0;
        YYStatService.sendCheck(context, forceSend);
    }
}
