package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

/** The gift link offered when a wish is fulfilled. */
@JsonObject
public class GiftData {
    /**
     * Kept as the server sent it; nothing here parses or opens it.
     */
    private String link;

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

}
