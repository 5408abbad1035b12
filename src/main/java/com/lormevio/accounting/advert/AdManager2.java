/*
 * Loads the raw JSON payload for the "service" ad key and keeps its bytes in one shared instance.
 * loadAdData runs resolveServiceData, which fetches from the network when one is available and
 * otherwise reads a saved copy under the app's files directory. It then stores the result in
 * cachedBytes and posts a ModeParam event: 0 when bytes were obtained, 1 when none were or the
 * load failed. parseAdData turns such bytes into a jsoniter Any.
 */
package com.lormevio.accounting.advert;

import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;

import okhttp3.ResponseBody;

import com.lormevio.accounting.AppConfig2;
import com.lormevio.accounting.event.ModeParam;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.Optional;
import com.jsoniter.JsonIterator;
import com.jsoniter.any.Any;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AdManager2 {

    /**
     * Used both as the query argument for the server request and as the cache file name under
     * "ads/".
     */
    public static final String SERVICE_KEY = "service";

    public static final String CODE_KEY = "code";
    public static final String RESULTS_KEY = "results";
    public static final String DESC_KEY = "desc";
    public static final String PNAME_KEY = "pname";
    public static final String POSITIONS_KEY = "positions";
    public static final String SERVICE_TAGGED_KEY = "serviceTagged";
    public static final String OPEN_KEY = "open";
    public static final String SDATE_KEY="sdate";
    public static final String EDATE_KEY="edate";

    private static AdManager2 instance;
    /**
     * Volatile, so bytes stored by the subscriber are seen by readers on other threads. It is null
     * until a load succeeds, and again after a load finds nothing.
     */
    private volatile byte[] cachedBytes;

    private AdManager2() {
    }

    /**
     * Double-checked lock: the outer check skips locking once the instance exists, and the inner
     * one stops two threads that both saw null from creating two instances.
     */
    public static AdManager2 getInstance() {
        if (instance == null) {
            synchronized (AdManager2.class) {
                if (instance == null) {
                    instance = new AdManager2();
                }
            }
        }
        return instance;
    }

    public byte[] getCachedBytes() {
        return cachedBytes;
    }

    public void setCachedBytes(byte[] cachedBytes) {
        this.cachedBytes = cachedBytes;
    }

    /**
     * cachedBytes is assigned before the event is posted, so a handler can read it right away.
     */
    public void loadAdData() {
        Observable.create(new ObservableOnSubscribe<Optional<byte[]>>() {
            @Override
            public void subscribe(ObservableEmitter<Optional<byte[]>> emitter) throws Exception {
                byte[] bytes = resolveServiceData();
                emitter.onNext(Optional.ofNullable(bytes));
                emitter.onComplete();
            }
        }).compose(JZApp.<Optional<byte[]>>workerIOThreadChange()).subscribe(new Consumer<Optional<byte[]>>() {
            @Override
            public void accept(Optional<byte[]> opt) throws Exception {
                cachedBytes = opt.orNull();
                JZApp.getEBus().post(new ModeParam(cachedBytes == null ? 1 : 0));
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                new Logger2().d("loadServiceAdData failed->", throwable);
                // Any exception thrown inside resolveServiceData, such as a failed blocking
                // request, ends here, so that kind of network error does not fall back to the
                // cache file.
                JZApp.getEBus().post(new ModeParam(1));
            }
        });
    }

    /**
     * Fresh data overwrites the cache. The cache is read only when offline, when the response is
     * null, or when reading the body fails.
     */
    private byte[] resolveServiceData() {
        //有网络时请求并缓存，否则读取缓存
        byte[] serviceDataBytes;
        String key = AdManager.buildCacheKey(SERVICE_KEY);
        if (AppUtils.isNetworkAvailable(JZApp.getAppContext())) {
            ResponseBody adResponse = JZApp.getJzNetApi().queryAdvertsRaw(SERVICE_KEY, key).blockingGet();
            if (adResponse != null) {
                InputStream ins = adResponse.byteStream();
                serviceDataBytes = readStream(ins);
                if (serviceDataBytes != null) {
                    writeCache(serviceDataBytes);
                } else {
                    serviceDataBytes = readCache();
                }
            } else {
                serviceDataBytes = readCache();
            }
        } else {
            serviceDataBytes = readCache();
        }
        return serviceDataBytes;
    }

    /**
     * Deferred: nothing is parsed until something subscribes, and each subscription parses the
     * bytes again.
     */
    public Observable<Any> parseAdData(final byte[] data) {
        return Observable.create(new ObservableOnSubscribe<Any>() {
            @Override
            public void subscribe(ObservableEmitter<Any> emitter) throws Exception {
                emitter.onNext(JsonIterator.deserialize(data));
                emitter.onComplete();
            }
        });
    }

    /**
     * Overwrites rather than appends, and creates the "ads" directory first so the stream can
     * open. Failures are logged only in debug builds and are otherwise dropped.
     */
    private void writeCache(byte[] bytes) {
        File cacheFile = new File(JZApp.getAppContext().getFilesDir(), "ads/" + SERVICE_KEY);
        cacheFile.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(cacheFile, false);
            InputStream in = new ByteArrayInputStream(bytes);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
            AppUtils.closeQuietly(in);
            AppUtils.closeQuietly(out);

        } catch (Throwable e) {
            if (AppConfig2.DEBUG) {
                Log.e("---", "cacheServiceAdData failed!", e);
            }
        }
    }

    /**
     * Returns null when the file is absent, is not a regular file, or cannot be read, and
     * loadAdData then reports mode 1.
     */
    private byte[] readCache() {
        File cacheFile = new File(JZApp.getAppContext().getFilesDir(), "ads/" + SERVICE_KEY);
        if (cacheFile.exists() && cacheFile.isFile()) {
            try {
                FileInputStream in = new FileInputStream(cacheFile);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte buffer[] = new byte[8192];
                int len;
                while ((len = in.read(buffer, 0, buffer.length)) != -1) {
                    out.write(buffer, 0, len);
                }
                out.flush();
                AppUtils.closeQuietly(in);
                AppUtils.closeQuietly(out);
                return out.toByteArray();
            } catch (Throwable e) {
                if (AppConfig2.DEBUG) {
                    Log.e("---", "readCachedServiceAdData failed!", e);
                }
            }
        }
        return null;
    }

    /**
     * Returns null on IO failure; the caller then falls back to the cache.
     */
    private byte[] readStream(InputStream ins) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte buffer[] = new byte[8192];
            int len;
            // Reads in 8192-byte chunks until the stream returns -1, so the output grows to the
            // full body size.
            while ((len = ins.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }



}
