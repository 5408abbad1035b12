/*
 * Declares storage for a user's images: a list query and a batch insert through RxJava Singles,
 * plus raw load, raw restore and delete-all methods that return their results directly.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import io.reactivex.Single;

import com.lormevio.accounting.db.UserImages;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public interface UserImagesDao {

    Single<List<UserImages>> queryImagesByUser(Context context, String userId);

    /**
     * Loads the user's raw rows whose version is above the given version.
     */
    List<UserImages.Raw> loadRawImages(Context context, String userId, long version) throws SQLException;

    /**
     * Takes its rows through an iterator together with two long version bounds, and reports only a
     * boolean.
     */
    boolean restoreRawImages(Context context, Iterator<UserImages.Raw> rawIterator, long minVersion, long version);

    Single<Integer> insertImages(Context context, List<UserImages> images);

    int deleteAllImages(Context context, String userId) throws SQLException;
}
