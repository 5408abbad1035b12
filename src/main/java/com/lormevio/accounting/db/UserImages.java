/*
 * Maps one row of the bk_user_images table, tying an image URL to a pid, an image type and a user,
 * along with sync fields for write date, version and operator type. ORMLite reads and writes the
 * annotated fields through JZDao, and jsoniter uses @JsonProperty names that match the column
 * names one for one. Parcelable lets the record pass between Android components. The nested Raw
 * class maps the same table but keeps the write date as its stored text.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.lormevio.accounting.db.ormlite.JZDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonProperty;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

@DatabaseTable(daoClass = JZDao.class, tableName = "bk_user_images")
public class UserImages implements Parcelable {

    /**
     * Column names, reused in the field annotations below, so code that builds queries from these
     * constants targets the same columns the fields map to.
     */
    public static final String C_IMG_ID = "imageid";
    public static final String C_IMG_TYPE = "imgtype";
    public static final String C_PID = "pid";
    public static final String C_IMG_URL = "imgurl";
    public static final String C_VERSION = "iversion";
    public static final String C_WRITE_DATE = "cwritedate";
    public static final String C_OPERATOR_TYPE = "operatortype";
    public static final String C_USER_ID = "cuserid";

    /**
     * Source-only marker on the int parameter of setImageType; the type constants declared with it
     * are TYPE_EXPENSE (1) and TYPE_LOANOWED (2), and nothing checks the value at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface IMG_TYPE {

    }

    public static final int TYPE_EXPENSE = 1;
    public static final int TYPE_LOANOWED = 2;

    /**
     * Primary key column; ORMLite updates, deletes and refreshes by this id, so it must be set
     * before any of those calls.
     */
    @DatabaseField(columnName = C_IMG_ID, id = true)
    @JsonProperty("imageid")
    private String imageId;

    @DatabaseField(columnName = C_IMG_URL)
    @JsonProperty("imgurl")
    private String imageUrl;

    @DatabaseField(columnName = C_PID)
    @JsonProperty("pid")
    private String pid;

    @DatabaseField(columnName = C_IMG_TYPE)
    @JsonProperty("imgtype")
    private int imageType;

    /**
     * Stored as zero-padded text down to milliseconds, so the column sorts in time order even when
     * compared as strings.
     */
    @DatabaseField(columnName = C_WRITE_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty("cwritedate")
    private Date writeDate;

    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @JsonProperty("operatortype")
    private int opetatorType;

    @DatabaseField(columnName = C_VERSION)
    @JsonProperty("iversion")
    private long version;

    /**
     * The created column is NOT NULL, so inserting a record without a user id fails at the
     * database.
     */
    @DatabaseField(canBeNull = false, columnName = C_USER_ID)
    @JsonProperty("cuserid")
    private String userId;

    public UserImages() {
    }

    /**
     * Sets only the key and the owner; every other field keeps its Java default (null or 0).
     */
    public UserImages(String imageId, String userId) {
        this.imageId = imageId;
        this.userId = userId;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so a change to one method
     * must be mirrored in the other.
     */
    protected UserImages(Parcel in) {
        imageId = in.readString();
        imageUrl = in.readString();
        pid = in.readString();
        imageType = in.readInt();
        // Always yields a non-null Date, because writeToParcel puts the current time in place of a
        // missing date.
        writeDate = new Date(in.readLong());
        opetatorType = in.readInt();
        version = in.readLong();
        userId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imageId);
        dest.writeString(imageUrl);
        dest.writeString(pid);
        dest.writeInt(imageType);
        // A null write date is sent as the current time in milliseconds, so the receiver sees a
        // date even when none was set.
        dest.writeLong(writeDate == null ? System.currentTimeMillis() : writeDate.getTime());
        dest.writeInt(opetatorType);
        dest.writeLong(version);
        dest.writeString(userId);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public int getImageType() {
        return imageType;
    }

    public void setImageType(@IMG_TYPE int imageType) {
        this.imageType = imageType;
    }

    public Date getWriteDate() {
        return writeDate;
    }

    public void setWriteDate(Date writeDate) {
        this.writeDate = writeDate;
    }

    public int getOpetatorType() {
        return opetatorType;
    }

    public void setOpetatorType(int opetatorType) {
        this.opetatorType = opetatorType;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Android calls this to rebuild instances from a Parcel; newArray only allocates an array
     * whose slots are null.
     */
    public static final Creator<UserImages> CREATOR = new Creator<UserImages>() {
        @Override
        public UserImages createFromParcel(Parcel in) {
            return new UserImages(in);
        }

        @Override
        public UserImages[] newArray(int size) {
            return new UserImages[size];
        }
    };

    /**
     * Returns the key column name, the same value as C_IMG_ID.
     */
    public static String getcImgId() {
        return C_IMG_ID;
    }


    /**
     * Second mapping of bk_user_images with public fields; the write date is a String holding the
     * stored text, so rows read and write without date conversion.
     */
    @DatabaseTable(daoClass = JZDao.class, tableName = "bk_user_images")
    public static final class Raw {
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

      @DatabaseField(
          columnName = "cuserid",
          canBeNull = false
      )
      @JsonProperty("cuserid")
      public String userId;
    }
}
