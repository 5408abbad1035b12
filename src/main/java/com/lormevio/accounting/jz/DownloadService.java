/*
 * Runs file downloads, update checks and startup-resource fetching on the single worker thread of
 * an IntentService, handling one intent at a time. Callers put DownloadTask objects into a static
 * queue and send an intent; each intent handles the head of that queue through downloadFile.
 * downloadFile keeps three files per URL: the finished file, a ".tmp" partial file, and a "_" file
 * holding ETag and Last-Modified. It uses them for conditional and ranged requests, then calls the
 * task's callback and posts DownloadEvent objects on the app event bus. The progress notification
 * lives in instance fields: showDownloadNotification creates it, updateNotificationProgress
 * refreshes it, and downloadFile's finally block and onDestroy remove it. The update check stores
 * server settings in preferences and may send this service a force-update intent.
 */
package com.lormevio.accounting.jz;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.RemoteViews;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.AboutUsData;
import com.lormevio.accounting.net.data.StartupConfig;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ForegroundTracker;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.PrefUtils;
import com.lormevio.accounting.util.ZipUtil;
import com.jsoniter.output.JsonStream;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

/**
 * 当前应用所有的文件下载需求最好都从这儿下载，这样避免重复
 */
public class DownloadService extends IntentService {
    /**
     * These action strings pick the branch in onHandleIntent. The three PARAM extras are read only
     * for the force-update action.
     */
    private static final String ACTION_CHECK_UPDATE = "ACTION_CHECK_UPDATE";
    private static final String ACTION_DOWNLOAD_UPDATE_FORCE = "ACTION_DOWNLOAD_UPDATE_FORCE";
    private static final String PARAM_APK_URL = "PARAM_APK_URL";
    private static final String PARAM_UPDATE_DESC = "PARAM_UPDATE_DESC";
    private static final String PARAM_VERSION_NAME = "PARAM_VERSION_NAME";

    private static final String ACTION_DOWNLOAD_FILE = "ACTION_DOWNLOAD_FILE";

    private Logger2 logger;

    /**
     * Created lazily in enqueueDownload and shared by every instance of the service. Each
     * ACTION_DOWNLOAD_FILE intent consumes one entry, always taken from the head. A task whose
     * started flag is set is skipped or stopped by the worker.
     */
    private static Vector<DownloadTask> downloadQueue;
    /**
     * This field and notificationViews are either both set or both null. They are set only while a
     * progress notification is on screen, and updateNotificationProgress does nothing when they
     * are null.
     */
    private Notification notification;
    private RemoteViews notificationViews;
    /**
     * Minimum gap in milliseconds between progress events and notification refreshes while the
     * read loop runs.
     */
    private static final int PROGRESS_INTERVAL_MS = 400;

    public DownloadService() {
        super("DownloadService");
        logger = new Logger2("DownloadService");
    }


    public static void startCheckUpdate(Context context) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_CHECK_UPDATE);
        context.startService(intent);
    }

    /**
     * onHandleIntent logs and drops the request if apkUrl is empty, so callers must pass a URL.
     */
    public static void startForceUpdate(Context context, String versionName,
                                        String updateDesc, String apkUrl) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_DOWNLOAD_UPDATE_FORCE);
        intent.putExtra(PARAM_APK_URL, apkUrl);
        intent.putExtra(PARAM_UPDATE_DESC, updateDesc);
        intent.putExtra(PARAM_VERSION_NAME, versionName);
        context.startService(intent);
    }

    /**
     * Removing before adding keeps at most one entry per URL, because DownloadTask.equals compares
     * URLs only. The new object replaces the old one at the tail. Each call also sends exactly one
     * intent. Example: enqueueing A, B, A leaves the queue as [B, A] with three intents. The first
     * intent downloads B, the second A, and the third finds the queue empty. Only the lazy
     * creation of the queue is done under the class lock.
     */
    public static void enqueueDownload(Context context, DownloadTask task) {
        synchronized (DownloadService.class) {
            if (downloadQueue == null) {
                downloadQueue = new Vector<>(2);
            }
        }
        downloadQueue.remove(task);
        downloadQueue.add(task);
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_DOWNLOAD_FILE);
        context.startService(intent);
    }

    /**
     * Returns null until the first enqueue. After that it returns a read-only view, so callers see
     * later queue changes but cannot modify the queue.
     */
    public static List<DownloadTask> getDownloadQueue() {
        if (downloadQueue == null) {
            return null;
        }
        return Collections.unmodifiableList(downloadQueue);
    }

    /**
     * 如果标记开始成功会返回true,否则返回false
     *
     * @param url 下载文件的url地址
     * @return true标记开始下载, false 下载已经开始(已标记)或正在下载(已标记并标记下载成功)或不存在这样的任务
     */
    public static boolean markDownloadStarted(String url) {
        // Works under the class lock, so for a given URL only the first caller gets true; every
        // later call gets false until the task leaves the queue. Only the first queued task with a
        // matching URL is examined.
        synchronized (DownloadService.class) {
            if (downloadQueue == null) {
                return false;
            }
            for (DownloadTask task : downloadQueue) {
                if (task.url.equals(url)) {
                    if (task.started) {
                        return false;
                    }
                    task.started = true;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Sets started on the queued task with the same URL. onHandleIntent then skips it, or a
     * running read loop in downloadFile stops and posts STATE_CANCELED. The method then deletes
     * both the finished file and the partial file.
     */
    public static void cancelDownload(Context context, DownloadTask task) {
        File cacheFile = null;
        synchronized (DownloadService.class) {
            if (downloadQueue != null) {
                for (DownloadTask t : downloadQueue) {
                    if (t.url.equals(task.url)) {
                        t.started = true;
                        break;
                    }
                }
            }
            // The directory and fileNameFromUrl together rebuild the paths downloadFile uses, so
            // the right files get deleted. If the task has no directory, this falls back to
            // external cache and then to internal cache.
            File dir = task.getSaveDir();
            if (dir == null) {
                dir = context.getExternalCacheDir();
            }
            if (dir == null) {
                dir = context.getCacheDir();
            }
            String fileName = fileNameFromUrl(task.url);
            cacheFile = new File(dir, fileName);
            // Deleting the ".tmp" file drops saved progress, so a later download starts again from
            // byte 0.
            File tmpFile = new File(cacheFile.getAbsolutePath() + ".tmp");
            cacheFile.delete();
            tmpFile.delete();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on one worker thread, one intent after another, so downloads
        // never overlap. A blocking downloadFile also delays the next intent.
        final String action = intent.getAction();
        if (ACTION_CHECK_UPDATE.equals(action)) {
            checkUpdateFromServer();
        } else if (ACTION_DOWNLOAD_UPDATE_FORCE.equals(action)) {
            final String apkUrl = intent.getStringExtra(PARAM_APK_URL);
            final String updateDesc = intent.getStringExtra(PARAM_UPDATE_DESC);
            final String versionName = intent.getStringExtra(PARAM_VERSION_NAME);
            if (TextUtils.isEmpty(apkUrl)) {
                new Logger2().error("null apk url!");
                return;
            }
            downloadAndShowApk(apkUrl, versionName, updateDesc, true);
        } else if (ACTION_DOWNLOAD_FILE.equals(action)) {
            // The head is removed only after downloadFile returns, or right away when the task was
            // already marked started. This keeps it visible in getDownloadQueue while it
            // downloads.
            if (downloadQueue != null) {
                if (downloadQueue.size() > 0) {
                    DownloadTask task = downloadQueue.get(0);
                    if (!task.started) {
                        downloadFile(task);
                    }
                    downloadQueue.remove(task);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Removes a progress notification that is still showing if the service is torn down during
        // a download.
        cancelNotification();
        super.onDestroy();
    }

    /**
     * Builds the file name from the MD5 of the full URL plus its last path segment. Two URLs that
     * end in the same name still get different files. Example: ".../a/b.apk" becomes
     * "<md5>_b.apk", while a URL ending in "/" becomes just "<md5>". Any query string stays inside
     * the last segment.
     */
    public static String fileNameFromUrl(String url) {
        url = AppUtils.toFullUrl(url);
        int index = url.lastIndexOf("/");
        String fileName;
        // url不包含"/"或者其不包含文件名部分
        if (index == -1 || index >= url.length() - 1) {
            fileName = AppUtils.md5(url, false);
        } else {
            fileName = AppUtils.md5(url, false) + "_" + url.substring(index + 1);
        }
        return fileName;
    }

    public static File getCacheDirectory(Context context) {
        File dir = context.getExternalCacheDir();
        // The external cache is used only if it is available and exists on disk; otherwise the
        // internal cache directory is used.
        if (dir == null || !dir.exists()) {
            dir = context.getCacheDir();
        }
        return dir;
    }

    /**
     * Shows nothing, and removes any existing notification, if the task does not want one or
     * notifications are disabled for the app. If a notification already exists, it only resets the
     * progress. Otherwise it builds a new one from the custom layout.
     */
    private void showDownloadNotification(DownloadTask task, long totalLength) {
        if (!task.showNotification) {
            cancelNotification();
            return;
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat
                .from(this);
        if (!notificationManager.areNotificationsEnabled()) {
            cancelNotification();
            return;
        }
        if (notification != null && notificationViews != null) {
            // A cost time of 1 avoids dividing by zero. With zero lengths, speed becomes 0*1000/1
            // = 0 and the remaining time becomes (int) NaN = 0, so the text shows 0 seconds left.
            updateNotificationProgress(0, 0, 0, 1);
            return;
        }

        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.view_download_notification);
        String displayName = task.displayName;
        // Without a display name, the last URL segment is shown. If the URL has no "/" or ends
        // with one, the whole URL is shown.
        if (TextUtils.isEmpty(displayName)) {
            String url = task.url;
            int index = url.lastIndexOf("/");
            // url不包含"/"或者其不包含文件名部分
            if (index == -1 || index >= url.length() - 1) {
                displayName = url;
            } else {
                displayName = url.substring(index + 1);
            }
        }
        remoteViews.setTextViewText(R.id.file_name, displayName);
        remoteViews.setTextViewText(R.id.file_size, AppUtils.formatFileSize(totalLength, "0.00"));
        notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.logo_white).setContentIntent(task.pendingIntent).build();
        // bigContentView exists only from API 16, so older devices get only the normal content
        // view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification.bigContentView = remoteViews;
        }
        notification.contentView = remoteViews;
        notificationViews = remoteViews;
        // The ID is the hash of the app name, the same one used when updating and cancelling. Only
        // one download notification exists at a time.
        notificationManager
                .notify(getString(R.string.app_name).hashCode(), notification);
    }


    /**
     * Both fields are cleared so the next showDownloadNotification builds a fresh notification
     * instead of reusing old views.
     */
    private void cancelNotification() {
        if (notification != null) {
            final NotificationManagerCompat notificationManager = NotificationManagerCompat
                    .from(this);
            notificationManager.cancel(getString(R.string.app_name).hashCode());
            notification = null;
            notificationViews = null;
        }
    }

    /**
     * Progress is a fraction from 0 to 1 and is shown as a percentage. Speed is bytes per second:
     * downloadedLength*1000/costTime. Remaining time is the bytes left divided by speed, rounded.
     * downloadFile passes lengths counted from the resume point, so speed covers only this
     * session. Example: 2,048,000 bytes in 4000 ms gives 512,000 B/s ("500.00K/s"). With a total
     * of 5,120,000, there are 3,072,000 bytes left, which is 6 seconds.
     */
    private void updateNotificationProgress(float progress, long totalLength, long downloadedLength, long costTime) {
        if (notification == null || notificationViews == null) {
            return;
        }
        notificationViews.setProgressBar(R.id.progress, 100, (int) (progress * 100), false);
        notificationViews.setTextViewText(R.id.progress_text, String.format(Locale.CHINA, "%.1f", progress * 100) + '%');
        double speed = downloadedLength * 1000d / costTime;
        int remainSeconds = (int) ((totalLength - downloadedLength) / speed + 0.5);
        StringBuilder sb = new StringBuilder();
        sb.append("剩余");
        // Above 60 seconds, whole minutes are shown and the rest is dropped. Example: 150 seconds
        // shows as 2 minutes.
        if (remainSeconds > 60) {
            sb.append(remainSeconds / 60);
            sb.append("分钟");
        } else {
            sb.append(remainSeconds);
            sb.append("秒");
        }
        sb.append(" 下载速度：");
        // Units step by powers of 1024: bytes/s below 1024, then K/s, M/s and G/s, each with two
        // decimals.
        if (speed < 1024) {
            sb.append((int) speed);
            sb.append("bytes/s");
        } else if (speed < 1024 * 1024) {
            sb.append(String.format(Locale.getDefault(), "%.2f", speed / 1024));
            sb.append("K/s");
        } else if (speed < 1024 * 1024 * 1024) {
            sb.append(String.format(Locale.getDefault(), "%.2f", speed / 1024 / 1024));
            sb.append("M/s");
        } else {
            sb.append(String.format(Locale.getDefault(), "%.2f", speed / 1024 / 1024 / 1024));
            sb.append("G/s");
        }
        notificationViews.setTextViewText(R.id.status, sb);
        NotificationManagerCompat notificationManager = NotificationManagerCompat
                .from(this);
        notificationManager
                .notify(getString(R.string.app_name).hashCode(), notification);
    }

    /**
     * Sends two requests, each with its own success and error handler; errors are only logged. The
     * startUp request sends the start version that handleStartData last stored, or 0 if none.
     * After subscribing, it also asks DaoManager2 to add default charge members for the current
     * user.
     */
    private void checkUpdateFromServer() {
        String packageName = "com.jz.rj";
        JZApp.getJzNetApi()
                .getAboutUs(packageName, PrefUtils.getString(this, "accessToken"))
                .subscribe(new Consumer<ApiResponse<AboutUsData>>() {
                    @Override
                    public void accept(ApiResponse<AboutUsData> response) throws Exception {
                        if (!response.isSuccess()) {
                            logger.error("get Update data failed!->" + response);
                            return;
                        }
                        handleUpdateData(response.getData());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.error("get Update data failed!", throwable);
                    }
                });
        JZApp.getJzNetApi()
                .startUp(PrefUtils.getInt(this, "SP_START_VERSION", 0))
                .subscribe(new Consumer<ApiResponse<StartupConfig>>() {
                    @Override
                    public void accept(ApiResponse<StartupConfig> response) throws Exception {
                        if (!response.isSuccess() || response.getData() == null) {
                            logger.error("get start data failed!->" + response);
                            return;
                        }
                        handleStartData(response.getData());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.error("get start data failed!", throwable);
                    }
                });

        final String userId = JZApp.getCurrentUser().getUserId();
        DaoManager2.getInstance().getUserChargeDao().addDefaultChargeMembers(this, userId).subscribe();
    }

    private void handleUpdateData(AboutUsData aboutUsData) {
        // Contact and annual-bill values are saved on every successful response, whether or not an
        // update exists.
        PrefUtils.putString(getApplicationContext(), "mqgid", aboutUsData.getMqgid());
        PrefUtils.putString(getApplicationContext(), "telephone", aboutUsData.getTelephone());
        PrefUtils.putInt(getApplicationContext(), "SP_ANNUAL_BILL", aboutUsData.getAnnualBill());

        AboutUsData.App app = aboutUsData.getApp();

        // 有新的版本
        boolean hasUpdate = app != null && AppUtils.compareVersions(app.getAnum(), "3.6.1") > 0;

        if (hasUpdate) {
            // 强制更新
            if ("1".equals(app.getType())) {
                // Forced update: the four forceUpdate preferences keep URL, message and version.
                // The download screen opens only when the app is in the foreground; in the
                // background nothing else happens here.
                PrefUtils.putBoolean(JZApp.getAppContext(), "forceUpdate", true);
                PrefUtils.putString(JZApp.getAppContext(), "forceUpdateUrl", app.getUrl());
                PrefUtils.putString(JZApp.getAppContext(), "forceUpdateMsg", app.getContent());
                PrefUtils.putString(JZApp.getAppContext(), "forceUpdateVer", app.getAnum());
                if (ForegroundTracker.isForeground()) {
                    Intent intent = NotifyUpdateApkActivity.buildDownloadIntent(
                            this, app.getAnum(), app.getContent(), app.getUrl(), true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            } else {
                // Not forced: the force-update preferences are cleared first, so an earlier forced
                // state does not linger.
                PrefUtils.putBoolean(JZApp.getAppContext(), "forceUpdate", false);
                PrefUtils.putString(JZApp.getAppContext(), "forceUpdateUrl", "");
                PrefUtils.putString(JZApp.getAppContext(), "forceUpdateMsg", "");
                PrefUtils.putString(JZApp.getAppContext(), "forceUpdateVer", "");

                // 已经下载好安装包
                final File apkFolder = new File(getFilesDir(), "apk");
                final File apkFile = new File(apkFolder, fileNameFromUrl(app.getUrl()));
                final boolean hasApkDownloaded = apkFile.exists() && apkFile.isFile();
                if (ForegroundTracker.isForeground()) {
                    if (hasApkDownloaded) {
                        Intent intent = NotifyUpdateApkActivity.buildInstallIntent(this,
                                app.getAnum(), app.getContent(),
                                apkFile.getAbsolutePath());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else {
                        Intent intent = NotifyUpdateApkActivity.buildDownloadIntent(
                                this, app.getAnum(), app.getContent(), app.getUrl(), false);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                } else
                    // 未处于前台
                if (!hasApkDownloaded && AppUtils.isWifiConnected(this)) {
                    // This sends a new intent to this same service. It runs after the current
                    // intent finishes.
                    startForceUpdate(this, app.getAnum(), app.getContent(), app.getUrl());
                }
            }
        }
    }

    /**
     * Stores the amap key set and the invitation state and URL. A missing invitation writes nulls.
     * It then refreshes the start-screen resources, and writes the start version even when the
     * feature is turned off.
     */
    private void handleStartData(StartupConfig startupConfig) {
        if (startupConfig.getAMapKey() != null) {
            Set<String> amapWebKeys = new HashSet<>(startupConfig.getAMapKey());
            PrefUtils.putStringSet(getApplicationContext(), "SP_AMAP_WEB_KEYS", amapWebKeys);
        }

        StartupConfig.Invitation invitation = startupConfig.getInvitation();
        if (invitation != null) {
            PrefUtils.putString(getApplicationContext(), "SP_INVITATION_STATE", "" + invitation.getState());
            PrefUtils.putString(getApplicationContext(), "SP_INVITATION_URL", invitation.getUrl());
        } else {
            PrefUtils.putString(getApplicationContext(), "SP_INVITATION_STATE", null);
            PrefUtils.putString(getApplicationContext(), "SP_INVITATION_URL", null);
        }

        StartupConfig.StartupParameter parameter = startupConfig.getStartupParameter();
        if (parameter == null) {
            return;
        }
        int startVersion = parameter.getStartVer();
        // 先都清空
        PrefUtils.putString(DownloadService.this, "SP_START_BG1", "");
        PrefUtils.putString(DownloadService.this, "SP_START_LOTTIE", "");
        PrefUtils.putString(DownloadService.this, "SP_START_TEXTIMG", "");
        PrefUtils.putString(DownloadService.this, "SP_START_URI", "");
        PrefUtils.putString(DownloadService.this, "SP_START_VIDEO", "");
        if (parameter.getOpen() == 1) {
            // 配置启用才下载相应启动展示资源
            PrefUtils.putString(DownloadService.this, "SP_START_URI", parameter.getAndroidJumpHerf());
            String video = parameter.getVedioLocation();
            if (!TextUtils.isEmpty(video)) {
                if (AppUtils.isWifiConnected(JZApp.getAppContext())) {
                    DownloadTask task = new DownloadTask(AppUtils.toFullUrl(video));
                    // The callback runs later on this service's worker thread, when the queued
                    // task reaches the head and finishes downloading.
                    task.setSaveDir(getFilesDir()).setDownloadListener(new DownloadCallback() {
                        @Override
                        public void onDownloaded(File file) {
                            if (file != null && file.exists()) {
                                PrefUtils.putString(JZApp.getAppContext(), "SP_START_VIDEO", file.getAbsolutePath());
                            }
                        }
                    });
                    DownloadService.enqueueDownload(
                            getApplicationContext(), task);
                } else {
                    // 下次仍尝试
                    startVersion--;
                }
            } else {
                // 这个可以清空
                PrefUtils.putString(JZApp.getAppContext(), "SP_START_VIDEO", null);
            }
            handleStartItem(parameter);
        }
        PrefUtils.putInt(DownloadService.this, "SP_START_VERSION", startVersion);
    }

    private void handleStartItem(StartupConfig.StartupParameter parameter) {
        // Type 0 is an image, 1 is a lottie zip, and 2 is a text image with an optional picture.
        // Other values do nothing. Image URLs go through buildCachedFileName, so a
        // resolution-specific file is requested.
        switch (parameter.getType()) {
            case 0: {
                // 图片
                DownloadTask task = new DownloadTask(buildCachedFileName(AppUtils.toFullUrl(parameter.getHomeheaderbg())));
                task.setSaveDir(getFilesDir()).setDownloadListener(new DownloadCallback() {
                    @Override
                    public void onDownloaded(File file) {
                        if (file != null && file.exists()) {
                            // 将图片匹配屏幕大小居中缩放显示
                            scaleImageToScreen(file);
                            // The image callback scales the file in place before storing its path,
                            // so readers of SP_START_BG1 get the resized file.
                            PrefUtils.putString(JZApp.getAppContext(), "SP_START_BG1", file.getAbsolutePath());
                        }
                    }
                });
                DownloadService.enqueueDownload(
                        getApplicationContext(), task);
            }
            break;
            case 1: {
                // lottie动画
                if (parameter.getDynamicPicture() == null) {
                    // A missing dynamic picture returns before anything is queued.
                    return;
                }
                DownloadTask task = new DownloadTask(AppUtils.toFullUrl(parameter.getDynamicPicture().getHomelottie()));
                task.setSaveDir(getFilesDir()).setDownloadListener(new DownloadCallback() {
                    @Override
                    public void onDownloaded(File file) {
                        // Unzipping checks for a null or missing file itself, so no check is
                        // needed here.
                        unzipLottieAnimation(file);
                    }
                });
                DownloadService.enqueueDownload(
                        getApplicationContext(), task);
            }
            break;
            case 2: {
                // 文字图片
                StartupConfig.StartupParameter.TextImage textImage = parameter.getTextImg();
                if (textImage == null) {
                    return;
                }
                if (!TextUtils.isEmpty(textImage.getImgUrl())) {
                    DownloadTask task = new DownloadTask(buildCachedFileName(textImage.getImgUrl()));
                    task.setSaveDir(getFilesDir()).setDownloadListener(new DownloadCallback() {
                        @Override
                        public void onDownloaded(File file) {
                            if (file != null && file.exists()) {
                                // 将图片匹配屏幕大小居中缩放显示
                                scaleImageToScreen(file);
                                PrefUtils.putString(JZApp.getAppContext(), "SP_START_BG1", file.getAbsolutePath());
                            }
                        }
                    });
                    DownloadService.enqueueDownload(
                            getApplicationContext(), task);
                }
                // The text-image data is saved as JSON whether or not its picture exists. The
                // preference is set in finally, so it points at this path even if writing failed.
                // closeQuietly also handles a stream that was never opened.
                File textJsonFile = new File(getFilesDir(), "textimg.json");
                FileOutputStream fileOutputStream = null;
                try {
                    fileOutputStream = new FileOutputStream(textJsonFile);
                    JsonStream.serialize(textImage, fileOutputStream);
                } catch (Exception e) {
                    logger.error("save textimgfile failed", e);
                } finally {
                    PrefUtils.putString(JZApp.getAppContext(), "SP_START_TEXTIMG", textJsonFile.getAbsolutePath());
                    okhttp3.internal.Util.closeQuietly(fileOutputStream);
                }
            }
            break;
            default:
                // 不支持,不处理
                break;

        }
    }

    @NonNull
    private String buildCachedFileName(String url) {
        String resolution = AppUtils.getScreenResolution();
        url = AppUtils.toFullUrl(url);
        int index = url.lastIndexOf(".");
        if (index != -1 && index < url.length()) {
            // 尝试给出具体的分辨率
            url = url.substring(0, index) + "_" + resolution + url.substring(index);
        }
        return url;
    }

    /**
     * Empties the "lottie" folder, unzips the new archive into it, and stores the file URI of the
     * first ".json" file found. It uses SP_START_BG1, the same key as the image types. The zip is
     * deleted only after a successful unzip; after an IOException it stays and the error is
     * logged.
     */
    private void unzipLottieAnimation(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File unzipDir = new File(getFilesDir(), "lottie");
        if (!unzipDir.exists() || !unzipDir.isDirectory()) {
            unzipDir.mkdirs();
        }
        File[] oldFiles = unzipDir.listFiles();
        for (File f : oldFiles) {
            f.delete();
        }
        try {
            ZipUtil.unzip(file, unzipDir);
            File configFile = null;
            for (File f : unzipDir.listFiles()) {
                if (f.getName().endsWith(".json")) {
                    configFile = f;
                    break;
                }
            }
            if (configFile != null) {
                PrefUtils.putString(JZApp.getAppContext(), "SP_START_BG1", Uri.fromFile(configFile).toString());
            }
            file.delete();
        } catch (IOException e) {
            logger.error("unzip lottie anim failed!", e);
        }
    }

    /**
     * Reads only the image bounds first, then finds how much larger the image is than the screen.
     * The larger of the width and height ratios wins. The integer part becomes inSampleSize, plus
     * 1 when the fraction is 0.3 or more. Example: 3240x5760 on 1080x1920 gives 3.0, so 3; a ratio
     * of 2.2 gives 2; 2.31 gives 3. Only factors above 1 cause a new decode, and the result
     * overwrites the file as JPEG at quality 100. Returns false only on an exception.
     */
    private boolean scaleImageToScreen(File file) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            int originalWidth = options.outWidth;
            int originalHeight = options.outHeight;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int scaleWidth = metrics.widthPixels;
            int scaleHeight = metrics.heightPixels;
            int inSampleSize;
            float widthScale = originalWidth / (scaleWidth + 0.0f);
            float heightScale = originalHeight / (scaleHeight + 0.0f);

            float scale = heightScale > widthScale ? heightScale : widthScale;
            inSampleSize = (int) scale;
            if (scale - inSampleSize >= 0.3f) {
                inSampleSize += 1;
            }
            if (inSampleSize > 1) {
                options.inSampleSize = inSampleSize;
                options.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                return bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
                        new FileOutputStream(file));
            }
        } catch (Exception e) {
            logger.error("setImgToScreenSize failed!", e);
            return false;
        }

        return true;
    }

    /**
     * Downloads synchronously into an "apk" folder in external cache, with a progress notification
     * named after the last URL segment. In the foreground it starts installation at once;
     * otherwise it posts an install notification. Any exception is logged and nothing is shown.
     */
    private void downloadAndShowApk(String url, String versionName, String updateDesc, boolean forceUpdate) {
        try {
            int index = url.lastIndexOf("/");
            String displayName;
            if (index == -1 || index >= url.length() - 1) {
                displayName = url;
            } else {
                displayName = url.substring(index + 1);
            }
            File file = downloadFile(new DownloadTask(url)
                    .setSaveDir(new File(getExternalCacheDir(), "apk"))
                    .setShowNotification(true).setDisplayName(displayName));
            if (file == null || !file.isFile()) {
                return;
            }
            if (ForegroundTracker.isForeground()) {
                AppUtils.installApk(getApplicationContext(), file);
            } else {
                showInstallNotification(file, updateDesc, forceUpdate);
            }
        } catch (Exception e) {
            logger.error("downloadAndShowApk failed!", e);
        }
    }

    /**
     * Non-forced prompts appear at most once per calendar day. The stored "yyyy-MM-dd" string is
     * compared with today's. Forced prompts always show and also update the stored date.
     */
    private void showInstallNotification(File file, String updateDesc, boolean forceUpdate) {
        final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
        if (!forceUpdate
                // 当天已经提示过
                && today.equals(PrefUtils.getString(this, "SP_KEY_UPDATE_HINT_TIME"))) {
            return;
        }
        PrefUtils.putString(this, "SP_KEY_UPDATE_HINT_TIME", today);

        final Intent viewApkIntent = new Intent(Intent.ACTION_VIEW);
        viewApkIntent.setDataAndType(Uri.fromFile(file),
                "application/vnd.android.package-archive");
        // The view intent opens the package with the installer MIME type. Tag and ID together
        // (file path, 1) mean a second notice for the same file replaces the first.
        PendingIntent apkIntent = PendingIntent.getActivity(this, 0,
                viewApkIntent, 0);
        Notification notification = AppUtils.buildNotification(this,
                apkIntent, "已准备好安装包,点击安装", updateDesc);
        NotificationManagerCompat
                notificationManager = NotificationManagerCompat
                .from(this);
        notificationManager
                .notify(file.getPath(), 1, notification);
    }

    /**
     * Returns the finished file, or null on failure, cancel or a size mismatch. Steps: resolve the
     * file paths, add conditional and range headers from the tag file, make the request, and
     * append or rewrite the ".tmp" file. The ".tmp" file is renamed over the finished file only
     * when its length matches and the validator accepts it. The listener and events fire from
     * inside this method.
     */
    private File downloadFile(DownloadTask task) {
        String url = AppUtils.toFullUrl(task.url);
        File saveDir = task.saveDir;
        if (saveDir == null) {
            saveDir = getCacheDirectory(this);
        }
        String fileName = fileNameFromUrl(url);
        File cacheFile = new File(saveDir, fileName);
        boolean fileExists = cacheFile.exists() && cacheFile.isFile();
        File tmpFile = new File(cacheFile.getAbsolutePath() + ".tmp");
        // File.length returns 0 for a file that does not exist, so a first download asks for the
        // range starting at 0.
        long tmpLength = tmpFile.length();
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        okhttp3.Response response = null;
        // 获取请求头里的etag和last modified,因为etag优先级高所以放到第一个
        String[] etagTag = readCacheTags(cacheFile);
        okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
        if (etagTag != null) {
            try {
                // Validators are sent only when the finished file exists. A 304 then lets the
                // existing copy be reused without downloading again.
                if (fileExists) {
                    // 当前文件已存在,如果其被修改则针对性下载
                    if (!TextUtils.isEmpty(etagTag[0])) {
                        requestBuilder.header("If-None-Match", etagTag[0]);
                    }
                    if (!TextUtils.isEmpty(etagTag[1])) {
                        requestBuilder.header("If-Modified-Since", etagTag[1]);
                    }
                }
                // 分段传输范围
                requestBuilder.header("Range", "bytes=" + tmpLength + '-');
                // 缓存文件不存在时,仅在远端文件未变时才按范围续传
                if (!fileExists && (!TextUtils.isEmpty(etagTag[0]) || !TextUtils.isEmpty(etagTag[1]))) {
                    requestBuilder.header("If-Range", !TextUtils.isEmpty(etagTag[0])
                            ? etagTag[0] : etagTag[1]);
                }
            } catch (Exception e) {
                // ignored
            }
        }
        try {
            // FORCE_NETWORK skips the HTTP client's own cache, so the conditional headers reach
            // the server.
            okhttp3.Request request = requestBuilder.get().url(url).cacheControl(okhttp3.CacheControl.FORCE_NETWORK).build();
            response = JZApp.getOkHttpClient().newCall(request)
                    .execute();
            if (response.isSuccessful()) {
                inputStream = response.body().byteStream();
            } else if (response.code() == 416) {
                // 续传范围无效，删除临时文件后重新下载
                if (tmpFile.delete()) {
                    downloadFile(task);
                    return null;
                }
                return null;
            } else if (response.code() == 304 && fileExists) {
                logger.debug("文件未改变，不下载->(%s)", url);
                if (task.isResumable()) {
                    JZApp.getEBus().post(new DownloadEvent(task, DownloadEvent.STATE_SUCCESSED, 1));
                }
                if (task.downloadListener != null) {
                    task.downloadListener.onDownloaded(cacheFile);
                }
                return cacheFile;
            } else {
                throw new RuntimeException("unknown response code->" + response.code());
            }
            boolean isPartialResponse = response.code() == 206;
            // Without Content-Length, the length stays huge and readLength stays false. Progress
            // then stays 0, and any final size is accepted.
            long fileLength = Long.MAX_VALUE >> 1;
            boolean readLength = false;
            if (!TextUtils.isEmpty(response.header("Content-Length"))) {
                fileLength = Long.valueOf(response.header("Content-Length"));
                readLength = true;
            }
            long contentLength = fileLength;
            // For a 206, Content-Length counts only the remaining bytes, so the bytes already
            // saved are added back. Example: 1000 saved plus Content-Length 4000 gives 5000.
            if (isPartialResponse) {
                fileLength += tmpLength;
            }
            // 写入ETag和Last Modified
            if (fileExists && cacheFile.delete()) {
                fileExists = false;
            }
            if (!fileExists) {
                writeCacheTags(cacheFile, response.header("ETag"), response.header("Last-Modified"));
            }
            if (!readLength) {
                logger.debug("下载文件->%s,大小:未知", url);
            } else {
                logger.debug("下载文件->%s,大小:%s(%s),支持断点续传%b", url,
                        AppUtils.formatFileSize(contentLength, "0.00"),
                        AppUtils.formatFileSize(fileLength, "0.00"), isPartialResponse);
            }

            // The parent folder is created when needed. Append mode is used only for a 206, so any
            // other body overwrites the ".tmp" file.
            if (tmpFile.exists() || tmpFile.getParentFile().exists()
                    || tmpFile.getParentFile().mkdirs()) {
                outputStream = new FileOutputStream(tmpFile, isPartialResponse);
            } else {
                logger.error("下载文件无法创建相关文件夹！");
                return null;
            }
            // The notification appears only when the total size is known, because the progress and
            // remaining-time text need it.
            if (readLength) {
                showDownloadNotification(task, fileLength);
            }
            byte[] buffer = new byte[4096];
            int cache;
            long downloadedLength = tmpLength;
            // 上次通知进度的时间
            long notifyTime = System.currentTimeMillis();
            long requestStartTime = notifyTime;
            while ((cache = inputStream.read(buffer, 0, buffer.length)) != -1) {
                downloadedLength += cache;
                outputStream.write(buffer, 0, cache);
                float progress = 0;
                if (readLength) {
                    progress = (float) downloadedLength / fileLength;
                }
                // The stop flag is checked after each 4096-byte chunk is written. On a stop, the
                // loop ends, the length check below fails, null is returned, and the partial file
                // stays for a later resume.
                if (task.started) {
                    JZApp.getEBus().post(new DownloadEvent(task, DownloadEvent.STATE_CANCELED, progress));
                    break;
                }
                long now = System.currentTimeMillis();
                // 每400毫秒通知一次进度
                if (now - notifyTime >= PROGRESS_INTERVAL_MS) {
                    if (readLength && notification != null) {
                        updateNotificationProgress(progress,
                                fileLength - tmpLength, downloadedLength - tmpLength, now - requestStartTime);
                    }
                    JZApp.getEBus().post(new DownloadEvent(task, DownloadEvent.STATE_PROGRESS, progress));
                    notifyTime = now;
                }
            }
            outputStream.flush();
            // The download is complete when the ".tmp" file has exactly the expected length, or
            // any length when the size was unknown. The optional validator runs on the ".tmp" file
            // before it replaces anything.
            if (tmpFile.exists() && (!readLength || tmpFile.length() == fileLength)) {
                boolean valid = task.validator == null || task.validator.validate(tmpFile);
                if (valid) {
                    if (fileExists) {
                        // 删除旧文件
                        if (!cacheFile.delete()) {
                            cacheFile.deleteOnExit();
                        }
                    }
                    // If the rename fails, the ".tmp" file itself is passed to the listener and
                    // returned.
                    if (tmpFile.renameTo(cacheFile)) {
                        tmpFile = cacheFile;
                    }
                    // STATE_SUCCESSED is posted only for tasks whose resumable flag is true; the
                    // listener is called either way.
                    if (task.isResumable()) {
                        JZApp.getEBus().post(new DownloadEvent(task, DownloadEvent.STATE_SUCCESSED, 1));
                    }
                    if (task.downloadListener != null) {
                        task.downloadListener.onDownloaded(tmpFile);
                    }
                    logger.info("文件下载完成，大小%s, url=%s", AppUtils.formatFileSize(tmpFile.length(), "0.00"), url);
                    return tmpFile;
                } else {
                    JZApp.getEBus().post(new DownloadEvent(task, DownloadEvent.STATE_FAILED, 1));
                    logger.error("下载文件校验失败！%s", url);
                }
            }
        } catch (Exception e) {
            // Covers network errors and the unexpected status codes thrown above. The ".tmp" file
            // is kept.
            JZApp.getEBus().post(new DownloadEvent(task, DownloadEvent.STATE_FAILED, 1));
            new Logger2().error("download file failed, url->" + url, e);
        } finally {
            // Runs on every exit path, so each download ends with its notification removed. The
            // next download then builds a fresh one.
            if (notification != null) {
                cancelNotification();
            }
            AppUtils.closeQuietly(inputStream);
            AppUtils.closeQuietly(outputStream);
            AppUtils.closeQuietly(response);
        }
        return null;
    }

    /**
     * The tag file is the finished file's path plus "_". Line one is the ETag and line two is
     * Last-Modified. A missing second line gives null, which the TextUtils.isEmpty checks in
     * downloadFile treat as empty.
     */
    private String[] readCacheTags(File file) {
        FileReader fileReader = null;
        try {
            File tagFile = new File(file.getAbsolutePath() + '_');
            if (!tagFile.exists()) {
                return null;
            }
            fileReader = new FileReader(tagFile);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            return new String[]{bufferedReader.readLine(), bufferedReader.readLine()};
        } catch (Exception e) {
            logger.error("read tmp file tag failed!");
        } finally {
            AppUtils.closeQuietly(fileReader);
        }
        return null;
    }

    /**
     * With neither value present, it deletes the tag file instead of writing one, so later
     * requests send no conditional headers. Null values are written as empty lines so the two-line
     * format stays the same.
     */
    private boolean writeCacheTags(File file, String etag, String lastModified) {
        FileWriter fileWriter = null;
        try {
            final File tagFile = new File(file.getAbsolutePath() + '_');
            if (TextUtils.isEmpty(etag) && TextUtils.isEmpty(lastModified)) {
                return tagFile.delete();
            }
            fileWriter = new FileWriter(tagFile, false);
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write(etag == null ? "" : etag);
            bufferedWriter.write('\n');
            bufferedWriter.write(lastModified == null ? "" : lastModified);
            bufferedWriter.flush();
            return true;
        } catch (Exception e) {
            logger.error("read tmp file tag failed!");
        } finally {
            AppUtils.closeQuietly(fileWriter);
        }
        return false;
    }

    /**
     * 下载任务，以url区分，文件名由url的md5生成
     */
    public static class DownloadTask implements Serializable {
        /**
         * The URL identifies the task: equals compares only this field, and fileNameFromUrl turns
         * it into the file name.
         */
        private final String url;
        /**
         * When null, downloadFile falls back to getCacheDirectory.
         */
        private File saveDir;
        private DownloadCallback downloadListener;
        private boolean showNotification;
        /**
         * In downloadFile this flag only decides whether STATE_SUCCESSED events are posted. Range
         * headers are sent either way.
         */
        private boolean resumable;
        private FileValidator validator;
        /**
         * Used as the content intent of the progress notification that showDownloadNotification
         * builds.
         */
        private PendingIntent pendingIntent;
        /**
         * Marked volatile because other threads write it and the worker reads it in its read loop.
         * Once set, the worker skips the task or stops its transfer.
         */
        volatile boolean started;
        /**
         * When empty, the notification shows the last URL segment.
         */
        private String displayName;

        /**
         * Tasks made with this constructor are resumable by default.
         */
        public DownloadTask(String url) {
            this.url = url;
            this.resumable = true;
        }

        public DownloadTask(String url, boolean resumable) {
            this.url = url;
            this.resumable = resumable;
        }

        public DownloadTask setSaveDir(File saveDir) {
            this.saveDir = saveDir;
            return this;
        }

        public DownloadTask setShowNotification(boolean show) {
            this.showNotification = show;
            return this;
        }

        public DownloadTask setDownloadListener(DownloadCallback downloadCallback) {
            this.downloadListener = downloadCallback;
            return this;
        }

        public DownloadTask setValidator(FileValidator validator) {
            this.validator = validator;
            return this;
        }

        public DownloadTask setPendingIntent(PendingIntent intent) {
            this.pendingIntent = intent;
            return this;
        }

        public DownloadTask setDisplayName(String name) {
            this.displayName = name;
            return this;
        }

        public String getUrl() {
            return url;
        }

        public File getSaveDir() {
            return saveDir;
        }

        public boolean isShowNotification() {
            return showNotification;
        }

        public boolean isResumable() {
            return resumable;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof DownloadTask && url.equals(((DownloadTask) o).url);
        }
    }

    /**
     * Posted on the app event bus. Progress is a fraction from 0 to 1. Success and failure carry
     * 1, and a cancel carries the last progress computed.
     */
    public static class DownloadEvent {
        public static final int STATE_PROGRESS = 0;
        public static final int STATE_SUCCESSED = 1;
        public static final int STATE_FAILED = 2;
        public static final int STATE_CANCELED = 3;

        // 下载进度(0~1)
        public final float progress;
        // 文件下载状态
        public final int state;

        public final DownloadTask task;

        public DownloadEvent(DownloadTask task, int state, float progress) {
            this.task = task;
            this.state = state;
            this.progress = progress;
        }
    }

    /**
     * Called on the service worker thread. It receives the finished file, or the cached file after
     * a 304, or the ".tmp" file if the rename failed.
     */
    public interface DownloadCallback {
        void onDownloaded(File file);
    }

    /**
     * Checks the fully written ".tmp" file before it replaces the finished one. Returning false
     * posts STATE_FAILED and leaves the ".tmp" file in place.
     */
    public interface FileValidator {
        boolean validate(File file);
    }
}
