/*
 * Shows the login entry screen, where the user enters a phone number after accepting the protocol
 * checkbox or picks QQ or WeChat, and sends each choice down a login path. Taps go through
 * selectLoginType, which compares the choice with the last login type and name kept in preferences
 * and asks before switching accounts. performLogin then either hands the phone number to the host
 * LoginsActivity or starts a third-party authorization. That result comes back through
 * onActivityResult, and loginWithToken signs it and posts it to oauthLogin. handleLoginData then
 * checks the returned user against the stored open id before passing it to LoginHelper.
 */
package com.lormevio.accounting.jz.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

import com.lormevio.accounting.AppConfig;
import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.dialog.TwoButtonDialog;
import com.lormevio.accounting.jz.BaseFragment;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoginsActivity;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.SyncBookData;
import com.lormevio.accounting.ui.ClearEditText;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.PrefUtils;
import com.lormevio.accounting.util.ToastCompat;
import com.belnorex.yysharelib.ThirdPartyLogin;

import java.util.HashMap;
import java.util.Locale;

public class LoginNewFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Sent as merchantacctId and also placed inside the string that is hashed into signMsg, so
     * both uses must stay the same value.
     */
    private static final String MERCHANT_ID = "YOUR_MERCHANT_ID";

    /**
     * Argument key for an int flag; the value 2 hides both the protocol link and the third-party
     * login row.
     */
    private static final String KEY_SHOW_THIRD_LOGIN = "showThirdLogin";

    private static final String KEY_PARAM_PHONE = "paramphone";

    private View rootView;
    private LoginsActivity activity;
    private ClearEditText phoneInput;
    private String phone;

    /**
     * Copied from the arguments in onCreate; only the value 2 has an effect, checked in initViews.
     */
    private int showThirdLogin;

    private Logger2 logger = new Logger2();

    /**
     * Builds the fragment with its arguments so onCreate can read them; creating the fragment any
     * other way leaves getArguments null and onCreate fails.
     */
    public static LoginNewFragment newInstance(String phone, int showThirdLogin) {
        LoginNewFragment fragment = new LoginNewFragment();
        Bundle args = new Bundle();
        args.putString(KEY_PARAM_PHONE, phone);
        args.putInt(KEY_SHOW_THIRD_LOGIN, showThirdLogin);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the arguments before super.onCreate, so phone and showThirdLogin are set before any
     * view is built.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        phone = args.getString(KEY_PARAM_PHONE);
        showThirdLogin = args.getInt(KEY_SHOW_THIRD_LOGIN);
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle
            savedInstanceState) {
        // Assumes the host is always a LoginsActivity; the cast fails for any other host, and
        // later steps depend on its keyboard, toast and login methods.
        activity = (LoginsActivity) getActivity();
        // rootView must be assigned before initViews, because the cached findViewById below looks
        // views up from it.
        rootView = inflater.inflate(R.layout.fragment_login_new, container, false);
        initViews();
        return rootView;
    }

    private void initViews() {
        final TextView tvProtocol = (TextView) findViewById(R.id.tv_protocol);
        String raw = tvProtocol.getText().toString();
        SpannableString sstr = new SpannableString(raw);
        int color = getResources().getColor(R.color.text_third);
        // Colors only the last four characters of the protocol text, so the layout string must end
        // with the four-character link text and be at least four characters long, or setSpan gets
        // a negative start.
        sstr.setSpan(new ForegroundColorSpan(color), raw.length() - 4,
                raw.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        tvProtocol.setText(sstr);
        tvProtocol.setVisibility(showThirdLogin == 2 ? View.GONE : View.VISIBLE);
        tvProtocol.setOnClickListener(this);
        final CheckBox cbProtocol = (CheckBox) findViewById(R.id.cb_protocol);
        // Shadows the field: the third-party row shows only when the app-wide flag is on and the
        // argument is not 2.
        final boolean showThirdLogin = AppConfig.thirdPartyEnabled && this.showThirdLogin != 2;
        findViewById(R.id.login_thirdparty).setVisibility(showThirdLogin ? View.VISIBLE : View.GONE);
        final View nextButton = findViewById(R.id.btn_next_step);
        phoneInput = (ClearEditText) findViewById(R.id.et_phone);
        // The next button is enabled only while the box is checked and the field holds a valid
        // phone number; this listener and the text watcher below each recompute the same condition
        // when their own input changes.
        cbProtocol.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                nextButton.setEnabled(isChecked && AppUtils.isPhoneNumber(phoneInput.getText().toString()));
            }
        });
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Uses the new text s rather than reading the field, because this runs while the
                // edit is being applied.
                nextButton.setEnabled(cbProtocol.isChecked() && AppUtils.isPhoneNumber(s.toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // With no phone passed in, falls back to the last number saved in preferences; the setText
        // below also fires the watcher, so the button state matches the prefilled number.
        if (TextUtils.isEmpty(phone)) {
            phone = PrefUtils.getString(activity, "SP_LAST_LOGIN_NUMBER");
        }
        if (!TextUtils.isEmpty(phone)) {
            phoneInput.setText(phone);
            // Puts the cursor after the last digit so the user can keep typing or delete from the
            // end.
            phoneInput.setSelection(phone.length());
        }
        findViewById(R.id.login_qq).setOnClickListener(this);
        findViewById(R.id.login_weixin).setOnClickListener(this);
        nextButton.setOnClickListener(this);

        // Replaces any earlier keyboard callback on the activity, so whichever login fragment ran
        // initViews last controls the scrolling.
        activity.setKeyboardCallback(new LoginsActivity.KeyboardListener() {
            @Override
            public void onKeyboardShown() {
                activity.scrollRootView(nextButton);
            }
        });
    }

    /**
     * Looks views up from rootView through ViewCache rather than Fragment.getView, so it works
     * during onCreateView before the view is attached.
     */
    private View findViewById(int resId) {
        return ViewCache.findCachedView(rootView, resId);
    }

    /**
     * All four clickable views share this handler; the three login buttons go through
     * selectLoginType so the switch-account check always runs first.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next_step:
                selectLoginType("mobile");
                break;
            case R.id.tv_protocol:
                AppUtils.openWebPage(activity, "用户协议",
                        getString(R.string.URL_ABOUT_PRIVACY));
                break;
            case R.id.login_qq:
                selectLoginType("qq");
                break;
            case R.id.login_weixin:
                selectLoginType("wechat");
                break;
        }
    }

    /**
     * type检测是否切换登录方式
     */
    private void selectLoginType(final String type) {
        // The stored type and name may be empty when no login was ever saved, and that case always
        // goes straight to performLogin.
        String lastLoginType = PrefUtils.getString(activity, "SP_LAST_LOGIN_TYPE");
        String lastLoginDetail = PrefUtils.getString(activity, "SP_LAST_LOGIN_NAME");
        // 上次没有登录过,或上次是否是phone,点击本次仍是phone且登录的是同一个手机号码, 可以直接登录
        boolean directLogin = TextUtils.isEmpty(lastLoginType) || ("mobile".equals
                (type) ? ("mobile".equals(lastLoginType) && phoneInput.getText()
                .toString().equals(lastLoginDetail)) : ("mobile".equals
                (lastLoginType) || type.equals(lastLoginType)));
        // For example, if the last login was QQ and WeChat is tapped now, directLogin is false and
        // the dialog below asks about the QQ account. If the last login was a phone number and QQ
        // is tapped now, it logs in straight away.
        if (directLogin) {
            performLogin(type);
        } else {
            // Starts from the phone label, so a stored type outside the three known ones is still
            // shown as a phone login.
            String loginName = "手机号";
            if ("mobile".equals(lastLoginType)) {
                loginName = "手机号";
            } else if ("qq".equals(lastLoginType)) {
                loginName = "QQ-";
            } else if ("wechat".equals(lastLoginType)) {
                loginName = "微信-";
            }
            loginName = loginName + lastLoginDetail;
            String message = String.format("您已用%s登录过，确定用新账户登录？", loginName);
            new TwoButtonDialog(activity).setMessage(message)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            performLogin(type);
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        }
    }

    /**
     * Set to -1 so the first tap always passes the 2000 ms check below; each accepted tap then
     * blocks repeats of the same provider for two seconds.
     */
    private long lastQqClickTime = -1;
    private long lastWechatClickTime = -1;

    private void performLogin(String type) {
        switch (type) {
            case "mobile":
                // Phone login only passes the number on; the activity checks it and decides the
                // next screen.
                activity.checkPhoneNumber(phoneInput.getText().toString());
                break;
            case "qq":
                final long currentTimeMillis = System.currentTimeMillis();
                if (currentTimeMillis - lastQqClickTime > 2000) {
                    lastQqClickTime = currentTimeMillis;
                    EventTracker.onEvent(activity, "login_qq", "登录-QQ");
                    // Passes the fragment itself, so the provider's result comes back to this
                    // fragment's onActivityResult.
                    ThirdPartyLogin.startQQLogin(this);
                }
                break;
            case "wechat":
                final long wechatClickTime = System.currentTimeMillis();
                if (wechatClickTime - lastWechatClickTime > 2000) {
                    lastWechatClickTime = wechatClickTime;
                    EventTracker.onEvent(activity, "login_weichat", "登录-微信");
                    ThirdPartyLogin.startWeChatLogin(this);
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ThirdPartyLogin reads the request and result codes and calls exactly one of the
        // callbacks below; super is still called afterwards so other handlers see the result.
        ThirdPartyLogin.handleLoginResult(requestCode, resultCode, data,
                new ThirdPartyLogin.LoginCallback() {
                    @Override
                    public void onCancel(String login, String cause) {
                        showMessage(cause);
                        logger.d("thirdlogin cancel-->" + cause);
                    }

                    @Override
                    public void onError(String login, String message, @Nullable Throwable e) {
                        showMessage(message);
                        logger.d(login + "loginfailed-->" + message, e);
                    }

                    @Override
                    public void onSuccess(String login, ThirdPartyLogin.LoginResult data) {
                        // At least one of openId or unionId must be present to log in; with only
                        // unionId, auth_token below is sent as an empty or null openId.
                        if (TextUtils.isEmpty(data.openId) && TextUtils.isEmpty(data.unionId)) {
                            showMessage("授权异常，请重试...");
                        } else {
                            showMessage("授权成功，登录中...");
                            logger.info(login + "授权成功->" + data);
                            loginWithToken(data.openId, data.unionId, login, data.nickName, data
                                    .iconUrl, data.sex);
                        }
                    }
                });
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The activity null check matters here because callbacks can arrive after the fragment has
     * detached from its host.
     */
    private void showMessage(String msg) {
        if (activity != null) {
            activity.showToast(msg);
        }
    }

    /**
     * Builds the oauthLogin request from the third-party profile. It optionally flags a refresh of
     * the user icon, then shows a progress dialog until the single response or error arrives.
     */
    private void loginWithToken(String openId, String unionId, final String type, String loginName,
                                String icon, String sex) {
        // Sends the current user's id, so a guest or local account can be linked to the
        // third-party identity on the server.
        String userId = JZApp.getCurrentUser().getUserId();
        if (!TextUtils.isEmpty(icon)) {
            PrefUtils.putValue(JZApp.getAppContext(), "refreshUserIcon", true);
        }

        // Optional profile fields are added only when non-empty, so the server never receives
        // blank name, icon, gender or union id keys.
        final HashMap<String, String> params = new HashMap<>();
        params.put("cuserid", userId);
        params.put("auth_token", openId);
        params.put("type", type);
        if (!TextUtils.isEmpty(loginName)) {
            params.put("crealname", loginName);
        }
        if (!TextUtils.isEmpty(icon)) {
            params.put("cicon", icon);
        }
        if (!TextUtils.isEmpty(sex)) {
            params.put("cgender", sex);
        }
        if (!TextUtils.isEmpty(unionId)) {
            params.put("cunionid", unionId);
        }
        params.put("merchantacctId", MERCHANT_ID);
        params.put("signType", "1");
        params.put("source", AppUtils.getSourceString(activity));
        // Locale.CHINA fixes formatting so the hashed string does not change with the device
        // locale. The order signType, merchantacctId, auth_token, key has to be kept exactly,
        // because signMsg is this string's MD5.
        String signMsg = String.format(Locale.CHINA, "signType=1&merchantacctId=%s" +
                "&auth_token=%s&key=%s", MERCHANT_ID, openId, "YOUR_SIGN_KEY");
        String sign = AppUtils.md5(signMsg, true);
        logger.info("sign->%s", sign);
        params.put("signMsg", sign);
        // Device details are added last, after signing, so they are not part of the signed string.
        LoginHelper.addDeviceInfo(activity, params);
        JZApp.getJzNetApi()
                .oauthLogin(params)
                .compose(JZApp.<ApiResponse<SyncBookData>>workerSIOThreadChange())
                .subscribe(new SingleObserver<ApiResponse<SyncBookData>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // onSubscribe runs before the request, so the progress dialog is already
                        // showing. Handing the Disposable to the activity lets it cancel the
                        // request when it is torn down.
                        activity.showProgressDialog();
                        activity.addSubscription(d);
                    }

                    @Override
                    public void onSuccess(ApiResponse<SyncBookData> data) {
                        if (data.isResultOk()) {
                            // The openId sent earlier is read back from params and becomes the id
                            // compared with SP_LAST_LOGIN_OPEN_ID in handleLoginData.
                            handleLoginData(data.getResult(), type, params.get("auth_token"));
                        } else {
                            logger.d("login failed!->" + data);
                            showMessage(data.getDesc());
                        }
                        // The dialog is dismissed after handleLoginData runs, so any
                        // switch-account dialog it opens appears while the progress dialog is
                        // still up.
                        activity.dismissProgressDialog();
                    }

                    @Override
                    public void onError(Throwable t) {
                        activity.dismissProgressDialog();
                        logger.d("login failed!", t);
                        ToastCompat.makeText(getContext(), "登录失败,result=" + t.getMessage(), Toast.LENGTH_SHORT)
                                .show();
                    }
                });
    }

    /**
     * Second switch-account check, run after the server answers. It compares the returned identity
     * with the stored open id, and then either hands off to LoginHelper or asks first.
     */
    private void handleLoginData(final SyncBookData data, final String type, final String id) {
        if (data != null) {
            if (data.getUser() != null && !TextUtils.isEmpty(data.getUser().getUserId())) {
                String lastId = PrefUtils.getString(activity, "SP_LAST_LOGIN_OPEN_ID");
                String lastLoginType = PrefUtils.getString(activity, "SP_LAST_LOGIN_TYPE");
                String lastLoginDetail = PrefUtils.getString(activity, "SP_LAST_LOGIN_NAME");
                // 上次登录方式既不是phone也不是本次方式,或没有上次的id,或id相同, 可以直接登录
                boolean directLogin = !("mobile".equals(lastLoginType) || type
                        .equals
                                (lastLoginType)) || TextUtils.isEmpty(lastId) || TextUtils.equals(id, lastId);
                int currentStatus = activity.getLoginType();
                // Passed to LoginHelper as its sync flag; it is true only when the activity's
                // login type is 1.
                final boolean syncBill = currentStatus == 1;
                if (directLogin) {
                    LoginHelper.handleLoginResult(activity, data, type, id, syncBill, false);
                } else {
                    // Unlike selectLoginType, the mobile case is not checked on its own here,
                    // because the default label already covers it.
                    String loginName = "手机号";
                    if ("qq".equals(lastLoginType)) {
                        loginName = "QQ-";
                    } else if ("wechat".equals(lastLoginType)) {
                        loginName = "微信-";
                    }
                    loginName = loginName + lastLoginDetail;
                    String message = String.format("您已用%s登录过，确定用新账户登录？", loginName);
                    new TwoButtonDialog(activity).setMessage(message)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    LoginHelper.handleLoginResult(activity, data, type, id,
                                            syncBill, false);
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                }
            } else {
                // A response without a user id is treated the same as having no data, and nothing
                // is saved.
                logger.d("login result null user !");
                showMessage("未获取用户数据");
            }
        } else {
            logger.d("login ok but null result !");
            showMessage("未获取用户数据");
        }
    }
}
