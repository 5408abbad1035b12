/*
 * List ad that adds an image and a remark string, bound from "listing_img" and "listing_remark",
 * to AdBase.
 */
package com.lormevio.accounting.ad.model;

import com.jsoniter.annotation.JsonProperty;

public final class ListAd extends AdBase {

    @JsonProperty("listing_img")
    private String image;
    @JsonProperty("listing_remark")
    private String remark;

    public String getImage() {
        return image;
    }

    public String getRemark() {
        return remark;
    }

}
