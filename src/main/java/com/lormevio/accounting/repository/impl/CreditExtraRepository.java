/*
 * Stores credit-card extras and keeps them in step with their fund accounts and reminds, using
 * ORMLite DAOs taken from DBHelper. Sync reads rows newer than a given version with
 * loadRawCreditExtras. restoreRawCreditExtras merges incoming rows by fund id, letting the later
 * write date win, then re-derives each extra's type from its fund account's parent. Local edits
 * (insertCreditExtra, deleteCreditAccount) first get a version from versionSource as a Single.
 * They then run under DBHelper's write lock inside one transaction, so the extra, remind and fund
 * account change together or not at all. Deletes mark rows with operatortype 2 and a new version
 * and write date; deleteAllCreditExtras is the only method that removes rows.
 */
package com.lormevio.accounting.repository.impl;

import android.content.Context;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.CreditExtraDao;
import com.lormevio.accounting.service.RecordDao;
import com.lormevio.accounting.service.UserChargeDao;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.Optional;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.Dao.CreateOrUpdateStatus;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

/**
 * Keeps credit-card extras in sync with their fund account and remind rows. Every local write
 * stamps a version one above the value from versionSource.getLastVersion, and rows with operatortype
 * 2 are left out of every query here.
 */
public class CreditExtraRepository implements CreditExtraDao {

    /**
     * Source of the last version number; insert and delete both wait on it before writing
     * anything.
     */
    private RecordDao versionSource;
    private UserChargeDao userChargeDao;
    private Logger2 log = new Logger2();

    public CreditExtraRepository(RecordDao versionSource, UserChargeDao userChargeDao) {
        this.versionSource = versionSource;
        this.userChargeDao = userChargeDao;
    }

    /**
     * Returns every raw row of the user whose iversion is strictly above lastVersion; and(2) joins
     * the two clauses. With lastVersion 10, rows at 11 and above come back and a row at 10 does
     * not. SQLException goes to the caller.
     */
    @Override
    public List<CreditExtra.Raw> loadRawCreditExtras(Context context, User user, long lastVersion) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        return helper.getRawDao(CreditExtra.Raw.class)
                .queryBuilder()
                .where()
                .gt("iversion", lastVersion)
                .eq("cuserid", user.getUserId())
                .and(2)
                .query();
    }

    /**
     * Returns true when the merge commits and false when a SQLException ends it. Because the work
     * runs in one transaction, a failure leaves both the re-stamped versions and the merged rows
     * rolled back.
     */
    @Override
    public boolean restoreRawCreditExtras(Context context, final Iterator<CreditExtra.Raw> iterator, final long lastVersion, final long remoteVersion) {
        final DBHelper helper = DBHelper.getInstance(context.getApplicationContext());
        // The write lock is held across the whole transaction and released in finally, so it is
        // freed even when the merge fails.
        helper.getWriteLock().lock();

        try {
            final Context appContext = context.getApplicationContext();
            return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    JZDao<CreditExtra.Raw, Long> dao = helper.getRawDao(CreditExtra.Raw.class);
                    UpdateBuilder<CreditExtra.Raw, Long> updater = dao.updateBuilder();
                    // Every local row written after lastVersion is re-stamped to remoteVersion + 1
                    // before merging. With lastVersion 10 and remoteVersion 15, rows at 11 or
                    // higher all become 16.
                    updater.updateColumnValue("iversion", remoteVersion + 1);
                    Where<CreditExtra.Raw, Long> updWhere = updater.where();
                    updWhere.gt("iversion", lastVersion);
                    updater.update();

                    // Built once and reused for each incoming row. It only needs _id and the write
                    // date, both to decide whether to overwrite and which row to overwrite.
                    JZFastQuery<CreditExtra.Raw, Long> query = dao.fastQuery()
                            .selectColumns("_id")
                            .selectColumns("cwritedate")
                            .where()
                            .eq("cfundid", JZWhere.ARG)
                            .build();

                    while(iterator.hasNext()){
                        CreditExtra.Raw rawCredit = iterator.next();
                        CreditExtra.Raw old = query.bindArgs(rawCredit.fundAccount).queryForFirst();
                        // No local row for this fund means the incoming row is inserted. A local
                        // row with an older write date is overwritten under the local _id. An
                        // equal or newer local row is kept as it is.
                        if(old == null){
                            dao.create(rawCredit);
                        }else if(old.updateTime.compareTo(rawCredit.updateTime) < 0){
                            rawCredit._id = old._id;
                            dao.update(rawCredit);
                        }
                    }

                    // Re-derived types get the same remoteVersion + 1 stamp as the rows re-stamped
                    // above.
                    refreshCreditTypes(appContext, remoteVersion + 1);

                    return true;
                }
            });
        }catch (SQLException e){
            log.d("mergeCreditExtra failed", e);
            return false;
        }finally {
            helper.getWriteLock().unlock();
        }

    }

    /**
     * Works on every live extra of the current app user from JZApp, not on a user passed in.
     * Extras whose fund account is missing or has no parent are left untouched. A SQLException is
     * only printed, so the calling transaction still returns true and commits.
     */
    private void refreshCreditTypes(Context context, long newVersion){
        try {
            Dao<CreditExtra, Long> dao = DBHelper.getInstance(context).getCreditExtraDao();
            
            List<CreditExtra> creditExtras = dao
                    .queryBuilder()
                    .where()
                    .ne("operatortype", 2)
                    .eq("cuserid", JZApp.getCurrentUserId())
                    .and(2)
                    .query();

            Date now = new Date();

            Dao<FundAccount, String> accountDao = DBHelper.getInstance(context).getFundAccountDao();
            for(CreditExtra credit : creditExtras){
                FundAccount account = accountDao.queryForId(credit.getFundAccount().getFundId());
                if(account != null && account.getParent() != null){
                    // the credit type follows the parent fund account
                    String fundParentId = account.getParent().getFundId();
                    // Parent id "3" maps to type 0, "16" to 1 and "23" to 2. Any other parent
                    // keeps its old type but is still re-stamped and saved below.
                    if ("3".equals(fundParentId)) {
                        credit.setType(0);
                    } else if ("16".equals(fundParentId)) {
                        credit.setType(1);
                    } else if ("23".equals(fundParentId)) {
                        credit.setType(2);
                    }
                    // Every extra that reaches this point is written back with operatortype 1, one
                    // shared timestamp and the new version.
                    credit.setOperationType(1);
                    credit.setUpdateTime(now);
                    credit.setVersion(newVersion);
                    dao.update(credit);
                }
            }
        }catch (SQLException e){
            e.printStackTrace();
        }

    }

    /**
     * Nothing runs until subscription. The Single emits the first live extra for the fund id, or
     * empty when there is none. Any exception is delivered through onError instead of being
     * thrown.
     */
    @Override
    public Single<Optional<CreditExtra>> queryCreditExtraById(Context context, final String creditFundId) {
        final Context appContext = context.getApplicationContext();

        return Single.create(new SingleOnSubscribe<Optional<CreditExtra>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<CreditExtra>> e) throws Exception {
                try {
                    Dao<CreditExtra, Long> dao = DBHelper.getInstance(appContext).getCreditExtraDao();

                    QueryBuilder<CreditExtra, Long> queryBuilder = dao.queryBuilder();

                    Where<CreditExtra, Long> where = queryBuilder.where();

                    where.ne("operatortype", 2)
                            .eq("cfundid", creditFundId)
                            .and(2);

                    List<CreditExtra> creditExtraList = queryBuilder.query();

                    if (creditExtraList != null && creditExtraList.size() > 0){
                        // Duplicates are only logged; the first row returned is still emitted.
                        if(creditExtraList.size() > 1){
                            log.d("getCreditMsgByFundId fund more than one CreditExtra msg !!!");
                        }
                        e.onSuccess(Optional.ofNullable(creditExtraList.get(0)));
                    }else {
                        e.onSuccess(Optional.empty());
                    }
                }catch (Exception exception){
                    e.onError(exception);
                }
            }
        });
    }

    /**
     * The save runs only after the version arrives. A SQLException is wrapped in a
     * RuntimeException so the Single fails. The emitted value is the total number of changed
     * lines, or -1 when the account name is already taken.
     */
    @Override
    public Single<Integer> insertCreditExtra(Context context, final CreditExtra creditExtra) {

        final Context appContext = context.getApplicationContext();
        return versionSource.getLastVersion(appContext, creditExtra.getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(final Long newVersion) throws Exception {
                        DBHelper helper = DBHelper.getInstance(appContext);
                        helper.getWriteLock().lock();
                        try {
                            return saveCreditInTransaction(appContext, creditExtra, newVersion);
                        }catch(SQLException e){
                            throw new RuntimeException(e);
                        } finally {
                            helper.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Saves the remind, the extra and the fund account in one transaction and returns the sum of
     * their changed-line counts. If the name check fails, it returns -1 before any write.
     */
    private int saveCreditInTransaction(Context context, final CreditExtra creditExtra, final long newVersion) throws SQLException {

        final DBHelper helper = DBHelper.getInstance(context);

        return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                int result = 0;

                FundAccount fundAccount = creditExtra.getFundAccount();

                Remind remind = creditExtra.getRemind();

                QueryBuilder<FundAccount, String> fundAccountQueryBuilder = helper.getFundAccountDao().queryBuilder();
                // and(4) requires all four clauses: same name, same user, a different fund id and
                // not deleted. Renaming an account to its own current name therefore passes.
                Where<FundAccount, String> where = fundAccountQueryBuilder.where();
                where.eq("cacctname", fundAccount.getAccountName())
                        .eq("cuserid", creditExtra.getUserId())
                        .ne("cfundid", fundAccount.getFundId())
                        .ne("operatortype", 2)
                        .and(4);

                // another live account already uses this name
                if(fundAccountQueryBuilder.query().size() > 0) {
                    return -1;
                }

                // This lookup has no operatortype filter, so an extra already marked deleted for
                // this fund is found too.
                QueryBuilder<CreditExtra, Long> builder = helper.getCreditExtraDao().queryBuilder();
                builder.where().eq("cfundid", creditExtra.getFundAccount().getFundId());
                CreditExtra oldCredit = builder.queryForFirst();

                Date now = new Date();
                if(oldCredit != null){
                    Remind oldRemind = oldCredit.getRemind();
                    // The old remind is marked deleted only if it is still live and the new extra
                    // has no remind or a remind with a different id. A remind with the same id is
                    // left for the createOrUpdate below.
                    if(oldRemind != null
                            && oldRemind.getOperationType() != 2
                            && (remind == null || !oldRemind.getRemindId().equals(remind.getRemindId()))){
                        oldRemind.setOperationType(2);
                        oldRemind.setVersion(newVersion + 1);
                        oldRemind.setUpdateTime(now);
                        result += helper.getRemindDao().update(oldRemind);
                    }
                }

                if(remind != null){
                    remind.setUpdateTime(now);
                    remind.setVersion(newVersion + 1);
                    remind.setOperationType(1);
                    // The saved remind is written with no last remind date.
                    remind.setLastRemindDate(null);
                    CreateOrUpdateStatus status = helper.getRemindDao().createOrUpdate(remind);
                    result += status.getNumLinesChanged();
                }

                creditExtra.setUpdateTime(now);
                creditExtra.setVersion(newVersion + 1);
                creditExtra.setOperationType(1);

                // createOrUpdate inserts or updates by id, and its changed-line count is added to
                // result. With an old remind replaced, a new remind, the extra and the fund
                // account, result is 1 + 1 + 1 + 1 = 4.
                CreateOrUpdateStatus status = helper.getCreditExtraDao().createOrUpdate(creditExtra);

                result += status.getNumLinesChanged();


                // An existing account keeps its stored iorder. A new one goes after the user's
                // current highest, so a max of 7 gives 8.
                FundAccount oldFundAccount = helper.getFundAccountDao().queryForId(fundAccount.getFundId());
                if(oldFundAccount != null){
                    fundAccount.setOrder(oldFundAccount.getOrder());
                }else {
                    fundAccount.setOrder((int)(helper.getFundAccountDao().queryRawValue("select max(iorder) from bk_fund_info fi where fi.cuserid = ?", creditExtra.getUserId()) + 1));
                }

                fundAccount.setOperationType(1);
                fundAccount.setVersion(newVersion + 1);
                fundAccount.setUpdateTime(now);

                status = helper.getFundAccountDao().createOrUpdate(fundAccount);
                result += status.getNumLinesChanged();

                return result;
            }
        });
    }

    /**
     * A null extra returns 0 without asking for a version. Otherwise the remind, fund account,
     * extra, linked auto configs, fund relations and charges are all marked deleted in one
     * transaction. The result is the sum of changed lines, and any exception fails the Single
     * after rollback.
     */
    @Override
    public Single<Integer> deleteCreditAccount(Context context, final CreditExtra creditExtra) {

        if(creditExtra == null){
            return Single.just(0);
        }
        final Context appContext = context.getApplicationContext();
        return versionSource.getLastVersion(appContext, creditExtra.getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(final Long newVersion) {
                        final DBHelper helper = DBHelper.getInstance(appContext);
                        helper.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Date now = new Date();
                                    Remind remind = creditExtra.getRemind();
                                    if(remind != null){
                                        remind.setOperationType(2);
                                        remind.setUpdateTime(now);
                                        remind.setVersion(newVersion + 1);
                                    }

                                    // The fund account is reloaded by id and must exist. A null
                                    // here throws inside the transaction, so nothing is written
                                    // and the Single errors.
                                    FundAccount fundAccount = helper.getFundAccountDao().queryForId(creditExtra.getFundAccount().getFundId());
                                    fundAccount.setOperationType(2);
                                    fundAccount.setUpdateTime(now);
                                    fundAccount.setVersion(newVersion + 1);

                                    creditExtra.setOperationType(2);
                                    creditExtra.setUpdateTime(now);
                                    creditExtra.setVersion(newVersion + 1);

                                    int num = 0;
                                    // The remind is only updated when the extra has one, and its
                                    // line count is added only then.
                                    if(remind != null) {
                                        num += helper.getRemindDao().update(remind);
                                    }

                                    num += helper.getFundAccountDao().update(fundAccount);
                                    num += helper.getCreditExtraDao().update(creditExtra);

                                    UpdateBuilder<AutoConfig, String> updBuilder = helper.getAutoConfigDao().updateBuilder();
                                    updBuilder.updateColumnValue("operatortype", 2);
                                    updBuilder.updateColumnValue("iversion", newVersion + 1);
                                    updBuilder.updateColumnValue("cwritedate", now);
                                    Where<AutoConfig, String> updateWhere =  updBuilder.where();
                                    // Only auto configs for this fund that are not already deleted
                                    // and whose istate is not 0 are changed; and(3) joins the
                                    // three clauses.
                                    updateWhere.eq("ifunsid", fundAccount.getFundId()).ne("operatortype", 2).ne("istate", 0).and(3);
                                    int i = updBuilder.update();
                                    num += i;

                                    // Related rows get the same newVersion + 1 stamp as the
                                    // account itself.
                                    num += FundAccountRepository.deleteFundAccountRelations(helper, newVersion + 1, fundAccount);

                                    RecycleBinServiceImpl.saveAccountBin(helper, fundAccount);

                                    // The raw charge update receives the write date as text with
                                    // milliseconds, formatted in the default locale.
                                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
                                    String updtime = format.format(now);

                                    // delete fund charges
                                    String remark = appContext.getString(R.string.deleteFundAccountCharges);
                                    // Arguments are passed in this order: localized remark,
                                    // version as a string, write date, fund id, user id. The
                                    // returned count is added to num.
                                    int i1 = helper.getUserChargeDao().updateRaw(remark, String.valueOf(newVersion + 1), updtime, fundAccount.getFundId(), fundAccount.getUserId());
                                    num += i1;
                                    return num;
                                }
                            });
                        }catch(Exception e){
                            throw new RuntimeException(e);
                        }finally {
                            helper.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * A null remind gives empty at once, without touching the database. Otherwise the Single emits
     * the most recently written live extra linked to that remind id, or empty.
     */
    @Override
    public Single<Optional<CreditExtra>> queryCreditExtrasByRemind(Context context, final Remind remind) {

        if(remind == null){
            return Single.just(Optional.<CreditExtra>empty());
        }

        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<CreditExtra>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<CreditExtra>> e) {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);

                    QueryBuilder<CreditExtra,Long> builder = helper.getCreditExtraDao().queryBuilder();
                    builder.where().eq("cremindid", remind.getRemindId())
                            .ne("operatortype", 2)
                            .and(2);

                    // Descending write date makes queryForFirst pick the newest match when several
                    // extras share the remind.
                    builder.orderBy("cwritedate", false);

                    CreditExtra credit = builder.queryForFirst();
                    e.onSuccess(Optional.ofNullable(credit));

                }catch (SQLException ex){
                    e.onError(ex);
                }
            }
        });
    }

    /**
     * Removes every row of the user, including rows marked deleted, and returns the count. A
     * SQLException is printed and gives -1.
     */
    @Override
    public int deleteAllCreditExtras(Context context, User user) {
        try{
            DBHelper helper = DBHelper.getInstance(context);

            DeleteBuilder<CreditExtra,Long> builder = helper.getCreditExtraDao().deleteBuilder();
            builder.where().eq("cuserid", user.getUserId());

            return builder.delete();
        }catch (SQLException exception){
            exception.printStackTrace();
        }

        return -1;
    }
}
