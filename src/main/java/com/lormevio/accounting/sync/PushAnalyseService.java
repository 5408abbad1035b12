/*
 * Reports push events to the server: the static starters pack a PushRecord into an intent, and
 * onHandleIntent sends its push number with code 1 for a received push or 0 for an opened one.
 * Failures are only logged; nothing is retried or stored.
 */
package com.lormevio.accounting.sync;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.push.data.PushRecord;

public class PushAnalyseService extends IntentService {

    private static final String receivePushAction = "ACTION_RECEIVE_PUSH";
    private static final String openPushAction = "ACTION_OPEN_PUSH";
    /**
     * Extra key under which both starters store the Parcelable PushRecord that onHandleIntent
     * reads back.
     */
    private static final String pushRecordParam = "PARAM_PUSH_RECORD";

    public static void startReceivePush(Context context, PushRecord record) {
        Intent intent = new Intent(context, PushAnalyseService.class);
        intent.setAction(receivePushAction);
        intent.putExtra(pushRecordParam, record);
        context.startService(intent);
    }

    public static void startOpenPush(Context context, PushRecord record) {
        Intent intent = new Intent(context, PushAnalyseService.class);
        intent.setAction(openPushAction);
        intent.putExtra(pushRecordParam, record);
        context.startService(intent);
    }

    public PushAnalyseService() {
        super("PushAnalyseService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent == null) {
            return;
        }
        // The two checks are separate ifs, but an intent carries one action, so at most one report
        // is sent per intent and an unknown action sends none.
        if (receivePushAction.equals(intent.getAction())) {
            reportPushReceived((PushRecord) intent.getParcelableExtra(pushRecordParam));
        }
        if (openPushAction.equals(intent.getAction())) {
            reportPushOpened((PushRecord) intent.getParcelableExtra(pushRecordParam));
        }
    }

    /**
     * Subscribes without keeping the Disposable, which the lint suppression allows. A response
     * with a failing code is logged with its code and description, and a transport error is logged
     * with the throwable.
     */
    @SuppressLint("CheckResult")
    private void reportPushReceived(PushRecord record) {
        JZApp.getJzNetApi().clickPushMessage(record.getPushNo(), 1).subscribe(new Consumer<ApiResponse>() {
            @Override
            public void accept(ApiResponse response) throws Exception {
                if (!response.isSuccess()) {
                    new Logger2().error("send push open event failed! code="
                            + response.getCode() + "; desc=" + response.getDesc());
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                new Logger2().error("send push receive event failed! error=" + throwable);
            }
        });
    }

    /**
     * Same as reportPushReceived except for the code 0 sent with the push number.
     */
    @SuppressLint("CheckResult")
    private void reportPushOpened(PushRecord record) {
        JZApp.getJzNetApi().clickPushMessage(record.getPushNo(), 0).subscribe(new Consumer<ApiResponse>() {
            @Override
            public void accept(ApiResponse response) throws Exception {
                if (!response.isSuccess()) {
                    new Logger2().error("send push open event failed! code="
                            + response.getCode() + "; desc=" + response.getDesc());
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                new Logger2().error("send push open event failed! error=" + throwable);
            }
        });
    }
}
