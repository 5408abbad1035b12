package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.lormevio.accounting.db.ormlite.JZDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonProperty;

import java.util.Date;

/**
 * 记账类型表（旧版的全局类别池，新版按用户记在 bk_user_bill_type）。
 */
@Deprecated
@DatabaseTable(tableName = "bk_bill_type", daoClass = JZDao.class)
public class BillType implements Parcelable {

    /**
     * Each column name is also the JSON key of the same field, so renaming a constant changes both
     * the table schema and the server format at once.
     */
    public static final String C_ID = "id";
    public static final String C_NAME = "cname";
    public static final String C_BOOKS_TYPE = "ibookstype";
    public static final String C_COLOR = "ccolor";
    public static final String C_ICON = "ccoin";
    public static final String C_TYPE = "itype";//0 收入 1 支出
    public static final String C_PARENT = "cparent";
    public static final String C_CUSTOM = "icustom";
    public static final String C_ORDER = "iorder";
    public static final String C_STATE = "istate";
    public static final String C_VERSION = "iversion";
    public static final String C_OPERATOR_TYPE = "operatortype";
    public static final String C_UPDATE_TIME = "cwritedate";

    /**
     * Primary key; ORMLite finds the row to update or delete by this id.
     */
    @DatabaseField(id = true, columnName = C_ID)
    @JsonProperty(C_ID)
    private String id;

    @DatabaseField(columnName = C_NAME)
    @JsonProperty(C_NAME)
    private String name;

    /**
     * Kept as a string column; the table default is "0".
     */
    @DatabaseField(columnName = C_BOOKS_TYPE, defaultValue = "0")
    @JsonProperty(C_BOOKS_TYPE)
    private String booksType;

    @DatabaseField(columnName = C_COLOR)
    @JsonProperty(C_COLOR)
    private String color;

    @DatabaseField(columnName = C_ICON)
    @JsonProperty(C_ICON)
    private String icon;

    /**
     * The table default is 1, which the comment above reads as expense.
     */
    @DatabaseField(columnName = C_TYPE, defaultValue = "1")
    @JsonProperty(C_TYPE)
    private int type;

    @DatabaseField(columnName = C_PARENT)
    @JsonProperty(C_PARENT)
    private String parent;

    /**
     * 1 for the templates a user picks a custom type from (parent "root").
     */
    @DatabaseField(columnName = C_CUSTOM, defaultValue = "0")
    @JsonProperty(C_CUSTOM)
    private int custom;

    @DatabaseField(columnName = C_ORDER)
    @JsonProperty(C_ORDER)
    private int order;

    /**
     * 2 for the system types (ids "1" to "14"), 1 for the regular types, 0 for the templates.
     */
    @DatabaseField(columnName = C_STATE, defaultValue = "0")
    @JsonProperty(C_STATE)
    private int state;

    @DatabaseField(columnName = C_VERSION, defaultValue = "1")
    @JsonProperty(C_VERSION)
    private long version;

    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @JsonProperty(C_OPERATOR_TYPE)
    private int operationType;

    /**
     * Stored as zero-padded text with milliseconds, so the text sorts in time order. Raw reads the
     * same column with the same pattern as a plain string.
     */
    @DatabaseField(columnName = C_UPDATE_TIME, format = "yyyy-MM-dd HH:mm:ss.SSS", dataType = DataType.DATE_STRING)
    @JsonProperty(C_UPDATE_TIME)
    private Date updateTime;

    public static final Creator<BillType> CREATOR = new Creator<BillType>() {
        @Override
        public BillType createFromParcel(Parcel in) {
            return new BillType(in);
        }

        @Override
        public BillType[] newArray(int size) {
            return new BillType[size];
        }
    };

    /**
     * ORMLite and the JSON binding need a no-argument constructor and fill the fields afterwards.
     */
    public BillType() {
    }

    public BillType(String id) {
        this.id = id;
    }

    /**
     * Leaves color null and version, operationType and updateTime at 0 or null; use the
     * ten-argument form to set a colour.
     */
    public BillType(String id, String name, int type, String booksType, String icon, int state, int order, int custom, String parent) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.booksType = booksType;
        this.icon = icon;
        this.state = state;
        this.order = order;
        this.custom = custom;
        this.parent = parent;
    }

    public BillType(String id, String name, int type, String booksType, String icon, int state, int order, int custom, String parent, String color) {
        this(id, name, type, booksType, icon, state, order, custom, parent);
        this.color = color;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a field added to one must
     * be added at the same position in the other.
     */
    protected BillType(Parcel in) {
        id = in.readString();
        name = in.readString();
        booksType = in.readString();
        color = in.readString();
        icon = in.readString();
        type = in.readInt();
        parent = in.readString();
        custom = in.readInt();
        order = in.readInt();
        state = in.readInt();
        version = in.readLong();
        operationType = in.readInt();
        // 0 stands for a missing updateTime, so a time of exactly the epoch would come back as
        // null.
        long time = in.readLong();
        updateTime = time == 0 ? null : new Date(time);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(booksType);
        dest.writeString(color);
        dest.writeString(icon);
        dest.writeInt(type);
        dest.writeString(parent);
        dest.writeInt(custom);
        dest.writeInt(order);
        dest.writeInt(state);
        dest.writeLong(version);
        dest.writeInt(operationType);
        // null is written as 0 because writeLong takes no null.
        dest.writeLong(updateTime == null ? 0 : updateTime.getTime());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns this object, so a changed copy can be passed on in one expression.
     */
    public BillType setId(String id) {
        // Changes this instance itself; no copy is made, so everyone holding it sees the new id.
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public String getBooksType() {
        return booksType;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getIcon() {
        return icon;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getParentId() {
        return parent;
    }

    public int getOrder() {
        return order;
    }

    @OperationType
    public int getOperationType() {
        return operationType;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    /**
     * Plain column view of the bill type table; every value is read and written as stored, with no
     * conversion.
     */
    @DatabaseTable(tableName = "bk_bill_type", daoClass = JZDao.class)
    public static final class Raw
    {
        /**
         * Raw maps the same table as BillType, so a column that is added, renamed or given a new
         * default in one has to change in the other too.
         */
        @DatabaseField(id = true, columnName = "id")
        @JsonProperty("id")
        public String id;
        @JsonProperty("cname")
        @DatabaseField(columnName = "cname")
        public String name;
        /**
         * Books type is kept as a string column, and it defaults to 0 when the value is absent.
         */
        @DatabaseField(columnName = "ibookstype", defaultValue = "0")
        @JsonProperty("ibookstype")
        public String booksType;
        @DatabaseField(columnName = "ccolor")
        @JsonProperty("ccolor")
        public String color;
        @DatabaseField(columnName = "ccoin")
        @JsonProperty("ccoin")
        public String icon;
        /**
         * Type defaults to 1 and version also defaults to 1 when the column value is absent.
         */
        @DatabaseField(columnName = "itype", defaultValue = "1")
        @JsonProperty("itype")
        public int type;
        @DatabaseField(columnName = "cparent")
        @JsonProperty("cparent")
        public String parent;
        @DatabaseField(columnName = "icustom", defaultValue = "0")
        @JsonProperty("icustom")
        public int custom;
        @DatabaseField(columnName = "iorder")
        @JsonProperty("iorder")
        public int order;
        @DatabaseField(columnName = "istate", defaultValue = "0")
        @JsonProperty("istate")
        public int state;
        @DatabaseField(columnName = "iversion", defaultValue = "1")
        @JsonProperty("iversion")
        public long version;
        @DatabaseField(columnName = "operatortype")
        @JsonProperty("operatortype")
        public int operationType;
        /**
         * Update time stays a raw string in the same millisecond format that the other tables use.
         */
        @DatabaseField(columnName = "cwritedate", format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty("cwritedate")
        public String updateTime;
    }
}
