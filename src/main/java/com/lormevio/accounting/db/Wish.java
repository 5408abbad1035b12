/*
 * Maps one row of bk_wish: a named wish with a target amount, image, type, status, start and end
 * dates, sort order and sync fields. ORMLite loads the linked Remind through the remindid foreign
 * key, while JSON carries only that reminder's id: foreignToJson writes it and foreignFromJson
 * turns it back into a Remind. Start and end dates are stored as text and parsed into a Date on
 * every get. Parcelable copies the whole record, including the Remind. The nested Raw class maps
 * the same table with the reminder id and the write date as plain strings.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.util.SinceVersion;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonIgnore;
import com.jsoniter.annotation.JsonProperty;
import com.jsoniter.annotation.JsonUnwrapper;
import com.jsoniter.annotation.JsonWrapper;
import com.jsoniter.output.JsonStream;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SinceVersion(version = 2.7)
@DatabaseTable(daoClass = JZDao.class, tableName = "bk_wish")
public class Wish implements Parcelable {

    public static final String C_WISH_ID = "wishid";
    public static final String C_USER_ID = "cuserid";
    public static final String C_WISH_NAME = "wishname";
    public static final String C_WISH_MONEY = "wishmoney";
    public static final String C_WISH_IMAGE = "wishimage";
    public static final String C_WISH_TYPE = "wishtype";
    public static final String C_REMIND_ID = "remindid";
    public static final String C_START_DATE = "startdate";
    public static final String C_END_DATE = "enddate";
    public static final String C_STATUS = "status";
    public static final String C_UPDATE_DATE = "cwritedate";
    public static final String C_VERSION = "iversion";
    public static final String C_OPERATOR_TYPE = "operatortype";
    public static final String C_ORDER = "iorder";

    /**
     * 心愿类型
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface WishType {

    }

    public static final int TYPE_DEF = 0x00;
    public static final int TYPE_ONE = 0x01;
    public static final int TYPE_TWO = 0x02;
    public static final int TYPE_THREE = 0x03;

    /**
     * Source-only marker on the parameter of setStatus; it is not kept at run time, so any int is
     * accepted.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Status {

    }

    public static final int STATUS_UNDERWAY = 0x00; //进行中
    public static final int STATUS_FINISH = 0x01; //达成
    public static final int STATUS_STOP = 0x02; //放弃

    @DatabaseField(columnName = C_WISH_ID, id = true)
    @JsonProperty("wishid")
    private String wishId;

    @DatabaseField(columnName = C_USER_ID, canBeNull = false)
    @JsonProperty("cuserid")
    private String userId;

    @DatabaseField(columnName = C_WISH_NAME)
    @JsonProperty("wishname")
    private String wishName;

    @DatabaseField(columnName = C_WISH_MONEY)
    @JsonProperty("wishmoney")
    private double wishMoney;

    @DatabaseField(columnName = C_WISH_IMAGE)
    @JsonProperty("wishimage")
    private String wishImage;

    /**
     * defaultValue only shapes the column when ORMLite creates the table; a Wish built in Java
     * already holds 0 here.
     */
    @DatabaseField(columnName = C_WISH_TYPE, defaultValue = "0")
    @JsonProperty("wishtype")
    private int wishType;

    @DatabaseField(columnName = C_REMIND_ID, foreign = true, foreignAutoRefresh = true)
    @JsonIgnore
    private Remind remind;

    /**
     * Kept as text; getStartDate expects the yyyy-MM-dd pattern, while setStartDate stores
     * whatever string it receives without checking it.
     */
    @DatabaseField(columnName = C_START_DATE)
    @JsonProperty("startdate")
    private String startDate;

    @DatabaseField(columnName = C_END_DATE)
    @JsonProperty("enddate")
    private String endDate;

    @DatabaseField(columnName = C_STATUS, defaultValue = "0")
    @JsonProperty("status")
    private int status;

    /**
     * Same column name and text pattern as the write date in bk_user_images, down to milliseconds.
     */
    @DatabaseField(columnName = C_UPDATE_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty("cwritedate")
    private Date writeDate;

    @DatabaseField(columnName = C_VERSION)
    @JsonProperty("iversion")
    private long version;

    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @JsonProperty("operatortype")
    private int operationType;

    /**
     * Sort position, stored in the iorder column.
     */
    @DatabaseField(columnName = C_ORDER)
    @JsonProperty("iorder")
    private int order;

    public Wish() {
    }

    /**
     * Creates a Wish that carries only its key, the form WishCharge.foreignFromJson builds for a
     * referenced wish.
     */
    public Wish(String wishId) {
        this.wishId = wishId;
    }

    /**
     * Reads the fields in writeToParcel's exact order; the Remind is read with its own class
     * loader so that its Creator can be found.
     */
    protected Wish(Parcel in) {
        wishId = in.readString();
        userId = in.readString();
        wishName = in.readString();
        wishMoney = in.readDouble();
        wishImage = in.readString();
        wishType = in.readInt();
        remind = in.readParcelable(Remind.class.getClassLoader());
        startDate = in.readString();
        endDate = in.readString();
        status = in.readInt();
        // A null write date was sent as 0, so it comes back as a Date at epoch 0, not as null.
        writeDate = new Date(in.readLong());
        version = in.readLong();
        operationType = in.readInt();
        order = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(wishId);
        dest.writeString(userId);
        dest.writeString(wishName);
        dest.writeDouble(wishMoney);
        dest.writeString(wishImage);
        dest.writeInt(wishType);
        // Writes the Remind as a nested Parcelable, or a null marker that readParcelable turns
        // back into null.
        dest.writeParcelable(remind, flags);
        dest.writeString(startDate);
        dest.writeString(endDate);
        dest.writeInt(status);
        dest.writeLong(writeDate == null ? 0 : writeDate.getTime());
        dest.writeLong(version);
        dest.writeInt(operationType);
        dest.writeInt(order);
    }

    /**
     * jsoniter calls this while serializing to add a remindid field, which holds the reminder's id
     * or JSON null when no reminder is set.
     */
    @JsonUnwrapper
    public void foreignToJson(JsonStream stream) throws IOException {
        stream.writeObjectField(C_REMIND_ID);
        stream.writeVal(null == remind ? null : remind.getRemindId());
    }

    /**
     * jsoniter calls this with the decoded remindid value: a non-null id becomes a Remind built
     * from that id, and null clears any reminder.
     */
    @JsonWrapper
    public void foreignFromJson(@JsonProperty(C_REMIND_ID) String remindId) {
        remind = null == remindId ? null : new Remind(remindId);
    }

    public String getWishId() {
        return wishId;
    }

    public void setWishId(String wishId) {
        this.wishId = wishId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getWishName() {
        return wishName;
    }

    public void setWishName(String wishName) {
        this.wishName = wishName;
    }

    public double getWishMoney() {
        return wishMoney;
    }

    public void setWishMoney(double wishMoney) {
        this.wishMoney = wishMoney;
    }

    public String getWishImage() {
        return wishImage;
    }

    public void setWishImage(String wishImage) {
        this.wishImage = wishImage;
    }

    public int getWishType() {
        return wishType;
    }

    public void setWishType(@WishType int wishType) {
        this.wishType = wishType;
    }

    public Remind getRemind() {
        return remind;
    }

    public void setRemind(Remind remind) {
        this.remind = remind;
    }

    public Date getStartDate() {
        // A new formatter is built on each call, so no formatter instance is shared between calls
        // or threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        // Null or empty text skips parsing and returns null.
        if (!TextUtils.isEmpty(startDate)) {
            try {
                return format.parse(startDate);
            } catch (ParseException e) {
                // Text that does not parse is only printed and falls through to null; text after a
                // valid yyyy-MM-dd prefix is ignored by parse.
                e.printStackTrace();
            }
        }
        return null;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    /**
     * Same parsing rules as getStartDate, applied to endDate: null, empty or unparseable text
     * gives null.
     */
    public Date getEndDate() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        if (!TextUtils.isEmpty(endDate)) {
            try {
                return format.parse(endDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(@Status int status) {
        this.status = status;
    }

    public Date getWriteDate() {
        return writeDate;
    }

    public void setWriteDate(Date writeDate) {
        this.writeDate = writeDate;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public int getOperationType() {
        return operationType;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * Android calls this to rebuild a Wish from a Parcel; newArray only allocates an array of
     * nulls.
     */
    public static final Creator<Wish> CREATOR = new Creator<Wish>() {
        @Override
        public Wish createFromParcel(Parcel in) {
            return new Wish(in);
        }

        @Override
        public Wish[] newArray(int size) {
            return new Wish[size];
        }
    };

    /**
     * Second mapping of bk_wish: remindid is a plain String column rather than a foreign Remind,
     * and the write date stays as its stored text, so rows load without fetching a Remind or
     * parsing dates.
     */
    @DatabaseTable(daoClass = JZDao.class, tableName = "bk_wish")
    public static final class Raw {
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

      @DatabaseField(
          columnName = "iorder"
      )
      @JsonProperty("iorder")
      public int order;
    }
}
