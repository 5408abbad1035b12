/*
 * Background IntentService that asks the server for a Tinker patch and, when a URL comes back,
 * downloads it and hands the file to Tinker to install. Each intent first needs a network, then
 * passes a time throttle kept in preferences, records the new check time, and only then fetches.
 * In debug builds it also shows a toast and a download notification. The fetch blocks, which fits
 * the IntentService worker thread.
 */
package com.lormevio.accounting.tinker;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.lormevio.accounting.AppConfig;
import com.lormevio.accounting.AppConfig2;
import com.lormevio.accounting.tinker.app.BaseBuildInfo;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.PatchData;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.PrefUtils;
import com.lormevio.accounting.jz.DownloadService;
import com.lormevio.accounting.jz.JZApp;
import com.tencent.tinker.lib.tinker.TinkerInstaller;

import java.io.File;

public class CheckTinkerPatchService extends IntentService {
    /**
     * Preference key whose value is the last check time as a millisecond string.
     */
    private static final String LAST_CHECK_PATCH_TIME_KEY = "LAST_CHECK_PATCH_TIME";
    private Logger2 logger=new Logger2("CheckTinkerPatchService");

    public CheckTinkerPatchService() {
        super("CheckTinkerPatchService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!AppUtils.isNetworkAvailable(this)) {
            return;
        }
        String lastCheckTime = PrefUtils.getString(this,LAST_CHECK_PATCH_TIME_KEY);
        // A missing value counts as 0, so the first check always passes the throttle.
        long lastCheckTimeLong = TextUtils.isEmpty(lastCheckTime) ? 0 :
                Long.valueOf(lastCheckTime);
        long currentTime = System.currentTimeMillis();
        //非调试模式下，3分钟内不重复检测
        if(!AppConfig2.DEBUG && currentTime - lastCheckTimeLong < 180000){
            return;
        }
        // Saved before fetching, so even an empty or failed fetch starts a new window; for
        // example, a check at t plus 100000 ms is skipped outside debug.
        PrefUtils.putString(this,LAST_CHECK_PATCH_TIME_KEY,String.valueOf(currentTime));
        String patchUrl = fetchPatchUrl();

        if (!TextUtils.isEmpty(patchUrl)) {
            if(AppConfig2.DEBUG){
                // The toast is posted to the UI handler because onHandleIntent runs on a worker
                // thread.
                JZApp.getDefaultUIHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),"检测到更新补丁包，更新中...",Toast.LENGTH_SHORT).show();
                    }
                });
            }
            logger.info("获取到tinker补丁包,地址: %s",patchUrl);
            DownloadService.enqueueDownload(this,new DownloadService.DownloadTask(AppUtils.toFullUrl(patchUrl))
                    .setSaveDir(new File(getFilesDir(),"tinker_patch")).setDownloadListener(new DownloadService.DownloadCallback() {
                @Override
                public void onDownloaded(File file) {
                    // Tinker gets the application context, which outlives this service, and the
                    // downloaded file's absolute path.
                    TinkerInstaller.onReceiveUpgradePatch(JZApp.getAppContext(), file.getAbsolutePath());
                }
            }).setShowNotification(AppConfig2.DEBUG));
        }
    }

    /**
     * Returns the URL only for a successful response with a result; any thrown error, such as a
     * network failure in blockingGet, gives null, so no download starts.
     */
    private String fetchPatchUrl() {
        try {
            ApiResponse<PatchData> response = JZApp.getJzNetApi().getMaintenance(BaseBuildInfo.versionName, BaseBuildInfo.gitCommitId,
                    AppConfig2.PATCH_VERSION,AppConfig.CHANNEL).blockingGet();
            if(response.isSuccess() && response.getResult() != null){
                return response.getResult().getUrl();
            }
        } catch (Throwable e) {
            return null;
        }
        return null;
    }
}
