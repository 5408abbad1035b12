/*
 * Ad entry bound from "xzb_"-prefixed keys, holding title, image, info, remark, icon, value,
 * company, description and button strings on top of AdBase. The getters hand back the raw strings
 * unchanged.
 */
package com.lormevio.accounting.ad.model;

import com.jsoniter.annotation.JsonProperty;

public class XzbAd extends AdBase {

    @JsonProperty("xzb_title")
    private String title;
    @JsonProperty("xzb_image")
    private String image;
    @JsonProperty("xzb_info")
    private String info;
    @JsonProperty("xzb_remark")
    private String remark;
    @JsonProperty("xzb_icon")
    private String icon;
    /**
     * Stays a string as sent; nothing here converts it to a number, so a caller that needs
     * arithmetic must parse it.
     */
    @JsonProperty("xzb_shuzhi")
    private String value;
    @JsonProperty("xzb_company")
    private String company;
    @JsonProperty("xzb_describe")
    private String describe;
    @JsonProperty("xzb_button")
    private String button;

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getInfo() {
        return info;
    }

    public String getRemark() {
        return remark;
    }

    public String getIcon() {
        return icon;
    }

    public String getValue() {
        return value;
    }

    public String getCompany() {
        return company;
    }

    public String getDescribe() {
        return describe;
    }

    public String getButton() {
        return button;
    }

}
