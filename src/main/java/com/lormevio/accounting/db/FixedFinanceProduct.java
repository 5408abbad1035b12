/*
 * Holds one row of bk_fixed_finance_product, with an amount, a rate, a term, three date-only dates
 * and links to three fund accounts and a remind, and moves it between ORMLite storage, jsoniter
 * JSON and Android Parcel. In the database each linked object is a foreign-key column holding its
 * id. In JSON each linked object travels only as an id: foreignToJson writes it and
 * foreignFromJson rebuilds it as an id-only object. The three date-only dates cross JSON the same
 * way, as formatted strings. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them, with a null date carried as 0. The nested Raw class maps the same
 * table with plain values, keeping ids and dates as strings.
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

@SinceVersion(version = 2.8)
@DatabaseTable(tableName = "bk_fixed_finance_product", daoClass = JZDao.class)
public class FixedFinanceProduct implements Parcelable {

    /**
     * Each column name is also the JSON key, and Raw reuses the same constants. Renaming one
     * therefore changes the table column, the JSON field and the Raw mapping together.
     */
    public static final String C_PRODUCT_ID = "cproductid";
    public static final String C_USER_ID = "cuserid";
    public static final String C_THISFUND_ID = "cthisfundid";
    public static final String C_TARGETFUND_ID = "ctargetfundid";
    public static final String C_ETARGETFUND_ID = "cetargetfundid";
    public static final String C_REMIND_ID = "cremindid";
    public static final String C_PRODUCT_NAME = "cproductname";
    public static final String C_MONEY = "imoney";
    public static final String C_MEMO = "cmemo";
    public static final String C_RATE = "irate";
    public static final String C_RATE_TYPE = "iratetype";
    public static final String C_TIME = "itime";
    public static final String C_TIME_TYPE = "itimetype";
    public static final String C_INTEREST_TYPE = "interesttype";
    public static final String C_START_DATE = "cstartdate";
    public static final String C_END_DATE = "cenddate";
    public static final String C_IS_END = "isend";
    public static final String C_UPDATE_TIME = "cwritedate";
    public static final String C_VERSION = "iversion";
    public static final String C_OPERATOR_TYPE = "operatortype";
    @SinceVersion(version = 3.6)
    public static final String C_SEND_DATE = "csenddate";

    /**
     *计息方向
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface RateTimeType {

    }

    //天
    public static final int TYPE_DAY = 0;
    //月
    public static final int TYPE_MONTH = 1;
    //年
    public static final int TYPE_YEAR = 2;

    /**
     * 计息方式
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface InterestType {

    }

    //每天
    public static final int EVERY_DAY = 1;
    //每期
    public static final int ONE_TIME = 0;

    /**
     * 计息是否结束
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface IsEnd {

    }

    public static final int END_YES = 1;
    public static final int END_NO = 0;

    /**
     * Primary key of the table. ORMLite looks rows up and updates them by this value, and the
     * id-only constructor sets nothing else.
     */
    @DatabaseField(columnName = C_PRODUCT_ID, id = true)
    @JsonProperty(C_PRODUCT_ID)
    private String productId;

    @DatabaseField(columnName = C_USER_ID)
    @JsonProperty(C_USER_ID)
    private String userId;

    /**
     * The column stores the account's id. foreignAutoRefresh makes ORMLite load the full
     * FundAccount whenever the product is read. JsonIgnore keeps the object itself out of JSON,
     * where foreignToJson writes only getFundId, or null when the field is null.
     */
    @DatabaseField(columnName = C_THISFUND_ID, foreign = true, foreignAutoRefresh = true)
    @JsonIgnore
    private FundAccount thisFund;

    /**
     * Same foreign-key and JSON handling as thisFund; a null reference is allowed and appears in
     * JSON as a null id.
     */
    @DatabaseField(columnName = C_TARGETFUND_ID, foreign = true, foreignAutoRefresh = true)
    @JsonIgnore
    private FundAccount targetFund;

    @DatabaseField(columnName = C_ETARGETFUND_ID, foreign = true, foreignAutoRefresh = true)
    @JsonIgnore
    private FundAccount eTargetFund;

    /**
     * The remind follows the same foreign-key pattern as the fund accounts. In JSON it is keyed by
     * getRemindId and is rebuilt as an id-only Remind.
     */
    @DatabaseField(columnName = C_REMIND_ID, foreign = true, foreignAutoRefresh = true)
    @JsonIgnore
    private Remind remind;

    @DatabaseField(columnName = C_PRODUCT_NAME)
    @JsonProperty(C_PRODUCT_NAME)
    private String name;

    @DatabaseField(columnName = C_MONEY)
    @JsonProperty(C_MONEY)
    private double money;

    @DatabaseField(columnName = C_MEMO)
    @JsonProperty(C_MEMO)
    private String memo;

    @DatabaseField(columnName = C_RATE)
    @JsonProperty(C_RATE)
    private double rate;

    /**
     * The column default of 1 equals TYPE_MONTH. As the shared RateTimeType mark shows, rateType
     * and timeType both take the TYPE_ constants.
     */
    @DatabaseField(columnName = C_RATE_TYPE, defaultValue = "1")
    @JsonProperty(C_RATE_TYPE)
    private @RateTimeType int rateType;

    @DatabaseField(columnName = C_TIME)
    @JsonProperty(C_TIME)
    private int time;

    @DatabaseField(columnName = C_TIME_TYPE, defaultValue = "1")
    @JsonProperty(C_TIME_TYPE)
    private @RateTimeType int timeType;

    /**
     * Takes EVERY_DAY or ONE_TIME. ONE_TIME is 0, the value a newly constructed object holds until
     * it is set.
     */
    @DatabaseField(columnName = C_INTEREST_TYPE)
    @JsonProperty(C_INTEREST_TYPE)
    private @InterestType int interestType;

    /**
     * Stored as date-only text, so the time of day is dropped on a database round trip: a value at
     * 14:30 reads back at the start of that day. JSON does not map this field directly; it goes
     * through foreignToJson and foreignFromJson.
     */
    @DatabaseField(columnName = C_START_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    @JsonIgnore
    private Date startDate;

    /**
     * Same date-only storage and JSON route as startDate.
     */
    @DatabaseField(columnName = C_END_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    @JsonIgnore
    private Date endDate;

    /**
     * The column default of 0 equals END_NO.
     */
    @DatabaseField(columnName = C_IS_END, defaultValue = "0")
    @JsonProperty(C_IS_END)
    private @IsEnd int isEnd;

    /**
     * Unlike the three date-only fields, this one keeps milliseconds in the database. It is mapped
     * to JSON directly under its column name rather than through foreignToJson.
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
     * Date-only like startDate and sent to JSON by foreignToJson. It is the last value both
     * written to and read from a Parcel.
     */
    @DatabaseField(columnName = C_SEND_DATE,dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    @JsonIgnore
    private Date sendDate;

    /**
     * jsoniter calls this to add the fields that JsonIgnore hides from normal output. Each linked
     * object becomes its id or JSON null, and each date becomes a DateUtils.getDateFormat string
     * or null. writeMore puts a separator between pairs and none follows the last one, so a pair
     * appended at the end needs a writeMore before it. The keys written here are the ones
     * foreignFromJson reads back.
     */
    @JsonUnwrapper
    public void foreignToJson(JsonStream stream) throws IOException {
        stream.writeObjectField(C_THISFUND_ID);
        stream.writeVal(thisFund == null ? null : thisFund.getFundId());
        stream.writeMore();
        stream.writeObjectField(C_TARGETFUND_ID);
        stream.writeVal(targetFund == null ? null : targetFund.getFundId());
        stream.writeMore();
        stream.writeObjectField(C_ETARGETFUND_ID);
        stream.writeVal(eTargetFund == null ? null : eTargetFund.getFundId());
        stream.writeMore();
        stream.writeObjectField(C_REMIND_ID);
        stream.writeVal(remind == null ? null : remind.getRemindId());
        stream.writeMore();
        stream.writeObjectField(C_START_DATE);
        stream.writeVal(startDate == null ? null : DateUtils.getDateFormat().format(startDate.getTime()));
        stream.writeMore();
        stream.writeObjectField(C_END_DATE);
        stream.writeVal(endDate == null ? null : DateUtils.getDateFormat().format(endDate.getTime()));
        stream.writeMore();
        stream.writeObjectField(C_SEND_DATE);
        stream.writeVal(sendDate == null ? null : DateUtils.getDateFormat().format(sendDate.getTime()));
    }

    /**
     * jsoniter passes in the values of these seven keys while building the object. A null id gives
     * a null reference. A date string that fails to parse is swallowed by its own catch, which
     * leaves that field as it was (null on a fresh object) and lets the remaining dates still be
     * read.
     */
    @JsonWrapper
    public void foreignFromJson(@JsonProperty(C_THISFUND_ID) String thisFundId

            , @JsonProperty(C_TARGETFUND_ID) String targetFundId
            , @JsonProperty(C_ETARGETFUND_ID) String etargetFundId
            , @JsonProperty(C_REMIND_ID) String remindId
            , @JsonProperty(C_START_DATE) String startDate, @JsonProperty(C_END_DATE) String endDate
            , @JsonProperty(C_SEND_DATE) String sendDate) {

        // A foreign reference is rebuilt as a bare FundAccount holding only its id; the other
        // fields stay empty until the account is loaded from the database. The remind comes back
        // the same way, as a bare Remind holding only its id.
        this.thisFund = thisFundId == null ? null : new FundAccount(thisFundId);
        this.targetFund = targetFundId == null ? null : new FundAccount(targetFundId);
        this.eTargetFund = etargetFundId == null ? null : new FundAccount(etargetFundId);
        this.remind = remindId == null ? null : new Remind(remindId);
        try {
            this.startDate = startDate == null ? null : DateUtils.getDateFormat().parse(startDate);
        } catch (Exception ignore) { }
        try {
            this.endDate = endDate == null ? null : DateUtils.getDateFormat().parse(endDate);
        } catch (Exception ignore) { }
        try {
            this.sendDate = sendDate == null ? null : DateUtils.getDateFormat().parse(sendDate);
        } catch (Exception ignore) { }
    }

    /**
     * ORMLite builds objects read from the table through this no-argument constructor.
     */
    public FixedFinanceProduct() {
    }

    /**
     * Creates an object with only the key set, the same id-only shape that foreignFromJson builds
     * for fund accounts and reminds.
     */
    public FixedFinanceProduct(String productId) {
        this.productId = productId;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Inserting, removing or
     * reordering a field on one side but not the other shifts every later read. Linked objects
     * come back through readParcelable with their class's loader, and a null written by
     * writeParcelable reads back as null.
     */
    protected FixedFinanceProduct(Parcel in) {
        productId = in.readString();
        userId = in.readString();
        thisFund = in.readParcelable(FundAccount.class.getClassLoader());
        targetFund = in.readParcelable(FundAccount.class.getClassLoader());
        eTargetFund = in.readParcelable(FundAccount.class.getClassLoader());
        remind = in.readParcelable(Remind.class.getClassLoader());
        name = in.readString();
        money = in.readDouble();
        memo = in.readString();
        rate = in.readDouble();
        rateType = in.readInt();
        time = in.readInt();
        timeType = in.readInt();
        interestType = in.readInt();
        // A null date was written as 0, so 0 is read back as null.
        startDate = readDate(in);
        endDate = readDate(in);
        isEnd = in.readInt();
        updateTime = readDate(in);
        version = in.readLong();
        operatorType = in.readInt();
        sendDate = readDate(in);
    }

    /**
     * Reverses the 0-for-null rule of writeToParcel: 0 becomes null, and any other long, such as
     * 1000, becomes a Date at that millisecond. A real Date at epoch 0 therefore also comes back
     * as null.
     */
    private static Date readDate(Parcel in) {
        long time = in.readLong();
        return time == 0 ? null : new Date(time);
    }

    /**
     * Android unparcels this type through this static field, which must be named CREATOR; newArray
     * serves creation of typed arrays.
     */
    public static final Creator<FixedFinanceProduct> CREATOR = new Creator<FixedFinanceProduct>() {
        @Override
        public FixedFinanceProduct createFromParcel(Parcel in) {
            return new FixedFinanceProduct(in);
        }

        @Override
        public FixedFinanceProduct[] newArray(int size) {
            return new FixedFinanceProduct[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This write order is the contract that the Parcel constructor reads back. Null dates go out
     * as 0. updateTime keeps its full millisecond value here, and the date-only fields keep their
     * time of day too, because only the database columns drop it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productId);
        dest.writeString(userId);
        dest.writeParcelable(thisFund, flags);
        dest.writeParcelable(targetFund, flags);
        dest.writeParcelable(eTargetFund, flags);
        dest.writeParcelable(remind, flags);
        dest.writeString(name);
        dest.writeDouble(money);
        dest.writeString(memo);
        dest.writeDouble(rate);
        dest.writeInt(rateType);
        dest.writeInt(time);
        dest.writeInt(timeType);
        dest.writeInt(interestType);
        dest.writeLong(startDate == null ? 0 : startDate.getTime());
        dest.writeLong(endDate == null ? 0 : endDate.getTime());
        dest.writeInt(isEnd);
        dest.writeLong(updateTime == null ? 0 : updateTime.getTime());
        dest.writeLong(version);
        dest.writeInt(operatorType);
        dest.writeLong(sendDate == null ? 0 : sendDate.getTime());
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public FundAccount getThisFund() {
        return thisFund;
    }

    public void setThisFund(FundAccount thisFund) {
        this.thisFund = thisFund;
    }

    public FundAccount getTargetFund() {
        return targetFund;
    }

    public void setTargetFund(FundAccount targetFund) {
        this.targetFund = targetFund;
    }

    public FundAccount getETargetFund() {
        return eTargetFund;
    }

    public void setETargetFund(FundAccount eTargetFund) {
        this.eTargetFund = eTargetFund;
    }

    public Remind getRemind() {
        return remind;
    }

    public void setRemind(Remind remind) {
        this.remind = remind;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public double getRate() {
        return rate;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public int getRateType() {
        return rateType;
    }

    public void setRateType(@RateTimeType int rateType) {
        this.rateType = rateType;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getTimeType() {
        return timeType;
    }

    public void setTimeType(@RateTimeType int timeType) {
        this.timeType = timeType;
    }

    public int getInterestType() {
        return interestType;
    }

    public void setInterestType(@InterestType int interestType) {
        this.interestType = interestType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getIsEnd() {
        return isEnd;
    }

    public void setIsEnd(@IsEnd int isEnd) {
        this.isEnd = isEnd;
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

    public Date getSendDate() {
        return sendDate;
    }

    public void setSendDate(Date sendDate) {
        this.sendDate = sendDate;
    }

    /**
     * Maps the same table and column names as the outer class, but keeps foreign ids and dates as
     * plain strings. Rows can therefore be read and written without loading linked accounts or
     * converting dates. Each field uses the same JSON key as the outer class.
     */
    @DatabaseTable(daoClass = JZDao.class, tableName = "bk_fixed_finance_product")
    public static final class Raw
    {
        @DatabaseField(columnName = FixedFinanceProduct.C_PRODUCT_ID, id = true)
        @JsonProperty(FixedFinanceProduct.C_PRODUCT_ID)
        public String productId;

        @DatabaseField(columnName = FixedFinanceProduct.C_USER_ID)
        @JsonProperty(FixedFinanceProduct.C_USER_ID)
        public String userId;

        /**
         * Holds the raw id stored in the foreign-key column, the same value that
         * thisFund.getFundId gives on the outer class.
         */
        @DatabaseField(columnName = FixedFinanceProduct.C_THISFUND_ID)
        @JsonProperty(FixedFinanceProduct.C_THISFUND_ID)
        public String thisFund;

        @DatabaseField(columnName = FixedFinanceProduct.C_TARGETFUND_ID)
        @JsonProperty(FixedFinanceProduct.C_TARGETFUND_ID)
        public String targetFund;

        @DatabaseField(columnName = FixedFinanceProduct.C_ETARGETFUND_ID)
        @JsonProperty(FixedFinanceProduct.C_ETARGETFUND_ID)
        public String eTargetFund;

        @DatabaseField(columnName = FixedFinanceProduct.C_REMIND_ID)
        @JsonProperty(FixedFinanceProduct.C_REMIND_ID)
        public String remind;

        @DatabaseField(columnName = FixedFinanceProduct.C_PRODUCT_NAME)
        @JsonProperty(FixedFinanceProduct.C_PRODUCT_NAME)
        public String name;

        @DatabaseField(columnName = FixedFinanceProduct.C_MONEY)
        @JsonProperty(FixedFinanceProduct.C_MONEY)
        public double money;

        @DatabaseField(columnName = FixedFinanceProduct.C_MEMO)
        @JsonProperty(FixedFinanceProduct.C_MEMO)
        public String memo;

        @DatabaseField(columnName = FixedFinanceProduct.C_RATE)
        @JsonProperty(FixedFinanceProduct.C_RATE)
        public double rate;

        @DatabaseField(columnName = FixedFinanceProduct.C_RATE_TYPE, defaultValue = "1")
        @JsonProperty(FixedFinanceProduct.C_RATE_TYPE)
        public int rateType;

        @DatabaseField(columnName = FixedFinanceProduct.C_TIME)
        @JsonProperty(FixedFinanceProduct.C_TIME)
        public int time;

        @DatabaseField(columnName = FixedFinanceProduct.C_TIME_TYPE, defaultValue = "1")
        @JsonProperty(FixedFinanceProduct.C_TIME_TYPE)
        public int timeType;

        @DatabaseField(columnName = FixedFinanceProduct.C_INTEREST_TYPE)
        @JsonProperty(FixedFinanceProduct.C_INTEREST_TYPE)
        public int interestType;

        /**
         * Without DATE_STRING, this field holds the column's stored text as it is rather than a
         * parsed Date.
         */
        @DatabaseField(columnName = FixedFinanceProduct.C_START_DATE, format = "yyyy-MM-dd")
        @JsonProperty(FixedFinanceProduct.C_START_DATE)
        public String startDate;

        @DatabaseField(columnName = FixedFinanceProduct.C_END_DATE, format = "yyyy-MM-dd")
        @JsonProperty(FixedFinanceProduct.C_END_DATE)
        public String endDate;

        @DatabaseField(columnName = FixedFinanceProduct.C_SEND_DATE, format = "yyyy-MM-dd")
        @JsonProperty(FixedFinanceProduct.C_SEND_DATE)
        public String sendDate;

        @DatabaseField(columnName = FixedFinanceProduct.C_IS_END, defaultValue = "0")
        @JsonProperty(FixedFinanceProduct.C_IS_END)
        public int isEnd;

        @DatabaseField(columnName = FixedFinanceProduct.C_UPDATE_TIME, format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty(FixedFinanceProduct.C_UPDATE_TIME)
        public String updateTime;

        @DatabaseField(columnName = FixedFinanceProduct.C_VERSION)
        @JsonProperty(FixedFinanceProduct.C_VERSION)
        public long version;

        @DatabaseField(columnName = FixedFinanceProduct.C_OPERATOR_TYPE)
        @JsonProperty(FixedFinanceProduct.C_OPERATOR_TYPE)
        public int operatorType;
    }
}
