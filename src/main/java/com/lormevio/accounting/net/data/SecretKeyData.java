/*
 * Pairs a secretKey string with an overTime string, both kept as received. Unlike OverTimeData,
 * getOverTime here can return null or an empty string.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

@JsonObject
public class SecretKeyData {

    private String overTime;
    private String secretKey;

    public String getOverTime() {
        return overTime;
    }

    public void setOverTime(String overTime) {
        this.overTime = overTime;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }
}
