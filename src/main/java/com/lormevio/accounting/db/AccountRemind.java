/*
 * Maps one row of the bk_account_remind table through ORMLite and lets the same record be passed
 * in an Android Parcel. A row holds a remind id, an owning user, a switch flag, a time string and
 * a day cycle. The Parcel constructor and writeToParcel read and write the same five fields in the
 * same order.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.util.SinceVersion;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 提醒表
 */


@DatabaseTable(tableName = "bk_account_remind", daoClass = JZDao.class)
@SinceVersion(version = 1.1)
@Deprecated
public class AccountRemind implements Parcelable {

    public static final String C_REMIND_ID = "iremindid";

    public static final String C_USER_ID = "cuserid";

    public static final String C_SWITCH = "iswitch";

    public static final String C_TIME = "itime";

    public static final String C_DAY_CYCLE = "idaycycle";

    /**
     * Primary key of the table, kept as a string.
     */
    @DatabaseField(id = true, columnName = C_REMIND_ID)
    private String remindId;

    /**
     * Stored as a foreign key in the cuserid column and must not be null. ORMLite saves only the
     * user's id here, not the whole user.
     */
    @DatabaseField(columnName = C_USER_ID, canBeNull = false, foreign = true)
    private User user;

    /**
     * Starts at 0 for a new object, and the Parcel constructor overwrites it.
     */
    @DatabaseField(columnName = C_SWITCH)
    private int switchStatus = 0;

    @DatabaseField(columnName = C_TIME)
    private String time;

    @DatabaseField(columnName = C_DAY_CYCLE)
    private int dayCycle;

    public AccountRemind()
    {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing one side without the
     * other shifts every later read.
     */
    protected AccountRemind ( Parcel in )
    {
        remindId = in.readString();
        // Uses User's class loader so the nested Parcelable can be rebuilt.
        user = in.readParcelable ( User.class.getClassLoader() );
        switchStatus = in.readInt();
        time = in.readString();
        dayCycle = in.readInt();
    }

    /**
     * Android uses this to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<AccountRemind> CREATOR = new Creator<AccountRemind>()
    {
        @Override
        public AccountRemind createFromParcel ( Parcel in )
        {
            return new AccountRemind ( in );
        }

        @Override
        public AccountRemind[] newArray ( int size )
        {
            return new AccountRemind[size];
        }
    };

    public String getRemindId()
    {
        return remindId;
    }

    public void setRemindId ( String remindId )
    {
        this.remindId = remindId;
    }

    public User getUser()
    {
        return user;
    }

    public void setUser ( User user )
    {
        this.user = user;
    }

    public int getSwitchStatus()
    {
        return switchStatus;
    }

    public void setSwitchStatus ( int switchStatus )
    {
        this.switchStatus = switchStatus;
    }

    public String getTime()
    {
        return time;
    }

    public void setTime ( String time )
    {
        this.time = time;
    }

    public int getDayCycle()
    {
        return dayCycle;
    }

    public void setDayCycle ( int dayCycle )
    {
        this.dayCycle = dayCycle;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel ( Parcel dest, int flags )
    {
        // Writes null when remindId is null, and its string value otherwise.
        dest.writeString ( remindId == null ? null : remindId.toString() );
        dest.writeParcelable ( user, flags );
        dest.writeInt ( switchStatus );
        dest.writeString ( time );
        dest.writeInt ( dayCycle );
    }
}
