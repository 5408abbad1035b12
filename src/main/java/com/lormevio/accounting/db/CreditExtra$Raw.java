package com.lormevio.accounting.db;

import com.lormevio.accounting.db.ormlite.JZDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonProperty;

/**
 * Second mapping of the same bk_user_credit table with flat types. Foreign keys are held as id
 * strings and dates as stored text, so rows can be read or written without building FundAccount,
 * Remind or Date objects. Unlike CreditExtra, _id is included in JSON.
 */
@DatabaseTable(daoClass = JZDao.class, tableName = "bk_user_credit")
public final class CreditExtra$Raw {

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

    /**
     * Id string of the remind, matching the foreign column in CreditExtra. It may be null.
     */
    @DatabaseField(columnName = CreditExtra.C_REMIND_ID)
    @JsonProperty(CreditExtra.C_REMIND_ID)
    public String remind;

    @DatabaseField(columnName = CreditExtra.C_ITYPE)
    @JsonProperty(CreditExtra.C_ITYPE)
    public int type;

    /**
     * Same not-null rule as the fundAccount foreign field in CreditExtra.
     */
    @DatabaseField(columnName = CreditExtra.C_FUND_ID, canBeNull = false)
    @JsonProperty(CreditExtra.C_FUND_ID)
    public String fundAccount;

    @DatabaseField(columnName = CreditExtra.C_VERSION)
    @JsonProperty(CreditExtra.C_VERSION)
    public long version;

    /**
     * Kept as the raw column text, in the same format CreditExtra writes. Nothing here parses it.
     */
    @DatabaseField(columnName = CreditExtra.C_UPDATE_TIME, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty(CreditExtra.C_UPDATE_TIME)
    public String updateTime;

    @DatabaseField(columnName = CreditExtra.C_OPERATOR_TYPE)
    @JsonProperty(CreditExtra.C_OPERATOR_TYPE)
    public int operationType;

    /**
     * Rows without this column read as 0, as in CreditExtra.
     */
    @DatabaseField(columnName = CreditExtra.C_BILL_DATE_IN_BILL, defaultValue = "0")
    @JsonProperty(CreditExtra.C_BILL_DATE_IN_BILL)
    public int billDateInBill;
}
