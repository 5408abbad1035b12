/*
 * Maps one expense project row of bk_expense_project through ORMLite, parcels it for Android, and
 * encodes it with jsoniter. Every column except the project date goes to JSON through field
 * annotations; the date is excluded there and is written and read as formatted text by
 * foreignToJson and foreignFromJson. Raw maps the same table with the dates kept as column text.
 * The parcel constructor and writeToParcel must list fields in the same order.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.util.DateUtils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonIgnore;
import com.jsoniter.annotation.JsonProperty;
import com.jsoniter.annotation.JsonUnwrapper;
import com.jsoniter.annotation.JsonWrapper;
import com.jsoniter.output.JsonStream;

import java.io.IOException;
import java.util.Date;

@DatabaseTable(tableName = "bk_expense_project", daoClass = JZDao.class)
public class ExpenseProject implements Parcelable {

    /**
     * These are intended values for iend; nothing in this class checks that iend holds one of
     * them.
     */
    public static final int END_YES = 1;
    public static final int END_NO = 0;

    /**
     * Primary key. ExpenseCharge stores this value in its project column and builds id-only
     * instances of this class from it.
     */
    @DatabaseField(columnName = C_EP_ID, id = true)
    @JsonProperty(C_EP_ID)
    private String pid;

    @DatabaseField(columnName = C_PNAME)
    @JsonProperty(C_PNAME)
    private String pName;

    /**
     * Declared not null, so saving a project whose userId is null fails in the database.
     */
    @DatabaseField(columnName = C_USER_ID, canBeNull = false)
    @JsonProperty(C_USER_ID)
    private String userId;

    @DatabaseField(columnName = C_WRITE_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty(C_WRITE_DATE)
    private Date writeDate;

    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @JsonProperty(C_OPERATOR_TYPE)
    private int opetatorType;

    @DatabaseField(columnName = C_VERSION)
    @JsonProperty(C_VERSION)
    private long version;

    /**
     * Stored as day-only text, so any time of day is lost on save and reload. It is excluded from
     * field-level JSON and carried by foreignToJson instead.
     */
    @DatabaseField(columnName = C_P_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    @JsonIgnore
    private Date pDate;

    @DatabaseField(columnName = C_END)
    @JsonProperty(C_END)
    private int iend;

    /**
     * Leaves every field except pid at its Java default; ExpenseCharge.foreignFromJson uses it to
     * make id-only references.
     */
    public ExpenseProject(String pid) {
        this.pid = pid;
    }

    /**
     * ORMLite needs this no-argument constructor to build instances from rows.
     */
    public ExpenseProject() {
        /**must have**/
    }

    /**
     * Mirrors the order of writeToParcel. writeDate and pDate are never null afterward: a null
     * date is written as the current time, so a project parcelled without dates comes back dated
     * at the moment it was parcelled.
     */
    protected ExpenseProject(Parcel in) {
        pid = in.readString();
        pName = in.readString();
        userId = in.readString();
        writeDate = new Date(in.readLong());
        opetatorType = in.readInt();
        version = in.readLong();
        pDate = new Date(in.readLong());
        iend = in.readInt();
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getpName() {
        return pName;
    }

    public void setpName(String pName) {
        this.pName = pName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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

    public int getIend() {
        return iend;
    }

    public void setIend(int iend) {
        this.iend = iend;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pid);
        dest.writeString(pName);
        dest.writeString(userId);
        dest.writeLong(writeDate == null ? System.currentTimeMillis() : writeDate.getTime());
        dest.writeInt(opetatorType);
        dest.writeLong(version);
        dest.writeLong(pDate == null ? System.currentTimeMillis() : pDate.getTime());
        dest.writeInt(iend);
    }

    /**
     * Android finds this field by the name CREATOR when unparcelling, so it must keep that name
     * and type.
     */
    public static final Creator<ExpenseProject> CREATOR = new Creator<ExpenseProject>() {
        @Override
        public ExpenseProject createFromParcel(Parcel in) {
            return new ExpenseProject(in);
        }

        @Override
        public ExpenseProject[] newArray(int size) {
            return new ExpenseProject[size];
        }
    };

    /**
     * Adds only the epdate key, written as JSON null when pDate is null; the formatter is the same
     * one foreignFromJson parses with.
     */
    @JsonUnwrapper
    public void foreignToJson(JsonStream stream) throws IOException {
        stream.writeObjectField(C_P_DATE);
        stream.writeVal(pDate == null ? null : DateUtils.getDateFormat().format(pDate.getTime()));
    }

    /**
     * jsoniter calls this while decoding, passing the epdate value. A null value clears pDate; an
     * unparseable date is swallowed and pDate keeps its earlier value.
     */
    @JsonWrapper
    public void foreignFromJson(@JsonProperty(C_P_DATE) String date) {
        try {
            this.pDate = date == null ? null : DateUtils.getDateFormat().parse(date);
        } catch (Exception ignored) {
        }
    }

    public Date getpDate() {
        return pDate;
    }

    public void setpDate(Date pDate) {
        this.pDate = pDate;
    }

    /**
     * These are shared by the field annotations, Raw and the JSON methods as both column names and
     * JSON keys. C_USER_ID, C_WRITE_DATE, C_OPERATOR_TYPE, C_END and C_VERSION have the same text
     * as the matching ExpenseCharge constants.
     */
    public static final String C_EP_ID = "epid";
    public static final String C_PNAME = "projectname";
    public static final String C_USER_ID = "cuserid";
    public static final String C_WRITE_DATE = "cwritedate";
    public static final String C_P_DATE = "epdate";

    public static final String C_OPERATOR_TYPE = "operatortype";
    public static final String C_END = "iend";
    public static final String C_VERSION = "iversion";

    //原始数据，同步与备份用
    @DatabaseTable(tableName = "bk_expense_project", daoClass = JZDao.class)
    public static final class Raw {
        /**
         * Raw fields map the same columns as the outer fields without date conversion, so
         * writeDate and pDate hold the stored text. Here pDate is an ordinary JSON key rather than
         * going through foreignToJson.
         */
        @DatabaseField(columnName = C_EP_ID, id = true)
        @JsonProperty(C_EP_ID)
        public String pid;
        @DatabaseField(columnName = C_PNAME)
        @JsonProperty(C_PNAME)
        public String pName;
        @DatabaseField(columnName = C_USER_ID, canBeNull = false)
        @JsonProperty(C_USER_ID)
        public String userId;
        @DatabaseField(columnName = C_WRITE_DATE, format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty(C_WRITE_DATE)
        public String writeDate;
        @DatabaseField(columnName = C_OPERATOR_TYPE)
        @JsonProperty(C_OPERATOR_TYPE)
        public int opetatorType;
        @DatabaseField(columnName = C_VERSION)
        @JsonProperty(C_VERSION)
        public long version;
        @DatabaseField(columnName = C_P_DATE, format = "yyyy-MM-dd")
        @JsonProperty(C_P_DATE)
        public String pDate;
        @DatabaseField(columnName = C_END)
        @JsonProperty(C_END)
        public int iend;
    }
}
