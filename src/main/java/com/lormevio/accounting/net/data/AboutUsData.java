/*
 * Carries the "about us" settings data as plain fields and lets it pass between Android components
 * through Parcelable. The outer object and its nested App each write their fields to a Parcel in a
 * fixed order. Each reads them back in that same order through a protected constructor, which its
 * CREATOR calls. The outer object writes App as one Parcelable field, so a parcelled AboutUsData
 * carries its App along.
 */
package com.lormevio.accounting.net.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.lormevio.accounting.data.JsonObject;

/**
 *  用户 设置 -> 关于我们 数据
 */
@JsonObject
public class AboutUsData implements Parcelable{
    /**
     * App is written with writeParcelable, so it may be null; a null app is read back as null.
     */
    private App app;
    private String qq_group;
    private String wechat_group;
    private String wechat_gzh;
    private String telephone;
    private String mqgid;
    private String sina_blog;
    private String sina_blog_id;
    private String group_key_android;
    /**
     * Written last and read last as an int; it stays 0 when never set.
     */
    private int annualBill;

    public int getAnnualBill() {
        return annualBill;
    }

    public void setAnnualBill(int annualBill) {
        this.annualBill = annualBill;
    }

    /**
     * Declared explicitly because adding the Parcel constructor removes Java's implicit no-arg
     * constructor. Code that builds an empty instance and fills it through setters relies on it.
     */
    public AboutUsData() {
    }

    public App getApp() {
        return app;
    }

    public void setApp(App app) {
        this.app = app;
    }

    public String getQqGroup() {
        return qq_group;
    }

    public void setQqGroup(String qq_group) {
        this.qq_group = qq_group;
    }

    public String getWechatGroup() {
        return wechat_group;
    }

    public void setWechatGroup(String wechat_group) {
        this.wechat_group = wechat_group;
    }

    public String getWechatGzh() {
        return wechat_gzh;
    }

    public void setWechatGzh(String wechat_gzh) {
        this.wechat_gzh = wechat_gzh;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getMqgid() {
        return mqgid;
    }

    public void setMqgid(String mqgid) {
        this.mqgid = mqgid;
    }

    public String getSinaBlog() {
        return sina_blog;
    }

    public void setSinaBlog(String sina_blog) {
        this.sina_blog = sina_blog;
    }

    public String getSinaBlogId() {
        return sina_blog_id;
    }

    public void setSinaBlogId(String sina_blog_id) {
        this.sina_blog_id = sina_blog_id;
    }

    public String getGroupKeyAndroid() {
        return group_key_android;
    }

    public void setGroupKeyAndroid(String group_key_android) {
        this.group_key_android = group_key_android;
    }

    /**
     * Reads in exactly the order writeToParcel writes: app, the eight strings, then annualBill.
     * Adding or reordering a field on one side only shifts every later read; for example, an extra
     * string written before telephone would make telephone receive the value meant for the next
     * field.
     */
    protected AboutUsData(Parcel in) {
        // App's class loader is passed so the nested App class can be resolved when it is rebuilt.
        app = in.readParcelable(App.class.getClassLoader());
        qq_group = in.readString();
        wechat_group = in.readString();
        wechat_gzh = in.readString();
        telephone = in.readString();
        mqgid = in.readString();
        sina_blog = in.readString();
        sina_blog_id = in.readString();
        group_key_android = in.readString();
        annualBill = in.readInt();
    }

    @Override
    public int describeContents() {
        // Zero means the parcelled content holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flags are handed on so the nested App is written under the same write flags.
        dest.writeParcelable(app, flags);
        dest.writeString(qq_group);
        dest.writeString(wechat_group);
        dest.writeString(wechat_gzh);
        dest.writeString(telephone);
        dest.writeString(mqgid);
        dest.writeString(sina_blog);
        dest.writeString(sina_blog_id);
        dest.writeString(group_key_android);
        dest.writeInt(annualBill);
    }

    /**
     * The Parcelable framework looks up this static field by name to rebuild instances; it
     * delegates to the protected Parcel constructor.
     */
    public static final Creator<AboutUsData> CREATOR = new Creator<AboutUsData>() {
        @Override
        public AboutUsData createFromParcel(Parcel in) {
            return new AboutUsData(in);
        }

        @Override
        public AboutUsData[] newArray(int size) {
            // Only allocates the array; every slot starts null.
            return new AboutUsData[size];
        }
    };

    /**
     * A nested record parcelled on its own as four strings in the order anum, type, content, url.
     */
    @JsonObject
    public static class App implements Parcelable{
        private String anum;
        private String type;
        private String content;
        private String url;

        /**
         * Needed for the same reason as in the outer class: the Parcel constructor would otherwise
         * leave App without a no-arg constructor.
         */
        public App() {
        }

        public String getAnum() {
            return anum;
        }

        public void setAnum(String anum) {
            this.anum = anum;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        /**
         * Must match writeToParcel's order; reading url before content, for instance, would swap
         * the two values.
         */
        protected App(Parcel in) {
            anum = in.readString();
            type = in.readString();
            content = in.readString();
            url = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(anum);
            dest.writeString(type);
            dest.writeString(content);
            dest.writeString(url);
        }

        public static final Creator<App> CREATOR = new Creator<App>() {
            @Override
            public App createFromParcel(Parcel in) {
                return new App(in);
            }

            @Override
            public App[] newArray(int size) {
                return new App[size];
            }
        };
    }
}
