/*
 * Keeps downloaded skin APK archives in step with the skin list. It picks and remembers a save
 * directory. When the stored skin version differs from the literal in checkSkinUpdate, it wipes
 * the downloaded files and re-downloads selected skins, re-applying the current skin once its new
 * copy arrives. It also offers an observable that emits the cached skin list and then the network
 * list, plus a background routine that refreshes already-downloaded skins over wifi. These paths
 * share the SKIN_VERSION and SP_SKIN_SAVE_DIR preferences and the skinList.json cache in the app
 * cache dir.
 */
package com.lormevio.accounting.jz.skin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import com.lormevio.accounting.data.SkinDetailData;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.PrefUtils;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.jz.DownloadService;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.SkinBgHelper;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.SkinConfig;
import com.g.a.SkinManager;
import com.jsoniter.JsonIterator;
import com.jsoniter.output.JsonStream;
import com.jsoniter.spi.TypeLiteral;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class SkinManageHelper {

    /**
     * Both writeSkinListCache and readSkinListCache resolve this name under getCacheDir(), so all
     * readers and writers use a single cache file.
     */
    public static final String SKIN_LIST_FILE_NAME = "skinList.json";

    /**
     * Preference holding the skin version the files on disk belong to; only resetSkinFiles writes
     * it.
     */
    private static final String SKIN_VERSION_KEY = "SKIN_VERSION";

    /**
     * Preference caching the absolute path of the chosen save directory, so later calls skip
     * creation and permission checks.
     */
    private static final String SAVE_DIR_KEY = "SP_SKIN_SAVE_DIR";

    private static Logger2 LOG = new Logger2(SkinManageHelper.class.getSimpleName());

    /**
     * Parses the file as an APK archive and returns its package name, or null when PackageManager
     * cannot read it; this is how a downloaded file is matched to the currently applied skin.
     */
    private static String readArchivePackageName(Context context, File file) {
        PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(),
                PackageManager.GET_ACTIVITIES);
        if (packageInfo == null) {
            return null;
        }
        return packageInfo.packageName;
    }

    /**
     * Resolution order: the remembered path if it is still a directory, else an external "skins"
     * folder created on demand, else the internal cache dir. Whichever wins is stored, so once the
     * cache-dir fallback is chosen it is returned on every later call while it exists.
     */
    public static File getSkinSaveDir(Context context) {
        // 先尝试从缓存sp中读取目录，如果不存在，创建一个，并记入sp
        String dir = PrefUtils.getString(context, SAVE_DIR_KEY);
        if (!TextUtils.isEmpty(dir)) {
            File dirFile = new File(dir);
            if (dirFile.isDirectory() && dirFile.exists())
                return dirFile;
        }
        File dirFile = new File(context.getExternalFilesDir(null), "skins");
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            dirFile.mkdirs();
        }

        // A failed mkdirs or unreadable external storage falls back to the cache dir, so callers
        // get a directory they can read and write.
        if (!dirFile.canRead() || !dirFile.canWrite()) {
            dirFile = context.getCacheDir();
        }
        PrefUtils.putString(context, SAVE_DIR_KEY, dirFile.getAbsolutePath());
        return dirFile;
    }

    /**
     * Runs only when the stored version differs from the literal, which includes a first run with
     * no stored value. It restores the default theme, scans downloaded files against the cached
     * list only, deletes every file, records the version, and then re-downloads the chosen ids.
     */
    public static void checkSkinUpdate() {
        final Context appContext = JZApp.getAppContext();
        String curVersion = "2.5.0";
        String savedVersion = PrefUtils.getString(appContext, SKIN_VERSION_KEY);
        if (curVersion.equals(savedVersion)) {
            return;
        }
        Log.e("---", "skin version changed, try update them");
        // Read before restoreDefaultTheme so the previously applied skin can still be found among
        // the downloaded files after the reset.
        final String currentSkin = SkinManager.getInstance().getCurSkinPackage();
        // 重设为默认皮肤
        SkinManager.getInstance().restoreDefaultTheme();
        // Set in the map step and read in the subscriber. If no file matches the current skin it
        // stays -1, and reDownloadSkins then gives no task the load listener unless a skin has id
        // -1.
        final AtomicInteger defaultSkinId = new AtomicInteger(-1);
        Observable.create(new ObservableOnSubscribe<ApiResponse<SkinConfig>>() {
                    @Override
                    public void subscribe(ObservableEmitter<ApiResponse<SkinConfig>> emitter) {
                        if (SkinBgHelper.isSkinPackageName(currentSkin)) {
                            // 先设置默认皮肤背景，后更新皮肤文件
                            SkinBgHelper.applyDefaultSkin(appContext, currentSkin);
                        }
                        // No network call happens here. A missing or empty cache goes to the error
                        // consumer, which still deletes the files and records the version.
                        File cacheListFile = new File(appContext.getCacheDir(), SKIN_LIST_FILE_NAME);
                        try {
                            ApiResponse<SkinConfig> localSkinListCache = readSkinListCache(cacheListFile);
                            if (localSkinListCache != null && localSkinListCache.getData() != null) {
                                emitter.onNext(localSkinListCache);
                            } else {
                                emitter.onError(new RuntimeException("no cache skin find.."));
                            }
                        } catch (Exception e) {
                            LOG.error("checkApkSkinUpdate failed!", e);
                            emitter.onError(e);
                        }
                        emitter.onComplete();
                    }
                })
                .map(new Function<ApiResponse<SkinConfig>, List<Integer>>() {
                    @Override
                    public List<Integer> apply(ApiResponse<SkinConfig> listApiResponse) {
                        if (listApiResponse == null) {
                            return null;
                        }
                        // Keys are file names derived from each skin URL, the same helper used
                        // when saving downloads, so directory entries map back to ids; a duplicate
                        // name keeps the last id put.
                        HashMap<String, Integer> nameMap = new HashMap<>();
                        for (SkinDetailData skinDetailData : listApiResponse.getData().getSkins()) {
                            String fileName = DownloadService.fileNameFromUrl(skinDetailData.getUrl());
                            nameMap.put(fileName, skinDetailData.getId());
                        }
                        // Skins other than the current one are re-downloaded only on wifi or when
                        // SP_KEY_SYNC_ALL_NET holds exactly "true"; the current skin is always
                        // kept.
                        boolean networkIsWifi = AppUtils.isWifiConnected(appContext);
                        String notWifiDownStr = PrefUtils.getString(JZApp.getAppContext(), "SP_KEY_SYNC_ALL_NET");
                        final boolean needDownload = networkIsWifi ||
                                "true".equals(notWifiDownStr);
                        File saveDir = getSkinSaveDir(JZApp.getAppContext());
                        if (saveDir != null && saveDir.exists() && saveDir.isDirectory()) {
                            List<Integer> downloadedSkin = new ArrayList<>(nameMap.size());
                            for (File file : saveDir.listFiles()) {
                                // Only files named in the cached list count. The file whose
                                // archive package equals currentSkin is placed at index 0.
                                if (nameMap.containsKey(file.getName())) {
                                    // 只检查已经存在的皮肤包
                                    if (!TextUtils.isEmpty(currentSkin)
                                            && currentSkin.equals(readArchivePackageName(appContext, file))) {
                                        // 特别处理当前配置的非默认皮肤
                                        downloadedSkin.add(0, nameMap.get(file.getName()));
                                        // The id is kept so reDownloadSkins can re-apply this skin
                                        // when its fresh copy finishes downloading.
                                        defaultSkinId.set(nameMap.get(file.getName()));
                                    } else if (needDownload) {
                                        downloadedSkin.add(nameMap.get(file.getName()));
                                    }
                                }
                            }
                            // Example: the list maps a.apk to 3 and b.apk to 5, both files exist,
                            // b.apk is the current skin, and there is no wifi and no "true"
                            // preference; the result is [5] and defaultSkinId is 5.
                            return downloadedSkin;
                        }
                        return null;
                    }
                })
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<List<Integer>>() {
                    @Override
                    public void accept(List<Integer> downloadSkins) throws Exception {
                        // 版本变了，清除下载文件
                        resetSkinFiles(appContext);
                        // 无需重新下载
                        if (downloadSkins == null || downloadSkins.size() <= 0) {
                            return;
                        }
                        reDownloadSkins(JZApp.getAppContext(), downloadSkins, defaultSkinId.get());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        new Logger2().error("checkSkinUpdate failed!", throwable);
                        // An error, including a missing cache, still deletes all downloaded skins
                        // and records the version, with no re-download.
                        resetSkinFiles(appContext);
                    }
                });
    }

    /**
     * Deletes every entry in the save dir and then stores the literal version. A subdirectory is
     * removed only if it is empty, because File.delete does not recurse.
     */
    private static void resetSkinFiles(Context context) {
        // 版本变了，清除下载文件
        File saveDir = getSkinSaveDir(JZApp.getAppContext());
        if (saveDir != null && saveDir.exists() && saveDir.isDirectory()) {
            for (File file : saveDir.listFiles()) {
                file.delete();
            }
        }
        PrefUtils.putString(context, SKIN_VERSION_KEY, "2.5.0");
    }

    /**
     * Fetches a fresh list with a blocking call, refreshes the cache, and queues downloads for the
     * ids it was given. It returns silently when there is no network, and ids missing from the
     * fresh list are dropped.
     */
    private static void reDownloadSkins(Context context, List<Integer> downloadSkins, int defaultSkinId) {
        if (downloadSkins == null) {
            return;
        }
        LOG.info("reDownloadAllSkins， 默认皮肤Id=%d, 已下载皮肤Ids=%s", defaultSkinId, Arrays.toString(downloadSkins.toArray()));
        try {
            ApiResponse<SkinConfig> apiResponse = fetchSkinListFromNet(context);
            if (apiResponse == null) {
                return;
            }
            // A failed cache write is only logged; downloads still go ahead.
            File rawFile = new File(context.getCacheDir(), SKIN_LIST_FILE_NAME);
            try {
                writeSkinListCache(rawFile, apiResponse);
            } catch (Exception e) {
                LOG.error("cacheSkinList failed!", e);
            }

            List<SkinDetailData> skinDetailDatas = apiResponse.getData().getSkins();
            if (downloadSkins.size() > 0) {
                File saveDir = new File(context.getExternalFilesDir(null), "skins");
                saveDir.mkdirs();
                DownloadService.DownloadTask downloadTask;
                for (SkinDetailData skinDetailData : skinDetailDatas) {
                    if (downloadSkins.contains(skinDetailData.getId())) {
                        downloadTask = new DownloadService.DownloadTask(skinDetailData.getUrl())
                                .setSaveDir(saveDir)
                                .setShowNotification(true)
                                .setDisplayName(skinDetailData.getName() + "皮肤");
                        // Only the previously applied skin gets a listener, which passes the new
                        // file path to SkinManager.load to re-apply that skin after the earlier
                        // restoreDefaultTheme.
                        if (skinDetailData.getId() == defaultSkinId) {
                            downloadTask.setDownloadListener(new DownloadService.DownloadCallback() {
                                @Override
                                public void onDownloaded(File file) {
                                    SkinManager.getInstance().load(file.getAbsolutePath(), null);
                                }
                            });
                        }
                        // Tasks are queued in server-list order, not in downloadSkins order, so
                        // the index-0 placement made in checkSkinUpdate does not affect queue
                        // order.
                        DownloadService.enqueueDownload(context, downloadTask);
                    }
                }
            }
        } catch (Exception e) {
            LOG.error("reDownloadOldSkins failed!", e);
        }
    }

    /**
     * Returns null when the file is absent or not a regular file. Otherwise it reads all bytes and
     * deserializes them with the app's jsoniter config, and parse errors reach the caller. The
     * stream is closed in finally either way.
     */
    private static ApiResponse<SkinConfig> readSkinListCache(File rawFile) throws Exception {
        if (!rawFile.exists() || !rawFile.isFile()) {
            return null;
        }
        FileInputStream listCacheIn = null;
        try {
            listCacheIn = new FileInputStream(rawFile);
            TypeLiteral<ApiResponse<SkinConfig>> type = new TypeLiteral<ApiResponse<SkinConfig>>() {
            };
            return JsonIterator
                    .deserialize(JZApp.getJsoniterConfig(), AppUtils.readAllBytes(listCacheIn), type);
        } finally {
            AppUtils.closeQuietly(listCacheIn);
        }

    }

    /**
     * Truncates and rewrites the file, because append is false. Serialization errors propagate,
     * and the stream is closed quietly in finally.
     */
    private static void writeSkinListCache(File rawFile, ApiResponse<SkinConfig> apiResponse) throws Exception {
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(rawFile, false);
            JsonStream.serialize(apiResponse, outputStream);
        } finally {
            okhttp3.internal.Util.closeQuietly(outputStream);
        }
    }

    /**
     * Returns null without any request when no network is available. Otherwise it blocks the
     * calling thread until the call completes, so callers must stay off the main thread.
     */
    private static ApiResponse<SkinConfig> fetchSkinListFromNet(Context appContext) throws Exception {
        if (!AppUtils.isNetworkAvailable(appContext)) {
            return null;
        }
        return JZApp.getJzNetApi().getThemes("3.6.1")
                .execute()
                .body();
    }

    /**
     * Emits the cached list if it is readable, then the network list if its code is 1, caching
     * that list afterwards. A network exception ends in onError even after the cached emission. No
     * scheduler is set, so the blocking fetch runs on the subscribing thread.
     */
    static Observable<ApiResponse<SkinConfig>> getSkinListObservable(Context context) {
        // The application context is captured so the subscription holds no reference to a
        // shorter-lived context.
        final Context appContext = context.getApplicationContext();
        return Observable.create(new ObservableOnSubscribe<ApiResponse<SkinConfig>>() {
            @Override
            public void subscribe(ObservableEmitter<ApiResponse<SkinConfig>> emitter) {
                File cacheListFile = new File(appContext.getCacheDir(), SKIN_LIST_FILE_NAME);
                ApiResponse<SkinConfig> localSkinListCache = null;
                try {
                    localSkinListCache = readSkinListCache(cacheListFile);
                } catch (Exception e) {
                    LOG.error("readSkinListFromCache failed!", e);
                }
                // The cached copy is emitted without checking its code or data, so subscribers may
                // first get a stale list and then the fresh one.
                if (localSkinListCache != null) {
                    emitter.onNext(localSkinListCache);
                }

                ApiResponse<SkinConfig> netApiResponse = null;
                try {
                    netApiResponse = fetchSkinListFromNet(appContext);
                } catch (Exception e) {
                    emitter.onError(e);
                    return;
                }

                if (netApiResponse != null) {
                    // Any code other than 1 becomes an error carrying the code and desc, and the
                    // cache is left untouched.
                    if (netApiResponse.getCode() != 1) {
                        emitter.onError(new RuntimeException("loadSkinList failed! code=" + netApiResponse.getCode() +
                                "; desc=" + netApiResponse.getDesc()));
                    } else {
                        // Subscribers get the fresh list before the cache write, and a failed
                        // write is only logged.
                        emitter.onNext(netApiResponse);

                        try {
                            writeSkinListCache(cacheListFile, netApiResponse);
                        } catch (Exception e) {
                            LOG.error("cacheSkinList failed!", e);
                        }
                    }
                }
                emitter.onComplete();
            }
        });
    }

    /**
     * Must run off the main thread and only on wifi. It re-downloads only skins whose files
     * already exist in the save dir, each checked by the validator; skins never downloaded are
     * skipped.
     */
    public static void autoUpdateDownloadedSkins() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new RuntimeException("不能在UI线程调用此方法");
        }
        if (!AppUtils.isWifiConnected(JZApp.getAppContext())) {
            return;
        }

        try {
            // Only the list fetch is timed. For example, 3200 ms logs and cancels the update,
            // while 2999 ms proceeds.
            long before = System.currentTimeMillis();
            ApiResponse<SkinConfig> netApiResponse = fetchSkinListFromNet(JZApp.getAppContext());
            if (netApiResponse == null || netApiResponse.getData() == null) {
                return;
            }
            long after = System.currentTimeMillis();
            // 耗时超过3s认为网络状态不佳，取消更新
            if (after - before >= 3000) {
                LOG.error("网络状态不佳，取消更新皮肤文件->获取皮肤列表耗时%dms", after - before);
                return;
            }
            List<SkinDetailData> allSkins = netApiResponse.getData().getSkins();
            // Accepts an existing regular file only when PackageManager parses it as an archive
            // with a non-empty package name; any parse exception yields false.
            DownloadService.FileValidator fileValidator = new DownloadService.FileValidator() {
                @Override
                public boolean validate(File file) {
                    if (file == null || !file.isFile() || !file.exists()) {
                        return false;
                    }
                    try {
                        PackageInfo packageInfo = JZApp.getAppContext().getPackageManager()
                                .getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                        return packageInfo != null && !TextUtils.isEmpty(packageInfo.packageName);
                    } catch (Exception e) {
                        LOG.error("check file failed!", e);
                    }
                    return false;
                }
            };
            for (SkinDetailData skinDetailData : allSkins) {
                String skinUrl = skinDetailData.getUrl();
                String skinFileName = DownloadService.fileNameFromUrl(skinUrl);
                File skinFile = new File(getSkinSaveDir(JZApp.getAppContext()), skinFileName);
                if (skinFile.exists() || skinFile.isFile()) {
                    // Each task targets the same save dir the existing file came from and shares
                    // one validator instance.
                    DownloadService.DownloadTask downloadTask = new DownloadService.DownloadTask(skinUrl, false)
                            .setSaveDir(getSkinSaveDir(JZApp.getAppContext()))
                            .setDisplayName(skinDetailData.getName() + "皮肤")
                            .setShowNotification(true)
                            .setValidator(fileValidator);
                    DownloadService.enqueueDownload(JZApp.getAppContext(), downloadTask);
                }
            }
        } catch (Exception e) {
            LOG.error("autoCheckAndUpdateDownloadedSkins readSkinListFromNet failed!", e);
        }
    }
}
