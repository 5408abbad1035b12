/*
 * Text ad that adds one string, bound from the "text" key, to AdBase.
 */
package com.lormevio.accounting.ad.model;

import com.jsoniter.annotation.JsonProperty;

public final class TextAd extends AdBase {

    @JsonProperty("text")
    private String text;

    public String getText() {
        return text;
    }

}
