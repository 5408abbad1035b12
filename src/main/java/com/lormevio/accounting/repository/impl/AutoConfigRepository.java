/*
 * Stores and reads a user's recurring-charge configuration rows through ORMLite, and most methods
 * wrap their work in RxJava Singles that run when subscribed. The insert, update and delete
 * methods first get the user's last version from RecordDao. Each then stamps the row with that
 * version plus one, an update time and an operation type, and writes it while holding DBHelper's
 * shared write lock. Operation type 2 works as a soft delete, and the list queries leave those
 * rows out. Insert and delete then run AutoChargeGenerator and add its count to the result. The
 * Raw methods load rows newer than a version and merge incoming rows by update time inside a
 * transaction.
 */
package com.lormevio.accounting.repository.impl;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.AutoConfigDao;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.ImageUploadDao;
import com.lormevio.accounting.service.RecordDao;
import com.lormevio.accounting.sync.AutoChargeGenerator;
import com.lormevio.accounting.util.Logger2;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

public class AutoConfigRepository implements AutoConfigDao {

    private Logger2 logger;
    /**
     * Gives the last version that each insert, update or delete builds its new version from.
     */
    private RecordDao recordDao;

    public AutoConfigRepository(RecordDao rd) {
        logger = new Logger2();
        recordDao = rd;
    }

    @Override
    public Single<Integer> insertAutoConfig(final Context context, final AutoConfig config) {
        // The version comes from getLastVersion, so the write runs only after that Single emits. If
        // it fails, nothing below runs.
        return recordDao.getLastVersion(context, config.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) {
                // The write lock is shared through the DBHelper singleton, so this write is
                // serialized with the other locked writes on the same database.
                DBHelper dbHelper = DBHelper.getInstance(context);
                dbHelper.getWriteLock().lock();
                try {
                    Date today = new Date();
                    config.setUpdateTime(today);
                    // Each write moves the version one past the last one, so a last version of 41
                    // stamps this row with 42.
                    config.setVersion(version + 1);
                    config.setOperationType(1);
                    Dao<AutoConfig, String> dao = dbHelper.getAutoConfigDao();
                    // The stored row decides between create and update, and it is also passed on
                    // so its image can be compared with the new one.
                    AutoConfig old = dao.queryForId(config.getConfigId());
                    checkAutoConfigImageState(context,old,config);
                    // The result is the row count from create or update plus the number of charges
                    // that AutoChargeGenerator reports for this user.
                    int result = old == null ? dao.create(config) : dao.update(config);
                    result += new AutoChargeGenerator().generateCharges(context, config.getUserId());
                    return result;
                } catch (SQLException e) {
                    // A SQLException does not fail the Single. It succeeds with 0 instead, so
                    // callers must treat 0 as the failure signal.
                    logger.d("addOrModifyChargeRecord failed", e);
                    return 0;
                } finally {
                    // The lock is released in finally so that a failed write, or one that throws
                    // something other than SQLException, cannot leave it held.
                    dbHelper.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public Single<List<AutoConfig>> queryAutoConfigs(final Context context, final String userId) {
        // The deferred query keeps only the application context, not the caller's context.
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<AutoConfig>>() {
            @Override
            public void subscribe(SingleEmitter<List<AutoConfig>> emitter) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    QueryBuilder<AutoConfig, String> qb = dbHelper.getAutoConfigDao().queryBuilder();
                    // and(2) joins the two previous clauses, so only this user's rows that are not
                    // soft-deleted with operation type 2 are returned.
                    qb.where().eq("cuserid", userId).ne("operatortype", 2).and(2);
                    // Newest bill date comes first, and ties are ordered by itype ascending.
                    qb.orderBy("cbilldate", false).orderBy("itype", true);
                    List<AutoConfig> autoConfigs = qb.query();
                    for (AutoConfig config : autoConfigs) {
                        // The bill type is looked up one config at a time, which costs one extra
                        // lookup per row returned.
                        config.setUserBillType(BillTypeServiceImpl.findBillTypeForAutoConfig(appContext, config.getConfigId()));
                    }
                    emitter.onSuccess(autoConfigs);
                } catch (SQLException e) {
                    logger.d("getAutoConfigList failed!", e);
                    // Only SQLException is caught here; the Single reports it as an error after it
                    // is logged.
                    emitter.onError(e);
                }

            }
        });
    }

    @Override
    public Single<Map<String, String>> queryAutoConfigMap(final Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Map<String, String>>() {
            @Override
            public void subscribe(@io.reactivex.annotations.NonNull SingleEmitter<Map<String, String>> emitter) throws Exception {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    Dao<AutoConfig, String> dao = dbHelper.getAutoConfigDao();
                    // The SQL text comes from a string resource. The user id is bound as its
                    // argument, and both result columns are read as strings.
                    GenericRawResults<Object[]> raw = dao.queryRaw(appContext.getString(R.string.getAutoConfigBookNames),
                                                                   new DataType[]{DataType.STRING,
                                                                           DataType.STRING},
                                                                   userId);
                    List<Object[]> results = raw.getResults();
                    Map<String, String> resultMap = new HashMap<>();
                    // With no rows the loop is skipped and an empty map is emitted, never null.
                    if (results.size() > 0) {
                        for (Object[] result : results) {
                            // The first column is the key and the second is the value; if a key
                            // repeats, the later row overwrites the earlier one.
                            resultMap.put((String) result[0], (String) result[1]);
                        }
                    }
                    emitter.onSuccess(resultMap);
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }


    @Override
    public Single<Integer> updateAutoConfig(final Context context, final AutoConfig config) {
        final Context appContext = context.getApplicationContext();
        return recordDao.getLastVersion(appContext, config.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) {
                // Like insert, the row gets the last version plus one, so it sorts after every
                // change already recorded.
                config.setVersion(version + 1);
                // Operation type 1 keeps the row visible to the queries here.
                config.setOperationType(1);
                config.setUpdateTime(new Date());
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                dbHelper.getWriteLock().lock();
                try {
                    checkAutoConfigImageState(appContext, null, config);
                    // The result is only the updated row count; unlike insert and delete, no
                    // charges are regenerated here.
                    return dbHelper.getAutoConfigDao().update(config);
                } catch (SQLException e) {
                    logger.d("deleteAutoConfig failed!", e);
                    // Wrapping the SQLException in a RuntimeException makes map turn it into an
                    // error on the returned Single, whereas insert succeeds with 0.
                    throw new RuntimeException(e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public Single<Integer> deleteAutoConfig(final Context context, final AutoConfig config) {
        final Context appContext = context.getApplicationContext();
        return recordDao.getLastVersion(appContext, config.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) {
                config.setVersion(version + 1);
                // Operation type 2 marks the row deleted; the queries here filter it out.
                config.setOperationType(2);
                config.setUpdateTime(new Date());
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                dbHelper.getWriteLock().lock();
                try {
                    // The stored row is read before the update, because normalizeImageUrl needs
                    // its image value to compare against the new one.
                    AutoConfig orig = dbHelper.getAutoConfigDao().queryForId(config.getConfigId());
                    normalizeImageUrl(orig, config);
                    // The operation type is already 2 at this point, so the image on the new
                    // config has its reference released.
                    checkAutoConfigImageState(appContext, orig, config);
                    int result = dbHelper.getAutoConfigDao().update(config);
                    // Charges are regenerated after the soft delete, and their count is added to
                    // the one updated row.
                    result += new AutoChargeGenerator().generateCharges(appContext, config.getUserId());
                    return result;
                } catch (SQLException e) {
                    logger.d("updateAutoConfig failed!", e);
                    // As in update, a SQL failure becomes an error on the returned Single.
                    throw new RuntimeException(e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * Prefixes a bare image key in the new config with a date folder, except when it only repeats
     * the key already stored. For example, with stored "a.jpg" and new "a.jpg", modified becomes
     * false and the URL stays as it is. With new "b.jpg", the URL becomes the config date in
     * yyyy-MM-dd form, then "/", then "b.jpg".
     */
    private void normalizeImageUrl(AutoConfig orig, AutoConfig config) {
        // modified starts true, so with no stored row or an empty image on either side, a bare key
        // is still prefixed.
        boolean modified = true;
        //orig.imgUrl 不包含路径
        if (orig != null && !TextUtils.isEmpty(config.getImageUrl()) && !TextUtils.isEmpty(orig.getImageUrl())) {
            // A result of 0 or below means the stored value has no slash, or only a leading one,
            // so it counts as a bare key.
            if (orig.getImageUrl().lastIndexOf("/") <= 0) {
                String imageKey;
                if (config.getImageUrl().lastIndexOf("/") > 0) {
                    // When the new URL already has a folder, only the part after its last slash is
                    // compared with the stored key.
                    imageKey = config.getImageUrl().substring(config.getImageUrl().lastIndexOf("/") + 1);
                } else {
                    imageKey = config.getImageUrl();
                }
                modified = !TextUtils.equals(orig.getImageUrl(), imageKey);
            }
        }

        // A value that already has a slash is never prefixed again, so calling this twice does not
        // nest the folders.
        if (modified && !TextUtils.isEmpty(config.getImageUrl()) && config.getImageUrl().lastIndexOf("/") == -1) {
            String suffix;
            String imageUrl = config.getImageUrl();

            // The folder name uses the default locale and the config's own date, not the current
            // time.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            suffix = sdf.format(config.getDate());
            config.setImageUrl(suffix + "/" + imageUrl);
        }
    }

    /**
     * Releases the image reference of a config that is being soft-deleted, or of the stored row
     * when the new config has cleared its image.
     */
    private void checkAutoConfigImageState(Context context, @Nullable AutoConfig orig, AutoConfig config) {
        ImageUploadDao uploadDao = DaoManager2.getInstance().getImageUploadDao();
        try {
            if (config.getOperationType() == 2) {
                // blockingGet() blocks until the delete finishes, so this runs synchronously on the caller's
                // thread while the write lock is held.
                uploadDao.releaseImageRef(context,config.getImageUrl()).blockingGet();
            } else if (TextUtils.isEmpty(config.getImageUrl()) && orig != null && !TextUtils.isEmpty(orig.getImageUrl())) {
                // The second branch drops the old image only when the new value is empty and the
                // stored row had one.
                uploadDao.releaseImageRef(JZApp.getAppContext(), orig.getImageUrl()).blockingGet();
            }
        } catch (Exception e) {
            // Every exception is logged and swallowed, so a failed release never fails the
            // database write around it.
            logger.d("checkAutoConfigImageState failed!", e);
        }
    }

    /**
     * Same two release rules as the AutoConfig overload, read from the public fields of the Raw
     * rows used during merging.
     */
    private void checkAutoConfigImageState(Context context, @Nullable AutoConfig.Raw orig, AutoConfig.Raw config) {
        ImageUploadDao uploadDao = DaoManager2.getInstance().getImageUploadDao();
        try {
            if (config.operationType == 2) {
                uploadDao.releaseImageRef(context,config.imageUrl).blockingGet();
            } else if (TextUtils.isEmpty(config.imageUrl) && orig != null && !TextUtils.isEmpty(orig.imageUrl)) {
                uploadDao.releaseImageRef(JZApp.getAppContext(), orig.imageUrl).blockingGet();
            }
        } catch (Exception e) {
            logger.d("checkAutoConfigImageState failed!", e);
        }
    }

    @Override
    public List<AutoConfig.Raw> loadRawAutoConfigs(Context context, String userId, long version) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);
        JZDao<AutoConfig.Raw, String> dao = dbHelper.getRawDao(AutoConfig.Raw.class);
        QueryBuilder<AutoConfig.Raw,String> qb = dao.queryBuilder();
        qb.where().eq("cuserid",userId).and().gt("iversion",version);
        return qb.query();
    }

    @Override
    public boolean restoreRawAutoConfigs(final Context context, final Iterator<AutoConfig.Raw> rawIterator, final long minVersion, final long version) {
        final Context appContext = context.getApplicationContext();
        final DBHelper dbHelper = DBHelper.getInstance(appContext);
        // The lock is held for the whole transaction, so the version bump and the merge are not
        // interleaved with other locked writes.
        dbHelper.getWriteLock().lock();
        try {
            // callInTransaction commits when the callable returns and rolls back when it throws,
            // so the bump and the merge are applied together or not at all.
            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    JZDao<AutoConfig.Raw, String> rawDao = dbHelper.getRawDao(AutoConfig.Raw.class);
                    //把版本号大于 minVersion 的本地记录改为 version + 1
                    UpdateBuilder<AutoConfig.Raw, String> updateBuilder = rawDao.updateBuilder();
                    updateBuilder.updateColumnValue("iversion", version + 1);
                    Where<AutoConfig.Raw, String> where = updateBuilder.where();
                    where.gt("iversion", minVersion);
                    updateBuilder.update();
                    // The query is built once and bound again for each incoming row. It selects
                    // only the id, write date and operation type, so localRaw carries no other
                    // fields.
                    JZFastQuery<AutoConfig.Raw, String> autoConfigQuery = rawDao.fastQuery()
                            .selectColumns("iconfigid")
                            .selectColumns("cwritedate")
                            .selectColumns("operatortype")
                            .where()
                            .eq("iconfigid", JZWhere.ARG)
                            .build();
                    while (rawIterator.hasNext()) {
                        AutoConfig.Raw raw = rawIterator.next();
                        AutoConfig.Raw localRaw = autoConfigQuery.bindArgs(raw.configId).queryForFirst();
                        if (localRaw == null) {
                            rawDao.create(raw);
                        } else if (localRaw.updateTime.compareTo(raw.updateTime) < 0) {
                            rawDao.update(raw);
                            // An image is released only when the newer incoming row is a soft
                            // delete. The release uses the incoming row's image URL.
                            if (raw.operationType == 2) {
                                checkAutoConfigImageState(appContext, localRaw, raw);
                            }
                        }
                    }
                    return true;
                }
            });
        } catch (SQLException e) {
            logger.d("mergeAutoConfig failed", e);
            // On SQLException the transaction has rolled back, and false is returned instead of
            // throwing. The iterator may already be partly consumed.
            return false;
        } finally {
            dbHelper.getWriteLock().unlock();
        }
    }

    @Override
    public int deleteAllAutoConfigs(Context context, String userId) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);
        // This deletes every row for the user and returns the number deleted.
        DeleteBuilder<AutoConfig, String> builder = dbHelper.getAutoConfigDao().deleteBuilder();
        // This is a hard delete, unlike the operation type 2 soft delete used by deleteAutoConfig.
        builder.where().eq("cuserid", userId);
        return builder.delete();
    }

    @Override
    public Single<List<AutoConfig>> queryAutoConfigsByDate(final Context context, final String userId, final Date date) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<AutoConfig>>() {
            @Override
            public void subscribe(SingleEmitter<List<AutoConfig>> emitter) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<UserCharge, String> subQb = dbHelper.getUserChargeDao().queryBuilder();
                    // The subquery collects the distinct, non-null, non-empty cid values of this
                    // user's charges with ichargetype 1 on exactly the given bill date. and(5)
                    // joins all five clauses.
                    subQb.selectColumns("cid").distinct().where().eq("cbilldate", date).eq("cuserid", userId)
                            .isNotNull("cid").eq("ichargetype", 1).ne("cid","").and(5);
                    QueryBuilder<AutoConfig,String> qb = dbHelper.getAutoConfigDao().queryBuilder();
                    // and(4) keeps the configs that are not soft-deleted, have an istate other
                    // than 0, belong to the user and have no matching charge on that date.
                    qb.where().ne("operatortype",2).ne("istate",0).eq("cuserid",userId).notIn("iconfigid",subQb).and(4);
                    List<AutoConfig> results = qb.query();
                    for (AutoConfig config : results) {
                        config.setUserBillType(BillTypeServiceImpl.findBillTypeForAutoConfig(appContext, config.getConfigId()));
                    }
                    emitter.onSuccess(results);
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<List<String>> queryAutoConfigKeys(final Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<String>>() {
            @Override
            public void subscribe(SingleEmitter<List<String>> emitter) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    // Returns the ids of the user's configs that are not soft-deleted but whose
                    // linked fund row has operatortype 2. The where test on fi.operatortype drops
                    // configs that have no fund match, even though the join is a left join.
                    GenericRawResults<String[]> results = dbHelper.getAutoConfigDao().queryRaw("select pc.iconfigid from " +
                            "bk_charge_period_config pc left join bk_fund_info fi on pc.ifunsid = fi.cfundid " +
                            "where fi.operatortype = 2 and pc.operatortype != 2 and pc.cuserid = ? ",userId);
                    List<String[]> res = results.getResults();
                    // The list is presized to the row count, and one id is read from column 0 of
                    // each row.
                    List<String> autoConfigs = new ArrayList<>(res.size());
                    for (String[] re : res) {
                        autoConfigs.add(re[0]);
                    }
                    emitter.onSuccess(autoConfigs);
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<Integer> removeDaySameConfigCharges(final Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        // flatMap is used here because the function returns a Single rather than a plain value.
        return recordDao.getLastVersion(appContext,userId).flatMap(new Function<Long, Single<Integer>>() {
            @Override
            public Single<Integer> apply(Long version) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                dbHelper.getWriteLock().lock();
                try {
                    String sql = appContext.getString(R.string.removeDaySameConfigCharges);
                    String writeDate;
                    // The write date is formatted with milliseconds and is passed to the SQL as a
                    // string.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",Locale.CHINA);
                    writeDate = sdf.format(new Date());
                    String newVersion = String.valueOf(version + 1);
                    // The arguments bind in this order: new version, write date, user id, user id.
                    // The order must match the placeholders in the resource SQL.
                    int result = dbHelper.getUserChargeDao().executeRaw(sql, newVersion, writeDate, userId, userId);
                    return Single.just(result);
                } catch (SQLException e) {
                    logger.d("removeDaySameConfigCharges failed!", e);
                    // A failure succeeds with 0 instead of an error, the same as insertAutoConfig.
                    return Single.just(0);
                }finally {
                    // The count is computed before unlocking, so the Single.just returned above
                    // carries a finished value.
                    dbHelper.getWriteLock().unlock();
                }
            }
        });
    }
}
