package com.lormevio.accounting.db;

import com.lormevio.accounting.db.ormlite.JZDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonProperty;

    /**
     * Public-field mapping of the "bk_image_upload" table with JSON names equal to the column
     * names; unlike ImageUpload, its fields start at Java defaults (refCount 0, imageType 0), and
     * the column defaults apply only when a value is missing from the inserted row.
     */
    @DatabaseTable(tableName = "bk_image_upload", daoClass = JZDao.class)

    public final class ImageUpload$Raw {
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
