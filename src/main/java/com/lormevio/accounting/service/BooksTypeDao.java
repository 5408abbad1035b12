package com.lormevio.accounting.service;

import android.content.Context;

import io.reactivex.Single;

import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.util.Optional;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Book and category types per user, plus the account books that use them.
 */
public interface BooksTypeDao {

    Single<Integer> insertBooksType(Context context, BooksType booksType);

    Single<Optional<BooksType>> queryBooksTypeById(Context context, String booksId);

    Single<List<BooksType>> queryBooksTypesForUser(Context context, String userId);

    Single<List<BooksType>> queryAllBooksTypes(Context context);

    Single<Optional<BooksType>> queryBooksTypeRecord(Context context, String booksId);

    /**
     * Moves the bill types, charges and auto configs of one book to another, under a new version.
     */
    Single<Boolean> mergeBooksData(Context context, String userId, String fromBooksId, String toBooksId);

    Single<List<BooksType>> queryBooksTypesByName(Context context, String userId, String name);

    /**
     * Marks the given book deleted for the user, together with its charges and related rows.
     */
    Single<Integer> deleteBooksType(Context context, String desUserId, BooksType booksType);

    Single<List<AccountBook>> queryAccountBooks(Context context, String userId);

    Single<Integer> updateBooksTypeOrder(Context context, List<BooksType> booksTypes);

    int deleteAllBooksTypes(Context context, String userId) throws SQLException;

    /**
     * Loads the user's raw rows whose version is above fromVersion.
     */
    List<BooksType.Raw> loadRawBooksTypes(Context context, String userId, long fromVersion) throws SQLException;

    /**
     * Unlike most restore methods, this one also needs the current user.
     */
    boolean restoreRawBooksTypes(Context context, User user, Iterator<BooksType.Raw> rawIterator, long fromVersion, long toVersion);
}
