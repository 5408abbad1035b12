/*
 * Rolling ad that adds one image string from "roll_img" to AdBase.
 */
package com.lormevio.accounting.ad.model;

import com.jsoniter.annotation.JsonProperty;

public final class RollAd extends AdBase {

    @JsonProperty("roll_img")
    private String image;

    public String getImage() {
        return image;
    }

}
