/*
 * Background intent service that asks the server for a Tinker patch matching this build and
 * installs it once downloaded. The request carries the version name, commit id, channel and
 * display name. A successful response is reduced to its patch URL; an unsuccessful one becomes an
 * error that is only logged. A non-empty URL starts a download into a fixed file under the app's
 * files directory, and the download listener hands that file to Tinker.
 */
package com.lormevio.accounting.tinker.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.lormevio.accounting.Config;
import com.lormevio.accounting.utils.CalendarUtils;
import com.lormevio.accounting.utils.Logger;
import com.lormevio.accounting.jz.DownloadService;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.TinkerPatchData;
import com.lormevio.accounting.tinker.app.AppConfig;
import com.lormevio.accounting.tinker.app.BaseBuildInfo;
import com.tencent.tinker.lib.tinker.TinkerInstaller;

import rx.Subscriber;
import rx.functions.Func1;

import java.io.File;

public class CheckTinkerPatchService extends IntentService {

    private Logger logger = new Logger("CheckTinkerPatchService");

    public CheckTinkerPatchService() {
        super("CheckTinkerPatchService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        JZApp.getJzNetApi().getTinkerPatch(BaseBuildInfo.versionName, BaseBuildInfo.gitCommitId, AppConfig.CHANNEL, BaseBuildInfo.appDisplayName)
                .map(new Func1<ApiResponse<TinkerPatchData>, String>() {
                    @Override
                    public String call(ApiResponse<TinkerPatchData> patchResponse) {
                        // An unsuccessful response is thrown as an exception so it reaches onError
                        // instead of onNext, with the response's text as the message.
                        if (patchResponse.isSuccess()) {
                            return patchResponse.getResult().getPatchUrl();
                        } else {
                            throw new RuntimeException(patchResponse.toString());
                        }
                    }
                })
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.error("checkTinkerPatch failed!", e);
                    }

                    @Override
                    public void onNext(String patchUrl) {
                        // A null or empty URL is passed on as well and filtered out in
                        // downloadPatch.
                        downloadPatch(patchUrl);
                    }
                });
    }

    private void downloadPatch(final String url) {
        // Without a URL there is nothing to download and the method returns.
        if (!TextUtils.isEmpty(url)) {
            // The toast appears only in debug builds; the log line is written either way.
            if (Config.DEBUG) {
                Toast.makeText(getApplicationContext(), "检测到更新补丁包，更新中...", Toast.LENGTH_SHORT).show();
            }
            logger.info("获取到tinker补丁包,地址: %s", url);
            // The URL goes through formatUrl first, and every patch is saved under the same file
            // name in the files directory, so each download targets the same path.
            DownloadService.startDownload(this,
                    new DownloadService.DownloadRequestBuilder(CalendarUtils.formatUrl(url))
                            .setSaveFile(new File(getFilesDir(), "tinker_patch"))
                            .setListener(new DownloadService.DownloadListener() {
                        @Override
                        public void onDownloaded(File file) {
                            // Passes the downloaded file's absolute path to Tinker, using the
                            // application context.
                            TinkerInstaller.onReceiveUpgradePatch(JZApp.getAppContext(),
                                    file.getAbsolutePath());
                        }
                    }).setMode(AppConfig.PATCH_DOWNLOAD_MODE));
        }
    }
}
