/*
 * Holds two status strings, integralStatus and status, whose getters and setters store and return
 * them unchanged; no value is parsed or checked here.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

@JsonObject
public class IntegralStatusData {
    private String integralStatus;
    private String status;

    public String getIntegralStatus() {
        return integralStatus;
    }

    public void setIntegralStatus(String integralStatus) {
        this.integralStatus = integralStatus;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
