/*
 * Repairs loan records and the charge rows tied to them in the local database.
 * loanJMoneyReCalculate resets charge amounts with one stored SQL statement, then recomputes each
 * loan's jmoney from a second stored query and writes it back with a new version, write date and
 * operatortype 1, all under the helper's write lock. upgradeLoanOwed runs upgradeUserLoanOwed for
 * one user or for every user. That method finds charges with 36-character ids on fund accounts
 * whose parent is 10 or 11, locates each partner charge by the mirrored bill id, and replaces both
 * (plus an optional third charge with bill id 5 or 6) with a soft-deleted original and a new copy
 * whose id derives from the pair. billIdMapper and findNewUUIDFromPairCharge supply the pairing
 * and the shared id.
 */
package com.lormevio.accounting.db.dbDataCompat;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import com.lormevio.accounting.R;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.Logger2;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.Lock;

public class LoanOwedDataUpgrade {

    /**
     * Returns the number of loan rows updated, or 0 when the recalculation query yields no rows or
     * any step throws; the row count of the reset statement is not included.
     */
    public static int loanJMoneyReCalculate(Context context, String userId, long lastUpdateNow) {
        String chargeResetSql = context.getString(R.string.loanowed_charge_money_reset);
        String loanowed_jmoney_recalculate = context.getString(R.string.loanowed_jmoney_recalculate);

        DBHelper helper = DBHelper.getInstance(context);
        Lock writeLock = helper.getWriteLock();
        // The lock is held across both the reset and the recalculation, so other writers using the
        // same lock cannot run between them; the finally block releases it on every path,
        // including the early return.
        writeLock.lock();
        try {

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
            // Formatted with the device's default locale and bound as the write time of the reset
            // statement.
            String lastWriteTime = format.format(new Date());

            Dao<UserCharge, String> userChargeDao = helper.getUserChargeDao();
            // Parameters bind in order: write time, version as text, user id.
            userChargeDao.updateRaw(chargeResetSql, lastWriteTime, String.valueOf(lastUpdateNow), userId);

            // The stored query takes the user id four times; each row is read as [jmoney, loanid].
            GenericRawResults<String[]> results = userChargeDao.queryRaw(loanowed_jmoney_recalculate, userId, userId, userId, userId);
            List<String[]> resultList = results.getResults();
            if (resultList.size() == 0) {
                return 0;
            }

            Dao<LoanOwed, String> loanOwedDao = helper.getLoanOwedDao();
            Date date = new Date();
            int affectRow = 0;
            for (String[] result : resultList) {
                // A null or non-numeric amount throws here and ends in the catch below, which
                // returns 0; loan rows already updated in earlier iterations keep their new
                // values.
                double jmoney = Double.valueOf(result[0]);
                String loanId = result[1];
                UpdateBuilder<LoanOwed, String> builder = loanOwedDao.updateBuilder();
                // Every matched loan row gets the same version and write date; the update is keyed
                // only by loanid.
                builder.updateColumnValue("jmoney", jmoney)
                        .updateColumnValue("iversion", lastUpdateNow)
                        .updateColumnValue("cwritedate", date)
                        .updateColumnValue("operatortype", 1);
                builder.where().eq("loanid", loanId);
                int update = builder.update();
                affectRow += update;
            }
            return affectRow;
        } catch (Exception e) {
            Log.e("---", "loanJMoneyReCalculate failed!", e);
        } finally {
            writeLock.unlock();
        }

        return 0;
    }

    /**
     * With a null user every stored user is processed and the counts are summed; if the user query
     * fails, nobody is processed and 0 is returned.
     */
    public static int upgradeLoanOwed(Context context, @Nullable User user) {
        int result = 0;
        if (user == null) {
            List<User> users;
            try {
                users = DBHelper.getInstance(context).getUserDao().queryForAll();
            } catch (SQLException e) {
                Log.e("---", "query user failed!", e);
                return 0;
            }

            for (User user1 : users) {
                result += upgradeUserLoanOwed(context, user1);
            }
        } else {
            result += upgradeUserLoanOwed(context, user);
        }

        return result;
    }

    /**
     * Returns the number of charge rows written (2 per replaced charge), or 0 on SQLException;
     * rows written before the exception remain.
     */
    private static int upgradeUserLoanOwed(Context context, User user) {
        Logger2 logger2 = new Logger2("upgradeUserLoanOwed");
        DBHelper helper = DBHelper.getInstance(context);
        int changedCount = 0;
        try {
            Dao<UserCharge, String> userChargeDao = helper.getUserChargeDao();
            QueryBuilder<FundAccount, String> fundBuilder = helper.getFundAccountDao().queryBuilder();
            // and(2) combines the two preceding clauses: cparent in (11, 10) and the user id.
            fundBuilder.where().in("cparent", 11, 10).eq("cuserid", user.getUserId()).and(2);

            QueryBuilder<UserCharge, String> chargeBuilder = userChargeDao.queryBuilder();
            // and(3) combines the user match, the 36-character id and the not-deleted condition;
            // the join then keeps only charges whose fund account matches fundBuilder.
            chargeBuilder.where().eq("cuserid", user.getUserId()).raw("length(ichargeid) = 36").ne("operatortype", 2).and(3);
            chargeBuilder.join(fundBuilder);
            List<UserCharge> userCharges = chargeBuilder.query();

            if (userCharges.size() == 0) return 0;

            //每处理一对流水，更新时间+1毫秒
            Date date = new Date();
            // Replaced charges get this last id plus 1 as their version (see changeLoChargeId).
            long defaultBooksId = DaoManager2.getInstance().getRecordDao().getLastId(context, user.getUserId());
            Map<String, String> billIdMapper = billIdMapper();
            QueryBuilder<UserCharge, String> sameCharge = userChargeDao.queryBuilder();
            int charUpdatedSize = 0;
            for (UserCharge charge : userCharges) {
                String billId = charge.getBillId();
                // Bill ids 3 to 10 map to their partner, for example 7 gives 8.
                String destBillId = billIdMapper.get(billId);
                //找到流水对应的另外一条记录
                UserCharge pairUserCharge = sameCharge.where().eq("ibillid", destBillId)
                        .eq("imoney", charge.getMoney())
                        .eq("cuserid", charge.getUserId())
                        .eq("cbilldate", charge.getDate())
                        .eq("cid", charge.getTypeId())
                        .eq("ichargetype", charge.getType())
                        .eq("cwritedate", charge.getUpdateTime()).and(7)
                        .queryForFirst();
                // Without a matching partner, the charge is left untouched.
                if (pairUserCharge == null) {
                    logger2.debug("can't find pair charge->" + charge);
                    continue;
                }

                // The optional third charge has bill id 5 or 6, sits on the partner's fund
                // account, and shares charge's user, date, type id, charge type and write time.
                UserCharge borrowCharge = sameCharge.where().in("ibillid", "5", "6")
                        .eq("ifunsid", pairUserCharge.getFundAccount().getFundId())
                        .eq("cuserid", charge.getUserId())
                        .eq("cbilldate", charge.getDate())
                        .eq("cid", charge.getTypeId())
                        .eq("ichargetype", charge.getType())
                        .eq("cwritedate", charge.getUpdateTime()).and(7)
                        .queryForFirst();   //可能没有

                String chargeId = findNewUUIDFromPairCharge(charge, pairUserCharge);
                ++charUpdatedSize;

                // Each processed pair gets its own write time: the first pair gets now+1 ms and
                // the second now+2 ms, while all rows of one pair share the same value.
                Date first = new Date(date.getTime() + charUpdatedSize);
                changedCount += changeLoChargeId(userChargeDao, charge, chargeId, defaultBooksId, first) +
                        changeLoChargeId(userChargeDao, pairUserCharge, chargeId, defaultBooksId, first);

                if (borrowCharge != null) {
                    changedCount += changeLoChargeId(userChargeDao, borrowCharge, chargeId, defaultBooksId, first); //第三条流水改变流水Id
                }
            }
            return changedCount;
        } catch (SQLException e) {
            logger2.debug("upgradeUserLoanOwed failed!", e);
            return 0;
        }
    }

    //找出新的一对流水唯一键，规则：9号取本条，10号取对应流水，否则取ibillid较小的一条
    private static String findNewUUIDFromPairCharge(UserCharge userCharge, UserCharge pair) {
        if ("9".equals(userCharge.getBillId())) {
            return userCharge.getChargeId();
        } else if ("10".equals(userCharge.getBillId())) {
            return pair.getChargeId();
        } else {
            // Compares as strings; for bills 3 and 4 the charge on bill 3 supplies the id. Ids 9
            // and 10 are handled above, where the string order "10" < "9" would give the opposite
            // result.
            return userCharge.getBillId().compareTo(pair.getBillId()) < 0 ? userCharge.getChargeId() : pair.getChargeId();
        }
    }

    /**
     * Each call writes two rows, the original marked operatortype 2 and a fresh clone; it returns
     * 2 whatever the DAO calls report.
     */
    private static int changeLoChargeId(Dao<UserCharge, String> userChargeDao, UserCharge charge,
                                        String nonNullChargeId, long defaultBooksId, Date date) throws SQLException {
        // Cloned before the original is changed, so the copy keeps the original's operatortype and
        // write time.
        UserCharge cloneCharge = charge.clone();
        //删除旧流水
        charge.setOperationType(2);
        charge.setVersion(defaultBooksId + 1);
        charge.setUpdateTime(date);
        userChargeDao.update(charge);

        //创建新流水
        cloneCharge.setChargeId(nonNullChargeId + "_" + charge.getBillId());
        // Copies the version already set on the original, that is defaultBooksId + 1.
        cloneCharge.setVersion(charge.getVersion());
        userChargeDao.create(cloneCharge);
        return 2;
    }


    /**
     * Builds a new symmetric map on each call: 3↔4, 5↔6, 7↔8, 9↔10.
     */
    private static Map<String, String> billIdMapper() {
        Map<String, String> billIdMapper = new HashMap<>();
        billIdMapper.put("3", "4");
        billIdMapper.put("4", "3");
        billIdMapper.put("5", "6");
        billIdMapper.put("6", "5");
        billIdMapper.put("7", "8");
        billIdMapper.put("8", "7");
        billIdMapper.put("9", "10");
        billIdMapper.put("10", "9");
        return billIdMapper;
    }
}
