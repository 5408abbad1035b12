package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;
import com.lormevio.accounting.data.SkinDetailData;
import com.jsoniter.annotation.JsonProperty;

import java.util.List;

@JsonObject
public class SkinConfig {

    /**
     * The JSON key is "themeconfig", not "skins"; renaming the field alone keeps the mapping, but
     * changing this annotation breaks parsing.
     */
    @JsonProperty("themeconfig")
    private List<SkinDetailData> skins;

    private String version;

    /**
     * Returns null, not an empty list, when the response has no "themeconfig" key. Written under
     * that key too, so that the skin list cache reads back.
     */
    @JsonProperty("themeconfig")
    public List<SkinDetailData> getSkins() {
        return skins;
    }

    public String getVersion() {
        return version;
    }
}
