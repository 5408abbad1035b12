package com.lormevio.accounting.db;

import com.lormevio.accounting.db.ormlite.JZDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonProperty;

/**
 * Image names and thumbnail names must each be unique and non-null, so inserting a duplicate name
 * fails.
 */
@DatabaseTable(daoClass = JZDao.class, tableName = "bk_charge_image")
public final class ChargeImage$Raw {

    @JsonProperty("cimageid")
    @DatabaseField(columnName = "cimageid", id = true)
    public String imageId;

    @JsonProperty("imagename")
    @DatabaseField(columnName = "imagename", uniqueIndex = true, canBeNull = false)
    public String imageName;

    @JsonProperty("thumbimagename")
    @DatabaseField(columnName = "thumbimagename", uniqueIndex = true, canBeNull = false)
    public String thumbImageName;

    @JsonProperty("imagetype")
    @DatabaseField(columnName = "imagetype", defaultValue = "0")
    public int imageType;

    @JsonProperty("istatus")
    @DatabaseField(columnName = "istatus", defaultValue = "0")
    public int status;

    /**
     * Uses camel-case updateTime as both the column name and the JSON key, unlike the lower-case
     * keys of the other fields.
     */
    @JsonProperty("updateTime")
    @DatabaseField(columnName = "updateTime", format = "yyyy-MM-dd HH:mm:ss.SSS")
    public String updateTime;

}
