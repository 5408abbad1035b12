/*
 * Maps one bookkeeping entry to the bk_user_charge table through ORMLite, to JSON through jsoniter
 * and to Android parcels. The main class keeps the fund account as a foreign object and the day as
 * a Date. jsoniter skips both fields and instead goes through foreignToJson and foreignFromJson,
 * which write and read them as the fund id and a formatted date string. The parcel constructor
 * must read values in exactly the order writeToParcel writes them. The nested Raw class maps the
 * same table and JSON keys with plain strings for the fund id and dates, so rows can be handled
 * without building related objects.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntDef;

import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.util.DateUtils;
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
import java.util.Collection;
import java.util.Date;

/**
 * Table name and DAO class are the same as on Raw below, so both classes describe the same rows.
 */
@DatabaseTable(tableName = "bk_user_charge", daoClass = JZDao.class)
public class UserCharge implements Parcelable, Cloneable {

    /**
     * Lists the values allowed for the charge type; with SOURCE retention it exists only for lint
     * and source checks and is absent from the compiled class.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({TYPE_NORMAL, TYPE_CONFIG, TYPE_LOAN, TYPE_REPAYMENT, TYPE_TRANSFER, TYPE_CYCLE_TRANSFER,
            TYPE_SHARE_BOOK_CHARGE, TYPE_FIXED_FIN_PRODUCT, TYPE_EXPENSE, TYPE_PROJECT, TYPE_NEW_MATCH_ACCOUNT})
    public @interface TYPE {
    }

    //正常记流水
    public static final int TYPE_NORMAL = 0;

    //自动记账配置记流水
    public static final int TYPE_CONFIG = 1;

    //记流水时带债务
    public static final int TYPE_LOAN = 2;

    //记还款流水
    public static final int TYPE_REPAYMENT = 3;

    //转账记录流水
    public static final int TYPE_TRANSFER = 4;

    //周期转账记录流水
    public static final int TYPE_CYCLE_TRANSFER = 5;

    //共享账本记流水
    public static final int TYPE_SHARE_BOOK_CHARGE = 6;

    //定期理财
    public static final int TYPE_FIXED_FIN_PRODUCT = 7;

    //费用
    public static final int TYPE_EXPENSE = 8;

    //项目
    public static final int TYPE_PROJECT = 9;

    //新版匹配各种账户
    public static final int TYPE_NEW_MATCH_ACCOUNT = 10;

    /**
     * Allowed values of organizeType; no retention is given, so unlike TYPE it keeps the default
     * CLASS retention.
     */
    @IntDef({ORGANIZE_TYPE_NORMAL, ORGANIZE_TYPE_XINDONG, ORGANIZE_TYPE_KEWU, ORGANIZE_TYPE_BIYAO})
    public @interface ORGANIZE_TYPE {
    }

    /**
     * 普通流水
     */
    public static final int ORGANIZE_TYPE_NORMAL = 0;

    public static final int ORGANIZE_TYPE_XINDONG = 1;

    public static final int ORGANIZE_TYPE_KEWU = 2;

    /**
     * 必要
     */
    public static final int ORGANIZE_TYPE_BIYAO = 3;

    /**
     * Primary key and the only field that equals and hashCode look at, so it must be set before
     * the object is compared or put into a hash set or map.
     */
    @DatabaseField(id = true, columnName = C_CHARGE_ID)
    @JsonProperty(C_CHARGE_ID)
    private String chargeId;

    @DatabaseField(canBeNull = false, columnName = C_USER_ID)
    @JsonProperty(C_USER_ID)
    private String userId;

    /**
     * Indexed and not null in the table; setUserBillType overwrites it from the bill type, and
     * isSpecialTypeCharge decides on its length.
     */
    @DatabaseField(canBeNull = false, columnName = C_BILL_ID, index = true)
    @JsonProperty(C_BILL_ID)
    private String billId;

    /**
     * Rows inserted without an amount get the column default 0.
     */
    @DatabaseField(columnName = C_MONEY, defaultValue = "0")
    @JsonProperty(C_MONEY)
    private double money;

    /**
     * Stored as the fund id in column ifunsid; foreignAutoRefresh makes ORMLite load the whole
     * FundAccount when the charge is read. Automatic JSON skips it, and foreignToJson writes it as
     * a bare id instead.
     */
    @DatabaseField(canBeNull = false, columnName = C_FID, foreign = true,
            foreignAutoRefresh = true, index = true)
    @JsonIgnore
    private FundAccount fundAccount;

    /**
     * 流水时间
     */
    @DatabaseField(columnName = C_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    @JsonIgnore
    private Date date;

    @DatabaseField(columnName = C_MEMO)
    @SinceVersion(version = 1.1)
    @JsonProperty(C_MEMO)
    private String memo;

    @DatabaseField(columnName = C_IMG_URL)
    @JsonProperty(C_IMG_URL)
    @SinceVersion(version = 1.1)
    private String imgUrl;

    @DatabaseField(columnName = C_THUMBURL)
    @JsonProperty(C_THUMBURL)
    @SinceVersion(version = 1.1)
    private String imgThumbUrl;

    @DatabaseField(columnName = C_VERSION)
    @JsonProperty(C_VERSION)
    private long version;

    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @JsonProperty(C_OPERATOR_TYPE)
    private int operationType;

    /**
     * Stored as text with millisecond precision, unlike date, whose column keeps only the day.
     */
    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format =
            "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty(C_UPDATE_TIME)
    private Date updateTime;

    /**
     * Indexed book id; an insert without one gets the column default "0".
     */
    @DatabaseField(columnName = C_BOOKS_ID, defaultValue = "0", index = true)
    @SinceVersion(version = 1.4)
    @JsonProperty(C_BOOKS_ID)
    private String booksId;

    @DatabaseField(columnName = C_C_ADD_DATE,
            dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @SinceVersion(version = 1.8)
    @JsonProperty(C_C_ADD_DATE)
    private Date clientAddDate;

    /**
     * One of the TYPE_ constants; it decides what typeId refers to.
     */
    @DatabaseField(columnName = C_TYPE)
    @SinceVersion(version = 1.9)
    @JsonProperty(C_TYPE)
    private int type;

    /**
     * Uses the index name IDX_USER_CHARGE_CID, the same one Raw declares on this column.
     */
    @DatabaseField(columnName = C_TYPE_ID, index = true, indexName = "IDX_USER_CHARGE_CID")
    @SinceVersion(version = 1.9)
    @JsonProperty(C_TYPE_ID)
    private String typeId;

    /**
     * 借贷记录id
     */
    @DatabaseField(columnName = C_LOAN_ID)
    @Deprecated
    @JsonProperty(C_LOAN_ID)
    private String loanId;

    /**
     * 自动记账配置id
     */
    @DatabaseField(columnName = C_CONFIG_ID)
    @Deprecated
    @JsonProperty(C_CONFIG_ID)
    @SinceVersion(version = 1.1)
    private String autoConfigId;

    /**
     * A free string kept apart from date, whose column stores only yyyy-MM-dd.
     */
    @DatabaseField(columnName = C_DETAIL_DATE)
    @JsonProperty(C_DETAIL_DATE)
    private String detailTime;

    /**
     * Not a column and skipped by JSON; it is only read and set through its accessors and is not
     * written to parcels.
     */
    @JsonIgnore
    private Collection<MemberCharge> memberCharges;

    /**
     * 非持久化字段，适用于一对一关系
     */
    @JsonIgnore
    private UserBillType billType;

    /**
     * 重组织类型
     */
    @DatabaseField(columnName = C_ORGANIZE_TYPE, defaultValue = ORGANIZE_TYPE_NORMAL + "")
    @SinceVersion(version = 3.5)
    @JsonProperty(C_ORGANIZE_TYPE)
    private int organizeType = ORGANIZE_TYPE_NORMAL;

    /**
     * 经纬度
     */
    @DatabaseField(columnName = C_LNG_LAT)
    @JsonProperty(C_LNG_LAT)
    private String lngLat;

    /**
     * 地址
     */
    @DatabaseField(columnName = C_ADDRESS)
    @JsonProperty(C_ADDRESS)
    private String address;

    /**
     * Not a column, skipped by JSON and left out of parcels, so it is null on every copy rebuilt
     * from a parcel.
     */
    @JsonIgnore
    private AccountBook accountBook;

    /**
     * No-argument constructor that ORMLite needs to create instances before filling their fields.
     */
    public UserCharge() {
    }

    /**
     * Sets only the key, which is enough for equals and hashCode to match a full instance with the
     * same id.
     */
    public UserCharge(String chargeId) {
        this.chargeId = chargeId;
    }

    /**
     * Wraps fundId in a new FundAccount so the foreign ifunsid column can be written from it.
     */
    public UserCharge(String chargeId, String userId, String booksId, String billId, String fundId) {
        this.chargeId = chargeId;
        this.userId = userId;
        this.booksId = booksId;
        this.billId = billId;
        this.fundAccount = new FundAccount(fundId);
    }

    /**
     * Reads 21 values in the same order writeToParcel writes them; a change to one side must be
     * mirrored in the other or every later field shifts. All three dates are always rebuilt from
     * longs, so none comes back null. loanId, autoConfigId, memberCharges and accountBook are not
     * in the parcel and stay null.
     */
    protected UserCharge(Parcel in) {
        chargeId = in.readString();
        userId = in.readString();
        billId = in.readString();
        fundAccount = in.readParcelable(FundAccount.class.getClassLoader());
        money = in.readDouble();
        date = new Date(in.readLong());
        memo = in.readString();
        imgUrl = in.readString();
        imgThumbUrl = in.readString();
        version = in.readLong();
        operationType = in.readInt();
        updateTime = new Date(in.readLong());
        booksId = in.readString();
        clientAddDate = new Date(in.readLong());
        type = in.readInt();
        typeId = in.readString();
        detailTime = in.readString();
        billType = in.readParcelable(UserBillType.class.getClassLoader());
        organizeType = in.readInt();
        lngLat = in.readString();
        address = in.readString();
    }

    /**
     * Factory the platform looks up by the name CREATOR to rebuild single instances and arrays
     * from parcels.
     */
    public static final Creator<UserCharge> CREATOR = new Creator<UserCharge>() {
        @Override
        public UserCharge createFromParcel(Parcel in) {
            return new UserCharge(in);
        }

        @Override
        public UserCharge[] newArray(int size) {
            return new UserCharge[size];
        }
    };

    /**
     * Static access to the primary-key column name, the same string as C_CHARGE_ID.
     */
    public static String getcChargeId() {
        return C_CHARGE_ID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A long cannot carry null, so each null date is written as System.currentTimeMillis(). For
     * example, a charge with no clientAddDate is read back with the moment it was parceled as its
     * clientAddDate.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(chargeId);
        dest.writeString(userId);
        dest.writeString(billId);
        dest.writeParcelable(fundAccount, flags);
        dest.writeDouble(money);
        dest.writeLong(date == null ? System.currentTimeMillis() : date.getTime());
        dest.writeString(memo);
        dest.writeString(imgUrl);
        dest.writeString(imgThumbUrl);
        dest.writeLong(version);
        dest.writeInt(operationType);
        dest.writeLong(updateTime == null ? System.currentTimeMillis() : updateTime.getTime());
        dest.writeString(booksId);
        dest.writeLong(clientAddDate == null ? System.currentTimeMillis() : clientAddDate.getTime());
        dest.writeInt(type);
        dest.writeString(typeId);
        dest.writeString(detailTime);
        dest.writeParcelable(billType, flags);
        dest.writeInt(organizeType);
        dest.writeString(lngLat);
        dest.writeString(address);
    }

    /**
     * jsoniter calls this while writing the object to add the two fields it skips: ifunsid as the
     * fund id and cbilldate as text from DateUtils.getDateFormat(). Each is written as JSON null
     * when its source is null, and writeMore adds the separator between the two.
     */
    @JsonUnwrapper
    public void foreignToJson(JsonStream stream) throws IOException {
        stream.writeObjectField(C_FID);
        stream.writeVal(fundAccount == null ? null : fundAccount.getFundId());
        stream.writeMore();
        stream.writeObjectField(C_DATE);
        stream.writeVal(date != null ? DateUtils.getDateFormat().format(date.getTime()) : null);
    }

    /**
     * jsoniter calls this after decoding, passing the values under ifunsid and cbilldate. A
     * non-null fid becomes a new FundAccount holding that id. A date that fails to parse is
     * swallowed before assignment, so the field keeps its previous value; for example "abc" leaves
     * date null on a freshly created object.
     */
    @JsonWrapper
    public void foreignFromJson(@JsonProperty(C_FID) String fid, @JsonProperty(C_DATE) String date) {
        this.fundAccount = fid == null ? null : new FundAccount(fid);
        try {
            this.date = date != null ? DateUtils.getDateFormat().parse(date) : null;
        } catch (Exception ignored) {

        }
    }

    /**
     * True when the bill id has fewer than four characters: "12" gives true and "1001" gives
     * false. billId must be non-null when this is called.
     */
    public boolean isSpecialTypeCharge() {
        return billId.length() < 4;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getChargeId() {
        return chargeId;
    }

    public void setChargeId(String chargeId) {
        this.chargeId = chargeId;
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public FundAccount getFundAccount() {
        return fundAccount;
    }

    public void setFundAccount(FundAccount fundAccount) {
        this.fundAccount = fundAccount;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public int getOperationType() {
        return operationType;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public String getImgThumbUrl() {
        return imgThumbUrl;
    }

    public void setImgThumbUrl(String imgThumbUrl) {
        this.imgThumbUrl = imgThumbUrl;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getBooksId() {
        return booksId;
    }

    public void setBooksId(String booksId) {
        this.booksId = booksId;
    }

    @JsonIgnore
    public Collection<MemberCharge> getMemberCharges() {
        return memberCharges;
    }

    @JsonIgnore
    public void setMemberCharges(Collection<MemberCharge> memberCharges) {
        this.memberCharges = memberCharges;
    }

    public Date getClientAddDate() {
        return clientAddDate;
    }

    public void setClientAddDate(Date clientAddDate) {
        this.clientAddDate = clientAddDate;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    @Deprecated
    public String getLoanId() {
        return loanId;
    }

    @Deprecated
    public void setLoanId(String loanId) {
        this.loanId = loanId;
    }

    @Deprecated
    public String getAutoConfigId() {
        return autoConfigId;
    }

    @Deprecated
    public void setAutoConfigId(String autoConfigId) {
        this.autoConfigId = autoConfigId;
    }

    public String getDetailTime() {
        return detailTime;
    }

    public void setDetailTime(String detailTime) {
        this.detailTime = detailTime;
    }

    @JsonIgnore
    public UserBillType getUserBillType() {
        return billType;
    }

    /**
     * Keeps billId in step with the bill type, so passing null also sets billId to null.
     */
    @JsonIgnore
    public void setUserBillType(UserBillType billType) {
        this.billType = billType;
        this.billId = billType == null ? null : billType.getBillId();
    }

    @ORGANIZE_TYPE
    public int getOrganizeType() {
        return organizeType;
    }

    public void setOrganizeType(@ORGANIZE_TYPE int organizeType) {
        this.organizeType = organizeType;
    }

    public String getLngLat() {
        return lngLat;
    }

    public void setLngLat(String lngLat) {
        this.lngLat = lngLat;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @JsonIgnore
    public AccountBook getAccountBook() {
        return accountBook;
    }

    @JsonIgnore
    public void setAccountBook(AccountBook accountBook) {
        this.accountBook = accountBook;
    }

    /**
     * Shallow copy from Object.clone: fundAccount, the Date objects, billType and the other
     * references are shared with the original, so mutating a Date through the copy changes the
     * original too. Implementing Cloneable is what lets super.clone() succeed.
     */
    @Override
    public UserCharge clone() {
        try {
            return (UserCharge) super.clone();
        } catch (CloneNotSupportedException ignored) {
            return null;
        }
    }

    /**
     * Identity is chargeId alone, so two charges with the same id but different amounts are equal.
     * The other object's chargeId is dereferenced, so both ids need to be set.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj instanceof UserCharge) {
            UserCharge uc = (UserCharge) obj;
            return uc.chargeId.equals(this.chargeId);
        } else {
            return false;
        }
    }

    /**
     * Agrees with equals because both use only chargeId.
     */
    @Override
    public int hashCode() {
        return this.chargeId.hashCode();
    }

    /**
     * Builds a log string; nested objects such as fundAccount and billType print through their own
     * toString.
     */
    @Override
    public String toString() {
        return "UserCharge{" +
                "chargeId='" + chargeId + '\'' +
                ", userId='" + userId + '\'' +
                ", money=" + money +
                ", billId='" + billId + '\'' +
                ", fundAccount=" + fundAccount +
                ", date=" + date +
                ", memo='" + memo + '\'' +
                ", imgUrl='" + imgUrl + '\'' +
                ", imgThumbUrl='" + imgThumbUrl + '\'' +
                ", booksId='" + booksId + '\'' +
                ", clientAddDate=" + clientAddDate +
                ", type=" + type +
                ", typeId='" + typeId + '\'' +
                ", updateTime=" + updateTime +
                ", version=" + version +
                ", operationType=" + operationType +
                ", detailTime='" + detailTime + '\'' +
                ", billType=" + billType +
                '}';
    }

    public static final String C_CHARGE_ID = "ichargeid";

    public static final String C_USER_ID = "cuserid";

    public static final String C_BILL_ID = "ibillid";

    /**
     * Column of the foreign fund account. It holds the fund id and is also the key foreignToJson
     * writes and foreignFromJson reads.
     */
    public static final String C_FID = "ifunsid";

    public static final String C_MONEY = "imoney";

    /**
     * Column and JSON key for the day of the charge; in JSON it goes through foreignToJson and
     * foreignFromJson rather than the date field.
     */
    public static final String C_DATE = "cbilldate";

    @SinceVersion(version = 1.1)
    public static final String C_MEMO = "cmemo";

    @SinceVersion(version = 1.1)
    public static final String C_IMG_URL = "cimgurl";

    @SinceVersion(version = 1.1)
    public static final String C_THUMBURL = "thumburl";

    /**
     * 版本号
     */
    public static final String C_VERSION = "iversion";

    /**
     * 操作类型
     */
    public static final String C_OPERATOR_TYPE = "operatortype";

    /**
     * 该收支更新时间
     */
    public static final String C_UPDATE_TIME = "cwritedate";

    /**
     * 账本id
     */
    @SinceVersion(version = 1.4)
    public static final String C_BOOKS_ID = "cbooksid";

    /**
     * 客户端入账时间
     */
    @SinceVersion(version = 1.8)
    public static final String C_C_ADD_DATE = "clientadddate";

    /**
     * 收支类型
     */
    @SinceVersion(version = 1.9)
    public static final String C_TYPE = "ichargetype";

    /**
     * 根据type对应的id
     */
    @SinceVersion(version = 1.9)
    public static final String C_TYPE_ID = "cid";

    /**
     * 借贷记录id
     */
    @SinceVersion(version = 1.7)
    @Deprecated
    public static final String C_LOAN_ID = "loanid";

    /**
     * 自动记账配置id
     */
    @SinceVersion(version = 1.1)
    @Deprecated
    public static final String C_CONFIG_ID = "iconfigid";

    @SinceVersion(version = 2.1)
    public static final String C_DETAIL_DATE = "cdetaildate";

    /**
     * 重组织类型
     */
    @SinceVersion(version = 3.5)
    public static final String C_ORGANIZE_TYPE = "ireorganizetype";

    /**
     * 经纬度
     */
    @SinceVersion(version = 3.6)
    public static final String C_LNG_LAT = "coordinates";

    /**
     * 地址
     */
    @SinceVersion(version = 3.6)
    public static final String C_ADDRESS = "clocation";

    /**
     * Maps the same table and JSON keys as UserCharge with public fields and no accessors. The
     * fund account is a plain id string without foreign loading, and all dates are strings, so a
     * row can be read or sent as JSON without building FundAccount or Date objects. It has no
     * parcel support and no equals of its own.
     */
    @DatabaseTable(tableName = "bk_user_charge", daoClass = JZDao.class)
    public static final class Raw {
        @DatabaseField(id = true, columnName = UserCharge.C_CHARGE_ID)
        @JsonProperty(UserCharge.C_CHARGE_ID)
        public String chargeId;

        @DatabaseField(canBeNull = false, columnName = UserCharge.C_USER_ID)
        @JsonProperty(UserCharge.C_USER_ID)
        public String userId;

        @DatabaseField(canBeNull = false, columnName = UserCharge.C_BILL_ID, index = true)
        @JsonProperty(UserCharge.C_BILL_ID)
        public String billId;

        @DatabaseField(columnName = UserCharge.C_MONEY, defaultValue = "0")
        @JsonProperty(UserCharge.C_MONEY)
        public double money;
        /**
         * Holds only the fund id. It is not declared foreign, so ORMLite reads it as is and
         * jsoniter writes it directly under ifunsid, without the hooks UserCharge needs.
         */
        @DatabaseField(canBeNull = false, columnName = UserCharge.C_FID, index = true)
        @JsonProperty(UserCharge.C_FID)
        public String fundAccount;

        /**
         * 流水时间
         */
        @DatabaseField(columnName = UserCharge.C_DATE, format = "yyyy-MM-dd")
        @JsonProperty(UserCharge.C_DATE)
        public String date;

        @DatabaseField(columnName = UserCharge.C_MEMO)
        @JsonProperty(UserCharge.C_MEMO)
        public String memo;

        @DatabaseField(columnName = UserCharge.C_IMG_URL)
        @JsonProperty(UserCharge.C_IMG_URL)
        public String imgUrl;

        @DatabaseField(columnName = UserCharge.C_THUMBURL)
        @JsonProperty(UserCharge.C_THUMBURL)
        public String imgThumbUrl;

        @DatabaseField(columnName = UserCharge.C_VERSION)
        @JsonProperty(UserCharge.C_VERSION)
        public long version;

        @DatabaseField(columnName = UserCharge.C_OPERATOR_TYPE)
        @JsonProperty(UserCharge.C_OPERATOR_TYPE)
        public int operationType;

        /**
         * Held as a String rather than a Date, so no date parsing happens on its way between the
         * column and JSON.
         */
        @DatabaseField(columnName = UserCharge.C_UPDATE_TIME, format =
                "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty(UserCharge.C_UPDATE_TIME)
        public String updateTime;

        @DatabaseField(columnName = UserCharge.C_BOOKS_ID, defaultValue = "0", index = true)
        @JsonProperty(UserCharge.C_BOOKS_ID)
        public String booksId;

        @DatabaseField(columnName = UserCharge.C_C_ADD_DATE,
                format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty(UserCharge.C_C_ADD_DATE)
        public String clientAddDate;

        @DatabaseField(columnName = UserCharge.C_TYPE)
        @JsonProperty(UserCharge.C_TYPE)
        public int type;

        /**
         * Declares the same index name as UserCharge.typeId, so both mappings describe one index
         * on the column.
         */
        @DatabaseField(columnName = UserCharge.C_TYPE_ID, index = true, indexName = "IDX_USER_CHARGE_CID")
        @JsonProperty(UserCharge.C_TYPE_ID)
        public String typeId;

        /**
         * 借贷记录id
         */
        @DatabaseField(columnName = UserCharge.C_LOAN_ID)
        @JsonProperty(UserCharge.C_LOAN_ID)
        public String loanId;

        /**
         * 自动记账配置id
         */
        @DatabaseField(columnName = UserCharge.C_CONFIG_ID)
        @JsonProperty(UserCharge.C_CONFIG_ID)
        public String autoConfigId;

        @DatabaseField(columnName = UserCharge.C_DETAIL_DATE)
        @JsonProperty(UserCharge.C_DETAIL_DATE)
        public String detailTime;

        /**
         * 重组织类型
         */
        @DatabaseField(columnName = UserCharge.C_ORGANIZE_TYPE, defaultValue = UserCharge.ORGANIZE_TYPE_NORMAL + "")
        @JsonProperty(UserCharge.C_ORGANIZE_TYPE)
        public int organizeType;

        /**
         * 经纬度
         */
        @DatabaseField(columnName = UserCharge.C_LNG_LAT)
        @JsonProperty(UserCharge.C_LNG_LAT)
        public String lngLat;

        /**
         * 地址
         */
        @DatabaseField(columnName = UserCharge.C_ADDRESS)
        @JsonProperty(UserCharge.C_ADDRESS)
        public String address;
    }
}
