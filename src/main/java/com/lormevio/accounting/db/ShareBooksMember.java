/*
 * Maps one member of a shared book to a row of bk_share_books_member through ORMLite, passes it
 * between Android components as a Parcelable, and moves it to and from JSON through jsoniter.
 * Plain fields go to JSON under their column names. The book reference and the two dates are
 * marked ignored; foreignToJson writes them as a book id and formatted date strings, and
 * foreignFromJson reads them back. The nested Raw class maps the same table with every column as a
 * plain value, so the book is its id string and the dates are stored text. The Parcel constructor
 * must read fields in exactly the order writeToParcel writes them.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.util.DateUtils;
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
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

/**
 * 表[名]<code>bk_share_books_member</code>
 * <p>
 * [接口定义]<br/>
 * 共享账单成员。
 * </p>
 *
 */
@SinceVersion(value = 2.5)
@DatabaseTable(tableName = "bk_share_books_member", daoClass = JZDao.class)
public class ShareBooksMember implements Parcelable {

    /**
     * 状态:正常
     */
    public static final int STATE_NORMAL = 0;

    /**
     * 状态:退出
     */
    public static final int STATE_EXIT = 1;

    /**
     * 状态:移除
     */
    public static final int STATE_REMOVE = 2;

    /**
     * Marker annotation for member state values; it lists no allowed values and has source
     * retention, so it is gone after compilation and only records intent on the field and
     * accessors.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface STATE {
    }

    /**
     * [字]bk_share_books_member.{@value}
     * <p>
     * 主键 起始版本 2.5
     */
    public static final String C_ID = "_id";

    /**
     * [字]bk_share_books_member.{@value}
     * <p>
     * 外键 共享账本id 起始版本 2.5
     */
    public static final String C_BOOKS_ID = "cbooksid";

    /**
     * [字]bk_share_books_member.{@value}
     * <p>
     * 成员id 起始版本 2.5
     */
    public static final String C_MEMBER_ID = "cmemberid";

    /**
     * [字]bk_share_books_member.{@value}
     * <p>
     * 加入时间 起始版本 2.5
     */
    public static final String C_JOIN_DATE = "cjoindate";

    /**
     * [字]bk_share_books_member.{@value}
     * <p>
     * 离开时间 起始版本 2.5
     */
    public static final String C_LEAVE_DATE = "cleavedate";

    /**
     * [字]bk_share_books_member.{@value}
     * <p>
     * 状态类型(0:正常 1:退出 2:移除) 起始版本 2.5
     */
    public static final String C_STATE = "istate";

    /**
     * [字]bk_share_books_member.{@value}
     * <p>
     * 头像 起始版本 2.5
     */
    public static final String C_ICON = "cicon";

    /**
     * [字]bk_share_books_member.{@value}
     * <p>
     * 颜色 起始版本 2.5
     */
    public static final String C_COLOR = "ccolor";

    /**
     * Local row id that the database assigns on insert; it is excluded from JSON, so it never
     * travels in serialized form.
     */
    @DatabaseField(columnName = C_ID, generatedId = true)
    @JsonIgnore
    private long _id;

    @DatabaseField(columnName = C_MEMBER_ID)
    @JsonProperty(C_MEMBER_ID)
    private String memberId;

    /**
     * Stored as the book's key in cbooksid; foreignAutoRefresh makes ORMLite load the whole
     * ShareBooks when this row is queried, while JSON carries only the id through foreignToJson.
     */
    @DatabaseField(columnName = C_BOOKS_ID, foreign = true, foreignAutoRefresh = true)
    @JsonIgnore
    private ShareBooks shareBooks;

    /**
     * Stored as text in "yyyy-MM-dd HH:mm:ss", so milliseconds are dropped on save.
     */
    @DatabaseField(columnName = C_JOIN_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
    @JsonIgnore
    private Date joinDate;

    /**
     * Holds STATE_NORMAL, STATE_EXIT or STATE_REMOVE; the column is declared with default 1
     * (STATE_EXIT), while a newly built Java object holds 0 (STATE_NORMAL) until set.
     */
    @DatabaseField(columnName = C_STATE, defaultValue = "1")
    @JsonProperty(C_STATE)
    @STATE
    private int state;

    @DatabaseField(columnName = C_ICON)
    @JsonProperty(C_ICON)
    private String icon;

    @DatabaseField(columnName = C_COLOR)
    @JsonProperty(C_COLOR)
    private String color;

    /**
     * Uses the same seconds-precision text as joinDate; null means the member has no leave date.
     */
    @DatabaseField(columnName = C_LEAVE_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
    @JsonIgnore
    private Date leaveDate;

    public ShareBooksMember() {
    }

    /**
     * Sets only the book and the member id; dates stay null and state, icon and color keep their
     * Java defaults.
     */
    public ShareBooksMember(ShareBooks shareBooks, String memberId) {
        this.shareBooks = shareBooks;
        this.memberId = memberId;
    }

    /**
     * Reads fields in the order writeToParcel writes them; the book is restored with ShareBooks'
     * own class loader so its Creator can be found.
     */
    protected ShareBooksMember(Parcel in) {
        memberId = in.readString();
        shareBooks = in.readParcelable(ShareBooks.class.getClassLoader());
        joinDate = new Date(in.readLong());
        state = in.readInt();
        icon = in.readString();
        color = in.readString();
        // A leave date of 0 means null was written, so a member with no leave date comes back
        // with a null leave date.
        long leaveTime = in.readLong();
        leaveDate = leaveTime == 0 ? null : new Date(leaveTime);
    }

    public static final Creator<ShareBooksMember> CREATOR = new Creator<ShareBooksMember>() {
        @Override
        public ShareBooksMember createFromParcel(Parcel in) {
            return new ShareBooksMember(in);
        }

        @Override
        public ShareBooksMember[] newArray(int size) {
            return new ShareBooksMember[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(memberId);
        dest.writeParcelable(shareBooks, flags);
        // Dates go into the parcel as epoch milliseconds, with 0 standing for null.
        dest.writeLong(joinDate == null ? 0 : joinDate.getTime());
        dest.writeInt(state);
        dest.writeString(icon);
        dest.writeString(color);
        dest.writeLong(leaveDate == null ? 0 : leaveDate.getTime());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * jsoniter calls this while encoding to add the three ignored fields, each name followed by
     * its value, with writeMore emitting the separator between consecutive fields; a null book or
     * date becomes JSON null.
     */
    @JsonUnwrapper
    public void foreignToJson(JsonStream stream) throws IOException {
        stream.writeObjectField(C_BOOKS_ID);
        stream.writeVal(shareBooks == null ? null : shareBooks.getBooksId());
        stream.writeMore();
        stream.writeObjectField(C_JOIN_DATE);
        stream.writeVal(joinDate == null ? null : DateUtils.getDateTimeFormat().format(joinDate));
        stream.writeMore();
        stream.writeObjectField(C_LEAVE_DATE);
        stream.writeVal(leaveDate == null ? null : DateUtils.getDateTimeFormat().format(leaveDate));
    }

    /**
     * jsoniter calls this after decoding and passes the three raw values. A non-null id becomes a
     * ShareBooks built from that id alone, not a loaded record. Each date is parsed in its own try
     * block, so a malformed string leaves only that date at its previous value and the error is
     * dropped without notice.
     */
    @JsonWrapper
    public void foreignFromJson(@JsonProperty(C_BOOKS_ID) String shareBooksId,
                                @JsonProperty(C_JOIN_DATE) String joinDate,
                                @JsonProperty(C_LEAVE_DATE) String leaveDate) {
        this.shareBooks = shareBooksId == null ? null : new ShareBooks(shareBooksId);
        try {
            this.joinDate = joinDate == null ? null : DateUtils.getDateTimeFormat().parse(joinDate);
        } catch (Exception ignored) {
        }
        try {
            this.leaveDate = leaveDate == null ? null : DateUtils.getDateTimeFormat().parse(leaveDate);
        } catch (Exception ignored) {
        }
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public ShareBooks getShareBooks() {
        return shareBooks;
    }

    public void setShareBooks(ShareBooks shareBooks) {
        this.shareBooks = shareBooks;
    }

    public Date getJoinDate() {
        return joinDate;
    }

    public void setJoinDate(Date joinDate) {
        this.joinDate = joinDate;
    }

    @STATE
    public int getState() {
        return state;
    }

    public void setState(@STATE int state) {
        this.state = state;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public Date getLeaveDate() {
        return leaveDate;
    }

    public void setLeaveDate(Date leaveDate) {
        this.leaveDate = leaveDate;
    }

    /**
     * 表[名]<code>bk_share_books_member</code>
     * <p>
     * [接口定义]<br/>
     * 共享账单成员。
     * </p>
     *
     */
    @DatabaseTable(tableName = "bk_share_books_member", daoClass = JZDao.class)
    public static final class Raw {

        /**
         * Unlike the main class, Raw puts the row id into JSON.
         */
        @DatabaseField(columnName = C_ID, generatedId = true)
        @JsonProperty(C_ID)
        public long _id;

        @DatabaseField(columnName = C_MEMBER_ID)
        @JsonProperty(C_MEMBER_ID)
        public String memberId;

        /**
         * The book reference held as its id string, with no foreign loading.
         */
        @DatabaseField(columnName = C_BOOKS_ID)
        @JsonProperty(C_BOOKS_ID)
        public String shareBooks;

        /**
         * Holds the stored date text as it is, with no conversion to Date.
         */
        @DatabaseField(columnName = C_JOIN_DATE, format = "yyyy-MM-dd HH:mm:ss")
        @JsonProperty(C_JOIN_DATE)
        public String joinDate;

        /**
         * Raw has no initializer here, so a new Raw starts at 0 (STATE_NORMAL).
         */
        @DatabaseField(columnName = C_STATE, defaultValue = "1")
        @JsonProperty(C_STATE)
        @ShareBooksMember.STATE
        public int state;

        @DatabaseField(columnName = C_ICON)
        @JsonProperty(C_ICON)
        public String icon;

        @DatabaseField(columnName = C_COLOR)
        @JsonProperty(C_COLOR)
        public String color;

        @DatabaseField(columnName = C_LEAVE_DATE, format = "yyyy-MM-dd HH:mm:ss")
        @JsonProperty(C_LEAVE_DATE)
        public String leaveDate;
    }
}
