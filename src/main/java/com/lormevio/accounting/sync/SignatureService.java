/*
 * Runs user sign-in, tree watering and diagnostic log uploads as IntentService jobs started by
 * static helpers. Sign-in and watering share signIn, differing only in the sign type sent ("0" or
 * "1"), and are skipped for unregistered users. signIn chains the API call, a database update of
 * the user's extra data and, for the still-current user, an update of the in-memory UserExtra plus
 * an event, then queues a download of the tree image. The log job zips a database file, either a
 * given one or a fresh copy of jz.db, uploads it with device details and posts the boolean result
 * as a FlagTextParam.
 */
package com.lormevio.accounting.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import com.lormevio.accounting.event.AccountTreeDownloadedEvent;
import com.lormevio.accounting.event.FlagTextParam;
import com.lormevio.accounting.event.UserOptionBuilder;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.jz.DownloadService;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.UserLevelInfo;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.AppConstants;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

public class SignatureService extends IntentService {

    private static final String actionSignature = "ACTION_SIGNATURE";
    private static final String userIdKey = "cuserid";
    private static final String todayKey = "today";
    private static final String actionWatering = "ACTION_WATERING";
    private static final String actionUploadLog = "ACTION_UPLOAD_LOG";
    private static final String paramErrorMsg = "PARAM_ERROR_MSG";
    private static final String paramDbFile = "PARAM_DB_FILE";
    /**
     * Package-visible name of the database copy; uploadLogFile also derives the zip file name from
     * it.
     */
    static final String backupDbName = "bak.db";

    private Logger2 logger = new Logger2("SignatureService");

    public SignatureService() {
        super("SignatureService");
    }

    public static void startSignature(Context context) {
        Intent intent = new Intent(context, SignatureService.class);
        intent.setAction(actionSignature);
        context.startService(intent);
    }

    public static void startWatering(Context context) {
        Intent intent = new Intent(context, SignatureService.class);
        intent.setAction(actionWatering);
        context.startService(intent);
    }

    /**
     * Either argument may be null: a null message becomes "upload in setup", and a null or empty
     * path makes uploadLogFile copy the current database.
     */
    public static void startUploadLog(Context context, String errorMsg, String dbFile) {
        Intent intent = new Intent(context, SignatureService.class);
        intent.setAction(actionUploadLog);
        intent.putExtra(paramErrorMsg, errorMsg);
        intent.putExtra(paramDbFile, dbFile);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // The user is read again for each intent, so a logout between start and handling skips the
        // request.
        if (actionSignature.equals(intent.getAction())) {
            User user = JZApp.getCurrentUser();
            if (!user.isUserRegistered()) {
                return;
            }
            signIn(user, "0");
        } else if (actionUploadLog.equals(intent.getAction())) {
            boolean result = uploadLogFile(intent.getStringExtra(paramErrorMsg),
                    intent.getStringExtra(paramDbFile));
            // Posted for every log upload, with empty text; the flag is false when there is no
            // network, the databases dir is missing, the copy fails, the response fails or any
            // exception occurs.
            JZApp.getEBus().post(new FlagTextParam(result, ""));
        } else if (actionWatering.equals(intent.getAction())) {
            User user = JZApp.getCurrentUser();
            if (!user.isUserRegistered()) {
                return;
            }
            signIn(user, "1");
        }
    }

    private void signIn(User user, String signType) {
        // The subscriber receives only the row count from updateNetExtra, so the level info from
        // the earlier step is handed over through this reference.
        final AtomicReference<UserLevelInfo> levelRef = new AtomicReference<>();
        // Captured before the request so the result can be matched against whoever is logged in
        // when it arrives.
        final String userId = user.getUserId();
        JZApp.getJzNetApi().userSign(userId, signType, "1")
                .map(new Function<ApiResponse<UserLevelInfo>, UserLevelInfo>() {
                    @Override
                    public UserLevelInfo apply(ApiResponse<UserLevelInfo> response)
                            throws Exception {
                        //签到成功或返回码为2时继续处理
                        if (response.isSuccess() || response.getCode() == 2) {
                            return response.getResult();
                        }
                        // Any other code becomes an error that skips the database update and
                        // reaches the error consumer, which only logs it.
                        throw new RuntimeException("signIn failed!" + response);
                    }
                })
                .flatMap(new Function<UserLevelInfo, Single<? extends Integer>>() {
                    @Override
                    public Single<? extends Integer> apply(UserLevelInfo userLevelInfo) {
                        levelRef.set(userLevelInfo);
                        return DaoManager2.getInstance()
                                .getUserExtraDao()
                                .updateNetExtra(getApplicationContext(), userLevelInfo);
                    }
                })
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        UserLevelInfo.UserTree userTree = levelRef.get().getUserTree();
                        // The in-memory fields and the event follow only a positive update count;
                        // the tree download below runs for any count.
                        if (integer > 0) {
                            //只有在当前登陆用户和执行signin的用户一致时才广播
                            if (TextUtils.equals(userId, JZApp.getCurrentUser().getUserId())) {
                                UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
                                userExtra.setTreeDays(userTree.getSignInDays());
                                userExtra.setTreeUrl(userTree.getUserTreeImg());
                                userExtra.setTreeTime(userTree.getSignInDate());
                                userExtra.setUserLevel(levelRef.get().getLevel());
                                userExtra.setTotalDays(levelRef.get().getIntegral());
                                userExtra.setUserBeans(levelRef.get().getGodPoints());
                                JZApp.getEBus().post(new UserOptionBuilder(user));
                            }
                        }
                        // Queued even when nothing was updated or the user changed;
                        // downloadAccountTree itself returns early on an empty URL or no network.
                        downloadAccountTree(getApplicationContext(), userTree.getUserTreeImg());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e)
                            throws Exception {
                        logger.error("签到失败", e);
                    }
                });
    }

    public static File getAccountTreeFile(Context context) {
        return new File(context.getFilesDir(), "accountTree");
    }

    /**
     * Returns true once the task is queued, not once it finishes; completion is announced through
     * AccountTreeDownloadedEvent, and the file lands under getAccountTreeFile. A relative path is
     * prefixed with the HTTP domain, so "/tree/a.png" becomes the domain followed by
     * "/tree/a.png", while anything starting with "http", "https" included, is used as is.
     */
    public static boolean downloadAccountTree(Context context, String url) {
        if (TextUtils.isEmpty(url) || !AppUtils.isNetworkAvailable(context)) {
            return false;
        }
        if (!url.startsWith("http")) {
            url = AppConstants.getHttpDomain() + url;
        }
        DownloadService.DownloadTask task = new DownloadService.DownloadTask(url);
        task.setShowNotification(false).setSaveDir(getAccountTreeFile(context));
        task.setDownloadListener(new DownloadService.DownloadCallback() {
            @Override
            public void onDownloaded(File file) {
                JZApp.getEBus().post(new AccountTreeDownloadedEvent());
            }
        });
        DownloadService.enqueueDownload(context, task);
        return true;
    }

    private boolean uploadLogFile(String errorMsg, String dbFile) {
        try {
            if (!AppUtils.isNetworkAvailable(this)) {
                return false;
            }
            // A caller-given database file is used only if it exists as a regular file; otherwise
            // jz.db is copied to bak.db and that copy is sent.
            File srcFile = null;
            if (!TextUtils.isEmpty(dbFile)) {
                srcFile = new File(dbFile);
            }
            // The databases directory sits beside filesDir under the app's data directory.
            File currentDB = new File(getFilesDir().getParent() + "/databases/");
            if (!currentDB.exists()) {
                //没有db文件
                logger.error("no dbFile found！");
                return false;
            }
            if (srcFile == null || !srcFile.exists() || !srcFile.isFile()) {
                //把当前数据库复制为备份文件
                srcFile = new File(currentDB, backupDbName);
                File curFile = new File(currentDB, "jz.db");
                try {
                    copyFile(curFile, srcFile);
                } catch (IOException e) {
                    logger.error("copy file failed!", e);
                    return false;
                }
            }
            // The zip path comes from replacing "bak.db" in the path, for example
            // .../databases/bak.db becomes .../databases/bak.zip. A given file with another name
            // gets ".zip" appended to its path.
            File zipFile = new File(srcFile.getAbsolutePath().replace(
                    backupDbName, backupDbName.replace(".db", ".zip")));
            if (zipFile.equals(srcFile)) {
                zipFile = new File(srcFile.getAbsolutePath() + ".zip");
            }
            ZipUtil.zip(zipFile, "...", srcFile);
            //开始上传
            String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                    Locale.getDefault()).format(new java.util.Date());
            if (TextUtils.isEmpty(errorMsg)) {
                errorMsg = "upload in setup";
            }
            MultipartBody.Part zipPart = MultipartBody.Part.createFormData("file", zipFile.getName(),
                    RequestBody.create(MediaType.parse("application/zip"), zipFile));
            // The last flag is "1" when no path was passed and "0" when one was, even if that path
            // did not exist and a fresh copy was sent instead. execute() runs the call
            // synchronously on this worker thread, and any exception from it lands in the catch
            // below and yields false.
            ApiResponse response = JZApp.getJzNetApi().uploadAppLog(Build.MODEL, Build.FINGERPRINT,
                    timeStamp, errorMsg, TextUtils.isEmpty(dbFile) ? "1" : "0", zipPart).execute().body();
            if (!response.isSuccess()) {
                logger.error("upload log file failed! code=%d, desc=%s", response.getCode(), response.getDesc());
                return false;
            }
            logger.debug("upload log file success");
            // The database file and the zip are removed only after a successful upload, a path
            // supplied by the caller included; a failed upload leaves both in place.
            if (srcFile.exists() && !srcFile.delete()) {
                srcFile.deleteOnExit();
            }
            if (zipFile.exists() && !zipFile.delete()) {
                zipFile.deleteOnExit();
            }
            return true;
        } catch (Exception e) {
            logger.error("upload log file failed!", e);
        }
        return false;
    }

    /**
     * Creates the target if absent, then writes the whole source, mapped read-only, through one
     * channel write; FileOutputStream truncates an existing target first.
     */
    public static void copyFile(File src, File target) throws IOException {
        if (!target.exists())
            target.createNewFile();
        FileChannel fis = new FileInputStream(src).getChannel();
        FileChannel fos = new FileOutputStream(target).getChannel();
        fos.write(fis.map(FileChannel.MapMode.READ_ONLY, 0, fis.size()));
        AppUtils.closeQuietly(fis);
        AppUtils.closeQuietly(fos);
    }

    /**
     * Copies jz.db to bak.db and queues a log upload of that copy; because a path is passed,
     * uploadLogFile uses it directly and sends the flag "0". Any failure is swallowed.
     */
    public static void backupDatabase() {
        try {
            File currentDB = new File(JZApp.getAppContext().getFilesDir().getParent() + "/databases/");
            File srcFile = new File(currentDB, backupDbName);
            File curFile = new File(currentDB, "jz.db");
            copyFile(curFile, srcFile);
            startUploadLog(JZApp.getAppContext(), null, srcFile.getAbsolutePath());
        } catch (Exception e) {
            //忽略备份失败
        }
    }

    /**
     * Unlike backupDatabase it does not refresh the copy: it queues an upload only when bak.db
     * already exists as a regular file.
     */
    public static void uploadDatabaseBackup() {
        File currentDB = new File(JZApp.getAppContext().getFilesDir().getParent() + "/databases/");
        File srcFile = new File(currentDB, backupDbName);
        if (!srcFile.exists() || !srcFile.isFile()) {
            return;
        }
        startUploadLog(JZApp.getAppContext(), null, srcFile.getAbsolutePath());
    }
}
