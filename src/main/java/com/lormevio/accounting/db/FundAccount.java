/*
 * Maps one account row of the bk_fund_info table in two shapes that share the column-name
 * constants. FundAccount loads the parent column as a foreign FundAccount, moves between Android
 * components as a Parcelable and, in JSON, reduces its parent to a bare fund ID through
 * foreignToJson and foreignFromJson. Raw holds the same columns as plain public values, with the
 * parent and update time as strings and the type column included in JSON. Static helpers sort a
 * type string into credit, loan, fixed-product or expense groups by exact string match.
 * writeToParcel and the Parcel constructor must keep the same field order.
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
import java.util.Date;

/**
 * Entity for the shared "bk_fund_info" table; the parent column holds only the parent's fund ID,
 * which FundAccount.Raw maps as a plain string.
 */
@DatabaseTable(tableName = "bk_fund_info",daoClass = JZDao.class)
public class FundAccount implements Parcelable {

    /**
     * These names are used both as ORMLite column names and as jsoniter keys, in FundAccount and
     * in Raw alike. Renaming one changes the database column and the JSON key for both mappings at
     * once.
     */
    public static final String C_ACCOUNT_NAME = "cacctname";
    public static final String C_ACCOUNT_MEMO = "cmemo";
    public static final String C_ICON = "cicoin";
    public static final String C_PARENT = "cparent";
    public static final String C_FUND_ID = "cfundid";
    public static final String C_UPDATE_TIME = "cwritedate";
    public static final String C_USER_ID = "cuserid";
    public static final String C_COLOR = "ccolor";
    public static final String C_VERSION = "iversion";
    public static final String C_OPERATOR_TYPE = "operatortype";
    @SinceVersion(1.7)
    public static final String C_DISPLAY = "idisplay";
    @SinceVersion(1.3)
    public static final String C_ORDER = "iorder";
    public static final String C_START_COLOR = "cstartcolor";
    public static final String C_END_COLOR = "cendcolor";
    @SinceVersion(2.6)
    public static final String C_TYPE = "itype";

    public static final String TYPE_IN = "0";
    public static final String TYPE_OUT = "1";
    public static final String LOAN_TYPE = "10"; //信贷类型账户
    public static final String OWED_TYPE = "11"; //信贷类型账户-欠款
    public static final String CREDIT_TYPE_NORMAL = "3"; //信贷类型账户-普通信用卡
    public static final String CREDIT_TYPE_HUABEI = "16"; //信贷类型账户-花呗
    public static final String FIXED_FIN_PRO = "17"; //固定理财产品账户
    public static final String CREDIT_TYPE_BAITIAO = "23"; //信贷类型账户-白条
    public static final String EXPENSE_TYPE= "22";//支出报销


    /**
     * The isDisplay field holds one of these two values. Its Java initial value is DISPLAY_YES,
     * which matches the column default "1".
     */
    public static final int DISPLAY_NO = 0;
    public static final int DISPLAY_YES = 1;

    /**
     * Source-retained marker with no members: it is dropped at compile time and only tags getType
     * and setType as taking one of the type constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TYPE {

    }

    /**
     * Source-retained marker with no members, so it has no runtime effect; it names the DISPLAY_NO
     * and DISPLAY_YES set.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface DISPLAY {

    }

    /**
     * 账户ID，主键
     */
    @DatabaseField(columnName = C_FUND_ID, id = true)
    @JsonProperty(value = C_FUND_ID)
    private String fundId;
    /**
     * 账户名称
     */
    @DatabaseField(columnName = C_ACCOUNT_NAME)
    @JsonProperty(value = C_ACCOUNT_NAME)
    private String accountName;
    /**
     * 账户备注
     */
    @DatabaseField(columnName = C_ACCOUNT_MEMO)
    @JsonProperty(value = C_ACCOUNT_MEMO)
    private String accountMemo;
    /**
     * 账户图标名称
     */
    @DatabaseField(columnName = C_ICON)
    @JsonProperty(value = C_ICON)
    private String icon;
    /**
     * 账户父类，一级账户为null
     */
    @DatabaseField(columnName = C_PARENT,foreignAutoRefresh = true,foreign = true,canBeNull = true)
    @JsonIgnore
    private FundAccount parent;
    /**
     * 账户用户ID
     */
    @DatabaseField(columnName = C_USER_ID)
    @JsonProperty(value = C_USER_ID)
    private String userId;
    /**
     * 账户所属颜色 废弃，用 startColor endColor
     */
    @DatabaseField(columnName = C_COLOR)
    @JsonProperty(value = C_COLOR)
    private String color;
    /**
     * 起始颜色
     */
    @DatabaseField(columnName = C_START_COLOR)
    @JsonProperty(value = C_START_COLOR)
    private String startColor;
    /**
     * 终止颜色
     */
    @DatabaseField(columnName = C_END_COLOR)
    @JsonProperty(value = C_END_COLOR)
    private String endColor;
    /**
     * 账户更新时间
     */
    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty(value = C_UPDATE_TIME)
    private Date updateTime;
    /**
     * 账户状态，是否被删除
     */
    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @JsonProperty(value = C_OPERATOR_TYPE)
    private int operationType;
    /**
     * 版本
     */
    @DatabaseField(columnName = C_VERSION)
    @JsonProperty(value = C_VERSION)
    private long version;
    /**
     * 是否显示
     */
    @DatabaseField(columnName = C_DISPLAY, defaultValue = "1")
    @JsonProperty(value = C_DISPLAY)
    private int isDisplay = DISPLAY_YES;

    /**
     * 排序值
     */
    @DatabaseField(columnName = C_ORDER, defaultValue = "0")
    @JsonProperty(value = C_ORDER)
    private String order;


    //11是欠款，10是借款
    /**
     * 类型
     */
    @DatabaseField(columnName = C_TYPE)
    @JsonIgnore
    private String type;

    /**
     * ORMLite builds rows through a no-argument constructor, so removing it breaks loading from
     * the table.
     */
    public FundAccount() {
    }

    /**
     * foreignFromJson uses this to build a parent stub that holds only the ID. Because equals
     * compares fundId alone, such a stub equals the fully loaded account.
     */
    public FundAccount(String fundId) {
        this.fundId = fundId;
    }

    /**
     * The constructors set only the listed fields. version and operationType stay 0, updateTime
     * stays null, and isDisplay stays DISPLAY_YES unless a constructor passes it.
     */
    public FundAccount(String fundId, String accountName, String accountMemo, String icon,
                       FundAccount parent, String userId, String color) {
        this.fundId = fundId;
        this.accountName = accountName;
        this.accountMemo = accountMemo;
        this.icon = icon;
        this.parent = parent;
        this.userId = userId;
        this.color = color;
    }
    public FundAccount(String fundId, String accountName, String accountMemo, String icon,
                       FundAccount parent, String userId, String color, int isDisplay,String startColor,String endColor) {
        this.fundId = fundId;
        this.accountName = accountName;
        this.accountMemo = accountMemo;
        this.icon = icon;
        this.parent = parent;
        this.userId = userId;
        this.color = color;
        this.isDisplay = isDisplay;
        this.startColor = startColor;
        this.endColor = endColor;
    }
    public FundAccount(String fundId, String accountName, String accountMemo, String icon,
                       FundAccount parent, String userId, String color, int isDisplay) {
        this.fundId = fundId;
        this.accountName = accountName;
        this.accountMemo = accountMemo;
        this.icon = icon;
        this.parent = parent;
        this.userId = userId;
        this.color = color;
        this.isDisplay = isDisplay;
    }

    /**
     * order is stored as given, and getOrder parses it later. A non-numeric string such as "x" is
     * accepted here but makes getOrder throw NumberFormatException.
     */
    public FundAccount(String fundId, String accountName, String accountMemo, String icon,
                       FundAccount parent, String userId, String color, String type, String order) {
        this.fundId = fundId;
        this.accountName = accountName;
        this.accountMemo = accountMemo;
        this.icon = icon;
        this.parent = parent;
        this.userId = userId;
        this.color = color;
        this.type = type;
        this.order = order;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so both methods must change
     * together. The parent is rebuilt recursively through readParcelable, so a whole parent chain
     * comes back. updateTime is not in the parcel and is null after unparceling.
     */
    protected FundAccount(Parcel in) {
        fundId = in.readString();
        accountName = in.readString();
        accountMemo = in.readString();
        icon = in.readString();
        parent = in.readParcelable(this.getClass().getClassLoader());
        userId = in.readString();
        color = in.readString();
        order = in.readString();
        version = in.readLong();
        operationType = in.readInt();
        isDisplay = in.readInt();
        startColor = in.readString();
        endColor = in.readString();
        type = in.readString();
    }

    /**
     * Android requires a static CREATOR on every Parcelable to rebuild instances and arrays from a
     * Parcel.
     */
    public static final Creator<FundAccount> CREATOR = new Creator<FundAccount>() {
        @Override
        public FundAccount createFromParcel(Parcel in) {
            return new FundAccount(in);
        }

        @Override
        public FundAccount[] newArray(int size) {
            return new FundAccount[size];
        }
    };

    public String getFundId() {
        return fundId;
    }

    public void setFundId(String fundId) {
        this.fundId = fundId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountMemo() {
        return accountMemo;
    }

    public void setAccountMemo(String accountMemo) {
        this.accountMemo = accountMemo;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public FundAccount getParent() {
        return parent;
    }

    public void setParent(FundAccount parent) {
        this.parent = parent;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Falls back to startColor when color is null or empty. For example, color "" with startColor
     * "s1" returns "s1", while color "c" returns "c" whatever startColor holds.
     */
    public String getColor() {
        return TextUtils.isEmpty(color)?startColor:color;
    }

    /**
     * Writes the raw field only. Setting it to null or "" makes getColor return startColor.
     */
    public void setColor(String color) {
        this.color = color;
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

    /**
     * A null or empty order gives -1. Otherwise the string is parsed, so "5" gives 5, and a
     * non-numeric value throws NumberFormatException.
     */
    public int getOrder() {
        return TextUtils.isEmpty(order) ? -1 : Integer.valueOf(order);
    }

    /**
     * Stores the decimal string, so 3 becomes "3" and getOrder reads back 3.
     */
    public void setOrder(int order) {
        this.order = String.valueOf(order);
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }


    public int getIsDisplay() {
        return isDisplay;
    }

    public void setIsDisplay(int isDisplay) {
        this.isDisplay = isDisplay;
    }

    public String getStartColor() {
        return startColor;
    }

    public void setStartColor(String startColor) {
        this.startColor = startColor;
    }

    public String getEndColor() {
        return endColor;
    }

    public void setEndColor(String endColor) {
        this.endColor = endColor;
    }

    /**
     * Type is excluded from JSON for this class; only FundAccount.Raw exchanges the itype column.
     */
    @JsonIgnore
    @FundAccount.TYPE
    public String getType() {
        return type;
    }

    /**
     * Like the getter, this is marked JsonIgnore, so JSON reading never fills type on this class.
     */
    @JsonIgnore
    public void setType(@FundAccount.TYPE String type) {
        this.type = type;
    }

    /**
     * A null or empty type returns false before any comparison. Only the exact strings "3", "16"
     * and "23" return true, so "03" or " 3" return false.
     */
    public static boolean isCreditTypeAccount(String type) {
        if (TextUtils.isEmpty(type)) return false;
        return CREDIT_TYPE_NORMAL.equals(type) || CREDIT_TYPE_HUABEI.equals(type) || CREDIT_TYPE_BAITIAO.equals(type);
    }

    /**
     * True only for exactly "10" or "11"; "010" returns false because the comparison is on
     * strings, not numbers.
     */
    public static boolean isLoanTypeAccount(String type) {
        if (TextUtils.isEmpty(type)) return false;
        return LOAN_TYPE.equals(type) || OWED_TYPE.equals(type);
    }

    /**
     * True only for exactly "17"; null or empty returns false.
     */
    public static boolean isFixedFINPROAccount(String type) {
        if (TextUtils.isEmpty(type)) return false;
        return FIXED_FIN_PRO.equals(type);
    }
    /**
     * True only for exactly "22"; null or empty returns false.
     */
    public static boolean isExpenseTypeAccount(String type) {
        if (TextUtils.isEmpty(type)) return false;
        return EXPENSE_TYPE.equals(type);
    }

    public boolean isDeleted() {
        // 操作类型 2 表示已删除
        return operationType == 2;
    }

    /**
     * Equality depends only on fundId, so two accounts with the same ID but different names are
     * equal; two with null IDs are also equal. hashCode is derived from fundId alone to match.
     */
    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null and for a Raw, so neither ever equals a FundAccount.
        if (obj instanceof FundAccount) {
            FundAccount other = (FundAccount) obj;
            return TextUtils.equals(other.fundId, fundId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A null fundId hashes to 0, so two accounts with null IDs, which equals treats as equal,
        // also get the same hash.
        return fundId == null ? 0 : fundId.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here is the wire format that the Parcel constructor reads back, so a new
        // field must be added at the same position in both methods.
        dest.writeString(fundId);
        dest.writeString(accountName);
        dest.writeString(accountMemo);
        dest.writeString(icon);
        // writeParcelable recurses into the parent's own writeToParcel, so each ancestor is
        // written in full. A null parent is written as null and read back as null.
        dest.writeParcelable(parent, flags);
        dest.writeString(userId);
        dest.writeString(color);
        dest.writeString(order);
        dest.writeLong(version);
        dest.writeInt(operationType);
        dest.writeInt(isDisplay);
        dest.writeString(startColor);
        dest.writeString(endColor);
        dest.writeString(type);
    }

    /**
     * Because the parent field is JsonIgnore, this is the only place it reaches JSON. It writes
     * the cparent key with the parent's fund ID, or null when there is no parent, instead of a
     * nested object.
     */
    @JsonUnwrapper
    public void foreignToJson(JsonStream stream) throws IOException {
        stream.writeObjectField(C_PARENT);
        stream.writeVal(parent == null ? null : parent.getFundId());
    }

    /**
     * Rebuilds the parent as an ID-only stub. Its name, color and other fields stay null until the
     * account is loaded from the table. A missing or null key leaves the parent null.
     */
    @JsonWrapper
    public void foreignFromJson(@JsonProperty(value = C_PARENT) String fundId) {
        parent = fundId == null ? null : new FundAccount(fundId);
    }


    /**
     * Maps the same table without the foreign-key lookup: parent is the stored ID string and
     * updateTime is the stored text. Unlike the outer class, type is read and written in JSON
     * under itype. isDisplay has no Java initializer here, so a Raw built in code starts at 0
     * (DISPLAY_NO) rather than DISPLAY_YES.
     */
    @DatabaseTable(tableName = "bk_fund_info",daoClass = JZDao.class)
    public static final class Raw {
        /**
         * 账户ID，主键
         */
        @DatabaseField(columnName = FundAccount.C_FUND_ID, id = true)
        @JsonProperty(value = FundAccount.C_FUND_ID)
        public String fundId;
        /**
         * 账户名称
         */
        @DatabaseField(columnName = FundAccount.C_ACCOUNT_NAME)
        @JsonProperty(value = FundAccount.C_ACCOUNT_NAME)
        public String accountName;
        /**
         * 账户备注
         */
        @DatabaseField(columnName = FundAccount.C_ACCOUNT_MEMO)
        @JsonProperty(value = FundAccount.C_ACCOUNT_MEMO)
        public String accountMemo;
        /**
         * 账户图标名称
         */
        @DatabaseField(columnName = FundAccount.C_ICON)
        @JsonProperty(value = FundAccount.C_ICON)
        public String icon;
        /**
         * 账户父类，存的是父类的id，一级账户为null
         */
        @DatabaseField(columnName = FundAccount.C_PARENT)
        @JsonProperty(value = FundAccount.C_PARENT)
        public String parent;
        /**
         * 账户用户ID
         */
        @DatabaseField(columnName = FundAccount.C_USER_ID)
        @JsonProperty(value = FundAccount.C_USER_ID)
        public String userId;
        /**
         * 账户所属颜色 废弃，用 startColor endColor
         */
        @DatabaseField(columnName = FundAccount.C_COLOR)
        @JsonProperty(value = FundAccount.C_COLOR)
        public String color;
        /**
         * 起始颜色
         */
        @DatabaseField(columnName = FundAccount.C_START_COLOR)
        @JsonProperty(value = FundAccount.C_START_COLOR)
        public String startColor;
        /**
         * 终止颜色
         */
        @DatabaseField(columnName = FundAccount.C_END_COLOR)
        @JsonProperty(value = FundAccount.C_END_COLOR)
        public String endColor;
        /**
         * 账户更新时间
         */
        @DatabaseField(columnName = FundAccount.C_UPDATE_TIME, format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty(value = FundAccount.C_UPDATE_TIME)
        public String updateTime;
        /**
         * 账户状态，是否被删除
         */
        @DatabaseField(columnName = FundAccount.C_OPERATOR_TYPE)
        @JsonProperty(value = FundAccount.C_OPERATOR_TYPE)
        public int operationType;
        /**
         * 版本
         */
        @DatabaseField(columnName = FundAccount.C_VERSION)
        @JsonProperty(value = FundAccount.C_VERSION)
        public long version;
        /**
         * 是否显示
         */
        @DatabaseField(columnName = FundAccount.C_DISPLAY, defaultValue = "1")
        @JsonProperty(value = FundAccount.C_DISPLAY)
        public int isDisplay;

        /**
         * 排序值
         */
        @DatabaseField(columnName = FundAccount.C_ORDER, defaultValue = "0")
        @JsonProperty(value = FundAccount.C_ORDER)
        public String order;


        /**
         * 类型
         */
        @DatabaseField(columnName = FundAccount.C_TYPE)
        @JsonProperty(value = FundAccount.C_TYPE)
        public String type;


    }
}
