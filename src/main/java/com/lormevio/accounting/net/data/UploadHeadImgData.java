/*
 * Holds the single icon string of a head-image upload result, read through getIcon and printed by
 * toString.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

@JsonObject
public class UploadHeadImgData {
    public String getIcon() {
        return icon;
    }

    @Override
    public String toString() {
        return "UploadHeadImgRes{" +
                "icon='" + icon + '\'' +
                '}';
    }

    /**
     * Declared after the methods that use it; there is no setter.
     */
    private String icon;
}
