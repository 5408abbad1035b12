// Stand-in for the Youdao ad SDK (com.youdao.sdk.other.HttpDownloadTask). The ad network's files
// can't be had, so nothing is fetched: the listener hears that no response came.
package com.youdao.sdk.other;

import android.os.AsyncTask;

import java.net.URL;

public class HttpDownloadTask extends AsyncTask<URL, Void, DownloadResponse> {
    public interface DownloadListener {
        void onComplete(String url, DownloadResponse response);
    }

    private final DownloadListener listener;
    private String url;

    public HttpDownloadTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResponse doInBackground(URL... urls) {
        url = urls.length > 0 ? String.valueOf(urls[0]) : null;
        return null;
    }

    @Override
    protected void onPostExecute(DownloadResponse response) {
        if (listener != null) {
            listener.onComplete(url, response);
        }
    }
}
