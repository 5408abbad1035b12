/*
 * Ad entry bound from "bcms_"-prefixed keys, carrying an icon, texts, four option labels and a
 * button label as raw strings, plus a flag read as a boolean.
 */
package com.lormevio.accounting.ad.model;

import android.text.TextUtils;

import com.jsoniter.annotation.JsonProperty;

public class BcmsAd extends AdBase {

    @JsonProperty("bcms_icon")
    private String icon;
    /**
     * Kept apart from the inherited name field: that one binds "name", while this one binds
     * "bcms_name".
     */
    @JsonProperty("bcms_name")
    private String name2;
    /**
     * Held exactly as sent; nothing here parses it as a number.
     */
    @JsonProperty("bcms_shuzhi")
    private String value;
    @JsonProperty("bcms_explain")
    private String explain;
    @JsonProperty("bcms_opi_top")
    private String optionTop;
    @JsonProperty("bcms_opi_below")
    private String optionBelow;
    @JsonProperty("bcms_opi_left")
    private String optionLeft;
    @JsonProperty("bcms_opi_right")
    private String optionRight;
    @JsonProperty("bcms_button")
    private String button;
    @JsonProperty("bcms_bold")
    private String bold;

    public String getIcon() {
        return icon;
    }

    public String getName2() {
        return name2;
    }

    public String getValue() {
        return value;
    }

    public String getExplain() {
        return explain;
    }

    public String getOptionTop() {
        return optionTop;
    }

    public String getOptionBelow() {
        return optionBelow;
    }

    public String getOptionLeft() {
        return optionLeft;
    }

    public String getOptionRight() {
        return optionRight;
    }

    public String getButton() {
        return button;
    }

    /**
     * True only for the exact string "1"; null, "0" or "true" all give false.
     */
    public boolean isBold() {
        return TextUtils.equals(bold, "1");
    }

}
