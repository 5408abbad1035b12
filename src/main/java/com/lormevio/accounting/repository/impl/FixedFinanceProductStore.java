/*
 * Stores fixed-term finance products and the ledger charges they produce, using ORMLite DAOs taken
 * from DBHelper, and exposes most operations as RxJava Singles. Every write follows one pattern:
 * take the user's last version from the RecordDao, hold DBHelper's write lock, run inside a
 * transaction, and stamp each touched row with that version plus one and an operator type (0 on
 * create, 1 on change, 2 on the delete paths). Where the product changes, the write then marks the
 * product's bill "19" rows as type 2 and rebuilds them through isInterestDue,
 * generateInterestCharges and createInterestCharge. Every read filters on user id, charge type 7,
 * fund and a cid equal to the product id or starting with it, and skips rows of operator type 2.
 * loadRawProducts and importProducts move raw product rows in and out by version for sync.
 */
package com.lormevio.accounting.repository.impl;

import android.content.Context;
import android.util.Pair;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FixedFinanceProductExtra;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.FixedFinanceProductDao;
import com.lormevio.accounting.service.RecordDao;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.jz.JZApp;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.Lock;

/**
 * Each charge written here gets charge type 7 and a type id that is either the bare product id
 * (interest and mismatch rows) or productId + '_' + current millis, shared by all rows of one user
 * action. The queries match the cid column against these, exactly or as a prefix with '%', so a
 * prefix match reaches both kinds.
 */
public class FixedFinanceProductStore implements FixedFinanceProductDao {

    /**
     * Source of base version numbers. Most writes add one to getLastVersion;
     * generateDueInterestCharges adds one to loadLastFinishedSyncTime instead.
     */
    private RecordDao versionProvider;

    public FixedFinanceProductStore(RecordDao versionProvider) {
        this.versionProvider = versionProvider;
    }

    /**
     * Emits the first product with this id whose operator type is not 2, wrapped in Optional. A
     * missing or soft-deleted product yields an empty Optional rather than an error, while an
     * SQLException goes to onError.
     */
    @Override
    public Single<Optional<FixedFinanceProduct>> findProduct(Context context, final String productId) {
        // The subscribe callback captures only the application context, so a deferred subscription
        // never keeps the caller's context reachable.
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<FixedFinanceProduct>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<FixedFinanceProduct>> e) throws Exception {
                try {
                    // ORMLite's and(n) joins the last n clauses on its stack. The count must match
                    // the number of eq/ne/in/like calls before it, here 2, or the statement
                    // combines the wrong terms.
                    FixedFinanceProduct product = DBHelper.getInstance(appContext)
                            .getFixedFinanceProductDao()
                            .queryBuilder()
                            .where()
                            .eq("cproductid", productId)
                            .ne("operatortype", 2)
                            .and(2)
                            .queryForFirst();
                    e.onSuccess(Optional.ofNullable(product));
                } catch (SQLException ex) {
                    e.onError(ex);
                }
            }
        });
    }

    /**
     * Creates a new product, its optional remind, and the two opening charges of type 7. If the
     * product is already due for interest, it also writes the per-day or end-of-term interest
     * rows. The Single emits the total number of rows changed.
     */
    @Override
    public Single<Integer> insertProduct(Context context, final FixedFinanceProduct product) {
        final Context appContext = context.getApplicationContext();
        // The version lookup runs first, and the whole write runs in map(), so a failed lookup
        // skips the write entirely. Any exception thrown inside reaches the subscriber as an
        // error.
        return versionProvider.getLastVersion(appContext, product.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(final Long version) throws Exception {
                final DBHelper instance = DBHelper.getInstance(appContext);
                // The lock is taken before the transaction opens and released in the finally
                // block. This serialises every writer in this class that uses the same lock,
                // including importProducts and generateDueInterestCharges.
                Lock writeLock = instance.getWriteLock();
                writeLock.lock();
                try {
                    return TransactionManager.callInTransaction(instance.getConnectionSource(),
                            new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Date time = new Date();
                                    // All rows written in one call share this version and the
                                    // timestamp above. For example, with a last version of 41,
                                    // every product, remind and charge row is stamped 42.
                                    long newVersion = version + 1;
                                    int result = 0;
                                    Dao<FixedFinanceProduct, String> productDao = instance.getFixedFinanceProductDao();
                                    Dao<Remind, String> remindDao = instance.getRemindDao();
                                    Dao<UserCharge, String> chargeDao = instance.getUserChargeDao();
                                    product.setUpdateTime(time);
                                    product.setVersion(newVersion);
                                    // Operator type 0 marks a newly created row. updateProduct
                                    // uses 1 for the same product, and deleteProduct uses 2.
                                    product.setOperatorType(0);
                                    result += productDao.create(product);
                                    Remind remind = product.getRemind();
                                    if (remind != null) {
                                        remind.setUpdateTime(time);
                                        remind.setOperationType(0);
                                        // Clearing the last remind date restarts the remind's
                                        // schedule from the product's new data. updateProduct and
                                        // deleteProduct clear it in the same way.
                                        remind.setLastRemindDate(null);
                                        remind.setVersion(newVersion);
                                        result += remindDao.create(remind);
                                    }

                                    // One random UUID prefixes both opening charges, with "_4" and
                                    // "_3" appended. The shared typeId of productId_millis ties
                                    // the pair together for findChargesFor and for the cid prefix
                                    // queries.
                                    String baseChargeId = UUID.randomUUID().toString();
                                    String typeId = product.getProductId() + '_' + System.currentTimeMillis();
                                    UserCharge openCharge = new UserCharge(baseChargeId + "_4");
                                    openCharge.setBillId("4");
                                    // The bill "4" row is booked against getTargetFund and the
                                    // bill "3" row against getThisFund. updateProduct relies on
                                    // this fund split to tell the two apart again.
                                    openCharge.setFundAccount(product.getTargetFund());
                                    openCharge.setMoney(product.getMoney());
                                    // fillInterestCharge overwrites money with product.getMoney()
                                    // and dates the row at product.getSendDate(), so the setMoney
                                    // call above only has an effect if that helper is changed.
                                    result += chargeDao.create(fillInterestCharge(openCharge, product, typeId, newVersion, time, 0));
                                    UserCharge saveCharge = new UserCharge(baseChargeId + "_3");
                                    saveCharge.setBillId("3");
                                    saveCharge.setFundAccount(product.getThisFund());
                                    saveCharge.setMoney(product.getMoney());
                                    result += chargeDao.create(fillInterestCharge(saveCharge, product, typeId, newVersion, time, 0));
                                    // A null last charge makes isInterestDue check only the
                                    // product's dates. A product whose start lies in the past
                                    // therefore gets its back interest written immediately.
                                    if (isInterestDue(product, null)) {
                                        result += generateInterestCharges(instance, product, newVersion);
                                    }
                                    return result;
                                }
                            });
                } finally {
                    writeLock.unlock();
                }
            }
        });
    }

    /**
     * Rewrites the product, its remind and its opening charge pair, then discards and regenerates
     * all interest rows. Interest amounts therefore follow any change to rate, term, money or
     * dates.
     */
    @Override
    public Single<Integer> updateProduct(Context context, final FixedFinanceProduct product) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.getLastVersion(appContext, product.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(final Long version) throws Exception {
                final DBHelper instance = DBHelper.getInstance(appContext);
                Lock writeLock = instance.getWriteLock();
                writeLock.lock();
                try {
                    return TransactionManager.callInTransaction(instance.getConnectionSource(),
                            new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Date time = new Date();
                                    long newVersion = version + 1;
                                    int result = 0;
                                    Dao<FixedFinanceProduct, String> productDao = instance.getFixedFinanceProductDao();
                                    Dao<Remind, String> remindDao = instance.getRemindDao();
                                    Dao<UserCharge, String> chargeDao = instance.getUserChargeDao();
                                    product.setUpdateTime(time);
                                    product.setVersion(newVersion);
                                    product.setOperatorType(1);
                                    // Plain update by id: a product not yet stored changes 0 rows
                                    // and adds 0 to the result, without raising an error.
                                    result += productDao.update(product);
                                    Remind remind = product.getRemind();
                                    if (remind != null) {
                                        remind.setUpdateTime(time);
                                        remind.setOperationType(1);
                                        remind.setLastRemindDate(null);
                                        remind.setVersion(newVersion);
                                        // createOrUpdate is used because a remind may have been
                                        // attached to the product only during this edit.
                                        // getNumLinesChanged counts 1 for either an insert or an
                                        // update.
                                        result += remindDao.createOrUpdate(remind).getNumLinesChanged();
                                    }

                                    // Looks for the opening pair that insertProduct wrote: bills
                                    // "3" and "4", cid starting with the product id, not
                                    // soft-deleted.
                                    List<UserCharge> openCharges = chargeDao.queryBuilder().where()
                                            .eq("cuserid", product.getUserId())
                                            .eq("ichargetype", 7)
                                            .in("ibillid", "3", "4")
                                            .like("cid", product.getProductId() + '%')
                                            .ne("operatortype", 2)
                                            .and(5)
                                            .query();
                                    // The pair is rewritten only when exactly two rows match. Any
                                    // other count leaves them untouched, for example four rows
                                    // once endProduct has added its own bill 3 and 4 rows for the
                                    // product, or zero.
                                    if (openCharges.size() == 2) {
                                        UserCharge openCharge, saveCharge;
                                        UserCharge first = openCharges.get(0);
                                        UserCharge second = openCharges.get(1);
                                        // The row already on this fund is kept as the save side,
                                        // and the other row is moved to the target fund. This
                                        // follows insertProduct, which put bill 3 on getThisFund
                                        // and bill 4 on getTargetFund.
                                        if (first.getFundAccount().getFundId().equals(product.getThisFund().getFundId())) {
                                            saveCharge = first;
                                            openCharge = second;
                                        } else {
                                            saveCharge = second;
                                            openCharge = first;
                                        }
                                        // A fresh productId_millis replaces the pair's previous
                                        // type id, so both rows still share one type id with each
                                        // other but no longer with rows from earlier actions.
                                        String typeId = product.getProductId() + '_' + System.currentTimeMillis();
                                        result += chargeDao.update(fillInterestCharge(saveCharge, product, typeId, newVersion, time, 1));
                                        openCharge.setFundAccount(product.getTargetFund());
                                        result += chargeDao.update(fillInterestCharge(openCharge, product, typeId, newVersion, time, 1));
                                    }

                                    // Interest rows must be marked type 2 before regeneration.
                                    // createInterestCharge skips any same-day id that is not type
                                    // 2, so without this step the old amounts would stay.
                                    result += markInterestChargesDeleted(instance, product, newVersion);
                                    if (isInterestDue(product, null)) {
                                        result += generateInterestCharges(instance, product, newVersion);
                                    }
                                    return result;
                                }
                            });
                } finally {
                    writeLock.unlock();
                }
            }
        });
    }

    /**
     * Fills the shared fields of the opening charges from the product: money, send date, user,
     * type 7 and the given type id, version, operator type and time stamps. It returns the same
     * instance so the call can be nested inside create/update.
     */
    private UserCharge fillInterestCharge(UserCharge charge, FixedFinanceProduct product,
                                          String buyTypeId, long version,
                                          Date updateTime, int operatorType) {
        charge.setMoney(product.getMoney());
        charge.setDate(product.getSendDate());
        charge.setUpdateTime(updateTime);
        charge.setClientAddDate(updateTime);
        charge.setUserId(product.getUserId());
        charge.setVersion(version);
        charge.setOperationType(operatorType);
        charge.setType(7);
        charge.setTypeId(buyTypeId);
        // The detail time is the update time formatted by DateUtils' time format, not the charge's
        // bill date.
        charge.setDetailTime(DateUtils.getTimeFormat().format(updateTime));
        return charge;
    }

    /**
     * Soft-deletes the product, its remind and every one of its type-7 charges by setting operator
     * type 2 and the new version. The rows stay in the table and are filtered out by every read in
     * this class.
     */
    @Override
    public Single<Integer> deleteProduct(Context context, final FixedFinanceProduct product) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.getLastVersion(appContext, product.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(final Long version) throws Exception {
                final DBHelper instance = DBHelper.getInstance(appContext);
                Lock writeLock = instance.getWriteLock();
                writeLock.lock();
                try {
                    return TransactionManager.callInTransaction(instance.getConnectionSource(),
                            new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Date time = new Date();
                                    long newVersion = version + 1;
                                    int result = 0;
                                    Dao<Remind, String> remindDao = instance.getRemindDao();
                                    Dao<UserCharge, String> userChargeDao = instance.getUserChargeDao();
                                    Dao<FixedFinanceProduct, String> productDao = instance.getFixedFinanceProductDao();
                                    product.setUpdateTime(time);
                                    product.setVersion(newVersion);
                                    product.setOperatorType(2);
                                    // The product row is updated, not removed, so the type 2
                                    // marker and new version reach sync through loadRawProducts.
                                    result += productDao.update(product);
                                    Remind remind = product.getRemind();
                                    if (remind != null) {
                                        remind.setUpdateTime(time);
                                        remind.setOperationType(2);
                                        remind.setLastRemindDate(null);
                                        remind.setVersion(newVersion);
                                        result += remindDao.update(remind);
                                    }

                                    // One UPDATE covers the opening pair, redeem, addition and end
                                    // charges (cid productId_…) and the interest rows (cid equal
                                    // to the product id), because all of them match the prefix.
                                    // Rows already at type 2 keep their old version.
                                    UpdateBuilder<UserCharge, String> updateBuilder = userChargeDao.updateBuilder();
                                    updateBuilder.updateColumnValue("cwritedate", time)
                                            .updateColumnValue("iversion", newVersion)
                                            .updateColumnValue("operatortype", 2)
                                            .where().eq("cuserid", product.getUserId())
                                            .eq("ichargetype", 7)
                                            .like("cid", product.getProductId() + "%")
                                            .ne("operatortype", 2)
                                            .and(4);
                                    result += updateBuilder.update();
                                    return result;
                                }
                            });
                } catch (SQLException e) {
                    // A failed transaction rolls back and surfaces as an unchecked exception,
                    // which map() passes to the subscriber's onError.
                    throw new RuntimeException(e);
                } finally {
                    writeLock.unlock();
                }
            }
        });
    }

    /**
     * Sets operator type 2, the given version and a fresh write date on all of the product's bill
     * "19" rows in one UPDATE. An SQLException is printed and 0 returned rather than propagated,
     * so it does not roll back the caller's transaction.
     */
    private int markInterestChargesDeleted(DBHelper dbHelper, FixedFinanceProduct product, long version) {
        int result = 0;
        try {
            Dao<UserCharge, String> dao = dbHelper.getUserChargeDao();
            UpdateBuilder<UserCharge, String> updateBuilder = dao.updateBuilder();
            updateBuilder.updateColumnValue("cwritedate", new Date())
                    .updateColumnValue("iversion", version)
                    .updateColumnValue("operatortype", 2)
                    .where().eq("cuserid", product.getUserId())
                    .eq("ichargetype", 7)
                    .eq("cid", product.getProductId())
                    .eq("ibillid", "19")
                    .ne("operatortype", 2)
                    .and(5);
            result += updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Writes or rewrites a redeem operation of three charges: redeemCharge as bill "16",
     * liquidateCharge as bill "15" and an optional feeCharge as bill "20". The product's interest
     * rows are then rebuilt, because these bills change the principal that generateInterestCharges
     * walks through.
     */
    @Override
    public Single<Integer> saveProductRedeem(Context context, final FixedFinanceProduct product,
                                         final UserCharge redeemCharge, final UserCharge liquidateCharge,
                                         final UserCharge feeCharge, final int operatorType) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.getLastVersion(appContext, product.getUserId()).map(new Function<Long, Integer>() {

            @Override
            public Integer apply(final Long version) throws Exception {
                final DBHelper instance = DBHelper.getInstance(appContext);
                Lock writeLock = instance.getWriteLock();
                writeLock.lock();
                try {
                    return TransactionManager.callInTransaction(instance.getConnectionSource(),
                            new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Date time = new Date();
                                    long newVersion = version + 1;
                                    int result = 0;
                                    Dao<UserCharge, String> userChargeDao = instance.getUserChargeDao();
                                    // The three charges share one typeId and one detail time.
                                    // findChargesFor and findChargesByKey later use that typeId to
                                    // find the siblings of any one of them.
                                    String typeId = product.getProductId() + '_' + System.currentTimeMillis();
                                    String detailTime = DateUtils.getTimeFormat().format(time);
                                    redeemCharge.setUserId(product.getUserId());
                                    redeemCharge.setBillId("16");
                                    redeemCharge.setType(7);
                                    redeemCharge.setTypeId(typeId);
                                    redeemCharge.setUpdateTime(time);
                                    redeemCharge.setDetailTime(detailTime);
                                    redeemCharge.setVersion(newVersion);
                                    redeemCharge.setOperationType(operatorType);
                                    // createOrUpdate lets the same call serve both a new redeem
                                    // and an edit of an existing one, keyed on each charge's id.
                                    result += userChargeDao.createOrUpdate(redeemCharge).getNumLinesChanged();
                                    liquidateCharge.setUserId(product.getUserId());
                                    liquidateCharge.setBillId("15");
                                    liquidateCharge.setType(7);
                                    liquidateCharge.setTypeId(typeId);
                                    liquidateCharge.setUpdateTime(time);
                                    liquidateCharge.setDetailTime(detailTime);
                                    liquidateCharge.setVersion(newVersion);
                                    liquidateCharge.setOperationType(operatorType);
                                    result += userChargeDao.createOrUpdate(liquidateCharge).getNumLinesChanged();
                                    if (feeCharge != null) {
                                        feeCharge.setUserId(product.getUserId());
                                        feeCharge.setBillId("20");
                                        feeCharge.setType(7);
                                        feeCharge.setTypeId(typeId);
                                        feeCharge.setUpdateTime(time);
                                        feeCharge.setDetailTime(detailTime);
                                        feeCharge.setVersion(newVersion);
                                        // When an edit (operator type 1) sets the fee to 0, the
                                        // fee row is marked type 2 instead of being kept at zero.
                                        // For example, editing a 5.00 fee down to 0 hides that row
                                        // from every read. Other operator types pass through
                                        // unchanged.
                                        if (operatorType == 1) {
                                            if (feeCharge.getMoney() == 0) {
                                                feeCharge.setOperationType(2);
                                            } else {
                                                feeCharge.setOperationType(1);
                                            }
                                        } else {
                                            feeCharge.setOperationType(operatorType);
                                        }
                                        result += userChargeDao.createOrUpdate(feeCharge).getNumLinesChanged();
                                    }
                                    result += markInterestChargesDeleted(instance, product, newVersion);
                                    if (isInterestDue(product, null)) {
                                        result += generateInterestCharges(instance, product, newVersion);
                                    }
                                    return result;
                                }
                            });
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                } finally {
                    writeLock.unlock();
                }
            }
        });
    }

    /**
     * Writes or rewrites an addition operation: saveCharge as bill "15" and settleCharge as bill
     * "16", both with one shared typeId, plus the optional extra row. It then rebuilds the
     * interest rows in the same way as updateProduct.
     */
    @Override
    public Single<Integer> saveProductAddition(Context context, final FixedFinanceProduct product,
                                     final FixedFinanceProductExtra extra, final UserCharge saveCharge, final UserCharge settleCharge,
                                     final int operatorType) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.getLastVersion(appContext, product.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(final Long version) throws Exception {
                final DBHelper instance = DBHelper.getInstance(appContext);
                final Lock writeLock = instance.getWriteLock();
                writeLock.lock();
                try {
                    return TransactionManager.callInTransaction(instance.getConnectionSource(),
                            new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Date time = new Date();
                                    long newVersion = version + 1;
                                    int result = 0;
                                    Dao<UserCharge, String> userChargeDao = instance.getUserChargeDao();
                                    // Only the extra row uses this DAO. Whether a charge counts
                                    // toward principal later depends on the bill id set below, not
                                    // on which parameter it came in.
                                    Dao<FixedFinanceProductExtra, String> ffpExtraDao = instance.getFfpExtraDao();
                                    String typeId = product.getProductId() + '_' + System.currentTimeMillis();
                                    String detailTime = DateUtils.getTimeFormat().format(time);
                                    saveCharge.setUserId(product.getUserId());
                                    saveCharge.setBillId("15");
                                    saveCharge.setType(7);
                                    saveCharge.setTypeId(typeId);
                                    saveCharge.setUpdateTime(time);
                                    saveCharge.setDetailTime(detailTime);
                                    saveCharge.setVersion(newVersion);
                                    saveCharge.setOperationType(operatorType);
                                    result += userChargeDao.createOrUpdate(saveCharge).getNumLinesChanged();
                                    settleCharge.setUserId(product.getUserId());
                                    settleCharge.setBillId("16");
                                    settleCharge.setType(7);
                                    settleCharge.setTypeId(typeId);
                                    settleCharge.setUpdateTime(time);
                                    settleCharge.setDetailTime(detailTime);
                                    settleCharge.setVersion(newVersion);
                                    settleCharge.setOperationType(operatorType);
                                    result += userChargeDao.createOrUpdate(settleCharge).getNumLinesChanged();
                                    // A null extra writes only the two charges. The extra row
                                    // takes the same version, time and operator type as the
                                    // charges.
                                    if (extra != null) {
                                        extra.setUpdateTime(time);
                                        extra.setVersion(newVersion);
                                        extra.setOperatorType(operatorType);
                                        result += ffpExtraDao.createOrUpdate(extra).getNumLinesChanged();
                                    }

                                    // 标记所有利息为已经删除
                                    result += markInterestChargesDeleted(instance, product, newVersion);
                                    if (isInterestDue(product, null)) {
                                        result += generateInterestCharges(instance, product, newVersion);
                                    }
                                    return result;
                                }
                            });
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                } finally {
                    writeLock.unlock();
                }
            }
        });
    }

    /**
     * Emits the other live charges of the same operation: same user, type 7, cid equal to this
     * charge's type id, a different charge id. An empty list means the charge has no siblings.
     */
    @Override
    public Single<List<UserCharge>> findChargesFor(Context context, final UserCharge charge) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<UserCharge>>() {
            @Override
            public void subscribe(SingleEmitter<List<UserCharge>> e) throws Exception {
                try {
                    QueryBuilder<UserCharge, String> builder = DBHelper.getInstance(appContext).getUserChargeDao().queryBuilder();
                    builder.where()
                            .eq("cuserid", charge.getUserId())
                            .eq("ichargetype", 7)
                            .eq("cid", charge.getTypeId())
                            .ne("ichargeid", charge.getChargeId())
                            .ne("operatortype", 2)
                            .and(5);
                    e.onSuccess(builder.query());
                } catch (SQLException ex) {
                    e.onError(ex);
                }
            }
        });
    }

    /**
     * Emits the siblings of a charge filtered by fund. The rule depends on whether chargeKey is
     * the product's getETargetFund id.
     */
    @Override
    public Single<List<UserCharge>> findChargesByKey(Context context, final FixedFinanceProduct finance, final UserCharge charge, final String chargeKey) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<UserCharge>>() {
            @Override
            public void subscribe(SingleEmitter<List<UserCharge>> e) throws Exception {
                try {
                    DBHelper instance = DBHelper.getInstance(appContext);
                    Dao<UserCharge, String> chargeDao = instance.getUserChargeDao();
                    QueryBuilder<UserCharge, String> builder = chargeDao.queryBuilder();
                    // When the key is the target fund itself, only siblings on that fund are
                    // returned.
                    if (finance.getETargetFund().getFundId().equals(chargeKey)) {
                        builder.where()
                                .eq("cuserid", charge.getUserId())
                                .eq("ichargetype", 7)
                                .eq("ifunsid", chargeKey)
                                .eq("cid", charge.getTypeId())
                                .ne("ichargeid", charge.getChargeId())
                                .ne("operatortype", 2)
                                .and(6);
                    } else {
                        // Otherwise the nested and/or returns siblings on the chargeKey fund plus
                        // bill "20" rows on the target fund. Here where.and takes the clause
                        // objects directly, so no count is needed.
                        Where<UserCharge, String> where = builder.where();
                        where.and(where.eq("cuserid", charge.getUserId()),
                                where.eq("ichargetype", 7),
                                where.eq("cid", charge.getTypeId()),
                                where.ne("operatortype", 2),
                                where.ne("ichargeid", charge.getChargeId()),
                                where.or(where.and(where.eq("ifunsid", finance.getETargetFund().getFundId()),
                                        where.eq("ibillid", "20")),
                                        where.eq("ifunsid", chargeKey)));
                    }
                    e.onSuccess(builder.query());
                } catch (SQLException ex) {
                    e.onError(ex);
                }
            }
        });
    }

    /**
     * Closes the product: marks it ended and writes the closing charges dated at
     * product.getEndDate(). It then compares the given interest with the bill "19" rows already
     * stored and books any difference as a bill "21" or "22" row.
     */
    @Override
    public Single<Integer> endProduct(Context context, final FixedFinanceProduct product,
                                          final double payment, final double interest,
                                          final double fee) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.getLastVersion(appContext, product.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(final Long version) throws Exception {
                final DBHelper instance = DBHelper.getInstance(appContext);
                Lock writeLock = instance.getWriteLock();

                writeLock.lock();
                try {
                    return TransactionManager.callInTransaction(instance.getConnectionSource(),
                            new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Date time = new Date();
                                    long newVersion = version + 1;
                                    int result = 0;
                                    Dao<UserCharge, String> userChargeDao = instance.getUserChargeDao();
                                    Dao<Remind, String> remindDao = instance.getRemindDao();
                                    Dao<FixedFinanceProduct, String> productDao = instance.getFixedFinanceProductDao();
                                    /* 更新产品状态为已经结束 */
                                    product.setUpdateTime(time);
                                    product.setVersion(newVersion);
                                    // isEnd 1 is what listProducts filters on and what
                                    // amountSeries checks to pick between summed interest rows and
                                    // the single bill "17" row.
                                    product.setIsEnd(1);
                                    product.setOperatorType(1);
                                    result += productDao.update(product);
                                    Remind remind = product.getRemind();
                                    if (remind != null) {
                                        remind.setUpdateTime(time);
                                        remind.setVersion(newVersion);
                                        // Unlike deleteProduct, the remind's last remind date is
                                        // left as it is here; only its version, time and operator
                                        // type 2 are set.
                                        remind.setOperationType(2);
                                        result += remindDao.update(remind);
                                    }
                                    String userId = product.getUserId();
                                    Date date = product.getEndDate();
                                    String typeId = product.getProductId() + '_' + System.currentTimeMillis();
                                    // The trailing '_' is part of the base, so closing charge ids
                                    // look like uuid_4, uuid_3, uuid_18, uuid_17 and uuid_20. All
                                    // of them share the typeId productId_millis.
                                    String baseChargeId = UUID.randomUUID().toString() + '_';
                                    UserCharge payBackCharge = new UserCharge(baseChargeId + "4");
                                    payBackCharge.setBillId("4");
                                    payBackCharge.setFundAccount(product.getThisFund());
                                    result += userChargeDao.create(fillEndCharge(payBackCharge, payment, date, userId, typeId, newVersion, time));
                                    UserCharge settleCharge = new UserCharge(baseChargeId + "3");
                                    settleCharge.setBillId("3");
                                    settleCharge.setFundAccount(product.getETargetFund());
                                    result += userChargeDao.create(fillEndCharge(settleCharge, payment, date, userId, typeId, newVersion, time));
                                    // An interest of exactly 0 writes no bill "18"/"17" pair.
                                    // amountSeries and listAmounts then find no bill "17" row and
                                    // report 0 interest.
                                    if (interest != 0) {
                                        UserCharge openCharge = new UserCharge(baseChargeId + "18");
                                        openCharge.setBillId("18");
                                        openCharge.setFundAccount(product.getThisFund());
                                        result += userChargeDao.create(fillEndCharge(openCharge, interest, date, userId, typeId, newVersion, time));
                                        UserCharge closeCharge = new UserCharge(baseChargeId + "17");
                                        closeCharge.setBillId("17");
                                        closeCharge.setFundAccount(product.getETargetFund());
                                        result += userChargeDao.create(fillEndCharge(closeCharge, interest, date, userId, typeId, newVersion, time));
                                    }
                                    // The fee row is booked against the target fund.
                                    // remainingAmount and listAmounts, however, read bill "20"
                                    // rows on getThisFund, so this row is not among the ones they
                                    // sum.
                                    if (fee != 0) {
                                        UserCharge fee1Charge = new UserCharge(baseChargeId + "20");
                                        fee1Charge.setBillId("20");
                                        fee1Charge.setFundAccount(product.getETargetFund());
                                        result += userChargeDao.create(fillEndCharge(fee1Charge, fee, date, userId, typeId, newVersion, time));
                                    }
                                    // 校验利息完整性
                                    double interests = sumInterestCharges(userChargeDao, product);
                                    // The stored sum is rounded to two places, but the given
                                    // interest is compared exactly. For example, interest 120.50
                                    // against stored rows of 118.20 writes one mismatch row of
                                    // about 2.30; equal values write nothing.
                                    if (interest != interests) {
                                        UserCharge errCharge = new UserCharge(UUID.randomUUID().toString());
                                        // Bill "21" when the given interest exceeds the stored
                                        // rows, bill "22" when it falls short. Both go on
                                        // getThisFund, which is where reopenProduct later looks
                                        // for them.
                                        errCharge.setBillId(interest > interests ? "21" : "22");
                                        errCharge.setFundAccount(product.getThisFund());
                                        // The mismatch row has a plain UUID id and the bare
                                        // product id as its type id, so it is not a sibling of the
                                        // other closing charges under findChargesFor.
                                        result += userChargeDao.create(fillEndCharge(errCharge, Math.abs(interest - interests), date, userId, product.getProductId(), newVersion, time));
                                    }
                                    return result;
                                }
                            });
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                } finally {
                    writeLock.unlock();
                }
            }
        });
    }

    /**
     * Fills the shared fields of a closing charge. It always uses operator type 0 and, unlike
     * fillInterestCharge, does not set a client add date.
     */
    private UserCharge fillEndCharge(UserCharge charge, double money, Date date, String userId, String typeId, long version, Date updateTime) {
        charge.setMoney(money);
        charge.setDate(date);
        charge.setUserId(userId);
        charge.setType(7);
        charge.setTypeId(typeId);
        charge.setVersion(version);
        charge.setUpdateTime(updateTime);
        charge.setOperationType(0);
        charge.setDetailTime(DateUtils.getTimeFormat().format(updateTime));
        return charge;
    }

    /**
     * Sums the money of the product's live bill "19" rows on this fund and rounds half-up to two
     * places. An SQLException is printed and the sum so far, normally 0, is returned.
     */
    private double sumInterestCharges(Dao<UserCharge, String> userChargeDao, FixedFinanceProduct product) {
        double result = 0d;
        try {
            List<UserCharge> charges = userChargeDao.queryBuilder().where()
                    .eq("cuserid", product.getUserId())
                    .eq("ibillid", "19")
                    .eq("ifunsid", product.getThisFund().getFundId())
                    .eq("ichargetype", 7)
                    .eq("cid", product.getProductId()).ne("operatortype", 2)
                    .and(6)
                    .query();
            for (UserCharge charge : charges) {
                result += charge.getMoney();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return AppUtils.roundHalfUp(2, result);
    }

    /**
     * Lists a user's live products. endFlag selects ended (1) or running (0) products; 2 returns
     * both.
     */
    @Override
    public Single<List<FixedFinanceProduct>> listProducts(Context context, final String userId, final int endFlag) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<FixedFinanceProduct>>() {
            @Override
            public void subscribe(SingleEmitter<List<FixedFinanceProduct>> e) throws Exception {
                QueryBuilder<FixedFinanceProduct, String> builder = DBHelper.getInstance(appContext).getFixedFinanceProductDao().queryBuilder();
                // With 2, running products (isend 0) come before ended ones; within each group the
                // newest start date and then the largest money come first.
                if (endFlag == 2) {
                    builder.where().eq("cuserid", userId).ne("operatortype", 2).and(2);
                    builder.orderBy("isend", true).orderBy("cstartdate", false).orderBy("imoney", false);
                } else {
                    builder.where().eq("cuserid", userId).eq("isend", endFlag).ne("operatortype", 2).and(3);
                    builder.orderBy("cstartdate", false).orderBy("imoney", false);
                }
                // The query runs without a try/catch. Single.create passes an exception thrown
                // from subscribe to onError, so a database failure still reaches the subscriber.
                e.onSuccess(builder.query());
            }
        });
    }

    /**
     * Lists the product's bill "15", "16" and "20" rows on this fund dated up to the start of
     * today, oldest first. Rows dated later today or in the future are left out.
     */
    @Override
    public Single<List<UserCharge>> listCharges(Context context, final FixedFinanceProduct product) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<UserCharge>>() {
            @Override
            public void subscribe(SingleEmitter<List<UserCharge>> e) throws Exception {
                QueryBuilder<UserCharge, String> builder = DBHelper.getInstance(appContext).getUserChargeDao().queryBuilder();
                Calendar calendar = Calendar.getInstance();
                // Truncation makes the le bound midnight at the start of today, so a row dated
                // exactly today at 00:00 is included.
                DateUtils.truncateToDay(calendar);
                builder.where().eq("cuserid", product.getUserId())
                        .eq("ifunsid", product.getThisFund().getFundId())
                        .in("ibillid", "15", "16", "20")
                        .eq("ichargetype", 7)
                        .le("cbilldate", calendar.getTime())
                        .like("cid", product.getProductId() + '%')
                        .ne("operatortype", 2)
                        .and(7);
                builder.orderBy("cbilldate", true);
                e.onSuccess(builder.query());
            }
        });
    }

    /**
     * Emits the raw sum of the product's live bill "19" rows on this fund. Unlike
     * sumInterestCharges, the result is not rounded.
     */
    @Override
    public Single<Double> totalAmount(Context context, final FixedFinanceProduct product) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Double>() {
            @Override
            public void subscribe(SingleEmitter<Double> e) throws Exception {
                QueryBuilder<UserCharge, String> builder = DBHelper.getInstance(appContext).getUserChargeDao().queryBuilder();
                Calendar calendar = Calendar.getInstance();
                DateUtils.truncateToDay(calendar);
                double sum = 0;
                for (UserCharge charge : builder.where().eq("cuserid", product.getUserId())
                        .eq("ifunsid", product.getThisFund().getFundId())
                        .eq("ibillid", "19")
                        .eq("ichargetype", 7)
                        .eq("cid", product.getProductId())
                        .ne("operatortype", 2)
                        .and(6)
                        .query()) {
                    sum += charge.getMoney();
                }
                e.onSuccess(sum);
            }
        });
    }

    /**
     * Emits three values: the current amount (product money plus the net of bills 15, 16 and 20,
     * plus interest), the interest, and the total of bill "20". Interest comes from the stored
     * bill "19" rows while the product runs, and from its bill "17" row once ended.
     */
    @Override
    public Single<double[]> amountSeries(Context context, final FixedFinanceProduct product) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<double[]>() {
            @Override
            public void subscribe(SingleEmitter<double[]> e) throws Exception {
                QueryBuilder<UserCharge, String> builder = DBHelper.getInstance(appContext).getUserChargeDao().queryBuilder();
                Calendar calendar = Calendar.getInstance();
                DateUtils.truncateToDay(calendar);
                double su = 0;
                double fee = 0;
                for (UserCharge charge : builder.where().eq("cuserid", product.getUserId())
                        .eq("ifunsid", product.getThisFund().getFundId())
                        .in("ibillid", "15", "16", "20")
                        .eq("ichargetype", 7)
                        .like("cid", product.getProductId() + '%')
                        .ne("operatortype", 2)
                        .and(6)
                        .query()) {
                    // Bill "15" adds to the running net; every other matched bill subtracts, and
                    // bill "20" is also added to the fee. For example, 2000 of bill 15, 500 of
                    // bill 16 and 10 of bill 20 give a net of 1490 and a fee of 10.
                    if (charge.getBillId().equals("15")) {
                        su += charge.getMoney();
                    } else {
                        su -= charge.getMoney();
                        if (charge.getBillId().equals("20")) {
                            fee += charge.getMoney();
                        }
                    }
                }
                if (product.getIsEnd() == 0) {
                    double result = 0;
                    // Calling builder.where() again replaces the earlier WHERE clause in ORMLite,
                    // so this query does not inherit the 15/16/20 filter above.
                    for (UserCharge interestCharge : builder.where().eq("cuserid", product.getUserId())
                            .eq("ifunsid", product.getThisFund().getFundId())
                            .eq("ibillid", "19")
                            .eq("ichargetype", 7)
                            .eq("cid", product.getProductId())
                            .ne("operatortype", 2)
                            .and(6)
                            .query()) {
                        result += interestCharge.getMoney();
                    }
                    // Example: money 10000, the net 1490 above and 50 of interest give {11540, 50,
                    // 10}.
                    double[] values = new double[]{product.getMoney() + su + result,
                            result, fee};
                    e.onSuccess(values);
                } else {
                    // For an ended product, the single bill "17" row that endProduct wrote on the
                    // target fund supplies the interest. If there is none, for example because the
                    // product ended with zero interest, 0 is used.
                    UserCharge charge = builder.where().eq("cuserid", product.getUserId())
                            .eq("ifunsid", product.getETargetFund().getFundId())
                            .eq("ibillid", "17")
                            .eq("ichargetype", 7)
                            .like("cid", product.getProductId() + '%')
                            .ne("operatortype", 2)
                            .and(6)
                            .queryForFirst();
                    double result = 0;
                    if (charge != null) {
                        result = charge.getMoney();
                    }
                    double[] values = new double[]{product.getMoney() + su + result,
                            result, fee};
                    e.onSuccess(values);
                }
            }
        });
    }

    /**
     * Emits a page of the product's live type-7 rows on this fund, paired with the total count
     * before paging. For example, offset 20 and page size 10 return rows 21 to 30, newest bill
     * date first.
     */
    @Override
    public Single<Pair<Integer, List<UserCharge>>> loadChargesPage(Context context, final FixedFinanceProduct product, final int offset, final int pageSize) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Pair<Integer, List<UserCharge>>>() {
            @Override
            public void subscribe(SingleEmitter<Pair<Integer, List<UserCharge>>> e) throws Exception {
                QueryBuilder<UserCharge, String> builder = DBHelper.getInstance(appContext).getUserChargeDao().queryBuilder();
                builder.where().eq("cuserid", product.getUserId())
                        .eq("ifunsid", product.getThisFund().getFundId())
                        .eq("ichargetype", 7)
                        .like("cid", product.getProductId() + '%')
                        .ne("operatortype", 2)
                        .and(5);
                // The count is taken before offset and limit are applied, so it covers every
                // matching row, not only the page.
                int count = (int) builder.countOf();
                builder.offset((long) offset).limit((long) pageSize);
                // Ties on bill date are broken by write date, newest first, which keeps the page
                // order stable between calls.
                builder.orderBy("cbilldate", false).orderBy("cwritedate", false);
                List<UserCharge> results = builder.query();
                e.onSuccess(Pair.create(count, results));
            }
        });
    }

    /**
     * Emits the number of the product's live type-7 rows on this fund, together with the sum of
     * money of its bill "20" rows on that fund.
     */
    @Override
    public Single<Pair<Integer, Double>> countAndAverage(Context context, final FixedFinanceProduct product) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Pair<Integer, Double>>() {
            @Override
            public void subscribe(SingleEmitter<Pair<Integer, Double>> e) throws Exception {
                QueryBuilder<UserCharge, String> builder = DBHelper.getInstance(appContext).getUserChargeDao().queryBuilder();
                Calendar calendar = Calendar.getInstance();
                DateUtils.truncateToDay(calendar);
                Where<UserCharge, String> where = builder.where().eq("cuserid", product.getUserId())
                        .eq("ifunsid", product.getThisFund().getFundId())
                        .eq("ichargetype", 7)
                        .like("cid", product.getProductId() + '%')
                        .ne("operatortype", 2)
                        .and(5);
                // The count is taken before the bill "20" condition is added, so it covers all
                // matched bills.
                int count = (int) builder.countOf();
                double result = 0;
                where.and().eq("ibillid", "20");
                // The and().eq before this line appends the bill "20" condition to the existing
                // WHERE clause. selectRaw then makes the query return only the raw sum column.
                builder.selectRaw("sum(imoney)");
                String[] values = builder.queryRawFirst();
                // SQL's sum over no rows gives NULL, so the result stays 0 when the product has no
                // bill "20" rows.
                if (values.length != 0 && values[0] != null) {
                    result = Double.valueOf(values[0]);
                }
                e.onSuccess(Pair.create(count, result));
            }
        });
    }

    /**
     * Returns the newest live bill "19" row of the product on this fund, by bill date and then
     * write date. It runs synchronously on the caller's thread and returns null both when there
     * are no rows and on an SQLException.
     */
    public UserCharge findLatestInterestCharge(Context context, FixedFinanceProduct product) {
        try {
            Dao<UserCharge, String> chargeDao = DBHelper.getInstance(context).getUserChargeDao();
            QueryBuilder<UserCharge, String> builder = chargeDao.queryBuilder();
            builder.where().eq("cuserid", product.getUserId())
                    .eq("ifunsid", product.getThisFund().getFundId())
                    .eq("ibillid", "19")
                    .eq("ichargetype", 7)
                    .eq("cid", product.getProductId())
                    .ne("operatortype", 2)
                    .and(6);
            builder.orderBy("cbilldate", false).orderBy("cwritedate", false);
            builder.limit(1L);
            List<UserCharge> charges = builder.query();
            if (charges.size() > 0) {
                return charges.get(0);
            } else {
                return null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Emits the interest from the bill "17" row, the amount (product money plus bill 15, minus
     * bills 16 and 20) and the bill "20" total. The arithmetic is the same as the ended branch of
     * amountSeries, but the values come back as a list.
     */
    @Override
    public Single<List<Double>> listAmounts(Context context, final FixedFinanceProduct product) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<Double>>() {
            @Override
            public void subscribe(@NonNull SingleEmitter<List<Double>> e) throws Exception {
                Dao<UserCharge, String> chargeDao = DBHelper.getInstance(appContext).getUserChargeDao();
                UserCharge interestCharge = chargeDao.queryBuilder().where()
                        .eq("cuserid", product.getUserId())
                        .eq("ifunsid", product.getETargetFund().getFundId())
                        .eq("ibillid", "17")
                        .eq("ichargetype", 7)
                        .like("cid", product.getProductId() + '%')
                        .ne("operatortype", 2)
                        .and(6)
                        .queryForFirst();
                List<UserCharge> charges = chargeDao.queryBuilder()
                        .where()
                        .eq("cuserid", product.getUserId())
                        .eq("ifunsid", product.getThisFund().getFundId())
                        .in("ibillid", "20", "15", "16")
                        .eq("ichargetype", 7)
                        .like("cid", product.getProductId() + '%')
                        .ne("operatortype", 2)
                        .and(6)
                        .query();
                // The interest stays 0 when no bill "17" row exists, which is the case for any
                // product that endProduct has not closed with nonzero interest.
                double interest = 0, amount = 0, fee = 0;
                if (interestCharge != null) {
                    interest = interestCharge.getMoney();
                }
                amount = product.getMoney();
                for (UserCharge charge : charges) {
                    if (charge.getBillId().equals("15")) {
                        amount += charge.getMoney();
                    } else {
                        amount -= charge.getMoney();
                        if (charge.getBillId().equals("20")) {
                            fee += charge.getMoney();
                        }
                    }
                }

                // The list order is interest, amount, fee, unlike amountSeries, which puts the
                // amount first.
                List<Double> values = new ArrayList<Double>(3);
                values.add(interest);
                values.add(amount);
                values.add(fee);
                e.onSuccess(values);
            }
        });
    }

    /**
     * Emits the plain sum of the product's live bill "20" and bill "16" rows on this fund. Both
     * bills add; nothing subtracts.
     */
    @Override
    public Single<Double> currentYield(Context context, final FixedFinanceProduct product) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Double>() {
            @Override
            public void subscribe(@NonNull SingleEmitter<Double> e) throws Exception {
                QueryBuilder<UserCharge, String> builder = DBHelper.getInstance(appContext).getUserChargeDao().queryBuilder();
                List<UserCharge> charges = builder.where().eq("cuserid", product.getUserId())
                        .in("ibillid", "20", "16")
                        .eq("ifunsid", product.getThisFund().getFundId())
                        .eq("ichargetype", 7)
                        .like("cid", product.getProductId() + '%')
                        .ne("operatortype", 2)
                        .and(6)
                        .query();
                double yield = 0;
                for (UserCharge charge : charges) {
                    yield += charge.getMoney();
                }
                e.onSuccess(yield);
            }
        });
    }

    /**
     * Tops up interest rows for days that have become due since the newest stored one. Nothing is
     * marked type 2 first, and createInterestCharge skips days already present, so only missing
     * days are written.
     */
    @Override
    public Single<Integer> generateDueInterestCharges(Context context, final FixedFinanceProduct product) {
        final Context appContext = context.getApplicationContext();
        // Takes its base version from loadLastFinishedSyncTime rather than getLastVersion. It runs
        // under the write lock but outside a transaction.
        return versionProvider.loadLastFinishedSyncTime(appContext, product.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) throws Exception {
                final DBHelper instance = DBHelper.getInstance(appContext);
                Lock lock = instance.getWriteLock();
                lock.lock();
                try {
                    long newVersion = version + 1;
                    int result = 0;
                    // The latest row changes how isInterestDue decides: with end-of-term interest
                    // (type 0) an existing row means nothing is due; with daily interest (type 1)
                    // a row dated before today means new days are due.
                    UserCharge lastCharge = findLatestInterestCharge(appContext, product);
                    if (isInterestDue(product, lastCharge)) {
                        result += generateInterestCharges(instance, product, newVersion);
                    }
                    return result;
                } finally {
                    lock.unlock();
                }
            }
        });
    }

    /**
     * Emits the live product whose remind id equals the argument, or an empty Optional. Exceptions
     * reach onError through Single.create.
     */
    @Override
    public Single<Optional<FixedFinanceProduct>> getProductById(Context context, final String remindId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<FixedFinanceProduct>>() {
            @Override
            public void subscribe(@NonNull SingleEmitter<Optional<FixedFinanceProduct>> e) throws Exception {
                FixedFinanceProduct product = DBHelper.getInstance(appContext).getFixedFinanceProductDao()
                        .queryBuilder().where()
                        .eq("cremindid", remindId)
                        .ne("operatortype", 2)
                        .and(2)
                        .queryForFirst();
                e.onSuccess(Optional.ofNullable(product));
            }
        });
    }

    /**
     * Returns the user's raw product rows with a version above the given one, including rows of
     * operator type 2, so soft deletions are carried to sync too.
     */
    @Override
    public List<FixedFinanceProduct.Raw> loadRawProducts(Context context, String userId, long version) throws SQLException {
        return DBHelper.getInstance(context)
                .getRawDao(FixedFinanceProduct.Raw.class)
                .queryBuilder()
                .where()
                .eq("cuserid", userId)
                .gt("iversion", version)
                .and(2)
                .query();
    }

    /**
     * Merges incoming raw products under the write lock. It first restamps local rows newer than
     * `from` to newVersion + 1, then inserts unknown products and replaces known ones whose stored
     * write date is older. It returns true on completion; an SQLException becomes a
     * RuntimeException.
     */
    @Override
    public boolean importProducts(Context context, Iterator<FixedFinanceProduct.Raw> rawProducts, long from, long newVersion) {
        final DBHelper instance = DBHelper.getInstance(context);
        final Lock writeLock = instance.getWriteLock();
        writeLock.lock();
        try {
            final JZDao<FixedFinanceProduct.Raw, String> productDao = instance.getRawDao(FixedFinanceProduct.Raw.class);
            UpdateBuilder<FixedFinanceProduct.Raw, String> builder = productDao.updateBuilder();
            // Example: with from 10 and newVersion 20, every row above version 10 becomes version
            // 21. A later loadRawProducts call with a baseline of 20 still returns them.
            builder.updateColumnValue("iversion", newVersion + 1);
            builder.where().gt("iversion", from);
            builder.update();
            // The check query reads only the id and write date of the stored row, which is all the
            // merge decision below needs.
            JZFastQuery<FixedFinanceProduct.Raw, ?> checkQuery = productDao.fastQuery()
                    .selectColumns("cproductid")
                    .selectColumns("cwritedate")
                    .where().eq("cproductid", JZWhere.ARG).build();
            FixedFinanceProduct.Raw old, product;
            while (rawProducts.hasNext()) {
                product = rawProducts.next();
                old = checkQuery.bindArgs(product.productId).queryForFirst();
                if (old == null) {
                    productDao.create(product);
                } else if (old.updateTime.compareTo(product.updateTime) < 0) {
                    productDao.update(product);
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            writeLock.unlock();
        }
        return true;
    }

    /**
     * Deletes every product of the user and returns the number of rows removed.
     */
    @Override
    public int deleteAllProducts(Context context, String userId) throws SQLException {
        final DBHelper helper = DBHelper.getInstance(context);
        DeleteBuilder<FixedFinanceProduct, String> deleteBuilder = helper.getFixedFinanceProductDao()
                .deleteBuilder();
        // This removes rows outright, with no operator type 2 marker and no new version, and it
        // leaves the user's charges and reminds in place.
        deleteBuilder.where().eq("cuserid", userId);
        return (int) deleteBuilder.delete();
    }

    /**
     * Emits the bill "17" interest minus the total of the product's bill "20" rows on this fund.
     * When no bill "17" row exists, the result is the negative fee total, or 0 if there are no
     * fees either.
     */
    @Override
    public Single<Double> remainingAmount(Context context, final FixedFinanceProduct product) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Double>() {
            @Override
            public void subscribe(@NonNull SingleEmitter<Double> e) throws Exception {
                Dao<UserCharge, String> chargeDao = DBHelper.getInstance(appContext).getUserChargeDao();
                UserCharge interestCharge = chargeDao.queryBuilder().where()
                        .eq("cuserid", product.getUserId())
                        .eq("ifunsid", product.getETargetFund().getFundId())
                        .eq("ibillid", "17")
                        .eq("ichargetype", 7)
                        .like("cid", product.getProductId() + '%')
                        .ne("operatortype", 2)
                        .and(6)
                        .queryForFirst();
                List<UserCharge> charges = chargeDao.queryBuilder()
                        .where()
                        .eq("cuserid", product.getUserId())
                        .eq("ifunsid", product.getThisFund().getFundId())
                        .eq("ibillid", "20")
                        .eq("ichargetype", 7)
                        .like("cid", product.getProductId() + '%')
                        .ne("operatortype", 2)
                        .and(6)
                        .query();
                double interest = 0, fee = 0;
                if (interestCharge != null) {
                    interest = interestCharge.getMoney();
                }
                for (UserCharge charge : charges) {
                    fee += charge.getMoney();
                }
                e.onSuccess(interest - fee);
            }
        });
    }

    /**
     * Decides from the product's dates and the latest stored interest row whether new interest is
     * due. All calendars start from getTodayStart and are then set to the product's dates.
     */
    private static boolean isInterestDue(FixedFinanceProduct product, UserCharge lastCharge) {
        Calendar now = DateUtils.getTodayStart();
        Calendar start = DateUtils.getTodayStart();
        start.setTime(product.getStartDate());
        Calendar end = DateUtils.getTodayStart();
        end.setTime(start.getTime());
        int time = product.getTime();
        // With a term of 0, end stays equal to the start date. For a nonzero term the last
        // interest day is start + term − 1 day; for example, a 3-month term from January 1 ends on
        // March 31.
        if (time != 0) {
            int timeType = product.getTimeType();
            if (timeType == 0) {
                end.add(Calendar.DAY_OF_YEAR, time);
            } else if (timeType == 1) {
                end.add(Calendar.MONTH, time);
            } else {
                end.add(Calendar.YEAR, time);
            }
            /* 到期日当天不计息 */
            end.add(Calendar.DAY_OF_YEAR, -1);
        }

        boolean result = false;
        int interestType = product.getInterestType();
        // Without a stored row, end-of-term interest (type 0) is due only once today is after the
        // last interest day, for example from April 1 in the case above. Daily interest (type 1)
        // is due once today is after the start date. Any other interest type is never due.
        if (lastCharge == null) {
            if (interestType == 0) {
                result = now.after(end);
            } else if (interestType == 1) {
                result = now.after(start);
            }
        } else {
            // With a stored row, end-of-term interest is never due again. Daily interest is due
            // once today is after the stored row's date.
            if (interestType == 0) {
                result = false;
            } else if (interestType == 1) {
                Date date = lastCharge.getDate();
                result = now.getTime().after(date);
            }
        }
        return result;
    }

    /**
     * Computes and writes the product's interest rows from its start or send date up to today, or
     * up to the term end if that comes earlier. It returns the number of rows written. An
     * SQLException is printed and 0 returned rather than propagated.
     */
    private int generateInterestCharges(DBHelper instance, FixedFinanceProduct product, long newVersion) {
        int result = 0;
        try {
            /* 期限 */
            int time = product.getTime();
            int timeType = product.getTimeType();
            /* 计息方式 */
            int interestType = product.getInterestType();
            /* 起息日 */
            Calendar start = DateUtils.getTodayStart();
            start.setTime(product.getStartDate());
            /* 今日 */
            Calendar now = DateUtils.getTodayStart();
            /* 结束日 */
            Calendar end = DateUtils.getTodayStart();
            // With no term, end keeps today's start, which makes today the cut-off for the daily
            // loop below.
            boolean hasTime = time != 0;
            if (hasTime) {
                end.setTime(start.getTime());
                if (timeType == 0) {
                    end.add(Calendar.DAY_OF_YEAR, time);
                } else if (timeType == 1) {
                    end.add(Calendar.MONTH, time);
                } else {
                    end.add(Calendar.YEAR, time);
                }
                end.add(Calendar.DAY_OF_YEAR, -1);
            }
            Dao<UserCharge, String> chargeDao = instance.getUserChargeDao();
            QueryBuilder<UserCharge, String> builder = chargeDao.queryBuilder();
            // Only bill "15", "16" and "20" rows dated before today are read. Changes dated today
            // or later do not affect today's figures.
            builder.where().eq("cuserid", product.getUserId())
                    .eq("ifunsid", product.getThisFund().getFundId())
                    .in("ibillid", "15", "16", "20")
                    .eq("ichargetype", 7)
                    .lt("cbilldate", now.getTime())
                    .like("cid", product.getProductId() + '%')
                    .ne("operatortype", 2)
                    .and(7);
            // Oldest first, with ties broken by write date. groupChargesByDate and the day walk
            // below both depend on this order.
            builder.orderBy("cbilldate", true).orderBy("cwritedate", true);
            List<UserCharge> charges = builder.query();

            if (charges.size() == 0) {
                if (interestType == 0) {
                    // With no dated changes, one end-of-term row is dated at the last interest day
                    // and holds full-term interest on product.getMoney().
                    result += createInterestCharge(instance, product, end.getTime(), calcInterest(product.getMoney(), product, 0), newVersion);
                } else if (interestType == 1) {
                    // One row per day at the unchanged principal, from the start date up to
                    // yesterday and never past the last interest day. Example: start June 1, today
                    // June 4, no term: rows for June 1, 2 and 3.
                    while (start.before(now) && !start.after(end)) {
                        result += createInterestCharge(instance, product, start.getTime(), calcInterest(product.getMoney(), product, 1), newVersion);
                        start.add(Calendar.DAY_OF_YEAR, 1);
                    }
                }
            } else {
                if (interestType == 0) {
                    // groupChargesByDate keeps the query's date order, which calcAccruedInterest
                    // needs to cut the term into segments in sequence.
                    Map<Date, List<UserCharge>> map = groupChargesByDate(charges);
                    /* 先计算已有利息 */
                    double accrued = calcAccruedInterest(product.getMoney(), map, start.getTime(), product);
                    result += createInterestCharge(instance, product, end.getTime(), accrued, newVersion);
                } else if (interestType == 1) {
                    // The daily walk with dated changes runs from the send date. It keeps the
                    // principal, an accrued amount, and a map from settle date to the amount
                    // waiting to be paid back on that day.
                    double principal = product.getMoney();
                    Context appContext = JZApp.getAppContext();
                    String userId = JZApp.getCurrentUserId();
                    // 清算日期 -> 累计金额
                    Map<Date, Double> map = new LinkedHashMap<>();
                    double accrued = 0;
                    // 计息结束日
                    end.add(Calendar.DAY_OF_YEAR, 1);
                    // end becomes start + term, the first day after the last interest day. If that
                    // day is already reached, the walk stops there instead of at today; with no
                    // term, end is today and this step adds one day to it.
                    if (!end.after(now)) {
                        now = end;
                    }
                    // The walk starts at the send date so that changes dated before the start date
                    // still adjust the principal. Interest rows are written only from the start
                    // date on.
                    start.setTime(product.getSendDate());
                    //开始循环计息日
                    while (start.before(now)) {
                        // 取计息日相关交易
                        List<UserCharge> chargeList1 = filterChargesByDate(charges, start.getTime());
                        double paySum = 0;
                        // 遍历计息日相关交易
                        for (UserCharge charge1 : chargeList1) {
                            // 存入
                            if (charge1.getBillId().equals("15")) {
                                // A bill "15" row raises the principal by its money.
                                principal += charge1.getMoney();
                            } else {
                                // Any other bill, when amounts are waiting in the map, first folds
                                // the accrued amount into the principal. It then uses the redeemed
                                // money to clear map entries from the newest settle date
                                // backwards.
                                if (map.size() > 0) {
                                    List<Date> revList = new ArrayList<Date>(map.keySet());
                                    double textRedeem = charge1.getMoney();
                                    int mOrder = revList.size() - 1;
                                    //增加本金+已有利息
                                    principal += accrued;
                                    // Each entry still reached while money remains is removed from
                                    // the principal and the accrued amount, then shrunk or
                                    // dropped. For example, a redeem of 300 against a newest entry
                                    // of 200 drops that entry and leaves 100 for the next one
                                    // back.
                                    for (int i = mOrder; i >= 0; i--) {
                                        Date date = revList.get(i);
                                        double amount = map.get(date);
                                        if (textRedeem > 0) {
                                            if (amount <= textRedeem) {
                                                map.remove(date);
                                            } else {
                                                map.put(date, (amount - textRedeem));
                                            }
                                            // 减利息
                                            principal -= amount;
                                            accrued -= amount;
                                            textRedeem -= amount;// textRedeem 剩余待覆盖量
                                        }
                                    }
                                    // Money left after all entries are cleared comes out of the
                                    // principal directly.
                                    if (textRedeem > 0) {
                                        principal -= textRedeem;
                                    }
                                } else {
                                    // With nothing waiting in the map, a non-"15" row simply
                                    // lowers the principal.
                                    principal -= charge1.getMoney();
                                }
                            }
                            // 查询该交易对应的清算日期
                            String strQueryKey = charge1.getChargeId().substring(0, 36);
                            // The first 36 characters of the charge id, the length of a UUID
                            // string, key the settle-date lookup, so every charge id here must be
                            // at least that long. A null answer means the charge has no settle
                            // date.
                            Date dateCharge2 = DaoManager2.getInstance().getFixedFinanceProductExtraDao().findLastDate(appContext, userId, strQueryKey);
                            // A charge with a settle date moves its money out of the principal
                            // into the map under that date, until the walk reaches it.
                            if (dateCharge2 != null) {
                                paySum += charge1.getMoney();
                                Double pending = map.get(dateCharge2);
                                map.put(dateCharge2, (pending == null ? 0 : pending) + charge1.getMoney());
                                principal -= charge1.getMoney();
                                accrued += charge1.getMoney();
                            }
                        }
                        /*
                          利息计算
                         */
                        if (!(start.getTime().before(product.getStartDate()))) {
                            // Days before the start date only adjust the principal. From the start
                            // date on, money due back today rejoins the principal, and one daily
                            // row is written at the resulting principal.
                            Date date = start.getTime();
                            double amount = map.get(date) == null ? 0 : map.get(date);
                            principal += amount;
                            if (amount != 0) {
                                map.remove(date);
                            }
                            // createInterestCharge keys each row on the date, so at most one live
                            // row exists per product per day.
                            result += createInterestCharge(instance, product, start.getTime(), calcInterest(principal, product, 1), newVersion);
                        }
                        // 下一天
                        start.add(Calendar.DAY_OF_YEAR, 1);
                    }
                }
            }

        } catch (SQLException e) {
            // Rows already written stay in place when a later step fails, because the exception is
            // not rethrown to the caller's transaction.
            e.printStackTrace();
            return 0;
        }
        return result;
    }

    /**
     * 查询日期相关的消费记录
     */
    private List<UserCharge> filterChargesByDate(List<UserCharge> chargeLis, Date date) {
        // Returns the charges whose date equals the given one exactly, to the millisecond, in
        // input order. Charges dated at another time of day on the same date are not matched.
        List<UserCharge> newChargeLis = new ArrayList<UserCharge>();

        for (UserCharge charge : chargeLis) {
            if (charge.getDate().equals(date)) {
                newChargeLis.add(charge);
            }
        }
        return newChargeLis;
    }

    /**
     * 按实时清算算法计算利息
     *
     * @param principal:  本金
     * @param map:        交易
     * @param settleDate: 查询金额的日期
     * @param product:    产品
     */
    private double calcAccruedInterest(double principal, Map<Date, List<UserCharge>> map, Date settleDate, FixedFinanceProduct product) {
        // start is the product start date and end its last interest day (start + term − 1 day, or
        // the start itself for a term of 0). total is the inclusive day count between them, by
        // which each segment's share is divided.
        Calendar start = DateUtils.getTodayStart();
        start.setTime(settleDate);
        Calendar end = DateUtils.getTodayStart();
        DateUtils.truncateToDay(end);
        end.setTime(start.getTime());
        int time = product.getTime();
        if (time != 0) {
            int timeType = product.getTimeType();
            if (timeType == 0) {
                end.add(Calendar.DAY_OF_YEAR, time);
            } else if (timeType == 1) {
                end.add(Calendar.MONTH, time);
            } else {
                end.add(Calendar.YEAR, time);
            }
            /* 到期日当天不计息 */
            end.add(Calendar.DAY_OF_YEAR, -1);
        }
        double interest = 0;
        // Example: a 30-day term gives total = 30. A first change after 10 days then earns 10/30
        // of full-term interest at the opening principal, and the remaining 20 days earn 20/30 at
        // the new one.
        int total = DateUtils.absDaysBetweenUnTruncated(start.getTime(), end.getTime()) + 1;
        for (Map.Entry<Date, List<UserCharge>> entry : map.entrySet()) {
            Date date = entry.getKey();
            List<UserCharge> charges = entry.getValue();
            // The inner loop runs at most once per entry, because start jumps to the entry's date.
            // Entries dated before the current start add no segment and only change the principal.
            while (start.getTime().before(date) && !start.after(end)) {
                int sp = Math.min(DateUtils.absDaysBetweenUnTruncated(start.getTime(), date), DateUtils.daysUntil(start.getTime(), end.getTime()) + 1);
                // Each segment earns full-term interest at the current principal, scaled by its
                // share of days up to the last interest day; for example, 10 days out of 30 earn
                // one third. Changes after the term earn nothing.
                interest += (calcInterest(principal, product, 0) * sp) / total;
                start.setTime(date);
            }
            // Bill "15" adds to the principal and every other bill subtracts, applied after the
            // segment that ends on that date.
            for (UserCharge charge : charges) {
                if (charge.getBillId().equals("15")) {
                    principal += charge.getMoney();
                } else {
                    principal -= charge.getMoney();
                }
            }
        }
        // The final segment, from the last change through the last interest day, counts its end
        // day inclusively; there is none when the last change came after the term.
        int wrap = DateUtils.daysUntil(start.getTime(), end.getTime()) + 1;
        if (wrap > 0) {
            interest += (calcInterest(principal, product, 0) * wrap) / total;
        }
        return interest;
    }

    /**
     * Groups charges by bill date, keeping the first-seen order of the dates and the input order
     * within each date. The calls to JZApp above the loop do not affect the result.
     */
    private Map<Date, List<UserCharge>> groupChargesByDate(List<UserCharge> charges) {
        Map<Date, List<UserCharge>> transactions = new LinkedHashMap<Date, List<UserCharge>>();

        Context appContext = JZApp.getAppContext();
        String userId = JZApp.getCurrentUserId();
        for (int i = 0; i <= charges.size() - 1; i = i + 1) {
            UserCharge charge = charges.get(i);
            Date billDate = charge.getDate();

            List<UserCharge> thisInterests = transactions.get(billDate);
            // The first charge of a date creates that date's list; later charges of the same date
            // are appended to it.
            if (transactions.get(billDate) == null) {
                thisInterests = new ArrayList<UserCharge>();
                transactions.put(billDate, thisInterests);
            } else {
                thisInterests = transactions.get(billDate);
            }
            if (thisInterests != null) {
                thisInterests.add(charge);
            }
        }
        return transactions;
    }

    /**
     * 将交易日期对应到清算日期
     */
    private Map<Date, Date> mapChargeToSettleDate(List<UserCharge> chargeList) {
        // Maps each charge's bill date to its settle date, looked up by the first 36 characters of
        // the charge id. Charges without a settle date are left out, and a later charge with the
        // same bill date overwrites an earlier one.
        Map<Date, Date> trans = new LinkedHashMap<Date, Date>();

        Context appContext = JZApp.getAppContext();
        String userId = JZApp.getCurrentUserId();

        for (int i = 0; i <= chargeList.size() - 1; i = i + 1) {
            UserCharge charge = chargeList.get(i);
            Date billDate = charge.getDate();
            String strQueryKey = charge.getChargeId().substring(0, 36);

            Date settleDate = DaoManager2.getInstance().getFixedFinanceProductExtraDao().findLastDate(appContext, userId, strQueryKey);
            if (settleDate != null) {
                trans.put(billDate, settleDate);
            }
        }
        return trans;
    }

    /*
     * 筛选月份交易
     */
    private Map<Date, List<UserCharge>> filterMapByMonth(Map<Date, List<UserCharge>> map, Date currentDate) {
        // Keeps the entries dated from currentDate through one month later minus a day. For
        // example, January 15 keeps January 15 to February 14. setTime replaces the truncation, so
        // the bound carries currentDate's time of day.
        Calendar monthEndCalendar = Calendar.getInstance();
        DateUtils.truncateToDay(monthEndCalendar);
        monthEndCalendar.setTime(currentDate);
        monthEndCalendar.add(Calendar.MONTH, 1);
        monthEndCalendar.add(Calendar.DAY_OF_YEAR, -1);
        Map filtered = new LinkedHashMap();

        Iterator iter = map.entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            Date chargeDate = (Date) entry.getKey();
            List<UserCharge> dayCharges = (List<UserCharge>) entry.getValue();
            // Both bounds are inclusive: only dates strictly before currentDate or strictly after
            // the month end are skipped.
            if (chargeDate.before(currentDate)) {
                continue;
            }
            if (chargeDate.after(monthEndCalendar.getTime())) {
                continue;
            }
            filtered.put(chargeDate, dayCharges);
        }
        return filtered;

    }

    /**
     * 计算利息，结果保留两位小数
     *
     * @param principal: 本金
     * @param product:   产品
     * @param iType:     计息方式
     */
    private double calcInterest(double principal,
                                FixedFinanceProduct product, int iType) {

        // iType 0 gives interest for the whole term and iType 1 for one day. rateType sets how
        // rate is scaled: per day for 0, per month for 1 (30 days) and per year for 2 (365 days,
        // or 12 months). Combinations outside 0 to 2 give 0.
        double rate = product.getRate();
        int rateType = product.getRateType();
        int time = product.getTime();
        int timeType = product.getTimeType();

        double result = 0;
        switch (rateType) {
            case 0:
                switch (timeType) {
                    case 0:
                        switch (iType) {
                            case 0:
                                // Rate per day over a term in days: 10000 × 0.0001 × 90 days = 90.
                                result = (principal * rate) * time;
                                break;
                            case 1:
                                result = principal * rate;
                                break;
                        }
                        break;
                    case 1:
                        switch (iType) {
                            case 0:
                                // A month counts as 30 days: 10000 × 0.0001 × 30 × 3 months = 90.
                                result = principal * rate * 30 * time;
                                break;
                            case 1:
                                result = principal * rate;
                                break;
                        }
                        break;
                    case 2:
                        switch (iType) {
                            case 0:
                                result = principal * rate * 365 * time;
                                break;
                            case 1:
                                result = principal * rate;
                                break;
                        }
                        break;
                }
                break;
            case 1:
                switch (timeType) {
                    case 0:
                        switch (iType) {
                            case 0:
                                // A monthly rate over a term in days: 10000 × 0.003 / 30 × 90 =
                                // 90.
                                result = principal * rate / 30 * time;
                                break;
                            case 1:
                                // Every daily figure for a monthly rate divides by 30, whatever
                                // the term unit.
                                result = principal * rate / 30;
                                break;
                        }
                        break;
                    case 1:
                        switch (iType) {
                            case 0:
                                result = (principal * rate) * time;
                                break;
                            case 1:
                                result = principal * rate / 30;
                                break;
                        }
                        break;
                    case 2:
                        switch (iType) {
                            case 0:
                                result = principal * rate * 12 * time;
                                break;
                            case 1:
                                result = principal * rate / 30;
                                break;
                        }
                        break;
                }
                break;
            case 2:
                switch (timeType) {
                    case 0:
                        switch (iType) {
                            case 0:
                                // A yearly rate over a term in days: 10000 × 0.036 × 90 / 365 ≈
                                // 88.77.
                                result = principal * rate * time / 365;
                                break;
                            case 1:
                                // The daily figure for a yearly rate: 10000 × 0.036 / 365 ≈ 0.986,
                                // stored as 0.99 after rounding.
                                result = principal * rate / 365;
                                break;
                        }
                        break;
                    case 1:
                        switch (iType) {
                            case 0:
                                // A yearly rate over a term in months: 10000 × 0.036 × 6 / 12 =
                                // 180.
                                result = (principal * rate) * time / 12;
                                break;
                            case 1:
                                result = principal * rate / 365;
                                break;
                        }
                        break;
                    case 2:
                        switch (iType) {
                            case 0:
                                result = principal * rate * time;
                                break;
                            case 1:
                                result = principal * rate / 365;
                                break;
                        }
                        break;
                }
                break;
        }
        // Rounding happens per call, so a daily series sums rounded daily amounts rather than
        // rounding the total.
        return AppUtils.roundHalfUp(2, result);
    }

    /**
     * 插入或更新利息
     */
    private int createInterestCharge(DBHelper instance, FixedFinanceProduct product, Date date, double money, long newVersion) {
        // Writes one interest row of bill "19" for the given date, unless a live row for that
        // product and day already exists. It returns the rows changed, 0 when skipped or on an
        // SQLException.
        int result = 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
            // The id is the product id, '_' and the date as yyyyMMdd, for example p1_20240301.
            // Interest for the same product and day therefore always lands on the same row.
            String chargeId = product.getProductId() + '_' + sdf.format(date);
            Dao<UserCharge, String> dao = instance.getUserChargeDao();
            UserCharge oldRecord = dao.queryForId(chargeId);
            /* 已经存在,则忽略 */
            if (oldRecord != null && oldRecord.getOperationType() != 2) {
                // A live row is never overwritten here. Only a row marked type 2, for example by
                // markInterestChargesDeleted, can be replaced with a new amount.
                return result;
            }
            Date updateTime = new Date();
            /* 利息 */
            UserCharge interestCharge = new UserCharge(chargeId);
            interestCharge.setUserId(product.getUserId());
            interestCharge.setFundAccount(product.getThisFund());
            interestCharge.setBillId("19");
            interestCharge.setDate(date);
            interestCharge.setMoney(money);
            interestCharge.setType(7);
            // The bare product id as type id is what the exact cid matches in sumInterestCharges,
            // totalAmount and markInterestChargesDeleted rely on.
            interestCharge.setTypeId(product.getProductId());
            interestCharge.setVersion(newVersion);
            interestCharge.setUpdateTime(updateTime);
            // Operator type 1 is set even when the row is new, so a replaced type 2 row comes back
            // as a changed row under the new version.
            interestCharge.setOperationType(1);
            interestCharge.setDetailTime(DateUtils.getTimeFormat().format(updateTime));
            interestCharge.setClientAddDate(updateTime);
            result += dao.createOrUpdate(interestCharge).getNumLinesChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reverses endProduct: clears the end flag, recomputes the end date from the term and
     * soft-deletes the closing, fee and mismatch charges. Interest rows are not touched.
     */
    @Override
    public Single<Integer> reopenProduct(Context context, final FixedFinanceProduct product) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.getLastVersion(appContext, product.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(final Long version) throws Exception {
                final DBHelper instance = DBHelper.getInstance(appContext);
                final Lock writeLock = instance.getWriteLock();
                writeLock.lock();
                try {
                    return TransactionManager.callInTransaction(instance.getConnectionSource(),
                            new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Date time = new Date();
                                    long newVersion = version + 1;
                                    Dao<UserCharge, String> chargeDao = instance.getUserChargeDao();
                                    Dao<FixedFinanceProduct, String> productDao = instance.getFixedFinanceProductDao();
                                    product.setUpdateTime(time);
                                    product.setVersion(newVersion);
                                    product.setIsEnd(0);
                                    product.setOperatorType(1);
                                    int period = product.getTime();
                                    // Here the end date is start + term with no day subtracted;
                                    // for example, a 3-month term from January 1 gives April 1. A
                                    // term of 0 clears the end date.
                                    if (period != 0) {
                                        Calendar endTime = DateUtils.getTodayStart();
                                        endTime.setTime(product.getStartDate());
                                        int periodType = product.getTimeType();
                                        if (periodType == 0) {
                                            endTime.add(Calendar.DAY_OF_YEAR, period);
                                        } else if (periodType == 1) {
                                            endTime.add(Calendar.MONTH, period);
                                        } else {
                                            endTime.add(Calendar.YEAR, period);
                                        }
                                        product.setEndDate(endTime.getTime());
                                    } else {
                                        product.setEndDate(null);
                                    }
                                    int sum = 0;
                                    sum += productDao.update(product);
                                    // The SET part is defined once and reused. Each later where()
                                    // call replaces the previous WHERE clause, so every update()
                                    // below runs with a single filter.
                                    UpdateBuilder<UserCharge, String> updateBuilder = chargeDao.updateBuilder();
                                    updateBuilder.updateColumnValue("cwritedate", time)
                                            .updateColumnValue("iversion", newVersion)
                                            .updateColumnValue("operatortype", 2);
                                    // Bill "4" is matched on this fund and bill "3" on the target
                                    // fund, as endProduct wrote them. insertProduct put its bill 4
                                    // on getTargetFund and bill 3 on getThisFund.
                                    updateBuilder.where().eq("ibillid", "4")
                                            .eq("ifunsid", product.getThisFund())
                                            .like("cid", product.getProductId() + "%")
                                            .and(3);
                                    sum += updateBuilder.update();

                                    updateBuilder.where().eq("ibillid", "3")
                                            .eq("ifunsid", product.getETargetFund())
                                            .like("cid", product.getProductId() + "%")
                                            .and(3);
                                    sum += updateBuilder.update();

                                    updateBuilder.where().eq("ibillid", "18")
                                            .eq("ifunsid", product.getThisFund())
                                            .like("cid", product.getProductId() + "%")
                                            .and(3);
                                    sum += updateBuilder.update();

                                    updateBuilder.where().eq("ibillid", "17")
                                            .eq("ifunsid", product.getETargetFund())
                                            .like("cid", product.getProductId() + "%")
                                            .and(3);
                                    sum += updateBuilder.update();

                                    // Bill "20" rows on the target fund include the fee row that
                                    // endProduct wrote.
                                    updateBuilder.where().eq("ibillid", "20")
                                            .eq("ifunsid", product.getETargetFund())
                                            .like("cid", product.getProductId() + "%")
                                            .and(3);
                                    sum += updateBuilder.update();

                                    // The mismatch rows from endProduct are found by their cid
                                    // prefix and this fund, and both bills are cleared in one
                                    // update.
                                    updateBuilder.where().in("ibillid", "21", "22")
                                            .eq("ifunsid", product.getThisFund())
                                            .like("cid", product.getProductId() + "%")
                                            .and(3);
                                    sum += updateBuilder.update();
                                    // The sum counts the product row plus every charge row marked
                                    // in the six updates.
                                    return sum;
                                }
                            });
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                } finally {
                    writeLock.unlock();
                }
            }
        });
    }
}
