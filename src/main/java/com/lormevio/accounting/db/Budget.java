/*
 * Represents one budget row of table bk_user_budget and moves it between three forms: ORMLite
 * columns, JSON produced and read by jsoniter, and an Android Parcel. Most fields map directly to
 * columns and JSON keys through the shared C_* names. The book reference and the two period dates
 * are left out of automatic JSON and are handled by foreignToJson and foreignFromJson as flat
 * string values. writeToParcel and the Parcel constructor must keep exactly the same field order.
 * The nested Raw class maps the same table with plain strings in place of Date and BooksType.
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

//预算表
@SinceVersion(version = 1.1)
@DatabaseTable(daoClass = JZDao.class, tableName = "bk_user_budget")
public class Budget implements Parcelable {
    /**
     * These column names serve as the ORMLite column names, the JSON keys, and the Raw mapping, so
     * renaming one changes the stored schema and the JSON format together.
     */
    public static final String C_ADD_TIME = "ccadddate";//添加时间
    public static final String C_UPDATE_TIME = "cwritedate";//更新时间
    public static final String C_SYNC_DATE = "cadddate";//同步时间
    public static final String C_BUDGET_ID = "ibid";//id
    public static final String C_TYPE = "itype";//(预算类型)（0-周预算 1-月预算 2-年预算）
    public static final String C_BUDGET_MONEY = "imoney";//（预算金额）
    public static final String C_VERSION = "iversion";//版本号
    public static final String C_OPERATOR_TYPE = "operatortype";//操作方式
    public static final String C_USER_ID = "cuserid";//用户id
    public static final String C_START_DATE = "csdate";//开始日期
    public static final String C_END_DATE = "cedate";//结束日期
    public static final String C_REMIND_MONEY = "iremindmoney"; //（提醒金额）
    public static final String C_BILL_TYPE = "cbilltype";//账单类型
    public static final String C_HAS_REMIND = "ihasremind";//(是否已提醒)(0-未提醒;1-已提醒)
    public static final String C_STATE = "istate";//(预算开关)（0：关闭预算  1：开启预算）
    public static final String C_REMIND = "iremind";//(是否提醒)（0：不提醒  1：提醒）
    @SinceVersion(version = 1.4)
    public static final String C_BOOKS_ID = "cbooksid";//(cbooksid账本类型Id 来自@BooksType)


    @SinceVersion(version = 1.6)
    public static final String C_LAST_DAY = "islastday";//(是否是本月的最后一天 1 是 0 不是)


    /**
     * With foreignAutoRefresh, ORMLite loads the referenced BooksType when it reads a Budget, and
     * the column keeps only the book id, which defaults to "0".
     */
    @SinceVersion(version = 1.4)
    @DatabaseField(columnName = C_BOOKS_ID, foreign = true, foreignAutoRefresh = true, index = true, defaultValue = "0")
    @JsonIgnore//序列化时由@JsonUnwrapper的方法代替
    private BooksType booksType;//(cbooksid账本类型Id 来自@BooksType)


    /**
     * The default of 1 in both the column and the field is TYPE_MONTH, so a budget with no type
     * set is treated as monthly.
     */
    @DatabaseField(columnName = C_TYPE, defaultValue = "1")
    @JsonProperty(C_TYPE)
    @TYPE
    private int type = 1;

    /**
     * Has SOURCE retention and declares no allowed values, so it is only a marker on int fields
     * and is not present at runtime.
     */
    @TYPE
    @Retention(RetentionPolicy.SOURCE)
    public @interface TYPE {
    }

    public static final int TYPE_WEEK = 0;
    public static final int TYPE_MONTH = 1;
    public static final int TYPE_YEAR = 2;


    /**
     * The column defaults to 1, but a Budget built in Java starts at 0 until a value is set or
     * read from the database.
     */
    @DatabaseField(columnName = C_REMIND, defaultValue = "1")
    @JsonProperty(C_REMIND)
    @REMIND
    private int isRemind;
    @REMIND
    @Retention(RetentionPolicy.SOURCE)
    public @interface REMIND {
    }

    public static final int REMIND_NONE = 0;
    public static final int REMIND_NO = 0;
    /**
     * Resolves to 1, matching the "1 = remind" value in the column comment.
     */
    public static final int REMIND_YES = REMIND_NONE + 1;

    @DatabaseField(columnName = C_STATE, defaultValue = "1")
    @STATE
    @JsonProperty(C_STATE)
    private int isState;
    @STATE
    @Retention(RetentionPolicy.SOURCE)
    public @interface STATE {
    }

    public static final int STATE_NO = 0;
    public static final int STATE_YES = STATE_NO + 1;

    @DatabaseField(columnName = C_HAS_REMIND, defaultValue = "0")
    @HAS_REMIND
    @JsonProperty(C_HAS_REMIND)
    private int hasRemind;
    @HAS_REMIND
    @Retention(RetentionPolicy.SOURCE)
    public @interface HAS_REMIND {
    }

    /**
     * Marks hasRemind as 1 after the reminder has been sent, and 0 otherwise, as the column
     * default.
     */
    public static final int REMIND_ALREADY = 1;

    /**
     * Stored as a yyyy-MM-dd string, so any time of day on the Date is dropped when saved and read
     * back as midnight.
     */
    @DatabaseField(columnName = C_START_DATE, index = true, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    @JsonIgnore//序列化时由@JsonUnwrapper的方法代替
    private Date startDate;

    @DatabaseField(columnName = C_END_DATE, index = true, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    @JsonIgnore//序列化时由@JsonUnwrapper的方法代替
    private Date endDate;

    /**
     * Stored with millisecond precision, unlike the date-only start and end columns.
     */
    @DatabaseField(columnName = C_ADD_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty(C_ADD_TIME)
    private Date addTime;
    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty(C_UPDATE_TIME)
    private Date updateTime;
    @DatabaseField(columnName = C_VERSION)
    @JsonProperty(C_VERSION)
    private long version;
    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @JsonProperty(C_OPERATOR_TYPE)
    private int operationType;
    @DatabaseField(columnName = C_BILL_TYPE)
    @JsonProperty(C_BILL_TYPE)
    private String billType;
    @DatabaseField(columnName = C_BUDGET_MONEY)
    @JsonProperty(C_BUDGET_MONEY)
    private double budgetMoney;
    /**
     * The string budget id is the primary key, and ORMLite uses it to decide which row an update
     * or delete affects.
     */
    @DatabaseField(id = true, columnName = C_BUDGET_ID)
    @JsonProperty(C_BUDGET_ID)
    private String budgetId;
    @DatabaseField(columnName = C_USER_ID, canBeNull = false)
    @JsonProperty(C_USER_ID)
    private String userId;
    @DatabaseField(columnName = C_REMIND_MONEY)
    @JsonProperty(C_REMIND_MONEY)
    private double remindMoney;

    /**
     * Integer flag, 1 or 0, for whether the budget is tied to the last day of the month, with 0 as
     * the default.
     */
    @DatabaseField(columnName = C_LAST_DAY, defaultValue = "0")
    @JsonProperty(C_LAST_DAY)
    private int isLastDay;


    /**
     * Reads fields in exactly the order writeToParcel writes them, and any change to one method
     * must be mirrored in the other or every later field is misread.
     */
    public Budget(Parcel in) {
        budgetId = in.readString();
        userId = in.readString();
        budgetMoney = in.readDouble();
        type = in.readInt();
        remindMoney = in.readDouble();
        // The array length must equal the 3 values written, because Parcel.readIntArray throws
        // when the lengths differ.
        int[] intArray = new int[3];
        in.readIntArray(intArray);
        setRemind(intArray[0]);
        setState(intArray[1]);
        setHasRemind(intArray[2]);
        long time = in.readLong();
        // A stored 0 means null, so a Date at exactly the epoch also comes back as null.
        startDate = time == 0 ? null : new Date(time);
        time = in.readLong();
        endDate = time == 0 ? null : new Date(time);
        time = in.readLong();
        addTime = time == 0 ? null : new Date(time);
        time = in.readLong();
        updateTime = time == 0 ? null : new Date(time);
        in.readLong();//同步时间用不到
        version = in.readLong();
        operationType = in.readInt();
        billType = in.readString();
        // The BooksType class loader is passed so the nested Parcelable can be rebuilt outside the
        // default loader.
        booksType = in.readParcelable(BooksType.class.getClassLoader());
        isLastDay = in.readInt();
    }

    /**
     * Writes three extra keys into the same JSON object as the annotated fields, which keeps the
     * JSON flat and avoids a nested BooksType object.
     */
    @JsonUnwrapper
    //将一些字段序列化时转换成一层map结构，该字段会被加入到map中
    public void foreignToJson(JsonStream stream) throws IOException {
        stream.writeObjectField(C_BOOKS_ID);
        // Only the book id is sent, and a missing book becomes JSON null.
        stream.writeVal(booksType == null ? null : booksType.getBooksId());
        // writeMore emits the separator between fields, and the final field is written without
        // one.
        stream.writeMore();
        stream.writeObjectField(C_START_DATE);
        // Uses the same DateUtils formatter that foreignFromJson parses with, so the string
        // round-trips as long as that formatter stays the same.
        stream.writeVal(startDate == null ? null : DateUtils.getDateFormat().format(startDate.getTime()));
        stream.writeMore();
        stream.writeObjectField(C_END_DATE);
        stream.writeVal(endDate == null ? null : DateUtils.getDateFormat().format(endDate.getTime()));

    }

    @JsonWrapper
    //参数取自map中的key值
    public void foreignFromJson(@JsonProperty(Budget.C_BOOKS_ID) String booksId, @JsonProperty(Budget.C_START_DATE) String startDate, @JsonProperty(Budget.C_END_DATE) String endDate) {

        // Builds a BooksType that holds only the id and does not load the rest of the book's data.
        booksType = booksId == null ? null : new BooksType(booksId);

        // If parsing fails, the exception is swallowed and the field keeps its previous value,
        // which is null on a newly built object.
        try {
            this.startDate = startDate == null ? null : DateUtils.getDateFormat().parse(startDate);
        } catch (Exception e) {
        }
        try {
            this.endDate = endDate == null ? null : DateUtils.getDateFormat().parse(endDate);
        } catch (Exception e) {
        }

    }

    public Budget() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(budgetId);
        dest.writeString(userId);
        dest.writeDouble(budgetMoney);
        dest.writeInt(type);
        dest.writeDouble(remindMoney);
        // The three flags are packed in the order remind, state, hasRemind, which the constructor
        // unpacks by index 0, 1, 2.
        dest.writeIntArray(new int[]{isRemind, isState, hasRemind});
        // A null Date is written as 0, which the reading side turns back into null.
        dest.writeLong(startDate == null ? 0 : startDate.getTime());
        dest.writeLong(endDate == null ? 0 : endDate.getTime());
        dest.writeLong(addTime == null ? 0 : addTime.getTime());
        dest.writeLong(updateTime == null ? 0 : updateTime.getTime());
        // A placeholder long keeps the slot in the layout so both sides stay aligned.
        dest.writeLong(0);//同步时间用不到
        dest.writeLong(version);
        dest.writeInt(operationType);
        dest.writeString(billType);
        // Writes the class name and contents, or a null marker, and the reading side restores it
        // with readParcelable.
        dest.writeParcelable(booksType, flags);
        dest.writeInt(isLastDay);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Copies only the editable content fields, and leaves the id, period dates, add/update times,
     * version, operationType and hasRemind unchanged on this object. booksType is copied as a
     * shared reference, not as a new object.
     */
    public void copyMainDataFrom(Budget new_bd) {
        userId = new_bd.userId;
        budgetMoney = new_bd.budgetMoney;
        remindMoney = new_bd.remindMoney;
        billType = new_bd.billType;
        type = new_bd.type;
        isLastDay = new_bd.isLastDay;
        booksType = new_bd.booksType;
        isState = new_bd.isState;
        isRemind = new_bd.isRemind;
    }

    /**
     * Android uses this to rebuild Budget objects and arrays from a Parcel, which delegates to the
     * Parcel constructor.
     */
    public static final Creator<Budget> CREATOR = new Creator<Budget>() {
        @Override
        public Budget createFromParcel(Parcel in) {
            return new Budget(in);
        }

        @Override
        public Budget[] newArray(int size) {
            return new Budget[size];
        }
    };

    /**
     * Sets the same field as setStartdate, so the two setters can be used interchangeably.
     */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    @OperationType
    public int getOperationType() {
        return operationType;
    }

    public void setOperationType(@OperationType int operationType) {
        this.operationType = operationType;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * Sets the same startDate field as setStartDate.
     */
    public void setStartdate(Date startOnDate) {
        this.startDate = startOnDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public double getRemindMoney() {
        return remindMoney;
    }

    public void setRemindMoney(double remindMoney) {
        this.remindMoney = remindMoney;
    }

    public double getBudgetMoney() {
        return budgetMoney;
    }

    public void setBudgetMoney(double budgetMoney) {
        this.budgetMoney = budgetMoney;
    }

    public String getBudgetId() {
        return budgetId;
    }

    public void setBudgetId(String budgetId) {
        this.budgetId = budgetId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Date getAddTime() {
        return addTime;
    }

    public void setAddTime(Date addTime) {
        this.addTime = addTime;
    }

    @STATE
    public int getState() {
        return isState;
    }

    public void setState(@STATE int state) {
        isState = state;
    }

    @REMIND
    public int getRemind() {
        return isRemind;
    }

    public void setRemind(@REMIND int remind) {
        isRemind = remind;
    }

    @HAS_REMIND
    public int getHasRemind() {
        return hasRemind;
    }

    public void setHasRemind(@HAS_REMIND int hasRemind) {
        this.hasRemind = hasRemind;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    /**
     * Sets only the primary key, which is enough to identify a row for lookups or deletes by id.
     */
    public Budget(String budgetId) {
        this.budgetId = budgetId;
    }

    public BooksType getBooksType() {
        return booksType;
    }

    public void setBooksType(BooksType booksType) {
        this.booksType = booksType;
    }

    public int getIsLastDay() {
        return isLastDay;
    }

    public void setIsLastDay(int isLastDay) {
        this.isLastDay = isLastDay;
    }


    //预算表
    @DatabaseTable(daoClass = JZDao.class, tableName = "bk_user_budget")
    public static final class Raw {
        /**
         * Raw maps the same table and columns as Budget but keeps dates and the book id as the
         * stored strings, so rows can be read or written without Date parsing or loading the
         * foreign book.
         */
        @DatabaseField(columnName = C_ADD_TIME, format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty(C_ADD_TIME)
        public String addTime;
        @DatabaseField(columnName = C_UPDATE_TIME, format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty(C_UPDATE_TIME)
        public String updateTime;
        @DatabaseField(columnName = C_TYPE, defaultValue = "1")
        @JsonProperty(C_TYPE)
        @TYPE
        public int type;
        @DatabaseField(columnName = C_VERSION)
        @JsonProperty(C_VERSION)
        public long version;
        @DatabaseField(columnName = C_OPERATOR_TYPE)
        @JsonProperty(C_OPERATOR_TYPE)
        public int operationType;
        @DatabaseField(columnName = C_BILL_TYPE)
        @JsonProperty(C_BILL_TYPE)
        public String billType;
        @DatabaseField(columnName = C_BUDGET_MONEY)
        @JsonProperty(C_BUDGET_MONEY)
        public double budgetMoney;
        @DatabaseField(columnName = C_BUDGET_ID, id = true)
        @JsonProperty(C_BUDGET_ID)
        public String budgetId;
        @DatabaseField(columnName = C_USER_ID, canBeNull = false)
        @JsonProperty(C_USER_ID)
        public String userId;
        @DatabaseField(columnName = C_REMIND_MONEY)
        @JsonProperty(C_REMIND_MONEY)
        public double remindMoney;
        @DatabaseField(columnName = C_REMIND, defaultValue = "1")
        @JsonProperty(C_REMIND)
        @REMIND
        public int isRemind;
        @DatabaseField(columnName = C_STATE, defaultValue = "1")
        @JsonProperty(C_STATE)
        @STATE
        public int isState;
        @DatabaseField(columnName = C_HAS_REMIND, defaultValue = "0")
        @JsonProperty(C_HAS_REMIND)
        @HAS_REMIND
        public int hasRemind;
        /**
         * Keeps the stored yyyy-MM-dd text as is and sends it as the csdate JSON value without
         * conversion.
         */
        @JsonProperty(C_START_DATE)
        @DatabaseField(columnName = C_START_DATE, index = true, format = "yyyy-MM-dd")
        public String startDate;
        @JsonProperty(C_END_DATE)
        @DatabaseField(columnName = C_END_DATE, index = true, format = "yyyy-MM-dd")
        public String endDate;

        @DatabaseField(columnName = Budget.C_LAST_DAY, defaultValue = "0")
        @JsonProperty(Budget.C_LAST_DAY)
        public int isLastDay;

        /**
         * Holds the book id string directly, defaulting to "0", where Budget holds a loaded
         * BooksType.
         */
        @DatabaseField(columnName = C_BOOKS_ID, index = true, defaultValue = "0")
        @JsonProperty(C_BOOKS_ID)
        public String booksType;

    }
}
