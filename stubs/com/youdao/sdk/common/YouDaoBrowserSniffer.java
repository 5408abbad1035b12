// Stand-in for the Youdao ad SDK (com.youdao.sdk.common.YouDaoBrowserSniffer), which no registry
// serves. It would report how long the ad's landing page stayed open to the ad network, which
// can't be had, so nothing is measured or sent.
package com.youdao.sdk.common;

import android.content.Context;

public class YouDaoBrowserSniffer {
    public YouDaoBrowserSniffer(String clickUrl, String productName, String creativeId, String slotId,
                                String bid, Context context) {
    }

    public void setStartOpenTime(long time) {
    }

    public void submitHoverTime() {
    }
}
