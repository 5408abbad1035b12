/*
 * Repairs transfer charges (bill ids 3 and 4) for one user. fixTransferCharge runs four passes in
 * order. It clears fee-account links with fixTransferFeeFundCharges, repeats fixErrTransferCharges
 * while it still changes rows, forces charge type 5 on transfer rows of type 4, and soft-deletes
 * charges found by a stored query for unknown loan transfers. Each pass catches its own exceptions
 * and reports 0, so a failure does not stop later passes. Rows it touches get operatortype 1 or 2,
 * the given version and a new write time.
 */
package com.lormevio.accounting.db.dbDataCompat;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lormevio.accounting.R;
import com.lormevio.accounting.AppConfig2;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.jz.JZApp;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class TransferChargeFixer {

    /**
     * Half-width in milliseconds of the window around a charge's add time in which its partner
     * must have been added; 500 gives a 1000 ms window.
     */
    private static final int ALLOW_UPDATE_TIME_ERROR = 500;

    public static int fixTransferCharge(Context context, String userId, long lastUpdateNow) {

        DBHelper helper = DBHelper.getInstance(context);
        // The returned total sums the first three passes; the delete count of the last pass is not
        // added.
        int totalFixCount = fixTransferFeeFundCharges(helper, userId, lastUpdateNow);

        int loop = 0;
        int changedCount;
        // At most six calls: each call that changes rows increments loop, and when loop reaches 6
        // the loop breaks before a seventh call.
        while ((changedCount = fixErrTransferCharges(helper, userId, lastUpdateNow)) > 0) {
            totalFixCount += changedCount;
            loop++;
            if (loop > 5) {
                break;
            }
        }

        // True only after that break, meaning the sixth run still changed rows.
        if (loop > 5) {
            Log.e("---", "fixTransferCharge loop->" + loop);
        }

        int updateCount = updateTransferChargeType(helper, userId, lastUpdateNow);
        totalFixCount += updateCount;

        boolean debug = AppConfig2.DEBUG;
        if (totalFixCount > 0 && debug) {
            Log.e("---", "fixTransferCharge count->" + totalFixCount);
        }

        //删除未知借贷的转账流水
        String fixUnknownLoanTransferData = context.getString(R.string.fixUnknownLoanTransferData);

        try {
            Dao<UserCharge, String> userChargeDao = helper.getUserChargeDao();
            // The stored query takes the user id twice; rows are mapped to UserCharge by the DAO's
            // raw row mapper.
            List<UserCharge> userCharges = userChargeDao.queryRaw(fixUnknownLoanTransferData, userChargeDao.getRawRowMapper(), userId, userId).getResults();
            int deleteCount = 0;
            long defaultUpdateTime = System.currentTimeMillis();
            int index = 0;
            for (UserCharge charge : userCharges) {
                ++index;
                charge.setUpdateTime(new Date(defaultUpdateTime));   //每两条流水更新时间+1毫秒
                charge.setVersion(lastUpdateNow);
                charge.setOperationType(2);
                deleteCount += userChargeDao.update(charge);
                // Charges 1 and 2 share time T, charges 3 and 4 get T+1, and so on.
                if (index % 2 == 0) {
                    defaultUpdateTime += 1;
                }
            }
            // Depends on totalFixCount, so deletions alone do not produce this log.
            if (totalFixCount > 0 && debug) {
                Log.e("=----", "delete unknown loanOwed transfer charge count " + deleteCount);
            }
        } catch (Exception e) {
            Log.e("=----", "fix unknown trans failed!", e);
        }

        return totalFixCount;
    }

    //修复转账流水
    //若没有对应转账流水则删除，若有则与其归为同一分组
    private static int fixErrTransferCharges(DBHelper helper, String userId, long version) {
        try {
            Dao<UserCharge, String> userChargeDao = helper.getUserChargeDao();
            String queryErrTransferChargeIds = JZApp.getAppContext().getString(R.string.queryErrTransferCharges);
            // The stored query takes the user id three times; column 0 of each row is a charge id.
            GenericRawResults<String[]> results = userChargeDao.queryRaw(queryErrTransferChargeIds, userId, userId, userId);
            List<String[]> results1 = results.getResults();

            if (results1.size() == 0) return 0;

            Date now = new Date();
            Calendar calendar = Calendar.getInstance();
            int changed = 0;
            for (String[] id : results1) {
                UserCharge charge = userChargeDao.queryForId(id[0]);
                // Skipped only when both hold: the version is already at or past the given one and
                // the bill date is now or later.
                if (charge.getVersion() >= version && charge.getDate().getTime() >= now.getTime()) {
                    continue;
                }

                //1.判断另外一条流水，判断时间范围：
                calendar.setTime(charge.getClientAddDate() == null ? charge.getUpdateTime() : charge.getClientAddDate());
                calendar.add(Calendar.MILLISECOND, -ALLOW_UPDATE_TIME_ERROR);
                Date start = calendar.getTime();
                calendar.add(Calendar.MILLISECOND, ALLOW_UPDATE_TIME_ERROR * 2);
                Date end = calendar.getTime();
                // and(8) joins all eight clauses. The partner must have the other transfer bill id
                // (bill 3 looks for 4, anything else looks for 3) and a different fund account.
                UserCharge other = userChargeDao.queryBuilder().where().ne("ichargeid", charge.getChargeId())
                        .eq("imoney", charge.getMoney())
                        .eq("cuserid", userId)
                        .eq("ichargetype", charge.getType())
                        .eq("cbilldate", charge.getDate())
                        .eq("ibillid", "3".equals(charge.getBillId()) ? "4" : "3")   //另外一个转账分类
                        .ne("ifunsid", charge.getFundAccount())
                        .between("clientadddate", start, end)
                        .and(8)
                        .queryForFirst();

                //更新时间按已修改条数偏移毫秒
                calendar.setTime(now);
                // Offsets the update time by the number of rows changed so far: now for the first
                // change, now+2 ms after two rows.
                calendar.add(Calendar.MILLISECOND, changed);
                Date updateTime = calendar.getTime();

                //2. 处理
                if (other == null) {    //找不到转账对应流水，删除该流水
                    // Soft delete: the row stays and is marked operatortype 2.
                    charge.setOperationType(2);
                    charge.setVersion(version);
                    charge.setUpdateTime(updateTime);
                    changed += userChargeDao.update(charge);
                } else {
                    // When either type id is missing or they differ, both charges get a shared
                    // fresh random UUID as type id, plus charge type 5 and operatortype 1.
                    if (charge.getTypeId() == null || !TextUtils.equals(charge.getTypeId(), other.getTypeId())) {
                        String typeId = UUID.randomUUID().toString();
                        changed += userChargeDao.update(updateCharge(charge, version, updateTime, typeId));
                        changed += userChargeDao.update(updateCharge(other, version, updateTime, typeId));
                    } else if (charge.getOperationType() != other.getOperationType()) {
                        // Both charges take the larger operation type, so if one is 2 the other
                        // becomes 2 as well; here the write time is now, not the offset time.
                        int operationType = Math.max(charge.getOperationType(), other.getOperationType());
                        charge.setOperationType(operationType);
                        charge.setVersion(version);
                        charge.setUpdateTime(now);
                        other.setOperationType(operationType);
                        other.setVersion(version);
                        other.setUpdateTime(now);
                        changed += userChargeDao.update(charge);
                        changed += userChargeDao.update(other);
                    }
                }
            }
            return changed;
        } catch (Exception e) {
            Log.e("---", "fixErrTransferCharges failed!", e);
        }
        return 0;
    }

    /**
     * Changes the given object in place and returns it so the result can be passed straight to
     * update.
     */
    private static UserCharge updateCharge(UserCharge charge, long version, Date updateTime, String typeId) {
        charge.setOperationType(1);
        charge.setVersion(version);
        charge.setUpdateTime(updateTime);
        charge.setTypeId(typeId);
        charge.setType(5);
        return charge;
    }

    //转账流水的记账类型不对，修复
    private static int updateTransferChargeType(DBHelper helper, String userId, long version) {
        try {
            UpdateBuilder<UserCharge, String> updateBuilder = helper.getUserChargeDao().updateBuilder();
            // Every not-deleted transfer row (bill 3 or 4) of the user with charge type 4 is
            // switched to type 5; the method returns the number of rows changed.
            updateBuilder.updateColumnValue("ichargetype", 5)
                    .updateColumnValue("iversion", version)
                    .updateColumnValue("cwritedate", new Date())
                    .updateColumnValue("operatortype", 1);

            Where<UserCharge, String> where = updateBuilder.where();
            where.eq("ichargetype", 4)
                    .ne("operatortype", 2)
                    .in("ibillid", "3", "4")
                    .eq("cuserid", userId).and(4);
            return updateBuilder.update();
        } catch (Exception e) {
            Log.e("---", "updateTransferChargeType failed!", e);
        }
        return 0;
    }

    //转账流水对应的另外一条流水，若关联手续费账户，消除关联手续费账户
    private static int fixTransferFeeFundCharges(DBHelper helper, String userId, long version) {
        try {
            Dao<UserCharge, String> userChargeDao = helper.getUserChargeDao();
            String sql = JZApp.getAppContext().getString(R.string.fixTransferFeeFundCharges);
            // The stored query takes the user id twice; each row is read as [charge id, fund id,
            // cid].
            GenericRawResults<String[]> results = userChargeDao.queryRaw(sql, userId, userId);
            List<String[]> results1 = results.getResults();
            if (results1 == null || results1.size() == 0) {
                return 0;
            }
            int changeCount = 0;
            String sql2 = "update bk_user_charge set ifunsid = ? where ichargeid = ?";
            String sql3 = "update bk_user_charge set cwritedate = ?, iversion = ?, operatortype = ? where cid = ?";
            String updateTime = DateUtils.getDateTimeMillisFormat().format(new Date());
            for (String[] id : results1) {
                // sql2 moves charge id[0] to fund id[1], and sql3 marks every charge with cid
                // id[2] as updated; both counts are summed, so one row can be counted twice.
                changeCount += userChargeDao.updateRaw(sql2, id[1], id[0]);
                changeCount += userChargeDao.updateRaw(sql3, updateTime, String.valueOf(version), "1", id[2]);
            }
            Log.e("---", "fixTransferFeeFundCharges count " + changeCount);
            return changeCount;
        } catch (Exception e) {
            Log.e("---", "fixTransferFeeFundCharges failed!", e);
        }
        return 0;
    }
}
