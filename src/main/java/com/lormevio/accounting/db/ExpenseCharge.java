/*
 * Maps one expense charge row of the bk_expense_charge table through ORMLite, passes it between
 * Android components as a Parcelable, and converts it to and from JSON through jsoniter. Scalar
 * columns go to JSON directly under the column-name constants. The four foreign references and the
 * two day dates are excluded from field-level JSON; foreignToJson and foreignFromJson handle them
 * instead, writing and reading only ids and formatted date text. The nested Raw class maps the
 * same table with plain strings in place of foreign objects and dates, so rows can be read or
 * written without resolving references. The parcel constructor and writeToParcel must keep the
 * same field order.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.lormevio.accounting.data.expense.ExpenseItem;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.util.DateUtils;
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
 * The table name and the column constants are shared with Raw, so both classes describe one set of
 * columns; renaming a constant changes the database column and the JSON key together.
 */
@DatabaseTable(tableName = "bk_expense_charge", daoClass = JZDao.class)
public class ExpenseCharge implements Parcelable, ExpenseItem {

    /**
     * These two values are meant for iEnd, as its field comment says; the field itself is a plain
     * int and accepts any number.
     */
    public static final int END_YES = 1;
    public static final int END_NO = 0;

    /**
     * With SOURCE retention the annotation is dropped at compile time, so it has no effect at run
     * time and nothing here checks iEnd against END_YES or END_NO.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface END {

    }

    /*单条费用ID*/
    @DatabaseField(columnName = C_ECID, id = true)
    @JsonProperty(C_ECID)
    private String chargeId;

    /*费用单ID*/
    @DatabaseField(columnName = C_BILL_ID)
    @JsonProperty(C_BILL_ID)
    private String billId;

    /*每条费用的金额*/
    @DatabaseField(columnName = C_MONEY, defaultValue = "0")
    @JsonProperty(C_MONEY)
    private double money;

    /*支付账户id*/
    @DatabaseField(columnName = C_FID, foreign = true, foreignAutoRefresh = true)
    @JsonIgnore
    private FundAccount payFund;

    /*项目*/
    @DatabaseField(columnName = C_PID, foreign = true, foreignAutoRefresh = true)
    @JsonIgnore
    private ExpenseProject project;

    /*支付流水日期*/
    @DatabaseField(columnName = C_PAY_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    @JsonIgnore
    private Date payDate;

    /*提醒ID*/
    @DatabaseField(columnName = C_REMIND_ID, foreign = true, foreignAutoRefresh = true)
    @JsonIgnore
    private Remind remind;

    /*备注*/
    @DatabaseField(columnName = C_MEMO)
    @JsonProperty(C_MEMO)
    private String memo;

    /*核销日期*/
    @DatabaseField(columnName = C_SETTLE_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    @JsonIgnore
    private Date settleDate;

    /*核销账户ID*/
    @DatabaseField(columnName = C_SETTLE_FID, foreign = true, foreignAutoRefresh = true)
    @JsonIgnore
    private FundAccount settleFund;


    /*用戶ID*/
    @DatabaseField(columnName = C_USER_ID, canBeNull = false)
    @JsonProperty(C_USER_ID)
    private String userId;

    /*写入时间*/
    @DatabaseField(columnName = C_WRITE_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty(C_WRITE_DATE)
    private Date writeDate;

    /*操作类型*/
    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @JsonProperty(C_OPERATOR_TYPE)
    private int operatorType;

    /*数据版本号*/
    @DatabaseField(columnName = C_VERSION)
    @JsonProperty(C_VERSION)
    private long version;

    /*是否结束, END_YES / END_NO*/
    @DatabaseField(columnName = C_END)
    @JsonProperty(C_END)
    private int iEnd;

    /*客户端日期*/
    @DatabaseField(columnName = C_CLIENT_DATE)
    @JsonProperty(C_CLIENT_DATE)
    private long addDate;

    /**
     * Sets only the id; every other field keeps its Java default, null for objects and 0 for
     * numbers.
     */
    public ExpenseCharge(String id) {
        this.chargeId = id;
    }

    /**
     * ORMLite needs a no-argument constructor to build an instance before filling it from a row,
     * so removing this breaks loading charges from the table.
     */
    public ExpenseCharge() {
        /**must have**/
    }

    public String getId() {
        return chargeId;
    }

    public void setId(String chargeId) {
        this.chargeId = chargeId;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public FundAccount getPayFund() {
        return payFund;
    }

    public void setPayFund(FundAccount payFund) {
        this.payFund = payFund;
    }

    public ExpenseProject getProject() {
        return project;
    }

    public void setProject(ExpenseProject project) {
        this.project = project;
    }

    public Date getPayDate() {
        return payDate;
    }

    public void setPayDate(Date payDate) {
        this.payDate = payDate;
    }

    public Remind getRemind() {
        return remind;
    }

    public void setRemind(Remind remind) {
        this.remind = remind;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public Date getSettleDate() {
        return settleDate;
    }

    public void setSettleDate(Date settleDate) {
        this.settleDate = settleDate;
    }

    public FundAccount getSettleFund() {
        return settleFund;
    }

    public void setSettleFund(FundAccount settleFund) {
        this.settleFund = settleFund;
    }

    /**
     * The user id column is declared not null, so saving a charge while this is null fails in the
     * database.
     */
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Date getWriteDate() {
        return writeDate;
    }

    public void setWriteDate(Date writeDate) {
        this.writeDate = writeDate;
    }

    public int getOperatorType() {
        return operatorType;
    }

    public void setOperatorType(int operatorType) {
        this.operatorType = operatorType;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public int getiEnd() {
        return iEnd;
    }

    public void setiEnd(int iEnd) {
        this.iEnd = iEnd;
    }

    public long getAddDate() {
        return addDate;
    }

    public void setAddDate(long addDate) {
        this.addDate = addDate;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or moving a field on one
     * side without the other shifts every later read. Foreign objects are read with their own
     * class loaders, so FundAccount, ExpenseProject and Remind must themselves be Parcelable.
     */
    protected ExpenseCharge(Parcel in) {
        chargeId = in.readString();
        billId = in.readString();
        money = in.readDouble();
        payFund = in.readParcelable(FundAccount.class.getClassLoader());
        project = in.readParcelable(ExpenseProject.class.getClassLoader());
        payDate = (Date) in.readSerializable();
        remind = in.readParcelable(Remind.class.getClassLoader());
        memo = in.readString();
        settleDate = (Date) in.readSerializable();
        settleFund = in.readParcelable(FundAccount.class.getClassLoader());
        userId = in.readString();
        // On the read side writeDate is never null, because the write side always stores a long
        // here.
        writeDate = new Date(in.readLong());
        operatorType = in.readInt();
        version = in.readLong();
        iEnd = in.readInt();
        addDate = in.readLong();
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Foreign objects are parcelled whole, with whatever fields they currently hold, unlike the
     * JSON path, which sends only their ids; a null reference is written as null and read back as
     * null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(chargeId);
        dest.writeString(billId);
        dest.writeDouble(money);
        dest.writeParcelable(payFund, flags);
        dest.writeParcelable(project, flags);
        // The pay date is written as a serializable value, so a null pay date stays null after a
        // parcel round trip.
        dest.writeSerializable(payDate);
        dest.writeParcelable(remind, flags);
        dest.writeString(memo);
        // Same as pay date: a null settle date stays null after unparcelling.
        dest.writeSerializable(settleDate);
        dest.writeParcelable(settleFund, flags);
        dest.writeString(userId);
        // A null write date is replaced by the current time on the parcel side only; the
        // stored row is unchanged.
        dest.writeLong(writeDate == null ? System.currentTimeMillis() : writeDate.getTime());
        dest.writeInt(operatorType);
        dest.writeLong(version);
        dest.writeInt(iEnd);
        dest.writeLong(addDate);
    }

    /**
     * Android looks up this public static field by the name CREATOR when unparcelling, so it must
     * keep that name and type.
     */
    public static final Creator<ExpenseCharge> CREATOR = new Creator<ExpenseCharge>() {
        @Override
        public ExpenseCharge createFromParcel(Parcel in) {
            return new ExpenseCharge(in);
        }

        @Override
        public ExpenseCharge[] newArray(int size) {
            return new ExpenseCharge[size];
        }
    };

    /**
     * jsoniter calls this while encoding a charge, adding six keys to the same JSON object: pay
     * fund id, project id, pay date, remind id, settle date and settle fund id. An absent
     * reference or date is written as JSON null rather than being left out.
     */
    @JsonUnwrapper
    public void foreignToJson(JsonStream stream) throws IOException {
        stream.writeObjectField(C_FID);
        stream.writeVal(payFund == null ? null : payFund.getFundId());
        // writeMore emits the separator before the next key; the last field has none, so any key
        // appended after it needs a writeMore call first.
        stream.writeMore();
        stream.writeObjectField(C_PID);
        stream.writeVal(project == null ? null : project.getPid());
        stream.writeMore();
        stream.writeObjectField(C_PAY_DATE);
        // The date is formatted with the same DateUtils formatter that foreignFromJson parses
        // with, so the text round-trips between the two methods; the database column uses its own
        // format string from the field annotation.
        stream.writeVal(payDate == null ? null : DateUtils.getDateFormat().format(payDate.getTime()));
        stream.writeMore();
        stream.writeObjectField(C_REMIND_ID);
        stream.writeVal(remind == null ? null : remind.getRemindId());
        stream.writeMore();
        stream.writeObjectField(C_SETTLE_DATE);
        stream.writeVal(settleDate == null ? null : DateUtils.getDateFormat().format(settleDate.getTime()));
        stream.writeMore();
        stream.writeObjectField(C_SETTLE_FID);
        stream.writeVal(settleFund == null ? null : settleFund.getFundId());
    }

    /**
     * jsoniter calls this while decoding, passing the values found under the keys named in the
     * parameter annotations. Each non-null id becomes a new instance holding only that id, so
     * names and other fields of the fund, remind or project are not filled in here. A null value
     * sets the reference to null.
     */
    @JsonWrapper
    public void foreignFromJson(@JsonProperty(C_FID) String payFundId,
                                @JsonProperty(C_PAY_DATE) String payDate,
                                @JsonProperty(C_REMIND_ID) String remindId,
                                @JsonProperty(C_SETTLE_DATE) String settleDate,
                                @JsonProperty(C_SETTLE_FID) String settlefundId,
                                @JsonProperty(C_PID) String projectId) {
        this.payFund = payFundId == null ? null : new FundAccount(payFundId);
        this.remind = remindId == null ? null : new Remind(remindId);
        this.settleFund = settlefundId == null ? null : new FundAccount(settlefundId);
        this.project = projectId == null ? null : new ExpenseProject(projectId);
        // Any parse exception is swallowed. Because both parses share this block, a failure on the
        // pay date also skips the settle date. For example, an unparseable pay date leaves both
        // dates at their earlier values.
        try {
            this.payDate = payDate == null ? null : DateUtils.getDateFormat().parse(payDate);
            this.settleDate = settleDate == null ? null : DateUtils.getDateFormat().parse(settleDate);
        } catch (Exception ignored) {
        }
    }

    /**
     * These are the column names, which the field annotations, foreignToJson, foreignFromJson and
     * Raw also use as JSON keys. They are compile-time constants, which is why the annotations
     * above can refer to them before they are declared.
     */
    public static final String C_ECID = "ecid";
    public static final String C_BILL_ID = "ibillid";
    public static final String C_MONEY = "imoney";
    public static final String C_FID = "ifundid";
    public static final String C_PID = "projectid";
    public static final String C_PAY_DATE = "paydate";
    public static final String C_REMIND_ID = "remindid";
    public static final String C_MEMO = "memo";
    public static final String C_SETTLE_DATE = "settledate";
    public static final String C_SETTLE_FID = "settlefundid";
    public static final String C_USER_ID = "cuserid";
    public static final String C_WRITE_DATE = "cwritedate";

    public static final String C_OPERATOR_TYPE = "operatortype";
    public static final String C_END = "iend";
    public static final String C_VERSION = "iversion";
    public static final String C_CLIENT_DATE = "cclientdate";

    /**
     * Maps the same table as the outer class with public fields and no foreign or date conversion:
     * foreign columns hold id text and date columns hold their stored text. Its JSON annotations
     * use the same keys that foreignToJson writes, so Raw JSON and outer-class JSON share one key
     * set.
     */
    @DatabaseTable(tableName = "bk_expense_charge", daoClass = JZDao.class)
    public static final class Raw {
        /*单条费用ID*/
        @DatabaseField(columnName = ExpenseCharge.C_ECID, id = true)
        @JsonProperty(ExpenseCharge.C_ECID)
        public String chargeId;

        /*费用单ID*/
        @DatabaseField(columnName = ExpenseCharge.C_BILL_ID)
        @JsonProperty(ExpenseCharge.C_BILL_ID)
        public String billId;

        /*每条费用的金额*/
        @DatabaseField(columnName = ExpenseCharge.C_MONEY, defaultValue = "0")
        @JsonProperty(ExpenseCharge.C_MONEY)
        public double money;

        /*支付账户id*/
        @DatabaseField(columnName = ExpenseCharge.C_FID)
        @JsonProperty(ExpenseCharge.C_FID)
        public String payFund;

        /*项目ID*/
        @DatabaseField(columnName = ExpenseCharge.C_PID)
        @JsonProperty(ExpenseCharge.C_PID)
        public String project;

        /*支付流水日期*/
        @DatabaseField(columnName = ExpenseCharge.C_PAY_DATE, format = "yyyy-MM-dd")
        @JsonProperty(ExpenseCharge.C_PAY_DATE)
        public String payDate;

        /*提醒ID*/
        @DatabaseField(columnName = ExpenseCharge.C_REMIND_ID)
        @JsonProperty(ExpenseCharge.C_REMIND_ID)
        public String remind;

        /*备注*/
        @DatabaseField(columnName = ExpenseCharge.C_MEMO)
        @JsonProperty(ExpenseCharge.C_MEMO)
        public String memo;

        /*核销日期*/
        @DatabaseField(columnName = ExpenseCharge.C_SETTLE_DATE, format = "yyyy-MM-dd")
        @JsonProperty(ExpenseCharge.C_SETTLE_DATE)
        public String settleDate;

        /*核销账户ID*/
        @DatabaseField(columnName = ExpenseCharge.C_SETTLE_FID)
        @JsonProperty(ExpenseCharge.C_SETTLE_FID)
        public String settleFund;


        /*用戶ID*/
        @DatabaseField(columnName = ExpenseCharge.C_USER_ID, canBeNull = false)
        @JsonProperty(ExpenseCharge.C_USER_ID)
        public String userId;

        /*写入时间*/
        @DatabaseField(columnName = ExpenseCharge.C_WRITE_DATE, format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty(ExpenseCharge.C_WRITE_DATE)
        public String writeDate;

        /*操作类型*/
        @DatabaseField(columnName = ExpenseCharge.C_OPERATOR_TYPE)
        @JsonProperty(ExpenseCharge.C_OPERATOR_TYPE)
        public int operatorType;

        /*数据版本号*/
        @DatabaseField(columnName = ExpenseCharge.C_VERSION)
        @JsonProperty(ExpenseCharge.C_VERSION)
        public long version;

        /*是否结束, END_YES / END_NO*/
        @DatabaseField(columnName = ExpenseCharge.C_END)
        @JsonProperty(ExpenseCharge.C_END)
        public int iEnd;

        /*客户端日期*/
        @DatabaseField(columnName = ExpenseCharge.C_CLIENT_DATE)
        @JsonProperty(ExpenseCharge.C_CLIENT_DATE)
        public long addDate;
    }
}
