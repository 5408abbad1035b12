package com.lormevio.accounting.db;

import com.lormevio.accounting.db.ormlite.JZDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonProperty;

/**
 * Flat view of the bk_loan table. Foreign keys are plain ID strings and dates are raw strings, so
 * rows can be read or written without loading related accounts or parsing dates. Column names and
 * defaults must match LoanOwed.
 */
@DatabaseTable(daoClass = JZDao.class, tableName = "bk_loan")
public final class LoanOwed$Raw {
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
     * A plain String column, so this format setting does not turn the text into a Date. The stored
     * text passes through unchanged.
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
    /**
     * Remind ID as a raw string, keyed by the same literal "cremindid" used in LoanOwed.
     */
    @DatabaseField(columnName = "cremindid")
    @JsonProperty("cremindid")
    public String remind;
    @JsonProperty(LoanOwed.C_INTERESTTYPE)
    @DatabaseField(columnName = LoanOwed.C_INTERESTTYPE, defaultValue = "0")
    public int interestType;
    /**
     * Has no field initializer. An object built in code starts at 0 (TYPE_DAY), not the column
     * default of 2.
     */
    @JsonProperty(LoanOwed.C_RATETYPE)
    @DatabaseField(columnName = LoanOwed.C_RATETYPE, defaultValue = "2")
    public int rateType;
}
