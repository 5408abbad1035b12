/*
 * Stores and loads the current user's members through DBHelper's ORMLite DAOs. It serves raw rows
 * to sync, merges imported rows, answers list and lookup queries as RxJava Singles, and handles
 * adds, edits, reordering and deletes. insertMember, updateMember, updateMemberOrder and
 * deleteMember each first ask recordDao.getLastVersion for the user's latest version and stamp the
 * row with that value plus one. They then write while holding DBHelper's write lock, which is
 * released in finally. Deletion is soft: state 0 marks a member as deleted, and only
 * listMembersByBook keeps state 1 alone.
 */
package com.lormevio.accounting.repository.impl;

import android.content.Context;
import android.text.TextUtils;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.service.MemberDao;
import com.lormevio.accounting.service.RecordDao;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.Optional;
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
import java.util.concurrent.locks.Lock;

/**
 * 成员数据源
 */

public class MemberDataSource implements MemberDao {
    private Logger2 logger = new Logger2();
    //依赖数据源
    private RecordDao recordDao;

    /**
     * recordDao is the only source of the version number that the add, edit, reorder and delete
     * paths stamp onto rows.
     */
    public MemberDataSource(RecordDao recordDao) {
        this.recordDao = recordDao;
    }

    /**
     * Returns this user's raw rows whose iversion is strictly greater than version, so a version
     * of 5 yields rows at 6 and above; and(2) joins the two preceding clauses.
     */
    @Override
    public List<Member.Raw> loadRawMembers(Context context, String userID, long version) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);
        return dbHelper.getRawDao(Member.Raw.class).queryBuilder().where()
                .gt("iversion", version).eq("cuserid", userID).and(2).query();
    }

    /**
     * Merges an incoming raw stream in one transaction under the write lock and reports success as
     * a boolean instead of throwing.
     */
    @Override
    public boolean importMembers(final Context context, final Iterator<Member.Raw> iterator, final long oldVersion, final long newVersion) {
        final DBHelper dbHelper = DBHelper.getInstance(context.getApplicationContext());
        Lock writeLock = dbHelper.getWriteLock();
        writeLock.lock();
        try {
            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    JZDao<Member.Raw, String> rawDao = dbHelper.getRawDao(Member.Raw.class);
                    //递增一个版本号
                    UpdateBuilder<Member.Raw, String> updateBuilder = rawDao.updateBuilder();
                    // Rows of any user with iversion above oldVersion move to newVersion + 1
                    // before merging; with oldVersion 10 and newVersion 20, a row at 11 becomes
                    // 21.
                    updateBuilder.updateColumnValue("iversion", newVersion + 1);
                    updateBuilder.where().gt("iversion", oldVersion);
                    updateBuilder.update();

                    // The query selects only the id and write date, and its id placeholder is
                    // rebound for each incoming row, so it is built once per import.
                    JZFastQuery<Member.Raw, ?> fastQuery =
                            rawDao.fastQuery().selectColumns("cmemberid")
                                    .selectColumns("cwritedate").where()
                                    .eq("cmemberid", JZWhere.ARG).build();

                    while (iterator.hasNext()) {
                        Member.Raw raw = iterator.next();
                        Member.Raw record = fastQuery.bindArgs(raw.memberId).queryForFirst();
                        // An unknown id is inserted as received. A known id is overwritten only
                        // when the stored write date is earlier than the incoming one, so an equal
                        // or later local date keeps the local row.
                        if (record == null) {
                            rawDao.create(raw);
                        } else {
                            if (record.updateTime.compareTo(raw.updateTime) < 0) {
                                rawDao.update(raw);
                            }
                        }
                    }

                    // Imported rows keep the iversion they arrived with; only the pre-existing
                    // rows were bumped above.
                    return true;
                }
            });
        } catch (SQLException e) {
            // An SQLException from the transaction is logged and turned into false, so callers
            // never see the exception itself.
            logger.d("mergeMember failed", e);
            return false;
        } finally {
            // The lock is released whether the transaction committed or failed, otherwise every
            // later writer would block.
            writeLock.unlock();
        }
    }

    /**
     * Unlike deleteMember, this physically removes every member row of userID and returns the
     * deleted count, with no version stamp and without taking the write lock.
     */
    @Override
    public int deleteAllMembers(Context context, String userID) throws SQLException {
        Dao<Member, String> memberDao = DBHelper.getInstance(context).getMemberDao();
        DeleteBuilder<Member, String> builder = memberDao.deleteBuilder();
        builder.where().eq("cuserid", userID);
        return builder.delete();
    }

    /**
     * 查询所有成员
     */
    @Override
    public Single<List<Member>> listMembers(final Context context, final String userID) {
        final Context appContext = context.getApplicationContext();
        // The query runs only when the Single is subscribed, on the subscriber's thread, and it
        // includes soft-deleted members in state 0.
        return Single.create(new SingleOnSubscribe<List<Member>>() {
            @Override
            public void subscribe(SingleEmitter<List<Member>> emitter) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    Dao<Member, String> memberDao = dbHelper.getMemberDao();
                    QueryBuilder<Member, String> builder = memberDao.queryBuilder();
                    builder.where().eq("cuserid", userID);
                    // Members are returned in ascending iorder, the order set through
                    // updateMemberOrder.
                    builder.orderBy("iorder", true);
                    emitter.onSuccess(builder.query());
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * 查询未删除的成员
     */
    @Override
    public Single<List<Member>> listMembersByBook(final Context context, final String userID) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<Member>>() {
            @Override
            public void subscribe(SingleEmitter<List<Member>> emitter) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    Dao<Member, String> memberDao = dbHelper.getMemberDao();
                    QueryBuilder<Member, String> builder = memberDao.queryBuilder();
                    // Only members in state 1, the state deleteMember clears, are returned.
                    builder.where().eq("cuserid", userID).eq("istate", 1).and(2);
                    builder.orderBy("iorder", true);
                    emitter.onSuccess(builder.query());
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Looks a member up by primary key; both an empty id and a missing row produce an empty
     * Optional.
     */
    @Override
    public Single<Optional<Member>> findMember(final Context context, final String memberId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<Member>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<Member>> emitter) {
                try {
                    // A null or empty id emits an empty Optional without querying the database.
                    if (TextUtils.isEmpty(memberId)) {
                        emitter.onSuccess(Optional.ofNullable((Member) null));
                    } else {
                        DBHelper dbHelper = DBHelper.getInstance(appContext);
                        Dao<Member, String> memberDao = dbHelper.getMemberDao();
                        emitter.onSuccess(Optional.ofNullable(memberDao.queryForId(memberId)));
                    }
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }


    /**
     * 添加成员的时候，检查同名删除
     */
    @Override
    public Single<Integer> insertMember(final Context context, final Member member) {
        final Context appContext = context.getApplicationContext();
        // The version is read first, and the write happens inside map, so nothing is stored until
        // the Single is subscribed.
        return recordDao.getLastVersion(appContext, member.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) throws Exception {
                // With a last version of 7, the row written here carries version 8.
                final long newVersion = version + 1;
                final DBHelper dbHelper = DBHelper.getInstance(appContext);
                Lock writeLock = dbHelper.getWriteLock();
                writeLock.lock();
                try {
                    Dao<Member, String> memberDao = dbHelper.getMemberDao();
                    QueryBuilder<Member, String> builder = memberDao.queryBuilder();
                    // The name check covers deleted rows too, because a deleted member with the
                    // same name is revived rather than duplicated.
                    builder.where().eq("cuserid", member.getUserId())
                            .eq("cname", member.getName()).and(2);
                    Member record = builder.queryForFirst();
                    if (record == null) {
                        member.setVersion(newVersion);
                        member.setUpdateTime(new Date());
                        // Operation type 0 marks a newly created row, while every other write path
                        // here uses 1.
                        member.setOperationType(0);
                        return memberDao.create(member);
                    } else {
                        if (record.getState() == 1) {
                            // Thrown inside map, this reaches the subscriber through onError with
                            // this message, and nothing is written.
                            throw new RuntimeException("不能添加同名成员");
                        } else {
                            // Revival reuses the stored row, with its id, order and other fields,
                            // so only state, version, time and operation type change and the
                            // passed member is not stored.
                            record.setState(1);
                            record.setVersion(newVersion);
                            record.setUpdateTime(new Date());
                            record.setOperationType(1);
                            return memberDao.update(record);
                        }
                    }
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                } finally {
                    writeLock.unlock();
                }
            }
        });
    }

    /**
     * 修改成员的时候，检查同名
     */
    @Override
    public Single<Integer> updateMember(final Context context, final Member member) {
        final Context appContext = context.getApplicationContext();
        return recordDao.getLastVersion(appContext, member.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) throws Exception {
                final long newVersion = version + 1;
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                Lock writeLock = dbHelper.getWriteLock();
                writeLock.lock();
                try {
                    Dao<Member, String> memberDao = dbHelper.getMemberDao();
                    QueryBuilder<Member, String> builder = memberDao.queryBuilder();
                    // Any other member id of this user with the same name blocks the edit, whether
                    // that member is live or deleted.
                    builder.where().eq("cuserid", member.getUserId())
                            .eq("cname", member.getName())
                            .ne("cmemberid", member.getMemberId()).and(3);
                    Member oldMember = builder.queryForFirst();
                    if (oldMember != null) {
                        if (oldMember.getState() == 1) {
                            throw new RuntimeException("已存在同名成员");
                        } else {
                            // A deleted namesake gets its own message because insertMember with
                            // that name would revive it.
                            throw new RuntimeException("已添加过同名成员，恢复请添加成员");
                        }
                    }
                    // The passed member is written whole, so every field it carries replaces the
                    // stored values.
                    member.setUpdateTime(new Date());
                    member.setOperationType(1);
                    member.setVersion(newVersion);
                    return memberDao.update(member);
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                } finally {
                    writeLock.unlock();
                }
            }
        });
    }

    /**
     * Writes only the order field of each listed member, taking the user from the first element
     * for the version lookup.
     */
    @Override
    public Single<Integer> updateMemberOrder(final Context context, final List<Member> members) {
        final Context appContext = context.getApplicationContext();
        // A null or empty list returns 0 at once, without reading the version or touching the
        // database.
        if (members == null || members.size() == 0) {
            return Single.just(0);
        }
        return recordDao.getLastVersion(appContext, members.get(0).getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(final Long version) throws Exception {
                final DBHelper dbHelper = DBHelper.getInstance(appContext);
                Lock writeLock = dbHelper.getWriteLock();
                writeLock.lock();
                try {
                    // All order changes commit together or not at all.
                    return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            // One timestamp is shared by every row updated in this call.
                            Date date = new Date();
                            Dao<Member, String> memberDao = dbHelper.getMemberDao();
                            for (Member member : members) {
                                Member old = memberDao.queryForId(member.getMemberId());
                                // Ids with no stored row are skipped, yet they are still counted
                                // in the returned size; three members with one unknown id update
                                // two rows and return 3.
                                if (old != null) {
                                    old.setUpdateTime(date);
                                    old.setOperationType(1);
                                    old.setVersion(version + 1);
                                    // Only the new order is taken from the passed member, while
                                    // the rest of the stored row stays as loaded.
                                    old.setOrder(member.getOrder());
                                    memberDao.update(old);
                                }
                            }
                            return members.size();
                        }
                    });
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                } finally {
                    writeLock.unlock();
                }
            }
        });
    }

    /**
     * Soft-deletes a member by writing state 0 with a fresh version, so the row remains and
     * listMembers still returns it.
     */
    @Override
    public Single<Integer> deleteMember(final Context context, final Member member) {
        final Context appContext = context.getApplicationContext();
        //空成员或默认成员不移除
        if (member == null || member.getMemberId().equals(member.getUserId() + "-0")) {
            logger.d("移除默认成员");
            return Single.just(0);
        }
        return recordDao.getLastVersion(appContext, member.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) throws Exception {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                Lock writeLock = dbHelper.getWriteLock();
                writeLock.lock();
                try {
                    long newVersion = version + 1;
                    //标记为已删除
                    member.setState(0);
                    member.setUpdateTime(new Date());
                    member.setOperationType(1);
                    member.setVersion(newVersion);
                    return dbHelper.getMemberDao().update(member);
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                } finally {
                    writeLock.unlock();
                }
            }
        });
    }
}
