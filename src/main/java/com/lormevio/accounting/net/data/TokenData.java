/*
 * Holds an appId and an accessToken with getters only; nothing here sets them, so they are filled
 * directly.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

@JsonObject
public class TokenData {

    private String appId;
    private String accessToken;

    public String getAppId() {
        return appId;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
