package com.lormevio.accounting.db;

import com.lormevio.accounting.db.ormlite.JZDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonProperty;

/**
 * Flat view of bk_wish; remind is the raw remindid text rather than a loaded Remind.
 */
@DatabaseTable(daoClass = JZDao.class, tableName = "bk_wish")
public final class Wish$Raw {
  @DatabaseField(
      columnName = "wishid",
      id = true
  )
  @JsonProperty("wishid")
  public String wishId;

  @DatabaseField(
      columnName = "cuserid",
      canBeNull = false
  )
  @JsonProperty("cuserid")
  public String userId;

  @DatabaseField(
      columnName = "wishname"
  )
  @JsonProperty("wishname")
  public String wishName;

  @DatabaseField(
      columnName = "wishmoney"
  )
  @JsonProperty("wishmoney")
  public double wishMoney;

  @DatabaseField(
      columnName = "wishimage"
  )
  @JsonProperty("wishimage")
  public String wishImage;

  @DatabaseField(
      columnName = "wishtype",
      defaultValue = "0"
  )
  @JsonProperty("wishtype")
  public int wishType;

  /**
   * Holds the foreign key as plain text, matching the remindid key that Wish writes to JSON
   * itself.
   */
  @DatabaseField(
      columnName = "remindid"
  )
  @JsonProperty("remindid")
  public String remind;

  @DatabaseField(
      columnName = "startdate"
  )
  @JsonProperty("startdate")
  public String startDate;

  @DatabaseField(
      columnName = "enddate"
  )
  @JsonProperty("enddate")
  public String endDate;

  @DatabaseField(
      columnName = "status",
      defaultValue = "0"
  )
  @JsonProperty("status")
  public int status;

  /**
   * The raw write-date text, in the same pattern Wish uses for its Date field.
   */
  @DatabaseField(
      columnName = "cwritedate",
      format = "yyyy-MM-dd HH:mm:ss.SSS"
  )
  @JsonProperty("cwritedate")
  public String writeDate;

  @DatabaseField(
      columnName = "iversion"
  )
  @JsonProperty("iversion")
  public long version;

  @DatabaseField(
      columnName = "operatortype"
  )
  @JsonProperty("operatortype")
  public int operationType;

  /**
   * Mirrors iorder; column names here must match the constants in Wish.
   */
  @DatabaseField(
      columnName = "iorder"
  )
  @JsonProperty("iorder")
  public int order;
}
