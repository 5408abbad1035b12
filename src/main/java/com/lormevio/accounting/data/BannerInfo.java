/*
 * Holds a banner's title, subtitle and icon URL as mutable strings. The constructor sets all three
 * together, and each can be replaced later through its setter; no value is checked, so any of them
 * may be null.
 */
package com.lormevio.accounting.data;

public class BannerInfo{
    public BannerInfo(String title, String subtitle, String iconUrl) {
        this.title = title;
        this.subtitle = subtitle;
        this.iconUrl = iconUrl;
    }

    private String title;
    private String subtitle;
    private String iconUrl;
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }


}
