/*
 * Fetches announcement lists from the network API, keeps the latest result in memory and mirrors
 * it to a JSON file under the app cache directory so it can be restored offline. loadMessages and
 * loadCachedMessages both replace latestMessages and then post a MessageRefreshEvent, so listeners
 * read getLatestMessages after that event. The first fetched announcement's aid is kept in
 * preferences and sent back on the next fetch. A second, comma-separated file in the same
 * directory records clicked ids, written by markClicked and read as a set by loadClickedIds.
 */
package com.lormevio.accounting.util;

import android.content.Context;

import com.lormevio.accounting.event.MessageRefreshEvent;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.data.MessageListData;
import com.jsoniter.JsonIterator;
import com.jsoniter.output.JsonStream;
import com.jsoniter.spi.Config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Consumer;

public class MessageManager {

    /**
     * Both files live in this subdirectory of Context.getCacheDir(), which Android may clear, so
     * every reader has to cope with a missing file.
     */
    private static String CACHE_DIR_NAME = "messageCache";
    private static String MESSAGE_LIST_FILE = "message_list.json";
    private static String CLICKED_FILE = "message_clicked.txt";

    private static MessageManager INSTANCE = null;

    private Logger2 logger = new Logger2("MessageDataHelper");

    /**
     * Replaced by whichever of loadMessages or loadCachedMessages completes last; null until one
     * of them succeeds.
     */
    private MessageListData latestMessages;

    private MessageManager() {

    }

    public static MessageManager getInstance() {
        if (INSTANCE == null) {
            synchronized (MessageManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new MessageManager();
                }
            }
        }
        return INSTANCE;
    }


    public MessageListData getLatestMessages() {
        return latestMessages;
    }

    //只加载最新的信息
    public void loadMessages(Context context) {
        // With no network nothing is requested and latestMessages keeps its value, for example the
        // list restored by loadCachedMessages.
        if (!AppUtils.isNetworkAvailable(context)) {
            return;
        }

        final Context appContext = context.getApplicationContext();
        // The stored aid defaults to "0" before any fetch has saved one; type 1 also makes
        // requestMessages overwrite the cache file.
        requestMessages(appContext, PrefUtils.getString(appContext, "SP_LATEST_MESSAGE_AID", "0"), 1)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<MessageListData>() {
                    @Override
                    public void accept(MessageListData messageListData) throws Exception {
                        latestMessages = messageListData;
                        MessageListData.AnnouncementList results = latestMessages.getResults();
                        if (results != null && results.getAnnouncements().size() > 0) {
                            //如果获取到了数据，需要存储
                            int aid = results.getAnnouncements().get(0).getAid();
                            PrefUtils.putString(appContext, "SP_LATEST_MESSAGE_AID", String.valueOf(aid));
                        }
                        JZApp.getEBus().post(new MessageRefreshEvent());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("loadMessagesFailed", throwable);
                    }
                });
    }

    public Single<MessageListData> requestMessages(Context context, String firstAid, final int type) {
        final Context appContext = context.getApplicationContext();
        return JZApp.getJzNetApi()
                .getAnnouncement(firstAid, type, okhttp3.CacheControl.FORCE_NETWORK.toString())
                .doOnSuccess(new Consumer<MessageListData>() {
                    @Override
                    public void accept(MessageListData messageListData) throws Exception {
                        // The write runs in doOnSuccess, before downstream consumers see the
                        // result; any other type returns the data without touching the file.
                        if (type == 1) {
                            //只有新信息时才写缓存
                            writeCache(appContext, messageListData);
                        }
                    }
                });
    }

    //从文件加载缓存的消息列表
    public void loadCachedMessages(Context context) {
        // No scheduler is applied here, so the file is read on the calling thread during
        // subscribe.
        readCache(context)
                .subscribe(new Consumer<MessageListData>() {
                    @Override
                    public void accept(MessageListData messageListData) {
                        latestMessages = messageListData;
                        JZApp.getEBus().post(new MessageRefreshEvent());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("readFileFailed", throwable);
                    }
                });
    }


    public Single<MessageListData> readCache(Context context) {
        final Context appContext = context.getApplicationContext();
        // The list is emitted only when the file exists; read or parse errors are logged here
        // rather than passed to the emitter.
        return Single.create(new SingleOnSubscribe<MessageListData>() {
            @Override
            public void subscribe(SingleEmitter<MessageListData> e) throws Exception {
                FileInputStream fis = null;
                try {
                    File file = new File(appContext.getCacheDir().getAbsolutePath() + File.separator + CACHE_DIR_NAME + File.separator + MESSAGE_LIST_FILE);
                    if (file.exists()) {
                        fis = new FileInputStream(file);
                        Config jsoniterConfig = JZApp.getJsoniterConfig();
                        MessageListData messageListData = JsonIterator.deserialize(jsoniterConfig, AppUtils.readAllBytes(fis), MessageListData.class);
                        e.onSuccess(messageListData);
                    }
                } catch (Exception ex) {
                    logger.d("readFileFailed->", ex);
                } finally {
                    AppUtils.closeQuietly(fis);
                }
            }
        });
    }

    private void writeCache(Context context, MessageListData messageListData) {
        if (messageListData == null) {
            return;
        }

        FileOutputStream fos = null;

        try {
            File cacheDir = new File(context.getCacheDir().getAbsolutePath() + File.separator + CACHE_DIR_NAME);
            // The mkdirs result is ignored; if the directory can't be made, creating the file
            // throws and the exception is only logged.
            cacheDir.mkdirs();
            File notifyMsgFile = new File(cacheDir.getAbsolutePath() + File.separator + MESSAGE_LIST_FILE);
            if (!notifyMsgFile.exists()) {
                notifyMsgFile.createNewFile();
            }
            // append=false truncates, so each write replaces the previously cached list.
            fos = new FileOutputStream(notifyMsgFile, false);

            JsonStream.serialize(messageListData, fos);

        } catch (Exception e) {
            logger.d("cacheMessageData failed->", e);
        } finally {
            AppUtils.closeQuietly(fos);
        }
    }

    //记录已经是否已经点击过了
    public void markClicked(final Context context, final String aid) {
        // Runs on the scheduler from workerIOThreadChange; subscribe() is given no callbacks, so
        // the caller gets no result and failures surface only in the log.
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) {
                BufferedReader bufferedReader = null;
                BufferedWriter bufferedWriter = null;
                try {
                    File cacheDir = new File(context.getCacheDir().getAbsolutePath() + File.separator + CACHE_DIR_NAME);
                    cacheDir.mkdirs();
                    File clikedFile = new File(cacheDir.getAbsolutePath() + File.separator + CLICKED_FILE);
                    if (!clikedFile.exists()) {
                        clikedFile.createNewFile();
                    }
                    StringBuilder stringBuilder = new StringBuilder();

                    // Lines are joined without a separator; the file normally holds one line such
                    // as "12,15," since markClicked is what writes it.
                    bufferedReader = new BufferedReader(new FileReader(clikedFile));
                    String line = bufferedReader.readLine();
                    while (line != null) {
                        stringBuilder.append(line);
                        line = bufferedReader.readLine();
                    }

                    // split drops trailing empty strings, so "12,15," gives ["12","15"]; a new aid
                    // "20" turns the text into "12,15,20,", and an aid already listed is not added
                    // again.
                    List<String> clickedList = Arrays.asList(stringBuilder.toString().split(","));
                    if (!clickedList.contains(aid)) {
                        stringBuilder.append(aid).append(",");
                    }

                    // FileWriter without append truncates, which is why the old contents were read
                    // into stringBuilder first and are written back along with the new aid.
                    bufferedWriter = new BufferedWriter(new FileWriter(clikedFile));

                    bufferedWriter.write(stringBuilder.toString());
                    bufferedWriter.flush();
                    e.onNext(Boolean.TRUE);
                    e.onComplete();

                } catch (Exception ex) {
                    logger.d("cacheClickedPos failed->", ex);
                    e.onError(ex);
                } finally {
                    AppUtils.closeQuietly(bufferedReader);
                    AppUtils.closeQuietly(bufferedWriter);
                }
            }
        }).compose(JZApp.workerIOThreadChange()).subscribe();
    }

    //已经点击过的消息id
    public Observable<Set<String>> loadClickedIds(Context context) {
        // Not subscribed here and given no scheduler, so the file is read on whatever thread the
        // caller subscribes on.
        final Context appContext = context.getApplicationContext();
        return Observable.create(new ObservableOnSubscribe<Set<String>>() {
            @Override
            public void subscribe(ObservableEmitter<Set<String>> e) {
                BufferedReader bufferedReader = null;
                try {
                    File file = new File(appContext.getCacheDir().getAbsolutePath() + File.separator + CACHE_DIR_NAME + File.separator + CLICKED_FILE);
                    Set<String> hashSet = new HashSet<>();
                    // A missing file means nothing has been clicked yet, so an empty set is
                    // emitted instead of an error.
                    if (!file.exists()) {
                        e.onNext(hashSet);
                        e.onComplete();
                        return;
                    }
                    bufferedReader = new BufferedReader(new FileReader(file));
                    StringBuilder sb = new StringBuilder();
                    String line = bufferedReader.readLine();
                    while (line != null) {
                        sb.append(line);
                        line = bufferedReader.readLine();
                    }
                    // Parsed like markClicked: "12,15,20," becomes {"12","15","20"}, and
                    // duplicates collapse in the HashSet.
                    List<String> clickedList = Arrays.asList(sb.toString().split(","));
                    hashSet.addAll(clickedList);
                    e.onNext(hashSet);
                    e.onComplete();
                } catch (Exception ex) {
                    e.onError(ex);
                } finally {
                    AppUtils.closeQuietly(bufferedReader);
                }
            }
        });
    }
}
