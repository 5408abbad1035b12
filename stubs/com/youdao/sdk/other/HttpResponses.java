// Stand-in for the Youdao ad SDK (com.youdao.sdk.other.HttpResponses).
package com.youdao.sdk.other;

import java.nio.charset.Charset;

public class HttpResponses {
    public static String asString(DownloadResponse response) {
        return response.getBody() == null ? null : new String(response.getBody(), Charset.forName("UTF-8"));
    }
}
