package com.lormevio.accounting.service;

import android.content.Context;

import b.a.ak;

import com.lormevio.accounting.db.SearchHistory;

import java.util.List;

/**
 * Data access for search history, scoped by book.
 */
public interface SearchHistoryDao {
    /**
     * Lists at most limit history entries of a book.
     */
    ak<List<SearchHistory>> listSearchHistory(Context context, String bookId, int limit);

    /**
     * Inserts one search entry and emits the affected row count.
     */
    ak<Integer> insertSearchHistory(Context context, SearchHistory searchHistory);

    /**
     * Deletes all search history of a book, whereas deleteSearchEntry removes a single entry.
     */
    ak<Integer> deleteSearchHistory(Context context, String bookId);

    /**
     * Deletes the given single history entry.
     */
    ak<Integer> deleteSearchEntry(Context context, SearchHistory entry);
}
