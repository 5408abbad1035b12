/*
 * Shared account book stored in bk_share_books through ORMLite. It is read and written as sync
 * JSON under its JsonProperty keys and passed between components as a Parcelable. As an
 * AccountBook it maps name and color onto cbooksname and cbookscolor, reports no icon and answers
 * true to isShareBook. The nested Raw class maps the same table with public fields and keeps
 * cwritedate as stored text. Raw gives iorder a JSON key, but this class does not.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.util.SinceVersion;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonProperty;

import java.util.Date;

/**
 * 共享账本。
 */
@SinceVersion(version = 2.5)
@DatabaseTable(tableName = "bk_share_books", daoClass = JZDao.class)
public class ShareBooks implements AccountBook {



    /**
     * These names are both the bk_share_books columns and the sync JSON keys, and ShareBooks.Raw
     * uses them too; renaming one changes storage and payload together.
     */
    public static final String C_BOOKS_ID = "cbooksid";//主键
    public static final String C_CREATOR = "ccreator";
    public static final String C_ADMIN = "cadmin";
    public static final String C_BOOKS_COLOR = "cbookscolor";
    public static final String C_BOOKS_NAME = "cbooksname";

    public static final String C_ORDER = "iorder";
    public static final String C_VERSION = "iversion";
    public static final String C_OPERATOR_TYPE = "operatortype";
    public static final String C_UPDATE_TIME = "cwritedate";
    public static final String C_PARENT_TYPE = "iparenttype";

    /**
     * The primary key is set by the caller, not generated, and equals compares only this value.
     */
    @DatabaseField(columnName = C_BOOKS_ID, id = true)
    @JsonProperty(C_BOOKS_ID)
    private String booksId;

    @DatabaseField(columnName = C_CREATOR)
    @JsonProperty(C_CREATOR)
    private String creatorId;

    /**
     * canBeNull=false declares the column NOT NULL when ORMLite creates the table.
     */
    @DatabaseField(columnName = C_ADMIN, canBeNull = false)
    @JsonProperty(C_ADMIN)
    private String adminId;

    @DatabaseField(columnName = C_BOOKS_NAME)
    @JsonProperty(C_BOOKS_NAME)
    private String booksName;

    @DatabaseField(columnName = C_BOOKS_COLOR)
    @JsonProperty(C_BOOKS_COLOR)
    private String booksColor;

    /**
     * The field initializer and the column default are both 0, so new objects and rows inserted
     * without this column both start at 0.
     */
    @DatabaseField(columnName = C_PARENT_TYPE, defaultValue = "0")
    @JsonProperty(C_PARENT_TYPE)
    private int parentType = 0;

    @DatabaseField(columnName = C_ORDER)
    private int order;

    //服务器同步用字段
    @DatabaseField(columnName = C_VERSION)
    @JsonProperty(C_VERSION)
    private long version;

    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @JsonProperty(C_OPERATOR_TYPE)
    private int operationType;

    /**
     * DATE_STRING stores the Date as text in this pattern, down to milliseconds, and the same
     * pattern parses it back on reads.
     */
    @DatabaseField(columnName = C_UPDATE_TIME, format = "yyyy-MM-dd HH:mm:ss.SSS", dataType = DataType.DATE_STRING)
    @JsonProperty(C_UPDATE_TIME)
    private Date updateTime;

    public static final Parcelable.Creator<ShareBooks> CREATOR = new Parcelable.Creator<ShareBooks>() {
        @Override
        public ShareBooks createFromParcel(Parcel source) {
            return new ShareBooks(source);
        }

        @Override
        public ShareBooks[] newArray(int size) {
            return new ShareBooks[size];
        }
    };

    public ShareBooks() {
    }

    /**
     * Reads fields in the order writeToParcel writes them. A null updateTime is written as 0, so
     * it comes back as new Date(0), not null.
     */
    protected ShareBooks(Parcel in) {
        this.booksId = in.readString();
        this.creatorId = in.readString();
        this.adminId = in.readString();
        this.booksName = in.readString();
        this.booksColor = in.readString();
        this.parentType = in.readInt();
        this.order = in.readInt();
        this.version = in.readLong();
        this.operationType = in.readInt();
        this.updateTime = new Date(in.readLong());
    }

    /**
     * Builds a book with only its id set; ShareBooksFriendsMark.foreignFromJson builds one of
     * these from a cbooksid JSON value.
     */
    public ShareBooks(String booksId) {
        this.booksId = booksId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.booksId);
        dest.writeString(this.creatorId);
        dest.writeString(this.adminId);
        dest.writeString(this.booksName);
        dest.writeString(this.booksColor);
        dest.writeInt(this.parentType);
        dest.writeInt(this.order);
        dest.writeLong(this.version);
        dest.writeInt(this.operationType);
        dest.writeLong(updateTime == null ? 0 : updateTime.getTime());
    }

    @Override
    public String getBooksId() {
        return booksId;
    }

    @Override
    public void setBooksId(String booksId) {
        this.booksId = booksId;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getAdminId() {
        return adminId;
    }

    public void setAdminId(String adminId) {
        this.adminId = adminId;
    }

    @Override
    public String getName() {
        return booksName;
    }

    @Override
    public void setName(String name) {
        this.booksName = name;
    }

    @Override
    public String getColor() {
        return booksColor;
    }

    @Override
    public void setColor(String color) {
        this.booksColor = color;
    }

    @Override
    public int getParentType() {
        return parentType;
    }

    @Override
    public void setParentType(int parentType) {
        this.parentType = parentType;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public Date getUpdateTime() {
        return updateTime;
    }

    @Override
    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public long getVersion() {
        return version;
    }

    @Override
    public void setVersion(long version) {
        this.version = version;
    }

    @Override
    public int getOperationType() {
        return operationType;
    }

    @Override
    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }


    @Override
    public String toString() {
        // Prints only adminId and booksName.
        return "ShareBooks{" +
                "adminId='" + adminId + '\'' +
                ", booksName='" + booksName + '\'' +
                '}';
    }


    @Override
    public boolean equals(Object obj) {
        // Equality rests on booksId alone, so two objects for one book are equal even if their
        // names, colors or sync fields differ.
        return obj instanceof ShareBooks && ((ShareBooks) obj).getBooksId().equals(booksId);
    }

    @Override
    public String getIcon() {
        // Share books carry no icon: this returns an empty string and setIcon discards its
        // argument.
        return "";
    }

    @Override
    public void setIcon(String icon) {

    }

    @Override
    public boolean isShareBook() {
        // Fixed at true, so code holding an AccountBook can tell a shared book apart without an
        // instanceof check.
        return true;
    }

    /**
     * Same table, columns and JSON keys as the outer class, but with public fields. Here iorder
     * also has a JSON key, and the write date is kept as a String.
     */
    @DatabaseTable(daoClass = JZDao.class, tableName = "bk_share_books")
    public static final class Raw {
        @DatabaseField(columnName = ShareBooks.C_BOOKS_ID, id = true)
        @JsonProperty(ShareBooks.C_BOOKS_ID)
        public String booksId;

        @DatabaseField(columnName = ShareBooks.C_CREATOR)
        @JsonProperty(ShareBooks.C_CREATOR)
        public String creatorId;

        @DatabaseField(columnName = ShareBooks.C_ADMIN, canBeNull = false)
        @JsonProperty(ShareBooks.C_ADMIN)
        public String adminId;

        @DatabaseField(columnName = ShareBooks.C_BOOKS_NAME)
        @JsonProperty(ShareBooks.C_BOOKS_NAME)
        public String booksName;

        @DatabaseField(columnName = ShareBooks.C_BOOKS_COLOR)
        @JsonProperty(ShareBooks.C_BOOKS_COLOR)
        public String booksColor;

        @DatabaseField(columnName = ShareBooks.C_PARENT_TYPE, defaultValue = "0")
        @JsonProperty(ShareBooks.C_PARENT_TYPE)
        public int parentType = 0;

        @DatabaseField(columnName = ShareBooks.C_ORDER)
        @JsonProperty(ShareBooks.C_ORDER)
        public int order;

        //服务器同步用字段
        @DatabaseField(columnName = ShareBooks.C_VERSION)
        @JsonProperty(ShareBooks.C_VERSION)
        public long version;

        @DatabaseField(columnName = ShareBooks.C_OPERATOR_TYPE)
        @JsonProperty(ShareBooks.C_OPERATOR_TYPE)
        public int operationType;

        /**
         * Kept as a String, so the stored text is passed on without being parsed into a Date.
         */
        @DatabaseField(columnName = ShareBooks.C_UPDATE_TIME, format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty(ShareBooks.C_UPDATE_TIME)
        public String updateTime;

    }
}
