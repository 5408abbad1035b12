package com.lormevio.accounting.db;

import com.lormevio.accounting.db.ormlite.JZDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonProperty;

/**
 * Maps the same bk_user_charge table as UserCharge, but every value is a plain column value: the
 * fund is its id string and dates are their stored text. This lets rows be copied or synced
 * without resolving the foreign account or parsing dates.
 */
@DatabaseTable(tableName = "bk_user_charge", daoClass = JZDao.class)
public final class UserCharge$Raw {
    @DatabaseField(id = true, columnName = UserCharge.C_CHARGE_ID)
    @JsonProperty(UserCharge.C_CHARGE_ID)
    public String chargeId;

    @DatabaseField(canBeNull = false, columnName = UserCharge.C_USER_ID)
    @JsonProperty(UserCharge.C_USER_ID)
    public String userId;

    @DatabaseField(canBeNull = false, columnName = UserCharge.C_BILL_ID, index = true)
    @JsonProperty(UserCharge.C_BILL_ID)
    public String billId;

    @DatabaseField(columnName = UserCharge.C_MONEY, defaultValue = "0")
    @JsonProperty(UserCharge.C_MONEY)
    public double money;
    /**
     * Holds the raw fund id where UserCharge holds a FundAccount object. Both map the same
     * non-null, indexed column.
     */
    @DatabaseField(canBeNull = false, columnName = UserCharge.C_FID, index = true)
    @JsonProperty(UserCharge.C_FID)
    public String fundAccount;

    /**
     * 流水时间
     */
    @DatabaseField(columnName = UserCharge.C_DATE, format = "yyyy-MM-dd")
    @JsonProperty(UserCharge.C_DATE)
    public String date;

    @DatabaseField(columnName = UserCharge.C_MEMO)
    @JsonProperty(UserCharge.C_MEMO)
    public String memo;

    @DatabaseField(columnName = UserCharge.C_IMG_URL)
    @JsonProperty(UserCharge.C_IMG_URL)
    public String imgUrl;

    @DatabaseField(columnName = UserCharge.C_THUMBURL)
    @JsonProperty(UserCharge.C_THUMBURL)
    public String imgThumbUrl;

    @DatabaseField(columnName = UserCharge.C_VERSION)
    @JsonProperty(UserCharge.C_VERSION)
    public long version;

    @DatabaseField(columnName = UserCharge.C_OPERATOR_TYPE)
    @JsonProperty(UserCharge.C_OPERATOR_TYPE)
    public int operationType;

    /**
     * Kept as the stored string, so the millisecond text round-trips exactly.
     */
    @DatabaseField(columnName = UserCharge.C_UPDATE_TIME, format =
            "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty(UserCharge.C_UPDATE_TIME)
    public String updateTime;

    @DatabaseField(columnName = UserCharge.C_BOOKS_ID, defaultValue = "0", index = true)
    @JsonProperty(UserCharge.C_BOOKS_ID)
    public String booksId;

    @DatabaseField(columnName = UserCharge.C_C_ADD_DATE,
            format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty(UserCharge.C_C_ADD_DATE)
    public String clientAddDate;

    @DatabaseField(columnName = UserCharge.C_TYPE)
    @JsonProperty(UserCharge.C_TYPE)
    public int type;

    /**
     * The index name must match UserCharge's so both classes describe one index on the shared
     * table.
     */
    @DatabaseField(columnName = UserCharge.C_TYPE_ID, index = true, indexName = "IDX_USER_CHARGE_CID")
    @JsonProperty(UserCharge.C_TYPE_ID)
    public String typeId;

    /**
     * 借贷记录id
     */
    @DatabaseField(columnName = UserCharge.C_LOAN_ID)
    @JsonProperty(UserCharge.C_LOAN_ID)
    public String loanId;

    /**
     * 自动记账配置id
     */
    @DatabaseField(columnName = UserCharge.C_CONFIG_ID)
    @JsonProperty(UserCharge.C_CONFIG_ID)
    public String autoConfigId;

    @DatabaseField(columnName = UserCharge.C_DETAIL_DATE)
    @JsonProperty(UserCharge.C_DETAIL_DATE)
    public String detailTime;

    /**
     * 重组织类型
     */
    @DatabaseField(columnName = UserCharge.C_ORGANIZE_TYPE, defaultValue = UserCharge.ORGANIZE_TYPE_NORMAL + "")
    @JsonProperty(UserCharge.C_ORGANIZE_TYPE)
    public int organizeType;

    /**
     * 经纬度
     */
    @DatabaseField(columnName = UserCharge.C_LNG_LAT)
    @JsonProperty(UserCharge.C_LNG_LAT)
    public String lngLat;

    /**
     * 地址
     */
    @DatabaseField(columnName = UserCharge.C_ADDRESS)
    @JsonProperty(UserCharge.C_ADDRESS)
    public String address;
}
