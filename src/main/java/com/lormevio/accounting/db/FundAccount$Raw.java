package com.lormevio.accounting.db;

import com.lormevio.accounting.db.ormlite.JZDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonProperty;

    /**
     * Flat mapping of the same table as FundAccount: parent is the raw parent ID, updateTime is
     * the raw stored string, and type is included in JSON, unlike in FundAccount.
     */
    @DatabaseTable(tableName = "bk_fund_info",daoClass = JZDao.class)
    public final class FundAccount$Raw {
        /**
         * 账户ID，主键
         */
        @DatabaseField(columnName = FundAccount.C_FUND_ID, id = true)
        @JsonProperty(value = FundAccount.C_FUND_ID)
        public String fundId;
        /**
         * 账户名称
         */
        @DatabaseField(columnName = FundAccount.C_ACCOUNT_NAME)
        @JsonProperty(value = FundAccount.C_ACCOUNT_NAME)
        public String accountName;
        /**
         * 账户备注
         */
        @DatabaseField(columnName = FundAccount.C_ACCOUNT_MEMO)
        @JsonProperty(value = FundAccount.C_ACCOUNT_MEMO)
        public String accountMemo;
        /**
         * 账户图标名称
         */
        @DatabaseField(columnName = FundAccount.C_ICON)
        @JsonProperty(value = FundAccount.C_ICON)
        public String icon;
        /**
         * 账户父类，存的是父类的id，一级账户为null
         */
        @DatabaseField(columnName = FundAccount.C_PARENT)
        @JsonProperty(value = FundAccount.C_PARENT)
        public String parent;
        /**
         * 账户用户ID
         */
        @DatabaseField(columnName = FundAccount.C_USER_ID)
        @JsonProperty(value = FundAccount.C_USER_ID)
        public String userId;
        /**
         * 账户所属颜色 废弃，用 startColor endColor
         */
        @DatabaseField(columnName = FundAccount.C_COLOR)
        @JsonProperty(value = FundAccount.C_COLOR)
        public String color;
        /**
         * 起始颜色
         */
        @DatabaseField(columnName = FundAccount.C_START_COLOR)
        @JsonProperty(value = FundAccount.C_START_COLOR)
        public String startColor;
        /**
         * 终止颜色
         */
        @DatabaseField(columnName = FundAccount.C_END_COLOR)
        @JsonProperty(value = FundAccount.C_END_COLOR)
        public String endColor;
        /**
         * 账户更新时间
         */
        @DatabaseField(columnName = FundAccount.C_UPDATE_TIME, format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty(value = FundAccount.C_UPDATE_TIME)
        public String updateTime;
        /**
         * 账户状态，是否被删除
         */
        @DatabaseField(columnName = FundAccount.C_OPERATOR_TYPE)
        @JsonProperty(value = FundAccount.C_OPERATOR_TYPE)
        public int operationType;
        /**
         * 版本
         */
        @DatabaseField(columnName = FundAccount.C_VERSION)
        @JsonProperty(value = FundAccount.C_VERSION)
        public long version;
        /**
         * 是否显示
         */
        @DatabaseField(columnName = FundAccount.C_DISPLAY, defaultValue = "1")
        @JsonProperty(value = FundAccount.C_DISPLAY)
        public int isDisplay;

        /**
         * 排序值
         */
        @DatabaseField(columnName = FundAccount.C_ORDER, defaultValue = "0")
        @JsonProperty(value = FundAccount.C_ORDER)
        public String order;


        /**
         * 类型
         */
        @DatabaseField(columnName = FundAccount.C_TYPE)
        @JsonProperty(value = FundAccount.C_TYPE)
        public String type;


    }
