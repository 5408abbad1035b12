/*
 * Stores the mark text a user keeps for each friend in a shared book and syncs it by version.
 * findFriendMarkValue turns a user, friend and book into the label to show, falling back to a
 * fixed self label or an id prefix. saveFriendMark renames an existing mark after taking the
 * user's last version from the constructor's RecordDao and stamping version plus one.
 * loadRawFriendMarks and importFriendMarks carry raw rows out of and into the table, the import
 * merging in one transaction under the helper's write lock. Rows with operation type 2 are skipped
 * by the lookups but stay in the table.
 */
package com.lormevio.accounting.repository.impl;

import android.content.Context;
import android.text.TextUtils;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.ShareBooksFriendsMark;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.service.RecordDao;
import com.lormevio.accounting.service.ShareBooksFriendsMarkDao;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public class ShareBooksFriendsMarkRepositoryImpl implements ShareBooksFriendsMarkDao {

    private RecordDao versionSource;

    public ShareBooksFriendsMarkRepositoryImpl(RecordDao versionSource) {
        this.versionSource = versionSource;
    }

    @Override
    public Single<String> findFriendMarkValue(Context context, final String userId, final String friendId, final String booksId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<String>() {
            @Override
            public void subscribe(SingleEmitter<String> emitter) {
                try {
                    // When the user is the friend, the fixed self label is returned without a
                    // query.
                    if (TextUtils.equals(userId, friendId)) {
                        emitter.onSuccess("我");
                    } else {
                        DBHelper helper = DBHelper.getInstance(appContext);
                        QueryBuilder<ShareBooksFriendsMark, Long> builder = helper.getShareBooksFriendsMarkDao().queryBuilder();
                        // and(4) joins all four clauses: same book, friend and user, and not
                        // marked deleted.
                        builder.where().eq("cbooksid", booksId)
                                .eq("cfriendid", friendId)
                                .eq("cuserid", userId)
                                .ne("operatortype", 2)
                                .and(4);
                        ShareBooksFriendsMark mark = builder.queryForFirst();
                        // With no live mark, the first 8 characters of friendId stand in, so an id
                        // "a1b2c3d4e5" shows as "a1b2c3d4"; an id shorter than 8 throws and
                        // reaches onError.
                        emitter.onSuccess(mark != null ? mark.getMark() : friendId.substring(0, 8));
                    }
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<Integer> saveFriendMark(Context context, final String userId, final String friendId, final String booksId, final String mark) {
        final Context appContext = context.getApplicationContext();
        // The lookup and update run in map once the version arrives, under the write lock; a
        // SQLException becomes a RuntimeException and reaches the subscriber as an error.
        return versionSource.getLastVersion(appContext, userId).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) {
                DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                try {
                    Dao<ShareBooksFriendsMark, Long> dao = helper.getShareBooksFriendsMarkDao();
                    QueryBuilder<ShareBooksFriendsMark, Long> builder = dao.queryBuilder();
                    builder.where().eq("cbooksid", booksId)
                            .eq("cfriendid", friendId)
                            .eq("cuserid", userId)
                            .ne("operatortype", 2)
                            .and(4);
                    ShareBooksFriendsMark shareMark = builder.queryForFirst();
                    // Only an existing live mark is renamed, with operation type 1 and version
                    // plus one; when none exists nothing is created and the result is 0.
                    if (shareMark != null) {
                        shareMark.setMark(mark);
                        shareMark.setUpdateTime(new Date());
                        shareMark.setVersion(version + 1);
                        shareMark.setOperationType(1);
                        return dao.update(shareMark);
                    } else {
                        return 0;
                    }
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public int deleteAllFriendMarks(Context context, String userId) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        // Deletes the user's marks outright, without the write lock or a version stamp; a
        // SQLException goes straight to the caller.
        DeleteBuilder<ShareBooksFriendsMark, Long> builder = helper.getShareBooksFriendsMarkDao().deleteBuilder();
        builder.where().eq("cuserid", userId);
        return builder.delete();
    }

    @Override
    public boolean importFriendMarks(Context context, final Iterator<ShareBooksFriendsMark.Raw> iterator, final long previousVersion, final long version) {
        final Context appContext = context.getApplicationContext();
        final DBHelper helper = DBHelper.getInstance(appContext);
        helper.getWriteLock().lock();
        try {
            return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    JZDao<ShareBooksFriendsMark.Raw, Long> dao = helper.getRawDao(ShareBooksFriendsMark.Raw.class);
                    UpdateBuilder<ShareBooksFriendsMark.Raw, Long> updateBuilder = dao.updateBuilder();
                    // Local rows newer than previousVersion are re-stamped to version + 1:
                    // previousVersion 7 and version 9 move them to 10, above the version just
                    // imported.
                    updateBuilder.updateColumnValue("iversion", version + 1);
                    updateBuilder.where().gt("iversion", previousVersion);
                    updateBuilder.update();
                    // The query is prepared once and bound per incoming row; a row matches on
                    // user, book and friend together, and only its id and write date are read.
                    JZFastQuery<ShareBooksFriendsMark.Raw, ?> builder = dao.fastQuery()
                            .selectColumns("_id").selectColumns("cwritedate")
                            .where().eq("cuserid", JZWhere.ARG)
                            .eq("cbooksid", JZWhere.ARG)
                            .eq("cfriendid", JZWhere.ARG).and(3).build();
                    while (iterator.hasNext()) {
                        ShareBooksFriendsMark.Raw friendsMark = iterator.next();
                        // own entry shows as "me", otherwise an empty mark falls back to the id prefix
                        if (friendsMark.friendId.equals(friendsMark.userId)) {
                            friendsMark.mark = "我";
                        } else if (TextUtils.isEmpty(friendsMark.mark)) {
                            // This fallback takes the first 8 characters of friendId, as
                            // findFriendMarkValue does. friendId must be at least
                            // 8 characters here.
                            friendsMark.mark = friendsMark.friendId.substring(0, 8);
                        }
                        // The mark is filled in before the lookup, so any row created or updated
                        // here carries a non-empty mark.
                        ShareBooksFriendsMark.Raw mark1 = builder.bindArgs(friendsMark.userId, friendsMark.shareBooks, friendsMark.friendId).queryForFirst();
                        if (mark1 == null) dao.create(friendsMark);
                        else {
                            if (mark1.updateTime.compareTo(friendsMark.updateTime) < 0) {
                                // Copying the local _id makes the update hit the matching row
                                // rather than a row keyed by the incoming id; an equal or newer
                                // local time leaves the row alone.
                                friendsMark._id = mark1._id;
                                dao.update(friendsMark);
                            }
                        }
                    }
                    return true;
                }
            });
        } catch (SQLException e) {
            // A SQLException ends the import with false once the transaction has rolled back, and
            // the finally still releases the lock.
            e.printStackTrace();
            return false;
        } finally {
            helper.getWriteLock().unlock();
        }
    }

    @Override
    public List<ShareBooksFriendsMark.Raw> loadRawFriendMarks(Context context, String userId, long version)
            throws SQLException {
        JZDao<ShareBooksFriendsMark.Raw, Long> dao = DBHelper.getInstance(context).getRawDao(ShareBooksFriendsMark.Raw.class);
        QueryBuilder<ShareBooksFriendsMark.Raw, Long> builder = dao.queryBuilder();
        // and(2) keeps only the user's rows with iversion above version, that is the rows stamped
        // after that version.
        return builder.where()
                .eq("cuserid", userId)
                .gt("iversion", version)
                .and(2).query();
    }


}
