/*
 * Writes per-user extra profile rows through ORMLite, each in an RxJava Single that runs while
 * holding DBHelper's shared write lock. insertUserExtra creates or updates the whole row.
 * updateNetExtra copies level, points and tree check-in data from a network response onto the
 * stored row for the user that the response names.
 */
package com.lormevio.accounting.repository.impl;

import android.content.Context;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.exception.NoDataException;
import com.lormevio.accounting.net.data.UserLevelInfo;
import com.lormevio.accounting.service.UserExtraDao;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class UserExtraRepository implements UserExtraDao {
    @Override
    public Single<Integer> insertUserExtra(final Context context, final UserExtra userExtra) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                dbHelper.getWriteLock().lock();
                try {
                    // createOrUpdate chooses between insert and update by id, and the Single emits
                    // the number of rows it changed.
                    Dao.CreateOrUpdateStatus status = dbHelper.getUserExtraDao().createOrUpdate(userExtra);
                    emitter.onSuccess(status.getNumLinesChanged());
                } catch (SQLException e) {
                    emitter.onError(e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public Single<Integer> updateNetExtra(final Context context, final UserLevelInfo userLevelInfo) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                dbHelper.getWriteLock().lock();
                try {
                    UserLevelInfo.UserTree userTree = userLevelInfo.getUserTree();
                    if (userTree == null) {
                        emitter.onError(new NoDataException("get treeData null"));
                        // The return still runs the finally block, so the lock is released when
                        // the tree data is missing.
                        return;
                    }
                    String userId = userTree.getUserId();
                    Dao<UserExtra,String> userExtraDao = dbHelper.getUserExtraDao();
                    // The row is found by the tree's user id, so a row for that user must already
                    // exist, for example from insertUserExtra.
                    UserExtra userExtra = userExtraDao.queryForId(userId);
                    userExtra.setTreeDays(userTree.getSignInDays());
                    userExtra.setTreeTime(userTree.getSignInDate());
                    userExtra.setTreeUrl(userTree.getUserTreeImg());
                    userExtra.setUserLevel(userLevelInfo.getLevel());
                    // The setters do not always match the source names: the integral goes to
                    // totalDays and godPoints goes to userBeans.
                    userExtra.setTotalDays(userLevelInfo.getIntegral());
                    userExtra.setUserBeans(userLevelInfo.getGodPoints());
                    // Only the fields set above change in memory, but update writes the whole row
                    // back and emits the count of rows updated.
                    int result = userExtraDao.update(userExtra);
                    emitter.onSuccess(result);
                } catch (SQLException e) {
                    emitter.onError(e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
            }
        });
    }
}
