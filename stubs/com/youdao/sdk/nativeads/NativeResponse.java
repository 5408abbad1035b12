// Stand-in for the Youdao ad SDK (com.youdao.sdk.nativeads.NativeResponse): one ad as the network
// answers it. No ad network can be had, so none is ever made; only what the in-tree SDK code reads
// is here.
package com.youdao.sdk.nativeads;

import com.youdao.sdk.other.DownloadOptions;

import java.util.HashMap;
import java.util.Map;

public class NativeResponse {
    private String clickDestinationUrl;
    private String title;
    private String creativeId;
    private String adUnitId;
    private String youDaoBid;
    private DownloadOptions downloadOptions;
    private final Map<String, Object> extras = new HashMap<>();

    public String getClickDestinationUrl() {
        return clickDestinationUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getYouDaoBid() {
        return youDaoBid;
    }

    public Object getExtra(String key) {
        return extras.get(key);
    }

    public DownloadOptions getIDownloadOptions() {
        return downloadOptions;
    }
}
