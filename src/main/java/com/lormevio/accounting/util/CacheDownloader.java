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
    private static final int MIN_CACHE_SIZE = 5 * 1024 * 1024; // 5M
    private static final int MAX_CACHE_SIZE = 50 * 1024 * 1024; // 50M

    private final c.e_2.a_2 client;
    private final c.c_2 cache;

    private static File getCacheDir2(Context context){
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
            long available = (long) statFs.getBlockCount() * statFs.getBlockSize();
            size = available / 50;
        } catch (IllegalArgumentException ignored) {
        }
        // Bound inside min/max size for disk cache.
        size = Math.max(Math.min(size, MAX_CACHE_SIZE), MIN_CACHE_SIZE);
        return size;
    }

    public static c.c_2 createCache(Context context){
        File dir = getCacheDir2(context);
        return new c.c_2(dir, calculateCacheSize(dir));
    }

    private static c.z createCacheClient(File dir, long maxSize){
        return new c.z.a_2()
                .a(new c.c_2(dir, maxSize))
                .c();
    }

    public CacheDownloader(Context context) {
        this(getCacheDir2(context));
    }

    public CacheDownloader(File cacheDir) {
        this(cacheDir, calculateCacheSize(cacheDir));
    }

    public CacheDownloader(Context context, long maxSize){
        this(getCacheDir2(context), maxSize);
    }

    public CacheDownloader(final File cacheDir, final long maxSize) {
        this(createCacheClient(cacheDir, maxSize));
    }

    public CacheDownloader(c.z client) {
        this.client = client;
        this.cache = client.h();
    }

    public CacheDownloader(c.e_2.a_2 client) {
        this.client = client;
        this.cache = null;
    }

    @Override public Downloader.Response load(Uri uri, int networkPolicy) throws IOException {
        c.d_2 cacheControl = null;
        if (networkPolicy != 0) {
            if (NetworkPolicy.c(networkPolicy)) {
                cacheControl = c.d_2.b;
            } else {
                c.d_2.a_2 builder = new c.d_2.a_2();

                if (!NetworkPolicy.a(networkPolicy)) {
                    builder.a();
                }
                if (!NetworkPolicy.b(networkPolicy)) {
                    builder.b();
                }

                cacheControl = builder.f();
            }
        }

        String urlStr = uri.toString();
        String prefix = AppConstants.getHttpDomain() + "/image/sync/";
        if (!urlStr.startsWith(prefix)){
            return fetchResponse(cacheControl, urlStr, networkPolicy);
        }

        // synced images are served from a real address that has to be looked up first
        String imageId = urlStr.substring(prefix.length());

        String userId = JZApp.getCurrentUserId();
        ApiResponse<ImageAddrData> apiResponse =
                JZApp.getJzNetApi()
                .getImageAddr(userId, imageId, cacheControl != null ? cacheControl.toString() : null)
                .d();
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

    private Downloader.Response fetchResponse(c.d_2 cacheControl, String url, int networkPolicy) throws IOException {
        c.ac.a_2 builder = new c.ac.a_2()
                .a(url);
        if (cacheControl != null) {
            builder.a(cacheControl);
        }
        c.ac request = builder.d();
        c.ae response = client.a(request).b();
        int responseCode = response.c();
        if (responseCode >= 300) {
            response.h().close();
            throw new Downloader.ResponseException(responseCode + " " + response.e() + "; url=" + url, networkPolicy, responseCode);
        }

        boolean fromCache = response.l() != null;

        c.af responseBody = response.h();
        return new Downloader.Response(responseBody.d(), fromCache, responseBody.b());
    }

    @Override
    public void shutdown() {
        if (cache != null){
            try {
                cache.close();
            } catch (IOException ignored) {
            }
        }
    }
}
