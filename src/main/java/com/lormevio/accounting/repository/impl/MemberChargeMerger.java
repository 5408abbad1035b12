/*
 * Reads and merges the rows that split a charge among members during sync. loadRawMemberCharges
 * removes duplicate rows, then returns the user's rows whose version is above the last synced one.
 * importMemberCharges applies a stream of incoming rows inside one transaction under the helper's
 * write lock, deciding per charge id whether local or incoming rows win. deleteAllMemberCharges
 * removes all such rows of the user's members.
 */
package com.lormevio.accounting.repository.impl;

import android.content.Context;
import android.util.Log;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.service.MemberChargeDao;
import com.lormevio.accounting.service.RecordDao;
import com.lormevio.accounting.util.Logger2;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class MemberChargeMerger implements MemberChargeDao {

    RecordDao repository;

    Logger2 logger = new Logger2();

    public MemberChargeMerger(RecordDao repository) {
        this.repository = repository;
    }

    @Override
    public List<MemberCharge.Raw> loadRawMemberCharges(Context context, String userId, long lastVersion) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);
        //先清理分摊表后查询
        int deleted = dbHelper.getMemberChargeDao().executeRaw("DELETE FROM bk_member_charge WHERE rowid NOT IN (SELECT rowid FROM bk_member_charge GROUP BY ichargeid, cmemberid)");
        if (deleted > 0) {
            Log.e("---", "delete duplicat member charge count " + deleted);
        }
        QueryBuilder<UserCharge.Raw, String> builderLeft = dbHelper.<UserCharge.Raw, String>getRawDao(UserCharge.Raw.class).queryBuilder();
        QueryBuilder<MemberCharge.Raw, String> builderRight = dbHelper.<MemberCharge.Raw, String>getRawDao(MemberCharge.Raw.class).queryBuilder();
        builderLeft.where().eq("cuserid", userId);
        // The join limits rows to charges whose user row belongs to userId; rows with a null
        // charge id are also left out.
        builderRight.join("ichargeid", "ichargeid", builderLeft);
        builderRight.where()
                .gt("iversion", lastVersion)
                .isNotNull("ichargeid").and(2);
        return builderRight.query();
    }

    @Override
    public boolean importMemberCharges(final Context context, final Iterator<MemberCharge.Raw> newCharges, final long fromVersion, final long nextVersion) {

        DBHelper dbHelper = DBHelper.getInstance(context.getApplicationContext());
        dbHelper.getWriteLock().lock();
        try {
            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {

                @Override
                public Boolean call() throws Exception {
                    JZDao<MemberCharge.Raw, String> memberChargeDao = dbHelper.getRawDao(MemberCharge.Raw.class);

                    //先更新本地原有数据
                    UpdateBuilder<MemberCharge.Raw, String> ub = memberChargeDao.updateBuilder();
                    // Local rows changed since fromVersion are moved above nextVersion, so they
                    // count as newer than this sync and are sent on the next one.
                    ub.updateColumnValue("iversion", nextVersion + 1);
                    ub.where().gt("iversion", fromVersion);
                    ub.update();

                    JZFastQuery<MemberCharge.Raw, String> q = (JZFastQuery<MemberCharge.Raw, String>) memberChargeDao.fastQuery()
                            .selectColumns("ichargeid")
                            .selectColumns("cwritedate")
                            .where().eq("ichargeid", JZWhere.ARG).build();
                    DeleteBuilder<MemberCharge.Raw, String> db = memberChargeDao.deleteBuilder();

                    // The choice is made once per charge id and reused for every later row of the
                    // same charge: all of its member rows are then inserted or all skipped, and
                    // local rows are deleted only on the first row, so later rows do not delete
                    // the ones just inserted.
                    Map<String, Boolean> removeLocal = new HashMap<>();
                    while (newCharges.hasNext()) {
                        MemberCharge.Raw charge = newCharges.next();

                        Boolean doImport = removeLocal.get(charge.userCharge);
                        if (doImport == null) {
                            MemberCharge.Raw query = q.bindArgs(charge.userCharge).queryForFirst();
                            if (query == null || query.userCharge == null) {
                                //没找到本地同名重复的，一律插入
                                doImport = true;
                            } else {
                                // Only a strictly later write date replaces the local rows; an
                                // equal or earlier date keeps local data and skips every incoming
                                // row of that charge.
                                if (charge.updateTime.compareTo(query.updateTime) > 0) {
                                    //本地有更早的记录，先删除，再重新插入
                                    db.where().eq("ichargeid", charge.userCharge);
                                    db.delete();
                                    doImport = true;
                                } else {
                                    //不更新重复记录
                                    doImport = false;
                                }
                            }
                            removeLocal.put(charge.userCharge, doImport);
                        }

                        if (doImport) {
                            memberChargeDao.create(charge);
                        }
                    }
                    return true;
                }
            });
        } catch (SQLException e) {
            logger.d("mergeMemberCharge failed", e);
            return false;
        } finally {
            dbHelper.getWriteLock().unlock();
        }
    }

    @Override
    public int deleteAllMemberCharges(Context context, String userId) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);
        return dbHelper.getMemberChargeDao()
                .executeRaw("delete from bk_member_charge where cmemberid in (select cmemberid from bk_member where cuserid = ?);", userId);
    }
}
