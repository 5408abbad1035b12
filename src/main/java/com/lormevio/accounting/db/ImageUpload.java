/*
 * Maps rows of bk_image_upload, which track an image by its ID together with its local path, date,
 * type, upload and thumbnail flags, and a reference count. The sign column must be non-null and
 * unique, so the database rejects a second row with the same sign. ImageUpload is the entity, with
 * accessors and no logic beyond storing values. Raw maps the same columns as public fields whose
 * JSON keys equal the column names.
 */
package com.lormevio.accounting.db;

import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.util.SinceVersion;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import com.jsoniter.annotation.JsonProperty;

/**
 * refCount starts at 1 both in Java and in the column default, so a newly created record counts
 * one reference until a caller changes it.
 */
@SinceVersion(3.1)
@DatabaseTable(tableName = "bk_image_upload", daoClass = JZDao.class)
public class ImageUpload {


    /**
     * Source-retained marker on imageType with no runtime effect. It names the IMG_TYPE_CHARGE (0)
     * and IMG_TYPE_WISH (2) values.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface IU_IMG_TYPE {

    }

    /**
     * 引用计数
     */
    public static final String C_REF_COUNT = "refcount";
    /**
     * 图片标记，用于去重
     */
    public static final String C_SIGN = "sign";
    /**
     * 图片ID
     */
    public static final String C_IMAGE_ID = "imageid";
    /**
     * 是否已经上传
     */
    public static final String C_HAS_UPLOAD = "hasUpload";
    /**
     * 图片保存的本地路径
     */
    public static final String C_PATH = "path";
    /**
     * 是否缓存文件
     */
    public static final String C_HAS_THUMB = "hasThumb";
    /**
     * 图片日期，记一笔上图用于网络拉取
     */
    public static final String C_DATE = "imgDate";
    /**
     * 图片类型，记一笔上图、心愿清单上图，不同目录保存
     */
    public static final String C_TYPE = "type";
    /**
     * 记一笔上图
     */
    public static final int IMG_TYPE_CHARGE = 0;

    /**
     * 心愿清单上图
     */
    public static final int IMG_TYPE_WISH = 2;

    /**
     * 引用计数
     */
    @DatabaseField(columnName = C_REF_COUNT, canBeNull = false, defaultValue = "1")
    private int refCount = 1;

    /**
     * 图片标记，用于去重
     */
    @DatabaseField(columnName = C_SIGN, canBeNull = false, unique = true)
    private String imageSign;

    /**
     * 图片ID
     */
    @DatabaseField(columnName = C_IMAGE_ID, id = true)
    private String imageId;

    /**
     * 是否已经上传
     */
    @DatabaseField(columnName = C_HAS_UPLOAD)
    private boolean hasUpload;

    /**
     * 图片保存的本地路径
     */
    @DatabaseField(columnName = C_PATH)
    private String imagePath;

    /**
     * 是否缓存文件
     */
    @DatabaseField(columnName = C_HAS_THUMB)
    private boolean hasThumb;

    /**
     * 图片日期，记一笔上图用于网络拉取
     */
    @DatabaseField(columnName = C_DATE)
    private String imageDate;

    /**
     * 图片类型，记一笔上图、心愿清单上图，不同目录保存
     */
    @DatabaseField(columnName = C_TYPE, defaultValue = "0")
    @IU_IMG_TYPE
    private int imageType = IMG_TYPE_CHARGE;

    /**
     * ORMLite creates entities through this no-argument constructor when it reads rows.
     */
    public ImageUpload() {

    }

    /**
     * Sets only the primary key; every other field keeps its initial value, including refCount 1
     * and imageType IMG_TYPE_CHARGE.
     */
    public ImageUpload(String imageId) {
        this.imageId = imageId;
    }

    public String getImageId() {
        return imageId;
    }

    /**
     * imageId is the primary key, so changing it makes a later save address a different row.
     */
    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public int getRefCount() {
        return refCount;
    }

    /**
     * Stores the value as given. The count changes only through this setter and reaches the column
     * only when the entity is saved.
     */
    public void setRefCount(int refCount) {
        this.refCount = refCount;
    }

    public boolean isHasUpload() {
        return hasUpload;
    }

    public void setHasUpload(boolean hasUpload) {
        this.hasUpload = hasUpload;
    }

    public String getImageSign() {
        return imageSign;
    }

    /**
     * The sign column is non-null and unique, so saving with a null sign, or with a sign another
     * row already uses, fails at the database.
     */
    public void setImageSign(String imageSign) {
        this.imageSign = imageSign;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public boolean isHasThumb() {
        return hasThumb;
    }

    public void setHasThumb(boolean hasThumb) {
        this.hasThumb = hasThumb;
    }

    public int getImageType() {
        return imageType;
    }

    /**
     * Accepts any int. The column default "0" and the Java initial value both equal
     * IMG_TYPE_CHARGE.
     */
    public void setImageType(int imageType) {
        this.imageType = imageType;
    }

    public String getImageDate() {
        return imageDate;
    }

    public void setImageDate(String imageDate) {
        this.imageDate = imageDate;
    }

    /**
     * Reads and writes the same table as plain public fields for JSON exchange. Unlike the entity,
     * refCount and imageType get no Java initializer, so a Raw built in code starts with refCount
     * 0 and imageType 0.
     */
    @DatabaseTable(tableName = "bk_image_upload", daoClass = JZDao.class)

    public static final class Raw {
        /**
         * 引用计数
         */
        @DatabaseField(columnName = ImageUpload.C_REF_COUNT, canBeNull = false, defaultValue = "1")
        @JsonProperty(value = ImageUpload.C_REF_COUNT)
        public int refCount ;

        /**
         * 图片标记，用于去重
         */
        @DatabaseField(columnName = ImageUpload.C_SIGN, canBeNull = false, unique = true)
        @JsonProperty(value = ImageUpload.C_SIGN)
        public String imageSign;

        /**
         * 图片ID
         */
        @DatabaseField(columnName = ImageUpload.C_IMAGE_ID, id = true)
        @JsonProperty(value = ImageUpload.C_IMAGE_ID)
        public String imageId;

        /**
         * 是否已经上传
         */
        @DatabaseField(columnName = ImageUpload.C_HAS_UPLOAD)
        @JsonProperty(value = ImageUpload.C_HAS_UPLOAD)
        public boolean hasUpload;

        /**
         * 图片保存的本地路径
         */
        @DatabaseField(columnName = ImageUpload.C_PATH)
        @JsonProperty(value = ImageUpload.C_PATH)
        public String imagePath;

        /**
         * 是否缓存文件
         */
        @DatabaseField(columnName = ImageUpload.C_HAS_THUMB)
        @JsonProperty(value = ImageUpload.C_HAS_THUMB)
        public boolean hasThumb;

        /**
         * 图片日期，记一笔上图用于网络拉取
         */
        @DatabaseField(columnName = ImageUpload.C_DATE)
        @JsonProperty(value = ImageUpload.C_DATE)
        public String imageDate;

        /**
         * 图片类型，记一笔上图、心愿清单上图，不同目录保存
         */
        @DatabaseField(columnName = ImageUpload.C_TYPE, defaultValue = "0")
        @JsonProperty(value = ImageUpload.C_TYPE)
        public int imageType;

    }
}
