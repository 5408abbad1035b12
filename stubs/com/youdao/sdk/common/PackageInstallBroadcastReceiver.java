// Stand-in for the Youdao ad SDK (com.youdao.sdk.common.PackageInstallBroadcastReceiver), which no
// registry serves. The SDK would watch for the downloaded app's install to report it to the ad
// network, which can't be had.
package com.youdao.sdk.common;

import android.content.Context;

public class PackageInstallBroadcastReceiver {
    public static void a(Context context, String packageName, String downloadKey) {
    }
}
