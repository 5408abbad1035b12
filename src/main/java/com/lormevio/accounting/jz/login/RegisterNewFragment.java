/*
 * Runs the second step of phone sign-up or password reset: the user types an SMS code and a
 * password, and the fragment either registers a new account or resets the password and then logs
 * in. The arguments from the two factory methods choose the mode (type 2 is reset) and whether an
 * image-code dialog opens first. onCreateView must run first, because it sets rootView and
 * loginActivity, which every other method relies on. Code requests go through the host
 * LoginsActivity, and their outcome comes back on the app event bus as a TitleTypeParam. The
 * password is hashed before any network call, and each request's subscription is kept through
 * addDisposable.
 */
package com.lormevio.accounting.jz.login;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.event.TitleTypeParam;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.HidePasswordTransformation;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.PrefUtils;
import com.lormevio.accounting.jz.BaseFragment;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoginsActivity;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.AboutUsData;
import com.lormevio.accounting.net.data.TokenData;

import java.util.HashMap;

public class RegisterNewFragment extends BaseFragment implements View.OnClickListener {

    public static final String ARG_IMG_CODE = "paramimgcode";
    private static final String ARG_PHONE_NO = "phoneno";
    private static final String ARG_TYPE = "type";

    private LoginsActivity loginActivity;
    /**
     * Starts true even though initViews masks the password, so the first tap on the eye icon
     * unmasks it; onClick flips the flag after every tap.
     */
    private boolean pwdVisible = true;
    private View rootView;
    private TextView getCodeButton;
    private EditText codeEdit;
    private EditText pwdEdit;
    private ImageView hidePwdIcon;
    private String phoneNo;
    private int type;    //2为忘记密码
    private Logger2 logger = new Logger2();

    // 密码加密时拼接的盐
    private static final String BASE_URL = "http://www.accounting.example/";

    /**
     * Used when the previous step returned an image code. type stays 0, so the fragment runs in
     * register mode and initViews opens the image-code dialog instead of starting the countdown.
     */
    public static RegisterNewFragment newInstanceWithCode(String cmobileno, String paramimgcode) {
        RegisterNewFragment fragment = new RegisterNewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_IMG_CODE, paramimgcode);
        args.putString(ARG_PHONE_NO, cmobileno);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Used for the reset flow with type 2; no image code is stored, so initViews requests a new
     * code right away.
     */
    public static RegisterNewFragment newInstanceWithType(String cmobileno, int type) {
        RegisterNewFragment fragment = new RegisterNewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PHONE_NO, cmobileno);
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public
    @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                      @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_register_new, container, false);
        // The cast requires the host to be a LoginsActivity; any other host throws
        // ClassCastException here.
        loginActivity = (LoginsActivity) getActivity();
        // initViews must run before subscribeEvents, so getCodeButton and codeEdit already exist
        // when the first bus event arrives.
        initViews();
        subscribeEvents();
        return rootView;
    }

    private void subscribeEvents() {
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                if (o instanceof TitleTypeParam) {
                    TitleTypeParam titleParam = (TitleTypeParam) o;
                    // A code of 0 restarts the resend countdown on the get-code button; any other
                    // code treats name as the image code to show in a dialog.
                    if (titleParam.code == 0) {
                        LoginHelper.startResendCountdown(loginActivity, getCodeButton, codeEdit);
                    } else {
                        // verifyType is set to "14" only in reset mode; in register mode it keeps
                        // whatever value LoginHelper already holds.
                        if (type == 2) {
                            LoginHelper.verifyType = "14";
                        }
                        LoginHelper.showImgCodeDialog(loginActivity, titleParam.name, phoneNo, getCodeButton, codeEdit);
                    }
                }
            }
        }));
    }

    private void initViews() {
        Bundle args = getArguments();
        // Stays empty when there are no arguments, and getString can also return null.
        // TextUtils.isEmpty treats both the same way, so in register mode either case leads to the
        // countdown branch.
        String paramImgCode = "";
        if (args != null) {
            paramImgCode = args.getString(ARG_IMG_CODE);
            phoneNo = args.getString(ARG_PHONE_NO);
            // Defaults to 0, which is register mode, when the key is absent, as it is with
            // newInstanceWithCode.
            type = args.getInt(ARG_TYPE, 0);
        }
        TextView title = ((TextView) findViewOfId(R.id.fragment_title));
        title.setText(type == 2 ? "忘记密码" : "注册");

        hidePwdIcon = ((ImageView) findViewOfId(R.id.hide_pwd));
        hidePwdIcon.setOnClickListener(this);
        TextView registerBtn = (TextView) findViewOfId(R.id.btn_register);
        registerBtn.setText(type == 2 ? "确定" : "注册并登录");

        registerBtn.setOnClickListener(this);
        getCodeButton = (TextView) findViewOfId(R.id.btn_get_code);
        getCodeButton.setOnClickListener(this);
        TextView exception = (TextView) findViewOfId(R.id.btn_exception);
        exception.setOnClickListener(this);
        //给注册页面点击加群后的群名添加字体颜色
        String group = exception.getText().toString();
        SpannableString spannableString = new SpannableString(group);
        // Colours only the last four characters: for a 10-character label the span covers indices
        // 6 to 9. A label shorter than four characters would give a negative start, and setSpan
        // would throw.
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_third)),
                group.length() - 4, group.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        exception.setText(spannableString);
        // Looked up before any watcher is attached, since the shared watcher reads both pwdEdit
        // and codeEdit on every change.
        pwdEdit = (EditText) findViewOfId(R.id.et_pwd);
        if (type == 2) {
            TextInputLayout pwdInputLayout = (TextInputLayout) findViewOfId(R.id.til_pwd);
            pwdInputLayout.setHint("请输入新密码(6~15位数字字母组合)");
        }
        codeEdit = ((EditText) findViewOfId(R.id.et_code));
        codeEdit.requestFocus();
        addInputWatcher(codeEdit);
        pwdEdit.setTransformationMethod(new HidePasswordTransformation());
        addInputWatcher(pwdEdit);
        // In reset mode the code is requested at once with type 2. In register mode only the
        // countdown or the image-code dialog is started here.
        if (type == 2) {
            loginActivity.requestVerifyCode(phoneNo, 2, null, false);
        } else {
            if (TextUtils.isEmpty(paramImgCode)) {
                LoginHelper.startResendCountdown(loginActivity, getCodeButton, codeEdit);
            } else {
                LoginHelper.showImgCodeDialog(loginActivity, paramImgCode, phoneNo, getCodeButton, codeEdit);
            }
        }
        // When the soft keyboard opens, the activity scrolls so that the register button stays
        // visible.
        loginActivity.setKeyboardCallback(new LoginsActivity.KeyboardListener() {
            @Override
            public void onKeyboardShown() {
                loginActivity.scrollRootView(registerBtn);
            }
        });
    }

    private void addInputWatcher(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Both fields share this check: the button is enabled only with at least 4 code
                // characters and 6 password characters. For example, code "1234" with password
                // "abc12" stays disabled until one more password character is typed. The real
                // password rules are checked in submitForm.
                if (codeEdit.getText().length() > 3 && pwdEdit.getText().length() > 5) {
                    findViewOfId(R.id.btn_register).setEnabled(true);
                } else {
                    findViewOfId(R.id.btn_register).setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Goes through ViewCache keyed on rootView, so it only works after onCreateView has inflated
     * the layout.
     */
    private View findViewOfId(int id) {
        return ViewCache.findCachedView(rootView, id);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hide_pwd:
                if (pwdVisible) {
                    // A null transformation shows plain text. setSelection below puts the cursor
                    // back at the end after either change of transformation.
                    pwdEdit.setTransformationMethod(null);
                    hidePwdIcon.setImageResource(R.drawable.ic_eye_open);
                } else {
                    pwdEdit.setTransformationMethod(new HidePasswordTransformation());
                    hidePwdIcon.setImageResource(R.drawable.ic_eye_close);
                }
                pwdEdit.setSelection(pwdEdit.length());
                pwdVisible = !pwdVisible;
                break;
            case R.id.btn_get_code:
                loginActivity.requestVerifyCode(phoneNo, type, null, false);
                break;
            case R.id.btn_register:
                submitForm();
                break;
            case R.id.btn_exception:
                joinQqGroup();
                break;
        }
    }

    private void joinQqGroup() {
        // Checks connectivity first and returns with a toast before any progress dialog is shown.
        if (!AppUtils.isNetworkAvailable((Context) loginActivity)) {
            showToastRes(R.string.network_not_connected);
            return;
        }
        loginActivity.showProgressDialog();
        JZApp.getJzNetApi()
                .getAboutUs("com.jz.rj", PrefUtils.getString(loginActivity, "accessToken"))
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<AboutUsData>>() {
                    @Override
                    public void accept(ApiResponse<AboutUsData> response) throws Exception {
                        if (response.isSuccess()) {
                            AboutUsData data = response.getResult();
                            // A key from the server is cached in preferences. If the server sends
                            // none, the last cached key is used instead.
                            String newKey = data == null ? null : data.getGroupKeyAndroid();
                            if (data != null && !TextUtils.isEmpty(newKey)) {
                                PrefUtils.putString(getContext(), "SP_JOIN_QQ_GROUP_KEY", newKey);
                            } else {
                                newKey = PrefUtils.getString(getContext(), "SP_JOIN_QQ_GROUP_KEY");
                            }
                            AppUtils.joinQqGroup(getContext(), newKey);
                        } else {
                            showToast(response.getDesc());
                        }
                        // Dismissed on success and on a server error alike; the error consumer
                        // below dismisses it for request failures.
                        loginActivity.dismissProgressDialog();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        loginActivity.dismissProgressDialog();
                        logger.d("getDataAboutUs failed->", throwable);
                    }
                });
    }

    private void submitForm() {
        String pwd = pwdEdit.getText().toString();
        // Length is checked first so it gets its own message. The regex then requires 6 to 15
        // letters and digits, not all digits and not all letters: "abc123" passes, while "123456"
        // and "abcdef" fail.
        if (pwd.length() > 15) {
            showToast("密码长度不可超过15位哦");
            return;
        } else if (!pwd.matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,15}$")) {
            showToastRes(R.string.reg_pwd_error);
            return;
        }
        String code = codeEdit.getText().toString();
        // The password with BASE_URL appended is MD5-hashed. Only this hash goes on to the reset
        // or register request; the plain password goes no further than this method.
        String encryptPwd = AppUtils.md5(pwd + BASE_URL, false);
        if (type == 2) {
            resetPassword(code, encryptPwd);
        } else {
            //注册点击
            EventTracker.onEvent(getContext(), "register_click", "注册-点击");
            registerAccount(code, encryptPwd);
        }
    }

    private void resetPassword(String code, final String encryptPwd) {
        addDisposable(JZApp.getJzNetApi().forgetPassword(phoneNo, code, encryptPwd, "14").compose(JZApp.workerSIOThreadChange()).subscribe(new Consumer<ApiResponse<Object>>() {
            @Override
            public void accept(ApiResponse<Object> response) throws Exception {
                if (response.isSuccess()) {
                    showToast(response.getDesc());
                    loginActivity.showToast("重新登录中");
                    // Logs in again with the same hash that was just sent; dispose is true only
                    // when the activity's login type is 1.
                    boolean dispose = loginActivity.getLoginType() == 1 ? true : false;
                    LoginHelper.passwordLogin(loginActivity, encryptPwd, phoneNo, dispose, false);
                } else {
                    if (TextUtils.isEmpty(response.getDesc())) {
                        showToast(getString(R.string.friendly_error_toast));
                    } else {
                        showToast(response.getDesc());
                    }
                    logger.d("resetPwd failed!" + response);
                    // The progress dialog is dismissed here only on failure; the success branch
                    // does not dismiss it.
                    loginActivity.dismissProgressDialog();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                loginActivity.dismissProgressDialog();
                showToast(getString(R.string.friendly_error_toast));
                logger.d("resetPwd failed!", throwable);
            }
        }));
    }

    private void registerAccount(final String code, final String encryptPwd) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("cmobileno", phoneNo);
        params.put("yzm", code);
        params.put("pwd", encryptPwd);
        // LoginHelper adds device details to the same map before the request is sent.
        LoginHelper.addDeviceInfo(loginActivity, params);
        loginActivity.showProgressDialog();
        addDisposable(JZApp.getJzNetApi().mobileRegister(params).compose(JZApp.workerSIOThreadChange()).subscribe(new Consumer<ApiResponse<TokenData>>() {
            @Override
            public void accept(ApiResponse<TokenData> response) throws Exception {
                if (response.isSuccess()) {
                    TokenData data = response.getResult();
                    // On success the result is read without a null check. appId and accessToken
                    // are saved to preferences before the user record is persisted.
                    PrefUtils.putString(loginActivity.getApplicationContext(), "appId", data.getAppId());
                    PrefUtils.putString(loginActivity.getApplicationContext(), "accessToken", data.getAccessToken());
                    showToast(getString(R.string.reg_success_toast));
                    //注册成功
                    EventTracker.onEvent(getContext(), "register_success", "注册-注册成功");
                    // The current user gets the registered phone number; login is completed only
                    // after this user has been saved.
                    User user = JZApp.getCurrentUser();
                    user.setMobileNo(phoneNo);
                    persistUserAndLogin(user);
                } else {
                    showToast(response.getDesc());
                }
                loginActivity.dismissProgressDialog();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                logger.d("request register failed", throwable);
                loginActivity.dismissProgressDialog();
            }
        }));
    }

    private void persistUserAndLogin(final User user) {
        addDisposable(DaoManager2.getInstance().getUserDao().saveUserInfo(loginActivity.getApplicationContext(), user)
                .subscribeOn(JZApp.workerScheduler()).subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) {
                        LoginHelper.completeLogin(loginActivity, user, "mobile", null, false);
                    }
                }));
    }

    /**
     * Messages are dropped while loginActivity is null, which is the case until onCreateView has
     * run.
     */
    private void showToast(String msg) {
        if (loginActivity != null) loginActivity.showToast(msg);
    }

    private void showToastRes(int resId) {
        if (loginActivity != null) loginActivity.showToastResId(resId);
    }
}
