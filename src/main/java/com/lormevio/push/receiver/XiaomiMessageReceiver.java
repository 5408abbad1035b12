/*
 * Handles callbacks from the Xiaomi push SDK and turns message JSON into PushRecord objects.
 * Pass-through messages carry the JSON in their content and go through handleRecord, which stores
 * new records in the shared PushController and shows a notification. Notification arrivals and
 * clicks carry the JSON in the "yy_content" extra and are passed to the AppPushManager listener;
 * arrivals are also stored but not shown here. Command results update this receiver's own fields,
 * and a successful register also saves the registration id through PushUtils. Most logging is
 * gated by DEBUG.
 */
package com.lormevio.push.receiver;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lormevio.push.AppPushManager;
import com.lormevio.push.control.PushController;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class XiaomiMessageReceiver extends PushMessageReceiver {
    private static final String TAG = "XiaomiMessageReceiver";
    /**
     * Since the right side is "&& true", DEBUG equals AppPushManager.enabled.
     */
    private static final boolean DEBUG = AppPushManager.enabled && true;
    /**
     * The fields below hold what this instance last saw in messages and command results. Only
     * regId is also persisted, through PushUtils.
     */
    private String regId;
    private String topic;
    private String alias;
    private String account;
    private String acceptStartTime;
    private String acceptEndTime;
    private String lastMessageId;

    private long lastTime = -1;

    private String pendingTitle;
    private String pendingContent;

    /**
     * 接收服务器发来的透传消息。
     */
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        Log.v(TAG, "onReceivePassThroughMessage is called. " + message.toString());
        Log.i(TAG, "CONTNET:" + message.getContent());
        // Keeps the topic when the message has one and otherwise the alias, so a message carrying
        // both leaves alias unchanged.
        if (!TextUtils.isEmpty(message.getTopic())) {
            topic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            alias = message.getAlias();
        }
        try {
            com.lormevio.push.data.PushRecord record = new com.lormevio.push.data.PushRecord();
            record.fromJson(new JSONObject(message.getContent()));
            handleRecord(context, record);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * 接收服务器发来的通知栏消息（用户点击通知栏时触发）。
     */
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        Log.v(TAG, "onNotificationMessageClicked is called. " + message.toString());
        Log.i(TAG, message.getContent());
        com.lormevio.push.data.PushRecord record = new com.lormevio.push.data.PushRecord();
        // Reads the record JSON from the "yy_content" extra, not from message.getContent(), which is only
        // logged.
        String content = message.getExtra().get("yy_content");
        try {
            record.fromJson(new JSONObject(content));
        } catch (JSONException e) {
            // If parsing fails, the stack trace is printed and the record, possibly empty or
            // partly filled, still goes to the listener.
            e.printStackTrace();
        }
        // The click is only forwarded to the listener; no record is stored on this path.
        AppPushManager.PushListener mPushListener = AppPushManager.getInstance(context).getListener();
        if (mPushListener != null) {
            mPushListener.onClick(record);
        }

        if (!TextUtils.isEmpty(message.getTopic())) {
            topic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            alias = message.getAlias();
        }
    }

    /**
     * 接收服务器发来的通知栏消息（消息到达客户端时触发）。
     */
    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        if(DEBUG) {
            Log.v(TAG, "onNotificationMessageArrived is called. " + message.toString());
            Log.i(TAG, message.getContent());
        }

        com.lormevio.push.data.PushRecord record = new com.lormevio.push.data.PushRecord();
        String content = message.getExtra().get("yy_content");
        try {
            record.fromJson(new JSONObject(content));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PushController control = PushController.get(context);
        // A record with push id 0 is never stored, and the log only shows whether the controller
        // would treat it as new.
        if (record.getPushid() == 0) {
            Log.e(TAG, "onMsgReceived: " + !control.isDuplicate(record));
        } else {
            // Unlike handleRecord, this path stores a new record but shows no notification for it.
            if (!control.isDuplicate(record)) {
                control.add(record);
            }
        }
        // The listener hears about every arrival, including duplicates and records with id 0.
        AppPushManager.PushListener mPushListener = AppPushManager.getInstance(context).getListener();
        if (mPushListener != null) {
            mPushListener.onReceive(record);
        }

        if (!TextUtils.isEmpty(message.getTopic())) {
            topic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            alias = message.getAlias();
        }
    }

    /**
     * 接收客户端向服务器发送命令后的响应结果。
     */
    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        if (DEBUG)
            Log.v(TAG, "onCommandResult is called. " + message.toString());
        // These are the first and second command arguments, or null when the list is absent or too
        // short. Only accept-time uses both, as the start and end times.
        String cmdArg1 = ((message.getCommandArguments() != null && message.getCommandArguments().size() > 0) ? message.getCommandArguments().get(0) : null);
        String cmdArg2 = ((message.getCommandArguments() != null && message.getCommandArguments().size() > 1) ? message.getCommandArguments().get(1) : null);
        String command = message.getCommand();
        if ("register".equals(command)) {
            // A result code of 0 is the only case treated as success, and any other code leaves
            // the fields as they were.
            if (message.getResultCode() == 0L) {
                regId = cmdArg1;
                com.lormevio.push.util.PushUtils.setXiaomiKey(context, regId);
            } else {
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                alias = cmdArg1;
            } else {
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                alias = cmdArg1;
            } else {
            }
        } else if ("set-account".equals(command)) {
            if (message.getResultCode() == 0L) {
                account = cmdArg1;
            } else {
            }
        } else if ("unset-account".equals(command)) {
            if (message.getResultCode() == 0L) {
                account = cmdArg1;
            } else {
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                topic = cmdArg1;
            } else {
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
            } else {
            }
        } else if ("accept-time".equals(command)) {
            if (message.getResultCode() == 0L) {
                acceptStartTime = cmdArg1;
                acceptEndTime = cmdArg2;
            } else {
            }
        } else {
            message.getReason();
        }
        if (DEBUG)
            Log.v(TAG, "regid. " + regId);
    }

    /**
     * 接收客户端向服务器发送注册命令后的响应结果。
     */
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        if(DEBUG)
            Log.v(TAG, "onReceiveRegisterResult is called. " + message.toString());
        String command = message.getCommand();
        String cmdArg1 = ((message.getCommandArguments() != null && message.getCommandArguments().size() > 0) ? message.getCommandArguments().get(0) : null);
        // Repeats the register handling of onCommandResult, so a successful registration is saved
        // whichever callback delivers it.
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                regId = cmdArg1;
                com.lormevio.push.util.PushUtils.setXiaomiKey(context, regId);
            } else {
            }
        } else {
            message.getReason();
        }
        if(DEBUG)
            Log.v(TAG, "mRegId:" + regId);
    }

    @SuppressLint("SimpleDateFormat")
    public static String getTimeString() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe to
        // share. The hh pattern gives a 12-hour clock with no AM/PM marker, so 14:05 prints as
        // 02:05.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd hh:mm:ss");
        return simpleDateFormat.format(new Date());
    }

    public void showNotification(Context context, com.lormevio.push.data.PushRecord record) {

        if(DEBUG)
            Log.i(TAG, "showNotification");
        com.lormevio.push.util.PushUtils.showNotification(context, record);
    }

    public void handleRecord(Context context, com.lormevio.push.data.PushRecord record) {

        if(DEBUG) {
            Log.d(TAG, "on push msg received.");
            Log.v(TAG, "record:" + record.toString());
        }
        PushController control = PushController.get(context);
        if(DEBUG) {
            Log.e(TAG, "control: " + control.toString());
            Log.e(TAG, "record.getPushid(): " + record.getPushid());
        }
        // An id of 0 is logged with the negated duplicate check and then dropped. Any other id is
        // stored and shown once, and later duplicates are ignored.
        if (record.getPushid() == 0) {
            Log.e(TAG, "onMsgReceived: " + !control.isDuplicate(record));
        } else {
            if (!control.isDuplicate(record)) {
                control.add(record);
                showNotification(context, record);
            }
        }
    }


}
