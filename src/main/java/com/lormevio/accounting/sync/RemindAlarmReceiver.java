/*
 * Receives the reminder alarm broadcast and hands its reminder id to
 * AccountRemindService.showRemind.
 */
package com.lormevio.accounting.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.lormevio.accounting.util.Logger2;

public class RemindAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"com.jz.rj.RemindAlarm".equals(intent.getAction())) {
            return;
        }
        Uri uri = intent.getData();
        // The id travels as the fragment of the intent's data URI, the part after '#'; with no
        // data or no fragment it is null, and showRemind is still called after the error is
        // logged.
        String remindId = uri == null ? null : uri.getFragment();
        Logger2 logger = new Logger2("RemindAlarmReceiver");
        if (TextUtils.isEmpty(remindId)) {
            logger.error("receive remind null remind id");
        } else {
            logger.debug("receive remind id->" + remindId);
        }
        AccountRemindService.showRemind(context, remindId);
    }
}
