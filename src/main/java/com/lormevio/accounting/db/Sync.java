/*
 * Maps one row of bk_sync, a log entry holding a sync time, the user it belongs to and a type
 * flag. Rows are created through the three-argument constructor and read back only through
 * getTime. Both time and uid are indexed for lookups.
 */
package com.lormevio.accounting.db;

import com.lormevio.accounting.db.ormlite.JZDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * 同步记录表：每次同步的时间（即版本）、用户与标志。
 */
@DatabaseTable(tableName = "bk_sync", daoClass = JZDao.class)
public class Sync {

    public static final String C_ID = "id";
    public static final String C_TIME = "time";
    public static final String C_USER_ID = "uid";
    public static final String C_TYPE = "type";

    /**
     * The database assigns this on insert, so callers never set it.
     */
    @DatabaseField(columnName = C_ID, generatedId = true)
    private long id;

    @DatabaseField(columnName = C_TIME, index = true, format = "yyyy-MM-dd HH:mm:ss.SSS", dataType = DataType.DATE_STRING)
    private Date time;

    @DatabaseField(columnName = C_USER_ID, index = true)
    private String userId;

    /**
     * 0 marks a finished sync; other values mark the other records (see RecordDao.addSyncRecord).
     */
    @DatabaseField(columnName = C_TYPE, defaultValue = "0")
    private int type;

    public Sync() {
    }

    public Sync(Date time, String userId, int type) {
        this.time = time;
        this.userId = userId;
        this.type = type;
    }

    public Date getTime() {
        return time;
    }
}
