package com.lormevio.accounting.db;

import com.lormevio.accounting.db.ormlite.JZDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import com.jsoniter.annotation.JsonProperty;

/**
 * 流水图片表（旧版）：图片与缩略图的文件名及上传状态；新版图片记在 bk_image_upload。
 */
@DatabaseTable(daoClass = JZDao.class, tableName = "bk_charge_image")
public class ChargeImage {

    /**
     * cimageid is the primary key and is supplied by the caller, not generated. Raw maps the same
     * table through the same column.
     */
    @DatabaseField(columnName = "cimageid", id = true)
    private String imageId;

    /**
     * Each unique index covers one column only, so the uniqueness of image names is checked apart
     * from that of thumbnail names.
     */
    @DatabaseField(columnName = "imagename", uniqueIndex = true, canBeNull = false)
    private String imageName;

    @DatabaseField(columnName = "thumbimagename", uniqueIndex = true, canBeNull = false)
    private String thumbImageName;

    @DatabaseField(columnName = "imagetype", defaultValue = "0")
    private int imageType;

    @DatabaseField(columnName = "istatus", defaultValue = "0")
    private int status;

    /**
     * Stored as text in this exact format. Raw reads the same column as a plain String, so both
     * mappings must keep the pattern identical.
     */
    @DatabaseField(columnName = "updateTime", format = "yyyy-MM-dd HH:mm:ss.SSS", dataType = DataType.DATE_STRING)
    private Date updateTime;

    public ChargeImage() {
    }

    public String getImageId() {
        return imageId;
    }

    public String getImageName() {
        return imageName;
    }

    public int getImageType() {
        return imageType;
    }

    /**
     * Image names and thumbnail names must each be unique and non-null, so inserting a duplicate name
     * fails.
     */
    @DatabaseTable(daoClass = JZDao.class, tableName = "bk_charge_image")
    public static final class Raw {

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
}
