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

/**
 * 提醒表：记账提醒，以及信用卡、借贷、心愿、报销、理财等引用的提醒。
 */
@SinceVersion(version = 1.6)
@DatabaseTable(tableName = "bk_user_remind", daoClass = JZDao.class)
public class Remind implements Parcelable {

    /**
     * These constants serve as both column names and JSON keys. Raw uses the same constants, so
     * both mappings of bk_user_remind stay aligned.
     */
    public static final String C_REMIND_ID = "cremindid";//主键
    public static final String C_NAME = "cremindname";
    public static final String C_MEMO = "cmemo";
    public static final String C_USER_ID = "cuserid";
    public static final String C_CYCLE = "icycle";//周期
    public static final String C_TYPE = "itype";//类型
    public static final String C_START_DATE = "cstartdate";//开始时间
    public static final String C_STATE = "istate";//开关（0关 1开）
    public static final String C_USE_END = "iisend";//月末是否按最后一天提醒
    public static final String C_LAST_REMIND = "clastremind";//上次提醒时间
    public static final String C_VERSION = "iversion";
    public static final String C_OPERATOR_TYPE = "operatortype";
    public static final String C_UPDATE_TIME = "cwritedate";

    @DatabaseField(columnName = C_REMIND_ID, id = true)
    @JsonProperty(C_REMIND_ID)
    private String remindId;

    @DatabaseField(columnName = C_NAME)
    @JsonProperty(C_NAME)
    private String name;

    @DatabaseField(columnName = C_MEMO)
    @JsonProperty(C_MEMO)
    private String memo;

    @DatabaseField(columnName = C_USER_ID, index = true)
    @JsonProperty(C_USER_ID)
    private String userId;

    @DatabaseField(columnName = C_CYCLE)
    @JsonProperty(C_CYCLE)
    private int cycle;

    @DatabaseField(columnName = C_TYPE)
    @JsonProperty(C_TYPE)
    private int type;

    /**
     * Stored as text in this pattern. Raw reads the column as a String, so the two patterns must
     * match.
     */
    @DatabaseField(columnName = C_START_DATE, format = "yyyy-MM-dd HH:mm:ss.SSS", dataType = DataType.DATE_STRING)
    @JsonProperty(C_START_DATE)
    private Date startDate;

    @DatabaseField(columnName = C_STATE)
    @JsonProperty(C_STATE)
    private int state;

    /**
     * 0 is the column default when an insert gives no value.
     */
    @DatabaseField(columnName = C_USE_END, defaultValue = "0")
    @JsonProperty(C_USE_END)
    private int useEnd;

    @DatabaseField(columnName = C_LAST_REMIND, format = "yyyy-MM-dd HH:mm:ss.SSS", dataType = DataType.DATE_STRING)
    @JsonProperty(C_LAST_REMIND)
    private Date lastRemindDate;

    @DatabaseField(columnName = C_VERSION)
    @JsonProperty(C_VERSION)
    private long version;

    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @JsonProperty(C_OPERATOR_TYPE)
    private int operationType;

    @DatabaseField(columnName = C_UPDATE_TIME, format = "yyyy-MM-dd HH:mm:ss.SSS", dataType = DataType.DATE_STRING)
    @JsonProperty(C_UPDATE_TIME)
    private Date updateTime;

    public static final Creator<Remind> CREATOR = new Creator<Remind>() {
        @Override
        public Remind createFromParcel(Parcel in) {
            return new Remind(in);
        }

        @Override
        public Remind[] newArray(int size) {
            return new Remind[size];
        }
    };

    public Remind() {
    }

    /**
     * Only the key is set, so the remaining fields stay unset until filled in.
     */
    public Remind(String remindId) {
        this.remindId = remindId;
    }

    /**
     * Must read in the order writeToParcel writes. Each date arrives as epoch milliseconds, with 0
     * standing for null.
     */
    protected Remind(Parcel in) {
        remindId = in.readString();
        name = in.readString();
        memo = in.readString();
        userId = in.readString();
        cycle = in.readInt();
        type = in.readInt();
        // A date at exactly epoch time 0 is also read back as null, because 0 is the null marker.
        long time = in.readLong();
        startDate = time == 0 ? null : new Date(time);
        state = in.readInt();
        useEnd = in.readInt();
        // The same local variable is reused for each of the three dates in turn.
        time = in.readLong();
        lastRemindDate = time == 0 ? null : new Date(time);
        version = in.readLong();
        operationType = in.readInt();
        time = in.readLong();
        updateTime = time == 0 ? null : new Date(time);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Unlike Member, dates go into the parcel as longs rather than Serializable objects, so
        // the constructor must decode them the same way.
        dest.writeString(remindId);
        dest.writeString(name);
        dest.writeString(memo);
        dest.writeString(userId);
        dest.writeInt(cycle);
        dest.writeInt(type);
        // A null date is written as 0, which the constructor turns back into null.
        dest.writeLong(startDate == null ? 0 : startDate.getTime());
        dest.writeInt(state);
        dest.writeInt(useEnd);
        dest.writeLong(lastRemindDate == null ? 0 : lastRemindDate.getTime());
        dest.writeLong(version);
        dest.writeInt(operationType);
        dest.writeLong(updateTime == null ? 0 : updateTime.getTime());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getRemindId() {
        return remindId;
    }

    public void setRemindId(String remindId) {
        this.remindId = remindId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getCycle() {
        return cycle;
    }

    public void setCycle(int cycle) {
        this.cycle = cycle;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getUseEnd() {
        return useEnd;
    }

    public void setUseEnd(int useEnd) {
        this.useEnd = useEnd;
    }

    public Date getLastRemindDate() {
        return lastRemindDate;
    }

    public void setLastRemindDate(Date lastRemindDate) {
        this.lastRemindDate = lastRemindDate;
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

    /**
     * An operationType of 2 marks the row as deleted.
     */
    public boolean isDeleted() {
        return operationType == 2;
    }

    //提醒表的原始数据，同步与备份用
    @DatabaseTable(tableName = "bk_user_remind", daoClass = JZDao.class)
    public static final class Raw {
        /**
         * Uses the outer class's constants, so a renamed column changes both mappings at once.
         */
        @DatabaseField(columnName = C_REMIND_ID, id = true)
        @JsonProperty(C_REMIND_ID)
        public String remindId;
        @DatabaseField(columnName = C_NAME)
        @JsonProperty(C_NAME)
        public String name;
        @DatabaseField(columnName = C_MEMO)
        @JsonProperty(C_MEMO)
        public String memo;
        @DatabaseField(columnName = C_USER_ID, index = true)
        @JsonProperty(C_USER_ID)
        public String userId;
        @DatabaseField(columnName = C_CYCLE)
        @JsonProperty(C_CYCLE)
        public int cycle;
        @DatabaseField(columnName = C_TYPE)
        @JsonProperty(C_TYPE)
        public int type;
        /**
         * Raw text in the same pattern that the outer startDate field writes through DATE_STRING.
         */
        @DatabaseField(columnName = C_START_DATE, format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty(C_START_DATE)
        public String startDate;
        @DatabaseField(columnName = C_STATE)
        @JsonProperty(C_STATE)
        public int state;
        @DatabaseField(columnName = C_USE_END, defaultValue = "0")
        @JsonProperty(C_USE_END)
        public int useEnd;
        /**
         * Raw text in the same pattern that the outer lastRemindDate field writes through
         * DATE_STRING.
         */
        @DatabaseField(columnName = C_LAST_REMIND, format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty(C_LAST_REMIND)
        public String lastRemindDate;
        @DatabaseField(columnName = C_VERSION)
        @JsonProperty(C_VERSION)
        public long version;
        @DatabaseField(columnName = C_OPERATOR_TYPE)
        @JsonProperty(C_OPERATOR_TYPE)
        public int operationType;
        /**
         * Raw text in the same pattern that the outer updateTime field writes through DATE_STRING.
         */
        @DatabaseField(columnName = C_UPDATE_TIME, format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty(C_UPDATE_TIME)
        public String updateTime;
    }
}
