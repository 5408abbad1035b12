package com.lormevio.accounting.db;

import com.lormevio.accounting.db.ormlite.JZDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonProperty;

/**
 * Maps the same bk_expense_charge table as ExpenseCharge but keeps foreign keys and dates as their
 * raw column strings, so rows can be read or written without resolving references or parsing
 * dates.
 */
@DatabaseTable(tableName = "bk_expense_charge", daoClass = JZDao.class)
public final class ExpenseCharge$Raw {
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
