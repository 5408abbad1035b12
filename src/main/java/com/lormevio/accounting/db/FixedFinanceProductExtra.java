/*
 * Holds one row of bk_fixed_finance_product_extra, which links a product id to the id in the cid
 * column (kept in userChargeId) together with a date-only start date, and moves it between
 * ORMLite, jsoniter JSON and Android Parcel. The start date is the only field that needs custom
 * JSON handling. It is ignored by normal mapping, written as a formatted string by foreignToJson
 * and parsed back by foreignFromJson. The Parcel constructor reads fields in the order
 * writeToParcel writes them. Raw maps the same table with the dates kept as strings.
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
import java.util.Date;

@SinceVersion(version = 3.6)
@DatabaseTable(tableName = "bk_fixed_finance_product_extra", daoClass = JZDao.class)
public class FixedFinanceProductExtra implements Parcelable {

    /**
     * Column names are also the JSON keys and are reused by Raw. C_PRODUCT_ID here is productid,
     * which differs from the cproductid column of the product table.
     */
    public static final String C_EXTRA_ID = "extraid";
    public static final String C_USER_ID = "cuserid";
    public static final String C_ID = "cid";
    public static final String C_PRODUCT_ID = "productid";
    public static final String C_START_DATE = "cstartdate";
    public static final String C_UPDATE_TIME = "cwritedate";
    public static final String C_VERSION = "iversion";
    public static final String C_OPERATOR_TYPE = "operatortype";

    @DatabaseField(columnName = C_EXTRA_ID, id = true)
    @JsonProperty(C_EXTRA_ID)
    private String extraId;

    @DatabaseField(columnName = C_USER_ID)
    @JsonProperty(C_USER_ID)
    private String userId;

    /**
     * Stored as date-only text, so the time of day is lost in the database. JsonIgnore sends it
     * through foreignToJson and foreignFromJson instead.
     */
    @DatabaseField(columnName = C_START_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    @JsonIgnore
    private Date startDate;

    /**
     * The cid column and JSON key are held in a field named userChargeId, and its getter and
     * setter use that name too.
     */
    @DatabaseField(columnName = C_ID)
    @JsonProperty(C_ID)
    private String userChargeId;

    /**
     * A plain text id rather than an ORMLite foreign reference, so reading this row never loads
     * the product.
     */
    @DatabaseField(columnName = C_PRODUCT_ID)
    @JsonProperty(C_PRODUCT_ID)
    private String productId;

    /**
     * Keeps milliseconds in the database and is mapped to JSON directly under its column name.
     */
    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty(C_UPDATE_TIME)
    private Date updateTime;

    @DatabaseField(columnName = C_VERSION)
    @JsonProperty(C_VERSION)
    private long version;

    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @JsonProperty(C_OPERATOR_TYPE)
    private int operatorType;


    /**
     * Adds the start date to the JSON object as a DateUtils.getDateFormat string, or null when it
     * is unset. The leading writeMore writes the separator that goes before this pair.
     */
    @JsonUnwrapper
    public void foreignToJson(JsonStream stream) throws IOException {

        stream.writeMore();
        stream.writeObjectField(C_START_DATE);
        stream.writeVal(startDate == null ? null : DateUtils.getDateFormat().format(startDate.getTime()));
    }

    /**
     * A null string leaves startDate null. A string the date format cannot parse is dropped
     * silently, and startDate keeps its previous value.
     */
    @JsonWrapper
    public void foreignFromJson(@JsonProperty(C_START_DATE) String startDate) {
        try {
            this.startDate = startDate == null ? null : DateUtils.getDateFormat().parse(startDate);
        } catch (Exception ignore) { }
    }

    /**
     * ORMLite creates objects read from the table through this no-argument constructor.
     */
    public FixedFinanceProductExtra() {
    }

    public FixedFinanceProductExtra(String extraId) {
        this.extraId = extraId;
    }

    public String getExtraId() {
        return extraId;
    }

    public void setExtraId(String extraId) {
        this.extraId = extraId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public String getUserChargeId() {
        return userChargeId;
    }

    public void setUserChargeId(String userChargeId) {
        this.userChargeId = userChargeId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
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

    public int getOperatorType() {
        return operatorType;
    }

    public void setOperatorType(int operatorType) {
        this.operatorType = operatorType;
    }

    /**
     * Reads in the order that writeToParcel writes: strings, then both dates and the version as
     * longs, then operatorType as an int. A change on one side must be matched on the other, or
     * every later read shifts.
     */
    protected FixedFinanceProductExtra(Parcel in) {
        extraId = in.readString();
        userId = in.readString();
        startDate = new Date(in.readLong());
        userChargeId = in.readString();
        productId = in.readString();
        updateTime = new Date(in.readLong());
        version = in.readLong();
        operatorType = in.readInt();
    }

    public static final Creator<FixedFinanceProductExtra> CREATOR = new Creator<FixedFinanceProductExtra>() {
        @Override
        public FixedFinanceProductExtra createFromParcel(Parcel in) {
            return new FixedFinanceProductExtra(in);
        }

        @Override
        public FixedFinanceProductExtra[] newArray(int size) {
            return new FixedFinanceProductExtra[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Null dates are written as 0. The order of these writes is exactly what the Parcel
     * constructor expects.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(extraId);
        dest.writeString(userId);
        dest.writeLong(startDate == null ? 0 : startDate.getTime());
        dest.writeString(userChargeId);
        dest.writeString(productId);
        dest.writeLong(updateTime == null ? 0 : updateTime.getTime());
        dest.writeLong(version);
        dest.writeInt(operatorType);
    }

    //原始数据，同步与备份用
    @DatabaseTable(tableName = "bk_fixed_finance_product_extra", daoClass = JZDao.class)
    public static final class Raw {
        @DatabaseField(columnName = C_EXTRA_ID, id = true)
        @JsonProperty(C_EXTRA_ID)
        public String extraId;
        @DatabaseField(columnName = C_USER_ID)
        @JsonProperty(C_USER_ID)
        public String userId;
        /**
         * Holds the column's stored text as it is, without the Date conversion that the outer
         * startDate field gets.
         */
        @DatabaseField(columnName = C_START_DATE, format = "yyyy-MM-dd")
        @JsonProperty(C_START_DATE)
        public String startDate;
        @DatabaseField(columnName = C_ID)
        @JsonProperty(C_ID)
        public String userChargeId;
        @DatabaseField(columnName = C_PRODUCT_ID)
        @JsonProperty(C_PRODUCT_ID)
        public String productId;
        /**
         * Kept as the stored text with its milliseconds, not converted to a Date.
         */
        @DatabaseField(columnName = C_UPDATE_TIME, format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty(C_UPDATE_TIME)
        public String updateTime;
        @DatabaseField(columnName = C_VERSION)
        @JsonProperty(C_VERSION)
        public long version;
        @DatabaseField(columnName = C_OPERATOR_TYPE)
        @JsonProperty(C_OPERATOR_TYPE)
        public int operatorType;
    }
}
