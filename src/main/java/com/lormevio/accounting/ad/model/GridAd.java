/*
 * Grid ad that adds a title and an image string, bound from "gongge_title" and "gongge_img", to
 * the AdBase fields.
 */
package com.lormevio.accounting.ad.model;

import com.jsoniter.annotation.JsonProperty;

public final class GridAd extends AdBase {

    @JsonProperty("gongge_title")
    private String title;
    @JsonProperty("gongge_img")
    private String image;

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

}
