/*
 * Requests an SMS code for a given number and collects that code with a new password, then either
 * binds the number to the current user or resets the password, depending on a type extra. onCreate
 * builds the views and asks SmsCodeSender for a code at once; the next button is enabled only
 * while both fields are long enough. On tap the password is checked against a pattern, hashed with
 * a fixed suffix, and sent to bindPhone or resetPwd, and a successful reset logs in with the new
 * hash. The exception button loads a QQ group key, and onDestroy releases SmsCodeSender.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.AboutUsData;
import com.lormevio.accounting.tinker.app.BaseBuildInfo;
import com.lormevio.accounting.utils.Analytics;
import com.lormevio.accounting.utils.CalendarUtils;
import com.lormevio.accounting.utils.HidePasswordTransformation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import rx.Subscriber;

/**
 * 获取手机验证码，绑定手机号码与设置密码
 */

public class CodeAndPasswordActivity extends BaseActivity2 implements View.OnClickListener {

    public static final int TYPE_BIND = 0;
    public static final int TYPE_RESET_PWD = 1;

    private static final String MERCHANT_ID = "YOUR_MERCHANT_ID";
    private static final String SIGN_KEY = "YOUR_SIGN_KEY";
    private static final String PHONE_NO_KEY = "mobileNo";
    private static final String PWD_KEY = "pwd";
    private static final String MERCHANT_ACCT_KEY = "merchantacctId";
    private static final String SIGN_TYPE_KEY = "signType";
    private static final String SIGN_TYPE_VALUE = "1";
    private static final String SOURCE_KEY = "source";
    private static final String SIGN_MSG_KEY = "signMsg";
    private static final String USER_ID_KEY = "cuserid";
    private static final String PHONE_NO_PARAM_KEY = "phoneno";
    private static final String PHONE_TYPE_KEY = "phonetype";
    /**
     * Appended to the password before hashing, so changing this value changes every password hash
     * sent to the server.
     */
    private static final String REDIRECT_URL = "http://www.site.example/";

    /**
     * A source-only marker for the type argument of createIntent; it declares no list of allowed
     * values, so any int is accepted.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PhoneType {
    }

    private TextView getCodeButton;
    private EditText codeEdit;
    private EditText pwdEdit;
    private String phoneNo;
    private ImageView hidePwdIcon;
    /**
     * True while the password is masked, since initViews installs HidePasswordTransformation; the
     * first tap on the eye icon therefore reveals the text.
     */
    private boolean pwdVisible = true;
    /**
     * Either TYPE_BIND or TYPE_RESET_PWD; a missing extra gives 0, which is TYPE_BIND.
     */
    private int phoneType;

    public static Intent createIntent(Context context, String phone, @PhoneType int type) {
        Intent intent = new Intent(context, CodeAndPasswordActivity.class);
        intent.putExtra(PHONE_NO_PARAM_KEY, phone);
        intent.putExtra(PHONE_TYPE_KEY, type);
        return intent;
    }

    @Override
    protected boolean needSync() {
        return false;
    }

    @Override
    protected boolean needCheckLock() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_and_password);
        initViews();
        // Runs after initViews so that phoneNo and both views passed to the sender are already
        // assigned.
        SmsCodeSender.requestCode(this, phoneNo, null, getCodeButton, codeEdit);
    }

    private void initViews() {
        phoneNo = getIntent().getStringExtra(PHONE_NO_PARAM_KEY);
        if (TextUtils.isEmpty(phoneNo)) {
            showToast("获取手机号失败!");
            finish();
        }
        phoneType = getIntent().getIntExtra(PHONE_TYPE_KEY, 0);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Only the reset mode changes the title; bind mode keeps the title from the layout.
        if (phoneType == TYPE_RESET_PWD) {
            setTitle("重置密码");
        }
        ScrollView sv = (ScrollView) findViewById(R.id.scrollroot);
        hidePwdIcon = (ImageView) findViewById(R.id.hide_pwd);
        hidePwdIcon.setOnClickListener(this);
        TextView nextButton = (TextView) findViewById(R.id.btn_next);
        // Reset mode shows "确定", bind mode shows "绑定".
        nextButton.setText(phoneType == TYPE_RESET_PWD ? "确定" : "绑定");
        nextButton.setOnClickListener(this);
        getCodeButton = (TextView) findViewById(R.id.btn_get_code);
        getCodeButton.setOnClickListener(this);
        findViewById(R.id.btn_exception).setOnClickListener(this);
        codeEdit = (EditText) findViewById(R.id.et_code);
        watchInputs(codeEdit);
        pwdEdit = (EditText) findViewById(R.id.et_pwd);
        pwdEdit.setHint("请输入6-15位数字、字母组合密码");
        pwdEdit.setTransformationMethod(new HidePasswordTransformation());
        watchInputs(pwdEdit);
        setupKeyboardScroll(R.id.rootview, sv, nextButton);
    }

    /**
     * The same check is attached to both fields and always reads both, so the order of typing does
     * not matter; it fires only on later edits, after both fields are assigned.
     */
    private void watchInputs(EditText code) {
        code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Needs at least 4 code characters and at least 6 password characters: code "1234"
                // with password "abc123" enables the button, while code "123" disables it.
                if (codeEdit.getText().length() > 3 && pwdEdit.getText().length() > 5) {
                    findViewById(R.id.btn_next).setEnabled(true);
                } else {
                    findViewById(R.id.btn_next).setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    protected boolean hideKeyboardOnTouch() {
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_get_code:
                //获取验证码
                SmsCodeSender.requestCode(this, phoneNo, null, getCodeButton, codeEdit);
                break;
            case R.id.hide_pwd:
                if (pwdVisible) {
                    pwdEdit.setTransformationMethod(null);
                    hidePwdIcon.setImageResource(R.drawable.ic_eye_open);
                } else {
                    pwdEdit.setTransformationMethod(new HidePasswordTransformation());
                    hidePwdIcon.setImageResource(R.drawable.ic_eye_close);
                }
                // Changing the transformation method moves the cursor, so it is put back at the
                // end of the text.
                pwdEdit.setSelection(pwdEdit.length());
                pwdVisible = !pwdVisible;
                break;
            case R.id.btn_next:
                String pwd = pwdEdit.getText().toString();
                String code = codeEdit.getText().toString();
                // Accepts 6 to 15 ASCII letters and digits that are neither all digits nor all
                // letters: "abc123" passes, while "123456", "abcdef" and "abc_12" all fail.
                if (!pwd.matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,15}$")) {
                    showToastRes(R.string.reg_pwd_error);
                    return;
                }
                // Only this hash is sent to the server, in both the bind and the reset path.
                pwd = CalendarUtils.hashString(pwd + REDIRECT_URL, false);
                // Each branch logs its own analytics event before the request; bind passes the
                // current user's id along with the number, code and hash.
                if (phoneType == TYPE_BIND) {
                    Analytics.onEvent(getContext(), "bind_phone", "绑定手机号");
                    SmsCodeSender.bindPhone(this, JZApp.getCurrentUser().getUserId(), phoneNo, code, pwd);
                } else {
                    Analytics.onEvent(getContext(), "modify_pwd", "修改密码");
                    resetPwd(code, pwd);
                }
                break;
            case R.id.btn_exception:
                loadQqGroupKey();
                break;
        }
    }

    // 加载QQ群key
    private void loadQqGroupKey() {
        // Without a network it only shows a toast; otherwise it shows loading and requests
        // about-us data with the build's version name and stored access token.
        if (!CalendarUtils.isNetworkConnected(this)) {
            showToastRes(R.string.network_not_connected);
        } else {
            showLoading();
            JZApp.getJzNetApi()
                    .getDataAboutUs(BaseBuildInfo.VERSION_NAME,
                            CalendarUtils.getString(this, "accessToken"))
                    .compose(JZApp.workerIOThreadChange())
                    .subscribe(new Subscriber<ApiResponse<AboutUsData>>() {
                        @Override
                        public void onNext(ApiResponse<AboutUsData> response) {
                            if (response.isSuccess()) {
                                AboutUsData aboutUsData = response.getResult();
                                String qqGroupKey = aboutUsData != null ? aboutUsData.getQqGroupKey() : null;
                                // A non-empty key from the server is cached; otherwise the
                                // previously cached key is used, which is empty if none was ever
                                // stored.
                                if (aboutUsData != null && !TextUtils.isEmpty(qqGroupKey)) {
                                    CalendarUtils.putValue(getContext(), "SP_JOIN_QQ_GROUP_KEY", qqGroupKey);
                                } else {
                                    qqGroupKey = CalendarUtils.getString(getContext(), "SP_JOIN_QQ_GROUP_KEY");
                                }
                                CalendarUtils.joinQqGroup(getContext(), qqGroupKey);
                            }
                        }

                        @Override
                        public void onCompleted() {
                            dismissLoading();
                        }

                        @Override
                        public void onError(Throwable e) {
                            dismissLoading();
                            log.d("getDataAboutUs failed->", e);
                        }
                    });
        }
    }

    /**
     * pwd is final because the success handler logs in with the same hash that reset the password.
     */
    private void resetPwd(String code, final String pwd) {
        addSubscription(JZApp.getJzNetApi()
                .resetPwd(phoneNo, code, pwd, "13")
                .compose(JZApp.workerIOThreadChange())
                .subscribe(new Subscriber<ApiResponse<Object>>() {
                    @Override
                    public void onNext(ApiResponse<Object> objectApiResponse) {
                        handleResponse(objectApiResponse);
                    }

                    @Override
                    public void onStart() {
                        showLoading();
                    }

                    // Loading is not dismissed here, so it stays up on success while the login
                    // runs; the failure branches dismiss it themselves.
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        dismissLoading();
                        showToast(getString(R.string.friendly_error_toast));
                        log.d("resetPwd failed!", throwable);
                    }

                    public void handleResponse(ApiResponse<Object> response) {
                        if (response.isSuccess()) {
                            // Logs in with the number and the new hashed password, so a successful
                            // reset goes straight on to sign-in.
                            SmsCodeSender.login(getActivity(), pwd, phoneNo, false, true);
                        } else {
                            // Falls back to the generic error string when the server sends an
                            // empty message.
                            if (TextUtils.isEmpty(response.getMessage())) {
                                showToast(getString(R.string.friendly_error_toast));
                            } else {
                                showToast(response.getMessage());
                            }
                            dismissLoading();
                            log.d("resetPwd failed!" + response);
                        }
                    }
                }));
    }

    @Override
    protected void onDestroy() {
        // Releases the sender's state before the base class tears the activity down.
        SmsCodeSender.release();
        super.onDestroy();
    }
}
