/*
 * Maps one row of bk_credit_repayment, keyed by the repayment id string, for ORMLite storage,
 * jsoniter JSON and Android Parcels. The apply date and repayment month are left out of the
 * automatic JSON mapping. foreignToJson writes them as text through DateUtils formats, and
 * foreignFromJson parses them back. writeToParcel and the Parcel constructor share one field order
 * and send each Date as its millisecond value. Raw maps the same table with public fields and
 * keeps every date column as text.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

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
import java.util.Date;

@SinceVersion(version = 1.9)
@DatabaseTable(daoClass = JZDao.class, tableName = "bk_credit_repayment")
public class CreditRepayment implements Parcelable {

    /**
     * Required column; the card is linked by a plain id string rather than a foreign object, so
     * reading a repayment does not load the card.
     */
    @DatabaseField(columnName = C_CARD_ID, canBeNull = false)
    @JsonProperty(C_CARD_ID)
    private String cardId;

    /**
     * This is the row's primary key. The caller sets it; it is not generated, so it must be set
     * before the row is stored and must be unique in the table.
     */
    @DatabaseField(columnName = C_REPAYMENT_ID, id = true)
    @JsonProperty(C_REPAYMENT_ID)
    private String repaymentId;

    @DatabaseField(columnName = C_USER_ID)
    @JsonProperty(C_USER_ID)
    private String userId;


    @DatabaseField(columnName = C_INSTALMENT_COUNT)
    @JsonProperty(C_INSTALMENT_COUNT)
    private int instalmentCount;

    @DatabaseField(columnName = C_REPAYMENT_MONEY)
    @JsonProperty(C_REPAYMENT_MONEY)
    private double repaymentMoney;

    @DatabaseField(columnName = C_POUNDAGE_RATE)
    @JsonProperty(C_POUNDAGE_RATE)
    private double poundageRate;

    @DatabaseField(columnName = C_POUNDAGE)
    @JsonProperty(C_POUNDAGE)
    private double poundage;

    /**
     * Stored as text in a day-only pattern, so any time of day in the Date is not kept in the
     * column. It is left out of automatic JSON and handled by the wrapper methods instead.
     */
    @DatabaseField(columnName = C_APPLY_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    @JsonIgnore
    private Date applyDate;

    @DatabaseField(columnName = C_MEMO)
    @JsonProperty(C_MEMO)
    private String memo;

    /**
     * The column pattern holds only year and month, so the day and time of this Date are lost on a
     * round trip through the database.
     */
    @DatabaseField(columnName = C_REPAYMENT_MONTH, dataType = DataType.DATE_STRING, format = "yyyy-MM")
    @JsonIgnore
    private Date repaymentMonth;

    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @JsonProperty(C_OPERATOR_TYPE)
    private int operatorType;

    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty(C_UPDATE_TIME)
    private Date writeDate;

    @DatabaseField(columnName = C_VERSION)
    @JsonProperty(C_VERSION)
    private long version;

    /**
     * Millisecond text column. When this is null, writeToParcel sends writeDate in its place.
     */
    @DatabaseField(columnName = C_CLIENTADDDATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty(C_CLIENTADDDATE)
    private Date addDate;

    /**
     * Each string is both the column name and the JSON key, shared with Raw, so changing one
     * changes the schema and the JSON format together.
     */
    public static final String C_CARD_ID = "ccardid";
    public static final String C_REPAYMENT_ID = "crepaymentid";
    public static final String C_USER_ID = "cuserid";
    public static final String C_INSTALMENT_COUNT = "iinstalmentcount";
    public static final String C_REPAYMENT_MONEY = "repaymentmoney";
    public static final String C_POUNDAGE_RATE = "ipoundagerate";
    @SinceVersion(version = 3.0)
    public static final String C_POUNDAGE = "ipoudage";
    public static final String C_APPLY_DATE = "capplydate";
    public static final String C_MEMO = "cmemo";
    public static final String C_REPAYMENT_MONTH = "crepaymentmonth";
    public static final String C_OPERATOR_TYPE = "operatortype";
    public static final String C_UPDATE_TIME = "cwritedate";
    public static final String C_VERSION = "iversion";

    @SinceVersion(version = 3.0)
    public static final String C_CLIENTADDDATE = "clientadddate";

    public CreditRepayment() {
    }

    /**
     * Sets only the primary key; every other field keeps its Java default (null or 0).
     */
    public CreditRepayment(String id) {
        repaymentId = id;
    }

    /**
     * Reads in writeToParcel's order. Every date comes back non-null, since only longs were
     * written. For example, an object sent with addDate null and writeDate at 5000 ms returns with
     * addDate at 5000 ms, equal to writeDate.
     */
    protected CreditRepayment(Parcel in) {
        repaymentId = in.readString();
        cardId = in.readString();
        userId = in.readString();
        instalmentCount = in.readInt();
        repaymentMoney = in.readDouble();
        poundageRate = in.readDouble();
        poundage = in.readDouble();
        applyDate = new Date(in.readLong());
        memo = in.readString();
        repaymentMonth = new Date(in.readLong());
        operatorType = in.readInt();
        writeDate = new Date(in.readLong());
        version = in.readLong();
        addDate = new Date(in.readLong());
    }

    /**
     * Each date is sent as its getTime() value. applyDate, repaymentMonth and writeDate are
     * dereferenced directly, so they must be set before this is called; addDate falls back to
     * writeDate when null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(repaymentId);
        dest.writeString(cardId);
        dest.writeString(userId);
        dest.writeInt(instalmentCount);
        dest.writeDouble(repaymentMoney);
        dest.writeDouble(poundageRate);
        dest.writeDouble(poundage);
        dest.writeLong(applyDate.getTime());
        dest.writeString(memo);
        dest.writeLong(repaymentMonth.getTime());
        dest.writeInt(operatorType);
        dest.writeLong(writeDate.getTime());
        dest.writeLong(version);
        dest.writeLong((addDate == null ? writeDate : addDate).getTime());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild single objects and arrays from a Parcel through the protected
     * constructor.
     */
    public static final Creator<CreditRepayment> CREATOR = new Creator<CreditRepayment>() {
        @Override
        public CreditRepayment createFromParcel(Parcel in) {
            return new CreditRepayment(in);
        }

        @Override
        public CreditRepayment[] newArray(int size) {
            return new CreditRepayment[size];
        }
    };

    /**
     * jsoniter calls this while writing. It adds cardId and the two ignored dates as text:
     * applyDate goes through DateUtils.getDateFormat and repaymentMonth through getMonthFormat. A
     * null date is written as JSON null, and writeMore separates each pair of keys.
     */
    @JsonUnwrapper
    public void foreignToJson(JsonStream out) throws IOException {
        out.writeObjectField(C_CARD_ID);
        out.writeVal(cardId);
        out.writeMore();
        out.writeObjectField(C_APPLY_DATE);
        out.writeVal(applyDate == null ? null : DateUtils.getDateFormat().format(applyDate.getTime()));
        out.writeMore();
        out.writeObjectField(C_REPAYMENT_MONTH);
        out.writeVal(repaymentMonth == null ? null : DateUtils.getMonthFormat().format(repaymentMonth.getTime()));
    }

    /**
     * jsoniter calls this with the three values read from the JSON. Each date string is parsed
     * with the same DateUtils format used on output, and a null string gives a null date.
     */
    @JsonWrapper
    public void foreignFromJson(@JsonProperty(C_CARD_ID) String cardId, @JsonProperty(C_APPLY_DATE) String applyDate, @JsonProperty(C_REPAYMENT_MONTH) String repaymentMonth) {
        // Each parse has its own try block, so a string that fails to parse leaves only that field
        // as it was and the other date is still read.
        try {
            this.applyDate = applyDate == null ? null : DateUtils.getDateFormat().parse(applyDate);
        } catch (Exception ignored) {
        }

        try {
            this.repaymentMonth = repaymentMonth == null ? null : DateUtils.getMonthFormat().parse(repaymentMonth);
        } catch (Exception ignored) {
        }

    }


    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getRepaymentId() {
        return repaymentId;
    }

    public void setRepaymentId(String repaymentId) {
        this.repaymentId = repaymentId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getInstalmentCount() {
        return instalmentCount;
    }

    public void setInstalmentCount(int instalmentCount) {
        this.instalmentCount = instalmentCount;
    }

    public double getRepaymentMoney() {
        return repaymentMoney;
    }

    public void setRepaymentMoney(double repaymentMoney) {
        this.repaymentMoney = repaymentMoney;
    }

    public double getPoundageRate() {
        return poundageRate;
    }

    public void setPoundageRate(double poundageRate) {
        this.poundageRate = poundageRate;
    }

    public double getPoundage() {
        return poundage;
    }

    public void setPoundage(double poundage) {
        this.poundage = poundage;
    }

    public Date getApplyDate() {
        return applyDate;
    }

    public void setApplyDate(Date applyDate) {
        this.applyDate = applyDate;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public Date getRepaymentMonth() {
        return repaymentMonth;
    }

    public void setRepaymentMonth(Date repaymentMonth) {
        this.repaymentMonth = repaymentMonth;
    }

    public Date getAddDate() {
        return addDate;
    }

    public void setAddDate(Date addDate) {
        this.addDate = addDate;
    }

    public int getOperatorType() {
        return operatorType;
    }

    public void setOperatorType(int operatorType) {
        this.operatorType = operatorType;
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

    /**
     * Maps the same table with public fields and no Date conversion. applyDate, repaymentMonth,
     * writeDate and addDate hold the column text. Every column, the two dates that CreditRepayment
     * leaves out included, appears in JSON under its column name.
     */
    @DatabaseTable(daoClass = JZDao.class, tableName = "bk_credit_repayment")
    public static final class Raw {


        @DatabaseField(columnName = CreditRepayment.C_CARD_ID, canBeNull = false)
        @JsonProperty(CreditRepayment.C_CARD_ID)
        public String cardId;

        /**
         * Also the primary key here, so a Raw row and a CreditRepayment with the same repayment id
         * refer to the same table row.
         */
        @DatabaseField(columnName = CreditRepayment.C_REPAYMENT_ID, id = true)
        @JsonProperty(CreditRepayment.C_REPAYMENT_ID)
        public String repaymentId;

        @DatabaseField(columnName = CreditRepayment.C_USER_ID)
        @JsonProperty(CreditRepayment.C_USER_ID)
        public String userId;


        @DatabaseField(columnName = CreditRepayment.C_INSTALMENT_COUNT)
        @JsonProperty(CreditRepayment.C_INSTALMENT_COUNT)
        public int instalmentCount;

        @DatabaseField(columnName = CreditRepayment.C_REPAYMENT_MONEY)
        @JsonProperty(CreditRepayment.C_REPAYMENT_MONEY)
        public double repaymentMoney;

        @DatabaseField(columnName = CreditRepayment.C_POUNDAGE_RATE)
        @JsonProperty(CreditRepayment.C_POUNDAGE_RATE)
        public double poundageRate;

        @DatabaseField(columnName = CreditRepayment.C_POUNDAGE)
        @JsonProperty(CreditRepayment.C_POUNDAGE)
        public double poundage;

        @DatabaseField(columnName = CreditRepayment.C_APPLY_DATE, format = "yyyy-MM-dd")
        @JsonProperty(CreditRepayment.C_APPLY_DATE)
        public String applyDate;

        @DatabaseField(columnName = CreditRepayment.C_MEMO)
        @JsonProperty(CreditRepayment.C_MEMO)
        public String memo;

        /**
         * Holds the month text as stored, without a day.
         */
        @DatabaseField(columnName = CreditRepayment.C_REPAYMENT_MONTH, format = "yyyy-MM")
        @JsonProperty(CreditRepayment.C_REPAYMENT_MONTH)
        public String repaymentMonth;

        @DatabaseField(columnName = CreditRepayment.C_OPERATOR_TYPE)
        @JsonProperty(CreditRepayment.C_OPERATOR_TYPE)
        public int operatorType;

        @DatabaseField(columnName = CreditRepayment.C_UPDATE_TIME, format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty(CreditRepayment.C_UPDATE_TIME)
        public String writeDate;

        @DatabaseField(columnName = CreditRepayment.C_VERSION)
        @JsonProperty(CreditRepayment.C_VERSION)
        public long version;

        /**
         * Holds the client add date text. It may be null where the column has no value, because
         * nothing in Raw fills it in.
         */
        @DatabaseField(columnName = CreditRepayment.C_CLIENTADDDATE, format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty(CreditRepayment.C_CLIENTADDDATE)
        public String addDate;
    }
}
