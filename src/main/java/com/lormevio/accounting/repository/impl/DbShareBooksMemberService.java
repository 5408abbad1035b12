/*
 * Reads and writes shared-book member rows through ORMLite DAOs taken from the DBHelper singleton,
 * and answers member queries for a book. Most methods return a Single whose database work runs
 * only when it is subscribed; deleteShareMembers instead runs at once and throws to its caller.
 * Both write paths hold DBHelper's write lock for the whole operation and release it in finally.
 * updateShareMember also runs its member update and its friend-mark deletion in one transaction,
 * so both commit or neither does.
 */
package com.lormevio.accounting.repository.impl;

import android.content.Context;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import com.lormevio.accounting.data.BannerInfo;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.ShareBooksFriendsMark;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.service.RecordDao;
import com.lormevio.accounting.service.ShareBooksMemberDao;
import com.lormevio.accounting.util.Optional;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class DbShareBooksMemberService implements ShareBooksMemberDao {

    private RecordDao recordDao;

    public DbShareBooksMemberService(RecordDao recordDao) {
        this.recordDao = recordDao;
    }

    @Override
    public Single<List<BannerInfo>> listShareMemberSummaries(Context context, String userId, String booksId) {
        // Only the application context is captured by the deferred subscriber, so the Single does
        // not keep the caller's context reachable until it is subscribed.
        Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<BannerInfo>>() {
            @Override
            public void subscribe(final SingleEmitter<List<BannerInfo>> emitter) {
                try {
                    List<BannerInfo> bannerInfos = new ArrayList<>();
                    // The bind arguments follow the placeholder order: sbm.cbooksid, sbf.cbooksid,
                    // sbf.cuserid. That is why booksId is passed twice. Only members with istate 0
                    // are kept, oldest join date first.
                    GenericRawResults<String[]> rawResults = DBHelper.getInstance(appContext)
                            .getShareBooksMemberDao()
                            .queryRaw("select sbm.cmemberid, sbm.cicon, sbf.cmark" +
                                            " from bk_share_books_member sbm left join bk_share_books_friends_mark sbf" +
                                            " on sbm.cmemberid = sbf.cfriendid" +
                                            " where sbm.cbooksid = ? and sbf.cbooksid = ? and sbf.cuserid = ?" +
                                            " and sbm.istate = 0 order by sbm.cjoindate asc",
                                    booksId, booksId, userId);

                    for (String[] result : rawResults.getResults()) {
                        // Columns are read by position in the select order: member id, icon, mark.
                        bannerInfos.add(new BannerInfo(result[0], result[1], result[2]));
                    }
                    // When no rows match, an empty list is emitted rather than an error.
                    emitter.onSuccess(bannerInfos);
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });

    }

    @Override
    public Single<Integer> countShareMembers(Context context, final String booksId) {
        Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(final SingleEmitter<Integer> emitter) {
                try {
                    QueryBuilder<ShareBooksMember, Long> builder = DBHelper.getInstance(appContext).getShareBooksMemberDao().queryBuilder();
                    // and(2) merges the two preceding eq clauses. For booksId "b1" the filter
                    // becomes cbooksid = 'b1' AND istate = 0.
                    builder.where().eq("cbooksid", booksId)
                            .eq("istate", 0)
                            .and(2);
                    builder.selectColumns("cmemberid");
                    // countOf returns a long, which is narrowed to int for the Single.
                    emitter.onSuccess((int) builder.countOf());
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });

    }

    @Override
    public int deleteShareMembers(Context context, String userId) throws SQLException {
        Dao<ShareBooksMember, Long> dao = DBHelper.getInstance(context).getShareBooksMemberDao();
        QueryBuilder<ShareBooksMember, Long> selectBuilder = dao.queryBuilder();
        // The distinct subquery yields every book id in which userId appears as a member.
        selectBuilder.distinct().selectColumns("cbooksid");
        selectBuilder.where().eq("cmemberid", userId);
        DeleteBuilder<ShareBooksMember, Long> deleteBuilder = dao.deleteBuilder();

        // This removes all member rows of those books, not only the rows for userId. If the user
        // belongs to books A and B, every member of A and B is deleted.
        deleteBuilder.where().in("cbooksid", selectBuilder);
        return deleteBuilder.delete();
    }

    @Override
    public Single<Optional<ShareBooksMember>> findShareMember(final Context context, final String memberId, final String booksId) {
        Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<ShareBooksMember>>() {
            @Override
            public void subscribe(final SingleEmitter<Optional<ShareBooksMember>> emitter) {
                try {
                    QueryBuilder<ShareBooksMember, Long> builder = DBHelper.getInstance(appContext)
                            .getShareBooksMemberDao()
                            .queryBuilder();
                    builder.where().eq("cmemberid", memberId)
                            .eq("cbooksid", booksId)
                            .and(2);
                    // queryForFirst gives null when nothing matches, and a Single cannot emit
                    // null. Optional therefore carries the "not found" case as an empty value.
                    emitter.onSuccess(Optional.ofNullable(builder.queryForFirst()));
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });

    }

    @Override
    public Single<Integer> updateShareMember(final Context context,
                                         final ShareBooksMember member,
                                         final String userId) {
        Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) {
                DBHelper instance = DBHelper.getInstance(appContext);
                // The lock is taken before the try, so the finally unlock runs only after the lock
                // was acquired.
                instance.getWriteLock().lock();
                try {
                    // callInTransaction commits when call returns normally and rolls back if it
                    // throws. The exception then reaches the catch and becomes onError.
                    emitter.onSuccess(TransactionManager.callInTransaction(instance.getConnectionSource(),
                            new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    int result = 0;
                                    UpdateBuilder<ShareBooksMember, Long> updateBuilder =
                                            instance.getShareBooksMemberDao().updateBuilder();
                                    // The row to change is found by the member's book id and
                                    // member id, both read from the passed entity.
                                    updateBuilder.where()
                                            .eq("cbooksid", member.getShareBooks().getBooksId())
                                            .eq("cmemberid", member.getMemberId())
                                            .and(2);
                                    // Only istate and cleavedate are written; other columns of the
                                    // stored row are left as they are.
                                    updateBuilder.updateColumnValue("istate", member.getState());
                                    updateBuilder.updateColumnValue("cleavedate", member.getLeaveDate());
                                    result += updateBuilder.update();
                                    String memberId = member.getMemberId();
                                    String booksId = member.getShareBooks().getBooksId();
                                    DeleteBuilder<ShareBooksFriendsMark, Long> deleteBuilder =
                                            instance.getShareBooksFriendsMarkDao().deleteBuilder();
                                    // This removes userId's marks for this friend in this book,
                                    // except rows whose operatortype is 2. and(4) joins all four
                                    // clauses with AND.
                                    deleteBuilder.where()
                                            .eq("cuserid", userId)
                                            .eq("cfriendid", memberId)
                                            .eq("cbooksid", booksId)
                                            .ne("operatortype", 2)
                                            .and(4);
                                    result += deleteBuilder.delete();
                                    // The result adds updated and deleted rows. One member row
                                    // updated plus one mark deleted gives 2.
                                    return result;
                                }
                            }));
                } catch (SQLException e) {
                    emitter.onError(e);
                } finally {
                    instance.getWriteLock().unlock();
                }
            }
        });

    }

    @Override
    public Single<Integer> insertShareMember(Context context, final ShareBooksMember member) {
        Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) {
                DBHelper instance = DBHelper.getInstance(appContext);
                instance.getWriteLock().lock();
                try {
                    // createOrUpdate inserts the member or updates the row with the same id. The
                    // number of changed lines is emitted while the write lock is still held.
                    emitter.onSuccess(instance.getShareBooksMemberDao().createOrUpdate(member).getNumLinesChanged());
                } catch (SQLException e) {
                    emitter.onError(e);
                } finally {
                    instance.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * 查询成员在账本中的状态 (istate)
     */
    @Override
    public Single<Integer> getShareMemberState(Context context, final String booksId, final String memberId) {
        Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
                        @Override
                        public void subscribe(final SingleEmitter<Integer> emitter) {
                            try {
                                QueryBuilder<ShareBooksMember, Long> builder = DBHelper.getInstance(appContext).getShareBooksMemberDao().queryBuilder();
                                // Only istate is selected, so the returned entity carries just the
                                // state; its other fields keep default values.
                                builder.selectColumns("istate");
                                builder.where().eq("cmemberid", memberId)
                                        .eq("cbooksid", booksId)
                                        .and(2);
                                ShareBooksMember member = builder.queryForFirst();
                                // Emits the stored istate value of the first matching row.
                                emitter.onSuccess(member.getState());
                            } catch (SQLException e) {
                                emitter.onError(e);
                            }
                        }
                    });
    }


}
