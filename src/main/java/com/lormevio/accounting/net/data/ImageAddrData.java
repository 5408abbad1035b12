package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

/** The real address of a synced image. */
@JsonObject
public class ImageAddrData {
    /**
     * The address to load the synced image from, as returned; nothing here checks it.
     */
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
