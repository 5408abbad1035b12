package com.lormevio.accounting.db;

import com.lormevio.accounting.db.ormlite.JZDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonProperty;

    /**
     * Flat mapping of the "bk_user_fund_bill" table, which binds a fund account and a bill type
     * per user and per book; fund, bill and user IDs may not be null, and itype defaults to 1 when
     * absent.
     */
    @DatabaseTable(tableName = "bk_user_fund_bill",daoClass = JZDao.class)
    public final class FundBillType$Raw {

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
