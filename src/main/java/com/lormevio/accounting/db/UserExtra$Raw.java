package com.lormevio.accounting.db;

import com.lormevio.accounting.db.ormlite.JZDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonProperty;

/**
 * 生成JSON字符串时的Bean
 */
@DatabaseTable(tableName = "bk_user_extra", daoClass = JZDao.class)
public final class UserExtra$Raw {
    @JsonProperty(value = UserExtra.C_USER_ID)
    @DatabaseField(columnName = UserExtra.C_USER_ID, id = true)
    public String userId;

    @JsonProperty(value = UserExtra.C_LOCK_PWD)
    @DatabaseField(columnName = UserExtra.C_LOCK_PWD)
    public String lockPwd;

    @JsonProperty(value = UserExtra.C_LOCK_PWD_STATE)
    @DatabaseField(columnName = UserExtra.C_LOCK_PWD_STATE, defaultValue = "0")
    public int lockPwdState;

    @JsonProperty(value = UserExtra.C_LOCK_PWD_SHOW_PATH)
    @DatabaseField(columnName = UserExtra.C_LOCK_PWD_SHOW_PATH, defaultValue = "1")
    public int lockPwdShowPath;

    /**
     * Holds the raw foreign key value of the current book, not a loaded BooksType.
     */
    @JsonProperty(value = UserExtra.C_BOOKS_TYPE)
    @DatabaseField(columnName = UserExtra.C_BOOKS_TYPE)
    public String curBooksType;

    @JsonProperty(value = UserExtra.C_LAST_EMAIL)
    @DatabaseField(columnName = UserExtra.C_LAST_EMAIL)
    public String lastEmail;

    @JsonProperty(value = UserExtra.C_OFFLINE_SYNC_VER)
    @DatabaseField(columnName = UserExtra.C_OFFLINE_SYNC_VER)
    public long offLineSyncVer;

    @DatabaseField(columnName = UserExtra.C_TREE_DAYS,defaultValue = "0")
    @JsonProperty(value = UserExtra.C_TREE_DAYS)
    public int treeDays;      //已经坚持记账的天数

    @DatabaseField(columnName = UserExtra.C_TREE_TIME)
    @JsonProperty(value = UserExtra.C_TREE_TIME)
    public String treeTime;      //种树的时间

    @DatabaseField(columnName = UserExtra.C_TREE_GIF_URL)
    @JsonProperty(value = UserExtra.C_TREE_GIF_URL)
    public String treeGifUrl;      //种树的图片

    @DatabaseField(columnName = UserExtra.C_TREE_URL)
    @JsonProperty(value = UserExtra.C_TREE_URL)
    public String treeUrl;      //种树的分享页

    @DatabaseField(columnName = UserExtra.C_SUGGEST_LATEST_REPLY_DATE,defaultValue = "0")
    @JsonProperty(value = UserExtra.C_SUGGEST_LATEST_REPLY_DATE)
    public long latestReplyDate; //建议反馈栏目的最新回复时间轴

    /**
     * Holds the raw share book key; which of the two books is active is decided by
     * currentIsShareBook.
     */
    @DatabaseField(columnName = UserExtra.C_SHARE_BOOK)
    @JsonProperty(value = UserExtra.C_SHARE_BOOK)
    public String shareBooks;

    @DatabaseField(columnName = UserExtra.C_CUR_IS_SHARE_BOOK,defaultValue = "0")
    @JsonProperty(value = UserExtra.C_CUR_IS_SHARE_BOOK)
    public int currentIsShareBook; // 当前正在使用的是否是共享账本, 1使用shareBooks, 否则使用curBooksType

    @DatabaseField(columnName = UserExtra.C_SEL_FUND_IDS,defaultValue = "all")
    @JsonProperty(value = UserExtra.C_SEL_FUND_IDS)
    public String fundIds; // 我的卡包中用户选择的fundId,无序,用逗号隔开,或者是 all 代表全部

    @DatabaseField(columnName = UserExtra.C_USER_LEVEL,defaultValue = "1")
    @JsonProperty(value = UserExtra.C_USER_LEVEL)
    public int userLevel;
    @DatabaseField(columnName = UserExtra.C_TOTAL_DAYS)
    @JsonProperty(value = UserExtra.C_TOTAL_DAYS)
    public int totalDays;
    @DatabaseField(columnName = UserExtra.C_BEANS)
    @JsonProperty(value = UserExtra.C_BEANS)
    public int userBeans;

    @DatabaseField(columnName = UserExtra.C_FUND_EYE_OPEN,defaultValue = "1")
    @JsonProperty(value = UserExtra.C_FUND_EYE_OPEN)
    public boolean fundEyeOpen ;

    @DatabaseField(columnName = UserExtra.C_FUND_EXPEND,defaultValue = "2")
    @JsonProperty(value = UserExtra.C_FUND_EXPEND)
    public int fundExpend;

    @DatabaseField(columnName = UserExtra.C_FUND_SHOW,defaultValue = "0")
    @JsonProperty(value = UserExtra.C_FUND_SHOW)
    public int fundShow;

    /**
     * Holds the raw Java-serialized bytes written by UserExtra.setFormBooks, passed through
     * without being decoded.
     */
    @DatabaseField(columnName = UserExtra.C_FORM_BOOKS, dataType = DataType.BYTE_ARRAY)
    @JsonProperty(value = UserExtra.C_FORM_BOOKS)
    public byte[] formBooks; // 选择图表支持的账本, byte[]

    /**
     * Holds the raw Java-serialized bytes written by UserExtra.setFormMembers, passed through
     * without being decoded.
     */
    @DatabaseField(columnName = UserExtra.C_FORM_MEMBERS, dataType = DataType.BYTE_ARRAY)
    @JsonProperty(value = UserExtra.C_FORM_MEMBERS)
    public byte[] formMembers; // 选择图表支持的成员, byte[]

    @DatabaseField(columnName = UserExtra.C_FORM_ST_BILL, defaultValue = "1")
    @JsonProperty(value = UserExtra.C_FORM_ST_BILL)
    public boolean formShowPieView;  // 图表是否显示饼图

}
