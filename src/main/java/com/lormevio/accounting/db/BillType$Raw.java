package com.lormevio.accounting.db;

import com.lormevio.accounting.db.ormlite.JZDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonProperty;

/**
 * Plain column view of the bill type table; every value is read and written as stored, with no
 * conversion.
 */
@DatabaseTable(tableName = "bk_bill_type", daoClass = JZDao.class)
public final class BillType$Raw
{
    @DatabaseField(id = true, columnName = "id")
    @JsonProperty("id")
    public String id;
    @JsonProperty("cname")
    @DatabaseField(columnName = "cname")
    public String name;
    /**
     * Books type is kept as a string column, and it defaults to 0 when the value is absent.
     */
    @DatabaseField(columnName = "ibookstype", defaultValue = "0")
    @JsonProperty("ibookstype")
    public String booksType;
    @DatabaseField(columnName = "ccolor")
    @JsonProperty("ccolor")
    public String color;
    @DatabaseField(columnName = "ccoin")
    @JsonProperty("ccoin")
    public String icon;
    /**
     * Type defaults to 1 and version also defaults to 1 when the column value is absent.
     */
    @DatabaseField(columnName = "itype", defaultValue = "1")
    @JsonProperty("itype")
    public int type;
    @DatabaseField(columnName = "cparent")
    @JsonProperty("cparent")
    public String parent;
    @DatabaseField(columnName = "icustom", defaultValue = "0")
    @JsonProperty("icustom")
    public int custom;
    @DatabaseField(columnName = "iorder")
    @JsonProperty("iorder")
    public int order;
    @DatabaseField(columnName = "istate", defaultValue = "0")
    @JsonProperty("istate")
    public int state;
    @DatabaseField(columnName = "iversion", defaultValue = "1")
    @JsonProperty("iversion")
    public long version;
    @DatabaseField(columnName = "operatortype")
    @JsonProperty("operatortype")
    public int operationType;
    /**
     * Update time stays a raw string in the same millisecond format that the other tables use.
     */
    @DatabaseField(columnName = "cwritedate", format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty("cwritedate")
    public String updateTime;
}
