/*
 * Backfills date-time columns of bk_user_charge. clientadddate is copied from cwritedate where it
 * is null, and cdetaildate takes five characters from position 12 of clientadddate, which for a
 * "yyyy-MM-dd HH:mm:ss" value is the "HH:mm" part. The first two methods change only those
 * columns. updateUserChargeDateTimeFields also stamps the write time, version and operatortype 1,
 * and skips deleted rows.
 */
package com.lormevio.accounting.db.dbDataCompat;

import android.content.Context;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.DateUtils;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Date;

public class UserChargeUpgrade {

    //更新用户记账时间，客户端实际添加时间
    public static int setupUserChargeClientDate(DBHelper helper) {
        try {
            String cwritedate = "cwritedate";
            String clientadddate = "clientadddate";
            String sql = "update bk_user_charge set " + clientadddate + " = " + cwritedate + " where " + clientadddate + " is null";

            return helper.getUserChargeDao().updateRaw(sql);
        } catch (Exception e) {
            new Logger2().debug("setupUserChargeClientDate failed!", e);
        }
        return 0;
    }

    public static void setupUserChargeDetailTime(DBHelper helper) {
        try {
            String cdetaildate = "cdetaildate";

            String clientadddate = "clientadddate";
            // SQLite substr is 1-based: start at character 12 and take 5.
            String sql = "update bk_user_charge set " + cdetaildate + " = substr(" + clientadddate + ", 12, 5)" + " where " + cdetaildate + " is null ";
            helper.getUserChargeDao().updateRaw(sql);
        } catch (SQLException e) {
            new Logger2().debug("setupUserChargeDetailTime failed!", e);
        }
    }

    public static int updateUserChargeDateTimeFields(Context context, long lastUpdateTime) {
        try {
            Dao<UserCharge, String> userChargeDao = DBHelper.getInstance(context).getUserChargeDao();
            String lastWriteTime = DateUtils.getDateTimeMillisFormat().format(new Date());
            // clientadddate receives the old cwritedate even though cwritedate is set in the same
            // statement, because SQLite evaluates SET expressions against the row before the
            // update.
            String sql = "update bk_user_charge set clientadddate = cwritedate, cwritedate = ?, iversion = ?, operatortype = 1 where clientadddate is null and operatortype != 2";
            int affect1 = userChargeDao.updateRaw(sql, lastWriteTime, String.valueOf(lastUpdateTime));

            // Runs after the first statement, so rows that just received clientadddate also get
            // cdetaildate.
            String sql2 = "update bk_user_charge set cdetaildate = substr(clientadddate, 12, 5), cwritedate = ?, iversion = ?, operatortype = 1 where cdetaildate is null and operatortype != 2";
            int affect2 = userChargeDao.updateRaw(sql2, lastWriteTime, String.valueOf(lastUpdateTime));
            // A row changed by both statements is counted twice.
            return affect1 + affect2;
        } catch (Exception e) {
            new Logger2().debug("updateUserChargeDateTimeFields failed!", e);
        }
        return 0;
    }
}
