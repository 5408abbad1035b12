package com.lormevio.accounting.ad.nativead;

import com.lormevio.accounting.ad.model.ItemAd;
import com.jsoniter.annotation.JsonProperty;

import java.util.List;

/**
 * One page of credit card strategy articles.
 */
public class NativeAdList {
    /**
     * Stays null when the response carries no list key; callers check for that.
     */
    @JsonProperty("list")
    private List<ItemAd> list;

    public List<ItemAd> getList() {
        return list;
    }
}
