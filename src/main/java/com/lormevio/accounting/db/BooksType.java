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
 * 账本类型（个人账本）。
 */
@SinceVersion(version = 1.4)
@DatabaseTable(tableName = "bk_books_type", daoClass = JZDao.class)
public class BooksType implements AccountBook {

    public static final String C_BOOKS_ID = "cbooksid";//主键
    public static final String C_BOOKS_NAME = "cbooksname";
    public static final String C_BOOKS_COLOR = "cbookscolor";
    public static final String C_ORDER = "iorder";
    public static final String C_ICON = "cicon";
    public static final String C_USER_ID = "cuserid";
    public static final String C_PARENT_TYPE = "iparenttype";
    public static final String C_VERSION = "iversion";
    public static final String C_OPERATOR_TYPE = "operatortype";
    public static final String C_UPDATE_TIME = "cwritedate";

    /**
     * Primary key; ORMLite finds the row to update or delete by it.
     */
    @DatabaseField(columnName = C_BOOKS_ID, id = true)
    @JsonProperty(C_BOOKS_ID)
    private String booksId;

    @DatabaseField(columnName = C_BOOKS_NAME)
    @JsonProperty(C_BOOKS_NAME)
    private String name;

    @DatabaseField(columnName = C_BOOKS_COLOR)
    @JsonProperty(C_BOOKS_COLOR)
    private String color;

    @DatabaseField(columnName = C_ORDER)
    @JsonProperty(C_ORDER)
    private int order;

    @DatabaseField(columnName = C_ICON)
    @JsonProperty(C_ICON)
    private String icon;

    /**
     * Indexed, so queries that filter by user need no full table scan.
     */
    @DatabaseField(columnName = C_USER_ID, index = true)
    @JsonProperty(C_USER_ID)
    private String userId;

    /**
     * The table default is 0, which rows inserted without iparenttype take.
     */
    @SinceVersion(version = 2.0)
    @DatabaseField(columnName = C_PARENT_TYPE, defaultValue = "0")
    @JsonProperty(C_PARENT_TYPE)
    private int parentType;

    //服务器同步用字段
    @DatabaseField(columnName = C_VERSION)
    @JsonProperty(C_VERSION)
    private long version;

    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @JsonProperty(C_OPERATOR_TYPE)
    private int operationType;

    /**
     * Stored as zero-padded text with milliseconds, so the text sorts in time order. Raw keeps the
     * same column as a plain string.
     */
    @DatabaseField(columnName = C_UPDATE_TIME, format = "yyyy-MM-dd HH:mm:ss.SSS", dataType = DataType.DATE_STRING)
    @JsonProperty(C_UPDATE_TIME)
    private Date updateTime;

    public static final Parcelable.Creator<BooksType> CREATOR = new Parcelable.Creator<BooksType>() {
        @Override
        public BooksType createFromParcel(Parcel source) {
            return new BooksType(source);
        }

        @Override
        public BooksType[] newArray(int size) {
            return new BooksType[size];
        }
    };

    /**
     * ORMLite and the JSON binding need a no-argument constructor and fill the fields afterwards.
     */
    public BooksType() {
    }

    public BooksType(String booksId) {
        this.booksId = booksId;
    }

    /**
     * The argument order is not the field or parcel order. name and color are both strings, so
     * swapping them compiles and goes unnoticed.
     */
    public BooksType(String booksId, String name, String color, int parentType, String userId, Date updateTime,
                     long version, int operationType, String icon, int order) {
        this.booksId = booksId;
        this.name = name;
        this.color = color;
        this.parentType = parentType;
        this.userId = userId;
        this.updateTime = updateTime;
        this.version = version;
        this.operationType = operationType;
        this.icon = icon;
        this.order = order;
    }

    /**
     * Reads in exactly the order writeToParcel writes; a field added to one must go at the same
     * position in the other.
     */
    protected BooksType(Parcel in) {
        this.booksId = in.readString();
        this.name = in.readString();
        this.color = in.readString();
        this.order = in.readInt();
        this.icon = in.readString();
        this.userId = in.readString();
        this.parentType = in.readInt();
        this.version = in.readLong();
        this.operationType = in.readInt();
        long time = in.readLong();
        // 0 stands for a missing updateTime, so a time of exactly the epoch comes back as null.
        this.updateTime = time == 0 ? null : new Date(time);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.booksId);
        dest.writeString(this.name);
        dest.writeString(this.color);
        dest.writeInt(this.order);
        dest.writeString(this.icon);
        dest.writeString(this.userId);
        dest.writeInt(this.parentType);
        dest.writeLong(this.version);
        dest.writeInt(this.operationType);
        dest.writeLong(this.updateTime == null ? 0 : this.updateTime.getTime());
    }

    @Override
    public String getBooksId() {
        return booksId;
    }

    @Override
    public void setBooksId(String booksId) {
        // Changing the id changes which row a later save or update refers to.
        this.booksId = booksId;
    }

    @Override
    public String getIcon() {
        return icon;
    }

    @Override
    public void setIcon(String icon) {
        this.icon = icon;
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
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getColor() {
        return color;
    }

    @Override
    public void setColor(String color) {
        this.color = color;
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
    public long getVersion() {
        return version;
    }

    @Override
    public void setVersion(long version) {
        this.version = version;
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
    @OperationType
    public int getOperationType() {
        return operationType;
    }

    @Override
    public void setOperationType(@OperationType int operationType) {
        this.operationType = operationType;
    }

    /**
     * A BooksType is always a personal book; ShareBooks answers true.
     */
    @Override
    public boolean isShareBook() {
        return false;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    //账本类型表的原始数据，同步与备份用
    @DatabaseTable(tableName = "bk_books_type", daoClass = JZDao.class)
    public static final class Raw {
        /**
         * Raw maps the same table through the same column constants, so the names stay in step;
         * types, defaults and the index must be kept alike by hand.
         */
        @DatabaseField(columnName = C_BOOKS_ID, id = true)
        @JsonProperty(C_BOOKS_ID)
        public String booksId;
        @DatabaseField(columnName = C_BOOKS_NAME)
        @JsonProperty(C_BOOKS_NAME)
        public String name;
        @DatabaseField(columnName = C_BOOKS_COLOR)
        @JsonProperty(C_BOOKS_COLOR)
        public String color;
        @DatabaseField(columnName = C_ORDER)
        @JsonProperty(C_ORDER)
        public int order;
        @DatabaseField(columnName = C_ICON)
        @JsonProperty(C_ICON)
        public String icon;
        @DatabaseField(columnName = C_USER_ID, index = true)
        @JsonProperty(C_USER_ID)
        public String userId;
        @DatabaseField(columnName = C_PARENT_TYPE, defaultValue = "0")
        @JsonProperty(C_PARENT_TYPE)
        public int parentType;
        @DatabaseField(columnName = C_VERSION)
        @JsonProperty(C_VERSION)
        public long version;
        @DatabaseField(columnName = C_OPERATOR_TYPE)
        @JsonProperty(C_OPERATOR_TYPE)
        public int operationType;
        /**
         * cwritedate stays the stored text here, without conversion to a Date.
         */
        @DatabaseField(columnName = C_UPDATE_TIME, format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty(C_UPDATE_TIME)
        public String updateTime;
    }
}
