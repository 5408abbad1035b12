/*
 * Models a paged announcement response: code, desc, the ints pn, tp and tr, and a results object.
 * The results hold a new_announcement count and a list of Announcement entries. Announcement
 * equality and hashing rest on aid alone, so collections treat two entries with the same aid as
 * one item even when other fields differ. The toString methods build log text straight from the
 * fields.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

@JsonObject
public class MessageListData {

    /**
     * code and desc are stored as received; nothing here checks code before results are read.
     */
    private int code;
    private String desc;
    /**
     * Starts null until set, and getResults hands it back as is.
     */
    private AnnouncementList results;
    private int pn;
    private int tp;
    private int tr;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public AnnouncementList getResults() {
        return results;
    }

    public void setResults(AnnouncementList results) {
        this.results = results;
    }

    public int getPn() {
        return pn;
    }

    public void setPn(int pn) {
        this.pn = pn;
    }

    public int getTp() {
        return tp;
    }

    public void setTp(int tp) {
        this.tp = tp;
    }

    public int getTr() {
        return tr;
    }

    public void setTr(int tr) {
        this.tr = tr;
    }

    /**
     * Labelled "MessageData"; results print through AnnouncementList's toString, which that class
     * does not override, so only Object's default class-and-hash text appears.
     */
    @Override
    public String toString() {
        return "MessageData{" +
                "code=" + code +
                ", desc='" + desc + '\'' +
                ", results=" + results +
                ", pn=" + pn +
                ", tp=" + tp +
                ", tr=" + tr +
                '}';
    }

    /**
     * Wraps the announcement list and the new_announcement count, which the camel-case accessors
     * getNewAnnouncement and setNewAnnouncement expose.
     */
    @JsonObject
    public static class AnnouncementList {

        private int new_announcement;
        /**
         * Starts null until set; the getter returns the stored reference, not a copy.
         */
        private List<Announcement> announcements;

        public int getNewAnnouncement() {
            return new_announcement;
        }

        public void setNewAnnouncement(int new_announcement) {
            this.new_announcement = new_announcement;
        }

        public List<Announcement> getAnnouncements() {
            return announcements;
        }

        public void setAnnouncements(List<Announcement> announcements) {
            this.announcements = announcements;
        }

    }
    @JsonObject
    public static class Announcement {

        /**
         * Values for announcementType; an unset type reads as 0, the same as TYPE_NORMAL.
         */
        public static final int TYPE_NORMAL = 0;
        public static final int TYPE_NEW = 1;
        public static final int TYPE_HOT = 2;
        /**
         * A marker kept only in source, so nothing of it remains at runtime; putting it on the
         * field and the setter parameter adds no check, and any int can still be stored.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface AnnouncementType {

        }
        private int aid;
        private String announcementContent;
        private String announcementDate;
        private String announcementTitle;
        private String announcementImg;
        @AnnouncementType
        private int announcementType;
        private String announcementUrl;
        /**
         * Left out of toString.
         */
        private int announcementNumber;

        public int getAid() {
            return aid;
        }

        public void setAid(int aid) {
            this.aid = aid;
        }

        public String getAnnouncementContent() {
            return announcementContent;
        }

        public void setAnnouncementContent(String announcementContent) {
            this.announcementContent = announcementContent;
        }

        public String getAnnouncementDate() {
            return announcementDate;
        }

        public void setAnnouncementDate(String announcementDate) {
            this.announcementDate = announcementDate;
        }

        public String getAnnouncementTitle() {
            return announcementTitle;
        }

        public void setAnnouncementTitle(String announcementTitle) {
            this.announcementTitle = announcementTitle;
        }

        public int getAnnouncementType() {
            return announcementType;
        }

        public void setAnnouncementType(@AnnouncementType int type) {
            this.announcementType = type;
        }

        public String getAnnouncementUrl() {
            return announcementUrl;
        }

        public void setAnnouncementUrl(String announcementUrl) {
            this.announcementUrl = announcementUrl;
        }

        public String getAnnouncementImg() {
            return announcementImg;
        }

        public void setAnnouncementImg(String announcementImg) {
            this.announcementImg = announcementImg;
        }

        /**
         * Leaves out announcementNumber, and uses the same "MessageData" label as the outer class.
         */
        @Override
        public String toString() {
            return "MessageData{" +
                    "aid=" + aid +
                    ", announcementContent='" + announcementContent + '\'' +
                    ", announcementDate='" + announcementDate + '\'' +
                    ", announcementTitle='" + announcementTitle + '\'' +
                    ", announcementType=" + announcementType +
                    ", announcementUrl='" + announcementUrl + '\'' +
                    ", announcementImg='" + announcementImg + '\'' +
                    '}';
        }

        public int getAnnouncementNumber() {
            return announcementNumber;
        }

        public void setAnnouncementNumber(int announcementNumber) {
            this.announcementNumber = announcementNumber;
        }

        /**
         * Compares aid only: two announcements with aid 7 and different titles are equal.
         * instanceof also rejects null and every other type.
         */
        @Override
        public boolean equals(Object obj) {
            return obj != null && obj instanceof Announcement && ((Announcement) obj).getAid() == aid;
        }

        @Override
        public int hashCode() {
            return aid;
        }
    }
}
