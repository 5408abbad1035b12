/*
 * Receives Getui push SDK callbacks as an intent service. Pass-through payloads are decoded,
 * parsed as JSON into PushRecord objects and handed to handleRecord, which stores new records in
 * PushController and shows a notification. The client id is saved through PushUtils both when it
 * is delivered alone and with every pass-through message. The controller is fetched lazily in
 * onReceiveMessageData and kept in a field, and handleRecord does nothing while that field is
 * still null. The remaining callbacks only log or do nothing.
 */
package com.lormevio.push.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lormevio.push.control.PushController;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.push.util.PushUtils;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 继承 GTIntentService 接收来⾃个推的消息<br>
 * onReceiveMessageData 处理透传消息<br>
 * onReceiveClientId 接收 cid <br>
 * onReceiveOnlineState cid 离线上线通知
 */
public class GetuiIntentService extends GTIntentService {
    /**
     * Caches the PushController, which is set on the first pass-through message and reused for
     * later ones.
     */
    private PushController controller;

    @Override
    public void onReceiveServicePid(Context context, int pid) {
        new Logger2().info("getui--->onReceiveServicePid: " + pid);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);
    }

    /**
     * 此方法用于接收服务器发来的透传消息。
     */
    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        String taskid = msg.getTaskId();
        byte[] payload = msg.getPayload();
        String cid = msg.getClientId();
        new Logger2().info("getui--->onReceiveMessageData. cid: " + cid);
        // The client id from each message overwrites the stored key, so the saved key follows the
        // id of the latest message.
        PushUtils.setGetuiKey(context, cid);
        if (controller == null) {
            controller = PushController.get(context);
        }

        // A null payload skips parsing, but the client id and controller have already been updated
        // above.
        if (payload != null) {
            // Decodes with the platform default charset, unlike the explicit UTF-8 used by the
            // Huawei receiver.
            String data = new String(payload);

            new Logger2().info("taskid:" + taskid + ";data:" + data);
            try {
                com.lormevio.push.data.PushRecord record = new com.lormevio.push.data.PushRecord();
                record.fromJson(new JSONObject(data));

                handleRecord(context, record);

            } catch (JSONException e) {
                // Malformed JSON is logged and the message is dropped.
                Log.e("GetuiIntentService", e.toString());
            }

        }
    }

    /**
     * 接收ClientId接口
     */
    @Override
    public void onReceiveClientId(Context context, String clientid) {
        new Logger2().info("getui--->onReceiveClientId. clientid: " + clientid);
        PushUtils.setGetuiKey(context, clientid);
    }

    // 接收到第三方推送服务状态
    @Override
    public void onReceiveOnlineState(Context context, boolean online) {
        new Logger2().info("getui--->onReceiveOnlineState. online: " + online);
    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage message) {
    }

    @Override
    public void onNotificationMessageArrived(Context context, GTNotificationMessage msg) {
        new Logger2().info("getui--->msg arrived: " + msg.getContent());
    }

    @Override
    public void onNotificationMessageClicked(Context context, GTNotificationMessage msg) {
        new Logger2().info("getui--->onNotificationMessageClicked: " + msg.getContent());
    }


    public void showNotification(Context context, com.lormevio.push.data.PushRecord record) {
        PushUtils.showNotification(context, record);
    }

    public void handleRecord(Context context, com.lormevio.push.data.PushRecord record) {
        if (controller != null) {
            // Records with push id 0 are logged and dropped. Other records are stored and shown
            // only if the controller has not seen them before.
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
