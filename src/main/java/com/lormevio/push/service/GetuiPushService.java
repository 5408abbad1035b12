package com.lormevio.push.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.igexin.sdk.GTServiceManager;

/**
 * The service the Getui SDK runs its push connection in (given to PushManager.initialize); every
 * call is handed to the SDK.
 */
public class GetuiPushService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        GTServiceManager.getInstance().onCreate(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The superclass result is ignored. The SDK's return value decides how the system restarts
        // the service.
        super.onStartCommand(intent, flags, startId);
        return GTServiceManager.getInstance().onStartCommand(this, intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is also left to the SDK.
        return GTServiceManager.getInstance().onBind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The SDK is told after the superclass has run its own teardown.
        GTServiceManager.getInstance().onDestroy();
    }
}
