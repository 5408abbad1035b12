/*
 * Application subclass that sets up process-wide services at start and hands them out through
 * static accessors: the current user, an event bus that delivers on the main thread, a lazily
 * built HTTP client and Retrofit API, and schedulers for background work. onCreate must run before
 * anything uses getAppContext, the UI handler or doDelaySync, because those fields are set only
 * there. Local database work goes through one daemon thread that RxJava 2 and RxJava 1 code share,
 * and ThreadChange moves results back to the main thread. The Date codec registered in the static
 * block is global to jsoniter, so it also applies to the JSON that the API converter reads and
 * writes.
 */
package com.lormevio.accounting.jz;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.jsoniter.output.EncodingMode;
import com.jsoniter.spi.Config;
import com.jsoniter.spi.DecodingMode;
import com.jsoniter.spi.JsoniterSpi;
import com.jsoniter.ValueType;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.net.ApiService;
import com.lormevio.accounting.net.HeaderInterceptor;
import com.lormevio.accounting.net.HttpsToHttpRequestTransformer;
import com.lormevio.accounting.net.JsoniterConverterFactory;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.tinker.TinkerManager;
import com.lormevio.accounting.util.AppConstants;
import com.lormevio.accounting.util.CacheDownloader;
import com.lormevio.accounting.util.ForegroundTracker;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.push.AppPushManager;
import com.squareup.picasso.Picasso;
import com.tencent.tinker.entry.ApplicationLike;
import com.tencent.tinker.loader.shareutil.ShareConstants;
import com.tencent.tinker.loader.shareutil.ShareIntentUtil;

import org.reactivestreams.Publisher;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.CompletableTransformer;
import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;
import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.MaybeTransformer;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.SingleTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.processors.FlowableProcessor;
import io.reactivex.processors.PublishProcessor;
import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * The application: holds the current user, the in-app event bus, the network API and the worker
 * schedulers that the rest of the code reaches through static calls.
 */
public class JZApp extends Application {

    /** Local writes are synced this long after the last one. */
    private static final long DELAY_SYNC_MILLIS = 10 * 1000;

    /**
     * Set in onCreate; until then getAppContext returns null.
     */
    private static JZApp instance;
    /**
     * volatile, so the unlocked read in getCurrentUser sees a user that another thread stored.
     */
    private static volatile User currentUser;
    private static Uri pendingUri;

    private static final EBus eBus = new EBus();
    /**
     * Reflection mode in both directions, so jsoniter reads and writes fields without generated
     * code; this same config is handed to the Retrofit converter.
     */
    private static final Config jsoniterConfig = new Config.Builder()
            .decodingMode(DecodingMode.REFLECTION_MODE)
            .encodingMode(EncodingMode.REFLECTION_MODE)
            .build();

    static {
        // java.util.Date fields (User.updateTime) travel in the database's text form
        JsoniterSpi.registerTypeEncoder(Date.class, (obj, stream) ->
                stream.writeVal(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format((Date) obj)));
        // A number is taken as epoch milliseconds. A string must match the encoder's pattern. A
        // null or empty string decodes to null, and an unparsable one fails the whole decode with
        // an IOException.
        JsoniterSpi.registerTypeDecoder(Date.class, iter -> {
            if (iter.whatIsNext() == ValueType.NUMBER) return new Date(iter.readLong());
            String text = iter.readString();
            try {
                // A fresh SimpleDateFormat on each call, since that class is not thread-safe and
                // decoding can run on several network threads.
                return text == null || text.isEmpty() ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).parse(text);
            } catch (ParseException e) {
                throw new IOException(e);
            }
        });
    }
    // one thread, so local database work runs in the order it was asked for
    private static final ExecutorService workerExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "jz-worker");
            // Daemon, so this thread never keeps the process's JVM alive by itself.
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * The RxJava 2 and RxJava 1 schedulers wrap the same executor, so database work from both
     * versions shares one thread and one queue.
     */
    private static final Scheduler workerScheduler = Schedulers.from(workerExecutor);
    private static final rx.Scheduler rx1WorkerScheduler = rx.schedulers.Schedulers.from(workerExecutor);

    private static Handler uiHandler;
    private static OkHttpClient okHttpClient;
    private static ApiService jzNetApi;

    /**
     * Uses the non-loading getter, so a timed sync never starts a blocking user load; with no user
     * in memory it does nothing.
     */
    private static final Runnable delaySync = new Runnable() {
        @Override
        public void run() {
            User user = getCurrentUserNoGenerate();
            if (user != null) {
                SyncService.startSyncForUser(getAppContext(), false, user.getUserId());
            }
        }
    };

    private final Logger2 logger = new Logger2();

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so the setup calls below and anything they start can already use
        // getAppContext.
        instance = this;
        // Bound to the main looper; EBus.post and doDelaySync rely on it.
        uiHandler = new Handler(Looper.getMainLooper());
        ForegroundTracker.register(this);
        try {
            // setSingletonInstance throws IllegalStateException when a singleton already exists,
            // and the catch below absorbs it.
            Picasso.setSingletonInstance(new Picasso.Builder(this)
                    .downloader(new CacheDownloader(this))
                    .requestTransformer(new HttpsToHttpRequestTransformer()).build());
        } catch (IllegalStateException e) {
            // a Picasso was already set up in this process (an earlier application instance)
            logger.d("picasso already set up", e);
        }
        // This process was not started through the Tinker loader, so its result says nothing was loaded.
        Intent tinkerResult = new Intent();
        ShareIntentUtil.setIntentReturnCode(tinkerResult, ShareConstants.ERROR_LOAD_DISABLE);
        TinkerManager.install(new ApplicationLike(this, ShareConstants.TINKER_ENABLE_ALL, false,
                SystemClock.elapsedRealtime(), System.currentTimeMillis(), tinkerResult) {
        });
        AppPushManager.getInstance(this).init(this);
        logger.info("application created");
    }

    public static Context getAppContext() {
        return instance;
    }

    public static Handler getDefaultUIHandler() {
        return uiHandler;
    }

    // ---------------------------------------------------------------- current user

    /**
     * The current user; loaded (and created on first start) when none is in memory yet.
     */
    public static User getCurrentUser() {
        // The volatile field is read once, so the fast path returns a single consistent value
        // without locking.
        User user = currentUser;
        if (user == null) {
            // Double-checked locking: the first caller that finds no user loads it under the class
            // lock and blocks its own thread until the load returns; concurrent callers wait on
            // the lock and then reuse that user.
            synchronized (JZApp.class) {
                if (currentUser == null) {
                    currentUser = SyncService.loadCurrentUser(getAppContext()).blockingGet();
                }
                // Read inside the lock, so a user stored by another thread while this one waited
                // is returned.
                user = currentUser;
            }
        }
        return user;
    }

    /** The user in memory, or null while none has been loaded. */
    public static User getCurrentUserNoGenerate() {
        return currentUser;
    }

    public static void setCurrentUser(User user) {
        // Storing null makes the next getCurrentUser load the user again.
        currentUser = user;
    }

    public static String getCurrentUserId() {
        // Goes through getCurrentUser, so the first call may block on the user load.
        return getCurrentUser().getUserId();
    }

    public static void setPendingUri(Uri uri) {
        pendingUri = uri;
    }

    public static Uri getPendingUri() {
        return pendingUri;
    }

    /**
     * Starts a sync of the current user a little after local changes, so a series of writes makes
     * one sync.
     */
    public static void doDelaySync() {
        // Removing the pending run first restarts the wait, so writes at 0s, 4s and 7s lead to a
        // single sync at 17s; uiHandler is null before onCreate.
        uiHandler.removeCallbacks(delaySync);
        uiHandler.postDelayed(delaySync, DELAY_SYNC_MILLIS);
    }

    // ---------------------------------------------------------------- event bus

    public static EBus getEBus() {
        return eBus;
    }

    /**
     * In-app event bus: post an event, subscribers read the stream of all events or of one type.
     */
    public static final class EBus {
        /**
         * Serialized, so onNext calls from several threads are delivered one at a time; a
         * PublishProcessor gives each subscriber only the events posted after it subscribed.
         */
        private final FlowableProcessor<Object> bus = PublishProcessor.create().toSerialized();

        public void post(final Object event) {
            // subscribers update views: an event posted off the main thread is delivered on it
            if (Looper.myLooper() == Looper.getMainLooper() || uiHandler == null) {
                bus.onNext(event);
            } else {
                uiHandler.post(() -> bus.onNext(event));
            }
        }

        public Flowable<Object> toObservable() {
            // Buffers events for slow subscribers instead of failing with a missing-backpressure
            // error.
            return bus.onBackpressureBuffer();
        }

        public <T> Flowable<T> toObservable(Class<T> eventType) {
            // ofType filters and casts, so a subscriber for one class also gets events of its
            // subclasses.
            return bus.ofType(eventType).onBackpressureBuffer();
        }
    }

    // ---------------------------------------------------------------- network

    public static Config getJsoniterConfig() {
        return jsoniterConfig;
    }

    public static synchronized OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            // Built once under the class lock; Retrofit and every other caller share this one
            // client.
            okHttpClient = new OkHttpClient.Builder()
                    .addInterceptor(new HeaderInterceptor())
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return okHttpClient;
    }

    public static OkHttpClient getHttpClient() {
        return getOkHttpClient();
    }

    public static synchronized ApiService getJzNetApi() {
        if (jzNetApi == null) {
            // Built only on first use; a later domain change takes effect only after an explicit
            // initRetrofit call.
            initRetrofit();
        }
        return jzNetApi;
    }

    /** (Re)builds the API against the current server domain. */
    public static synchronized void initRetrofit() {
        String domain = AppConstants.getDomain();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(domain.endsWith("/") ? domain : domain + "/")
                .client(getOkHttpClient())
                .addConverterFactory(JsoniterConverterFactory.create(jsoniterConfig))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        // Replaces the shared API object; callers that kept the previous one keep using the old
        // domain.
        jzNetApi = retrofit.create(ApiService.class);
    }

    // ---------------------------------------------------------------- schedulers

    public static Scheduler workerScheduler() {
        return workerScheduler;
    }

    /** Local work: runs on the worker thread, results on the main thread. */
    public static <T> ThreadChange<T> workerSThreadChange() {
        // All three worker variants build the same transformer on the single worker thread, so
        // their work runs one task at a time in submission order.
        return new ThreadChange<>(workerScheduler, rx1WorkerScheduler);
    }

    public static <T> ThreadChange<T> workerThreadChange() {
        return new ThreadChange<>(workerScheduler, rx1WorkerScheduler);
    }

    public static <T> ThreadChange<T> workerFThreadChange() {
        return new ThreadChange<>(workerScheduler, rx1WorkerScheduler);
    }

    /** Network and file work: runs on the io threads, results on the main thread. */
    public static <T> ThreadChange<T> workerSIOThreadChange() {
        // The io variants use the io thread pools, so unlike the worker ones their tasks can run
        // in parallel with no set order.
        return new ThreadChange<>(Schedulers.io(), rx.schedulers.Schedulers.io());
    }

    public static <T> ThreadChange<T> workerIOThreadChange() {
        return new ThreadChange<>(Schedulers.io(), rx.schedulers.Schedulers.io());
    }

    public static <T> ThreadChange<T> workerFIOThreadChange() {
        return new ThreadChange<>(Schedulers.io(), rx.schedulers.Schedulers.io());
    }

    /**
     * Subscribes upstream on the given scheduler and delivers on the main thread; usable with
     * compose on every Rx type.
     */
    public static final class ThreadChange<T> implements SingleTransformer<T, T>, ObservableTransformer<T, T>,
            FlowableTransformer<T, T>, MaybeTransformer<T, T>, CompletableTransformer, rx.Observable.Transformer<T, T> {
        /**
         * One scheduler for RxJava 2 streams and one for RxJava 1 streams; each factory above
         * passes a matching pair.
         */
        private final Scheduler subscribeOn;
        private final rx.Scheduler rx1SubscribeOn;

        ThreadChange(Scheduler subscribeOn, rx.Scheduler rx1SubscribeOn) {
            this.subscribeOn = subscribeOn;
            this.rx1SubscribeOn = rx1SubscribeOn;
        }

        @Override
        public SingleSource<T> apply(Single<T> upstream) {
            // subscribeOn moves the upstream work to the chosen scheduler, and observeOn hands
            // values, errors and completion to the main thread, so subscribers can touch views.
            return upstream.subscribeOn(subscribeOn).observeOn(AndroidSchedulers.mainThread());
        }

        @Override
        public ObservableSource<T> apply(Observable<T> upstream) {
            return upstream.subscribeOn(subscribeOn).observeOn(AndroidSchedulers.mainThread());
        }

        @Override
        public Publisher<T> apply(Flowable<T> upstream) {
            return upstream.subscribeOn(subscribeOn).observeOn(AndroidSchedulers.mainThread());
        }

        @Override
        public MaybeSource<T> apply(Maybe<T> upstream) {
            return upstream.subscribeOn(subscribeOn).observeOn(AndroidSchedulers.mainThread());
        }

        @Override
        public CompletableSource apply(Completable upstream) {
            return upstream.subscribeOn(subscribeOn).observeOn(AndroidSchedulers.mainThread());
        }

        @Override
        public rx.Observable<T> call(rx.Observable<T> upstream) {
            // The RxJava 1 path uses its own scheduler and the RxJava 1 Android main-thread
            // scheduler, because RxJava 2 schedulers cannot drive RxJava 1 streams.
            return upstream.subscribeOn(rx1SubscribeOn).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
        }
    }
}
