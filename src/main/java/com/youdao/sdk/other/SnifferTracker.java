/*
 * Prepares tracking of the landing page that an ad click opens. startSniffer fetches a tracking
 * script asynchronously and stores it in shared preferences, then creates a browser sniffer for
 * the click and records when the page was opened. submitHoverTime later forwards to that sniffer.
 * The script URL carries the creative, landing page, bid, slot and device identifiers.
 */
package com.youdao.sdk.other;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.youdao.sdk.common.YouDaoBrowserSniffer;
import com.youdao.sdk.nativeads.NativeResponse;

import java.net.HttpURLConnection;
import java.net.URL;

public class SnifferTracker {

    YouDaoBrowserSniffer browserSniffer;

    public void startSniffer(NativeResponse response, Context context) {

        // The fetch is asynchronous, so the sniffer may be created before the new script is
        // stored; readers then get whatever was saved last.
        SnifferTracker.downloadSnifferScript(context, response);
        String clickUrl = response.getClickDestinationUrl();
        String productName = response.getTitle();
        String creativeId = response.getCreativeId();
        String slotId = response.getAdUnitId();
        String bid = response.getYouDaoBid();
        browserSniffer = new YouDaoBrowserSniffer(clickUrl, productName, creativeId,
                slotId, bid, context);
        browserSniffer.setStartOpenTime(System.currentTimeMillis());
    }

    public YouDaoBrowserSniffer getSniffer() {
        return browserSniffer;
    }

    public void submitHoverTime() {
        // Does nothing until startSniffer has run.
        if (browserSniffer != null) {
            browserSniffer.submitHoverTime();
        }
    }

    public static void downloadSnifferScript(final Context context, NativeResponse response) {
        HttpDownloadTask.DownloadListener listener = new HttpDownloadTask.DownloadListener() {
            @Override
            public void onComplete(String url, DownloadResponse response) {
                // Only a 200 response with a readable body replaces the stored script; any failure
                // keeps the previous one.
                if (response == null || response.getStatusCode() != HttpURLConnection.HTTP_OK) {
                    return;
                }
                String js = HttpResponses.asString(response);
                if (js == null) {
                    return;
                }
                saveSnifferScript(context, js);
            }
        };

        HttpDownloadTask task = new HttpDownloadTask(listener);
        try {

            String url = buildTrackUrl(response, context);
            // Errors building the URL or starting the task are only logged; startSniffer still
            // creates the sniffer afterwards.
            AsyncTasks.execute(task, new URL(url));
        } catch (Exception e) {
            SdkLog.logDebug("Failed to download json", e);
        }
    }

    static void saveSnifferScript(Context context, String js) {
        SharedPreferences prefs = SharedPreferencesHelper.getSharedPreferences(context);
        // Each successful fetch overwrites the single "sniffer_js" entry.
        prefs.edit().putString("sniffer_js", js).commit();
    }

    public static String getSavedSnifferScript(Context context) {
        SharedPreferences prefs = SharedPreferencesHelper.getSharedPreferences(context);
        // Returns an empty default when no script has been stored yet.
        return prefs.getString("sniffer_js", "");
    }

    public static String buildTrackUrl(NativeResponse response, Context context) {
        // Every value is percent-encoded with Uri.encode, so characters such as & or = in the
        // landing page can't split the query; the string ends with a trailing & after auid.
        String adId = Uri.encode(response.getCreativeId());
        String landingPage = Uri.encode(response.getClickDestinationUrl());
        String bidId = Uri.encode(response.getYouDaoBid());
        String slotId = Uri.encode(response.getAdUnitId());
        DeviceInfo deviceInfo = DeviceInfo.getInstance(context);
        String imei = Uri.encode(deviceInfo.getImei());
        String udid = Uri.encode(deviceInfo.getUdid());
        String auid = Uri.encode(deviceInfo.getAuid());

        StringBuilder sb = new StringBuilder("http://conv.example/js/sdk/track.js?");
        sb.append("adId=").append(adId);
        sb.append("&landpage=").append(landingPage);
        sb.append("&bidId=").append(bidId);
        sb.append("&slotId=").append(slotId);
        sb.append("&imei=").append(imei);
        sb.append("&udid=").append(udid);
        sb.append("&auid=").append(auid).append("&");
        return sb.toString();
    }
}
