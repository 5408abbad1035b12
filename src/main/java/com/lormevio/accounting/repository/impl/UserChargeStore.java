/*
 * Stores and reads bookkeeping charge rows and their member charge rows through ORMLite DAOs, and
 * nearly every public method returns an RxJava Single. A writer asks the RecordDao for a base
 * version, adds one, and stamps that version, the current time and an operation type on the rows
 * it writes, where type 2 marks a soft delete that many readers filter out. Most writers hold the
 * DBHelper write lock, and several also run inside an ORMLite transaction so that a group of rows
 * commits together. syncMemberCharges keeps member rows in step with their parent charge, and the
 * three soft-delete methods also copy the charge to the recycle bin. Linked charges, such as the
 * two legs of a transfer, share an id prefix before the last underscore, and the lookup methods
 * find them again by that prefix.
 */
package com.lormevio.accounting.repository.impl;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChargeLoan;
import com.lormevio.accounting.data.ChargeRepayment;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.SampleDB;
import com.lormevio.accounting.db.ShareBooksFriendsMark;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZFastUpdate;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.ImageUploadDao;
import com.lormevio.accounting.service.RecordDao;
import com.lormevio.accounting.service.UserChargeDao;
import com.lormevio.accounting.service.UserDao;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.util.PrefUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

public class UserChargeStore implements UserChargeDao {

    /**
     * Source of the base version that writers add one to; getLastVersion and
     * loadLastFinishedSyncTime return Singles that the writers map over, while getLastId and
     * getLastFinishedSyncTime are called directly inside a subscribe body.
     */
    private RecordDao versionProvider;
    private UserDao userDao;
    private Logger2 logger = new Logger2();

    public UserChargeStore(RecordDao versionProvider, UserDao userDao) {
        this.versionProvider = versionProvider;
        this.userDao = userDao;
    }

    /**
     * Mutates the caller's object and then writes it back. Example: if the last version is 41, the
     * charge and all of its member rows end up with version 42 and the same write time. The result
     * is the charge update count plus the member rows updated; the recycle-bin write is not added
     * to it.
     */
    @Override
    public Single<Integer> deleteChargeRecord(Context context, @NonNull final UserCharge charge) {
        final Context appContext = context.getApplicationContext();
        // This is a soft delete. The row is kept, its operation type
        // becomes 2, and its member charges are marked the same way, so readers that filter on
        // operatortype != 2 stop seeing it.
        return versionProvider.getLastVersion(appContext, charge.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) {
                DBHelper helper = DBHelper.getInstance(appContext);
                // The lock is released in finally, so an SQLException, rethrown as
                // RuntimeException to fail the Single, still frees it for other writers.
                helper.getWriteLock().lock();
                try {
                    version++;
                    Date date = new Date();
                    Dao<UserCharge, String> dao = helper.getUserChargeDao();
                    charge.setOperationType(2);
                    charge.setVersion(version);
                    charge.setUpdateTime(date);
                    int ret = dao.update(charge);
                    // The operation type is set to 2 before this call, and that is what sends
                    // syncMemberCharges into its bulk-update branch; if the order were swapped, it
                    // would delete and re-insert the member rows instead of marking them.
                    ret += syncMemberCharges(appContext, version, date, charge);
                    //保存到回收站
                    RecycleBinServiceImpl.saveChargeBin(helper, charge);
                    return ret;
                } catch (SQLException e) {
                    logger.d("deleteChargeRecord failed->" + charge, e);
                    throw new RuntimeException(e);
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * Returns how many charge rows the fast update changed. An id with no row, a row already of
     * operation type 2, or a row whose bill id has fewer than four characters is skipped and adds
     * nothing to the count.
     */
    @Override
    public Single<Integer> deleteChargesByIds(Context context, @NonNull final String userId, @NonNull final Set<String> chargeIds) {
        final Context appContext = context.getApplicationContext();
        // Unlike most writers in this class, this one takes its base version from loadLastFinishedSyncTime. Each
        // soft-deleted row gets that value plus one.
        return versionProvider.loadLastFinishedSyncTime(appContext, userId).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) throws Exception {
                final DBHelper helper = DBHelper.getInstance(appContext);
                final JZDao<UserCharge, String> dao = (JZDao<UserCharge, String>) helper.getUserChargeDao();
                Date date = new Date();
                version++;
                final long newVersion = version;
                // The update and the lookup are each built once with a placeholder for the charge
                // id and then re-bound for every id in the loop, so only three columns are written
                // per row.
                final JZFastUpdate fastUpdate = dao.fastUpdate();
                fastUpdate.updateColumnValue("operatortype", 2)
                        .updateColumnValue("cwritedate", date)
                        .updateColumnValue("iversion", version);
                fastUpdate.where().eq("ichargeid", JZWhere.ARG);
                final JZFastQuery query = dao.fastQuery();
                query.where().eq("ichargeid", JZWhere.ARG);
                // All ids are handled in one transaction; if any lookup or update throws, the
                // updates done for earlier ids are rolled back together with it.
                return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        int ret = 0;
                        for (String id : chargeIds) {
                            UserCharge charge = (UserCharge) query.bindArgs(id).queryForFirst();
                            if (charge != null && charge.getOperationType() != 2 && charge.getBillId().length() >= 4) {
                                // These setters only bring the loaded object in line with the
                                // columns the fast update writes, so that the recycle-bin copy
                                // matches the stored row.
                                charge.setOperationType(2);
                                charge.setUpdateTime(date);
                                charge.setVersion(newVersion);
                                int updated = fastUpdate.bindArgs(id).update();
                                ret += updated;
                                RecycleBinServiceImpl.saveChargeBin(helper, charge);
                            }
                        }
                        return ret;
                    }
                });
            }
        });
    }

    /**
     * Emits an empty Optional when no row has this id, and an error only on SQLException. On a
     * hit, the charge is returned with all member rows of that charge id, whatever their operation
     * type, plus the bill type that BillTypeServiceImpl resolves.
     */
    @Override
    public Single<Optional<UserCharge>> queryChargeById(Context context, @NonNull final String chargeId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<UserCharge>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<UserCharge>> e) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    UserCharge charge = dbHelper.getUserChargeDao().queryForId(chargeId);
                    if (charge == null) {
                        e.onSuccess(Optional.empty());
                        return;
                    }
                    QueryBuilder<MemberCharge, Long> memberChargeBuilder = dbHelper.getMemberChargeDao().queryBuilder();
                    memberChargeBuilder.where().eq("ichargeid", chargeId);
                    charge.setMemberCharges(memberChargeBuilder.query());
                    UserBillType billType = BillTypeServiceImpl.findBillTypeForCharge(appContext, chargeId);
                    charge.setUserBillType(billType);
                    e.onSuccess(Optional.of(charge));
                } catch (SQLException e1) {
                    e.onError(e1);
                }
            }
        });
    }

    /**
     * Same shape as queryChargeById but reads through SampleDB.getInstance, and it resolves the
     * bill type itself instead of asking BillTypeServiceImpl.
     */
    @Override
    public Single<Optional<UserCharge>> queryChargeLatest(Context context, @NonNull final String chargeId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<UserCharge>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<UserCharge>> e) {
                DBHelper dbHelper = SampleDB.getInstance(appContext);
                try {
                    UserCharge charge = dbHelper.getUserChargeDao().queryForId(chargeId);
                    if (charge == null) {
                        e.onSuccess(Optional.empty());
                        return;
                    }
                    QueryBuilder<MemberCharge, Long> memberChargeBuilder = dbHelper.getMemberChargeDao().queryBuilder();
                    memberChargeBuilder.where().eq("ichargeid", chargeId);
                    charge.setMemberCharges(memberChargeBuilder.query());
                    Dao<UserBillType, Long> billTypeDao = dbHelper.getUserBillTypeDao();
                    // A special-type charge matches its bill type on bill id alone; any other
                    // charge must also match user id and books id, and and(3) joins those three
                    // equality clauses.
                    if (charge.isSpecialTypeCharge()) {
                        charge.setUserBillType(billTypeDao.queryBuilder().where().eq("cbillid", charge.getBillId()).queryForFirst());
                    } else {
                        charge.setUserBillType(billTypeDao.queryBuilder().where().eq("cbillid", charge.getBillId()).eq("cuserid", charge.getUserId()).eq("cbooksid", charge.getBooksId()).and(3).queryForFirst());
                    }
                    e.onSuccess(Optional.of(charge));
                } catch (SQLException e1) {
                    e.onError(e1);
                }
            }
        });
    }

    /**
     * Looks the charge up and pairs it with the user's last version; when the id is absent, the
     * version falls back to 0 and nothing is written, so the result is 0.
     */
    @Override
    public Single<Integer> deleteChargeById(Context context, @NonNull final String chargeId) {
        final Context appContext = context.getApplicationContext();
        // The single returned here is subscribed twice, once by zipWith and once inside the flat
        // map. The id lookup therefore runs twice.
        Single<Optional<UserCharge>> chargeLookup = queryChargeById(appContext, chargeId);
        return chargeLookup.zipWith(chargeLookup.flatMap(new Function<Optional<UserCharge>, Single<Long>>() {

            @Override
            public Single<Long> apply(Optional<UserCharge> data) throws Exception {
                if (data.isPresent()) {
                    return versionProvider.getLastVersion(appContext, data.get().getUserId());
                } else {
                    return Single.just(0L);
                }
            }
        }), new BiFunction<Optional<UserCharge>, Long, Integer>() {
            @Override
            public Integer apply(Optional<UserCharge> e, Long version) {
                DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                int ret = 0;
                try {
                    Dao<UserCharge, String> dao = helper.getUserChargeDao();
                    UserCharge charge = e.orNull();
                    // A charge already of operation type 2 is left alone, so a second call on the
                    // same id changes nothing and returns 0.
                    if (charge != null && charge.getOperationType() != 2) {
                        version++;
                        Date date = new Date();
                        charge.setOperationType(2);
                        charge.setVersion(version);
                        charge.setUpdateTime(date);
                        //删除流水及成员流水
                        int changed = dao.update(charge);
                        changed += syncMemberCharges(appContext, version, date, charge);
                        ret += changed;
                        //保存到回收站
                        changed = RecycleBinServiceImpl.saveChargeBin(helper, charge);
                        ret += changed;
                    }
                } catch (SQLException e2) {
                    logger.d("deleteChargeRecord failed->" + chargeId, e2);
                    throw new RuntimeException(e2);
                } finally {
                    helper.getWriteLock().unlock();
                }
                return ret;
            }
        });
    }

    /**
     * Writes the caller's object as a change (operation type 1) with the last version plus one,
     * then replaces its member rows through syncMemberCharges, so the charge must carry a member
     * list unless its type is 6 or its bill id has fewer than four characters.
     */
    @Override
    public Single<Integer> updateChargeRecord(Context context, @NonNull final UserCharge charge) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.getLastVersion(appContext, charge.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) {
                DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                try {
                    version++;
                    Date date = new Date();
                    Dao<UserCharge, String> dao = helper.getUserChargeDao();
                    charge.setVersion(version);
                    charge.setUpdateTime(date);
                    charge.setOperationType(1);
                    int ret = dao.update(charge);
                    ret += syncMemberCharges(appContext, version, date, charge);
                    return ret;
                } catch (SQLException e) {
                    logger.d("deleteChargeRecord failed->" + charge, e);
                    throw new RuntimeException(e);
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    //同步流水对应的成员流水
    private int syncMemberCharges(Context context, final long version, final Date date, final UserCharge charge) throws SQLException {
        // Returns the number of member rows changed. A null charge, a charge of type 6, or a bill
        // id shorter than four characters returns 0 without touching the member table; a null bill
        // id passes this check. Example: bill id "3" returns 0, while a longer bill id goes on to
        // the branches below.
        if (charge == null) return 0;
        if (charge.getType() == 6 || (charge.getBillId() != null && charge.getBillId().length() < 4)) {
            return 0;
        }
        final Context appContext = context;
        final Dao<MemberCharge, Long> memberChargeDao = DBHelper.getInstance(appContext).getMemberChargeDao();
        // The delete branch keeps member rows in the table and stamps them with operation type 2,
        // the parent's version and its write time, matching the parent charge row.
        if (charge.getOperationType() == 2) {
            UpdateBuilder<MemberCharge, Long> updateBuilder = memberChargeDao.updateBuilder();
            updateBuilder.updateColumnValue("operatortype", 2);
            updateBuilder.updateColumnValue("iversion", version);
            updateBuilder.updateColumnValue("cwritedate", date);
            updateBuilder.where().eq("ichargeid", charge.getChargeId());
            return updateBuilder.update();
        } else {//先删除原有的成员流水，再重新插入
            // This check runs before the transaction opens, so nothing is deleted when the list is
            // missing; the RuntimeException is not an SQLException, so catch blocks for
            // SQLException in the callers let it through.
            if (charge.getMemberCharges() == null) {
                throw new RuntimeException("流水没有成员信息！！！");
            }
            // The delete and the re-inserts commit together, so a failed insert rolls back the
            // delete and the old member rows remain.
            return TransactionManager.callInTransaction(DBHelper.getInstance(appContext).getConnectionSource(), new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    int ret = 0;
                    DeleteBuilder<MemberCharge, Long> deleteBuilder = memberChargeDao.deleteBuilder();
                    deleteBuilder.where().eq("ichargeid", charge.getChargeId());
                    ret += deleteBuilder.delete();
                    // Every row in the list is inserted as operation type 1 with the parent's
                    // version and time, whether it existed before or not.
                    for (MemberCharge mc : charge.getMemberCharges()) {
                        mc.setVersion(version);
                        mc.setUpdateTime(date);
                        mc.setOperationType(1);
                        memberChargeDao.create(mc);
                    }
                    // Counts deleted rows plus inserted rows. Example: two old member rows
                    // replaced by three new ones give 2 + 3 = 5.
                    return ret + charge.getMemberCharges().size();
                }
            });
        }
    }

    //保存资金账户，金额不为0时再记一笔余额变动流水
    @Override
    public Single<Integer> insertFundCharge(Context context, final FundAccount fundAccount, double money, Date date) {
        // Saves the fund account and, when money is non-zero, a balance-change charge in one
        // transaction under the write lock. The base version comes from loadLastFinishedSyncTime,
        // and both rows get that value plus one.
        final Context appContext = context.getApplicationContext();
        return versionProvider.loadLastFinishedSyncTime(appContext, fundAccount.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) throws Exception {
                final DBHelper instance = DBHelper.getInstance(appContext);
                instance.getWriteLock().lock();
                Integer ret = 0;
                try {
                    ret = TransactionManager.callInTransaction(instance.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            Date cur = new Date();
                            Dao<FundAccount, String> fundDao = instance.getFundAccountDao();
                            FundAccount cacheAccount = fundDao.queryForId(fundAccount.getFundId());
                            int changed = 0;
                            // An existing account keeps its stored order. A new one goes after the
                            // user's highest order; example: if the maximum iorder is 7, the new
                            // account gets 8.
                            if (cacheAccount != null) {
                                fundAccount.setOrder(cacheAccount.getOrder());
                            } else {
                                long maxLocalId = fundDao.queryRawValue("select max(iorder) from bk_fund_info fi where fi.cuserid = ?", fundAccount.getUserId());
                                fundAccount.setOrder((int) (maxLocalId + 1));
                            }
                            fundAccount.setVersion(version + 1);
                            fundAccount.setUpdateTime(cur);
                            fundAccount.setOperationType(1);
                            Dao.CreateOrUpdateStatus status = fundDao.createOrUpdate(fundAccount);
                            changed += status.getNumLinesChanged();
                            if (money != 0) {
                                // The sign of money chooses the bill id and the stored amount is
                                // its absolute value. Example: money -50 gives bill id "2" with
                                // money 50, and money 50 gives bill id "1" with money 50.
                                String billId = money > 0 ? "1" : "2";
                                UserCharge charge = new UserCharge();
                                charge.setChargeId(UUID.randomUUID().toString());
                                charge.setBillId(billId);
                                charge.setOperationType(1);
                                charge.setVersion(version + 1);
                                charge.setUserId(fundAccount.getUserId());
                                // A null date falls back to the current time, which is also used
                                // for the update time, the client add date and the "HH:mm" detail
                                // time.
                                charge.setDate(date == null ? cur : date);
                                charge.setFundAccount(fundAccount);
                                charge.setType(0);
                                charge.setMoney(Math.abs(money));
                                charge.setDetailTime(DateUtils.formatDateWithPattern(cur, "HH:mm"));
                                charge.setUpdateTime(cur);
                                charge.setClientAddDate(cur);
                                changed += instance.getUserChargeDao().create(charge);
                            }
                            return changed;
                        }
                    });
                } catch (SQLException e) {
                    // An SQLException is only logged, and the Single then emits 0 instead of
                    // failing.
                    logger.d("saveFundAccountMoney failed", e);
                } finally {
                    instance.getWriteLock().unlock();
                }
                return ret;
            }
        });
    }

    /**
     * Inserts or updates a charge and its member rows with the last version plus one. When sync is
     * true and the charge points at an AutoConfig, it also writes that config. It returns the sum
     * of all row counts, or 0 after an SQLException.
     */
    @Override
    public Single<Integer> insertChargeWithFlag(Context context, @NonNull final UserCharge charge, final boolean sync) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.getLastVersion(appContext, charge.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) {
                DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                int ret = 0;
                try {
                    final Date date = new Date();
                    charge.setUpdateTime(date);
                    charge.setVersion(version + 1);
                    // Client add date and detail time are only filled when absent, so an edited
                    // charge keeps the values it was first saved with.
                    if (charge.getClientAddDate() == null) {
                        charge.setClientAddDate(date);
                    }
                    if (charge.getDetailTime() == null) {
                        charge.setDetailTime(DateUtils.getTimeFormat().format(date));
                    }
                    // The stored row is read before the write, so the operation type, the image
                    // path rule and the image-release check all compare against the old state;
                    // reading it after createOrUpdate would return the new values.
                    UserCharge stored = helper.getUserChargeDao().queryForId(charge.getChargeId());
                    if (stored != null) {
                        charge.setOperationType(1);
                    } else {
                        charge.setOperationType(0);
                    }
                    // This has to run before createOrUpdate, because it can rewrite the image and
                    // thumbnail paths that are then stored.
                    normalizeImagePath(stored, charge);
                    ret += helper.getUserChargeDao().createOrUpdate(charge).getNumLinesChanged();
                    ret += syncMemberCharges(appContext, version + 1, date, charge);
                    // Only a charge of type 1 with a non-empty type id looks up an AutoConfig; for
                    // any other charge, config stays null and the config block is skipped.
                    AutoConfig config = (charge.getType() == 1 && !TextUtils.isEmpty(charge.getTypeId())) ? helper.getAutoConfigDao().queryForId(charge.getTypeId()) : null;
                    // When sync is false, the config is neither written nor checked for images,
                    // but checkChargeImageState below still runs.
                    if (sync && config != null) {
                        AutoConfig orig = helper.getAutoConfigDao().queryForId(config.getConfigId());
                        // An existing config is updated as operation type 1; otherwise it is
                        // created as operation type 0, both with the charge's version and time.
                        if (orig != null) {
                            config.setOperationType(1);
                            config.setUpdateTime(date);
                            config.setVersion(version + 1);
                            ret += helper.getAutoConfigDao().update(config);
                        } else {
                            config.setOperationType(0);
                            config.setUpdateTime(date);
                            config.setVersion(version + 1);
                            ret += helper.getAutoConfigDao().create(config);
                        }
                        checkAutoConfigImageState(appContext, orig, config);
                    }
                    checkChargeImageState(appContext, stored, charge);
                } catch (SQLException e) {
                    // Only SQLException is caught and turned into 0; the RuntimeException that
                    // syncMemberCharges throws for a missing member list still fails the Single.
                    logger.d("addOrModifyChargeRecord failed", e);
                    ret = 0;
                } finally {
                    helper.getWriteLock().unlock();
                }
                return ret;
            }
        });
    }

    /**
     * Decides whether the image needs upload and, if so, adds a day folder to its path. needUpload
     * starts true for every charge type except 1.
     */
    private void normalizeImagePath(UserCharge origin, UserCharge needToSync) {
        boolean needUpload = needToSync.getType() != 1;
        //旧图片与新图片文件名相同时不需要上传
        if (origin != null && !TextUtils.isEmpty(needToSync.getImgUrl()) && !TextUtils.isEmpty(origin.getImgUrl()) && origin.getImgUrl().lastIndexOf("/") <= 0) {
            int index = needToSync.getImgUrl().lastIndexOf("/");
            String tempImgUrl = index > 0 ? needToSync.getImgUrl().substring(index + 1) : needToSync.getImgUrl();
            if (TextUtils.equals(origin.getImgUrl(), tempImgUrl)) {
                needUpload = false;
            }
        }
        //需要上传的话，先给图片加上日期路径
        if (needUpload && !TextUtils.isEmpty(needToSync.getImgUrl()) && needToSync.getImgUrl().lastIndexOf("/") == -1) {
            String datePath = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(needToSync.getDate());
            needToSync.setImgUrl(datePath + "/" + needToSync.getImgUrl());
            needToSync.setImgThumbUrl(datePath + "/" + needToSync.getImgThumbUrl());
        }

    }

    /**
     * 验证单个流水的图片状态，看看是否需要删除上传表中的相关信息
     *
     * @param orig        已经存在的流水
     * @param currentData 即将添加的流水
     */
    private void checkChargeImageState(Context context, @Nullable UserCharge orig, UserCharge currentData) {

        // Each release is awaited with blockingGet. Any exception is only logged, so an image
        // failure never changes the count that insertChargeWithFlag returns.
        ImageUploadDao dao = DaoManager2.getInstance().getImageUploadDao();
        try {
            //如果是删除的话，删除该流水图片的相关信息
            if (currentData.getOperationType() == 2) {
                dao.releaseImageRef(context, currentData.getImgUrl()).blockingGet();
            } else {
                //如果是更新或新增，且图片字段没有数据，但是旧的图片有数据，说明这里做了图片清除操作，也需要处理。
                if (TextUtils.isEmpty(currentData.getImgUrl()) && orig != null && !TextUtils.isEmpty(orig.getImgUrl())) {
                    dao.releaseImageRef(JZApp.getAppContext(), orig.getImgUrl()).blockingGet();
                }
            }
        } catch (Exception e) {
            logger.d("checkChargeImageState failed!", e);
        }
    }

    /**
     * Applies the same two rules as checkChargeImageState to an AutoConfig's image URL: release
     * the current image when the config is deleted, or release the old image when the new URL is
     * empty.
     */
    private void checkAutoConfigImageState(Context context, @Nullable AutoConfig orig, AutoConfig currentData) {
        ImageUploadDao dao = DaoManager2.getInstance().getImageUploadDao();
        try {
            if (currentData.getOperationType() == 2) {
                dao.releaseImageRef(context, currentData.getImageUrl()).blockingGet();
            } else {
                if (TextUtils.isEmpty(currentData.getImageUrl()) && orig != null && !TextUtils.isEmpty(orig.getImageUrl())) {
                    dao.releaseImageRef(JZApp.getAppContext(), orig.getImageUrl()).blockingGet();
                }
            }
        } catch (Exception e) {
            logger.d("checkAutoConfigImageState failed!", e);
        }
    }

    /**
     * Writes a transfer as two charges in one transaction and returns 2 on success. The source
     * account gets bill id "4" and the target account bill id "3", and both carry the same note,
     * the same positive amount, version and time.
     */
    @Override
    public Single<Integer> insertTransfer(Context context, final String userId, final FundAccount fundAccount,
                                          final FundAccount toAccount, final String note, final double money) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.getLastVersion(appContext, userId).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) {
                DBHelper instance = DBHelper.getInstance(appContext);
                instance.getWriteLock().lock();
                // ret stays 0 unless the transaction returns, so a failed transfer makes the
                // Single emit 0.
                Integer ret = 0;
                try {
                    ret = TransactionManager.callInTransaction(instance.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            Date date = new Date();
                            long newVersion = version + 1;
                            // One random prefix links both legs: ids end in "_4" and "_3".
                            // queryChargeArray and queryChargeFirst later find the partner leg by
                            // this prefix.
                            String chargeIdPrefix = UUID.randomUUID().toString();
                            UserCharge charge = new UserCharge();
                            charge.setChargeId(chargeIdPrefix + "_4");
                            charge.setDate(date);
                            charge.setUpdateTime(date);
                            charge.setClientAddDate(date);
                            charge.setDetailTime(DateUtils.getTimeFormat().format(date));
                            charge.setMoney(money);
                            charge.setBillId("4");
                            charge.setFundAccount(fundAccount);
                            charge.setMemo(note);
                            charge.setOperationType(0);
                            charge.setUserId(userId);
                            charge.setVersion(newVersion);

                            UserCharge toAccountCharge = new UserCharge();
                            toAccountCharge.setChargeId(chargeIdPrefix + "_3");
                            toAccountCharge.setDate(date);
                            toAccountCharge.setUpdateTime(date);
                            toAccountCharge.setClientAddDate(date);
                            toAccountCharge.setDetailTime(charge.getDetailTime());
                            toAccountCharge.setMoney(money);
                            toAccountCharge.setBillId("3");
                            toAccountCharge.setFundAccount(toAccount);
                            toAccountCharge.setMemo(note);
                            toAccountCharge.setOperationType(0);
                            toAccountCharge.setUserId(userId);
                            toAccountCharge.setVersion(newVersion);

                            int ret = 0;
                            Dao<UserCharge, String> dao = instance.getUserChargeDao();
                            // Both creates run in one transaction, so either both legs exist or
                            // neither does.
                            ret += dao.create(toAccountCharge);
                            ret += dao.create(charge);
                            return ret;
                        }
                    });
                } catch (SQLException e) {
                } finally {
                    instance.getWriteLock().unlock();
                }
                return ret;
            }
        });
    }

    /**
     * Returns the user's raw rows with a version strictly above beginVersion; example: a
     * beginVersion of 10 returns rows with version 11 and up.
     */
    @Override
    public List<UserCharge.Raw> loadRawCharges(Context context, String userId, long beginVersion) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        //修复缺少毫秒的写入时间字段
        int fixedCount = helper.getUserChargeDao().executeRaw("update bk_user_charge set cwritedate = cwritedate || '.001' where length(cwritedate) = 19");
        if (fixedCount > 0) {
            logger.d("Fix UserCharge cwritedate count->%d", fixedCount);
        }
        QueryBuilder<UserCharge.Raw, String> builder = helper.<UserCharge.Raw, String>getRawDao(UserCharge.Raw.class).queryBuilder();
        builder.where().eq("cuserid", userId).and().gt("iversion", beginVersion);
        return builder.query();
    }

    /**
     * Merges incoming raw rows into the local table under the write lock in one transaction. It
     * returns true once the iterator is drained, and false after an SQLException, in which case
     * the transaction is rolled back.
     */
    @Override
    public boolean restoreRawCharges(Context context, final String userId, final Iterator<UserCharge.Raw> iterator, final long postWriteDate, final long version) {
        final DBHelper helper = DBHelper.getInstance(context.getApplicationContext());
        helper.getWriteLock().lock();
        try {
            return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    long newVersion = version + 1;
                    //先将版本号大于postWriteDate的流水更新为最新版本
                    UpdateBuilder<UserCharge, String> updateBuilder = helper.getUserChargeDao().updateBuilder();
                    updateBuilder.updateColumnValue("iversion", newVersion);
                    // This matches this user's charge rows with a version above postWriteDate.
                    // Those rows are lifted to version + 1.
                    updateBuilder.where().gt("iversion", postWriteDate).and().eq("cuserid", userId);
                    // This runs before any incoming row is merged, so it lifts only rows already
                    // stored; rows created or updated from the iterator keep the version they
                    // carry.
                    updateBuilder.update();
                    //查询当前用户加入的共享账本
                    QueryBuilder<ShareBooksMember, Long> memberQuery = helper.getShareBooksMemberDao().queryBuilder();
                    memberQuery.selectColumns("cbooksid");
                    // Collects books ids where the user is a member with istate other than 0;
                    // and(2) joins the two clauses and distinct() removes duplicate ids.
                    memberQuery.where().eq("cmemberid", userId)
                            .ne("istate", 0).and(2);
                    List<String[]> rets = memberQuery.distinct().queryRaw().getResults();
                    List<String> booksIds = new ArrayList<>(rets.size());
                    for (String[] ret : rets) {
                        booksIds.add(ret[0]);
                    }

                    UserCharge.Raw charge;
                    UserCharge.Raw existing;
                    JZDao<UserCharge.Raw, String> dao = helper.getRawDao(UserCharge.Raw.class);
                    // Only cwritedate is selected, so the existing-row lookup is light; the
                    // comparison below reads existing.updateTime from this partial row.
                    JZFastQuery checkExistQuery = (JZFastQuery) dao.fastQuery().
                            selectColumns("cwritedate").where().eq("ichargeid", JZWhere.ARG).build();
                    while (iterator.hasNext()) {
                        charge = iterator.next();
                        // Incoming rows with a type above 10 are skipped and never stored.
                        if (charge.type > 10) continue;
                        // Rules in order: insert when the id is new; overwrite when the row
                        // belongs to another user, or is type 6 in one of the books found above;
                        // otherwise overwrite only when the local time is missing or older.
                        // Example: a local time later than the incoming one leaves the row
                        // unchanged.
                        existing = (UserCharge.Raw) checkExistQuery.bindArgs(charge.chargeId).queryForFirst();
                        //插入
                        if (existing == null) {
                            dao.create(charge);
                        } else if (!charge.userId.equals(userId)
                                || (charge.type == 6
                                && booksIds.contains(charge.booksId))) {
                            //直接更新
                            dao.update(charge);
                        } else if (existing.updateTime == null || existing.updateTime.compareTo(charge.updateTime) < 0) {
                            //本地记录较旧时更新
                            dao.update(charge);
                        } else {
                            //存在但是不进行修改
                            continue;
                        }
                    }

                    logger.info("mergeUserCharge check OperationType of add success");
                    return true;
                }
            });
        } catch (SQLException e) {
            logger.d("mergeUserCharge failed", e);
            return false;
        } finally {
            helper.getWriteLock().unlock();
        }
    }

    @Override
    public int deleteAllCharges(Context context, String userId) throws SQLException {
        // This permanently deletes every charge row of the user and returns how many were
        // removed.
        DeleteBuilder<UserCharge, String> builder = DBHelper.getInstance(context).getUserChargeDao().deleteBuilder();
        builder.where().eq("cuserid", userId);
        return builder.delete();
    }

    /**
     * Creates a single member charge for the whole charge amount, with member id set to the
     * charge's user id followed by "-0".
     */
    private void createDefaultMemberCharge(DBHelper helper, UserCharge charge, long version, Date date) throws SQLException {
        Member ms = new Member(charge.getUserId() + "-0");

        MemberCharge mc = new MemberCharge(charge, ms, charge.getMoney(), date, version, 0);
        helper.getMemberChargeDao().create(mc);

    }

    /**
     * Despite the name, it emits the latest cbilldate, as text, among charges of type 1 whose cid
     * equals the argument.
     */
    @Override
    public Single<Optional<String>> queryChargeNames(Context context, final String chargeId) {

        final Context appContext = context.getApplicationContext();

        return Single.create(new SingleOnSubscribe<Optional<String>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<String>> e) {
                DBHelper helper = DBHelper.getInstance(appContext);

                try {
                    // max() over no rows yields null, which Optional.ofNullable turns into an
                    // empty Optional.
                    Optional<String> ret = Optional.ofNullable(helper.getUserChargeDao().queryRaw(
                            "select max(cbilldate) from bk_user_charge where ichargetype = 1 and cid = ?", chargeId).getFirstResult()[0]);
                    e.onSuccess(ret);
                } catch (SQLException e1) {
                    e.onSuccess((Optional<String>) null);
                }
            }
        });
    }

    /**
     * Passes isAsc false and no bill id, so it gets the earliest non-deleted bill date among
     * charges whose bill id has at least four characters.
     */
    @Override
    public Single<Optional<Date>> queryLatestChargeDate(Context context, String userId, @Nullable String booksId) {
        return queryChargeDates(context, userId, booksId, null, false);
    }

    //删除类型的流水不考虑
    @Override
    public Single<Optional<Date>> queryChargeDates(Context context, final String userId, final String booksId, @Nullable final String billId, final boolean isAsc) {
        // Both branches take min(cbilldate) over the user's non-deleted charges; isAsc only
        // decides whether the bill-id length filter applies.
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<Date>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<Date>> e) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    //最早
                    String sql = "";
                    if (!isAsc) {
                        sql = "select min(uc.cbilldate) from bk_user_charge uc where uc.cuserid=? and length(uc.ibillid) >= 4 and uc.operatortype != 2";
                    } else {
                        sql = "select min(uc.cbilldate) from bk_user_charge uc where uc.cuserid=? and uc.operatortype != 2";
                    }
                    List<String> params = new LinkedList<>();
                    params.add(userId);
                    // Each optional filter adds its clause and its argument in the same order.
                    // Example: a books id and a bill id give three arguments: user, book, bill.
                    if (!TextUtils.isEmpty(booksId)) {
                        sql += " and cbooksid=? ";
                        params.add(booksId);
                    }
                    if (!TextUtils.isEmpty(billId)) {
                        sql += " and uc.ibillid = ? ";
                        params.add(billId);
                    }
                    String min = helper.getUserChargeDao().queryRaw(sql, params.toArray(new String[params.size()])).getFirstResult()[0];
                    if (TextUtils.isEmpty(min)) {
                        e.onSuccess(Optional.empty());
                    } else {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                        // DateFormat.parse reads the leading yyyy-MM-dd and ignores any text after
                        // it, so a stored value that includes a time of day still parses to that
                        // day at midnight.
                        Date date = dateFormat.parse(min);
                        e.onSuccess(Optional.of(date));
                    }
                } catch (Exception ex) {
                    e.onError(ex);
                }
            }
        });
    }

    //根据最早的记录创建时间保存开始时间
    @Override
    public Single<Optional<Date>> queryFirstChargeDate(Context context, String userId) {
        // Stores a start date in preferences and always emits an empty Optional. The date comes
        // from the earliest client add date of the user, including soft-deleted rows.
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<Date>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<Date>> e) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {

                    //最早
                    String sql = "select min(uc.clientadddate) from bk_user_charge uc where uc.cuserid = ? ";

                    String min = helper.getUserChargeDao().queryRaw(sql, userId).getFirstResult()[0];
                    if (!TextUtils.isEmpty(min)) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                        Date date = dateFormat.parse(min);
                        Calendar ca = Calendar.getInstance();
                        ca.setTime(date);
                        // Example: if the earliest add date falls on day D, the value stored under
                        // "SP_START_DATE" plus the user id is midnight of day D minus one.
                        DateUtils.truncateToDay(ca);
                        ca.add(Calendar.DATE, -1);
                        PrefUtils.putLong(appContext, "SP_START_DATE" + userId, ca.getTimeInMillis());
                    }
                    e.onSuccess(Optional.empty());
                } catch (Exception ex) {
                    e.onError(ex);
                }
            }
        });

    }

    @Override
    public Single<Optional<Date>> queryChargeByKey(Context context, @NonNull final String booksId, @Nullable final String billName) {
        // Emits the earliest non-deleted bill date in a book, or an empty Optional when no row
        // matches.
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<Date>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<Date>> e) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    //最早日期
                    String sql;
                    String[] params;
                    if (TextUtils.isEmpty(billName)) {
                        sql = "select min(uc.cbilldate) from bk_user_charge uc where uc.cbooksid = ? and uc.operatortype != 2";
                        params = new String[]{booksId};
                    } else {
                        // With a name, only charges whose bill type in the same book has that name
                        // are counted; the join on both bill id and books id keeps types from
                        // other books out.
                        sql = "select min(uc.cbilldate) from bk_user_charge uc, bk_user_bill_type bt where uc.cbooksid=? and uc.ibillid = bt.cbillid and bt.cname=? and uc.cbooksid = bt.cbooksid and uc.operatortype != 2";
                        params = new String[]{booksId, billName};
                    }
                    String min = helper.getUserChargeDao().queryRaw(sql, params).getFirstResult()[0];
                    if (TextUtils.isEmpty(min)) {
                        e.onSuccess(Optional.empty());
                    } else {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                        Date date = dateFormat.parse(min);
                        e.onSuccess(Optional.of(date));
                    }
                } catch (Exception ex) {
                    e.onError(ex);
                }

            }
        });

    }

    @Override
    public Single<Integer> insertFundChargeDetailed(Context context, final String userId, final FundAccount fundAccount,
                                                    final Date date, final String memo, final double money, final String billType) {

        // Writes one charge for the fund account, dated and timed at the given date, with the last
        // version plus one.
        final Context appContext = context.getApplicationContext();
        return versionProvider.getLastVersion(appContext, userId).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) {
                final DBHelper instance = DBHelper.getInstance(appContext);
                instance.getWriteLock().lock();
                Integer ret = 0;
                try {
                    ret = TransactionManager.callInTransaction(instance.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            long newVersion = version + 1;
                            UserCharge chargeIn = new UserCharge();
                            chargeIn.setChargeId(UUID.randomUUID().toString());
                            chargeIn.setDate(date);
                            chargeIn.setUpdateTime(date);
                            chargeIn.setClientAddDate(date);
                            chargeIn.setDetailTime(DateUtils.getTimeFormat().format(date));
                            chargeIn.setMoney(money);
                            // billType must not be null; "3" keeps bill id "3", and any other
                            // value gives bill id "4".
                            if (billType.equals("3")) {
                                chargeIn.setBillId("3");
                            } else {
                                chargeIn.setBillId("4");
                            }
                            chargeIn.setFundAccount(fundAccount);
                            chargeIn.setMemo(memo);
                            chargeIn.setOperationType(0);
                            chargeIn.setUserId(userId);
                            chargeIn.setVersion(newVersion);

                            int ret = 0;
                            Dao<UserCharge, String> dao = instance.getUserChargeDao();
                            ret += dao.create(chargeIn);
                            return ret;
                        }
                    });
                } catch (SQLException e) {
                } finally {
                    instance.getWriteLock().unlock();
                }
                return ret;
            }
        });
    }

    @Override
    public Single<Integer> addDefaultChargeMembers(Context context, final String userId) {
        // Runs one raw update from a string resource under the write lock, binding the current
        // time in yyyy-MM-dd HH:mm:ss.SSS form, the new version and the user id, in that order.
        final Context appContext = context.getApplicationContext();
        return versionProvider.getLastVersion(appContext, userId).flatMap(new Function<Long, Single<Integer>>() {
            @Override
            public Single<Integer> apply(Long version) throws Exception {
                final long newVersion = version + 1;
                final DBHelper instance = DBHelper.getInstance(appContext);
                instance.getWriteLock().lock();
                try {
                    String sql = appContext.getString(R.string.addDefaultChargeMemberForOldCharge);
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
                    int ret = instance.getUserChargeDao().executeRaw(sql, format.format(new Date()), String.valueOf(newVersion),
                            userId);
                    // An SQLException from executeRaw escapes apply and fails the Single; the lock
                    // is still released in finally.
                    return Single.just(ret);
                } finally {
                    instance.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public Single<Optional<UserCharge>> findLoanTransferOrInterest(Context context, final String userId, final UserCharge charge, final boolean isPassive) {
        // Finds the charge linked to this one by id prefix and attaches its bill type; bill ids
        // other than 5 to 8 give an empty Optional.
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<UserCharge>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<UserCharge>> e) {
                try {

                    DBHelper helper = DBHelper.getInstance(appContext);
                    String billId = charge.getBillId();
                    // The charge id must contain an underscore; everything before the last one is
                    // the shared prefix.
                    int index = charge.getChargeId().lastIndexOf('_');
                    String chargeIdPrefix = charge.getChargeId().substring(0, index);
                    UserCharge ret;
                    // Suffix choice: bill "7" looks for "_5", or "_6" when passive; bill "8" looks
                    // for "_6", or "_5" when passive. Example: "p_7" and passive look up "p_6".
                    if (billId.equals("7") || billId.equals("8")) {
                        String suffix;
                        if (billId.equals("7")) {
                            suffix = isPassive ? "6" : "5";
                        } else {
                            suffix = isPassive ? "5" : "6";
                        }
                        ret = helper.getUserChargeDao().queryForId(chargeIdPrefix + "_" + suffix);
                        if (ret == null) {
                            if (billId.equals("7")) {
                                billId = "8";
                            } else {
                                billId = "7";
                            }
                            // If the preferred suffix is missing, bill "7" falls back to "_8" and
                            // bill "8" to "_7" under the same prefix.
                            ret = helper.getUserChargeDao().queryForId(chargeIdPrefix + "_" + billId);
                        }
                    } else if (billId.equals("5") || billId.equals("6")) {
                        // Sibling query: same user, same prefix, not this charge's own id; and(3)
                        // joins the three clauses.
                        Iterator<UserCharge> it = helper.getUserChargeDao().queryBuilder().where().eq("cuserid", userId).
                                like("ichargeid", chargeIdPrefix + "_%").
                                ne("ichargeid", charge.getChargeId()).and(3).query().iterator();
                        UserCharge passive = null;
                        UserCharge active = null;
                        // Each pass overwrites the chosen variable, so whichever way isPassive
                        // points, the result is the last sibling the query returns, or null when
                        // there are none.
                        while (it.hasNext()) {
                            UserCharge sibling = it.next();
                            if (!isPassive) {
                                passive = sibling;
                            } else {
                                active = sibling;
                            }
                        }
                        if (!isPassive) {
                            ret = passive;
                        } else {
                            ret = active;
                        }
                    } else {
                        ret = null;
                    }
                    if (ret != null) {
                        UserBillType billType = BillTypeServiceImpl.findBillTypeForCharge(appContext, ret.getChargeId());
                        ret.setUserBillType(billType);
                    }
                    e.onSuccess(Optional.ofNullable(ret));
                } catch (SQLException e1) {
                    e.onError(e1);
                    logger.d("getLOTransferOrInterest failed->", e1);
                }
            }
        });
    }

    @Override
    public Single<UserCharge[]> queryChargeArray(Context context, final String chargeId) {
        // Emits three slots for a transfer group; a charge that is missing, or has a bill id
        // longer than three characters, throws, and Single.create turns that into an error.
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<UserCharge[]>() {
            @Override
            public void subscribe(SingleEmitter<UserCharge[]> e) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                UserCharge stored = helper.getUserChargeDao().queryForId(chargeId);
                if (stored == null) {
                    throw new RuntimeException("找不到该流水！");
                }
                QueryBuilder<UserCharge, String> builder = helper.getUserChargeDao().queryBuilder();
                if (stored.getBillId().length() > 3) {
                    throw new RuntimeException("非转账流水！");
                }
                List<UserCharge> rets;
                // For bill "29" the partners share the id prefix as well as the user, date, charge
                // type and cid, and are not deleted; and(6) joins those six clauses.
                if ("29".equals(stored.getBillId())) {//转账手续费
                    int index = chargeId.lastIndexOf("_");
                    if (index == -1) {
                        throw new RuntimeException("转账手续费流水格式不对啊！");
                    }
                    String preId = chargeId.substring(0, index);
                    builder.where().like("ichargeid", preId + "_%").eq("cuserid", stored.getUserId()).eq("cbilldate", stored.getDate())
                            .eq("ichargetype", stored.getType()).eq("cid", stored.getTypeId()).ne("operatortype", 2).and(6);
                    rets = builder.query();
                } else {
                    // Without the prefix, the match uses user, date, charge type, cid and
                    // not-deleted, plus either the same amount with bill "3" or "4", or a
                    // different amount with bill "29". and(2), and(2), then or(2) build that
                    // choice, and and(6) joins it with the other five.
                    builder.where().eq("cuserid", stored.getUserId()).eq("cbilldate", stored.getDate())
                            .eq("ichargetype", stored.getType()).eq("cid", stored.getTypeId()).
                            ne("operatortype", 2).eq("imoney", stored.getMoney()).
                            in("ibillid", "3", "4").and(2).ne("imoney", stored.getMoney()).eq("ibillid", "29").and(2).or(2).and(6);
                    rets = builder.query();
                }
                // Slot 0 holds bill "4", slot 1 bill "3" and slot 2 bill "29"; a slot stays null
                // when no row matches, and a later duplicate overwrites an earlier one.
                UserCharge[] ret = new UserCharge[3];
                for (UserCharge charge : rets) {
                    if ("4".equals(charge.getBillId())) {
                        ret[0] = charge;
                    } else if ("3".equals(charge.getBillId())) {
                        ret[1] = charge;
                    } else if ("29".equals(charge.getBillId())) {
                        ret[2] = charge;
                    } else {
                        continue;
                    }
                    UserBillType billType = BillTypeServiceImpl.findBillTypeForCharge(appContext, charge.getChargeId());
                    charge.setUserBillType(billType);
                }
                e.onSuccess(ret);
            }
        });

    }

    @Override
    public Single<Optional<UserCharge>> queryChargeFirst(Context context, final String chargeId) {
        // Finds the first other charge under the same id prefix and user whose bill id is neither
        // "5" nor "6". Example: "p_4" finds "p_3". A missing id throws.
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<UserCharge>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<UserCharge>> e) {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    UserCharge stored = helper.getUserChargeDao().queryForId(chargeId);
                    if (stored == null) {
                        throw new RuntimeException("找不到该流水！");
                    }
                    int index = stored.getChargeId().lastIndexOf('_');
                    String chargeIdPrefix = stored.getChargeId().substring(0, index);
                    // and(4) joins: not the same id, like prefix, same user, bill id not 5 or 6.
                    UserCharge ret = helper.getUserChargeDao().queryBuilder().where().ne("ichargeid", chargeId).
                            like("ichargeid", chargeIdPrefix + "_%").eq("cuserid", stored.getUserId()).
                            notIn("ibillid", "5", "6").and(4).
                            queryForFirst();
                    if (ret != null) {
                        UserBillType billType = BillTypeServiceImpl.findBillTypeForCharge(appContext, ret.getChargeId());
                        ret.setUserBillType(billType);
                    }
                    e.onSuccess(Optional.ofNullable(ret));
                } catch (SQLException e1) {
                    e.onError(e1);
                    logger.d("getTransferCharge failed->", e1);
                }
            }
        });

    }

    @Override
    public Single<ChargeLoan> queryChargeSummary(Context context, final String chargeId) {

        // Pairs the charge with the LoanOwed whose id is the charge's type id; a null LoanOwed is
        // passed on as it is. The charge id must exist.
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<ChargeLoan>() {
            @Override
            public void subscribe(SingleEmitter<ChargeLoan> e) {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    Dao<UserCharge, String> chargeDao = helper.getUserChargeDao();
                    Dao<LoanOwed, String> owedDao = helper.getLoanOwedDao();
                    UserCharge charge = chargeDao.queryForId(chargeId);
                    UserBillType billType = BillTypeServiceImpl.findBillTypeForCharge(appContext, charge.getChargeId());
                    charge.setUserBillType(billType);
                    LoanOwed loanOwed = owedDao.queryForId(charge.getTypeId());
                    e.onSuccess(new ChargeLoan(charge, loanOwed));
                } catch (SQLException e1) {
                    e.onError(e1);
                }

            }
        });

    }

    @Override
    public Single<ChargeRepayment> queryChargeStatistics(Context context, final String chargeId) {

        // Pairs the charge with the CreditRepayment keyed by its type id, plus the name of the
        // fund account that pays it.
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<ChargeRepayment>() {
            @Override
            public void subscribe(SingleEmitter<ChargeRepayment> e) {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    Dao<UserCharge, String> chargeDao = helper.getUserChargeDao();
                    Dao<CreditRepayment, String> owedDao = helper.getCreditRepaymentDao();
                    UserCharge charge = chargeDao.queryForId(chargeId);
                    UserBillType billType = BillTypeServiceImpl.findBillTypeForCharge(appContext, charge.getChargeId());
                    charge.setUserBillType(billType);
                    CreditRepayment creditRepayment = owedDao.queryForId(charge.getTypeId());
                    String deductionFundName = "";
                    // The name is looked up by the repayment's card id only when the charge's
                    // parent fund is not a credit type; otherwise it stays an empty string.
                    if (!FundAccount.isCreditTypeAccount(charge.getFundAccount().getParent().getFundId())) {
                        deductionFundName = ((FundAccount) (helper.getFundAccountDao().queryForId(creditRepayment.getCardId()))).getAccountName();
                    }
                    e.onSuccess(new ChargeRepayment(charge, creditRepayment, deductionFundName));
                } catch (SQLException e1) {
                    e.onError(e1);
                }
            }
        });
    }

    @Override
    public Single<Boolean> hasCharges(Context context, final String userId) {

        // True when the user has at least one charge row.
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(SingleEmitter<Boolean> e) {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    QueryBuilder<UserCharge, String> builder = helper.getUserChargeDao().queryBuilder();
                    // No operatortype filter is applied, so soft-deleted rows count too, and the
                    // ordering does not change whether a row exists.
                    builder.where().eq("cuserid", userId);
                    builder.orderBy("cbilldate", true);
                    UserCharge first = builder.queryForFirst();
                    e.onSuccess(first != null);
                } catch (SQLException e1) {
                    e.onError(e1);
                }
            }
        });
    }


    @Override
    public Single<Double> sumCharges(Context context, final String cardId) {
        // Returns a signed amount from one matching charge, not a total. Bill "25" gives +money
        // and "26" gives -money; no match gives 0.
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Double>() {
            @Override
            public void subscribe(SingleEmitter<Double> e) throws Exception {
                QueryBuilder<UserCharge, String> builder = DBHelper.getInstance(appContext).getUserChargeDao().queryBuilder();
                builder.where().eq("cid", cardId)
                        .in("ibillid", "25", "26").in("ichargetype", 8, 9).
                        ne("operatortype", 2).and(4);
                // Example: the first row has bill "26" and money 30, so the Single emits -30.
                UserCharge first = builder.queryForFirst();
                if (first != null) {//只关心一个
                    if ("25".equals(first.getBillId())) {
                        e.onSuccess(first.getMoney());
                    } else {
                        e.onSuccess(-first.getMoney());
                    }
                } else {
                    e.onSuccess(0D);
                }

            }
        });

    }

    @Override
    public Single<Integer> countSameFlowCharges(Context context, final UserCharge userCharge) {
        // Counts non-deleted charges that match the given charge on user, bill, amount, book and
        // fund, excluding charge type 1; its bill type and fund account must not be null.
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> e) throws Exception {
                try {
                    String userId = userCharge.getUserId();
                    // The bill id comes from the attached UserBillType, not from the charge's own
                    // bill id field.
                    String typeId = userCharge.getUserBillType().getBillId();

                    Double money = userCharge.getMoney();
                    String booksId = userCharge.getBooksId();
                    String fundId = userCharge.getFundAccount().getFundId();

                    QueryBuilder<UserCharge, String> builder = DBHelper.getInstance(appContext).getUserChargeDao().queryBuilder();
                    // and(7) joins all seven clauses.
                    builder.where().eq("cuserid", userId).eq("ibillid", typeId).eq("imoney", money).eq("cbooksid", booksId)
                            .eq("ifunsid", fundId).ne("ichargetype", 1).ne("operatortype", 2).and(7);
                    long count = builder.countOf();

                    e.onSuccess((int) count);
                } catch (Exception ex) {
                    e.onError(ex);
                }
            }
        });

    }

    @Override
    public Single<List<UserCharge>> queryChargeList(final Context context, final String userId, final @Nullable String booksId) {
        // Lists charges that have an image, newest first, with each row's book, member charges and
        // bill type attached; which rows are selected depends on the books id.
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<UserCharge>>() {

            @Override
            public void subscribe(SingleEmitter<List<UserCharge>> e) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                QueryBuilder<UserCharge, String> builder;
                // With no books id: the user's own rows, or rows in books where the user is a
                // member with istate 0, limited to rows with an image, not of charge type 2, 8 or
                // 9, and not deleted.
                if (TextUtils.isEmpty(booksId)) {
                    // 有权限看见的共享账本流水。
                    QueryBuilder<ShareBooksMember, Long> tempQuery = helper.getShareBooksMemberDao().queryBuilder();
                    tempQuery.selectColumns("cbooksid");
                    tempQuery.where().eq("cmemberid", userId).eq("istate", 0).and(2);
                    builder = helper.getUserChargeDao().queryBuilder();
                    // or(2) merges the user match and the books subquery, and and(5) joins that
                    // with the four filters before it.
                    builder.where().isNotNull("cimgurl").ne("cimgurl", "")
                            .notIn("ichargetype", 2, 8, 9)
                            .ne("operatortype", 2)
                            .eq("cuserid", userId).in("cbooksid", tempQuery).or(2).and(5);

                } else if (helper.getShareBooksDao().idExists(booksId)) {
                    // A shared book lists image rows from every member with istate 0 in that book;
                    // other books list only the user's own rows.
                    QueryBuilder<ShareBooksMember, Long> tempQuery = helper.getShareBooksMemberDao().queryBuilder();
                    tempQuery.selectColumns("cmemberid");
                    tempQuery.where().eq("cbooksid", booksId).eq("istate", 0).and(2);
                    builder = helper.getUserChargeDao().queryBuilder();
                    builder.where().isNotNull("cimgurl").ne("cimgurl", "")
                            .ne("operatortype", 2)
                            .in("cuserid", tempQuery).eq("cbooksid", booksId).and(5);
                } else {
                    builder = helper.getUserChargeDao().queryBuilder();
                    builder.where().eq("cuserid", userId)
                            .isNotNull("cimgurl").ne("cimgurl", "")
                            .eq("cbooksid", booksId)
                            .ne("operatortype", 2).and(5);
                }
                // Sorted by bill date, then detail time, then write time, all descending.
                builder.orderBy("cbilldate", false);
                builder.orderBy("cdetaildate", false);
                builder.orderBy("cwritedate", false);
                List<UserCharge> rets = builder.query();

                for (UserCharge charge : rets) {
                    // Another user's row gets the shared book and one synthetic member charge for
                    // the full amount, named with the user's mark for that friend.
                    if (!TextUtils.equals(charge.getUserId(), userId)) {
                        AccountBook accountBook = helper.getShareBooksDao().queryForId(charge.getBooksId());
                        charge.setAccountBook(accountBook);
                        ShareBooksFriendsMark mark = helper.getShareBooksFriendsMarkDao().queryBuilder()
                                .where().eq("cbooksid", charge.getBooksId()).eq("cuserid", userId)
                                .eq("cfriendid", charge.getUserId()).and(3).queryForFirst();

                        // With no mark row, the member's name is "??".
                        Member member = new Member(charge.getUserId(), mark == null ? "??" : mark.getMark(),
                                charge.getUserId(), null, null, 0L, 0);

                        charge.setMemberCharges(Collections.singleton(new MemberCharge(charge, member, charge.getMoney())));

                    } else {
                        // The user's own row in a shared book gets that book and null member
                        // charges; a row outside shared books gets its stored member charges and,
                        // when it has a books id, the book from the books type DAO.
                        if (charge.getBooksId() != null && helper.getShareBooksDao().idExists(charge.getBooksId())) {
                            charge.setAccountBook(helper.getShareBooksDao().queryForId(charge.getBooksId()));
                            charge.setMemberCharges(null);
                        } else {
                            QueryBuilder<MemberCharge, Long> mcBuilder = helper.getMemberChargeDao().queryBuilder();
                            mcBuilder.where().eq("ichargeid", charge.getChargeId());
                            charge.setMemberCharges(mcBuilder.query());
                            if (charge.getBooksId() != null) {
                                AccountBook booksType = helper.getBooksTypeDao().queryForId(charge.getBooksId());
                                charge.setAccountBook(booksType);
                            }
                        }
                    }

                    UserBillType billType = BillTypeServiceImpl.findBillTypeForCharge(appContext, charge.getChargeId());
                    charge.setUserBillType(billType);
                }
                e.onSuccess(rets);

            }
        });

    }


    @Override
    public Single<Optional<UserCharge>> queryChargeByNameAndUser(final Context context, final String userId, final String fundId) {
        // Emits the newest non-deleted charge of the user and fund with bill "27" or "28", or an
        // empty Optional.
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<UserCharge>>() {

            @Override
            public void subscribe(SingleEmitter<Optional<UserCharge>> e) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                QueryBuilder<UserCharge, String> builder = helper.getUserChargeDao().queryBuilder();
                builder.where().eq("cuserid", userId).eq("ifunsid", fundId).
                        in("ibillid", "27", "28").ne("operatortype", 2).and(4);
                // Every matching row is loaded and only the first after sorting is used.
                builder.orderBy("cbilldate", false).orderBy("cdetaildate", false);
                List<UserCharge> rets = builder.query();
                if (rets.isEmpty()) {
                    e.onSuccess(Optional.empty());
                } else {
                    e.onSuccess(Optional.of(rets.get(0)));
                }

            }
        });
    }

    //查询时间范围内该账户最早的流水日期，没有时返回默认开始日期
    @Override
    public Single<Date> queryChargeDateRange(final Context context, final String userId, final String fundId, final Date defaultStartDate, final Date defaultEndDate) {
        // Emits the earliest bill date of the fund within the range, counting only bill types with
        // itype 1; when there is none it emits defaultStartDate.
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Date>() {

            @Override
            public void subscribe(SingleEmitter<Date> e) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                Dao<UserCharge, String> chargeDao = helper.getUserChargeDao();
                QueryBuilder<UserCharge, String> builder = chargeDao.queryBuilder();
                QueryBuilder<UserBillType, Long> typeBuilder = helper.getUserBillTypeDao().queryBuilder();

                // Both range ends are inclusive; and(6) joins user, fund, both bounds, the bill
                // 27/28 exclusion and the not-deleted clause.
                builder.where().eq("cuserid", userId).eq("ifunsid", fundId).
                        ge("cbilldate", defaultStartDate).le("cbilldate", defaultEndDate)
                        .notIn("ibillid", "27", "28").ne("operatortype", 2).and(6);
                typeBuilder.where().eq("itype", 1);
                // The join keeps charges whose ibillid matches a cbillid in the itype 1 bill type
                // query, and selectRaw replaces the columns with just the minimum.
                builder.join("ibillid", "cbillid", typeBuilder).selectRaw("min(cbilldate)");
                String[] minDateRow = builder.queryRawFirst();
                // No row, or a null minimum, falls back to defaultStartDate.
                if (minDateRow.length == 0 || minDateRow[0] == null) {
                    e.onSuccess(defaultStartDate);
                } else {
                    e.onSuccess(DateUtils.parseDate(minDateRow[0]));
                }
            }
        });
    }


    @Override
    public Single<Integer> countChargesForUser(Context context, final String userId) {
        // Runs a raw count from a string resource with the user id bound three times, and narrows
        // the long result to int.
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> e) throws Exception {
                String sql = appContext.getString(R.string.getUserChargeCount);
                DBHelper helper = DBHelper.getInstance(appContext);
                long ret = helper.getUserChargeDao().queryRawValue(sql, userId, userId, userId);

                e.onSuccess((int) ret);
            }
        });
    }

    //按组织类型
    @Override
    public Single<Integer> updateChargeOrganizeType(Context context, String chargeId, final int type) {
        // Sets the organize type on one charge; a missing or soft-deleted charge emits 0 and
        // nothing is written.
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> e) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                Dao<UserCharge, String> dao = helper.getUserChargeDao();
                UserCharge charge = dao.queryForId(chargeId);
                if (charge != null && charge.getOperationType() != 2) {
                    charge.setUpdateTime(new Date());
                    // The version comes from getLastId, called directly. Example: a last id of 41
                    // gives version 42.
                    charge.setVersion(versionProvider.getLastId(appContext, charge.getUserId()) + 1);
                    charge.setOperationType(1);
                    charge.setOrganizeType(type);
                    int ret = dao.update(charge);
                    e.onSuccess(ret);
                } else {
                    e.onSuccess(0);
                }
            }
        });
    }

    //重置组织类型
    @Override
    public Single<Integer> deleteChargesByIdSet(Context context, String userId, Set<String> chargeIdSet) {
        // Despite the name, nothing is deleted: it resets ireorganizetype to 0 on the given
        // charges and marks them changed, with version getLastFinishedSyncTime plus one.
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> e) throws Exception {
                long version = versionProvider.getLastFinishedSyncTime(appContext, userId);
                DBHelper helper = DBHelper.getInstance(appContext);
                UpdateBuilder<UserCharge, String> builder = helper.getUserChargeDao().updateBuilder();
                builder.updateColumnValue("iversion", version + 1).
                        updateColumnValue("cwritedate", new Date()).
                        updateColumnValue("operatortype", 1).
                        updateColumnValue("ireorganizetype", 0);
                // Only rows of this user, in the set, not deleted and with a non-zero type change;
                // and(4) joins those four clauses. Example: three ids, one already at type 0,
                // update 2 rows.
                builder.where().eq("cuserid", userId).in("ichargeid", chargeIdSet).ne("operatortype", 2)
                        .ne("ireorganizetype", 0).and(4);
                int ret = builder.update();
                e.onSuccess(ret);
            }
        });
    }


}
