// Stand-in for the Huawei HMS agent (com.huawei.android.hms.agent.HMSAgent), which no registry
// serves. There is no HMS service to connect to, so init reports that it did not connect.
package com.huawei.android.hms.agent;

import android.app.Application;

public final class HMSAgent {
    private HMSAgent() {
    }

    public static boolean init(Application app) {
        return false;
    }
}
