/*
 * Runs one of two verification steps, chosen by the isOldPhone extra. In old-phone mode the user
 * enters the account password; it is checked for format, salted and MD5-hashed, and sent to
 * checkOldPhone; success opens CheckNewPhoneActivity. In new-phone mode a verification code is
 * requested through LoginHelper, then queryUserByMobile decides whether LoginHelper.bindMobile
 * runs or UserExistHintActivity opens. initViews sets up only the active mode's input and hides
 * the other group, so the onClick cases that use passwordInput, hidePwdToggle, codeInput or
 * getCodeButton are reachable only in their own mode. The help link opens a password login in old
 * mode and calls AppUtils.joinQqGroup in new mode.
 */
package com.lormevio.accounting.jz.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoginsActivity;
import com.lormevio.accounting.jz.login.LoginHelper;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.AboutUsData;
import com.lormevio.accounting.net.data.SimpleUserData;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.HidePasswordTransformation;
import com.lormevio.accounting.util.PrefUtils;

public class CheckBnewPhoneActivity extends SoftKeyboardScrollActivity implements View.OnClickListener {
    /**
     * The mode key is public, but the number key is private, so callers should build the intent
     * with createIntent.
     */
    public static final String EXTRA_OLD_PHONE = "oldphone";
    private static final String EXTRA_PHONE_NO = "phoneNo";
    // salt appended to the password before hashing
    private static final String PASSWORD_SALT = "http://www.accounting.example/";

    /**
     * Number used by every request on this screen, and shown masked in new-phone mode.
     */
    private String phoneNo;
    //content view
    private EditText codeInput, passwordInput;
    private TextView getCodeButton;
    private ImageView hidePwdToggle;
    /**
     * isPasswordHidden means the next eye tap reveals the password; each tap flips it.
     */
    private boolean isOldPhone, isPasswordHidden = true;

    public static Intent createIntent(Context context, String phoneNo, boolean isOldPhone) {
        Intent intent = new Intent(context, CheckBnewPhoneActivity.class);
        intent.putExtra(EXTRA_PHONE_NO, phoneNo);
        intent.putExtra(EXTRA_OLD_PHONE, isOldPhone);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_and_bnew_phone);
        phoneNo = getIntent().getStringExtra(EXTRA_PHONE_NO);
        // A missing mode extra falls back to old-phone mode.
        isOldPhone = getIntent().getBooleanExtra(EXTRA_OLD_PHONE, true);
        if (TextUtils.isEmpty(phoneNo)) {
            showToast("获取手机号失败!");
            finish();
        }
        initViews();
    }

    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        final TextView nextButton = (TextView) findViewById(R.id.btn_next_step);
        String hint, btnText;
        // The step indicators and lines enabled here show how far through the flow the user is.
        if (isOldPhone) {
            findViewById(R.id.step1).setEnabled(true);
            findViewById(R.id.line1).setEnabled(true);
        } else {
            setTitle("绑定新手机号");
            findViewById(R.id.step3).setEnabled(true);
            findViewById(R.id.line2).setEnabled(true);
            nextButton.setText("绑定");
        }
        TextView phoneNumberView = (TextView) findViewById(R.id.tv_phone_number);
        TextView exceptionView = (TextView) findViewById(R.id.btn_exception);
        if (isOldPhone) {
            hint = "请验证原密码";
            btnText = "忘记密码";
            findViewById(R.id.g_code).setVisibility(View.GONE);
        } else {
            hint = "将验证码发送至：" + AppUtils.maskPhone(phoneNo);
            btnText = exceptionView.getText().toString();
            findViewById(R.id.g_pwd).setVisibility(View.GONE);
        }
        phoneNumberView.setText(hint);
        // The last four characters of the label are colored, so the label must have at least four
        // characters or setSpan gets a negative start and throws. In old mode "忘记密码" is exactly
        // four characters, so the whole label is colored.
        SpannableString spannableString = new SpannableString(btnText);
        spannableString.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.text_third)),
                btnText.length() - 4, btnText.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        exceptionView.setText(spannableString);
        exceptionView.setOnClickListener(this);

        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollroot);
        if (isOldPhone) {
            passwordInput = (EditText) findViewById(R.id.et_pwd);
            passwordInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Six characters is also the regex minimum in submitPassword, so the button
                    // enables only once a valid length is possible.
                    nextButton.setEnabled(s.length() >= 6);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            hidePwdToggle = (ImageView) findViewById(R.id.hide_pwd);
            hidePwdToggle.setOnClickListener(this);
        } else {
            codeInput = (EditText) findViewById(R.id.et_code);
            codeInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The next button enables once the code has at least four characters.
                    nextButton.setEnabled(s.length() >= 4);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            getCodeButton = (TextView) findViewById(R.id.btn_get_code);
            getCodeButton.setOnClickListener(this);
            // A code is requested as soon as the new-phone screen opens; btn_get_code repeats the
            // same call.
            LoginHelper.requestImgCode(this, phoneNo, null, getCodeButton, codeInput);
        }
        nextButton.setOnClickListener(this);
        // Hands the root view, scroll view and next button to the base class's soft-keyboard
        // handling.
        attachKeyboardListener(R.id.rootview, scrollView, nextButton);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next_step:
                if (isOldPhone) {
                    submitPassword();
                } else {
                    checkPhone();
                }
                break;
            case R.id.btn_exception:
                joinQqGroup();
                break;
            case R.id.hide_pwd:
                // A null transformation shows plain text, and HidePasswordTransformation masks it
                // again; the cursor is then moved back to the end of the text.
                if (isPasswordHidden) {
                    passwordInput.setTransformationMethod(null);
                    hidePwdToggle.setImageResource(R.drawable.ic_eye_open);
                } else {
                    passwordInput.setTransformationMethod(new HidePasswordTransformation());
                    hidePwdToggle.setImageResource(R.drawable.ic_eye_close);
                }
                passwordInput.setSelection(passwordInput.length());
                isPasswordHidden = !isPasswordHidden;
                break;
            case R.id.btn_get_code:
                LoginHelper.requestImgCode(this, phoneNo, null, getCodeButton, codeInput);
                break;
        }
    }

    /**
     * userId is read on the calling thread before the request starts. onSubscribe registers the
     * disposable and shows the progress dialog, and both outcomes dismiss it.
     */
    private void checkPhone() {
        final String userId = JZApp.getCurrentUser().getUserId();
        JZApp.getJzNetApi().queryUserByMobile(phoneNo)
                .compose(JZApp.<ApiResponse<SimpleUserData>>workerSIOThreadChange())
                .subscribe(new SingleObserver<ApiResponse<SimpleUserData>>() {
                    @Override
                    public void onSuccess(ApiResponse<SimpleUserData> response) {
                        handleCheckPhoneResponse(response);
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addSubscription(disposable);
                        showProgressDialog();
                    }

                    public void handleCheckPhoneResponse(ApiResponse<SimpleUserData> response) {
                        dismissProgressDialog();
                        // Response code 2 goes on to bindMobile with the typed code. Code -1002
                        // opens UserExistHintActivity. Any other code shows the server's message,
                        // and the screen stays in place.
                        if (response.getCode() == 2) {
                            LoginHelper.bindMobile(asContext(), userId, phoneNo, codeInput.getText().toString(), null);
                        } else if (response.getCode() == -1002) {
                            startActivity(new Intent(asContext(), UserExistHintActivity.class));
                        } else {
                            showToast(response.getMessage());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgressDialog();
                        logger.error("checkPhone failed! ", e);
                        showToast("网络异常, 请稍后重试!");
                    }
                });
    }

    /**
     * Network availability is checked first, so neither branch runs while offline. Old mode
     * returns after opening LoginsActivity.createPhoneIntent with the current user's number and 3.
     */
    private void joinQqGroup() {
        if (!AppUtils.isNetworkAvailable(this)) {
            showToastResId(R.string.network_not_connected);
            return;
        }
        if (isOldPhone) {
            startActivity(LoginsActivity.createPhoneIntent(this, JZApp.getCurrentUser().getMobileNo(), 3));
            return;
        }
        showProgressDialog();
        // Asks getAboutUs with a fixed app identifier and the stored accessToken.
        addSubscription(JZApp.getJzNetApi().getAboutUs("com.jz.rj", PrefUtils.getString(this, "accessToken"))
                .compose(JZApp.<ApiResponse<AboutUsData>>workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<AboutUsData>>() {
                    @Override
                    public void accept(ApiResponse<AboutUsData> aboutUsDataApiResponse) throws Exception {
                        handleAboutUs(aboutUsDataApiResponse);
                    }

                    public void handleAboutUs(ApiResponse<AboutUsData> response) throws Exception {
                        // A non-empty key from the server is cached under SP_JOIN_QQ_GROUP_KEY;
                        // when the server sends none, the cached key is used. A response that is
                        // not a success skips joining but still closes the progress dialog.
                        if (response.isSuccess()) {
                            String key = null;
                            AboutUsData data = response.getData();
                            if (data != null && !TextUtils.isEmpty(data.getGroupKeyAndroid())) {
                                key = data.getGroupKeyAndroid();
                                PrefUtils.putString(asContext(), "SP_JOIN_QQ_GROUP_KEY", key);
                            } else {
                                key = PrefUtils.getString(asContext(), "SP_JOIN_QQ_GROUP_KEY");
                            }
                            AppUtils.joinQqGroup(asContext(), key);
                        }
                        dismissProgressDialog();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleAboutUsError(throwable);
                    }

                    // On failure the dialog is closed and the error is logged, without a toast.
                    public void handleAboutUsError(Throwable throwable) throws Exception {
                        dismissProgressDialog();
                        logger.error("getDataAboutUs failed->", throwable);
                    }
                }));

    }

    /**
     * An entry longer than 15 characters gets its own message before the general format check
     * runs.
     */
    private void submitPassword() {
        String password = passwordInput.getText().toString();
        if (password.length() > 15) {
            showToast("密码长度不可超过15位哦");
            return;
        }
        // Requires 6 to 15 ASCII letters or digits, not all digits and not all letters. For
        // example, "abc123" passes, while "123456" and "abcdef" fail.
        if (!password.matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,15}$")) {
            showToastResId(R.string.reg_pwd_error);
            return;
        }
        // Only this salted MD5 hash is sent to checkOldPhone, never the typed password itself.
        password = AppUtils.md5(password.trim() + PASSWORD_SALT, false);
        showProgressDialog();
        addSubscription(JZApp.getJzNetApi().checkOldPhone(phoneNo, password, "1")
                .compose(JZApp.<ApiResponse>workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse>() {
                    @Override
                    public void accept(ApiResponse apiResponse) throws Exception {
                        handleSubmitResult(apiResponse);
                    }

                    public void handleSubmitResult(ApiResponse response) throws Exception {
                        // On success the next step is started and this screen stays in the back
                        // stack. Every branch, including the error consumer, closes the progress
                        // dialog.
                        if (response.isSuccess()) {
                            startActivity(new Intent(asContext(), CheckNewPhoneActivity.class));
                        } else {
                            showToast(response.getMessage());
                        }
                        dismissProgressDialog();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleSubmitError(throwable);
                    }

                    public void handleSubmitError(Throwable error) throws Exception {
                        logger.error("checkSmsCode failed! ", error);
                        showToast("网络错误!");
                        dismissProgressDialog();
                    }
                }));
    }

    @Override
    protected void onDestroy() {
        // Closes any verification-code dialog that LoginHelper may still be showing, before the
        // base class tears down the activity.
        LoginHelper.dismissImgCodeDialog();
        super.onDestroy();
    }

    @Override
    protected boolean isStatusBarDark() {
        return true;
    }

    @Override
    protected boolean isSkinEnabled() {
        return false;
    }
}
