package com.lormevio.accounting.db;

import static com.lormevio.accounting.db.Budget.C_ADD_TIME;
import static com.lormevio.accounting.db.Budget.C_BILL_TYPE;
import static com.lormevio.accounting.db.Budget.C_BOOKS_ID;
import static com.lormevio.accounting.db.Budget.C_BUDGET_ID;
import static com.lormevio.accounting.db.Budget.C_BUDGET_MONEY;
import static com.lormevio.accounting.db.Budget.C_END_DATE;
import static com.lormevio.accounting.db.Budget.C_HAS_REMIND;
import static com.lormevio.accounting.db.Budget.C_OPERATOR_TYPE;
import static com.lormevio.accounting.db.Budget.C_REMIND;
import static com.lormevio.accounting.db.Budget.C_REMIND_MONEY;
import static com.lormevio.accounting.db.Budget.C_START_DATE;
import static com.lormevio.accounting.db.Budget.C_STATE;
import static com.lormevio.accounting.db.Budget.C_TYPE;
import static com.lormevio.accounting.db.Budget.C_UPDATE_TIME;
import static com.lormevio.accounting.db.Budget.C_USER_ID;
import static com.lormevio.accounting.db.Budget.C_VERSION;

import com.lormevio.accounting.db.Budget.HAS_REMIND;
import com.lormevio.accounting.db.Budget.REMIND;
import com.lormevio.accounting.db.Budget.STATE;
import com.lormevio.accounting.db.Budget.TYPE;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonProperty;

//预算表
@DatabaseTable(daoClass = JZDao.class, tableName = "bk_user_budget")
public final class Budget$Raw {
    @DatabaseField(columnName = C_ADD_TIME, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty(C_ADD_TIME)
    public String addTime;
    @DatabaseField(columnName = C_UPDATE_TIME, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty(C_UPDATE_TIME)
    public String updateTime;
    /**
     * Unlike Budget, this field has no Java initializer, so a Budget$Raw built in code has type 0
     * (week) until it is set.
     */
    @DatabaseField(columnName = C_TYPE, defaultValue = "1")
    @JsonProperty(C_TYPE)
    @TYPE
    public int type;
    @DatabaseField(columnName = C_VERSION)
    @JsonProperty(C_VERSION)
    public long version;
    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @JsonProperty(C_OPERATOR_TYPE)
    public int operationType;
    @DatabaseField(columnName = C_BILL_TYPE)
    @JsonProperty(C_BILL_TYPE)
    public String billType;
    @DatabaseField(columnName = C_BUDGET_MONEY)
    @JsonProperty(C_BUDGET_MONEY)
    public double budgetMoney;
    @DatabaseField(columnName = C_BUDGET_ID, id = true)
    @JsonProperty(C_BUDGET_ID)
    public String budgetId;
    @DatabaseField(columnName = C_USER_ID, canBeNull = false)
    @JsonProperty(C_USER_ID)
    public String userId;
    @DatabaseField(columnName = C_REMIND_MONEY)
    @JsonProperty(C_REMIND_MONEY)
    public double remindMoney;
    @DatabaseField(columnName = C_REMIND, defaultValue = "1")
    @JsonProperty(C_REMIND)
    @REMIND
    public int isRemind;
    @DatabaseField(columnName = C_STATE, defaultValue = "1")
    @JsonProperty(C_STATE)
    @STATE
    public int isState;
    @DatabaseField(columnName = C_HAS_REMIND, defaultValue = "0")
    @JsonProperty(C_HAS_REMIND)
    @HAS_REMIND
    public int hasRemind;
    /**
     * Holds the raw yyyy-MM-dd text exactly as stored; nothing here checks its format.
     */
    @JsonProperty(C_START_DATE)
    @DatabaseField(columnName = C_START_DATE, index = true, format = "yyyy-MM-dd")
    public String startDate;
    @JsonProperty(C_END_DATE)
    @DatabaseField(columnName = C_END_DATE, index = true, format = "yyyy-MM-dd")
    public String endDate;

    @DatabaseField(columnName = Budget.C_LAST_DAY, defaultValue = "0")
    @JsonProperty(Budget.C_LAST_DAY)
    public int isLastDay;

    /**
     * Holds the books id string directly instead of a BooksType; the default "0" matches the
     * foreign column in Budget.
     */
    @DatabaseField(columnName = C_BOOKS_ID, index = true, defaultValue = "0")
    @JsonProperty(C_BOOKS_ID)
    public String booksType;

}
