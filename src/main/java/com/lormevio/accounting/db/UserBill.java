/*
 * Deprecated ORMLite entity for bk_user_bill that links a user to a bill type within a books id,
 * with a state, a sort order and update time, version and operation type columns. The key is not
 * set independently: getId builds it from the bill type id and the books id, and ORMLite reads it
 * through that getter because of useGetSet, so both must be present before the row is saved.
 * equals and hashCode use the same derived key. In JSON the bill type travels as its id through
 * foreignToJson and foreignFromJson, and the object moves between components as a Parcelable.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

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
 * 表名<code>bk_user_bill</code>
 * <p>
 * [接口定义]<br/>
 * 用户账单关联表。
 * </p>
 *
 */
@DatabaseTable(tableName = "bk_user_bill", daoClass = JZDao.class)
@Deprecated
public class UserBill implements Parcelable {

    /**
     * Joins the bill type id and the books id into the key; bill type "b1" with books "k2" gives
     * "b1/k2".
     */
    public static final String UB_ID_SEPARATOR = "/";

    public static final String C_ID = "id";
    /**
     * [字]bk_user_bill.{@value}
     * <p>
     * 外键 账单id
     * </p>
     */
    public static final String C_BILL_ID = "cbillid";
    /**
     * [字]bk_user_bill.{@value}
     * <p>
     * 用户id
     * </p>
     */
    public static final String C_USER_ID = "cuserid";
    /**
     * [字]bk_user_bill.{@value}
     * <p>
     * 状态类型
     * </p>
     */
    public static final String C_STATE = "istate";
    /**
     * [字]bk_user_bill.{@value}
     * <p>
     * 排序位置 起始版本 1.3
     * </p>
     */
    @SinceVersion(value = 1.3)
    public static final String C_ORDER = "iorder";
    /**
     * [字]bk_user_bill.{@value}
     * <p>
     * 共享账单id 起始版本 1.9
     * </p>
     */
    @SinceVersion(value = 1.9)
    public static final String C_BOOKS_ID = "cbooksid";
    /**
     * [字]bk_user_bill.{@value}
     * <p>
     * 最后更新时间
     * </p>
     */
    public static final String C_UPDATE_TIME = "cwritedate";
    /**
     * [字]bk_user_bill.{@value}
     * <p>
     * 版本号
     * </p>
     */
    public static final String C_VERSION = "iversion";
    /**
     * [字]bk_user_bill.{@value}
     * <p>
     * 操作类型
     * </p>
     */
    public static final String C_OPERATOR_TYPE = "operatortype";

    /**
     * With useGetSet, ORMLite calls getId and setId instead of using this field, so saving stores
     * the derived key; loading fills this field, which getId never reads.
     */
    @DatabaseField(columnName = C_ID, id = true, useGetSet = true)
    @JsonIgnore
    private String id;

    /**
     * Required foreign key, loaded in full on query; getId, hashCode, equals and toString all call
     * methods on it, so a null bill type throws NullPointerException there.
     */
    @DatabaseField(canBeNull = false, columnName = C_BILL_ID, foreign = true, foreignAutoRefresh = true)
    @JsonIgnore
    private BillType billType;

    @DatabaseField(canBeNull = false, columnName = C_USER_ID)
    @JsonProperty(C_USER_ID)
    private String userId;

    @DatabaseField(columnName = C_STATE, defaultValue = "0")
    @JsonProperty(C_STATE)
    private int state;

    /**
     * Sort position; the seven-argument constructor leaves it at 0.
     */
    @DatabaseField(columnName = C_ORDER)
    @JsonProperty(C_ORDER)
    private int order;

    @DatabaseField(columnName = C_BOOKS_ID)
    @JsonProperty(C_BOOKS_ID)
    private String booksId;

    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty(C_UPDATE_TIME)
    private Date updateTime;

    @DatabaseField(columnName = C_VERSION)
    @JsonProperty(C_VERSION)
    private long version;

    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @JsonProperty(C_OPERATOR_TYPE)
    private int operationType;

    public UserBill() {
    }

    /**
     * Matches the next constructor but leaves order at 0; no id is set because getId derives it.
     */
    public UserBill(BillType billType, String userId, String booksId, int state, Date updateTime, long version, int operationType) {
        this.billType = billType;
        this.userId = userId;
        this.booksId = booksId;
        this.state = state;
        this.updateTime = updateTime;
        this.version = version;
        this.operationType = operationType;
    }

    public UserBill(BillType billType, String userId, String booksId, int state, Date updateTime, long version, int operationType, int order) {
        this.billType = billType;
        this.userId = userId;
        this.booksId = booksId;
        this.state = state;
        this.updateTime = updateTime;
        this.version = version;
        this.operationType = operationType;
        this.order = order;
    }

    /**
     * Reads in the order writeToParcel writes; billType uses BillType's class loader so its
     * Creator can be found.
     */
    protected UserBill(Parcel in) {
        id = in.readString();
        billType = in.readParcelable(BillType.class.getClassLoader());
        userId = in.readString();
        state = in.readInt();
        order = in.readInt();
        booksId = in.readString();
        version = in.readLong();
        operationType = in.readInt();
        updateTime = new Date(in.readLong());
    }

    public static final Creator<UserBill> CREATOR = new Creator<UserBill>() {
        @Override
        public UserBill createFromParcel(Parcel in) {
            return new UserBill(in);
        }

        @Override
        public UserBill[] newArray(int size) {
            return new UserBill[size];
        }
    };

    /**
     * jsoniter calls this while encoding to add the ignored bill type as its id, or JSON null; a
     * single field needs no writeMore separator.
     */
    @JsonUnwrapper
    public void foreignToJson(JsonStream stream) throws IOException {
        stream.writeObjectField(C_BILL_ID);
        stream.writeVal(billType == null ? null : billType.getId());
    }

    /**
     * jsoniter calls this after decoding; a non-null id becomes a BillType built from that id
     * alone.
     */
    @JsonWrapper
    public void foreignFromJson(@JsonProperty(C_BILL_ID) String billId) {
        this.billType = billId == null ? null : new BillType(billId);
    }

    @Keep
    public String getId() {
        return billType.getId() + UB_ID_SEPARATOR + booksId;
    }

    /**
     * Only fills the field that toString prints; getId still returns the derived key.
     */
    @Keep
    public void setId(String id) {
        this.id = id;
    }

    public BillType getBillType() {
        return billType;
    }

    public void setBillType(BillType billType) {
        this.billType = billType;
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

    public String getBooksId() {
        return booksId;
    }

    public void setBooksId(String booksId) {
        this.booksId = booksId;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public int getOperationType() {
        return operationType;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    @Override
    public String toString() {
        // Prints the stored id field, which stays null on a new object until the row is loaded or
        // setId is called.
        return "UserBill{" +
                "id='" + id + '\'' +
                ", billType=" + billType.getId() +
                ", userId=" + userId +
                ", state=" + state +
                ", booksId=" + booksId +
                ", updateTime=" + updateTime +
                ", version=" + version +
                ", operationType=" + operationType +
                ", order=" + order +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeParcelable(billType, flags);
        dest.writeString(userId);
        dest.writeInt(state);
        dest.writeInt(order);
        dest.writeString(booksId);
        dest.writeLong(version);
        dest.writeInt(operationType);
        // A null update time is written as 0.
        dest.writeLong(updateTime == null ? 0 : updateTime.getTime());
    }

    /**
     * Agrees with equals, since both rely on getId.
     */
    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Two records are equal when they share bill type id and books id, whatever their user,
        // state or order; any object that is not a UserBill, null included, is unequal.
        return obj instanceof UserBill && ((UserBill) obj).getId().equals(getId());
    }
}
