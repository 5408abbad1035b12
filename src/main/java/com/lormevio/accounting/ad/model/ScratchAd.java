/*
 * Scratch-card ad that adds content, image, title, description and button label strings, each
 * bound from a "scratch_"-prefixed key, to AdBase. The getters return the raw values, or null when
 * a key was absent.
 */
package com.lormevio.accounting.ad.model;

import com.jsoniter.annotation.JsonProperty;

public final class ScratchAd extends AdBase {

    @JsonProperty("scratch_content")
    private String content;
    @JsonProperty("scratch_img")
    private String image;
    @JsonProperty("scratch_title")
    private String title;
    @JsonProperty("scratch_describe")
    private String describe;
    @JsonProperty("scratch_button")
    private String  button;

    public String getContent() {
        return content;
    }

    public String getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public String getDescribe() {
        return describe;
    }

    public String getButton() {
        return button;
    }

}
