package com.lormevio.accounting.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * 查询最新的追踪域名
 */
public final class PixelTracker {

    private static final String TAG = "CPixelUtil";

    private static final boolean DEBUG = false;

    private static final String CONFIG_URL = "http://config.example/gjj/cpixeljz.cy";

    public interface DomainCallback {

        /**
         * 查询成功
         *
         * @param domain 域名
         */
        void onSuccess(String domain);

        /**
         * 查询失败
         *
         * @param errorMsg 错误信息
         */
        void onError(String errorMsg);

    }

    /**
     * @param urlPath  追踪链接的路径
     * @param listener 监听器
     */
    public static void fetchDomain(final String urlPath, final DomainCallback listener) {
        new Thread() {

            @Override
            public void run() {
                super.run();
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(CONFIG_URL);
                    connection = (HttpURLConnection) url.openConnection();
                    InputStreamReader inputStreamReader = new InputStreamReader(connection.getInputStream());
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    StringBuilder encodeResult = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        encodeResult.append(line);
                    }
                    String result = decodeConfig(encodeResult.toString());
                    JSONObject jsonObject = new JSONObject(result);
                    String domain = jsonObject.optString("domain");
                    checkDomain(domain, urlPath, listener);
                } catch (MalformedURLException e) {
                    Log.d(TAG, e.toString());
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                    if (listener != null) {
                        listener.onError(e.toString());
                    }
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }

        }.start();
    }

    private static String decodeConfig(String config) {
        try {
            byte[] base64Result = Base642.decode(config.getBytes());
            String base64 = new String(base64Result);
            return ConfigDecoder.decode(base64);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return null;
        }
    }

    private static void checkDomain(String domain, String path, DomainCallback listener) {
        HttpURLConnection connection = null;
        try {
            if (!TextUtils.isEmpty(domain) && (domain.startsWith("http://") || domain.startsWith("https://"))) {
                URL url = new URL(domain + path);
                if (domain.startsWith("https")) {
                    HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) url.openConnection();
                    int status = httpsUrlConnection.getResponseCode();
                    if (status == 200) {
                        notifySuccess(domain, listener);
                    } else {
                        String errorMsg = "error domain:" + domain;
                        if (listener != null) {
                            listener.onError(errorMsg);
                        }
                    }
                    httpsUrlConnection.disconnect();
                } else {
                    connection = (HttpURLConnection) url.openConnection();
                    int status = connection.getResponseCode();
                    if (status == 200) {
                        notifySuccess(domain, listener);
                    } else {
                        String errorMsg = "error domain:" + domain;
                        if (listener != null) {
                            listener.onError(errorMsg);
                        }
                    }
                }

            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            if (listener != null) {
                listener.onError(e.toString());
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void notifySuccess(String domain, DomainCallback listener) {
        if (listener != null) {
            listener.onSuccess(domain);
        }
    }

}
