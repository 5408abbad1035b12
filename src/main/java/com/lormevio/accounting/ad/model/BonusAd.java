/*
 * Bonus ad that adds a text and an int status to AdBase.
 */
package com.lormevio.accounting.ad.model;

import com.jsoniter.annotation.JsonProperty;

public class BonusAd extends AdBase {

    @JsonProperty("totalMyBonus")
    private String totalMyBonus;  //奖励文案

    /**
     * Stays 0 when the key is absent.
     */
    @JsonProperty("status")
    private int status;

    public int getStatus() {
        return status;
    }

    public String getTotalMyBonus() {
        return totalMyBonus;
    }
}
