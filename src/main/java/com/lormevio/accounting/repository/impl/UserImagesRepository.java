/*
 * Stores and reads a user's image rows through ORMLite. queryImagesByUser lists the images that
 * are not soft-deleted. insertImages stamps every image with one write time and with the last
 * version plus one from RecordDao, then creates or updates them all in one transaction.
 * deleteAllImages removes the user's rows outright. loadRawImages and restoreRawImages support
 * syncing: the first returns rows newer than a version, and the second moves local versions above
 * minVersion to version plus one, then inserts unknown images and replaces those whose local write
 * date is older.
 */
package com.lormevio.accounting.repository.impl;

import android.content.Context;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.service.RecordDao;
import com.lormevio.accounting.service.UserImagesDao;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public class UserImagesRepository implements UserImagesDao {

    /**
     * Gives the last version that insertImages adds one to.
     */
    private RecordDao recordDao;

    public UserImagesRepository(RecordDao recordDao) {
        this.recordDao = recordDao;
    }

    @Override
    public Single<List<UserImages>> queryImagesByUser(final Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<UserImages>>() {
            @Override
            public void subscribe(SingleEmitter<List<UserImages>> emitter) throws Exception {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                QueryBuilder<UserImages, String> qb = dbHelper.getUserImagesDao().queryBuilder();
                qb.orderBy("imageid", true);
                // and(2) joins the two previous clauses, so only rows with this pid and an
                // operation type other than 2 are returned, in imageid order.
                qb.where().eq("pid", userId).ne("operatortype", 2).and(2);
                List<UserImages> result = new ArrayList<>();
                List<UserImages> images = qb.query();
                // Copying into a new list means the Single always emits a non-null list, which is
                // empty when nothing matches.
                if (images != null) {
                    result.addAll(images);
                }
                emitter.onSuccess(result);
            }
        });
    }

    @Override
    public Single<Integer> insertImages(final Context context, final List<UserImages> images) {
        final Context appContext = context.getApplicationContext();
        // A null or empty list emits 0 at once, without reading a version or touching the
        // database.
        if (images != null && images.size() > 0) {
            // The version comes from the first image's user, and every image in the list is
            // stamped with it.
            return recordDao.getLastVersion(appContext, images.get(0).getUserId()).map(new Function<Long, Integer>() {
                @Override
                public Integer apply(final Long version) throws Exception {
                    final DBHelper dbHelper = DBHelper.getInstance(appContext);
                    dbHelper.getWriteLock().lock();
                    try {
                        // The transaction makes the batch all or nothing: if any createOrUpdate
                        // throws, the images already written are rolled back.
                        return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                            @Override
                            public Integer call() throws Exception {
                                Dao<UserImages, String> dao = dbHelper.getUserImagesDao();
                                // All images in the batch share one write date. That date is what
                                // restoreRawImages compares.
                                Date now = new Date();
                                int result = 0;
                                for (UserImages image : images) {
                                    image.setWriteDate(now);
                                    image.setVersion(version + 1);
                                    Dao.CreateOrUpdateStatus status = dao.createOrUpdate(image);
                                    // Each createOrUpdate adds its changed-row count, so a list of
                                    // three images usually sums to 3.
                                    result += status.getNumLinesChanged();
                                }
                                return result;
                            }
                        });
                    } finally {
                        // There is no catch. An exception leaves map after the unlock and arrives
                        // as an error on the Single.
                        dbHelper.getWriteLock().unlock();
                    }
                }
            });
        }
        return Single.just(0);
    }

    @Override
    public int deleteAllImages(Context context, String userId) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);
        // This deletes every row for the user and returns the number deleted. It filters on
        // cuserid, while the image query filters on pid.
        DeleteBuilder<UserImages, String> builder = dbHelper.getUserImagesDao().deleteBuilder();
        builder.where().eq("cuserid", userId);
        return builder.delete();
    }

    @Override
    public List<UserImages.Raw> loadRawImages(Context context, String userId, long version) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);
        JZDao<UserImages.Raw,String> dao = dbHelper.getRawDao(UserImages.Raw.class);
        QueryBuilder<UserImages.Raw,String> qb = dao.queryBuilder();
        // Returns this user's rows whose iversion is strictly greater than the given version,
        // including soft-deleted ones.
        qb.where().eq("cuserid",userId).gt("iversion",version).and(2);
        return qb.query();
    }

    @Override
    public boolean restoreRawImages(Context context, Iterator<UserImages.Raw> rawIterator, long minVersion, long version) {
        DBHelper dbHelper = DBHelper.getInstance(context);
        dbHelper.getWriteLock().lock();
        try {
            JZDao<UserImages.Raw,String> dao = dbHelper.getRawDao(UserImages.Raw.class);
            UpdateBuilder<UserImages.Raw,String> updateBuilder = dao.updateBuilder();
            // Every local row whose iversion is above minVersion is moved to version plus one
            // before the incoming rows are applied.
            updateBuilder.updateColumnValue("iversion",version + 1);
            updateBuilder.where().gt("iversion",minVersion);
            updateBuilder.update();
            // Only the write date is selected, because the merge reads nothing else from the local
            // row.
            JZFastQuery<UserImages.Raw,String> query = dao.fastQuery()
                    .selectColumns("cwritedate")
                    .where().eq("imageid", JZWhere.ARG)
                    .build();
            while (rawIterator.hasNext()) {
                UserImages.Raw raw = rawIterator.next();
                UserImages.Raw old = query.bindArgs(raw.imageId).queryForFirst();
                if (old == null) {
                    dao.create(raw);
                } else {
                    // An incoming row replaces the local one only if its write date is strictly
                    // later; a local row with an equal or later date is kept.
                    if (old.writeDate.compareTo(raw.writeDate) < 0) {
                        dao.update(raw);
                    }
                }
            }

        } catch (SQLException e) {
            // A SQL failure is rethrown unchecked, so this method only ever returns true, and only
            // after every row has been processed.
            throw new RuntimeException(e);
        } finally {
            dbHelper.getWriteLock().unlock();
        }
        return true;
    }
}
