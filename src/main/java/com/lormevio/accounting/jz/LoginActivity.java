/*
 * Signs in with a phone number and password, or with a token from ThirdPartyLogin, and only runs
 * while JZApp already has a current user. Both paths fill an a.ad.a_2 params object through
 * a(name, value) calls, add an md5 signature, and hand it to postLogin, which posts to one of two
 * endpoints with a LoginCallback. handleLoginResult stores appId and accessToken, then either
 * accepts the returned user directly when its id matches the current user or runs switchUser
 * first. onLoginSuccess makes that user current and then either calls finishLogin or saves the
 * user through updateUser. The two static factories prefill the phone field for the
 * forgot-lock-password and change-password flows.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.LoginResponse;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.event.UserChangeEvent;
import com.lormevio.accounting.event.UserLoginEvent;
import com.lormevio.accounting.service.DataServiceFactory;
import com.lormevio.accounting.sync.SignatureService;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.third.ThirdPartyLogin;
import com.lormevio.accounting.utils.AppUtils;
import com.lormevio.accounting.utils.HttpClient;
import com.lormevio.accounting.utils.Logger;

import java.util.Locale;

public class LoginActivity extends BaseActivity implements
        View.OnClickListener, ThirdPartyLogin.ThirdPartyLoginListener {

    /**
     * Sent as merchantacctId in both login requests; the phone-login signed string repeats this
     * text as a literal, so both must stay equal for the signed and sent values to match.
     */
    private static final String MERCHANT_ID = "YOUR_MERCHANT_ID";

    /**
     * Appended as the key field at the end of the phone-login signed text; it is only hashed into
     * signMsg and is never sent as a field of its own.
     */
    private static final String SIGN_KEY = "YOUR_SIGN_KEY";

    private static final String KEY_MOBILE_NO = "mobileNo";

    private static final String KEY_PWD = "pwd";

    private static final String KEY_MERCHANT_ACCT_ID = "merchantacctId";

    private static final String KEY_SIGN_TYPE = "signType";

    private static final String SIGN_TYPE_VALUE = "1";

    private static final String KEY_SOURCE = "source";

    private static final String KEY_SIGN_MSG = "signMsg";

    private static final String KEY_CUSER_ID = "cuserid";

    /**
     * Appended to the trimmed password before hashing, so the pwd field carries md5(password +
     * this text) instead of the typed password.
     */
    private static final String PWD_SALT_URL = "http://www.accounting.example/";

    /**
     * Extra flag set by createForgetPwdIntent; handleIntent uses it to prefill the phone, and
     * onLoginSuccess uses it to force the updateUser branch.
     */
    private static final String KEY_TYPE_FORGET_LOCK_PWD = "PARAM_TYPE_FORGET_LOCK_PWD";

    private static final String KEY_TYPE_CHANGE_PWD = "PARAM_TYPE_CHANGE_PWD";

    private static final String KEY_USER_PHONE = "PARAM_USER_PHONE";

    private EditText phoneInput;

    private EditText pwdInput;

    private Logger logger = new Logger();

    /**
     * The flag that handleIntent and onLoginSuccess read travels in the same intent as the phone.
     */
    public static Intent createForgetPwdIntent(Context context, String phone) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(KEY_TYPE_FORGET_LOCK_PWD, true);
        intent.putExtra(KEY_USER_PHONE, phone);
        return intent;
    }

    public static Intent createChangePwdIntent(Context context, String phone) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(KEY_TYPE_CHANGE_PWD, true);
        intent.putExtra(KEY_USER_PHONE, phone);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both login paths later read JZApp.getCurrentUser().getUserId() as cuserid, so without a
        // current user the screen closes before any view is built.
        if (JZApp.getCurrentUser() == null) {
            showToast(getString(R.string.user_error_toast));
            finish();
        } else {
            // ThirdPartyLogin is set up here, before any click can reach loginWeixin or loginQQ.
            ThirdPartyLogin.getInstance().init(this);
            setContentView(R.layout.activity_login);
            initViews();
            // handleIntent must follow initViews because it writes into phoneInput and pwdInput.
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused instance gets the new extras here, but getIntent() still returns the old
        // intent, and onLoginSuccess reads the flag from getIntent().
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Both flags lead to the same prefill: the phone is filled in and focus moves to the
        // password field. With neither flag, the fields are left untouched.
        if (intent.getBooleanExtra(KEY_TYPE_FORGET_LOCK_PWD, false)) {
            String phone = intent.getStringExtra(KEY_USER_PHONE);
            phoneInput.setText(phone);
            pwdInput.requestFocus();
        } else if (intent.getBooleanExtra(KEY_TYPE_CHANGE_PWD, false)) {
            String phone = intent.getStringExtra(KEY_USER_PHONE);
            phoneInput.setText(phone);
            pwdInput.requestFocus();
        }
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        findViewById(R.id.login_submit).setOnClickListener(this);
        findViewById(R.id.login_qq).setOnClickListener(this);
        findViewById(R.id.login_weixin).setOnClickListener(this);
        LinearLayout phoneLayout = (LinearLayout) findViewById(R.id.reg_phone_layout);
        phoneInput = (EditText) findViewById(R.id.reg_phone);
        phoneInput.setOnFocusChangeListener(new PhoneFocusListener(this, phoneLayout));
        LinearLayout pwdLayout = (LinearLayout) findViewById(R.id.login_pwd_layout);
        pwdInput = (EditText) findViewById(R.id.login_pwd);
        pwdInput.setOnFocusChangeListener(new PwdFocusListener(this, pwdLayout));
        findViewById(R.id.register).setOnClickListener(this);
        findViewById(R.id.forgot).setOnClickListener(this);
        //隐藏第三方登陆
        findViewById(R.id.login_thirdparty).setVisibility(View.GONE);
        findViewById(R.id.login_thirdparty_hint).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.login_submit:
                attemptLogin();
                break;
            case R.id.register:
                com.umeng.a.g.b(LoginActivity.this, "login_register", "登陆-注册");
                intent.setClass(LoginActivity.this, RegisterPhoneActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is set on the one intent built at the top of onClick; the
                // submit and third-party cases never use that intent.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case R.id.forgot:
                com.umeng.a.g.b(LoginActivity.this, "login_forget_pwd", "登陆-忘记密码");
                intent.setClass(LoginActivity.this, ForgotPwdActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case R.id.login_weixin:
                long clickTime = System.currentTimeMillis();
                // Ignores repeat taps within 1000 ms. Because the field starts at -1, the first
                // tap always passes. For example, taps at 5000 ms and 5600 ms start only one
                // login, since 600 is not above 1000.
                if (clickTime - lastWeixinClickTime > 1000) {
                    lastWeixinClickTime = clickTime;
                    com.umeng.a.g.b(LoginActivity.this, "login_weichat", "登陆-微信");
                    ThirdPartyLogin.getInstance().loginWeixin(this, this);
                }
                break;
            case R.id.login_qq:
                long clickTime2 = System.currentTimeMillis();
                // Same 1000 ms guard as the Weixin button, but with its own timestamp, so the two
                // buttons never block each other.
                if (clickTime2 - lastQqClickTime > 1000) {
                    lastQqClickTime = clickTime2;
                    com.umeng.a.g.b(LoginActivity.this, "login_qq", "登陆-QQ");
                    ThirdPartyLogin.getInstance().loginQQ(this, this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Time of the last accepted tap on each third-party button, -1 until the first one.
     */
    long lastWeixinClickTime = -1;

    long lastQqClickTime = -1;

    /**
     * Builds the OAuth request from the current user's cuserid, the auth token and channel type,
     * the optional name and icon, the merchant and sign fields, and the app source.
     */
    private void loginWithThirdParty(String token, String type, String name, String icon) {

        String cuserid = JZApp.getCurrentUser().getUserId();

        a.ad.a_2 params = new a.ad.a_2();

        params.a(KEY_CUSER_ID, cuserid);

        params.a("auth_token", token);

        params.a("type", type);

        // An empty or null name or icon is left out of the request instead of being sent blank.
        if (!TextUtils.isEmpty(name)) {
            params.a("crealname", name);
        }

        if (!TextUtils.isEmpty(icon)) {
            params.a("cicon", icon);
        }

        params.a(KEY_MERCHANT_ACCT_ID, MERCHANT_ID);

        params.a(KEY_SIGN_TYPE, SIGN_TYPE_VALUE);

        params.a(KEY_SOURCE, AppUtils.getSource(getApplicationContext()));

        // Signs the fields in the fixed order signType, merchantacctId, auth_token, key.
        // Locale.CHINA does not change %s output for these strings.
        String signMsg = String.format(Locale.CHINA,
                "signType=%s&merchantacctId=%s&auth_token=%s&key=%s",
                SIGN_TYPE_VALUE, MERCHANT_ID, token, "YOUR_API_KEY");
        String sign = AppUtils.md5(signMsg, true);

        // the sign source holds the key and token, so only the sign is logged
        logger.debug("sign->%s", sign);

        params.a(KEY_SIGN_MSG, sign);

        // true selects the OAuth endpoint in postLogin.
        postLogin(params, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, whatever its request code, goes to ThirdPartyLogin before the base class
        // handles it.
        ThirdPartyLogin.getInstance().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void attemptLogin() {

        String phone = phoneInput.getText().toString();

        String pwd = pwdInput.getText().toString();

        // When checkNetwork() is false nothing happens. Otherwise the checks run in order and stop
        // at the first failure, which shows a toast and sets the error on the field that failed.
        if (checkNetwork()) {
            if (TextUtils.isEmpty(phone)) {
                String msg = getString(R.string.login_phone_error);
                showToast(msg);
                phoneInput.setError(msg);
            } else if (!AppUtils.isPhoneNumber(phone)) {
                String msg = getString(R.string.reg_phone_error);
                showToast(msg);
                phoneInput.setError(msg);
            } else if (TextUtils.isEmpty(pwd)) {
                String msg = getString(R.string.login_pwd_error);
                showToast(msg);
                pwdInput.setError(msg);
            } else if (pwd.length() <= 5) {
                String msg = getString(R.string.reg_pwd_error);
                showToast(msg);
                pwdInput.setError(msg);
            } else {

                setLoadingCancelable(false);

                String pwdSign = AppUtils.md5(pwd.trim() + PWD_SALT_URL, false);

                // The signed text joins signType, merchantacctId, mobileNo and the hashed pwd with
                // '&', then adds the key, so the raw password never appears in it.
                String signMsg = "signType=1&merchantacctId=YOUR_MERCHANT_ID&mobileNo="
                        + phone + "&pwd=" + pwdSign;
                signMsg += "&key=" + SIGN_KEY;

                signMsg = AppUtils.md5(signMsg, true);

                a.ad.a_2 params = new a.ad.a_2();

                params.a(KEY_SIGN_TYPE, SIGN_TYPE_VALUE);
                params.a(KEY_MERCHANT_ACCT_ID, MERCHANT_ID);
                params.a(KEY_MOBILE_NO, phone);
                params.a(KEY_PWD, pwdSign);
                params.a(KEY_SIGN_MSG, signMsg);

                // onCreate only builds this screen when a current user exists, so the id is read
                // here without a check.
                String cuserid = JZApp.getCurrentUser().getUserId();

                params.a(KEY_CUSER_ID, cuserid);

                postLogin(params, false);
            }
        }
    }

    /**
     * Shows loading and posts params. thirdParty picks the OAuth endpoint, otherwise the phone
     * login endpoint is used, and LoginCallback receives the reply.
     */
    private void postLogin(a.ad.a_2 params, boolean thirdParty) {

        showLoading();

        String url = thirdParty ? "https://jz.accounting.example/oauth/oauthlogin.go"
                : "https://jz.accounting.example/user/login.go";

        HttpClient.post(getApplicationContext(), url, params, new LoginCallback(this));
    }

    /**
     * appId and accessToken are saved as preferences before the user is checked, so they are
     * stored even when the user turns out empty.
     */
    private void handleLoginResult(LoginResponse response) {

        LoginResponse.LoginData data = response.getResult();

        if (data == null) {
            logger.error("login ok but null result !");
        } else {

            AppUtils.putPreference(getApplicationContext(), "appId", data.getAppId());
            AppUtils.putPreference(getApplicationContext(), "accessToken", data.getAccessToken());


            User onlineUser = data.getUser();
            // A missing user or user id ends the attempt with a toast, and no user switch happens.
            if (onlineUser == null || onlineUser.getUserId() == null) {
                dismissLoading();
                showToast("登录失败，空用户！");
            } else {
                // If the id matches the current user, no local switch is needed. For any other id,
                // switchUser first runs with the user, extra and state data, and
                // LoginSuccessAction or LoginErrorAction continues from b(...).
                if (onlineUser.getUserId().equals(JZApp.getCurrentUser().getUserId())) {
                    dismissLoading();
                    onLoginSuccess(onlineUser);
                } else {
                    addSubscription(DataServiceFactory.getInstance().getLoginService()
                            .switchUser(getApplicationContext(), data.getUser(), data.getUserExtra(), data.getUserState())
                            .d(c.i.h.d())
                            .a(c.a.b.a_2.a())
                            .b(new LoginSuccessAction(this, onlineUser), new LoginErrorAction(this))
                    );
                }
            }
        }
    }

    /**
     * Records userId as a preference, then branches. Outside the forgot-lock-password flow and
     * with a new id, the user becomes current and finishLogin runs. Otherwise the user becomes
     * current, its fund password is cleared, and updateUser saves it before UserSaveSuccessAction
     * or UserSaveErrorAction continues.
     */
    private void onLoginSuccess(User onlineUser) {
        showToast(getString(R.string.login_success_toast));

        AppUtils.putPreference(getApplicationContext(), "userId", onlineUser.getUserId());

        // The comparison uses JZApp's current user before setCurrentUser replaces it. When
        // handleLoginResult has already matched the ids, this condition is false and the else
        // branch runs.
        if (!getIntent().getBooleanExtra(KEY_TYPE_FORGET_LOCK_PWD, false) &&
                (!JZApp.getCurrentUser().getUserId().equals(onlineUser.getUserId()))) {
            JZApp.setCurrentUser(onlineUser);
            finishLogin(onlineUser);
        } else {
            JZApp.setCurrentUser(onlineUser);
            onlineUser.setFundPwd(null);
            addSubscription(DataServiceFactory.getInstance().getUserService()
                    .updateUser(getApplicationContext(), onlineUser)
                    .d(c.i.h.d())
                    .a(c.a.b.a_2.a())
                    .b(new UserSaveSuccessAction(this, onlineUser), new UserSaveErrorAction(this))
            );
        }
    }

    /***
     * 服务端同步、签名上传
     */
    private void finishLogin(final User onlineUser) {
        // The user is bound to SyncService before the change and login events go out and before
        // startSync gets the same id. finish() comes last, after SignatureService.start(this) has
        // used the activity.
        SyncService.bindUser(getApplicationContext(), onlineUser);

        JZApp.getEventBus().post(new UserChangeEvent(onlineUser));

        JZApp.getEventBus().post(new UserLoginEvent(onlineUser));

        SyncService.startSync(getApplicationContext(), true, onlineUser.getUserId());

        SignatureService.start(this);

        finish();
    }

    @Override
    public void onAuthCancel(String channel, String msg) {
        showToast(msg);
    }

    @Override
    public void onAuthError(String channel, String msg, @android.support.annotation.y Throwable e) {
        showToast(msg);
        logger.error(channel + "三方登录失败！->" + msg, e);
    }

    @Override
    public void onAuthStart(String channel) {
        showLoading();
    }

    @Override
    public void onAuthSuccess(String channel, ThirdPartyLogin.ThirdPartyAuthResult result) {

        showToast("授权成功，登录中...");

        logger.debug(channel + "授权成功->" + result);

        // The channel string becomes the request's type field, alongside the token, name and icon
        // from the auth result.
        loginWithThirdParty(result.token, channel, result.name, result.icon);
    }

}
