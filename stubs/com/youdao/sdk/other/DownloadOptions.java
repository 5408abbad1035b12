// Stand-in for the Youdao ad SDK (com.youdao.sdk.other.DownloadOptions): where an advertised app's
// apk is downloaded to and the texts shown while it downloads.
package com.youdao.sdk.other;

import android.os.Environment;

import java.io.File;

public class DownloadOptions {
    public String getApkDownloadPath() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "youdao").getPath();
    }

    public String getApkTempPath(String fileName) {
        return new File(getApkDownloadPath(), fileName + ".tmp").getPath();
    }

    public String getApkFilePath(String fileName) {
        return new File(getApkDownloadPath(), fileName + ".apk").getPath();
    }

    public String getStartTips() {
        return "开始下载";
    }

    public String getFailTips() {
        return "下载失败";
    }

    public String getFailNotWiFiTips() {
        return "WiFi已断开，下载暂停";
    }

    /**
     * 0: the app's own icon is used.
     */
    public int getIconResId() {
        return 0;
    }

    public int getSmallIconResId() {
        return 0;
    }
}
