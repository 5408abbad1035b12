/*
 * Repairs user bill-type (category) rows. duplicateChargeFix deduplicates bk_user_bill_type and
 * removes rows with short bill ids that carry a user or book. losingUserBillTypeFix recreates user
 * bill types that the user's charges still reference but lack. Each one is built from the shared
 * bill-type table, from the default category tree built by getDefBillTypes, or as an "unknown"
 * placeholder.
 */
package com.lormevio.accounting.db.dbDataCompat;

import android.content.Context;
import android.util.Log;

import com.lormevio.accounting.R;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserBillTypeFixer {

    //重复记账分类，直接删除
    public static void duplicateChargeFix(Context context) {
        try {
            Dao<UserBillType, Long> userBillTypeDao = DBHelper.getInstance(context).getUserBillTypeDao();
            //快速去重
            long deleteCount = userBillTypeDao.executeRaw("delete from bk_user_bill_type where rowid not in (select max(rowid) from bk_user_bill_type group by cuserid, cbooksid, cbillid)");
            //去掉共用的分类
            long deleteCount2 = userBillTypeDao.executeRaw("delete from bk_user_bill_type where length(cbillid) < 4 and  (cuserid is not null or cbooksid is not null)");
            // The total covers both deletes: the first keeps only the highest rowid per (cuserid,
            // cbooksid, cbillid), and the second removes bill ids shorter than 4 characters that
            // have a user or book set.
            deleteCount += deleteCount2;
            if (deleteCount > 0) {
                Log.e("---", "delete duplicate UserBillType count " + deleteCount);
            }
        } catch (Exception e) {
            Log.e("---", "do duplicateChargeFix failed!", e);
        }
    }

    //修复用户记账类型丢失的问题
    public static void losingUserBillTypeFix(Context context, String userId, long lastUpdateTime) {
        // The stored query is bound with the user id twice; each row is read as [billId, booksId].
        String losingSql = context.getString(R.string.losingUserBillTypeFix);
        DBHelper helper = DBHelper.getInstance(context);
        try {
            Dao<UserCharge, String> userChargeDao = helper.getUserChargeDao();
            GenericRawResults<String[]> columns = userChargeDao.queryRaw(losingSql, userId, userId);
            List<String[]> resultList = columns.getResults();
            if (resultList.size() == 0) {
                return;
            }

            Map<String, UserBillType> defBillTypes = null;
            Dao<UserBillType, Long> userBillTypeDao = helper.getUserBillTypeDao();
            Date now = new Date();
            for (String[] columns1 : resultList) {
                String billId = columns1[0], booksId = columns1[1];
                if (billId == null) continue;
                BillType billType = (BillType) helper.getBillTypeDao().queryForId(billId);
                UserBillType userBillType;
                //若公共数据表有对应billType，那么查出然后添加
                if (billType != null) {
                    // Built through a UserBill from the shared bill type; unlike the other
                    // branches, the user, version and book fields come from this constructor.
                    UserBill userBill = new UserBill(billType, userId, booksId, 1, now, lastUpdateTime, 1);
                    userBillType = UserBillType.fromOldUserBill(userBill);
                } else {
                    userBillType = new UserBillType();
                    //billId长度为4为默认公共分类，从默认分类中获取
                    if (billId.length() == 4) {
                        // Loaded lazily, at most once per call, and only when a 4-character id is
                        // missing from the shared table.
                        if (defBillTypes == null) {
                            defBillTypes = getDefBillTypes(context);
                        }
                        // Uses the object from the tree itself, which the setters below then
                        // change; 4-character ids absent from the defaults are skipped.
                        userBillType = defBillTypes.get(billId);
                        if (userBillType == null) {
                            continue;
                        }
                    } else {
                        //未知分类，生成默认的记账分类
                        userBillType.setType(1);
                        userBillType.setName("未知");
                        userBillType.setColor("#626262");
                        userBillType.setIcon("bt_others");
                    }

                    // These setters apply to both the default and the placeholder case.
                    userBillType.setUserId(userId);
                    userBillType.setUpdateTime(now);
                    userBillType.setVersion(lastUpdateTime);
                    userBillType.setBooksId(booksId);
                    userBillType.setBillId(billId);
                }
                // One insert per row; an exception stops the remaining rows and is only logged.
                userBillTypeDao.create(userBillType);
            }
        } catch (Exception e) {
            Log.e("---", "losingUserBillTypeFix field!", e);
        }
    }

    /**
     * Merges the trees loaded with arguments 1 and 0, blocking until each is ready; for a bill id
     * present in both, the entry from the second tree wins.
     */
    private static Map<String, UserBillType> getDefBillTypes(Context context) {
        Map<String, UserBillType> map = new HashMap<>();

        Map<Integer, Map<String, List<UserBillType>>> allMaps = (Map) DaoManager2.getInstance().getUserBillTypeDao().loadBillTypeTree(context, 1).blockingGet();
        for (Map<String, List<UserBillType>> mapMap : allMaps.values()) {
            for (List<UserBillType> types1 : mapMap.values()) {
                for (UserBillType type : types1) {
                    map.put(type.getBillId(), type);
                }
            }
        }

        Map<Integer, Map<String, List<UserBillType>>> transferAllMaps = (Map) DaoManager2.getInstance().getUserBillTypeDao().loadBillTypeTree(context, 0).blockingGet();
        for (Map<String, List<UserBillType>> mapMap : transferAllMaps.values()) {
            for (List<UserBillType> types1 : mapMap.values()) {
                for (UserBillType type : types1) {
                    map.put(type.getBillId(), type);
                }
            }
        }
        return map;
    }
}
