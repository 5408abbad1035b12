/*
 * Describes a scheduled transfer of money from one fund account to another, stored as a row of
 * bk_transfer_cycle through ORMLite, passed between Android components as a Parcelable, and moved
 * through JSON with jsoniter. Default JSON mapping ignores the two accounts and the begin and end
 * dates. foreignToJson writes them as account ids and date strings, and foreignFromJson rebuilds
 * them; all other fields map directly by column name. The CYCLE constants say how often the
 * transfer repeats, and the STATE constants say whether the cycle is open. The nested Raw class
 * maps the same table with accounts and dates as plain strings.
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

/**
 * 表[名]<code>bk_transfer_cycle</code>
 * <p>
 * [接口定义]<br/>
 * 转账周期
 * </p>
 *
 */
@SinceVersion(value = 2.0)
@DatabaseTable(tableName = "bk_transfer_cycle", daoClass = JZDao.class)
public class TransferCycle implements Parcelable {

    /**
     * 周期状态:开启 STATE
     */
    public static final int STATE_OPEN = 1;

    /**
     * 周期状态:关闭
     */
    public static final int STATE_CLOSE = 0;

    /**
     * Marker annotation with source retention and no value list; it only records that an int holds
     * STATE_OPEN or STATE_CLOSE.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface STATE {
    }

    /**
     * 一次性 CYCLE
     */
    public static final int ONLY_ONE = -1;

    /**
     * 每天
     */
    public static final int EVERY_DAY = 0;

    /**
     * 每个工作日
     */
    public static final int EVERY_WORK_DAY = 1;

    /**
     * 每个周末
     */
    public static final int EVERY_WEEKEND = 2;

    /**
     * 每周
     */
    public static final int EVERY_WEEK = 3;

    /**
     * 每月
     */
    public static final int EVERY_MONTH = 4;

    /**
     * 每月最后一天
     */
    public static final int EVERY_MONTH_LAST_DAY = 5;

    /**
     * 每年
     */
    public static final int EVERY_YEAR = 6;

    /**
     * Same kind of marker for the repeat constants, which run from ONLY_ONE (-1) through
     * EVERY_YEAR (6).
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CYCLE {
    }

    /**
     * 转账周期id 主键
     */
    public static final String C_CYCLE_ID = "icycleid";

    /**
     * 用户id
     */
    public static final String C_USER_ID = "cuserid";

    /**
     * 转出账户id
     */
    public static final String C_OUT_ACCOUNT = "ctransferoutaccountid";

    /**
     * 转入账户id
     */
    public static final String C_IN_ACCOUNT = "ctransferinaccountid";

    /**
     * 转账金额
     */
    public static final String C_MONEY = "imoney";

    /**
     * 备注
     */
    public static final String C_MEMO = "cmemo";

    /**
     * 开始日期
     */
    public static final String C_START_DATE = "cbegindate";

    /**
     * 结束日期
     */
    public static final String C_END_DATE = "cenddate";

    /**
     * 状态 STATE
     */
    public static final String C_STATE = "istate";

    /**
     * 周期类型 CYCLE
     */
    public static final String C_CYCLE_TYPE = "icycletype";

    /**
     * 更新时间
     */
    public static final String C_UPDATE_TIME = "cwritedate";

    /**
     * 添加时间
     */
    public static final String C_ADD_TIME = "clientadddate";

    /**
     * 数据版本号
     */
    public static final String C_VERSION = "iversion";

    /**
     * 操作类型
     */
    public static final String C_OPERATOR_TYPE = "operatortype";

    /**
     * 手续费
     */
    @SinceVersion(value = 3.0)
    public static final String C_POUNDAGE = "cpoundage";


    /**
     * Primary key supplied by the caller rather than generated, so a cycle needs an id before it
     * is created; TransferCycle(String) is the short way to set it.
     */
    @DatabaseField(columnName = C_CYCLE_ID, id = true)
    @JsonProperty(C_CYCLE_ID)
    private String cycleId;

    @DatabaseField(canBeNull = false, columnName = C_USER_ID)
    @JsonProperty(C_USER_ID)
    private String userId;

    /**
     * Both account columns hold fund ids and are declared not null, so a row needs both accounts
     * when written; foreignAutoRefresh loads the full FundAccount on each query.
     */
    @DatabaseField(foreignAutoRefresh = true, columnName = C_OUT_ACCOUNT, canBeNull = false, foreign = true)
    @JsonIgnore
    private FundAccount outAccount;

    @DatabaseField(foreignAutoRefresh = true, columnName = C_IN_ACCOUNT, canBeNull = false, foreign = true)
    @JsonIgnore
    private FundAccount inAccount;

    /**
     * Amount stored as a double; poundage is a separate column, and nothing in this class adds it
     * to this value.
     */
    @DatabaseField(columnName = C_MONEY, canBeNull = false)
    @JsonProperty(C_MONEY)
    private double money;

    @DatabaseField(columnName = C_MEMO)
    @JsonProperty(C_MEMO)
    private String memo;

    /**
     * Stored as "yyyy-MM-dd" text, so any time of day is lost on save.
     */
    @DatabaseField(columnName = C_START_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    @JsonIgnore
    private Date startDate;

    /**
     * Uses the same date-only text as the begin date.
     */
    @DatabaseField(columnName = C_END_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    @JsonIgnore
    private Date endDate;

    /**
     * Starts at 1 (STATE_OPEN), so a new cycle is active until it is closed.
     */
    @DatabaseField(columnName = C_STATE)
    @JsonProperty(C_STATE)
    @STATE
    private int state = 1;

    /**
     * Starts at -1 (ONLY_ONE), so a new cycle runs once unless a repeating type is set.
     */
    @DatabaseField(columnName = C_CYCLE_TYPE)
    @JsonProperty(C_CYCLE_TYPE)
    @CYCLE
    private int cycleType = -1;

    /**
     * Keeps millisecond precision in storage and, unlike the begin and end dates, is handed to
     * jsoniter directly rather than formatted by foreignToJson.
     */
    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty(C_UPDATE_TIME)
    private Date updateTime;

    @DatabaseField(columnName = C_ADD_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty(C_ADD_TIME)
    private Date addTime;

    @DatabaseField(columnName = C_VERSION)
    @JsonProperty(C_VERSION)
    private long version;

    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @JsonProperty(C_OPERATOR_TYPE)
    private int operationType;

    /**
     * Starts at 0 and stays 0 when the JSON input has no such field.
     */
    @DatabaseField(columnName = C_POUNDAGE)
    @JsonProperty(C_POUNDAGE)
    private double poundage;

    public TransferCycle() {
    }

    /**
     * Rebuilds fields in the order writeToParcel uses; both accounts are restored through
     * FundAccount's class loader so their Creator can be found.
     */
    protected TransferCycle(Parcel in) {
        cycleId = in.readString();
        userId = in.readString();
        outAccount = in.readParcelable(FundAccount.class.getClassLoader());
        inAccount = in.readParcelable(FundAccount.class.getClassLoader());
        money = in.readDouble();
        memo = in.readString();
        state = in.readInt();
        cycleType = in.readInt();
        // Each date is read back as the serialized value that writeToParcel wrote, which may be null.
        startDate = (Date) in.readSerializable();
        endDate = (Date) in.readSerializable();
        updateTime = (Date) in.readSerializable();
        addTime = (Date) in.readSerializable();
        version = in.readLong();
        operationType = in.readInt();
        poundage = in.readDouble();
    }

    /**
     * Sets only the key; the other fields keep their initializers, giving an open, one-time cycle
     * with no accounts and zero money.
     */
    public TransferCycle(String cycleId) {
        this.cycleId = cycleId;
    }

    public static final Creator<TransferCycle> CREATOR = new Creator<TransferCycle>() {
        @Override
        public TransferCycle createFromParcel(Parcel in) {
            return new TransferCycle(in);
        }

        @Override
        public TransferCycle[] newArray(int size) {
            return new TransferCycle[size];
        }
    };

    /**
     * The write order must match the Parcel constructor exactly. The four dates are written as
     * serializable values, so any of them may be null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cycleId);
        dest.writeString(userId);
        dest.writeParcelable(outAccount, flags);
        dest.writeParcelable(inAccount, flags);
        dest.writeDouble(money);
        dest.writeString(memo);
        dest.writeInt(state);
        dest.writeInt(cycleType);
        // Java serialization of each Date keeps a null date apart from epoch 0, which a plain
        // millisecond long would not do.
        dest.writeSerializable(startDate);
        dest.writeSerializable(endDate);
        dest.writeSerializable(updateTime);
        dest.writeSerializable(addTime);
        dest.writeLong(version);
        dest.writeInt(operationType);
        dest.writeDouble(poundage);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * jsoniter calls this while encoding to add the four ignored fields. Each name is followed by
     * its value, with writeMore between consecutive fields. Accounts go out as fund ids, and dates
     * are formatted by DateUtils.getDateFormat(). A null account or date becomes JSON null, so a
     * cycle without an in account writes that field as null.
     */
    @JsonUnwrapper
    public void foreignToJson(JsonStream stream) throws IOException {
        stream.writeObjectField(C_OUT_ACCOUNT);
        stream.writeVal(outAccount == null ? null : outAccount.getFundId());
        stream.writeMore();
        stream.writeObjectField(C_IN_ACCOUNT);
        stream.writeVal(inAccount == null ? null : inAccount.getFundId());
        stream.writeMore();
        stream.writeObjectField(C_START_DATE);
        stream.writeVal(startDate == null ? null : DateUtils.getDateFormat().format(startDate));
        stream.writeMore();
        stream.writeObjectField(C_END_DATE);
        stream.writeVal(endDate == null ? null : DateUtils.getDateFormat().format(endDate));
    }

    /**
     * jsoniter calls this after decoding and passes the four raw strings. A non-null id becomes a
     * FundAccount built from that id alone, so nothing else about the account is filled here. Each
     * date is parsed in its own try block: a malformed string leaves that date at its previous
     * value, the error is dropped, and the other date is still parsed.
     */
    @JsonWrapper
    public void foreignFromJson(@JsonProperty(C_OUT_ACCOUNT) String outAccount,
                                @JsonProperty(C_IN_ACCOUNT) String inAccount,
                                @JsonProperty(C_START_DATE) String startDate,
                                @JsonProperty(C_END_DATE) String endDate) {
        this.outAccount = outAccount == null ? null : new FundAccount(outAccount);
        this.inAccount = inAccount == null ? null : new FundAccount(inAccount);
        try {
            this.startDate = startDate == null ? null : DateUtils.getDateFormat().parse(startDate);
        } catch (Exception ignored) {
        }
        try {
            this.endDate = endDate == null ? null : DateUtils.getDateFormat().parse(endDate);
        } catch (Exception ignored) {
        }
    }

    public String getCycleId() {
        return cycleId;
    }

    public void setCycleId(String cycleId) {
        this.cycleId = cycleId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public FundAccount getOutAccount() {
        return outAccount;
    }

    public void setOutAccount(FundAccount outAccount) {
        this.outAccount = outAccount;
    }

    public FundAccount getInAccount() {
        return inAccount;
    }

    public void setInAccount(FundAccount inAccount) {
        this.inAccount = inAccount;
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

    public int getState() {
        return state;
    }

    public void setState(@STATE int state) {
        this.state = state;
    }

    @CYCLE
    public int getCycleType() {
        return cycleType;
    }

    public void setCycleType(@CYCLE int cycleType) {
        this.cycleType = cycleType;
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

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public Date getAddTime() {
        return addTime;
    }

    public void setAddTime(Date addTime) {
        this.addTime = addTime;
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

    public double getPoundage() {
        return poundage;
    }

    public void setPoundage(double poundage) {
        this.poundage = poundage;
    }

    //原始数据，同步与备份用
    @DatabaseTable(tableName = "bk_transfer_cycle", daoClass = JZDao.class)
    public static final class Raw {
        /**
         * As in the main class, the key is supplied by the caller, not generated.
         */
        @DatabaseField(columnName = C_CYCLE_ID, id = true)
        @JsonProperty(C_CYCLE_ID)
        public String cycleId;
        @DatabaseField(canBeNull = false, columnName = C_USER_ID)
        @JsonProperty(C_USER_ID)
        public String userId;
        /**
         * Holds the fund id text directly where the main class loads a FundAccount; the same holds
         * for the in account below.
         */
        @DatabaseField(columnName = C_OUT_ACCOUNT, canBeNull = false)
        @JsonProperty(C_OUT_ACCOUNT)
        public String outAccount;
        @DatabaseField(columnName = C_IN_ACCOUNT, canBeNull = false)
        @JsonProperty(C_IN_ACCOUNT)
        public String inAccount;
        @DatabaseField(columnName = C_MONEY, canBeNull = false)
        @JsonProperty(C_MONEY)
        public double money;
        @DatabaseField(columnName = C_MEMO)
        @JsonProperty(C_MEMO)
        public String memo;
        /**
         * Date text kept exactly as stored, with no parsing.
         */
        @DatabaseField(columnName = C_START_DATE, format = "yyyy-MM-dd")
        @JsonProperty(C_START_DATE)
        public String startDate;
        @DatabaseField(columnName = C_END_DATE, format = "yyyy-MM-dd")
        @JsonProperty(C_END_DATE)
        public String endDate;
        /**
         * Raw has no initializers here, so a new Raw starts with state 0 (STATE_CLOSE) and
         * cycleType 0 (EVERY_DAY), unlike the main class's 1 and -1.
         */
        @DatabaseField(columnName = C_STATE)
        @JsonProperty(C_STATE)
        public int state;
        @DatabaseField(columnName = C_CYCLE_TYPE)
        @JsonProperty(C_CYCLE_TYPE)
        public int cycleType;
        /**
         * Timestamp text including milliseconds, kept unparsed.
         */
        @DatabaseField(columnName = C_UPDATE_TIME, format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty(C_UPDATE_TIME)
        public String updateTime;
        @DatabaseField(columnName = C_ADD_TIME, format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty(C_ADD_TIME)
        public String addTime;
        @DatabaseField(columnName = C_VERSION)
        @JsonProperty(C_VERSION)
        public long version;
        @DatabaseField(columnName = C_OPERATOR_TYPE)
        @JsonProperty(C_OPERATOR_TYPE)
        public int operationType;
        @DatabaseField(columnName = C_POUNDAGE)
        @JsonProperty(C_POUNDAGE)
        public double poundage;
    }
}
