package com.lormevio.accounting.db;

import com.lormevio.accounting.db.ormlite.JZDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonProperty;

/**
 * Flat view of the same bk_fixed_finance_product table, in which the foreign keys and dates are
 * plain strings, so rows can be read or written without resolving the linked objects or parsing
 * dates. Column names are taken from FixedFinanceProduct so the two mappings cannot drift apart by
 * name.
 */
@DatabaseTable(daoClass = JZDao.class, tableName = "bk_fixed_finance_product")
public final class FixedFinanceProduct$Raw
{
    @DatabaseField(columnName = FixedFinanceProduct.C_PRODUCT_ID, id = true)
    @JsonProperty(FixedFinanceProduct.C_PRODUCT_ID)
    public String productId;

    @DatabaseField(columnName = FixedFinanceProduct.C_USER_ID)
    @JsonProperty(FixedFinanceProduct.C_USER_ID)
    public String userId;

    /**
     * Holds the fund id stored in the column, not a FundAccount object.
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
     * Without a DATE_STRING data type, the text is kept exactly as stored; the format attribute
     * does not turn it into a Date here.
     */
    @DatabaseField(columnName = FixedFinanceProduct.C_START_DATE, format = "yyyy-MM-dd")
    @JsonProperty(FixedFinanceProduct.C_START_DATE)
    public String startDate;

    @DatabaseField(columnName = FixedFinanceProduct.C_END_DATE, format = "yyyy-MM-dd")
    @JsonProperty(FixedFinanceProduct.C_END_DATE)
    public String endDate;

    /**
     * Unlike in FixedFinanceProduct, this date is also a plain JSON property, so it is exchanged
     * as the raw stored string.
     */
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
