package com.lormevio.accounting.db;

import com.lormevio.accounting.db.ormlite.JZDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonProperty;

/**
 * Flat view of bk_user_images with every column as a plain public field; column names and key
 * flags must stay in step with UserImages.
 */
@DatabaseTable(daoClass = JZDao.class, tableName = "bk_user_images")
public final class UserImages$Raw {
  @DatabaseField(
      columnName = "imageid",
      id = true
  )
  @JsonProperty("imageid")
  public String imageId;

  @DatabaseField(
      columnName = "imgurl"
  )
  @JsonProperty("imgurl")
  public String imageUrl;

  @DatabaseField(
      columnName = "pid"
  )
  @JsonProperty("pid")
  public String pid;

  @DatabaseField(
      columnName = "imgtype"
  )
  @JsonProperty("imgtype")
  public int imageType;

  /**
   * No DATE_STRING type here, so the write date stays the raw stored text in yyyy-MM-dd
   * HH:mm:ss.SSS form instead of a Date.
   */
  @DatabaseField(
      columnName = "cwritedate",
      format = "yyyy-MM-dd HH:mm:ss.SSS"
  )
  @JsonProperty("cwritedate")
  public String writeDate;

  @DatabaseField(
      columnName = "operatortype"
  )
  @JsonProperty("operatortype")
  public int opetatorType;

  @DatabaseField(
      columnName = "iversion"
  )
  @JsonProperty("iversion")
  public long version;

  /**
   * Same non-null rule as UserImages: inserts fail without a user id.
   */
  @DatabaseField(
      columnName = "cuserid",
      canBeNull = false
  )
  @JsonProperty("cuserid")
  public String userId;
}
