/*
 * Holds the startup settings as a tree of plain value objects. The top level carries a list of map
 * keys, a StartupParameter and an Invitation. StartupParameter in turn nests a StartAnimConfig and
 * a TextImage, whose texts are TextItem entries. No field has an initialiser, so until it is set
 * an int field holds 0 and any other field holds null, and callers must check for null before
 * reading further down the tree. Apart from TextItem.toString, each method only reads or writes
 * its one field.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

import java.util.List;

@JsonObject
public class StartupConfig {

    /**
     * Invitation holds one int state and one url string, both with a getter and a setter; state
     * reads 0 and url reads null until set.
     */
    @JsonObject
    public static class Invitation {
        private int state;
        private String url;

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }


    /**
     * open, type and startVer stay 0, and the three strings and two nested objects stay null,
     * until set; a caller reading getDynamicPicture().getHomelottie() must therefore check the
     * first result for null.
     */
    @JsonObject
    public static class StartupParameter {

        //是否开启
        private int open;

        //类型
        private int type;

        //启动页动图配置
        private StartAnimConfig dynamicPicture;

        //下载视频路径
        private String vedioLocation;

        //跳转路径
        private String androidJumpHerf;

        private String homeheaderbg;

        //版本号
        private int startVer;

        private TextImage textImg;

        public String getVedioLocation() {
            return vedioLocation;
        }

        public void setVedioLocation(String vedioLocation) {
            this.vedioLocation = vedioLocation;
        }

        public String getAndroidJumpHerf() {
            return androidJumpHerf;
        }

        public void setAndroidJumpHerf(String androidJumpHerf) {
            this.androidJumpHerf = androidJumpHerf;
        }

        public StartAnimConfig getDynamicPicture() {
            return dynamicPicture;
        }

        public void setDynamicPicture(StartAnimConfig dynamicPicture) {
            this.dynamicPicture = dynamicPicture;
        }

        public String getHomeheaderbg() {
            return homeheaderbg;
        }

        public void setHomeheaderbg(String homeheaderbg) {
            this.homeheaderbg = homeheaderbg;
        }


        public int getOpen() {
            return open;
        }

        public void setOpen(int open) {
            this.open = open;
        }

        public int getStartVer() {
            return startVer;
        }

        public void setStartVer(int startVer) {
            this.startVer = startVer;
        }

        public TextImage getTextImg() {
            return textImg;
        }

        public void setTextImg(TextImage textImg) {
            this.textImg = textImg;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        /**
         * StartAnimConfig pairs homeAnimBg with homelottie; both are strings that stay null until
         * set.
         */
        @JsonObject
        public static class StartAnimConfig {
            private String homeAnimBg;
            //lottie动画文件
            private String homelottie;

            public String getHomeAnimBg() {
                return homeAnimBg;
            }

            public void setHomeAnimBg(String homeAnimBg) {
                this.homeAnimBg = homeAnimBg;
            }

            public String getHomelottie() {
                return homelottie;
            }

            public void setHomelottie(String homelottie) {
                this.homelottie = homelottie;
            }
        }

        @JsonObject
        public static class TextImage {
            private String imgUrl;
            /**
             * getTexts hands back this same list reference rather than a copy, so changes a caller
             * makes to it are seen by later readers; it is null when never set.
             */
            private List<TextItem> texts;

            public String getImgUrl() {
                return imgUrl;
            }

            public void setImgUrl(String imgUrl) {
                this.imgUrl = imgUrl;
            }

            public List<TextItem> getTexts() {
                return texts;
            }

            public void setTexts(List<TextItem> texts) {
                this.texts = texts;
            }

            @JsonObject
            public static class TextItem {
                private String color;
                private int fontSize;
                private String textAuthor;
                private String textContent;

                public String getColor() {
                    return color;
                }

                public void setColor(String color) {
                    this.color = color;
                }

                public int getFontSize() {
                    return fontSize;
                }

                public void setFontSize(int fontSize) {
                    this.fontSize = fontSize;
                }

                public String getTextAuthor() {
                    return textAuthor;
                }

                public void setTextAuthor(String textAuthor) {
                    this.textAuthor = textAuthor;
                }

                public String getTextContent() {
                    return textContent;
                }

                public void setTextContent(String textContent) {
                    this.textContent = textContent;
                }

                /**
                 * Builds the text by plain concatenation, so null fields print as the word null;
                 * for example, color #fff and fontSize 14 with no author or content give
                 * Texts{color='#fff', fontSize=14, textAuthor='null', textContent='null'}.
                 */
                @Override
                public String toString() {
                    return "Texts{"
                            + "color='" + color + '\'' + ", fontSize="
                            + fontSize + ", textAuthor='" + textAuthor + '\'' + ", textContent='"
                            + textContent + '\'' + '}';
                }
            }
        }
    }

    //高德地图Key列表
    private List<String> AMapKey;

    /**
     * startupParameter and invitation have getters but no setters, so code outside this class can
     * only read them, and each reads as null when never set.
     */
    private StartupParameter startupParameter;

    private Invitation invitation;


    public StartupParameter getStartupParameter() {
        return startupParameter;
    }

    public Invitation getInvitation() {
        return invitation;
    }

    /**
     * Returns the stored AMapKey list itself rather than a copy, or null when it was never set.
     */
    public List<String> getAMapKey() {
        return AMapKey;
    }
}
