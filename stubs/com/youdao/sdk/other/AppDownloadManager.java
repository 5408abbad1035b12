// Stand-in for the Youdao ad SDK (com.youdao.sdk.other.AppDownloadManager): the advertised-app
// downloads under way.
package com.youdao.sdk.other;

import android.content.Context;

import com.youdao.sdk.nativeads.NativeResponse;

import java.util.ArrayList;
import java.util.List;

public class AppDownloadManager {
    private static final AppDownloadManager INSTANCE = new AppDownloadManager();
    private final List<DownloadRequest> downloads = new ArrayList<>();

    public static AppDownloadManager getInstance() {
        return INSTANCE;
    }

    public synchronized void removeDownload(Context context, DownloadRequest request) {
        downloads.remove(request);
    }

    /**
     * One download and its state.
     */
    public static class DownloadRequest {
        private static final int IDLE = 0;
        private static final int DOWNLOADING = 1;
        private static final int STOPPED = 2;
        private static final int FINISHED = 3;
        private static final int ERROR = 4;
        private static final int CANCELLED = 5;

        private String downloadUrl;
        private String downloadKey;
        private String appName;
        private String slotId;
        private String variantId;
        private String bid;
        private boolean wifiOnly;
        private NativeResponse nativeResponse;
        private volatile int state = IDLE;
        private int totalSize;
        private int downloadedSize;

        public NativeResponse getNativeResponse() {
            return nativeResponse;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public String getDownloadKey() {
            return downloadKey;
        }

        public String getAppName() {
            return appName;
        }

        public String getSlotId() {
            return slotId;
        }

        public String getVariantId() {
            return variantId;
        }

        public String getBid() {
            return bid;
        }

        public boolean isWifiOnly() {
            return wifiOnly;
        }

        public void setTotalSize(int totalSize) {
            this.totalSize = totalSize;
        }

        public void setDownloadedSize(int downloadedSize) {
            this.downloadedSize = downloadedSize;
        }

        public boolean isDownloading() {
            return state == DOWNLOADING;
        }

        public boolean isCancelled() {
            return state == CANCELLED;
        }

        public void markDownloading() {
            state = DOWNLOADING;
        }

        public void markStopped() {
            state = STOPPED;
        }

        public void markFinished() {
            state = FINISHED;
        }

        public void markError() {
            state = ERROR;
        }
    }
}
