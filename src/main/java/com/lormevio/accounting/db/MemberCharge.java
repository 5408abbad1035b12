package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.util.SinceVersion;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import com.jsoniter.annotation.JsonProperty;

/**
 * 成员流水表：一笔流水分给一个成员的金额。
 */
@SinceVersion(version = 1.5)
@DatabaseTable(tableName = "bk_member_charge", daoClass = JZDao.class)
public class MemberCharge implements Parcelable {

    public static final String C_ID = "id";
    public static final String C_MEMBER_ID = "cmemberid";
    public static final String C_CHARGE_ID = "ichargeid";
    public static final String C_MONEY = "imoney";
    public static final String C_VERSION = "iversion";
    public static final String C_OPERATOR_TYPE = "operatortype";
    public static final String C_UPDATE_TIME = "cwritedate";

    /**
     * The database assigns the id on insert; on a new object it stays 0 until the row is created.
     */
    @DatabaseField(columnName = C_ID, generatedId = true)
    private long id;

    /**
     * The column holds the member id. Auto-refresh loads the Member one level deep whenever this
     * row is read.
     */
    @DatabaseField(columnName = C_MEMBER_ID, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private Member member;

    /**
     * No auto-refresh here, so after a query only the UserCharge's id is filled in, and the charge
     * must be refreshed to read its other fields.
     */
    @DatabaseField(columnName = C_CHARGE_ID, foreign = true, index = true)
    private UserCharge userCharge;

    @DatabaseField(columnName = C_MONEY, defaultValue = "0")
    private double money;

    @DatabaseField(columnName = C_VERSION)
    private long version;

    @DatabaseField(columnName = C_OPERATOR_TYPE)
    private int operationType;

    @DatabaseField(columnName = C_UPDATE_TIME, format = "yyyy-MM-dd HH:mm:ss.SSS", dataType = DataType.DATE_STRING)
    private Date updateTime;

    public MemberCharge() {
    }

    /**
     * Version, operation type and update time stay 0 or null; the six-argument constructor sets
     * them.
     */
    public MemberCharge(UserCharge userCharge, Member member, double money) {
        this.userCharge = userCharge;
        this.member = member;
        this.money = money;
    }

    public MemberCharge(UserCharge userCharge, Member member, double money, Date updateTime, long version, int operationType) {
        this(userCharge, member, money);
        this.updateTime = updateTime;
        this.version = version;
        this.operationType = operationType;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected MemberCharge(Parcel in) {
        id = in.readLong();
        // Must follow the order of writeToParcel. A null member or charge written by
        // writeParcelable comes back as null.
        member = in.readParcelable(Member.class.getClassLoader());
        userCharge = in.readParcelable(UserCharge.class.getClassLoader());
        money = in.readDouble();
        version = in.readLong();
        operationType = in.readInt();
        updateTime = (Date) in.readSerializable();
    }

    public static final Creator<MemberCharge> CREATOR = new Creator<MemberCharge>() {
        @Override
        public MemberCharge createFromParcel(Parcel in) {
            return new MemberCharge(in);
        }

        @Override
        public MemberCharge[] newArray(int size) {
            return new MemberCharge[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The member and the charge are written as whole objects, not as ids, so a parcel carries
        // their full contents.
        dest.writeLong(id);
        dest.writeParcelable(member, flags);
        dest.writeParcelable(userCharge, flags);
        dest.writeDouble(money);
        dest.writeLong(version);
        dest.writeInt(operationType);
        dest.writeSerializable(updateTime);
    }

    public Member getMember() {
        return member;
    }

    public void setMember(Member member) {
        this.member = member;
    }

    public UserCharge getUserCharge() {
        return userCharge;
    }

    public void setUserCharge(UserCharge userCharge) {
        this.userCharge = userCharge;
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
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
     * Flat row of bk_member_charge with a generated numeric id, so the database assigns the key on
     * insert.
     */
    @DatabaseTable(daoClass = JZDao.class, tableName = "bk_member_charge")
    public static final class Raw {
        @JsonProperty("id")
        @DatabaseField(generatedId = true, columnName = "id")
        public long id;
        /**
         * Holds only the member id and charge id as plain strings, in the columns that the outer
         * class fills from its foreign objects.
         */
        @JsonProperty("cmemberid")
        @DatabaseField(columnName = "cmemberid")
        public String member;
        /**
         * Indexed so that looking up member rows by charge ID does not scan the whole table.
         */
        @JsonProperty("ichargeid")
        @DatabaseField(columnName = "ichargeid", index = true)
        public String userCharge;
        /**
         * Rows inserted without a money value read back as 0.
         */
        @JsonProperty("imoney")
        @DatabaseField(columnName = "imoney", defaultValue = "0")
        public double money;
        @JsonProperty("operatortype")
        @DatabaseField(columnName = "operatortype")
        public int operationType;
        @JsonProperty("iversion")
        @DatabaseField(columnName = "iversion")
        public long version;
        /**
         * Raw text in the same pattern that the outer class writes through DATE_STRING.
         */
        @JsonProperty("cwritedate")
        @DatabaseField(columnName = "cwritedate", format = "yyyy-MM-dd HH:mm:ss.SSS")
        public String updateTime;
    }
}
