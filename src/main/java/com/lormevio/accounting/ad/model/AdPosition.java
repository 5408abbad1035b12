package com.lormevio.accounting.ad.model;

import com.jsoniter.annotation.JsonProperty;

import java.util.List;

/**
 * An ad position of the service tab: type 1 shows its templates in the page's list, type 2 as a
 * page of the ad pager, in the order given.
 */
public class AdPosition {
    @JsonProperty("name")
    private String name;
    /**
     * 1 or 2, as the class comment describes; this class gives no meaning to other values.
     */
    @JsonProperty("type")
    private int type;
    @JsonProperty("order")
    private int order;
    /**
     * Stays null when the response has no ads key.
     */
    @JsonProperty("ads")
    private List<AdTemplate> ads;

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public int getOrder() {
        return order;
    }

    public List<AdTemplate> getAds() {
        return ads;
    }
}
