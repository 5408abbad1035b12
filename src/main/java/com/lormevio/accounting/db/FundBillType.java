/*
 * Maps one row of bk_user_fund_bill for ORMLite storage and jsoniter JSON; each row links a bill
 * category to the fund account it uses by default for one user and one book. The main class loads
 * the linked FundAccount as a full object. The nested Raw class maps the same table with every
 * column as a plain value, so the fund account is its id string and the write date is text. Both
 * classes use the same column names, and these names are also the JSON keys.
 */
package com.lormevio.accounting.db;

import com.lormevio.accounting.db.ormlite.JZDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonProperty;

import java.util.Date;

/**
 * 资金账户与记账类型的绑定：每个用户、每个账本里某个类别默认使用的资金账户。
 */
@DatabaseTable(tableName = "bk_user_fund_bill", daoClass = JZDao.class)
public class FundBillType {

    /**
     * Each name is both the ORMLite column and the JSON key, so renaming one changes the stored
     * schema and the JSON field together.
     */
    public static final String C_FB_ID = "cfbid";//主键
    public static final String C_BOOKS_ID = "cbooksid";
    public static final String C_FUND_ID = "cfundid";
    public static final String C_BILL_ID = "cbillid";
    public static final String C_USER_ID = "cuserid";
    public static final String C_OPERATOR_TYPE = "operatortype";
    public static final String C_UPDATE_TIME = "cwritedate";
    public static final String C_VERSION = "iversion";
    public static final String C_TYPE = "itype";

    /**
     * The primary key is supplied by the caller (id, not generatedId), so two rows built with the
     * same fbId conflict on insert.
     */
    @DatabaseField(columnName = C_FB_ID, id = true)
    @JsonProperty(C_FB_ID)
    private String fbId;

    @DatabaseField(columnName = C_BOOKS_ID)
    @JsonProperty(C_BOOKS_ID)
    private String booksId;

    @DatabaseField(columnName = C_FUND_ID, canBeNull = false, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private FundAccount fundAccount;

    @DatabaseField(columnName = C_BILL_ID, canBeNull = false)
    @JsonProperty(C_BILL_ID)
    private String billId;

    @DatabaseField(columnName = C_USER_ID, canBeNull = false)
    @JsonProperty(C_USER_ID)
    private String userId;

    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @JsonProperty(C_OPERATOR_TYPE)
    private int operationType;

    /**
     * DATE_STRING keeps the date as text in this millisecond pattern; Raw reads the same column
     * back as that raw string.
     */
    @DatabaseField(columnName = C_UPDATE_TIME, format = "yyyy-MM-dd HH:mm:ss.SSS", dataType = DataType.DATE_STRING)
    @JsonProperty(C_UPDATE_TIME)
    private Date updateTime;

    @DatabaseField(columnName = C_VERSION)
    @JsonProperty(C_VERSION)
    private long version;

    /**
     * The column default covers rows inserted without itype, and the initializer gives new Java
     * objects the same value 1.
     */
    @DatabaseField(columnName = C_TYPE, defaultValue = "1")
    @JsonProperty(C_TYPE)
    private int type = 1;

    /**
     * ORMLite needs this no-argument constructor to build objects from rows.
     */
    public FundBillType() {
    }

    /**
     * Only the key is set here; billId, userId and fundAccount are non-null columns and must be
     * set before the row is written.
     */
    public FundBillType(String fbId) {
        this.fbId = fbId;
    }

    public String getFbId() {
        return fbId;
    }

    public String getBooksId() {
        return booksId;
    }

    public void setBooksId(String booksId) {
        this.booksId = booksId;
    }

    public FundAccount getFundAccount() {
        return fundAccount;
    }

    public void setFundAccount(FundAccount fundAccount) {
        this.fundAccount = fundAccount;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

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

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Flat mapping of the "bk_user_fund_bill" table, which binds a fund account and a bill type
     * per user and per book; fund, bill and user IDs may not be null, and itype defaults to 1 when
     * absent.
     */
    @DatabaseTable(tableName = "bk_user_fund_bill",daoClass = JZDao.class)
    public static final class Raw {

        /**
         * 绑定关系id，主键
         */
        @DatabaseField(columnName = "cfbid", id = true)
        @JsonProperty(value = "cfbid")
        public String fbId;
        /**
         * 账本id
         */
        @DatabaseField(columnName = "cbooksid")
        @JsonProperty(value = "cbooksid")
        public String booksId;
        /**
         * 资金账户id
         */
        @DatabaseField(columnName = "cfundid",canBeNull = false)
        @JsonProperty(value = "cfundid")
        public String fundAccount;
        /**
         * 账目类型
         */
        @DatabaseField(columnName = "cbillid",canBeNull = false)
        @JsonProperty(value = "cbillid")
        public String billId;
        /**
         * 用户id
         */
        @DatabaseField(columnName = "cuserid",canBeNull = false)
        @JsonProperty(value = "cuserid")
        public String userId;
        /**
         * 操作类型
         */
        @DatabaseField(columnName = "operatortype")
        @JsonProperty(value = "operatortype")
        public int operationType;
        /**
         * 更新时间
         */
        @DatabaseField(columnName = "cwritedate", format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty(value = "cwritedate")
        public String updateTime;
        /**
         * 版本
         */
        @DatabaseField(columnName = "iversion")
        @JsonProperty(value = "iversion")
        public long version;
        /**
         * type
         */
        @DatabaseField(columnName = "itype",defaultValue = "1")
        @JsonProperty(value = "itype")
        public int type;
    }
}
