// Stand-in for the Youdao ad SDK (com.youdao.sdk.other.DeviceInfo): the device ids an ad report
// carries. The IMEI needs a permission the app does not ask for, so it is empty.
package com.youdao.sdk.other;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class DeviceInfo {
    private static DeviceInfo instance;
    private final String androidId;

    private DeviceInfo(Context context) {
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static synchronized DeviceInfo getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceInfo(context.getApplicationContext());
        }
        return instance;
    }

    public String getImei() {
        return "";
    }

    public String getUdid() {
        return androidId;
    }

    public String getAuid() {
        return androidId;
    }

    public String getApiVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }
}
