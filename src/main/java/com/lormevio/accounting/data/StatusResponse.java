/*
 * jsoniter-bound reply carrying one boolean status, which is false until set.
 */
package com.lormevio.accounting.data;

import com.jsoniter.annotation.JsonObject;

@JsonObject
public class StatusResponse {
    private boolean status;

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
