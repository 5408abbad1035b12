/*
 * Holds a user's mark for a friend within one shared book, stored in bk_share_books_friends_mark
 * through ORMLite. The book is a foreign field, so the table keeps only its id, in cbooksid. For
 * JSON, foreignToJson writes that id under cbooksid and foreignFromJson turns it back into an
 * id-only ShareBooks; the local _id is skipped. The Parcelable form nests the whole ShareBooks
 * object and leaves out _id. Raw maps the same table with the book id as a plain string and the
 * write date as text.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.util.SinceVersion;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonIgnore;
import com.jsoniter.annotation.JsonProperty;
import com.jsoniter.annotation.JsonUnwrapper;
import com.jsoniter.annotation.JsonWrapper;
import com.jsoniter.output.JsonStream;

import java.io.IOException;
import java.util.Date;

/**
 * 共享账本中好友的标记。
 */
@SinceVersion(version = 2.5)
@DatabaseTable(tableName = "bk_share_books_friends_mark", daoClass = JZDao.class)
public class ShareBooksFriendsMark implements Parcelable {

    public static final String C_ID = "_id";//主键
    public static final String C_BOOKS_ID = "cbooksid";//共享账本id
    public static final String C_USER_ID = "cuserid";//用户Id
    public static final String C_FRIEND_ID = "cfriendid";//好友id
    public static final String C_MARK = "cmark";// 标记

    public static final String C_VERSION = "iversion";
    public static final String C_OPERATOR_TYPE = "operatortype";
    public static final String C_UPDATE_TIME = "cwritedate";


    /**
     * A local autoincrement key. JsonIgnore keeps it out of sync JSON, and it is not parceled, so
     * an unparceled copy has _id 0.
     */
    @DatabaseField(columnName = C_ID, generatedId = true)
    @JsonIgnore
    private long _id;

    /**
     * foreign=true stores only the book's id in cbooksid. With no auto-refresh set, a queried row
     * gets a ShareBooks that has only booksId filled.
     */
    @DatabaseField(columnName = C_BOOKS_ID, foreign = true)
    @JsonIgnore
    private ShareBooks shareBooks;

    /**
     * Both user columns are declared NOT NULL in the ORMLite table definition.
     */
    @DatabaseField(columnName = C_USER_ID, canBeNull = false)
    @JsonProperty(C_USER_ID)
    private String userId;

    @DatabaseField(columnName = C_FRIEND_ID, canBeNull = false)
    @JsonProperty(C_FRIEND_ID)
    private String friendId;

    @DatabaseField(columnName = C_MARK)
    @JsonProperty(C_MARK)
    private String mark;

    //服务器同步用字段
    @DatabaseField(columnName = C_VERSION)
    @JsonProperty(C_VERSION)
    private long version;

    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @JsonProperty(C_OPERATOR_TYPE)
    private int operationType;

    @DatabaseField(columnName = C_UPDATE_TIME, format = "yyyy-MM-dd HH:mm:ss.SSS", dataType = DataType.DATE_STRING)
    @JsonProperty(C_UPDATE_TIME)
    private Date updateTime;

    public ShareBooksFriendsMark() {
    }

    /**
     * The mark and the sync fields stay at their defaults (null, 0, 0, null) for the caller to
     * fill.
     */
    public ShareBooksFriendsMark(String userId, ShareBooks shareBooks, String friendId) {
        this.userId = userId;
        this.shareBooks = shareBooks;
        this.friendId = friendId;
    }

    /**
     * Reads fields in the order writeToParcel writes them. _id is never written, so it is not
     * read, and a null updateTime returns as new Date(0).
     */
    protected ShareBooksFriendsMark(Parcel in) {
        shareBooks = in.readParcelable(ShareBooks.class.getClassLoader());
        userId = in.readString();
        friendId = in.readString();
        mark = in.readString();
        version = in.readLong();
        operationType = in.readInt();
        updateTime = new Date(in.readLong());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Nests the whole book, so the receiver gets every field that the ShareBooks instance
        // held, not only its id.
        dest.writeParcelable(shareBooks, flags);
        dest.writeString(userId);
        dest.writeString(friendId);
        dest.writeString(mark);
        dest.writeLong(version);
        dest.writeInt(operationType);
        dest.writeLong(updateTime == null ? 0 : updateTime.getTime());
    }

    //json序列化
    @JsonUnwrapper
    public void foreignToJson(JsonStream stream) throws IOException {
        // Writes cbooksid with the book's id, or JSON null when there is no book; this takes the
        // place of the ignored shareBooks field in the output.
        stream.writeObjectField(C_BOOKS_ID);
        stream.writeVal(shareBooks == null ? null : shareBooks.getBooksId());
    }

    @JsonWrapper
    public void foreignFromJson(@JsonProperty(C_BOOKS_ID) String booksId) {
        // A null id gives no book; any other id gives an object with only booksId set, which is
        // enough for ORMLite to store the foreign key.
        shareBooks = (booksId == null ? null : new ShareBooks(booksId));
    }

    public ShareBooks getShareBooks() {
        return shareBooks;
    }

    public void setShareBooks(ShareBooks shareBooks) {
        this.shareBooks = shareBooks;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFriendId() {
        return friendId;
    }

    public void setFriendId(String friendId) {
        this.friendId = friendId;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public int getOperationType() {
        return operationType;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    public static final Parcelable.Creator<ShareBooksFriendsMark> CREATOR = new Parcelable.Creator<ShareBooksFriendsMark>() {
        @Override
        public ShareBooksFriendsMark createFromParcel(Parcel source) {
            return new ShareBooksFriendsMark(source);
        }

        @Override
        public ShareBooksFriendsMark[] newArray(int size) {
            return new ShareBooksFriendsMark[size];
        }
    };

    //原始数据，同步与备份用
    @DatabaseTable(tableName = "bk_share_books_friends_mark", daoClass = JZDao.class)
    public static final class Raw {
        @DatabaseField(columnName = C_ID, generatedId = true)
        @JsonIgnore
        public long _id;
        /**
         * The book id as a plain string, without the foreign-object mapping the outer class uses.
         */
        @DatabaseField(columnName = C_BOOKS_ID)
        @JsonProperty(C_BOOKS_ID)
        public String shareBooks;
        @DatabaseField(columnName = C_USER_ID, canBeNull = false)
        @JsonProperty(C_USER_ID)
        public String userId;
        @DatabaseField(columnName = C_FRIEND_ID, canBeNull = false)
        @JsonProperty(C_FRIEND_ID)
        public String friendId;
        @DatabaseField(columnName = C_MARK)
        @JsonProperty(C_MARK)
        public String mark;
        @DatabaseField(columnName = C_VERSION)
        @JsonProperty(C_VERSION)
        public long version;
        @DatabaseField(columnName = C_OPERATOR_TYPE)
        @JsonProperty(C_OPERATOR_TYPE)
        public int operationType;
        /**
         * Kept as the stored text rather than parsed into a Date.
         */
        @DatabaseField(columnName = C_UPDATE_TIME, format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty(C_UPDATE_TIME)
        public String updateTime;
    }
}
