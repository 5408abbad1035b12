/*
 * Reads and writes shared account books, their memberships and friend marks in the local ORMLite
 * database reached through DBHelper, exposing most operations as RxJava Singles. Each write takes
 * the DBHelper write lock and runs its statements in one ORMLite transaction. Version numbers come
 * from the RecordDao, and rows are stamped with that version plus one. Sync import merges incoming
 * member and book rows and records in the shared stateChanges map each membership state change of
 * the current user, which loadBookCounts later hands out, so it is meaningful only after
 * importShareBooks has run.
 */
package com.lormevio.accounting.repository.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.GenerateDefaultUserData;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.ShareBooksFriendsMark;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.event.ShareBookEvent;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.RecordDao;
import com.lormevio.accounting.service.ShareBooksDao;
import com.lormevio.accounting.util.Optional;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class ShareBooksRepositoryImpl implements ShareBooksDao {
    /**
     * Supplies the base version for writes: getLastVersion on the create, bundle and default-bill
     * paths, and loadLastFinishedSyncTime for reordering.
     */
    private RecordDao versionSource;
    /**
     * Filled by each applySyncData run with book id mapped to (old state, new state) of the
     * current user's membership; it is cleared at the start of every import and read through
     * loadBookCounts.
     */
    private Map<String, Pair<Integer, Integer>> stateChanges = new HashMap<>(2);

    public ShareBooksRepositoryImpl(RecordDao versionSource) {
        this.versionSource = versionSource;
    }

    @Override
    public Single<List<ShareBooks>> listShareBooks(final Context context, final String userId) {
        // The application context is captured so the deferred subscribe body does not hold the
        // caller's context.
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<ShareBooks>>() {
            @Override
            public void subscribe(SingleEmitter<List<ShareBooks>> e) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<ShareBooks, String> shareBooksBuilder = dbHelper.getShareBooksDao().queryBuilder();
                    QueryBuilder<ShareBooksMember, Long> mbmBuilder = dbHelper.getShareBooksMemberDao().queryBuilder();
                    // and(2) joins the two eq clauses, so only memberships of userId with state 0
                    // qualify; the join then keeps only books that have such a membership.
                    mbmBuilder.where().eq("cmemberid", userId).eq("istate", 0).and(2);
                    mbmBuilder.orderBy("cjoindate", true);
                    // The result combines ordering by the book's iorder with the member's join
                    // date from the joined builder.
                    shareBooksBuilder.join(mbmBuilder).orderBy("iorder", true);
                    e.onSuccess(shareBooksBuilder.query());
                } catch (SQLException e1) {
                    e.onError(e1);
                }
            }
        });
    }

    @Override
    public Single<List<ShareBooks>> listShareBooksByUser(final Context context, final String userId, final String excludeBookId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<ShareBooks>>() {
            @Override
            public void subscribe(SingleEmitter<List<ShareBooks>> emitter) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    final QueryBuilder<ShareBooks, String> shareBookQueryBuilder = dbHelper.getShareBooksDao().queryBuilder();
                    final QueryBuilder<ShareBooksMember, Long> shareMemberQueryBuilder = dbHelper.getShareBooksMemberDao().queryBuilder();
                    shareMemberQueryBuilder.where().eq("cmemberid", userId).eq("istate", 0).and(2);
                    // Same membership filter as listShareBooks, without the join-date ordering,
                    // plus ne to drop the book with id excludeBookId.
                    shareBookQueryBuilder.orderBy("iorder", true)
                            .join(shareMemberQueryBuilder)
                            .where().ne("cbooksid", excludeBookId);
                    emitter.onSuccess(shareBookQueryBuilder.query());
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<ShareBooks> findShareBook(final Context context, final String chargeId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<ShareBooks>() {
            @Override
            public void subscribe(SingleEmitter<ShareBooks> e) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    UserCharge userCharge = dbHelper.getUserChargeDao().queryForId(chargeId);
                    // Only charges whose type equals 6 are resolved; their typeId is used as the
                    // book's primary key. A missing charge or any other type fails with
                    // IllegalArgumentException rather than an empty result.
                    if (userCharge != null && userCharge.getType() == 6) {
                        String ChargeId = userCharge.getTypeId();
                        ShareBooks books = dbHelper.getShareBooksDao().queryForId(ChargeId);
                        e.onSuccess(books);
                    } else {
                        e.onError(new IllegalArgumentException("The userCharge is not a shareBook charge!"));
                    }
                } catch (Exception e1) {
                    // Catches every Exception, not just SQLException, so any failure reaches the
                    // subscriber as an error.
                    e.onError(e1);
                }
            }
        });
    }

    @Override
    public Single<Integer> createShareBook(final Context context, final User user, final ShareBooks shareBooks, final ShareBooksMember member, final ShareBooksFriendsMark mark) {
        final Context appContext = context.getApplicationContext();
        if (shareBooks == null) {
            // Thrown synchronously at call time, before any Single exists, so subscribers never
            // see this failure.
            throw new RuntimeException("ADDSHAREBOOK" + ", shareBook is null");
        }
        return versionSource.getLastVersion(appContext, user.getUserId()).flatMap(new Function<Long, SingleSource<? extends Integer>>() {
            @Override
            public SingleSource<? extends Integer> apply(final Long version) throws Exception {
                final DBHelper dbHelper = DBHelper.getInstance(appContext);
                // The lock is taken before try so the finally unlock only runs once it is held; it
                // covers the whole transaction.
                dbHelper.getWriteLock().lock();
                try {
                    final Dao<ShareBooks, String> shareBooksDao = dbHelper.getShareBooksDao();
                    return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Single<Integer>>() {
                        @Override
                        public Single<Integer> call() throws Exception {
                            // The book takes the version after the one produced by getLastVersion,
                            // on both the create and the update path.
                            shareBooks.setVersion(version + 1L);
                            // Decides between update and create; only a new book gets a fresh
                            // order, so an update keeps the order it was passed with.
                            boolean recordExit = shareBooksDao.queryForId(shareBooks.getBooksId()) != null;
                            if (!recordExit) {
                                // 新账本排在最后：查询到的最大顺序+1
                                int order = (int) shareBooksDao.queryRawValue("select max(iorder) from bk_share_books");
                                // Example: if the highest stored iorder is 4, the new book gets
                                // order 5 and lands last.
                                shareBooks.setOrder(order + 1);
                            }
                            if (recordExit) {
                                shareBooksDao.update(shareBooks);
                            } else {
                                if (member == null || mark == null) {
                                    // Without both a member and a mark nothing is written and the
                                    // Single yields 0; the version set above stays only on the
                                    // in-memory object.
                                    return Single.just(0);
                                }

                                shareBooksDao.create(shareBooks);
                                // Default bills for the new book are stamped with the same
                                // version+1 as the book itself.
                                GenerateDefaultUserData.addBookUserBill(appContext, user.getUserId(), shareBooks.getBooksId(), shareBooks.getParentType(), version + 1);

                                member.setIcon(user.getIcon());
                                // The creator's own mark is always the fixed label "我".
                                mark.setMark("我");

                                DBHelper.getInstance(appContext).getShareBooksMemberDao().create(member);
                                DBHelper.getInstance(appContext).getShareBooksFriendsMarkDao().create(mark);
                            }
                            return Single.just(1);
                        }
                    });
                } catch (SQLException e) {
                    // The SQLException is rethrown unchecked from flatMap, so it arrives at the
                    // subscriber as an error; TransactionManager has already rolled back.
                    throw new RuntimeException(e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public Single<Integer> updateShareBooksOrder(final Context context, final List<ShareBooks> shareBooksList, String userId) {
        final Context appContext = context.getApplicationContext();
        // The version comes from loadLastFinishedSyncTime here, while the create and save paths get it from
        // getLastVersion.
        return versionSource.loadLastFinishedSyncTime(appContext, userId).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(final Long version) {
                final DBHelper dbHelper = DBHelper.getInstance(appContext);
                dbHelper.getWriteLock().lock();
                try {
                    return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            Date now = new Date();
                            Dao<ShareBooks, String> shareBooksDao = dbHelper.getShareBooksDao();
                            for (ShareBooks shareBooks : shareBooksList) {

                                // Each book is reloaded from the database and only its order is
                                // copied from the input, so other fields of the passed objects are
                                // ignored.
                                ShareBooks sb = shareBooksDao.queryForId(shareBooks.getBooksId());
                                if (sb != null) {
                                    sb.setUpdateTime(now);
                                    // Every updated row is marked with operation type 1, the
                                    // current time and version+1 in the same pass.
                                    sb.setOperationType(1);
                                    sb.setVersion(version + 1);
                                    sb.setOrder(shareBooks.getOrder());
                                    shareBooksDao.update(sb);
                                }

                            }
                            // Returns the input size, not the number of rows changed: for three
                            // books of which one no longer exists, two rows are updated and 3 is
                            // returned.
                            return shareBooksList.size();
                        }
                    });
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public Single<Optional<ShareBooks>> getShareBookDetail(final Context context, final String bookId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<ShareBooks>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<ShareBooks>> emitter) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    Dao<ShareBooks, String> shareBooksDao = dbHelper.getShareBooksDao();
                    ShareBooks shareBooks = shareBooksDao.queryForId(bookId);
                    // Wrapping in Optional lets a missing book succeed with an empty value, since
                    // an RxJava 2 Single cannot emit null.
                    emitter.onSuccess(Optional.ofNullable(shareBooks));
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public int deleteAllShareBooks(Context context, String userId) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);
        QueryBuilder<ShareBooksMember, Long> builder = dbHelper.getShareBooksMemberDao().queryBuilder();
        // The subquery yields each book id the user is a member of in any state; the delete
        // removes only those rows from the books table.
        builder.distinct().selectColumns("cbooksid");
        builder.where().eq("cmemberid", userId);
        DeleteBuilder<ShareBooks, String> deleteBuilder = dbHelper.getShareBooksDao().deleteBuilder();
        deleteBuilder.where().in("cbooksid", builder);
        return deleteBuilder.delete();
    }

    @Override
    public boolean importShareBooks(final Context context, final User user, final Iterator<ShareBooks.Raw> booksRaws, final Iterator<ShareBooksMember.Raw> memberRaws, final long fromVersion, final long toVersion) {
        final Context appContext = context.getApplicationContext();
        final DBHelper dbHelper = DBHelper.getInstance(appContext);
        dbHelper.getWriteLock().lock();
        try {
            // The whole merge runs in one transaction, so a failure in either the member or the
            // book pass rolls back both.
            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return applySyncData(appContext, dbHelper, user, booksRaws, memberRaws, fromVersion, toVersion);
                }
            });
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            dbHelper.getWriteLock().unlock();
        }
    }

    private boolean applySyncData(final Context context, DBHelper dbHelper, User user, Iterator<ShareBooks.Raw> booksRaws, Iterator<ShareBooksMember.Raw> memberRaws, long fromVersion, long toVersion) throws SQLException {
        // Cleared first so the map only reflects this import.
        stateChanges.clear();
        JZDao memberDao = dbHelper.getRawDao(ShareBooksMember.Raw.class);
        int memberCount = 0;
        // Prepared once and rebound per row; it looks up an existing membership by the (book id,
        // member id) pair.
        JZFastQuery memberQueryBuilder = (JZFastQuery) memberDao.fastQuery()
                .selectColumns("_id")
                .selectColumns("istate")
                .where().eq("cbooksid", JZWhere.ARG).eq("cmemberid", JZWhere.ARG)
                .and(2)
                .build();
        while (memberRaws.hasNext()) {
            memberCount++;
            final ShareBooksMember.Raw member = memberRaws.next();
            final ShareBooksMember.Raw exist = (ShareBooksMember.Raw) memberQueryBuilder.bindArgs(member.shareBooks, member.memberId).queryForFirst();
            if (exist == null) {
                memberDao.create(member);
            } else {
                // Copying the stored _id makes the update target the existing row instead of
                // inserting a duplicate membership.
                member._id = exist._id;
                memberDao.update(member);
                // Only the current user's own state changes are recorded; a later raw row for the
                // same book overwrites an earlier entry.
                if (exist.state != member.state && user.getUserId().equals(member.memberId)) {
                    stateChanges.put(member.shareBooks, new Pair<>(exist.state, member.state));
                }
            }
        }


        JZDao shareBooksDao = dbHelper.getRawDao(ShareBooks.Raw.class);
        UpdateBuilder shareBooksUpdateBuilder = shareBooksDao.updateBuilder();
        // Before incoming books are merged, every local book row with a version above fromVersion
        // is raised to toVersion+1. Example: fromVersion 10, toVersion 15 turns local versions 11
        // and 12 into 16; rows written afterwards by this loop keep their incoming versions.
        shareBooksUpdateBuilder.updateColumnValue("iversion", toVersion + 1);
        shareBooksUpdateBuilder.where().gt("iversion", fromVersion);
        shareBooksUpdateBuilder.update();

        // The probe loads just the id, write date and operation type, which is all the merge rules
        // below read.
        JZFastQuery shareBookQueryBuilder = (JZFastQuery) shareBooksDao.fastQuery()
                .selectColumns("cbooksid")
                .selectColumns("cwritedate")
                .selectColumns("operatortype")
                .where().eq("cbooksid", JZWhere.ARG)
                .build();
        while (booksRaws.hasNext()) {
            final ShareBooks.Raw books = booksRaws.next();
            final ShareBooks.Raw exist = (ShareBooks.Raw) shareBookQueryBuilder.bindArgs(books.booksId).queryForFirst();
            if (exist == null) {
                shareBooksDao.create(books);
            } else if (stateChanges.containsKey(books.booksId)) {
                // A book whose membership state changed for the current user is always
                // overwritten, before any deletion or timestamp check.
                shareBooksDao.update(books);
            }
            //删除的不用更新
            else if (exist.operationType == 2) {
                continue;
            } else if (books.operationType == 2) {
                // An incoming deletion always overwrites a local row that is not itself deleted.
                shareBooksDao.update(books);
            } else if (exist.updateTime.compareTo(books.updateTime) < 0) {
                // Otherwise the incoming row wins only when its write date is strictly later;
                // equal dates keep the local row.
                shareBooksDao.update(books);
            }
        }

        if (memberCount > 0) {// 成员表有数据
            // 为什么不判断 user 是否是这次导入的账本的成员？
            QueryBuilder<ShareBooksMember, Long> builder = dbHelper.getShareBooksMemberDao().queryBuilder();
            // The check targets the user's current account book from user extras, not the books
            // imported in this run.
            builder.where().eq("cbooksid", user.getUserExtra().getAccountBook().getBooksId())
                    .eq("cmemberid", user.getUserId())
                    .and(2);
            ShareBooksMember shareBooksMember = builder.queryForFirst();// 自己是这个账本的成员
            if (shareBooksMember != null && shareBooksMember.getState() == 1) {// 自己已不在这个账本中
                // Posted only when at least one member row arrived and the current user's
                // membership in that book has state 1.
                JZApp.getEBus().post(new ShareBookEvent(1, true));
            }
        }

        // Always true; failures leave this method as exceptions instead.
        return true;
    }

    @Override
    public Single<Map<String, Pair<Integer, Integer>>> loadBookCounts() {
        // Emits the same map instance that applySyncData fills, so its contents change when the
        // next import clears and refills it.
        return Single.just(stateChanges);
    }

    @Override
    public List<ShareBooks.Raw> loadRawShareBooks(Context context, String userId, long fromVersion) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);
        QueryBuilder<ShareBooksMember.Raw, ?> memberQueryBuilder = dbHelper.getRawDao(ShareBooksMember.Raw.class).queryBuilder();
        // Only books the user holds an active membership in (state 0) are selected, joined on
        // cbooksid.
        memberQueryBuilder.where().eq("cmemberid", userId).eq("istate", 0).and(2);
        QueryBuilder<ShareBooks.Raw, ?> shareBooksQueryBuilder = dbHelper.getRawDao(ShareBooks.Raw.class).queryBuilder();
        // Returns rows changed after fromVersion, which is the counterpart of the version bump in
        // applySyncData.
        shareBooksQueryBuilder.where().gt("iversion", fromVersion);
        shareBooksQueryBuilder.join("cbooksid", "cbooksid", memberQueryBuilder);
        return shareBooksQueryBuilder.query();
    }

    @Override
    public Single<Integer> saveShareMemberCharges(Context context, String userId, final ShareBooksMember member, final List<UserCharge> charges) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) {
                final DBHelper dbHelper = DBHelper.getInstance(appContext);
                dbHelper.getWriteLock().lock();
                try {
                    int result = TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            int ret = 0;
                            UpdateBuilder<ShareBooksMember, Long> shareBooksMemberLongUpdateBuilder = dbHelper.getShareBooksMemberDao().updateBuilder();
                            // Updates the single membership row matched by book id and member id,
                            // copying its state and leave date from the passed member.
                            shareBooksMemberLongUpdateBuilder.where().eq("cbooksid", member.getShareBooks().getBooksId())
                                    .eq("cmemberid", member.getMemberId())
                                    .and(2);
                            shareBooksMemberLongUpdateBuilder.updateColumnValue("istate", member.getState());
                            shareBooksMemberLongUpdateBuilder.updateColumnValue("cleavedate", member.getLeaveDate());
                            ret += shareBooksMemberLongUpdateBuilder.update();
                            // Charges are optional; each one counts as one change whether it was
                            // inserted or updated.
                            if (charges != null) {
                                Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
                                for (UserCharge charge : charges) {
                                    userChargeDao.createOrUpdate(charge);
                                    ret++;
                                }
                            }
                            // All friend marks of the book are deleted, for every user, not only
                            // the member being saved.
                            DeleteBuilder<ShareBooksFriendsMark, Long> shareBooksFriendsMarksLongDeleteBuilder = dbHelper.getShareBooksFriendsMarkDao().deleteBuilder();
                            shareBooksFriendsMarksLongDeleteBuilder.where().eq("cbooksid", member.getShareBooks().getBooksId());
                            // The total sums every affected row: one membership, three charges and
                            // two deleted marks give 6.
                            ret += shareBooksFriendsMarksLongDeleteBuilder.delete();
                            return ret;
                        }
                    });
                    emitter.onSuccess(result);
                } catch (SQLException e) {
                    emitter.onError(e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public Single<Integer> saveShareBookBundle(final Context context, final String userId, final ShareBooks shareBooks, final List<ShareBooksMember> members, final List<UserCharge> charges, final List<ShareBooksFriendsMark> friendsMarks) {
        final Context appContext = context.getApplicationContext();
        return versionSource.getLastVersion(appContext, userId).flatMap(new Function<Long, Single<Integer>>() {
            @Override
            public Single<Integer> apply(final Long version) {
                final DBHelper dbHelper = DBHelper.getInstance(appContext);
                dbHelper.getWriteLock().lock();
                try {
                    int result = TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            int ret = 0;
                            // The version is used here only for the default bills; the book row
                            // keeps whatever version it carries.
                            GenerateDefaultUserData.addBookUserBill(appContext, userId, shareBooks.getBooksId(), shareBooks.getParentType(), version + 1L);

                            Dao<ShareBooks, String> shareBooksDao = dbHelper.getShareBooksDao();
                            Dao<ShareBooksMember, Long> shareBooksMemberDao = dbHelper.getShareBooksMemberDao();
                            Dao<ShareBooksFriendsMark, Long> shareBooksFriendsMarksDao = dbHelper.getShareBooksFriendsMarkDao();
                            Dao<UserCharge, String> userChargesDao = dbHelper.getUserChargeDao();

                            // 确定 share book 的顺序
                            int order = (int) shareBooksDao.queryRawValue("select max(iorder) from bk_share_books");
                            shareBooks.setOrder(order + 1);
                            DeleteBuilder<UserCharge, String> userChargeStringDeleteBuilder = userChargesDao.deleteBuilder();
                            // Charges of other users in this book are removed before the incoming
                            // charges are stored, while the user's own charges stay.
                            userChargeStringDeleteBuilder.where().eq("cbooksid", shareBooks.getBooksId()).ne("cuserid", userId).and(2);
                            ret += userChargeStringDeleteBuilder.delete();

                            DeleteBuilder<ShareBooksMember, Long> shareBooksMemberLongDeleteBuilder = shareBooksMemberDao.deleteBuilder();
                            // Every membership of the book is deleted and then rebuilt from
                            // members, which must not be null.
                            shareBooksMemberLongDeleteBuilder.where().eq("cbooksid", shareBooks.getBooksId());
                            ret += shareBooksMemberLongDeleteBuilder.delete();
                            DeleteBuilder<ShareBooksFriendsMark, Long> shareBooksFriendsMarksLongDeleteBuilder = shareBooksFriendsMarksDao.deleteBuilder();
                            // Only this user's marks in the book are cleared, matching the marks
                            // recreated below.
                            shareBooksFriendsMarksLongDeleteBuilder.where().eq("cbooksid", shareBooks.getBooksId()).eq("cuserid", userId).and(2);
                            ret += shareBooksFriendsMarksLongDeleteBuilder.delete();

                            ret += shareBooksDao.createOrUpdate(shareBooks).getNumLinesChanged();

                            for (ShareBooksMember member : members) {
                                ret += shareBooksMemberDao.createOrUpdate(member).getNumLinesChanged();
                            }

                            if (charges != null && charges.size() > 0) {
                                for (UserCharge charge : charges) {
                                    UserCharge exist = userChargesDao.queryForId(charge.getChargeId());
                                    if (exist == null) {
                                        userChargesDao.create(charge);
                                    } else if (charge.getUpdateTime().getTime() >= exist.getUpdateTime().getTime()) {
                                        userChargesDao.update(charge);
                                    }
                                    ret++;
                                }
                            }

                            for (ShareBooksFriendsMark mark : friendsMarks) {
                                // A mark the user holds on themselves is always shown as "我". An
                                // empty mark falls back to the first 8 characters of the friend id,
                                // which throws if the id is shorter than 8.
                                if (mark.getFriendId().equals(mark.getUserId())) {
                                    mark.setMark("我");
                                } else if (TextUtils.isEmpty(mark.getMark())) {
                                    mark.setMark(mark.getFriendId().substring(0, 8));
                                }
                                // Marks are created, not upserted, so friendsMarks must not be
                                // null and relies on the delete above to avoid duplicates.
                                ret += shareBooksFriendsMarksDao.create(mark);
                            }

                            return ret;
                        }
                    });
                    return Single.just(result);
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public Single<Integer> addShareBooksDefaultBills(Context context, final String userId, final List<ShareBooks> shareBooksList) {
        final Context appContext = context.getApplicationContext();
        // Adds default bills for each book at version+1 and returns the sum of addBookUserBill
        // results; this method itself takes no write lock or transaction.
        return versionSource.getLastVersion(appContext, userId).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(final Long version) throws Exception {
                int ret = 0;
                for (ShareBooks shareBooks : shareBooksList) {
                    ret += GenerateDefaultUserData.addBookUserBill(appContext, userId, shareBooks.getBooksId(), shareBooks.getParentType(), version + 1);
                }
                return ret;
            }
        });
    }
}
