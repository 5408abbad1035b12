/*
 * Models one row of the bk_recycle table, which names an item by its kind (TYPE_CHARGE,
 * TYPE_FUND_ACCOUNT or TYPE_BOOKS_TYPE) and its ID cid for a user, together with add time,
 * version, write time and operator type. The same fields travel through ORMLite, jsoniter and
 * Android Parcels. writeToParcel and the Parcel constructor must keep one field order. The nested
 * Raw class maps the same table with both timestamps left as strings.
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

@SinceVersion(version = 2.8)
@DatabaseTable(daoClass = JZDao.class, tableName = "bk_recycle")
public class RecycleBin implements Parcelable {
    /**
     * Values of the itype column, telling what kind of item cid refers to; stored as a plain int.
     */
    public static final int TYPE_CHARGE = 0;
    public static final int TYPE_FUND_ACCOUNT = 1;
    public static final int TYPE_BOOKS_TYPE = 2;

    /*rid:主键*/
    public static final String C_RID = "rid";
    /*用户id*/
    public static final String C_USER_ID = "cuserid";
    /*类型：0流水、1资金账户、2账本*/
    public static final String C_TYPE = "itype";
    /*对应的流水、资金账户、账本的ID*/
    public static final String C_TYPE_ID = "cid";
    /*clientadddate:记录此条数据的添加时间*/
    public static final String C_ADD_DATE = "clientadddate";
    /*version:与LoanCharge的data字段中version含义相同*/
    public static final String C_VERSION = "iversion";
    /*wdate:与LoanCharge的date字段中wdate含义相同*/
    public static final String C_UPDATE_TIME = "cwritedate";
    /*与LoanCharge表data字段中operatortype含义相同*/
    public static final String C_OPERATOR_TYPE = "operatortype";

    /**
     * Android rebuilds instances through this CREATOR, which hands the Parcel to the protected
     * constructor.
     */
    public static final Creator<RecycleBin> CREATOR = new Creator<RecycleBin>() {
        @Override
        public RecycleBin createFromParcel(Parcel in) {
            return new RecycleBin(in);
        }

        @Override
        public RecycleBin[] newArray(int size) {
            return new RecycleBin[size];
        }
    };
    /**
     * Primary key of bk_recycle, kept apart from cid, so rows are found by rid rather than by the
     * item's own ID.
     */
    @DatabaseField(id = true, columnName = C_RID)
    @JsonProperty(value = C_RID)
    private String rid;
    @DatabaseField(columnName = C_USER_ID, canBeNull = false)
    @JsonProperty(value = C_USER_ID)
    private String userId;
    /**
     * R_TYPE marks the field but checks nothing, so any int can be stored.
     */
    @DatabaseField(columnName = C_TYPE)
    @JsonProperty(value = C_TYPE)
    @R_TYPE
    private int type;
    @DatabaseField(columnName = C_TYPE_ID)
    @JsonProperty(value = C_TYPE_ID)
    private String cid;
    /**
     * Both timestamps keep milliseconds in their column text.
     */
    @DatabaseField(columnName = C_ADD_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty(value = C_ADD_DATE)
    private Date addDate;
    @DatabaseField(columnName = C_VERSION)
    @JsonProperty(value = C_VERSION)
    private long version;
    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty(value = C_UPDATE_TIME)
    private Date updateTime;
    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @JsonProperty(value = C_OPERATOR_TYPE)
    private int operationType;

    public RecycleBin() {
    }

    /**
     * Copies userId, type and cid from the arguments; addDate, version, updateTime and
     * operationType stay at 0 or null until their setters run.
     */
    public RecycleBin(String userId, @R_TYPE int type, String cid) {
        this.rid = this.type + "_" + cid;
        this.userId = userId;
        this.type = type;
        this.cid = cid;
    }

    /**
     * Reads in writeToParcel's order; changing one side alone shifts every later field.
     */
    protected RecycleBin(Parcel in) {
        rid = in.readString();
        userId = in.readString();
        type = in.readInt();
        cid = in.readString();
        // A null date was written as 0, so it comes back as a Date at epoch 0, not null;
        // updateTime behaves the same way.
        addDate = new Date(in.readLong());
        version = in.readLong();
        updateTime = new Date(in.readLong());
        operationType = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the fixed order the Parcel constructor reads them, dates as epoch
     * milliseconds with null as 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(rid);
        dest.writeString(userId);
        dest.writeInt(type);
        dest.writeString(cid);
        dest.writeLong(addDate == null ? 0 : addDate.getTime());
        dest.writeLong(version);
        dest.writeLong(updateTime == null ? 0 : updateTime.getTime());
        dest.writeInt(operationType);
    }

    public String getRid() {
        return rid;
    }

    public void setRid(String rid) {
        this.rid = rid;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @R_TYPE
    public int getType() {
        return type;
    }

    public void setType(@R_TYPE int type) {
        this.type = type;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public Date getAddDate() {
        return addDate;
    }

    public void setAddDate(Date addDate) {
        this.addDate = addDate;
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

    /**
     * Lists every field for logs; rid and cid are quoted, the other values printed bare.
     */
    @Override
    public String toString() {
        return "RecycleBin{" +
                "rid='" + rid + '\'' +
                ", userId=" + userId +
                ", type=" + type +
                ", cid='" + cid + '\'' +
                ", addDate=" + addDate +
                ", updateTime=" + updateTime +
                ", version=" + version +
                ", operationType=" + operationType +
                '}';
    }

    public @interface R_TYPE {

    }

    //原始数据，同步与备份用
    @DatabaseTable(daoClass = JZDao.class, tableName = "bk_recycle")
    public static final class Raw {
        /**
         * Raw fields match RecycleBin one for one, but both timestamps stay as the stored strings,
         * so reading or writing a row parses no dates.
         */
        @DatabaseField(id = true, columnName = C_RID)
        @JsonProperty(C_RID)
        public String rid;
        @DatabaseField(columnName = C_USER_ID, canBeNull = false)
        @JsonProperty(C_USER_ID)
        public String userId;
        @DatabaseField(columnName = C_TYPE)
        @JsonProperty(C_TYPE)
        public int type;
        @DatabaseField(columnName = C_TYPE_ID)
        @JsonProperty(C_TYPE_ID)
        public String cid;
        @DatabaseField(columnName = C_ADD_DATE, format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty(C_ADD_DATE)
        public String addDate;
        @DatabaseField(columnName = C_VERSION)
        @JsonProperty(C_VERSION)
        public long version;
        @DatabaseField(columnName = C_UPDATE_TIME, format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty(C_UPDATE_TIME)
        public String updateTime;
        @DatabaseField(columnName = C_OPERATOR_TYPE)
        @JsonProperty(C_OPERATOR_TYPE)
        public int operationType;
    }
}
