/*
 * Publicity ad carrying four text slots, top and below on the left and on the right, bound from
 * "publicity_"-prefixed keys on top of AdBase. Each getter returns its raw string, or null when
 * the key was absent.
 */
package com.lormevio.accounting.ad.model;

import com.jsoniter.annotation.JsonProperty;

public class PublicityAd extends AdBase {

    @JsonProperty("publicity_left_top")
    private String leftTop;
    @JsonProperty("publicity_left_below")
    private String leftBelow;
    @JsonProperty("publicity_right_top")
    private String rightTop;
    @JsonProperty("publicity_right_below")
    private String rightBelow;

    public String getLeftTop() {
        return leftTop;
    }

    public String getLeftBelow() {
        return leftBelow;
    }

    public String getRightTop() {
        return rightTop;
    }

    public String getRightBelow() {
        return rightBelow;
    }

}
