/*
 * A Picasso Downloader backed by OkHttp that turns Picasso network-policy flags into HTTP cache
 * headers and fetches image bytes. The constructors turn a Context or a directory into an
 * OkHttpClient whose disk cache is sized from the filesystem, and they keep that cache so shutdown
 * can close it. load builds a CacheControl from the policy. For URLs under the app's /image/sync/
 * path, load first asks the API for the real image address and fetches that, falling back to the
 * original URL. Every fetch goes through fetchResponse, which rejects status codes of 300 and
 * above.
 */
package com.lormevio.accounting.util;

import android.content.Context;
import android.net.Uri;
import android.os.StatFs;
import android.util.Log;

import com.lormevio.accounting.AppConfig;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.ImageAddrData;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.NetworkPolicy;

import java.io.File;
import java.io.IOException;

public class CacheDownloader implements Downloader {
    private static final String CACHE_DIR_NAME = "picasso-cache";
    /**
     * These bounds are applied by calculateCacheSize, and the 5 MB floor also holds when StatFs
     * rejects the path.
     */
    private static final int MIN_CACHE_SIZE = 5 * 1024 * 1024; // 5M
    private static final int MAX_CACHE_SIZE = 50 * 1024 * 1024; // 50M

    private final okhttp3.Call.Factory client;
    private final okhttp3.Cache cache;

    private static File getCacheDir(Context context){
        // The directory lives under the app's internal cache directory. The result of mkdirs is
        // not checked, so a failed creation only shows up later, when OkHttp uses the cache.
        File cacheDir = new File(context.getApplicationContext().getCacheDir(), CACHE_DIR_NAME);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }

    private static long calculateCacheSize(File dir){
        long size = MIN_CACHE_SIZE;
        try {
            StatFs statFs = new StatFs(dir.getAbsolutePath());
            // Block count times block size is the total capacity of the filesystem, not its free
            // space, and a fiftieth of it is 2%. For example, a 32 GB volume gives about 655 MB,
            // which is clamped to 50 MB, and a 128 MB volume gives about 2.6 MB, which is raised
            // to 5 MB.
            long available = (long) statFs.getBlockCount() * statFs.getBlockSize();
            size = available / 50;
        } catch (IllegalArgumentException ignored) {
        }
        // Bound inside min/max size for disk cache.
        size = Math.max(Math.min(size, MAX_CACHE_SIZE), MIN_CACHE_SIZE);
        return size;
    }

    /**
     * Builds a standalone Cache with the same directory and size rule as the Context constructor.
     * It is not attached to any CacheDownloader instance.
     */
    public static okhttp3.Cache createCache(Context context){
        File dir = getCacheDir(context);
        return new okhttp3.Cache(dir, calculateCacheSize(dir));
    }

    private static okhttp3.OkHttpClient createCacheClient(File dir, long maxSize){
        return new okhttp3.OkHttpClient.Builder()
                .cache(new okhttp3.Cache(dir, maxSize))
                .build();
    }

    /**
     * Every constructor but the last two funnels into the OkHttpClient constructor: Context to
     * directory, directory to computed size, then directory and size to a client with a disk
     * cache.
     */
    public CacheDownloader(Context context) {
        this(getCacheDir(context));
    }

    public CacheDownloader(File cacheDir) {
        this(cacheDir, calculateCacheSize(cacheDir));
    }

    public CacheDownloader(Context context, long maxSize){
        this(getCacheDir(context), maxSize);
    }

    public CacheDownloader(final File cacheDir, final long maxSize) {
        this(createCacheClient(cacheDir, maxSize));
    }

    public CacheDownloader(okhttp3.OkHttpClient client) {
        this.client = client;
        // Keeps the client's own cache, which may be null, so shutdown can close it.
        this.cache = client.cache();
    }

    public CacheDownloader(okhttp3.Call.Factory client) {
        this.client = client;
        // A plain Call.Factory exposes no cache, so shutdown does nothing for instances built
        // here.
        this.cache = null;
    }

    @Override public Downloader.Response load(Uri uri, int networkPolicy) throws IOException {
        okhttp3.CacheControl cacheControl = null;
        // A policy of 0 leaves cacheControl null, so the request falls back to OkHttp's normal
        // HTTP caching.
        if (networkPolicy != 0) {
            if (NetworkPolicy.isOfflineOnly(networkPolicy)) {
                // Offline-only forces a cached answer. When nothing is cached, OkHttp answers with
                // a 504, which fetchResponse turns into a ResponseException.
                cacheControl = okhttp3.CacheControl.FORCE_CACHE;
            } else {
                okhttp3.CacheControl.Builder builder = new okhttp3.CacheControl.Builder();

                // noCache skips reading any cached copy and noStore stops the response from being
                // written. Each is set only when the policy forbids that direction.
                if (!NetworkPolicy.shouldReadFromDiskCache(networkPolicy)) {
                    builder.noCache();
                }
                if (!NetworkPolicy.shouldWriteToDiskCache(networkPolicy)) {
                    builder.noStore();
                }

                cacheControl = builder.build();
            }
        }

        String urlStr = uri.toString();
        String prefix = AppConstants.getHttpDomain() + "/image/sync/";
        // URLs outside the sync path are fetched as they are.
        if (!urlStr.startsWith(prefix)){
            return fetchResponse(cacheControl, urlStr, networkPolicy);
        }

        // synced images are served from a real address that has to be looked up first
        String imageId = urlStr.substring(prefix.length());

        // Blocks the current thread until the address query completes. The cache header string
        // goes along with the query, or null when the policy is 0.
        String userId = JZApp.getCurrentUserId();
        ApiResponse<ImageAddrData> apiResponse =
                JZApp.getJzNetApi()
                .queryImageAddress(userId, imageId, cacheControl != null ? cacheControl.toString() : null)
                .blockingGet();
        // Only a successful API response switches to the real URL. A null or failed response falls
        // through to fetching the original sync URL.
        if (apiResponse != null && apiResponse.isSuccess()){
            String imageUrl = apiResponse.getResult().getUrl();
            if (AppConfig.DEBUG){
                Log.i("Picasso", "get image real url->" + imageUrl + "; base url=" + urlStr);
            }
            try {
                return fetchResponse(cacheControl, imageUrl, networkPolicy);
            } catch (Downloader.ResponseException e) {
                //fallback to old url
                if (AppConfig.DEBUG){
                    Log.i("Picasso", "get image from real url failed!->" + imageUrl);
                }
                return fetchResponse(cacheControl, urlStr, networkPolicy);
            }
        }
        return fetchResponse(cacheControl, urlStr, networkPolicy);
    }

    private Downloader.Response fetchResponse(okhttp3.CacheControl cacheControl, String url, int networkPolicy) throws IOException {
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder()
                .url(url);
        if (cacheControl != null) {
            builder.cacheControl(cacheControl);
        }
        okhttp3.Request request = builder.build();
        // A synchronous call that runs on the calling thread.
        okhttp3.Response response = client.newCall(request).execute();
        int responseCode = response.code();
        if (responseCode >= 300) {
            // The body is closed before throwing, and the exception carries the policy and status
            // code back to Picasso.
            response.body().close();
            throw new Downloader.ResponseException(responseCode + " " + response.message() + "; url=" + url, networkPolicy, responseCode);
        }

        // This is true whenever a cached response took part, including a conditional revalidation
        // that also went to the network.
        boolean fromCache = response.cacheResponse() != null;

        okhttp3.ResponseBody responseBody = response.body();
        // The stream is left open for Picasso to read and close. contentLength is -1 when OkHttp
        // does not know the length.
        return new Downloader.Response(responseBody.byteStream(), fromCache, responseBody.contentLength());
    }

    @Override
    public void shutdown() {
        // Only the cache is closed and close errors are ignored. The client itself stays usable.
        if (cache != null){
            try {
                cache.close();
            } catch (IOException ignored) {
            }
        }
    }
}
