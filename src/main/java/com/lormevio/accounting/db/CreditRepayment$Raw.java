package com.lormevio.accounting.db;

import com.lormevio.accounting.db.ormlite.JZDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonProperty;

/**
 * Flat mapping of bk_credit_repayment. All dates are kept as their stored text and written to JSON
 * as-is, with no parsing or formatting.
 */
@DatabaseTable(daoClass = JZDao.class, tableName = "bk_credit_repayment")
public final class CreditRepayment$Raw {


    @DatabaseField(columnName = CreditRepayment.C_CARD_ID, canBeNull = false)
    @JsonProperty(CreditRepayment.C_CARD_ID)
    public String cardId;

    /**
     * The same caller-supplied string key as CreditRepayment, so both classes address the same
     * rows.
     */
    @DatabaseField(columnName = CreditRepayment.C_REPAYMENT_ID, id = true)
    @JsonProperty(CreditRepayment.C_REPAYMENT_ID)
    public String repaymentId;

    @DatabaseField(columnName = CreditRepayment.C_USER_ID)
    @JsonProperty(CreditRepayment.C_USER_ID)
    public String userId;


    @DatabaseField(columnName = CreditRepayment.C_INSTALMENT_COUNT)
    @JsonProperty(CreditRepayment.C_INSTALMENT_COUNT)
    public int instalmentCount;

    @DatabaseField(columnName = CreditRepayment.C_REPAYMENT_MONEY)
    @JsonProperty(CreditRepayment.C_REPAYMENT_MONEY)
    public double repaymentMoney;

    @DatabaseField(columnName = CreditRepayment.C_POUNDAGE_RATE)
    @JsonProperty(CreditRepayment.C_POUNDAGE_RATE)
    public double poundageRate;

    @DatabaseField(columnName = CreditRepayment.C_POUNDAGE)
    @JsonProperty(CreditRepayment.C_POUNDAGE)
    public double poundage;

    /**
     * Date-only text, as CreditRepayment stores it.
     */
    @DatabaseField(columnName = CreditRepayment.C_APPLY_DATE, format = "yyyy-MM-dd")
    @JsonProperty(CreditRepayment.C_APPLY_DATE)
    public String applyDate;

    @DatabaseField(columnName = CreditRepayment.C_MEMO)
    @JsonProperty(CreditRepayment.C_MEMO)
    public String memo;

    /**
     * Month text at month precision.
     */
    @DatabaseField(columnName = CreditRepayment.C_REPAYMENT_MONTH, format = "yyyy-MM")
    @JsonProperty(CreditRepayment.C_REPAYMENT_MONTH)
    public String repaymentMonth;

    @DatabaseField(columnName = CreditRepayment.C_OPERATOR_TYPE)
    @JsonProperty(CreditRepayment.C_OPERATOR_TYPE)
    public int operatorType;

    @DatabaseField(columnName = CreditRepayment.C_UPDATE_TIME, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty(CreditRepayment.C_UPDATE_TIME)
    public String writeDate;

    @DatabaseField(columnName = CreditRepayment.C_VERSION)
    @JsonProperty(CreditRepayment.C_VERSION)
    public long version;

    /**
     * A column added later, so older rows may hold null here.
     */
    @DatabaseField(columnName = CreditRepayment.C_CLIENTADDDATE, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty(CreditRepayment.C_CLIENTADDDATE)
    public String addDate;
}
