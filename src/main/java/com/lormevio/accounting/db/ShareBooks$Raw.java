package com.lormevio.accounting.db;

import com.lormevio.accounting.db.ormlite.JZDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonProperty;

/**
 * Maps the same bk_share_books table as ShareBooks with public fields and cwritedate left as a raw
 * string, so rows can be read or written without date conversion. Columns here must follow
 * ShareBooks.
 */
@DatabaseTable(daoClass = JZDao.class, tableName = "bk_share_books")
public final class ShareBooks$Raw {
    @DatabaseField(columnName = ShareBooks.C_BOOKS_ID, id = true)
    @JsonProperty(ShareBooks.C_BOOKS_ID)
    public String booksId;

    @DatabaseField(columnName = ShareBooks.C_CREATOR)
    @JsonProperty(ShareBooks.C_CREATOR)
    public String creatorId;

    @DatabaseField(columnName = ShareBooks.C_ADMIN, canBeNull = false)
    @JsonProperty(ShareBooks.C_ADMIN)
    public String adminId;

    @DatabaseField(columnName = ShareBooks.C_BOOKS_NAME)
    @JsonProperty(ShareBooks.C_BOOKS_NAME)
    public String booksName;

    @DatabaseField(columnName = ShareBooks.C_BOOKS_COLOR)
    @JsonProperty(ShareBooks.C_BOOKS_COLOR)
    public String booksColor;

    @DatabaseField(columnName = ShareBooks.C_PARENT_TYPE, defaultValue = "0")
    @JsonProperty(ShareBooks.C_PARENT_TYPE)
    public int parentType = 0;

    /**
     * Unlike in ShareBooks, order is exposed as a JSON property here.
     */
    @DatabaseField(columnName = ShareBooks.C_ORDER)
    @JsonProperty(ShareBooks.C_ORDER)
    public int order;

    //服务器同步用字段
    @DatabaseField(columnName = ShareBooks.C_VERSION)
    @JsonProperty(ShareBooks.C_VERSION)
    public long version;

    @DatabaseField(columnName = ShareBooks.C_OPERATOR_TYPE)
    @JsonProperty(ShareBooks.C_OPERATOR_TYPE)
    public int operationType;

    /**
     * A String field, so the value is kept as the stored text rather than parsed into a Date.
     */
    @DatabaseField(columnName = ShareBooks.C_UPDATE_TIME, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty(ShareBooks.C_UPDATE_TIME)
    public String updateTime;

}
