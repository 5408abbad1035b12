package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

import java.util.List;

/** Drawer banner, banner pager items and slides of the main screen. */
@JsonObject
public class BannerData {
    /**
     * Each of the three parts is optional in the answer and stays null when missing. Callers check
     * each one independently.
     */
    private BannerInfo banner;
    private List<BannerItem> items;
    private List<BannerSlide> slides;

    public BannerInfo getBanner() {
        return banner;
    }

    public void setBanner(BannerInfo banner) {
        this.banner = banner;
    }

    public List<BannerItem> getItems() {
        return items;
    }

    public void setItems(List<BannerItem> items) {
        this.items = items;
    }

    public List<BannerSlide> getSlides() {
        return slides;
    }

    public void setSlides(List<BannerSlide> slides) {
        this.slides = slides;
    }

    /**
     * The single banner shown in the drawer.
     */
    @JsonObject
    public static class BannerInfo {
        private String imageUrl;
        private String linkUrl;
        /**
         * Kept as text rather than a number, so compare it as a string.
         */
        private String state;

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public String getLinkUrl() {
            return linkUrl;
        }

        public void setLinkUrl(String linkUrl) {
            this.linkUrl = linkUrl;
        }

        public String getState() {
            return state;
        }

        public void setState(String state) {
            this.state = state;
        }
    }

    @JsonObject
    public static class BannerItem {
        private String url;
        private String imageUrl;
        private String title;
        /**
         * Both flags default to false when absent. They are read through isNative and
         * requiresLogin, whose names differ from the fields.
         */
        private boolean nativePage;
        private boolean needLogin;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public boolean isNative() {
            return nativePage;
        }

        public void setNative(boolean nativePage) {
            this.nativePage = nativePage;
        }

        public boolean requiresLogin() {
            return needLogin;
        }

        public void setNeedLogin(boolean needLogin) {
            this.needLogin = needLogin;
        }
    }

    /**
     * A slide carries only an image and has no link to follow.
     */
    @JsonObject
    public static class BannerSlide {
        private String imageUrl;

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }
    }
}
