package com.lormevio.accounting.util;

import android.content.Context;

import com.lormevio.accounting.sync.AccountRemindService;

/**
 * Work after a finished sync: reminders that came with the synced data get their alarms.
 */
public class SyncPostProcessor {

    /**
     * Call only after the synced data is stored, so the reminder check sees the new reminders.
     */
    public static void postProcess(Context context) {
        AccountRemindService.startCheckRemind(context);
    }
}
