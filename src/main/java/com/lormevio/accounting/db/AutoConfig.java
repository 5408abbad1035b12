/*
 * Holds one automatic-charge configuration, a row of bk_charge_period_config, in three forms: an
 * ORMLite row, a JSON object through jsoniter, and an Android Parcel. Its charge fields are copied
 * from a UserCharge by setUserCharge and written back to one by updateUserCharge. The fund account
 * is a foreign object in the database, but in JSON foreignToJson and foreignFromJson replace it
 * with the bare fund id and turn the bill dates into formatted strings. The nested Raw class maps
 * the same table with plain string and number fields, so rows can be read without building those
 * objects.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntDef;

import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.ImageUtil;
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
import java.util.UUID;

/**
 * 自动记账表
 */


@DatabaseTable(tableName = "bk_charge_period_config", daoClass = JZDao.class)
@SinceVersion(version = 1.1)
public class AutoConfig implements Parcelable {

    /**
     * Each constant is both a database column name and, through JsonProperty, the JSON key of its
     * field.
     */
    public static final String C_CONFIG_ID = "iconfigid";
    public static final String C_BILL_ID = "ibillid";
    @SinceVersion(version = 1.4)
    public static final String C_BOOKS_ID = "cbooksid";
    public static final String C_USER_ID = "cuserid";
    public static final String C_FUNS_ID = "ifunsid";
    public static final String C_MEMO = "cmemo";
    public static final String C_BILL_DATE = "cbilldate";
    public static final String C_MONEY = "imoney";
    public static final String C_STATE = "istate";
    /**
     * The cycle code lives in the column named itype.
     */
    public static final String C_CYCLE = "itype";
    public static final String C_IMG_URL = "cimgurl";
    public static final String C_VERSION = "iversion";
    public static final String C_OPERATOR_TYPE = "operatortype";
    public static final String C_UPDATE_TIME = "cwritedate";
    @SinceVersion(version = 1.6)
    public static final String C_MEMBER_IDS = "cmemberids";
    @SinceVersion(version = 1.9)
    public static final String C_BILL_DATE_END = "cbilldateend";

    /**
     * Source-retention IntDef annotations are used on setState and setCycle for lint checks only.
     * Any int still compiles and is stored.
     */
    @IntDef({STATE_OPEN, STATE_CLOSE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface STATE {

    }

    @IntDef({EVERY_DAY, EVERY_WORK_DAY, EVERY_WEEKEND, EVERY_WEEK, EVERY_MONTH, EVERY_MONTH_LAST_DAY, EVERY_YEAR, ONLY_ONE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CYCLE {

    }

    /**
     * An int field left at 0 equals STATE_CLOSE.
     */
    public static final int STATE_OPEN = 1;

    public static final int STATE_CLOSE = 0;

    /**
     * Cycle codes run from 0 to 7 and are stored as a plain int. EVERY_DAY is 0, which matches the
     * column's defaultValue "0" and the field's initial value.
     */
    public static final int EVERY_DAY = 0;

    public static final int EVERY_WORK_DAY = 1;

    public static final int EVERY_WEEKEND = 2;

    public static final int EVERY_WEEK = 3;

    public static final int EVERY_MONTH = 4;

    public static final int EVERY_MONTH_LAST_DAY = 5;

    public static final int EVERY_YEAR = 6;

    public static final int ONLY_ONE = 7;

    /**
     * Primary key. The UserCharge constructor fills it with a random UUID string.
     */
    @JsonProperty(C_CONFIG_ID)
    @DatabaseField(id = true, columnName = C_CONFIG_ID)
    private String configId;

    @JsonProperty(C_USER_ID)
    @DatabaseField(canBeNull = false, columnName = C_USER_ID)
    private String userId;

    @JsonProperty(C_BILL_ID)
    @DatabaseField(canBeNull = false, columnName = C_BILL_ID, index = true)
    private String billId;

    /**
     * Foreign key column holding the fund id. foreignAutoRefresh makes ORMLite load the full
     * FundAccount when the row is read. The field is excluded from JSON because foreignToJson
     * writes only the id.
     */
    @JsonIgnore
    @DatabaseField(canBeNull = false, columnName = C_FUNS_ID, foreign = true, foreignAutoRefresh = true, index = true)
    private FundAccount fundAccount;

    @JsonProperty(C_FUNS_ID)
    private String fundId;

    @JsonProperty(C_BOOKS_ID)
    @DatabaseField(canBeNull = true, columnName = C_BOOKS_ID, index = true)
    private String booksId;

    @JsonProperty(C_MEMBER_IDS)
    @DatabaseField(canBeNull = true, columnName = C_MEMBER_IDS)
    private String memberIds;

    @JsonProperty(C_MEMO)
    @DatabaseField(columnName = C_MEMO)
    public String memo;

    /**
     * Stored as yyyy-MM-dd text, so any time of day is dropped on save. JSON gets this value
     * through foreignToJson and foreignFromJson instead of the field.
     */
    @JsonIgnore
    @DatabaseField(columnName = C_BILL_DATE, index = true, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date date;

    /**
     * May be null. The Parcel form encodes null as -1.
     */
    @JsonIgnore
    @DatabaseField(columnName = C_BILL_DATE_END, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date endDate;

    @JsonProperty(C_MONEY)
    @DatabaseField(columnName = C_MONEY, defaultValue = "0")
    private double money;

    /**
     * Defaults to EVERY_DAY (0).
     */
    @JsonProperty(C_CYCLE)
    @DatabaseField(columnName = C_CYCLE, defaultValue = "0")
    private int cycle = EVERY_DAY;

    @JsonProperty(C_STATE)
    @DatabaseField(columnName = C_STATE)
    public int state;

    @JsonProperty(C_IMG_URL)
    @DatabaseField(columnName = C_IMG_URL)
    public String imageUrl;

    @JsonProperty(C_VERSION)
    @DatabaseField(columnName = C_VERSION)
    private long version;

    @JsonProperty(C_OPERATOR_TYPE)
    @DatabaseField(columnName = C_OPERATOR_TYPE)
    private int operationType;

    /**
     * Stored as text with millisecond precision, for example 2000-01-02 03:04:05.678.
     */
    @JsonProperty(C_UPDATE_TIME)
    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;

    /**
     * Neither persisted nor sent as JSON; it travels only in the Parcel. Setting it through
     * setUserBillType also overwrites billId.
     */
    @JsonIgnore
    private UserBillType userBillType;

    public AutoConfig()
    {

    }

    public AutoConfig ( String configId )
    {
        this.configId = configId;
    }

    /**
     * Builds a new config with a fresh random id, the charge's fields and the given cycle. state
     * stays 0 (STATE_CLOSE), and version, memberIds, endDate and updateTime stay unset.
     */
    public AutoConfig ( UserCharge userCharge, int cycle )
    {
        this.configId = UUID.randomUUID().toString();
        setUserCharge ( userCharge );
        this.cycle = cycle;
    }

    /**
     * Copies user, bill, fund account, money, date, image, memo and book from the charge. Cycle,
     * state, version, memberIds and endDate are left as they were. A null userCharge throws
     * NullPointerException.
     */
    public void setUserCharge ( UserCharge userCharge )
    {

        this.userId = userCharge.getUserId();
        this.billId = userCharge.getBillId();
        this.fundAccount = userCharge.getFundAccount();
        this.money = userCharge.getMoney();
        this.date = userCharge.getDate();
        this.imageUrl = userCharge.getImgUrl();
        this.memo = userCharge.getMemo();
        this.booksId = userCharge.getBooksId();
    }

    /**
     * Reverse of setUserCharge, writing this config's fields onto the given charge. The thumbnail
     * path is not copied but derived from imageUrl through ImageUtil.getThumbPath.
     */
    public void updateUserCharge ( UserCharge userCharge )
    {
        userCharge.setUserId ( this.userId );
        userCharge.setBillId ( this.billId );
        userCharge.setFundAccount ( this.fundAccount );
        userCharge.setMoney ( this.money );
        userCharge.setDate ( this.date );
        userCharge.setImgUrl ( this.imageUrl );
        userCharge.setImgThumbUrl ( ImageUtil.getThumbPath(this.imageUrl));
        userCharge.setMemo ( this.memo );
        userCharge.setBooksId ( this.booksId );
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so both methods must change
     * together.
     */
    protected AutoConfig ( Parcel in )
    {
        configId = in.readString();
        userId = in.readString();
        billId = in.readString();
        fundAccount = in.readParcelable ( FundAccount.class.getClassLoader() );
        booksId = in.readString();
        money = in.readDouble();
        // Always present in the Parcel. A null date was written as the writer's current time, so
        // it comes back as that time instead of null.
        date = new Date ( in.readLong() );
        long endDateMillis = in.readLong();
        // -1 is the writer's marker for a null endDate, so endDate stays null.
        if ( endDateMillis != -1 ){
            endDate = new Date ( endDateMillis );
        }
        cycle = in.readInt();
        state = in.readInt();
        memo = in.readString();
        imageUrl = in.readString();
        version = in.readLong();
        operationType = in.readInt();
        // As with date, a null updateTime comes back as the time it was written.
        updateTime = new Date ( in.readLong() );
        memberIds = in.readString();
        userBillType = in.readParcelable ( UserBillType.class.getClassLoader() );
    }

    @Override
    public void writeToParcel ( Parcel dest, int flags )
    {
        dest.writeString ( configId );
        dest.writeString ( userId );
        dest.writeString ( billId );
        dest.writeParcelable ( fundAccount, flags );
        dest.writeString ( booksId );
        dest.writeDouble ( money );
        // Substitutes the current time for a null date, so the reader can always call readLong.
        dest.writeLong ( date == null ? System.currentTimeMillis() : date.getTime() );
        // Writes -1 for a missing endDate; the reader checks for this marker.
        dest.writeLong ( endDate == null ? -1 : endDate.getTime() );
        dest.writeInt ( cycle );
        dest.writeInt ( state );
        dest.writeString ( memo );
        dest.writeString ( imageUrl );
        dest.writeLong ( version );
        dest.writeInt ( operationType );
        dest.writeLong ( updateTime == null ? System.currentTimeMillis() : updateTime.getTime() );
        dest.writeString ( memberIds );
        dest.writeParcelable ( userBillType, flags );
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Creator<AutoConfig> CREATOR = new Creator<AutoConfig>()
    {
        @Override
        public AutoConfig createFromParcel ( Parcel in )
        {
            return new AutoConfig ( in );
        }

        @Override
        public AutoConfig[] newArray ( int size )
        {
            return new AutoConfig[size];
        }
    };

    /**
     * jsoniter calls this while writing the object, to add fields the annotated ones do not cover.
     * It writes ifunsid as the fund account's id, then cbilldate and cbilldateend formatted by
     * DateUtils.getDateFormat(). Any of them can be JSON null when the source is null. writeMore
     * is called between fields, not after the last one.
     */
    @JsonUnwrapper()
    public void foreignToJson ( JsonStream jsonStream ) throws IOException
    {
        String fundId = null;
        String date = null;
        String endDate = null;
        if ( fundAccount != null )
        {
            fundId = fundAccount.getFundId();
        }
        if ( this.date != null )
        {
            date = DateUtils.getDateFormat().format ( this.date.getTime() );
        }
        if ( this.endDate != null )
        {
            endDate = DateUtils.getDateFormat().format ( this.endDate.getTime() );
        }
        jsonStream.writeObjectField ( C_FUNS_ID );
        jsonStream.writeVal ( fundId );
        jsonStream.writeMore();
        jsonStream.writeObjectField ( C_BILL_DATE );
        jsonStream.writeVal ( date );
        jsonStream.writeMore();
        jsonStream.writeObjectField ( C_BILL_DATE_END );
        jsonStream.writeVal ( endDate );
    }

    /**
     * jsoniter calls this on read with the three raw values. A non-null fund id becomes a new
     * FundAccount holding only that id. If a date string fails to parse, the exception is
     * swallowed and the field keeps whatever value it had before.
     */
    @JsonWrapper
    public void foreignFromJson ( @JsonProperty(C_FUNS_ID) String ifundId,
            @JsonProperty(C_BILL_DATE) String date,
            @JsonProperty(C_BILL_DATE_END) String endDate )
    {
        this.fundAccount = (ifundId == null) ? null : new FundAccount ( ifundId );
        try
        {
            this.date = (date == null) ? null : DateUtils.getDateFormat().parse ( date );
        } catch ( Exception e )
        {
        }
        try
        {
            this.endDate = (endDate == null) ? null : DateUtils.getDateFormat().parse ( endDate );
        } catch ( Exception e )
        {

        }
    }

    public int getOperationType()
    {
        return operationType;
    }

    public void setOperationType ( int operationType )
    {
        this.operationType = operationType;
    }

    public long getVersion()
    {
        return version;
    }

    public void setVersion ( long version )
    {
        this.version = version;
    }

    public Date getUpdateTime()
    {
        return updateTime;
    }

    public void setUpdateTime ( Date updateTime )
    {
        this.updateTime = updateTime;
    }

    public String getMemo()
    {
        return memo;
    }

    public void setMemo ( String memo )
    {
        this.memo = memo;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public void setImageUrl ( String imageUrl )
    {
        this.imageUrl = imageUrl;
    }

    public int getCycle()
    {
        return cycle;
    }

    /**
     * Expects one of the CYCLE constants, but only lint enforces it.
     */
    public void setCycle ( @CYCLE int cycle )
    {
        this.cycle = cycle;
    }

    public Date getDate()
    {
        return date;
    }

    public void setDate ( Date date )
    {
        this.date = date;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Boxes the primitive money field.
     */
    public Double getMoney()
    {
        return money;
    }

    /**
     * Unboxes the argument, so passing null throws NullPointerException.
     */
    public void setMoney ( Double money )
    {
        this.money = money;
    }

    public FundAccount getFundAccount()
    {
        return fundAccount;
    }

    public void setFundAccount ( FundAccount fundAccount )
    {
        this.fundAccount = fundAccount;
    }

    public String getbillId()
    {
        return billId;
    }

    public void setBillId ( String billId )
    {
        this.billId = billId;
    }

    public String getUserId()
    {
        return userId;
    }

    public void setUserId ( String userId )
    {
        this.userId = userId;
    }

    public String getConfigId()
    {
        return configId;
    }

    public void setConfigId ( String configId )
    {
        this.configId = configId;
    }

    public int getState()
    {
        return state;
    }

    /**
     * Expects STATE_OPEN or STATE_CLOSE, but only lint enforces it.
     */
    public void setState ( @STATE int state )
    {
        this.state = state;
    }

    public String getBooksId()
    {
        return booksId;
    }

    public void setBooksId ( String booksId )
    {
        this.booksId = booksId;
    }

    public String getMemberIds() {
        return memberIds;
    }

    public void setMemberIds ( String memberIds ) {
        this.memberIds = memberIds;
    }

    public UserBillType getUserBillType() {
        return userBillType;
    }

    /**
     * Keeps billId in step with the bill type: a non-null type supplies its bill id, and null
     * clears billId.
     */
    public void setUserBillType ( UserBillType userBillType ) {
        this.userBillType = userBillType;
        billId = userBillType == null ? null : userBillType.getBillId();
    }

    /**
     * Maps the same table and JSON keys as AutoConfig with plain public fields. The fund account
     * is its id string, and both dates and the update time are the text stored in their columns.
     * ORMLite and jsoniter can read or write rows this way with no foreign loading or date
     * parsing. Column names and null rules mirror the outer class, so a column change must be made
     * in both places.
     */
    @DatabaseTable(tableName = "bk_charge_period_config", daoClass = JZDao.class)
    public static final class Raw {
        @DatabaseField(id = true, columnName = AutoConfig.C_CONFIG_ID)
        @JsonProperty(AutoConfig.C_CONFIG_ID)
        public String configId;
        @DatabaseField(canBeNull = false, columnName = AutoConfig.C_BILL_ID, index = true)
        @JsonProperty(AutoConfig.C_BILL_ID)
        public String billId;
        @DatabaseField(columnName = AutoConfig.C_BOOKS_ID, index = true)
        @JsonProperty(AutoConfig.C_BOOKS_ID)
        public String booksId;
        @DatabaseField(canBeNull = false, columnName = AutoConfig.C_USER_ID)
        @JsonProperty(AutoConfig.C_USER_ID)
        public String userId;
        /**
         * Holds the fund id itself, not a FundAccount.
         */
        @DatabaseField(canBeNull = false, columnName = AutoConfig.C_FUNS_ID, index = true)
        @JsonProperty(AutoConfig.C_FUNS_ID)
        public String fundAccount;
        @DatabaseField(columnName = AutoConfig.C_MEMO)
        @JsonProperty(AutoConfig.C_MEMO)
        public String memo;
        /**
         * Holds the bill date as its stored text, for example 2000-01-02.
         */
        @DatabaseField(columnName = AutoConfig.C_BILL_DATE, index = true, format = "yyyy-MM-dd")
        @JsonProperty(AutoConfig.C_BILL_DATE)
        public String date;
        @DatabaseField(columnName = AutoConfig.C_BILL_DATE_END, format = "yyyy-MM-dd")
        @JsonProperty(AutoConfig.C_BILL_DATE_END)
        public String endDate;
        @DatabaseField(columnName = AutoConfig.C_MONEY, defaultValue = "0")
        @JsonProperty(AutoConfig.C_MONEY)
        public double money;
        @DatabaseField(columnName = AutoConfig.C_CYCLE, defaultValue = "0")
        @JsonProperty(AutoConfig.C_CYCLE)
        public int cycle;
        @DatabaseField(columnName = AutoConfig.C_STATE)
        @JsonProperty(AutoConfig.C_STATE)
        public int state;
        @DatabaseField(columnName = AutoConfig.C_IMG_URL)
        @JsonProperty(AutoConfig.C_IMG_URL)
        public String imageUrl;
        @DatabaseField(columnName = AutoConfig.C_VERSION)
        @JsonProperty(AutoConfig.C_VERSION)
        public long version;
        @DatabaseField(columnName = AutoConfig.C_OPERATOR_TYPE)
        @JsonProperty(AutoConfig.C_OPERATOR_TYPE)
        public int operationType;
        /**
         * Holds the update time as its stored text, including milliseconds.
         */
        @DatabaseField(columnName = AutoConfig.C_UPDATE_TIME, format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty(AutoConfig.C_UPDATE_TIME)
        public String updateTime;
        @DatabaseField(columnName = AutoConfig.C_MEMBER_IDS)
        @JsonProperty(AutoConfig.C_MEMBER_IDS)
        public String memberIds;
    }
}
