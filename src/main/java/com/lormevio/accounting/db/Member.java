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
 * 成员表。
 */
@SinceVersion(version = 1.5)
@DatabaseTable(tableName = "bk_member", daoClass = JZDao.class)
public class Member implements Parcelable, Comparable<Member> {

    public static final String C_MEMBER_ID = "cmemberid";//主键
    public static final String C_NAME = "cname";
    public static final String C_COLOR = "ccolor";
    public static final String C_USER_ID = "cuserid";
    public static final String C_STATE = "istate";
    public static final String C_ORDER = "iorder";
    public static final String C_VERSION = "iversion";
    public static final String C_OPERATOR_TYPE = "operatortype";
    public static final String C_UPDATE_TIME = "cwritedate";

    @DatabaseField(columnName = C_MEMBER_ID, id = true)
    @JsonProperty(C_MEMBER_ID)
    private String memberId;

    @DatabaseField(columnName = C_NAME)
    @JsonProperty(C_NAME)
    private String name;

    @DatabaseField(columnName = C_COLOR)
    @JsonProperty(C_COLOR)
    private String color;

    @DatabaseField(columnName = C_USER_ID, index = true)
    @JsonProperty(C_USER_ID)
    private String userId;

    /**
     * 1 means the member is in use, 0 means it was switched off.
     */
    @DatabaseField(columnName = C_STATE, defaultValue = "1")
    @JsonProperty(C_STATE)
    private int state = 1;

    @SinceVersion(version = 1.7)
    @DatabaseField(columnName = C_ORDER)
    @JsonProperty(C_ORDER)
    private int order;

    @DatabaseField(columnName = C_VERSION)
    @JsonProperty(C_VERSION)
    private long version;

    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @JsonProperty(C_OPERATOR_TYPE)
    private int operationType;

    @DatabaseField(columnName = C_UPDATE_TIME, format = "yyyy-MM-dd HH:mm:ss.SSS", dataType = DataType.DATE_STRING)
    @JsonProperty(C_UPDATE_TIME)
    private Date updateTime;

    public Member() {
    }

    public Member(String memberId) {
        this.memberId = memberId;
    }

    public Member(String memberId, String name, String userId, String color, Date updateTime, long version, int operationType) {
        this.memberId = memberId;
        this.name = name;
        this.userId = userId;
        this.color = color;
        this.updateTime = updateTime;
        this.version = version;
        this.operationType = operationType;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected Member(Parcel in) {
        memberId = in.readString();
        name = in.readString();
        color = in.readString();
        userId = in.readString();
        state = in.readInt();
        order = in.readInt();
        version = in.readLong();
        operationType = in.readInt();
        updateTime = (Date) in.readSerializable();
    }

    public static final Creator<Member> CREATOR = new Creator<Member>() {
        @Override
        public Member createFromParcel(Parcel in) {
            return new Member(in);
        }

        @Override
        public Member[] newArray(int size) {
            return new Member[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(memberId);
        dest.writeString(name);
        dest.writeString(color);
        dest.writeString(userId);
        dest.writeInt(state);
        dest.writeInt(order);
        dest.writeLong(version);
        dest.writeInt(operationType);
        dest.writeSerializable(updateTime);
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    @OperationType
    public int getOperationType() {
        return operationType;
    }

    public void setOperationType(@OperationType int operationType) {
        this.operationType = operationType;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * Members are kept in sets; two objects of the same member id are the same member.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Member)) return false;
        Member other = (Member) o;
        return memberId != null ? memberId.equals(other.memberId) : other.memberId == null;
    }

    @Override
    public int hashCode() {
        return memberId != null ? memberId.hashCode() : 0;
    }

    /** Sets of members (TreeSet) keep them in their order, then by id; the same id is the same member. */
    @Override
    public int compareTo(Member other) {
        if (equals(other)) return 0;
        int byOrder = Integer.compare(order, other.order);
        return byOrder != 0 ? byOrder : String.valueOf(memberId).compareTo(String.valueOf(other.memberId));
    }

    //成员表的原始数据，同步与备份用
    @DatabaseTable(tableName = "bk_member", daoClass = JZDao.class)
    public static final class Raw {
        @DatabaseField(columnName = C_MEMBER_ID, id = true)
        @JsonProperty(C_MEMBER_ID)
        public String memberId;
        @DatabaseField(columnName = C_NAME)
        @JsonProperty(C_NAME)
        public String name;
        @DatabaseField(columnName = C_COLOR)
        @JsonProperty(C_COLOR)
        public String color;
        @DatabaseField(columnName = C_USER_ID, index = true)
        @JsonProperty(C_USER_ID)
        public String userId;
        @DatabaseField(columnName = C_STATE, defaultValue = "1")
        @JsonProperty(C_STATE)
        public int state;
        @DatabaseField(columnName = C_ORDER)
        @JsonProperty(C_ORDER)
        public int order;
        @DatabaseField(columnName = C_VERSION)
        @JsonProperty(C_VERSION)
        public long version;
        @DatabaseField(columnName = C_OPERATOR_TYPE)
        @JsonProperty(C_OPERATOR_TYPE)
        public int operationType;
        @DatabaseField(columnName = C_UPDATE_TIME, format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty(C_UPDATE_TIME)
        public String updateTime;
    }
}
