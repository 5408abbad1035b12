package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lormevio.accounting.db.ormlite.JZDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonIgnore;
import com.jsoniter.annotation.JsonProperty;

import java.util.Date;

/**
 * 用户表。未登录时本地也有一个用户（无用户名、无手机号）。
 */
@DatabaseTable(tableName = "bk_user", daoClass = JZDao.class)
public class User implements Parcelable {

    public static final String C_USER_ID = "cuserid";//主键
    public static final String C_USER_NAME = "cusername";
    public static final String C_MOBILE_NO = "cmobileno";
    public static final String C_NICK_NAME = "cnickname";
    public static final String C_REAL_NAME = "crealname";
    public static final String C_ICON = "cicon";
    public static final String C_FUND_PWD = "cfundpwd";
    public static final String C_IMEI = "cimei";
    public static final String C_SOURCE = "usersource";
    public static final String C_SIGNATURE = "usersignature";
    public static final String C_BOOKS_TYPE = "booksType";//旧版的当前账本，现记在 bk_user_extra
    public static final String C_USER_EXTRA = "userExtra";
    public static final String C_VERSION = "iversion";
    public static final String C_OPERATOR_TYPE = "operatortype";
    public static final String C_UPDATE_TIME = "cwritedate";

    /**
     * The primary key is not generated, so userId must be set before the row is created.
     */
    @DatabaseField(columnName = C_USER_ID, id = true)
    @JsonProperty(C_USER_ID)
    private String userId;

    @DatabaseField(columnName = C_USER_NAME)
    @JsonProperty(C_USER_NAME)
    private String userName;

    @DatabaseField(columnName = C_MOBILE_NO)
    @JsonProperty(C_MOBILE_NO)
    private String mobileNo;

    @DatabaseField(columnName = C_NICK_NAME)
    @JsonProperty(C_NICK_NAME)
    private String nickName;

    @DatabaseField(columnName = C_REAL_NAME)
    @JsonProperty(C_REAL_NAME)
    private String realName;

    @DatabaseField(columnName = C_ICON)
    @JsonProperty(C_ICON)
    private String icon;

    @DatabaseField(columnName = C_FUND_PWD)
    @JsonProperty(C_FUND_PWD)
    private String fundPwd;

    @DatabaseField(columnName = C_IMEI)
    @JsonProperty(C_IMEI)
    private String imei;

    @DatabaseField(columnName = C_SOURCE)
    @JsonProperty(C_SOURCE)
    private int source;

    @DatabaseField(columnName = C_SIGNATURE)
    @JsonProperty(C_SIGNATURE)
    private String userSignature;

    /**
     * This is a foreign field without auto-refresh, so only its id is filled until it is
     * refreshed. It is kept out of JSON and out of the parcel, so it is null after unparceling.
     */
    @DatabaseField(columnName = C_BOOKS_TYPE, foreign = true)
    @JsonIgnore
    private BooksType oldBooksType;

    /**
     * Holds the user id (the bk_user_extra key); loaded with the user.
     */
    @DatabaseField(columnName = C_USER_EXTRA, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 2)
    @JsonIgnore
    private UserExtra userExtra;

    @DatabaseField(columnName = C_VERSION)
    @JsonProperty(C_VERSION)
    private long version;

    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @JsonProperty(C_OPERATOR_TYPE)
    private int operationType;

    @DatabaseField(columnName = C_UPDATE_TIME, format = "yyyy-MM-dd HH:mm:ss.SSS", dataType = DataType.DATE_STRING)
    @JsonProperty(C_UPDATE_TIME)
    private Date updateTime;

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    public User() {
    }

    public User(String userId) {
        this.userId = userId;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A field added to one method
     * must go to the same position in the other, or every later field is read wrong.
     */
    protected User(Parcel in) {
        userId = in.readString();
        userName = in.readString();
        mobileNo = in.readString();
        nickName = in.readString();
        realName = in.readString();
        icon = in.readString();
        fundPwd = in.readString();
        imei = in.readString();
        source = in.readInt();
        userSignature = in.readString();
        // userExtra is written with writeParcelable, so it is read back with its own class loader;
        // a null extra comes back as null.
        userExtra = in.readParcelable(UserExtra.class.getClassLoader());
        version = in.readLong();
        operationType = in.readInt();
        long time = in.readLong();
        // 0 stands for a null time, so a Date at epoch 0 also comes back as null.
        updateTime = time == 0 ? null : new Date(time);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(userName);
        dest.writeString(mobileNo);
        dest.writeString(nickName);
        dest.writeString(realName);
        dest.writeString(icon);
        dest.writeString(fundPwd);
        dest.writeString(imei);
        dest.writeInt(source);
        dest.writeString(userSignature);
        dest.writeParcelable(userExtra, flags);
        dest.writeLong(version);
        dest.writeInt(operationType);
        // Writes 0 when there is no update time; the reader turns 0 back into null.
        dest.writeLong(updateTime == null ? 0 : updateTime.getTime());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A registered (logged-in) user has a user name or a mobile number; the local user has
     * neither.
     */
    public boolean isUserRegistered() {
        // TextUtils.isEmpty counts both null and "" as absent, so a user name of "" alone does not
        // make the user registered.
        return !TextUtils.isEmpty(userName) || !TextUtils.isEmpty(mobileNo);
    }

    /**
     * The books the user is on now, personal or shared, as kept in the user's extra.
     */
    @JsonIgnore
    public AccountBook getBooksType() {
        // Returns null when no extra is loaded or the extra has no account book.
        return userExtra == null ? null : userExtra.getAccountBook();
    }

    @JsonIgnore
    public BooksType getOldBooksType() {
        return oldBooksType;
    }

    @JsonProperty(C_USER_ID)
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @JsonProperty(C_MOBILE_NO)
    public String getMobileNo() {
        return mobileNo;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    @JsonProperty(C_NICK_NAME)
    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    @JsonProperty(C_REAL_NAME)
    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    @JsonProperty(C_ICON)
    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    @JsonProperty(C_FUND_PWD)
    public String getFundPwd() {
        return fundPwd;
    }

    public void setFundPwd(String fundPwd) {
        this.fundPwd = fundPwd;
    }

    public void setIMEI(String imei) {
        this.imei = imei;
    }

    public void setSource(int source) {
        this.source = source;
    }

    @JsonProperty(C_SIGNATURE)
    public String getUserSignature() {
        return userSignature;
    }

    public void setUserSignature(String userSignature) {
        this.userSignature = userSignature;
    }

    @JsonIgnore
    public UserExtra getUserExtra() {
        return userExtra;
    }

    public void setUserExtra(UserExtra userExtra) {
        this.userExtra = userExtra;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public void setOperationType(@OperationType int operationType) {
        this.operationType = operationType;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public String toString() {
        // Prints only the id, mobile number, nick name and version.
        return "User{userId='" + userId + "', mobileNo='" + mobileNo + "', nickName='" + nickName + "', version=" + version + '}';
    }

    //用户表的原始数据，同步与备份用
    @DatabaseTable(tableName = "bk_user", daoClass = JZDao.class)
    public static final class Raw {
        /**
         * Maps the same table column for column, but foreign columns hold their raw key text and
         * the update time is kept as the stored string, not parsed into a Date.
         */
        @DatabaseField(columnName = C_USER_ID, id = true)
        @JsonProperty(C_USER_ID)
        public String userId;
        @DatabaseField(columnName = C_USER_NAME)
        @JsonProperty(C_USER_NAME)
        public String userName;
        @DatabaseField(columnName = C_MOBILE_NO)
        @JsonProperty(C_MOBILE_NO)
        public String mobileNo;
        @DatabaseField(columnName = C_NICK_NAME)
        @JsonProperty(C_NICK_NAME)
        public String nickName;
        @DatabaseField(columnName = C_REAL_NAME)
        @JsonProperty(C_REAL_NAME)
        public String realName;
        @DatabaseField(columnName = C_ICON)
        @JsonProperty(C_ICON)
        public String icon;
        @DatabaseField(columnName = C_FUND_PWD)
        @JsonProperty(C_FUND_PWD)
        public String fundPwd;
        @DatabaseField(columnName = C_IMEI)
        @JsonProperty(C_IMEI)
        public String imei;
        @DatabaseField(columnName = C_SOURCE)
        @JsonProperty(C_SOURCE)
        public int source;
        @DatabaseField(columnName = C_SIGNATURE)
        @JsonProperty(C_SIGNATURE)
        public String userSignature;
        /**
         * The old book's foreign key as stored, without loading the BooksType.
         */
        @DatabaseField(columnName = C_BOOKS_TYPE)
        @JsonIgnore
        public String booksType;
        @DatabaseField(columnName = C_USER_EXTRA)
        @JsonIgnore
        public String userExtra;
        @DatabaseField(columnName = C_VERSION)
        @JsonProperty(C_VERSION)
        public long version;
        @DatabaseField(columnName = C_OPERATOR_TYPE)
        @JsonProperty(C_OPERATOR_TYPE)
        public int operationType;
        /**
         * Kept as the stored text, so it passes through backup and sync unparsed.
         */
        @DatabaseField(columnName = C_UPDATE_TIME, format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty(C_UPDATE_TIME)
        public String updateTime;
    }
}
