// Stand-in for the Youdao ad SDK (com.youdao.sdk.common.YouDaoAd): the default download options.
package com.youdao.sdk.common;

import com.youdao.sdk.other.DownloadOptions;

public class YouDaoAd {
    private static final DownloadOptions NATIVE_DOWNLOAD_OPTIONS = new DownloadOptions();

    public static DownloadOptions getNativeDownloadOptions() {
        return NATIVE_DOWNLOAD_OPTIONS;
    }
}
