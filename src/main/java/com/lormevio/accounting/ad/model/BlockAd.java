/*
 * Block ad that adds a single image string from "block_img" to AdBase.
 */
package com.lormevio.accounting.ad.model;

import com.jsoniter.annotation.JsonProperty;

public final class BlockAd extends AdBase {

    @JsonProperty("block_img")
    private String image;

    public String getImage() {
        return image;
    }

}
