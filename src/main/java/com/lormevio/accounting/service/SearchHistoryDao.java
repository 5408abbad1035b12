/*
 * Declares asynchronous search-history operations for a user (listing, inserting and deleting
 * entries), each delivering its result through an RxJava Single.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import io.reactivex.Single;

import com.lormevio.accounting.db.SearchHistory;

import java.util.List;

public interface SearchHistoryDao {
    Single<List<SearchHistory>> listSearchHistory(Context context, String userId, int size);

    Single<Integer> insertSearchHistory(Context context, SearchHistory searchHistory);

    /**
     * Takes only a user ID, whereas deleteSearchEntry takes a single history entry.
     */
    Single<Integer> deleteSearchHistory(Context context, String userId);

    Single<Integer> deleteSearchEntry(Context context, SearchHistory searchHistory);
}
