// Stand-in for the Umeng analytics SDK's MobclickAgent (com.umeng.analytics.MobclickAgent), which
// no registry serves as a jar. There is no analytics service to report to, so an event is dropped.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    public static void onEvent(Context context, String eventId, String label) {
    }
}
