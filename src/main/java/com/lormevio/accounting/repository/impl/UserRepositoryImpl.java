/*
 * Keeps User rows and their UserExtra records in the local ORMLite database through DBHelper, and
 * returns most results as RxJava Singles whose work runs only when subscribed. Writes take
 * DBHelper's write lock and release it in finally. Several reads go through loadUserWithExtra,
 * which repairs a missing extra record or an invalid current account book and fills in the full
 * book before returning the user. saveUserInfo bases the version it stores on versionProvider.
 * loadRawUsers and restoreRawUsers are synchronous and move user rows in and out by version.
 */
package com.lormevio.accounting.repository.impl;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.GenerateDefaultUserData;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.RecordDao;
import com.lormevio.accounting.service.UserDao;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.PrefUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class UserRepositoryImpl implements UserDao {

    private Logger2 logger = new Logger2();
    /**
     * Only saveUserInfo reads it, asking it for the user's last version with getLastVersion.
     */
    private RecordDao versionProvider;

    public UserRepositoryImpl(RecordDao versionProvider) {
        this.versionProvider = versionProvider;
    }

    @Override
    public Single<User> queryCurrentUser(Context context) {
        // Keeping only the application context stops the deferred subscribe work from holding the
        // caller's context, which may be an Activity.
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<User>() {
            @Override
            public void subscribe(SingleEmitter<User> e) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<User, String> builder = dbHelper.getUserDao().queryBuilder();
                    // The user who is not logged in is the row whose username and mobile number
                    // are both null. hasUser uses the opposite test.
                    builder.where().isNull("cusername").and().isNull("cmobileno");
                    User user = builder.queryForFirst();
                    // blockingGet subscribes to generateNewUser on this same thread and waits, so
                    // the new row and its default data exist before the reload below.
                    if (user == null)
                        user = generateNewUser(appContext).blockingGet();
                    // Reloading by id returns the user with a repaired extra and a fully loaded
                    // current account book, not the bare row.
                    User newUser = loadUserWithExtra(dbHelper, user.getUserId());
                    e.onSuccess(newUser);
                } catch (SQLException e1) {
                    logger.d("getDefaultUser failed", e1);
                    e.onError(e1);
                }
            }
        });
    }

    @Override
    public Single<User> generateNewUser(Context context) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<User>() {
            @Override
            public void subscribe(SingleEmitter<User> e) {
                // The new user gets a random UUID id, the current time in milliseconds as its
                // version, and operation type 0.
                Date now = new Date();
                User user = new User();
                user.setUserId(UUID.randomUUID().toString());
                // The source string must parse as an integer. A NumberFormatException thrown here
                // leaves subscribe, and Single.create passes it on to the subscriber as an error.
                user.setSource(Integer.valueOf(AppUtils.getSourceString(appContext)));
                user.setVersion(System.currentTimeMillis());
                user.setOperationType(0);
                user.setUpdateTime(now);
                user.setIMEI(AppUtils.getDeviceId(appContext));
                UserExtra userExtra = new UserExtra(user);
                // The default current book is a BooksType whose id equals the user id.
                // loadUserWithExtra and updateUser rely on the same rule when they fall back to a
                // user's own book.
                userExtra.setCurBooksType(new BooksType(user.getUserId()));
                user.setUserExtra(userExtra);
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                // The lock is held from the user insert through the extra insert, so the user, its
                // default data and its extra are written as one locked step.
                dbHelper.getWriteLock().lock();
                try {
                    // The user row is written before the default data and the extra, which are
                    // both keyed by its id.
                    dbHelper.getUserDao().create(user);
                    GenerateDefaultUserData.addDefaultData(appContext, user.getUserId());
                    dbHelper.getUserExtraDao().create(userExtra);
                    PrefUtils.putString(appContext, "SP_NO_LOGIN_USER_CREATE_DATE",
                            String.valueOf(System.currentTimeMillis()));
                    e.onSuccess(loadUserWithExtra(dbHelper, user.getUserId()));
                } catch (Exception e1) {
                    logger.d("generateNewUser failed", e1);
                    e.onError(e1);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
            }
        });

    }

    @Override
    public Single<User> queryUserByName(Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<User>() {
            @Override
            public void subscribe(SingleEmitter<User> e) throws Exception {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                Dao<User, String> userDao = dbHelper.getUserDao();
                User user = userDao.queryForId(userId);
                if (user != null) {
                    e.onSuccess(user);
                    return;
                }
                user = new User(userId);
                user.setOperationType(0);
                // Date(0) is the epoch, so the placeholder's update time is earlier than any real
                // one.
                user.setUpdateTime(new Date(0));
                user.setIMEI(AppUtils.getDeviceId(appContext));
                user.setNickName("merge");
                UserExtra userExtra = new UserExtra(user);
                userExtra.setCurBooksType(new BooksType(user.getUserId()));
                user.setUserExtra(userExtra);
                dbHelper.getWriteLock().lock();
                try {
                    userDao.create(user);
                    dbHelper.getUserExtraDao().create(userExtra);
                    e.onSuccess(user);
                } catch (Exception e1) {
                    logger.d("generateNewUser failed", e1);
                    e.onError(e1);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
            }
        });

    }

    @Override
    public Single<User> queryUserById(Context context, final String uid) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<User>() {
            @Override
            public void subscribe(SingleEmitter<User> e) {
                // A null or empty uid ends in an error without any database access.
                if (TextUtils.isEmpty(uid)) {
                    e.onError(new NullPointerException("uid is null!"));
                    return;
                }
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    e.onSuccess(loadUserWithExtra(dbHelper, uid));
                } catch (SQLException e1) {
                    logger.d("getUserById failed, uid->" + uid, e1);
                    e.onError(e1);
                }
            }
        });

    }

    /**
     * Returns null when no row has this id. If the user has no extra, or the extra has no current
     * book, the method reloads the extra by user id or builds a new one. It then resets the
     * current book to the user's own BooksType when the book is missing, has operation type 2, or
     * is a shared book the user no longer belongs to. It saves what it changed, and it does not
     * take the write lock itself.
     */
    private User loadUserWithExtra(DBHelper dbHelper, String userid) throws SQLException {
        User user = dbHelper.getUserDao().queryForId(userid);
        if (user == null)
            return null;
        boolean needUpdateUser = false;
        boolean needUpdateExtra = false;
        UserExtra userExtra = user.getUserExtra();
        // repair the extra when it or its current book is missing
        if (userExtra == null || userExtra.getAccountBook() == null) {
            // The user row is rewritten only when it had no extra attached at all, not when only
            // the book was missing.
            needUpdateUser = userExtra == null;
            boolean extraCreated = false;
            userExtra = dbHelper.getUserExtraDao().queryForId(userid);
            if (userExtra == null) {
                userExtra = new UserExtra(userid);
                extraCreated = true;
            }

            if (userExtra.getAccountBook() == null ||
                    userExtra.getAccountBook().getOperationType() == 2) {
                needUpdateExtra = true;
            } else if (userExtra.isShareBook()) {
                QueryBuilder<ShareBooksMember, Long> builder = dbHelper.getShareBooksMemberDao().queryBuilder();
                // and(3) joins the three clauses into one AND. The query finds a member row for
                // this book and this user whose istate is not 0. For example, if the user's member
                // row has istate 0, nothing matches and the book is reset.
                builder.where()
                        .eq("cbooksid", userExtra.getAccountBook().getBooksId())
                        .eq("cmemberid", userid)
                        .ne("istate", 0).and(3);
                ShareBooksMember res = builder.queryForFirst();
                if (res == null) {
                    needUpdateExtra = true;
                }
            }
            if (needUpdateExtra) {
                // The fallback book is looked up with the user id, which is the id of the user's
                // own default books type.
                userExtra.setCurBooksType(dbHelper.getBooksTypeDao().queryForId(userid));
            } else {
                // When the book is kept, the extra still has to be written if it was only just
                // built in memory.
                needUpdateExtra = extraCreated;
            }
        }

        user.setUserExtra(userExtra);
        if (needUpdateExtra) {
            // createOrUpdate covers both the newly built extra and one that already has a row.
            dbHelper.getUserExtraDao().createOrUpdate(userExtra);
            user.setUserExtra(userExtra);
        }
        if (needUpdateUser)
            dbHelper.getUserDao().update(user);
        // load the full account book when only its id is set
        AccountBook curAccountBook = userExtra.getAccountBook();
        // A book with an empty name is only an id reference. It is replaced by the full record
        // from the shared-book or books-type DAO, chosen by the share flag.
        if (TextUtils.isEmpty(curAccountBook.getName())) {
            if (userExtra.isShareBook())
                curAccountBook = dbHelper.getShareBooksDao().queryForId(curAccountBook.getBooksId());
            else
                curAccountBook = dbHelper.getBooksTypeDao().queryForId(curAccountBook.getBooksId());
            userExtra.setAccountBook(curAccountBook);
        }

        return user;
    }

    @Override
    public Single<Long> saveUserInfo(Context context, @NonNull final User user) {
        final Context appContext = context.getApplicationContext();
        // The user's version is derived from the value supplied by getLastVersion; saveUser stores v
        // + 1, e.g. 41 becomes 42, and still returns v.
        return versionProvider.getLastVersion(appContext, user.getUserId()).map(new Function() {

            @Override
            public Object apply(Object o) throws Exception {
                // The raw Function hands the version over as Object, so it is cast back to Long
                // here.
                return saveUser((Long) o);
            }

            Long saveUser(Long v) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                dbHelper.getWriteLock().lock();
                try {
                    user.setUpdateTime(new Date());
                    user.setVersion(v + 1);
                    // Operation type 1 marks an edited user. The create paths here store 0.
                    user.setOperationType(1);
                    dbHelper.getUserDao().update(user);
                    // The extra is written only when one is attached. Otherwise only the user row
                    // changes.
                    if (user.getUserExtra() != null)
                        dbHelper.getUserExtraDao().update(user.getUserExtra());
                } catch (SQLException e1) {
                    logger.d("save user msg failed ->" + String.valueOf(user), e1);
                    // Wrapping the exception lets map turn the failure into an error of the
                    // returned Single.
                    throw new RuntimeException(e1);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
                return v;
            }
        });

    }

    @Override
    public List<User> loadRawUsers(Context context, User user, long version) throws SQLException {
        QueryBuilder builder = DBHelper.getInstance(context).getUserDao().queryBuilder();
        builder.where().eq("cuserid", user.getUserId()).gt("iversion", version).and(2);
        return builder.query();
    }

    @Override
    public boolean restoreRawUsers(Context context, Iterator<User.Raw> list) {

        DBHelper dbHelper = DBHelper.getInstance(context);
        dbHelper.getWriteLock().lock();
        boolean rs = true;
        try {
            JZDao<User.Raw, String> dao = dbHelper.getRawDao(User.Raw.class);

            User curUser = JZApp.getCurrentUser();
            while (list.hasNext()) {
                User.Raw raw = list.next();
                // The extra reference is set to the user's id because UserExtra records are keyed
                // by user id.
                raw.userExtra = raw.userId;
                dao.createOrUpdate(raw);
                // When the restored row belongs to the app's current user, the in-memory user is
                // reloaded, so it matches the database and has a repaired extra.
                if (curUser.getUserId().equals(raw.userId)) {
                    JZApp.setCurrentUser(loadUserWithExtra(dbHelper, raw.userId));
                }
            }
        } catch (SQLException e) {
            logger.d("mergeUserList failed!", e);
            rs = false;
        } finally {
            dbHelper.getWriteLock().unlock();
        }
        return rs;
    }

    @Override
    public Single<Boolean> hasUser(Context context) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(SingleEmitter<Boolean> e) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    QueryBuilder builder = dbHelper.getUserDao().queryBuilder();
                    // This is true when any row has a mobile number or a username, which is the
                    // opposite of the test that finds the user who is not logged in.
                    builder.where().isNotNull("cmobileno").or().isNotNull("cusername");
                    User user = (User) builder.queryForFirst();
                    e.onSuccess(user != null);
                } catch (SQLException e1) {
                    logger.d("check hasLoginUser failed!", e1);
                    e.onError(e1);
                }
            }
        });

    }

    @Override
    public Single<List<User>> queryAllUsers(Context context) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<User>>() {
            @Override
            public void subscribe(SingleEmitter<List<User>> e) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    e.onSuccess(dbHelper.getUserDao().queryForAll());
                } catch (SQLException e1) {
                    e.onError(e1);
                }
            }
        });

    }

    @Override
    public Single<User> updateUser(Context context, final User oldUser, final String newUserId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<User>() {
            @Override
            public void subscribe(SingleEmitter<User> e) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                dbHelper.getWriteLock().lock();
                try {
                    Dao<User, String> userDao = dbHelper.getUserDao();
                    User user = loadUserWithExtra(dbHelper, oldUser.getUserId());
                    user.setUserId(newUserId);
                    Date now = new Date();
                    user.setOperationType(0);
                    user.setUpdateTime(now);
                    // The version is one past the current clock. For example, a reading of 1,000
                    // ms gives version 1,001.
                    user.setVersion(now.getTime() + 1);
                    UserExtra extra = user.getUserExtra();
                    if (extra != null) {
                        extra.setUserId(newUserId);
                    } else {
                        extra = new UserExtra(newUserId);
                    }
                    user.setUserExtra(extra);
                    userDao.deleteById(oldUser.getUserId());
                    userDao.create(user);
                    UpdateBuilder<UserExtra, String> builder = dbHelper.getUserExtraDao().updateBuilder();
                    // Setting cbookstype to the new id points the current book at the new user's
                    // own books type. Clearing curissharebook and sharebook drops any shared book.
                    builder.updateColumnValue("cuserid", newUserId)
                            .updateColumnValue("cbookstype", newUserId)
                            .updateColumnValue("curissharebook", 0)
                            .updateColumnValue("sharebook", null);
                    builder.where().eq("cuserid", oldUser.getUserId());
                    builder.update();
                    e.onSuccess(user);
                } catch (SQLException e1) {
                    e.onError(e1);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }

            }
        });
    }
}
