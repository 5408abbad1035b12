package com.lormevio.accounting.db;

import com.lormevio.accounting.db.ormlite.JZDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonProperty;

import static com.lormevio.accounting.db.ShareBooksMember.C_BOOKS_ID;
import static com.lormevio.accounting.db.ShareBooksMember.C_COLOR;
import static com.lormevio.accounting.db.ShareBooksMember.C_ICON;
import static com.lormevio.accounting.db.ShareBooksMember.C_ID;
import static com.lormevio.accounting.db.ShareBooksMember.C_JOIN_DATE;
import static com.lormevio.accounting.db.ShareBooksMember.C_LEAVE_DATE;
import static com.lormevio.accounting.db.ShareBooksMember.C_MEMBER_ID;
import static com.lormevio.accounting.db.ShareBooksMember.C_STATE;

/**
 * 表[名]<code>bk_share_books_member</code>
 * <p>
 * [接口定义]<br/>
 * 共享账单成员。
 * </p>
 *
 */
@DatabaseTable(tableName = "bk_share_books_member", daoClass = JZDao.class)
public final class ShareBooksMember$Raw {

    /**
     * This class reads and writes the same table as ShareBooksMember, but with flat fields: the
     * book is a plain id string, the dates are raw text, and the primary key is included in JSON.
     */
    @DatabaseField(columnName = C_ID, generatedId = true)
    @JsonProperty(C_ID)
    public long _id;

    @DatabaseField(columnName = C_MEMBER_ID)
    @JsonProperty(C_MEMBER_ID)
    public String memberId;

    @DatabaseField(columnName = C_BOOKS_ID)
    @JsonProperty(C_BOOKS_ID)
    public String shareBooks;

    /**
     * The column is read as a plain string, so the stored date text goes through unchanged and is
     * not parsed.
     */
    @DatabaseField(columnName = C_JOIN_DATE, format = "yyyy-MM-dd HH:mm:ss")
    @JsonProperty(C_JOIN_DATE)
    public String joinDate;

    /**
     * As in ShareBooksMember, the column default of 1 applies only to inserts that leave the state
     * column out.
     */
    @DatabaseField(columnName = C_STATE, defaultValue = "1")
    @JsonProperty(C_STATE)
    @ShareBooksMember.STATE
    public int state;

    @DatabaseField(columnName = C_ICON)
    @JsonProperty(C_ICON)
    public String icon;

    @DatabaseField(columnName = C_COLOR)
    @JsonProperty(C_COLOR)
    public String color;

    @DatabaseField(columnName = C_LEAVE_DATE, format = "yyyy-MM-dd HH:mm:ss")
    @JsonProperty(C_LEAVE_DATE)
    public String leaveDate;
}
