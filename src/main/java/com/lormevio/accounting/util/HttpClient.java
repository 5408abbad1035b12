package com.lormevio.accounting.util;

import android.content.Context;

import com.lormevio.accounting.jz.JZApp;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;

/**
 * Form posts of the older account screens, sent with the app's http client; the answer goes to
 * the callback.
 */
public class HttpClient {

    /**
     * Sent asynchronously through the shared client. The callback runs on the client's thread, not
     * the main thread.
     */
    public static void post(Context context, String url, FormBody.Builder params, Callback callback) {
        Request request = new Request.Builder().url(url).post(params.build()).build();
        JZApp.getHttpClient().newCall(request).enqueue(callback);
    }

    /**
     * Same as post.
     */
    public static void request(Context context, String url, FormBody.Builder params, Callback callback) {
        post(context, url, params, callback);
    }
}
