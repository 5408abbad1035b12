// Stand-in for the Getui push SDK (com.igexin.sdk.PushManager), which no registry serves. There
// is no push server to connect to: starting the SDK does nothing, and tags are accepted as the SDK
// accepts them (0), an empty list refused with its code 20006.
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, Class<? extends Service> serviceClass) {
    }

    public void registerPushIntentService(Context context, Class<? extends GTIntentService> serviceClass) {
    }

    public int setTag(Context context, Tag[] tags, String sn) {
        return tags == null || tags.length == 0 ? 20006 : 0;
    }
}
