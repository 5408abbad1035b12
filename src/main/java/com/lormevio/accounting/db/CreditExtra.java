/*
 * Maps one row of the bk_user_credit table to an object that ORMLite stores, jsoniter reads and
 * writes as JSON, and Android passes in a Parcel. The fund account and remind links are foreign
 * rows in the database but are left out of the automatic JSON mapping. Instead, foreignToJson
 * writes their id strings and foreignFromJson rebuilds objects from those ids. writeToParcel and
 * the Parcel constructor must keep one field order, because a Parcel is read back by position. Raw
 * maps the same table with public fields, plain id strings for the two links and text for the
 * update time.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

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
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

@SinceVersion(version = 1.7)
@DatabaseTable(daoClass = JZDao.class, tableName = "bk_user_credit")
public class CreditExtra implements Parcelable {

    /**
     * ORMLite fills this from the database on insert. It is kept out of JSON, so JSON from this
     * class carries no local row id.
     */
    @DatabaseField(columnName = C_ID, generatedId = true)
    @JsonIgnore
    private long _id;

    @DatabaseField(columnName = C_USER_ID)
    @JsonProperty(C_USER_ID)
    private String userId;

    @DatabaseField(columnName = C_QUOTA)
    @JsonProperty(C_QUOTA)
    private double quota;

    /**
     * New objects start with 20 here and 10 for paymentDueDate; a loaded row or the setters
     * replace these, and no code here checks their range.
     */
    @DatabaseField(columnName = C_BILL_DATE)
    @JsonProperty(C_BILL_DATE)
    private int billDate = 20;

    @DatabaseField(columnName = C_PAYMENT_DUE_DATE)
    @JsonProperty(C_PAYMENT_DUE_DATE)
    private int paymentDueDate = 10;

    /**
     * Starts at 1 for new objects; like the other ints, a loaded row overwrites it.
     */
    @DatabaseField(columnName = C_USE_BILL_DATE)
    @JsonProperty(C_USE_BILL_DATE)
    private int useBillDate = 1;


    /**
     * defaultValue gives the column a default of 0, the same value the field starts with in a new
     * object.
     */
    @DatabaseField(columnName = C_BILL_DATE_IN_BILL, defaultValue = "0")
    @JsonProperty(C_BILL_DATE_IN_BILL)
    private int billDateInBill = 0;

    /**
     * ORMLite keeps only the Remind id in cremindid. With auto refresh limited to one level, it
     * loads that Remind row when this row is read. The column may be null, meaning no remind.
     */
    @DatabaseField(columnName = C_REMIND_ID, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    @JsonIgnore
    private Remind remind;

    /**
     * Loaded like remind, but canBeNull=false makes the column NOT NULL, so a row needs a fund
     * account to be stored. getCreditId and foreignToJson both read through this reference.
     */
    @DatabaseField(columnName = C_FUND_ID, canBeNull = false, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    @JsonIgnore
    private FundAccount fundAccount;

    @DatabaseField(columnName = C_VERSION)
    @JsonProperty(C_VERSION)
    private long version;

    /**
     * DATE_STRING stores the time as text in this millisecond pattern instead of as a number.
     */
    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty(C_UPDATE_TIME)
    private Date updateTime;

    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @JsonProperty(C_OPERATOR_TYPE)
    private int operationType;

    /**
     * Compared against the TYPE_* codes below; setType itself accepts any int.
     */
    @DatabaseField(columnName = C_ITYPE)
    @JsonProperty(C_ITYPE)
    private int type;

    /**
     * Each constant is both a column name and a JSON key, here and in Raw, so changing one changes
     * the table schema and the JSON format together.
     */
    public static final String C_ID = BaseColumns._ID;
    public static final String C_USER_ID = "cuserid";
    public static final String C_QUOTA = "iquota";
    public static final String C_BILL_DATE = "cbilldate";
    public static final String C_PAYMENT_DUE_DATE = "crepaymentdate";
    public static final String C_REMIND_ID = "cremindid";
    public static final String C_UPDATE_TIME = "cwritedate";
    public static final String C_OPERATOR_TYPE = "operatortype";
    public static final String C_VERSION = "iversion";
    public static final String C_USE_BILL_DATE = "ibilldatesettlement";
    public static final String C_FUND_ID = "cfundid";

    @SinceVersion(version = 2.6)
    public static final String C_ITYPE = "itype";
    @SinceVersion(version = 3.0)
    public static final String C_BILL_DATE_IN_BILL = "ibilldateinbill";


    @Retention(RetentionPolicy.SOURCE)
    public @interface TYPE {
    }

    /**
     * Values for the type field.
     */
    public static final int TYPE_CREDIT = 0;
    public static final int TYPE_HUABEI = 1;
    public static final int TYPE_BAITIAO = 2;


    /**
     * Reads through fundAccount, so the credit id is the same value as the fund account's id.
     */
    public String getCreditId() {
        return fundAccount.getFundId();
    }

    /**
     * Replaces the whole fundAccount with a new object built from the id alone, dropping any
     * fields of an account that was loaded before.
     */
    public void setCreditId(String creditId) {
        fundAccount = new FundAccount(creditId);
    }

    /**
     * jsoniter calls this while writing the object. It adds the two reference ids as flat keys in
     * place of the ignored fundAccount and remind fields, and writeMore places the separator
     * between them. A null remind is written as JSON null.
     */
    @JsonUnwrapper
    public void foreignToJson(JsonStream out) throws IOException {
        out.writeObjectField(C_FUND_ID);
        out.writeVal(fundAccount.getFundId());
        out.writeMore();
        out.writeObjectField(C_REMIND_ID);
        out.writeVal(remind == null ? null : remind.getRemindId());
    }

    /**
     * jsoniter calls this with the cfundid and cremindid values it read. Each non-null id becomes
     * a new object holding just that id; a missing or null id leaves the reference null.
     */
    @JsonWrapper
    public void foreignFromJson(@JsonProperty(C_FUND_ID) String fundAccountId, @JsonProperty(C_REMIND_ID) String remindId) {
        this.fundAccount = fundAccountId == null ? null : new FundAccount(fundAccountId);
        this.remind = remindId != null ? new Remind(remindId) : null;
    }


    public CreditExtra() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; reordering either side shifts every later
     * value. A null updateTime was sent as 0, so it comes back as a Date at 0 ms, not as null.
     */
    protected CreditExtra(Parcel in) {
        fundAccount = in.readParcelable(FundAccount.class.getClassLoader());
        userId = in.readString();
        remind = in.readParcelable(Remind.class.getClassLoader());
        quota = in.readDouble();
        billDate = in.readInt();
        paymentDueDate = in.readInt();
        useBillDate = in.readInt();
        billDateInBill = in.readInt();
        version = in.readLong();
        updateTime = new Date(in.readLong());
        operationType = in.readInt();
        type = in.readInt();
    }

    /**
     * Keeps the passed account object itself, so later changes to it show through getFundAccount.
     */
    public CreditExtra(FundAccount account) {
        this.fundAccount = account;
    }

    public CreditExtra(String creditID) {
        this.fundAccount = new FundAccount(creditID);
    }

    /**
     * The two references are written as nested Parcelables. A null updateTime is written as 0 so
     * that a long is always present for the reader.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(fundAccount, flags);
        dest.writeString(userId);
        dest.writeParcelable(remind, flags);
        dest.writeDouble(quota);
        dest.writeInt(billDate);
        dest.writeInt(paymentDueDate);
        dest.writeInt(useBillDate);
        dest.writeInt(billDateInBill);
        dest.writeLong(version);
        dest.writeLong(updateTime == null ? 0 : updateTime.getTime());
        dest.writeInt(operationType);
        dest.writeInt(type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild single objects and arrays from a Parcel through the protected
     * constructor.
     */
    public static final Creator<CreditExtra> CREATOR = new Creator<CreditExtra>() {
        @Override
        public CreditExtra createFromParcel(Parcel in) {
            return new CreditExtra(in);
        }

        @Override
        public CreditExtra[] newArray(int size) {
            return new CreditExtra[size];
        }
    };

    /**
     * Gives access to the generated row id, which is the one field JSON never carries for this
     * class.
     */
    public long _getId() {
        return _id;
    }

    public void _setId(long _id) {
        this._id = _id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public double getQuota() {
        return quota;
    }

    public void setQuota(double quota) {
        this.quota = quota;
    }

    public int getBillDate() {
        return billDate;
    }

    public void setBillDate(int billDate) {
        this.billDate = billDate;
    }

    public int getPaymentDueDate() {
        return paymentDueDate;
    }

    public void setPaymentDueDate(int paymentDueDate) {
        this.paymentDueDate = paymentDueDate;
    }

    public Remind getRemind() {
        return remind;
    }

    public void setRemind(Remind remind) {
        this.remind = remind;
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

    public FundAccount getFundAccount() {
        return fundAccount;
    }

    public void setFundAccount(FundAccount fundAccount) {
        this.fundAccount = fundAccount;
    }

    public int getUseBillDate() {
        return useBillDate;
    }

    public void setUseBillDate(int useBillDate) {
        this.useBillDate = useBillDate;
    }

    public int getBillDateInBill() {
        return billDateInBill;
    }

    public void setBillDateInBill(int billDateInBill) {
        this.billDateInBill = billDateInBill;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Maps the same bk_user_credit columns with public fields and no foreign loading. remind and
     * fundAccount hold the id strings, and updateTime holds the column text. Unlike CreditExtra,
     * _id is included in JSON. There are no field defaults here, so ints that are never set stay
     * 0.
     */
    @DatabaseTable(daoClass = JZDao.class, tableName = "bk_user_credit")
    public static final class Raw {

        @DatabaseField(columnName = CreditExtra.C_ID, generatedId = true)
        @JsonProperty(CreditExtra.C_ID)
        public long _id;

        @DatabaseField(columnName = CreditExtra.C_USER_ID)
        @JsonProperty(CreditExtra.C_USER_ID)
        public String userId;

        @DatabaseField(columnName = CreditExtra.C_QUOTA)
        @JsonProperty(CreditExtra.C_QUOTA)
        public double quota;

        @DatabaseField(columnName = CreditExtra.C_BILL_DATE)
        @JsonProperty(CreditExtra.C_BILL_DATE)
        public int billDate;

        @DatabaseField(columnName = CreditExtra.C_PAYMENT_DUE_DATE)
        @JsonProperty(CreditExtra.C_PAYMENT_DUE_DATE)
        public int paymentDueDate;

        @DatabaseField(columnName = CreditExtra.C_USE_BILL_DATE)
        @JsonProperty(CreditExtra.C_USE_BILL_DATE)
        public int useBillDate;

        @DatabaseField(columnName = CreditExtra.C_REMIND_ID)
        @JsonProperty(CreditExtra.C_REMIND_ID)
        public String remind;

        @DatabaseField(columnName = CreditExtra.C_ITYPE)
        @JsonProperty(CreditExtra.C_ITYPE)
        public int type;

        /**
         * NOT NULL as in CreditExtra, so a Raw row needs a fund id to be stored.
         */
        @DatabaseField(columnName = CreditExtra.C_FUND_ID, canBeNull = false)
        @JsonProperty(CreditExtra.C_FUND_ID)
        public String fundAccount;

        @DatabaseField(columnName = CreditExtra.C_VERSION)
        @JsonProperty(CreditExtra.C_VERSION)
        public long version;

        /**
         * Holds the stored text of the update time rather than a parsed Date.
         */
        @DatabaseField(columnName = CreditExtra.C_UPDATE_TIME, format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty(CreditExtra.C_UPDATE_TIME)
        public String updateTime;

        @DatabaseField(columnName = CreditExtra.C_OPERATOR_TYPE)
        @JsonProperty(CreditExtra.C_OPERATOR_TYPE)
        public int operationType;

        @DatabaseField(columnName = CreditExtra.C_BILL_DATE_IN_BILL, defaultValue = "0")
        @JsonProperty(CreditExtra.C_BILL_DATE_IN_BILL)
        public int billDateInBill;
    }
}
