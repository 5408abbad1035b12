/*
 * Holds a list of theme entries, each a name and a url.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;
import com.jsoniter.annotation.JsonProperty;

import java.util.List;

@JsonObject
public class ThemeConfigData {

    /**
     * Bound to the response key themeconfig rather than the field name.
     */
    @JsonProperty(value = "themeconfig")
    private List<ThemeItem> themeList;

    public List<ThemeItem> getThemeList() {
        return themeList;
    }

    public void setThemeList(List<ThemeItem> themeList) {
        this.themeList = themeList;
    }

    @JsonObject
    public static class ThemeItem {
        /**
         * url is read from the key ANDROIDHREF, while name keeps its own field name as key.
         */
        @JsonProperty(value = "ANDROIDHREF")
        private String url;
        private String name;


        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }


        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
