/*
 * Ad item that adds an item id, a type string, a background image, a title and a subheading to
 * AdBase, each bound from a key of the same spelling.
 */
package com.lormevio.accounting.ad.model;

import com.jsoniter.annotation.JsonProperty;

public class ItemAd extends AdBase {
    @JsonProperty("itemId")
    private String itemId;
    /**
     * Kept as the raw string; nothing here parses it into a number or enum.
     */
    @JsonProperty("itype")
    private String itype;
    @JsonProperty("bgImage")
    private String bgImage;
    @JsonProperty("title")
    private String title;
    @JsonProperty("subHead")
    private String subHead;

    public String getItemId() {
        return itemId;
    }

    public String getBgImage() {
        return bgImage;
    }

    public String getTitle() {
        return title;
    }

    public String getSubHead() {
        return subHead;
    }

    public String getItype() {
        return itype;
    }
}
