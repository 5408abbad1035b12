/*
 * Keeps each user's search strings in the search history table, read back ordered by ctime with
 * the latest first, and written as one entry per user and string. Every method returns a Single
 * that opens the shared DBHelper only on subscription and passes failures to onError. The three
 * writing methods also hold the helper's write lock across their read and write, and release it in
 * finally.
 */
package com.lormevio.accounting.repository.impl;

import android.content.Context;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.SearchHistory;
import com.lormevio.accounting.service.SearchHistoryDao;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.List;

public class SearchHistoryRepositoryImpl implements SearchHistoryDao {
    @Override
    public Single<List<SearchHistory>> listSearchHistory(Context context, final String userId, final int size) {

        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<SearchHistory>>() {
            @Override
            public void subscribe(SingleEmitter<List<SearchHistory>> emitter) {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    QueryBuilder<SearchHistory, Long> builder = helper.getSearchHistoryDao().queryBuilder();
                    builder.where().eq("cuserid", userId);
                    // false sorts descending, so together with limit the newest size entries come
                    // back; with size 3 and five rows, only the three with the highest ctime are
                    // returned.
                    builder.orderBy("ctime", false);
                    builder.limit((long) size);
                    emitter.onSuccess(builder.query());
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<Integer> insertSearchHistory(Context context, final SearchHistory searchHistory) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) {
                DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                try {
                    Dao<SearchHistory, Long> dao = helper.getSearchHistoryDao();
                    QueryBuilder<SearchHistory, Long> builder = dao.queryBuilder();
                    // and(2) makes the lookup match the user and the exact search string together.
                    builder.where().eq("cuserid", searchHistory.getUserId()).eq("csearchstr", searchHistory.getSearchStr()).and(2);
                    SearchHistory history = builder.queryForFirst();
                    // A repeated search only refreshes the stored entry's date, which keeps a
                    // single row per user and string instead of adding a duplicate.
                    if (history != null) {
                        history.setDate(searchHistory.getDate());
                        dao.update(history);
                    } else {
                        dao.create(searchHistory);
                    }
                    // Yields 1 for both the refresh and the insert, not the DAO's row count.
                    emitter.onSuccess(1);
                } catch (Exception e) {
                    emitter.onError(e);
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public Single<Integer> deleteSearchEntry(Context context, final SearchHistory searchHistory) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) {
                DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                try {
                    DeleteBuilder<SearchHistory, Long> builder = helper.getSearchHistoryDao().deleteBuilder();
                    // Deletes every row of this user with the same search string and yields how
                    // many were removed, 0 if none matched.
                    builder.where().eq("cuserid", searchHistory.getUserId()).eq("csearchstr", searchHistory.getSearchStr()).and(2);
                    emitter.onSuccess(builder.delete());
                } catch (Exception e) {
                    emitter.onError(e);
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public Single<Integer> deleteSearchHistory(Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) {
                DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                try {
                    DeleteBuilder<SearchHistory, Long> builder = helper.getSearchHistoryDao().deleteBuilder();
                    // Clears all of the user's history; yields 0 when there was none.
                    builder.where().eq("cuserid", userId);
                    emitter.onSuccess(builder.delete());
                } catch (Exception e) {
                    emitter.onError(e);
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }
}
