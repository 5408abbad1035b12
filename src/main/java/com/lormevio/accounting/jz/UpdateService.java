/*
 * Checks a server for a newer app version and, when it finds one, downloads the package and offers
 * it for install through a notification. Callers start the service through the two static helpers,
 * which put an action on an intent; for a forced download they also add the URL, description and
 * version. onHandleIntent then dispatches on that action. A check parses the JSON reply and
 * compares version strings part by part. It then either downloads at once when auto-download is on
 * or hands the details to UpdateDownloadSubscriber. A download is cached in external cache and
 * checked against the installed app's package name and signatures, then either announced or
 * deleted.
 */
package com.lormevio.accounting.jz;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONObject;

import com.lormevio.accounting.data.UpdateInfo;
import com.lormevio.accounting.utils.AppUtils;
import com.lormevio.accounting.utils.Logger;

public class UpdateService extends IntentService {

    /**
     * These action strings select the branch in onHandleIntent, and the PARAM_ keys name the
     * extras that a forced download carries.
     */
    private static final String ACTION_CHECK_DOWNLOAD = "ACTION_CHECK_DOWNLOAD";
    private static final String ACTION_DOWNLOAD_FORCE = "ACTION_DOWNLOAD_FORCE";
    private static final String PARAM_APK_URL = "PARAM_APK_URL";
    private static final String PARAM_UPDATE_DESC = "PARAM_UPDATE_DESC";
    private static final String PARAM_VERSION_NAME = "PARAM_VERSION_NAME";

    private Logger log = new Logger("UpdateService");

    public static void startCheckDownload(Context context) {
        Intent intent = new Intent(context, UpdateService.class);
        intent.setAction(ACTION_CHECK_DOWNLOAD);
        context.startService(intent);
    }

    /**
     * Copies only the URL, description and version name out of updateInfo, which are the only
     * values the forced branch reads back.
     */
    public static void startForcedDownload(Context context, UpdateInfo updateInfo) {
        Intent intent = new Intent(context, UpdateService.class);
        intent.setAction(ACTION_DOWNLOAD_FORCE);
        intent.putExtra(PARAM_APK_URL, updateInfo.apkUrl);
        intent.putExtra(PARAM_UPDATE_DESC, updateInfo.updateDesc);
        intent.putExtra(PARAM_VERSION_NAME, updateInfo.versionName);
        context.startService(intent);
    }

    public UpdateService() {
        super("UpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService handles queued intents one at a time off the main thread, so the network
        // and file work below blocks only that worker; an unknown action does nothing.
        String action = intent.getAction();
        if (ACTION_CHECK_DOWNLOAD.equals(action)) {
            checkForUpdate();
        } else if (ACTION_DOWNLOAD_FORCE.equals(action)) {
            String apkUrl = intent.getStringExtra(PARAM_APK_URL);
            String updateDesc = intent.getStringExtra(PARAM_UPDATE_DESC);
            String versionName = intent.getStringExtra(PARAM_VERSION_NAME);
            // A forced download without a URL is logged and dropped, but a null version is not
            // checked, and "jz" + null + ".apk" yields the file name jznull.apk.
            if (TextUtils.isEmpty(apkUrl)) {
                new Logger().error("null apk url!");
                return;
            }
            downloadAndInstall(apkUrl, versionName, updateDesc);
        }
    }

    private void checkForUpdate() {
        a.ad.a_2 requestParams = new a.ad.a_2().a("releaseVersion", "1.2.1").a("source", AppUtils.getSource(this));
        a.as request = new a.as.a_2().a("http://accounting.example/trade/start.go")
                .a(requestParams.a()).d();
        try {
            a.ay response = JZApp.getHttpClient().a(request).b();
            if (response.d()) {
                String result = response.h().g();
                log.debug("check update result->%s", result);
                JSONObject resultJson = new JSONObject(result);
                // Only code 1 counts as success, and anything else logs the whole reply; optInt
                // gives 0 when code is absent, so a reply without it also fails.
                int resultCode = resultJson.optInt("code");
                JSONObject resultContent = resultJson.optJSONObject("results");
                if (resultCode != 1) {
                    log.error("checkForUpdate failed! res=%s", result);
                } else {
                    // A missing app object means no update, while a missing results object with
                    // code 1 throws here and lands in the catch below.
                    JSONObject appJson = resultContent.optJSONObject("app");
                    if (appJson != null) {
                        // optString gives "" for a missing appversion, which splits to one empty
                        // part worth 0, so it compares below "1.2.1" and no update follows.
                        String versionName = appJson.optString("appversion");
                        String updateDesc = appJson.optString("content");
                        String apkUrl = appJson.optString("url");
                        // Each dot-separated part is compared as a number, so "1.10.0" counts
                        // as newer than "1.2.1".
                        boolean hasUpdate = compareVersions(versionName, "1.2.1") > 0;
                        if (hasUpdate) {
                            if (AppUtils.isAutoDownloadEnabled(this)) {
                                downloadAndInstall(apkUrl, versionName, updateDesc);
                            } else {
                                // let the user decide on the main thread
                                c.b_2.a(true).a(c.a.b.a_2.a())
                                        .g(new UpdateDownloadSubscriber(this, versionName, updateDesc, apkUrl));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Network, JSON and any runtime failure all end here, so a failed check only leaves a
            // log line.
            log.error("checkForUpdate failed!", e);
        }
    }

    /**
     * Returns 1, -1 or 0 by comparing the numeric value of each dot-separated part in turn; a part
     * missing from the shorter string counts as 0, so "1.2" and "1.2.0" are equal.
     */
    private static int compareVersions(String v1, String v2) {
        String[] p1 = v1.split("\\.");
        String[] p2 = v2.split("\\.");
        for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
            long n1 = i < p1.length ? versionPart(p1[i]) : 0;
            long n2 = i < p2.length ? versionPart(p2[i]) : 0;
            if (n1 != n2) {
                return n1 > n2 ? 1 : -1;
            }
        }
        return 0;
    }

    /**
     * Reads only the leading digits of a part, so "3-beta" gives 3, while "rc1" and an empty part
     * both give 0.
     */
    private static long versionPart(String part) {
        long n = 0;
        for (int i = 0; i < part.length() && Character.isDigit(part.charAt(i)); i++) {
            n = n * 10 + (part.charAt(i) - '0');
        }
        return n;
    }

    private void downloadAndInstall(String apkUrl, String versionName, String updateDesc) {
        try {
            // The file name is built from the version, so a later run for the same version reuses
            // the cached file instead of downloading again.
            File apkFile = downloadApk(apkUrl, "jz" + versionName + ".apk");
            if (apkFile != null && apkFile.isFile()) {
                if (isSignedAsThisApp(apkFile)) {
                    showUpdateNotification(apkFile, updateDesc);
                } else {
                    log.error("apk signature mismatch, name->%s", apkFile.getName());
                    // A file that fails the check is deleted so its cached name is not picked up
                    // again on the next run.
                    apkFile.delete();
                }
            }
        } catch (Exception e) {
            log.error("downloadAndShowApk failed!", e);
        }
    }

    /**
     * Accepts the archive only when it parses, declares this app's package name and carries
     * exactly the same set of signatures as the installed app; putting both arrays into sets makes
     * their order irrelevant.
     */
    private boolean isSignedAsThisApp(File apkFile) {
        PackageManager pm = getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                || !getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] installed = installedInfo.signatures;
            return installed != null && installed.length > 0
                    && new HashSet<>(Arrays.asList(installed)).equals(new HashSet<>(Arrays.asList(archiveInfo.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void showUpdateNotification(File apkFile, String updateDesc) {
        String currentDate = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
        String oldHintDate = AppUtils.getPreferenceString(this, "SP_KEY_UPDATE_HINT_TIME");
        // notify at most once a day
        if (!currentDate.equals(oldHintDate)) {
            // The day is stored before posting, so the once-a-day limit covers every package: a
            // second ready file on the same day gets no notification.
            AppUtils.setPreferenceString(this, "SP_KEY_UPDATE_HINT_TIME", currentDate);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Tapping the notification opens the file URI with the package-archive MIME type, so
            // the system installer handles it.
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            Notification notification = AppUtils.buildNotification(this, PendingIntent.getActivity(this, 0, intent, 0),
                    "已准备好新版本安装包，点击安装", updateDesc);
            // The file path as tag plus id 1 means a repeat notification for the same file
            // replaces the earlier one.
            NotificationManagerCompat.from(this).notify(apkFile.getPath(), 1, notification);
        }
    }

    private File downloadApk(String apkUrl, String apkName) {
        File apkFile = new File(getExternalCacheDir(), apkName);
        // An existing file under the final name is returned as is; fresh bytes go to a .tmp file
        // first and only get the final name by the rename at the end.
        if (apkFile.exists() && apkFile.isFile()) {
            return apkFile;
        } else {
            File tmpFile = new File(getExternalCacheDir(), apkName + ".tmp");
            a.as request = new a.as.a_2().a().a(apkUrl).d();
            try {
                a.ay response = JZApp.getHttpClient().a(request).b();
                if (response.d()) {
                    InputStream is = response.h().d();
                    // Passing false truncates any leftover .tmp content from an earlier
                    // interrupted run.
                    FileOutputStream fileOutputStream = new FileOutputStream(tmpFile, false);
                    byte[] buff = new byte[1024];
                    int n;
                    while ((n = is.read(buff, 0, buff.length)) != -1) {
                        fileOutputStream.write(buff, 0, n);
                    }
                    fileOutputStream.flush();
                    AppUtils.closeQuietly(is);
                    AppUtils.closeQuietly(fileOutputStream);
                    // If the rename fails, the .tmp file is returned, and the caller still checks
                    // and uses it.
                    return tmpFile.renameTo(apkFile) ? apkFile : tmpFile;
                }
            } catch (IOException e) {
                new Logger().error("download apk failed, name->" + apkName, e);
            }
            // A non-success response or an IOException yields null, which downloadAndInstall
            // treats as nothing to do.
            return null;
        }
    }
}
