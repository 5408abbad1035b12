package com.lormevio.accounting.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.ZipUtil;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.support.ConnectionSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Calendar;

public class SampleDB extends DBHelper {
    public static final String SAMPLE_DB_USER_ID = "81f31c02-c888-4e70-8c81-62fd0da56859";
    private static final String SAMPLE_DB_NAME = "sample.db";
    private static final int SAMPLE_DB_VERSION = 3;
    private static final String ASSETS_DB_FILE = "sample.zip";
    /**
     * Volatile so the unlocked null check in getInstance sees a fully built helper; close sets it
     * back to null.
     */
    private static volatile SampleDB mHelper;

    private SampleDB(Context context) {
        super(context, SAMPLE_DB_NAME, SAMPLE_DB_VERSION);
    }

    /**
     * Double-checked locking over the application context. checkCopyMonthData runs each time a
     * caller enters the synchronized block, even if another thread has just created the helper.
     * Its failures are only logged, so the helper is returned even when the month copy failed.
     */
    public static DBHelper getInstance(Context context) {
        if (mHelper == null) {
            synchronized (SampleDB.class) {
                if (mHelper == null)
                    mHelper = new SampleDB(context.getApplicationContext());
                try {
                    checkCopyMonthData();
                } catch (Exception e) {
                    Log.e("---", "check and Copy sample db MonthData failed!", e);
                }
            }
        }
        return mHelper;
    }

    /**
     * 创建或者更新示例数据库sample.db,
     *
     * @return true 示例数据库被重新解压替换；版本号匹配、无需替换时返回false。
     */
    public static boolean createOrUpgradeSampleDB(Context context) {
        // Every path except a matching version returns true, including runs where
        // unpackSampleDbFile logged a failure, because that method swallows its exceptions.
        File dbFile = context.getDatabasePath(SAMPLE_DB_NAME);
        if (!dbFile.exists()) {
            unpackSampleDbFile(context);
        } else {
            //sample.db已经存在了，检查版本号，版本号不匹配则直接用最新的替换掉。
            SQLiteDatabase db = null;
            try {
                // A read-only open is enough to read user_version; if the open or the read fails,
                // the catch below extracts the archive again.
                db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
                int version = db.getVersion();
                if (version < SampleDB.SAMPLE_DB_VERSION) {
                    unpackSampleDbFile(context);

                } else if (version > SampleDB.SAMPLE_DB_VERSION) {
                    //版本号大于当前配置的版本，这种情况比较严重。
                    Logger2 log = new Logger2("SampleDB");
                    log.d("sample.db版本号大于当前配置的版本，你是不是忘了修改数据库版本号了(PRAGMA user_version = " + SAMPLE_DB_VERSION + " )");
                    // A newer file is also overwritten, so the bundled archive wins in this case
                    // too.
                    unpackSampleDbFile(context);
                } else {
                    //版本号匹配，无需替换。
                    return false;
                }

            } catch (Exception e) {
                unpackSampleDbFile(context);
            } finally {
                if (db != null) {
                    // Closed only after any extraction inside the try has finished.
                    db.close();
                }
            }

        }

        return true;
    }

    /**
     * Copies the asset archive to sample.zip in the databases directory, overwriting any old copy,
     * and unzips it there. It then deletes the zip, or schedules deletion at JVM exit if the
     * delete fails. Exceptions are logged and dropped.
     */
    private static void unpackSampleDbFile(Context context) {
        try {
            File zipDbFile = context.getDatabasePath(ASSETS_DB_FILE);
            InputStream is = context.getAssets().open(ASSETS_DB_FILE);
            FileOutputStream fos = new FileOutputStream(zipDbFile, false);
            int readLen;
            byte[] buffer = new byte[1024];
            while ((readLen = is.read(buffer)) != -1) {
                fos.write(buffer, 0, readLen);
            }
            // Flushed before closing, so the whole archive is on disk before ZipUtil reads it.
            fos.flush();
            AppUtils.closeQuietly(is);
            AppUtils.closeQuietly(fos);
            //解压数据文件
            ZipUtil.unzip(zipDbFile, zipDbFile.getParentFile());
            if (!zipDbFile.delete())
                zipDbFile.deleteOnExit();
        } catch (Exception e) {
            Log.e("SampleDB", "unpackSampleDbFile failed!", e);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        super.onCreate(database, connectionSource);
        Log.e("----", "SampleDB onCreate!!!!");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int i, int i1) {
        // No migration exists: a schema change needs a new sample.zip with a raised user_version
        // and a matching SAMPLE_DB_VERSION.
        throw new RuntimeException("you must upgrade sample.db yourself!!!");
    }


    @Override
    public void close() {
        super.close();
        // The next getInstance then builds a new helper and reruns checkCopyMonthData.
        mHelper = null;
    }

    /**
     * 检查数据库中月份数据是否位数据库最后一个月，不是，则复制。
     * 复制一份最新月份数据到之后的每个月，直到当前系统月份。
     */
    private static void checkCopyMonthData() throws Exception {
        Calendar cld = Calendar.getInstance();
        DateFormat monthFormat = DateUtils.getMonthFormat();
        String curMonth = monthFormat.format(cld.getTime());

        //检查数据是否需要复制

        Dao<UserCharge, String> dao = mHelper.getUserChargeDao();
        GenericRawResults<String[]> rawMaxBillDate = dao.queryRaw("select max(cbilldate) from bk_user_charge");
        String maxBillDate = rawMaxBillDate.getFirstResult()[0];

        // Moves cld from today to the newest bill date. This must happen before lastMonth is
        // formatted and before the loop adds months, or the copies would start from the current
        // month.
        cld.setTime(DateUtils.getDateFormat().parse(maxBillDate));  //更新时间，!important

        // A full bill date that starts with the current month string is longer than it and so
        // sorts after it. Data that already reaches this month therefore needs no copy.
        if (maxBillDate.compareTo(curMonth) > 0) {
            //数据库最新日期大于当前月份，无需复制
            return;
        }

        String lastMonth = monthFormat.format(cld.getTime());
        //复制bk_user_charge
        String query = "select * from bk_user_charge where cbilldate like '" + lastMonth + "%'";
        // Dropping first also clears a tuc left over from a run that failed partway.
        dao.executeRawNoArgs("drop table if exists tuc");
        dao.executeRawNoArgs("create table tuc as " + query);

        int month = 0;
        // Example: the newest bills are two months old. The first pass adds one month and copies
        // into it. maxBillDate is now a bare month string below curMonth, so a second pass copies
        // into the current month, and the equal strings end the loop. Each pass copies the rows of
        // lastMonth, not the previous copy.
        while (maxBillDate.compareTo(curMonth) < 0) {

            if (month > 0) {
                //第一次不用插入
                dao.executeRawNoArgs("delete from tuc");
                dao.executeRawNoArgs("insert into tuc " + query);
            }

            cld.add(Calendar.MONTH, 1);
            maxBillDate = monthFormat.format(cld.getTime());

            // Each copy gets a new random 40-hex-digit ichargeid, so it never reuses the source
            // id. cbilldate becomes the new month string followed by the old value from its eighth
            // character on.
            dao.executeRaw("update tuc set ichargeid = lower(hex(randomblob(20))), cbilldate = ? || substr(cbilldate, 8)", maxBillDate);
            dao.executeRaw("insert into bk_user_charge select * from tuc");
            month++;
        }
        //复制成员账本的流水。
        query = "insert into bk_member_charge(ichargeid, cmemberid, imoney, cwritedate, iversion, operatortype)\n" +
                "select uc.ichargeid, uc.cuserid || '-0', uc.imoney, uc.cwritedate, uc.iversion, uc.operatortype\n" +
                "from bk_user_charge  uc\n" +
                "left join bk_member_charge mc on uc.ichargeid = mc.ichargeid\n" +
                "where mc.ichargeid is null";
        // The anti-join adds a bk_member_charge row with member id cuserid plus '-0' for each user
        // charge that has none. Rows added by earlier runs are therefore not duplicated.
        dao.executeRawNoArgs(query);

        dao.executeRawNoArgs("drop table if exists tuc");
    }

}
