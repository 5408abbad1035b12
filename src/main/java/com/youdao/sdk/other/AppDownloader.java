/*
 * Downloads an advertised app's APK on a background thread, resuming from a partial temp file when
 * the server honours byte ranges, then reports the download and open conversions and either hands
 * the file to the installer or launches the app if it is already installed. The worker thread,
 * DownloadTask, writes progress into the shared DownloadRequest and posts numbered messages to
 * DownloadHandler, which shows toasts and updates or cancels a progress notification. The
 * notification manager and builder fields are filled by the worker once the first bytes arrive and
 * are read by the handler. packageName is rewritten by both reporting steps before the install
 * step uses it.
 */
package com.youdao.sdk.other;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.widget.Toast;

import com.youdao.sdk.common.PackageInstallBroadcastReceiver;
import com.youdao.sdk.common.YouDaoAd;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * App download manager
 * Download Request：<br>
 * {@link AppDownloadManager}<br>
 * {@link AppDownloadManager.DownloadRequest}<br>
 * {@link AppDownloader}
 */
public class AppDownloader {

    Context context;
    private DownloadOptions downloadOptions;
    private DownloadHandler downloadHandler = null;
    private NotificationManager notificationManager = null;
    private NotificationCompat.Builder notificationBuilder = null;
    private DownloadTask downloadTask = null;
    /**
     * Expected full size of the APK in bytes, or negative when the server gave no length; set by
     * downloadApk and used for progress and the final completeness check.
     */
    private long totalBytes;
    private AppDownloadManager.DownloadRequest listener;
    TaskStackBuilder taskStackBuilder = null;
    /**
     * Shared by the reporting steps, which overwrite it, and by openApkFile; it stays empty until
     * reportAppDownload reads it from the response extras.
     */
    private String packageName = "";
    /**
     * True means the download began on Wi-Fi, so losing Wi-Fi later becomes a stop condition for
     * Wi-Fi-only requests.
     */
    private volatile boolean waitingForWifi = false;

    public AppDownloader(Context context, AppDownloadManager.DownloadRequest downloadListener) {
        this.downloadTask = null;
        this.downloadHandler = null;
        this.notificationManager = null;
        this.notificationBuilder = null;
        // Options default to the SDK-wide ones and are replaced by the ad response's own options
        // when the request carries a response.
        this.downloadOptions = YouDaoAd.getNativeDownloadOptions();
        this.packageName = "";
        this.waitingForWifi = false;
        this.context = context;
        // The no-argument Handler constructor binds to the Looper of the thread building this
        // object, so toasts and notification updates run there and not on the download thread.
        this.downloadHandler = new DownloadHandler(this, downloadListener);
        this.listener = downloadListener;
        if (downloadListener.getNativeResponse() != null) {
            this.downloadOptions = downloadListener.getNativeResponse().getIDownloadOptions();
        }
    }

    /**
     * Each call starts a fresh worker thread over the same request and file paths.
     */
    public void startDownload() {
        this.downloadTask = new DownloadTask(this.context);
        this.downloadTask.start();
    }

    class DownloadTask extends Thread {
        private Context context = null;
        private String tempPath = null;
        private String filePath = null;
        private InputStream inputStream = null;

        public DownloadTask(Context ctx) {
            this.tempPath = null;
            this.filePath = null;
            this.inputStream = null;
            this.context = ctx;
        }

        /**
         * The order matters: paths must be set before downloadApk opens the temp file, and the
         * file must be moved to its final path before reportAppOpen reads package info from it. A
         * null result means the download stopped, failed, was cancelled or was already running, so
         * nothing more happens. Any exception, including an interrupt, marks the request as failed
         * and removes it from the manager.
         */
        public void run() {
            try {
                // create the download directory
                this.prepareDirectories();
                // report  download
                this.reportAppDownload();
                // start download
                File downloadFile = this.downloadApk();
                if (downloadFile!= null) {
                    // rename file
                    this.renameTempFile();
                    //report open
                    this.reportAppOpen(downloadFile.getAbsolutePath());
                    // register install receiver
                    PackageInstallBroadcastReceiver.a(context,packageName,listener.getDownloadKey());
                    // open apk
                    this.openApkFile(downloadFile);
                }
            } catch (Exception e1) {
               SdkLog.logDebug("AppDownload",e1);
                listener.markError();
                // remove the download
                AppDownloadManager.getInstance().removeDownload(this.context, listener);
            }
        }

        /**
         * create dir
         */
        private void prepareDirectories() {
            // get file download directory path
            String downloadPath = downloadOptions.getApkDownloadPath();
            // create dir
            File fileDir = new File(downloadPath);
            // The mkdirs result is not checked; if the directory is missing, opening the temp file
            // later throws and run records an error.
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }

            // Temp and final paths share one file name derived from the download key, so the same
            // request always maps to the same temp file, which is what lets a later attempt
            // resume.
            String fileName = FileNameUtils.toFileName(listener.getDownloadKey());

            this.tempPath = downloadOptions.getApkTempPath(fileName);
            this.filePath = downloadOptions.getApkFilePath(fileName);
        }

        private void renameTempFile() {
            File destFile = new File(this.tempPath);
            // There is nothing to move when the final file was already complete and no temp file
            // was written.
            if (destFile.exists()) {
                File fileToMove = new File(this.filePath);
                destFile.renameTo(fileToMove);
            }
        }

        public void reportAppDownload() {
            String packageVersion = "";
            String appName = "";
            String bid = listener.getBid();
            try {
                if (listener.getNativeResponse() != null) {
                    // Extras are cast to String; a non-String value throws and is only logged, so
                    // the download report is skipped but the download goes on. The response's bid
                    // replaces the request's bid.
                    packageName = (String) listener.getNativeResponse().getExtra("packageName");
                    packageVersion = (String) listener.getNativeResponse().getExtra("packageVersion");
                    appName = (String) listener.getNativeResponse().getExtra("appName");
                    bid = listener.getNativeResponse().getYouDaoBid();
                }

                new ConversionReporter().reportAppDownload(this.context, packageName, packageVersion, appName, listener.getSlotId(), listener.getVariantId(),bid);
            } catch (Exception e) {
                SdkLog.logError("reportAppDownload failed", e);
            }
        }

        public void reportAppOpen(String uri) {
            try {
                String packageVersion = "";
                String appName = "";
                String bid = listener.getBid();
                if (listener.getNativeResponse() != null) {
                    packageName = (String) listener.getNativeResponse().getExtra("packageName");
                    packageVersion = (String) listener.getNativeResponse().getExtra("packageVersion");
                    appName = (String) listener.getNativeResponse().getExtra("appName");
                    bid = listener.getNativeResponse().getYouDaoBid();
                }
                try {
                    PackageManager pm = context.getPackageManager();
                    // Reads the metadata from the downloaded APK itself. When this works, its
                    // package and version name replace the extras' values, and appName falls back
                    // to the request's name only if the extras gave none. If parsing fails, the
                    // extras' values are still reported.
                    PackageInfo info = pm.getPackageArchiveInfo(uri, PackageManager.GET_ACTIVITIES);
                    if (info != null) {
                        ApplicationInfo appInfo = info.applicationInfo;
                        packageName = appInfo.packageName;
                        if (TextUtils.isEmpty(appName)) {
                            appName = listener.getAppName();
                        }

                        packageVersion = info.versionName;
                    }
                } catch (Exception e) {
                    SdkLog.logWarning("get apk info fails");
                }

                new ConversionReporter().reportAppOpen(this.context, packageName, packageVersion, appName, listener.getSlotId(), listener.getVariantId(),bid);
            } catch (Exception e) {
                SdkLog.logWarning("report app open fails");
            }
        }

        private void openApkFile(File file) {
            // launch the app if it is already installed, else install the apk
            if (PackageUtils.isInstalled(packageName, this.context)) {
                Intent intent = this.context.getPackageManager().getLaunchIntentForPackage(packageName);
                this.context.startActivity(intent);
            } else {
                Intent openFile = new Intent();
                // NEW_TASK is needed to start an activity from a Context that may not be an
                // Activity, such as the application context.
                openFile.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                openFile.setAction(Intent.ACTION_VIEW);
                openFile.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");

                this.context.startActivity(openFile);
            }
        }


        private void showDownloadNotification() {
            notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

            // send notification
            Intent resultIntent = new Intent(this.context, this.context.getClass());

            // Tapping the notification reopens the context's own class through a back stack;
            // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent with request code 0.
            taskStackBuilder = TaskStackBuilder.create(context);
            taskStackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder = new NotificationCompat.Builder(this.context);
            String appName = listener.getAppName();
            notificationBuilder.setContentTitle(appName)
                    .setTicker(downloadOptions.getStartTips())
                    .setContentIntent(resultPendingIntent).setPriority(NotificationCompat.PRIORITY_MAX);

            // An id of zero or less means no icon was configured, so the host app's icon is used.
            // For the large icon, a decode failure simply leaves it unset.
            int iconRes = downloadOptions.getIconResId();
            if (iconRes <= 0) {
                iconRes = context.getApplicationInfo().icon;
            }
            try {
                Bitmap bm = BitmapFactory.decodeResource(context.getResources(), iconRes);
                notificationBuilder.setLargeIcon(bm);
            } catch (Exception ignored) {
            }

            int smallRes = downloadOptions.getSmallIconResId();
            if (smallRes <= 0) {
                smallRes = context.getApplicationInfo().icon;
            }
            notificationBuilder.setSmallIcon(smallRes);

            notificationBuilder.setProgress(100, 0, false);
            // The notification id is the hash of appName, and DownloadHandler updates and cancels
            // by the same hash, so two downloads with the same app name share one notification.
            notificationManager.notify(appName.hashCode(), notificationBuilder.build());
        }

        public void markWifiWaiting() {
            // The flag is set only when a download starts on Wi-Fi; one that starts on mobile data
            // never sets it, so isWifiLost stays false for that download.
            if(NetworkUtils.isWifiConnected(context)) {
                waitingForWifi = true;
            }
        }

        public boolean isWifiLost() {
            return waitingForWifi && !NetworkUtils.isWifiConnected(context);
        }

        /**
         * Returns the final file after a complete write, or the existing final file if its size
         * already matches; returns null in every other case.
         */
        private File downloadApk() throws IOException, InterruptedException {
            markWifiWaiting();
            // init connection
            URL url = new URL(listener.getDownloadUrl());
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);

            File tempFile = new File(tempPath);

            // resume a partial download, fetching the last 256 KB again
            int startPos = 0;
            if (tempFile.exists()) {
                // The resume point backs off 2048*128 = 262144 bytes from the end of the temp file
                // so that tail is fetched again. For example, a 1,000,000-byte temp file gives
                // startPos 737,856 and the header "bytes=737856-". A file under 262,144 bytes
                // restarts at 0.
                startPos = Math.max(0, (int)tempFile.length() - 2048 * 128);
            }

            // The Range header has to be set before getContentLength, which opens the connection;
            // request properties can't be changed after that.
            con.setRequestProperty("RANGE", "bytes=" + startPos + "-");
            totalBytes = con.getContentLength();
            if (supportsRangeRequests(con)) {
                // A range response gives only the remainder's length, so startPos is added back:
                // startPos 737,856 plus a length of 4,000,000 gives totalBytes 4,737,856. An
                // unknown, negative length stays negative. Without range support the whole file is
                // sent, so writing restarts at offset 0.
                if (totalBytes >= 0) {
                    totalBytes += startPos;
                }
            } else {
                startPos = 0;
            }

            if (!isNetworkOk()) {
                downloadHandler.obtainMessage(3, 100, 0).sendToTarget();
                return null;
            }

            int status = con.getResponseCode();
            // Only 200 and 206 go on; any other status stops the request and posts the failure
            // message.
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                listener.markStopped();
                downloadHandler.obtainMessage(3, 100, 0).sendToTarget();
                return null;
            }

            // totalBytes is narrowed to int here.
            listener.setTotalSize((int)totalBytes);

            File destFile = new File(filePath);

            // A final file that is already complete is returned without a new transfer.
            if (destFile.exists() && destFile.length() == totalBytes) {
                return destFile;
            }

            // Skips the transfer if another worker already marked this request as downloading or
            // it was cancelled; null is returned then.
            if (!listener.isDownloading() && !listener.isCancelled()) {
                listener.markDownloading();

                RandomAccessFile randomAccessFile = null;
                try {
                    randomAccessFile = new RandomAccessFile(tempPath, "rw");
                    // Seeking to startPos writes the re-fetched tail in place over the old bytes.
                    randomAccessFile.seek(startPos);
                    long lastTime = 0L;

                    inputStream = new BufferedInputStream(con.getInputStream());

                    byte[] buffer = new byte[4096];
                    int len = inputStream.read(buffer);

                    // The notification is built only after the first read, so the outer manager
                    // and builder fields are null before this point.
                    this.showDownloadNotification();

                    lastTime = System.currentTimeMillis();

                    downloadHandler.obtainMessage(5, 0, 0).sendToTarget();

                    // interrupted() clears the thread's interrupt flag; the thrown
                    // InterruptedException reaches run's catch, which marks the request as failed.
                    while (len > 0 && this.isAlive()) {
                        if (interrupted()) {
                            throw new InterruptedException();
                        }

                        startPos += len;
                        // startPos also serves as the running downloaded total, resumed bytes
                        // included.
                        listener.setDownloadedSize(startPos);
                        randomAccessFile.write(buffer, 0, len);

                        // Progress is posted at most once per 500 ms and only when the length is
                        // known; 5,000,000 of 20,000,000 bytes gives 25.0, sent as arg1 25.
                        if (totalBytes > 0 && System.currentTimeMillis() - lastTime > 500L) {
                            lastTime = System.currentTimeMillis();
                            float progress = ((float) startPos / (float) totalBytes) * 100.0F;
                            downloadHandler.obtainMessage(1, (int) progress, 0).sendToTarget();
                        }

                        // Cancellation and Wi-Fi loss are checked after each chunk is written, so
                        // the temp file keeps everything received for a later resume.
                        if (listener.isCancelled()) {
                            downloadHandler.obtainMessage(3, 100, 0).sendToTarget(); return null;
                        }

                        if (listener.isWifiOnly() && isWifiLost()) {
                            listener.markStopped();
                            downloadHandler.obtainMessage(6, 100, 0).sendToTarget();
                            return null;
                        }

                        len = inputStream.read(buffer);
                    }

                    listener.markFinished();

                    // Completeness is judged only when the length is known: with totalBytes
                    // 4,737,856 and startPos 4,700,000, the failure message is posted and null
                    // returned. An unknown length always counts as complete.
                    if (totalBytes >= 0 && totalBytes - startPos != 0L) {
                        downloadHandler.obtainMessage(3, 100, 0).sendToTarget();
                        return null;
                    } else {
                        downloadHandler.obtainMessage(2, 100, 0).sendToTarget();
                    }
                } finally {
                    if (randomAccessFile != null) {
                        randomAccessFile.close();
                    }
                    // Runs on every exit from the transfer, including the early returns inside the
                    // loop.
                    con.disconnect();
                }

                return destFile;
            }

            return null;
        }

        /**
         * Range support is accepted from an Accept-Ranges header of "bytes", or a Content-Range
         * header equal to "bytes" ignoring case; failing both, from a 206 status.
         */
        public boolean supportsRangeRequests(HttpURLConnection httpUrlConnection) throws IOException {
            String acceptRanges = httpUrlConnection.getHeaderField("Accept-Ranges");
            String contentRanges = httpUrlConnection.getHeaderField("Content-Range");
            if (!TextUtils.isEmpty(acceptRanges) && acceptRanges.equalsIgnoreCase("bytes")) {
                return true;
            } else if (!TextUtils.isEmpty(contentRanges) && contentRanges.equalsIgnoreCase("bytes")) {
                return true;
            } else {
                // getResponseCode sends the request if it has not been sent yet.
                return httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
            }
        }


        public boolean isNetworkOk() {
            return true;
        }
    }

    /**
     * download handler
     */
    class DownloadHandler extends Handler {
        /**
         * Notification fields are read through this reference and skipped once it is cleared.
         * Toasts reach context and downloadOptions through the enclosing instance instead.
         */
        private WeakReference<AppDownloader> ownerRef = null;
        AppDownloadManager.DownloadRequest listener;

        public DownloadHandler(AppDownloader owner, AppDownloadManager.DownloadRequest listener) {
            this.ownerRef = new WeakReference(owner);
            this.listener = listener;
        }

        public void handleMessage(Message msg) {
            try {
                // Any exception while handling is swallowed, including one from a notification
                // field that is still unset when a failure arrives before the first read.
                AppDownloader owner = this.ownerRef.get();
                String appName = this.listener.getAppName();

                // Codes posted by DownloadTask: 1 is progress with the percent in arg1, 2
                // finished, 3 failed, 5 started, and 6 stopped because Wi-Fi was lost.
                switch (msg.what) {
                    case 1: // downloading
                        if (owner != null) {
                            owner.notificationBuilder.setProgress(100, msg.arg1, false);
                            owner.notificationManager.notify(appName.hashCode(), owner.notificationBuilder.build());
                        }
                        break;
                    case 2: // download finished
                        if (owner != null) {
                            owner.notificationManager.cancel(appName.hashCode());
                        }
                        break;
                    case 3: // download failed
                        Toast.makeText(context, downloadOptions.getFailTips(), Toast.LENGTH_LONG).show();
                        if (owner != null) {
                            owner.notificationManager.cancel(appName.hashCode());
                        }
                        break;
                    case 6:
                        if (owner != null) {
                            owner.notificationManager.cancel(appName.hashCode());
                        }
                        Toast.makeText(context, downloadOptions.getFailNotWiFiTips(), Toast.LENGTH_LONG).show();
                        break;
                    case 5:
                        Toast.makeText(context, downloadOptions.getStartTips(), Toast.LENGTH_LONG).show();
                        break;
                }
            } catch (Exception ignored) {

            }
        }
    }
}
