package com.lormevio.accounting.db;

import com.lormevio.accounting.db.ormlite.JZDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonProperty;

/**
 * Same table as AutoConfig, but every field is a plain column value. Dates stay as strings and the
 * fund account is just its id column, with no foreign lookups or parsing.
 */
@DatabaseTable(tableName = "bk_charge_period_config", daoClass = JZDao.class)
public final class AutoConfig$Raw {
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
     * Holds the fund id string itself, not a FundAccount object.
     */
    @DatabaseField(canBeNull = false, columnName = AutoConfig.C_FUNS_ID, index = true)
    @JsonProperty(AutoConfig.C_FUNS_ID)
    public String fundAccount;
    @DatabaseField(columnName = AutoConfig.C_MEMO)
    @JsonProperty(AutoConfig.C_MEMO)
    public String memo;
    /**
     * Kept as a raw string, so the format is not applied on read; values are whatever text the
     * column holds.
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
     * Raw update-time text, expected in the millisecond format that AutoConfig writes.
     */
    @DatabaseField(columnName = AutoConfig.C_UPDATE_TIME, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty(AutoConfig.C_UPDATE_TIME)
    public String updateTime;
    @DatabaseField(columnName = AutoConfig.C_MEMBER_IDS)
    @JsonProperty(AutoConfig.C_MEMBER_IDS)
    public String memberIds;
}
