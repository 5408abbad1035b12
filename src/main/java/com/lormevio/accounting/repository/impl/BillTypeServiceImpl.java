/*
 * Stores and reads users' bill types (categories): lookups by charge, auto-config or key,
 * reordering, soft deletion, insertion with name-conflict rules, building the built-in category
 * trees from bundled JSON resources, and exporting and importing raw rows for sync. The reorder,
 * delete, insert and import paths take the helper's write lock. They stamp rows with a write time
 * and a version one above the user's last version. Deletion sets operatortype to 2 rather than
 * removing the row, and several reads skip rows with that value. The async methods return RxJava
 * Singles whose work runs on each subscription, and delete and insert first wait for versionSource
 * to emit the last version.
 */
package com.lormevio.accounting.repository.impl;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundBillType;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.RecordDao;
import com.lormevio.accounting.service.UserBillTypeDao;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.jz.JZApp;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.jsoniter.JsonIterator;
import com.jsoniter.spi.Config;
import com.jsoniter.spi.TypeLiteral;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Implements UserBillTypeDao over the shared DBHelper singleton; the only state is a logger and
 * the version source used by the delete and insert paths.
 */
public class BillTypeServiceImpl implements UserBillTypeDao {

    private Logger2 logger;
    /**
     * Supplies the user's last version as a Single; deleteBillType and insertBillTypeWithFlag map
     * over it, so their database work runs only when that Single emits.
     */
    private RecordDao versionSource;

    public BillTypeServiceImpl(RecordDao versionSource) {
        logger = new Logger2("UserBillTypeServiceImpl");
        this.versionSource = versionSource;
    }

    /**
     * Runs synchronously on the caller's thread without the write lock: it loads the charge by id,
     * then picks the bill type by the charge's bill id; it does not exclude soft-deleted rows
     * (operatortype 2).
     */
    public static UserBillType findBillTypeForCharge(Context app, String chargeId) throws SQLException {
        DBHelper helper = DBHelper.getInstance(app);
        Dao<UserCharge, String> chargeDao = helper.getUserChargeDao();
        UserCharge charge = chargeDao.queryForId(chargeId);
        Dao<UserBillType, Long> typeDao = helper.getUserBillTypeDao();
        UserBillType target;
        // A missing charge yields null.
        if (charge == null) {
            target = null;
        } else if (charge.isSpecialTypeCharge()) {
            // Special-type charges match on bill id alone and take the first such row, whatever
            // its user or books.
            target = typeDao.queryBuilder().
                    where().
                    eq("cbillid", charge.getBillId()).
                    queryForFirst();
        } else {
            // Other charges must also match user and books; and(3) joins the three preceding eq
            // clauses into one AND condition.
            target = typeDao.queryBuilder()
                    .where()
                    .eq("cbillid", charge.getBillId())
                    .eq("cuserid", charge.getUserId())
                    .eq("cbooksid", charge.getBooksId())
                    .and(3)
                    .queryForFirst();
        }
        return target;
    }

    /**
     * Same three-key match as for ordinary charges, using the auto-config's bill, user and books
     * ids; an unknown autoId returns null without querying bill types.
     */
    public static UserBillType findBillTypeForAutoConfig(Context app, String autoId) throws SQLException {
        DBHelper helper = DBHelper.getInstance(app);
        Dao<AutoConfig, String> autoDao = helper.getAutoConfigDao();
        AutoConfig config = autoDao.queryForId(autoId);
        Dao<UserBillType, Long> typeDao = helper.getUserBillTypeDao();
        return config == null ? null : typeDao.queryBuilder()
                .where()
                .eq("cbillid", config.getbillId())
                .eq("cuserid", config.getUserId())
                .eq("cbooksid", config.getBooksId())
                .and(3)
                .queryForFirst();
    }

    @Override
    public Single<Optional<UserBillType>> loadBillType(Context app, String chargeId) {
        // Only the application context is captured by the deferred work, so the caller's context
        // is not held while the Single waits for a subscriber.
        app = app.getApplicationContext();
        final Context appContext = app;
        return Single.create(new SingleOnSubscribe<Optional<UserBillType>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<UserBillType>> emitter) {
                try {
                    UserBillType billType = findBillTypeForCharge(appContext, chargeId);
                    emitter.onSuccess(Optional.ofNullable(billType));
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    public Single<Optional<UserBillType>> getAutoConfigBillTypeAsync(Context app, String autoId) {
        app = app.getApplicationContext();
        final Context appContext = app;
        return Single.create(new SingleOnSubscribe<Optional<UserBillType>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<UserBillType>> emitter) {
                try {
                    UserBillType billType = findBillTypeForAutoConfig(appContext, autoId);
                    emitter.onSuccess(Optional.ofNullable(billType));
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<Integer> updateBillTypeOrder(Context app, final List<UserBillType> billTypes) {
        app = app.getApplicationContext();
        final Context appContext = app;
        // A null or empty list returns Single.just(0) at once, without opening the database or
        // taking the lock.
        if (billTypes == null || billTypes.size() == 0) {
            return Single.just(0);
        }

        Single single = Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> sub) {
                final DBHelper helper = DBHelper.getInstance(appContext);
                // The lock is held for the whole transaction and released in finally, so a failing
                // update cannot leave it locked.
                helper.getWriteLock().lock();
                try {
                    final Dao<UserBillType, Long> billTypeDao = helper.getUserBillTypeDao();
                    final Date writeTime = new Date();
                    final Callable<Integer> runnable = new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            int changedCount = 0;
                            // -1 marks that no version has been fetched yet; the record dao is
                            // queried only once a stored row is found.
                            long version = -1;
                            for (UserBillType billType : billTypes) {
                                UserBillType target = billTypeDao.queryBuilder()
                                        .where()
                                        .eq("cuserid", billType.getUserId())
                                        .eq("cbooksid", billType.getBooksId())
                                        .eq("cbillid", billType.getBillId()).and(3).queryForFirst();
                                if (target != null) {
                                    // The version is computed once, from the first matched row's
                                    // user, and every later update in this batch reuses it.
                                    if (version == -1) {
                                        //版本号加一
                                        DaoManager2 daoManager2 = DaoManager2.getInstance();
                                        version = daoManager2.getRecordDao().getLastId(appContext, target.getUserId()) + 1L;
                                    }
                                    target.setOrder(billType.getOrder());
                                    target.setUpdateTime(writeTime);
                                    target.setVersion(version);
                                    // Sets operation type 1, the same value the insert path
                                    // writes; delete writes 2.
                                    target.setOperationType(1);
                                    billTypeDao.update(target);
                                    changedCount += 1;
                                }
                            }
                            return changedCount;
                        }
                    };
                    // callInTransaction commits when the callable returns and rolls back when it
                    // throws, so either all matched rows are reordered or none are.
                    int changedCount = TransactionManager.callInTransaction(helper.getConnectionSource(), runnable);
                    sub.onSuccess(changedCount);
                } catch (Exception e) {
                    sub.onError(e);
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
        return single;
    }

    @Override
    public Single<Integer> deleteBillType(Context app, final UserBillType billType) {
        app = app.getApplicationContext();
        final Context appContext = app;
        // The raw Function receives the Long emitted by getLastVersion; any exception thrown
        // inside map reaches the subscriber as onError.
        Single single = versionSource.getLastVersion(appContext, billType.getUserId()).map(new Function() {
            @Override
            public Object apply(Object o) throws Exception {
                return deleteWithVersion((Long) o);
            }

            // Runs under the write lock and in one transaction, so the bill type and its fund rows
            // change together or not at all; failures are rethrown as RuntimeException.
            public Integer deleteWithVersion(final Long lastVersion) {
                final DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                try {
                    return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            Dao<UserBillType, Long> billTypeDao = helper.getUserBillTypeDao();
                            UserBillType target = billTypeDao.queryBuilder()
                                    .where()
                                    .eq("cuserid", billType.getUserId())
                                    .eq("cbooksid", billType.getBooksId())
                                    .eq("cbillid", billType.getBillId())
                                    .ne("operatortype", 2)
                                    .and(4)
                                    .queryForFirst();
                            if (target != null) {
                                target.setOperationType(2);
                                target.setUpdateTime(new Date());
                                //版本号加一
                                target.setVersion(lastVersion + 1L);
                                billTypeDao.update(target);
                                // FundBillType rows with the same user, bill and books ids are
                                // soft-deleted with the same version and time; the update builder
                                // changes every matching row not already marked 2.
                                Dao<FundBillType, String> fundDao = helper.getFundBillTypeDao();
                                UpdateBuilder<FundBillType, String> fundUpdateBuilder = fundDao.updateBuilder();
                                fundUpdateBuilder.updateColumnValue("operatortype", 2);
                                fundUpdateBuilder.updateColumnValue("iversion", lastVersion + 1L);
                                fundUpdateBuilder.updateColumnValue("cwritedate", new Date());
                                fundUpdateBuilder.where().eq("cuserid", billType.getUserId())
                                        .eq("cbillid", billType.getBillId())
                                        .eq("cbooksid", billType.getBooksId())
                                        .ne("operatortype", 2)
                                        .and(4);
                                fundUpdateBuilder.update();
                                return 1;
                            } else {
                                return 0;
                            }
                        }
                    });
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
        return single;
    }

    @Override
    public Single<List<UserBillType>> loadBillTypesByGroup(Context app, String userId, String booksId, final int type) {
        app = app.getApplicationContext();
        final Context appContext = app;
        Single single = Single.create(new SingleOnSubscribe<List<UserBillType>>() {
            @Override
            public void subscribe(SingleEmitter<List<UserBillType>> emitter) {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    Dao<UserBillType, Long> billDao = helper.getUserBillTypeDao();
                    QueryBuilder<UserBillType, Long> queryBuilder = billDao.queryBuilder();
                    queryBuilder.orderBy("iorder", true);
                    queryBuilder.orderBy("cwritedate", true);
                    // and(5) joins all five clauses, the raw one included; the raw clause keeps
                    // only rows whose cbillid is at least four characters long.
                    Where<UserBillType, Long> where = queryBuilder.where();
                    where.eq("cuserid", userId)
                            .eq("itype", type)
                            .eq("cbooksid", booksId)
                            .ne("operatortype", 2)
                            .raw("length(cbillid) >= 4")
                            .and(5);
                    List<UserBillType> billTypes = queryBuilder.query();
                    emitter.onSuccess(billTypes);
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
        return single;
    }

    @Override
    public Single<Map<Integer, Map<String, List<UserBillType>>>> loadBillTypeTree(Context app, final int treeType) {
        app = app.getApplicationContext();
        final Context appContext = app;
        return Single.create(new SingleOnSubscribe<Map<Integer, Map<String, List<UserBillType>>>>() {
            @Override
            public void subscribe(SingleEmitter<Map<Integer, Map<String, List<UserBillType>>>> emitter) {
                emitter.onSuccess(readBillTypeJson(appContext, treeType));
            }
        });
    }

    /**
     * treeType 0 builds the income tree from bill_type_in, with one map per parent type listed in
     * the int array; any other value reads bill_type_out, whose JSON is already keyed by parent
     * type. Read or parse failures are rethrown as RuntimeException.
     */
    private Map<Integer, Map<String, List<UserBillType>>> readBillTypeJson(Context app, int treeType) {
        Config config = JZApp.getJsoniterConfig();
        if (treeType == 0) {
            TypeLiteral<Map<String, List<UserBillType>>> typeLiteral = new TypeLiteral<Map<String, List<UserBillType>>>() {
            };
            Resources res = app.getResources();
            int[] parentTypes = res.getIntArray(R.array.booksTypeName_short_parentType);
            // LinkedHashMap keeps the parent types in the same order as the resource array.
            Map<Integer, Map<String, List<UserBillType>>> typeGroupMap = new LinkedHashMap<>();
            try {
                InputStream in = res.openRawResource(R.raw.bill_type_in);
                byte[] data = AppUtils.readAllBytes(in);
                for (int parentType : parentTypes) {
                    // The same bytes are deserialized again for each parent, giving every parent
                    // its own UserBillType objects; indexBillTypes later writes each object's
                    // booksId, which would be overwritten if the objects were shared. Example:
                    // three parent types give three keys, each holding a separate copy of the same
                    // groups.
                    Map<String, List<UserBillType>> groupedBillTypes = JsonIterator.deserialize(config, data, typeLiteral);
                    typeGroupMap.put(parentType, groupedBillTypes);
                }
                return typeGroupMap;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            try {
                InputStream in = app.getResources().openRawResource(R.raw.bill_type_out);
                byte[] data = AppUtils.readAllBytes(in);
                return JsonIterator.deserialize(config, data, new TypeLiteral<Map<Integer, Map<String, List<UserBillType>>>>() {
                });
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public Single<Integer> insertBillTypeWithFlag(Context app, final UserBillType billType, final int flag) {
        app = app.getApplicationContext();
        final Context appContext = app;
        Single single = versionSource.getLastVersion(appContext, billType.getUserId()).map(new Function() {
            @Override
            public Object apply(Object o) throws Exception {
                return insertWithFlag((Long) o);
            }

            public Integer insertWithFlag(final Long lastVersion) {
                // This check runs before the lock is taken; the exception reaches the subscriber
                // as onError.
                if (billType.getBooksId() == null || billType.getName() == null || billType.getUserId() == null) {
                    throw new IllegalArgumentException("Illegal UserBillType!");
                }
                DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                try {
                    final Dao<UserBillType, Long> billTypeDao = helper.getUserBillTypeDao();

                    // Excluding the type's own bill id stops a type that keeps its own name from
                    // counting as a conflict with itself.
                    UserBillType checkContainer = billTypeDao.queryBuilder().where()
                            .eq("cuserid", billType.getUserId())
                            .eq("cbooksid", billType.getBooksId())
                            .eq("cname", billType.getName())
                            .ne("cbillid", billType.getBillId())
                            .eq("itype", billType.getType())
                            .and(5)
                            .queryForFirst();

                    // Example: "Food" exists as a deleted row with bill id X. With flag 2 the new
                    // type takes bill id X and revives that row through the key check below; with
                    // flag 0 the call returns -2; with any other flag it keeps its own bill id.
                    if (checkContainer != null) {
                        if (checkContainer.getOperationType() != 2) {
                            //已存在该名称的流水类型，插入失败
                            return -1;
                        }
                        //flag是2,则复用现有billId,billType的operationType设置为插入,并验证key和billId，重新插入
                        if (flag == 2) {
                            billType.setBillId(checkContainer.getBillId());
                        } else if (flag == 0) {
                            //flag == 0, 插入失败
                            return -2;
                        }
                    }
                    //operationType设置为插入
                    billType.setOperationType(1);
                    //设置版本号
                    billType.setUpdateTime(new Date());
                    // Example: a last version of 41 stamps the inserted or updated row with
                    // version 42.
                    billType.setVersion(lastVersion + 1L);
                    //验证key
                    UserBillType counterContainer = billTypeDao.queryBuilder().where()
                            .eq("cuserid", billType.getUserId())
                            .eq("cbooksid", billType.getBooksId())
                            .eq("cbillid", billType.getBillId())
                            .and(3)
                            .queryForFirst();

                    int count;
                    // The key lookup does not exclude deleted rows, so an existing row with this
                    // key, deleted or not, is overwritten instead of duplicated.
                    if (counterContainer == null) {
                        count = billTypeDao.create(billType);
                    } else {
                        // Copying the stored primary key makes update() rewrite that existing row
                        // with all of billType's fields.
                        billType._setId(counterContainer._getId());
                        count = billTypeDao.update(billType);
                    }
                    return count;
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
        return single;
    }

    @Override
    public Single<Optional<UserBillType>> loadBillTypeByKey(Context app, final String userId, final String billId, final String booksId) {
        app = app.getApplicationContext();
        final Context appContext = app;
        Single single = Single.create(new SingleOnSubscribe<Optional<UserBillType>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<UserBillType>> emitter) {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    Dao<UserBillType, Long> billDao = helper.getUserBillTypeDao();
                    QueryBuilder<UserBillType, Long> builder = billDao.queryBuilder();
                    Where<UserBillType, Long> where = builder.where();
                    where.eq("cuserid", userId)
                            .eq("cbillid", billId)
                            .eq("cbooksid", booksId)
                            .ne("operatortype", 2)
                            .and(4);
                    UserBillType billType = builder.queryForFirst();
                    Optional<UserBillType> containBillType = Optional.ofNullable(billType);
                    //无论结果是否为空，都发送该结果
                    emitter.onSuccess(containBillType);
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
        return single;
    }

    @Override
    public Single<List<UserBillType>> loadBillTypesByKeys(Context app, final String userId, final String booksId, final String[] billIds) {
        app = app.getApplicationContext();
        final Context appContext = app;
        return Single.create(new SingleOnSubscribe<List<UserBillType>>() {
            @Override
            public void subscribe(SingleEmitter<List<UserBillType>> emitter) {
                // A null or empty id array emits an empty list instead of querying with an empty IN
                // clause.
                if (billIds == null || billIds.length == 0) {
                    emitter.onSuccess(new ArrayList<UserBillType>());
                    return;
                }
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    Dao<UserBillType, Long> billDao = helper.getUserBillTypeDao();
                    QueryBuilder<UserBillType, Long> queryBuilder = billDao.queryBuilder();
                    queryBuilder.where().eq("cuserid", userId).eq("cbooksid", booksId).in("cbillid", (Object[]) billIds).and(3);
                    List<UserBillType> target = queryBuilder.query();
                    // Example: billIds ["b", "a"] with rows a and b gives [b, a]; a repeated id
                    // uses its first position.
                    final List<String> indexList = Arrays.asList(billIds);
                    Collections.sort(target, new Comparator<UserBillType>() {
                        @Override
                        public int compare(UserBillType o1, UserBillType o2) {
                            int i1 = indexList.indexOf(o1.getBillId());
                            int i2 = indexList.indexOf(o2.getBillId());
                            // Indices are non-negative and below the array length, so the
                            // subtraction cannot overflow.
                            return i1 - i2;
                        }
                    });
                    emitter.onSuccess(target);
                } catch (Exception e) {
                    emitter.onError(e);
                }

            }
        });
    }

    @Override
    public Integer deleteAllUserBills(Context app, String userId) throws SQLException {
        DBHelper helper = DBHelper.getInstance(app);
        Dao<UserBill, String> billDao = helper.getUserBillDao();
        DeleteBuilder<UserBill, String> builder = billDao.deleteBuilder();
        Where<UserBill, String> where = builder.where();
        where.eq("cuserid", userId);
        return builder.delete();
    }

    @Override
    public Integer deleteBillTypes(Context app, String userId) throws SQLException {
        DBHelper helper = DBHelper.getInstance(app);
        Dao<UserBillType, Long> billDao = helper.getUserBillTypeDao();
        DeleteBuilder<UserBillType, Long> builder = billDao.deleteBuilder();
        Where<UserBillType, Long> where = builder.where();
        where.eq("cuserid", userId);
        return builder.delete();
    }

    @Override
    public Map<Integer, List<UserBillType>> loadBillTypesByParent(Context app) {
        Map<String, UserBillType> indexInTypes = indexBillTypes(readBillTypeJson(app, 0), 0);
        Map<String, UserBillType> indexOutTypes = indexBillTypes(readBillTypeJson(app, 1), 1);
        Map<Integer, List<UserBillType>> resultBillTypes = new LinkedHashMap<>();
        try {
            Resources res = app.getResources();
            InputStream in = res.openRawResource(R.raw.bill_type_defaults);
            byte[] data = AppUtils.readAllBytes(in);
            //[账单记录类型, [账单类型父类型, 账单类型Id]]
            Map<String, Map<Integer, List<String>>> billTypeIdMap = JsonIterator.deserialize(JZApp.getJsoniterConfig(), data, new TypeLiteral<Map<String, Map<Integer, List<String>>>>() {
            });

            for (Map.Entry<String, Map<Integer, List<String>>> entry : billTypeIdMap.entrySet()) {
                boolean isIn = "in".equals(entry.getKey());
                for (Map.Entry<Integer, List<String>> parentEntry : entry.getValue().entrySet()) {
                    int parentType = parentEntry.getKey();
                    // A parent's list is created even when none of its ids are found, so every
                    // parent named in the defaults appears in the result.
                    List<UserBillType> parentGroup = resultBillTypes.get(parentType);
                    if (parentGroup == null) {
                        parentGroup = new ArrayList<>();
                        resultBillTypes.put(parentType, parentGroup);
                    }
                    for (String billId : parentEntry.getValue()) {
                        // Example: bill id "12" under parent type 3 gives key "12_3", the same
                        // form indexBillTypes builds.
                        String key = billId + "_" + parentType;
                        UserBillType billType = isIn ? indexInTypes.get(key) : indexOutTypes.get(key);
                        if (billType != null) {
                            parentGroup.add(billType);
                        } else {
                            // Ids missing from the pools are logged and skipped rather than
                            // failing the whole load.
                            Log.e("---", String.format("Default billType not found in bill pool!!!!->type %s, billId=%s, bkType=%s", entry.getKey(), billId, parentType));
                        }
                    }
                }
            }
            return resultBillTypes;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Flattens a tree and mutates each object, setting its type to the given value and its booksId
     * to its parent type as text. If two entries share bill id and parent, the later one replaces
     * the earlier one in the index.
     */
    private Map<String, UserBillType> indexBillTypes(Map<Integer, Map<String, List<UserBillType>>> billTypeGroup, int type) {
        Map<String, UserBillType> typeMap = new HashMap<>();
        //[一级分类, [二级分类, 流水类型]]
        for (Map.Entry<Integer, Map<String, List<UserBillType>>> entry : billTypeGroup.entrySet()) {
            int bkType = entry.getKey();
            for (Map.Entry<String, List<UserBillType>> item : entry.getValue().entrySet()) {
                for (UserBillType billType : item.getValue()) {
                    billType.setType(type);
                    billType.setBooksId(String.valueOf(bkType));
                    typeMap.put(billType.getBillId() + "_" + bkType, billType);
                }
            }
        }
        return typeMap;
    }

    @Override
    public List<UserBillType.Raw> loadRawBillTypes(Context appContext, String userId, long version) throws SQLException {
        DBHelper helper = DBHelper.getInstance(appContext);
        JZDao<UserBillType.Raw, Long> billTypeRawDao = helper.getRawDao(UserBillType.Raw.class);
        QueryBuilder<UserBillType.Raw, Long> queryBuilder = billTypeRawDao.queryBuilder();
        Where<UserBillType.Raw, Long> where = queryBuilder.where();
        return where.gt("iversion", version).eq("cuserid", userId).and(2).query();
    }

    @Override
    public boolean importUserBillTypes(Context appContext, final Iterator<UserBillType.Raw> rawIterator, final long sinceVersion, final long newVersion) {
        final DBHelper helper = DBHelper.getInstance(appContext.getApplicationContext());
        helper.getWriteLock().lock();
        try {
            final Callable<Boolean> call = new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    JZDao<UserBillType.Raw, Long> billTypeRawDao = helper.getRawDao(UserBillType.Raw.class);
                    //iversion大于sinceVersion的记录，iversion改为newVersion + 1
                    UpdateBuilder<UserBillType.Raw, Long> updateBuilder = billTypeRawDao.updateBuilder();
                    // Example: sinceVersion 40 and newVersion 50 move every row at 41 or above,
                    // for any user, to 51, so a later loadRawBillTypes with version 50 still
                    // returns them.
                    updateBuilder.updateColumnValue("iversion", newVersion + 1);
                    updateBuilder.where().gt("iversion", sinceVersion);
                    updateBuilder.update();
                    //查询cid和cwritedate
                    JZFastQuery<UserBillType.Raw, ?> query = (JZFastQuery<UserBillType.Raw, ?>) billTypeRawDao.fastQuery().selectColumns("cid").
                            selectColumns("cwritedate").where().eq("cuserid", JZWhere.ARG).eq("cbooksid", JZWhere.ARG).eq("cbillid", JZWhere.ARG).and(3).build();

                    // The fast query is built once and rebound for each row; bindArgs takes user,
                    // books and bill id in the order of the three ARG placeholders.
                    while (rawIterator.hasNext()) {
                        UserBillType.Raw newRaw = rawIterator.next();
                        UserBillType.Raw result = query.bindArgs(newRaw.userId, newRaw.booksId, newRaw.billId).queryForFirst();
                        if (result != null) {
                            // The stored id is copied before the branch, so the update below
                            // replaces the existing row instead of inserting a second one.
                            newRaw.id = result.id;
                        }
                        // Rows with no match are inserted; a match is replaced only if the
                        // incoming write time is later, so an equal or older incoming time keeps
                        // the local row.
                        if (result == null) {
                            billTypeRawDao.create(newRaw);
                            //插入
                        } else if (result.updateTime.compareTo(newRaw.updateTime) < 0) {
                            //如果新的writeDate > 老writeDate，则替换
                            billTypeRawDao.update(newRaw);
                        }
                    }
                    return true;
                }
            };
            return TransactionManager.callInTransaction(helper.getConnectionSource(), call);
        } catch (SQLException e) {
            // Returning false lets the caller detect the failed import after the transaction has
            // rolled back.
            logger.d("mergeCreditExtra failed", e);
            return false;
        } finally {
            helper.getWriteLock().unlock();
        }
    }

}
