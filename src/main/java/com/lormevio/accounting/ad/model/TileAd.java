/*
 * Tile ad that adds a text and an icon string, bound from "tile_text" and "tile_icon", to AdBase.
 */
package com.lormevio.accounting.ad.model;

import com.jsoniter.annotation.JsonProperty;

public final class TileAd extends AdBase {

    @JsonProperty("tile_text")
    private String text;
    @JsonProperty("tile_icon")
    private String icon;

    public String getText() {
        return text;
    }

    public String getIcon() {
        return icon;
    }

}
