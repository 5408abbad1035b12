/*
 * Hosts the login and registration screens. setupViews reads the login type and phone from the
 * launch intent, sizes the fragment container to the space below the header, and adds either a
 * registration or a login fragment; later steps swap fragments through replaceFragment and
 * popFragment. A global-layout listener on the root view measures the soft keyboard, stores its
 * height in keyboardHeight and notifies one registered KeyboardListener. scrollRootView uses that
 * height to lift a field above the keyboard. checkPhoneNumber and requestVerifyCode call the
 * network API and, depending on the response code, open the phone-login or registration fragment
 * or post a TitleTypeParam on the event bus.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.event.TitleTypeParam;
import com.lormevio.accounting.jz.login.LoginHelper;
import com.lormevio.accounting.jz.login.LoginNewFragment;
import com.lormevio.accounting.jz.login.PhoneLoginFragment;
import com.lormevio.accounting.jz.login.RegisterNewFragment;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.AccountData;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.TimeUnit;

public class LoginsActivity extends BaseActivity {

    /**
     * Source-retained marker placed on the int type parameters of the intent builders; the TYPE_*
     * constants below are the values setupViews reads back.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LoginTypeDef {
    }

    /**
     * Extra keys shared by the intent builders below; setupViews reads only the type and phone
     * extras.
     */
    public static final String EXTRA_USER_PHONE = "param_user_phone";
    public static final String EXTRA_TYPE = "PARAM_TYPE";
    public static final String EXTRA_PENDING_URI = "PARAM_PENDING_URI";
    /**
     * Stored as the string "true" or "false" through String.valueOf, not as a boolean extra, so a
     * reader must use getStringExtra.
     */
    public static final String EXTRA_DO_NORMAL_JUMP = "doNormalJump";
    /**
     * Login type values. setupViews falls back to TYPE_PASSWORD_LOGIN when the intent has no type,
     * and TYPE_REGISTER opens the registration fragment. requestVerifyCode maps TYPE_REGISTER and
     * TYPE_SMS_VERIFY to the other SMS message type.
     */
    public static final int TYPE_PASSWORD_LOGIN = 0;
    public static final int TYPE_SMS_LOGIN = 1;
    public static final int TYPE_SMS_VERIFY = 2;
    public static final int TYPE_REGISTER = 3;
    private static final String MERCHANT_ACCT_ID = "YOUR_MERCHANT_ACCT_ID";
    private static final String MERCHANT_KEY = "YOUR_MERCHANT_KEY";
    private static final String PARAM_MOBILE_NO = "mobileNo";
    private static final String PARAM_PWD = "pwd";
    private static final String PARAM_MERCHANT_ACCT_ID = "merchantacctId";
    private static final String PARAM_SIGN_TYPE = "signType";
    private static final String SIGN_TYPE_VALUE = "1";
    private static final String PARAM_SOURCE = "source";
    private static final String PARAM_SIGN_MSG = "signMsg";
    private static final String PARAM_CUSER_ID = "cuserid";
    /**
     * Cached lazily by popFragment on first use.
     */
    private FragmentManager fragmentManager;
    private ScrollView scrollView;

    private View rootView;
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;
    private KeyboardListener keyboardCallback;
    /**
     * Last keyboard height measured by the layout listener, in pixels. It stays 0 until a keyboard
     * taller than a third of the screen is seen, and is not lowered when the keyboard hides, so
     * computeScrollDistance uses the most recent shown height.
     */
    private int keyboardHeight;
    /**
     * Starts at -1 so the first keyboard event always passes the 300 ms throttle.
     */
    private long lastKeyboardCallbackTime = -1;

    /**
     * Opens the screen in the given login type with the phone prefilled; a null phone reaches
     * setupViews as null and is handed to the fragment as is.
     */
    public static Intent createPhoneIntent(Context context, @Nullable String userPhone, @LoginTypeDef int type) {
        Intent intent = new Intent(context, LoginsActivity.class);
        intent.putExtra(EXTRA_USER_PHONE, userPhone);
        intent.putExtra(EXTRA_TYPE, type);
        return intent;
    }

    /**
     * Carries a Uri with no type extra, so setupViews opens the password login.
     */
    public static Intent createPendingUriIntent(Context context, Uri uri) {
        Intent intent = new Intent(context, LoginsActivity.class);
        intent.putExtra(EXTRA_PENDING_URI, uri);
        return intent;
    }

    /**
     * Without a type extra this also opens the password login; firstLaunch travels as a string.
     */
    public static Intent createNormalJumpIntent(Context context, boolean firstLaunch) {
        Intent intent = new Intent(context, LoginsActivity.class);
        intent.putExtra(EXTRA_DO_NORMAL_JUMP, String.valueOf(firstLaunch));
        return intent;
    }

    public static Intent createTypeIntent(Context context, @LoginTypeDef int type, boolean firstLaunch) {
        Intent intent = new Intent(context, LoginsActivity.class);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_DO_NORMAL_JUMP, String.valueOf(firstLaunch));
        return intent;
    }

    @Override
    public boolean isStatusBarTintEnabled() {
        // Tinting is off on KitKat (API 19) and below even when the base class enables it;
        // setupViews pads the toolbar for the status bar only when this returns true.
        return super.isStatusBarTintEnabled() && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        // Lets the delegate install the toolbar, then styles it: no inset next to the navigation
        // icon, white title text and the app name as title.
        getDelegate().setSupportActionBar(toolbar);
        toolbar.setContentInsetStartWithNavigation(0);
        toolbar.setTitleTextAppearance(this, R.style.Toolbar_TitleText);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setTitle(getResources().getString(R.string.app_name));
        ActionBar actionBar = getSupportActionBar();
        // Without an action bar there is no up button to style.
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
        Drawable normalDrawable = ContextCompat.getDrawable(this,
                R.drawable.ic_toolbar_back_arrow);
        if (normalDrawable != null) {
            // mutate gives this drawable its own state, so the white SRC_IN filter does not tint
            // other users of the same resource.
            final Drawable wrapDrawable = normalDrawable.mutate();
            wrapDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            toolbar.setNavigationIcon(wrapDrawable);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears a static dialog reference in LoginHelper so it does not outlive this activity.
        LoginHelper.imgCodeDialog = null;
        // removeOnGlobalLayoutListener exists only from API 16, so on older devices the listener
        // stays on the root view's observer.
        if (keyboardLayoutListener != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logins);
        // setupViews runs first because it installs the toolbar and the header listener that adds
        // the first fragment; the keyboard listener needs only the root view.
        setupViews();
        setupKeyboardListener();
    }

    private void setupKeyboardListener() {
        rootView = findViewById(R.id.logins_rootview);
        keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // r receives the visible window area; its bottom moves up when the keyboard covers
                // the lower part of the screen.
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootView.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;
                // A covered height over a third of the screen counts as the keyboard, so a smaller
                // gap such as device buttons is ignored. For a 1920 px root view with r.bottom at
                // 1100, keypadHeight is 820, which is above 640, so it is stored and the callback
                // may fire.
                if (keypadHeight > screenHeight / 3) {
                    keyboardHeight = keypadHeight;
                    // Layout passes come in bursts while the keyboard opens; callbacks are limited
                    // to one every 300 ms by wall-clock time.
                    if (keyboardCallback != null && System.currentTimeMillis() - lastKeyboardCallbackTime > 300) {
                        keyboardCallback.onKeyboardShown();
                        lastKeyboardCallbackTime = System.currentTimeMillis();
                    }
                }
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
    }

    /**
     * Only one listener is kept; a new call replaces the previous one, and null stops
     * notifications.
     */
    public void setKeyboardCallback(KeyboardListener callback) {
        this.keyboardCallback = callback;
    }

    public interface KeyboardListener {
        void onKeyboardShown();
    }

    /**
     * Read from the intent in setupViews. checkPhoneNumber passes it to requestVerifyCode, and
     * getLoginType returns it.
     */
    private int loginType;

    private void setupViews() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Pads the toolbar top by the status bar height so its content sits below the tinted bar.
        if (isStatusBarTintEnabled()) {
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }
        setSupportActionBar(toolbar);
        loginType = getIntent().getIntExtra(EXTRA_TYPE, TYPE_PASSWORD_LOGIN);
        final String phone = getIntent().getStringExtra(EXTRA_USER_PHONE);
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        final int screenHeight = getResources().getDisplayMetrics().heightPixels;
        final View headerView = findViewById(R.id.header_view);
        // Header and toolbar heights are known only after layout, so the container is sized and
        // the first fragment added inside a layout listener.
        headerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Detaching makes this run once on API 16 and above. On older versions it runs
                    // on every layout pass, and the fragment check below keeps it from adding a
                    // second fragment.
                    headerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                int headerHeight = headerView.getMeasuredHeight() + toolbar.getHeight();
                View fragmentContainer = findViewById(R.id.fragment_container);
                ViewGroup.LayoutParams lp = fragmentContainer.getLayoutParams();
                // The container gets the height left below header and toolbar. For a 1920 px
                // screen, a 500 px header and a 168 px toolbar, that is 1920 - 668 = 1252 px.
                lp.height = screenHeight - headerHeight;
                fragmentContainer.setLayoutParams(lp);
                // A fragment is already attached, for example one restored by the fragment manager
                // after recreation, so only the height is updated.
                if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null) {
                    return;
                }
                FragmentTransaction ft = getSupportFragmentManager()
                        .beginTransaction();
                if (loginType == TYPE_REGISTER) {
                    // Registration opens with the phone and a fixed type argument of 2. Every
                    // other type, including the SMS types, goes to LoginNewFragment with
                    // loginType.
                    RegisterNewFragment registerFragment = RegisterNewFragment.newInstanceWithType(phone, 2);
                    ft.add(R.id.fragment_container, registerFragment, registerFragment.getClass().getName());
                } else {
                    LoginNewFragment loginFragment = LoginNewFragment.newInstance(phone, loginType);
                    ft.add(R.id.fragment_container, loginFragment, LoginNewFragment.class.getName());
                }
                // commit is asynchronous, so findFragmentById sees the fragment only after the
                // transaction executes.
                ft.commit();
            }
        });
    }

    /**
     * Scrolls so a field below the visible area rises above the keyboard. Nothing happens when the
     * field already fits, sits in the top half of the screen, or the scroll view is missing.
     */
    public void scrollRootView(View editText) {
        final int distance = computeScrollDistance(editText);
        if (scrollView != null && distance > 0 && !isViewInTopHalf(editText)) {
            // Waits 100 ms, then calls smoothScrollBy with the distance computed at call time; the
            // subscription is registered through addSubscription.
            addSubscription(Observable.timer(100, TimeUnit.MILLISECONDS)
                    .compose(JZApp.workerThreadChange())
                    .subscribe(new Consumer() {
                        @Override
                        public void accept(Object tick) throws Exception {
                            smoothScroll((Long) tick);
                        }

                        public void smoothScroll(Long tick) {
                            scrollView.smoothScrollBy(0, distance);
                        }
                    }));
        }
    }

    /**
     * Returns how far to scroll, or -1 when the field's bottom is within the area above the
     * keyboard. With a 1920 px screen, keyboardHeight 800 and a field bottom at 1300,
     * visibleHeight is 1120. If getBottomOffset returns 50, 130 px remain, and scaling by 1.2
     * gives 156 px.
     */
    private int computeScrollDistance(View editText) {
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int visibleHeight = screenHeight - keyboardHeight;
        int[] location = new int[2];
        editText.getLocationOnScreen(location);
        int bottom = location[1] + editText.getHeight();
        return visibleHeight < bottom ? (int) ((bottom - visibleHeight - AppUtils.getBottomOffset(asContext())) * 1.2f) : -1;
    }

    /**
     * True when the field's bottom edge lies above the middle of the display, for example a bottom
     * of 900 on a 1920 px screen; such fields are not scrolled.
     */
    private boolean isViewInTopHalf(View editText) {
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int[] location = new int[2];
        editText.getLocationOnScreen(location);
        int bottom = location[1] + editText.getHeight();
        return bottom < screenHeight / 2;
    }

    /**
     * Each replacement goes on the back stack with the class name as tag, so popFragment returns
     * to the previous fragment. commitAllowingStateLoss does not throw when called after the
     * activity state was saved, as network callbacks may do, but such a change can be lost if the
     * activity is recreated.
     */
    public void replaceFragment(BaseFragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, fragment, fragment.getClass().getName());
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    public void popFragment() {
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        fragmentManager.popBackStack();
    }

    /**
     * Asks the server about the phone through checkPhoneExist and branches on the code: 0 requests
     * an SMS code with isLogin true, 1 replaces the screen with PhoneLoginFragment, and any other
     * code shows the server description. The progress dialog is dismissed on every outcome,
     * including the offline early return and network errors.
     */
    public void checkPhoneNumber(String phone) {
        showProgressDialog();
        if (!AppUtils.isNetworkConnected(this)) {
            dismissProgressDialog();
            showToast("额,断网了");
            return;
        }
        addSubscription(JZApp.getJzNetApi()
                .checkPhoneExist(phone)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object response) throws Exception {
                        handleResponse((ApiResponse) response);
                    }

                    public void handleResponse(ApiResponse response) throws Exception {
                        if (response.getCode() == 0) {
                            // Passes a null image code and the screen's loginType, so the message
                            // type follows the type the screen was opened with.
                            requestVerifyCode(phone, loginType, null, true);
                        } else if (response.getCode() == 1) {
                            final PhoneLoginFragment fragment = PhoneLoginFragment.newInstance(phone);
                            replaceFragment(fragment);
                        } else {
                            showToast(response.getDesc());
                        }
                        dismissProgressDialog();
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object throwable) throws Exception {
                        handleError((Throwable) throwable);
                    }

                    public void handleError(Throwable throwable) throws Exception {
                        dismissProgressDialog();
                        showToast("网络异常, 请稍后重试!");
                        logger.d("checkPhone failed! ", throwable);
                    }
                }));
    }


    /**
     * 请求验证码
     *
     * @param userPhone 用户号码
     * @param type      登录类型
     * @param imgCode   图片验证码
     */
    public void requestVerifyCode(final String userPhone, int type, String imgCode, final boolean isLogin) {
        // Salt appended after the phone and timestamp before hashing into the request signature.
        final String tmpCode = "YOUR_SIGN_SALT";

        // The same millisecond timestamp is both sent and signed, so both must come from this one
        // reading.
        long mTime = System.currentTimeMillis();

        // Type 13 is the default; TYPE_REGISTER and TYPE_SMS_VERIFY switch it to 14, while
        // password and SMS login keep 13.
        String msgType = "13";
        if (type == LoginsActivity.TYPE_REGISTER || type == LoginsActivity.TYPE_SMS_VERIFY) {
            msgType = "14";
        }

        // The signature input is phone, timestamp and salt joined as text. For example, phone
        // 12345 at time 1000 gives "123451000" followed by the salt, which AppUtils.md5 then
        // hashes with its second argument false.
        String mSignmsg = userPhone + mTime + tmpCode;
        String mSign = AppUtils.md5(mSignmsg, false);
        // imgCode is null on the first request from checkPhoneNumber; the fixed "0" argument is
        // sent unchanged.
        addSubscription(JZApp.getJzNetApi()
                .sendSms(userPhone, msgType, "0", mTime, mSign, imgCode)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object response) throws Exception {
                        handleResponse((ApiResponse) response);
                    }

                    public void handleResponse(ApiResponse<AccountData> response) throws Exception {
                        // Stays null unless code 2 carries a result, so codes 1 and 4 open
                        // registration without an auth code.
                        String authCode = null;
                        if (response.getCode() == 1) {
                            // When isLogin is true the request came from the phone check, so the
                            // flow moves to registration; otherwise the outcome is posted as a
                            // TitleTypeParam on the event bus.
                            if (isLogin) {
                                RegisterNewFragment registerFragment = RegisterNewFragment.newInstanceWithCode(userPhone, authCode);
                                replaceFragment(registerFragment);
                            } else {
                                JZApp.getEBus().post(new TitleTypeParam(0, null));
                            }

                            showToast("发送验证码成功");

                        } else if (response.getCode() == 2) {
                            // Code 2 takes the auth code from the result when present and records
                            // a page-visit event before opening registration.
                            AccountData data = response.getResult();
                            if (data != null) {
                                authCode = data.getAuthCode();
                            }
                            if (isLogin) {
                                EventTracker.trackEvent(JZApp.getAppContext(), "register_access_page", "注册-访问注册页面");
                                RegisterNewFragment registerFragment = RegisterNewFragment.newInstanceWithCode(userPhone, authCode);
                                replaceFragment(registerFragment);
                            } else {
                                JZApp.getEBus().post(new TitleTypeParam(1, authCode));
                            }
                        } else if (response.getCode() == 4) {
                            // When isLogin is false, code 4 does nothing and shows no toast.
                            if (isLogin) {
                                RegisterNewFragment registerFragment = RegisterNewFragment.newInstanceWithCode(userPhone, authCode);
                                replaceFragment(registerFragment);
                            }
                        } else {
                            showToast(response.getDesc());
                        }
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object throwable) throws Exception {
                        // Network errors only toast and log; the current fragment stays in place.
                        showToast("网络异常, 请稍后重试!");
                        logger.d("sendSms failed! ", (Throwable) throwable);
                    }
                }));
    }

    @Override
    public void onBackPressed() {
        // Pops a fragment when the fragment manager reports back stack entries; otherwise default
        // back handling applies.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            this.popFragment();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected boolean isStatusBarDark() {
        return true;
    }

    @Override
    protected boolean isSkinEnabled() {
        return false;
    }

    /**
     * Returns the type read in setupViews; before that it is 0, which equals TYPE_PASSWORD_LOGIN.
     */
    public int getLoginType() {
        return loginType;
    }

}
