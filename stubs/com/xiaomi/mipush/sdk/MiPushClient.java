// Stand-in for the Xiaomi push SDK's MiPushClient (com.xiaomi.mipush.sdk.MiPushClient), which no
// registry serves. It registers with no server; aliases set are kept for getAllAlias.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MiPushClient {
    private static final List<String> ALIASES = new ArrayList<>();

    public static void registerPush(Context context, String appId, String appKey) {
    }

    /**
     * Unlike the SDK, sends no command result; memory only.
     */
    public static void setAlias(Context context, String alias, String category) {
        synchronized (ALIASES) {
            if (!ALIASES.contains(alias)) {
                ALIASES.add(alias);
            }
        }
    }

    public static List<String> getAllAlias(Context context) {
        synchronized (ALIASES) {
            return new ArrayList<>(ALIASES);
        }
    }
}
