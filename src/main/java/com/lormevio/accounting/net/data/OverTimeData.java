/*
 * Wraps one overTime string and keeps readers from ever getting an empty value.
 */
package com.lormevio.accounting.net.data;

import android.text.TextUtils;

import com.lormevio.accounting.data.JsonObject;

@JsonObject
public class OverTimeData {

    private String overTime;

    /**
     * Null or "" comes back as a single space.
     */
    public String getOverTime() {
        return TextUtils.isEmpty(overTime) ? " " : overTime;
    }

    public void setOverTime(String overTime) {
        this.overTime = overTime;
    }
}
