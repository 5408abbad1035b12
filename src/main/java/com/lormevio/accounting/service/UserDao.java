package com.lormevio.accounting.service;

import android.content.Context;

import b.a.ak;

import com.lormevio.accounting.db.User;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Access to user records, including the current and logged-in user.
 */
public interface UserDao {

    ak<User> queryCurrentUser(Context context);

    ak<Long> insertUser(Context context, @android.support.annotation.af User user);

    ak<User> updateUser(Context context, User user, String userId);

    /**
     * Unlike the other raw loaders, this one takes a User object and returns full User entities.
     */
    List<User> loadRawUsers(Context context, User user, long offset) throws SQLException;

    /**
     * Has no lastUpdate or lastId, unlike the other restore methods.
     */
    boolean restoreRawUsers(Context context, Iterator<User.Raw> iterator);

    ak<User> queryLoginUser(Context context);

    ak<User> queryUserByName(Context context, String userId);

    ak<User> queryUserById(Context context, String memberId);

    ak<Boolean> hasUser(Context context);

    ak<List<User>> queryAllUsers(Context context);

}
