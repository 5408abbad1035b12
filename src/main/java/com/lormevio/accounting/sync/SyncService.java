/*
 * Runs sync, logout, re-pull, clean and merge jobs for the accounting database as queued intents,
 * handling one at a time on the IntentService worker thread. The static start helpers put an
 * action and extras into an intent, and onHandleIntent first makes sure a current user exists,
 * then resolves the user to work on and dispatches on the action. A sync exports rows changed
 * since the last finished sync to a JSON file, zips it, uploads it as multipart, unzips the
 * server's reply and merges it back under the database write lock, recording the new sync version.
 * After that a long series of data fixes runs. Outcomes go out as event-bus posts rather than
 * return values, and the static currentSyncUserId tells other code which user is being synced.
 */
package com.lormevio.accounting.sync;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import android.support.annotation.WorkerThread;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.lormevio.accounting.AppConfig2;
import com.lormevio.accounting.tinker.app.BaseBuildInfo;
import com.lormevio.accounting.R;
import com.lormevio.accounting.data.BackupFile;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.GenerateDefaultUserData;
import com.lormevio.accounting.db.SampleDB;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.dbDataCompat.LoanOwedDataUpgrade;
import com.lormevio.accounting.db.dbDataCompat.TransferChargeFixer;
import com.lormevio.accounting.db.dbDataCompat.UserBillTypeFixer;
import com.lormevio.accounting.db.dbDataCompat.UserChargeUpgrade;
import com.lormevio.accounting.event.CleanResultEvent;
import com.lormevio.accounting.event.DataUpdateEvent;
import com.lormevio.accounting.event.IdLabelParam;
import com.lormevio.accounting.event.UserCheckParam;
import com.lormevio.accounting.event.UserOptionBuilder;
import com.lormevio.accounting.event.UserParam;
import com.lormevio.accounting.event.UserUpdateParam;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.RecordDao;
import com.lormevio.accounting.service.UserDao;
import com.lormevio.accounting.tinker.CheckTinkerPatchService;
import com.lormevio.accounting.util.AppConstants;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DigestUtils;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.PrefUtils;
import com.lormevio.accounting.util.SyncPostProcessor;
import com.lormevio.accounting.util.ZipUtil;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.belnorex.yystat.StatAgent;

import retrofit2.Call;
import retrofit2.Response;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Each public start helper only builds an intent, so callers return at once and the work runs
 * later, in arrival order, on the single worker thread.
 */
public class SyncService extends IntentService {
    /**
     * Intent actions; onHandleIntent compares the incoming action with each of these using equals,
     * and an action with no matching branch still gets the common steps.
     */
    private static final String ACTION_LOGOUT = "ACTION_DO_LOGOUT";
    private static final String ACTION_CHECK_USER = "ACTION_CHECK_USER";
    private static final String ACTION_CHECK_FOR_SYNC = "ACTION_CHECK_FOR_SYNC";
    private static final String ACTION_FORCE_SYNC = "ACTION_FORCE_SYNC";
    private static final String ACTION_REPULL_ALL_DATA = "ACTION_REPULL_ALL_DATA";
    private static final String ACTION_CLEAN_ALL_DATA = "ACTION_CLEAN_ALL_DATA";
    private static final String ACTION_MERGE_NO_LOGIN_USER_DATA = "ACTION_MERGE_NO_LOGIN_USER_DATA";
    private static final String ACTION_PUSH_ALL_DATA = "ACTION_PUSH_ALL_DATA";
    private static final String ACTION_MERGE_ACCOUNT_BOOK = "ACTION_MERGE_ACCOUNT_BOOK";
    /**
     * Extra keys. The two date extras carry epoch milliseconds, with 0 standing for "no date".
     */
    private static final String PARAM_USER_ID = "PARAM_USER_ID";
    private static final String PARAM_FROM_UD = "PARAM_FROM_UD";
    private static final String PARAM_MERGE_BY_MODIFY_DATE = "PARAM_MERGE_BY_MODIFY_DATE";
    private static final String PARAM_MERGE_DATE_START = "PARAM_MERGE_DATE_START";
    private static final String PARAM_MERGE_DATE_END = "PARAM_MERGE_DATE_END";
    private static final String PARAM_MERGE_OLD_BOOKID = "PARAM_MERGE_OLD_BOOKID";
    private static final String PARAM_MERGE_NEW_BOOKID = "PARAM_MERGE_NEW_BOOKID";
    /**
     * Used three ways: in the export file name, to derive the zip name by text replacement, and to
     * pick the JSON entry out of the server's zip.
     */
    private static final String JSON_SUFFIX = ".json";
    /**
     * Set by syncUser when a registered user's sync starts (or from outside through the setter),
     * and reset to null at the end of every onHandleIntent call.
     */
    private static String currentSyncUserId;
    private Logger2 log = new Logger2();

    /**
     * The name passed to IntentService becomes the name of its worker thread.
     */
    public SyncService() {
        super("SyncService");
    }

    /**
     * Sends no user id, so the handler falls back to the current user. This action has no branch
     * of its own, so only the common steps run: ensuring a user, the patch check, the charge fixer
     * and the remind check.
     */
    public static void startCheckUser(Context context) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_CHECK_USER);
        context.startService(intent);
    }

    /**
     * Sends no user id, so logoutUser receives the current user.
     */
    public static void startLogout(Context context) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_LOGOUT);
        context.startService(intent);
    }

    /**
     * Replaces the user's local data with the server copy. See rePullAllData.
     */
    public static void startRepullAllData(Context context, String userId) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_REPULL_ALL_DATA);
        intent.putExtra(PARAM_USER_ID, userId);
        context.startService(intent);
    }

    /**
     * Resets the user's data on the server (registered users only) and locally, then re-seeds
     * default data. See cleanAllData.
     */
    public static void startCleanAllData(Context context, String userId) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_CLEAN_ALL_DATA);
        intent.putExtra(PARAM_USER_ID, userId);
        context.startService(intent);
    }

    /**
     * A forced sync skips the network preference check that ACTION_CHECK_FOR_SYNC applies.
     */
    public static void startSyncForUser(Context context, boolean forceSync, String userId) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(forceSync ? ACTION_FORCE_SYNC : ACTION_CHECK_FOR_SYNC);
        intent.putExtra(PARAM_USER_ID, userId);
        context.startService(intent);
    }

    /**
     * Merges by modify date with no date bounds. Both null dates travel as 0 and are read back as
     * null.
     */
    public static void startMergeAllData(Context context, String userId) {
        startMergeNoLoginUserData(context, userId, true, null, null);
    }

    /**
     * A null date is encoded as 0 and decoded back to null in onHandleIntent. A real Date at epoch
     * 0 therefore cannot be sent, because it would also arrive as null.
     */
    public static void startMergeNoLoginUserData(Context context, String userId, boolean byModifyDate, @Nullable Date startDate, @Nullable Date endDate) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_MERGE_NO_LOGIN_USER_DATA);
        intent.putExtra(PARAM_USER_ID, userId);
        intent.putExtra(PARAM_MERGE_BY_MODIFY_DATE, byModifyDate);
        intent.putExtra(PARAM_MERGE_DATE_START, startDate == null ? 0 : startDate.getTime());
        intent.putExtra(PARAM_MERGE_DATE_END, endDate == null ? 0 : endDate.getTime());
        context.startService(intent);
    }

    /**
     * The source user goes in PARAM_FROM_UD and the target in PARAM_USER_ID. The start of 1L
     * rather than 0 keeps the start date non-null, so the window runs from 1 ms after the epoch to
     * now.
     */
    public static void startMergeFromLocalUser(Context context, String sourceUserId, String targetUserId) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_MERGE_NO_LOGIN_USER_DATA);
        intent.putExtra(PARAM_FROM_UD, sourceUserId);
        intent.putExtra(PARAM_USER_ID, targetUserId);
        intent.putExtra(PARAM_MERGE_BY_MODIFY_DATE, true);
        intent.putExtra(PARAM_MERGE_DATE_START, 1L);
        intent.putExtra(PARAM_MERGE_DATE_END, new Date().getTime());
        context.startService(intent);
    }

    /**
     * Puts no user id on the intent, so the handler works on the current user and runs
     * forceResyncIfNeeded for it.
     */
    public static void startPushAllData(Context context, String userId) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_PUSH_ALL_DATA);
        context.startService(intent);
    }

    /**
     * Both book ids are checked for emptiness only in the handler, which reports a failure event
     * and skips the remind check if either is missing.
     */
    public static void startMergeAccountBook(Context context, String userId, String oldBook, String NewBook) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_MERGE_ACCOUNT_BOOK);
        intent.putExtra(PARAM_USER_ID, userId);
        intent.putExtra(PARAM_MERGE_OLD_BOOKID, oldBook);
        intent.putExtra(PARAM_MERGE_NEW_BOOKID, NewBook);
        context.startService(intent);
    }

    /**
     * ensureCurrentUser must run before getMergeSourceUser, because when the intent has no user id
     * the latter falls back to JZApp.getCurrentUser(). A failure inside ensureCurrentUser throws
     * out of this method, so nothing after it runs.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) return;
        ensureCurrentUser();
        // 检测补丁包合并
        startService(new Intent(getApplicationContext(), CheckTinkerPatchService.class));
        // 修复重复收费问题
        UserBillTypeFixer.duplicateChargeFix(SyncService.this);
        // 根据userId来获取用户
        getMergeSourceUser(intent.getStringExtra(PARAM_USER_ID)).subscribe(new Consumer<User>() {
            @Override
            public void accept(User user) throws Exception {
                // Here only the image upload and syncUser depend on isSyncAllowed; the four
                // generators always run. Their counts are added, e.g. 2 auto charges + 0 budgets +
                // 1 transfer + 0 finance flows = 3 > 0, which posts UserUpdateParam. The
                // generators run before syncUser so that the new rows are part of the same export.
                if (ACTION_CHECK_FOR_SYNC.equals(intent.getAction())) {
                    boolean allowed = isSyncAllowed();
                    if (allowed) ImageSyncService.startUploadImage(getApplicationContext());
                    int count = new AutoChargeGenerator().generateCharges(getApplicationContext(), user.getUserId()) +
                            BudgetSync.generateRecurringBudgets(getApplicationContext(), user) +
                            TransferCycleSync.addAutoTransfers(getApplicationContext(), user)
                            + AccountSyncer.generateFixedFinanceFlows(getApplicationContext(), user);
                    if (count > 0) JZApp.getEBus().post(new UserUpdateParam(user));
                    if (allowed) syncUser(user);
                } else if (ACTION_FORCE_SYNC.equals(intent.getAction())) {
                    ImageSyncService.startUploadImage(getApplicationContext());
                    int count = new AutoChargeGenerator().generateCharges(getApplicationContext(), user.getUserId()) +
                            BudgetSync.generateRecurringBudgets(getApplicationContext(), user) +
                            TransferCycleSync.addAutoTransfers(getApplicationContext(), user)
                            + AccountSyncer.generateFixedFinanceFlows(getApplicationContext(), user);
                    if (count > 0) JZApp.getEBus().post(new UserUpdateParam(user));
                    syncUser(user);
                } else if (ACTION_LOGOUT.equals(intent.getAction())) {
                    logoutUser(user);
                } else if (ACTION_REPULL_ALL_DATA.equals(intent.getAction())) {
                    rePullAllData(user);
                } else if (ACTION_CLEAN_ALL_DATA.equals(intent.getAction())) {
                    cleanAllData(user);
                } else if (ACTION_MERGE_NO_LOGIN_USER_DATA.equals(intent.getAction())) {
                    // Defaults match startMergeAllData: merge by modify date, with both dates
                    // absent.
                    boolean byModifyDate = intent.getBooleanExtra(PARAM_MERGE_BY_MODIFY_DATE, true);
                    long dateStart = intent.getLongExtra(PARAM_MERGE_DATE_START, 0);
                    long dataEnd = intent.getLongExtra(PARAM_MERGE_DATE_END, 0);
                    // A 0 from the starters turns back into null here. Only non-zero values become
                    // Date objects.
                    final Date startDate = dateStart == 0 ? null : new Date(dateStart);
                    final Date endDate = dataEnd == 0 ? null : new Date(dataEnd);
                    String fromUd = intent.getStringExtra(PARAM_FROM_UD);
                    // With no source id, the resolved user goes to the single-user merge overload.
                    // Otherwise the source user is loaded by id and merged into the resolved
                    // target. In both cases a sync runs only when the merge reports changes.
                    if (TextUtils.isEmpty(fromUd)) {
                        boolean mergeChanges = new UserAccountMergeHelper(getApplicationContext()).mergeNoLoginUserData(user, byModifyDate, startDate, endDate);
                        if (mergeChanges) {
                            JZApp.getEBus().post(new UserUpdateParam(user));
                            // 触发本次数据同步
                            syncUser(user);
                        }
                    } else {
                        // Copied into a final local so that the anonymous Consumer below can
                        // capture it.
                        final boolean finalByModifyDate = byModifyDate;
                        getMergeSourceUser(fromUd)
                                .subscribe(new Consumer<User>() {
                                    @Override
                                    public void accept(User mergeUser) throws Exception {
                                        // 执行合并本地非登录用户数据逻辑
                                        boolean mergeChanges = new UserAccountMergeHelper(getApplicationContext()).mergeNoLoginUserData(mergeUser, user, finalByModifyDate, startDate, endDate);
                                        if (mergeChanges) {
                                            JZApp.getEBus().post(new UserUpdateParam(user));
                                            // 触发本次数据同步
                                            syncUser(user);
                                        }
                                    }
                                });
                    }
                } else if (ACTION_PUSH_ALL_DATA.equals(intent.getAction())) {
                    // Deletes the finished sync records and queues a forced sync, but only when a
                    // finished sync exists.
                    forceResyncIfNeeded(user);
                } else if (ACTION_MERGE_ACCOUNT_BOOK.equals(intent.getAction())) {
                    String oldBookId = intent.getStringExtra(PARAM_MERGE_OLD_BOOKID);
                    String newBookId = intent.getStringExtra(PARAM_MERGE_NEW_BOOKID);
                    // An empty id on either side posts a -1 result and returns from accept, which
                    // also skips the remind check at the end of the branch chain.
                    if (TextUtils.isEmpty(oldBookId) || TextUtils.isEmpty(newBookId)) {
                        JZApp.getEBus().post(new IdLabelParam(-1, "账本id异常"));
                        return;
                    }
                    mergeAccountBook(user, oldBookId, newBookId);

                }
                // Runs after every branch except the early return for bad book ids.
                AccountRemindService.startCheckRemind(getApplicationContext());
            }
        });
        // Reset once the subscription call returns, so a later reader of getCurrentSyncUserId sees
        // no sync in progress.
        currentSyncUserId = null;
    }

    /**
     * The DAO Single reports true or false. True posts IdLabelParam(1) plus UserUpdateParam so
     * views reload. False or an error posts IdLabelParam(-1) with the same failure text, and only
     * the error path is logged.
     */
    private void mergeAccountBook(final User user, String oldBookId, String newBookId) {
        final Context context = getApplicationContext();

        // 处理合并账本的后续数据
        DaoManager2.getInstance().getBooksTypeDao().mergeBooksData(context, user.getUserId(), oldBookId, newBookId).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) throws Exception {
                if (aBoolean) {
                    JZApp.getEBus().post(new IdLabelParam(1, ""));
                    JZApp.getEBus().post(new UserUpdateParam(user));
                } else {
                    JZApp.getEBus().post(new IdLabelParam(-1, "合并失败"));
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                JZApp.getEBus().post(new IdLabelParam(-1, "合并失败"));
                log.error("mergeAccountBook failed ", throwable);
            }
        });
    }

    /**
     * An empty or null id yields the current user wrapped in a Single. Any other id is looked up
     * through the user DAO, which can fail or emit a different user than the current one.
     */
    private Single<User> getMergeSourceUser(String fromUserId) {
        if (TextUtils.isEmpty(fromUserId)) {
            return Single.just(JZApp.getCurrentUser());
        } else {
            return DaoManager2.getInstance().getUserDao().queryUserById(getApplicationContext(), fromUserId);
        }
    }

    /**
     * A missing preference is written back as "true", so the first call allows sync on any
     * network. Boolean.valueOf accepts "true" in any case and treats every other string as false.
     * Example: "false" on mobile data gives false, while "false" on Wi-Fi gives true through the
     * Wi-Fi check.
     */
    private boolean isSyncAllowed() {
        String netAll = PrefUtils.getString(this, "SP_KEY_SYNC_ALL_NET");
        if (TextUtils.isEmpty(netAll)) {
            netAll = "true"; // 默认全网络下同步
            PrefUtils.putString(this, "SP_KEY_SYNC_ALL_NET", netAll);
        }
        return Boolean.valueOf(netAll) || AppUtils.isWifiConnected(this);
    }

    @SuppressLint("CheckResult")
    private void logoutUser(final User user) {
        // A registered user is replaced as current by the local user, falling back to a newly
        // generated user when no current user is stored.
        if (user.isUserRegistered()) {  // 如果当前已经是登录用户，则切换到本地用户
            // Only a registered user triggers the switch. The stored current user, or a freshly
            // generated one when none is stored, becomes the app's current user.
            final UserDao userDao = DaoManager2.getInstance().getUserDao();
            userDao.queryCurrentUser(this)
                    .flatMap(new Function<User, Single<User>>() {
                        @Override
                        public Single<User> apply(User curUser) throws Exception {
                            // A missing stored user leads to generating a new local user rather
                            // than leaving no current user.
                            if (curUser == null) {
                                return userDao.generateNewUser(getApplicationContext());
                            }
                            return Single.just(curUser);
                        }
                    })
                    .subscribe(new Consumer<User>() {
                        @Override
                        public void accept(User user) throws Exception {
                            // The generator giving nothing is treated as fatal, because the app
                            // needs a current user.
                            if (user == null) {
                                throw new RuntimeException("无法创建新用户！");
                            }
                            JZApp.setCurrentUser(user);
                        }
                    });
        }
        // Clearing the stored id means loadCurrentUser no longer finds the logged-out account by
        // id, and falls back to the DAO's current-user query.
        PrefUtils.putString(getApplicationContext(), "userId", null);
        PrefUtils.putString(getApplicationContext(), "appId", null);
        PrefUtils.putString(getApplicationContext(), "accessToken", null);
        // Both events read JZApp.getCurrentUser() at posting time rather than using the user that
        // was passed in.
        JZApp.getEBus().post(new UserUpdateParam(JZApp.getCurrentUser()));
        JZApp.getEBus().post(new UserOptionBuilder(JZApp.getCurrentUser()).setChecked(true));
        // syncUser gets the user passed to this method, not its replacement. For an unregistered
        // user it only runs the data fixes and posts the no-login hint.
        syncUser(user);
        // 检查账户生成提醒记录
        AccountRemindService.startCheckRemind(getApplicationContext());
        // 触发本地用户签名
        SignatureService.startSignature(this);
    }

    // 没有当前用户时加载或创建一个
    private void ensureCurrentUser() {
        // Uses the non-generating getter so that the absence of a user can be detected and handled
        // here, by loading through loadCurrentUser.
        User user = JZApp.getCurrentUserNoGenerate();
        if (user == null) {
            // 初始化用户
            try {
                // blockingGet waits on the worker thread. Both a null result and any error are
                // rethrown as RuntimeException, which ends onHandleIntent.
                user = loadCurrentUser(this).blockingGet();
                if (user == null) {
                    throw new RuntimeException("无法创建用户！");
                }
                JZApp.setCurrentUser(user);
                JZApp.getEBus().post(new UserOptionBuilder(user));
            } catch (Exception e) {
                throw new RuntimeException("无法创建用户！", e);
            }
        }
    }

    /**
     * The sample database is created or upgraded before any user query. The fallback Single from
     * queryCurrentUser is built right away, but is subscribed only if the lookup by the stored id
     * fails.
     */
    public static Single<User> loadCurrentUser(Context context) {
        // 保证示例账本存在
        SampleDB.createOrUpgradeSampleDB(context);
        String userId = PrefUtils.getString(context, "userId");
        UserDao userDao = DaoManager2.getInstance().getUserDao();
        Context appContext = context.getApplicationContext();
        return userDao.queryUserById(appContext, userId)
                .onErrorResumeNext(userDao.queryCurrentUser(appContext));
    }

    /**
     * 在升级最新版本后清除同步记录
     */
    private void clearSyncRecordAfterUpgrade() {
        // Skips everything when the stored version equals the build's versionName. For an older
        // stored version it makes sure the global fund account with id "9" exists, then deletes
        // every sync record. The finally block writes a fixed version string whether or not the
        // SQL work failed.
        String lastVersion = PrefUtils.getString(getApplicationContext(), "SP_LAST_VERSION");
        String currentVersion = BaseBuildInfo.versionName;
        if (currentVersion.equals(lastVersion)) return;
        try {
            // 2.9.0以前升级上来的，需要清除同步记录
            if (isVersionBefore(lastVersion)) {
                // 补充缺失的“应收钱款”账户
                Dao<FundAccount, String> fundAccountDao = DBHelper.getInstance(getApplicationContext()).getFundAccountDao();
                // The global account is identified by a null cuserid; an empty result means it has
                // to be created.
                GenericRawResults<String[]> results = fundAccountDao.queryRaw("select cfundid from bk_fund_info where cuserid is null and cfundid = '9'");
                if (results.getResults().size() == 0) {
                    fundAccountDao.create(new FundAccount("9", "应收钱款", "借款", "ft_yingshouqian", null, null, "#f1658c", "0", "10"));
                }
                // Deletes all rows through the sync DAO, with no user filter.
                DBHelper.getInstance(getApplicationContext()).getSyncDao().deleteBuilder().delete();
            }
        } catch (SQLException e) {
            log.error("after upgrade, clear Sync record failed!", e);
        } finally {
            // 保存当前版本
            PrefUtils.putString(getApplicationContext(), "SP_LAST_VERSION", "3.6.1");
        }
    }

    private boolean isVersionBefore(String lastVersion) {
        // Compares strings character by character, not as numbers. "2.8.5" counts as before and
        // "3.0.0" does not, and "2.10.0" also counts as before because '1' sorts below '9'.
        return lastVersion.compareTo("2.9.0") < 0;
    }

    /**
     * Lets other code mark a user as syncing, using the same static field that syncUser and
     * onHandleIntent write.
     */
    public static void setCurrentSyncUserId(String currentSyncUserId) {
        SyncService.currentSyncUserId = currentSyncUserId;
    }

    @WorkerThread
    private void syncUser(User user) {
        // Unregistered users are never uploaded. They get the local data fixes and a UserParam
        // carrying the no-login hint, and the method returns before currentSyncUserId is set.
        if (!user.isUserRegistered()) {
            try {
                fixDataAfterSync(user);
            } catch (SQLException e) {
                Log.e("---", "dataFixAfterSync for unLogin user failed!", e);
            }
            JZApp.getEBus().post(new UserParam(user, 0, getString(R.string.hint_no_login_sync_err)));
            return;
        }
        currentSyncUserId = user.getUserId();
        // Posted before any work, so listeners learn that a sync for this user has started.
        JZApp.getEBus().post(new UserCheckParam(user));
        // Must run before the sync versions are read, because it may delete sync records and so
        // change the values read next.
        clearSyncRecordAfterUpgrade();
        try {
            RecordDao accountBookDao = DaoManager2.getInstance().getRecordDao();
            // getLastId supplies the base for the new version, and getLastFinishedSyncTime bounds which rows are
            // exported.
            long lastId = accountBookDao.getLastId(this, user.getUserId());
            // Passed as the export bound, while lastId becomes the base of the new version.
            // Example: lastId 40 and last finished 35 export rows up to version 35 and record the
            // new sync as 42.
            long syncVersion = accountBookDao.getLastFinishedSyncTime(this, user.getUserId());
            // The build fields in this log line are literals, not values read from build info.
            log.info("SyncService start sync " +
                            "\nsyncVersion->%d\nuser->%s\nversionCode->%d\nversionName->%s\nbuildType->%s\nflavor->%s\ndomain->%s",
                    syncVersion, user.toString(), 116, "3.6.1",
                    "release", "jzrj", AppConstants.getDomain());
            // Note the order of arguments: syncVersion fills the maxSyncVersion parameter and
            // lastId fills lastSyncVersion.
            boolean changed = syncAccountBook(user, syncVersion, lastId);
            try {
                // Fixes run even when the merge returned false. Their SQLException is logged and
                // does not count as a sync failure.
                fixDataAfterSync(user);
            } catch (SQLException e) {
                log.error("dataFixAfterSync failed!", e);
            }
            // A false result means some import failed without throwing. It is reported as a
            // UserParam with code 0 and an empty message.
            if (changed) {  // 合并成功，触发数据更新
                JZApp.getEBus().post(new UserUpdateParam(user));
            } else {    // 合并未成功
                JZApp.getEBus().post(new UserParam(user, 0, ""));
            }
            // The options view is refreshed only when the synced user is the app's current user.
            if (user.getUserId().equals(JZApp.getCurrentUser().getUserId())) { // 同步的是当前用户时通知刷新
                JZApp.getEBus().post(new UserOptionBuilder(JZApp.getCurrentUser()));
            }
            SyncPostProcessor.postProcess(getApplicationContext());
        } catch (final Exception e) {   // 未捕获到的异常
            log.error("sync failed with unCatch exception", e);
            StatAgent.onEvent(getApplicationContext(), "sync_failed", e.getMessage());
            if (e instanceof SyncException) {   // 同步异常
                JZApp.getEBus().post(new UserParam(user, ((SyncException) e).code, e.getMessage()));
            } else {    // 其他异常
                JZApp.getEBus().post(new UserParam(user, 0, e.getMessage()));
            }
        } finally {
            // 检查是否需要合并账户
            new UserAccountMergeHelper(getApplicationContext()).startMergeIfNeeded(user);
        }
    }

    /**
     * 在同步数据合并后，执行一些数据修复动作，使数据归正
     */
    @WorkerThread
    private void fixDataAfterSync(User user) throws SQLException {
        // One more than the record DAO's last id. The same value is passed to every fixer below
        // that takes a version.
        long syncVersion = DaoManager2.getInstance().getRecordDao().getLastId(this, user.getUserId()) + 1;
        // Runs for unregistered users too, from syncUser and from rePullAllData. Apart from the
        // raw update further down, any SQLException ends the remaining steps and goes to the
        // caller.
        final DBHelper dbHelper = DBHelper.getInstance(SyncService.this);
        // 生成自动记账
        new AutoChargeGenerator().generateCharges(this, user.getUserId());
        // 修正bk_user_charge的时间问题
        UserChargeUpgrade.updateUserChargeDateTimeFields(this, syncVersion);
        //尝试增加新挂账账本和挂账账本资金账号
        GenerateDefaultUserData.updateV8LoanOwedCharge(dbHelper, syncVersion);
        GenerateDefaultUserData.updateV8LoanOwedAccountColor(dbHelper, null, syncVersion);
        GenerateDefaultUserData.updateV8LoanOwedChargeItem(dbHelper, null, syncVersion);
        // 修复定时转账数据
        DaoManager2.getInstance().getTransferCycleDao().filterRepeatTransferCharges(this, user.getUserId(), syncVersion);

        TransferChargeFixer.fixTransferCharge(this, user.getUserId(), syncVersion);

        // 修复一些库中的数据问题
        GenerateDefaultUserData.fixOldBkAaDelete(this, syncVersion);
        GenerateDefaultUserData.fixLownChargeDelete(this, syncVersion);
        // 升级V12的账户数据
        GenerateDefaultUserData.upgradeV12FundAccountData(this);
        //升级V15的账户分类
        GenerateDefaultUserData.upgradeV15FundAccountData(this);
        //升级V17的账户
        GenerateDefaultUserData.updateV17FundAccount(this);
        // 添加共享账本记账数据
        GenerateDefaultUserData.checkAndGenerateShareBookUserBill(this, user.getUserId(), syncVersion);
        //增加260版本的自定义提醒
        GenerateDefaultUserData.add260ExtraRemindForAllUser(this);
        // 修复部分共享账本记账数据错的问题
        try {
            // Clears the book id on this user's charges whose ibillid is shorter than 4
            // characters, is not 13 or 14, lies outside 23 to 26, and still has a book id. Any
            // failure is swallowed so the later fixes still run.
            dbHelper.getUserChargeDao().executeRaw("update bk_user_charge set cbooksid = null where length(ibillid) < 4 and ibillid != 13 and ibillid != 14 and cuserid = ? and ibillid not between 23 and 26 and cbooksid is not null", user.getUserId());
        } catch (Exception ignored) {
        }


        // 修复欠款和债务
        LoanOwedDataUpgrade.upgradeLoanOwed(this, user);
        // 重新计算欠款和债务的金额
        LoanOwedDataUpgrade.loanJMoneyReCalculate(this, user.getUserId(), syncVersion);

        //增加固定理财产品资金账户
        GenerateDefaultUserData.addFixedFINProductFundAccount(this);

        // 修复缺失的用户账单类型
        UserBillTypeFixer.losingUserBillTypeFix(this, user.getUserId(), syncVersion);

        // 添加支出统计资金账号
        GenerateDefaultUserData.addExpenseFundAccount(this);
        // 为支出账户数据添加虚拟账本
        GenerateDefaultUserData.addExpenseVirtualBook(this);

        // 补充信用卡还款的添加日期
        GenerateDefaultUserData.addCreditRefundClientAddDate(this);

        // 修复用户记账数据
        DaoManager2.getInstance().getUserChargeDao()
                .addDefaultChargeMembers(getApplicationContext(), user.getUserId())
                .subscribe();
        // 修复信用卡还款月份
        GenerateDefaultUserData.fixCreditRepaymentMonth(JZApp.getAppContext());
        // 修复信用卡还款申请时间
        GenerateDefaultUserData.fixCreditRepaymentApplyDate(JZApp.getAppContext());

        // From here on the fixes take the global app context instead of this service.
        GenerateDefaultUserData.upgradeV25FundAccountData(JZApp.getAppContext());

        //升级V27的固收理财产品数据
        GenerateDefaultUserData.upgradeV27FixedFINProductData(JZApp.getAppContext());
    }

    @WorkerThread
    private boolean syncAccountBook(final User user, long maxSyncVersion, long lastSyncVersion) {
        // Two above the record DAO's last id. Example: last id 40 gives version 42, which is
        // stored as an unfinished record (flag 1) before upload and passed on to the merge.
        long syncVersion = lastSyncVersion + 2;
        final DBHelper dbHelper = DBHelper.getInstance(this);
        // The write lock covers the export and the record insert, so the exported snapshot and its
        // record come from the same state. It is released before the slow network call.
        dbHelper.getWriteLock().lock();
        File outFile;
        try {
            // 将本地数据导出到文件
            outFile = exportLocalData(user, maxSyncVersion);
            // 添加同步记录
            int result = DaoManager2.getInstance().getRecordDao().addSyncRecord(this, user.getUserId(), syncVersion, 1);
            // A failed insert is only logged and the sync goes on.
            if (result == 0) log.error("添加同步记录失败！");
        } finally {
            dbHelper.getWriteLock().unlock();
        }
        // Derived by replacing the suffix, e.g. sync_<time>.json becomes sync_<time>.zip in the
        // cache directory.
        File zipFile = new File(outFile.getAbsolutePath().replace(JSON_SUFFIX, ".zip"));
        try {
            ZipUtil.zip(zipFile, "同步文件", outFile);
            // Debug builds keep the plain JSON export next to the zip.
            if(!AppConfig2.DEBUG){
                outFile.delete();
            }
        } catch (IOException e) {
            log.error("zip sync file failed!");
            // Becomes code -1 in syncUser's catch.
            throw new SyncException(-1, "压缩同步文件失败！");
        }
        // 将文件上传到服务器进行同步
        File serverFile = uploadSyncFile(user, maxSyncVersion, zipFile);
        // 删除已上传的压缩文件
        zipFile.delete();
        // 解压文件
        outFile = unzipSyncFile(serverFile);
        // The server file is deleted unless unzipSyncFile handed back that same file because it
        // was not a zip, in which case it is the data to merge.
        if (outFile == null || !outFile.getPath().equals(serverFile.getPath())) {
            serverFile.delete();
        }
        // 将服务器更新内容合并到本地进行更新
        return mergeServerData(outFile, user, syncVersion, false, maxSyncVersion);
    }

    /**
     * 将指定文件上传到服务器进行同步
     *
     * @param user        同步用户
     * @param syncVersion 当前同步版本
     * @param file        需要同步的文件
     * @return 服务器返回的文件
     */
    @WorkerThread
    private File uploadSyncFile(User user, long syncVersion, File file) {
        // Used as a request field, inside the signature and as the start of the timing log in
        // finally.
        long curTime = System.currentTimeMillis();
        String deviceId = AppUtils.getDeviceId(getApplicationContext());
        // A null or empty device id becomes "", so the signature and the request field always get
        // a string.
        if (TextUtils.isEmpty(deviceId)) deviceId = "";
        String fileHash = DigestUtils.hashFile(file, "MD5");
        String source = AppUtils.getSourceString(this);
        // The fields are joined with no separator in this fixed order, with a literal suffix, and
        // hashed. The same values are also sent as separate parameters.
        String sign = AppUtils.md5(user.getUserId() + deviceId + curTime + source + syncVersion + "accountbook", false);
        // The zip goes in the multipart field "file" under its own file name, with type
        // application/zip.
        RequestBody body = RequestBody.create(MediaType.parse("application/zip"), file);
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), body);
        Call<ResponseBody> call = JZApp.getJzNetApi().syncData(user.getUserId(),
                deviceId, curTime, source, syncVersion, fileHash, sign, part);
        try {
            // A synchronous call that blocks the worker thread until the response arrives.
            Response<ResponseBody> response = call.execute();
            String contentType = response.headers().get("Content-Type");
            // A JSON or HTML content type means the server sent an error page instead of a zip.
            // The body text goes into the SyncException message, while a missing Content-Type
            // header lets the body be treated as the file.
            if (contentType != null && (contentType.contains("json") || contentType.contains("html"))) {
                String jsonBody;
                if (response.body() == null) {
                    jsonBody = "";
                } else {
                    jsonBody = response.body().string();
                }
                throw new SyncException(-1, String.format(Locale.getDefault(), "同步异常code=%d,desc=%s\n%s", response.code(), response.message(), jsonBody));
            }
            InputStream inputStream = response.body().byteStream();
            // 获取服务器返回的文件
            File zipFile = new File(getCacheDir(), "server.zip");
            FileOutputStream stream = new FileOutputStream(zipFile, false);
            int read;
            byte[] buffer = new byte[1024];
            // Copies in 1024-byte chunks until read returns -1.
            while ((read = inputStream.read(buffer, 0, 1024)) != -1) {
                stream.write(buffer, 0, read);
            }
            stream.flush();
            AppUtils.closeQuietly((Closeable) inputStream);
            AppUtils.closeQuietly(response.body());
            AppUtils.closeQuietly(stream);
            return zipFile;
        } catch (SocketTimeoutException e) {
            throw new SyncException(-1, "连接超时，请检查网络连接！");
        } catch (SocketException e) {
            // A message containing "Permission denied" is reported as missing network permission,
            // not as a generic connection failure.
            if (e.getMessage() != null && e.getMessage().contains("Permission denied")) {
                throw new SyncException(-1, "没有联网权限，无法同步！");
            }
            throw new SyncException(-1, "连接失败，请重试！\n" + e.getMessage());
        } catch (UnknownHostException e) {
            throw new SyncException(-1, "无法连接到服务器，请检查网络连接！");
        } catch (IOException e) {
            log.error("sync execute call failed", e);
            throw new SyncException(-1, "同步失败，请重试！\n" + e.getMessage());
        } finally {
            // Logs the elapsed time for both success and failure.
            log.debug("server execute cost time %dms", System.currentTimeMillis() - curTime);
        }
    }

    @WorkerThread
    private File unzipSyncFile(File serverFile) {
        // Returns the first regular .json file found, null when there is none, or the input file
        // itself when unzipping throws.
        File unZippedFile = null;
        File tempDir = new File(getCacheDir(), "unZipDir");
        // The directory is emptied of old files, or created, so that leftovers from earlier syncs
        // cannot be mistaken for this reply.
        if (!tempDir.isDirectory()) {
            tempDir.mkdirs();
        } else {
            for (File file : tempDir.listFiles()) {
                file.delete();
            }
        }
        try {
            ZipUtil.unzip(serverFile, tempDir);
            // Stops at the first .json file. Files examined before it are deleted and those after
            // it stay until the next cleanup. With several .json entries, the one picked depends
            // on listFiles order, which File does not guarantee.
            for (File file : tempDir.listFiles()) {
                if (file.isFile() && file.getName().endsWith(JSON_SUFFIX)) {
                    unZippedFile = file;
                    break;
                }
                file.delete();
            }
            if (unZippedFile == null) {
                log.error("Could't find *%s file from server zip file. No json file ?", JSON_SUFFIX);
            }
        } catch (Throwable e) {
            log.error("not a zip file, just return this file!");
            // Any Throwable, including a reply that is not a zip, makes the raw server file itself
            // the input for parsing.
            return serverFile;
        }
        return unZippedFile;
    }

    private File createSyncFile() {
        // Second-level timestamp. Two calls within the same second produce the same name, and the
        // later file replaces the earlier.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA);
        String fileName = "sync_" + sdf.format(new Date()) + JSON_SUFFIX;
        return new File(getCacheDir(), fileName);
    }

    @WorkerThread
    private File exportLocalData(User user, long maxSyncVersion) {
        DaoManager2 daoManager = DaoManager2.getInstance();
        Context context = getApplicationContext();

        File file = createSyncFile();
        BackupFile backupFile = null;
        try {
            backupFile = new BackupFile(file, false);
            // The header code is the field mergeServerData reads back with getCode, where 1 means
            // success.
            backupFile.writeCode(1);

            String userId = user.getUserId();

            // users
            backupFile.writeUsers(daoManager.getUserDao().loadRawUsers(context, user, maxSyncVersion));

            // booktypes;
            backupFile.writeUserBillTypes(daoManager.getUserBillTypeDao().loadRawBillTypes(context, userId, maxSyncVersion));

            // fundinfos;
            backupFile.writeFundAccounts(daoManager.getFundAccountDao().loadRawAccounts(context, userId, maxSyncVersion));

            // userCharges;
            backupFile.writeUserCharges(daoManager.getUserChargeDao().loadRawCharges(context, userId, maxSyncVersion));

            // autoConfigs;
            backupFile.writeAutoConfigs(daoManager.getAutoConfigDao().loadRawAutoConfigs(context, userId, maxSyncVersion));

            // budgets;
            backupFile.writeBudgets(daoManager.getBudgetDao().loadRawBudgets(context, userId, maxSyncVersion));

            // selfbooks;
            backupFile.writeBooksTypes(daoManager.getBooksTypeDao().loadRawBooksTypes(context, userId, maxSyncVersion));

            // members;
            backupFile.writeMembers(daoManager.getMemberDao().loadRawMembers(context, userId, maxSyncVersion));

            // memberCharges;
            backupFile.writeMemberCharges(daoManager.getMemberChargeDao().loadRawMemberCharges(context, userId, maxSyncVersion));

            // reminds;
            backupFile.writeReminds(daoManager.getRemindDao().loadRawReminds(context, userId, maxSyncVersion));

            // extras;
            backupFile.writeCreditExtras(daoManager.getCreditExtraDao().loadRawCreditExtras(context, user, maxSyncVersion));

            // loanoweds;
            backupFile.writeLoanOweds(daoManager.getLoanOwedDao().loadRawLoans(context, userId, maxSyncVersion));

            // credit_repayments;
            backupFile.writeCreditRepayments(daoManager.getCreditRepaymentDao().loadRawRepayments(context, userId, maxSyncVersion));

            // transferCycles;
            backupFile.writeTransferCycles(daoManager.getTransferCycleDao().loadRawCycles(context, userId, maxSyncVersion));

            // shareBooks;
            backupFile.writeShareBooks(daoManager.getShareBooksDao().loadRawShareBooks(context, userId, maxSyncVersion));

            // shareBooksFriendsMarks;
            backupFile.writeShareBooksFriendsMarks(daoManager.getShareBooksFriendsMarkDao().loadRawFriendMarks(context, userId, maxSyncVersion));

            // wishes;
            backupFile.writeWishes(daoManager.getWishDao().loadRawWishes(context, userId, maxSyncVersion));

            // wishCharges;
            backupFile.writeWishCharges(daoManager.getWishChargeDao().loadRawWishCharges(context, userId, maxSyncVersion));

            // recycleBins;
            backupFile.writeRecycleBins(daoManager.getRecycleBinDao().loadRawRecycleBin(context, userId, maxSyncVersion));
            // fixedFinanceProducts;
            backupFile.writeFixedFinanceProducts(daoManager.getFixedFinanceProductDao().loadRawProducts(context, userId, maxSyncVersion));

            // fundBillTypes;
            backupFile.writeFundBillTypes(daoManager.getFundBillTypeDao().loadRawBillTypes(context, userId, maxSyncVersion));

            // expenseCharges;
            backupFile.writeExpenseCharges(daoManager.getExpenseChargeDao().loadRawExpenseCharges(context, userId, maxSyncVersion));

            // expenseProjects;
            backupFile.writeExpenseProjects(daoManager.getExpenseProjectDao().loadRawExpenseProjects(context, userId, maxSyncVersion));

            // userImages;
            backupFile.writeUserImages(daoManager.getUserImagesDao().loadRawImages(context, userId, maxSyncVersion));

            // fixedFinanceProductExtras;
            backupFile.writeFixedFinanceProductExtras(daoManager.getFixedFinanceProductExtraDao().loadRawExtras(context, userId, maxSyncVersion));

        } catch (Exception e) {
            // Any loader or write failure closes the file and is rethrown as RuntimeException,
            // which syncUser reports with code 0.
            if (backupFile != null) {
                backupFile.close();
            }
            throw new RuntimeException(e);
        } finally {
            if (backupFile != null) {
                try {
                    // Called in both the success and the failure path, with its IOException
                    // ignored.
                    backupFile.finishWrite();
                } catch (IOException ignored) {
                }
            }
        }
        return file;
    }

    // 将服务器文件内容合并数据到本地
    @WorkerThread
    private boolean mergeServerData(File outFile, final User user, long syncVersion, boolean drop, long lastVersion) {
        BackupFile backupFile;
        int status;
        String desc;
        try {
            // A parse failure of any kind becomes a code -1 SyncException with a format message.
            backupFile = new BackupFile(outFile, true);
            status = backupFile.getCode();
            desc = backupFile.getDescription();
        } catch (Exception e) {
            throw new SyncException(-1, "同步文件格式异常！");
        }
        // A non-1 code is the server's error. It is thrown as SyncException with that code and
        // description, so syncUser forwards the server's code in its UserParam.
        if (status != 1) {
            log.error("mergeData failed! server code = %d, desc = %s", status, desc);
            // For -2000, forceResyncIfNeeded runs first and may queue a forced sync, which runs
            // after the current intent ends, before the exception is thrown.
            if (status == -2000) { // 检查是否需要强制重新同步
                forceResyncIfNeeded(user);
            }
            throw new SyncException(status, desc);
        }
        final DBHelper dbHelper = DBHelper.getInstance(SyncService.this);
        // Held across the optional drop and all imports, and released in finally on every path
        // after this point.
        dbHelper.getWriteLock().lock();
        try {
            // Only rePullAllData passes true. It removes the user's local data so that the server
            // copy replaces it instead of merging into it.
            if (drop) { // 删除所有数据
                dropUserData(user);
            }
            boolean success;
            DaoManager2 daoManager = DaoManager2.getInstance();
            // The version the server assigns to this exchange. Each import gets it along with the
            // local base version.
            long newSyncVersion = backupFile.getSyncVersion();
            Context context = getApplicationContext();

            // 合并用户数据
            daoManager.getUserDao().restoreRawUsers(context, backupFile.getUsers());
            // booktypes;
            success = daoManager.getUserBillTypeDao().importUserBillTypes(context, backupFile.getUserBillTypes(), syncVersion, newSyncVersion);
            // 分类；
            success &= daoManager.getBooksTypeDao().restoreRawBooksTypes(context, user, backupFile.getBooksTypes(), syncVersion, newSyncVersion);
            // fundinfos
            boolean fundAccountsRestored = daoManager.getFundAccountDao().importAccounts(context, backupFile.getFundAccounts(), syncVersion, newSyncVersion);
            // Kept apart because user charges and member charges depend on it below. Note that &=
            // on booleans does not short-circuit, so every import runs even after an earlier one
            // fails.
            success &= fundAccountsRestored;
            // autoconfigs
            success &= daoManager.getAutoConfigDao().restoreRawAutoConfigs(context, backupFile.getAutoConfigs(), syncVersion, newSyncVersion);
            // budgets
            success &= daoManager.getBudgetDao().restoreRawBudgets(context, backupFile.getBudgets(), syncVersion, newSyncVersion, user);
            // members;
            success &= daoManager.getMemberDao().importMembers(context, backupFile.getMembers(), syncVersion, newSyncVersion);
            // reminds;
            success &= daoManager.getRemindDao().importReminds(context, backupFile.getReminds(), syncVersion, newSyncVersion);

            // extras;
            success &= daoManager.getCreditExtraDao().restoreRawCreditExtras(context, backupFile.getCreditExtras(), syncVersion, newSyncVersion);
            // loanoweds;
            success &= daoManager.getLoanOwedDao().importLoans(context, backupFile.getLoanOweds(), syncVersion, newSyncVersion);
            //credit_repayments;
            success &= daoManager.getCreditRepaymentDao().restoreRawRepayments(context, backupFile.getCreditRepayments(), syncVersion, newSyncVersion);
            // transferCycles;
            success &= daoManager.getTransferCycleDao().importTransferCycles(context, backupFile.getTransferCycles(), user.getUserId(), syncVersion, newSyncVersion);
            // shareBooksFriendsMarks;
            success &= daoManager.getShareBooksFriendsMarkDao().importFriendMarks(context, backupFile.getShareBooksFriendsMarks(), syncVersion, newSyncVersion);
            // shareBooks;
            success &= daoManager.getShareBooksDao().importShareBooks(context, user, backupFile.getShareBooks(), backupFile.getShareBooksMembers(), syncVersion, newSyncVersion);
            // wishes;
            success &= daoManager.getWishDao().restoreRawWishes(context, backupFile.getWishes(), syncVersion, newSyncVersion);
            // wishCharges;
            success &= daoManager.getWishChargeDao().restoreRawWishCharges(context, backupFile.getWishCharges(), syncVersion, newSyncVersion);
            // recycleBins;
            success &= daoManager.getRecycleBinDao().importRecycleBin(context, backupFile.getRecycleBins(), syncVersion, newSyncVersion);

            // fixedFinanceProducts;
            success &= daoManager.getFixedFinanceProductDao().importProducts(context, backupFile.getFixedFinanceProducts(), syncVersion, newSyncVersion);
            // fundBillTypes;
            success &= daoManager.getFundBillTypeDao().importBillTypes(context, backupFile.getFundBillTypes(), syncVersion, newSyncVersion);
            // expenseCharges;
            success &= daoManager.getExpenseChargeDao().restoreRawExpenseCharges(context, backupFile.getExpenseCharges(), syncVersion, newSyncVersion);
            // expenseProjects;
            success &= daoManager.getExpenseProjectDao().restoreRawExpenseProjects(context, backupFile.getExpenseProjects(), syncVersion, newSyncVersion);
            // userImages;
            success &= daoManager.getUserImagesDao().restoreRawImages(context, backupFile.getUserImages(), syncVersion, newSyncVersion);

            // 交易记录；
            success &= daoManager.getFixedFinanceProductExtraDao().importExtras(context, backupFile.getFixedFinanceProductExtras(), syncVersion, newSyncVersion);
            String userId = user.getUserId();

            // userCharges;
            if (fundAccountsRestored) { // 资金账户合并成功后才合并userCharges和memberCharges
                // These two imports run last, after all other tables, and only when the fund
                // accounts were imported successfully.
                success &= daoManager.getUserChargeDao().restoreRawCharges(context, userId, backupFile.getUserCharges(), syncVersion, newSyncVersion);
                // memberCharges；
                success &= daoManager.getMemberChargeDao().importMemberCharges(context, backupFile.getMemberCharges(), syncVersion, newSyncVersion);
            } else {
                // A failed fund-account import marks the whole merge as failed even though the
                // charge imports were skipped.
                success = false;
            }
            if (success) { // 只要有一个合并失败就不成功
                // 更新同步记录
                daoManager.getRecordDao().deleteUnfinishedSyncRecords(context, userId, lastVersion);
                daoManager.getRecordDao().addSyncRecord(context, userId, newSyncVersion, 0);
                // 刷新当前登录用户
                DaoManager2 daoManager2 = DaoManager2.getInstance();
                // The current user object is replaced with a fresh copy from the database, using a
                // blocking query, so it reflects the merged user row.
                if (JZApp.getCurrentUser().getUserId().equals(userId)) {
                    JZApp.setCurrentUser(daoManager2.getUserDao().queryUserById(this, userId).blockingGet());
                }
            } else {
                // Returns without touching the sync records, so the unfinished record from
                // syncAccountBook stays. finally still closes the file and unlocks.
                return false;
            }
        } catch (Exception e) {
            // Wrapped as a plain RuntimeException, so syncUser reports code 0 rather than a server
            // code.
            throw new RuntimeException("合并异常", e);
        } finally {
            backupFile.close();
            DBHelper.getInstance(SyncService.this).getWriteLock().unlock();
        }
        return true;
    }

    /**
     * This deletes the user's rows across the tables and returns the sum of the deleted row
     * counts, or 0 if any of the deletes throws SQLException.
     */
    private int dropUserData(User user) {
        // Deletes run one after another with no transaction here, so a throw leaves the earlier
        // deletes done while the 0 return hides the partial count. Called under the write lock
        // from mergeServerData and without it from cleanAllData.
        DaoManager2 daoManager = DaoManager2.getInstance();
        String userId = user.getUserId();
        int count = 0;
        try {
            count += daoManager.getUserBillTypeDao().deleteAllUserBills(getApplicationContext(), userId);
            count += daoManager.getUserBillTypeDao().deleteBillTypes(getApplicationContext(), userId);
            count += daoManager.getBooksTypeDao().deleteAllBooksTypes(getApplicationContext(), userId);
            count += daoManager.getFundAccountDao().deleteAllAccounts(getApplicationContext(), userId);
            count += daoManager.getAutoConfigDao().deleteAllAutoConfigs(getApplicationContext(), userId);
            count += daoManager.getBudgetDao().deleteAllBudgets(getApplicationContext(), userId);
            count += daoManager.getMemberChargeDao().deleteAllMemberCharges(getApplicationContext(), userId);
            count += daoManager.getMemberDao().deleteAllMembers(getApplicationContext(), userId);
            count += daoManager.getUserChargeDao().deleteAllCharges(getApplicationContext(), userId);
            count += daoManager.getRemindDao().deleteAllReminds(getApplicationContext(), userId);
            count += daoManager.getLoanOwedDao().deleteAllLoans(getApplicationContext(), userId);
            count += daoManager.getCreditExtraDao().deleteAllCreditExtras(getApplicationContext(), user);
            count += daoManager.getCreditRepaymentDao().deleteAllRepayments(getApplicationContext(), userId);
            count += daoManager.getTransferCycleDao().deleteAllCycles(getApplicationContext(), userId);
            count += daoManager.getShareBooksDao().deleteAllShareBooks(getApplicationContext(), userId);
            count += daoManager.getShareBooksMemberDao().deleteShareMembers(getApplicationContext(), userId);
            count += daoManager.getShareBooksFriendsMarkDao().deleteAllFriendMarks(getApplicationContext(), userId);
            count += daoManager.getWishDao().deleteAllWishes(getApplicationContext(), userId);
            count += daoManager.getWishChargeDao().deleteAllWishCharges(getApplicationContext(), userId);
            count += daoManager.getRecycleBinDao().clearRecycleBin(getApplicationContext(), userId);
            count += daoManager.getFixedFinanceProductDao().deleteAllProducts(getApplicationContext(), userId);
            count += daoManager.getFundBillTypeDao().deleteAllBillTypes(getApplicationContext(), userId);
            count += daoManager.getExpenseChargeDao().deleteAllExpenseCharges(getApplicationContext(), userId);
            count += daoManager.getExpenseProjectDao().deleteAllExpenseProjects(getApplicationContext(), userId);
            count += daoManager.getUserImagesDao().deleteAllImages(getApplicationContext(), userId);
            count += daoManager.getFixedFinanceProductExtraDao().deleteAllExtras(getApplicationContext(), userId);
        } catch (SQLException e) {
            log.error("drop dropUserPrimaryData failed!", e);
            return 0;
        }
        log.debug("drop dropUserData count->" + count);
        return count;
    }

    /**
     * 根据条件，判断是否需要触发强制重新同步记录
     */
    private void forceResyncIfNeeded(final User user) {
        final RecordDao recordDao = DaoManager2.getInstance().getRecordDao();
        // A last finished sync time of 0 or less is filtered out and nothing happens. Otherwise
        // the finished records are deleted with a blocking call, and a forced sync for the same
        // user is queued only if at least one row went away.
        recordDao.loadLastFinishedSyncTime(getApplicationContext(), user.getUserId())
                .filter(new Predicate<Long>() {
                    @Override
                    public boolean test(Long num) throws Exception {
                        // The parameter is the last finished sync time, not a count.
                        return num > 0;
                    }
                })
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long count) throws Exception {
                        return recordDao.deleteFinishedSyncRecords(getApplicationContext(), user.getUserId()).blockingGet();
                    }
                })
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer deletedCount) throws Exception {
                        if (deletedCount > 0) {
                            log.error("强制重新同步所有数据！");
                            // Goes through startService, so the forced sync runs as a new intent
                            // after the current one ends.
                            startSyncForUser(getApplicationContext(), true, user.getUserId());
                        }
                    }
                });

    }

    private void rePullAllData(User user) {
        final String userId = user.getUserId();
        // Unregistered users get DataUpdateEvent code 0 and no network call.
        if (!user.isUserRegistered()) {
            JZApp.getEBus().post(new DataUpdateEvent(0, "未登录用户无法重新拉取数据！", userId));
            return;
        }
        boolean success = false;
        try {
            // 仅写入用户信息
            File outFile = createSyncFile();
            BackupFile backupFile;
            try {
                backupFile = new BackupFile(outFile, false);
                backupFile.writeCode(1);
                backupFile.writeUsers(Collections.singletonList(user));
                backupFile.finishWrite();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            File zipFile = new File(outFile.getAbsolutePath().replace(JSON_SUFFIX, ".zip"));
            try {
                ZipUtil.zip(zipFile, "同步文件", outFile);
                outFile.delete();
            } catch (IOException e) {
                log.error("zip sync file failed!");
                // A plain RuntimeException, so the catch below reports code 0.
                throw new RuntimeException("zip sync file failed!");
            }
            outFile = uploadSyncFile(user, 0, zipFile);
            File serverFile = unzipSyncFile(outFile);
            // Same rule as in syncAccountBook: the server file is kept only when unzipSyncFile
            // returned it as the data to read.
            if (serverFile == null || !serverFile.getPath().equals(outFile.getPath())) {
                outFile.delete();
            }
            // drop=true removes local data before import, and both the base version and the bound
            // for unfinished records are 0.
            success = mergeServerData(serverFile, user, 0, true, 0);
            serverFile.delete();
            // 合并后修复数据
            fixDataAfterSync(user);
            if (success) {
                log.debug("rePullAllData success");
                JZApp.getEBus().post(new UserUpdateParam(user));
                JZApp.getEBus().post(new UserOptionBuilder(user));
            } else {
                log.debug("rePullAllData failed");
            }
            // Posts 1 on success and 0 when some import failed, with an empty message in both
            // cases.
            JZApp.getEBus().post(new DataUpdateEvent(success ? 1 : 0, "", userId));
        } catch (Exception e) {
            log.error("rePullAllData failed", e);
            if (e instanceof SyncException) {
                // A SyncException keeps the server or network code. Other exceptions report 0 with
                // their message.
                JZApp.getEBus().post(new DataUpdateEvent(((SyncException) e).code, e.getMessage(), userId));
            } else {
                JZApp.getEBus().post(new DataUpdateEvent(0, e.getMessage(), userId));
            }
        }
    }


    /**
     * 清除当前用户的所有数据，包括本地和服务器数据，然后添加默认数据和向服务器同步
     *
     * @param user 操作的用户
     */
    private void cleanAllData(final User user) {
        // Random id that is sent to the server's init call and also stored on the local user by
        // updateUser.
        final String jsessionId = UUID.randomUUID().toString();
        Single<Boolean> single;
        // Registered users must have the server reset succeed first. An unsuccessful response
        // becomes a SyncException carrying the response code and message, which the error consumer
        // forwards.
        if (user.isUserRegistered()) {
            single = JZApp.getJzNetApi().initUserData(user.getUserId(), jsessionId)
                    .map(new Function<ApiResponse<Object>, Boolean>() {
                        @Override
                        public Boolean apply(ApiResponse<Object> response) throws Exception {
                            if (response.isSuccess()) {
                                return true;
                            } else {
                                throw new SyncException(response.getCode(), response.getMessage());
                            }
                        }
                    });
        } else {
            // Unregistered users skip the server step and go straight to the local reset.
            single = Single.just(true);
        }
        // Local deletion happens only after the server step succeeded. The deleted count is only
        // logged, and a 0 from a failed drop does not stop the chain.
        single.map(new Function<Boolean, Boolean>() {
            @Override
            public Boolean apply(Boolean aBoolean) throws Exception {
                // 删除本地数据
                int count = dropUserData(user);
                log.debug("cleanAllData delete count -> " + count);
                return true;
            }
        }).flatMap(new Function<Boolean, Single<User>>() {
            @Override
            public Single<User> apply(Boolean aBoolean) throws Exception {
                return DaoManager2.getInstance().getUserDao().updateUser(getApplicationContext(), user, jsessionId);
            }
        }).map(new Function<User, User>() {
            @Override
            public User apply(User user) throws Exception {
                // 清空数据后添加默认数据
                try {
                    // The checked exception from seeding default data is wrapped so it travels
                    // down the chain to the error consumer.
                    GenerateDefaultUserData.addDefaultData(getApplicationContext(), user.getUserId());
                    return user;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).flatMap(new Function<User, Single<User>>() {
            @Override
            public Single<User> apply(User user) throws Exception {
                // 重新从本地获取该用户信息
                return DaoManager2.getInstance().getUserDao().queryUserById(getApplicationContext(), user.getUserId());
            }
        }).subscribe(new Consumer<User>() {
                  @Override
                  public void accept(User user) throws Exception {
                      // The stored id is updated so that loadCurrentUser picks this user on later
                      // runs.
                      PrefUtils.putString(getApplicationContext(), "userId", user.getUserId());
                      // 设置为当前用户并通知更新
                      JZApp.setCurrentUser(user);
                      JZApp.getEBus().post(new UserUpdateParam(user));
                      JZApp.getEBus().post(new UserOptionBuilder(user));
                      // Sync runs before the success event. For an unregistered user it only
                      // applies fixes and posts the no-login hint.
                      syncUser(user);
                      JZApp.getEBus().post(new CleanResultEvent(1, null));
                  }
              }
                , new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A SyncException passes its code to CleanResultEvent. Any other failure
                        // reports 0 with the throwable's message.
                        if (throwable instanceof SyncException) {
                            SyncException syncException = (SyncException) throwable;
                            JZApp.getEBus().post(new CleanResultEvent(syncException.code, throwable.getMessage()));
                            log.error("cleanAllData failed!->code=" + syncException.code, throwable);
                        } else {
                            JZApp.getEBus().post(new CleanResultEvent(0, throwable.getMessage()));
                            log.error("cleanAllData failed!", throwable);
                        }
                    }
                }
        );

    }

    /**
     * Null when no sync is running, or after any intent has finished.
     */
    public static String getCurrentSyncUserId() {
        return currentSyncUserId;
    }

    /**
     * The code is kept apart from the message. The message is prefixed, so SyncException(-1, "x")
     * has getMessage() "code=-1; desc=x", and that full text is what the UserParam and
     * DataUpdateEvent posts carry.
     */
    private static class SyncException extends RuntimeException {
        int code;

        SyncException(int code, String msg) {
            super("code=" + code + "; desc=" + msg);
            this.code = code;
        }
    }
}
