/*
 * Runs the app's gesture-lock screen, which has three modes chosen by an Intent extra: verify the
 * stored pattern, set a new one, or reset it after confirming the old one. The mode (setupType)
 * and the current drawing stage (step) are shared fields that decide the title, hint text and how
 * each drawn pattern is handled. LockPwdView reports every finished pattern to check(), which
 * moves step forward, compares salted MD5 digests with the value in the user's UserExtra, and on
 * success opens an optional follow-up Intent and closes the lock activities. Fingerprint unlock,
 * avatar loading and the skinned background are handled alongside that flow.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.dialog.FingerLockDialog;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.event.UserOptionBuilder;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.LockPwdView;
import com.lormevio.accounting.util.AppConstants;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.PicassoTransforms;
import com.lormevio.accounting.util.PrefUtils;
import com.g.a.SkinManager;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;

public class LockPwdActivity extends BaseActivity implements View.OnClickListener, LockPwdView.PwdCallback {

    /**
     * Setup modes, stored under SETUP_TYPE_KEY by the static factory methods and read back in
     * parseSetupType.
     */
    private static final int TYPE_SET = 0;
    private static final int TYPE_RESET = 1;
    private static final int TYPE_VERIFY = 2;
    @IntDef({TYPE_SET, TYPE_RESET, TYPE_VERIFY})
    @Retention(RetentionPolicy.SOURCE)
    private @interface SetupType {
    }

    /**
     * Drawing stages within a mode; their values 11 to 13 do not overlap the mode values 0 to 2.
     */
    private static final int STEP_DRAW_OLD = 11;
    private static final int STEP_DRAW_NEW = 12;
    private static final int STEP_CONFIRM = 13;
    @IntDef({STEP_DRAW_OLD, STEP_DRAW_NEW, STEP_CONFIRM})
    @Retention(RetentionPolicy.SOURCE)
    private @interface LockMode {
    }

    private static final String SETUP_TYPE_KEY = "PARAM_SETUP_TYPE";
    /**
     * Extra key for an optional Intent that onVerifySuccess starts before this screen closes.
     */
    private static final String AFTER_SETUP_KEY = "PARAM_AFTER_SETUP";

    /**
     * Wrong patterns allowed in verify mode before the user is logged out; refreshUi restores the
     * count.
     */
    private static final int MAX_RETRY_COUNT = 5;
    /**
     * Milliseconds within which a second back press in verify mode closes every activity.
     */
    private static final int DOUBLE_BACK_INTERVAL = 1500;

    private @SetupType
    int setupType;
    private @LockMode
    int step;
    private Logger2 log = new Logger2();
    /**
     * First pattern drawn in set or reset mode, kept so the confirm drawing can be compared with
     * it.
     */
    private String mNewPwd;
    private View rootView;
    /**
     * Time of the last back press that only showed the exit toast; zero until the first press.
     */
    private long lastBackPressTime;
    private int remainingRetries = MAX_RETRY_COUNT;

    public static Intent createVerifyIntent(Context context) {
        Intent intent = new Intent(context, LockPwdActivity.class);
        intent.putExtra(SETUP_TYPE_KEY, TYPE_VERIFY);
        return intent;
    }

    /**
     * Same as createVerifyIntent, but intentAfterSuccess is carried as a parcelable extra and
     * started once verification succeeds.
     */
    public static Intent createVerifyIntentAfter(Context context, Intent intentAfterSuccess) {
        Intent intent = new Intent(context, LockPwdActivity.class);
        intent.putExtra(SETUP_TYPE_KEY, TYPE_VERIFY);
        intent.putExtra(AFTER_SETUP_KEY, intentAfterSuccess);
        return intent;
    }

    public static Intent createSetupIntent(Context context) {
        Intent intent = new Intent(context, LockPwdActivity.class);
        intent.putExtra(SETUP_TYPE_KEY, TYPE_SET);
        return intent;
    }

    public static Intent createSetupIntentAfter(Context context, Intent intentAfterSuccess) {
        Intent intent = new Intent(context, LockPwdActivity.class);
        intent.putExtra(SETUP_TYPE_KEY, TYPE_SET);
        intent.putExtra(AFTER_SETUP_KEY, intentAfterSuccess);
        return intent;
    }

    public static Intent createResetIntent(Context context) {
        Intent intent = new Intent(context, LockPwdActivity.class);
        intent.putExtra(SETUP_TYPE_KEY, TYPE_RESET);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_pwd);
        initViews();
        parseSetupType(getIntent());
        refreshUi();
        updateHint();
        checkLockState();
    }

    /**
     * In verify mode, swaps to the fingerprint-only layout when the user has a fingerprint lock
     * but no gesture pattern. If the user has neither lock, it finishes the activity.
     */
    private void checkLockState() {
        if (setupType == TYPE_VERIFY) {
            UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
            if (userExtra.hasGesturePwd() || userExtra.hasFingerPwd(this)) {
                if (!userExtra.hasGesturePwd()) {//只有指纹锁没有手势锁
                    findViewById(R.id.has_gesture_view).setVisibility(View.GONE);
                    findViewById(R.id.only_finger_lock_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.finger_use_other_account).setOnClickListener(this);
                    TextView lockHint = ((TextView) ViewCache.findCachedView(rootView, R.id.lock_hint));
                    lockHint.setText("欢迎回来");
                }
            } else {//手势锁和指纹锁都没有
                finish();
            }
        }
    }

    /**
     * Shows the fingerprint prompt; a successful scan takes the same exit path as a correct
     * pattern.
     */
    private void showFingerprintDialog() {
        FingerLockDialog fingerLockDialog = new FingerLockDialog(this);
        fingerLockDialog
                .setOnSuccessListener(new Runnable() {
                    @Override
                    public void run() {
                        showToast("指纹解锁成功！");
                        onVerifySuccess();
                    }
                }).show();
    }

    @Override
    public void applyBackground() {
        if (!isSkinEnabled()) {
            Window window = getWindow();
            window.setBackgroundDrawableResource(R.drawable.skin_bg_pwd_and_mima);
            return;
        }

        Drawable drawable = SkinManager.getInstance().isSkinApplied() ? SkinManager.getInstance().getResources().getDrawable("skin_bg_pwd_and_mima") : null;
        String customBg = PrefUtils.getString(this, "SP_CUSTOM_BG_URI");
        if (drawable == null && !android.text.TextUtils.isEmpty(customBg)) {
            drawable = SkinBgHelper.loadDrawable(this, Uri.parse(customBg));
        }
        if (drawable == null) {
            drawable = ContextCompat.getDrawable(this, R.drawable.skin_bg_pwd_and_mima);
        }
        Window window = getWindow();
        window.setBackgroundDrawable(drawable);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        parseSetupType(intent);
        refreshUi();
        updateHint();
    }

    /**
     * Verify and reset start at STEP_DRAW_OLD, while set skips straight to STEP_DRAW_NEW. A
     * missing extra (-1) or an unknown value throws, so this activity must be started with one of
     * the factory methods.
     */
    private void parseSetupType(Intent intent) {
        int type = intent.getIntExtra(SETUP_TYPE_KEY, -1);
        if (type == TYPE_VERIFY) {
            setupType = TYPE_VERIFY;
            step = STEP_DRAW_OLD;
        } else if (type == TYPE_SET) {
            setupType = TYPE_SET;
            step = STEP_DRAW_NEW;
        } else if (type == TYPE_RESET) {
            setupType = TYPE_RESET;
            step = STEP_DRAW_OLD;
        } else {
            throw new RuntimeException("参数异常！");
        }
    }

    private void initViews() {
        rootView = findViewById(R.id.rootView);
        ViewCache.findCachedView(rootView, R.id.setup_cancel).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.lock_eye).setOnClickListener(this);
        LockPwdView lockPwdView = ((LockPwdView) ViewCache.findCachedView(rootView, R.id.lock_pwd));
        UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
        // Restores the user's saved choice for drawing the pattern path; the flag is 1 for shown
        // and anything else for hidden.
        lockPwdView.setIsShowPath(userExtra.getLockPwdShowPath() == 1);
        lockPwdView.setPwdCallback(this);
        findViewById(R.id.forget_lock_pwd).setOnClickListener(this);
        findViewById(R.id.use_other_account).setOnClickListener(this);
        findViewById(R.id.only_finger_icon).setOnClickListener(this);
        loadUserAvatar(JZApp.getCurrentUser());
    }

    /**
     * Shows the default avatar right away and replaces it only if the download succeeds. An icon
     * path that does not start with "http" is treated as relative and prefixed with the app's HTTP
     * domain.
     */
    private void loadUserAvatar(User user) {
        final JZImageView view = ((JZImageView) ViewCache.findCachedView(rootView, R.id.user_image));
        if (TextUtils.isEmpty(user.getIcon())) {
            view.setImageResource(R.drawable.ic_touxiang);
            return;
        }
        String iconUrl = user.getIcon();
        if (!iconUrl.startsWith("http")) {
            iconUrl = AppConstants.getHttpDomain() + iconUrl;
        }
        view.setImageResource(R.drawable.ic_touxiang);
        final String url = iconUrl;
        addSubscription(Single.create(new SingleOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(SingleEmitter<Bitmap> emitter) throws Exception {
                try {
                    // Picasso's get() is a blocking call that must not run on the main thread, so
                    // it runs inside the Single with JZApp.workerSThreadChange applied. The Single
                    // is registered through addSubscription.
                    Bitmap bm = Picasso.with(getApplicationContext()).load(Uri.parse(url))
                            .transform(new PicassoTransforms.CircleTransformation())
                            .get();
                    emitter.onSuccess(bm);

                } catch (IOException e) {
                    // Failures reach the error consumer below, which only logs them and leaves the
                    // placeholder image in place.
                    emitter.onError(e);
                }
            }
        }).compose(JZApp.workerSThreadChange()).subscribe(new Consumer<Bitmap>() {
            @Override
            public void accept(Bitmap bm) throws Exception {
                view.setImageBitmap(bm);
                view.setStroke(0xFFFFFFFF);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) throws Exception {
                log.d("加载头像失败", e);
            }
        }));
    }

    @Override
    protected void onStart() {
        super.onStart();
        //未设置手势密码直接进入主界面
        if (setupType == TYPE_VERIFY) {
            UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
            boolean hasFingerLock = userExtra.hasFingerPwd(this);
            //如果没有手势解锁密码以及指纹密码则进入不进入面板
            if (!userExtra.hasGesturePwd() && !hasFingerLock) {
                // With no lock set up at all, the main screen is opened and this screen is closed
                // instead of asking for a pattern.
                startActivity(new Intent(this, MainActivity.class));
                enterHome();
            } else {
                if (hasFingerLock) {
                    showFingerprintDialog();
                }
            }
        }
    }

    /**
     * Only set mode shows the title container, and only verify mode shows the extra lock links and
     * hides the cancel button. Entering verify mode here also resets remainingRetries to
     * MAX_RETRY_COUNT.
     */
    private void refreshUi() {
        switch (setupType) {
            case TYPE_SET:
                setTitle("设置手势密码");
                ViewCache.findCachedView(rootView, R.id.setup_cancel).setVisibility(View.VISIBLE);
                ViewCache.findCachedView(rootView, R.id.lock_pwd_extra).setVisibility(View.INVISIBLE);
                break;
            case TYPE_RESET:
                setTitle("重置手势密码");
                ViewCache.findCachedView(rootView, R.id.setup_cancel).setVisibility(View.VISIBLE);
                ViewCache.findCachedView(rootView, R.id.lock_pwd_extra).setVisibility(View.INVISIBLE);
                break;
            case TYPE_VERIFY:
                setTitle("校验解锁密码");
                remainingRetries = MAX_RETRY_COUNT;
                ViewCache.findCachedView(rootView, R.id.setup_cancel).setVisibility(View.GONE);
                ViewCache.findCachedView(rootView, R.id.lock_pwd_extra).setVisibility(View.VISIBLE);
                break;
        }
        ViewCache.findCachedView(rootView, R.id.title_container).setVisibility(setupType == TYPE_SET ? View.VISIBLE : View.INVISIBLE);
        UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
        updateEyeIcon(userExtra.getLockPwdShowPath() == 1);
    }

    /**
     * In verify mode, a user without a gesture pattern gets no eye toggle and no point-count hint,
     * because there is nothing to draw. In every other case, the icon and the LockPwdView path
     * visibility are kept in step.
     */
    private void updateEyeIcon(boolean showLockPath) {

        ImageView lockEye = ((ImageView) ViewCache.findCachedView(rootView, R.id.lock_eye));

        if (setupType == TYPE_VERIFY) {
            UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
            if (!userExtra.hasGesturePwd()) {
                lockEye.setVisibility(View.GONE);
                ViewCache.findCachedView(rootView, R.id.lock_point_count_hint).setVisibility(View.GONE);
                return;
            }
        }
        lockEye.setVisibility(View.VISIBLE);
        LockPwdView lockPwdView = ((LockPwdView) ViewCache.findCachedView(rootView, R.id.lock_pwd));
        lockEye.setImageResource(showLockPath ? R.drawable.ic_eye_open : R.drawable.ic_eye_close);
        lockPwdView.setIsShowPath(showLockPath);
    }

    @Override
    public void setTitle(CharSequence title) {
        ((TextView) ViewCache.findCachedView(rootView, R.id.setup_title)).setText(title);
    }

    /**
     * The hint depends on the mode and the step. Set mode has two prompts because it never uses
     * STEP_DRAW_OLD, and reset mode has three. Verify mode shows a fixed hint.
     */
    private void updateHint() {
        String hint = null;

        if (setupType == TYPE_SET) {
            hint = step == STEP_DRAW_NEW ? "请绘制解锁图案" : "请再次绘制解锁图案";
        } else if (setupType == TYPE_RESET) {
            if (step == STEP_DRAW_OLD) {
                hint = "请绘制旧解锁图案";
            } else if (step == STEP_DRAW_NEW) {
                hint = "请绘制新解锁图案";
            } else {
                hint = "请再次绘制解锁图案";
            }
        } else if (setupType == TYPE_VERIFY) {
            hint = "点击隐藏手势密码";
        }

        showHint(hint, false);
    }

    /**
     * The skin resources return -1 when a color is not found, so -1 triggers a fallback to the
     * app's own color resource. Errors and normal hints use different color names.
     */
    private void showHint(String msg, boolean isError) {
        int color;

        if (isError) {
            color = SkinManager.getInstance().getResources().getColor("skin_color_text_third");
            if (color == -1) {
                color = getResources().getColor(R.color.skin_color_text_third);
            }
        } else {
            color = SkinManager.getInstance().getResources().getColor("skin_color_text_white_mine");
            if (color == -1) {
                color = getResources().getColor(R.color.skin_color_text_white_mine);
            }
        }
        TextView hint = ((TextView) ViewCache.findCachedView(rootView, R.id.lock_hint));
        hint.setTextColor(color);
        hint.setText(msg);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setup_cancel:
                finish();
                break;
            case R.id.lock_eye:
                // Switches the stored path-visibility flag between 0 and 1, updates the icon and
                // LockPwdView, and then persists the UserExtra.
                UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
                boolean isShowing = userExtra.getLockPwdShowPath() == 1;
                if (isShowing) {
                    userExtra.setLockPwdShowPath(0);
                    updateEyeIcon(false);
                } else {
                    userExtra.setLockPwdShowPath(1);
                    updateEyeIcon(true);
                }
                //保存数据库
                saveLockPwdShowPath(userExtra);
                break;
            case R.id.forget_lock_pwd:
                User currentUser = JZApp.getCurrentUser();
                // Opens phone login prefilled with the current user's mobile number and mode flag
                // 1; the other-account buttons pass no number and flag 0.
                Intent loginByMobile = LoginsActivity.createPhoneIntent(
                        this,
                        currentUser.getMobileNo(),  //当前用户的手机号码
                        1); //标示忘记手势密码
                startActivity(loginByMobile);
                break;
            case R.id.use_other_account:
            case R.id.finger_use_other_account:
                startActivity(LoginsActivity.createPhoneIntent(this, null, 0));
                break;
            case R.id.only_finger_icon:
                showFingerprintDialog();
                break;
            default:
        }
    }

    @Override
    public boolean check(int lastDownKey, String pwd, String drawPwd) {
        if (drawPwd == null || lastDownKey < 3) {
            showToast("密码长度过短！");
            return false;
        }

        boolean res = false;

        if (setupType == TYPE_VERIFY) {
            res = checkPassword(drawPwd);
            if (res) {
                onVerifySuccess();
            } else {
                // With MAX_RETRY_COUNT 5, the first wrong pattern leaves 4 and shows that number
                // in the hint. The fifth wrong pattern brings the count to 0 and triggers logout.
                remainingRetries--;
                if (remainingRetries > 0) {
                    showHint(String.format(Locale.getDefault(), "密码错误，您还可以输入%d次", remainingRetries), true);
                } else {
                    showToast("错误次数过多，请重新登录");
                    // Logout is started first. The forget-pattern click then opens phone login
                    // with the current mobile number, and this screen closes.
                    SyncService.startLogout(this);
                    ViewCache.findCachedView(rootView, R.id.forget_lock_pwd).performClick();
                    finish();
                }
            }
        } else {
            if (setupType == TYPE_SET) {
                if (step == STEP_DRAW_NEW) {
                    this.mNewPwd = drawPwd;
                    this.step = STEP_CONFIRM;
                    updateHint();
                    res = true;
                } else {
                    res = checkSetupPassword(drawPwd);
                }
            } else {
                // Reset mode must match the stored pattern before it accepts a new one; a wrong
                // old pattern keeps step at STEP_DRAW_OLD and returns false.
                if (step == STEP_DRAW_OLD) {
                    if (checkPassword(drawPwd)) {
                        step = STEP_DRAW_NEW;
                        updateHint();
                        res = true;
                    } else {
                        showToast("解锁图案错误！");
                    }
                } else if (step == STEP_DRAW_NEW) {
                    this.mNewPwd = drawPwd;
                    this.step = STEP_CONFIRM;
                    updateHint();
                    res = true;
                } else {
                    res = checkSetupPassword(drawPwd);
                }
            }
        }
        return res;
    }

    /**
     * Starts the follow-up Intent, if one was passed to createVerifyIntentAfter or
     * createSetupIntentAfter, before the lock activities are closed.
     */
    private void onVerifySuccess() {
        Intent intent = getIntent();
        Intent afterSetup = intent.getParcelableExtra(AFTER_SETUP_KEY);
        if (afterSetup != null) {
            startActivity(afterSetup);
        }
        enterHome();
    }

    @Override
    public void onBackPressed() {
        // Example: a press at t=0 shows the toast, and a press at t=1000 ms (under 1500) exits
        // everything. A press at t=2000 ms instead shows the toast again and restarts the timer.
        // Set and reset modes use the normal back behaviour.
        if (setupType == TYPE_VERIFY) {
            final long curr = System.currentTimeMillis();
            if (curr - lastBackPressTime < DOUBLE_BACK_INTERVAL) {
                finishEveryActivity();
            } else {
                showToast("再按一次退出");
                lastBackPressTime = curr;
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * If there is no first drawing, this pattern is stored as the first one and the step moves to
     * confirm. On a mismatch the step returns to STEP_DRAW_NEW, and the next drawing there
     * overwrites mNewPwd. Only a match saves the pattern, and that save runs asynchronously.
     */
    private boolean checkSetupPassword(String pwd) {
        if (TextUtils.isEmpty(mNewPwd)) {
            log.d("SETUP_TYPE_NEW_SET  SHOW_TYPE_RE_NEW_PWD  mNewPwd = null !");
            step = STEP_CONFIRM;
            mNewPwd = pwd;
            updateHint();
            return true;
        }
        if (!mNewPwd.equals(pwd)) {
            showHint("与上次绘制不一致，请重新绘制", true);
            step = STEP_DRAW_NEW;
            updateHint();
            return false;
        }
        saveGesturePassword(pwd);
        return true;
    }

    /**
     * Compares the salted digest of the drawn pattern with the stored one. When nothing is stored,
     * it closes the lock screen and returns true.
     */
    private boolean checkPassword(String pwd) {
        User currentUser = JZApp.getCurrentUser();
        UserExtra userExtra = currentUser.getUserExtra();
        String gesturePwd = userExtra.getGesturePwd();

        if (TextUtils.isEmpty(gesturePwd)) {
            enterHome();
            log.d("checkUserPwd null pwd!");
            return true;
        }
        return encryptPassword(pwd).equals(gesturePwd);
    }

    /**
     * Hashes the pattern, writes it onto the current user's in-memory UserExtra, and then persists
     * that object. The success callback posts a UserOptionBuilder for the current user on the app
     * event bus and leaves through onVerifySuccess. A failure only logs and shows a toast, and the
     * screen stays open.
     */
    private void saveGesturePassword(String rawPwd) {
        addSubscription(
                Single.just(rawPwd)
                        .map(new Function<String, String>() {
                            @Override
                            public String apply(String rawPwd) throws Exception {
                                return encryptPassword(rawPwd);
                            }
                        })
                        .map(new Function<String, UserExtra>() {
                            @Override
                            public UserExtra apply(String pwd) throws Exception {
                                UserExtra extra = JZApp.getCurrentUser().getUserExtra();
                                extra.setGesturePwd(pwd);
                                return extra;
                            }
                        })
                        .flatMap(new Function<UserExtra, Single<Integer>>() {
                            @Override
                            public Single<Integer> apply(UserExtra extra) throws Exception {
                                return DaoManager2.getInstance().getUserExtraDao().insertUserExtra(getApplicationContext(), extra);
                            }
                        })
                        .compose(JZApp.workerSThreadChange())
                        .subscribe(new Consumer<Integer>() {
                            @Override
                            public void accept(Integer changes) throws Exception {
                                showToast("密码设置成功");
                                User currentUser = JZApp.getCurrentUser();
                                UserOptionBuilder optBuilder = new UserOptionBuilder(currentUser);
                                JZApp.getEBus().post(optBuilder);
                                onVerifySuccess();
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable e) throws Exception {
                                new Logger2().d("设置密码失败！", e);
                                showToast("设置密码失败！");
                            }
                        })
        );
    }

    private void enterHome() {
        finishActivities(LockPwdActivity.class, false);
    }

    /**
     * The stored value and every later comparison use this same suffix and AppUtils.md5 call, so
     * changing either one makes existing saved patterns stop matching.
     */
    private String encryptPassword(String pwd) {
        String origin = pwd + "iwannapie?!";
        return AppUtils.md5(origin, false);
    }


    private void saveLockPwdShowPath(UserExtra userExtra) {
        // Runs the write on the worker scheduler and subscribes without handling the result.
        DaoManager2.getInstance().getUserExtraDao().insertUserExtra(this, userExtra).subscribeOn(JZApp.workerScheduler()).subscribe();
    }

    // intentionally empty for this screen
    @Override
    protected void checkLockScreen() {
    }
}
