/*
 * ORMLite entity for bk_search_history rows, each holding a search string, a user id and a long
 * ctime value; it can also be passed between Android components as a Parcelable.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.util.SinceVersion;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 搜索历史
 */
@SinceVersion(version = 1.8)
@DatabaseTable(tableName = "bk_search_history", daoClass = JZDao.class)
public final class SearchHistory implements Parcelable {

    public static final String C_SEARCH_STR = "csearchstr";
    public static final String C_USER_ID = "cuserid";
    public static final String C_DATE_TIME = "ctime";

    /**
     * The database assigns this on insert. There is no accessor, but it travels through the
     * parcel, so an unparceled copy keeps its row id.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private long id;

    @DatabaseField(columnName = C_SEARCH_STR)
    private String searchStr;

    @DatabaseField(columnName = C_USER_ID)
    private String userId;

    /**
     * Kept as a plain long column; ORMLite does not convert it to a date.
     */
    @DatabaseField(columnName = C_DATE_TIME)
    private long date;


    public static final Creator<SearchHistory> CREATOR = new Creator<SearchHistory>() {
        @Override
        public SearchHistory createFromParcel(Parcel in) {
            return new SearchHistory(in);
        }

        @Override
        public SearchHistory[] newArray(int size) {
            return new SearchHistory[size];
        }
    };

    /**
     * Reads id, searchStr, userId and date in exactly the order writeToParcel writes them;
     * changing one side alone shifts every later value.
     */
    protected SearchHistory(Parcel in) {
        id = in.readLong();
        searchStr = in.readString();
        userId = in.readString();
        date = in.readLong();
    }

    /**
     * No-arg constructor that ORMLite uses to build objects from query rows.
     */
    public SearchHistory() {
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(searchStr);
        dest.writeString(userId);
        dest.writeLong(date);
    }

    public String getSearchStr() {
        return searchStr;
    }

    public void setSearchStr(String searchStr) {
        this.searchStr = searchStr;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }


}
