/*
 * Holds two strings for a payment order, payUrl and tradeNo, stored and returned unchanged;
 * nothing here checks or formats them.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

@JsonObject
public class PayOrderData {

    private String payUrl;
    private String tradeNo;

    public String getPayUrl() {
        return payUrl;
    }

    public void setPayUrl(String payUrl) {
        this.payUrl = payUrl;
    }

    public String getTradeNo() {
        return tradeNo;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }
}
