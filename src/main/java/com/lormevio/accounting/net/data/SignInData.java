/*
 * Holds one int, the marked-days count, which stays 0 when never set.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

@JsonObject
public class SignInData {

    private int markedDays;//已经签到的天数

    public int getMarkedDays() {
        return markedDays;
    }

    public void setMarkedDays(int markedDays) {
        this.markedDays = markedDays;
    }
}
