/*
 * Check-style ad that adds content, remarks, description and button label strings, each bound from
 * a "check_"-prefixed key, to the shared AdBase fields. Nothing is derived from them.
 */
package com.lormevio.accounting.ad.model;

import com.jsoniter.annotation.JsonProperty;

public final class CheckAd extends AdBase {

    @JsonProperty("check_content")
    private String content;
    @JsonProperty("check_remarks")
    private String remarks;
    @JsonProperty("check_describe")
    private String describe;
    @JsonProperty("check_button")
    private String button;

    public String getContent() {
        return content;
    }

    public String getRemarks() {
        return remarks;
    }

    public String getDescribe() {
        return describe;
    }

    public String getButton() {
        return button;
    }

}
