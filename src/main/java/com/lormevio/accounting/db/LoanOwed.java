/*
 * Models one loan record, money lent out or borrowed, kept as a row of the bk_loan table through
 * ORMLite, passed between Android components as a Parcelable and turned into JSON with jsoniter.
 * Plain columns map straight to both the database and JSON. The three linked fund accounts, the
 * remind and the three day-only dates are skipped by jsoniter's field mapping; foreignToJson
 * writes them as IDs and formatted strings, and foreignFromJson reads them back. writeToParcel and
 * the Parcel constructor must handle fields in one shared order. The nested Raw class maps the
 * same table with links and dates kept as plain strings.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.util.AppUtils;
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

@DatabaseTable(daoClass = JZDao.class, tableName = "bk_loan")
@SinceVersion(version = 1.7)
public class LoanOwed implements Parcelable {
    /**
     * Values of the type column; TYPE_LOAN shares the number 0 with END_NO, INTEREST_NO,
     * TYPE_UNKNOWN and TYPE_DAY, so an int means something only against the constants of its own
     * field.
     */
    public static final int TYPE_LOAN = 0;
    public static final int TYPE_OWED = 1;
    /**
     * Values of the iend column; a new LoanOwed holds END_NO because an int field starts at 0.
     */
    public static final int END_YES = 1;
    public static final int END_NO = 0;

    /**
     * Values of the isInterest flag; they are plain ints, so the setter takes any int, not only
     * these two.
     */
    public static final int INTEREST_YES = 1;
    public static final int INTEREST_NO = 0;

    /*
     * TYPE_LOAN 外借(借出钱)
     * TYPE_OWED 外借(借入钱)
     * */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TYPE {

    }

    /**
     * END_YES 已收款/已还款
     * END_NO 未收款/未还款
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface END {

    }

    /**
     * INTEREST_YES 计算利息
     * INTEREST_NO 不计算利息
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface INTEREST {

    }

    /*c:cuserid--String用户ID;*/
    public static final String C_USER_ID = "cuserid";
    /*借贷唯一ID*/
    public static final String C_LOAN_ID = "loanid";
    /*借入方或借出方(用户自己输入)
     *如：xx向我借150000元
     * */
    public static final String C_LENDER = "lender";//出借或借入放
    /*借贷方金额*/
    public static final String C_JMONEY = "jmoney";
    /*借据日期*/
    public static final String C_BORROW_DATE = "cborrowdate";
    /*归还方或收款方*/
    public static final String C_ETARGETFUND_ID = "cetarget";
    /*备注*/
    public static final String C_MEMO = "memo";
    /*借贷类型:{0代表外借(借出去钱)，1代表外借(借入钱)}*/
    public static final String C_ITYPE = "itype";
    /*是否计算利息:｛1:计算利息;0:不计算利息｝*/
    public static final String C_INTEREST = "interest";
    /*与LoanCharge表data字段中operatortype含义相同*/
    public static final String C_OPERATOR_TYPE = "operatortype";
    /*iend:是否完结,{0未完结,1完结}*/
    public static final String C_END = "iend";
    /*本除列表*/
    public static final String C_THEFUND_ID = "cthefundid";
    /*归还或收款列表*/
    public static final String C_TARGETFUND_ID = "ctargetfundid";
    /*version:与LoanCharge的data字段中version含义相同*/
    public static final String C_VERSION = "iversion";
    /*wdate:与LoanCharge的date字段中wdate含义相同*/
    public static final String C_UPDATE_TIME = "cwritedate";
    /*利率*/
    public static final String C_RATE = "rate";
    /*提醒ID*/
    public static final String C_REMIND_ID = "cremindid";
    /*归还或收款日期*/
    public static final String C_REPAYMENT_DATE = "crepaymentdate";
    /*借贷到期结束日期*/
    public static final String C_END_DATE = "cenddate";
    /*利息类型:{1:固定利息;2:随本金变化}*/
    @SinceVersion(version = 1.9)
    public static final String C_INTERESTTYPE = "interesttype";
    /**
     * Column for rateType, whose values are TYPE_DAY, TYPE_MONTH and TYPE_YEAR declared further
     * down.
     */
    @SinceVersion(version = 3.6)
    public static final String C_RATETYPE = "ratetype";
    /**
     * Android looks up this public static CREATOR to rebuild a LoanOwed from a Parcel;
     * createFromParcel hands the Parcel to the protected constructor.
     */
    public static final Creator<LoanOwed> CREATOR = new Creator<LoanOwed>() {
        @Override
        public LoanOwed createFromParcel(Parcel in) {
            return new LoanOwed(in);
        }

        @Override
        public LoanOwed[] newArray(int size) {
            return new LoanOwed[size];
        }
    };
    /**
     * Primary key of bk_loan; ORMLite finds and updates rows by it, so two objects with the same
     * loanId stand for one row.
     */
    @JsonProperty(value = C_LOAN_ID)
    @DatabaseField(columnName = C_LOAN_ID, id = true)
    private String loanId;
    /**
     * userId, lenderOrBorrower and loanOwedMoney are NOT NULL columns, so an insert with a null
     * userId or lender is rejected by the database.
     */
    @JsonProperty(value = C_USER_ID)
    @DatabaseField(canBeNull = false, columnName = C_USER_ID)
    private String userId;
    @JsonProperty(value = C_LENDER)
    @DatabaseField(canBeNull = false, columnName = C_LENDER)
    private String lenderOrBorrower;
    @JsonProperty(value = C_JMONEY)
    @DatabaseField(canBeNull = false, columnName = C_JMONEY)
    private double loanOwedMoney;
    /**
     * Stored as a yyyy-MM-dd string, so any time of day is dropped on write; jsoniter skips the
     * field and foreignToJson writes it instead.
     */
    @JsonIgnore
    @DatabaseField(columnName = C_BORROW_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date loanOwedDate;
    /**
     * Foreign key to a FundAccount row; foreignAutoRefresh makes ORMLite load the referenced
     * account when this row is queried, while JSON carries only its ID.
     */
    @JsonIgnore
    @DatabaseField(columnName = C_ETARGETFUND_ID, foreign = true, foreignAutoRefresh = true)
    private FundAccount eTargetFund;
    @JsonProperty(value = C_RATE)
    @DatabaseField(columnName = C_RATE)
    private double rate;
    @JsonProperty(value = C_MEMO)
    @DatabaseField(columnName = C_MEMO)
    private String memo;
    @JsonProperty(value = C_ITYPE)
    @DatabaseField(columnName = C_ITYPE)
    private int type;
    @JsonProperty(value = C_INTEREST)
    @DatabaseField(columnName = C_INTEREST)
    private int isInterest;
    @JsonProperty(value = C_END)
    @DatabaseField(columnName = C_END)
    private int isEnd;
    /**
     * thisFund and targetFund work like eTargetFund: loaded with the row and sent to JSON as their
     * IDs only.
     */
    @JsonIgnore
    @DatabaseField(columnName = C_THEFUND_ID, foreign = true, foreignAutoRefresh = true)
    private FundAccount thisFund;
    @JsonIgnore
    @DatabaseField(columnName = C_TARGETFUND_ID, foreign = true, foreignAutoRefresh = true)
    private FundAccount targetFund;
    /**
     * Like loanOwedDate these two dates keep only the day; unlike it, they come back from a Parcel
     * as null when they were unset.
     */
    @JsonIgnore
    @DatabaseField(columnName = C_REPAYMENT_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date recoverOrRePayDate;
    @JsonIgnore
    @DatabaseField(columnName = C_END_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date endDate;
    /**
     * version, operationType and writeDate map straight to JSON keys of the same names, with no
     * conversion in foreignToJson.
     */
    @DatabaseField(columnName = C_VERSION)
    @JsonProperty(value = C_VERSION)
    private long version;
    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @JsonProperty(value = C_OPERATOR_TYPE)
    private int operationType;
    /**
     * The write time keeps milliseconds in its column format, unlike the day-only dates.
     */
    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty(value = C_UPDATE_TIME)
    private Date writeDate;
    /**
     * Foreign key to a Remind; JSON carries only its remind ID, under the same key that
     * C_REMIND_ID holds.
     */
    @JsonIgnore
    @DatabaseField(columnName = "cremindid", foreign = true, foreignAutoRefresh = true)
    private Remind remind;
    /**
     * @see InterestType
     */
    @DatabaseField(columnName = C_INTERESTTYPE, defaultValue = "0")
    @JsonProperty(value = C_INTERESTTYPE)
    private int interestType;
    /**
     * Starts at TYPE_YEAR, matching the column default of 2, so a new object and a row with no
     * ratetype value both stand for a yearly rate.
     */
    @DatabaseField(columnName = C_RATETYPE, defaultValue = "2")
    @JsonProperty(value = C_RATETYPE)
    private int rateType = TYPE_YEAR;

    /**
     * ORMLite builds rows through this no-arg constructor and then fills the fields.
     */
    public LoanOwed() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or moving one read
     * without the matching write shifts every later value.
     */
    protected LoanOwed(Parcel in) {
        loanId = in.readString();
        userId = in.readString();
        // Nested Parcelables are read with their own class's loader so Android can find their
        // CREATOR; a null written by writeParcelable comes back as null.
        remind = in.readParcelable(Remind.class.getClassLoader());
        lenderOrBorrower = in.readString();
        loanOwedMoney = in.readDouble();
        thisFund = in.readParcelable(FundAccount.class.getClassLoader());
        targetFund = in.readParcelable(FundAccount.class.getClassLoader());
        eTargetFund = in.readParcelable(FundAccount.class.getClassLoader());
        rate = in.readDouble();
        memo = in.readString();
        type = in.readInt();
        version = in.readLong();
        operationType = in.readInt();
        isInterest = in.readInt();
        isEnd = in.readInt();
        // writeToParcel stores a missing date as 0, so this step and the one for
        // writeDate read 0 back as a Date at epoch 0 rather than null.
        loanOwedDate = new Date(in.readLong());
        // The repayment and end dates turn 0 back into null, so a loan with no such date still
        // has none after a round trip.
        long time = in.readLong();
        recoverOrRePayDate = time == 0 ? null : new Date(time);
        time = in.readLong();
        endDate = time == 0 ? null : new Date(time);
        writeDate = new Date(in.readLong());
        interestType = in.readInt();
        rateType = in.readInt();
    }

    /**
     * Holds only the ID; other fields stay at Java defaults (0 or null) and rateType at TYPE_YEAR
     * until set.
     */
    public LoanOwed(String loanId) {
        this.loanId = loanId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes every field in the fixed order the Parcel constructor mirrors; dates go out as epoch
     * milliseconds, with null written as 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(loanId);
        dest.writeString(userId);
        dest.writeParcelable(remind, flags);
        dest.writeString(lenderOrBorrower);
        dest.writeDouble(loanOwedMoney);
        dest.writeParcelable(thisFund, flags);
        dest.writeParcelable(targetFund, flags);
        dest.writeParcelable(eTargetFund, flags);
        dest.writeDouble(rate);
        dest.writeString(memo);
        dest.writeInt(type);
        dest.writeLong(version);
        dest.writeInt(operationType);
        dest.writeInt(isInterest);
        dest.writeInt(isEnd);
        // A null date and a date at exactly epoch 0 both write 0, so the reader cannot tell them
        // apart.
        dest.writeLong(loanOwedDate == null ? 0 : loanOwedDate.getTime());
        dest.writeLong(recoverOrRePayDate == null ? 0 : recoverOrRePayDate.getTime());
        dest.writeLong(endDate == null ? 0 : endDate.getTime());
        dest.writeLong(writeDate == null ? 0 : writeDate.getTime());
        dest.writeInt(interestType);
        dest.writeInt(rateType);
    }

    /**
     * Adds the fields jsoniter skips to the JSON object: each linked account and the remind as its
     * ID or null, and each day-only date formatted by DateUtils.getDateFormat() or null. Keys
     * match the column constants so foreignFromJson finds them, and writeMore separates each field
     * from the next.
     */
    @JsonUnwrapper
    public void foreignToJson(JsonStream stream) throws IOException {
        stream.writeObjectField(C_THEFUND_ID);
        stream.writeVal(thisFund == null ? null : thisFund.getFundId());
        stream.writeMore();
        stream.writeObjectField(C_TARGETFUND_ID);
        stream.writeVal(targetFund == null ? null : targetFund.getFundId());
        stream.writeMore();
        stream.writeObjectField(C_ETARGETFUND_ID);
        stream.writeVal(eTargetFund == null ? null : eTargetFund.getFundId());
        stream.writeMore();
        // The literal equals C_REMIND_ID, the key foreignFromJson reads the remind ID from.
        stream.writeObjectField("cremindid");
        stream.writeVal(remind == null ? null : remind.getRemindId());
        stream.writeMore();
        stream.writeObjectField(C_BORROW_DATE);
        // The same shared formatter parses these strings in foreignFromJson, so a date written
        // here reads back to the same day.
        stream.writeVal(loanOwedDate == null ? null : DateUtils.getDateFormat().format(loanOwedDate.getTime()));
        stream.writeMore();
        stream.writeObjectField(C_REPAYMENT_DATE);
        stream.writeVal(recoverOrRePayDate == null ? null : DateUtils.getDateFormat().format(recoverOrRePayDate.getTime()));
        stream.writeMore();
        stream.writeObjectField(C_END_DATE);
        stream.writeVal(endDate == null ? null : DateUtils.getDateFormat().format(endDate.getTime()));
    }

    /**
     * Reads back the fields written by foreignToJson. A fund ID becomes a FundAccount that holds
     * only that ID, not a loaded account, and a remind ID a Remind that holds only that ID.
     */
    @JsonWrapper
    public void foreignFromJson(
            @JsonProperty(C_THEFUND_ID) String thisFund,
            @JsonProperty(C_TARGETFUND_ID) String targetFund,
            @JsonProperty(C_ETARGETFUND_ID) String eTargetFund,
            @JsonProperty(C_REMIND_ID) String remind,
            @JsonProperty(C_BORROW_DATE) String loanOwedDate,
            @JsonProperty(C_REPAYMENT_DATE) String recoverOrRePayDate,
            @JsonProperty(C_END_DATE) String endDate) {
        // A null ID gives a null link; a non-null one replaces whatever account was set before.
        this.thisFund = thisFund == null ? null : new FundAccount(thisFund);
        this.targetFund = targetFund == null ? null : new FundAccount(targetFund);
        this.eTargetFund = eTargetFund == null ? null : new FundAccount(eTargetFund);
        this.remind = remind == null ? null : new Remind(remind);
        // Each date is parsed in its own try, so a malformed string leaves only that field as it
        // was, and the other dates still parse.
        try {
            this.loanOwedDate = loanOwedDate == null ? null : DateUtils.getDateFormat().parse(loanOwedDate);
        } catch (Exception ignored) {
        }
        try {
            this.recoverOrRePayDate = recoverOrRePayDate == null ? null : DateUtils.getDateFormat().parse(recoverOrRePayDate);
        } catch (Exception ignored) {
        }
        try {
            this.endDate = endDate == null ? null : DateUtils.getDateFormat().parse(endDate);
        } catch (Exception ignored) {
        }
    }

    public String getLoanId() {
        return loanId;
    }

    public void setLoanId(String loanId) {
        this.loanId = loanId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getLenderOrBorrower() {
        return lenderOrBorrower;
    }

    public void setLenderOrBorrower(String lenderOrBorrower) {
        this.lenderOrBorrower = lenderOrBorrower;
    }

    /**
     * The stored amount passes through AppUtils.roundHalfUp with 2, the call setLoanOwedMoney also
     * makes, so values filled by ORMLite or the Parcel constructor, which skip the setter, are
     * rounded on read too.
     */
    public double getLoanOwedMoney() {
        return AppUtils.roundHalfUp(2, loanOwedMoney);
    }

    public void setLoanOwedMoney(double loanOwedMoney) {
        this.loanOwedMoney = AppUtils.roundHalfUp(2, loanOwedMoney);
    }

    public Date getLoanOwedDate() {
        return loanOwedDate;
    }

    public void setLoanOwedDate(Date loanOwedDate) {
        this.loanOwedDate = loanOwedDate;
    }

    public Date getRecoverOrRePayDate() {
        return recoverOrRePayDate;
    }

    public void setRecoverOrRePayDate(Date recoverOrRePayDate) {
        this.recoverOrRePayDate = recoverOrRePayDate;
    }

    public double getRate() {
        return rate;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    /**
     * The TYPE annotation has no members and source retention, so it documents TYPE_LOAN and
     * TYPE_OWED but checks nothing at compile or run time.
     */
    @TYPE
    public int getType() {
        return type;
    }

    public void setType(@TYPE int type) {
        this.type = type;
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

    @INTEREST
    public int getIsInterest() {
        return isInterest;
    }

    public void setIsInterest(@INTEREST int isInterest) {
        this.isInterest = isInterest;
    }

    public Remind getRemind() {
        return remind;
    }

    public void setRemind(Remind remind) {
        this.remind = remind;
    }

    @END
    public int getIsEnd() {
        return isEnd;
    }

    public void setIsEnd(@END int isEnd) {
        this.isEnd = isEnd;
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

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public FundAccount getETargetFund() {
        return eTargetFund;
    }

    public void setETargetFund(FundAccount eTargetFund) {
        this.eTargetFund = eTargetFund;
    }

    /**
     * Returns TYPE_UNKNOWN, TYPE_NOCHANGE or TYPE_CHANGE as stored; 0 is also the column default.
     */
    @InterestType
    public int getInterestType() {
        return interestType;
    }

    public void setInterestType(@InterestType int interestType) {
        this.interestType = interestType;
    }

    @RateType
    public int getRateType() {
        return rateType;
    }

    public void setRateType(@RateType int rateType) {
        this.rateType = rateType;
    }

    /**
     * Empty markers for rateType and interestType; with source retention they exist only in source
     * and set no value range.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface RateType {

    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface InterestType {

    }

    /**
     * Values of interestType; TYPE_UNKNOWN equals the column default of 0, so a row with no
     * interesttype value reads back as unknown.
     */
    public static final int TYPE_UNKNOWN = 0;
    /**
     * 利息类型:{1:固定利息;2:随本金变化}
     */
    public static final int TYPE_NOCHANGE = 1;
    public static final int TYPE_CHANGE = 2;
    /**
     * 利率类型, 日利率,月利率, 年利率
     *
     * @see RateType
     */
    public static final int TYPE_DAY = 0;
    public static final int TYPE_MONTH = 1;
    /**
     * TYPE_YEAR is the rateType field's starting value and equals the column default of 2.
     */
    public static final int TYPE_YEAR = 2;

    /**
     * A second mapping of bk_loan with public fields: links hold raw IDs and dates hold the stored
     * text. A row can be read or written without loading FundAccount or Remind rows or parsing
     * dates, and its JSON keys match those LoanOwed writes.
     */
    @DatabaseTable(daoClass = JZDao.class, tableName = "bk_loan")
    public static final class Raw {
        @JsonProperty(LoanOwed.C_LOAN_ID)
        @DatabaseField(columnName = LoanOwed.C_LOAN_ID, id = true)
        public String loanId;
        @JsonProperty(LoanOwed.C_USER_ID)
        @DatabaseField(canBeNull = false, columnName = LoanOwed.C_USER_ID)
        public String userId;
        @JsonProperty(LoanOwed.C_LENDER)
        @DatabaseField(canBeNull = false, columnName = LoanOwed.C_LENDER)
        public String lenderOrBorrower;
        @JsonProperty(LoanOwed.C_JMONEY)
        @DatabaseField(canBeNull = false, columnName = LoanOwed.C_JMONEY)
        public double loanOwedMoney;
        /**
         * Holds the day text as stored; no Date conversion happens in this class.
         */
        @JsonProperty(LoanOwed.C_BORROW_DATE)
        @DatabaseField(columnName = LoanOwed.C_BORROW_DATE, format = "yyyy-MM-dd")
        public String loanOwedDate;
        @JsonProperty(LoanOwed.C_ETARGETFUND_ID)
        @DatabaseField(columnName = LoanOwed.C_ETARGETFUND_ID)
        public String eTargetFund;
        @JsonProperty(LoanOwed.C_RATE)
        @DatabaseField(columnName = LoanOwed.C_RATE)
        public double rate;
        @JsonProperty(LoanOwed.C_MEMO)
        @DatabaseField(columnName = LoanOwed.C_MEMO)
        public String memo;
        @JsonProperty(LoanOwed.C_ITYPE)
        @DatabaseField(columnName = LoanOwed.C_ITYPE)
        public int type;
        @JsonProperty(LoanOwed.C_INTEREST)
        @DatabaseField(columnName = LoanOwed.C_INTEREST)
        public int isInterest;
        @JsonProperty(LoanOwed.C_END)
        @DatabaseField(columnName = LoanOwed.C_END)
        public int isEnd;
        @JsonProperty(LoanOwed.C_THEFUND_ID)
        @DatabaseField(columnName = LoanOwed.C_THEFUND_ID)
        public String thisFund;
        @JsonProperty(LoanOwed.C_TARGETFUND_ID)
        @DatabaseField(columnName = LoanOwed.C_TARGETFUND_ID)
        public String targetFund;
        @JsonProperty(LoanOwed.C_REPAYMENT_DATE)
        @DatabaseField(columnName = LoanOwed.C_REPAYMENT_DATE, format = "yyyy-MM-dd")
        public String recoverOrRePayDate;
        @JsonProperty(LoanOwed.C_END_DATE)
        @DatabaseField(columnName = LoanOwed.C_END_DATE, format = "yyyy-MM-dd")
        public String endDate;
        @JsonProperty(LoanOwed.C_VERSION)
        @DatabaseField(columnName = LoanOwed.C_VERSION)
        public long version;
        @DatabaseField(columnName = LoanOwed.C_OPERATOR_TYPE)
        @JsonProperty(LoanOwed.C_OPERATOR_TYPE)
        public int operationType;
        @DatabaseField(columnName = LoanOwed.C_UPDATE_TIME, format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty(LoanOwed.C_UPDATE_TIME)
        public String writeDate;
        @DatabaseField(columnName = "cremindid")
        @JsonProperty("cremindid")
        public String remind;
        /**
         * Uses the same column defaults as LoanOwed, 0 and 2, but this rateType field starts at 0
         * in Java because it has no initializer.
         */
        @JsonProperty(LoanOwed.C_INTERESTTYPE)
        @DatabaseField(columnName = LoanOwed.C_INTERESTTYPE, defaultValue = "0")
        public int interestType;
        @JsonProperty(LoanOwed.C_RATETYPE)
        @DatabaseField(columnName = LoanOwed.C_RATETYPE, defaultValue = "2")
        public int rateType;
    }
}
