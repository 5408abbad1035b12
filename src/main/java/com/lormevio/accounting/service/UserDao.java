/*
 * Declares user storage: the current user, lookups by name and id, all users, saving, generating
 * and changing a user's id, each through an RxJava Single, plus a raw load and restore pair that
 * returns directly.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import io.reactivex.Single;

import com.lormevio.accounting.db.User;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public interface UserDao {

    Single<User> queryCurrentUser(Context context);

    Single<Long> saveUserInfo(Context context, @android.support.annotation.NonNull User user);

    Single<User> updateUser(Context context, User oldUser, String newUserId);

    /**
     * Returns User objects, not User.Raw, while restoreRawUsers takes User.Raw rows and no
     * version, so the load output is not fed back in unchanged.
     */
    List<User> loadRawUsers(Context context, User user, long version) throws SQLException;

    boolean restoreRawUsers(Context context, Iterator<User.Raw> list);

    Single<User> generateNewUser(Context context);

    Single<User> queryUserByName(Context context, String userId);

    Single<User> queryUserById(Context context, String uid);

    Single<Boolean> hasUser(Context context);

    Single<List<User>> queryAllUsers(Context context);

}
