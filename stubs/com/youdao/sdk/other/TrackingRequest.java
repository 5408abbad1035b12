// Stand-in for the Youdao ad SDK (com.youdao.sdk.other.TrackingRequest). The ad network's report
// server can't be had, so a report is not sent.
package com.youdao.sdk.other;

import android.content.Context;

public class TrackingRequest {
    public static void send(String url, Context context) {
    }
}
