// Stand-in for the yystat telemetry SDK's entry point (com.belnorex.yystat.StatAgent), whose source
// is not in the tree. It hands events to the in-tree YYStatService, which keeps them in local log
// files; see Uploader for where they go.
package com.belnorex.yystat;

import android.content.Context;

import com.belnorex.yystat.model.BaseInfo;

public class StatAgent {
    public static void init(Context context) {
        YYStatService.sendInit(context, new BaseInfo.BaseInfoBuilder(null).build(context));
    }

    public static void onEvent(Context context, String eventId, String extra) {
        YYStatService.sendEvent(context, eventId, extra);
    }

    /**
     * Called when the app is left for good: the records so far are sent at once.
     */
    public static void onKillProcess(Context context) {
        YYStatService.sendCheck(context, true);
    }
}
