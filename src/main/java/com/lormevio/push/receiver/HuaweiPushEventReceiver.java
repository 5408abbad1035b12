/*
 * Receives callbacks from the Huawei push SDK. A new token is saved through PushUtils,
 * pass-through payloads are parsed as JSON into PushRecord objects, and notification open or
 * button events clear the matching system notification. Parsed records go through handleRecord,
 * which asks the shared PushController whether a record is new, stores it and then shows a
 * notification for it.
 */
package com.lormevio.push.receiver;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lormevio.push.control.PushController;
import com.lormevio.push.data.PushRecord;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.push.util.PushUtils;
import com.huawei.hms.support.api.push.PushReceiver;

import org.json.JSONObject;

/**
 * Huawei push
 */

public class HuaweiPushEventReceiver extends PushReceiver {

    @Override
    public void onToken(Context context, String token, Bundle extras) {
        PushUtils.setHuaweiKey(context, token);
        // belongId is read only for the log line below and is not stored.
        String belongId = extras.getString("belongId");
        new Logger2().info("获取华为token成功.token: " + token + ";belongId: " + belongId);
    }

    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        try {
            String content = new String(msg, "UTF-8");
            new Logger2().info("华为收到PUSH透传消息,消息内容为: " + content);
            PushRecord record = new PushRecord();
            record.fromJson(new JSONObject(content));
            handleRecord(context, record);
        } catch (Exception e) {
            new Logger2().error(Log.getStackTraceString(e));
        }

        return false;
    }

    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        if(Event.NOTIFICATION_OPENED.equals(event) || Event.NOTIFICATION_CLICK_BTN.equals(event)) {
            int notifyId = extras.getInt("pushNotifyId", 0);
            // An id of 0 is both the default for a missing extra and the sign that there is
            // nothing to cancel.
            if(0 != notifyId) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(notifyId);
            }
            new Logger2().info("receive extented notification message: " + extras.getString("pushMsg"));
        }
        // The superclass handler runs for every event, including the ones not handled above.
        super.onEvent(context, event, extras);
    }

    @Override
    public void onPushState(Context context, boolean state) {
        new Logger2().info("华为PUSH连接状态为:" + state);
    }

    public void showNotification(Context context, PushRecord record) {
        PushUtils.showNotification(context, record);
    }

    public void handleRecord(Context context, PushRecord record) {
        PushController controller = PushController.get(context);
        if (controller != null) {
            // A push id of 0 marks a record without an id, so it is logged and dropped before any
            // duplicate check.
            if (record.getPushid() == 0) {
                new Logger2().error("push id is null");
                return;
            }

            if (!controller.isDuplicate(record)) {
                controller.add(record);
                showNotification(context, record);
            }
        }
    }
}
