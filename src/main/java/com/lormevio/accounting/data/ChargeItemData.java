package com.lormevio.accounting.data;

import android.content.Context;

import com.lormevio.accounting.data.expense.ExpenseItem;
import com.lormevio.accounting.util.DateUtils;
import com.j256.ormlite.dao.RawRowMapper;

import java.text.ParseException;
import java.util.Date;

/**
 * One charge row as the list and report queries return it: the charge joined with its bill
 * type, books, fund account and members. Filled by column name from a raw query, so a query
 * may return any subset of the columns below (unknown columns are skipped).
 */
public class ChargeItemData implements ExpenseItem {

    private String chargeId;
    private String userId;
    private String booksId;
    private String booksName;
    private int bookType;
    private String billId;
    private String typeId;
    private String typeName;
    private String typeColor;
    private String typeIcon;
    private int type;
    private double money;
    private Date date;
    private String detailTime;
    private String memo;
    private String imageUrl;
    private String thumbUrl;
    private String fundId;
    private String fundName;
    private int chargeType;
    private String loanId;
    private String projectId;
    private String memberNames;
    private String location;
    private int organizeType;
    private int kind;
    private int transferFlag;
    private String ownerId;
    private String bookTypeLabel;
    private int itemType;
    private Object markType;
    private String markUrl;

    /**
     * Each row gets a new object, filled column by column in query order.
     */
    public static RawRowMapper<ChargeItemData> createRowMapper(Context context) {
        return new RawRowMapper<ChargeItemData>() {
            @Override
            public ChargeItemData mapRow(String[] columnNames, String[] resultColumns) {
                ChargeItemData data = new ChargeItemData();
                // columnNames and resultColumns are parallel arrays of the same length.
                for (int i = 0; i < columnNames.length; i++) {
                    data.set(columnNames[i], resultColumns[i]);
                }
                return data;
            }
        };
    }

    /**
     * Builds a new mapper on every call.
     */
    public static RawRowMapper<ChargeItemData> getRowMapper(Context context) {
        return createRowMapper(context);
    }

    private void set(String column, String value) {
        // A SQL NULL leaves the field at its default: null, 0 or 0.0.
        if (value == null) return;
        // Matching ignores case, so ICHARGEID and ichargeid both fill chargeId.
        switch (column.toLowerCase()) {
            case "ichargeid": chargeId = value; break;
            case "cuserid": userId = value; break;
            case "cbooksid": booksId = value; break;
            case "cbooksname": booksName = value; break;
            case "iparenttype": bookType = toInt(value); break;
            // Alias column names share one field. When a row has both, the later column in the row
            // wins.
            case "ibillid": case "cbillid": billId = value; break;
            case "cid": typeId = value; break;
            case "cname": typeName = value; break;
            case "ccolor": typeColor = value; break;
            case "cicoin": case "ccoin": typeIcon = value; break;
            case "itype": type = toInt(value); break;
            // Unlike the int columns, text that is not a number throws NumberFormatException out
            // of mapRow.
            case "imoney": money = Double.parseDouble(value); break;
            case "cbilldate": date = toDate(value); break;
            case "cdetaildate": detailTime = value; break;
            case "cmemo": memo = value; break;
            case "cimgurl": imageUrl = value; break;
            case "thumburl": thumbUrl = value; break;
            case "ifunsid": case "cfundid": fundId = value; break;
            case "cacctname": case "fundname": fundName = value; break;
            case "ichargetype": chargeType = toInt(value); break;
            case "loanid": loanId = value; break;
            case "projectid": projectId = value; break;
            case "membernames": memberNames = value; break;
            case "clocation": location = value; break;
            case "ireorganizetype": organizeType = toInt(value); break;
            case "ikind": kind = toInt(value); break;
            case "itransfer": transferFlag = toInt(value); break;
            case "cownerid": ownerId = value; break;
            case "cbookslabel": bookTypeLabel = value; break;
            // markType, markUrl and itemType have no column here; only their setters fill them.
            default: break;
        }
    }

    /**
     * The value is parsed as a double and truncated toward zero: "3.0" gives 3, "2.9" gives 2,
     * "-2.9" gives -2, and unparsable text gives 0.
     */
    private static int toInt(String value) {
        try {
            return (int) Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Text that does not match the DateUtils pattern gives a null date rather than an error.
     */
    private static Date toDate(String value) {
        try {
            return DateUtils.getDateFormat().parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    public String getChargeId() {
        return chargeId;
    }

    public String getUserId() {
        return userId;
    }

    public String getBooksId() {
        return booksId;
    }

    public String getBooksName() {
        return booksName;
    }

    /**
     * The parent type of the books (iparenttype).
     */
    public int getBookType() {
        return bookType;
    }

    public String getBookTypeLabel() {
        return bookTypeLabel;
    }

    /**
     * A shared books has an id other than the user's own books ids, which start with the user id.
     */
    public boolean isShareBooks() {
        // A missing books id or user id counts as not shared. For example, user "u1" with books
        // "u1-2" is own books.
        return booksId != null && userId != null && !booksId.startsWith(userId);
    }

    public String getBillId() {
        return billId;
    }

    public String getTypeId() {
        return typeId;
    }

    public String getTypeName() {
        return typeName;
    }

    /**
     * An alias of getTypeName. getColor and getStateColor likewise return typeColor, and getIcon
     * returns typeIcon.
     */
    public String getName() {
        return typeName;
    }

    public String getTypeColor() {
        return typeColor;
    }

    public String getColor() {
        return typeColor;
    }

    public String getStateColor() {
        return typeColor;
    }

    public String getTypeIcon() {
        return typeIcon;
    }

    public String getIcon() {
        return typeIcon;
    }

    /**
     * 0 income, 1 expense.
     */
    public int getType() {
        return type;
    }

    /**
     * getBillType, getIncomeType and getInOutType all return the same value as getType.
     */
    public int getBillType() {
        return type;
    }

    public int getIncomeType() {
        return type;
    }

    public int getInOutType() {
        return type;
    }

    /**
     * 0.0 when imoney is absent or NULL; getAmount returns the same value.
     */
    public double getMoney() {
        return money;
    }

    public double getAmount() {
        return money;
    }

    /**
     * Null when cbilldate is absent, NULL or not in the DateUtils format.
     */
    public Date getDate() {
        return date;
    }

    /**
     * The cdetaildate text as read, with no parsing.
     */
    public String getTimeString() {
        return detailTime;
    }

    public String getMemo() {
        return memo;
    }

    public String getRemark() {
        return memo;
    }

    public String getNote() {
        return memo;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Both path getters return thumbUrl (thumburl), not the cimgurl value from getImageUrl.
     */
    public String getImagePath() {
        return thumbUrl;
    }

    public String getPicturePath() {
        return thumbUrl;
    }

    public String getFundName() {
        return fundName;
    }

    /**
     * Same value as getFundName, from either cacctname or fundname.
     */
    public String getAccountName() {
        return fundName;
    }

    /**
     * The charge type (ichargetype): 0 plain, and the other values for loans, repayments,
     * transfers and the other records.
     */
    public int getChargeType() {
        return chargeType;
    }

    /**
     * Same value as getChargeType.
     */
    public int getRecordType() {
        return chargeType;
    }

    public String getLoanId() {
        return loanId;
    }

    public String getProjectId() {
        return projectId;
    }

    /**
     * Filled from membernames; setMemberNames overwrites it.
     */
    public String getMemberNames() {
        return memberNames;
    }

    public void setMemberNames(String memberNames) {
        this.memberNames = memberNames;
    }

    public String getLocation() {
        return location;
    }

    /**
     * Filled from ireorganizetype; setOrganizeType overwrites it.
     */
    public int getOrganizeType() {
        return organizeType;
    }

    public void setOrganizeType(int organizeType) {
        this.organizeType = organizeType;
    }

    public int getKind() {
        return kind;
    }

    /**
     * 0 when itransfer is absent, NULL or unparsable.
     */
    public int getTransferFlag() {
        return transferFlag;
    }

    public String getOwnerId() {
        return ownerId;
    }

    /**
     * No column fills this field; it stays 0 until setItemType is called.
     */
    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public void setMarkType(Object markType) {
        this.markType = markType;
    }

    public void setMarkUrl(String markUrl) {
        this.markUrl = markUrl;
    }
}
