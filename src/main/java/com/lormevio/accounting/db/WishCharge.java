/*
 * Maps one row of bk_wish_charge, a money entry tied to a Wish through the wishid foreign key and
 * to a user. ORMLite loads the linked Wish automatically, while JSON carries only the wish id and
 * a bill date at day precision: foreignToJson writes both and foreignFromJson rebuilds them.
 * Parcelable copies the full record by nesting the Wish's own parcel. The nested Raw class maps
 * the same table with the wish id and both dates as plain strings.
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
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 心愿的收支记录
 */
@SinceVersion(version = 2.7)
@DatabaseTable(daoClass = JZDao.class, tableName = "bk_wish_charge")
public class WishCharge implements Parcelable {

    public static final String C_CHARGE_ID = "chargeid";
    public static final String C_WISH_ID = "wishid";
    public static final String C_USER_ID = "cuserid";
    public static final String C_MONEY = "money";
    public static final String C_MEMO = "memo";
    public static final String C_TYPE = "itype";
    public static final String C_BILL_DATE = "cbilldate";
    public static final String C_UPDATE_DATE = "cwritedate";
    public static final String C_VERSION = "iversion";
    public static final String C_OPERATOR_TYPE = "operatortype";

    private static SimpleDateFormat dateFormat;

    @Retention(RetentionPolicy.SOURCE)
    public @interface TYPE {

    }

    public static final int TYPE_IN = 0x00;
    public static final int TYPE_OUT = 0x01;

    @DatabaseField(columnName = C_CHARGE_ID, id = true)
    @JsonProperty("chargeid")
    private String chargeId;

    /**
     * The wishid column holds the wish's id and is NOT NULL, so a charge cannot be inserted
     * without a Wish. foreignAutoRefresh loads that Wish's row when the charge is read.
     */
    @DatabaseField(columnName = C_WISH_ID, canBeNull = false, foreign = true, foreignAutoRefresh = true)
    @JsonIgnore
    private Wish wish;

    @DatabaseField(columnName = C_USER_ID, canBeNull = false)
    @JsonProperty("cuserid")
    private String userId;

    @DatabaseField(columnName = C_MONEY)
    @JsonProperty("money")
    private double money;

    @DatabaseField(columnName = C_MEMO)
    @JsonProperty("memo")
    private String memo;

    @DatabaseField(columnName = C_TYPE)
    @JsonProperty("itype")
    private int type;

    /**
     * Stored as yyyy-MM-dd text and indexed; it is left out of default JSON because foreignToJson
     * writes it through DateUtils' format instead.
     */
    @DatabaseField(columnName = C_BILL_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd", index = true)
    @JsonIgnore
    private Date billDate;

    @DatabaseField(columnName = C_UPDATE_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty("cwritedate")
    private Date writeDate;

    @DatabaseField(columnName = C_VERSION)
    @JsonProperty("iversion")
    private long version;

    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @JsonProperty("operatortype")
    private int operationType;


    public WishCharge() {
    }

    /**
     * Sets only the key; the Wish must still be set before inserting, because its column cannot be
     * null.
     */
    public WishCharge(String chargeId) {
        this.chargeId = chargeId;
    }

    public static final Creator<WishCharge> CREATOR = new Creator<WishCharge>() {
        @Override
        public WishCharge createFromParcel(Parcel in) {
            return new WishCharge(in);
        }

        @Override
        public WishCharge[] newArray(int size) {
            return new WishCharge[size];
        }
    };

    /**
     * Reads the fields in writeToParcel's exact order; the Wish is rebuilt through its own Creator
     * and class loader.
     */
    protected WishCharge(Parcel in) {
        chargeId = in.readString();
        wish = in.readParcelable(Wish.class.getClassLoader());
        userId = in.readString();
        money = in.readDouble();
        memo = in.readString();
        type = in.readInt();
        // Null dates were written as 0, so both come back as Dates at epoch 0, never as null.
        billDate = new Date(in.readLong());
        writeDate = new Date(in.readLong());
        version = in.readLong();
        operationType = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(chargeId);
        // Nests the whole Wish parcel, including its Remind, so the receiver gets a full copy of
        // the wish and not just its id.
        dest.writeParcelable(wish, flags);
        dest.writeString(userId);
        dest.writeDouble(money);
        dest.writeString(memo);
        dest.writeInt(type);
        dest.writeLong(billDate == null ? 0 : billDate.getTime());
        dest.writeLong(writeDate == null ? 0 : writeDate.getTime());
        dest.writeLong(version);
        dest.writeInt(operationType);
    }

    @JsonUnwrapper
    public void foreignToJson(JsonStream stream) throws IOException {
        // Writes wishid as the wish's id, or null when no Wish is set.
        stream.writeObjectField(C_WISH_ID);
        stream.writeVal(null == wish ? null : wish.getWishId());
        // writeMore emits the separator between the two added fields; without it, cbilldate would
        // run straight into the wishid value.
        stream.writeMore();

        stream.writeObjectField(C_BILL_DATE);
        // Formats the bill date with DateUtils.getDateFormat(), the same formatter foreignFromJson
        // parses with, so a round trip keeps the value; a null date is written as null.
        stream.writeVal(null != billDate ? DateUtils.getDateFormat().format(billDate.getTime()) : null);
    }

    /**
     * The wish id becomes a Wish carrying only that id.
     */
    @JsonWrapper
    public void foreignFromJson(@JsonProperty(C_WISH_ID) String wishId, @JsonProperty(C_BILL_DATE) String bill_date) {
        wish = null == wishId ? null : new Wish(wishId);
        try {
            // A null string clears the bill date. A parse failure is swallowed before the
            // assignment, so billDate keeps its previous value, which is null on a freshly decoded
            // object.
            billDate = bill_date != null ? DateUtils.getDateFormat().parse(bill_date) : null;
        } catch (Exception e) {

        }
    }

    public Wish getWish() {
        return wish;
    }

    public void setWish(Wish wish) {
        this.wish = wish;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getChargeId() {
        return chargeId;
    }

    public void setChargeId(String chargeId) {
        this.chargeId = chargeId;
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public int getType() {
        return type;
    }

    public void setType(@TYPE int type) {
        this.type = type;
    }

    public Date getBillDate() {
        return billDate;
    }

    public void setBillDate(Date billDate) {
        this.billDate = billDate;
    }

    public Date getWriteDate() {
        return writeDate;
    }

    public void setWriteDate(Date writeDate) {
        this.writeDate = writeDate;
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

    //原始数据，同步与备份用
    @DatabaseTable(daoClass = JZDao.class, tableName = "bk_wish_charge")
    public static final class Raw {
        @DatabaseField(columnName = C_CHARGE_ID, id = true)
        @JsonProperty(C_CHARGE_ID)
        public String chargeId;
        /**
         * The wish id as a plain string, so raw rows load without fetching the Wish row.
         */
        @DatabaseField(columnName = C_WISH_ID, canBeNull = false)
        @JsonProperty(C_WISH_ID)
        public String wish;
        @DatabaseField(columnName = C_USER_ID, canBeNull = false)
        @JsonProperty(C_USER_ID)
        public String userId;
        @DatabaseField(columnName = C_MONEY)
        @JsonProperty(C_MONEY)
        public double money;
        @DatabaseField(columnName = C_MEMO)
        @JsonProperty(C_MEMO)
        public String memo;
        @DatabaseField(columnName = C_TYPE)
        @JsonProperty(C_TYPE)
        public int type;
        /**
         * Bill date kept as its stored yyyy-MM-dd text, with the same index as the main mapping.
         */
        @DatabaseField(columnName = C_BILL_DATE, format = "yyyy-MM-dd", index = true)
        @JsonProperty(C_BILL_DATE)
        public String billDate;
        @DatabaseField(columnName = C_UPDATE_DATE, format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty(C_UPDATE_DATE)
        public String writeDate;
        @DatabaseField(columnName = C_VERSION)
        @JsonProperty(C_VERSION)
        public long version;
        @DatabaseField(columnName = C_OPERATOR_TYPE)
        @JsonProperty(C_OPERATOR_TYPE)
        public int operationType;
    }
}
