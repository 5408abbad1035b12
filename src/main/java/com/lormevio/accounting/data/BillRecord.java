package com.lormevio.accounting.data;

import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.RecycleBin;
import com.lormevio.accounting.db.UserCharge;

/**
 * One recycle bin entry for display: the deleted charge, fund account or books, and the counts
 * of the rows deleted with it (kept in the numeric fields).
 */
public class BillRecord {
    /**
     * Fixed at construction. Every other field stays null, false or 0 until its setter is called.
     */
    private final RecycleBin recycleBin;
    private String name;
    private String note;
    private String sourceId;
    private boolean reimbursable;
    private UserCharge charge;
    private FundAccount fundAccount;
    private BooksType booksType;
    /**
     * getCreateTime reads this field, and deleteTime is read by getDeleteTime; both stay 0 until
     * set.
     */
    private long createTime;
    private long deleteTime;
    private long updateTime;
    private long syncTime;
    private long lastModified;
    private long serverId;

    /**
     * recycleBin is stored as passed; null is not rejected.
     */
    public BillRecord(RecycleBin recycleBin) {
        this.recycleBin = recycleBin;
    }

    public RecycleBin getRecycleBin() {
        return recycleBin;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public boolean isReimbursable() {
        return reimbursable;
    }

    public void setReimbursable(boolean reimbursable) {
        this.reimbursable = reimbursable;
    }

    public UserCharge getCharge() {
        return charge;
    }

    public void setCharge(UserCharge charge) {
        this.charge = charge;
    }

    public FundAccount getFundAccount() {
        return fundAccount;
    }

    public void setFundAccount(FundAccount fundAccount) {
        this.fundAccount = fundAccount;
    }

    public BooksType getBooksType() {
        return booksType;
    }

    public void setBooksType(BooksType booksType) {
        this.booksType = booksType;
    }

    /**
     * Charges deleted with the entry.
     */
    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    /**
     * Auto configs deleted with the entry.
     */
    public long getDeleteTime() {
        return deleteTime;
    }

    public void setDeleteTime(long deleteTime) {
        this.deleteTime = deleteTime;
    }

    /**
     * updateTime is written here but has no getter in this class.
     */
    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public long getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(long syncTime) {
        this.syncTime = syncTime;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public long getServerId() {
        return serverId;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }
}
