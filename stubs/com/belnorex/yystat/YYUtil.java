// Stand-in for the yystat telemetry SDK's YYUtil (com.belnorex.yystat.YYUtil): the device id is a
// random id made on first use and kept in the app's preferences.
package com.belnorex.yystat;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class YYUtil {
    private static final String PREFS = "yystat";
    private static final String KEY_DEVICE_ID = "device_id";

    public static synchronized String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }
}
