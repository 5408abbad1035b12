package com.lormevio.accounting.db;

import com.lormevio.accounting.db.ormlite.JZDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonProperty;

/**
 * Flat row of bk_member_charge with a generated numeric id, so the database assigns the key on
 * insert.
 */
@DatabaseTable(daoClass = JZDao.class, tableName = "bk_member_charge")
public final class MemberCharge$Raw {
    @JsonProperty("id")
    @DatabaseField(generatedId = true, columnName = "id")
    public long id;
    @JsonProperty("cmemberid")
    @DatabaseField(columnName = "cmemberid")
    public String member;
    /**
     * Indexed so that looking up member rows by charge ID does not scan the whole table.
     */
    @JsonProperty("ichargeid")
    @DatabaseField(columnName = "ichargeid", index = true)
    public String userCharge;
    /**
     * Rows inserted without a money value read back as 0.
     */
    @JsonProperty("imoney")
    @DatabaseField(columnName = "imoney", defaultValue = "0")
    public double money;
    @JsonProperty("operatortype")
    @DatabaseField(columnName = "operatortype")
    public int operationType;
    @JsonProperty("iversion")
    @DatabaseField(columnName = "iversion")
    public long version;
    @JsonProperty("cwritedate")
    @DatabaseField(columnName = "cwritedate", format = "yyyy-MM-dd HH:mm:ss.SSS")
    public String updateTime;
}
