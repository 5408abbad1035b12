/*
 * Banner-style ad that adds image, title, content text and label image strings, bound from
 * "banner_"-prefixed keys, on top of the shared AdBase fields. It only exposes them through
 * getters.
 */
package com.lormevio.accounting.ad.model;

import com.jsoniter.annotation.JsonProperty;

public final class BannerAd extends AdBase {

    @JsonProperty("banner_img")
    private String image;
    @JsonProperty("banner_title")
    private String title;
    @JsonProperty("banner_content_img")
    private String contentImage;
    @JsonProperty("banner_describe")
    private String describe;
    @JsonProperty("banner_remarks")
    private String remarks;
    /**
     * The three content text fields are raw strings with no formatting or defaults, so an absent
     * key reads as null.
     */
    @JsonProperty("banner_content_top")
    private String contentTop;
    @JsonProperty("banner_content_company")
    private String contentCompany;
    @JsonProperty("banner_content_down")
    private String contentDown;
    @JsonProperty("banner_label_img")
    private String labelImage;

    public String getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public String getContentImage() {
        return contentImage;
    }

    public String getDescribe() {
        return describe;
    }

    public String getRemarks() {
        return remarks;
    }

    public String getContentTop() {
        return contentTop;
    }

    public String getContentDown() {
        return contentDown;
    }

    public String getLabelImage() {
        return labelImage;
    }

    public String getContentCompany() {
        return contentCompany;
    }
}
