/*
 * Records analytics events and page visits in a background IntentService, keeps them in LogStore
 * and uploads stored batches as multipart file parts. Static send helpers wrap each request in an
 * Intent with an action (init, event, history, check, userChange) and start the service, and
 * onHandleIntent then runs them one at a time on its worker thread. Until an init has filled the
 * store's data, every other action is dropped. onStartCommand counts non-check requests on the
 * shared UploadScheduler and reposts a 5-second check and a 30-second upload. A check moves
 * finished .bin files into a .tmp folder, uploads them, saves the server clock offset and deletes
 * them.
 */
package com.belnorex.yystat;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import com.belnorex.yystat.model.BaseInfo;
import com.belnorex.yystat.model.EventRecord;
import com.belnorex.yystat.model.LogData;
import com.belnorex.yystat.model.PageRecord;

public class YYStatService extends IntentService {

    // 负责定时检查和上传, 只创建一次
    private static UploadScheduler scheduler;

    // 最近一次初始化时传入的基础信息
    private static BaseInfo baseInfo;

    public YYStatService() {
        super("YYStatService");
        // With redelivery on, if the process dies before onHandleIntent returns, the system
        // restarts the service and delivers the last intent again.
        setIntentRedelivery(true);
    }

    /**
     * Adds the offset saved after the last upload to device time; before any upload the offset is
     * 0. Example: delta -2000 and device time 100000 give 98000.
     */
    private static long currentServerTime(Context context) {
        long delta = PreferenceManager.getDefaultSharedPreferences(context).getLong("SERVER_TIME_DELTA", 0);
        return System.currentTimeMillis() + delta;
    }

    private static final String DIR_NAME = ".YYStat";

    // 创建目录, 可用空间不足1MB时返回null
    private File getStoreDir() {
        File dirFile = new File(getFilesDir(), DIR_NAME);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            dirFile.mkdirs();
        }
        // If getUsableSpace throws SecurityException, the directory is returned without the 1 MB
        // (1048576 bytes) check.
        try {
            if (dirFile.getUsableSpace() < 1024 * 1024) {
                dirFile = null;
            }
        } catch (SecurityException e) {
            //ignore
        }
        return dirFile;
    }

    /**
     * Here the intent is built inside the try, so a failure while adding the Serializable extra is
     * also swallowed.
     */
    static void sendInit(Context context, BaseInfo baseInfo) {
        try {
            Intent intent = new Intent(context, YYStatService.class);
            intent.setAction("init");
            intent.putExtra("baseData", baseInfo);
            context.startService(intent);
        } catch (Exception e) {
            //ignore
        }
    }

    static void sendEvent(Context context, String eventId, String extra) {
        Intent intent = new Intent(context, YYStatService.class);
        intent.setAction("event");
        intent.putExtra("eId", eventId);
        intent.putExtra("extra", extra);
        // The timestamp is taken at call time, so time spent waiting in the service queue does not
        // shift it.
        intent.putExtra("eTime", currentServerTime(context));
        try {
            context.startService(intent);
        } catch (Exception e) {
            //ignore
        }
    }

    static void sendPageHistory(Context context, String pageName, boolean isEnter) {
        Intent intent = new Intent(context, YYStatService.class);
        intent.setAction("history");
        intent.putExtra("pageName", pageName);
        // true means entering the page and false leaving it; the history branch of onHandleIntent
        // merges these into PageRecords.
        intent.putExtra("pIsEnter", isEnter);
        intent.putExtra("pTime", currentServerTime(context));
        try {
            context.startService(intent);
        } catch (Exception e) {
            //ignore
        }
    }

    static void sendCheck(Context context, boolean forceSend) {
        Intent intent = new Intent(context, YYStatService.class);
        intent.setAction("check");
        // With forceSend true, moveLogsForUpload rotates the current file even below the size
        // limit; check intents are not counted or rescheduled by onStartCommand.
        intent.putExtra("forceSend", forceSend);
        try {
            context.startService(intent);
        } catch (Exception e) {
            //ignore
        }
    }

    // 日志文件大小上限50KB(50*1024)
    private static final int LOG_FILE_MAX_LEN = 1024 * 50;

    // 将待上传的日志文件移到.tmp, 当前日志文件只在超过最大值或强制上传时移动
    private void moveLogsForUpload(boolean forceSend) {
        LogStore store = LogStore.Instance.store;
        // Without a current file there is nothing to rotate or move.
        if (store.file == null) {
            return;
        }
        // Flushed before the directory scan below reads file lengths and contents.
        store.flush();

        File currentFile = store.file;
        File dir = currentFile.getParentFile();

        File tmpFolder = new File(dir, ".tmp");
        if (!tmpFolder.exists()) {
            tmpFolder.mkdir();
        }
        File[] files = dir.listFiles();
        // Every other .bin moves to .tmp at once; the current file moves only when it holds events
        // or pages and either forceSend is set or it has reached 51200 bytes.
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(".bin")) {
                // Names are compared ignoring case.
                if (file.getName().equalsIgnoreCase(store.file.getName())) {
                    LogData logData = store.data;
                    boolean hasRegularLog = logData.events != null && logData.events.size() > 0 ||
                            logData.pages != null && logData.pages.size() > 0;
                    // 文件大小超过限制或者强制上传
                    if (hasRegularLog && (forceSend || file.length() >= LOG_FILE_MAX_LEN)) {
                        // 调试信息只做格式化, 不输出
                        if (forceSend) {
                            String.format(Locale.getDefault(), "force send file -> file name=%s, size=%d", currentFile.getName(), currentFile.length());
                        } else {
                            String.format(Locale.getDefault(), "log file size limit -> file name=%s, size=%d", currentFile.getName(), currentFile.length());
                        }
                        // A new file seeded with the same base info, or the static baseInfo from
                        // the last init when the store has none, is written before the old file is
                        // renamed into .tmp.
                        LogData data = new LogData();
                        data.baseInfo = store.data.baseInfo == null ? baseInfo : store.data.baseInfo;
                        File newFile = new File(dir, UUID.randomUUID().toString() + ".bin");
                        store.write(data, newFile);
                        file.renameTo(new File(tmpFolder, file.getName()));
                        new StringBuilder("save file to upload->").append(newFile.getName()).append("; size=").append(newFile.length());
                    }
                } else {
                    file.renameTo(new File(tmpFolder, file.getName()));
                    new StringBuilder("move file to upload->").append(file.getName()).append("; size=").append(file.length());
                }
            }
        }
        // 存在待上传文件时重新安排定时上传, 并立即上传
        if (tmpFolder.list().length > 0) {
            try {
                // The pending upload is cancelled and reposted 30 s out only when requests have
                // been counted; uploadFiles then runs now on this worker thread. If it throws, the
                // files stay in .tmp for a later attempt.
                scheduler.handler.removeCallbacks(scheduler.uploadRunnable);
                if (scheduler.requestCount > 0) {
                    scheduler.handler.postDelayed(scheduler.uploadRunnable, TimeUnit.SECONDS.toMillis(30));
                }
                uploadFiles();
            } catch (Exception e) {
                //ignore
            }
        }
    }

    /**
     * Reuses the newest readable .bin of at most 51200 bytes as the current file, or starts a new
     * one when none exists or its userId, userName or clientId differ. It then writes a second new
     * file seeded with the same base info and queues a forced check. Returns false only when
     * getStoreDir gives null.
     */
    private boolean saveBaseInfo(BaseInfo baseInfo) {
        File dir;
        LogData data;
        File current;
        LogStore store;
        while (true) {
            dir = getStoreDir();
            if (dir == null) {
                return false;
            }
            data = null;
            current = null;
            for (File file : dir.listFiles()) {
                if (file.isFile() && file.getName().endsWith(".bin")
                        && file.length() <= LOG_FILE_MAX_LEN) {
                    // Among qualifying files the one with the latest lastModified wins.
                    if (current == null || file.lastModified() > current.lastModified()) {
                        current = file;
                    }
                }
            }
            store = LogStore.Instance.store;
            if (current == null) {
                break;
            }
            data = LogStore.read(current);
            if (data != null) {
                break;
            } else {
                // Deleting the unreadable file makes the next pass pick another candidate or find
                // none, so the loop ends.
                current.delete();
            }
        }
        // Example: stored userId "a", new userId "b" gives a new file, so records of different
        // users never share one file.
        if (data == null || isBaseInfoChanged(data.baseInfo, baseInfo)) {
            data = new LogData();
            data.baseInfo = baseInfo;
            current = new File(dir, UUID.randomUUID().toString() + ".bin");
        }
        store.write(data, current);
        store.flush();

        LogData next = new LogData();
        next.baseInfo = data.baseInfo;
        store.write(next, new File(getStoreDir(), UUID.randomUUID().toString() + ".bin"));
        store.flush();

        sendCheck(this, true);
        return true;
    }

    /**
     * A null stored info always counts as changed, and infoB must not be null; fields other than
     * these three are not compared.
     */
    private static boolean isBaseInfoChanged(BaseInfo infoA, BaseInfo infoB) {
        return infoA == null || !equalsNullable(infoA.userId, infoB.userId)
                || !equalsNullable(infoA.userName, infoB.userName)
                || !equalsNullable(infoA.clientId, infoB.clientId);
    }

    private static boolean equalsNullable(String a, String b) {
        if (a == null && b == null) {
            return true;
        } else if (a == null || b == null) {
            return false;
        }
        return a.equals(b);
    }

    /**
     * 上传后会删除上传文件
     */
    private void uploadFiles() throws IOException, JSONException {
        // Same folder as getStoreDir, but without the free-space check.
        final File dir = new File(getFilesDir(), ".YYStat");
        final File tmpFolder = new File(dir, ".tmp");
        if (!tmpFolder.exists()) {
            return;
        }
        if (!tmpFolder.isDirectory()) {
            return;
        }

        File[] logFiles = tmpFolder.listFiles();

        // Counting first avoids opening a connection when .tmp holds no .bin file.
        int validCount = 0;
        for (File logFile : logFiles) {
            if (logFile.isFile() && logFile.getName().endsWith(".bin")) {
                validCount++;
                // 调试信息只做格式化, 不输出
                String.format("transform file %s, fileSize=%d",
                        logFile.getName(), logFile.length());
            }
        }

        // 没有合法的文件上传
        if (validCount == 0) {
            return;
        }

        // Before API level 8, HTTP keep-alive is turned off process-wide through the system
        // property.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
        Uploader uploader = new Uploader("http://stat-server.example/nirvana/uploadFile.go", "UTF-8");
        HttpURLConnection connection = uploader.connection;
        // Connect and read each time out after 5 seconds.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        uploader.openWriter();
        // 写入一个文本表单字段
        uploader.writer.append("--").append(uploader.boundary).append("\r\n");
        uploader.writer.append("Content-Disposition: form-data; name=\"").append("hello").append("\"").append("\r\n");
        uploader.writer.append("Content-Type: text/plain; charset=").append(uploader.charset).append("\r\n");
        uploader.writer.append("\r\n");
        uploader.writer.append("...").append("\r\n");
        uploader.writer.flush();
        // Each .bin in .tmp is added as a file part under its own name.
        for (File file : tmpFolder.listFiles()) {
            if (file.isFile() && file.getName().endsWith(".bin")) {
                uploader.addFile(file.getName(), file);
            }
        }
        // The response must be a JSON object; otherwise JSONException is thrown and the deletion
        // below is skipped.
        String response = uploader.readResponse();
        JSONObject jsonObject = new JSONObject(response);
        String serverTime = jsonObject.optString("serverTime");
        // Starts from uploader.defaultServerTime and is replaced by serverTime when that parses as
        // yyyy-MM-dd HH:mm:ss in the device's default time zone.
        long delta = uploader.defaultServerTime;
        if (!TextUtils.isEmpty(serverTime)) {
            try {
                delta = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(serverTime).getTime();
            } catch (Exception e) {
                //ignore
            }
        }
        // A negative value stores 0; otherwise the offset is server minus device millis. Example:
        // server 1000000 and device 998000 give 2000, so currentServerTime adds 2 s.
        if (delta < 0) {
            delta = 0;
        } else {
            delta -= System.currentTimeMillis();
        }
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit().putLong("SERVER_TIME_DELTA", delta).apply();

        // Deletes every entry in .tmp, not only .bin files; a file that can't be deleted now is
        // marked for deletion when the JVM exits.
        for (File file : tmpFolder.listFiles()) {
            if (!file.delete()) {
                file.deleteOnExit();
            }
        }
    }

    static void sendUserChange(Context context, String uId, String uName) {
        Intent intent = new Intent(context, YYStatService.class);
        intent.setAction("userChange");
        intent.putExtra("userId", uId);
        intent.putExtra("userName", uName);
        try {
            context.startService(intent);
        } catch (Exception e) {
            //ignore
        }
    }

    @Override
    public void onCreate() {
        // The scheduler is static, so it is built once per process by the first service instance;
        // onCreate runs before onStartCommand, which uses it.
        if (scheduler == null) {
            scheduler = new UploadScheduler(this);
        }
        super.onCreate();
    }

    /**
     * 按action处理统计数据, 尚未初始化时只处理init
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Every Throwable is swallowed here, so a failing request is dropped without ending the
        // process.
        try {
            LogStore store = LogStore.Instance.store;
            String action = intent.getAction();

            if (store.data == null && !"init".equals(action)) {
                return;
            }

            if ("event".equals(action)) {
                String eventId = intent.getStringExtra("eId");
                String extra = intent.getStringExtra("extra");
                long time = intent.getLongExtra("eTime", currentServerTime(this));
                String.format("onEvent id=%s, extra=%s, time=%d", eventId, extra, time);
                if (store.data.events == null) {
                    //noinspection Convert2Diamond
                    store.data.events = new ArrayList<EventRecord>();
                }
                // Records are only appended in memory here; moveLogsForUpload flushes the store
                // before checking sizes.
                store.data.events.add(new EventRecord(eventId, time, extra));
            } else if ("history".equals(action)) {
                String pName = intent.getStringExtra("pageName");
                boolean isEnter = intent.getBooleanExtra("pIsEnter", true);
                long time = intent.getLongExtra("pTime", currentServerTime(this));
                String.format("onPageHistory page=%s, isEnter=%b, time=%d", pName, isEnter, time);
                List<PageRecord> history = store.data.pages;
                if (history == null) {
                    //noinspection Convert2Diamond
                    store.data.pages = history = new ArrayList<PageRecord>();
                }
                PageRecord last = null;
                if (history.size() > 0) {
                    last = history.get(history.size() - 1);
                }
                // If the last page differs, an enter opens a new record and an exit closes the last
                // one. If the page is the same, an enter is ignored when time minus
                // last.startTime is below 30000 ms.
                if (last != null) {
                    // When the names differ, an exit sets endTime on the last record, whatever
                    // page it names.
                    if (!last.name.equals(pName)) {
                        if (isEnter) {
                            history.add(new PageRecord(pName, time));
                        } else {
                            last.endTime = time;
                        }
                    } else if (time - last.startTime < 1000 * 30 && isEnter) {
                        return;
                    } else {
                        if (isEnter) {
                            history.add(new PageRecord(pName, time));
                        } else {
                            last.endTime = time;
                        }
                    }
                } else if (isEnter) {
                    history.add(new PageRecord(pName, time));
                } else {
                    // An exit with no history yet adds a record through the three-argument
                    // constructor with 0.
                    history.add(new PageRecord(pName, time, (byte) 0));
                }
            } else if ("check".equals(action)) {
                boolean forceSend = intent.getBooleanExtra("forceSend", false);
                new StringBuilder("onSaveDataToFile").append(forceSend ? " force upload" : "");
                moveLogsForUpload(forceSend);
            } else if ("init".equals(action)) {
                // The static baseInfo is set first so moveLogsForUpload can fall back to it when
                // the store's data has none.
                baseInfo = (BaseInfo) intent.getSerializableExtra("baseData");
                saveBaseInfo(baseInfo);
                new StringBuilder("onInitData->baseData=").append(store.data.baseInfo);
            } else if ("userChange".equals(action)) {
                String uId = intent.getStringExtra("userId");
                String uName = intent.getStringExtra("userName");
                String.format("onUserChange uId=%s, uName=%s", uId, uName);
                LogStore currentStore = LogStore.Instance.store;
                BaseInfo current = currentStore.data.baseInfo;
                // Built from the current info with the two user fields replaced; if anything
                // compared differs, the current file is flushed, a new file with the new info is
                // written and a forced check is queued.
                BaseInfo latest = new BaseInfo.BaseInfoBuilder(current)
                        .setUserId(uId).setUserName(uName).build(this);
                if (isBaseInfoChanged(current, latest)) {
                    currentStore.flush();
                    LogData data = new LogData();
                    data.baseInfo = latest;
                    File file = new File(getStoreDir(), UUID.randomUUID().toString() + ".bin");
                    currentStore.write(data, file);
                    currentStore.flush();
                    sendCheck(this, true);
                }
                String.format("update user info userId=%s, userName=%s", uId, uName);
            }
        } catch (Throwable e) {
            //ignore
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each non-check request raises the count, and above 30 scheduler.flush(false) runs.
        // Removing all callbacks before reposting keeps only the latest timers: requests at 0 s
        // and 3 s give a check at 8 s and an upload at 33 s.
        if (intent != null && !"check".equals(intent.getAction())) {
            scheduler.requestCount++;
            if (scheduler.requestCount > 30) {
                scheduler.flush(false);
            }
            scheduler.handler.removeCallbacksAndMessages(null);
            // 检查本地日志数据量
            scheduler.handler.postDelayed(scheduler.checkRunnable, TimeUnit.SECONDS.toMillis(5));
            // 上传储存的数据
            scheduler.handler.postDelayed(scheduler.uploadRunnable, TimeUnit.SECONDS.toMillis(30));
        }
        // The superclass queues the intent for onHandleIntent and, with redelivery set, returns
        // the redeliver start mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
