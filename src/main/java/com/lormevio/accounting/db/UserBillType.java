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

import java.util.Date;

/**
 * 用户记账类型：每个用户、每个账本各自的一套收支类别（取代 bk_user_bill + bk_bill_type）。
 */
@SinceVersion(version = 2.6)
@DatabaseTable(tableName = "bk_user_bill_type", daoClass = JZDao.class)
public class UserBillType implements Parcelable {

    public static final String C_ID = "cid";
    public static final String C_BILL_ID = "cbillid";
    public static final String C_USER_ID = "cuserid";
    public static final String C_BOOKS_ID = "cbooksid";
    public static final String C_NAME = "cname";
    public static final String C_COLOR = "ccolor";
    public static final String C_ICON = "cicoin";
    public static final String C_TYPE = "itype";//0 收入 1 支出
    public static final String C_ORDER = "iorder";
    public static final String C_VERSION = "iversion";
    public static final String C_OPERATOR_TYPE = "operatortype";
    public static final String C_UPDATE_TIME = "cwritedate";

    /**
     * Row key; new rows take max(cid)+1 given by the caller, so a given id is inserted as is.
     */
    @DatabaseField(columnName = C_ID, generatedId = true, allowGeneratedIdInsert = true)
    @JsonIgnore
    private long id;

    /**
     * Indexed with the user and books columns, because rows are looked up by bill, user and book.
     */
    @DatabaseField(columnName = C_BILL_ID, index = true)
    @JsonProperty(C_BILL_ID)
    private String billId;

    @DatabaseField(columnName = C_USER_ID, index = true)
    @JsonProperty(C_USER_ID)
    private String userId;

    @DatabaseField(columnName = C_BOOKS_ID, index = true)
    @JsonProperty(C_BOOKS_ID)
    private String booksId;

    @DatabaseField(columnName = C_NAME)
    @JsonProperty(C_NAME)
    private String name;

    @DatabaseField(columnName = C_COLOR)
    @JsonProperty(C_COLOR)
    private String color;

    @DatabaseField(columnName = C_ICON)
    @JsonProperty(C_ICON)
    private String icon;

    @DatabaseField(columnName = C_TYPE)
    @JsonProperty(C_TYPE)
    private int type;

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

    public static final Creator<UserBillType> CREATOR = new Creator<UserBillType>() {
        @Override
        public UserBillType createFromParcel(Parcel in) {
            return new UserBillType(in);
        }

        @Override
        public UserBillType[] newArray(int size) {
            return new UserBillType[size];
        }
    };

    public UserBillType() {
    }

    /**
     * Leaves the row id at 0, so on create the database assigns the next id.
     */
    public UserBillType(String billId, String userId, String booksId) {
        this.billId = billId;
        this.userId = userId;
        this.booksId = booksId;
    }

    /**
     * Field order must match writeToParcel. Unlike copyFrom, the row id is carried across.
     */
    protected UserBillType(Parcel in) {
        id = in.readLong();
        billId = in.readString();
        userId = in.readString();
        booksId = in.readString();
        name = in.readString();
        color = in.readString();
        icon = in.readString();
        type = in.readInt();
        order = in.readInt();
        version = in.readLong();
        operationType = in.readInt();
        long time = in.readLong();
        // 0 stands for a null time, the same as in writeToParcel.
        updateTime = time == 0 ? null : new Date(time);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(billId);
        dest.writeString(userId);
        dest.writeString(booksId);
        dest.writeString(name);
        dest.writeString(color);
        dest.writeString(icon);
        dest.writeInt(type);
        dest.writeInt(order);
        dest.writeLong(version);
        dest.writeInt(operationType);
        dest.writeLong(updateTime == null ? 0 : updateTime.getTime());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Carries an old bk_user_bill row (and its bk_bill_type) over to the new table; the row id
     * is left for the database to give.
     */
    public static UserBillType fromOldUserBill(UserBill userBill) {
        // If getBillType() returns null, the next line throws NullPointerException.
        BillType billType = userBill.getBillType();
        // The bill id is the old bill type's id, so a category keeps its id when moved to the new
        // table.
        UserBillType result = new UserBillType(billType.getId(), userBill.getUserId(), userBill.getBooksId());
        result.name = billType.getName();
        result.color = billType.getColor();
        result.icon = billType.getIcon();
        result.type = billType.getType();
        // Order, version, operation type and update time come from the user bill row, not from the
        // bill type.
        result.order = userBill.getOrder();
        result.version = userBill.getVersion();
        result.operationType = userBill.getOperationType();
        result.updateTime = userBill.getUpdateTime();
        return result;
    }

    /**
     * A copy without the row id, so it is inserted as a new row.
     */
    public static UserBillType copyFrom(UserBillType other) {
        // The Date is shared with the source rather than copied, so changing it in place changes
        // both objects.
        UserBillType result = new UserBillType(other.billId, other.userId, other.booksId);
        result.name = other.name;
        result.color = other.color;
        result.icon = other.icon;
        result.type = other.type;
        result.order = other.order;
        result.version = other.version;
        result.operationType = other.operationType;
        result.updateTime = other.updateTime;
        return result;
    }

    /**
     * Local row id only; JSON leaves it out.
     */
    public long _getId() {
        return id;
    }

    public void _setId(long id) {
        this.id = id;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getBooksId() {
        return booksId;
    }

    public void setBooksId(String booksId) {
        this.booksId = booksId;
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

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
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

    //用户记账类型表的原始数据，同步与备份用
    @DatabaseTable(tableName = "bk_user_bill_type", daoClass = JZDao.class)
    public static final class Raw {
        /**
         * The same generated-id rule as UserBillType: an id of 0 is assigned by the database, and
         * a set id is inserted as it is.
         */
        @DatabaseField(columnName = C_ID, generatedId = true, allowGeneratedIdInsert = true)
        @JsonIgnore
        public long id;
        @DatabaseField(columnName = C_BILL_ID, index = true)
        @JsonProperty(C_BILL_ID)
        public String billId;
        @DatabaseField(columnName = C_USER_ID, index = true)
        @JsonProperty(C_USER_ID)
        public String userId;
        @DatabaseField(columnName = C_BOOKS_ID, index = true)
        @JsonProperty(C_BOOKS_ID)
        public String booksId;
        @DatabaseField(columnName = C_NAME)
        @JsonProperty(C_NAME)
        public String name;
        @DatabaseField(columnName = C_COLOR)
        @JsonProperty(C_COLOR)
        public String color;
        @DatabaseField(columnName = C_ICON)
        @JsonProperty(C_ICON)
        public String icon;
        @DatabaseField(columnName = C_TYPE)
        @JsonProperty(C_TYPE)
        public int type;
        @DatabaseField(columnName = C_ORDER)
        @JsonProperty(C_ORDER)
        public int order;
        @DatabaseField(columnName = C_VERSION)
        @JsonProperty(C_VERSION)
        public long version;
        @DatabaseField(columnName = C_OPERATOR_TYPE)
        @JsonProperty(C_OPERATOR_TYPE)
        public int operationType;
        /**
         * The stored text of the write date, not parsed.
         */
        @DatabaseField(columnName = C_UPDATE_TIME, format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty(C_UPDATE_TIME)
        public String updateTime;
    }
}
