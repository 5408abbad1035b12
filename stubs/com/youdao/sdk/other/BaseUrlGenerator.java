// Stand-in for the Youdao ad SDK (com.youdao.sdk.other.BaseUrlGenerator): builds a report url,
// host, path and query.
package com.youdao.sdk.other;

import android.net.Uri;

public abstract class BaseUrlGenerator {
    private StringBuilder url;
    private boolean firstParam;

    public abstract String generateUrlString(String serverHostname);

    protected void initUrlString(String serverHostname, String path) {
        url = new StringBuilder("http://").append(serverHostname).append(path);
        firstParam = true;
    }

    protected void addParam(String key, String value) {
        if (value == null || value.length() == 0) {
            return;
        }
        url.append(firstParam ? "?" : "&").append(key).append("=").append(Uri.encode(value));
        firstParam = false;
    }

    protected String getFinalUrlString() {
        return url.toString();
    }

    protected void setUdid(String udid) {
        addParam("udid", udid);
    }

    protected void setApiVersion(String apiVersion) {
        addParam("v", apiVersion);
    }
}
